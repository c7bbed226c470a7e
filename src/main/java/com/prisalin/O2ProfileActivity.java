/*
 * Shows the signed-in user's stored name, phone number and avatar, lets the user edit the names or
 * pick a new picture, and uploads the changes. initComponents reads the stored names into
 * firstName and lastName, and later code depends on them: prepareViews fills the fields from them
 * and the save button compares the edits against them. Tapping the avatar opens a camera/gallery
 * chooser, and onActivityResult turns the chosen image into a compressed file whose path goes into
 * selectedImagePath. saveProfile then sends the names and that path as a multipart request and
 * writes the server's reply back into shared preferences. Logout clears the stored first name,
 * shuts the client down and opens the login screen.
 */
package com.prisalin;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.prisalin.chat.ChatManager;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartTextView;
import com.smart.framework.AlertMagnatic;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class O2ProfileActivity extends O2CoreMaster {

    private SmartTextView txtVersion;
    private ImageView imgBack;
    private RoundedImageView imgProfilePic;

    private SmartEditText edtFirstName;
    private SmartEditText edtLastName;
    private SmartEditText edtMobileNo;
    private SmartButton btnSave;
    private AQuery aQuery;

    /**
     * Request code shared by both chooser methods and checked in onActivityResult. Camera and
     * gallery use the same code, so the returned intent is what tells them apart.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Empty means no new picture has been chosen, and the save button counts any non-empty value
     * as a change. It is overwritten in stages: the camera or gallery path, then the copied file,
     * then the compressed file. saveProfile uploads whatever it holds at that moment.
     */
    private String selectedImagePath = "";
    private ImageView imgLogout;

    /**
     * Snapshot of the stored names taken in initComponents. The save button compares the trimmed
     * edit fields against these to decide whether anything changed.
     */
    String firstName = "";
    String lastName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void preOnCreate() {
        super.preOnCreate();
    }

    @Override
    public void manageAppBar(ActionBar app_bar, Toolbar toolbar, ActionBarDrawerToggle toggle) {

    }

    @Override
    public int getLayoutID() {
        return R.layout.o2_profile;
    }

    @Override
    public void initComponents() {
        txtVersion = (SmartTextView) findViewById(R.id.txtVersion);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgProfilePic = (RoundedImageView) findViewById(R.id.imgProfilePic);
        edtFirstName = (SmartEditText) findViewById(R.id.edtFirstName);
        edtLastName = (SmartEditText) findViewById(R.id.edtLastName);
        edtMobileNo = (SmartEditText) findViewById(R.id.edtMobileNo);
        btnSave = (SmartButton) findViewById(R.id.btnSave);
        imgLogout = (ImageView) findViewById(R.id.imgLogout);

        aQuery = new AQuery(this);

        // Missing preference keys fall back to "", so a user with nothing stored sees empty
        // fields.
        firstName = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "");
        lastName = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("lastName", "");
    }

    @Override
    public void prepareViews() {

        try {
            // Reads this app's own versionName for the footer, for example "Version 2.1". If the
            // package lookup fails, the label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            txtVersion.setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // set initial values
        edtFirstName.setText(firstName);
        edtLastName.setText(lastName);
        // The number is shown as country code and number joined with no separator, so countryCode
        // "+1" and mobileno "5550100" display as "+15550100". This field is display only, because
        // saveProfile sends the stored values, not this text.
        edtMobileNo.setText(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("countryCode", "") + SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("mobileno", ""));
        // Loads the stored avatar URL through AQuery with memory and file caching, downsampled to
        // the device width.
        aQuery.id(imgProfilePic).image(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userAvatar", ""), true, true, getDeviceWidth(), 0);
    }

    @Override
    public void setActionListeners() {
        imgLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmartUtils.getConfirmDialog(O2ProfileActivity.this, "Logout", "Are you sure to logout?", "YES", "NO", false, new AlertMagnatic() {
                    @Override
                    public void PositiveMethod(DialogInterface dialog, int id) {

                        // Failures while unregistering the push token or shutting down the client
                        // are caught, so the chat reset and the move to the login screen still
                        // happen.
                        try {
                            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("firstName", "");
                            SmartApplication.REF_SMART_APPLICATION.getBasicClient().unregisterFcmToken();
                            SmartApplication.REF_SMART_APPLICATION.getBasicClient().shutdown();
                        } catch (Throwable e){
                            e.printStackTrace();
                        }
                        // Runs after the client shutdown and before the login intent is handed to
                        // SmartUtils.clearActivityStack.
                        ChatManager.getInstanceFresh();
                        Intent intent = new Intent(O2ProfileActivity.this, O2LoginActivity.class);
                        SmartUtils.clearActivityStack(O2ProfileActivity.this, intent);
                    }

                    @Override
                    public void NegativeMethod(DialogInterface dialog, int id) {

                    }
                });
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: blank first name, then blank last name, then whether
                // anything changed. If the names match the snapshot and selectedImagePath is "",
                // the click does nothing and shows no message.
                if (edtFirstName.getText().toString().trim().length() <= 0) {
                    SmartUtils.ting(O2ProfileActivity.this, "First Name can't be blank.");
                } else if (edtLastName.getText().toString().trim().length() <= 0) {
                    SmartUtils.ting(O2ProfileActivity.this, "Last Name can't be blank.");
                } else if ((selectedImagePath != null && selectedImagePath.length() > 0) ||
                        !edtFirstName.getText().toString().trim().equals(firstName) ||
                        !edtLastName.getText().toString().trim().equals(lastName)) {
                    saveProfile();
                }
            }
        });

        imgProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser opens only when askCameraPermissions returns true. Otherwise the tap
                // is ignored here.
                if (askCameraPermissions()) {
                    OpenImageChooser();
                }
            }
        });
    }

    private void OpenImageChooser() {
        List<Intent> cameraIntents = new ArrayList<Intent>();

        PackageManager packageManager = getPackageManager();

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

            intent.setPackage(res.activityInfo.packageName);
            // setImageUri is called once for each camera app found. The photo is later located
            // through getImagePath in onActivityResult.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());

            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
        for (ResolveInfo res : listGallery) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            cameraIntents.add(intent);
        }

        // prefer the system documents picker as the chooser's main target
        Intent mainIntent = cameraIntents.get(cameraIntents.size() - 1);
        for (Intent intent : cameraIntents) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        // The main intent is taken out of the list so the chooser does not show it twice. The
        // remaining intents become EXTRA_INITIAL_INTENTS, listed alongside it.
        cameraIntents.remove(mainIntent);
        Intent chooserIntent = Intent.createChooser(mainIntent, "Select source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, SELECT_PICTURE);
        // Passing 0 and 0 turns off the enter and exit transition animations for the chooser
        // launch.
        overridePendingTransition(0, 0);
    }

    private void OpenImageChooserBeforeLollypop() {
        // The click handler matches on these label strings, so any label changed here must also be
        // changed in the equals checks below.
        final CharSequence[] items = {"Take Photo", "Choose from Gallery", "Cancel"};

        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle("Add Photo!");
        build.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    try {
                        // Starting Camera Intent...
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());

                        startActivityForResult(intent, SELECT_PICTURE);
                        overridePendingTransition(0, 0);

                    } catch (Exception ex) {
                    }
                } else if (items[item].equals("Choose from Gallery")) {
                    // ACTION_PICK over external image media, wrapped in a chooser titled "Select
                    // File". The result comes back to onActivityResult under the same request
                    // code.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");

                    startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_PICTURE);
                    overridePendingTransition(0, 0);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        build.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful SELECT_PICTURE results are handled. A cancelled pick leaves
        // selectedImagePath as it was.
        if (resultCode == RESULT_OK) {
            if (SELECT_PICTURE == requestCode) {

                // A null intent is treated as a camera result, because the photo was written to
                // the EXTRA_OUTPUT location. An intent with no action counts as a gallery pick. On
                // API 23 and below, the action must equal ACTION_IMAGE_CAPTURE to count as camera.
                // On newer versions, any non-null action keeps isCamera true.
                boolean isCamera = true;
                if (data != null) {
                    String action = data.getAction();

                    if (action == null) {
                        isCamera = false;
                    } else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }


                }
                if (isCamera) {
                    selectedImagePath = getImagePath();
                } else {
                    // For gallery picks, the content URI is resolved to a file path and passed
                    // through getRightAngleImage. Copyfile then copies the result to external
                    // storage and points selectedImagePath at the copy.
                    selectedImagePath = getAbsolutePath(data.getData());

                    selectedImagePath = getRightAngleImage(selectedImagePath);

                    Copyfile(selectedImagePath);
                }
                try {
                    // Compression runs on an io thread and the result is delivered on the main
                    // thread. On success, the path switches to the compressed file before it is
                    // displayed. On error, the uncompressed path is displayed. Because this is
                    // asynchronous, a save tapped before it finishes uploads the earlier path.
                    new Compressor(this)
                            .compressToFileAsFlowable(
                                    new File(selectedImagePath)
                            )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<File>() {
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
     * Copies the file at path into the external storage root under a timestamped name, for example
     * "/profile_1700000000000.jpg". selectedImagePath moves to the copy only when the source
     * exists and the copy completes. Otherwise it keeps the original path.
     */
    public void Copyfile(String path) {
        try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                System.out.println("(sd.canWrite()) = " + sd.canWrite());
                String destinationFile = "/profile_" + System.currentTimeMillis() + ".jpg";
                File currentFile = new File(path);
                File destination = new File(sd, destinationFile);

                if (currentFile.exists()) {
                    // try-with-resources closes both channels even if the copy throws.
                    // transferFrom copies src.size() bytes into dst starting at position 0.
                    try (FileChannel src = new FileInputStream(currentFile).getChannel();
                         FileChannel dst = new FileOutputStream(destination).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }
                    Log.e("Image", "Write");
                    selectedImagePath = destination.getAbsolutePath();
                }
            } else {
                // Shown when the external storage root reports it cannot be written. In that case
                // no copy is made.
                Toast.makeText(getApplicationContext(), "SDCARD Not writable.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so onActivityResult continues with the
            // previous path.
            System.out.println("Error :" + e.getMessage());
        }


    }

    private void saveProfile() {
        // The loading dialog opened here is closed in both the success and error callbacks below.
        SmartUtils.showLoadingDialog(O2ProfileActivity.this);

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> hmParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, O2ProfileActivity.this);
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        // The request is tagged "sendOTP" and carries task "signup", with the profile fields
        // nested under "taskData".
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("task", "signup");

            // set task data
            JSONObject taskData = new JSONObject();
            try {
                // Phone number, country code and user ID come from stored preferences. Only the
                // names are read from the edit fields.
                taskData.put("userID", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userID", ""));
                taskData.put("firstName", edtFirstName.getText().toString().trim());
                taskData.put("lastName", edtLastName.getText().toString().trim());
                taskData.put("mobileNo", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("mobileno", ""));
                taskData.put("countryCode", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("countryCode", ""));
                // Uses the stored gcmRegId as the device token, or falls back to the Android ID
                // when that key is absent.
                taskData.put("deviceToken", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("gcmRegId", SmartUtils.getAndroidID(O2ProfileActivity.this)));
                taskData.put("deviceType", "a");
            } catch (Throwable t) {

            }
            jsonParam.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonParam);

        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean fromCache, int responseStatusCode) {
                // hide loading dialog
                SmartUtils.hideLoadingDialog();
                // Only status 200 updates the stored profile. Each key is read from the response's
                // "data" object in turn. If one is missing, the JSONException stops the remaining
                // writes and skips the success toast, but the earlier writes stay.
                if (responseStatusCode == 200) {
                    try {
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("firstName", response.getJSONObject("data").getString("firstName"));
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("lastName", response.getJSONObject("data").getString("lastName"));
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("mobileno", response.getJSONObject("data").getString("mobileNo"));
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("countryCode", response.getJSONObject("data").getString("countryCode"));

                        // The server's avatarURL replaces the stored avatar, and prepareViews
                        // shows it the next time this screen is built.
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userAvatar", response.getJSONObject("data").getString("avatarURL"));
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userID", response.getJSONObject("data").getString("userID"));

                        SmartUtils.ting(O2ProfileActivity.this, "Profile Updated Successfully.");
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

        // Queues the multipart request with the current selectedImagePath. When no picture was
        // chosen, that value is "".
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hmParams, selectedImagePath, "", true);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
