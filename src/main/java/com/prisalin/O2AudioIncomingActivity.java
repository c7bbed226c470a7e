/*
 * Runs the screen for an incoming voice call. It rings or vibrates according to the ringer mode,
 * fetches a room access token, and joins a Twilio Video room with a local audio track once the
 * user accepts. initComponents reads the call details from the launching intent, starts the ring,
 * schedules a one-minute timeout, requests the token and prepares the microphone track. The click
 * listeners and the room, sensor and broadcast callbacks then drive the call through fields they
 * share, chiefly isCallAccepted, room, localAudioTrack and the saved audio settings. Whichever
 * comes second, the accept click or the token response, opens the connection. onDestroy undoes the
 * ring, the room, the audio routing and the receiver registration.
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
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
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
import com.smart.framework.SmartUtils;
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

import java.util.Collections;
import java.util.Iterator;

/**
 * Builds on O2CoreMaster, whose hooks this class overrides. setActionListeners and prepareViews
 * use views and objects that initComponents looks up, so initComponents must run before them.
 */
public class O2AudioIncomingActivity extends O2CoreMaster
{

    private static final String TAG = "O2VideoOutgoingActivity";

    /**
     * Call details copied from the launching intent's extras. The token fetch can replace
     * IN_ACCESSTOKEN with a fresh token.
     */
    String IN_CHANNELNAME;
    String IN_ROOMNAME;
    String IN_FROM;
    String IN_ACCESSTOKEN;
    String IN_TOIDENTITY;
    /**
     * Set only by the accept click. The one-minute timeout reads it to decide whether to leave,
     * and the token callback reads it to decide whether to connect.
     */
    private boolean isCallAccepted = false;

    private static final int MIC_PERMISSION_REQUEST_CODE = 1;

    /*
     * A Room represents communication between a local participant and one or more participants.
     */
    private Room room;
    /**
     * Set when the room connects and cleared when it disconnects.
     */
    private LocalParticipant localParticipant;

    /**
     * Stays null until microphone permission is granted and creation succeeds. While null, the
     * room is joined without audio and the mute button does nothing. It is released and cleared in
     * onDestroy.
     */
    private LocalAudioTrack localAudioTrack;

    /**
     * Identity of the participant most recently passed to addParticipant.
     */
    private String participantIdentity;

    // VIEWS:
    private FrameLayout frmProximity;
    private AudioManager audioManager;
    private Chronometer chronometer1;
    private ImageView imgCallCut;
    private ImageView imgBack;
    private ImageView imgReject;
    private ImageView imgAccept;
    private RoundedImageView imgProfilePic;
    private SmartTextView txtName;
    private RippleBackground rplAnim;
    private RelativeLayout relCallPicker;
    private RelativeLayout relOnCall;
    private RoundedImageView imgProfilePicON;
    private SmartTextView txtNameON;
    private LinearLayout lnrCallOptions;
    private ImageView imgAudioOnOff;
    private ImageView imgSpeakerOnOff;
    /**
     * Saved by configureAudio(true) and put back by configureAudio(false), so the device's mode
     * and mute state return to what they were before the call.
     */
    private boolean previousMicrophoneMute;
    private int previousAudioMode;
    private AQuery aQuery;
    private ChatManager chatManager;
    /**
     * Set when onDestroy disconnects the room itself, so onDisconnected does not restore the audio
     * settings a second time.
     */
    private boolean disconnectedFromOnDestroy;
    private SmartTextView txtEncryptedCall;
    private ImageView imgBluetooth;
    Sensor sensor;
    SensorManager sensorManager;
    MediaPlayer player;
    private Vibrator vib;

    /**
     * Holds -1 until initComponents records the stream the volume keys controlled before this
     * screen; onDestroy restores it.
     */
    int previousVoiceControl = -1;
    /**
     * Created with the activity, so it posts to the thread that built it: the callWait timeout and
     * the encrypted-call label.
     */
    private Handler handler = new Handler();


    @Override
    public void preOnCreate() {
        super.preOnCreate();

        Window wind = this.getWindow();

        // Lets the call screen appear over the lock screen and wake the display, so an incoming
        // call is visible on a locked, sleeping device.
        wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


    }

    @Override
    public void initComponents() {

        // Listens for Bluetooth links coming and going and for wired headset plugging, so audio
        // routing can follow the device. onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);

        registerReceiver(mReceiver,filter);


        audioManager = (AudioManager)  getSystemService(AUDIO_SERVICE);

        // If there is no sensor service or proximity sensor, the fields stay null and the sensor
        // calls in onResume and onPause fail inside their own catch blocks.
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        }catch (Throwable e)
        {
            e.printStackTrace();
        }

