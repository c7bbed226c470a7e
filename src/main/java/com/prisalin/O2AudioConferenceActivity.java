/*
 * Runs a voice-only conference call screen: it reads the call's parameters from the launching
 * intent, builds the list of other members, fetches an access token from the app's server and then
 * joins a named Room with the local microphone track. Room and participant callbacks write into a
 * shared status map keyed by the digits of each identity, and the grid adapter reads that map to
 * label each contact. Audio routing between earpiece, speaker, wired headset and Bluetooth SCO is
 * switched by buttons and by a broadcast receiver. configureAudio saves the device's audio mode
 * and mute state before the call and restores them afterwards, and onDestroy stops the ringback,
 * leaves the room, releases the track and unregisters the receiver.
 */
package com.prisalin;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.prisalin.chat.ChatManager;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;
import com.twilio.video.AudioTrack;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalParticipant;
import com.twilio.video.Participant;
import com.twilio.video.Room;
import com.twilio.video.RoomState;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoTrack;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.RECORD_AUDIO;

public class O2AudioConferenceActivity extends O2CoreMaster {
    private static final String TAG = "O2AudioOutgoingActivity";
    /**
     * Matched in onRequestPermissionsResult; results arriving with any other request code are
     * ignored there.
     */
    private static final int MIC_PERMISSION_REQUEST_CODE = 1;
    /**
     * Created only once microphone permission is held and stays null until then; connectToRoom
     * adds it to the connect options only when it is non-null.
     */
    private LocalAudioTrack localAudioTrack;
    private LocalParticipant localParticipant;
    /**
     * Filled in by retrieveAccessTokenFromServer before it invokes its callback, so connectToRoom
     * always sees the token that was just fetched.
     */
    private String accessToken;
    private Room room;

    /**
     * Taken from the IN_ROOM extra; when that is null or empty, the first getRoomName call stores
     * a random name here, so the token request, the connect and the push all use the same name.
     */
    private String roomName;
    /**
     * Set when onDestroy starts the disconnect, so onDisconnected does not run
     * configureAudio(false) a second time.
     */
    private boolean disconnectedFromOnDestroy;
    /*
     * Audio management
     */
    private AudioManager audioManager;
    /**
     * Captured by configureAudio(true) and written back by configureAudio(false).
     */
    private int previousAudioMode;
    private boolean previousMicrophoneMute;
    /**
     * Volume stream that was active before the call; onDestroy restores it.
     */
    private int previousVoiceControl;
    /**
     * Ringback tone, created only for a call this device places; addParticipant stops it when the
     * first other member appears.
     */
    private MediaPlayer player;

    private AQuery aQuery;
    /**
     * Non-null only on the calling side; it triggers the own-identity prefix on IN_CONTACTS and
     * the conference invitation in onConnected.
     */
    private ArrayList<ContentValues> IN_SELECTED;
    private GridLayoutManager layoutManagerSelected;
    private RecyclerViewAdapterSelected recyclerViewAdapterSelected;
    private LinearLayout lnrCallOptions;
    private ImageView imgCallCut;
    private ImageView imgSpeakerOnOff;
    private ImageView imgAudioOnOff;
    private RecyclerView recycler_view_selected;
    private ChatManager chatManager;
    /**
     * Key is an identity with every non-digit removed, value one of the four status codes below;
     * for example identity "91-98765" maps to key "9198765".
     */
    private HashMap<String, Integer> status = new HashMap<>();

    /**
     * Adapter data: one row with key "identity" per other member, in the order prepareList found
     * them.
     */
    private ArrayList<ContentValues> selectedContacts = new ArrayList<>();
    /**
     * Status codes stored in the status map and turned into label text and colour in
     * onBindViewHolder.
     */
    private int NOT_CONNECTED = 0;
    private int CONNECTED = 1;
    private int DISCONNECTED = 2;
    private int MUTED = 3;
    private ImageView imgBluetooth;
    private ContentValues IN_ROW;
    private String IN_CONTACTS;
    /**
     * Holds the contacts string exactly as received, before initComponents prepends the own
     * identity to IN_CONTACTS; it is sent as toIdentity in the push request.
     */
    private String PUSH_CONTACTS;
    private String IN_INCOMING;
    private RelativeLayout relTouch;

