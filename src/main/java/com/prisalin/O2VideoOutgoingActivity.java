/*
 * Runs the caller's side of a one-to-one video call over the Video SDK. It plays a ringback tone,
 * fetches a room token for a random room name, asks the server to push that room name to the
 * callee, and then connects with the local camera and microphone tracks. Room and participant
 * listeners swap the local preview between the full-screen view and a draggable thumbnail as the
 * first remote participant's video arrives or leaves, and they close the screen when a remote
 * participant disconnects. Audio routing across speaker, wired headset and Bluetooth SCO is set on
 * connect and restored on disconnect or destroy, and a broadcast receiver reacts to headset and
 * Bluetooth changes in between. A 60-second timer ends an unanswered call, and the timer, the
 * hang-up buttons and the remote hang-up post a missed-call or hang-up message into the current
 * chat channel and the local store.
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
import android.view.MotionEvent;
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
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Message;
import com.twilio.chat.Messages;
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

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * prepareViews and setActionListeners read fields that initComponents assigns, such as
 * chatManager, txtName and lnrPreview, so the base class has to call initComponents before either
 * of them.
 */
public class O2VideoOutgoingActivity extends O2CoreMaster {

    private static final String TAG = "O2VideoOutgoingActivity";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;

    /**
     * Assigned by Video.connect in connectToRoom, so it stays null until the token arrives, which
     * is why the hang-up handlers check it before disconnecting.
     */
    private Room room;
    /**
     * Set in onConnected and cleared in onDisconnected; while it is non-null, tracks created later
     * in onResume or after a permission grant must also be published to the room.
     */
    private LocalParticipant localParticipant;

    private LinearLayout lnrCallOptions, lnrCallInfo;
    private ImageView imgBack, imgBluetooth, imgCallCut, imgVideoOnOff, imgAudioOnOff, imgSwitchCamera;
    private RoundedImageView imgProfilePic;
    private SmartTextView txtName, txtVideoPreviewStopped, txtEncryptedCall;

    private AudioManager audioManager;
    private MediaPlayer player;
    /**
     * Mode and microphone mute saved by configureAudio(true) and written back by
     * configureAudio(false), so the enable call has to run first for the restore to return the
     * earlier state.
     */
    private int previousAudioMode;
    private boolean previousMicrophoneMute;
    /**
     * Stream the volume keys controlled before initComponents pointed them at the voice-call
     * stream; onDestroy puts it back.
     */
    private int previousVoiceControl;

    private AQuery aQuery;

    /**
     * Filled only by a successful token response, just before connectToRoom runs.
     */
    private String accessToken;

    private VideoView primaryVideoView;
    private VideoView thumbnailVideoView;
    /**
     * Whichever of the two views currently renders the local camera; onResume attaches a recreated
     * track here so the preview comes back in the place it held before pausing.
     */
    private VideoRenderer localVideoView;

    /**
     * Set when onDestroy disconnects the room, so onDisconnected skips the audio restore and the
     * view move that onDestroy already handles.
     */
    private boolean disconnectedFromOnDestroy;
    private LocalAudioTrack localAudioTrack;
    private LocalVideoTrack localVideoTrack;
    private CameraCapturerCompat cameraCapturerCompat;

    private ChatManager chatManager;
    /**
     * Generated once by getRoomName and reused for the token request, the push payload and the
     * connect options, so all three name the same room.
     */
    private String roomName;
    /**
     * Identity of the single remote participant on screen; removeParticipant ignores disconnects
     * from anyone else.
     */
    private String participantIdentity;
    /**
     * isCallAccepted turns true when a remote participant joins and decides which call message is
     * sent; connected gates re-showing the call options when the video is tapped.
     */
    private boolean isCallAccepted = false, connected = false;

