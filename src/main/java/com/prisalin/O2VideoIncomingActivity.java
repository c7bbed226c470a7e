/*
 * Runs the answering side of a one-to-one video call. It rings, lets the user accept or reject,
 * then joins the video room and moves camera feeds between a full-screen view and a draggable
 * thumbnail. Setup in initComponents reads the call details from the launching intent, starts
 * ringing and arms a one-minute give-up timer. It also creates the camera and microphone tracks
 * once permission is held, and fetches a fresh access token. Joining the room needs both the
 * accept tap and a non-empty token, so whichever of the two comes last calls connectToRoom. Room
 * and participant listeners swap the local feed into the thumbnail when remote video appears, and
 * the screen closes when the remote side leaves. Audio mode, microphone mute and volume stream are
 * saved before the call and restored at the end, and tracks are released in onPause and onDestroy.
 */
package com.prisalin;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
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
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.prisalin.chat.ChatManager;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.skyfishjy.library.RippleBackground;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.twilio.video.AudioTrack;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalParticipant;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Participant;
import com.twilio.video.Room;
import com.twilio.video.RoomState;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoRenderer;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;

import java.util.Collections;
import java.util.Iterator;

/**
 * prepareViews and setActionListeners use views that initComponents looks up, so initComponents
 * has to run before both.
 */
public class O2VideoIncomingActivity extends O2CoreMaster {
    private static final String TAG = "O2VideoOutgoingActivity";

    /**
     * Call details taken from the intent extras of the same names. IN_ACCESSTOKEN may start empty
     * and is replaced by the token fetched in retrieveAccessTokenFromServer.
     */
    String IN_ACCESSTOKEN, IN_ROOMNAME, IN_FROM, IN_TOIDENTITY ,IN_CHANNELNAME;

    /**
     * Matched in onRequestPermissionsResult to recognise the combined camera and microphone
     * request.
     */
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;

    private ChatManager chatManager;


    private VideoView primaryVideoView;
    private VideoView thumbnailVideoView;


    /*
     * A Room represents communication between the client and one or more participants.
     */
    private Room room;
    /**
     * Set in onConnected and cleared in onDisconnected. While it is non-null, onResume and onPause
     * add or remove the local video track from what the room receives.
     */
    private LocalParticipant localParticipant;

    /*
     * A VideoView receives frames from a local or remote video track and renders them
     * to an associated view.
     */
    private VideoRenderer localVideoView;

    /**
     * Set by onDestroy right after it disconnects and restores audio itself, so onDisconnected
     * skips a second restore and the view moves.
     */
    private boolean disconnectedFromOnDestroy;
    /**
     * Becomes true on the accept tap. It stops callWait from closing the screen and lets a token
     * that arrives late trigger the room connection.
     */
    private boolean isCallAccepted = false;

    private LocalAudioTrack localAudioTrack;

    private LocalVideoTrack localVideoTrack;

    /**
     * Created with the front camera in createAudioAndVideoTracks. Its capturer feeds every local
     * video track, and its camera source decides whether the local view is mirrored.
     */
    private CameraCapturerCompat cameraCapturerCompat;

    private AudioManager audioManager;
    /**
     * Identity of the one remote participant being shown, recorded by addParticipant;
     * removeParticipant ignores anyone else.
     */
    private String participantIdentity;

    // Values used in order to set the AudioManager to the initial state once the call ends
    private int previousAudioMode;
    /**
     * Saved by configureAudio(true) and put back by configureAudio(false). If the restore runs
     * without a prior save, these hold their defaults, 0 and false.
     */
    private boolean previousMicrophoneMute;
    /**
     * Volume stream in use before the call, restored in onDestroy after the volume keys were
     * pointed at the voice call stream.
     */
    private int previousVoiceControl;

    private ImageView imgAccept,imgReject,imgBack,imgVideoOnOff , imgSwitchCamera, imgCallCut, imgAudioOnOff, imgBluetooth;

    private SmartTextView txtName, txtVideoPreviewStopped, txtEncryptedCall;
    private RoundedImageView imgProfilePic;

    private LinearLayout lnrCallOptions;

    private RelativeLayout lnrPreview, relCallPicker, relOnCall;

    private AQuery aQuery;

    MediaPlayer player;
    private Vibrator vib;
    Sensor sensor;
    SensorManager sensorManager;
    private RippleBackground rplAnim;

    /**
     * True once the room connects; a tap on the primary video brings the controls back only while
     * this is set.
     */
    private boolean connected=false;


