/*
 * Screen that turns a list of contacts handed over by the launching intent into a named chat
 * group, with an optional group picture. The picture comes from a chooser that offers camera apps
 * and gallery apps. onActivityResult resolves it to a file path, which is then compressed off the
 * main thread. Tapping the action button checks the input and disables the button. It then either
 * uploads the picture, whose returned URL is chained into createGroup, or calls createGroup
 * straight away. On success the activity stack is cleared and O2ChatActivity opens. The grid
 * adapter, the participant label and the identity string sent to ChatManager all read the same
 * selectedContacts list.
 */
package com.prisalin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.prisalin.chat.ChatManager;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class O2CreateGroupActivity extends O2CoreMaster {

    /**
     * Single request code shared by both chooser variants and checked in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;
    private ImageView imgBack, imgAction;
    private SmartTextView txtParticipantCount;
    private RoundedImageView imgGroupPic;
    private SmartEditText edtGroupName;

    private GridLayoutManager layoutManagerSelected;

    private RecyclerView recycler_view_selected;

    private RecyclerViewAdapterSelected recyclerViewAdapterSelected;

    /**
     * Shared by the adapter, the participant label and getSelectedContacts. Removals go through
     * addRemoveToSelectedContact, which refreshes the label and the grid together.
     */
    private ArrayList<ContentValues> selectedContacts = new ArrayList<>();
    /**
     * An empty path means no picture was chosen, so createGroup runs without an upload. imageURL
     * stays null unless an upload succeeds, and it is passed to createGroup as it is.
     */
    private String selectedImagePath = "", imageURL = null;
    private AQuery aQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void preOnCreate() {
        super.preOnCreate();
    }

    @Override
    public int getLayoutID() {
        return R.layout.o2_create_group;
    }

    @Override
    public void initComponents() {

        recycler_view_selected = (RecyclerView) findViewById(R.id.recycler_view_selected);
        txtParticipantCount = (SmartTextView) findViewById(R.id.txtParticipantCount);
        imgAction = (ImageView) findViewById(R.id.imgAction);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgGroupPic = (RoundedImageView) findViewById(R.id.imgGroupPic);
        edtGroupName = (SmartEditText) findViewById(R.id.edtGroupName);

        aQuery = new AQuery(this);

        // Replaces the empty list with the "IN_SELECTED" extra from the launching intent.
        // prepareViews reads its size, so this must run first.
        selectedContacts = getIntent().getParcelableArrayListExtra("IN_SELECTED");
    }

    @Override
    public void prepareViews() {

        // Four columns that fill row by row downward; for example, 9 contacts take 3 rows holding
        // 4, 4 and 1.
        layoutManagerSelected = new GridLayoutManager(this, 4);
        layoutManagerSelected.setOrientation(LinearLayoutManager.VERTICAL);

        recycler_view_selected.setHasFixedSize(true);
        recycler_view_selected.setLayoutManager(layoutManagerSelected);

        recyclerViewAdapterSelected = new RecyclerViewAdapterSelected();
        recycler_view_selected.setAdapter(recyclerViewAdapterSelected);

        // For example, with 3 contacts passed in, the label reads "Participants : 3".
        txtParticipantCount.setText("Participants : " + selectedContacts.size());
    }

    @Override
    public void setActionListeners() {

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        imgGroupPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The chooser opens only if camera and storage are already granted. If not,
                // askCameraPermissions may request them, and the user must tap again after
                // granting.
                if (askCameraPermissions()) {

                    OpenImageChooser();
                }
            }
        });


        imgAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks contacts first, then the trimmed name, so a name of only spaces is
                // rejected like an empty one.
                if (selectedContacts.size() > 0) {

                    if (!edtGroupName.getText().toString().trim().isEmpty()) {

                        // The button is disabled so that repeated taps cannot start a second
                        // upload or group creation. It is re-enabled only when the upload or
                        // createGroup fails.
                        imgAction.setEnabled(false);
                        imgAction.setClickable(false);

                        // With a picture, uploadFile runs and calls createGroup itself once the
                        // URL comes back; without one, the group is created directly.
                        if (selectedImagePath != null && selectedImagePath.length() > 0) {

                            uploadFile();
                        } else {

                            createGroup();
                        }
                    } else {

                        SmartUtils.ting(O2CreateGroupActivity.this, "Please enter group name");
                    }
                } else {

                    SmartUtils.ting(O2CreateGroupActivity.this, "At least 1 contact must be selected.");
                }
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {

    }

    /**
     * Builds one intent for each camera app, each given the same output location, and one for each
     * app that handles image content. The system documents UI is used as the main target if it is
     * present; otherwise the last intent in the list is. The rest become extra choices. Example: 2
     * camera apps and 3 gallery apps give 5 intents, so 1 is the target and 4 are extras.
     */
    private void OpenImageChooser() {

        List<Intent> intentList = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(captureIntent, 0)) {
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            intent.setPackage(resolveInfo.activityInfo.packageName);
            // EXTRA_OUTPUT tells the camera to write the photo to this location instead of
            // returning it in the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
            intentList.add(intent);
        }

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(galleryIntent, 0)) {
            final Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            intent.setPackage(resolveInfo.activityInfo.packageName);
            intentList.add(intent);
        }


        Intent chooserIntent = intentList.get(intentList.size() - 1);
        for (Intent intent : intentList) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                chooserIntent = intent;
                break;
            }
        }

        // The main target is removed so it is not listed twice in the chooser.
        intentList.remove(chooserIntent);

        Intent openInChooser = Intent.createChooser(chooserIntent, "Select source");
        Parcelable[] extraIntents = intentList.toArray(new Parcelable[intentList.size()]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        startActivityForResult(openInChooser, SELECT_PICTURE);
    }

    /**
     * Dialog alternative to the chooser. The choice is found by comparing label text, so
     * reordering items keeps working. Any failure to start the camera is silently dropped.
     */
    private void OpenImageChooserBeforeLollypop() {

        final CharSequence[] items = {"Take Photo", "Choose from Gallery", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    try {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
                        startActivityForResult(cameraIntent, SELECT_PICTURE);
                    } catch (Exception e) {

                    }
                } else if (items[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_PICTURE);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful picture results are handled; a cancel keeps the previous
        // selectedImagePath.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == SELECT_PICTURE) {

                // true when the result comes from the camera, false for a picked file
                boolean isCamera = true;

                // No result intent is treated as a camera result, because the camera wrote to
                // EXTRA_OUTPUT. A null action means a picked file. Up to Android M a non-null
                // action counts as camera only if it is ACTION_IMAGE_CAPTURE; on newer versions
                // any non-null action keeps the camera default.
                if (data != null) {

                    String action = data.getAction();

                    if (action == null) {

                        isCamera = false;
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                if (isCamera) {

                    // A camera photo is read back from the stored output path. A picked file's URI
                    // is turned into a path and then passed through getRightAngleImage.
                    selectedImagePath = getImagePath();
                } else {

                    selectedImagePath = getAbsolutePath(data.getData());
                    selectedImagePath = getRightAngleImage(selectedImagePath);
                }

                try {

                    // Compresses on the io scheduler and delivers on the main thread so the
                    // ImageView can be updated. On success the path switches to the compressed
                    // file, which a later upload sends. On error the original path is kept and
                    // shown uncompressed.
                    new Compressor(this)
                            .compressToFileAsFlowable(new File(selectedImagePath))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<File>() {
                                @Override
                                public void accept(File file) {

                                    selectedImagePath = file.getAbsolutePath();

                                    aQuery.id(imgGroupPic).image(new File(selectedImagePath), getDeviceWidth());
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {

                                    throwable.printStackTrace();

                                    aQuery.id(imgGroupPic).image(new File(selectedImagePath), getDeviceWidth());
                                }
                            });
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        finish();
    }

    /**
     * A removal drops only the first entry whose "identity" matches. An add appends without a
     * duplicate check. Either way the label and the whole grid are refreshed.
     */
    private void addRemoveToSelectedContact(final ContentValues contentValues, final boolean isRemoved) {

        if (isRemoved) {

            for (int a = 0; a < selectedContacts.size(); a++) {

                if (selectedContacts.get(a).getAsString("identity").equals(contentValues.getAsString("identity"))) {

                    selectedContacts.remove(a);
                    break;
                }
            }
        } else {

            selectedContacts.add(contentValues);
        }

        txtParticipantCount.setText("Participants : " + selectedContacts.size());

        recyclerViewAdapterSelected.notifyDataSetChanged();
    }

    /**
     * Uploads the picture, and on status 200 reads data.fileURL and chains into createGroup. The
     * loading dialog is hidden on every response and on errors; a failed upload re-enables the
     * button with a message, as a failed createGroup does.
     */
    private void uploadFile() {

        SmartUtils.showLoadingDialog(this);

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> apiParamsMap = new HashMap<>();
        apiParamsMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        apiParamsMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        apiParamsMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        // Posts to the application's DOMAIN_NAME with the body
        // {"task":"fileUpload","taskData":{"type":"I","userID":...}}.
        apiParamsMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject params = new JSONObject();
        try {

            params.put("task", "fileUpload");

            JSONObject taskData = new JSONObject();
            try {

                taskData.put("type", "I");

                SharedPreferences sharedPreferences = SmartApplication.get().readSharedPreferences();
                // userID falls back to "" when it is not stored, and any error while building
                // taskData is dropped, so the request is still sent.
                taskData.put("userID", sharedPreferences.getString("userID", ""));
            } catch (Throwable e) {

            }
            params.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiParamsMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);

        apiParamsMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean fromCache, int statusCode) {

                SmartUtils.hideLoadingDialog();

                // Only status 200 with data.fileURL present moves on. Any other status, or a
                // missing field, falls through to onResponseError, which restores the button.
                if (statusCode == 200) {

                    try {

                        imageURL = response.getJSONObject("data").getString("fileURL");

                        createGroup();
                        // The return keeps a successful response from also running the error path.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                onResponseError();
            }

            @Override
            public void onResponseError() {

                SmartUtils.hideLoadingDialog();

                imgAction.setEnabled(true);
                imgAction.setClickable(true);

                SmartUtils.showSnackBar(O2CreateGroupActivity.this, "Opps! Something went wrong.", Snackbar.LENGTH_SHORT);
            }
        });

        // Hands the chosen picture's path to the upload queue together with the request map built
        // above.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueFilesUploadWithTag(apiParamsMap, selectedImagePath, "file", "", true);
    }

    /**
     * Sends the trimmed name, the comma-joined identities and imageURL, which is null when no
     * picture was uploaded. clearActivityStack opens the chat screen so that back does not return
     * here. Errors re-enable the button just as a failed upload does.
     */
    private void createGroup() {

        SmartUtils.showLoadingDialog(this);

        ChatManager.getInstance().createGroup(edtGroupName.getText().toString().trim(), getSelectedContacts(), imageURL, new StatusListener() {
            @Override
            public void onSuccess() {

                SmartUtils.hideLoadingDialog();

                Intent call_chat = new Intent(O2CreateGroupActivity.this, O2ChatActivity.class);

                SmartUtils.clearActivityStack(O2CreateGroupActivity.this, call_chat);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);

                SmartUtils.hideLoadingDialog();

                imgAction.setEnabled(true);
                imgAction.setClickable(true);

                SmartUtils.showSnackBar(O2CreateGroupActivity.this, "Opps! Something went wrong.", Snackbar.LENGTH_SHORT);
            }
        });
    }

    /**
     * Joins the identities with commas, then cuts the trailing comma, so "a" and "b" give "a,b,"
     * and then "a,b". It needs at least one contact, which the action button's size check
     * guarantees before this is called.
     */
    private String getSelectedContacts() {

        String tempSelectedContacts = "";

        for (int a = 0; a < selectedContacts.size(); a++) {

            tempSelectedContacts += selectedContacts.get(a).getAsString("identity") + ",";
        }

        tempSelectedContacts = tempSelectedContacts.substring(0, tempSelectedContacts.length() - 1);
        return tempSelectedContacts;
    }

    /**
     * Grid of the selected contacts. Each cell's remove button captures that cell's ContentValues
     * and removes the contact by identity.
     */
    private class RecyclerViewAdapterSelected extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.o2_selected_contact_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder mholder, int position) {

            if (mholder instanceof ViewHolder) {

                ViewHolder holder = (ViewHolder) mholder;

                final ContentValues contentValues = selectedContacts.get(position);

                // The placeholder is set before the asynchronous avatar load, so a recycled cell
                // does not keep showing the previous contact's picture.
                holder.imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
                holder.txtName.setText(contentValues.getAsString("name"));

                // Loads the contact's "avatarURL" into the cell, with the device width passed to
                // AQuery as a size.
                aQuery.id(holder.imgProfilePic).image(contentValues.getAsString("avatarURL"), true, true, getDeviceWidth(), 0);

                holder.imgRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        addRemoveToSelectedContact(contentValues, true);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {

            // Guards against a null list, which getParcelableArrayListExtra can return when the
            // extra is absent.
            return selectedContacts != null ? selectedContacts.size() : 0;
        }

        /**
         * Holds the cell's picture, name and remove views, looked up once when the cell is
         * created.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private View view;
            private RoundedImageView imgProfilePic;
            private SmartTextView txtName;
            private ImageView imgRemove;

            public ViewHolder(View itemView) {
                super(itemView);

                this.view = itemView;

                imgProfilePic = (RoundedImageView) itemView.findViewById(R.id.imgProfilePic);
                txtName = (SmartTextView) itemView.findViewById(R.id.txtName);
                imgRemove = (ImageView) itemView.findViewById(R.id.imgRemove);
            }
        }
    }
}
