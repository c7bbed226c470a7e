/*
 * Runs a group video call on the Twilio Video SDK, showing up to three remote people in fixed
 * slots plus the local camera preview. initComponents reads the call's intent extras, starts a
 * ringback tone for outgoing calls, builds camera and microphone tracks once permission is held,
 * and assigns each contact a slot. prepareViews fetches an access token over HTTP, and its
 * callback connects to the room. Room and participant listeners reduce each remote identity to its
 * digits, use connectedParticipants to find that person's slot, and store the video track in
 * videotracks, which drives tile rendering, status overlays and the full-screen view. Audio is
 * routed between speaker, wired headset and Bluetooth SCO by button taps and a broadcast receiver,
 * while configureAudio saves and restores the device audio mode around the call.
 */
package com.prisalin;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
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
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;
import com.smart.weservice.SmartWebManager.REQUEST_METHOD_PARAMS;
import com.smart.weservice.SmartWebManager.REQUEST_TYPE;
import com.twilio.video.AudioTrack;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalParticipant;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.LogLevel;
import com.twilio.video.LogModule;
import com.twilio.video.Participant;
import com.twilio.video.Room;
import com.twilio.video.RoomState;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoRenderer;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import static com.smart.framework.SmartApplication.REF_SMART_APPLICATION;

/**
 * Call state lives in fields shared by the lifecycle hooks, the SDK listeners, the click handlers
 * and the broadcast receiver, so any of them can change what the others see.
 */
public class O2VideoConferenceActivity extends O2CoreMaster {
    private final static String TAG = "O2VideoOutgoingActivity";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to pick out this
     * permission request.
     */
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;
    private LocalParticipant localParticipant;
    private String roomName;
    private LocalVideoTrack localVideoTrack;
    private String accessToken;
    private LocalAudioTrack localAudioTrack;
    private ImageView imgBack, imgSwitchCamera, imgCallCut, imgAudioOnOff, imgVideoOnOff;
    private CameraCapturerCompat cameraCapturerCompat;
    /**
     * Whichever VideoView currently renders the local camera: participant4 in the grid, or
     * thumbnail_video_view while a remote person is full screen. onResume attaches a recreated
     * track to this view.
     */
    private VideoRenderer localVideoView;
    private VideoView participant1, participant2, participant3, participant4, videoFull;
    private LinearLayout lnrPart1, lnrCallInfo1, lnrCallInfo2, lnrCallInfo3, lnrPart2, lnrCallOptions;
    /**
     * Maps a digits-only identity to its tile slot, 1 to 3, in contact-list order with the user's
     * own identity skipped. Every lookup strips "+" or non-digits first, so the keys must stay
     * digits-only.
     */
    private HashMap<String, Integer> connectedParticipants = new HashMap<String, Integer>();
    /**
     * Gates the taps on relMain and relFullScreen that bring back the options bar.
     */
    private boolean connected = false;
    private SmartTextView txtStatus1, txtName1, txtStatus2, txtName2, txtStatus3, txtName3, txtPreviewStatusFull;
    private RoundedImageView imgProfilePic1, imgProfilePic2, imgProfilePic3;
    private AQuery aQuery;
    private ImageView imgVideoOnOffFull, imgBackFull;
    private RelativeLayout lnrPreview, relFullScreen, relParticipant1, relParticipant2, relParticipant3, relParticipant4, relMain;
    /**
     * Digits of the identity shown full screen, or "" when the grid is showing. exitFullScreen
     * reads it and then clears it.
     */
    private String currentFullScreenIdentity = "";
    /**
     * IN_CONTACTS is a comma-separated identity list and may get the user's own identity
     * prepended. PUSH_CONTACTS keeps the list as it was received, for the push request's
     * toIdentity.
     */
    private String IN_CONTACTS, IN_INCOMING, PUSH_CONTACTS;
    private ArrayList<ContentValues> IN_SELECTED;
    private ContentValues IN_ROW;
    private ChatManager chatManager;
    private LinearLayout lnrParticipants;
    /**
     * Remote video tracks keyed by digits-only identity, filled in addParticipantVideo and read
     * when entering or leaving full screen.
     */
    private HashMap<String, VideoTrack> videotracks = new HashMap<String, VideoTrack>();
    private ImageView imgBluetooth, imgBluetooth1;
    /**
     * Set when onDestroy itself disconnects and restores audio, so onDisconnected does not restore
     * it a second time.
     */
    private boolean disconnectedFromOnDestroy;
    private AudioManager audioManager;
    /**
     * previousAudioMode, previousMicrophoneMute and previousVoiceControl hold device settings
     * captured before the call and put back when it ends.
     */
    private int previousAudioMode;
    private boolean previousMicrophoneMute;
    private int previousVoiceControl;
    private Handler handler = new Handler();
    /**
     * Posted with a 7000 ms delay by hideCallOption to hide the options bar again.
     */
    private Runnable callOptionHide = new Runnable() {
        public void run() {
            lnrCallOptions.setVisibility(View.GONE);
        }
    };
    /**
     * Small local preview used only while a remote participant is full screen.
     */
    private VideoView thumbnail_video_view;
    /**
     * Ringback player, created only for outgoing one-to-one calls; on other paths it stays null,
     * and every stop on it is wrapped in a try.
     */
    private MediaPlayer player;
    /**
     * Set by connectToRoom from Video.connect. It stays null until then, so each disconnect call
     * checks it first.
     */
    private Room room;