    /**
     * Reacts to the Bluetooth link and wired headset broadcasts registered in initComponents. It
     * moves call audio between Bluetooth SCO, earpiece and speaker, and shows the Bluetooth button
     * when a device links.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {

            // A receiver registered without a handler runs on the main thread, so this Handler
            // posts back there and the routing changes are made 500 ms after the broadcast.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {

                        // SCO is started and turned on so call audio goes to the Bluetooth device,
                        // and the speaker is switched off so it does not take the audio.
                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                        audioManager.setSpeakerphoneOn(false);
                        imgBluetooth.setVisibility(View.VISIBLE);
                        imgBluetooth.setImageResource(R.drawable.bluetooth);

                    } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

                        imgBluetooth.setVisibility(View.GONE);

                    } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

                        // With a wired headset in, audio goes to the headset and the speaker is
                        // off. Once it is unplugged, audio goes back to the speaker.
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

    /**
     * Drag state for the preview. dX and dY are the offsets between the view's position and the
     * finger's raw screen position at touch-down, and lastAction tells a tap from a drag on
     * release.
     */
    float dX;
    float dY;
    int lastAction;

    @Override
    public void preOnCreate() {
        super.preOnCreate();

        // These flags ensure that the activity can be launched when the screen is locked.
        Window window = getWindow();
        // FLAG_KEEP_SCREEN_ON also stops the display from timing out for as long as this screen is
        // shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public int getLayoutID() {
        return R.layout.o2_video_incoming;
    }