    /**
     * Posted by hideCallOption to hide the call option bar again after a delay.
     */
    private Runnable callOptionHide = new Runnable() {
        @Override
        public void run() {
            lnrCallOptions.setVisibility(View.GONE);
        }
    };
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper and the
     * posted runnable may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Looked up in initComponents; a failed lookup is caught there and leaves these fields null.
     */
    SensorManager sensorManager;
    Sensor sensor;

    @Override
    public void preOnCreate() {
        super.preOnCreate();

    }

    @Override
    public int getLayoutID() {
        return R.layout.o2_audio_conference;
    }

    @Override
    public void initComponents() {
        lnrCallOptions = (LinearLayout) findViewById(R.id.lnrCallOptions);
        // The option bar stays hidden until onConnected or onConnectFailure shows it.
        lnrCallOptions.setVisibility(View.GONE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);

        // Registered here and unregistered in onDestroy; the receiver adjusts routing when
        // Bluetooth links change or a wired headset is plugged.
        registerReceiver(mReceiver, filter);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        imgBluetooth = (ImageView) findViewById(R.id.imgBluetooth);
        // When A2DP Bluetooth audio is already on at start, call audio is moved to SCO, the
        // speaker is turned off and the Bluetooth toggle is shown.
        if (audioManager.isBluetoothA2dpOn()) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            imgBluetooth.setVisibility(View.VISIBLE);
        }

