/*
 * Shows and edits the settings of the chat channel that ChatManager currently marks as active: its
 * name, its icon and its member list, and it lets the user leave or delete the channel. Each
 * action goes to the Twilio channel first. Only on success does it call the matching ChatManager
 * update method and refresh the screen, and a loading dialog covers each round trip. A new icon
 * takes the path chooser, onActivityResult, Compressor, uploadFile, updateGroupIcon, with
 * selectedImagePath and imageURL carrying the file and its server URL between the steps. isOwner,
 * set in setGroupInfo, decides which controls appear, how prepareList labels rows and whether rows
 * can be swiped open for removal.
 */
package com.prisalin;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.prisalin.chat.ChatManager;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartTextView;
import com.smart.framework.AlertMagnatic;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.Messages;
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

/**
 * Fills the O2CoreMaster hooks: the layout from getLayoutID, view lookups in initComponents, list
 * setup in prepareViews and click handlers in setActionListeners. onCreate and preOnCreate only
 * pass through to the base class.
 */
public class O2GroupInfoActivity extends O2CoreMaster {

    /**
     * selectedImagePath holds the local file of the chosen picture and is replaced by the
     * compressed file once Compressor finishes. imageURL holds the server URL that uploadFile gets
     * back, and updateGroupIcon writes that URL into the channel.
     */
    private String selectedImagePath = "", imageURL = null;
    private AQuery aQuery;

    private ImageView imgAddContact, imgBack, imgLogout, imgEdit, imgAction;
    private RoundedImageView imgGroupPic;
    private SmartEditText edtGroupName;
    private SmartTextView txtParticipantCount;
    private LinearLayoutManager layoutManagerSelected;
    private RecyclerViewAdapterSelected recyclerViewAdapterSelected;
    private RecyclerView recycler_view_selected;
    private SmartButton btnExitDeleteGroup;

    /**
     * One ContentValues per channel member, with the keys name, avatarURL, identity and isAdmin
     * ("1" for the creator, "0" otherwise). prepareList clears and refills it, and the adapter
     * reads it by position, so each rebuild must be followed by notifyDataSetChanged.
     */
    private ArrayList<ContentValues> selectedContacts = new ArrayList<>();
    private ChatManager chatManager;
    /**
     * True when the active channel's creator equals the current chat identity. It is set in
     * setGroupInfo and never reset on this screen.
     */
    private boolean isOwner = false;