    /**
     * Main-thread handler shared by the unanswered-call timeout, the encrypted-label delay and the
     * auto-hide of the call options; onDestroy removes callWait and callOptionHide.
     */
    private Handler handler = new Handler();
    /**
     * Fires 60 seconds after initComponents. If nobody has joined by then, it sends the
     * missed-call message and closes the screen; once someone has joined, callUnanswered sends
     * nothing and the screen stays open.
     */
    private Runnable callWait = new Runnable() {
        @Override
        public void run() {
            callUnanswered();
            if (!isCallAccepted){
                finish();
            }
        }
    };

    /**
     * Draggable container for the thumbnail view; it is visible only while a remote video fills
     * the primary view.
     */
    RelativeLayout lnrPreview;
    Sensor sensor;
    SensorManager sensorManager;
    /**
     * Offsets from the finger's raw screen position to the preview's top-left corner, captured on
     * touch down and reused for every move.
     */
    float dX, dY;
    /**
     * Last handled touch action, used on ACTION_UP to tell a tap from a drag.
     */
    int lastAction;

    /**
     * Wall-clock milliseconds of the remote join and of the hang-up; their difference is the
     * duration sent in the answered-call message.
     */
    private long startTime,endTime;

    @Override
    public void preOnCreate() {
        super.preOnCreate();
    }

    @Override
    public int getLayoutID() {
        return R.layout.o2_video_outgoing;
    }

