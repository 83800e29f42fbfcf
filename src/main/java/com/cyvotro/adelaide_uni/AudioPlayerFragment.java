/*
 * Plays the audio file named by the "audioUrl" argument. onCreateView builds a MediaPlayer and
 * starts preparing it in the background. onPrepared then hides the progress view, sizes the seek
 * bar to the duration and shows play. Play and pause swap the two buttons and start or stop a task
 * that copies the playback position to the seek bar every 500 ms. Completion, errors and
 * onDestroyView also stop that task, and onDestroyView releases the player.
 */
package com.cyvotro.adelaide_uni;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

/**
 * Plays the audio file at the "audioUrl" argument with play and pause buttons and a seek bar.
 */
public class AudioPlayerFragment extends Fragment implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "AudioPlayerFrag";

    /**
     * Milliseconds, as postDelayed takes them; the seek bar counts milliseconds as well, because
     * its max is set to the duration.
     */
    private static final int updateTime = 500; // how often the seek bar follows playback

    private MediaPlayer mediaPlayer;

    private View buttonPlay;
    private View buttonPause;
    private View progressAudio;
    private SeekBar seekBar;

    /**
     * Posts to the thread that creates the fragment, so the update task runs where it may touch
     * the seek bar.
     */
    Handler mSeekHandler = new Handler();

    /**
     * Reposts itself on every run, so it repeats until removeCallbacks. For example, 2000 ms into
     * an 8000 ms file it leaves the bar a quarter full.
     */
    Runnable mUpdateSeekTask = new Runnable() {

        public void run() {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            mSeekHandler.postDelayed(this, updateTime);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.audio_player_layout, container, false);

        buttonPlay = rootView.findViewById(R.id.buttonControllerPlay);
        buttonPlay.setOnClickListener(this);
        buttonPause = rootView.findViewById(R.id.buttonControllerPause);
        buttonPause.setOnClickListener(this);
        progressAudio = rootView.findViewById(R.id.progressAudio);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // The progress view shows until the file is ready to play
        mediaPlayer = new MediaPlayer();
        // The listeners are set before prepareAsync so no prepared or error callback can be
        // missed.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(getArguments().getString("audioUrl"));
            // Returns at once; onPrepared or onError follows later on the main thread.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A failure before preparation, such as a data source that cannot be set, gets the
            // same hidden controls and toast as a failure reported by the player.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }

        return rootView;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        progressAudio.setVisibility(View.GONE);
        // The duration is in milliseconds, so bar progress and player position share one scale.
        seekBar.setMax(mp.getDuration());
        buttonPlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonControllerPlay:
                mediaPlayer.start();
                buttonPlay.setVisibility(View.GONE);
                buttonPause.setVisibility(View.VISIBLE);
                // post runs the first update at once, and it then repeats every 500 ms.
                mSeekHandler.post(mUpdateSeekTask);
                break;
            case R.id.buttonControllerPause:
                mediaPlayer.pause();
                // Stopping the updates keeps the bar where playback paused.
                mSeekHandler.removeCallbacks(mUpdateSeekTask);
                buttonPause.setVisibility(View.GONE);
                buttonPlay.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mSeekHandler.removeCallbacks(mUpdateSeekTask);
        seekBar.setProgress(0);
        buttonPause.setVisibility(View.GONE);
        buttonPlay.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mSeekHandler.removeCallbacks(mUpdateSeekTask);
        progressAudio.setVisibility(View.GONE);
        buttonPlay.setVisibility(View.GONE);
        buttonPause.setVisibility(View.GONE);
        Toast.makeText(getActivity(), R.string.media_error, Toast.LENGTH_LONG).show();
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The update task's own setProgress also lands here with fromUser false; seeking only on
        // user changes stops the player from seeking to its own position every 500 ms.
        if (fromUser) {
            mediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onDestroyView() {
        // Callbacks go first, so a pending update cannot read the position of a player that has
        // already been released.
        mSeekHandler.removeCallbacks(mUpdateSeekTask);
        mediaPlayer.release();
        super.onDestroyView();
    }
}
