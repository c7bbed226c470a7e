/*
 * Runs the conversation screen for one chat channel, either one-to-one or a group whose unique
 * name starts with GRP, using the shared ChatManager singleton for channel state, stored rows and
 * sending. initComponents reads the intent extras and views, then prepareViews and
 * setActionListeners wire the list, the input and the buttons. onResume installs the chat
 * listeners, restores the draft and reloads rows; the ongoing-chat listener then replaces chatData
 * and refreshes the header through setChatInfo. Text, contacts, locations, voice notes, images and
 * forwarded rows all end in sendMessage(String, JSONObject), which stores a pending local row
 * before sending through the channel. The adapter draws each stored row by its type, and one
 * MediaPlayer with a one-second ticker plays voice notes, which the proximity listener moves
 * between speaker and earpiece.
 */
package com.prisalin;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.prisalin.chat.ChatManager;
import com.prisalin.chat.ChatUtils;
import com.prisalin.chat.FCMListenerService;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.smart.caching.SmartCaching;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartTextView;
import com.smart.framework.KeyboardStateListener;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Members;
import com.twilio.chat.Message;
import com.twilio.chat.Messages;
import com.twilio.chat.StatusListener;
import com.twilio.chat.User;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Subclass of O2CoreMaster whose hooks initComponents, prepareViews, setActionListeners,
 * getLayoutID and manageAppBar are overridden here. The fields below are shared state: the same
 * rows, playback fields and flags are read and written by lifecycle methods, adapter binding, menu
 * handlers and chat callbacks, so a change to one path usually has to be checked against the
 * others.
 */
public class O2ChatActivity extends O2CoreMaster {
    /**
     * Request codes for startActivityForResult. Each branch of onActivityResult matches exactly
     * one of them, so they must stay distinct; SELECT_PICTURE, declared further down with the
     * value 2, is the only other code in use, which is why contact picking takes 1 and contact
     * editing takes 10.
     */
    private static final int PLACE_PICKER_REQUEST = 3;
    private static final int GET_CONTACT_REQUEST_CODE = 1;
    private static final int RECORD_VOICE_REQUEST = 4;
    private static final int INSERT_CONTACT_REQUEST = 10;
    /**
     * Extras read once in initComponents. IN_FORWARD is a message row to resend into this channel
     * and is set to null by forwardMessage so it is sent only once. IN_DATA starts as the row
     * passed by the caller but setGroupInfo replaces it with the first row of chatData whenever
     * rows exist.
     */
    ContentValues IN_DATA, IN_FORWARD;
    /**
     * IN_INDEX is a message index, as text, that jumpToIndex scrolls to and then clears.
     * IN_SEARCH_KEYWORD turns on green highlighting in text bubbles for as long as this screen
     * lives. IN_IMAGE is a file path that onResume compresses and sends once before clearing it.
     */
    String IN_INDEX, IN_SEARCH_KEYWORD, IN_IMAGE;
    /**
     * Comes from the intent and is also set to true by setGroupInfo when the group is missing from
     * chatManager.channelsFounded; nothing here sets it back to false. While true, the group
     * header shows the banner and hides both call buttons.
     */
    boolean IN_NOMORE;
    private SmartEditText edtMessage;
    /**
     * The two call icons are disabled by their own click handlers and re-enabled at the end of
     * setChatInfo; their visibility is decided by setGroupInfo for groups and updateUserStatus for
     * one-to-one chats.
     */
    private ImageView imgBack, imgSend, imgVideoCall, imgMore, imgVoiceCall, imgContact, imgGallery, imgLocation, imgAudio, imgVideo;
    private View viewKeyboard;
    /**
     * txtGroupNoMore is a banner shared by both chat kinds: setGroupInfo writes membership text
     * into it and updateUserStatus writes blocking text into it. txtStatus shows typing and is
     * driven by the channel listener set in onResume.
     */
    private SmartTextView txtName, txtGroupNoMore, txtGroupMembers, txtStatus;
    private RoundedImageView imgProfilePic;
    /**
     * Rows the adapter draws, with index 0 at the bottom of the reversed list. The list is
     * replaced on every full reload and in jumpToIndex, and extended at its end when onScrolled
     * pages in more rows. Binding also writes a filePath key into rows whose voice note has been
     * found locally, and that key persists on the row object.
     */
    private ArrayList<ContentValues> chatData;
    private RecyclerView recyclerView;
    private FrameLayout frmProximity;
    private LinearLayoutManager layoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Singleton shared with the rest of the app; its currentChannel and currentChannelID decide
     * which channel every method here works on.
     */
    private ChatManager chatManager;
    private LinearLayout lnrHeader;
    private Toolbar toolbar;
    private AQuery aQuery;
    /**
     * Send-sound player, kept apart from mMediaPlayer so the sound never touches voice-note
     * playback state such as isPlaying or currentHolder.
     */
    private MediaPlayer player;
    /**
     * Modes for OpenImageChooser rather than request codes: CAMERA adds image-capture apps,
     * GALLERY adds image pickers and BOTH adds both.
     */
    int GALLERY = 1, CAMERA = 2, BOTH = 3;
    /**
     * Guards paging in onScrolled so only one request for more rows is outstanding. It is cleared
     * when a non-empty page arrives, on every full reload and after jumpToIndex loads rows.
     */
    boolean isLoading = false;
    /**
     * Hand-off between the picture result, the compressor callbacks and uploadFile, which reads
     * this field instead of taking a parameter. It must hold the final path before uploadFile is
     * called.
     */
    private String selectedImagePath = "";
    private static final int SELECT_PICTURE = 2;
    /**
     * Connecting overlay, shown in initComponents for a notification launch while the channel's
     * PBR flag is true, and hidden by the ongoing-chat listener once that flag reads false.
     */
    RelativeLayout rel_connecting;
    /**
     * Proximity sensor used by proxiListener, registered in onResume and unregistered in onPause.
     * getDefaultSensor gives null on a device without one, and both calls on it sit inside try
     * blocks.
     */
    SensorManager sensorManager;
    Sensor sensor;

    /**
     * Only delegates to O2CoreMaster; the setup of this screen lives in initComponents,
     * prepareViews and setActionListeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the intent extras and looks up every view; prepareViews, setActionListeners and
     * onResume all use the fields set here, so this has to complete before they run.
     */
    @Override
    public void initComponents() {
        // The catch keeps the screen working when the sensor service lookup fails; a missing
        // proximity sensor only leaves sensor null.
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        aQuery = new AQuery(O2ChatActivity.this);
        chatManager = ChatManager.getInstance();
        rel_connecting = findViewById(R.id.rel_connecting);
        // A notification launch names its channel in extras, so the singleton's current channel
        // and id are switched before anything else reads them, and the ongoing chat is reloaded
        // for that channel.
        if (getIntent().getBooleanExtra("IN_FROM_NOTIFICATION", false)) {
            ChatManager.getInstance().currentChannel = getIntent().getStringExtra("IN_CHANNEL_NAME");
            ChatManager.getInstance().currentChannelID = getIntent().getStringExtra("IN_CHANNEL_ID");
            chatManager.updateOnGoingChat();
            // The boolean stored under PBR plus the channel name is a per-channel flag; while it
            // is true the connecting overlay covers the chat, and the ongoing-chat listener hides
            // it once the flag is false.
            if (SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getBoolean("PBR" + ChatManager.getInstance().currentChannel, false)) {
                rel_connecting.setVisibility(View.VISIBLE);
            }
        }
        // Extras are read after the notification branch, so they apply to the channel just
        // selected.
        IN_INDEX = getIntent().getStringExtra("IN_INDEX");
        IN_SEARCH_KEYWORD = getIntent().getStringExtra("IN_SEARCH_KEYWORD");
        // ContentValues is Parcelable, which is how whole message rows travel between screens as
        // extras, here and in the forward and image-viewer intents.
        IN_FORWARD = getIntent().getParcelableExtra("IN_FORWARD");
        IN_DATA = getIntent().getParcelableExtra("IN_DATA");
        IN_NOMORE = getIntent().getBooleanExtra("IN_NOMORE", false);
        IN_IMAGE = getIntent().getStringExtra("IN_IMAGE");
        frmProximity = findViewById(R.id.frmProximity);
        imgAudio = findViewById(R.id.imgAudio);
        imgVideo = findViewById(R.id.imgVideo);
        toolbar = findViewById(R.id.toolbar);
        lnrHeader = findViewById(R.id.lnrHeader);
        txtGroupNoMore = findViewById(R.id.txtGroupNoMore);
        txtGroupMembers = findViewById(R.id.txtGroupMembers);
        txtStatus = findViewById(R.id.txtStatus);
        imgBack = findViewById(R.id.imgBack);
        imgProfilePic = findViewById(R.id.imgProfilePic);
        txtName = findViewById(R.id.txtName);
        imgVideoCall = findViewById(R.id.imgVideoCall);
        imgVoiceCall = findViewById(R.id.imgVoiceCall);
        imgMore = findViewById(R.id.imgMore);
        recyclerView = findViewById(R.id.recycler_view);
        edtMessage = findViewById(R.id.edtMessage);
        imgSend = findViewById(R.id.imgSend);
        imgContact = findViewById(R.id.imgContact);
        imgGallery = findViewById(R.id.imgGallery);
        imgLocation = findViewById(R.id.imgLocation);
        viewKeyboard = findViewById(R.id.viewKeyboard);
        // A reversed layout draws position 0 at the bottom, just above the input, so chatData
        // index 0 sits there and the rows appended by paging appear above it as the user scrolls
        // up.
        layoutManager = new LinearLayoutManager(O2ChatActivity.this);
        layoutManager.setReverseLayout(true);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        // Starts with whatever rows the manager already holds; the ongoing-chat listener installed
        // in onResume replaces this list after updateOnGoingChat.
        chatData = chatManager.getOnGoingChat();
    }

