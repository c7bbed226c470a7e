/*
 * Collects a phone number and country code, confirms them with the user, asks the server to send
 * an OTP, then opens the code verification screen. While the views are prepared, the country
 * picker's default is set from SIM, network or locale. After the user confirms, a number that
 * differs from the stored "mobileno" resets the contact sync timestamp and empties three local
 * tables before the request goes out. On HTTP 200 the number and country code are saved to shared
 * preferences and O2CodeVerificationActivity starts; any other outcome only closes the loading
 * dialog.
 */
package com.prisalin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;
import com.skyfishjy.library.RippleBackground;
import com.smart.caching.SmartCaching;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.framework.AlertMagnatic;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class O2LoginActivity extends O2CoreMaster {

    private CountryCodePicker ccp;
    private SmartEditText edtPhoneNo;
    private SmartButton btnConfirm;

    private RippleBackground rplAnim;

    @Override
    public void preOnCreate() {
        super.preOnCreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutID() {
        return R.layout.o2_login;
    }

    @Override
    public void initComponents() {
        ccp = (CountryCodePicker) findViewById(R.id.ccp);
        edtPhoneNo = (SmartEditText) findViewById(R.id.edtPhoneNo);
        btnConfirm = (SmartButton) findViewById(R.id.btnConfirm);
        rplAnim = (RippleBackground) findViewById(R.id.rplAnim);
    }

    @Override
    public void prepareViews() {
        ccp.setTypeFace(SmartApplication.REF_SMART_APPLICATION.FONT);

        edtPhoneNo.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strip a leading zero; the country code is picked separately
                if (s.toString().startsWith("0")) {
                    // setText fires afterTextChanged again, so zeros go one per pass: "007"
                    // becomes "07", then "7".
                    edtPhoneNo.setText(s.toString().replaceFirst("0", ""));
                }
            }
        });

        getCountryDialCode();
    }

    @Override
    public void setActionListeners() {
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty or whitespace-only input gets a prompt; non-empty input must also pass
                // SmartUtils.isValidMobile before the confirmation dialog appears.
                if (edtPhoneNo.getText().toString().trim().length() > 0) {
                    if (SmartUtils.isValidMobile(edtPhoneNo.getText().toString().trim())) {
                        showConfirmationAlert();
                    } else {
                        Toast.makeText(getApplicationContext(), "Invalid Phone Number", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please enter your Cell Number", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    @Override
    public void manageAppBar(ActionBar reference, Toolbar toolbar, ActionBarDrawerToggle toogle) {

    }

    public void showConfirmationAlert() {
        // Choosing NO does nothing, so the user stays on this screen to edit the number.
        SmartUtils.getConfirmDialog(this, "Alert!", "Is number " + edtPhoneNo.getText() + " valid?",
                "YES", "NO", false, new AlertMagnatic() {

                    @Override
                    public void PositiveMethod(DialogInterface dialog, int id) {

                        // A different number than last time: clear cached data of the previous user
                        if (!SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("mobileno", "").equals(edtPhoneNo.getText().toString().trim())) {
                            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("lastContactSyncTimeStamp", "0");

                            SmartCaching smartCaching = new SmartCaching(O2LoginActivity.this);
                            smartCaching.deleteFromTable("DELETE FROM TBL_CHANNELS");
                            smartCaching.deleteFromTable("DELETE FROM TBL_CHAT");
                            smartCaching.deleteFromTable("DELETE FROM USERS");
                        }

                        sendOTPRequest();
                    }

                    @Override
                    public void NegativeMethod(DialogInterface dialog, int id) {

                    }
                });
    }

    private void sendOTPRequest() {
        // The dialog shown here is hidden in both the success and error callbacks below.
        SmartUtils.showLoadingDialog(O2LoginActivity.this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> parameters = new HashMap<>();
        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, O2LoginActivity.this);
        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");

        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        // Request body:
        // {"task":"sendOTP","taskData":{"mobileNo","countryCode","deviceToken","deviceType":"a"}};
        // the task field names the server operation on the shared domain URL.
        JSONObject innerjson = new JSONObject();
        try {
            innerjson.put("task", "sendOTP");
            JSONObject ob = new JSONObject();

            // Any failure while filling these fields is swallowed, so the request still goes out
            // with whichever fields were set.
            try {
                ob.put("mobileNo", edtPhoneNo.getText().toString());
                ob.put("countryCode", ccp.getSelectedCountryCodeWithPlus());
                // Uses the stored "gcmRegId" as the token, or the Android ID when none is stored.
                ob.put("deviceToken", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("gcmRegId", SmartUtils.getAndroidID(O2LoginActivity.this)));
                ob.put("deviceType", "a");
            } catch (Throwable ignored) {
            }
            innerjson.put("taskData", ob);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, innerjson);

        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean fromCache, int statusCode) {
                SmartUtils.hideLoadingDialog();
                // Only status 200 moves forward and the response body is not read; other codes
                // close the dialog and leave the user here.
                if (statusCode == 200) {
                    try {
                        // Start Next Activity
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("mobileno", edtPhoneNo.getText().toString());
                        // This stored "mobileno" is what the next confirmation compares against
                        // when deciding whether to clear cached data.
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("countryCode", ccp.getSelectedCountryCodeWithPlus());

                        Intent iVerify = new Intent(O2LoginActivity.this, O2CodeVerificationActivity.class);
                        startActivity(iVerify);
                        // Zero resources for both animations make the switch to the verification
                        // screen instant.
                        overridePendingTransition(0, 0);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(parameters, null, "", true);
    }

    /**
     * prepareViews ignores the return value; what matters is the side effect of setting the
     * picker's default country.
     */
    public String getCountryDialCode() {
        String countryId = null;
        String countryDialCode = null;

        // Default country: SIM, then network, then device locale
        TelephonyManager telephonyMngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        countryId = telephonyMngr.getSimCountryIso().toUpperCase();

        // The ISO lookups return an empty string when the country is unknown, so the length check
        // is what moves on to the next source.
        if (countryId == null || countryId.trim().length() <= 0) {
            countryId = telephonyMngr.getNetworkCountryIso().toUpperCase();

            if (countryId == null || countryId.trim().length() <= 0) {
                countryId = getResources().getConfiguration().locale.getCountry();
            }
        }

        ccp.setDefaultCountryUsingNameCode(countryId);
        // setDefaultCountryUsingNameCode only records the default; reset selects it in the picker
        // now.
        ccp.resetToDefaultCountry();

        return countryDialCode;
    }

}
