/*
 * Shows an incoming group audio or video call invitation, turning the screen on over the lock
 * screen and alerting according to the phone's ringer mode. The caller's channel in IN_FROM gives
 * the name and avatar. If that lookup throws, the screen finishes at once, first opening the home
 * screen when no home instance exists. Accept opens the audio or video conference screen for the
 * room, while reject, a sixty-second timeout or that failed lookup clear
 * ChatManager.IS_CALL_RUNNING and close. Back presses are ignored, and onDestroy stops the
 * ringtone, the vibration and the pending timeout.
 */
package com.prisalin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.prisalin.chat.ChatManager;
import com.skyfishjy.library.RippleBackground;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartTextView;

public class O2ConferencePickerActivity extends O2CoreMaster {

    private RippleBackground rplAnim;
    private SmartTextView txtCallType, txtEncryptedCall, txtName;
    private RelativeLayout relCallPicker;
    private ImageView imgAccept, imgReject;
    private RoundedImageView imgProfilePic;
    /**
     * Intent extras read in initComponents; IN_TYPE must be present, since prepareViews and the
     * accept handler call equals on it, and the call in prepareViews is outside any try.
     */
    String IN_ROOMNAME, IN_FROM, IN_TOIDENTITY, IN_TYPE;

    @Override
    public void preOnCreate() {

        super.preOnCreate();
        Window window = getWindow();
        // Lets the window show over the keyguard and turn the display on, keeping it on while the
        // invitation is up.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void initComponents() {

        rplAnim = (RippleBackground) findViewById(R.id.rplAnim);

        IN_ROOMNAME = getIntent().getStringExtra("IN_ROOMNAME");
        IN_FROM = getIntent().getStringExtra("IN_FROM");
        IN_TOIDENTITY = getIntent().getStringExtra("IN_TOIDENTITY");
        IN_TYPE = getIntent().getStringExtra("IN_TYPE");

        // Any throw here is only logged, so fields assigned after the failing line stay null for
        // later methods.
        try {

            player = MediaPlayer.create(this, Settings.System.DEFAULT_RINGTONE_URI);
            vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            // After 60000 ms with no answer, callWait clears the call flag and closes the screen.
            handler.postDelayed(callWait,60000);


            txtEncryptedCall = (SmartTextView) findViewById(R.id.txtEncryptedCall);
            // The encrypted-call label appears 2000 ms after setup.
            handler.postDelayed(visibleEncryptedCall,2000);



            relCallPicker = (RelativeLayout) findViewById(R.id.relCallPicker);
            txtCallType = (SmartTextView) findViewById(R.id.txtCallType);

            imgAccept = (ImageView) findViewById(R.id.imgAccept);
            imgProfilePic = (RoundedImageView) findViewById(R.id.imgProfilePic);
            txtName = (SmartTextView) findViewById(R.id.txtName);

            imgReject = (ImageView) findViewById(R.id.imgReject);

            imgProfilePic = (RoundedImageView) findViewById(R.id.imgProfilePic);
            txtName = (SmartTextView) findViewById(R.id.txtName);

            aQuery = new AQuery(this);
            chatManager = ChatManager.getInstance();

            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            // Silent mode gives no alert, vibrate mode vibrates only, and normal mode vibrates and
            // plays the ringtone.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    Log.i("MyApp","Silent mode");
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    // The pattern alternates off and on times in ms: wait 0, buzz 100, pause 200,
                    // buzz 300, pause 400; repeat index 0 loops it from the start until onDestroy
                    // cancels it.
                    vib.vibrate(new long[]{0, 100, 200, 300, 400}, 0);
                    Log.i("MyApp","Vibrate mode");
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    vib.vibrate(new long[]{0, 100, 200, 300, 400}, 0);
                    player.start();
                    Log.i("MyApp", "Normal mode");
                    break;
            }
        }
        catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void prepareViews() {
        rplAnim.startRippleAnimation();
        try {

            String userName = chatManager.getUserNameFromChannel(IN_FROM);
            String userAvatar = chatManager.getUserImageFromChannel(IN_FROM);


            txtName.setText(userName);
            if (userAvatar != null && userAvatar.trim().length() > 0) {
                // Loads the avatar with AQuery memory and file caching, scaled to the device
                // width, with no fallback image.
                aQuery
                        .id(imgProfilePic)
                        .image(userAvatar, true, true, getDeviceWidth(), 0);

            } else {
                imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
            }

        }
        catch (Throwable e){
            e.printStackTrace();

            // The home screen is started only when it has no live instance, so the user lands on
            // home after this screen finishes.
            if(O2HomeActivity.instance == null){
                Intent loadIntent = new Intent(this, O2HomeActivity.class);
                startActivity(loadIntent);
                overridePendingTransition(0,0);
            }
            finish();
            ChatManager.IS_CALL_RUNNING = false;
            return;
        }


        // "caudio" selects the audio wording; any other type is treated as video.
        if (IN_TYPE.equals("caudio")){
            txtCallType.setText("Group Audio Invitation");
        }else {
            txtCallType.setText("Group Video Invitation");
        }

        // Set only once prepareViews gets this far; reject, the timeout and the failed lookup
        // clear it, while accept leaves it set.
        ChatManager.IS_CALL_RUNNING = true;
    }


