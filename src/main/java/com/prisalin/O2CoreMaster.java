/*
 * Base activity for the app's screens, built on SmartSuperMaster. It fills the framework's
 * lifecycle and layout hooks with defaults, turns on window content transitions and hides the
 * action bar title. Its permission helpers return true when everything they need is already
 * granted. Otherwise they ask the system, or open the app's settings page, and return false, so
 * the caller must act again after the user answers. Each resume hands the activity to the
 * ChatManager singleton. It can also play a one-shot hang-up tone.
 */
package com.prisalin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.prisalin.chat.ChatManager;
import com.prisalin.chat.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.smart.framework.SmartSuperMaster;

public abstract class O2CoreMaster extends SmartSuperMaster {

    /**
     * One static logger shared by this class and every subclass.
     */
    public static final Logger logger = Logger.getLogger(O2CoreMaster.class);
    /**
     * Request codes for the result of the app settings page and of the Play services error dialog.
     */
    private static final int REQUEST_APP_SETTINGS = 168;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Permission request codes passed back to onRequestPermissionsResult, so a subclass can tell
     * which helper made a request.
     */
    public final int PERMISSIONS_REQUEST = 4;
    public final int CAMERA_PERMISSIONS_REQUEST = 5;
    public final int SMS_PERMISSIONS_REQUEST = 6;
    public final int RECORD_AUDIO_PERMISSIONS_REQUEST = 7;

    @Override
    public void preOnCreate() {

    }

    @Override
    public void setAnimations() {

        // Window features must be requested before any content is added, or Android throws. The
        // two overlap flags let an enter or return transition start while the other one is still
        // running.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setAllowEnterTransitionOverlap(true);
        getWindow().setAllowReturnTransitionOverlap(true);
    }

    @Override
    public void initComponents() {

        // Only the title text is hidden; the action bar itself stays visible.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void prepareViews() {

    }

    @Override
    public void setActionListeners() {

    }

    /**
     * Defaults for the optional layout hooks; a subclass overrides the ones it uses.
     */
    @Override
    public View getLayoutView() {
        return null;
    }

    @Override
    public int getFooterLayoutID() {
        return 0;
    }

    @Override
    public View getFooterLayoutView() {
        return null;
    }

    @Override
    public int getHeaderLayoutID() {
        return 0;
    }

    @Override
    public View getHeaderLayoutView() {
        return null;
    }

    @Override
    public int getDrawerLayoutID() {
        return 0;
    }

    @Override
    public void postOnCreate() {

    }

    @Override
    public boolean shouldKeyboardHideOnOutsideTouch() {
        return true;
    }

    /**
     * Checks contacts, storage, camera and audio together. Below Android M only the contacts check
     * is skipped; the other three must still be granted. If any permission is missing and the
     * system wants a rationale for any of the four, it shows a toast and opens the settings page.
     * Otherwise it requests all four in one call. Example: if the camera was denied once without
     * "don't ask again", the rationale check is true and the user is sent to settings. Both
     * failure paths return false.
     */
    public boolean askAllRequiredPermissions() {

        int contactsPermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        int storagePermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int audioPermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if ((!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || contactsPermissionState == PackageManager.PERMISSION_GRANTED)
                && storagePermissionState == PackageManager.PERMISSION_GRANTED
                && cameraPermissionState == PackageManager.PERMISSION_GRANTED
                && audioPermissionState == PackageManager.PERMISSION_GRANTED) {

            return true;
        } else {

            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't select "Don't ask again". Also included
            // "Don't ask again" checkbox for denying permission again.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {

                Toast.makeText(this, "Please grant all permissions", Toast.LENGTH_LONG).show();
                goToSettings();
            } else {

                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the permission
                // previously and checked "Never ask again".

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST);
            }

            return false;
        }
    }

    /**
     * The "package:" URI names this app's own package, so its details page opens rather than the
     * general settings list.
     */
    private void goToSettings() {
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                .parse("package:" + getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
    }

    /**
     * Needs both camera and storage. Below Android M only the camera check is skipped. Both
     * branches that fail return false, so the caller must wait for the permission callback or a
     * later tap.
     */
    public boolean askCameraPermissions() {

        int cameraPermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storagePermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if ((!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || cameraPermissionState == PackageManager.PERMISSION_GRANTED)
                && storagePermissionState == PackageManager.PERMISSION_GRANTED) {

            return true;
        } else {

            // Only request when no rationale is pending; otherwise nothing is done.

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the permission
                // previously and checked "Never ask again".

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSIONS_REQUEST);
            }

            return false;
        }
    }

    /**
     * Unlike the other helpers, this one does not check for a rationale, so every call without the
     * grant shows the system request again.
     */
    public boolean askAudioRecordPermission() {

        int audioPermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if ((!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || audioPermissionState == PackageManager.PERMISSION_GRANTED)) {

            return true;
        } else {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSIONS_REQUEST);

            return false;
        }
    }

    /**
     * Returns true only when isGooglePlayServicesAvailable reports SUCCESS. A user-resolvable
     * error shows Google's dialog with its own request code; any other error logs and closes the
     * activity. Both error cases return false.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                logger.i("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the chat manager always holds whichever activity of this family
        // came to the front last.
        ChatManager.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /** Frees a tone's player once it has played. */
    public static final MediaPlayer.OnCompletionListener RELEASE_WHEN_DONE = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    public void playCallHangupTone() {

        try {
            // MediaPlayer.create returns null if it cannot prepare the tone. That failure, and any
            // other, falls into the catch and is only printed, so a missing tone never breaks the
            // caller.
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.call_drops);
            // The shared listener releases the player after playback, so no reference to it needs
            // to be kept.
            mediaPlayer.setOnCompletionListener(RELEASE_WHEN_DONE);
            mediaPlayer.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
