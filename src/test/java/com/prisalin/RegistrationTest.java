package com.prisalin;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.smart.framework.SmartApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class RegistrationTest extends AppTestBase {

    @Test
    public void newNumberRegistersAndLandsOnHome() {
        O2SplashActivity splash = Robolectric.buildActivity(O2SplashActivity.class).setup().get();
        O2LoginActivity login = next(splash, O2LoginActivity.class);

        ((EditText) login.findViewById(R.id.edtPhoneNo)).setText("5550001001");
        click(login, R.id.btnConfirm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        O2CodeVerificationActivity code = awaitNext(login, O2CodeVerificationActivity.class);

        ((OtpView) code.findViewById(R.id.otp_view)).setOTP(backend.lastOtp("1", "5550001001"));
        click(code, R.id.btnConfirm);
        O2SignupActivity signup = awaitNext(code, O2SignupActivity.class);

        ((EditText) signup.findViewById(R.id.edtFirstName)).setText("Ann");
        ((EditText) signup.findViewById(R.id.edtLastName)).setText("Lee");
        click(signup, R.id.btnNext);
        O2HomeActivity home = awaitNext(signup, O2HomeActivity.class);

        assertEquals("Ann", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", ""));
        System.out.println(visibleText(home));
    }
}
