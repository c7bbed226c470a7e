package com.prisalin;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import com.prisalin.chat.ChatUtils;
import com.smart.caching.SmartCaching;
import com.smart.framework.SmartApplication;

/**
 * Launcher. It has no layout: it loads the cached contact lists, asks for the app's permissions,
 * then opens Login when no user is signed in ("firstName" pref empty) or Home otherwise, and
 * closes itself.
 */
public class O2SplashActivity extends O2CoreMaster {

    @Override
    public int getLayoutID() {
        return 0;
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {

    }

    @Override
    public void initComponents() {

    }

    @Override
    public void postOnCreate() {
        super.postOnCreate();

        // The screens read names and avatars from these static lists.
        SmartCaching smartCaching = new SmartCaching(this);
        ChatUtils.setPhoneBookContacts(smartCaching.getDataFromCache("TBL_PHONEBOOK"));
        ChatUtils.setO2Contacts(smartCaching.getDataFromCache("USERS"));

        if (askAllRequiredPermissions()) {
            route();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The app runs with what was granted; the screens ask again for what they need.
        if (requestCode == PERMISSIONS_REQUEST) {
            route();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Back from the app's settings page, which askAllRequiredPermissions opens when a
        // permission was denied before.
        route();
    }

    private void route() {
        Intent intent;
        if (SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "").length() <= 0) {
            intent = new Intent(this, O2LoginActivity.class);
        } else {
            intent = new Intent(this, O2HomeActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
