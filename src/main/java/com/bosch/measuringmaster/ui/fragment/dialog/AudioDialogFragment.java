/*
 * Shows a dialog that either records a new audio note into a directory or plays back an existing
 * note, chosen by the values passed to setAudioFile before the view is built. One shared state
 * field drives both modes: setRecordingState and setPlayState write it and relabel the buttons,
 * and onClick branches on it. Recording runs through startRecording and stopRecording, with
 * MediaRecorder callbacks and onPause also ending it. Playback runs through startPlaying, a
 * self-reposting update task and onCompletion. Results leave only through the
 * AudioNoteDialogListener callbacks, so setListener must be called before the user acts.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.utils.ConstantsUtils;

import java.io.File;
import java.io.IOException;

public class AudioDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener, MediaPlayer.OnCompletionListener,SeekBar.OnSeekBarChangeListener {

    /**
     * Request code that onRequestPermissionsResult matches to tell this dialog's microphone
     * request apart from others.
     */
    private static final int RECORD_REQUEST_CODE = 101;
    private static final String TAG = AudioDialogFragment.class.getCanonicalName();

    private SeekBar songProgressBar;
    private TextView txtDuration;

    /**
     * Recording and playback states share one enum and one field, so a single value also records
     * which mode the dialog is in; RecordingSaved has no branch in setRecordingState, so it shows
     * the default record icon.
     */
    private enum State {
        RecordingIdle,
        RecordingRunning,
        RecordingDone,
        RecordingSaved,
        PlaybackIdle,
        PlaybackRunning,
        PlaybackPause
    }

    private State state;

    private ImageButton audioRecordButton;
    private ImageButton audioPlayPauseButton;
    private AnimationDrawable recordingAnimation;
    private Button btn_cancel;
    private Button saveButton;

    private MediaRecorder recorder = null;

    private MediaPlayer player = null;

    /**
     * In recording mode this holds a directory until record() replaces it with the new file
     * created inside it; in playback mode it is the existing note.
     */
    private File audioFile;

    private boolean isExists;

    private AudioNoteDialogListener listener;

    private LinearLayout playLayout;

    /**
     * Handler on the creating thread that runs mAudioUpdateTimeTask; the seek bar callbacks remove
     * and repost that task on it.
     */
    private Handler audio_handler = new Handler();


    public static AudioDialogFragment newInstance(Context context) {
        return new AudioDialogFragment();
    }

    public AudioDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismiss();
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        // request a window without the title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= 19) {
            getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        View view = inflater.inflate(R.layout.fragment_dialog_audio_note, container);
        audioRecordButton = (ImageButton) view.findViewById(R.id.ic_audio_record);
        audioRecordButton.setOnClickListener(this);

        audioPlayPauseButton = (ImageButton) view.findViewById(R.id.ic_audio_play);
        audioPlayPauseButton.setOnClickListener(this);

        saveButton = (Button) view.findViewById(R.id.save_audio);
        saveButton.setOnClickListener(this);

        songProgressBar = (SeekBar) view.findViewById(R.id.songProgressBar);
        songProgressBar.setOnSeekBarChangeListener(this);
        songProgressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.text_blue), PorterDuff.Mode.MULTIPLY);
        songProgressBar.setScaleY(1.2f);

        txtDuration = (TextView) view.findViewById(R.id.duration);

        btn_cancel = (Button) view.findViewById(R.id.cancel_audio);
        btn_cancel.setOnClickListener(this);

        playLayout = (LinearLayout) view.findViewById(R.id.play_layout);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        lockScreenOrientation();
        // Sets the idle recording state first so the cancel and save labels exist in both modes;
        // the playback branch then overwrites them.
        setRecordingState(State.RecordingIdle);
        if (!isExists) {
            playLayout.setVisibility(View.INVISIBLE);
            audioRecordButton.setVisibility(View.VISIBLE);
            setRecordingState(State.RecordingIdle);
        } else {
            // Playback mode needs the file to be present; otherwise the play controls stay hidden
            // and the record button stays hidden too.
            if (audioFile != null && audioFile.exists()) {
                playLayout.setVisibility(View.VISIBLE);
                audioRecordButton.setVisibility(View.GONE);
                setPlayState(State.PlaybackIdle);
                try {
                    Uri uri = Uri.parse(audioFile.getAbsolutePath());
                    // Reads the stored duration before any player exists, so the label shows the
                    // full length before the first play.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(getActivity(),uri);
                    String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    int millSecond = Integer.parseInt(durationStr);
                    txtDuration.setText("" +milliSecsToTimer(millSecond));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }



        return view;
    }

    protected void makeRequest() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_REQUEST_CODE);
    }

    /**
     * Explains the need for the microphone before the system prompt; only the positive button goes
     * on to makeRequest, and declining just closes this explanation.
     */
    private void requestRecordPermission() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.request_record_permission);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                makeRequest();
            }

        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RECORD_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    record();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.record_permission_denied), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void record() {
        // Builds a file named by the current time in milliseconds with the .3gp extension inside
        // the directory held so far, for example 1500000000000.3gp, and keeps it for saving.
        audioFile = new File(audioFile,
                System.currentTimeMillis() + ".3gp");
        startRecording(audioFile.getAbsolutePath());
    }

    @Override
    public void onClick(View view) {
        if (view == audioRecordButton) {
            Log.e("Audio dialo ", " onClick-- view " + view + " state " + state);
            // A record tap starts only when the target directory exists; from Android M on the
            // microphone permission is checked first and may route through the permission dialog
            // instead.
            if (state == State.RecordingIdle) {
                if (audioFile != null && audioFile.exists()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            requestRecordPermission();
                        } else {
                            record();
                        }
                    } else {
                        record();
                    }
                }
            } else if (state == State.RecordingRunning) {
                // A second tap while recording finishes the take and enables the done button.
                stopRecording();
                setRecordingState(State.RecordingDone);
            }
        } else if (view == audioPlayPauseButton) {
            // The play button cycles idle, running and paused; from idle a fresh MediaPlayer is
            // created because onCompletion releases the old one.
            if (audioFile.exists()) {
                if (state == State.PlaybackIdle) {
                    startPlaying(audioFile.getAbsolutePath());
                    setPlayState(State.PlaybackRunning);
                } else if (state == State.PlaybackRunning) {
                    audioPause();
                    setPlayState(State.PlaybackPause);
                } else if (state == State.PlaybackPause) {
                    audioResume();
                    setPlayState(State.PlaybackRunning);
                }
            }
        } else if (view == btn_cancel) {
            // In playback mode this button means delete: playback stops first, then a confirmation
            // decides whether the listener is told to delete.
            if (state == State.PlaybackRunning || state == State.PlaybackIdle || state == State.PlaybackPause) {
                stopPlaying();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.sure_you_want_to_delete) + " ?");

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog closes on a confirmed delete only when a listener is set; a
                        // "no" answer closes it as well.
                        if (listener != null) {
                            listener.onDeleteClick(AudioDialogFragment.this);
                            listener.onCancelClick();
                            dismiss();
                        }

                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AudioDialogFragment.this.dismiss();
                    }
                });

                builder.create().show();
            } else {
                // In recording mode the button just closes the dialog and tells the listener.
                if (listener != null) {
                    listener.onCancelClick();
                }
                dismiss();
            }
        } else if (view == saveButton) {
            // Only a finished recording is handed over: the listener first gets onDeleteClick,
            // then onSaveClick with the new file; every other state just closes.
            if (state == State.RecordingDone && listener != null) {
                setRecordingState(State.RecordingSaved);
                if (audioFile.getAbsolutePath() != null) {
                    listener.onDeleteClick(AudioDialogFragment.this);
                }
                listener.onSaveClick(AudioDialogFragment.this, audioFile);
            }
            // Whatever the state, a save tap releases playback, closes the dialog and then reports
            // onCancelClick.
            stopPlaying();
            dismiss();
            if (listener != null) {
                listener.onCancelClick();
            }
        }
    }

    private void setRecordingAnimation(int resourceId) {
        if (audioRecordButton != null) {
            audioRecordButton.setImageResource(resourceId);
            // The recording icon is expected to be an AnimationDrawable; it is started when that
            // icon is set and stopped when the stop icon replaces it.
            if (recordingAnimation != null && resourceId == R.drawable.ic_audio_record_stop) {
                recordingAnimation.stop();
                recordingAnimation = null;
            }
            if (recordingAnimation == null && resourceId == R.drawable.ic_audio_recording) {
                recordingAnimation = (AnimationDrawable) audioRecordButton.getDrawable();
                if (recordingAnimation != null) {
                    recordingAnimation.start();
                }
            }
        }
    }

    private void startRecording(String outputFile) {
        // MediaRecorder requires this order: source, then output format, then encoder, then
        // prepare before start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(outputFile);
        // The recorder stops itself at this limit and reports it through onInfo, which finishes
        // the take.
        recorder.setMaxDuration(ConstantsUtils.AUDIO_NOTE_RECORD_MAX_DURATION);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOnErrorListener(this);
        recorder.setOnInfoListener(this);
        try {
            recorder.prepare();
            // The state becomes RecordingRunning before start so that stopRecording, which checks
            // it, can stop this recorder.
            setRecordingState(State.RecordingRunning);
            recorder.start();
        } catch (IOException e) {
            // A failed prepare resets the buttons and closes the dialog instead of leaving a
            // half-built recorder in use.
            setRecordingState(State.RecordingIdle);
            this.dismiss();
            Log.e(TAG, "Audio record error", e);
        }
    }

    private void stopRecording() {
        if (recorder != null) {
            // Stops and releases only while the state says a recording runs; in any other state
            // the recorder is left untouched.
            if (state == State.RecordingRunning) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        }
    }

    private void startPlaying(String inputFile) {
        player = new MediaPlayer();
        try {
            player.setOnCompletionListener(this);
            player.setDataSource(inputFile);
            player.prepare();
            player.start();
            // The bar works in percent, so its maximum is fixed at 100 and getProgressPercentage
            // maps positions into that range.
            songProgressBar.setProgress(0);
            songProgressBar.setMax(100);
            long totalDuration = player.getDuration();
            txtDuration.setText(""+milliSecsToTimer(totalDuration));
            progressBarUpdate();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, " IllegalArgumentException ", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, " IllegalStateException ", e);
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.audio_playback_error, Toast.LENGTH_LONG).show();
            Log.e(TAG, "Audio playback error", e);
        }
    }

    /**
     * Releasing and nulling the player also ends mAudioUpdateTimeTask, which reposts itself only
     * while player is non-null.
     */
    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }


    private void audioPause() {
        if (player != null) {
            player.pause();
        }
    }

    private void audioResume() {
        if (player != null) {
            player.start();
        }
    }

    private void cancel() {
        // Deletes the current file only in recording states, where audioFile points at the take
        // just made; onError is its caller.
        if (state == State.RecordingDone || state == State.RecordingIdle || state == State.RecordingRunning) {
            if (audioFile != null && audioFile.exists()) {
                audioFile.delete();
            }
        }
    }

    private void lockScreenOrientation() {
        // From API 18 the activity locks to its current orientation; older versions map the
        // current orientation to the matching sensor portrait or landscape mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mMediaPlayer) {
        // Shows a full bar and a zero time, then after 100 ms restores the total length, resets
        // the bar and releases the player so the next tap starts from the beginning.
        setPlayState(State.PlaybackIdle);
        songProgressBar.setProgress(100);
        txtDuration.setText("0:00");
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                txtDuration.setText("" + milliSecsToTimer(player.getDuration()));
                songProgressBar.setProgress(0);
                stopPlaying();
            }
        }, 100);
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // A recorder error deletes the take, returns to idle and tells the user.
        cancel();
        setRecordingState(State.RecordingIdle);
        Toast.makeText(getActivity(), R.string.audio_record_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Hitting the duration or file size limit ends the recording as if the user had tapped
        // stop.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            stopRecording();
            setRecordingState(State.RecordingDone);
        }
    }

    private void setRecordingState(State state) {
        this.state = state;
        // The default record icon is used unless the state is RecordingRunning, which switches to
        // the animated recording icon.
        int resourceId = R.drawable.ic_audio_record_default;
        if (state == State.RecordingIdle) {
            btn_cancel.setText(R.string.cancel);
            saveButton.setText(R.string.done);
            saveButton.setEnabled(false);
        } else if (state == State.RecordingRunning) {
            resourceId = R.drawable.ic_audio_recording;
            btn_cancel.setText(R.string.cancel);
            saveButton.setText(R.string.done);
            saveButton.setEnabled(false);
        } else if (state == State.RecordingDone) {
            btn_cancel.setText(R.string.cancel);
            saveButton.setText(R.string.done);
            saveButton.setEnabled(true);
        }
        setRecordingAnimation(resourceId);
    }

    private void setPlayState(State state) {
        this.state = state;
        // All three playback states label the buttons delete and ok and enable ok; they differ
        // only in the play or pause icon.
        if (state == State.PlaybackIdle) {
            audioPlayPauseButton.setImageResource(R.drawable.ic_audio_play_active);
            btn_cancel.setText(R.string.delete);
            saveButton.setText(R.string.ok);
            saveButton.setEnabled(true);
        } else if (state == State.PlaybackRunning) {
            audioPlayPauseButton.setImageResource(R.drawable.ic_audio_pause);
            btn_cancel.setText(R.string.delete);
            saveButton.setText(R.string.ok);
            saveButton.setEnabled(true);
        } else if (state == State.PlaybackPause) {
            audioPlayPauseButton.setImageResource(R.drawable.ic_audio_play_active);
            btn_cancel.setText(R.string.delete);
            saveButton.setText(R.string.ok);
            saveButton.setEnabled(true);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen finishes a running recording, which becomes ready to save, and pauses
        // playback rather than stopping it.
        if (recorder != null) {
            stopRecording();
            setRecordingState(State.RecordingDone);
        }
        if (player != null) {
            audioPause();
            setPlayState(State.PlaybackPause);
        }
    }

    public interface AudioNoteDialogListener {
        public void onSaveClick(AudioDialogFragment dialog, File file);

        public void onDeleteClick(AudioDialogFragment dialog);

        public void onCancelClick();

    }

    /**
     * Must be called before the view is built: with isExists false the file is the directory new
     * recordings go into, with true it is the note to play.
     */
    public void setAudioFile(File audioFile, boolean isExists) {
        this.isExists = isExists;
        this.audioFile = audioFile;
    }

    public void progressBarUpdate() {
        // Schedules one run of the update task after 15 ms; the task keeps itself going from
        // there.
        audio_handler.postDelayed(mAudioUpdateTimeTask, 15);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        // Pauses bar updates while the user drags, so the task does not move the thumb under the
        // finger.
        audio_handler.removeCallbacks(mAudioUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        audio_handler.removeCallbacks(mAudioUpdateTimeTask);
        int totalDuration = 0;
        if (player != null) {
            totalDuration = player.getDuration();
            // Converts the dropped percentage back to milliseconds with progressToTimer, seeks
            // there, and restarts updates even when no player exists.
            int currentPosition = progressToTimer(seekbar.getProgress(), totalDuration);
            player.seekTo(currentPosition);
        }
        progressBarUpdate();
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int i, boolean b) {

    }

    /**
     * Updates the remaining time and the progress bar while playing
     */
    private Runnable mAudioUpdateTimeTask = new Runnable() {
        public void run() {
            if (player != null) {
                    long totalDuration = player.getDuration();
                    long currentDuration = player.getCurrentPosition();
                    // Shows the remaining time, not the elapsed time; for a total of 120,000 ms at
                    // position 30,000 ms the label reads 1:30 and the bar 25.
                    txtDuration.setText("" + milliSecsToTimer(totalDuration - currentDuration));
                    int progress = getProgressPercentage(currentDuration, totalDuration);
                    songProgressBar.setProgress(progress);
                    audio_handler.postDelayed(this, 15);
            }
        }
    };

    public String milliSecsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";

        // Durations are capped at the recording limit before formatting, so no label exceeds the
        // longest possible recording.
        if(milliseconds > ConstantsUtils.AUDIO_NOTE_RECORD_MAX_DURATION){
            milliseconds = ConstantsUtils.AUDIO_NOTE_RECORD_MAX_DURATION;
        }
        // Convert total duration into time
        int hours = (int) (milliseconds / (1000 * 60 * 60) % 24);
        int minutes = (int) (milliseconds / (1000 * 60) % 60);
        // Seconds are rounded up, not truncated; for 65,400 ms below the cap, minutes is 1 and
        // seconds is ceil(65.4) = 66 mod 60 = 6, giving "1:06".
        int seconds = (int) (Math.ceil(milliseconds / 1000.0) % 60);
        // Add hours if there
        if (hours > 0) {
            // Hours appear only when non-zero; minutes are never zero-padded, seconds always are.
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }
        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Function to get Progress percentage
     *
     * @param currentDuration
     * @param totalDuration
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        Double percentage = 0d;
        long currentSeconds = currentDuration;
        double totalSeconds = (double) (totalDuration);

        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     *
     * @param progress      percentage
     * @param totalDuration returns current duration in milliseconds
     */
    public int progressToTimer(int progress, int totalDuration) {
        // The total is cut to whole seconds first and the result is whole seconds, so seek targets
        // land on second boundaries; 50 percent of 125,700 ms gives 125 s, then 62.5 truncated to
        // 62, returned as 62,000 ms.
        totalDuration = totalDuration / 1000;
        int currentDuration = 0;
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    /**
     * Returns null until setListener has been called; all listener calls in onClick check for
     * that.
     */
    public AudioDialogFragment.AudioNoteDialogListener getListener() {
        return listener;
    }

    public void setListener(AudioDialogFragment.AudioNoteDialogListener listener) {
        this.listener = listener;
    }
}
