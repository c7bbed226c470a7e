/*
 * Records a voice message while the record button is held, lets the user play it back, then
 * uploads the file and hands its URL and duration back to the caller. A long press starts
 * MediaRecorder and a 61-second CountDownTimer. Lifting the finger, or the timer finishing, stops
 * the recording and swaps the record button for play/pause, re-record and send controls. Playback
 * uses the single MediaPlayer in mMediaPlayer, created on demand and released by stopPlaying.
 * uploadFile reads the duration and posts the file through SmartWebManager; on a 200 response it
 * finishes with RESULT_OK and the extras IN_AUDIO_URL and IN_DURATION.
 */
package com.prisalin;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.skyfishjy.library.RippleBackground;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class O2AudioRecordActivity extends O2CoreMaster {

    private ImageView imgClose;
    private SmartTextView txtTimer;
    private SmartTextView txtUploading;
    private GifImageView imgWave;
    private RippleBackground rplAnim;
    private ImageView imgRecord;
    private ImageView imgPlayPause;
    private ImageView txtReRecord;
    private ImageView txtSend;
    private LinearLayout lnrOption;

    /**
     * Set by setFileNameAndPath before each recording. mFilePath is the file that playback,
     * getDuration and the upload all read.
     */
    private String mFileName = null;
    private String mFilePath = null;
    /**
     * Non-null only from startRecording until the recording is stopped or released.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Set only when a long press actually started recording, so a short tap's ACTION_UP does not
     * call stopRecording.
     */
    private boolean isSpeakButtonLongPressed = false;

    private MediaPlayer mMediaPlayer = null;
    /**
     * Toggled after each onPlay call and cleared by stopPlaying, so completion and re-record
     * return the button to its play state.
     */
    private boolean isPlaying = false;
    /**
     * Recording length in milliseconds, read before the upload so the response listener can send
     * it back.
     */
    private long duration;

    @Override
    public int getLayoutID() {
        return R.layout.o2_audio_record;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void manageAppBar(ActionBar ref_actionBar, Toolbar ref_toolbar, ActionBarDrawerToggle ref_drawerToggle) {

    }

    @Override
    public void prepareViews() {

    }

    @Override
    public void preOnCreate() {
        super.preOnCreate();
    }

    @Override
    public void initComponents() {
        // Asks for the microphone permission up front. The long-press handler asks again and
        // records only when that call returns true.
        askAudioRecordPermission();
        imgClose = (ImageView) findViewById(R.id.imgClose);
        txtTimer = (SmartTextView) findViewById(R.id.txtTimer);
        txtUploading = (SmartTextView) findViewById(R.id.txtUploading);
        imgWave = (GifImageView) findViewById(R.id.imgWave);
        rplAnim = (RippleBackground) findViewById(R.id.rplAnim);
        imgRecord = (ImageView) findViewById(R.id.imgRecord);
        imgPlayPause = (ImageView) findViewById(R.id.imgPlayPause);
        txtReRecord = (ImageView) findViewById(R.id.txtReRecord);
        txtSend = (ImageView) findViewById(R.id.txtSend);
        lnrOption = (LinearLayout) findViewById(R.id.lnrOption);
    }

    @Override
    public void setActionListeners() {
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unless a recording is running, mRecorder is null here and stop throws
                // NullPointerException. The catch absorbs it, so the activity still finishes.
                try {
                    mRecorder.stop();
                    mRecorder.release();
                    mRecorder = null;
                    stopTimer();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                finish();
            }
        });

        imgRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so long-click detection keeps
                // working. Lifting the finger after a long press ends the recording.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isSpeakButtonLongPressed) {
                        isSpeakButtonLongPressed = false;
                        stopRecording();
                    }
                }
                return false;
            }
        });

        imgRecord.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (askAudioRecordPermission()) {
                    startRecording();
                    isSpeakButtonLongPressed = true;
                }
                // Consumes the long press, so no click follows it.
                return true;
            }
        });

        txtReRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the initial state. The earlier file stays on disk, and the next
                // recording gets a new path.
                imgPlayPause.setVisibility(View.GONE);
                imgRecord.setVisibility(View.VISIBLE);
                lnrOption.setVisibility(View.INVISIBLE);
                txtTimer.setTextColor(getResources().getColor(R.color.white));
                txtTimer.setText("00:00");
                stopPlaying();
            }
        });


        txtSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadFile();
            }
        });

        imgPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onPlay gets the state from before the toggle: false starts or resumes, true
                // pauses.
                onPlay(isPlaying);
                isPlaying = !isPlaying;
            }
        });
    }

    public void startRecording() {
        rplAnim.startRippleAnimation();
        setFileNameAndPath();
        // A new recorder for each take. The setters must come in this order: source, then format,
        // then output file and encoder, all before prepare. MediaRecorder rejects other orders
        // with IllegalStateException.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFilePath);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Mono recording.
        mRecorder.setAudioChannels(1);

        try{
            mRecorder.prepare();
            mRecorder.start();
            startTimer();
        }catch (IOException e){
            e.printStackTrace();
            // Nothing is recorded: the recorder is freed and the ripple stops.
            mRecorder.release();
            rplAnim.stopRippleAnimation();
        }
    }

    /**
     * Creates the O2 folder in external storage if it is absent and names the file after the
     * current time, for example O2_<millis>.mp4 inside that folder.
     */
    public void setFileNameAndPath(){
        File f = new File(Environment.getExternalStorageDirectory()+"/O2");
        if (!f.exists()) {
            f.mkdir();
        }

        try {
            // If a file with that timestamp already exists, the loop builds the name again. Once a
            // millisecond has passed, currentTimeMillis gives a new value.
            do {
                mFileName = "O2_" + System.currentTimeMillis() + ".mp4";
                mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                mFilePath += "/O2/"+mFileName;
                f = new File(mFilePath);
            }while (f.exists() && !f.isDirectory());
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    public void stopRecording() {
        rplAnim.stopRippleAnimation();
        // stop can throw, for example when stopped right after start. The recorder is freed then
        // too, and the record button stays, as there is no recording to play.
        try {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // Null when the 61 s timer has already stopped the recording.
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            stopTimer();
            txtTimer.setTextColor(getResources().getColor(R.color.white));
            txtTimer.setText("00:00");
            return;
        }
        // Only a successful stop reaches here, showing play/pause and the re-record/send row.
        imgPlayPause.setVisibility(View.VISIBLE);
        imgRecord.setVisibility(View.GONE);
        lnrOption.setVisibility(View.VISIBLE);
        stopTimer();
    }

    private void startTimer() {
        txtTimer.setTextColor(getResources().getColor(R.color.accent));
        countDownTimer.start();
    }

    private void stopTimer() {
        countDownTimer.cancel();
    }

    /**
     * Counts down 61 s in 1 s ticks, so the display shows the seconds left, not the seconds
     * elapsed.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(61000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // min holds whole seconds left. For example, 9500 ms gives "9", which is padded to
            // "00:09", and 45200 ms gives "00:45".
            String min = millisUntilFinished / 1000 + "";
            String time = "";
            if (min.length() < 2) {
                time = "00:" + "0" + min;
            } else {
                time = "00:" + min;
            }
            txtTimer.setText(time);
        }

        @Override
        public void onFinish() {
            txtTimer.setText("00:00");
            // Running out of time stops the recording as a finger lift would.
            // isSpeakButtonLongPressed stays true, so a later lift calls stopRecording again with
            // a null recorder and takes its catch path.
            stopRecording();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Only playback stops on pause. A recording in progress keeps running.
        if (mMediaPlayer != null) {
            stopPlaying();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            stopPlaying();
        }
        // A recording still running is dropped with its timer.
        stopTimer();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }


    /**
     * Starts from the beginning when no player exists, resumes a paused one, or pauses a playing
     * one.
     */
    private void onPlay(boolean isPlaying) {
        if (!isPlaying) {
            //currently MediaPlayer is not playing audio
            if (mMediaPlayer == null) {
                startPlaying(); //start from beginning
            } else {
                resumePlaying(); //resume the currently paused MediaPlayer
            }
        } else {
            //pause the MediaPlayer
            pausePlaying();
        }
    }

    /**
     * Builds a new player on mFilePath and shows the wave animation and the pause icon.
     */
    private void startPlaying() {
        imgWave.setVisibility(View.VISIBLE);
        imgPlayPause.setImageResource(R.drawable.o2_pause_button_record);
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(mFilePath);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    mMediaPlayer.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        // On completion, stopPlaying nulls mMediaPlayer and clears isPlaying, so the next press
        // goes to startPlaying again.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying();
            }
        });
    }

    /**
     * Keeps the player and its position, so resumePlaying carries on from there.
     */
    private void pausePlaying() {
        imgWave.setVisibility(View.INVISIBLE);
        imgPlayPause.setImageResource(R.drawable.o2_play_button_record);
        mMediaPlayer.pause();
    }

    private void resumePlaying() {
        imgWave.setVisibility(View.VISIBLE);
        imgPlayPause.setImageResource(R.drawable.o2_pause_button_record);
        mMediaPlayer.start();
    }

    /**
     * The play icon and a false isPlaying are set whether or not a player exists. Release and the
     * null assignment let onPlay start afresh.
     */
    private void stopPlaying() {
        try {
            imgWave.setVisibility(View.INVISIBLE);
            imgPlayPause.setImageResource(R.drawable.o2_play_button_record);
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            isPlaying = false;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void uploadFile() {
        // Must run before stopPlaying. getDuration reads from mMediaPlayer or creates one, and
        // stopPlaying then releases it.
        duration = getDuration();
        stopPlaying();
        imgWave.setVisibility(View.VISIBLE);
        txtUploading.setVisibility(View.VISIBLE);
        txtTimer.setVisibility(View.INVISIBLE);

        SmartUtils.showLoadingDialog(this, "Sending Voice Message...");

        // Request settings for SmartWebManager, keyed by its parameter enum. The URL is the
        // application's configured domain.
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> arrParam = new HashMap<>();
        arrParam.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, O2AudioRecordActivity.this);
        arrParam.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        arrParam.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        arrParam.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        // Body sent with the file: {"task":"fileUpload","taskData":{"type":"A","userID":<stored
        // userID, or "" if none>}}.
        JSONObject params = new JSONObject();
        try {
            params.put("task", "fileUpload");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("type", "A");
                taskData.put("userID", SmartApplication.get().readSharedPreferences().getString("userID", ""));
            } catch (Throwable throwable) {
            }
            params.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        arrParam.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        // Each path hides the loading dialog. Non-200 statuses and transport errors restore the
        // timer view and show an error message.
        arrParam.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean fromCache, int statusCode) {
                SmartUtils.hideLoadingDialog();

                // Only status 200 returns a result. The URL comes from data.fileURL, and the
                // duration goes as a string of milliseconds, for example "12500".
                if(statusCode==200){
                    try {
                        String fileURL = response.getJSONObject("data").getString("fileURL");
                        Intent intent = new Intent();
                        intent.putExtra("IN_AUDIO_URL", fileURL);
                        intent.putExtra("IN_DURATION", duration+"");
                        setResult(RESULT_OK, intent);
                        finish();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else {
                    imgWave.setVisibility(View.GONE);
                    txtUploading.setVisibility(View.GONE);
                    txtTimer.setVisibility(View.VISIBLE);
                    SmartUtils.ting(O2AudioRecordActivity.this, "Voice upload error");
                }
            }

            @Override
            public void onResponseError() {
                imgWave.setVisibility(View.GONE);
                txtUploading.setVisibility(View.GONE);
                txtTimer.setVisibility(View.VISIBLE);
                SmartUtils.ting(O2AudioRecordActivity.this, "Voice upload error");
                SmartUtils.hideLoadingDialog();
            }
        });
        // Queues the upload of the file at mFilePath with the settings in arrParam. The listener
        // above runs when it completes.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueFilesUploadWithTag(arrParam, mFilePath, "file", "", true);
    }

    /**
     * Gets the length in ms from the current player, or opens the file in a new player to read it.
     * Any exception gives 0. A newly created player stays in mMediaPlayer until stopPlaying
     * releases it.
     */
    private long getDuration(){
        try {
            int duration = 0;
            if(mMediaPlayer != null){
                duration = mMediaPlayer.getDuration();
            }else{
                mMediaPlayer = new MediaPlayer();
                try {
                    mMediaPlayer.setDataSource(mFilePath);
                    mMediaPlayer.prepare();
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer mp) {

                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
                duration = mMediaPlayer.getDuration();
            }
            return duration;
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }
}