    /**
     * Attaches the adapter, wires the input box and hands the current channel's other member and
     * pending rows to ChatManager.
     */
    @Override
    public void prepareViews() {
        layoutManager = new LinearLayoutManager(O2ChatActivity.this);
        recyclerViewAdapter = new RecyclerViewAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);
        // setupInput must run after initComponents has found edtMessage and imgSend.
        setupInput();
        // Uses the live channel's member list, so it does nothing beyond logging when there is no
        // active channel yet.
        updateStatus();
        // Passes the current channel to chatManager.resendMessages; any failure is only logged, so
        // the screen still opens.
        try {
            chatManager.resendMessages(chatManager.getCurrentChannel());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Wires the header, attachment and call buttons, the keyboard overlay and the paging scroll
     * listener.
     */
    @Override
    public void setActionListeners() {
        // An empty listener makes the proximity overlay clickable, so while it covers the screen
        // during an earpiece switch, taps land on it instead of the chat beneath.
        frmProximity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The same empty listener makes the banner consume taps.
        txtGroupNoMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Offers to add the other party to the device contacts or to edit the existing contact.
        // setChatInfo hides this icon for groups, so only one-to-one channels reach it.
        imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    final String name = chatManager.getUserNameFromChannel(chatManager.getCurrentChannel());
                    // Example: own identity "111" and channel "111222" give "222".
                    final String sphoneNo = chatManager.getOtherIdentity(chatManager.getCurrentChannel());
                    final PopupMenu popup = new PopupMenu(O2ChatActivity.this, imgMore);
                    popup.getMenuInflater().inflate(R.menu.menu_o2_chat, popup.getMenu());
                    // When the displayed name differs from the raw identity, the item edits the
                    // contact found by chatManager.getContactID(name); when they match it offers
                    // to add the identity as a new contact's phone number.
                    if (!sphoneNo.equals(name)) {
                        popup.getMenu().findItem(R.id.action_addto_contact).setTitle("Edit contact");
                    } else {
                        popup.getMenu().findItem(R.id.action_addto_contact).setTitle("Add to contact");
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_addto_contact) {
                                try {
                                    String mobile = chatManager.getOtherIdentity(chatManager.getCurrentChannel());
                                    if (!sphoneNo.equals(name)) {
                                        // getContactID gets the display name, not the identity, so
                                        // the contact is looked up by the name shown in the
                                        // header.
                                        long contactID = chatManager.getContactID(name);
                                        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
                                        Intent intent = new Intent(Intent.ACTION_EDIT);
                                        intent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                        // finishActivityOnSaveCompleted asks the contacts editor
                                        // to return here after saving; the INSERT_CONTACT_REQUEST
                                        // result then runs syncContact so names shown in this chat
                                        // can update.
                                        intent.putExtra("finishActivityOnSaveCompleted", true);
                                        startActivityForResult(intent, INSERT_CONTACT_REQUEST);
                                        overridePendingTransition(0, 0);

                                    } else {
                                        // ACTION_INSERT_OR_EDIT lets the user pick an existing
                                        // contact or create one, with the identity prefilled as
                                        // the phone number.
                                        Intent contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                        contactIntent.putExtra("finishActivityOnSaveCompleted", true);
                                        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mobile);
                                        contactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                        startActivityForResult(contactIntent, INSERT_CONTACT_REQUEST);
                                        overridePendingTransition(0, 0);

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                    popup.show();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        viewKeyboard.setOnClickListener(null);
        // Header taps open group info only for groups; one-to-one headers do nothing. setGroupInfo
        // makes the header non-clickable when the user is no longer in the group.
        lnrHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatManager.getCurrentChannel().startsWith("GRP")) {
                    Intent intent = new Intent(O2ChatActivity.this, O2GroupInfoActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        });

        // Groups open group info and other chats open user info; neither intent carries extras.
        imgProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatManager.getCurrentChannel().startsWith("GRP")) {
                    Intent intent = new Intent(O2ChatActivity.this, O2GroupInfoActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                } else {
                    Intent intent = new Intent(O2ChatActivity.this, O2UserInfoActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        });
        // When O2HomeActivity.instance is null, home is started before finishing so the app still
        // has a screen to show; onBackPressed follows the same rule.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (O2HomeActivity.instance == null) {
                    Intent intent = new Intent(O2ChatActivity.this, O2HomeActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                finish();
            }
        });

        // Opens the system contact picker; onActivityResult turns the chosen contact into a type C
        // message.
        imgContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, GET_CONTACT_REQUEST_CODE);
                overridePendingTransition(0, 0);
            }
        });
        // Opens the combined camera and gallery chooser only when askCameraPermissions returns
        // true; on false this tap does nothing further.
        imgGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (askCameraPermissions()) {
                    OpenImageChooser(BOTH);
                }
            }
        });

        // The chosen place comes back under PLACE_PICKER_REQUEST and becomes a type L message with
        // a static map image; failures while building the picker intent are only logged.
        imgLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                    startActivityForResult(builder.build(O2ChatActivity.this), PLACE_PICKER_REQUEST);
                    overridePendingTransition(0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        imgVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SmartUtils.ting(O2ChatActivity.this, "Video Sharing coming soon");
            }
        });

        // Tap and long press both open the recorder; its result arrives under RECORD_VOICE_REQUEST
        // with IN_AUDIO_URL and IN_DURATION extras.
        imgAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(O2ChatActivity.this, O2AudioRecordActivity.class);
                startActivityForResult(intent, RECORD_VOICE_REQUEST);
                overridePendingTransition(0, 0);
            }
        });

        imgAudio.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(O2ChatActivity.this, O2AudioRecordActivity.class);
                startActivityForResult(intent, RECORD_VOICE_REQUEST);
                overridePendingTransition(0, 0);
                return true;
            }
        });

        // While the soft keyboard is open the viewKeyboard layer is shown and a tap on it hides
        // the keyboard; when the keyboard closes the layer is hidden and its listener removed.
        // This is the outside-tap handling, since shouldKeyboardHideOnOutsideTouch returns false.
        setKeyboardStateListener(new KeyboardStateListener() {
                                     @Override
                                     public void onkeyboardOpen() {
                                         viewKeyboard.setVisibility(View.VISIBLE);
                                         viewKeyboard.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 SmartUtils.hideSoftKeyboard(O2ChatActivity.this);
                                             }
                                         });
                                     }

                                     @Override
                                     public void onKeyboardClose() {
                                         viewKeyboard.setVisibility(View.GONE);
                                         viewKeyboard.setOnClickListener(null);
                                     }
                                 }
        );

        // Both call buttons disable themselves on tap so a second tap cannot open another call
        // screen; setChatInfo re-enables them, and it runs again from onResume when this screen
        // comes back.
        imgVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgVideoCall.setEnabled(false);
                imgVideoCall.setClickable(false);
                // Group calls invite every member except the user. With members 111, 222 and 333
                // and own identity 111, selected holds two rows and names becomes 222,333 once the
                // trailing comma is cut.
                if (chatManager.getCurrentChannel().startsWith("GRP")) {
                    try {
                        ArrayList<ContentValues> selected = new ArrayList<>();
                        List<Member> members = chatManager.getActiveChannel().getMembers().getMembersList();
                        String names = "";
                        for (int i = 0; i < members.size(); i++) {
                            if (!members.get(i).getIdentity().equals(chatManager.getIdentity())) {
                                ContentValues data = new ContentValues();
                                data.put("identity", members.get(i).getIdentity());
                                selected.add(data);
                                names += members.get(i).getIdentity() + ",";
                            }
                        }
                        // With no other member names is empty, substring throws, and the catch
                        // ends the tap without opening a call screen.
                        names = names.substring(0, names.length() - 1);
                        Intent intent = new Intent(O2ChatActivity.this, O2VideoConferenceActivity.class);
                        // IN_SELECTED carries one ContentValues per invitee with only an identity
                        // key; IN_CONTACTS carries the same identities as one comma-separated
                        // string.
                        intent.putExtra("IN_SELECTED", selected);
                        intent.putExtra("IN_CONTACTS", names);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else {
                    // One-to-one calls start the outgoing screen with no extras.
                    Intent intent = new Intent(O2ChatActivity.this, O2VideoOutgoingActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        });

        // Mirrors the video button, but opens the audio conference screen for groups and the audio
        // outgoing screen otherwise.
        imgVoiceCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgVoiceCall.setEnabled(false);
                imgVoiceCall.setClickable(false);
                if (chatManager.getCurrentChannel().startsWith("GRP")) {
                    try {
                        ArrayList<ContentValues> selected = new ArrayList<>();
                        List<Member> members = chatManager.getActiveChannel().getMembers().getMembersList();
                        String names = "";
                        for (int i = 0; i < members.size(); i++) {
                            if (!members.get(i).getIdentity().equals(chatManager.getIdentity())) {
                                ContentValues data = new ContentValues();
                                data.put("identity", members.get(i).getIdentity());
                                selected.add(data);
                                names += members.get(i).getIdentity() + ",";
                            }
                        }

                        // The same empty-list rule as the video button applies: no other member
                        // means substring throws and no call screen opens.
                        names = names.substring(0, names.length() - 1);
                        Intent intent = new Intent(O2ChatActivity.this, O2AudioConferenceActivity.class);
                        intent.putExtra("IN_SELECTED", selected);
                        intent.putExtra("IN_CONTACTS", names);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else {
                    Intent intent = new Intent(O2ChatActivity.this, O2AudioOutgoingActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        });

        // Pages in more rows as the user nears the end of the list, which with the reversed layout
        // is the top of the screen.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                    int lastPos = layoutManager.findLastCompletelyVisibleItemPosition();
                    // Loads when the last fully visible position is within ten of the end. With 50
                    // rows, reaching position 40 asks the manager for rows from offset 50.
                    // findLastCompletelyVisibleItemPosition gives -1 when no item is fully
                    // visible, which passes the test only with nine rows or fewer.
                    if (lastPos >= (chatData.size() - 10) && isLoading == false) {
                        System.out.println();
                        isLoading = true;
                        // The offset is the current row count, so each page continues where the
                        // list ends and the new rows are appended in the callback.
                        chatManager.getOnGoingChat(chatData.size(), new ChatManager.OnGoingChatListenerWithOffset() {
                            @Override
                            public void onGoingChatUpdated(ArrayList<ContentValues> conversation) {
                                // isLoading is cleared only when a non-empty page arrives, so
                                // after an empty or null page no further page is requested until a
                                // full reload or jumpToIndex clears it.
                                if (conversation != null && conversation.size() > 0) {
                                    isLoading = false;
                                    chatData.addAll(conversation);
                                    recyclerViewAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar ab, Toolbar tb, ActionBarDrawerToggle dt) {
    }

    @Override
    public int getLayoutID() {
        return R.layout.o2_chat;
    }

    @Override
    public void onTwilioConnectionStateChange() {
    }

    @Override
    public void postOnCreate() {
        super.postOnCreate();
    }

    /**
     * Refreshes the header: membership and call limits through setGroupInfo, then title and
     * avatar, then re-enables the call buttons a call tap disabled. It runs from onResume, the
     * ongoing-chat listener, member removal and the contact sync.
     */
    private void setChatInfo() {
        try {
            setGroupInfo();
            String uName = chatManager.getUserNameFromChannel(chatManager.getCurrentChannel());
            String uAvtar = chatManager.getUserImageFromChannel(chatManager.getCurrentChannel());
            // Group titles come from the live channel's friendly name, falling back to
            // channelFriendlyName of the first stored row and then to the word Group when neither
            // is available.
            if (chatManager.currentChannel.startsWith("GRP")) {
                imgMore.setVisibility(View.GONE);
                try {
                    txtName.setText(chatManager.getActiveChannel().getFriendlyName());
                } catch (Exception e) {
                    try {
                        txtName.setText(chatData.get(0).getAsString("channelFriendlyName"));
                    } catch (Throwable t) {
                        t.printStackTrace();
                        txtName.setText("Group");
                    }
                    e.printStackTrace();
                }
            } else {
                // One-to-one titles use the name ChatManager resolves for the channel, which may
                // be the raw identity when no contact name is found.
                txtName.setText(uName);
                try {
                    chatManager.getOtherIdentity(chatManager.getCurrentChannel()).equals(uName);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // Group avatars use the channel attribute groupIcon, loaded through AQuery with memory
            // and file caching at the screen width; a null bitmap, a blank value or a missing
            // attribute all show the group drawable.
            if (chatManager.currentChannel.startsWith("GRP")) {
                try {
                    String groupIcon = chatManager.getActiveChannel().getAttributes().getString("groupIcon");
                    if (groupIcon != null && groupIcon.trim().length() > 0) {
                        aQuery.id(imgProfilePic).image(groupIcon, true, true, getDeviceWidth(), 0, new BitmapAjaxCallback() {
                            @Override
                            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                super.callback(url, iv, bm, status);
                                if (bm == null) {
                                    imgProfilePic.setImageResource(R.drawable.o2_group_icon);
                                }
                            }
                        });
                    } else {
                        imgProfilePic.setImageResource(R.drawable.o2_group_icon);
                    }
                } catch (Exception e) {
                    imgProfilePic.setImageResource(R.drawable.o2_group_icon);
                    e.printStackTrace();
                }
            } else if (uAvtar != null && uAvtar.trim().length() > 0) {
                aQuery.id(imgProfilePic).image(uAvtar, true, true, getDeviceWidth(), 0, new BitmapAjaxCallback() {
                    @Override
                    protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        super.callback(url, iv, bm, status);
                        if (bm == null) {
                            imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
                        } else {
                            imgProfilePic.setImageBitmap(bm);
                        }
                    }
                });
            } else {
                imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // These run after the outer try, so the call buttons are re-enabled even when the header
        // update fails; setGroupInfo or updateUserStatus may still have hidden them.
        imgVideoCall.setEnabled(true);
        imgVideoCall.setClickable(true);
        imgVoiceCall.setEnabled(true);
        imgVoiceCall.setClickable(true);
    }

    /**
     * For groups only, chooses which call buttons show, detects lost membership and sets the
     * banner text; one-to-one channels get their banner from updateUserStatus.
     */
    private void setGroupInfo() {
        try {
            if (chatManager.currentChannel.startsWith("GRP")) {
                // Call limits use the member count including the user: up to 4 shows voice and
                // video, 5 to 10 shows only voice, and above 10 shows neither. A group of 7 gets
                // voice only, a group of 11 gets no call buttons.
                int memberCount = chatManager.getActiveChannel().getMembers().getMembersList().size();
                if (memberCount <= 4) {
                    imgVoiceCall.setVisibility(View.VISIBLE);
                    imgVideoCall.setVisibility(View.VISIBLE);
                } else if (memberCount > 4 && memberCount <= 10) {
                    imgVoiceCall.setVisibility(View.VISIBLE);
                    imgVideoCall.setVisibility(View.GONE);
                } else {
                    imgVoiceCall.setVisibility(View.GONE);
                    imgVideoCall.setVisibility(View.GONE);
                }
                try {
                    // A group absent from chatManager.channelsFounded is treated as one the user
                    // no longer belongs to; this can only set IN_NOMORE, never clear it.
                    if (!chatManager.channelsFounded.containsKey(chatManager.currentChannel)) {
                        // not a group member
                        IN_NOMORE = true;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // The member hint is set before the IN_NOMORE check, so it also shows for former
                // members, while header clicks are turned off for them.
                txtGroupMembers.setVisibility(View.VISIBLE);
                txtGroupMembers.setText("tap here for group info");
                if (IN_NOMORE) {
                    txtGroupNoMore.setVisibility(View.VISIBLE);
                    lnrHeader.setClickable(false);
                    imgProfilePic.setClickable(false);
                    imgVideoCall.setVisibility(View.GONE);
                    imgVoiceCall.setVisibility(View.GONE);
                }

                // The first row, drawn at the bottom of the list, decides the banner: a GL row by
                // the user gives the left text, a GD row by the user gives the deleted text,
                // otherwise IN_NOMORE gives the not-a-member text. With no rows the IN_DATA from
                // the intent is used, and a null IN_DATA ends in the catch with no banner change.
                try {
                    if (chatData != null && chatData.size() > 0)
                        IN_DATA = chatData.get(0);
                    if (IN_DATA.getAsString("userName").equals(chatManager.getIdentity()) && IN_DATA.getAsString("type").equals("GL")) {
                        txtGroupNoMore.setVisibility(View.VISIBLE);
                        txtGroupNoMore.setText("You left this group");
                    } else if (IN_DATA.getAsString("userName").equals(chatManager.getIdentity()) && IN_DATA.getAsString("type").equals("GD")) {
                        txtGroupNoMore.setVisibility(View.VISIBLE);
                        txtGroupNoMore.setText("You deleted this group");
                    } else if (IN_NOMORE) {
                        txtGroupNoMore.setVisibility(View.VISIBLE);
                        txtGroupNoMore.setText("You are not a member of this group");
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            // Any failure in the outer block, such as having no active channel, lands here and the
            // header is shown as a deleted group with clicks and both call buttons disabled.
            lnrHeader.setClickable(false);
            imgProfilePic.setClickable(false);
            imgVideoCall.setVisibility(View.GONE);
            imgVoiceCall.setVisibility(View.GONE);
            txtGroupNoMore.setVisibility(View.VISIBLE);
            txtGroupNoMore.setText("You deleted this group");
            t.printStackTrace();
            Log.e("Exception", t.getMessage());
        }
    }

    /**
     * Wires the message box: each edit reports typing, and the Enter key on a hardware keyboard
     * and the send icon both go through sendMessage().
     */
    private void setupInput() {
        edtMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change, including the clear after a send and the draft restored
                // in onResume, so those also signal typing on the channel.
                if (chatManager.getActiveChannel() != null)
                    chatManager.getActiveChannel().typing();
            }
        });
        edtMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL with a key-down event is the Enter key. The order of the test matters,
                // since event is read only when actionId is IME_NULL. Returning true consumes
                // every editor action, not just Enter.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    sendMessage();
                }
                return true;
            }
        });
        edtMessage.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves key events to the normal text handling.
                return false;
            }
        });
        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    /**
     * Stores a pending local row first and then, only when the chat client is connected, sends the
     * message with the same attributes; when offline the row stays stored and pending for a later
     * resend. The body is the user's first name, a space-colon-space separator and the text, so
     * Ann sending hi gives Ann : hi.
     */
    private void sendMessage(String message, final JSONObject attributes) {
        try {
            final ContentValues conversation = new ContentValues();
            // One timestamp feeds the local id, the row timestamp and the o2ID attribute, so the
            // sent message carries the same id as the stored row; with m equal to 5000 both read
            // O2ID5000.
            long m = System.currentTimeMillis();
            attributes.put("o2ID", "O2ID" + m);
            String channelIcon;
            // Group messages carry the channel's groupIcon attribute, others the sender's own
            // userAvatar preference; the same value goes into the attributes and the row.
            if (chatManager.currentChannel.startsWith("GRP")) {
                try {
                    channelIcon = chatManager.getActiveChannel().getAttributes().getString("groupIcon");
                } catch (Exception e) {
                    e.printStackTrace();
                    channelIcon = "";
                }
            } else {
                channelIcon = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userAvatar", "");
            }
            attributes.put("icon", channelIcon);
            // getActiveChannel must be non-null here; without it the outer catch logs the error
            // and nothing is stored or sent.
            conversation.put("channelSID", chatManager.getActiveChannel().getSid());
            conversation.put("channelUniqueName", chatManager.currentChannel);
            conversation.put("channelFriendlyName", chatManager.getActiveChannel().getFriendlyName());
            // The message column keeps the name prefix, while messageOriginal keeps the bare text;
            // forwardMessage strips the prefix again from this column.
            conversation.put("message", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "") + " : " + message);
            // The row type follows the attribute type, with T as fallback when the attributes have
            // none.
            try {
                conversation.put("type", attributes.getString("type"));
            } catch (Exception e) {
                e.printStackTrace();
                conversation.put("type", "T");
            }
            conversation.put("messageOriginal", message);
            // The O2ID prefix on messageSID marks the row as unconfirmed: the adapter shows the
            // clock and retry icon for such rows. status 0 and msgIndex 0 are the initial values
            // of a local row.
            conversation.put("messageSID", "O2ID" + m);
            conversation.put("timestamp", m + "");
            conversation.put("status", "0");
            // userName is the own identity, which is how the adapter decides to draw this row in
            // the Me bubble.
            conversation.put("userName", chatManager.getIdentity());
            conversation.put("userID", chatManager.getIdentity());
            conversation.put("attribute", attributes.toString());
            conversation.put("msgIndex", "0");
            conversation.put("icon", channelIcon);
            // Stored before any network work so the row exists even when the send below is skipped
            // or fails.
            chatManager.storeMessage(conversation);
            try {
                // Only a CONNECTED client sends; any other state leaves the stored row pending and
                // plays no sound.
                if (SmartApplication.get().getBasicClient().getChatClient().getConnectionState() == ChatClient.ConnectionState.CONNECTED) {
                    // A channel the user has not joined is joined first, and the send happens only
                    // in the join's onSuccess, so a failed join sends nothing and the row stays
                    // pending.
                    if (chatManager.getActiveChannel().getStatus() != Channel.ChannelStatus.JOINED) {
                        chatManager.getActiveChannel().join(new StatusListener() {
                            @Override
                            public void onSuccess() {
                                final Messages messages = chatManager.getActiveChannel().getMessages();
                                final Message.Options options = Message.options();
                                options.withAttributes(attributes).withBody(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "") + " : " + message);
                                messages.sendMessage(options, new CallbackListener<Message>() {
                                    @Override
                                    public void onSuccess(Message message) {
                                        // The send sound plays only after the service accepts the
                                        // message. Each success replaces the player field with a
                                        // new MediaPlayer, released when its sound ends.
                                        Uri u = Uri.parse("android.resource://" + getPackageName() + "/raw/"
                                                + R.raw.o2_send);
                                        player = MediaPlayer.create(O2ChatActivity.this, u);
                                        player.setOnCompletionListener(RELEASE_WHEN_DONE);
                                        player.start();
                                    }
                                });
                            }
                        });
                    } else {
                        // Already joined: the same options object is built and sent at once.
                        final Messages messages = chatManager.getActiveChannel().getMessages();
                        final Message.Options options = Message.options();
                        options.withAttributes(attributes).withBody(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "") + " : " + message);
                        messages.sendMessage(options, new CallbackListener<Message>() {
                            @Override
                            public void onSuccess(Message message) {
                                Uri u = Uri.parse("android.resource://" + getPackageName() + "/raw/"
                                        + R.raw.o2_send);
                                player = MediaPlayer.create(O2ChatActivity.this, u);
                                player.setOnCompletionListener(RELEASE_WHEN_DONE);
                                player.start();
                            }
                        });
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Sends the trimmed text as a type T message whose attributes hold msg.text. The box is
     * cleared before the emptiness check, so input of only spaces is discarded without sending;
     * focus returns to the box in every case.
     */
    private void sendMessage() {
        final String message = edtMessage.getText().toString().trim();
        // Clearing also fires the text watcher, which signals typing once more.
        edtMessage.setText("");
        if (!message.equals("")) {
            try {
                final JSONObject attributes = new JSONObject();
                final JSONObject msg = new JSONObject();
                attributes.put("type", "T");
                msg.put("text", message);
                attributes.put("msg", msg);
                sendMessage(message, attributes);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        edtMessage.requestFocus();
    }

    /**
     * Same rule as the header back icon: start home first when no instance exists, then finish.
     */
    @Override
    public void onBackPressed() {
        if (O2HomeActivity.instance == null) {
            Intent intent = new Intent(O2ChatActivity.this, O2HomeActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }

        finish();

    }

    /**
     * Undoes what onResume installs: the block listener, the sensor listener and the foreground
     * channel marker, then saves the typed text as a per-channel draft.
     */
    @Override
    protected void onPause() {
        super.onPause();
        chatManager.setBlockChannelListener(null);
        try {
            // Unregistering stops proximity switching while the screen is hidden; a voice note
            // already playing keeps its current route.
            sensorManager.unregisterListener(proxiListener);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        SmartUtils.hideSoftKeyboard(O2ChatActivity.this);
        // Set to the current channel in onResume and cleared here, so it is non-null only while
        // this screen is in front.
        FCMListenerService.forgroundActivityChannelID = null;
        try {
            // The integer under the bare channel name is reset to 0 here and again in onResume.
            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences(chatManager.getCurrentChannel(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Saves the trimmed text under draft plus the channel name; an empty box saves an
            // empty string, which onResume treats as no draft.
            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("draft" + chatManager.getCurrentChannel(), edtMessage.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs the per-screen listeners, restores the draft, clears the channel's notification,
     * and only then calls updateOnGoingChat, setChatInfo and addMember, so the reload handler is
     * already in place when the reload starts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs once now for the current block state; the listener below repeats it on every
        // channel update.
        updateUserStatus();
        // Only channel updates are handled: each one recomputes the block banner from the channel
        // attributes.
        chatManager.setBlockChannelListener(new ChatClientListener() {
            @Override
            public void onChannelAdded(Channel channel) {
            }

            @Override
            public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {
                updateUserStatus();
            }

            @Override
            public void onChannelDeleted(Channel channel) {
            }

            @Override
            public void onChannelSynchronizationChange(Channel channel) {
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
            }

            @Override
            public void onUserUpdated(User user, User.UpdateReason reason) {
            }

            @Override
            public void onUserSubscribed(User user) {
            }

            @Override
            public void onUserUnsubscribed(User user) {
            }

            @Override
            public void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus) {
            }

            @Override
            public void onConnectionStateChange(ChatClient.ConnectionState connectionState) {
            }

            @Override
            public void onChannelJoined(Channel channel) {
            }

            @Override
            public void onChannelInvited(Channel channel) {
            }

            @Override
            public void onNotificationSubscribed() {
            }

            @Override
            public void onNotificationFailed(ErrorInfo errorInfo) {
            }

            @Override
            public void onNotification(String s, String s1) {
            }
        });
        try {
            // sensor may be null; a failed registration is only logged, and voice notes then stay
            // on the speaker route.
            sensorManager.registerListener(proxiListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            // A draft is restored only when non-blank; setText also sends a typing signal through
            // the text watcher.
            String message = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("draft" + chatManager.getCurrentChannel(), "");
            if (message != null && message.trim().length() > 0) {
                edtMessage.setText(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The integer under CNT plus the channel name is passed to cancel, removing that
            // notification now the chat is open; when nothing is stored, id 0 is cancelled.
            int idNotif = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getInt("CNT" + chatManager.getCurrentChannel(), 0);
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(idNotif);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences(chatManager.getCurrentChannel(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after the draft and notification work, and cleared again in onPause.
        FCMListenerService.forgroundActivityChannelID = chatManager.getCurrentChannel();
        // Reload handler: once the PBR flag reads false it hides the connecting overlay and marks
        // the channel's messages consumed, then either performs a pending jump or reloads every
        // row, and refreshes the header in both cases.
        chatManager.setOnGoingChatListener(new ChatManager.OnGoingChatListener() {
            @Override
            public void onGoingChatUpdated() {
                if (!SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getBoolean("PBR" + ChatManager.getInstance().currentChannel, false)) {
                    rel_connecting.setVisibility(View.GONE);
                    try {
                        chatManager.getActiveChannel().getMessages().setAllMessagesConsumed();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                // A pending IN_INDEX is handled once: jumpToIndex clears it, so later
                // notifications take the normal reload path.
                if (IN_INDEX != null && IN_INDEX.length() > 0) {
                    jumpToIndex();
                } else {
                    // A full reload replaces chatData and clears isLoading. Position 0, the bottom
                    // row, is scrolled to with a 500 ms delay rather than at once, after
                    // notifyDataSetChanged has queued the rebind.
                    chatData = chatManager.getOnGoingChat();
                    recyclerViewAdapter.notifyDataSetChanged();
                    isLoading = false;
                    if (chatData != null && chatData.size() > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(0);
                            }
                        }, 500);
                    }
                }
                setChatInfo();
            }
        });
        // Channel events for the open chat: member removal refreshes the header, and typing start
        // and end drive the status line.
        chatManager.setClientChannelListener(new ChannelListener() {
            @Override
            public void onMessageAdded(Message message) {
                System.out.println("");
            }

            @Override
            public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {
            }

            @Override
            public void onMessageDeleted(Message message) {
            }

            @Override
            public void onMemberAdded(Member member) {
            }

            @Override
            public void onMemberUpdated(Member member, Member.UpdateReason updateReason) {
            }

            @Override
            public void onMemberDeleted(Member member) {
                try {
                    // Only removals from the channel on screen refresh the header, which can hide
                    // call buttons or show the not-a-member banner.
                    if (member.getChannel().getUniqueName().equals(chatManager.currentChannel)) {
                        setChatInfo();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public void onTypingStarted(Member member) {
                try {
                    String name = chatManager.getUserNameFromChannel(member.getIdentity());
                    // Events from other channels are ignored. Groups show the member's resolved
                    // name and hide the info hint while typing; one-to-one chats show just
                    // typing.. .
                    if (member != null && chatManager.getCurrentChannel().equals(member.getChannel().getUniqueName())) {
                        txtStatus.setVisibility(View.VISIBLE);
                        if (member.getChannel().getUniqueName().startsWith("GRP")) {
                            txtGroupMembers.setVisibility(View.GONE);
                            txtStatus.setText(name + " is typing..");
                        } else
                            txtStatus.setText("typing..");
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public void onTypingEnded(Member member) {
                try {
                    // Undoes the typing state: the status line is hidden and cleared, and for
                    // groups the info hint comes back.
                    if (member != null && chatManager.getCurrentChannel().equals(member.getChannel().getUniqueName())) {
                        if (member.getChannel().getUniqueName().startsWith("GRP")) {
                            txtGroupMembers.setVisibility(View.VISIBLE);
                        }
                        txtStatus.setVisibility(View.GONE);
                        txtStatus.setText(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSynchronizationChanged(Channel channel) {
            }
        });


        // Reload, header refresh and the member check run after every listener is in place.
        chatManager.updateOnGoingChat();
        setChatInfo();
        addMember();
        // An image handed over in IN_IMAGE is sent once: the runnable clears the field, so a later
        // onResume does not resend it. The 100 ms post lets onResume finish before compression
        // starts.
        if (IN_IMAGE != null && IN_IMAGE.length() > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectedImagePath = IN_IMAGE;
                    IN_IMAGE = null;
                    try {
                        SmartUtils.showLoadingDialog(O2ChatActivity.this, "Sending image...");
                        // The compressor runs on an io thread and reports on the main thread; on
                        // success the compressed copy's path replaces selectedImagePath, on
                        // failure the original file is uploaded.
                        new Compressor(O2ChatActivity.this)
                                .compressToFileAsFlowable(new File(selectedImagePath))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<File>() {
                                    @Override
                                    public void accept(File file) {
                                        selectedImagePath = file.getAbsolutePath();
                                        uploadFile();
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        throwable.printStackTrace();
                                        uploadFile();
                                    }
                                });
                    } catch (Throwable t) {
                        // Even when the compressor cannot be set up, the original file is still
                        // uploaded.
                        uploadFile();
                        t.printStackTrace();
                    }
                }
            }, 100);
        }
        // A forwarded row is sent into this channel once; forwardMessage clears IN_FORWARD before
        // sending.
        if (IN_FORWARD != null) {
            forwardMessage();
        }
    }

    /**
     * Loads enough rows to include a searched message and scrolls to it. The request size is the
     * target index raised to at least 50: index 120 asks for 120 rows, index 7 for 50.
     */
    private void jumpToIndex() {
        // IN_INDEX must hold a decimal integer. It is cleared at once so only one jump happens per
        // launch.
        final int jumpMsgIndex = Integer.valueOf(IN_INDEX);
        IN_INDEX = null;
        chatManager.getOnGoingChatForIndex((jumpMsgIndex < 50) ? 50 : jumpMsgIndex, new ChatManager.OnGoingChatListenerWithOffset() {
            @Override
            public void onGoingChatUpdated(ArrayList<ContentValues> conversation) {
                int jumpPos = 0;
                // Finds the row whose msgIndex equals the target; when none matches, jumpPos stays
                // 0 and the list goes to the bottom row.
                for (int i = 0; i < conversation.size(); i++) {
                    if (conversation.get(i).getAsInteger("msgIndex") == jumpMsgIndex) {
                        jumpPos = i;
                        break;
                    }
                }
                // An empty result leaves the current rows as they are. Otherwise the list is
                // replaced, isLoading is cleared, and the scroll runs a second later through the
                // final copy of jumpPos.
                if (conversation != null && conversation.size() > 0) {
                    isLoading = false;
                    chatData = conversation;
                    recyclerViewAdapter.notifyDataSetChanged();
                    final int jumpPos2 = jumpPos;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(jumpPos2);
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Builds one explicit intent per installed camera app and per image picker, then shows a
     * chooser with one of them as the main target and the rest as extra entries.
     */
    private void OpenImageChooser(int which) {
        List<Intent> otherImageCaptureIntentList = new ArrayList<Intent>();
        PackageManager packageManager = getPackageManager();
        // Camera intents get the result of setImageUri() as EXTRA_OUTPUT, with one call per camera
        // app found.
        if (which == CAMERA || which == BOTH) {
            Intent primaryImageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> otherAvailImageCaptureActivity = packageManager.queryIntentActivities(primaryImageCaptureIntent, 0);
            for (ResolveInfo eachAvailImageCaptureActivity : otherAvailImageCaptureActivity) {
                Intent eachImageCaptureIntent = new Intent(primaryImageCaptureIntent);
                eachImageCaptureIntent.setComponent(new ComponentName(eachAvailImageCaptureActivity.activityInfo.packageName,
                        eachAvailImageCaptureActivity.activityInfo.name));
                eachImageCaptureIntent.setPackage(eachAvailImageCaptureActivity.activityInfo.packageName);
                eachImageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
                otherImageCaptureIntentList.add(eachImageCaptureIntent);
            }

        }
        if (which == GALLERY || which == BOTH) {

            Intent otherImagePickingIntent = new Intent(Intent.ACTION_GET_CONTENT);
            otherImagePickingIntent.setType("image/*");
            List<ResolveInfo> otherAvailImagePickerActivtyList = packageManager.queryIntentActivities(otherImagePickingIntent, 0);

            for (ResolveInfo eachAvailImagePickerActivity : otherAvailImagePickerActivtyList) {
                Intent eachImagePickingIntent = new Intent(otherImagePickingIntent);
                eachImagePickingIntent.setComponent(new ComponentName(eachAvailImagePickerActivity.activityInfo.packageName,
                        eachAvailImagePickerActivity.activityInfo.name));
                eachImagePickingIntent.setPackage(eachAvailImagePickerActivity.activityInfo.packageName);
                otherImageCaptureIntentList.add(eachImagePickingIntent);
            }
        }
        // At least one app must have been found, since the default main target is the last intent
        // in the list; an entry whose component is com.android.documentsui.DocumentsActivity is
        // preferred when present.
        Intent finalIntentChooser = otherImageCaptureIntentList.get(otherImageCaptureIntentList.size() - 1);
        for (Intent each : otherImageCaptureIntentList) {

            if (each.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                finalIntentChooser = each;
                break;
            }
        }
        // The main target is removed from the extra list so it does not appear twice in the
        // chooser.
        otherImageCaptureIntentList.remove(finalIntentChooser);

        Intent chooserIntent = Intent.createChooser(finalIntentChooser, "Select source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherImageCaptureIntentList.toArray(new Parcelable[otherImageCaptureIntentList.size()]));
        startActivityForResult(chooserIntent, SELECT_PICTURE);
        overridePendingTransition(0, 0);
    }

    /**
     * Turns each returned result into an outgoing message, or into a contact sync after a contact
     * edit. Each branch handles one request code and acts only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INSERT_CONTACT_REQUEST) {
            try {
                // Only a saved contact, OK with a returned URI, starts the contact sync; a
                // cancelled edit does nothing.
                if (resultCode == RESULT_OK && data.getData() != null) {
                    syncContact();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(data, this);
                // Static map URL built from the place coordinates with a marker, zoom 17 and a
                // 400x250 image. The coordinates go in as strings from concatenation, so the
                // decimal separator does not depend on the device locale.
                final String locationUrl = String.format("https://maps.googleapis.com/maps/api/staticmap?markers=%s,%s&zoom=17&size=400x250&key=YOUR_GOOGLE_MAPS_API_KEY", place.getLatLng().latitude + "", place.getLatLng().longitude + "");
                try {
                    final JSONObject attributes = new JSONObject();
                    final JSONObject msg = new JSONObject();
                    attributes.put("type", "L");
                    msg.put("url", locationUrl);
                    // location keeps lat, lng as text; a tap on the bubble builds a geo: query
                    // from it and the title.
                    msg.put("location", place.getLatLng().latitude + ", " + place.getLatLng().longitude);
                    msg.put("title", place.getName());
                    msg.put("address", place.getAddress());
                    attributes.put("msg", msg);
                    sendMessage("sent you a Location", attributes);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } else if (requestCode == RECORD_VOICE_REQUEST) {
            if (resultCode == RESULT_OK) {
                try {
                    // IN_AUDIO_URL and IN_DURATION come from the recorder screen; the adapter
                    // later reads the duration as milliseconds.
                    final String audio_url = data.getStringExtra("IN_AUDIO_URL");
                    final JSONObject attributes = new JSONObject();
                    final JSONObject msg = new JSONObject();
                    attributes.put("type", "A");
                    msg.put("url", audio_url);
                    msg.put("duration", data.getStringExtra("IN_DURATION"));
                    attributes.put("msg", msg);
                    sendMessage("sent you a Voice Message", attributes);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } else if (requestCode == GET_CONTACT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();
                ContentResolver cr = getContentResolver();
                // Walks every row the picked contact URI returns. For a contact with a phone
                // number the first number from the phone table is taken. If several rows came back
                // the last one wins, and a contact without a number is sent with an empty
                // mobileNo.
                Cursor c = managedQuery(contactData, null, null, null, null);
                String number = "", name = "";
                while (c.moveToNext()) {
                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    if (Integer.parseInt(c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null
                                , ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        while (pCur.moveToNext()) {
                            number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            break;
                        }
                        pCur.close();
                    }
                }
                try {
                    final JSONObject attributes = new JSONObject();
                    final JSONObject msg = new JSONObject();
                    // The contact card travels only as name and number in msg; the message text is
                    // a fixed phrase.
                    attributes.put("type", "C");
                    msg.put("name", name);
                    msg.put("mobileNo", number);
                    attributes.put("msg", msg);
                    sendMessage("sent you a Contact", attributes);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } else if (requestCode == SELECT_PICTURE) {
            if (resultCode == RESULT_OK) {
                // Decides whether the picture came from the camera. A null intent counts as
                // camera. A non-null action counts as camera on API 23 and below only when it
                // equals ACTION_IMAGE_CAPTURE, while above API 23 any non-null action does. An
                // intent without an action is a gallery pick.
                boolean cameraAction = false;
                if (data != null) {
                    String action = data.getAction();
                    if (action != null) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                            cameraAction = action.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        else cameraAction = true;
                    }
                } else cameraAction = true;

                // Camera shots are read from getImagePath(); gallery picks resolve the returned
                // URI with getAbsolutePath and then pass through getRightAngleImage, whose
                // returned path is used from then on.
                if (cameraAction) {
                    selectedImagePath = getImagePath();
                } else {
                    selectedImagePath = getAbsolutePath(data.getData());
                    selectedImagePath = getRightAngleImage(selectedImagePath);
                }
                try {
                    // Same compress-then-upload hand-off as in onResume: whichever callback runs
                    // ends in uploadFile with selectedImagePath set.
                    new Compressor(this)
                            .compressToFileAsFlowable(new File(selectedImagePath))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<File>() {
                                @Override
                                public void accept(File file) {
                                    selectedImagePath = file.getAbsolutePath();
                                    uploadFile();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    uploadFile();
                                }
                            });
                } catch (Throwable t) {
                    uploadFile();
                    t.printStackTrace();
                }
            }
        }
    }

    private void uploadFile() {
        SmartUtils.showLoadingDialog(O2ChatActivity.this, "Sending image...");

        // Multi Part Image Upload
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> hMap = new HashMap<>();
        hMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, O2ChatActivity.this);
        hMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        hMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        hMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jParams = new JSONObject();
        try {
            jParams.put("task", "fileUpload");
            JSONObject jTaskData = new JSONObject();
            try {
                jTaskData.put("type", "I");
                // A missing userID preference sends an empty string; errors while building
                // taskData are ignored.
                jTaskData.put("userID", SmartApplication.get().readSharedPreferences().getString("userID", ""));
            } catch (Throwable t) {
            }
            jParams.put("taskData", jTaskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        hMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jParams);
        hMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jObject, boolean fromCache, int responseCode) {
                SmartUtils.hideLoadingDialog();
                if (responseCode == 200) {
                    try {
                        // A 200 response without data.fileURL is only logged; no message is sent
                        // and no toast is shown.
                        final JSONObject jData = jObject.getJSONObject("data");
                        final String imageUrl = jData.getString("fileURL");
                        try {
                            final JSONObject attributes = new JSONObject();
                            final JSONObject msg = new JSONObject();
                            attributes.put("type", "I");
                            msg.put("url", imageUrl);
                            attributes.put("msg", msg);
                            sendMessage("sent you an Image", attributes);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    SmartUtils.ting(O2ChatActivity.this, "Image upload error");
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.ting(O2ChatActivity.this, "Image upload error");
                SmartUtils.hideLoadingDialog();
            }
        });
        // Passes the path and the form field name file; the listener set above handles the
        // outcome.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueFilesUploadWithTag(hMap, selectedImagePath, "file", "", true);
    }

    /**
     * Marks the channel's messages consumed unless the screen came from a notification, and for
     * one-to-one channels makes sure the other party is a member. For a notification launch,
     * consumption waits for the reload handler to see the PBR flag as false.
     */
    private void addMember() {
        if (!getIntent().getBooleanExtra("IN_FROM_NOTIFICATION", false)) {
            try {
                chatManager.getActiveChannel().getMessages().setAllMessagesConsumed();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        try {
            if (chatManager.getCurrentChannel().startsWith("GRP")) {

            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Members members = chatManager.getActiveChannel().getMembers();
                            // Checked one second later; a channel with fewer than two members gets
                            // the other identity added, derived from the channel name by
                            // getOtherIdentity. Groups skip this check.
                            if (members.getMembersList().size() < 2) {
                                members.addByIdentity(chatManager.getOtherIdentity(chatManager.getCurrentChannel()), new StatusListener() {
                                    @Override
                                    public void onSuccess() {
                                        System.out.print("");
                                    }

                                    @Override
                                    public void onError(ErrorInfo errorInfo) {
                                        super.onError(errorInfo);
                                    }
                                });
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }, 1000);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Passes the first member who is not the user to updateMessageDeliveryStatus and stops; with
     * no other member nothing is called, and in a group only that one member is used.
     */
    private void updateStatus() {
        try {
            List<Member> members = chatManager.getActiveChannel().getMembers().getMembersList();
            for (int i = 0; i < members.size(); i++) {
                if (!members.get(i).getIdentity().equals(chatManager.getIdentity())) {
                    chatManager.updateMessageDeliveryStatus(members.get(i));
                    break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Releases voice playback without rebinding rows, removes the self-reposting ticker and hides
     * a loading dialog that may still show.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlaying(false);
        mHandler.removeCallbacks(mRunnable);
        SmartUtils.hideLoadingDialog();
    }

    /**
     * Reads the phone book through ChatUtils.getContacts and handles its two callbacks: the people
     * list is cached locally and the contact string is uploaded. The loading dialog shown here is
     * hidden only when an upload response is parsed.
     */
    private void syncContact() {
        SmartUtils.showLoadingDialog(this);
        ChatUtils.getContacts(this, new ChatUtils.PhoneBookListener() {
            @Override
            public void onContactLoaded(List<Person> people, String timeStamp) {
                // Non-empty lists are written to the TBL_PHONEBOOK table; the cache is then
                // reloaded into ChatUtils whether or not anything was written.
                if (people != null && people.size() > 0) {
                    final ArrayList<ContentValues> data = new ArrayList<>();
                    for (int i = 0; i < people.size(); i++) {
                        ContentValues row = new ContentValues();
                        row.put("id", people.get(i).getId());
                        row.put("name", people.get(i).getName());
                        row.put("numberFiltered", people.get(i).getPhoneNum());
                        row.put("numberOriginal", people.get(i).getPhoneNumOriginal());
                        data.add(row);
                    }
                    try {
                        SmartCaching smartCaching = new SmartCaching(O2ChatActivity.this);
                        smartCaching.createOrInsertData(data, false, "TBL_PHONEBOOK");
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                try {
                    SmartCaching smartCaching = new SmartCaching(O2ChatActivity.this);
                    ChatUtils.setPhoneBookContacts(smartCaching.getDataFromCache("TBL_PHONEBOOK"));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public void onContactLoaded(String contacts, String sinceTime) {
                uploadContacts(contacts, sinceTime);
            }
        });
    }

    /**
     * Sends the contact string and the raw sinceTime to the syncContacts task. On a 200 response
     * the returned data.contacts array is cached as USERS, the sync time is saved, the contact
     * list is handed to ChatUtils and the header is refreshed with it.
     */
    private void uploadContacts(String contacts, String sinceTime) {
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> hMap = new HashMap<>();
        hMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, O2ChatActivity.this);
        hMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        hMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        hMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jParams = new JSONObject();
        String formattedDate = "";
        if (!sinceTime.equals("0")) {
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(Long.parseLong(sinceTime));
            formattedDate = DateFormat.format("yyyy-MM-dd HH:mm:ss", calendar).toString();
        }
        try {
            jParams.put("task", "syncContacts");
            JSONObject jTaskData = new JSONObject();
            try {
                jTaskData.put("userID", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userID", ""));
                jTaskData.put("contacts", contacts);
                jTaskData.put("lastUpdatedTimestamp", sinceTime);
            } catch (Throwable t) {
            }
            jParams.put("taskData", jTaskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        hMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jParams);
        hMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jObject, boolean fromCache, int responseCode) {
                if (responseCode == 200) {
                    try {
                        SmartCaching smartCaching = new SmartCaching(O2ChatActivity.this);
                        JSONObject data = jObject.getJSONObject("data");
                        JSONArray jMessages = data.getJSONArray("contacts");
                        smartCaching.cacheResponse(jMessages, "USERS", false, new SmartCaching.OnResponseParsedListener() {
                            @Override
                            public void onParsed(HashMap<String, ArrayList<ContentValues>> cachedData) {
                                try {
                                    SmartUtils.hideLoadingDialog();
                                    // Stores the current time as lastContactSyncTimeStamp, written
                                    // as a string of milliseconds.
                                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("lastContactSyncTimeStamp", String.valueOf(System.currentTimeMillis()));
                                    ChatUtils.setO2Contacts(cachedData.get("USERS"));
                                    // setChatInfo touches views, so it is posted to the main
                                    // thread whatever thread onParsed runs on.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setChatInfo();
                                        }
                                    });
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponseError() {

            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hMap, null, "", true);
    }

    /**
     * Draws chatData rows. Each row uses one layout holding a group-event strip, a bubble for the
     * user's own messages and one for others; binding shows one of the three and, inside a bubble,
     * one content block chosen by the attribute type. Holders are recycled, so each branch sets
     * the visibility of every block it owns.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            try {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.o2_chat_conversation_list, parent, false);
                return new ViewHolder(itemView);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
            try {
                if (holder1 instanceof ViewHolder) {
                    final ViewHolder holder = (ViewHolder) holder1;
                    final ContentValues row = chatData.get(position);
                    // Group events (created, member added or removed, deleted, left) are chosen by
                    // the row's type column and shown in the group-info strip, with names from
                    // getInfo.
                    if (row.getAsString("type").equals("GC") || row.getAsString("type").equals("MA") || row.getAsString("type").equals("MR") || row.getAsString("type").equals("GD") || row.getAsString("type").equals("GL")) {
                        holder.lnrGrpInfo.setVisibility(View.VISIBLE);
                        holder.lnrMe.setVisibility(View.GONE);
                        holder.lnrOther.setVisibility(View.GONE);
                        try {
                            JSONObject attribute = new JSONObject(row.getAsString("attribute"));
                            // MA and MR name the identities listed in msg.members, so members
                            // 222,333 read as two names followed by added; GC, GD and GL name the
                            // row's sender. A parse failure shows the stored message text instead.
                            if (attribute.getString("type").equals("MA")) {
                                String name = getInfo(attribute.getJSONObject("msg").getString("members"));
                                holder.txtGrpInfo.setText(name + " added");
                            } else if (attribute.getString("type").equals("MR")) {
                                String name = getInfo(attribute.getJSONObject("msg").getString("members"));
                                holder.txtGrpInfo.setText(name + " removed");
                            } else if (attribute.getString("type").equals("GC")) {
                                String name = getInfo(row.getAsString("userName"));
                                holder.txtGrpInfo.setText("Group Created by " + name);
                            } else if (attribute.getString("type").equals("GD")) {
                                String name = getInfo(row.getAsString("userName"));
                                holder.txtGrpInfo.setText("Group Deleted by " + name);
                            } else if (attribute.getString("type").equals("GL")) {
                                String name = getInfo(row.getAsString("userName"));
                                holder.txtGrpInfo.setText(name + " left the Group");
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                            holder.txtGrpInfo.setText(row.getAsString("message"));
                        }
                    } else {
                        holder.lnrGrpInfo.setVisibility(View.GONE);
                        holder.lnrMe.setVisibility(View.GONE);
                        holder.lnrOther.setVisibility(View.GONE);
                        // Rows whose userName equals the user's identity use the Me bubble, all
                        // others the Other bubble.
                        if (row.getAsString("userName").equals(chatManager.getIdentity())) {
                            holder.lnrMe.setVisibility(View.VISIBLE);
                            holder.lnrOther.setVisibility(View.GONE);
                            // A messageSID that still has the local O2ID prefix means the send was
                            // not confirmed, so the clock and retry icon show. Otherwise status 2
                            // shows the read icon and any other status the sent icon.
                            if (row.getAsString("messageSID").startsWith("O2ID")) {
                                holder.imgClockMe.setImageResource(R.drawable.o2_clock);
                                holder.txtRetry.setVisibility(View.VISIBLE);
                            } else {
                                holder.txtRetry.setVisibility(View.GONE);
                                if (row.getAsString("status").equals("2"))
                                    holder.imgClockMe.setImageResource(R.drawable.o2_read);
                                else
                                    holder.imgClockMe.setImageResource(R.drawable.o2_sent);
                            }
                            holder.txtRetry.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The retry menu opens only while the row is still local.
                                    // Delete removes it through deleteMessage; Resend resends just
                                    // this row when the client is connected and shows Waiting for
                                    // connection otherwise.
                                    if (row.getAsString("messageSID").startsWith("O2ID")) {

                                        try {
                                            final PopupMenu popup = new PopupMenu(O2ChatActivity.this, v);
                                            popup.getMenuInflater().inflate(R.menu.menu_o2_chat_error, popup.getMenu());
                                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem item) {
                                                    if (item.getItemId() == R.id.action_delete) {
                                                        chatManager.deleteMessage(row.getAsString("messageSID"), new StatusListener() {
                                                            @Override
                                                            public void onSuccess() {
                                                                SmartUtils.ting(O2ChatActivity.this, "Message Deleted");
                                                            }
                                                        });
                                                        return true;
                                                    } else if (item.getItemId() == R.id.action_resend) {
                                                        try {
                                                            if (SmartApplication.get().getBasicClient().getChatClient().getConnectionState() == ChatClient.ConnectionState.CONNECTED) {
                                                                chatManager.resendMessages(row.getAsString("channelUniqueName"), row, new StatusListener() {
                                                                    @Override
                                                                    public void onError(ErrorInfo errorInfo) {
                                                                        super.onError(errorInfo);
                                                                        SmartUtils.ting(O2ChatActivity.this, "Error! Please try again");
                                                                    }

                                                                    @Override
                                                                    public void onSuccess() {
                                                                    }
                                                                });
                                                            } else {
                                                                SmartUtils.ting(O2ChatActivity.this, "Waiting for connection");
                                                            }
                                                        } catch (Exception e) {
                                                            SmartUtils.ting(O2ChatActivity.this, "Waiting for connection");
                                                            e.printStackTrace();
                                                        }
                                                        return true;
                                                    }
                                                    return false;
                                                }
                                            });
                                            popup.show();
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }

                                    }
                                }
                            });
                            try {
                                final JSONObject attribute = new JSONObject(row.getAsString("attribute"));
                                // Voice note: the download icon shows until a local file is known.
                                // msg.duration is milliseconds, so 75000 shows 01:15 (1 minute,
                                // then 75 minus 60 seconds).
                                if (attribute.getString("type").equals("A")) {
                                    holder.lnrAudioMe.setVisibility(View.VISIBLE);
                                    holder.lnrConferenceMe.setVisibility(View.GONE);
                                    holder.lnrCallLogMe.setVisibility(View.GONE);
                                    holder.lnrContactMe.setVisibility(View.GONE);
                                    holder.txtMessageMe.setVisibility(View.GONE);
                                    holder.relImageMe.setVisibility(View.GONE);
                                    holder.imgDownloadMe.setVisibility(View.VISIBLE);
                                    holder.imgPlayPauseMe.setVisibility(View.GONE);
                                    if (attribute.getJSONObject("msg").has("duration")) {
                                        int millis = Integer.valueOf(attribute.getJSONObject("msg").getString("duration"));
                                        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                        holder.txtDurationMe.setText(String.format("%02d:%02d", minutes, seconds));
                                    }
                                    try {
                                        // A file already in the AQuery cache is used directly and
                                        // recorded as filePath on the row. Otherwise a download
                                        // starts, and its callback swaps the icons and records
                                        // filePath when it finishes.
                                        if (aQuery.getCachedFile(attribute.getJSONObject("msg").getString("url")) != null) {
                                            holder.imgDownloadMe.setVisibility(View.GONE);
                                            holder.imgPlayPauseMe.setVisibility(View.VISIBLE);
                                            row.put("filePath", aQuery.getCachedFile(attribute.getJSONObject("msg").getString("url")).getAbsolutePath());
                                        } else {
                                            aQuery.ajax(attribute.getJSONObject("msg").getString("url"), File.class, 0, new AjaxCallback<File>() {
                                                @Override
                                                public void callback(String url, File file, AjaxStatus status) {
                                                    super.callback(url, file, status);
                                                    if (file != null) {
                                                        holder.imgDownloadMe.setVisibility(View.GONE);
                                                        holder.imgPlayPauseMe.setVisibility(View.VISIBLE);
                                                        row.put("filePath", file.getAbsolutePath());
                                                    } else {
                                                        holder.imgDownloadMe.setVisibility(View.VISIBLE);
                                                        holder.imgPlayPauseMe.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        }
                                        // On a first bind without a cached file the download has
                                        // not finished yet, so this test fails unless an earlier
                                        // download set filePath. With a file, the duration comes
                                        // from msg.duration or, when absent, from getDuration on
                                        // the file.
                                        if (row.containsKey("filePath")) {
                                            if (attribute.getJSONObject("msg").has("duration")) {
                                                int millis = Integer.valueOf(attribute.getJSONObject("msg").getString("duration"));
                                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                                holder.txtDurationMe.setText(String.format("%02d:%02d", minutes, seconds));
                                            } else {
                                                int millis = getDuration(row.getAsString("filePath"));
                                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                                holder.txtDurationMe.setText(String.format("%02d:%02d", minutes, seconds));
                                            }
                                            holder.imgDownloadMe.setVisibility(View.GONE);
                                            holder.imgPlayPauseMe.setVisibility(View.VISIBLE);
                                            final String audioPath = row.getAsString("filePath");
                                            // currentPlayingPath starts as an empty string, so
                                            // this comparison works before anything plays. When
                                            // this row holds the clip in use, its holder becomes
                                            // currentHolder so the ticker and later clicks update
                                            // the row now on screen.
                                            if (currentPlayingPath.equals(audioPath)) {
                                                currentHolder = holder;
                                                currentRow = row;
                                                if (isPlaying)
                                                    holder.imgPlayPauseMe.setImageResource(R.drawable.o2_pause_button_chat);
                                                else {
                                                    holder.seekBarMe.setProgress(0);
                                                    holder.imgPlayPauseMe.setImageResource(R.drawable.o2_play_button_chat);
                                                }
                                            }
                                        } else {
                                            holder.seekBarMe.setProgress(0);
                                            holder.imgDownloadMe.setVisibility(View.VISIBLE);
                                            holder.imgPlayPauseMe.setVisibility(View.GONE);
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                    // Play and pause: the same clip toggles, while a different
                                    // clip stops the old one, resets the previous holder's seek
                                    // bar, icon and label, and starts the new one.
                                    holder.imgPlayPauseMe.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            try {
                                                final String audioPath = row.getAsString("filePath");
                                                // Same clip: onPlay gets the current state, pausing
                                                // when playing and resuming or restarting when
                                                // paused, and isPlaying is flipped afterwards.
                                                if (currentPlayingPath != null && currentPlayingPath.equals(audioPath)) {
                                                    currentHolder = holder;
                                                    currentRow = row;
                                                    if (isPlaying) {
                                                        holder.imgPlayPauseMe.setImageResource(R.drawable.o2_play_button_chat);
                                                        onPlay(isPlaying);
                                                        isPlaying = !isPlaying;
                                                    } else {
                                                        holder.imgPlayPauseMe.setImageResource(R.drawable.o2_pause_button_chat);
                                                        onPlay(isPlaying);
                                                        isPlaying = !isPlaying;
                                                    }
                                                } else {
                                                    stopPlaying(false);
                                                    if (currentHolder != null) {
                                                        // The previous row's owner decides which widgets of
                                                        // the old holder to reset, since that holder may
                                                        // show either bubble.
                                                        if (currentRow.getAsString("userName").equals(chatManager.getIdentity())) {
                                                            currentHolder.seekBarMe.setProgress(0);
                                                            currentHolder.imgPlayPauseMe.setImageResource(R.drawable.o2_play_button_chat);
                                                            final JSONObject attribute = new JSONObject(currentRow.getAsString("attribute"));
                                                            if (attribute.getJSONObject("msg").has("duration")) {
                                                                int millis = Integer.valueOf(attribute.getJSONObject("msg").getString("duration"));
                                                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                                                currentHolder.txtDurationMe.setText(String.format("%02d:%02d", minutes, seconds));
                                                            } else {
                                                                int millis = getDuration(currentRow.getAsString("filePath"));
                                                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                                                currentHolder.txtDurationMe.setText(String.format("%02d:%02d", minutes, seconds));
                                                            }
                                                        } else {
                                                            currentHolder.seekBarOther.setProgress(0);
                                                            currentHolder.imgPlayPauseOther.setImageResource(R.drawable.o2_play_button_chat);
                                                            final JSONObject attribute = new JSONObject(currentRow.getAsString("attribute"));
                                                            if (attribute.getJSONObject("msg").has("duration")) {
                                                                int millis = Integer.valueOf(attribute.getJSONObject("msg").getString("duration"));
                                                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                                                currentHolder.txtDurationOther.setText(String.format("%02d:%02d", minutes, seconds));
                                                            } else {
                                                                int millis = getDuration(currentRow.getAsString("filePath"));
                                                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                                                currentHolder.txtDurationOther.setText(String.format("%02d:%02d", minutes, seconds));
                                                            }
                                                        }
                                                    }
                                                    // After stopPlaying isPlaying is false and no player
                                                    // exists, so onPlay(false) calls startPlaying(0,
                                                    // true, false): the new clip starts from zero on the
                                                    // speaker.
                                                    currentHolder = holder;
                                                    currentRow = row;
                                                    holder.imgPlayPauseMe.setImageResource(R.drawable.o2_pause_button_chat);
                                                    currentPlayingPath = audioPath;
                                                    onPlay(isPlaying);
                                                    isPlaying = !isPlaying;
                                                }
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                        }
                                    });
                                } else if (attribute.getString("type").equals("T")) {
                                    holder.lnrAudioMe.setVisibility(View.GONE);
                                    holder.lnrConferenceMe.setVisibility(View.GONE);
                                    holder.lnrCallLogMe.setVisibility(View.GONE);
                                    holder.lnrContactMe.setVisibility(View.GONE);
                                    holder.txtMessageMe.setVisibility(View.VISIBLE);
                                    holder.relImageMe.setVisibility(View.GONE);
                                    // Search highlighting ignores case and marks only the first
                                    // match, in green. Text Hello World with keyword world gives a
                                    // span from 6 to 11; when the keyword is absent indexOf gives
                                    // -1, setSpan throws, and the catch shows plain text.
                                    if (IN_SEARCH_KEYWORD != null) {
                                        try {
                                            final String str = attribute.getJSONObject("msg").getString("text");
                                            final Spannable spannable = new SpannableString(str);
                                            int iS = str.toLowerCase().indexOf(IN_SEARCH_KEYWORD.toLowerCase());
                                            int iE = IN_SEARCH_KEYWORD.length() + iS;
                                            spannable.setSpan(new ForegroundColorSpan(Color.GREEN), iS, iE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            holder.txtMessageMe.setText(spannable);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                            holder.txtMessageMe.setText(attribute.getJSONObject("msg").getString("text"));
                                        }
                                    } else
                                        holder.txtMessageMe.setText(attribute.getJSONObject("msg").getString("text"));
                                } else if (attribute.getString("type").equals("C")) {
                                    holder.lnrAudioMe.setVisibility(View.GONE);
                                    holder.lnrConferenceMe.setVisibility(View.GONE);
                                    holder.lnrCallLogMe.setVisibility(View.GONE);
                                    holder.lnrContactMe.setVisibility(View.VISIBLE);
                                    holder.txtMessageMe.setVisibility(View.GONE);
                                    holder.relImageMe.setVisibility(View.GONE);
                                    holder.txtContactNameMe.setText(attribute.getJSONObject("msg").getString("name"));
                                    holder.txtContactNumberMe.setText(attribute.getJSONObject("msg").getString("mobileNo"));
                                } else if (attribute.getString("type").equals("I")) {
                                    holder.lnrAudioMe.setVisibility(View.GONE);
                                    holder.lnrConferenceMe.setVisibility(View.GONE);
                                    holder.lnrCallLogMe.setVisibility(View.GONE);
                                    holder.lnrContactMe.setVisibility(View.GONE);
                                    holder.txtMessageMe.setVisibility(View.GONE);
                                    holder.relImageMe.setVisibility(View.VISIBLE);
                                    holder.lnrLocationMe.setVisibility(View.GONE);
                                    aQuery.id(holder.imgMe).image(attribute.getJSONObject("msg").getString("url"), true, true, getDeviceWidth(), 0);
                                    holder.relImageMe.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            showMessageOptionPopup(row, holder.view);
                                            return true;
                                        }
                                    });
                                    holder.relImageMe.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(O2ChatActivity.this, O2ImageViewerActivity.class);
                                            intent.putExtra("IN_CHAT", row);
                                            startActivity(intent);
                                            overridePendingTransition(0, 0);
                                        }
                                    });
                                } else if (attribute.getString("type").equals("L")) {
                                    holder.lnrAudioMe.setVisibility(View.GONE);
                                    holder.lnrConferenceMe.setVisibility(View.GONE);
                                    holder.lnrCallLogMe.setVisibility(View.GONE);
                                    holder.lnrContactMe.setVisibility(View.GONE);
                                    holder.txtMessageMe.setVisibility(View.GONE);
                                    holder.relImageMe.setVisibility(View.VISIBLE);
                                    holder.lnrLocationMe.setVisibility(View.VISIBLE);
                                    aQuery.id(holder.imgMe).image(attribute.getJSONObject("msg").getString("url"), true, true, getDeviceWidth(), 0);
                                    holder.txtLocationTitleMe.setText(attribute.getJSONObject("msg").getString("title"));
                                    holder.txtLocationAddressMe.setText(attribute.getJSONObject("msg").getString("address"));
                                    holder.relImageMe.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            showMessageOptionPopup(row, holder.view);
                                            return true;
                                        }
                                    });
                                    holder.relImageMe.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                                        Uri.parse("geo:0,0?q=" + attribute.getJSONObject("msg").getString("location") + " (" + attribute.getJSONObject("msg").getString("title") + ")"));
                                                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                                                startActivity(intent);
                                                overridePendingTransition(0, 0);
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                        }
                                    });
                                } else if (attribute.getString("type").equals("VCUA") || attribute.getString("type").equals("VCR") || attribute.getString("type").equals("VCA")) {
                                    holder.lnrAudioMe.setVisibility(View.GONE);
                                    holder.lnrConferenceMe.setVisibility(View.GONE);
                                    holder.lnrCallLogMe.setVisibility(View.VISIBLE);
                                    holder.lnrContactMe.setVisibility(View.GONE);
                                    holder.txtMessageMe.setVisibility(View.GONE);
                                    holder.relImageMe.setVisibility(View.GONE);
                                    holder.lnrLocationMe.setVisibility(View.GONE);
                                    holder.txtCallLogTxtMe.setText("Video Call Unanswered");
                                    if (attribute.getString("type").equals("VCA")) {
                                        holder.txtCallLogTxtMe.setText("Video Call Answered");
                                        holder.txtCallDurationMe.setVisibility(View.VISIBLE);
                                        Long milliseconds = Long.valueOf(attribute.getString("duration"));
                                        String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliseconds),
                                                TimeUnit.MILLISECONDS.toMinutes(milliseconds) % TimeUnit.HOURS.toMinutes(1),
                                                TimeUnit.MILLISECONDS.toSeconds(milliseconds) % TimeUnit.MINUTES.toSeconds(1));
                                        holder.txtCallDurationMe.setText(hms);
                                    } else
                                        holder.txtCallDurationMe.setVisibility(View.GONE);
                                    if (attribute.getString("type").equals("VCR"))
                                        holder.txtCallLogTxtMe.setText("Video Call Rejected");
                                    holder.imgCallSignMe.setImageResource(R.drawable.o2_video_icon_w_l);
                                } else if (attribute.getString("type").equals("ACUA") || attribute.getString("type").equals("ACR") || attribute.getString("type").equals("ACA")) {
                                    holder.lnrAudioMe.setVisibility(View.GONE);
                                    holder.lnrConferenceMe.setVisibility(View.GONE);
                                    holder.lnrCallLogMe.setVisibility(View.VISIBLE);
                                    holder.lnrContactMe.setVisibility(View.GONE);
                                    holder.txtMessageMe.setVisibility(View.GONE);
                                    holder.relImageMe.setVisibility(View.GONE);
                                    holder.lnrLocationMe.setVisibility(View.GONE);
                                    holder.txtCallLogTxtMe.setText("Voice Call Unanswered");
                                    if (attribute.getString("type").equals("ACA")) {
                                        holder.txtCallLogTxtMe.setText("Voice Call Answered");
                                        holder.txtCallDurationMe.setVisibility(View.VISIBLE);
                                        Long milliseconds = Long.valueOf(attribute.getString("duration"));
                                        String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliseconds),
                                                TimeUnit.MILLISECONDS.toMinutes(milliseconds) % TimeUnit.HOURS.toMinutes(1),
                                                TimeUnit.MILLISECONDS.toSeconds(milliseconds) % TimeUnit.MINUTES.toSeconds(1));
                                        holder.txtCallDurationMe.setText(hms);
                                    } else
                                        holder.txtCallDurationMe.setVisibility(View.GONE);
                                    if (attribute.getString("type").equals("ACR"))
                                        holder.txtCallLogTxtMe.setText("Voice Call Rejected");
                                    holder.imgCallSignMe.setImageResource(R.drawable.o2_call_w_l);
                                } else if (attribute.getString("type").equals("GC") || attribute.getString("type").equals("MA") || attribute.getString("type").equals("MR") || attribute.getString("type").equals("GD") || attribute.getString("type").equals("GL")) {
                                    holder.lnrAudioMe.setVisibility(View.GONE);
                                    holder.lnrConferenceMe.setVisibility(View.GONE);
                                    holder.lnrCallLogMe.setVisibility(View.GONE);
                                    holder.lnrContactMe.setVisibility(View.GONE);
                                    holder.txtMessageMe.setVisibility(View.VISIBLE);
                                    holder.relImageMe.setVisibility(View.GONE);
                                    try {
                                        String name = getInfo(attribute.getJSONObject("msg").getString("members"));
                                        if (attribute.getString("type").equals("MA")) {
                                            holder.txtMessageMe.setText("Member " + name + "added");
                                        } else if (attribute.getString("type").equals("MR")) {
                                            holder.txtMessageMe.setText("Member " + name + "removed");
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                        holder.txtMessageMe.setText(attribute.getJSONObject("msg").getString("text"));
                                    }
                                } else if (attribute.getString("type").equals("CVC") || attribute.getString("type").equals("CAC")) {
                                    holder.lnrAudioMe.setVisibility(View.GONE);
                                    holder.lnrConferenceMe.setVisibility(View.VISIBLE);
                                    holder.lnrCallLogMe.setVisibility(View.GONE);
                                    holder.lnrContactMe.setVisibility(View.GONE);
                                    holder.txtMessageMe.setVisibility(View.GONE);
                                    holder.relImageMe.setVisibility(View.GONE);
                                    if (attribute.getString("type").equals("CVC")) {
                                        holder.txtConferenceMe.setText("Group Video");
                                        holder.imgConferenceSignMe.setImageResource(R.drawable.o2_conference_video_call_w);
                                    } else {
                                        holder.txtConferenceMe.setText("Group Audio");
                                        holder.imgConferenceSignMe.setImageResource(R.drawable.o2_conference_audio_call_w);
                                    }
                                } else {
                                    holder.lnrAudioMe.setVisibility(View.GONE);
                                    holder.lnrConferenceMe.setVisibility(View.GONE);
                                    holder.lnrCallLogMe.setVisibility(View.GONE);
                                    holder.lnrContactMe.setVisibility(View.GONE);
                                    holder.txtMessageMe.setVisibility(View.VISIBLE);
                                    holder.relImageMe.setVisibility(View.GONE);
                                    holder.txtMessageMe.setText(row.getAsString("message"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An attribute that is not valid JSON, or has no type, falls back
                                // to the plain message text.
                                holder.lnrAudioMe.setVisibility(View.GONE);
                                holder.lnrConferenceMe.setVisibility(View.GONE);
                                holder.lnrCallLogMe.setVisibility(View.GONE);
                                holder.lnrContactMe.setVisibility(View.GONE);
                                holder.txtMessageMe.setVisibility(View.VISIBLE);
                                holder.relImageMe.setVisibility(View.GONE);
                                holder.txtMessageMe.setText(row.getAsString("message"));
                            }
                            // The timestamp is epoch milliseconds as text, turned into a label by
                            // SmartUtils.calculateTimesAgo with the given date pattern.
                            holder.txtTimeMe.setText(SmartUtils.calculateTimesAgo(Long.valueOf(row.getAsString("timestamp")), "dd/MM/yyyy hh:mm aa"));
                            holder.txtConferenceJoinMe.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    showMessageOptionPopup(row, holder.view);
                                    return true;
                                }
                            });
                            // Join picks the screen by the row's type column and passes
                            // msg.roomName plus the row itself; a missing roomName is logged and
                            // nothing opens.
                            holder.txtConferenceJoinMe.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        if (row.getAsString("type").equals("CVC")) {
                                            final JSONObject attribute = new JSONObject(row.getAsString("attribute"));
                                            String room = attribute.getJSONObject("msg").getString("roomName");
                                            Intent intent = new Intent(O2ChatActivity.this, O2VideoConferenceActivity.class);
                                            intent.putExtra("IN_ROOM", room);
                                            intent.putExtra("IN_ROW", row);
                                            startActivity(intent);
                                            overridePendingTransition(0, 0);
                                        } else {
                                            final JSONObject attribute = new JSONObject(row.getAsString("attribute"));
                                            String room = attribute.getJSONObject("msg").getString("roomName");
                                            Intent intent = new Intent(O2ChatActivity.this, O2AudioConferenceActivity.class);
                                            intent.putExtra("IN_ROOM", room);
                                            intent.putExtra("IN_ROW", row);
                                            startActivity(intent);
                                            overridePendingTransition(0, 0);
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });
                            holder.txtCallBackMe.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    showMessageOptionPopup(row, holder.view);
                                    return true;
                                }
                            });
                            holder.txtCallBackMe.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Call back picks video for any row type starting with V (VCA,
                                    // VCR, VCUA) and voice otherwise; the outgoing screens get no
                                    // extras.
                                    if (row.getAsString("type").startsWith("V")) {
                                        Intent intent = new Intent(O2ChatActivity.this, O2VideoOutgoingActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(0, 0);
                                    } else {
                                        Intent intent = new Intent(O2ChatActivity.this, O2AudioOutgoingActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(0, 0);
                                    }
                                }
                            });
                        } else {
                            // In groups, bubbles from others show the sender's name resolved from
                            // their identity.
                            if (chatManager.currentChannel.startsWith("GRP")) {
                                holder.txtName.setVisibility(View.VISIBLE);
                                holder.txtName.setText(chatManager.getUserNameFromChannel(row.getAsString("userName")));
                            }
                            holder.lnrMe.setVisibility(View.GONE);
                            holder.lnrOther.setVisibility(View.VISIBLE);
                            if (row.getAsString("messageSID").startsWith("O2ID")) {
                                holder.imgClockOther.setVisibility(View.GONE);
                            } else {
                                holder.imgClockOther.setVisibility(View.GONE);
                            }
                            try {
                                final JSONObject attribute = new JSONObject(row.getAsString("attribute"));
                                // The Other bubble repeats the Me rendering rules with its own
                                // widgets, including downloads, duration labels and the shared
                                // playback fields.
                                if (attribute.getString("type").equals("A")) {
                                    holder.lnrAudioOther.setVisibility(View.VISIBLE);
                                    holder.lnrConferenceOther.setVisibility(View.GONE);
                                    holder.lnrCallLogOther.setVisibility(View.GONE);
                                    holder.lnrContactOther.setVisibility(View.GONE);
                                    holder.txtMessageOther.setVisibility(View.GONE);
                                    holder.relImageOther.setVisibility(View.GONE);
                                    holder.imgDownloadOther.setVisibility(View.VISIBLE);
                                    holder.imgPlayPauseOther.setVisibility(View.GONE);
                                    if (attribute.getJSONObject("msg").has("duration")) {
                                        int millis = Integer.valueOf(attribute.getJSONObject("msg").getString("duration"));
                                        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                        holder.txtDurationOther.setText(String.format("%02d:%02d", minutes, seconds));
                                    }
                                    try {
                                        if (aQuery.getCachedFile(attribute.getJSONObject("msg").getString("url")) != null) {
                                            holder.imgDownloadOther.setVisibility(View.GONE);
                                            holder.imgPlayPauseOther.setVisibility(View.VISIBLE);
                                            row.put("filePath", aQuery.getCachedFile(attribute.getJSONObject("msg").getString("url")).getAbsolutePath());
                                        } else {
                                            aQuery.ajax(attribute.getJSONObject("msg").getString("url"), File.class, 0, new AjaxCallback<File>() {
                                                @Override
                                                public void callback(String url, File file, AjaxStatus status) {
                                                    super.callback(url, file, status);
                                                    if (file != null) {
                                                        holder.imgDownloadOther.setVisibility(View.GONE);
                                                        holder.imgPlayPauseOther.setVisibility(View.VISIBLE);
                                                        row.put("filePath", file.getAbsolutePath());
                                                    } else {
                                                        holder.imgDownloadOther.setVisibility(View.VISIBLE);
                                                        holder.imgPlayPauseOther.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        }
                                        if (row.containsKey("filePath")) {
                                            if (attribute.getJSONObject("msg").has("duration")) {
                                                int millis = Integer.valueOf(attribute.getJSONObject("msg").getString("duration"));
                                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                                holder.txtDurationOther.setText(String.format("%02d:%02d", minutes, seconds));
                                            } else {
                                                int millis = getDuration(row.getAsString("filePath"));
                                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                                holder.txtDurationOther.setText(String.format("%02d:%02d", minutes, seconds));
                                            }
                                            holder.imgDownloadOther.setVisibility(View.GONE);
                                            holder.imgPlayPauseOther.setVisibility(View.VISIBLE);
                                            final String audioPath = row.getAsString("filePath");
                                            if (currentPlayingPath.equals(audioPath)) {
                                                currentHolder = holder;
                                                currentRow = row;
                                                if (isPlaying)
                                                    holder.imgPlayPauseOther.setImageResource(R.drawable.o2_pause_button_chat);
                                                else {
                                                    holder.seekBarOther.setProgress(0);
                                                    holder.imgPlayPauseOther.setImageResource(R.drawable.o2_play_button_chat);
                                                }
                                            }
                                        } else {
                                            holder.seekBarOther.setProgress(0);
                                            holder.imgDownloadOther.setVisibility(View.VISIBLE);
                                            holder.imgPlayPauseOther.setVisibility(View.GONE);
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                    // Same play and pause logic as the Me bubble; the previous
                                    // holder is reset through whichever bubble its row used.
                                    holder.imgPlayPauseOther.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            try {
                                                final String audioPath = row.getAsString("filePath");
                                                if (currentPlayingPath != null && currentPlayingPath.equals(audioPath)) {
                                                    currentHolder = holder;
                                                    currentRow = row;
                                                    if (isPlaying) {
                                                        holder.imgPlayPauseOther.setImageResource(R.drawable.o2_play_button_chat);
                                                        onPlay(isPlaying);
                                                        isPlaying = !isPlaying;
                                                    } else {
                                                        holder.imgPlayPauseOther.setImageResource(R.drawable.o2_pause_button_chat);
                                                        onPlay(isPlaying);
                                                        isPlaying = !isPlaying;
                                                    }
                                                } else {
                                                    stopPlaying(false);
                                                    if (currentHolder != null) {
                                                        if (currentRow.getAsString("userName").equals(chatManager.getIdentity())) {
                                                            currentHolder.seekBarMe.setProgress(0);
                                                            currentHolder.imgPlayPauseMe.setImageResource(R.drawable.o2_play_button_chat);
                                                            final JSONObject attribute = new JSONObject(currentRow.getAsString("attribute"));
                                                            if (attribute.getJSONObject("msg").has("duration")) {
                                                                int millis = Integer.valueOf(attribute.getJSONObject("msg").getString("duration"));
                                                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                                                currentHolder.txtDurationMe.setText(String.format("%02d:%02d", minutes, seconds));
                                                            } else {
                                                                int millis = getDuration(currentRow.getAsString("filePath"));
                                                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                                                currentHolder.txtDurationMe.setText(String.format("%02d:%02d", minutes, seconds));
                                                            }
                                                        } else {
                                                            currentHolder.seekBarOther.setProgress(0);
                                                            currentHolder.imgPlayPauseOther.setImageResource(R.drawable.o2_play_button_chat);
                                                            final JSONObject attribute = new JSONObject(currentRow.getAsString("attribute"));
                                                            if (attribute.getJSONObject("msg").has("duration")) {
                                                                int millis = Integer.valueOf(attribute.getJSONObject("msg").getString("duration"));
                                                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                                                currentHolder.txtDurationOther.setText(String.format("%02d:%02d", minutes, seconds));
                                                            } else {
                                                                int millis = getDuration(currentRow.getAsString("filePath"));
                                                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MINUTES.toSeconds(minutes));
                                                                currentHolder.txtDurationOther.setText(String.format("%02d:%02d", minutes, seconds));
                                                            }
                                                        }
                                                    }
                                                    currentHolder = holder;
                                                    currentRow = row;
                                                    holder.imgPlayPauseOther.setImageResource(R.drawable.o2_pause_button_chat);
                                                    currentPlayingPath = audioPath;
                                                    onPlay(isPlaying);
                                                    isPlaying = !isPlaying;
                                                }
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                        }
                                    });
                                } else if (attribute.getString("type").equals("T")) {
                                    holder.lnrAudioOther.setVisibility(View.GONE);
                                    holder.lnrConferenceOther.setVisibility(View.GONE);
                                    holder.lnrCallLogOther.setVisibility(View.GONE);
                                    holder.lnrContactOther.setVisibility(View.GONE);
                                    holder.txtMessageOther.setVisibility(View.VISIBLE);
                                    holder.relImageOther.setVisibility(View.GONE);
                                    if (IN_SEARCH_KEYWORD != null) {
                                        try {
                                            final String str = attribute.getJSONObject("msg").getString("text");
                                            final Spannable spannable = new SpannableString(str);
                                            int iS = str.toLowerCase().indexOf(IN_SEARCH_KEYWORD.toLowerCase());
                                            int iE = IN_SEARCH_KEYWORD.length() + iS;
                                            spannable.setSpan(new ForegroundColorSpan(Color.GREEN), iS, iE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            holder.txtMessageOther.setText(spannable);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                            holder.txtMessageOther.setText(attribute.getJSONObject("msg").getString("text"));
                                        }
                                    } else
                                        holder.txtMessageOther.setText(attribute.getJSONObject("msg").getString("text"));
                                } else if (attribute.getString("type").equals("C")) {
                                    holder.lnrAudioOther.setVisibility(View.GONE);
                                    holder.lnrConferenceOther.setVisibility(View.GONE);
                                    holder.lnrCallLogOther.setVisibility(View.GONE);
                                    holder.lnrContactOther.setVisibility(View.VISIBLE);
                                    holder.txtMessageOther.setVisibility(View.GONE);
                                    holder.relImageOther.setVisibility(View.GONE);
                                    // Unlike the Me bubble, an incoming contact card offers to
                                    // save the number and name into the device contacts, and a
                                    // saved result then starts syncContact.
                                    holder.txtContactNameOther.setText(attribute.getJSONObject("msg").getString("name"));
                                    holder.txtContactNumberOther.setText(attribute.getJSONObject("msg").getString("mobileNo"));
                                    holder.txtAddContactOther.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            showMessageOptionPopup(row, holder.view);
                                            return true;
                                        }
                                    });
                                    holder.txtAddContactOther.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                                contactIntent.putExtra("finishActivityOnSaveCompleted", true);
                                                contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, attribute.getJSONObject("msg").getString("mobileNo"));
                                                contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, attribute.getJSONObject("msg").getString("name"));
                                                contactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                                startActivityForResult(contactIntent, INSERT_CONTACT_REQUEST);
                                                overridePendingTransition(0, 0);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else if (attribute.getString("type").equals("I")) {
                                    holder.lnrAudioOther.setVisibility(View.GONE);
                                    holder.lnrConferenceOther.setVisibility(View.GONE);
                                    holder.lnrCallLogOther.setVisibility(View.GONE);
                                    holder.lnrContactOther.setVisibility(View.GONE);
                                    holder.txtMessageOther.setVisibility(View.GONE);
                                    holder.relImageOther.setVisibility(View.VISIBLE);
                                    holder.lnrLocationOther.setVisibility(View.GONE);
                                    aQuery.id(holder.imgOther).image(attribute.getJSONObject("msg").getString("url"), true, true, getDeviceWidth(), 0);
                                    holder.relImageOther.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            showMessageOptionPopup(row, holder.view);
                                            return true;
                                        }
                                    });
                                    holder.relImageOther.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(O2ChatActivity.this, O2ImageViewerActivity.class);
                                            intent.putExtra("IN_CHAT", row);
                                            startActivity(intent);
                                            overridePendingTransition(0, 0);
                                        }
                                    });
                                } else if (attribute.getString("type").equals("L")) {
                                    holder.lnrAudioOther.setVisibility(View.GONE);
                                    holder.lnrConferenceOther.setVisibility(View.GONE);
                                    holder.lnrCallLogOther.setVisibility(View.GONE);
                                    holder.lnrContactOther.setVisibility(View.GONE);
                                    holder.txtMessageOther.setVisibility(View.GONE);
                                    holder.relImageOther.setVisibility(View.VISIBLE);
                                    holder.lnrLocationOther.setVisibility(View.VISIBLE);
                                    aQuery.id(holder.imgOther).image(attribute.getJSONObject("msg").getString("url"), true, true, getDeviceWidth(), 0);
                                    holder.txtLocationTitleOther.setText(attribute.getJSONObject("msg").getString("title"));
                                    holder.txtLocationAddressOther.setText(attribute.getJSONObject("msg").getString("address"));
                                    holder.relImageOther.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            showMessageOptionPopup(row, holder.view);
                                            return true;
                                        }
                                    });
                                    holder.relImageOther.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                                        Uri.parse("geo:0,0?q=" + attribute.getJSONObject("msg").getString("location") + " (" + attribute.getJSONObject("msg").getString("title") + ")"));
                                                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                                                startActivity(intent);
                                                overridePendingTransition(0, 0);
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                        }
                                    });
                                } else if (attribute.getString("type").equals("VCUA") || attribute.getString("type").equals("VCR") || attribute.getString("type").equals("VCA")) {
                                    holder.lnrAudioOther.setVisibility(View.GONE);
                                    holder.lnrConferenceOther.setVisibility(View.GONE);
                                    holder.lnrCallLogOther.setVisibility(View.VISIBLE);
                                    holder.lnrContactOther.setVisibility(View.GONE);
                                    holder.txtMessageOther.setVisibility(View.GONE);
                                    holder.relImageOther.setVisibility(View.GONE);
                                    holder.lnrLocationOther.setVisibility(View.GONE);
                                    // Incoming call logs use the receiver's wording: missed,
                                    // received or rejected, with the same duration format.
                                    holder.txtCallLogTxtOther.setText("Missed Video Call");
                                    if (attribute.getString("type").equals("VCA")) {
                                        holder.txtCallLogTxtOther.setText("Video Call Received");
                                        holder.txtCallDurationOther.setVisibility(View.VISIBLE);
                                        Long milliseconds = Long.valueOf(attribute.getString("duration"));
                                        String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliseconds),
                                                TimeUnit.MILLISECONDS.toMinutes(milliseconds) % TimeUnit.HOURS.toMinutes(1),
                                                TimeUnit.MILLISECONDS.toSeconds(milliseconds) % TimeUnit.MINUTES.toSeconds(1));
                                        holder.txtCallDurationOther.setText(hms);
                                    } else
                                        holder.txtCallDurationOther.setVisibility(View.GONE);
                                    if (attribute.getString("type").equals("VCR"))
                                        holder.txtCallLogTxtOther.setText("Video Call Rejected");
                                    holder.imgCallSignOther.setImageResource(R.drawable.o2_video_icon_w_l);
                                } else if (attribute.getString("type").equals("ACUA") || attribute.getString("type").equals("ACR") || attribute.getString("type").equals("ACA")) {
                                    holder.lnrAudioOther.setVisibility(View.GONE);
                                    holder.lnrConferenceOther.setVisibility(View.GONE);
                                    holder.lnrCallLogOther.setVisibility(View.VISIBLE);
                                    holder.lnrContactOther.setVisibility(View.GONE);
                                    holder.txtMessageOther.setVisibility(View.GONE);
                                    holder.relImageOther.setVisibility(View.GONE);
                                    holder.lnrLocationOther.setVisibility(View.GONE);
                                    holder.txtCallLogTxtOther.setText("Missed Voice Call");
                                    if (attribute.getString("type").equals("ACA")) {
                                        holder.txtCallLogTxtOther.setText("Voice Call Received");
                                        holder.txtCallDurationOther.setVisibility(View.VISIBLE);
                                        Long milliseconds = Long.valueOf(attribute.getString("duration"));
                                        String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliseconds),
                                                TimeUnit.MILLISECONDS.toMinutes(milliseconds) % TimeUnit.HOURS.toMinutes(1),
                                                TimeUnit.MILLISECONDS.toSeconds(milliseconds) % TimeUnit.MINUTES.toSeconds(1));
                                        holder.txtCallDurationOther.setText(hms);
                                    } else
                                        holder.txtCallDurationOther.setVisibility(View.GONE);
                                    if (attribute.getString("type").equals("ACR"))
                                        holder.txtCallLogTxtOther.setText("Voice Call Rejected");
                                    holder.imgCallSignOther.setImageResource(R.drawable.o2_call_w_l);
                                } else if (attribute.getString("type").equals("GC") || attribute.getString("type").equals("MA") || attribute.getString("type").equals("MR") || attribute.getString("type").equals("GD") || attribute.getString("type").equals("GL")) {
                                    holder.lnrAudioOther.setVisibility(View.GONE);
                                    holder.lnrConferenceOther.setVisibility(View.GONE);
                                    holder.lnrCallLogOther.setVisibility(View.GONE);
                                    holder.lnrContactOther.setVisibility(View.GONE);
                                    holder.txtMessageOther.setVisibility(View.VISIBLE);
                                    holder.relImageOther.setVisibility(View.GONE);
                                    // msg.text is set first and then replaced for MA and MR, so
                                    // the other group codes show msg.text.
                                    holder.txtMessageOther.setText(attribute.getJSONObject("msg").getString("text"));
                                    try {
                                        String name = getInfo(attribute.getJSONObject("msg").getString("members"));
                                        if (attribute.getString("type").equals("MA")) {
                                            holder.txtMessageOther.setText("Member " + name + "added");
                                        } else if (attribute.getString("type").equals("MR")) {
                                            holder.txtMessageOther.setText("Member " + name + "removed");
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                        holder.txtMessageOther.setText(attribute.getJSONObject("msg").getString("text"));
                                    }
                                } else if (attribute.getString("type").equals("CVC") || attribute.getString("type").equals("CAC")) {
                                    holder.lnrAudioOther.setVisibility(View.GONE);
                                    holder.lnrConferenceOther.setVisibility(View.VISIBLE);
                                    holder.lnrCallLogOther.setVisibility(View.GONE);
                                    holder.lnrContactOther.setVisibility(View.GONE);
                                    holder.txtMessageOther.setVisibility(View.GONE);
                                    holder.relImageOther.setVisibility(View.GONE);
                                    if (attribute.getString("type").equals("CVC")) {
                                        // Incoming conference cards add the word Invitation to the
                                        // label.
                                        holder.txtConferenceOther.setText("Group Video Invitation");
                                        holder.imgConferenceSignOther.setImageResource(R.drawable.o2_conference_video_call_w);
                                    } else {
                                        holder.txtConferenceOther.setText("Group Audio Invitation");
                                        holder.imgConferenceSignOther.setImageResource(R.drawable.o2_conference_audio_call_w);
                                    }
                                } else {
                                    holder.lnrAudioOther.setVisibility(View.GONE);
                                    holder.lnrConferenceOther.setVisibility(View.GONE);
                                    holder.lnrCallLogOther.setVisibility(View.GONE);
                                    holder.lnrContactOther.setVisibility(View.GONE);
                                    holder.txtMessageOther.setVisibility(View.VISIBLE);
                                    holder.relImageOther.setVisibility(View.GONE);
                                    holder.txtMessageOther.setText(row.getAsString("message"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                holder.lnrAudioOther.setVisibility(View.GONE);
                                holder.lnrConferenceOther.setVisibility(View.GONE);
                                holder.lnrCallLogOther.setVisibility(View.GONE);
                                holder.lnrContactOther.setVisibility(View.GONE);
                                holder.txtMessageOther.setVisibility(View.VISIBLE);
                                holder.relImageOther.setVisibility(View.GONE);
                                holder.txtMessageOther.setText(row.getAsString("message"));
                            }
                            holder.txtTimeOther.setText(SmartUtils.calculateTimesAgo(Long.valueOf(row.getAsString("timestamp")), "dd/MM/yyyy hh:mm aa"));
                            holder.txtConferenceJoinOther.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    showMessageOptionPopup(row, holder.view);
                                    return true;
                                }
                            });
                            holder.txtConferenceJoinOther.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        if (row.getAsString("type").equals("CVC")) {
                                            final JSONObject attribute = new JSONObject(row.getAsString("attribute"));
                                            String room = attribute.getJSONObject("msg").getString("roomName");
                                            Intent intent = new Intent(O2ChatActivity.this, O2VideoConferenceActivity.class);
                                            intent.putExtra("IN_ROOM", room);
                                            intent.putExtra("IN_ROW", row);
                                            startActivity(intent);
                                            overridePendingTransition(0, 0);
                                        } else {
                                            final JSONObject attribute = new JSONObject(row.getAsString("attribute"));
                                            String room = attribute.getJSONObject("msg").getString("roomName");
                                            Intent intent = new Intent(O2ChatActivity.this, O2AudioConferenceActivity.class);
                                            intent.putExtra("IN_ROOM", room);
                                            intent.putExtra("IN_ROW", row);
                                            startActivity(intent);
                                            overridePendingTransition(0, 0);
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });
                            holder.txtCallBackOther.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    showMessageOptionPopup(row, holder.view);
                                    return true;
                                }
                            });
                            holder.txtCallBackOther.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (row.getAsString("type").startsWith("V")) {
                                        Intent intent = new Intent(O2ChatActivity.this, O2VideoOutgoingActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(0, 0);
                                    } else {
                                        Intent intent = new Intent(O2ChatActivity.this, O2AudioOutgoingActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(0, 0);
                                    }
                                }
                            });
                        }
                        (holder.view).setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // A long press anywhere on the row opens the message menu for that
                                // row, in addition to the long presses on the inner blocks.
                                showMessageOptionPopup(row, holder.view);
                                return true;
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // A null chatData counts as an empty list.
            return chatData != null ? chatData.size() : 0;
        }

        /**
         * Looks up every sub-view of the row layout once per holder, so binding never searches the
         * view tree again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout lnrMe, lnrOther, lnrContactMe, lnrContactOther, lnrCallLogMe, lnrCallLogOther, lnrLocationMe, lnrLocationOther, lnrConferenceMe, lnrConferenceOther, lnrAudioMe, lnrAudioOther, lnrGrpInfo;
            private SmartTextView txtMessageMe, txtName, txtMessageOther, txtContactNameMe, txtContactNumberMe, txtConferenceMe, txtConferenceJoinMe, txtConferenceOther, txtConferenceJoinOther, txtContactNameOther, txtContactNumberOther, txtAddContactMe, txtAddContactOther, txtTimeMe, txtTimeOther, txtCallLogTxtMe, txtCallDurationMe, txtCallBackMe, txtCallLogTxtOther, txtCallDurationOther, txtCallBackOther, txtLocationTitleMe, txtLocationAddressMe, txtLocationTitleOther, txtLocationAddressOther, txtGrpInfo;
            private View view;
            private RoundedImageView imgProfilePicOther, imgProfilePicMe;
            private ImageView imgCallSignMe, imgCallSignOther, imgConferenceSignMe, imgConferenceSignOther, imgClockMe, imgClockOther, imgPlayPauseMe, imgPlayPauseOther, imgDownloadMe, imgDownloadOther;
            private RelativeLayout relImageMe, relImageOther;
            private ImageView imgMe, imgOther;
            private SeekBarCompat seekBarMe, seekBarOther;
            private SmartTextView txtDurationMe, txtDurationOther;
            private GifImageView txtRetry;

            public ViewHolder(View itemView) {
                super(itemView);
                view = itemView;

                txtRetry = itemView.findViewById(R.id.txtRetry);
                lnrAudioMe = itemView.findViewById(R.id.lnrAudioMe);
                imgPlayPauseMe = itemView.findViewById(R.id.imgPlayPauseMe);
                imgDownloadMe = itemView.findViewById(R.id.imgDownloadMe);
                seekBarMe = itemView.findViewById(R.id.seekBarMe);
                txtDurationMe = itemView.findViewById(R.id.txtDurationMe);
                lnrAudioOther = itemView.findViewById(R.id.lnrAudioOther);
                imgPlayPauseOther = itemView.findViewById(R.id.imgPlayPauseOther);
                imgDownloadOther = itemView.findViewById(R.id.imgDownloadOther);
                seekBarOther = itemView.findViewById(R.id.seekBarOther);
                txtDurationOther = itemView.findViewById(R.id.txtDurationOther);
                lnrGrpInfo = itemView.findViewById(R.id.lnrGrpInfo);
                txtGrpInfo = itemView.findViewById(R.id.txtGrpInfo);

                lnrConferenceMe = itemView.findViewById(R.id.lnrConferenceMe);
                imgConferenceSignMe = itemView.findViewById(R.id.imgConferenceSignMe);
                txtConferenceMe = itemView.findViewById(R.id.txtConferenceMe);
                txtConferenceJoinMe = itemView.findViewById(R.id.txtConferenceJoinMe);

                lnrConferenceOther = itemView.findViewById(R.id.lnrConferenceOther);
                imgConferenceSignOther = itemView.findViewById(R.id.imgConferenceSignOther);
                txtConferenceOther = itemView.findViewById(R.id.txtConferenceOther);
                txtConferenceJoinOther = itemView.findViewById(R.id.txtConferenceJoinOther);

                imgCallSignMe = itemView.findViewById(R.id.imgCallSignMe);
                imgCallSignOther = itemView.findViewById(R.id.imgCallSignOther);
                lnrCallLogMe = itemView.findViewById(R.id.lnrCallLogMe);
                txtCallLogTxtMe = itemView.findViewById(R.id.txtCallLogTxtMe);
                txtCallDurationMe = itemView.findViewById(R.id.txtCallDurationMe);
                txtCallBackMe = itemView.findViewById(R.id.txtCallBackMe);

                lnrCallLogOther = itemView.findViewById(R.id.lnrCallLogOther);
                txtCallLogTxtOther = itemView.findViewById(R.id.txtCallLogTxtOther);
                txtCallDurationOther = itemView.findViewById(R.id.txtCallDurationOther);
                txtCallBackOther = itemView.findViewById(R.id.txtCallBackOther);

                lnrOther = itemView.findViewById(R.id.lnrOther);
                txtMessageOther = itemView.findViewById(R.id.txtMessageOther);

                lnrContactOther = itemView.findViewById(R.id.lnrContactOther);
                imgProfilePicOther = itemView.findViewById(R.id.imgProfilePicOther);
                txtContactNameOther = itemView.findViewById(R.id.txtContactNameOther);
                txtContactNumberOther = itemView.findViewById(R.id.txtContactNumberOther);
                txtAddContactOther = itemView.findViewById(R.id.txtAddContactOther);
                txtTimeOther = itemView.findViewById(R.id.txtTimeOther);

                lnrMe = itemView.findViewById(R.id.lnrMe);
                txtMessageMe = itemView.findViewById(R.id.txtMessageMe);
                lnrContactMe = itemView.findViewById(R.id.lnrContactMe);
                imgProfilePicMe = itemView.findViewById(R.id.imgProfilePicMe);
                txtContactNameMe = itemView.findViewById(R.id.txtContactNameMe);
                txtContactNumberMe = itemView.findViewById(R.id.txtContactNumberMe);
                txtAddContactMe = itemView.findViewById(R.id.txtAddContactMe);
                txtTimeMe = itemView.findViewById(R.id.txtTimeMe);

                relImageMe = itemView.findViewById(R.id.relImageMe);
                relImageOther = itemView.findViewById(R.id.relImageOther);
                imgMe = itemView.findViewById(R.id.imgMe);
                imgOther = itemView.findViewById(R.id.imgOther);

                lnrLocationOther = itemView.findViewById(R.id.lnrLocationOther);
                txtLocationTitleOther = itemView.findViewById(R.id.txtLocationTitleOther);
                txtLocationAddressOther = itemView.findViewById(R.id.txtLocationAddressOther);

                lnrLocationMe = itemView.findViewById(R.id.lnrLocationMe);
                txtLocationTitleMe = itemView.findViewById(R.id.txtLocationTitleMe);
                txtLocationAddressMe = itemView.findViewById(R.id.txtLocationAddressMe);

                imgClockMe = itemView.findViewById(R.id.imgClockMe);
                imgClockOther = itemView.findViewById(R.id.imgClockOther);
                txtName = view.findViewById(R.id.txtName);
            }
        }
    }

    /**
     * Turns a comma-separated list of identities into display names, writing you for the user.
     * With own identity 111, the list 111,222 becomes you, a comma and the name ChatManager gives
     * 222. Any failure, including null input, returns an empty string.
     */
    private String getInfo(String data) {
        try {
            String[] names = data.split(",");
            String ret = "";
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(chatManager.getIdentity()))
                    ret += "you,";
                else
                    ret += chatManager.getUserNameFromChannel(names[i]) + ",";
            }
            // Drops the trailing comma added in the loop.
            ret = ret.substring(0, ret.length() - 1);
            return ret;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "";
    }

    /**
     * Message menu for a row: Copy shows only for text rows, Forward is hidden for call logs and
     * conference invites, and Delete is never hidden here. The checks use the row's type column,
     * not the attribute type.
     */
    private void showMessageOptionPopup(final ContentValues con, View v) {
        try {
            final PopupMenu popup = new PopupMenu(O2ChatActivity.this, v);
            popup.getMenuInflater().inflate(R.menu.menu_o2_chat_conversation, popup.getMenu());
            if (!con.getAsString("type").equals("T")) {
                popup.getMenu().findItem(R.id.action_copy).setVisible(false);
            }
            if (con.getAsString("type").equals("VCUA") || con.getAsString("type").equals("VCR") || con.getAsString("type").equals("VCA") ||
                    con.getAsString("type").equals("ACUA") || con.getAsString("type").equals("ACR") || con.getAsString("type").equals("ACA") ||
                    con.getAsString("type").equals("CVC") || con.getAsString("type").equals("CAC")) {
                popup.getMenu().findItem(R.id.action_forward).setVisible(false);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_delete) {
                        // Deletes by messageSID, which for a local row is its O2ID value; success
                        // shows a toast.
                        chatManager.deleteMessage(con.getAsString("messageSID"), new StatusListener() {
                            @Override
                            public void onSuccess() {
                                SmartUtils.ting(O2ChatActivity.this, "Message Deleted");
                            }
                        });
                        return true;
                    } else if (item.getItemId() == R.id.action_copy) {
                        try {
                            final JSONObject attribute = new JSONObject(con.getAsString("attribute"));
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            // Copies msg.text, which unlike the message column has no sender
                            // prefix.
                            ClipData clip = ClipData.newPlainText("O2", attribute.getJSONObject("msg").getString("text"));
                            clipboard.setPrimaryClip(clip);
                            SmartUtils.ting(O2ChatActivity.this, "Copied to Clipboard!");
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        return true;
                    } else if (item.getItemId() == R.id.action_forward) {
                        // Forwarding hands the whole row to the home screen in IN_FORWARD; a chat
                        // screen opened with that extra resends it through forwardMessage.
                        Intent intent = new Intent(O2ChatActivity.this, O2HomeActivity.class);
                        intent.putExtra("IN_FORWARD", con);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        return true;
                    }
                    return false;
                }
            });
            popup.show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Playback state shared by the adapter, the ticker and the proximity listener: the holder and
     * row of the clip in use and its file path. The path starts empty rather than null so binding
     * can call equals on it.
     */
    private RecyclerViewAdapter.ViewHolder currentHolder = null;
    private ContentValues currentRow = null;
    private String currentPlayingPath = "";

    /**
     * Takes the current playing state, not the wanted one: true pauses, false resumes the existing
     * player or, when there is none, starts currentPlayingPath from 0 on the speaker. Callers flip
     * isPlaying after the call.
     */
    private void onPlay(boolean start) {
        if (!start) {
            if (mMediaPlayer == null) {
                startPlaying(0, true, false);
            } else {
                resumePlaying();
            }
        } else {
            pausePlaying();
        }
    }

    /**
     * mMediaPlayer is null whenever nothing is loaded; isPlaying is the state the play buttons
     * show, and stopPlaying clears it.
     */
    private MediaPlayer mMediaPlayer = null;
    private boolean isPlaying = false;

    /**
     * Always builds a new player for currentPlayingPath. currentPosition is in milliseconds and is
     * applied with seekTo before start. speaker chooses speaker (true) or earpiece (false).
     * pause=true starts and immediately pauses at that position.
     */
    private void startPlaying(int currentPosition, boolean speaker, boolean pause) {
        mMediaPlayer = new MediaPlayer();
        // The routing branch below overrides this stream type for both values of speaker.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (speaker) {
            audioManager.setSpeakerphoneOn(true);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } else {
            audioManager.setSpeakerphoneOn(false);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        try {
            mMediaPlayer.setDataSource(currentPlayingPath);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMediaPlayer.seekTo(currentPosition);
                    mMediaPlayer.start();
                    if (pause) {
                        pausePlaying();
                        isPlaying = false;
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Completion releases the player and rebinds every row so the finished clip shows its play
        // icon again.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying(true);
            }
        });
        // Moves the one chain of ticks to one second from now; a pending tick is dropped first.
        updateSeekBar();
    }

    /**
     * Needs a player; it is reached only from onPlay while isPlaying is true and from onPrepared.
     */
    private void pausePlaying() {
        mMediaPlayer.pause();
    }

    /**
     * Restarts the one-second tick chain from now.
     */
    private void resumePlaying() {
        mMediaPlayer.start();
        updateSeekBar();
    }

    /**
     * Can be called with no player. update=true rebinds every row so play icons reset; callers
     * that reset a single holder themselves pass false.
     */
    private void stopPlaying(boolean update) {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            isPlaying = false;
            if (update)
                recyclerViewAdapter.notifyDataSetChanged();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Created with the activity on the main thread, so the ticker runs there and may touch views.
     */
    private Handler mHandler = new Handler();

    /**
     * Gives a file's length in milliseconds by preparing a throwaway MediaPlayer synchronously on
     * the calling thread, which is the UI thread during binding. Any failure gives 0, shown as
     * 00:00.
     */
    private int getDuration(String uri) {
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(uri);
            mediaPlayer.prepare();
            int duration = mediaPlayer.getDuration();
            mediaPlayer.release();
            return duration;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * One tick, one second from now, in place of any pending one. mRunnable calls this again at
     * the end of each run.
     */
    private void updateSeekBar() {
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 1000);
    }

    /**
     * Every second, copies the player position into the seek bar and time label of currentHolder.
     * It always reposts itself, even with no player or after an exception, so it keeps running
     * until onDestroy removes it.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mMediaPlayer != null) {
                    int mCurrentPosition = mMediaPlayer.getCurrentPosition();
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(mCurrentPosition);
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(mCurrentPosition) - (TimeUnit.MINUTES.toSeconds(minutes));
                    // lnrMe visibility tells whether currentHolder shows the user's bubble, so the
                    // matching seek bar and label are updated. Max is set to the duration so
                    // progress is in milliseconds: at 30000 of 60000 the bar is half full and the
                    // label reads 00:30.
                    if (currentHolder.lnrMe.getVisibility() == View.VISIBLE) {
                        currentHolder.seekBarMe.setMax(mMediaPlayer.getDuration());
                        currentHolder.seekBarMe.setProgress(mCurrentPosition);
                        currentHolder.txtDurationMe.setText(String.format("%02d:%02d", minutes, seconds));
                        // The seek listener is attached again on every tick. A drag first removes
                        // pending ticks so they do not overwrite the thumb, each user change seeks
                        // the player and updates the label, and releasing seeks to the final
                        // position and restarts ticking.
                        currentHolder.seekBarMe.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (mMediaPlayer != null && fromUser) {
                                    mMediaPlayer.seekTo(progress);
                                    mHandler.removeCallbacks(mRunnable);

                                    long minutes = TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition());
                                    long seconds = TimeUnit.MILLISECONDS.toSeconds(mMediaPlayer.getCurrentPosition()) - (TimeUnit.MINUTES.toSeconds(minutes));
                                    currentHolder.txtDurationMe.setText(String.format("%02d:%02d", minutes, seconds));
                                    updateSeekBar();
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                if (mMediaPlayer != null)
                                    mHandler.removeCallbacks(mRunnable);
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                if (mMediaPlayer != null) {
                                    mHandler.removeCallbacks(mRunnable);
                                    mMediaPlayer.seekTo(seekBar.getProgress());

                                    long minutes = TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition());
                                    long seconds = TimeUnit.MILLISECONDS.toSeconds(mMediaPlayer.getCurrentPosition()) - (TimeUnit.MINUTES.toSeconds(minutes));
                                    currentHolder.txtDurationMe.setText(String.format("%02d:%02d", minutes, seconds));
                                    updateSeekBar();
                                }
                            }
                        });
                    } else {
                        // Same updates for a holder showing the Other bubble.
                        currentHolder.seekBarOther.setMax(mMediaPlayer.getDuration());
                        currentHolder.seekBarOther.setProgress(mCurrentPosition);
                        currentHolder.txtDurationOther.setText(String.format("%02d:%02d", minutes, seconds));
                        currentHolder.seekBarOther.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (mMediaPlayer != null && fromUser) {
                                    mMediaPlayer.seekTo(progress);
                                    mHandler.removeCallbacks(mRunnable);

                                    long minutes = TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition());
                                    long seconds = TimeUnit.MILLISECONDS.toSeconds(mMediaPlayer.getCurrentPosition()) - (TimeUnit.MINUTES.toSeconds(minutes));
                                    currentHolder.txtDurationOther.setText(String.format("%02d:%02d", minutes, seconds));
                                    updateSeekBar();
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                if (mMediaPlayer != null)
                                    mHandler.removeCallbacks(mRunnable);
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                if (mMediaPlayer != null) {
                                    mHandler.removeCallbacks(mRunnable);
                                    mMediaPlayer.seekTo(seekBar.getProgress());

                                    long minutes = TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition());
                                    long seconds = TimeUnit.MILLISECONDS.toSeconds(mMediaPlayer.getCurrentPosition()) - (TimeUnit.MINUTES.toSeconds(minutes));
                                    currentHolder.txtDurationOther.setText(String.format("%02d:%02d", minutes, seconds));
                                    updateSeekBar();
                                }
                            }
                        });
                    }
                    updateSeekBar();
                } else {
                    updateSeekBar();
                }
            } catch (Throwable t) {
                t.printStackTrace();
                updateSeekBar();
            }
        }
    };

    /**
     * Copies the forwarded row, clears IN_FORWARD so it is sent once, and sends the text with the
     * original attributes into this channel; sendMessage then gives those attributes a new o2ID
     * and icon.
     */
    private void forwardMessage() {
        try {
            final ContentValues chat = new ContentValues(IN_FORWARD);
            IN_FORWARD = null;
            final JSONObject attribute = new JSONObject(chat.getAsString("attribute"));
            final String msg = chat.getAsString("message");
            // Removes the sender prefix that sendMessage added. "Ann : see you" becomes "see you".
            sendMessage(msg.substring(msg.indexOf(":") + 1).trim(), attribute);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reads the blockInfo channel attribute and gives 0 when nobody blocked, 1 when the user did
     * and 2 when the other party did, taking the text before the first hyphen as the blocker's
     * identity. With own identity 111, 111-x gives 1, 222-x gives 2, and an empty value or a
     * missing attribute gives 0.
     */
    private int getStatus() {
        try {
            final Channel channel = ChatManager.getInstance().getActiveChannel();
            final JSONObject attributes = channel.getAttributes();
            final String blockInfo = attributes.getString("blockInfo");
            final String blockBy = blockInfo.split("-")[0];
            if (blockBy.length() > 0) {
                if (blockBy.equals(chatManager.getIdentity()))
                    return 1;
                else
                    return 2;
            } else {
                return 0;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * For one-to-one channels only, turns getStatus into the banner text and call button
     * visibility, reusing the group banner view.
     */
    private void updateUserStatus() {
        try {
            if (!chatManager.currentChannel.startsWith("GRP")) {
                final int status = getStatus();
                // Status 0 also hides the banner and shows both call buttons, undoing an earlier
                // block state.
                if (status == 0) {
                    txtGroupNoMore.setVisibility(View.GONE);
                    imgVoiceCall.setVisibility(View.VISIBLE);
                    imgVideoCall.setVisibility(View.VISIBLE);
                } else if (status == 1) {
                    txtGroupNoMore.setVisibility(View.VISIBLE);
                    txtGroupNoMore.setText("You blocked this user");
                    imgVoiceCall.setVisibility(View.GONE);
                    imgVideoCall.setVisibility(View.GONE);
                } else if (status == 2) { // BLOCKED BY OTHER USER
                    txtGroupNoMore.setVisibility(View.VISIBLE);
                    txtGroupNoMore.setText("This user blocked you.");
                    imgVoiceCall.setVisibility(View.GONE);
                    imgVideoCall.setVisibility(View.GONE);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Instead of updating this instance, copies the known extras into a new intent for this
     * activity, starts it and finishes this one, so initComponents reads them fresh. Extras not
     * listed are dropped.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent intent2 = new Intent(O2ChatActivity.this, O2ChatActivity.class);
        if (intent.getBooleanExtra("IN_FROM_NOTIFICATION", false)) {
            intent2.putExtra("IN_FROM_NOTIFICATION", true);
            intent2.putExtra("IN_CHANNEL_NAME", intent.getStringExtra("IN_CHANNEL_NAME"));
            intent2.putExtra("IN_CHANNEL_ID", intent.getStringExtra("IN_CHANNEL_ID"));
        }
        if (intent.hasExtra("IN_INDEX")) {
            intent2.putExtra("IN_INDEX", intent.getStringExtra("IN_INDEX"));
        }
        if (intent.hasExtra("IN_SEARCH_KEYWORD"))
            intent2.putExtra("IN_SEARCH_KEYWORD", intent.getStringExtra("IN_SEARCH_KEYWORD"));
        if (intent.hasExtra("IN_FORWARD"))
            intent2.putExtra("IN_FORWARD", (Parcelable) intent.getParcelableExtra("IN_FORWARD"));

        if (intent.hasExtra("IN_DATA"))
            intent2.putExtra("IN_DATA", (Parcelable) intent.getParcelableExtra("IN_DATA"));

        if (intent.hasExtra("IN_NOMORE"))
            intent2.putExtra("IN_NOMORE", intent.getBooleanExtra("IN_NOMORE", false));
        if (intent.hasExtra("IN_IMAGE"))
            intent2.putExtra("IN_IMAGE", intent.getStringExtra("IN_IMAGE"));

        startActivity(intent2);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Returns false; with the keyboard open, the viewKeyboard layer set up in setActionListeners
     * handles taps outside the input.
     */
    @Override
    public boolean shouldKeyboardHideOnOutsideTouch() {
        return false;
    }

    // Moves voice playback to the earpiece while the proximity sensor is covered and back to the speaker afterwards
    public SensorEventListener proxiListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // A reading below the sensor's maximum range counts as near, and only a clip that is
            // playing is switched.
            if (event.values[0] < sensor.getMaximumRange()) {
                if (mMediaPlayer != null && (mMediaPlayer.isPlaying())) {
                    frmProximity.setVisibility(View.VISIBLE);
                    int mCurrentPosition = mMediaPlayer.getCurrentPosition(); // In milliseconds
                    stopPlaying(false);
                    // speaker=false picks the earpiece route (speakerphone off,
                    // STREAM_VOICE_CALL). pause=false lets the clip continue from the same
                    // millisecond. A new MediaPlayer is built because the stream type is set only
                    // when the player is created.
                    startPlaying(mCurrentPosition, false, false);
                    // proximityOn records the earpiece switch so that moving away restores the
                    // speaker only after a near event.
                    proximityOn = true;
                    isPlaying = false;
                }
            } else {
                // Far: the overlay is always hidden, but the route switches back only when a clip
                // is playing and had been moved to the earpiece.
                frmProximity.setVisibility(View.GONE);
                if (mMediaPlayer != null && (mMediaPlayer.isPlaying())) {
                    if (proximityOn) {
                        proximityOn = false;
                        int mCurrentPosition = mMediaPlayer.getCurrentPosition(); // In milliseconds
                        stopPlaying(false);
                        // speaker=true returns to speakerphone and STREAM_MUSIC. pause=true makes
                        // onPrepared seek, start and pause at once, so the clip waits at the same
                        // position and the rows are rebound to show the play icon.
                        startPlaying(mCurrentPosition, true, true);
                        isPlaying = false;
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * True from the earpiece switch until playback is moved back to the speaker.
     */
    boolean proximityOn;
}