    @Override
    public void preOnCreate() {
        super.preOnCreate();
    }

    @Override
    public int getLayoutID() {
        return R.layout.o2_video_conference;
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {

    }

    @Override
    public void initComponents() {

        // Turns on the SDK's most verbose logging, both globally and for the platform module.
        Video.setLogLevel(LogLevel.ALL);
        Video.setModuleLogLevel(LogModule.PLATFORM, LogLevel.ALL);

        lnrCallOptions = (LinearLayout) findViewById(R.id.lnrCallOptions);
        // The options bar stays hidden until onConnected, or the connect-failure path, shows it.
        lnrCallOptions.setVisibility(View.GONE);


        // Bluetooth link changes and headset plugging are received by mReceiver, which onDestroy
        // unregisters.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        registerReceiver(mReceiver, filter);


        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The proximity sensor is only looked up here. A device without one, or a failing service
        // call, is caught and does not stop setup.
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        imgBluetooth = (ImageView) findViewById(R.id.imgBluetooth);
        imgBluetooth1 = (ImageView) findViewById(R.id.imgBluetooth1);


        // If Bluetooth media audio is already active when the call opens, call audio goes over SCO
        // instead of the speaker and both Bluetooth toggles are shown.
        if (audioManager.isBluetoothA2dpOn()) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            imgBluetooth.setVisibility(View.VISIBLE);
            imgBluetooth1.setVisibility(View.VISIBLE);
        }

        try {
            // The extras decide the call type. IN_SELECTED means the user started a group call,
            // IN_INCOMING carries the contact list of an incoming call, IN_ROW carries a stored
            // message that holds the contacts, and IN_ROOM names an existing room.
            IN_CONTACTS = getIntent().getStringExtra("IN_CONTACTS");
            IN_INCOMING = getIntent().getStringExtra("IN_INCOMING");
            PUSH_CONTACTS=IN_CONTACTS;
            IN_SELECTED = getIntent().getParcelableArrayListExtra("IN_SELECTED");
            roomName = getIntent().getStringExtra("IN_ROOM");
            IN_ROW = getIntent().getParcelableExtra("IN_ROW");

            // With neither an incoming list nor a stored row, the call counts as outgoing, so the
            // ringback plays until addParticipant stops it when someone joins.
            if (IN_ROW == null && IN_INCOMING == null) {
                player = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + R.raw.o2_ringback));
                player.start();
            }
            chatManager = ChatManager.getInstance();

            // For a group call started here, the own identity goes first in the list, so the
            // invitation lists everyone. setUpViews skips it again when assigning slots.
            if (IN_SELECTED != null) {
                IN_CONTACTS = chatManager.getIdentity() + "," + IN_CONTACTS;
            }

            txtPreviewStatusFull = (SmartTextView) findViewById(R.id.txtPreviewStatusFull);
            relFullScreen = (RelativeLayout) findViewById(R.id.relFullScreen);
            videoFull = (VideoView) findViewById(R.id.videoFull);
            lnrPreview = (RelativeLayout) findViewById(R.id.lnrPreview);
            thumbnail_video_view = (VideoView) findViewById(R.id.thumbnail_video_view);
            imgVideoOnOffFull = (ImageView) findViewById(R.id.imgVideoOnOffFull);

            imgBackFull = (ImageView) findViewById(R.id.imgBackFull);

            relMain = (RelativeLayout) findViewById(R.id.relMain);
            relParticipant1 = (RelativeLayout) findViewById(R.id.relParticipant1);
            relParticipant2 = (RelativeLayout) findViewById(R.id.relParticipant2);
            relParticipant3 = (RelativeLayout) findViewById(R.id.relParticipant3);
            relParticipant4 = (RelativeLayout) findViewById(R.id.relParticipant4);
            lnrParticipants = (LinearLayout) findViewById(R.id.lnrParticipants);
            lnrPart1 = (LinearLayout) findViewById(R.id.lnrPart1);
            participant1 = (VideoView) findViewById(R.id.participant1);
            lnrCallInfo1 = (LinearLayout) findViewById(R.id.lnrCallInfo1);
            imgProfilePic1 = (RoundedImageView) findViewById(R.id.imgProfilePic1);
            txtName1 = (SmartTextView) findViewById(R.id.txtName1);
            txtStatus1 = (SmartTextView) findViewById(R.id.txtStatus1);
            participant2 = (VideoView) findViewById(R.id.participant2);
            lnrCallInfo2 = (LinearLayout) findViewById(R.id.lnrCallInfo2);
            imgProfilePic2 = (RoundedImageView) findViewById(R.id.imgProfilePic2);
            txtName2 = (SmartTextView) findViewById(R.id.txtName2);
            txtStatus2 = (SmartTextView) findViewById(R.id.txtStatus2);
            lnrPart2 = (LinearLayout) findViewById(R.id.lnrPart2);
            participant3 = (VideoView) findViewById(R.id.participant3);
            lnrCallInfo3 = (LinearLayout) findViewById(R.id.lnrCallInfo3);
            imgProfilePic3 = (RoundedImageView) findViewById(R.id.imgProfilePic3);
            txtName3 = (SmartTextView) findViewById(R.id.txtName3);
            txtStatus3 = (SmartTextView) findViewById(R.id.txtStatus3);
            participant4 = (VideoView) findViewById(R.id.participant4);
            imgVideoOnOff = (ImageView) findViewById(R.id.imgVideoOnOff);
            imgBack = (ImageView) findViewById(R.id.imgBack);
            imgSwitchCamera = (ImageView) findViewById(R.id.imgSwitchCamera);
            imgCallCut = (ImageView) findViewById(R.id.imgCallCut);
            imgAudioOnOff = (ImageView) findViewById(R.id.imgAudioOnOff);