    /**
     * Left empty so the system back key does nothing. The screen closes only through the reject,
     * back or hang-up buttons, the timeout, permission denial or the room ending the call.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolBar, ActionBarDrawerToggle drawerToggle) {

    }

    @Override
    public void initComponents() {


        lnrCallOptions = (LinearLayout) findViewById(R.id.lnrCallOptions);

        // Call controls stay hidden until the room connects or the connection fails.
        lnrCallOptions.setVisibility(View.GONE);

        rplAnim = (RippleBackground)findViewById(R.id.rplAnim);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);

        // onReceive runs on the main thread after this method returns, so audioManager and
        // imgBluetooth are set before any broadcast is handled; onDestroy unregisters the
        // receiver.
        registerReceiver(mReceiver, filter);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        try {
            // The proximity sensor is looked up in its own try, so a failure here does not stop
            // the rest of setup.
            sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        imgBluetooth = (ImageView)findViewById(R.id.imgBluetooth);
        // If a Bluetooth audio device is already active when the screen opens, call audio is
        // routed to it over SCO from the start and the Bluetooth button is shown.
        if(audioManager.isBluetoothA2dpOn()){

            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            imgBluetooth.setVisibility(View.VISIBLE);
        }




        try
        {
            // The ringtone player is built from an android.resource URI that names the raw
            // resource by its numeric id.
            player = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + R.raw.o2_video_ringtone));

            vib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

            // Give up on the incoming call if it is not accepted within a minute
            handler.postDelayed(callWait, 60000);


            // IN_FROM gives the caller details shown in prepareViews and IN_CHANNELNAME is passed
            // when declining. IN_TOIDENTITY and IN_ROOMNAME build the token request, and
            // IN_ROOMNAME also names the room to join.
            IN_CHANNELNAME = getIntent().getStringExtra("IN_CHANNELNAME");
            IN_ROOMNAME = getIntent().getStringExtra("IN_ROOMNAME");
            IN_FROM = getIntent().getStringExtra("IN_FROM");
            IN_ACCESSTOKEN = getIntent().getStringExtra("IN_ACCESSTOKEN");
            IN_TOIDENTITY = getIntent().getStringExtra("IN_TOIDENTITY");

            txtEncryptedCall = (SmartTextView)findViewById(R.id.txtEncryptedCall);

            handler.postDelayed(visibleEncryptedCall, 2000);

            txtVideoPreviewStopped = (SmartTextView)findViewById(R.id.txtVideoPreviewStopped);
            imgSwitchCamera = (ImageView)findViewById(R.id.imgSwitchCamera);
            relCallPicker = (RelativeLayout) findViewById(R.id.relCallPicker);
            lnrPreview = (RelativeLayout) findViewById(R.id.lnrPreview);
            relOnCall = (RelativeLayout) findViewById(R.id.relOnCall);
            imgAccept = (ImageView) findViewById(R.id.imgAccept);
            imgProfilePic = (RoundedImageView) findViewById(R.id.imgProfilePic);
            txtName = (SmartTextView) findViewById(R.id.txtName);
            imgReject = (ImageView) findViewById(R.id.imgReject);
            primaryVideoView = (VideoView) findViewById(R.id.primary_video_view);
            imgProfilePic = (RoundedImageView) findViewById(R.id.imgProfilePic);
            txtName = (SmartTextView) findViewById(R.id.txtName);
            thumbnailVideoView = (VideoView)findViewById(R.id.thumbnail_video_view);
            imgBack = (ImageView)findViewById(R.id.imgBack);
            imgVideoOnOff = (ImageView)findViewById(R.id.imgVideoOnOff);
            imgCallCut = (ImageView)findViewById(R.id.imgCallCut);
            imgAudioOnOff = (ImageView)findViewById(R.id.imgAudioOnOff);

            aQuery = new AQuery(this);

            // Shared ChatManager instance, used for the caller's details and for sending the
            // decline.
            chatManager = ChatManager.getInstance();






            // Remember the current volume stream and point the volume keys at the voice call
            // stream; onDestroy puts the old one back.
            previousVoiceControl = O2VideoIncomingActivity.this.getVolumeControlStream();
            O2VideoIncomingActivity.this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);



            // Silent mode does nothing, vibrate mode only vibrates, and normal mode vibrates and
            // plays the ringtone. The pattern waits 0 ms, vibrates 100, pauses 200, vibrates 300,
            // pauses 400, then repeat index 0 loops it until vib.cancel() runs on accept or in
            // onDestroy.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    Log.i("MyApp","Silent mode");
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    vib.vibrate(new long[]{0, 100, 200, 300, 400}, 0);
                    Log.i("MyApp","Vibrate mode");
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    vib.vibrate(new long[]{0, 100, 200, 300, 400}, 0);
                    player.start();
                    Log.i("MyApp","Normal mode");
                    break;
            }

            // Without both permissions, the tracks are created later in
            // onRequestPermissionsResult. The token is fetched either way, so it may arrive before
            // the tracks exist.
            if (!checkPermissionForCameraAndMicrophone()) {
                requestPermissionForCameraAndMicrophone();
            } else {
                createAudioAndVideoTracks();
            }
            retrieveAccessTokenFromServer();

        }catch (Throwable e)
        {
            e.printStackTrace();
        }





    }

    @Override
    public void prepareViews() {

        // The ripple runs while ringing and is stopped by the accept and reject buttons.
        rplAnim.startRippleAnimation();

        try
        {
            // An empty or blank image string falls back to the bundled profile picture. Otherwise
            // AQuery loads the URL with memory and file caching on, at a target width equal to the
            // device width.
            String provider = chatManager.getUserNameFromChannel(IN_FROM);
            String providerImg = chatManager.getUserImageFromChannel(IN_FROM);

            txtName.setText(provider);

            if (providerImg == null || providerImg.trim().length()<=0)
                imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
            else
                aQuery.id(imgProfilePic).image(providerImg,true,true,getDeviceWidth(),0);

            startAnimation();
        }catch (Throwable e)
        {
            // Any failure while filling in the caller closes the screen. When no home screen
            // instance is recorded, one is started first with no transition animation.
            e.printStackTrace();
            if (O2HomeActivity.instance == null) {
                Intent intent = new Intent(O2VideoIncomingActivity.this, O2HomeActivity.class);
                startActivity(intent);
                overridePendingTransition(0,0);
            }
            finish();
        }
    }

    @Override
    public void setActionListeners() {

        // Lets the local preview be dragged around the screen
        lnrPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getActionMasked()) {


                    // Record the offset between the view's position and the finger. For example, a
                    // view at x=100 touched at raw x=250 gives dX=-150.
                    case MotionEvent.ACTION_DOWN:

                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        lastAction = MotionEvent.ACTION_DOWN;
                        break;

                    // The offset is kept while moving: with dX=-150, a finger at raw x=300 puts
                    // the view at x=150, so the view follows the finger without jumping.
                    case MotionEvent.ACTION_MOVE:

                        view.setY(event.getRawY() + dY);
                        view.setX(event.getRawX() + dX);
                        lastAction = MotionEvent.ACTION_MOVE;
                        break;

                    // A release straight after touch-down counts as a tap and is consumed by
                    // breaking out to return true. A release that ends a drag returns false.
                    case MotionEvent.ACTION_UP:

                        if(lastAction == MotionEvent.ACTION_DOWN) {
                            break;
                        }
                        return false;

                    // Other gestures are not consumed.
                    default:
                        return false;
                }

                return true;
            }
        });

        // Toggles Bluetooth call audio based on whether SCO is currently on. The speaker stays off
        // either way, so turning SCO off leaves audio on the earpiece, and the icon shows the new
        // state.
        imgBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(audioManager.isBluetoothScoOn()){

                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setSpeakerphoneOn(false);
                    imgBluetooth.setImageResource(R.drawable.bluetooth_disable);

                }else{

                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    audioManager.setSpeakerphoneOn(false);
                    imgBluetooth.setImageResource(R.drawable.bluetooth);

                }


            }
        });

        imgAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Accepting stops the ripple, swaps the picker for the in-call layout and
                // schedules the controls to hide seven seconds later.
                rplAnim.stopRippleAnimation();

                try
                {
                    hideCallOption();

                    relCallPicker.setVisibility(View.GONE);
                    relOnCall.setVisibility(View.VISIBLE);

                    // Ringtone and vibration are stopped in their own try, so a failure there
                    // still lets the call connect.
                    try {
                        if (player != null && player.isPlaying()) {
                            player.stop();
                        }
                        if (vib != null && vib.hasVibrator()) {
                            vib.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // This also disarms callWait, which would otherwise close the screen at the
                    // one-minute mark.
                    isCallAccepted = true;

                    // Connect right away if the token is already known; otherwise the token callback connects
                    if(IN_ACCESSTOKEN != null && IN_ACCESSTOKEN.length()>0){
                        connectToRoom();
                    }


                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        });

        imgReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rplAnim.stopRippleAnimation();

                // The decline is sent first, with the channel from the intent and the literal "V",
                // before any local teardown.
                chatManager.declineCall(IN_CHANNELNAME, "V");



                try
                {
                    // A room exists only after accept starts a connection, so it is disconnected
                    // only if it is set.
                    if(room != null) {
                        room.disconnect();

                    }
                    if (O2HomeActivity.instance == null) {
                        Intent intent = new Intent(O2VideoIncomingActivity.this, O2HomeActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                    }
                    finish();
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try
                {
                    // Back leaves the call like hang-up but without calling playCallHangupTone;
                    // onDestroy's cleanup still runs after finish().
                    if(room != null) {
                        room.disconnect();
                    }
                    if (O2HomeActivity.instance == null) {
                        Intent intent = new Intent(O2VideoIncomingActivity.this, O2HomeActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                    }
                    finish();
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        });


        imgCallCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    if(room != null) {
                        room.disconnect();
                    }
                    if (O2HomeActivity.instance == null) {
                        Intent intent = new Intent(O2VideoIncomingActivity.this, O2HomeActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                    }
                    // playCallHangupTone runs before finish(), ahead of the cleanup in onDestroy.
                    playCallHangupTone();
                    finish();
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        });



        imgAudioOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Flips the microphone track's enabled state; the track stays in the room and
                    // only its enabled flag changes, with the icon showing mic or mute to match.
                    if (localAudioTrack != null) {
                        boolean enable = !localAudioTrack.isEnabled();
                        localAudioTrack.enable(enable);
                        int icon = enable ?
                                R.drawable.o2_mic : R.drawable.o2_mute;
                        imgAudioOnOff.setImageResource(icon);
                    }
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        });

        imgVideoOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Same toggle for the camera track. It is skipped while the track is null, as
                    // it is between onPause and onResume.
                    if (localVideoTrack != null) {
                        boolean enable = !localVideoTrack.isEnabled();
                        localVideoTrack.enable(enable);
                        int icon;
                        if (enable) {
                            icon = R.drawable.o2_video_icon;
                        } else {
                            icon = R.drawable.o2_video_off;
                        }
                        imgVideoOnOff.setImageResource(icon);
                    }
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        });

        imgSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Switches between cameras on the capturer that feeds the local video track.
                    cameraCapturerCompat.switchCamera();
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        });

        primaryVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {

                    // Tapping the primary video shows hidden controls once connected and schedules
                    // them to hide again after seven seconds.
                    if(lnrCallOptions.getVisibility() == View.GONE && connected) {
                        lnrCallOptions.setVisibility(View.VISIBLE);
                        hideCallOption();
                    }

                }catch (Throwable e)
                {
                    e.printStackTrace();
                }

            }
        });
    }

    /*
     * Get an access token from the access token server
     */
    private void retrieveAccessTokenFromServer() {
        try
        {
            // Identity and room name are percent-encoded with Uri.encode and appended as query
            // parameters to the configured domain's videoToken address.
            String url = String.format(SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME + "videoToken?identity=%s&roomName=%s", Uri.encode(IN_TOIDENTITY), Uri.encode(IN_ROOMNAME));

            // Ion runs the request asynchronously and calls back on the main thread, so the
            // callback and the click handlers do not race on IN_ACCESSTOKEN or room.
            Ion.with(this)
                    .load(url)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // The token is taken only when the request succeeded and the JSON has
                            // a token field. The room is joined here only if the user has accepted
                            // and no room exists yet, so accept and token arriving in either order
                            // lead to a single connect.
                            if (e == null && result.has("token")) {

                                IN_ACCESSTOKEN = result.get("token").getAsString();
                                if(isCallAccepted && room == null){
                                    connectToRoom();
                                }

                            } else {
                                Toast.makeText(O2VideoIncomingActivity.this, "Token Error", Toast.LENGTH_LONG).show();

                            }
                        }
                    });

        }catch (Throwable e)
        {
            e.printStackTrace();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        try
        {
            // Recreate the camera track released in onPause and attach it to the view
            // localVideoView last pointed at. It is shared again if the room is connected; a track
            // already built by createAudioAndVideoTracks is kept.
            if (localVideoTrack == null &&
                    checkPermissionForCameraAndMicrophone()) {

                localVideoTrack = LocalVideoTrack.create(this,
                        true,
                        cameraCapturerCompat.getVideoCapturer());

                localVideoTrack.addRenderer(localVideoView);

                /*
                 * If connected to a Room then share the local video track.
                 */
                if (localParticipant != null) {
                    localParticipant.addVideoTrack(localVideoTrack);
                }
            }
        }catch (Throwable e)
        {
            e.printStackTrace();
        }
        // Enabled in its own try so a failure above does not skip it; onPause disables it again.
        try
        {
            localVideoTrack.enable(true);
        }catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        /*
         * Release the local video track before going in the background. This ensures that the
         * camera can be used by other applications while this app is in the background.
         */
        try
        {
            // The track is disabled first, then removed from the room and released. After this,
            // localVideoTrack is null until onResume builds a new one.
            localVideoTrack.enable(false);
        }catch (Throwable e)
        {
            e.printStackTrace();
        }
        try
        {
            if (localVideoTrack != null) {
                /*
                 * If this local video track is being shared in a Room, remove from local
                 * participant before releasing the video track. Participants will be notified that
                 * the track has been removed.
                 */
                if (localParticipant != null) {
                    localParticipant.removeVideoTrack(localVideoTrack);
                }

                localVideoTrack.release();
                localVideoTrack = null;
            }
        }catch (Throwable e)
        {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try
        {
            // Each teardown step sits in its own try so one failure does not skip the rest: volume
            // stream and call flag, ringing, room, timers, then tracks.
            O2VideoIncomingActivity.this.setVolumeControlStream(previousVoiceControl);
            ChatManager.IS_CALL_RUNNING = false;

            ChatManager.IS_CALL_RUNNING = false;

            try
            {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();
                }
                if (vib != null) {
                    if (vib.hasVibrator()) {
                        vib.cancel();
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

            /*
             * Always disconnect from the room before leaving the Activity to
             * ensure any memory allocated to the Room resource is freed.
             */
            try
            {
                // Only a room that is not already disconnected is left. Audio is restored here,
                // and disconnectedFromOnDestroy makes onDisconnected skip doing it again.
                if (room != null && room.getState() != RoomState.DISCONNECTED) {
                    room.disconnect();
                    disconnectedFromOnDestroy = true;
                    configureAudio(false);
                }
            }catch (Throwable e)
            {
                e.printStackTrace();
            }

            try
            {
                // Pending timeout and hide runnables are removed so they do not run after the
                // screen is gone.
                handler.removeCallbacks(callWait);
                handler.removeCallbacks(callOptionHide);
            }catch (Throwable e)
            {
                e.printStackTrace();
            }

            try
            {
                /*
                 * Release the local audio and video tracks ensuring any memory allocated to audio
                 * or video is freed.
                 */
                if (localAudioTrack != null) {
                    localAudioTrack.release();
                    localAudioTrack = null;
                }
                if (localVideoTrack != null) {
                    localVideoTrack.release();
                    localVideoTrack = null;
                }

            }catch (Throwable e)
            {
                e.printStackTrace();
            }


        }catch (Throwable e)
        {
            e.printStackTrace();
        }

        // The call_drops sound plays after cleanup, with RELEASE_WHEN_DONE set as its completion
        // listener.
        MediaPlayer m = null;

        try
        {
            m = MediaPlayer.create(this, R.raw.call_drops);
            m.setOnCompletionListener(RELEASE_WHEN_DONE);
            m.start();
        }catch (Throwable e)
        {
            e.printStackTrace();
        }

        try
        {
            // Drops the Bluetooth and headset receiver registered in initComponents; an unregister
            // failure is caught so super.onDestroy() still runs.
            if(mReceiver != null)
                unregisterReceiver(mReceiver);
        }catch (Throwable e)
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    private boolean checkPermissionForCameraAndMicrophone() {
        // Both camera and microphone must be granted; either one missing makes this false.
        int resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        return resultCamera == PackageManager.PERMISSION_GRANTED
                && resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCameraAndMicrophone() {
        // The toast explains the need only when the system says a rationale should be shown, which
        // is after an earlier denial. The request is made either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                || ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this, "The call needs the camera and microphone", Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                CAMERA_MIC_PERMISSION_REQUEST_CODE);
    }

    private void createAudioAndVideoTracks() {
        // A failure here leaves the failing track null, and connectToRoom then joins without it.
        try
        {
            // Share your microphone
            localAudioTrack = LocalAudioTrack.create(this, true);

            // Share your camera
            cameraCapturerCompat = new CameraCapturerCompat(this, CameraCapturer.CameraSource.FRONT_CAMERA);
            localVideoTrack = LocalVideoTrack.create(this,
                    true, cameraCapturerCompat.getVideoCapturer());

            // The local feed starts full screen and mirrored for the front camera. localVideoView
            // records which view renders it, so later moves and onResume use the right one.
            primaryVideoView.setMirror(true);
            localVideoTrack.addRenderer(primaryVideoView);
            localVideoView = primaryVideoView;
        }catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    private void connectToRoom() {
        try
        {
            // Audio is switched to call mode before connecting, and the state it replaces is saved
            // for the restore.
            configureAudio(true);
            // The token comes from the intent or from the token fetch, and only local tracks that
            // are not null are offered to the room.
            ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(IN_ACCESSTOKEN)
                    .roomName(IN_ROOMNAME);

                /*
                 * Add local audio track to connect options to share with participants.
                 */
            if (localAudioTrack != null) {
                connectOptionsBuilder
                        .audioTracks(Collections.singletonList(localAudioTrack));
            }

                /*
                 * Add local video track to connect options to share with participants.
                 */
            if (localVideoTrack != null) {
                connectOptionsBuilder.videoTracks(Collections.singletonList(localVideoTrack));
            }


            // The returned Room is stored at once, which is what stops the token callback from
            // connecting a second time.
            room = Video.connect(this, connectOptionsBuilder.build(), roomListener());
        }catch (Throwable e)
        {
            e.printStackTrace();
        }

    }


    /**
     * With true, it saves the audio mode and mute state, takes transient focus on the voice
     * stream, enters communication mode, unmutes the mic, and uses the speaker unless a wired
     * headset is in. With false, it puts the saved mode and mute back and gives up focus.
     */
    private void configureAudio(boolean enable) {
        try
        {
            if (enable) {
                previousAudioMode = audioManager.getMode();
                // Request audio focus before making any device switch.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);




                /*
                 * Use MODE_IN_COMMUNICATION as the default audio mode. It is required to be in this
                 * mode when playout and/or recording starts for the best possible VoIP performance.
                 * Some devices have difficulties with speaker mode if this is not set.
                 */
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                /*
                 * Always disable microphone mute during a WebRTC call.
                 */
                previousMicrophoneMute = audioManager.isMicrophoneMute();
                audioManager.setMicrophoneMute(false);

                // Use the speaker unless a wired headset is plugged in
                if(audioManager.isWiredHeadsetOn()){
                    audioManager.setSpeakerphoneOn(false);
                }else{
                    audioManager.setSpeakerphoneOn(true);
                }



            } else {
                // The restore uses the values saved by the last configureAudio(true).
                audioManager.setMode(previousAudioMode);
                audioManager.abandonAudioFocus(null);
                audioManager.setMicrophoneMute(previousMicrophoneMute);
            }
        }catch (Throwable e)
        {
            e.printStackTrace();
        }
    }





    /**
     * Builds the listener passed to Video.connect, which drives the call once the room is joined.
     */
    private Room.Listener roomListener() {

        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {

                // Controls appear as soon as the room is joined.
                connected=true;
                lnrCallOptions.setVisibility(View.VISIBLE);
                try
                {
                    localParticipant = room.getLocalParticipant();

                    // If no remote participant is present on joining, the call ends right away,
                    // leaving the screen the same way a hang-up does.
                    if (room.getParticipants().size() <= 0) {

                        if (O2HomeActivity.instance == null) {
                            Intent intent = new Intent(O2VideoIncomingActivity.this, O2HomeActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0,0);
                        }
                        playCallHangupTone();
                        finish();

                        return;
                    }
                    /*
                     * Only the first remote participant is displayed
                     */
                    Iterator<Participant> iterator = room.getParticipants().iterator();
                    // Only the first participant from the iterator is added. Later arrivals reach
                    // addParticipant through onParticipantConnected, which ignores them once a
                    // remote video fills the primary view.
                    if (iterator.hasNext()) {
                        addParticipant(iterator.next());
                    }
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                // A failed connection still sets connected and shows the controls, then restores
                // the audio settings saved by connectToRoom.
                connected=true;
                lnrCallOptions.setVisibility(View.VISIBLE);
                try
                {
                    configureAudio(false);
                }catch (Throwable e1)
                {
                    e1.printStackTrace();
                }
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

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                try
                {
                    // The local participant is dropped, so onPause and onResume stop adding or
                    // removing tracks in the room.
                    localParticipant = null;

                    /*
                     * Only restore audio and video when the disconnect did not come from onDestroy
                     */
                    if (!disconnectedFromOnDestroy) {
                        configureAudio(false);

                        moveLocalVideoToPrimaryView();
                    }
                }catch (Throwable e1)
                {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onParticipantConnected(Room room, Participant participant) {

                try
                {
                    // New arrivals go through the same thumbnail check in addParticipant and are
                    // not shown while a remote video holds the primary view.
                    addParticipant(participant);
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }


            }

            @Override
            public void onParticipantDisconnected(Room room, Participant participant) {
                /*
                 * Remove the participant's renderer and end the call
                 */

                try
                {
                    // Any participant leaving ends the call, even one that was not being shown;
                    // removeParticipant itself only acts on the shown one.
                    removeParticipant(participant);
                    if (O2HomeActivity.instance == null) {
                        Intent intent = new Intent(O2VideoIncomingActivity.this, O2HomeActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                    }
                    playCallHangupTone();
                    finish();
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }


            }

        };
    }

    /**
     * Only video events act here: the audio callbacks are empty, and the preview-stopped label
     * follows whether the remote video is enabled.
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

            @Override
            public void onVideoTrackAdded(Participant participant, VideoTrack videoTrack) {
                try
                {
                    // A newly published remote video hides the stopped label and takes over the
                    // primary view.
                    txtVideoPreviewStopped.setVisibility(View.GONE);
                    addParticipantVideo(videoTrack);
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onVideoTrackRemoved(Participant participant, VideoTrack videoTrack) {
                /*
                 * Remove remote video from remote VideoView
                 */
                try
                {
                    // Detaches the remote track from the primary view; the local feed stays in the
                    // thumbnail until removeParticipant moves it back.
                    removeParticipantVideo(videoTrack);
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onVideoTrackEnabled(Participant participant, VideoTrack videoTrack) {
                txtVideoPreviewStopped.setVisibility(View.GONE);
            }

            @Override
            public void onVideoTrackDisabled(Participant participant, VideoTrack videoTrack) {
                txtVideoPreviewStopped.setVisibility(View.VISIBLE);
            }

        };
    }

    /**
     * Returns at once if the thumbnail is already visible, meaning a remote video holds the
     * primary view. Otherwise it records the identity, shows the first video track if there is
     * one, and listens for tracks published later.
     */
    @SuppressWarnings("ConstantConditions")
    private void addParticipant(Participant participant) {
        try
        {
            /*
             * If the thumbnail is visible, a participant's video is already shown in the primary view
             */
            if (thumbnailVideoView.getVisibility() == View.VISIBLE) {
                return;
            }

            this.participantIdentity = participant.getIdentity();

            /*
             * Add participant renderer
             */
            if (participant.getVideoTracks().size() > 0) {
                addParticipantVideo(participant.getVideoTracks().get(0));
            }

            /*
             * Observe the media tracks available for this participant
             */
            participant.setListener(participantListener());
        }catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Moves the local feed into the thumbnail first so the primary view is free. It then turns
     * mirroring off for the remote picture and renders the remote track there.
     */
    @SuppressWarnings("ConstantConditions")
    private void addParticipantVideo(VideoTrack videoTrack) {
        try
        {
            moveLocalVideoToThumbnailView();
            primaryVideoView.setMirror(false);
            videoTrack.addRenderer(primaryVideoView);
        }catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Acts only while the thumbnail is hidden, so a repeat call does nothing. The local track
     * moves from the primary view to the thumbnail and is mirrored only for the front camera.
     */
    private void moveLocalVideoToThumbnailView() {
        try
        {
            if (thumbnailVideoView.getVisibility() == View.GONE) {

                lnrPreview.setVisibility(View.VISIBLE);
                thumbnailVideoView.setVisibility(View.VISIBLE);
                localVideoTrack.removeRenderer(primaryVideoView);
                localVideoTrack.addRenderer(thumbnailVideoView);
                localVideoView = thumbnailVideoView;
                thumbnailVideoView.setMirror(cameraCapturerCompat.getCameraSource() ==
                        CameraCapturer.CameraSource.FRONT_CAMERA);
            }
        }catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Participants other than the recorded one are ignored, and a null participantIdentity makes
     * equals false, so nothing happens. For the shown participant, the first video track is
     * detached and the local feed goes back to full screen.
     */
    private void removeParticipant(Participant participant) {
        try
        {
            //we will only display the first participant
            if (!participant.getIdentity().equals(participantIdentity)) {
                return;
            }
            if (participant.getVideoTracks().size() > 0) {
                removeParticipantVideo(participant.getVideoTracks().get(0));
            }

            moveLocalVideoToPrimaryView();
        }catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Stops the remote track from drawing into the primary view.
     */
    private void removeParticipantVideo(VideoTrack videoTrack) {
        try
        {
            videoTrack.removeRenderer(primaryVideoView);
        }catch (Throwable e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Reverse of moveLocalVideoToThumbnailView, acting only while the thumbnail is visible. It
     * hides the draggable preview, puts the local track back on the primary view and resets
     * mirroring from the current camera.
     */
    private void moveLocalVideoToPrimaryView() {
        try
        {
            if (thumbnailVideoView.getVisibility() == View.VISIBLE) {

                lnrPreview.setVisibility(View.GONE);

                localVideoTrack.removeRenderer(thumbnailVideoView);
                thumbnailVideoView.setVisibility(View.GONE);
                localVideoTrack.addRenderer(primaryVideoView);
                localVideoView = primaryVideoView;
                primaryVideoView.setMirror(cameraCapturerCompat.getCameraSource() ==
                        CameraCapturer.CameraSource.FRONT_CAMERA);
            }
        }catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, counts as denied.
            // Otherwise every entry must be granted: for [GRANTED, DENIED], the flag goes true,
            // true, then false.
            boolean cameraAndMicPermissionGranted = grantResults.length > 0;

            for (int grantResult : grantResults) {
                cameraAndMicPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }

            // If granted, the tracks are built now. If denied, the screen closes, after starting
            // the home screen if none is recorded.
            if (cameraAndMicPermissionGranted) {
                createAudioAndVideoTracks();
            } else {
                if (O2HomeActivity.instance == null) {
                    Intent intent = new Intent(O2VideoIncomingActivity.this, O2HomeActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0,0);
                }
                finish();
            }
        }
    }

    private void hideCallOption(){
        // Each call posts another copy of callOptionHide seven seconds later; onDestroy removes
        // any copies still pending.
        handler.postDelayed(callOptionHide,7000);
    }


    private void startAnimation(){

    }

    /**
     * Field initializers run during construction, before any lifecycle method. So this main-thread
     * handler exists when initComponents posts to it, even though it is declared further down.
     */
    private Handler handler = new Handler();

    /**
     * One-minute timeout posted in initComponents. If the call was not accepted by then, the
     * screen closes without sending a decline.
     */
    private Runnable callWait = new Runnable() {
        @Override
        public void run() {

            if(!isCallAccepted){
                if (O2HomeActivity.instance == null) {
                    Intent intent = new Intent(O2VideoIncomingActivity.this, O2HomeActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0,0);
                }
                finish();
            }

        }
    };

    /**
     * Reveals the encrypted-call label; posted two seconds into setup.
     */
    private Runnable visibleEncryptedCall = new Runnable() {
        @Override
        public void run() {
            txtEncryptedCall.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Hides the in-call controls; scheduled by hideCallOption.
     */
    private Runnable callOptionHide = new Runnable() {
        @Override
        public void run() {
            lnrCallOptions.setVisibility(View.GONE);
        }
    };

    /**
     * Going offline sets connected, which lets a tap on the primary video show the controls;
     * coming back online changes nothing.
     */
    @Override
    public void onNetworkChange(boolean isOnline) {

        if(!isOnline) {
            connected = true;
        }

    }


}