        lnrCallOptions = (LinearLayout) findViewById(R.id.lnrCallOptions);
        // Kept hidden until the room connects, the connection fails or the network drops.
        lnrCallOptions.setVisibility(View.GONE);

        rplAnim = (RippleBackground) findViewById(R.id.rplAnim);
        try {

            SmartUtils.hideLoadingDialog();
            imgBluetooth = (ImageView) findViewById(R.id.imgBluetooth);
            // When a Bluetooth media device is already connected, call audio is moved onto the
            // Bluetooth voice link with the speakerphone off, and the Bluetooth toggle is shown.
            if(audioManager.isBluetoothA2dpOn()){
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                audioManager.setSpeakerphoneOn(false);
                imgBluetooth.setVisibility(View.VISIBLE);
            }

            // Builds an android.resource URI from the package name and the numeric id of the
            // ringtone resource.
            String IN_SOUND = "android.resource://" + getPackageName() + "/raw/" + R.raw.o2incomingtone;

            player = MediaPlayer.create(this, Uri.parse(IN_SOUND));
            vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // 60000 ms is one minute. If the call is still unanswered then, callWait closes the
            // screen.
            handler.postDelayed(callWait, 60000);
            txtEncryptedCall = (SmartTextView) findViewById(R.id.txtEncryptedCall);
            // The encrypted-call label appears 2000 ms after the screen opens.
            handler.postDelayed(visibleEncryptedCall, 2000);


            IN_CHANNELNAME = getIntent().getStringExtra("IN_CHANNELNAME");
            IN_ROOMNAME = getIntent().getStringExtra("IN_ROOMNAME");
            IN_FROM = getIntent().getStringExtra("IN_FROM");
            IN_ACCESSTOKEN = getIntent().getStringExtra("IN_ACCESSTOKEN");
            IN_TOIDENTITY = getIntent().getStringExtra("IN_TOIDENTITY");

            // The token is requested at once, before the user answers, so it is often ready when
            // accept is tapped.
            retrieveAccessTokenFromServer();

            frmProximity = (FrameLayout) findViewById(R.id.frmProximity);
            relCallPicker = (RelativeLayout) findViewById(R.id.relCallPicker);
            relOnCall = (RelativeLayout) findViewById(R.id.relOnCall);
            imgAccept = (ImageView) findViewById(R.id.imgAccept);
            imgProfilePic = (RoundedImageView) findViewById(R.id.imgProfilePic);
            txtName = (SmartTextView) findViewById(R.id.txtName);

            imgReject = (ImageView) findViewById(R.id.imgReject);

            imgProfilePic = (RoundedImageView) findViewById(R.id.imgProfilePic);
            txtName = (SmartTextView) findViewById(R.id.txtName);

            chronometer1 = (Chronometer) findViewById(R.id.chronometer1);

            imgProfilePicON = (RoundedImageView) findViewById(R.id.imgProfilePicON);
            txtNameON = (SmartTextView) findViewById(R.id.txtNameON);

            imgBack =(ImageView) findViewById(R.id.imgBack);

            imgSpeakerOnOff = (ImageView) findViewById(R.id.imgSpeakerOnOff);

            imgCallCut = (ImageView) findViewById(R.id.imgCallCut);
            imgAudioOnOff = (ImageView) findViewById(R.id.imgAudioOnOff);

            aQuery = new AQuery(this);
            chatManager = ChatManager.getInstance();

            // Saves the stream the volume keys adjusted before, then points them at the call
            // stream for as long as the screen is open.
            previousVoiceControl = O2AudioIncomingActivity.this.getVolumeControlStream();
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            // Normal mode vibrates and plays the tone, vibrate mode only vibrates, and silent mode
            // does neither. The pattern alternates off and on times in ms: wait 0, buzz 100, pause
            // 200, buzz 300, pause 400. The repeat index 0 makes it loop from the start until
            // vib.cancel() is called.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    vib.vibrate(new long[] { 0, 100, 200, 300, 400 }, 0);
                    player.start();
                    Log.i("MyApp", "Normal mode");
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    Log.i("MyApp", "Silent mode");

                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    vib.vibrate(new long[] { 0, 100, 200, 300, 400 }, 0);
                    Log.i("MyApp", "Vibrate mode");
                    break;
            }
            // Without microphone permission the track is created later, in
            // onRequestPermissionsResult, once the user grants it.
            if (!checkPermissionForMicrophone()) {
                requestPermissionForMicrophone();
            } else {
                createAudioTrack();
            }

        }catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Fires one minute after setup. Once the call is accepted it does nothing. Otherwise it opens
     * the home screen when no home instance exists, so the user is not left with nothing to return
     * to, then closes this screen.
     */
    private Runnable callWait = new Runnable() {
        @Override
        public void run() {
            if (!isCallAccepted) {
                if (O2HomeActivity.instance == null) {
                    Intent homeIntent = new Intent(O2AudioIncomingActivity.this, O2HomeActivity.class);
                    startActivity(homeIntent);
                    overridePendingTransition(0, 0);
                }
                finish();
            }
        }
    };

    private Runnable visibleEncryptedCall = new Runnable() {
        @Override
        public void run() {

            txtEncryptedCall.setVisibility(View.VISIBLE);

        }
    };

    /**
     * Looks up the caller's name and picture through ChatManager using the IN_FROM channel and
     * fills both the ringing panel and the on-call panel. A null or blank image value falls back
     * to the default profile drawable. Any failure closes the screen the same way an unanswered
     * call does.
     */
    @Override
    public void prepareViews() {
        rplAnim.startRippleAnimation();
        try {
            String fromName = chatManager.getUserNameFromChannel(IN_FROM);
            String fromImage = chatManager.getUserImageFromChannel(IN_FROM);
            txtName.setText(fromName);
            txtNameON.setText(fromName);
            if (fromImage == null || fromImage.trim().length() <= 0) {
                imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
                imgProfilePicON.setImageResource(R.drawable.o2_profile_pic);
            } else {
                // Loads the picture from its URL with memory and file caching, targeting the
                // device width.
                aQuery.id(imgProfilePic).image(fromImage, true, true, getDeviceWidth(), 0);
                aQuery.id(imgProfilePicON).image(fromImage, true, true, getDeviceWidth(), 0);
            }
            startAnimation();
        }catch (Throwable e)
        {
            e.printStackTrace();
            if (O2HomeActivity.instance == null) {
                Intent homeIntent = new Intent(O2AudioIncomingActivity.this, O2HomeActivity.class);
                startActivity(homeIntent);
                overridePendingTransition(0, 0);
            }
            finish();
        }
    }

    @Override
    public void setActionListeners() {
        // The empty listener still makes the overlay clickable, so taps landing on it are consumed
        // instead of passing to views beneath it.
        frmProximity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Toggles the Bluetooth voice link. Either way the speakerphone is switched off, and the
        // icon shows whether Bluetooth is now in use.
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

        // Stops the ring and vibration, swaps the ringing panel for the on-call panel and marks
        // the call accepted. It connects here only if a token is already known. Otherwise the
        // token callback connects when the response arrives, because isCallAccepted is now true.
        imgAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rplAnim.stopRippleAnimation();
                try
                {
                    relCallPicker.setVisibility(View.GONE);
                    relOnCall.setVisibility(View.VISIBLE);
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

                    isCallAccepted = true;
                    if (IN_ACCESSTOKEN != null && IN_ACCESSTOKEN.length() > 0) {
                        connectToRoom();
                    }

                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Tells the other side the call was declined through ChatManager, passing the channel and
        // the literal "A". It then disconnects any room and leaves, opening home first when no
        // home instance exists.
        imgReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rplAnim.startRippleAnimation();
                chatManager.declineCall(IN_CHANNELNAME, "A");
                try
                {
                    if(room != null) {
                        room.disconnect();
                    }

                   if (O2HomeActivity.instance == null) {
                        Intent homeIntent = new Intent(O2AudioIncomingActivity.this, O2HomeActivity.class);
                        startActivity(homeIntent);
                        overridePendingTransition(0, 0);
                    }
                    finish();
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Leaves the call screen the same way as a hang-up, but without a decline message and
        // without the hang-up tone.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try
                {
                    if(room != null) {
                        room.disconnect();
                    }
                    if (O2HomeActivity.instance == null) {
                        Intent homeIntent = new Intent(O2AudioIncomingActivity.this, O2HomeActivity.class);
                        startActivity(homeIntent);
                        overridePendingTransition(0, 0);
                    }
                    finish();
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }

            }
        });

        // Hangs up by disconnecting the room if one exists, plays the hang-up tone and closes.
        // onDestroy then restores audio and releases the track.
        imgCallCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (room != null) {
                        room.disconnect();
                    }
                    if (O2HomeActivity.instance == null) {
                        Intent homeIntent = new Intent(O2AudioIncomingActivity.this, O2HomeActivity.class);
                        startActivity(homeIntent);
                        overridePendingTransition(0, 0);
                    }
                    playCallHangupTone();
                    finish();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Flips the local track between enabled and disabled and shows the matching mic or mute
        // icon. Before the track exists, taps have no effect.
        imgAudioOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (localAudioTrack != null) {
                        boolean enable = !localAudioTrack.isEnabled();

                        localAudioTrack.enable(enable);
                        int icon = enable ? R.drawable.o2_mic : R.drawable.o2_mute;
                        imgAudioOnOff.setImageResource(icon);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // When the Bluetooth toggle is visible, the Bluetooth voice link is dropped first so the
        // speaker choice takes effect. The speakerphone is then flipped and the icon updated.
        imgSpeakerOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (imgBluetooth.getVisibility() == View.VISIBLE) {

                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                        imgBluetooth.setImageResource(R.drawable.bluetooth_disable);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    if (audioManager.isSpeakerphoneOn()) {

                        audioManager.setSpeakerphoneOn(false);
                        imgSpeakerOnOff.setImageResource(R.drawable.o2_speaker_mute);

                        //OFF THE SPEAKER..
                    } else {

                        audioManager.setSpeakerphoneOn(true);
                        imgSpeakerOnOff.setImageResource(R.drawable.o2_speaker_on);

                        //ON THE SPEAKER...
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Requests a token for IN_TOIDENTITY and IN_ROOMNAME from the application's server. Both
     * values are URI-encoded, so an identity of "a b" is sent as "a%20b".
     */
    private void retrieveAccessTokenFromServer() {

        try {


            String tokenURL = String.format(SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME + "videoToken?identity=%s&roomName=%s", Uri.encode(IN_TOIDENTITY), Uri.encode(IN_ROOMNAME));

            Ion.with(this).load(tokenURL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // On success the token is stored. It connects only when the user has already
                    // accepted and no room exists yet, so an accept that raced ahead with no token
                    // still gets connected, and an existing connection is not duplicated. An
                    // error, or a reply without "token", only shows a toast.
                    if (e == null && result.has("token")) {
                        IN_ACCESSTOKEN = result.get("token").getAsString();
                        if (isCallAccepted && room == null) {
                            connectToRoom();
                        }
                    } else {
                        Toast.makeText(O2AudioIncomingActivity.this, "Token Error", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The proximity listener is active only while the screen is in the foreground; onPause removes
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try
        {
            sensorManager.registerListener(proxiListener, sensor, sensorManager.SENSOR_DELAY_NORMAL);
        }catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try
        {
            sensorManager.unregisterListener(proxiListener);
        }catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public SensorEventListener proxiListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {

            // A reading below the sensor's maximum range counts as near. For example, with a
            // maximum of 5.0, a reading of 0 shows the covering overlay and a reading of 5.0 hides
            // it.
            if(event.values[0] < sensor.getMaximumRange()) {

                //NEAR
                frmProximity.setVisibility(View.VISIBLE);

            }else{

                //FAR
                frmProximity.setVisibility(View.GONE);


            }
        }

        public void onAccuracyChanged(Sensor sensor, int acc) { }
    };

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbarDefault, ActionBarDrawerToggle mDrawerToggle) {

    }



    @Override
    public int getLayoutID() {
        return R.layout.o2_audio_incoming;
    }

    /**
     * Each cleanup step has its own try, so a failure in one does not skip the rest.
     * IS_CALL_RUNNING is cleared for the rest of the app, the ringtone is stopped and released,
     * and vibration is cancelled. A live room is disconnected and audio restored here, with the
     * flag set so onDisconnected skips its own restore.
     */
    @Override
    protected void onDestroy() {
        setVolumeControlStream(previousVoiceControl);
        ChatManager.IS_CALL_RUNNING = false;
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
            if (player != null) {
                player.release();
            }
            if (vib != null && vib.hasVibrator()) {
                vib.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (room != null && room.getState() != RoomState.DISCONNECTED) {
                room.disconnect();
                disconnectedFromOnDestroy = true;
                configureAudio(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // Drops the pending timeout so callWait cannot call finish after the screen is gone.
            handler.removeCallbacks(callWait);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            /*
             * Release the local audio track ensuring any memory allocated to audio is freed.
             */

            if (localAudioTrack != null) {
                localAudioTrack.release();
                localAudioTrack = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // Undoes the registerReceiver call from initComponents.
            if(mReceiver!= null) {
                unregisterReceiver(mReceiver);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }



    /**
     * With no call to super, the back key cannot close the call screen; only the on-screen buttons
     * can.
     */
    @Override
    public void onBackPressed() {
        // Back press is ignored on this screen.
    }




    // A voice call needs the microphone only.
    private boolean checkPermissionForMicrophone() {
        // Checks only RECORD_AUDIO, the one permission a voice call needs here.
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return resultMic == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows a toast when the system reports that a rationale is due, then always makes the
     * request. The answer arrives in onRequestPermissionsResult under MIC_PERMISSION_REQUEST_CODE.
     */
    private void requestPermissionForMicrophone() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this, "The call needs the microphone", Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.RECORD_AUDIO},
                MIC_PERMISSION_REQUEST_CODE);
    }

    private void createAudioTrack() {
        /*
         * Create a local audio track that will be used when communicating with the room.
         */
        try {
            // The true argument creates the track enabled. If creation throws, the field stays
            // null and the room is joined without audio.
            localAudioTrack = LocalAudioTrack.create(this, true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the device into call audio mode before connecting. The token and room name identify
     * the room, and the local track is added only if it exists. Video.connect returns the Room at
     * once, and progress arrives through roomListener. Storing it in room stops the token callback
     * from connecting a second time.
     */
    private void connectToRoom() {
        try {
            configureAudio(true);
            ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(IN_ACCESSTOKEN)
                    .roomName(IN_ROOMNAME);

            /*
             * Add the local audio track to the ConnectOptions if an audio track is available.
             */
            if (localAudioTrack != null) {
                connectOptionsBuilder
                        .audioTracks(Collections.singletonList(localAudioTrack));
            }


            room = Video.connect(this, connectOptionsBuilder.build(), roomListener());
        }catch (Throwable e)
        {
            e.printStackTrace();
        }
    }


    /**
     * With true it saves the current mode and mute state, takes transient audio focus on the call
     * stream, enters communication mode and unmutes the microphone. With false it puts back the
     * saved mode and mute state and gives up focus. If false runs without an earlier true, the
     * field defaults apply: mode 0 (MODE_NORMAL) and microphone unmuted.
     */
    private void configureAudio(boolean enable) {
        try {
            if (enable) {
                previousAudioMode = audioManager.getMode();
                // Request audio focus before making any device switch.

                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // Store the current microphone mute state.

                previousMicrophoneMute = audioManager.isMicrophoneMute();
                // Unmute the microphone

                audioManager.setMicrophoneMute(false);
                // Sound goes to the wired headset when one is plugged in; otherwise the
                // speakerphone is turned on.
                if(audioManager.isWiredHeadsetOn()) {
                    audioManager.setSpeakerphoneOn(false);
                }else{
                    audioManager.setSpeakerphoneOn(true);
                }
            } else {
                audioManager.setMode(previousAudioMode);
                audioManager.abandonAudioFocus(null);
                audioManager.setMicrophoneMute(previousMicrophoneMute);
            }
        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * Builds the callbacks that drive the call after connecting. Any participant leaving ends the
     * call, and only the first participant present on connect is set up.
     */
    private Room.Listener roomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                // If the caller is already in the room, only the first participant is set up,
                // because the loop breaks after one. If the room is empty, the caller has already
                // gone, so the hang-up tone plays and the screen closes.
                lnrCallOptions.setVisibility(View.VISIBLE);

                try {
                    localParticipant = room.getLocalParticipant();
                    setTitle(room.getName());

                    if (room.getParticipants().size() > 0) {
                        Iterator<Participant> it = room.getParticipants().iterator();
                        while (it.hasNext()) {
                            Participant participant = it.next();
                            addParticipant(participant);
                            break;
                        }
                    } else {
                        if (O2HomeActivity.instance == null) {
                            Intent homeIntent = new Intent(O2AudioIncomingActivity.this, O2HomeActivity.class);
                            startActivity(homeIntent);
                            overridePendingTransition(0, 0);
                        }
                        playCallHangupTone();
                        finish();
                    }
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                // The call options become visible and audio settings are restored, but the screen
                // stays open for the user to leave.
                lnrCallOptions.setVisibility(View.VISIBLE);
                try {
                    configureAudio(false);
                }catch (Throwable e1)
                {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {

                try {
                    // Audio is restored here unless onDestroy already did it.
                    localParticipant = null;

                    // Only restore the audio settings if disconnect was not called from onDestroy()
                    if (!disconnectedFromOnDestroy) {
                        configureAudio(false);
                    }
                }catch (Throwable e1)
                {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onParticipantConnected(Room room, Participant participant) {
                try {
                    addParticipant(participant);
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onParticipantDisconnected(Room room, Participant participant) {
                // Any participant leaving ends the call on this side: the hang-up tone plays and
                // the screen closes, opening home first when no home instance exists.
                try {
                    removeParticipant(participant);
                    if (O2HomeActivity.instance == null) {
                        Intent homeIntent = new Intent(O2AudioIncomingActivity.this, O2HomeActivity.class);
                        startActivity(homeIntent);
                        overridePendingTransition(0, 0);
                    }
                    playCallHangupTone();
                    finish();
                }catch (Throwable e)
                {
                    e.printStackTrace();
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
        };
    }



    /**
     * Attached to each participant added by addParticipant. Every callback is empty, so remote
     * track changes have no effect on this screen.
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
            public void onVideoTrackAdded(Participant participant, VideoTrack videoTrack) {

            }

            @Override
            public void onVideoTrackRemoved(Participant participant, VideoTrack videoTrack) {

            }




            @Override
            public void onAudioTrackEnabled(Participant participant, AudioTrack audioTrack) {

            }

            @Override
            public void onAudioTrackDisabled(Participant participant, AudioTrack audioTrack) {

            }

            @Override
            public void onVideoTrackEnabled(Participant participant, VideoTrack videoTrack) {

            }

            @Override
            public void onVideoTrackDisabled(Participant participant, VideoTrack videoTrack) {


            }
        };
    }

    /**
     * Shows the speaker and mute buttons, with the speaker icon matching the current route. It
     * resets the chronometer base to now so the timer counts from 00:00, records the identity and
     * attaches the participant listener.
     */
    private void addParticipant(Participant participant) {

        try {
            imgSpeakerOnOff.setVisibility(View.VISIBLE);
            imgSpeakerOnOff.setImageResource(audioManager.isSpeakerphoneOn() ? R.drawable.o2_speaker_on : R.drawable.o2_speaker_mute);
            imgAudioOnOff.setVisibility(View.VISIBLE);


            chronometer1.setVisibility(View.VISIBLE);
            chronometer1.setBase(SystemClock.elapsedRealtime());
            chronometer1.start();
            participantIdentity = participant.getIdentity();


            participant.setListener(participantListener());
        }catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private void removeParticipant(Participant participant) {

        try {
            if (!participant.getIdentity().equals(participantIdentity)) {
                return;
            }
        }catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Permission counts as granted only when at least one result came back and every result is
     * PERMISSION_GRANTED. For example, [GRANTED] grants, [GRANTED, DENIED] denies, and an empty
     * array from a cancelled dialog denies. A denial closes the screen, and other request codes
     * are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MIC_PERMISSION_REQUEST_CODE: {
                boolean micPermissionGranted = grantResults.length > 0;

                for (int grantResult : grantResults) {
                    micPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
                }

                if (micPermissionGranted) {
                    createAudioTrack();
                } else {
                    if (O2HomeActivity.instance == null) {
                        Intent homeIntent = new Intent(O2AudioIncomingActivity.this, O2HomeActivity.class);
                        startActivity(homeIntent);
                        overridePendingTransition(0, 0);
                    }
                    finish();
                }
            }
        }
    }


    /**
     * Losing the network reveals the call options, which are otherwise hidden until the room
     * connects.
     */
    @Override
    public void onNetworkChange(boolean isConnected) {
        if (!isConnected) {
            try {
                lnrCallOptions.setVisibility(View.VISIBLE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    private void startAnimation() {

    }

    /**
     * Each broadcast is handled 500 ms after it arrives, on a Handler created in onReceive. A new
     * Bluetooth link moves audio onto it and shows the toggle. A dropped link hides the toggle. A
     * headset plug event routes to the earpiece when a wired headset is present and to the
     * speakerphone otherwise.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                        audioManager.setSpeakerphoneOn(false);
                        imgBluetooth.setVisibility(View.VISIBLE);
                        imgBluetooth.setImageResource(R.drawable.bluetooth);
                    }else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){

                        imgBluetooth.setVisibility(View.GONE);

                    }else if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){

                        if(audioManager.isWiredHeadsetOn()){
                            audioManager.setSpeakerphoneOn(false);
                        }else{
                            audioManager.setSpeakerphoneOn(true);
                        }
                    }

                }
            }, 500);
        }

    };


}