            aQuery = new AQuery(this);

            // Saved so onDestroy can put back the volume stream that the hardware keys controlled
            // before the call.
            previousVoiceControl = getVolumeControlStream();
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            // Without both permissions the tracks are created later in onRequestPermissionsResult,
            // or the activity finishes if the user refuses.
            if (!checkPermissionForCameraAndMicrophone()) {
                requestPermissionForCameraAndMicrophone();
            } else {
                createAudioAndVideoTracks();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Runs even when the block above threw, so slot setup happens with whatever fields were
        // read.
        setUpViews();
    }

    @Override
    public void prepareViews() {
        retrieveAccessTokenFromServer(new FutureCallback<JSONObject>() {
            @Override
            public void onCompleted(Exception e, JSONObject result) {
                connectToRoom();
            }
        });
        // Static flag that stays true until onDestroy clears it.
        ChatManager.IS_CALL_RUNNING = true;

        // Hides the options bar 7 s from now, whether or not it is showing.
        hideCallOption();
    }

    float dX;
    float dY;
    int lastAction;

    @Override
    public void setActionListeners() {
        // Toggles Bluetooth SCO routing. The speakerphone is switched off in both directions, and
        // both Bluetooth icons are updated so they match.
        imgBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setSpeakerphoneOn(false);
                    imgBluetooth.setImageResource(R.drawable.bluetooth_disable);
                    imgBluetooth1.setImageResource(R.drawable.bluetooth_disable);
                } else {
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    audioManager.setSpeakerphoneOn(false);
                    imgBluetooth.setImageResource(R.drawable.bluetooth);
                    imgBluetooth1.setImageResource(R.drawable.bluetooth);
                }
            }
        });

        // Second Bluetooth icon with the same toggle as imgBluetooth, so either one flips routing
        // for both.
        imgBluetooth1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setSpeakerphoneOn(false);
                    imgBluetooth.setImageResource(R.drawable.bluetooth_disable);
                    imgBluetooth1.setImageResource(R.drawable.bluetooth_disable);
                } else {
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    audioManager.setSpeakerphoneOn(false);
                    imgBluetooth.setImageResource(R.drawable.bluetooth);
                    imgBluetooth1.setImageResource(R.drawable.bluetooth);
                }
            }
        });


        // A tile opens full screen only while its info overlay is GONE, that is, while the tile
        // shows live video. The tile's tag holds the contact identity set in setUpViews.
        relParticipant1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lnrCallInfo1.getVisibility() == View.GONE) {
                    makeFullScreen(relParticipant1.getTag().toString());
                }
            }
        });
        relParticipant2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lnrCallInfo2.getVisibility() == View.GONE) {
                    makeFullScreen(relParticipant2.getTag().toString());
                }
            }
        });
        relParticipant3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lnrCallInfo3.getVisibility() == View.GONE) {
                    makeFullScreen(relParticipant3.getTag().toString());
                }
            }
        });


        imgBackFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitFullScreen();
            }
        });

        // Back and hang-up both leave the room when one exists and close the screen, and onDestroy
        // handles the rest of the teardown.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (room != null) {
                    room.disconnect();
                }
                finish();
            }
        });
        imgCallCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (room != null) {
                    room.disconnect();
                }
                finish();
            }
        });

        // Flips the microphone track, which keeps it published but sends silence, and swaps the
        // icon to match. Before the tracks exist, the tap does nothing.
        imgAudioOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localAudioTrack != null) {
                    boolean enable = !localAudioTrack.isEnabled();
                    localAudioTrack.enable(enable);
                    int icon = enable ? R.drawable.o2_mic : R.drawable.o2_mute;
                    imgAudioOnOff.setImageResource(icon);
                }
            }
        });

        // Flips whether the camera track is enabled, and remote sides get onVideoTrackEnabled or
        // onVideoTrackDisabled. imgVideoOnOffFull does the same, but each updates only its own
        // icon.
        imgVideoOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localVideoTrack != null) {
                    boolean enable = !localVideoTrack.isEnabled();
                    localVideoTrack.enable(enable);
                    int icon = enable ? R.drawable.o2_video_icon : R.drawable.o2_video_off;
                    imgVideoOnOff.setImageResource(icon);
                }
            }
        });

        imgVideoOnOffFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localVideoTrack != null) {
                    boolean enable = !localVideoTrack.isEnabled();
                    localVideoTrack.enable(enable);
                    int icon = enable ? R.drawable.o2_video_icon : R.drawable.o2_video_off;
                    imgVideoOnOffFull.setImageResource(icon);
                }
            }
        });

        // Switches between front and back camera on the same capturer, so the published track does
        // not change.
        imgSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraCapturerCompat.switchCamera();
            }
        });

        // Tapping the background brings the options bar back, but only once the call is marked
        // connected, and schedules it to hide 7 s later.
        relMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lnrCallOptions.getVisibility() == View.GONE && connected) {
                    lnrCallOptions.setVisibility(View.VISIBLE);
                    hideCallOption();
                }
            }
        });

        relFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lnrCallOptions.getVisibility() == View.GONE && connected) {
                    lnrCallOptions.setVisibility(View.VISIBLE);
                    hideCallOption();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission check keeps this from running before createAudioAndVideoTracks has built
        // cameraCapturerCompat.
        if (localVideoTrack == null && checkPermissionForCameraAndMicrophone()) {
            localVideoTrack = LocalVideoTrack.create(this,
                    true,
                    cameraCapturerCompat.getVideoCapturer());
            localVideoTrack.addRenderer(localVideoView);

            if (localParticipant != null) {
                localParticipant.addVideoTrack(localVideoTrack);
            }
        }

        // If no track exists (for example, permission was never granted), the enable call throws
        // and the exception is caught.
        try {
            localVideoTrack.enable(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            localVideoTrack.enable(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Only this null check guards the release, because the enable(false) above already ran
        // inside its own try.
        if (localVideoTrack != null) {
            if (localParticipant != null) {
                localParticipant.removeVideoTrack(localVideoTrack);
            }
            localVideoTrack.release();
            localVideoTrack = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        setVolumeControlStream(previousVoiceControl);
        try {
            // player is null unless the ringback was started, in which case the exception is
            // caught.
            player.stop();
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ChatManager.IS_CALL_RUNNING = false;
        try {
            // Only a room still connected or connecting is disconnected here. The flag is set
            // before onDisconnected can arrive, so audio is restored once, by this
            // configureAudio(false).
            if (room != null && room.getState() != RoomState.DISCONNECTED) {
                room.disconnect();
                disconnectedFromOnDestroy = true;
                configureAudio(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (localAudioTrack != null) {
                localAudioTrack.release();
                localAudioTrack = null;
            }
            if (localVideoTrack != null) {
                localVideoTrack.release();
                localVideoTrack = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Both camera and microphone must be granted. One alone counts as not granted.
     */
    private boolean checkPermissionForCameraAndMicrophone() {
        int resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCameraAndMicrophone() {
        // Says why before asking again when a rationale has to be shown
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this, "The call needs the camera and microphone", Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                CAMERA_MIC_PERMISSION_REQUEST_CODE);
    }

    /**
     * Builds the enabled microphone track and a front-camera track. The camera is drawn mirrored
     * into participant4 as the local preview, and that view becomes localVideoView for later
     * reattachment.
     */
    private void createAudioAndVideoTracks() {
        // Share your microphone
        localAudioTrack = LocalAudioTrack.create(this, true);
        participant4.setVisibility(View.VISIBLE);
        // Share your camera
        cameraCapturerCompat = new CameraCapturerCompat(this, CameraCapturer.CameraSource.FRONT_CAMERA);
        localVideoTrack = LocalVideoTrack.create(this,
                true,
                cameraCapturerCompat.getVideoCapturer());
        participant4.setMirror(true);
        localVideoTrack.addRenderer(participant4);
        localVideoView = participant4;
    }

    /**
     * Needs accessToken from the token request. Audio is switched to call mode first, then the
     * room is joined with whichever local tracks exist, and events arrive through roomListener.
     */
    private void connectToRoom() {
        try {
            configureAudio(true);
            ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions
                    .Builder(accessToken)
                    .roomName(roomName);

            // A track is null when permission is not yet granted or onPause released it, and such
            // a track is left out rather than passed as null.
            if (localAudioTrack != null) {
                connectOptionsBuilder
                        .audioTracks(Collections.singletonList(localAudioTrack));
            }

            if (localVideoTrack != null) {
                connectOptionsBuilder.videoTracks(Collections.singletonList(localVideoTrack));
            }
            // Video.connect returns at once, and success or failure is reported to the listener
            // later.
            room = Video.connect(this, connectOptionsBuilder.build(), roomListener());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void configureAudio(boolean enable) {
        // enable=true saves the current mode and mute state, takes transient audio focus, sets
        // communication mode and unmutes the mic. enable=false puts the saved values back, so a
        // disable before any enable restores the field defaults.
        try {
            if (enable) {
                previousAudioMode = audioManager.getMode();
                // Request audio focus before making any device switch.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                /*
                 * Use MODE_IN_COMMUNICATION as the audio mode for the call.
                 */
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                /*
                 * Always disable microphone mute during the call.
                 */
                previousMicrophoneMute = audioManager.isMicrophoneMute();
                audioManager.setMicrophoneMute(false);
                // With a wired headset, audio stays in the headset; otherwise it goes to the
                // loudspeaker. mReceiver repeats this choice when the headset is plugged or
                // unplugged during the call.
                if (audioManager.isWiredHeadsetOn()) {
                    audioManager.setSpeakerphoneOn(false);


                } else {
                    audioManager.setSpeakerphoneOn(true);

                }
            } else {
                // Restores the values captured by the last enable call, so calling enable twice
                // would save the call's own mode as the previous mode.
                audioManager.setMode(previousAudioMode);
                audioManager.abandonAudioFocus(null);
                audioManager.setMicrophoneMute(previousMicrophoneMute);
            }
        } catch (Throwable e) {
            e.printStackTrace();

        }
    }

    /**
     * Builds the room event handler. Each callback is wrapped in try/catch, so an error in view
     * updates does not propagate into the SDK.
     */
    private Room.Listener roomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                try {
                    // Marking the call connected lets taps re-show the options bar, and the bar is
                    // shown now.
                    connected = true;
                    lnrCallOptions.setVisibility(View.VISIBLE);
                    // Only the side that started a group call sends invitations, naming the room
                    // so others can join it.
                    if (IN_SELECTED != null) {
                        chatManager.sendConferenceInvitation(IN_SELECTED, IN_CONTACTS, getRoomName(), "V");
                    }


                    localParticipant = room.getLocalParticipant();
                    // People already in the room are added here, and those who join later are
                    // added through onParticipantConnected.
                    for (Participant participant : room.getParticipants()) {
                        addParticipant(participant);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                connected = true;

                lnrCallOptions.setVisibility(View.VISIBLE);
                try {
                    configureAudio(false);
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                try {
                    localParticipant = null;
                    if (!disconnectedFromOnDestroy) {
                        configureAudio(false);
                    }
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }

            }

            @Override
            public void onParticipantConnected(Room room, Participant participant) {
                try {
                    addParticipant(participant);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onParticipantDisconnected(Room room, Participant participant) {
                try {
                    removeParticipant(participant);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Identity is normalized as in the other callbacks: digits kept and "+" added,
                // which setParticipantDisconnected strips again, so "+1-222" ends up as key
                // "1222".
                String identity = participant.getIdentity().replaceAll("[^0-9]", "");
                setParticipantDisconnected("+" + identity);
            }

            @Override
            public void onRecordingStarted(Room room) {
                /*
                 * Indicates when media shared to a Room is being recorded.
                 */
                Log.d(TAG, "onRecordingStarted");
            }

            @Override
            public void onRecordingStopped(Room room) {
                /*
                 * Indicates when media shared to a Room is no longer being recorded.
                 */
                Log.d(TAG, "onRecordingStopped");
            }
        };
    }

    /**
     * Per-participant handler, attached in addParticipant. Audio events are ignored because remote
     * audio plays without any view, and video events update that person's tile.
     */
    private Participant.Listener participantListener() {
        return new Participant.Listener() {
            @Override
            public void onAudioTrackAdded(Participant participant, AudioTrack audioTrack) {

            }

            @Override
            public void onAudioTrackRemoved(Participant participant, AudioTrack audioTrack) {

            }

            @Override
            public void onAudioTrackEnabled(Participant participant, AudioTrack audioTrack) {

            }

            @Override
            public void onAudioTrackDisabled(Participant participant, AudioTrack audioTrack) {

            }

            // A published video track is drawn into the person's slot, and the track is stored for
            // full screen.
            @Override
            public void onVideoTrackAdded(Participant participant, VideoTrack videoTrack) {

                try {
                    String identity = participant.getIdentity().replaceAll("[^0-9]", "");
                    String finalIdentity = "+" + identity;
                    addParticipantVideo(finalIdentity, videoTrack);
                } catch (Throwable e) {
                    e.printStackTrace();
                }


            }

            // Removing the renderer also shows the slot's info overlay again, through
            // findVideoView with isAdd false.
            @Override
            public void onVideoTrackRemoved(Participant participant, VideoTrack videoTrack) {

                try {
                    String identity = participant.getIdentity().replaceAll("[^0-9]", "");
                    String finalIdentity = "+" + identity;
                    removeParticipantVideo(finalIdentity, videoTrack);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }

            // Hides the paused overlay on the tile, and also the full-screen status when this
            // person is full screen.
            @Override
            public void onVideoTrackEnabled(Participant participant, VideoTrack videoTrack) {
                String identity = participant.getIdentity().replaceAll("[^0-9]", "");
                String finalIdentity = "+" + identity;
                setParticipantPreviewEnabled(finalIdentity);
            }

            // Shows Video preview paused on the tile, and the full-screen status label when this
            // person is full screen.
            @Override
            public void onVideoTrackDisabled(Participant participant, VideoTrack videoTrack) {
                String identity = participant.getIdentity().replaceAll("[^0-9]", "");
                String finalIdentity = "+" + identity;
                setParticipantPreviewDisabled(finalIdentity);

            }
        };
    }

    /**
     * Stops the ringback once anyone is present, draws the person's first video track if they
     * already publish one, and attaches participantListener for later track changes.
     */
    private void addParticipant(Participant participant) {
        try {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A person who has not published video yet gets a tile later, through
            // onVideoTrackAdded.
            if (participant.getVideoTracks().size() > 0) {
                String identity = participant.getIdentity().replaceAll("[^0-9]", "");
                identity = "+" + identity;
                addParticipantVideo(identity, participant.getVideoTracks().get(0));
            }
            participant.setListener(participantListener());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the network status. On a false status the call is marked connected, which lets
     * taps show the options bar.
     */
    @Override
    public void onNetworkChange(boolean status) {
        if (!status) {
            connected = true;
        }
    }

    /**
     * Draws the track into the slot found for this identity and stores it under the identity
     * without "+", the key format makeFullScreen and exitFullScreen use.
     */
    private void addParticipantVideo(String identity, VideoTrack videoTrack) {
        try {
            videoTrack.addRenderer(findVideoView(identity, true));
            videotracks.put(identity.replace("+", ""), videoTrack);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes a digits-only identity, which findVideoView accepts like the "+" form. With no video
     * tracks, get(0) throws and the exception is caught.
     */
    private void removeParticipant(Participant participant) {
        try {
            removeParticipantVideo(participant.getIdentity().replaceAll("[^0-9]", ""), participant.getVideoTracks().get(0));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * With isAdd false, findVideoView also brings back the slot's info overlay.
     */
    private void removeParticipantVideo(String identity, VideoTrack videoTrack) {
        try {
            videoTrack.removeRenderer(findVideoView(identity, false));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a token for this user and room. A reply holding "token" stores it, sends the push
     * for outgoing calls and calls back; an error or a reply without a token shows Token Error and
     * finishes the activity.
     */
    private void retrieveAccessTokenFromServer(final FutureCallback<JSONObject> callBack) {
        try {
            // Makes sure roomName is set before it goes into the URL, so a new call gets a random
            // room rather than the text "null".
            getRoomName();
            // Builds DOMAIN_NAME + "videoToken?identity=…&roomName=…", with Uri.Builder encoding
            // both values.
            String URL = Uri.parse(REF_SMART_APPLICATION.DOMAIN_NAME + "videoToken").buildUpon()
                    .appendQueryParameter("identity", String.valueOf(chatManager.getIdentity()))
                    .appendQueryParameter("roomName", String.valueOf(roomName))
                    .build().toString();
            Ion.with(this).load(URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    try {
                        if (e == null && result.has("token")) {
                            // IN_CONTACTS is null only when no contact extra arrived. Otherwise
                            // the other side is notified before joining, so they get the same
                            // roomName.
                            if (IN_CONTACTS != null) {
                                sendPushNotificationToRecipient();
                            }
                            // Stored before the callback runs, because connectToRoom reads
                            // accessToken.
                            accessToken = result.get("token").getAsString();
                            callBack.onCompleted(null, null);
                        } else {
                            Toast.makeText(O2VideoConferenceActivity.this, "Token Error", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the room from the intent, or creates one and keeps it in roomName. Later calls, such
     * as the invitation in onConnected, therefore get the same name.
     */
    private String getRoomName() {
        try {
            if (roomName != null && roomName.length() > 0) {
                return roomName;
            }

            // Ten characters drawn with SecureRandom from 36 symbols, giving 36^10, about 3.7e15,
            // possible names, for example "k3v9a0zq1m".
            char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
            StringBuilder sb = new StringBuilder();
            Random random = new SecureRandom();
            for (int i = 0; i < 10; i++) {
                char c = chars[random.nextInt(chars.length)];
                sb.append(c);
            }
            roomName = sb.toString();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return roomName;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, which Android delivers when the request is cancelled, starts
            // as false and counts as a denial.
            boolean cameraAndMicPermissionGranted = grantResults.length > 0;

            for (int grantResult : grantResults) {
                cameraAndMicPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }

            if (cameraAndMicPermissionGranted) {
                createAudioAndVideoTracks();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (relFullScreen.getVisibility() == View.VISIBLE) {
            exitFullScreen();
        }
    }

    /**
     * Each call posts another hide 7 s out, and earlier pending posts are not removed.
     */
    private void hideCallOption() {
        handler.postDelayed(callOptionHide, 7000);
    }

    /**
     * Looks up the slot for the identity, with "+" stripped, and returns its VideoView. isAdd true
     * shows the video and hides the info overlay, and false shows the overlay again. An identity
     * with no slot makes the Integer unboxing throw, which is caught, and null is returned.
     */
    private VideoView findVideoView(String ident, boolean isAdd) {
        ident = ident.replace("+", "");
        try {
            if (connectedParticipants.get(ident) == 1) {
                if (isAdd) {
                    participant1.setVisibility(View.VISIBLE);
                    lnrCallInfo1.setVisibility(View.GONE);
                } else {

                    lnrCallInfo1.setVisibility(View.VISIBLE);
                }
                return participant1;
            } else if (connectedParticipants.get(ident) == 2) {
                if (isAdd) {
                    participant2.setVisibility(View.VISIBLE);
                    lnrCallInfo2.setVisibility(View.GONE);
                } else {

                    lnrCallInfo2.setVisibility(View.VISIBLE);
                }
                return participant2;
            } else if (connectedParticipants.get(ident) == 3) {
                if (isAdd) {
                    participant3.setVisibility(View.VISIBLE);
                    lnrCallInfo3.setVisibility(View.GONE);
                } else {
                    lnrCallInfo3.setVisibility(View.VISIBLE);
                }
                return participant3;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows the slot's overlay with Disconnected, and leaves full screen first if that person was
     * showing.
     */
    private void setParticipantDisconnected(String ident) {
        ident = ident.replace("+", "");
        try {
            if (relFullScreen.getVisibility() == View.VISIBLE && ident.equals(currentFullScreenIdentity)) {
                exitFullScreen();
            }

            if (connectedParticipants.get(ident) == 1) {
                lnrCallInfo1.setVisibility(View.VISIBLE);
                txtStatus1.setText("Disconnected");
            } else if (connectedParticipants.get(ident) == 2) {
                lnrCallInfo2.setVisibility(View.VISIBLE);
                txtStatus2.setText("Disconnected");
            } else if (connectedParticipants.get(ident) == 3) {
                lnrCallInfo3.setVisibility(View.VISIBLE);
                txtStatus3.setText("Disconnected");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the slot's overlay with Video preview paused. In full screen the status label is shown
     * only when this person is the one being viewed.
     */
    private void setParticipantPreviewDisabled(String ident) {
        ident = ident.replace("+", "");
        try {
            if (relFullScreen.getVisibility() == View.VISIBLE && ident.equals(currentFullScreenIdentity)) {
                txtPreviewStatusFull.setVisibility(View.VISIBLE);
            }

            if (connectedParticipants.get(ident) == 1) {
                lnrCallInfo1.setVisibility(View.VISIBLE);
                txtStatus1.setText("Video preview paused");
            } else if (connectedParticipants.get(ident) == 2) {
                lnrCallInfo2.setVisibility(View.VISIBLE);
                txtStatus2.setText("Video preview paused");
            } else if (connectedParticipants.get(ident) == 3) {
                lnrCallInfo3.setVisibility(View.VISIBLE);
                txtStatus3.setText("Video preview paused");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the slot's overlay so the live video shows. The status text is kept for the next time
     * the overlay appears.
     */
    private void setParticipantPreviewEnabled(String ident) {

        ident = ident.replace("+", "");
        try {
            if (relFullScreen.getVisibility() == View.VISIBLE && ident.equals(currentFullScreenIdentity)) {
                txtPreviewStatusFull.setVisibility(View.GONE);
            }

            if (connectedParticipants.get(ident) == 1) {
                lnrCallInfo1.setVisibility(View.GONE);
            } else if (connectedParticipants.get(ident) == 2) {
                lnrCallInfo2.setVisibility(View.GONE);
            } else if (connectedParticipants.get(ident) == 3) {
                lnrCallInfo3.setVisibility(View.GONE);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the contact list for this call, hides tiles that are not needed and gives each other
     * contact a slot number, tag, name, Not Connected status and avatar.
     */
    private void setUpViews() {
        try {
            String IN_CONTACTS_ARRAY[];
            // The list comes from IN_INCOMING, from IN_CONTACTS when the user started a group
            // call, or otherwise from the contacts field inside the stored message's attribute
            // JSON under "msg".
            if (IN_INCOMING != null && IN_INCOMING.length() > 0) {
                IN_CONTACTS_ARRAY = IN_INCOMING.split(",");
            } else {
                if (IN_SELECTED != null) {
                    IN_CONTACTS_ARRAY = IN_CONTACTS.split(",");
                } else {
                    IN_CONTACTS_ARRAY = new JSONObject(IN_ROW.getAsString("attribute")).getJSONObject("msg").getString("contacts").split(",");
                }
            }
            // The list includes the user, so 2 entries means one remote person and only tile 1
            // stays, and 3 entries hide tile 3 only.
            if (IN_CONTACTS_ARRAY.length == 2) {
                relParticipant2.setVisibility(View.GONE);
                relParticipant3.setVisibility(View.GONE);
            } else if (IN_CONTACTS_ARRAY.length == 3) {
                relParticipant3.setVisibility(View.GONE);
            }
            for (int i = 0; i < IN_CONTACTS_ARRAY.length; i++) {
                // Matching is by the raw string, so the own identity is skipped only when it is
                // written exactly as chatManager reports it.
                if (IN_CONTACTS_ARRAY[i].equals(chatManager.getIdentity())) {
                    continue;
                }

                // Slot number is size()+1, so for the list "+111,+222,+333" with own identity
                // "+111", key "222" gets 1 and "333" gets 2. A repeated entry overwrites its own
                // key with size()+1.
                connectedParticipants.put(IN_CONTACTS_ARRAY[i].replaceAll("[^0-9]", ""), connectedParticipants.size() + 1);
                if (connectedParticipants.get(IN_CONTACTS_ARRAY[i].replaceAll("[^0-9]", "")) == 1) {
                    relParticipant1.setTag(IN_CONTACTS_ARRAY[i]);
                    String name = chatManager.getUserNameFromChannel(IN_CONTACTS_ARRAY[i]);
                    final String imgUrl = chatManager.getUserImageFromChannel(IN_CONTACTS_ARRAY[i]);
                    txtName1.setText(name);
                    txtStatus1.setText("Not Connected");
                    // The avatar is set 500 ms later on a new Handler for the current thread. A
                    // missing or blank URL falls back to the default profile picture.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (imgUrl != null && imgUrl.trim().length() > 0) {
                                // AQuery loads the image with memory and file caching, scaled to
                                // the device width.
                                aQuery.id(imgProfilePic1).image(imgUrl, true, true, getDeviceWidth(), 0);
                            } else {
                                imgProfilePic1.setImageResource(R.drawable.o2_profile_pic);
                            }
                        }
                    }, 500);
                } else if (connectedParticipants.get(IN_CONTACTS_ARRAY[i].replaceAll("[^0-9]", "")) == 2) {
                    relParticipant2.setTag(IN_CONTACTS_ARRAY[i]);
                    String name = chatManager.getUserNameFromChannel(IN_CONTACTS_ARRAY[i]);
                    final String imgUrl = chatManager.getUserImageFromChannel(IN_CONTACTS_ARRAY[i]);
                    txtName2.setText(name);
                    txtStatus2.setText("Not Connected");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (imgUrl != null && imgUrl.trim().length() > 0) {

                                aQuery.id(imgProfilePic2).image(imgUrl, true, true, getDeviceWidth(), 0);
                            } else {
                                imgProfilePic2.setImageResource(R.drawable.o2_profile_pic);
                            }
                        }
                    }, 500);


                } else if (connectedParticipants.get(IN_CONTACTS_ARRAY[i].replaceAll("[^0-9]", "")) == 3) {
                    relParticipant3.setTag(IN_CONTACTS_ARRAY[i]);
                    String name = chatManager.getUserNameFromChannel(IN_CONTACTS_ARRAY[i]);
                    final String imgUrl = chatManager.getUserImageFromChannel(IN_CONTACTS_ARRAY[i]);
                    txtName3.setText(name);
                    txtStatus3.setText("Not Connected");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (imgUrl != null && imgUrl.trim().length() > 0) {

                                aQuery.id(imgProfilePic3).image(imgUrl, true, true, getDeviceWidth(), 0);
                            } else {
                                imgProfilePic3.setImageResource(R.drawable.o2_profile_pic);
                            }
                        }
                    }, 500);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows one remote person full screen. The local preview moves from participant4 to the
     * mirrored thumbnail, the person's stored track is drawn into videoFull, and the grid tiles
     * are hidden.
     */
    private void makeFullScreen(String identity) {
        // The tile tag is the raw contact string, reduced to digits here so it matches the
        // videotracks keys, and kept for exitFullScreen.
        identity = identity.replaceAll("[^0-9]", "");
        try {
            currentFullScreenIdentity = identity;
            txtPreviewStatusFull.setVisibility(View.GONE);
            lnrParticipants.setVisibility(View.GONE);
            relFullScreen.setVisibility(View.VISIBLE);
            thumbnail_video_view.setVisibility(View.VISIBLE);
            localVideoTrack.removeRenderer(participant4);
            thumbnail_video_view.setMirror(true);
            localVideoTrack.addRenderer(thumbnail_video_view);
            // The track is in videotracks only after addParticipantVideo ran for this identity.
            VideoTrack videoTrack = videotracks.get(identity);
            videoTrack.addRenderer(videoFull);
            localVideoView = thumbnail_video_view;
            participant1.setVisibility(View.GONE);
            participant2.setVisibility(View.GONE);
            participant3.setVisibility(View.GONE);
            participant4.setVisibility(View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes makeFullScreen: the local track returns to participant4, the remote track stops
     * drawing into videoFull, and the four tiles are shown again.
     */
    private void exitFullScreen() {
        try {
            lnrParticipants.setVisibility(View.VISIBLE);
            relFullScreen.setVisibility(View.GONE);

            localVideoTrack.removeRenderer(thumbnail_video_view);
            participant4.setMirror(true);
            localVideoTrack.addRenderer(participant4);
            // Uses the identity saved on entry, so it runs before currentFullScreenIdentity is
            // cleared below.
            VideoTrack videoTrack = videotracks.get(currentFullScreenIdentity.replace("+", ""));
            videoTrack.removeRenderer(videoFull);
            localVideoView = participant4;
            thumbnail_video_view.setVisibility(View.GONE);
            currentFullScreenIdentity = "";
            participant1.setVisibility(View.VISIBLE);
            participant2.setVisibility(View.VISIBLE);
            participant3.setVisibility(View.VISIBLE);
            participant4.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a pushNotificationConference task naming the caller, the original contact list, call
     * type cvideo and the room. Only a non-200 status is reported to the user, as Not Reachable.
     */
    private void sendPushNotificationToRecipient() {
        HashMap<REQUEST_METHOD_PARAMS, Object> param = new HashMap<>();
        param.put(REQUEST_METHOD_PARAMS.CONTEXT, this);
        param.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        param.put(REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        param.put(REQUEST_METHOD_PARAMS.URL, REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("task", "pushNotificationConference");
            JSONObject taskData = new JSONObject();
            try {
                // Caller identity is built as the saved country code and mobile number joined by
                // "-", each defaulting to an empty string when not stored.
                taskData.put("fromIdentity", REF_SMART_APPLICATION.readSharedPreferences().getString("countryCode", "") + "-" + REF_SMART_APPLICATION.readSharedPreferences().getString("mobileno", ""));
                taskData.put("toIdentity", PUSH_CONTACTS);
                taskData.put("callType", "cvideo");
                taskData.put("roomName", roomName);
            } catch (Throwable e) {

            }

            params.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.put(REQUEST_METHOD_PARAMS.PARAMS, params);
        param.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject responseObject, boolean fromCache, int statusCode) {

                SmartUtils.hideLoadingDialog();

                if (statusCode != 200) {
                    SmartUtils.showSnackBar(O2VideoConferenceActivity.this, "Not Reachable", Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onResponseError() {
            }
        });
        // Sent through the shared SmartWebManager queue, and the result comes back in the listener
        // above.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(param, null, "", true);
    }

    SensorManager sensorManager;
    Sensor sensor;

    /**
     * Reacts to Bluetooth links and headset plugging. The handling runs 500 ms after the
     * broadcast, on a Handler for the thread that delivered it.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A new Bluetooth link takes call audio onto SCO and shows both toggles as
                    // active. A dropped link only hides the toggles.
                    if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                        audioManager.setSpeakerphoneOn(false);
                        imgBluetooth.setVisibility(View.VISIBLE);
                        imgBluetooth1.setVisibility(View.VISIBLE);
                        imgBluetooth.setImageResource(R.drawable.bluetooth);
                        imgBluetooth1.setImageResource(R.drawable.bluetooth);
                    } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                        imgBluetooth.setVisibility(View.GONE);
                        imgBluetooth1.setVisibility(View.GONE);
                    } else {
                        // ACTION_ACL_DISCONNECT_REQUESTED also reaches this branch but matches
                        // nothing, so it changes nothing. A headset plug event re-applies the
                        // headset or speaker choice from configureAudio.
                        if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
                            if (audioManager.isWiredHeadsetOn()) {
                                audioManager.setSpeakerphoneOn(false);
                            } else {
                                audioManager.setSpeakerphoneOn(true);
                            }
                        }
                    }
                }
            }, 500);

        }
    };
}