    /**
     * Sets up audio routing, the ringback tone, the timers and the view lookups. It then either
     * creates the media tracks or asks for camera and microphone permission, in which case the
     * tracks are created from onRequestPermissionsResult.
     */
    @Override
    public void initComponents() {
        // Turns on full logging for the video library, both overall and for its platform module.
        Video.setLogLevel(LogLevel.ALL);
        Video.setModuleLogLevel(LogModule.PLATFORM, LogLevel.ALL);
        // Bluetooth link broadcasts and wired-headset broadcasts drive audio routing through
        // mReceiver; the receiver is unregistered again in onDestroy.
        IntentFilter bluetoothIntentFilter = new IntentFilter();
        bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        registerReceiver(mReceiver, bluetoothIntentFilter);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            // Guarded so that a failure to get the sensor service only logs and setup continues.
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        lnrCallOptions = (LinearLayout) findViewById(R.id.lnrCallOptions);
        // Call options stay hidden until the room connects, when onConnected shows them.
        lnrCallOptions.setVisibility(View.GONE);

        imgBluetooth = (ImageView) findViewById(R.id.imgBluetooth);
        // If audio is already going to a Bluetooth A2DP device, the code switches to the SCO link
        // used for call audio, turns the speaker off and shows the Bluetooth button.
        if (audioManager.isBluetoothA2dpOn()) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            imgBluetooth.setVisibility(View.VISIBLE);
        }
        try {
            // Ringback tone built from the raw resource id; addParticipant stops it when someone
            // joins and onDestroy stops and releases it.
            player = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + R.raw.o2_ringback));
            player.start();
            // Unanswered-call timeout of 60 000 ms.
            handler.postDelayed(callWait, 60000);
            txtEncryptedCall = (SmartTextView) findViewById(R.id.txtEncryptedCall);
            // The encrypted-call label appears 2 000 ms after setup.
            handler.postDelayed(visibleEncryptedCall, 2000);
            txtVideoPreviewStopped = (SmartTextView) findViewById(R.id.txtVideoPreviewStopped);
            imgSwitchCamera = (ImageView) findViewById(R.id.imgSwitchCamera);
            lnrPreview = (RelativeLayout) findViewById(R.id.lnrPreview);
            lnrCallInfo = (LinearLayout) findViewById(R.id.lnrCallInfo);
            primaryVideoView = (VideoView) findViewById(R.id.primary_video_view);
            imgProfilePic = (RoundedImageView) findViewById(R.id.imgProfilePic);
            txtName = (SmartTextView) findViewById(R.id.txtName);
            thumbnailVideoView = (VideoView) findViewById(R.id.thumbnail_video_view);
            imgBack = (ImageView) findViewById(R.id.imgBack);
            imgVideoOnOff = (ImageView) findViewById(R.id.imgVideoOnOff);
            imgCallCut = (ImageView) findViewById(R.id.imgCallCut);
            imgAudioOnOff = (ImageView) findViewById(R.id.imgAudioOnOff);

            aQuery = new AQuery(this);
            chatManager = ChatManager.getInstance();

            // The current volume stream is saved before the volume keys are pointed at the
            // voice-call stream.
            previousVoiceControl = getVolumeControlStream();
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            // Track creation needs both permissions. Without them the request is made here, and
            // createAudioAndVideoTracks runs from the permission callback instead.
            if (!checkPermissionForCameraAndMicrophone()) {
                requestPermissionForCameraAndMicrophone();
            } else {
                createAudioAndVideoTracks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the callee's name and picture from the current chat channel, then starts the token
     * fetch whose success connects to the room.
     */
    @Override
    public void prepareViews() {
        String name = chatManager.getUserNameFromChannel(chatManager.getCurrentChannel());
        final String imgUrl = chatManager.getUserImageFromChannel(chatManager.getCurrentChannel());
        txtName.setText(name);
        // The picture is set half a second later; a null or blank URL falls back to the default
        // profile drawable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (imgUrl != null && imgUrl.trim().length() > 0) {
                    // AQuery loads the image with memory and file caching, with the device width
                    // as its target width.
                    aQuery.id(imgProfilePic).image(imgUrl, true, true, getDeviceWidth(), 0);
                } else {
                    imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
                }
            }
        }, 500);

        // This callback runs only on a successful token response, because failures finish the
        // screen instead, so connectToRoom is reached with accessToken filled.
        retrieveAccessTokenFromServer(new FutureCallback<JSONObject>() {
            @Override
            public void onCompleted(Exception e, JSONObject result) {
                connectToRoom();
            }
        });
        // Marks a call as running until onDestroy clears the flag.
        ChatManager.IS_CALL_RUNNING = true;
        // Starts the 7-second auto-hide for the call options.
        hideCallOption();
    }

    @Override
    public void setActionListeners() {
        // Drags the preview with the finger. On down it keeps the offset from the raw touch point
        // to the view's corner, and each move places the view at finger plus offset. For example,
        // a view at x=100 touched at raw x=150 gives dX=-50, and moving the finger to 300 puts the
        // view at 250.
        lnrPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:

                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        lastAction = MotionEvent.ACTION_DOWN;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        view.setY(event.getRawY() + dY);
                        view.setX(event.getRawX() + dX);
                        lastAction = MotionEvent.ACTION_MOVE;
                        break;

                    // A tap (down then up with no move) breaks out and is consumed. An up after a
                    // drag falls through to default and returns false.
                    case MotionEvent.ACTION_UP:
                        if (lastAction == MotionEvent.ACTION_DOWN)
                            break;

                    default:
                        return false;
                }
                return true;
            }
        });

        // Switches call audio onto or off the Bluetooth SCO link depending on its current state;
        // the speakerphone is turned off in both branches and the icon shows the new state.
        imgBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Only one of callUnanswered and callAnswered sends a message, since each checks
        // isCallAccepted the opposite way.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callUnanswered();
                callAnswered();
                if (room != null) {
                    room.disconnect();
                }
                finish();
            }
        });

        // Does the same as the back button, and also plays the hang-up tone before closing.
        imgCallCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callUnanswered();
                callAnswered();
                if (room != null) {
                    room.disconnect();
                }
                playCallHangupTone();
                finish();
            }
        });

        // Flips only the enabled flag of the local mic track and its icon; the track itself stays
        // in place. The handler does nothing before the track exists.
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

        // Flips only the enabled flag of the local camera track and swaps the icon; it does
        // nothing before the track exists.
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
        imgSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cameraCapturerCompat is assigned only in createAudioAndVideoTracks, so switching
                // depends on the tracks having been created.
                cameraCapturerCompat.switchCamera();
            }
        });


        primaryVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the video brings back hidden call options only after onConnected has set
                // connected, and posts another 7-second hide.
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

        /*
         * If the local video track was released when the app was put in the background, recreate.
         */
        if (localVideoTrack == null && checkPermissionForCameraAndMicrophone()) {
            // Recreated with the existing capturer and attached to localVideoView, so the preview
            // returns to whichever view held it when the app paused.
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
        try {
            // Kept inside a try because the track can still be null here while the permissions are
            // not granted.
            localVideoTrack.enable(true);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            localVideoTrack.enable(false);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        /*
         * Release the local video track before going in the background. This ensures that the
         * camera can be used by other applications while this app is in the background.
         */
        if (localVideoTrack != null) {
            /*
             * If this local video track is being shared in a Room, remove from local
             * participant before releasing the video track.
             */
            if (localParticipant != null) {
                localParticipant.removeVideoTrack(localVideoTrack);
            }
            localVideoTrack.release();
            // Nulling the field is what lets onResume detect the release and recreate the track.
            localVideoTrack = null;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Each teardown step sits in its own try block, so a failure in one step still lets the
        // later steps run. This first step restores the volume-key stream saved in initComponents.
        setVolumeControlStream(previousVoiceControl);
        ChatManager.IS_CALL_RUNNING = false;
        try {
            // If left pending, callWait could still send a missed-call message and finish after
            // the screen is gone.
            handler.removeCallbacks(callWait);
            handler.removeCallbacks(callOptionHide);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            player.stop();
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        /*
         * Always disconnect from the room before leaving the Activity.
         */
        try {
            // The room is disconnected only while it is not already disconnected, and the flag is
            // set before configureAudio so the onDisconnected callback does not repeat the
            // restore.
            if (room != null && room.getState() != RoomState.DISCONNECTED) {
                room.disconnect();
                disconnectedFromOnDestroy = true;
                configureAudio(false);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            /*
             * Release the local audio and video tracks.
             */
            if (localAudioTrack != null) {
                localAudioTrack.release();
                localAudioTrack = null;
            }
            if (localVideoTrack != null) {
                localVideoTrack.release();
                localVideoTrack = null;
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


    /**
     * True only when both camera and microphone are granted.
     */
    private boolean checkPermissionForCameraAndMicrophone() {
        int resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCameraAndMicrophone() {
        // Shows a hint when the system reports that a rationale is due, then asks for both
        // permissions in one request; the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this, "The call needs the camera and microphone", Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO},
                CAMERA_MIC_PERMISSION_REQUEST_CODE);
    }

    /**
     * Creates the mic track and a front-camera video track, and renders the local preview mirrored
     * in the full-screen view until a remote video takes that view.
     */
    private void createAudioAndVideoTracks() {
        // Share your microphone
        localAudioTrack = LocalAudioTrack.create(this, true);

        cameraCapturerCompat = new CameraCapturerCompat(this, CameraCapturer.CameraSource.FRONT_CAMERA);
        localVideoTrack = LocalVideoTrack.create(this, true, cameraCapturerCompat.getVideoCapturer());
        primaryVideoView.setMirror(true);
        localVideoTrack.addRenderer(primaryVideoView);
        localVideoView = primaryVideoView;
    }

    /**
     * Connects with the token and the room name, attaching each local track only if it exists. A
     * call placed before permission is granted therefore connects without media, and the
     * permission callback publishes the tracks later.
     */
    private void connectToRoom() {
        try {
            // The audio mode is switched before connecting; the room callbacks or onDestroy
            // restore it.
            configureAudio(true);
            ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(accessToken)
                    .roomName(roomName);

            if (localAudioTrack != null) {
                connectOptionsBuilder
                        .audioTracks(Collections.singletonList(localAudioTrack));
            }

            if (localVideoTrack != null) {
                connectOptionsBuilder.videoTracks(Collections.singletonList(localVideoTrack));
            }
            room = Video.connect(this, connectOptionsBuilder.build(), roomListener());
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * With enable true, it saves the mode and mic mute, takes transient audio focus on the voice
     * stream, switches to communication mode, unmutes the mic and turns the speakerphone on unless
     * a wired headset is plugged in. With enable false, it writes the saved mode and mute back and
     * abandons focus.
     */
    private void configureAudio(boolean enable) {
        try {
            if (enable) {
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
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private Room.Listener roomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                // Connected is set and the call options are shown at once, so later taps on the
                // video can bring them back.
                connected = true;
                lnrCallOptions.setVisibility(View.VISIBLE);
                try {
                    // Stored so that tracks created after connecting can be published to the room.
                    localParticipant = room.getLocalParticipant();

                    // Only the first remote participant is shown
                    for (Participant participant : room.getParticipants()) {
                        addParticipant(participant);
                        break;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                connected = true;
                lnrCallOptions.setVisibility(View.VISIBLE);
                try {
                    // Puts back the audio settings changed for the connect attempt.
                    configureAudio(false);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                try {
                    // Unless onDestroy caused the disconnect, this restores audio and moves the
                    // local preview back to full screen.
                    localParticipant = null;
                    if (!disconnectedFromOnDestroy) {
                        configureAudio(false);
                        moveLocalVideoToPrimaryView();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            public void onParticipantConnected(Room room, Participant participant) {
                try {
                    addParticipant(participant);
                    // A joining participant answers the call, so the callee info panel is hidden.
                    lnrCallInfo.setVisibility(View.GONE);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            public void onParticipantDisconnected(Room room, Participant participant) {
                try {
                    // Any remote participant leaving ends the call on this side with the hang-up
                    // tone; removeParticipant sends the answered message only for the participant
                    // on screen.
                    removeParticipant(participant);
                    playCallHangupTone();
                    finish();
                } catch (Throwable th) {
                    th.printStackTrace();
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
     * Per-participant callbacks. Only the video callbacks do anything here; the audio callbacks
     * are left empty.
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
                try {
                    // A video track published after joining is rendered full screen, and the
                    // stopped-preview label is hidden.
                    txtVideoPreviewStopped.setVisibility(View.GONE);
                    addParticipantVideo(videoTrack);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            public void onVideoTrackRemoved(Participant participant, VideoTrack videoTrack) {
                try {
                    removeParticipantVideo(videoTrack);
                } catch (Throwable th) {
                    th.printStackTrace();
                }

            }

            @Override
            public void onAudioTrackEnabled(Participant participant, AudioTrack audioTrack) {

            }

            @Override
            public void onAudioTrackDisabled(Participant participant, AudioTrack audioTrack) {

            }

            @Override
            public void onVideoTrackEnabled(Participant participant, VideoTrack videoTrack) {
                txtVideoPreviewStopped.setVisibility(View.GONE);
            }

            @Override
            public void onVideoTrackDisabled(Participant participant, VideoTrack videoTrack) {
                // The remote camera was turned off, so the stopped-preview label is shown.
                txtVideoPreviewStopped.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Marks the call accepted, starts the duration clock and stops the ringback for every joining
     * participant. A visible thumbnail means a remote video already fills the screen, so later
     * participants are neither shown nor given a listener.
     */
    @SuppressWarnings("all")
    private void addParticipant(Participant participant) {
        try {
            isCallAccepted = true;
            startTime = System.currentTimeMillis();
            try{
                player.stop();
            }catch(Exception e){
                e.printStackTrace();
            }
            if (thumbnailVideoView.getVisibility() == View.VISIBLE) {

                return;
            }
            // Remembered so that removeParticipant reacts only to this participant.
            participantIdentity = participant.getIdentity();

            /*
             * Add participant renderer
             */
            if (participant.getVideoTracks().size() > 0) {
                // Only the first existing video track is rendered; tracks added later arrive
                // through participantListener.
                addParticipantVideo(participant.getVideoTracks().get(0));
            }

            /*
             * Start listening for participant events
             */
            participant.setListener(participantListener());
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Gives the primary view to the remote video. The local preview moves to the thumbnail first,
     * and mirroring is turned off because only the local front-camera preview is mirrored.
     */
    private void addParticipantVideo(VideoTrack videoTrack) {
        try {
            moveLocalVideoToThumbnailView();
            primaryVideoView.setMirror(false);
            videoTrack.addRenderer(primaryVideoView);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void moveLocalVideoToThumbnailView() {
        try {
            // Runs only while the thumbnail is hidden, so repeated calls do not attach the
            // renderer twice; the preview is mirrored only for the front camera.
            if (thumbnailVideoView.getVisibility() == View.GONE) {
                lnrPreview.setVisibility(View.VISIBLE);
                thumbnailVideoView.setVisibility(View.VISIBLE);
                localVideoTrack.removeRenderer(primaryVideoView);
                localVideoTrack.addRenderer(thumbnailVideoView);
                // Makes onResume render a recreated track into the thumbnail.
                localVideoView = thumbnailVideoView;
                thumbnailVideoView.setMirror(cameraCapturerCompat.getCameraSource() ==
                        CameraCapturer.CameraSource.FRONT_CAMERA);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void removeParticipant(Participant participant) {
        try {
            // Disconnects from anyone other than the displayed participant are ignored.
            if (!participant.getIdentity().equals(participantIdentity)) {
                return;
            }
            // Sends the hang-up message with the call duration.
            callAnswered();
            /*
             * Remove participant renderer
             */
            if (participant.getVideoTracks().size() > 0) {
                // Only the first video track is detached, matching the one track addParticipant
                // rendered.
                removeParticipantVideo(participant.getVideoTracks().get(0));
            }

            moveLocalVideoToPrimaryView();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void removeParticipantVideo(VideoTrack videoTrack) {
        try {
            videoTrack.removeRenderer(primaryVideoView);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void moveLocalVideoToPrimaryView() {
        try {
            // Reverse of moveLocalVideoToThumbnailView, and it runs only while the thumbnail is
            // visible.
            if (thumbnailVideoView.getVisibility() == View.VISIBLE) {
                localVideoTrack.removeRenderer(thumbnailVideoView);
                thumbnailVideoView.setVisibility(View.GONE);
                lnrPreview.setVisibility(View.GONE);
                localVideoTrack.addRenderer(primaryVideoView);
                localVideoView = primaryVideoView;
                primaryVideoView.setMirror(cameraCapturerCompat.getCameraSource() ==
                        CameraCapturer.CameraSource.FRONT_CAMERA);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Fetches a video token for this user's identity and the room name. On success it first asks
     * for the callee push, then stores the token and calls listener with nulls. An error or a
     * reply without a token shows a toast and finishes the screen.
     */
    private void retrieveAccessTokenFromServer(final FutureCallback<JSONObject> listener) {
        try {
            roomName = getRoomName();
            // The identity and the room name are URL-encoded into the query string after
            // DOMAIN_NAME + videoToken.
            String tokenServiceUrl = String.format(SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME + "videoToken?identity=%s&roomName=%s", Uri.encode(chatManager.getIdentity()), Uri.encode(roomName));
            Ion.with(this)
                    .load(tokenServiceUrl)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            try {
                                if (e == null && result.has("token")) {
                                    sendPushNotificationToRecipient();
                                    accessToken = result.get("token").getAsString();
                                    listener.onCompleted(null, null);
                                } else {
                                    Toast.makeText(O2VideoOutgoingActivity.this, "Token Error", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    // Returns the current room name, generating a random 10-character one on first use
    private String getRoomName() {

        try {
            // Cached after the first call, so every later call returns the same name.
            if (roomName != null && roomName.length() > 0) {
                return roomName;
            }
            // With 36 symbols over 10 positions there are 36^10, about 3.7 × 10^15, possible
            // names, each symbol drawn from SecureRandom.
            String possible = "abcdefghijklmnopqrstuvwxyz0123456789";
            char[] charArray = possible.toCharArray();
            StringBuilder stringBuilder = new StringBuilder();
            Random random = new SecureRandom();
            for (int len = 0; len < 10; len++) {
                stringBuilder.append(charArray[random.nextInt(charArray.length)]);
            }

            roomName = stringBuilder.toString();

        } catch (Throwable th) {
            th.printStackTrace();
        }
        return roomName;
    }

    /**
     * Posts a pushNotificationCall task naming the caller, the callee, the channel and this room.
     * It goes through SmartWebManager's request queue, and any status other than 200 shows a
     * snackbar.
     */
    private void sendPushNotificationToRecipient() {
        Map<SmartWebManager.REQUEST_METHOD_PARAMS, Object> objMap = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        objMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        objMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        objMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        objMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("task", "pushNotificationCall");
            JSONObject jsonObject = new JSONObject();
            try {

                // Caller identity is countryCode-mobileno from shared preferences, each part empty
                // when unset.
                jsonObject.put("fromIdentity", (SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("countryCode", "") + "-" + SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("mobileno", "")));

                // Plus signs are removed from the callee identity.
                jsonObject.put("toIdentity", chatManager.getToIdentity(chatManager.getCurrentChannel()).replace("+", ""));
                jsonObject.put("callType", "video");
                jsonObject.put("channelName", chatManager.getCurrentChannel());
                jsonObject.put("channelID", chatManager.getActiveChannel().getSid());
                jsonObject.put("roomName", roomName);
            } catch (Throwable e) {
            }
            // taskData is attached even if filling it stopped partway, carrying the keys put up to
            // that point.
            params.put("taskData", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        objMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean status, int statusCode) {

                SmartUtils.hideLoadingDialog();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    SmartUtils.showSnackBar(O2VideoOutgoingActivity.this, "Not Reachable", Snackbar.LENGTH_LONG);
                }

            }

            @Override
            public void onResponseError() {

            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(objMap, null, "", true);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Starts from grantResults.length > 0 and ANDs in each result. A cancelled request gives
        // an empty array and closes the screen, as does any denial; two grants create the tracks.
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            boolean cameraAndMicPermissionGranted = grantResults.length > 0;

            for (int grantResult : grantResults) {
                cameraAndMicPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }

            if (cameraAndMicPermissionGranted) {
                createAudioAndVideoTracks();
                // The token fetch may have connected to the room already: share the new tracks there
                if (localParticipant != null) {
                    localParticipant.addAudioTrack(localAudioTrack);
                    localParticipant.addVideoTrack(localVideoTrack);
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Each broadcast is handled 500 ms later through a Handler on the receiving thread, which for
     * this registration is the main thread. ACL_CONNECTED routes audio to SCO and shows the
     * Bluetooth button, ACL_DISCONNECTED hides it, and a headset plug turns the speaker on unless
     * a wired headset is in. The disconnect-requested action matches no branch.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                        // bluetooth is on
                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                        audioManager.setSpeakerphoneOn(false);
                        imgBluetooth.setVisibility(View.VISIBLE);
                        imgBluetooth.setImageResource(R.drawable.bluetooth);
                    } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                        // bluetooth is off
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

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {

    }

    /**
     * Each call posts another 7 000 ms hide without cancelling earlier ones.
     */
    private void hideCallOption() {
        handler.postDelayed(callOptionHide, 7000);
    }

    private Runnable visibleEncryptedCall = new Runnable() {
        @Override
        public void run() {
            txtEncryptedCall.setVisibility(View.VISIBLE);

        }
    };
    private Runnable callOptionHide = new Runnable() {
        @Override
        public void run() {
            lnrCallOptions.setVisibility(View.GONE);

        }
    };

    @Override
    public void onNetworkChange(boolean isConnected) {
        if (!isConnected) {
            connected = true;
        }
    }


    /**
     * Stores a chat message locally and sends the same text, with data as attributes, on the
     * active channel. The body is firstName, then " : ", then message. The id O2ID followed by the
     * current millis is written into data and reused as messageSID, so both copies carry the same
     * id.
     */
    private void sendMessage(String message, JSONObject data) {
        try {
            ContentValues cv = new ContentValues();
            long longTime = System.currentTimeMillis();
            data.put("o2ID", "O2ID" + longTime);
            String icon = "";
            // Channels whose unique name starts with GRP use the group icon from the channel
            // attributes, falling back to empty; all others use the user's avatar from
            // preferences.
            if (chatManager.currentChannel.startsWith("GRP")) {
                try {
                    icon = chatManager.getActiveChannel().getAttributes().getString("groupIcon");
                } catch (Exception e) {
                    e.printStackTrace();
                    icon = "";
                }
            } else {
                icon = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userAvatar", "");
            }
            data.put("icon", icon);

            cv.put("channelSID", chatManager.getActiveChannel().getSid());
            cv.put("channelUniqueName", chatManager.currentChannel);
            cv.put("channelFriendlyName", chatManager.getActiveChannel().getFriendlyName());
            cv.put("message", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "") + " : " + message);

            try {
                // The row type comes from data and defaults to T when data has no type.
                cv.put("type", data.getString("type"));
            } catch (Exception e) {
                e.printStackTrace();
                cv.put("type", "T");
            }
            cv.put("messageOriginal", message);
            cv.put("messageSID", "O2ID" + longTime);
            cv.put("timestamp", "" + longTime);
            cv.put("status", "0");
            cv.put("userName", chatManager.getIdentity());
            cv.put("userID", chatManager.getIdentity());
            cv.put("attribute", data.toString());
            cv.put("msgIndex", "0");
            cv.put("icon", icon);

            // Saved locally before the send on the channel is attempted.
            chatManager.storeMessage(cv);
            Messages messagesObject = chatManager.getActiveChannel().getMessages();
            Message.Options options = Message.options();
            options.withAttributes(data).withBody(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "") + " : " + message);
            messagesObject.sendMessage(options, new CallbackListener<Message>() {
                @Override
                public void onSuccess(Message message) {
                }
            });
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Sends a VCUA missed-call message only while nobody has joined.
     */
    private void callUnanswered() {
        if (!isCallAccepted) {
            try {

                JSONObject data = new JSONObject();
                JSONObject msg = new JSONObject();
                data.put("type", "VCUA");
                data.put("channelName", chatManager.currentChannel);
                msg.put("text", "Call Unanswered");
                data.put("msg", msg);
                sendMessage("Missed Video call", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void callAnswered() {
        // endTime is always set, but the VCA message goes out only once someone has joined. The
        // duration is endTime - startTime in milliseconds, so a join at 1 000 and a hang-up at 61
        // 000 send "60000".
        endTime = System.currentTimeMillis();
        if (isCallAccepted) {
            try {
                JSONObject data = new JSONObject();
                JSONObject msg = new JSONObject();
                data.put("type", "VCA");
                data.put("channelName", chatManager.currentChannel);
                data.put("duration", ""+(endTime-startTime));
                msg.put("text", "Call Answered");
                data.put("msg", msg);
                sendMessage("Video Call Hang-up", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showToast() {
        // Posts to the UI thread so that it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SmartUtils.ting(O2VideoOutgoingActivity.this, "Call rejected");
            }
        });
    }

    /**
     * Consumes the back key without calling super, so back does not close the call; the screen
     * closes through its own buttons, the timeout or the call callbacks.
     */
    @Override
    public void onBackPressed() {
    }
}
