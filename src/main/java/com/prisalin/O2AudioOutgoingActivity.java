/*
 * Places an outgoing voice-only call over a Twilio Video room and records how it ended in the
 * current chat channel. Setup plays a ringback tone, arms a 60-second unanswered timeout and
 * prepares the microphone track, asking for RECORD_AUDIO if needed. It then fetches a room token
 * for a random ten-character room name; on success a call push request goes to the other party and
 * the room is joined with the audio track. A remote participant joining marks the call accepted,
 * stops the ringback and starts the on-screen timer. Hang-up by button, timeout or the other side
 * leaving posts a missed-call or hang-up message and closes the screen, and onDestroy restores
 * audio state and releases the player, track and receiver.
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
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Message;
import com.twilio.chat.Messages;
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

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class O2AudioOutgoingActivity extends O2CoreMaster {

    /**
     * Log tag used by the recording callbacks of the room listener.
     */
    private static final String TAG = "O2AudioOutgoingActivity";

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the microphone request made
     * by requestPermissionForMicrophone.
     */
    private static final int MIC_PERMISSION_REQUEST_CODE = 1;

    /*
     * Access token used to connect. This field is set from the request to the token server.
     */
    private String accessToken;


    /*
     * A Room represents communication between a local participant and one or more participants.
     */

    private Room room;
    /**
     * Set in onConnected and cleared in onDisconnected; onRequestPermissionsResult uses a non-null
     * value to publish a track created after the room was already joined.
     */
    private LocalParticipant localParticipant;

    /*
     * A LocalAudioTrack represents an audio source used by a Participant.
     */
    private String participantIdentity;
    /**
     * Stays null until microphone permission is granted and createAudioTrack succeeds; every user
     * of it checks for null, and onDestroy releases it and sets it back to null.
     */
    private LocalAudioTrack localAudioTrack;

    private AudioManager audioManager;
    /**
     * Saved by configureAudio(true) and written back by configureAudio(false), together with
     * previousMicrophoneMute, so the device returns to its pre-call mode and mute state.
     */
    private int previousAudioMode;
    private boolean previousMicrophoneMute;
    /**
     * Set when onDestroy disconnects the room itself, so the later onDisconnected callback does
     * not run configureAudio(false) a second time.
     */
    private boolean disconnectedFromOnDestroy;
    private LinearLayout lnrCallOptions;
    private ChatManager chatManager;
    /**
     * Filled once by getRoomName; the same value is then used in the token URL, in the push
     * request and in connectToRoom, so the callee is told the room the caller actually joins.
     */
    private String roomName;
    private SmartTextView txtEncryptedCall, txtName, txtOngoingCall, txtVoiceCalling;
    private RoundedImageView imgProfilePic;
    private ImageView imgAudioOnOff, imgBack, imgCallCut, imgSpeakerOnOff,imgBluetooth;
    private AQuery aQuery;
    private Chronometer chronometer1;
    private FrameLayout frmProximity;
    /**
     * Volume stream in effect before this screen switched the volume keys to the voice-call
     * stream; onDestroy restores it.
     */
    private int previousVoiceControl;
    /**
     * Becomes true in addParticipant and never goes back; it decides whether callUnanswered or
     * callAnswered sends its message and whether the timeout closes the screen.
     */
    private boolean isCallAccepted = false;
    /**
     * Created when the activity is constructed and shared by the delayed tasks below, so onDestroy
     * can cancel the pending timeout through this same instance.
     */
    private Handler handler = new Handler();
    /**
     * Proximity sensor looked up in initComponents; getDefaultSensor returns null on a device
     * without one.
     */
    Sensor sensor;
    SensorManager sensorManager;
    /**
     * Ringback tone started in initComponents, stopped once a participant joins and released in
     * onDestroy.
     */
    private MediaPlayer player;
    /**
     * Timeout posted 60 seconds after setup; callUnanswered sends its missed-call message only
     * while no participant has joined, and the tone and finish run under the same condition, so
     * after acceptance this task has no visible effect.
     */
    private Runnable callWait = new Runnable() {
        @Override
        public void run() {
            callUnanswered();
            try {
                if (!isCallAccepted) {
                    playCallHangupTone();
                    finish();
                }
            } catch (Throwable w) {
                w.printStackTrace();
            }
        }
    };
    /**
     * Wall-clock milliseconds; startTime is set when a participant joins and endTime by
     * callAnswered, and their difference becomes the reported duration, for example 61000 minus
     * 1000 gives "60000".
     */
    private long startTime, endTime;

    /**
     * Reveals the encrypted-call label; it is posted two seconds after setup rather than shown at
     * once.
     */
    private Runnable visibleEncryptedCall = new Runnable() {
        @Override
        public void run() {
            txtEncryptedCall.setVisibility(View.VISIBLE);
        }
    };


    @Override
    public void preOnCreate() {
        super.preOnCreate();
    }

    @Override
    public void initComponents() {
        // Listens for Bluetooth link and wired-headset changes so audio routing can follow them;
        // the receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mReceiver, filter);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Sensor lookup is guarded separately so a failure here does not stop the rest of the
        // setup.
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } catch (Throwable w) {
            w.printStackTrace();
        }
        lnrCallOptions = (LinearLayout) findViewById(R.id.lnrCallOptions);
        // Call buttons stay hidden until the room connects, the connection fails or the network
        // drops.
        lnrCallOptions.setVisibility(View.GONE);

        try {
            imgBluetooth = (ImageView)findViewById(R.id.imgBluetooth);
            // When audio already goes to a Bluetooth A2DP device, the call is moved onto Bluetooth
            // SCO, which carries two-way voice, the speaker is turned off and the Bluetooth toggle
            // is shown.
            if (audioManager.isBluetoothA2dpOn()){
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                audioManager.setSpeakerphoneOn(false);
                imgBluetooth.setVisibility(View.VISIBLE);
            }
            // Ringback is loaded from the app's raw resources through an android.resource URI and
            // played until addParticipant stops it.
            player = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + R.raw.o2_ringback));
            player.start();


            // 60000 ms, that is 60 seconds, is how long the call rings before callWait treats it
            // as unanswered.
            handler.postDelayed(callWait, 60000);

            txtEncryptedCall = (SmartTextView) findViewById(R.id.txtEncryptedCall);
            handler.postDelayed(visibleEncryptedCall, 2000);

            frmProximity = (FrameLayout) findViewById(R.id.frmProximity);

            imgProfilePic = (RoundedImageView) findViewById(R.id.imgProfilePic);

            txtName = (SmartTextView) findViewById(R.id.txtName);
            txtOngoingCall = (SmartTextView) findViewById(R.id.txtOngoingCall);
            txtVoiceCalling = (SmartTextView) findViewById(R.id.txtVoiceCalling);
            imgBack = (ImageView) findViewById(R.id.imgBack);
            imgSpeakerOnOff = (ImageView) findViewById(R.id.imgSpeakerOnOff);
            imgCallCut = (ImageView) findViewById(R.id.imgCallCut);
            imgAudioOnOff = (ImageView) findViewById(R.id.imgAudioOnOff);

            chronometer1 = (Chronometer) findViewById(R.id.chronometer1);


            aQuery = new AQuery(this);
            chatManager = ChatManager.getInstance();

            // Saved before switching so the hardware volume keys adjust call volume during the
            // call and the old stream can be restored on destroy.
            previousVoiceControl = getVolumeControlStream();

            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            /*
             * Check the microphone permission.
             */
            if (!checkPermissionForMicrophone()) {
                // Without permission no track is created now; onRequestPermissionsResult creates
                // it once the user grants access.
                requestPermissionForMicrophone();
            } else {
                createAudioTrack();
            }

        } catch (Throwable w) {
            w.printStackTrace();
        }
    }

    /**
     * Relies on chatManager, txtName, imgProfilePic and aQuery set in initComponents, so it must
     * run after that method; it shows the callee's name and picture and starts the token request
     * that leads to connecting.
     */
    @Override
    public void prepareViews() {

        try {

            final String name = chatManager.getUserNameFromChannel(chatManager.getCurrentChannel());
            final String imgUrl = chatManager.getUserImageFromChannel(chatManager.getCurrentChannel());
            txtName.setText(name);

            // The picture is loaded 500 ms later with memory and file caching and the device width
            // as target width; an empty or blank URL falls back to the default profile drawable.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (imgUrl != null && imgUrl.trim().length() > 0) {
                        aQuery.id(imgProfilePic).image(imgUrl, true, true, getDeviceWidth(), 0);
                    } else {
                        imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
                    }
                }
            }, 500);


            /*
             * Get the Access Token for the Video Call
             */
            retrieveAccessTokenFromServer(new FutureCallback<JSONObject>() {
                @Override
                public void onCompleted(Exception ex, JSONObject jsonObject) {
                    connectToRoom();
                }
            });

        } catch (Throwable w) {
            w.printStackTrace();
        }
        // Global flag marking a call in progress; onDestroy sets it back to false.
        ChatManager.IS_CALL_RUNNING = true;

    }

    @Override
    public void setActionListeners() {

        // Giving the proximity overlay a click listener makes it clickable, so taps on it are
        // consumed while the sensor keeps it visible.
        frmProximity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Toggles Bluetooth SCO; the speaker is forced off in both branches, so switching
        // Bluetooth off leaves audio on the earpiece and the icon shows the new state.
        imgBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioManager.isBluetoothScoOn()){
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setSpeakerphoneOn(false);
                    imgBluetooth.setImageResource(R.drawable.bluetooth_disable);
                }else {
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    audioManager.setSpeakerphoneOn(false);
                    imgBluetooth.setImageResource(R.drawable.bluetooth);
                }
            }
        });

        // Exactly one of callUnanswered and callAnswered sends a message, because each checks
        // isCallAccepted the opposite way; unlike imgCallCut this path plays no hang-up tone.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callUnanswered();
                callAnswered();
                try {
                    // room is null if the token request has not finished, so leaving before
                    // connecting only closes the screen.
                    if (room != null) {
                        room.disconnect();
                    }
                    finish();
                } catch (Throwable w) {
                    w.printStackTrace();
                }
            }
        });

        imgCallCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callUnanswered();
                callAnswered();
                try {
                    if (room != null) {
                        room.disconnect();
                    }
                    playCallHangupTone();
                    finish();
                } catch (Throwable w) {
                    w.printStackTrace();
                }

            }
        });

        // Flips the local microphone track and swaps the icon to match; with no track, when
        // permission was never granted, the tap does nothing.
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

                } catch (Throwable w) {
                    w.printStackTrace();
                }
            }
        });

        imgSpeakerOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    // A visible Bluetooth toggle means SCO may be active; SCO is stopped first so
                    // the speaker change below actually takes effect.
                    if (imgBluetooth.getVisibility()==View.VISIBLE){
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                        imgBluetooth.setImageResource(R.drawable.bluetooth_disable);
                    }
                }catch (Throwable t){
                    t.printStackTrace();
                }
                try {
                    // The icon is chosen from the speaker state as read before the toggle, so it
                    // always shows the state just set.
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(false);
                        imgSpeakerOnOff.setImageResource(R.drawable.o2_speaker_mute);
                    } else {
                        audioManager.setSpeakerphoneOn(true);
                        imgSpeakerOnOff.setImageResource(R.drawable.o2_speaker_on);
                    }
                } catch (Throwable w) {
                    w.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The proximity listener is active only while the screen is in the foreground; onPause
            // removes it.
            sensorManager.registerListener(proxiListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Throwable w) {
            w.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            sensorManager.unregisterListener(proxiListener);
        } catch (Throwable w) {
            w.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {

        // The volume stream and global call flag are reset first, before any of the guarded
        // release steps below can fail.
        setVolumeControlStream(previousVoiceControl);
        ChatManager.IS_CALL_RUNNING = false;

        try{
            player.stop();
            player.release();
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            // Disconnects only when the room is not already disconnected, sets the flag that stops
            // onDisconnected from repeating the audio restore, and restores audio here directly
            // because the activity is ending.
            if (room != null && room.getState() != RoomState.DISCONNECTED) {
                room.disconnect();
                disconnectedFromOnDestroy = true;
                configureAudio(false);
            }
        }catch (Throwable w){
            w.printStackTrace();
        }

        try{
            // Removes the pending 60-second timeout so it cannot send a missed-call message or
            // finish after destruction.
            handler.removeCallbacks(callWait);
        }catch (Throwable w){
            w.printStackTrace();
        }

        /*
         * Release the local audio track ensuring any memory allocated to audio is freed.
         */
        try {
            // Releasing the track frees the microphone; setting the field to null keeps later null
            // checks from touching a released track.
            if (localAudioTrack != null) {
                localAudioTrack.release();
                localAudioTrack = null;
            }
        } catch (Throwable w) {
            w.printStackTrace();
        }

        try {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
        } catch (Throwable w) {
            w.printStackTrace();
        }

        super.onDestroy();
    }

    // A voice call needs the microphone only.
    private boolean checkPermissionForMicrophone() {
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForMicrophone() {
        // The explanatory toast appears only when the system reports a rationale should be shown;
        // the request is made in every case and its answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this, "The call needs the microphone", Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                MIC_PERMISSION_REQUEST_CODE);
    }

    private void createAudioTrack() {
        /*
         * Share your microphone
         */
        try {
            // The second argument creates the track already enabled; if creation throws, the field
            // stays null and the room is joined without audio.
            localAudioTrack = LocalAudioTrack.create(this, true);
        } catch (Throwable w) {
            w.printStackTrace();
        }

    }


    /**
     * Needs accessToken and roomName from the token request; audio is configured before
     * connecting, and the microphone track is published only if it exists, otherwise it can be
     * added later from onRequestPermissionsResult.
     */
    private void connectToRoom() {

        try {

            configureAudio(true);
            ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(accessToken)
                    .roomName(roomName);

            /*
             * Add local audio track to connect options to share with participants.
             */
            if (localAudioTrack != null) {
                connectOptionsBuilder
                        .audioTracks(Collections.singletonList(localAudioTrack));
            }

            room = Video.connect(this, connectOptionsBuilder.build(), roomListener());

        } catch (Throwable w) {
            w.printStackTrace();
        }

    }

    /**
     * With enable true it saves the current mode and mute state, takes transient audio focus,
     * enters communication mode, unmutes the microphone and uses the speaker unless a wired
     * headset is plugged in; with false it puts the saved mode and mute state back and gives up
     * focus.
     */
    private void configureAudio(boolean enable) {
        try {
            if (enable) {
                previousAudioMode = audioManager.getMode();
                /*
                 * Request audio focus before making any device switch.
                 */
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


                if (audioManager.isWiredHeadsetOn()) {
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    audioManager.setSpeakerphoneOn(true);
                }
            } else {
                audioManager.setMode(previousAudioMode);
                audioManager.abandonAudioFocus(null);
                audioManager.setMicrophoneMute(previousMicrophoneMute);
            }

            // This runs for both enable and disable: whenever A2DP is on, audio is routed to
            // Bluetooth SCO and the speaker is turned off, overriding the speaker choice made
            // above.
            if (audioManager.isBluetoothA2dpOn()){
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Throwable w) {
            w.printStackTrace();
        }
    }

    /**
     * Room callbacks that drive the call screen: connection shows the buttons, a joining
     * participant starts the timer, and a leaving participant ends the call.
     */
    private Room.Listener roomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {


                // The buttons appear as soon as the caller is in the room, before anyone else has
                // joined.
                lnrCallOptions.setVisibility(View.VISIBLE);

                try {
                    localParticipant = room.getLocalParticipant();
                    setTitle(room.getName());

                    // Only the first participant already in the room is added
                    for (Participant participant : room.getParticipants()) {
                        addParticipant(participant);
                        break;
                    }
                } catch (Throwable w) {
                    w.printStackTrace();
                }
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                // On failure the buttons are shown so the user can leave, and the audio changes
                // made by connectToRoom are undone.
                lnrCallOptions.setVisibility(View.VISIBLE);
                try {
                    configureAudio(false);
                } catch (Throwable w) {
                    w.printStackTrace();
                }
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                try {
                    localParticipant = null;
                    // Skipped when onDestroy caused the disconnect, because onDestroy already
                    // restored the audio.
                    if (!disconnectedFromOnDestroy) {
                        configureAudio(false);
                    }
                } catch (Throwable w) {
                    w.printStackTrace();
                }
            }

            @Override
            public void onParticipantConnected(Room room, Participant participant) {
                try {
                    addParticipant(participant);
                    // Switches the screen from calling to in-call: the speaker icon reflects the
                    // current route and the chronometer counts from the moment of joining.
                    imgSpeakerOnOff.setVisibility(View.VISIBLE);
                    imgSpeakerOnOff.setImageResource(audioManager.isSpeakerphoneOn() ? R.drawable.o2_speaker_on : R.drawable.o2_speaker_mute);
                    txtOngoingCall.setVisibility(View.VISIBLE);
                    txtVoiceCalling.setVisibility(View.GONE);
                    imgAudioOnOff.setVisibility(View.VISIBLE);
                    chronometer1.setVisibility(View.VISIBLE);
                    chronometer1.setBase(SystemClock.elapsedRealtime());
                    chronometer1.start();

                } catch (Throwable w) {
                    w.printStackTrace();
                }
            }

            @Override
            public void onParticipantDisconnected(Room room, Participant participant) {
                try {
                    // removeParticipant sends the hang-up message only for the tracked identity,
                    // but the tone and finish here run for any participant who leaves.
                    removeParticipant(participant);
                    playCallHangupTone();
                    finish();
                } catch (Throwable w) {
                    w.printStackTrace();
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
     * Every track callback is empty; the listener is attached in addParticipant but reacts to no
     * track event.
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
     * Marks the call accepted, records the start time for the duration, stops the ringback and
     * remembers which identity to expect on disconnect.
     */
    private void addParticipant(Participant participant) {

        try {
            isCallAccepted = true;
            // Reset on each call to this method, so the duration is measured from the latest join.
            startTime = System.currentTimeMillis();

            try{
                player.stop();
            }catch (Exception e){
                e.printStackTrace();
            }

            participantIdentity = participant.getIdentity();

            participant.setListener(participantListener());


        } catch (Throwable w) {
            w.printStackTrace();
        }
    }

    private void removeParticipant(Participant participant) {
        try {
            // A departure by any other identity than the one stored in addParticipant sends no
            // hang-up message.
            if (!participant.getIdentity().equals(participantIdentity)) {
                return;
            }

            callAnswered();

        } catch (Throwable w) {
            w.printStackTrace();
        }
    }

    /**
     * A reading below the sensor's maximum range counts as near; with a 5.0 cm maximum, 0.0 shows
     * the overlay and 5.0 hides it.
     */
    public SensorEventListener proxiListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.values[0] < sensor.getMaximumRange()) {
                frmProximity.setVisibility(View.VISIBLE);
            } else {
                frmProximity.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

    };

    /**
     * Requests a token for the chat identity and room name, both URL-encoded; on success it sends
     * the push request, stores the token and then calls the listener, while an error or a reply
     * without "token" shows a toast and closes the screen.
     */
    private void retrieveAccessTokenFromServer(final FutureCallback<JSONObject> listener) {
        try {

            // getRoomName also stores the name in the field, so the push request and connectToRoom
            // later use this same value.
            String roomName = getRoomName();

            String url = String.format(SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME + "videoToken?identity=%s&roomName=%s", Uri.encode(chatManager.getIdentity()), Uri.encode(roomName));
            Ion.with(this)
                    .load(url)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e == null && result.has("token")) {
                                sendPushNotificationToRecipient();
                                accessToken = result.get("token").getAsString();
                                listener.onCompleted(null, null);
                            } else {
                                Toast.makeText(O2AudioOutgoingActivity.this, "Token Error", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    });
        } catch (Throwable w) {
            w.printStackTrace();
        }
    }

    /**
     * Returns the cached name if present, otherwise builds ten characters drawn with SecureRandom
     * from 26 letters and 10 digits, giving 36^10, about 3.66 × 10^15, possible names.
     */
    private String getRoomName() {
        try {
            if (roomName != null && roomName.length() > 0) {
                return roomName;
            }

            int count = 10;
            String ALLOWED_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
            char[] chars = ALLOWED_CHARACTERS.toCharArray();

            StringBuilder sb = new StringBuilder();
            Random random = new SecureRandom();

            for (int i = 0; i < count; i++) {
                char c = chars[random.nextInt(chars.length)];
                sb.append(c);
            }

            roomName = sb.toString();
        } catch (Throwable w) {
            w.printStackTrace();
        }
        return roomName;
    }


    /**
     * Posts {"task":"pushNotificationCall","taskData":{...}} to the app server so the recipient is
     * alerted to the call and told which room to join.
     */
    private void sendPushNotificationToRecipient() {
        try {
            HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
            params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, O2AudioOutgoingActivity.this);
            params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
            params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
            params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("task", "pushNotificationCall");

                JSONObject taskData = new JSONObject();
                try{
                    // The caller identity is country code and mobile number from preferences
                    // joined by a dash, for example "91" and "12345" give "91-12345".
                    taskData.put("fromIdentity", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("countryCode", "") + "-" + SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("mobileno", ""));
                    // Any "+" is removed from the recipient identity, so "+4412" becomes "4412".
                    taskData.put("toIdentity", chatManager.getToIdentity(chatManager.getCurrentChannel()).replace("+", ""));
                    taskData.put("callType", "audio");
                    taskData.put("channelName", chatManager.getCurrentChannel());
                    taskData.put("channelID", chatManager.getActiveChannel().getSid());
                    taskData.put("roomName", roomName);
                }catch (Throwable w){}

                jsonObject.put("taskData", taskData);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
            params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(JSONObject response, boolean isSuccess, int statusCode) {

                    SmartUtils.hideLoadingDialog();
                    // Any status other than HTTP 200 shows a "Not Reachable" snackbar; a 200 reply
                    // needs no further action.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        return;
                    } else {
                        SmartUtils.showSnackBar(O2AudioOutgoingActivity.this, "Not Reachable", Snackbar.LENGTH_LONG);
                    }
                }

                @Override
                public void onResponseError() {

                }
            });
            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
        } catch (Throwable w) {
            w.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Counts as granted only when at least one result came back and all of them are granted,
        // so an empty array, as after a cancelled dialog, closes the screen.
        if (requestCode == MIC_PERMISSION_REQUEST_CODE) {
            boolean micPermissionGranted = grantResults.length > 0;

            for (int grantResult : grantResults) {
                micPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }

            if (micPermissionGranted) {
                createAudioTrack();
                // The token fetch may have connected to the room already: share the new track there
                if (localParticipant != null) {
                    // Publishes the new track on the room already joined, since connectToRoom ran
                    // without one.
                    localParticipant.addAudioTrack(localAudioTrack);
                }
            } else {
                finish();
            }
        }
    }


    @Override
    public int getLayoutID() {
        // Layout this screen inflates.
        return R.layout.o2_audio_outgoing;
    }

    @Override
    public void manageAppBar(android.support.v7.app.ActionBar actionBar, Toolbar toolBar, ActionBarDrawerToggle toggle) {

    }

    /**
     * Sends the missed-call message only while no participant has joined; otherwise it does
     * nothing.
     */
    private void callUnanswered() {

        if (!isCallAccepted) {
            try {
                JSONObject attributes = new JSONObject();
                JSONObject data = new JSONObject();
                attributes.put("type", "ACUA");
                attributes.put("channelName", chatManager.currentChannel);
                data.put("text", "Call Unanswered");
                attributes.put("msg", data);

                sendMessage("Missed Voice call", attributes);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void callAnswered() {
        // endTime is recorded on every call, but the message with its duration is sent only after
        // a participant has joined.
        endTime = System.currentTimeMillis();
        if (isCallAccepted) {
            try {
                JSONObject attributes = new JSONObject();
                JSONObject data = new JSONObject();
                attributes.put("type", "ACA");
                attributes.put("channelName", chatManager.currentChannel);
                // Duration is the millisecond difference written as a string, for example "45000"
                // for a 45-second call.
                attributes.put("duration", (endTime - startTime) + "");

                data.put("text", "Call Answered");
                attributes.put("msg", data);

                sendMessage("Voice Call Hang-up", attributes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Saves the message locally through chatManager and then sends it to the active Twilio Chat
     * channel, both carrying the same attributes and the same "O2ID" plus current-millisecond id,
     * for example "O2ID1234".
     */
    private void sendMessage(String message, JSONObject attributes) {

        try {
            ContentValues values = new ContentValues();
            long currentTime = System.currentTimeMillis();
            attributes.put("o2ID", "O2ID" + currentTime);

            String icon = "";
            // Channels whose unique name starts with "GRP" take the icon from the channel's
            // "groupIcon" attribute; others use the user's avatar from preferences.
            if (chatManager.currentChannel.startsWith("GRP")) {
                try {
                    icon = chatManager.getActiveChannel().getAttributes().getString("groupIcon");

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else {
                icon = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userAvatar", "");
            }

            attributes.put("icon", icon);

            values.put("channelSID", chatManager.getActiveChannel().getSid());
            values.put("channelUniqueName", chatManager.currentChannel);
            values.put("channelFriendlyName", chatManager.getActiveChannel().getFriendlyName());

            String sender = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "");
            values.put("message", sender + " : " + message);

            // The stored type is taken from the attributes; if it is missing, "T" is stored
            // instead.
            try {
                String msgType = attributes.getString("type");
                values.put("type", msgType);
            } catch (Exception e1) {
                e1.printStackTrace();
                values.put("type", "T");
            }

            values.put("messageOriginal", "");
            values.put("messageSID", "O2ID" + currentTime);
            values.put("timestamp", currentTime + "");
            values.put("status", "0");
            values.put("userName", chatManager.getIdentity());
            values.put("userID", chatManager.getIdentity());
            values.put("attribute", attributes.toString());
            values.put("msgIndex", "0");
            values.put("icon", icon);

            chatManager.storeMessage(values);


            Messages messageObj = chatManager.getActiveChannel().getMessages();
            final Message.Options options = Message.options();
            // The body is the sender's first name, " : " and the text, matching the locally stored
            // "message" value.
            options.withAttributes(attributes).withBody(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "") + " : " + message);
            messageObj.sendMessage(options, new CallbackListener<Message>() {
                @Override
                public void onSuccess(Message message1) {

                }
            });
        } catch (Throwable w) {
            w.printStackTrace();
        }
    }


    /**
     * Wraps the toast in runOnUiThread so callers on other threads can show it.
     */
    public void showToast() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SmartUtils.ting(O2AudioOutgoingActivity.this, "Call rejected");
            }
        });

    }


    @Override
    public void onNetworkChange(boolean online) {
        // When the network drops, the call buttons are shown even before the room connects.
        if (!online) {
            try {
                lnrCallOptions.setVisibility(View.VISIBLE);
            } catch (Throwable w) {
                w.printStackTrace();
            }
        }
    }


    /**
     * The back key is ignored; leaving the screen goes through imgBack or imgCallCut.
     */
    @Override
    public void onBackPressed() {

    }


    //For bluetooth headset

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {


        // Reacts 500 ms after each broadcast: a Bluetooth link routes audio to SCO and shows the
        // toggle, a lost link hides the toggle, and a headset plug change turns the speaker off
        // when a wired headset is present and on otherwise.
        @Override
        public void onReceive(Context context, final Intent intent) {

            // The intent parameter is final so this delayed runnable can still read its action.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {

                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                        audioManager.setSpeakerphoneOn(false);
                        imgBluetooth.setVisibility(View.VISIBLE);
                        imgBluetooth.setImageResource(R.drawable.bluetooth);

                    } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                        imgBluetooth.setVisibility(View.GONE);
                    } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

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
}
