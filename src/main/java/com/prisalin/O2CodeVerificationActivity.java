/*
 * Checks the one-time code sent to the mobile number saved in shared preferences, then sends the
 * user on according to the server's reply. Confirm sends the code. A reply whose data has a
 * non-empty first name stores the profile, loads the phone book and passes the collected numbers
 * to uploadContacts, whose reply is cached and starts chat before the home screen opens. An empty
 * name sends the user to signup instead. The loading dialog opened in verifyOTP stays up through
 * that whole chain and is closed by whichever step ends it. A sixty-second countdown in txtTimer
 * starts with the screen and restarts after each successful resend.
 */
package com.prisalin;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;

import com.prisalin.chat.ChatManager;
import com.prisalin.chat.ChatUtils;
import com.smart.caching.SmartCaching;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class O2CodeVerificationActivity extends O2CoreMaster{

    /**
     * Read by both the length check in the confirm handler and verifyOTP, which sends its text
     * untrimmed.
     */
    private OtpView otpView;
    private SmartButton btnConfirm, btnResend;
    private SmartTextView txtTimer;
    /**
     * Created in initComponents and started in prepareViews, so those two must run in that order;
     * sendOTPRequest restarts it and onDestroy cancels it.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initComponents() {
        otpView = (OtpView)findViewById(R.id.otp_view);
        btnConfirm = (SmartButton)findViewById(R.id.btnConfirm);
        btnResend = (SmartButton)findViewById(R.id.btnResend);

        txtTimer = (SmartTextView)findViewById(R.id.txtTimer);
        // Counts down 60000 ms and ticks every 1000 ms.
        timer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction: 59990 ms left gives 59 seconds, that is 0
                // minutes and 59 seconds, shown as "00:59"; a tick near 60000 ms shows "01:00".
                int totalSeconds = (int)(millisUntilFinished / 1000);
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;
                String timerText = String.format("%02d", minutes)+":"+String.format("%02d", seconds);
                txtTimer.setText(timerText);
            }

            // Hides the label once the count ends; a successful resend makes it visible again.
            public void onFinish() {
                txtTimer.setText("00:00");
                timer.cancel();
                txtTimer.setVisibility(View.GONE);
            }
        };
    }

    @Override
    public void prepareViews() {
        // ORs the underline flag into the existing paint flags, so the resend label keeps its
        // other text styling.
        btnResend.setPaintFlags(btnResend.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        timer.start();
    }

    @Override
    public void setActionListeners() {
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the trimmed length is checked and there is no upper bound: " 123 " trims to
                // "123", has length 3 and is rejected, while any four or more characters pass.
                if (otpView.getOTP().trim().length() < 4){
                    SmartUtils.showSnackBar(O2CodeVerificationActivity.this, "Incomplete Verification Code.", Snackbar.LENGTH_SHORT);
                }
                else{
                    verifyOTP();
                }
            }
        });
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resend goes straight to the server whether or not the countdown is still
                // running.
                sendOTPRequest();
            }
        });
    }

    private void verifyOTP(){
        SmartUtils.showLoadingDialog(O2CodeVerificationActivity.this);

        // Every request here uses this shape: a map of SmartWebManager keys holding the context,
        // the response type, a tag, the application's domain as URL, the JSON body and a listener.
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, O2CodeVerificationActivity.this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "verifyOTP");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        // The body has the form {"task": "verifyOTP", "taskData": {...}}.
        JSONObject requestJSON = new JSONObject();
        try {
            requestJSON.put("task", "verifyOTP");
            JSONObject taskData = new JSONObject();
            // Any failure while filling taskData is swallowed, so a partly filled taskData is
            // still attached and sent.
            try {
                // Falls back to an empty string when no number has been saved.
                taskData.put("mobileNo", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("mobileno", ""));
                taskData.put("verificationCode", otpView.getOTP());
                // Uses the stored "gcmRegId" when present, otherwise the device's Android ID.
                taskData.put("deviceToken", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("gcmRegId", SmartUtils.getAndroidID(O2CodeVerificationActivity.this)));
                taskData.put("deviceType", "a");
            }catch(Throwable e){}
            requestJSON.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestJSON);

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject result, boolean fromCache, int statusCode) {
                // Only HTTP 200 counts as an answer; any other status hides the dialog and shows
                // "Invalid code".
                if (statusCode == 200){
                    try {
                        // A non-empty firstName marks an existing account. A missing "data" or
                        // field throws and is caught below, which hides the dialog with a message
                        // and stays on this screen.
                        if (result.getJSONObject("data").getString("firstName").length() > 0){
                            // Each getString throws if its field is missing, which lands in the
                            // catch below, possibly after earlier fields have already been
                            // written.
                            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("firstName", result.getJSONObject("data").getString("firstName"));
                            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("lastName", result.getJSONObject("data").getString("lastName"));
                            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("mobileno", result.getJSONObject("data").getString("mobileNo"));
                            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("countryCode", result.getJSONObject("data").getString("countryCode"));
                            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userAvatar", result.getJSONObject("data").getString("avatarURL"));
                            // The stored userID is read back by uploadContacts for the sync
                            // request.
                            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userID", result.getJSONObject("data").getString("userID"));

                            // The dialog stays open from here on and is closed by the response
                            // handling in uploadContacts. The listener has two overloads, one for
                            // the loaded Person list and one for the collected numbers as a
                            // string.
                            ChatUtils.getContacts(O2CodeVerificationActivity.this, new ChatUtils.PhoneBookListener() {
                                @Override
                                public void onContactLoaded(List<Person> list, String timeStamp) {
                                    // Each Person becomes one row with the columns id, name,
                                    // numberFiltered and numberOriginal, inserted into
                                    // TBL_PHONEBOOK; a null or empty list skips the insert.
                                    if (list != null && list.size() > 0){
                                        ArrayList<ContentValues> contacts = new ArrayList<>();
                                        for(int i=0; i<list.size(); i++){
                                            ContentValues contact = new ContentValues();
                                            contact.put("id", list.get(i).getId());
                                            contact.put("name", list.get(i).getName());
                                            contact.put("numberFiltered", list.get(i).getPhoneNum());
                                            contact.put("numberOriginal", list.get(i).getPhoneNumOriginal());
                                            contacts.add(contact);
                                        }
                                        try{
                                            SmartCaching cache = new SmartCaching(O2CodeVerificationActivity.this);
                                            cache.createOrInsertData(contacts, false, "TBL_PHONEBOOK");
                                        }  catch(Throwable e){
                                            e.printStackTrace();
                                        }
                                    }
                                    try {
                                        // Runs even when nothing was inserted, so whatever
                                        // TBL_PHONEBOOK already holds is still handed to
                                        // ChatUtils; a failure is only logged.
                                        ChatUtils.setPhoneBookContacts(new SmartCaching(O2CodeVerificationActivity.this).getDataFromCache("TBL_PHONEBOOK"));
                                    }
                                    catch(Throwable e){ e.printStackTrace(); }
                                }
                                @Override
                                public void onContactLoaded(String collectedNumbers, String timeStamp) {
                                    // Passes the numbers and the timestamp that came with them
                                    // straight to the sync request.
                                    uploadContacts(collectedNumbers, timeStamp);
                                }
                            });
                        }
                        else{
                            // An empty first name means no account yet, so the activity stack is
                            // replaced by signup and the (0,0) transition turns off the animation.
                            SmartUtils.hideLoadingDialog();
                            Intent signupIntent = new Intent(O2CodeVerificationActivity.this, O2SignupActivity.class);
                            SmartUtils.clearActivityStack(O2CodeVerificationActivity.this, signupIntent);
                            overridePendingTransition(0,0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SmartUtils.hideLoadingDialog();
                        SmartUtils.showSnackBar(O2CodeVerificationActivity.this, "We are facing some problem. Please try again.", Snackbar.LENGTH_LONG);
                    }
                }
                else{
                    SmartUtils.hideLoadingDialog();
                    SmartUtils.ting(O2CodeVerificationActivity.this, "Invalid code");
                }
            }
            @Override
            public void onResponseError() {
                // On a transport error the dialog closes with no message, leaving the user on this
                // screen to try again.
                SmartUtils.hideLoadingDialog();
            }
        });
        // Queued on the shared SmartWebManager instance; the listener above runs when the reply
        // arrives.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
    }

    /**
     * Asks the server to send a fresh code, using the same request shape as verifyOTP with the
     * task "sendOTP" and the stored country code added.
     */
    private void sendOTPRequest(){
        SmartUtils.showLoadingDialog(O2CodeVerificationActivity.this);

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, O2CodeVerificationActivity.this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject requestJSON = new JSONObject();
        try {
            requestJSON.put("task", "sendOTP");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("mobileNo", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("mobileno", ""));
                taskData.put("countryCode", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("countryCode", ""));
                taskData.put("deviceToken", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("gcmRegId", SmartUtils.getAndroidID(O2CodeVerificationActivity.this)));
                taskData.put("deviceType", "a");
            }catch(Throwable e){}
            requestJSON.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestJSON);

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject result, boolean fromCache, int statusCode) {
                // The dialog closes on every reply, but only status 200 restarts the countdown and
                // shows the label that onFinish may have hidden; other statuses give no message.
                SmartUtils.hideLoadingDialog();
                if (statusCode == 200){
                    timer.start();
                    txtTimer.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
    }

    /**
     * Sends the phone-book numbers collected by ChatUtils, together with the userID saved in
     * verifyOTP, as the "syncContacts" task. On success the server's contacts become the USERS
     * table and chat starts before the home screen opens. Every failure path hides the dialog left
     * open by verifyOTP, with a message only when the reply could not be used.
     */
    private void uploadContacts(String contacts, String lastTimeStamp){
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, O2CodeVerificationActivity.this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject requestJSON = new JSONObject();
        if (!lastTimeStamp.equals("0")) {
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(Long.parseLong(lastTimeStamp)); //This is your timestamp in long
            String dateString = DateFormat.format("yyyy-MM-dd HH:mm:ss", calendar).toString();
        }
        try {
            requestJSON.put("task", "syncContacts");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("userID", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userID", ""));
                taskData.put("contacts", contacts);
                // The timestamp is sent as the string it arrived as, not converted.
                taskData.put("lastUpdatedTimestamp", lastTimeStamp);
            }catch(Throwable e){}
            requestJSON.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestJSON);

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject result, boolean fromCache, int statusCode) {
                if (statusCode == 200){
                    try{
                        SmartCaching smartCaching = new SmartCaching(O2CodeVerificationActivity.this);
                        // Parses data.contacts into the USERS table; onParsed receives the
                        // resulting rows keyed by table name, so "USERS" picks them back out.
                        smartCaching.cacheResponse(result.getJSONObject("data").getJSONArray("contacts"), "USERS", false, new SmartCaching.OnResponseParsedListener() {
                            @Override
                            public void onParsed(HashMap<String, ArrayList<ContentValues>> tableDataMap) {
                                try {
                                    // Stores the sync time in milliseconds since the epoch as a
                                    // string; a failure here or while handing rows to ChatUtils is
                                    // only logged and the flow goes on.
                                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("lastContactSyncTimeStamp", String.valueOf(System.currentTimeMillis()));
                                    ChatUtils.setO2Contacts(tableDataMap.get("USERS"));
                                }
                                catch(Throwable e2){
                                    e2.printStackTrace();
                                }
                                // Chat start and navigation are posted to the UI thread, where the
                                // dialog is closed and the activity stack replaced.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ChatManager.getInstance().initialiseWithExistingUser(new ChatManager.InitialisationListener() {
                                            @Override
                                            public void onInitialisationComplete(boolean status) {
                                                SmartUtils.hideLoadingDialog();
                                                Intent loadIntent = new Intent(O2CodeVerificationActivity.this, O2HomeActivity.class);
                                                SmartUtils.clearActivityStack(O2CodeVerificationActivity.this, loadIntent);
                                                overridePendingTransition(0,0);
                                            }
                                        });
                                    }
                                });

                            }
                        });
                    }
                    catch(Throwable e){
                        e.printStackTrace();
                        SmartUtils.hideLoadingDialog();
                        SmartUtils.showSnackBar(O2CodeVerificationActivity.this, "We are facing some problem. Please try again.", Snackbar.LENGTH_LONG);
                    }
                }
                else{
                    // A non-200 sync reply closes the dialog without a message and leaves the user
                    // here, with the profile already saved.
                    SmartUtils.hideLoadingDialog();
                }
            }
            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
    }

    @Override
    protected void onDestroy() {
        // The countdown would otherwise keep ticking into this finished screen's views.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public int getLayoutID() {
        return R.layout.o2_code_verification;
    }

    @Override
    public void manageAppBar(ActionBar actionbar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        // do nothing
    }
}
