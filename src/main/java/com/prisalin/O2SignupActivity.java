/*
 * Runs a sign-up screen that collects a first and last name and an optional profile picture, then
 * registers the user and syncs contacts before opening the home screen. A picture comes back
 * through onActivityResult and may be copied and then compressed, and each step overwrites
 * selectedImagePath, which signUpUser reads when Next is pressed. On a 200 response the signup
 * callback stores the returned profile in shared preferences and asks ChatUtils for the phonebook,
 * whose string callback starts uploadContacts. The contact response is cached, chat is
 * initialised, and only then is the loading dialog shown in signUpUser hidden and the home
 * activity opened.
 */
package com.prisalin;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.prisalin.chat.ChatManager;
import com.prisalin.chat.ChatUtils;
import com.smart.caching.SmartCaching;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class O2SignupActivity extends O2CoreMaster {

    private AQuery aQuery;
    private RoundedImageView imgProfilePic;
    private SmartEditText edtFirstName;
    private SmartEditText edtLastName;
    private SmartButton btnNext;
    /**
     * Request code shared by both picture choosers; onActivityResult handles a result only when it
     * carries this code.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Holds the empty string until a picture is picked. onActivityResult, Copyfile and the
     * compressor callback all replace it, and signUpUser passes whatever it holds at that moment
     * as the multipart file.
     */
    private String selectedImagePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The layout from which initComponents looks up its four views by id.
     */
    @Override
    public int getLayoutID() {
        return R.layout.o2_signup;
    }

    @Override
    public void preOnCreate() {
        super.preOnCreate();
    }

    @Override
    public void initComponents() {
        // These ids must exist in o2_signup, or the fields stay null and setActionListeners fails
        // on the first setOnClickListener.
        imgProfilePic = findViewById(R.id.imgProfilePic);
        edtFirstName = findViewById(R.id.edtFirstName);
        edtLastName = findViewById(R.id.edtLastName);
        btnNext = findViewById(R.id.btnNext);
        // AQuery is bound to this activity and is later used to load the chosen picture into
        // imgProfilePic.
        aQuery = new AQuery(O2SignupActivity.this);
    }

    @Override
    public void prepareViews() {
    }

    @Override
    public void setActionListeners() {

        imgProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser opens only when askCameraPermissions returns true. Otherwise the tap
                // does nothing here.
                if(askCameraPermissions()) {
                    OpenImageChooser();
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a name of only spaces count as blank: "   " trims to "" with
                // length 0, so the snackbar shows and signUpUser is not reached.
                if (edtFirstName.getText().toString().trim().length() <= 0) {
                    SmartUtils.showSnackBar(O2SignupActivity.this, "First Name can't be blank.", Snackbar.LENGTH_SHORT);
                    return;
                }

                if (edtLastName.getText().toString().trim().length() <= 0) {
                    SmartUtils.showSnackBar(O2SignupActivity.this, "Last Name can't be blank.", Snackbar.LENGTH_SHORT);
                    return;
                }

                // Only the names are checked, so signup goes ahead without a picture, with
                // selectedImagePath still "".
                signUpUser();
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {
    }

    /**
     * Builds one explicit intent for each activity that can take a photo and one for each that can
     * return an image through GET_CONTENT. One of them becomes the chooser's main intent and the
     * rest are offered as extra choices.
     */
    private void OpenImageChooser() {
        List<Intent> intentList = new ArrayList<>();

        PackageManager packageManager = getPackageManager();
        Intent pickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(pickIntent, 0);
        for (ResolveInfo res : listCam) {
            final Intent intent = new Intent(pickIntent);
            // Setting both component and package pins each copy to a single app, so the chooser
            // lists every app separately instead of resolving the generic action again.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            // Each camera intent carries the URI from setImageUri as its output target.
            // onActivityResult later reads a camera photo through getImagePath rather than from
            // the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
            intentList.add(intent);
        }

        Intent pickIntent2 = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent2.setType("image/*");
        List<ResolveInfo> listGallery = packageManager.queryIntentActivities(pickIntent2, 0);
        for (ResolveInfo res : listGallery) {
            final Intent intent = new Intent(pickIntent2);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intentList.add(intent);
        }

        // the last intent is the default main intent; prefer the documents UI if it is present
        Intent mainIntent = intentList.get(intentList.size() - 1);
        for (Intent intent : intentList) {
            // getComponent is non-null for every entry, because both loops set a component before
            // adding the intent.
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        // The main intent is removed so it does not appear twice. For example, one camera app and
        // two gallery apps with no DocumentsActivity give three intents: the last gallery intent
        // becomes the main one and the other two go into EXTRA_INITIAL_INTENTS.
        intentList.remove(mainIntent);


        Intent chooserIntent = Intent.createChooser(mainIntent, "Select source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
        startActivityForResult(chooserIntent, SELECT_PICTURE);
    }

    /**
     * Offers camera or gallery through a three-item dialog. Both use SELECT_PICTURE, so
     * onActivityResult handles them the same way as the chooser.
     */
    private void OpenImageChooserBeforeLollypop() {
        final CharSequence[] items = {"Take Photo", "Choose from Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice is matched by label text, so renaming an entry in items needs the
                // same change in these comparisons.
                if (items[which].equals("Take Photo")) {
                    // here we startActivityForResult(), because we need image
                    try {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
                        startActivityForResult(intent, SELECT_PICTURE);
                    } catch (Exception e) {
                    }

                } else if (items[which].equals("Choose from Gallery")) {
                    Intent pickImageIntent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickImageIntent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(pickImageIntent, "Select File"),
                            SELECT_PICTURE);
                } else if (items[which].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == SELECT_PICTURE) {

                // Starts as true so that a null result intent counts as a camera result. Traced:
                // data null gives camera; data with no action gives gallery; on SDK M or lower the
                // action must be ACTION_IMAGE_CAPTURE; above M any non-null action stays camera.
                boolean isCamera = true;
                if (data != null) {
                    String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }
                if (isCamera) {
                    selectedImagePath = getImagePath();
                } else {
                    // data is non-null here, because isCamera can only become false inside the
                    // data != null branch.
                    Uri selectedImageUri = data.getData();
                    selectedImagePath = getAbsolutePath(selectedImageUri);
                    // The path resolved from the URI goes through getRightAngleImage, and the
                    // result goes to Copyfile. Copyfile may replace selectedImagePath with its
                    // copy, and that copy is what gets compressed below.
                    selectedImagePath = getRightAngleImage(selectedImagePath);
                    Copyfile(selectedImagePath);
                }

                try {
                    // Compression runs on the io scheduler and reports on the main thread. Success
                    // swaps in the compressed file's path; an error keeps the current path and
                    // still shows that picture. Until the callback fires, signUpUser would send
                    // the uncompressed path.
                    new Compressor(O2SignupActivity.this).compressToFileAsFlowable(new File(selectedImagePath)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File file) {
                            selectedImagePath = file.getAbsolutePath();
                            aQuery.id(imgProfilePic).image(new File(selectedImagePath), getDeviceWidth());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            throwable.printStackTrace();
                            aQuery.id(imgProfilePic).image(new File(selectedImagePath), getDeviceWidth());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies source to the root of external storage as profile_ plus the current millis plus .jpg,
     * giving each call a new name. selectedImagePath moves to the copy only when the source exists
     * and the transfer returns. If storage is not writable a toast shows, and any exception is
     * printed while the path stays as it was.
     */
    public void Copyfile(String source) {

        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()) {
                System.out.println("(sd.canWrite()) = " + sd.canWrite());
                String destinationFile = "/profile_" + System.currentTimeMillis() + ".jpg";

                File src = new File(source);
                File dst = new File(sd, destinationFile);

                if (src.exists()) {

                    // Try-with-resources closes both channels even when transferFrom throws. The
                    // exception then reaches the outer catch before selectedImagePath is changed.
                    try (FileChannel srcChannel = new FileInputStream(src).getChannel();
                         FileChannel dstChannel = new FileOutputStream(dst).getChannel()) {
                        // This copies srcChannel.size() bytes starting at position 0 of the
                        // destination.
                        dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
                    }
                    Log.e("Image", "Write");
                    selectedImagePath = dst.getAbsolutePath();
                }
            } else {
                Toast.makeText(getApplicationContext(), "SDCARD Not writable.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            System.out.println("Error :" + e.getMessage());
        }
    }

    /**
     * Sends a JSON body {task: "signup", taskData: {...}} together with the picture path as a
     * multipart request, and starts the chain that ends in uploadContacts.
     */
    private void signUpUser() {
        // This dialog is hidden by onResponseError, by a failed response or contact sync, or after
        // chat initialisation in uploadContacts.
        SmartUtils.showLoadingDialog(O2SignupActivity.this);

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestHashMap = new HashMap<>();
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, O2SignupActivity.this);
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("task", "signup");

            JSONObject jsonTaskData = new JSONObject();
            try {
                // userID, mobileno and countryCode are read from shared preferences with "" as the
                // default, so they are sent empty if nothing stored them.
                jsonTaskData.put("userID", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userID", ""));
                jsonTaskData.put("firstName", edtFirstName.getText().toString().trim());
                jsonTaskData.put("lastName", edtLastName.getText().toString().trim());
                jsonTaskData.put("mobileNo", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("mobileno", ""));
                jsonTaskData.put("countryCode", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("countryCode", ""));
                // Falls back to the device's Android ID as deviceToken when no gcmRegId has been
                // stored.
                jsonTaskData.put("deviceToken", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("gcmRegId", SmartUtils.getAndroidID(O2SignupActivity.this)));
                jsonTaskData.put("deviceType", "a");

            } catch (Throwable t) {
            }
            // taskData is attached even when one of the puts above threw, so the request may go
            // out with only the fields put before the failure.
            jsonObject.put("taskData", jsonTaskData);

        } catch (JSONException je) {
            je.printStackTrace();
        }

        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {

            @Override
            public void onResponseReceived(JSONObject jsonObject, boolean isFromCache, int statusCode) {
                // Only status 200 goes on; any other status ends the wait with a message.
                if (statusCode == 200) { // Code if http OK

                    try {
                        // Any of these getJSONObject or getString calls throws when "data" or a
                        // key is missing. The catch below then skips the rest, including contact
                        // loading, and the wait ends with a message.
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("firstName", jsonObject.getJSONObject("data").getString("firstName"));
                        // Each of the six values is written as soon as it is read. If a later key
                        // is missing, the earlier ones are already stored while the wait still
                        // ends in the error snackbar.
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("lastName", jsonObject.getJSONObject("data").getString("lastName"));
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("mobileno", jsonObject.getJSONObject("data").getString("mobileNo"));
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("countryCode", jsonObject.getJSONObject("data").getString("countryCode"));
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userAvatar", jsonObject.getJSONObject("data").getString("avatarURL"));
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userID", jsonObject.getJSONObject("data").getString("userID"));


                        // getContacts reports through two callbacks. The list form caches the
                        // phonebook into TBL_PHONEBOOK, and the string form starts the upload that
                        // eventually hides the dialog.
                        ChatUtils.getContacts(O2SignupActivity.this, new ChatUtils.PhoneBookListener() {
                            @Override
                            public void onContactLoaded(List<Person> list, String filterString) {

                                // A null or empty list skips the insert, but the cached
                                // TBL_PHONEBOOK is still read and handed to ChatUtils below.
                                if (list != null && list.size() > 0) {

                                    ArrayList<ContentValues> contentValues = new ArrayList<>();
                                    /* Loop through the refreshed data sent back from phonebook */
                                    for (int counter = 0; counter < list.size(); counter++) {
                                        ContentValues item = new ContentValues();
                                        item.put("id", list.get(counter).getId());
                                        item.put("name", list.get(counter).getName());
                                        // Both the filtered and the original number are stored, so
                                        // a contact can be matched by either form.
                                        item.put("numberFiltered", list.get(counter).getPhoneNum());
                                        item.put("numberOriginal", list.get(counter).getPhoneNumOriginal());

                                        contentValues.add(item);
                                    }

                                    try {
                                        SmartCaching smartCaching = new SmartCaching(O2SignupActivity.this);
                                        smartCaching.createOrInsertData(contentValues, false, "TBL_PHONEBOOK");
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }

                                try {
                                    SmartCaching smartCaching = new SmartCaching(O2SignupActivity.this);
                                    // Runs whether or not the insert above succeeded, so ChatUtils
                                    // gets whatever TBL_PHONEBOOK holds at this point.
                                    ChatUtils.setPhoneBookContacts(smartCaching.getDataFromCache("TBL_PHONEBOOK"));
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }

                            @Override
                            public void onContactLoaded(String contacts, String lastUpdatedTimeStamp) {
                                uploadContacts(contacts, lastUpdatedTimeStamp);
                            }

                        });
                        // Returning here leaves the loading dialog up on purpose; the upload chain
                        // hides it later.
                        return;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SmartUtils.hideLoadingDialog();
                SmartUtils.showSnackBar(O2SignupActivity.this, "We are facing some problem. Please try again.", Snackbar.LENGTH_LONG);
            }

            @Override
            public void onResponseError() {
                // A transport error only hides the dialog and shows no message, unlike a non-200
                // status.
                SmartUtils.hideLoadingDialog();
            }
        });

        // selectedImagePath is read now, so a picture chosen or compressed after this call does
        // not affect this request.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestHashMap, selectedImagePath, "", true);
    }

    /**
     * Upload contacts to server.
     *
     * @param contacts             -> the phonebook contacts in String form.
     * @param lastSyncTimestampIST -> timestamp in milliseconds of the last phonebook sync, or "0".
     */
    private void uploadContacts(String contacts, String lastSyncTimestampIST) {
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestHashMap = new HashMap<>();
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, O2SignupActivity.this);
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jsonObject = new JSONObject();

        // lastSyncTimestampIST must be "0" or a decimal count of milliseconds. Any other text
        // makes Long.parseLong throw here, before the request is built or the dialog hidden.
        if (!lastSyncTimestampIST.equals("0")) {
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            cal.setTimeInMillis(Long.parseLong(lastSyncTimestampIST));
            DateFormat.format("yyyy-MM-dd HH:mm:ss", cal).toString();
        }

        try {
            jsonObject.put("task", "syncContacts");

            JSONObject jsonTaskData = new JSONObject();
            try {
                jsonTaskData.put("userID", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userID", ""));
                jsonTaskData.put("contacts", contacts);
                // The timestamp is sent exactly as received, "0" included, not in the formatted
                // form computed above.
                jsonTaskData.put("lastUpdatedTimestamp", lastSyncTimestampIST);

            } catch (Throwable t) {
            }
            jsonObject.put("taskData", jsonTaskData);

        } catch (JSONException je) {
            je.printStackTrace();
        }

        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {

            @Override
            public void onResponseReceived(JSONObject jsonObject, boolean isFromCache, int statusCode) {
                if (statusCode == 200) { // Code if http OK

                    try {
                        /* Saving contacts in cache */
                        SmartCaching smartCaching = new SmartCaching(O2SignupActivity.this);
                        // data.contacts is cached under the "USERS" key. The chain continues in
                        // onParsed, and a missing key throws into the catch below.
                        smartCaching.cacheResponse(jsonObject.getJSONObject("data").getJSONArray("contacts"), "USERS", false, new SmartCaching.OnResponseParsedListener() {
                            @Override
                            public void onParsed(HashMap<String, ArrayList<ContentValues>> parsed) {
                                // Stores the current time in milliseconds as a string, the same
                                // numeric form that uploadContacts accepts as a timestamp.
                                SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("lastContactSyncTimeStamp", String.valueOf(System.currentTimeMillis()));
                                // parsed.get("USERS") reads the list that cacheResponse built
                                // under the key given above.
                                ChatUtils.setO2Contacts(parsed.get("USERS"));

                                // Chat is initialised only after the contacts are in ChatUtils.
                                // This callback is the only place on the success path where the
                                // loading dialog is hidden.
                                ChatManager.getInstance().initialiseWithNewUser(new ChatManager.InitialisationListener() {
                                    @Override
                                    public void onInitialisationComplete(boolean initialisationStatus) {
                                        SmartUtils.hideLoadingDialog();

                                        if(initialisationStatus) {
                                            Intent intent = new Intent(O2SignupActivity.this, O2HomeActivity.class);
                                            startActivity(intent);
                                            overridePendingTransition(0, 0);
                                            // finish removes the sign-up screen, so Back from home
                                            // does not return here. The zero transition makes the
                                            // switch instant.
                                            finish();
                                        } else {
                                            SmartUtils.showSnackBar(O2SignupActivity.this, "We are facing some problem. Please try again.", Snackbar.LENGTH_LONG);
                                        }
                                    }
                                });
                            }
                        });
                        // Skips the error handling below; the dialog stays until chat
                        // initialisation reports back.
                        return;

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                // A non-200 status or a response without data.contacts ends the wait with a message.
                SmartUtils.hideLoadingDialog();
                SmartUtils.showSnackBar(O2SignupActivity.this, "We are facing some problem. Please try again.", Snackbar.LENGTH_LONG);
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });

        // A null file path makes this a plain data request with no picture attached.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestHashMap, null, "", true);
    }
}