    @Override
    public void setActionListeners() {

        imgAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rplAnim.stopRippleAnimation();
                try{

                    if (IN_TYPE.equals("caudio")) {

                        Intent confIntent = new Intent(O2ConferencePickerActivity.this, O2AudioConferenceActivity.class);
                        confIntent.putExtra("IN_ROOM", IN_ROOMNAME);
                        // The conference screen receives the caller and the target identity joined
                        // by one comma.
                        confIntent.putExtra("IN_INCOMING", IN_FROM+","+IN_TOIDENTITY);
                        startActivity(confIntent);

                    } else {

                        Intent confIntent = new Intent(O2ConferencePickerActivity.this, O2VideoConferenceActivity.class);
                        confIntent.putExtra("IN_ROOM", IN_ROOMNAME);
                        confIntent.putExtra("IN_INCOMING", IN_FROM+","+IN_TOIDENTITY);
                        startActivity(confIntent);

                    }

                    // This screen finishes after the launch; if the launch throws, the exception
                    // is only logged and the screen stays open.
                    finish();
                }
                catch(Throwable e){
                    e.printStackTrace();
                }
            }
        });

        imgReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rplAnim.stopRippleAnimation();
                ChatManager.IS_CALL_RUNNING = false;
                finish();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    /**
     * Runs on every exit path: stops and releases the player, cancels the repeating vibration and
     * removes callWait so it cannot finish the screen again later.
     */
    @Override
    protected void onDestroy() {
        try{
            try {
                if (player != null && player.isPlaying()) {
                    player.stop();
                }
                if (player != null) {
                    player.release();
                }
                if(vib != null && vib.hasVibrator()){
                    vib.cancel();
                }
            } catch(Exception e){
                e.printStackTrace();
            }
            try{
                handler.removeCallbacks(callWait);
            }
            catch(Throwable e){
                e.printStackTrace();
            }
        }
        catch(Throwable e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private AQuery aQuery;
    private ChatManager chatManager;
    MediaPlayer player;
    private Vibrator vib;
    /**
     * Posts callWait and visibleEncryptedCall to the thread that created this activity.
     */
    private Handler handler = new Handler();
    private AudioManager audioManager;

    private Runnable callWait = new Runnable() {
        @Override
        public void run() {
            ChatManager.IS_CALL_RUNNING = false;
            finish();
        }
    };

    private Runnable visibleEncryptedCall = new Runnable() {
        @Override
        public void run() {
            txtEncryptedCall.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public int getLayoutID() {
        return R.layout.o2_conference_picker;
    }

    @Override
    public void manageAppBar(ActionBar actionbar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {

    }

    /**
     * Left empty so back does nothing; the screen closes only through accept, reject, the timeout
     * or a failed lookup.
     */
    @Override
    public void onBackPressed() {

    }
}