    /**
     * Icon URL read from the channel attribute groupIcon. It stays empty if the attribute is
     * absent. It is copied into the attributes of each system message this screen sends and is
     * passed to addMembers.
     */
    String groupImage = "";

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
        return R.layout.o2_group_info;
    }

    @Override
    public void manageAppBar(ActionBar supportActionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {

    }

    /**
     * Looks up each view once. prepareViews and setActionListeners dereference these fields, so
     * this must have run before them. chatManager is the shared singleton whose active channel is
     * the group being edited.
     */
    @Override
    public void initComponents() {
        imgAddContact = (ImageView) findViewById(R.id.imgAddContact);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgLogout = (ImageView) findViewById(R.id.imgLogout);
        imgGroupPic = (RoundedImageView) findViewById(R.id.imgGroupPic);
        edtGroupName = (SmartEditText) findViewById(R.id.edtGroupName);
        imgEdit = (ImageView) findViewById(R.id.imgEdit);
        imgAction = (ImageView) findViewById(R.id.imgAction);
        txtParticipantCount = (SmartTextView) findViewById(R.id.txtParticipantCount);
        recycler_view_selected = (RecyclerView) findViewById(R.id.recycler_view_selected);
        btnExitDeleteGroup = (SmartButton) findViewById(R.id.btnExitDeleteGroup);

        aQuery = new AQuery(this);

        chatManager = ChatManager.getInstance();
    }

    @Override
    public void prepareViews() {
        // Setup Selected List
        layoutManagerSelected = new LinearLayoutManager(this);
        layoutManagerSelected.setOrientation(LinearLayoutManager.VERTICAL);
        // setHasFixedSize only declares that item changes do not resize the RecyclerView itself.
        // The adapter still reads selectedContacts live on every bind.
        recycler_view_selected.setHasFixedSize(true);
        recycler_view_selected.setLayoutManager(layoutManagerSelected);
        recyclerViewAdapterSelected = new RecyclerViewAdapterSelected();
        recycler_view_selected.setAdapter(recyclerViewAdapterSelected);

        // Runs after the adapter is attached because it needs aQuery and chatManager from
        // initComponents. It also fills selectedContacts, which this adapter then shows.
        setGroupInfo();
    }

    @Override
    public void setActionListeners() {

        imgAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the picker strContacts, the comma-joined identities of the current
                // members, together with EDIT_GROUP as the mode. Its result comes back to
                // onActivityResult under SELECT_CONTACT.
                Intent intent = new Intent(O2GroupInfoActivity.this, O2SelectContactActivity.class);
                intent.putExtra("IN_FROM", O2SelectContactActivity.EDIT_GROUP);
                intent.putExtra("IN_CONTACTS", strContacts);
                startActivityForResult(intent, SELECT_CONTACT);
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgGroupPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // askCameraPermissions belongs to the base class, and the chooser opens only on a
                // tap where it returns true.
                if (askCameraPermissions()) {
                    OpenImageChooser();
                }
            }
        });

        imgAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the subject is saved here. It is sent when the member list is non-empty,
                // the trimmed name is non-blank and the name differs from the channel's current
                // friendly name. A blank or unchanged name does nothing and shows no message. For
                // example, a field holding " Team " trims to "Team" and is skipped when the
                // channel is already called "Team".
                if (selectedContacts.size() > 0) {
                    if (edtGroupName.getText().toString().trim().length() > 0 && !chatManager.getActiveChannel().getFriendlyName().equals(edtGroupName.getText().toString().trim())) {
                        // Update Group Subject
                        updateGroupSubject();
                    }
                } else {
                    SmartUtils.ting(O2GroupInfoActivity.this, "At least 1 contact must be selected.");
                }
            }
        });

        btnExitDeleteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isOwner chooses between deleting the channel and leaving it. The same flag goes
                // to deleteOrExitGroup when the user answers YES, and NO only closes the dialog.
                String title = isOwner ? "Delete Group" : "Exit Group";
                String message = isOwner ? "Are you sure to Delete this Group ?" : "Are you sure to Exit this Group ?";
                SmartUtils.getConfirmDialog(O2GroupInfoActivity.this, title, message, "YES", "NO", false, new AlertMagnatic() {
                    @Override
                    public void PositiveMethod(DialogInterface dialog, int which) {
                        deleteOrExitGroup(isOwner);
                    }

                    @Override
                    public void NegativeMethod(DialogInterface dialog, int which) {

                    }
                });
            }
        });
    }

    /**
     * Request codes that onActivityResult uses to tell the contact picker apart from the picture
     * chooser.
     */
    private static final int SELECT_CONTACT = 2;
    private static final int SELECT_PICTURE = 1;

    /**
     * Builds one explicit intent per installed camera app and one per app that answers
     * ACTION_GET_CONTENT for images. These are merged into a single system chooser whose result
     * comes back under SELECT_PICTURE.
     */
    private void OpenImageChooser() {
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            // setImageUri is called once per camera app, so each camera intent carries its own
            // result of that call as the output location.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
            cameraIntents.add(intent);
        }

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
        for (ResolveInfo res : listGallery) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            cameraIntents.add(intent);
        }

        // The main intent is the system documents UI if it is present. Otherwise it is the last
        // intent in the list: the last gallery app, or the last camera app when no gallery app
        // exists.
        Intent mainIntent = cameraIntents.get(cameraIntents.size() - 1);
        for (Intent intent : cameraIntents) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        // The main intent is removed so it is not offered a second time among
        // EXTRA_INITIAL_INTENTS. The remaining camera and gallery intents appear as extra choices.
        cameraIntents.remove(mainIntent);
        Intent chooserIntent = Intent.createChooser(mainIntent, "Select source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, SELECT_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes are handled only on RESULT_OK, so a cancelled picker leaves all state
        // untouched.
        super.onActivityResult(requestCode, resultCode, data);

        // The result is treated as a camera result unless it says otherwise. A null data Intent
        // stays camera, a null action means a gallery pick, and on Android M and below a non-null
        // action counts as camera only if it equals ACTION_IMAGE_CAPTURE. Above M, any non-null
        // action stays camera. For example, a gallery result with a null action gives isCamera
        // false, and the path then comes from data.getData().
        boolean isCamera = true;
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {

                if (data != null) {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                if (isCamera) {
                    // since from camera
                    selectedImagePath = getImagePath();
                } else {
                    // A gallery pick returns a Uri, which is turned into a file path.
                    // getRightAngleImage then returns the path that replaces it.
                    selectedImagePath = getAbsolutePath(data.getData());
                    selectedImagePath = getRightAngleImage(selectedImagePath);
                }

                // Compression runs on the io scheduler and delivers its result on the main thread,
                // because both callbacks touch imgGroupPic. Only the success path uploads. On
                // error, the uncompressed picture is shown but no upload or icon change follows.
                // The catch only covers setting up the chain, not its later callbacks.
                try {
                    // Compress Pics
                    new Compressor(this)
                            .compressToFileAsFlowable(new File(selectedImagePath))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<File>() {
                                @Override
                                public void accept(File compressedFile) {
                                    selectedImagePath = compressedFile.getAbsolutePath();
                                    aQuery.id(imgGroupPic).image(new File(selectedImagePath), getDeviceWidth());
                                    uploadFile();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    throwable.printStackTrace();
                                    aQuery.id(imgGroupPic).image(new File(selectedImagePath), getDeviceWidth());

                                }
                            });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else if (requestCode == SELECT_CONTACT) {
                try {
                    // The picker returns IN_SELECTED as comma-joined identities, and both the
                    // split array and the raw string go to addMember. For example, "a,b" becomes
                    // ["a","b"]. A missing extra throws inside the try and is only printed, before
                    // any loading dialog appears.
                    addMember(data.getStringExtra("IN_SELECTED").split(","), data.getStringExtra("IN_SELECTED"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void uploadFile() {

        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> map = new HashMap<>();
        map.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        map.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        map.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        map.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("task", "fileUpload");

            JSONObject jData = new JSONObject();
            // If reading preferences fails, userID is left out of taskData and the request is
            // still sent.
            try {
                jData.put("type", "I");
                jData.put("userID", SmartApplication.get().readSharedPreferences().getString("userID", ""));
            } catch (Throwable tx) {
            }
            jsonObject.put("taskData", jData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        map.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
        SmartWebManager.OnResponseReceivedListener listener = new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean fromCache, int serverResponseCode) {

                SmartUtils.hideLoadingDialog();
                if (serverResponseCode == 200) {
                    try {
                        // If data or fileURL is missing, this throws, the catch prints it and
                        // updateGroupIcon is not called. The dialog was already hidden above.
                        imageURL = response.getJSONObject("data").getString("fileURL");

                        updateGroupIcon();


                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        };
        map.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, listener);
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueFilesUploadWithTag(map, selectedImagePath, "file", "", true);
    }

    /**
     * Renames the Twilio channel first. Only after the server accepts does
     * chatManager.updateGroupName record the name for currentChannel, reading the text from
     * edtGroupName again at that moment.
     */
    private void updateGroupSubject() {
        SmartUtils.showLoadingDialog(this);
        ChatManager.getInstance().getActiveChannel().setFriendlyName(edtGroupName.getText().toString().trim(), new StatusListener() {
            @Override
            public void onSuccess() {

                chatManager.updateGroupName(edtGroupName.getText().toString().trim(), chatManager.currentChannel);

                SmartUtils.hideLoadingDialog();
                SmartUtils.ting(O2GroupInfoActivity.this, "Group Subject Updated successfully");
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);
                SmartUtils.hideLoadingDialog();
                SmartUtils.showSnackBar(O2GroupInfoActivity.this, "Opps! Something went wrong.", Snackbar.LENGTH_SHORT);
            }
        });
    }

    /**
     * Takes the channel's current attribute JSON, sets only its groupIcon key to imageURL and
     * writes the object back with setAttributes, so any other keys are sent back unchanged.
     * ChatManager's own record is updated only on success. An exception thrown before the async
     * call is printed.
     */
    private void updateGroupIcon() {
        SmartUtils.showLoadingDialog(this);

        try {
            JSONObject attr = ChatManager.getInstance().getActiveChannel().getAttributes();
            attr.put("groupIcon", imageURL);
            ChatManager.getInstance().getActiveChannel().setAttributes(attr, new StatusListener() {
                @Override
                public void onSuccess() {

                    chatManager.updateGroupIcon(imageURL, chatManager.currentChannel);

                    SmartUtils.hideLoadingDialog();
                    SmartUtils.ting(O2GroupInfoActivity.this, "Group Icon Updated successfully");
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    SmartUtils.hideLoadingDialog();
                    SmartUtils.showSnackBar(O2GroupInfoActivity.this, "Opps! Something went wrong.", Snackbar.LENGTH_SHORT);
                }
            });
        } catch (Throwable tx) {
            tx.printStackTrace();

        }
    }

    /**
     * Delegates the whole add to ChatManager.addMembers for the active channel, passing the
     * current icon URL as well. On success, prepareList rebuilds the rows and the participant
     * label is recounted from the channel's member list.
     */
    private void addMember(String[] identities, String identityString) {
        SmartUtils.showLoadingDialog(this);

        ChatManager.getInstance().addMembers(ChatManager.getInstance().getActiveChannel(), identities, identityString, groupImage, 0, false, new StatusListener() {
            @Override
            public void onSuccess() {
                prepareList();
                recyclerViewAdapterSelected.notifyDataSetChanged();

                SmartUtils.hideLoadingDialog();
                SmartUtils.ting(O2GroupInfoActivity.this, "Member Added successfully");
                txtParticipantCount.setText("Participants : " + chatManager.getActiveChannel().getMembers().getMembersList().size());
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);
                SmartUtils.hideLoadingDialog();
                SmartUtils.showSnackBar(O2GroupInfoActivity.this, "Opps! Something went wrong.", Snackbar.LENGTH_SHORT);
            }
        });
    }

    /**
     * Looks up the Member by the row's identity, then announces the removal as a message. Only
     * after that message is accepted is the member removed from the channel, so a failed send
     * leaves the member in place.
     */
    private void removeMember(ContentValues row) {
        SmartUtils.showLoadingDialog(this);

        try {
            final Member member = chatManager.getActiveChannel().getMembers().getMember(row.getAsString("identity"));
            JSONObject jsonObject = new JSONObject();
            JSONObject jMsg = new JSONObject();


            // The attributes sent are type MR, msg holding the text "Member Removed" with members
            // set to the removed identity, and the current groupIcon. The visible body is the
            // sender's stored firstName followed by " : Member Removed".
            jsonObject.put("type", "MR");
            jMsg.put("text", "Member Removed");
            jMsg.put("members", row.getAsString("identity"));

            jsonObject.put("msg", jMsg);
            jsonObject.put("groupIcon", groupImage);

            Messages messages = chatManager.getActiveChannel().getMessages();
            Message.Options options = Message.options().withAttributes(jsonObject).withBody(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "") + " : Member Removed");
            messages.sendMessage(options, new CallbackListener<Message>() {
                @Override
                public void onSuccess(Message message) {
                    chatManager.getActiveChannel().getMembers().remove(member, new StatusListener() {
                        @Override
                        public void onSuccess() {
                            // The list and the count are rebuilt from the channel after the
                            // removal succeeds, not edited locally.
                            prepareList();
                            recyclerViewAdapterSelected.notifyDataSetChanged();

                            SmartUtils.hideLoadingDialog();
                            SmartUtils.ting(O2GroupInfoActivity.this, "Member removed  successfully");

                            txtParticipantCount.setText("Participants : " + chatManager.getActiveChannel().getMembers().getMembersList().size());
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            super.onError(errorInfo);
                            SmartUtils.hideLoadingDialog();
                            SmartUtils.showSnackBar(O2GroupInfoActivity.this, "Opps! Something went wrong.", Snackbar.LENGTH_SHORT);
                        }
                    });
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    SmartUtils.hideLoadingDialog();
                    SmartUtils.showSnackBar(O2GroupInfoActivity.this, "Opps! Something went wrong.", Snackbar.LENGTH_SHORT);
                }
            });
        } catch (Throwable tx) {
            tx.printStackTrace();
            SmartUtils.hideLoadingDialog();
            SmartUtils.showSnackBar(O2GroupInfoActivity.this, "Opps! Something went wrong.", Snackbar.LENGTH_SHORT);
        }
    }

    /**
     * Follows the same announce-then-act order as removeMember. A message of type GD (owner) or GL
     * (member) goes out first. Then the owner destroys the channel or the member leaves it.
     * isAdmin is the isOwner value from the confirm dialog.
     */
    private void deleteOrExitGroup(boolean isAdmin) {
        SmartUtils.showLoadingDialog(this);
        try {

            String msgBody = isAdmin ? "Group Deleted" : "Left the group";

            Messages messages = chatManager.getActiveChannel().getMessages();
            JSONObject jsonObject = new JSONObject();
            JSONObject jMsg = new JSONObject();

            jsonObject.put("type", isAdmin ? "GD" : "GL");
            jMsg.put("text", msgBody);
            jsonObject.put("msg", jMsg);
            jsonObject.put("groupIcon", groupImage);

            Message.Options options = Message.options().withAttributes(jsonObject).withBody(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "") + " : " + msgBody);
            messages.sendMessage(options, new CallbackListener<Message>() {
                @Override
                public void onSuccess(Message message) {

                    // Each success branch updates ChatManager's record for currentChannel before
                    // finishing the screen. Each failure keeps the screen open and shows a
                    // snackbar.
                    if (isAdmin) {
                        chatManager.getActiveChannel().destroy(new StatusListener() {
                            @Override
                            public void onSuccess() {

                                chatManager.updateGroupDelete(chatManager.currentChannel);

                                SmartUtils.hideLoadingDialog();
                                SmartUtils.ting(O2GroupInfoActivity.this, "Group Deleted Successfully");
                                finish();
                            }

                            @Override
                            public void onError(ErrorInfo errorInfo) {
                                super.onError(errorInfo);
                                SmartUtils.hideLoadingDialog();
                                SmartUtils.showSnackBar(O2GroupInfoActivity.this, "Opps! Something went wrong.", Snackbar.LENGTH_SHORT);
                            }
                        });
                    } else {
                        chatManager.getActiveChannel().leave(new StatusListener() {
                            @Override
                            public void onSuccess() {

                                chatManager.updateGroupLeft(chatManager.currentChannel);

                                SmartUtils.hideLoadingDialog();
                                SmartUtils.ting(O2GroupInfoActivity.this, "Group Left Successfully");
                                finish();
                            }

                            @Override
                            public void onError(ErrorInfo errorInfo) {
                                super.onError(errorInfo);
                                SmartUtils.hideLoadingDialog();
                                SmartUtils.showSnackBar(O2GroupInfoActivity.this, "Opps! Something went wrong.", Snackbar.LENGTH_SHORT);
                            }
                        });
                    }
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    SmartUtils.hideLoadingDialog();
                    SmartUtils.showSnackBar(O2GroupInfoActivity.this, "Opps! Something went wrong.", Snackbar.LENGTH_SHORT);
                }
            });
        } catch (Throwable tx) {
            tx.printStackTrace();
            SmartUtils.hideLoadingDialog();
            SmartUtils.showSnackBar(O2GroupInfoActivity.this, "Opps! Something went wrong.", Snackbar.LENGTH_SHORT);
        }
    }

    /**
     * Decides ownership by comparing the channel's createdBy with the chat identity, then fills in
     * the name, the participant count and the icon. If the outer try fails, for example when there
     * is no active channel, all of this view setup is skipped, but prepareList still runs after
     * it.
     */
    private void setGroupInfo() {
        try {
            if (chatManager.getActiveChannel().getCreatedBy().equals(chatManager.getIdentity())) {
                isOwner = true;
                imgAddContact.setVisibility(View.VISIBLE);
                // Owners get the add-contact button and the Delete Group label. Other users keep
                // the button text from the layout.
                btnExitDeleteGroup.setText("Delete Group");
            } else {
                imgAddContact.setVisibility(View.GONE);
            }

            edtGroupName.setText(chatManager.getActiveChannel().getFriendlyName());
            txtParticipantCount.setText("Participants : " + chatManager.getActiveChannel().getMembers().getMembersList().size());

            try {
                // getString throws when groupIcon is absent. That skips the load, leaves
                // groupImage empty and keeps the layout's default image.
                groupImage = chatManager.getActiveChannel().getAttributes().getString("groupIcon");
                // Loads through AQuery with memory and file caching and a target width of
                // getDeviceWidth(). When no bitmap comes back, the callback shows the group
                // placeholder drawable instead.
                aQuery.id(imgGroupPic).image(groupImage, true, true, getDeviceWidth(), 0, new BitmapAjaxCallback() {
                    @Override
                    protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        super.callback(url, iv, bm, status);
                        if (bm == null) {
                            imgGroupPic.setImageResource(R.drawable.o2_group_icon);
                        }

                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Throwable tx) {
            tx.printStackTrace();
        }

        prepareList();
    }

    /**
     * Comma-joined identities of all members, the creator included, for example "a,b,c".
     * prepareList rebuilds it, and the contact picker receives it.
     */
    private String strContacts = "";

    /**
     * Rebuilds selectedContacts and strContacts from the active channel's member list, in list
     * order. The current user's row is labelled You and takes its avatar from preferences. Other
     * rows get their name and avatar from ChatManager's channel lookups. For example, members a, b
     * and c, with creator a and current user b, give strContacts "a,b,c" and rows a (admin, looked
     * up), b (You) and c (looked up).
     */
    private void prepareList() {
        try {
            selectedContacts.clear();
            strContacts = "";
            List<Member> members = chatManager.getActiveChannel().getMembers().getMembersList();

            for (int i = 0; i < members.size(); i++) {

                strContacts += members.get(i).getIdentity() + ",";
                // Every member except the creator gets isAdmin "0". Only the creator's row is
                // marked as admin.
                if (!members.get(i).getIdentity().equals(chatManager.getActiveChannel().getCreatedBy())) {

                    ContentValues member = new ContentValues();
                    if (members.get(i).getIdentity().equals(chatManager.getIdentity())) {
                        member.put("name", "You");
                        member.put("avatarURL", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userAvatar", ""));
                    } else {
                        member.put("name", chatManager.getUserNameFromChannel(members.get(i).getIdentity()));
                        member.put("avatarURL", chatManager.getUserImageFromChannel(members.get(i).getIdentity()));
                    }
                    member.put("identity", members.get(i).getIdentity());

                    member.put("isAdmin", "0");

                    selectedContacts.add(member);

                } else {

                    ContentValues member = new ContentValues();
                    // For the creator's row, isOwner replaces an identity check. It is true
                    // exactly when the creator is the current user.
                    if (isOwner) {
                        member.put("name", "You");
                        member.put("avatarURL", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userAvatar", ""));
                    } else {
                        member.put("name", chatManager.getUserNameFromChannel(members.get(i).getIdentity()));
                        member.put("avatarURL", chatManager.getUserImageFromChannel(members.get(i).getIdentity()));
                    }
                    member.put("identity", members.get(i).getIdentity());

                    member.put("isAdmin", "1");

                    selectedContacts.add(member);
                }
            }

            // Drops the trailing comma. With no members the string is empty, so substring(0, -1)
            // throws, and the catch leaves strContacts empty.
            strContacts = strContacts.substring(0, strContacts.length() - 1);

        } catch (Throwable tx) {
            tx.printStackTrace();
        }
    }

    /**
     * Binds rows of selectedContacts into swipeable items. binderHelper receives each row's
     * SwipeRevealLayout under the member's identity, so its swipe calls name members rather than
     * positions.
     */
    private class RecyclerViewAdapterSelected extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final ViewBinderHelper binderHelper = new ViewBinderHelper();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.o2_group_member_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);

            // Called for each new holder, but it sets the same helper-wide option each time: only
            // one row open at once.
            binderHelper.setOpenOnlyOne(true);
            return viewHolder;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
            if (holder1 instanceof ViewHolder) {
                final ViewHolder holder = (ViewHolder) holder1;
                final ContentValues row = selectedContacts.get(position);

                holder.txtName.setText(row.getAsString("name"));
                holder.txtPhoneNumber.setText(row.getAsString("identity"));

                // Only the owner may swipe to remove, and never on the admin row
                if (!isOwner || row.getAsString("isAdmin").equals("1")) {
                    binderHelper.lockSwipe(row.getAsString("identity"));
                }

                try {
                    // An empty avatarURL shows the default profile drawable. A null avatarURL
                    // throws on length(), and the catch shows the same drawable.
                    if (row.getAsString("avatarURL").length() > 0) {
                        aQuery.id(holder.imgProfilePic).image(row.getAsString("avatarURL"), true, true, getDeviceWidth(), 0);
                    } else {
                        holder.imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    holder.imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
                }

                // Only the creator's row shows the admin badge.
                if (row.getAsString("isAdmin").equals("1")) {
                    holder.txtAdmin.setVisibility(View.VISIBLE);
                } else {
                    holder.txtAdmin.setVisibility(View.GONE);
                }

                holder.relDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog captures this row's ContentValues, so confirming removes the
                        // member that was bound to the row when the listener was set.
                        SmartUtils.getConfirmDialog(O2GroupInfoActivity.this, "Remove Member", "Are you sure to remove '" + row.getAsString("name") + "'?", "YES", "NO", false, new AlertMagnatic() {
                            @Override
                            public void PositiveMethod(DialogInterface dialog, int which) {
                                removeMember(row);
                            }

                            @Override
                            public void NegativeMethod(DialogInterface dialog, int which) {

                            }
                        });

                    }
                });


                holder.imgLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tapping the logo toggles the swipe open or closed. This works only for
                        // the owner and only on non-admin rows, matching the swipe lock above.
                        if (isOwner && !row.getAsString("isAdmin").equals("1")) {
                            if (holder.swipe_layout.isOpened()) {
                                binderHelper.closeLayout(row.getAsString("identity"));
                            } else {
                                binderHelper.openLayout(row.getAsString("identity"));
                            }
                        }
                    }
                });

                // bind runs after lockSwipe and after the listeners are set, registering this
                // recycled layout under the current row's identity.
                binderHelper.bind(holder.swipe_layout, row.getAsString("identity"));
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the list is null. The field is initialised at construction, so
            // normally this returns its size.
            return selectedContacts != null ? selectedContacts.size() : 0;
        }

        /**
         * Holds the views of one o2_group_member_item row, found once when the holder is created,
         * so binding does not search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private View view;
            private SmartTextView txtAdmin;
            private RelativeLayout relDelete;
            private ImageView imgDelete;
            private FrameLayout frmMain;
            private RoundedImageView imgProfilePic;
            private SmartTextView txtName, txtTime, txtPhoneNumber;
            private SmartButton btnInvite;
            private ImageView imgLogo;
            private SwipeRevealLayout swipe_layout;


            public ViewHolder(View v) {
                super(v);
                view = v;

                txtAdmin = (SmartTextView) view.findViewById(R.id.txtAdmin);
                relDelete = (RelativeLayout) view.findViewById(R.id.relDelete);
                imgDelete = (ImageView) view.findViewById(R.id.imgDelete);
                frmMain = (FrameLayout) view.findViewById(R.id.frmMain);
                imgProfilePic = (RoundedImageView) view.findViewById(R.id.imgProfilePic);
                txtName = (SmartTextView) view.findViewById(R.id.txtName);
                txtTime = (SmartTextView) view.findViewById(R.id.txtTime);
                txtPhoneNumber = (SmartTextView) view.findViewById(R.id.txtPhoneNumber);
                btnInvite = (SmartButton) view.findViewById(R.id.btnInvite);
                imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
                swipe_layout = (SwipeRevealLayout) view.findViewById(R.id.swipe_layout);
            }
        }
    }
}