        try {
            IN_CONTACTS = getIntent().getStringExtra("IN_CONTACTS");
            // Copied before IN_CONTACTS is changed below, so the push keeps the list as received.
            PUSH_CONTACTS = IN_CONTACTS;

            IN_INCOMING = getIntent().getStringExtra("IN_INCOMING");
            IN_SELECTED = getIntent().getParcelableArrayListExtra("IN_SELECTED");
            roomName = getIntent().getStringExtra("IN_ROOM");
            IN_ROW = getIntent().getParcelableExtra("IN_ROW");

            // Neither a message row nor an incoming list means this device placed the call, so the
            // ringback is played until someone joins.
            if (IN_ROW == null && IN_INCOMING == null) {
                player = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + R.raw.o2_ringback));
                player.start();
            }
            chatManager = ChatManager.getInstance();
            if (IN_SELECTED != null) {
                // On the calling side the own identity is prepended so the invitation carries the
                // full member list; prepareList drops it again when building rows.
                IN_CONTACTS = chatManager.getIdentity() + "," + IN_CONTACTS;
            }


            relTouch = (RelativeLayout) findViewById(R.id.relTouch);
            recycler_view_selected = (RecyclerView) findViewById(R.id.recycler_view_selected);
            lnrCallOptions = (LinearLayout) findViewById(R.id.lnrCallOptions);
            imgSpeakerOnOff = (ImageView) findViewById(R.id.imgSpeakerOnOff);
            imgCallCut = (ImageView) findViewById(R.id.imgCallCut);
            imgAudioOnOff = (ImageView) findViewById(R.id.imgAudioOnOff);

            aQuery = new AQuery(O2AudioConferenceActivity.this);
            // Saved so onDestroy can hand the volume keys back to the stream used before the call.
            previousVoiceControl = getVolumeControlStream();
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            // With permission already held the track is made now; otherwise it is made later in
            // onRequestPermissionsResult, or the screen closes if permission is refused.
            if (!checkPermissionForMicrophone()) {
                requestPermissionForMicrophone();
            } else {
                createAudioTrack();
            }
        } catch (Throwable th) {
            // Any failure above is only logged, leaving the remaining fields as they were set so
            // far.
            th.printStackTrace();
        }
    }

    @Override
    public void prepareViews() {
        // Relies on the views found in initComponents; the options hide timer starts at once even
        // though the bar is hidden until connect.
        hideCallOption();
        // Must run before the adapter is set so selectedContacts and the status map are filled
        // when the grid first asks for its item count.
        prepareList();
        layoutManagerSelected = new GridLayoutManager(this, 3);
        recycler_view_selected.setLayoutManager(layoutManagerSelected);
        recyclerViewAdapterSelected = new RecyclerViewAdapterSelected();
        recycler_view_selected.setAdapter(recyclerViewAdapterSelected);
        // The callback's arguments are ignored: it is invoked only after the token has been
        // stored, and it starts the room connect.
        retrieveAccessTokenFromServer(new FutureCallback<JSONObject>() {
            @Override
            public void onCompleted(Exception e, JSONObject result) {
                connectToRoom();
            }
        });
        // Cleared again in onDestroy.
        ChatManager.IS_CALL_RUNNING = true;
    }

    @Override
    public void setActionListeners() {
        relTouch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap shows the bar only when it is hidden and schedules it to hide again; a tap
                // while it is visible does nothing.
                if (O2AudioConferenceActivity.this.lnrCallOptions.getVisibility() == View.GONE) {
                    O2AudioConferenceActivity.this.lnrCallOptions.setVisibility(View.VISIBLE);
                    hideCallOption();
                }
            }
        });

        imgBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips SCO based on its current state; the speaker is forced off in both
                // directions so audio goes to the headset or the earpiece.
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setSpeakerphoneOn(false);
                    imgBluetooth.setImageResource(R.drawable.bluetooth_disable);
                } else {
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    audioManager.setSpeakerphoneOn(false);
                    imgBluetooth.setImageResource(R.drawable.bluetooth);
                }
            }
        });

        imgCallCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // room is null if the token fetch or connect never got that far, in which case
                    // the screen just closes; onDestroy skips its own disconnect once the room
                    // reports DISCONNECTED.
                    if (room != null) {
                        room.disconnect();
                    }
                    O2AudioConferenceActivity.this.finish();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        });
        imgAudioOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (localAudioTrack != null) {
                        // The new state is the opposite of the current one, and the icon follows
                        // it; taps before the track exists do nothing.
                        boolean enableAudioTrack = !localAudioTrack.isEnabled();
                        localAudioTrack.enable(enableAudioTrack);
                        int icon = enableAudioTrack ? R.drawable.o2_mic : R.drawable.o2_mute;
                        imgAudioOnOff.setImageResource(icon);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        });
        imgSpeakerOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The Bluetooth button is visible only while a Bluetooth link is known, so SCO
                    // is dropped first to let the speaker toggle take effect.
                    if (imgBluetooth.getVisibility() == View.VISIBLE) {
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                        imgBluetooth.setImageResource(R.drawable.bluetooth_disable);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Separate try so a failure while dropping SCO does not block the speaker toggle.
                try {
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(false);
                        imgSpeakerOnOff.setImageResource(R.drawable.o2_speaker_mute);
                    } else {
                        audioManager.setSpeakerphoneOn(true);
                        imgSpeakerOnOff.setImageResource(R.drawable.o2_speaker_on);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == MIC_PERMISSION_REQUEST_CODE) {
            // Granted only when at least one result arrived and every result is
            // PERMISSION_GRANTED; an empty array, as from a cancelled dialog, counts as a refusal
            // and closes the screen.
            boolean micPermissionGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                micPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (micPermissionGranted) {
                createAudioTrack();
            } else {
                O2AudioConferenceActivity.this.finish();
            }
        }
    }

    @Override
    public void onNetworkChange(boolean isNetworkPresent) {
        // On losing the network the option bar is shown so the hang-up button can be reached; it
        // is not hidden again here.
        if (!isNetworkPresent) {
            try {
                O2AudioConferenceActivity.this.lnrCallOptions.setVisibility(View.VISIBLE);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleanup order: volume stream, ringback, call flag, room and audio mode, local track,
        // then the receiver; each step sits in its own try so one failure does not skip the rest.
        setVolumeControlStream(previousVoiceControl);
        try {
            // player is null when no ringback was created; the exception is caught so the rest of
            // the cleanup still runs.
            player.stop();
            player.release();
        } catch (Exception th) {
            th.printStackTrace();
        }
        ChatManager.IS_CALL_RUNNING = false;
        try {
            if (room != null && room.getState() != RoomState.DISCONNECTED) {
                room.disconnect();
                // Set right after disconnect is requested so the later onDisconnected callback
                // leaves the audio settings to the configureAudio(false) call made here.
                disconnectedFromOnDestroy = true;
                configureAudio(false);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            if (localAudioTrack != null) {
                // Released here and cleared so no later click or callback reaches the released
                // track.
                localAudioTrack.release();
                localAudioTrack = null;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the call screen is shown.
    }

    // A voice conference needs the microphone only.
    private boolean checkPermissionForMicrophone() {
        int audioPermissionResult = ContextCompat.checkSelfPermission(this, RECORD_AUDIO);
        return audioPermissionResult == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForMicrophone() {
        // The rationale toast appears only when the system reports it should; the request itself
        // is always made, and its answer arrives in onRequestPermissionsResult with code 1.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, RECORD_AUDIO)) {
            Toast.makeText(this, "The call needs the microphone", Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(this, new String[]{
                        RECORD_AUDIO},
                MIC_PERMISSION_REQUEST_CODE);
    }

    private void createAudioTrack() {
        try {
            // Share your microphone
            localAudioTrack = LocalAudioTrack.create(this, true);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void connectToRoom() {
        try {
            // Audio focus and mode are set up before connecting; when no local track exists yet
            // the connect proceeds with an empty track list.
            configureAudio(true);
            ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(accessToken)
                    .roomName(roomName);
            if (localAudioTrack != null) {
                connectOptionsBuilder
                        .audioTracks(Collections.singletonList(localAudioTrack));
            }
            // Uses accessToken and roomName, which must both be set by then; the listener then
            // drives every later status change.
            room = Video.connect(this, connectOptionsBuilder.build(), roomListener());
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void configureAudio(boolean enable) {
        try {
            if (enable) {
                // Saved before the mode change so configureAudio(false) can put it back.
                previousAudioMode = audioManager.getMode();
                // Request audio focus before making any device switch.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                /*
                 * Use MODE_IN_COMMUNICATION as the default audio mode.
                 */
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            /*
             * Always disable microphone mute during a call.
             */
                previousMicrophoneMute = audioManager.isMicrophoneMute();
                // The previous mute state is saved first so it can be restored on leave.
                audioManager.setMicrophoneMute(false);
                // The speaker is chosen only when no wired headset is plugged in; the broadcast
                // receiver repeats this choice when a headset is plugged or pulled.
                if (audioManager.isWiredHeadsetOn()) {
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    audioManager.setSpeakerphoneOn(true);
                }
            } else {
                // Restores the saved mode, drops focus and restores the saved mute state; the
                // Bluetooth and speaker settings are not changed here.
                audioManager.setMode(previousAudioMode);
                audioManager.abandonAudioFocus(null);
                audioManager.setMicrophoneMute(previousMicrophoneMute);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    /*
     * Room events listener
     */
    private Room.Listener roomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                // The option bar becomes visible once joined, and the hide timer is not restarted
                // here.
                lnrCallOptions.setVisibility(View.VISIBLE);
                if (IN_SELECTED != null) {
                    // Sent only on the calling side, with IN_CONTACTS already holding the own
                    // identity and the room name fixed by getRoomName; "A" is passed as the call
                    // type.
                    chatManager.sendConferenceInvitation(IN_SELECTED, IN_CONTACTS, getRoomName(), "A");
                }

                try {
                    localParticipant = room.getLocalParticipant();
                    // Members already in the room when joining get their listener and are marked
                    // CONNECTED; later arrivals go through onParticipantConnected.
                    for (Participant participant : room.getParticipants()) {
                        addParticipant(participant);
                        try {
                            // The "+" added here is removed again on the next line, so the key is
                            // digits only, matching prepareList: "91-98765" becomes "+9198765" and
                            // then "9198765".
                            String NO = "+" + participant.getIdentity().replaceAll("[^0-9]", "");
                            status.put(NO.replace("+", ""), CONNECTED);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                    // One refresh after the loop redraws every status label.
                    recyclerViewAdapterSelected.notifyDataSetChanged();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                // Shows the option bar so the user can hang up after a failed join, and hands the
                // audio settings back.
                lnrCallOptions.setVisibility(View.VISIBLE);
                try {
                    configureAudio(false);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                try {
                    localParticipant = null;
                    // Skipped when onDestroy started the disconnect, since it already restored the
                    // audio settings.
                    if (!disconnectedFromOnDestroy) {
                        configureAudio(false);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            public void onParticipantConnected(Room room, Participant participant) {
                try {
                    String NO = "+" + participant.getIdentity().replaceAll("[^0-9]", "");
                    // An identity missing from the map just adds a key here; it gets no grid row
                    // because rows come only from prepareList.
                    status.put(NO.replace("+", ""), CONNECTED);
                    recyclerViewAdapterSelected.notifyDataSetChanged();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                try {
                    addParticipant(participant);
                    // addParticipant below shows the same buttons; a failure in the status update
                    // above still lets this run because of the separate try.
                    imgSpeakerOnOff.setVisibility(View.VISIBLE);
                    imgAudioOnOff.setVisibility(View.VISIBLE);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            public void onParticipantDisconnected(Room room, Participant participant) {
                try {
                    String NO = "+" + participant.getIdentity().replaceAll("[^0-9]", "");
                    // The row stays in the grid with a red "Disconnected" label.
                    status.put(NO.replace("+", ""), DISCONNECTED);

                    recyclerViewAdapterSelected.notifyDataSetChanged();
                } catch (Throwable th) {
                    th.printStackTrace();
                }

            }

            @Override
            public void onRecordingStarted(Room room) {
                Log.d(TAG, "onRecordingStarted");
            }

            @Override
            public void onRecordingStopped(Room room) {
                Log.d(TAG, "onRecordingStopped");
            }
        };
    }

    private Participant.Listener participantListener() {
        // Only the audio enable and disable events change a member's status, toggling it between
        // CONNECTED and MUTED; track add, remove and all video events are ignored.
        return new Participant.Listener() {
            @Override
            public void onAudioTrackEnabled(Participant participant, AudioTrack track) {
                try {
                    String NO = "+" + participant.getIdentity().replaceAll("[^0-9]", "");
                    status.put(NO.replace("+", ""), CONNECTED);
                    recyclerViewAdapterSelected.notifyDataSetChanged();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            public void onAudioTrackDisabled(Participant participant, AudioTrack track) {
                try {
                    String NO = "+" + participant.getIdentity().replaceAll("[^0-9]", "");
                    status.put(NO.replace("+", ""), MUTED);
                    recyclerViewAdapterSelected.notifyDataSetChanged();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            public void onAudioTrackAdded(Participant participant, AudioTrack track) {
            }

            @Override
            public void onAudioTrackRemoved(Participant participant, AudioTrack track) {
            }

            @Override
            public void onVideoTrackAdded(Participant participant, VideoTrack track) {
            }

            @Override
            public void onVideoTrackDisabled(Participant participant, VideoTrack track) {
            }

            @Override
            public void onVideoTrackEnabled(Participant participant, VideoTrack track) {
            }

            @Override
            public void onVideoTrackRemoved(Participant participant, VideoTrack track) {
            }
        };
    }

    /**
     * Called for members present at join time and for each later arrival; the first call stops the
     * ringback, and the stop call is caught when no player exists.
     */
    private void addParticipant(Participant participant) {
        try {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            imgSpeakerOnOff.setVisibility(View.VISIBLE);
            // The speaker icon reflects the current routing, which configureAudio or a headset may
            // have changed since the screen opened.
            imgSpeakerOnOff.setImageResource(audioManager.isSpeakerphoneOn() ? R.drawable.o2_speaker_on : R.drawable.o2_speaker_mute);
            imgAudioOnOff.setVisibility(View.VISIBLE);
            // Attaches the listener that turns audio enable and disable into CONNECTED and MUTED
            // status.
            participant.setListener(participantListener());
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void retrieveAccessTokenFromServer(final FutureCallback<JSONObject> listener) {
        try {
            // The first call fixes a random name when none was passed in, so the URL below and the
            // later connect use the same value.
            getRoomName();
            // The URL is DOMAIN_NAME followed by the videoToken path, with identity and room name
            // URL-encoded as query parameters.
            String url = String.format(SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME + "videoToken?identity=%s&roomName=%s", Uri.encode(chatManager.getIdentity()), Uri.encode(getRoomName()));
            Ion.with(O2AudioConferenceActivity.this)
                    .load(url)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject jsonObject) {
                            // Success needs no error and a "token" member; anything else shows a
                            // toast and closes the screen without connecting.
                            if (e == null && jsonObject.has("token")) {
                                if (IN_CONTACTS != null) {
                                    // The push is sent only when a contacts string came with the
                                    // intent, and it is queued before the token is stored and the
                                    // connect begins.
                                    sendPushNotificationToRecipient();
                                }
                                accessToken = jsonObject.get("token").getAsString();
                                listener.onCompleted(null, null);
                            } else {
                                Toast.makeText(O2AudioConferenceActivity.this, "Token Error", Toast.LENGTH_LONG).show();
                                O2AudioConferenceActivity.this.finish();
                            }
                        }
                    });
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private class RecyclerViewAdapterSelected extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.o2_audio_conference_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) viewHolder;
                // position indexes selectedContacts, the list getItemCount reports.
                ContentValues row = selectedContacts.get(position);

                // The placeholder is set first so a recycled row never shows the previous
                // contact's picture while the new one loads.
                holder.imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
                holder.txtName.setText(chatManager.getUserNameFromChannel(row.getAsString("identity")));
                try {
                    String url = chatManager.getUserImageFromChannel(row.getAsString("identity"));
                    if (url != null && url.trim().length() > 0) {
                        // Loads through AQuery with memory and file caching on and the device
                        // width as the target width.
                        aQuery.id(holder.imgProfilePic).image(url, true, true, getDeviceWidth(), 0);
                    } else {
                        holder.imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Uses the same digits-only key as prepareList, which put an entry for every row
                // it added.
                int contactStatus = status.get(row.getAsString("identity").replaceAll("[^0-9]", ""));
                if (contactStatus == NOT_CONNECTED) {
                    holder.txtStatus.setText("Not Connected");
                    holder.txtStatus.setTextColor(Color.WHITE);
                } else if (contactStatus == CONNECTED) {
                    holder.txtStatus.setText("Connected");
                    holder.txtStatus.setTextColor(Color.GREEN);
                } else if (contactStatus == DISCONNECTED) {
                    holder.txtStatus.setText("Disconnected");
                    holder.txtStatus.setTextColor(Color.RED);
                } else if (contactStatus == MUTED) {
                    holder.txtStatus.setText("Muted");
                    holder.txtStatus.setTextColor(Color.YELLOW);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows when the list is null.
            return selectedContacts != null ? selectedContacts.size() : 0;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Holds the profile picture, the name and the status label of one grid cell.
             */
            private View view;
            private RoundedImageView imgProfilePic;
            private SmartTextView txtName;
            private SmartTextView txtStatus;

            public ViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;
                imgProfilePic = (RoundedImageView) itemView.findViewById(R.id.imgProfilePic);
                txtName = (SmartTextView) itemView.findViewById(R.id.txtName);
                txtStatus = (SmartTextView) itemView.findViewById(R.id.txtStatus);
            }
        }
    }

    private String getRoomName() {
        try {
            // Generate a random 10 character room name when none was passed in
            if (roomName == null || roomName.length() <= 0) {
                // The alphabet is 26 lowercase letters plus 10 digits, 36 characters in all, so
                // there are 36^10 possible names; index 0 gives 'a' and index 35 gives '9'.
                String CHAR_LOWER = "abcdefghijklmnopqrstuvwxyz";
                String NAME_NUMBER = CHAR_LOWER + "0123456789";
                char[] text = NAME_NUMBER.toCharArray();
                StringBuilder stringBuffer = new StringBuilder();
                Random random = new SecureRandom();
                for (int i = 0; i < 10; i++) {
                    stringBuffer.append(text[random.nextInt(text.length)]);
                }
                // Stored so every later call returns this same name instead of drawing a new one.
                this.roomName = stringBuffer.toString();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return roomName;
    }

    private void prepareList() {
        try {
            String[] selected;
            // Member source by priority: the incoming list, then the caller's IN_CONTACTS (own
            // identity already prepended), then the contacts field inside the message row's
            // attribute JSON.
            if (IN_INCOMING != null && IN_INCOMING.length() > 0) {
                selected = IN_INCOMING.split(",");
            } else if (IN_SELECTED != null) {
                selected = IN_CONTACTS.split(",");
            } else {
                selected = new JSONObject(IN_ROW.getAsString("attribute")).getJSONObject("msg").getString("contacts").split(",");
            }

            for (int i = 0; i < selected.length; i++) {
                // Own identity is dropped by exact string match; for "A,B,C" with own identity "B"
                // the rows are A and C.
                if (!selected[i].equals(chatManager.getIdentity())) {
                    ContentValues row = new ContentValues();
                    row.put("identity", selected[i]);
                    // Every listed member starts as NOT_CONNECTED until a room callback updates
                    // it; two identities with the same digits share one key.
                    status.put(selected[i].replaceAll("[^0-9]", ""), NOT_CONNECTED);
                    selectedContacts.add(row);
                }
            }
        } catch (Throwable th) {
            // A failure such as a missing attribute field stops the loop and keeps the rows added
            // so far.
            th.printStackTrace();
        }
    }

    private void hideCallOption() {
        // Hides the option bar 7000 ms later; each call posts another copy of the same runnable.
        handler.postDelayed(callOptionHide, 7000);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Reacts 500 ms after the broadcast, on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String action = intent.getAction();
                    // A new Bluetooth link switches call audio to SCO, turns the speaker off and
                    // shows the toggle in its on state.
                    if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                        audioManager.setSpeakerphoneOn(false);
                        imgBluetooth.setVisibility(View.VISIBLE);
                        imgBluetooth.setImageResource(R.drawable.bluetooth);
                    } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                        // A lost link only hides the toggle; the audio routing is not changed
                        // here.
                        imgBluetooth.setVisibility(View.GONE);
                    } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                        // Same headset rule as configureAudio: speaker off with a wired headset,
                        // on without one.
                        if (audioManager.isWiredHeadsetOn()) {
                            audioManager.setSpeakerphoneOn(false);
                        } else {
                            audioManager.setSpeakerphoneOn(true);
                        }
                    }
                }
            }, 500);
        }
    };

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar myToolbar, ActionBarDrawerToggle actionBarDrawerToggle) {

    }

    private void sendPushNotificationToRecipient() {
        // Request map consumed by SmartWebManager: context, JSON object response type, a request
        // tag, the bare DOMAIN_NAME as URL, the JSON body and a response listener.
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> PARAMS = new HashMap<>();
        PARAMS.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        PARAMS.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        PARAMS.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        PARAMS.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("task", "pushNotificationConference");
            JSONObject taskData = new JSONObject();
            try {
                // Built as country code, "-" and mobile number from shared preferences, each
                // defaulting to an empty string.
                taskData.put("fromIdentity", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("countryCode", "")
                        + "-" + SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("mobileno", ""));
                // The contacts as received, so the own identity prepended for the invitation is
                // not included.
                taskData.put("toIdentity", PUSH_CONTACTS);
                taskData.put("callType", "caudio");
                taskData.put("roomName", roomName);
            } catch (Throwable th) {
            }
            params.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PARAMS.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        PARAMS.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean cached, int statusCode) {
                SmartUtils.hideLoadingDialog();
                // Any status other than 200 shows a "Not Reachable" snackbar; the loading dialog
                // is hidden either way.
                if (statusCode != 200) {
                    SmartUtils.showSnackBar(O2AudioConferenceActivity.this, "Not Reachable", Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onResponseError() {

            }
        });
        // Queued as a multipart request with no extra files and an empty name.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(PARAMS, null, "", true);
    }

}
