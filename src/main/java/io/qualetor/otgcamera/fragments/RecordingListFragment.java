/*
 * Pairs numbered MP4 files with their metadata files, lists them with date, hospital and duration,
 * and plays the one tapped. Playback builds a pane and a VideoDecoder output for each frame format
 * in the metadata. EGL surfaces are created and released on RenderThread. Decoder notifications
 * arrive on another thread and are moved to the UI thread, where they are checked against the
 * current mDecoder. mPaused, mEnded and mSeeking are UI-thread flags that tie the play button, the
 * end of playback and the SeekBar together. stopPlayer is the one teardown path, used by back,
 * invisibility and view destruction.
 */
package io.qualetor.otgcamera.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Surface;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCameraEGLSurface;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.util.RenderThread;
import io.qualetor.otgcamera.video.VideoDecoder;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the recordings in Movies/OTGCamera, newest first, and plays one back: one pane per camera
 * of the recording, a play/pause button and a SeekBar.
 */
public class RecordingListFragment extends MainActivity.FragmentBase {
    /**
     * The digit string also names the metadata file, so Record_012.mp4 looks for
     * Record_012.metadata.
     */
    private static final Pattern RECORD_NAME = Pattern.compile("Record_(\\d+)\\.mp4");

    /**
     * mNumber serves only as the sort tiebreak.
     */
    private static class Recording {
        File mVideo;
        int mNumber;
        VideoMetadata mMetadata;
    }

    private ListView mListView;
    private View mPlayer;
    private LinearLayout mPaneLayout;
    private ImageButton mPlayButton;
    private SeekBar mSeekBar;
    private TextView mMessage;

    /**
     * Set only while a recording is loaded; decoder notifications compare against it to ignore a
     * decoder that was replaced.
     */
    private VideoDecoder mDecoder;
    private VideoDecoder.USBCameraOutput[] mOutputs;
    private USBCameraPreview[] mPanes;
    /**
     * mPaused mirrors what the button shows. mEnded is set only at the end of playback and cleared
     * by a seek or a restart. mSeeking is true while the thumb is being dragged.
     */
    private boolean mPaused;
    private boolean mEnded;
    private boolean mSeeking;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recording_list, container, false);
        Toolbar toolbar = view.findViewById(R.id.recording_list_toolbar);
        toolbar.setTitle(R.string.recording_list_title);
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.settings_text_foreground));
        toolbar.setNavigationIcon(R.drawable.nav_back_arrow);
        toolbar.setNavigationOnClickListener(v -> popFragment());

        mListView = view.findViewById(R.id.recording_list);
        mPlayer = view.findViewById(R.id.recording_player);
        mPaneLayout = view.findViewById(R.id.recording_player_panes);
        mPlayButton = view.findViewById(R.id.recording_player_play);
        mSeekBar = view.findViewById(R.id.recording_player_seek_bar);
        mMessage = view.findViewById(R.id.recording_message);

        ArrayList<Recording> recordings = findRecordings();
        // Either the empty label or the filled list is visible, never both.
        view.findViewById(R.id.recording_list_empty).setVisibility(recordings.isEmpty() ? View.VISIBLE : View.GONE);
        // Resource 0 is passed because getView inflates its own item layout, reusing convertView
        // when given one.
        mListView.setAdapter(new ArrayAdapter<Recording>(getContext(), 0, recordings) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.recording_list_item, parent, false);
                VideoMetadata metadata = getItem(position).mMetadata;
                // For example, 125,000,000,000 ns gives 125 s, which is passed to the duration
                // string as 2 and 5.
                long seconds = metadata.mRunningTimeInNs / 1000000000L;
                ((TextView) item.findViewById(R.id.recording_item_date)).setText(
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(metadata.mDateTimeTaken));
                ((TextView) item.findViewById(R.id.recording_item_hospital)).setText(
                        getString(R.string.recording_list_item_hospital, metadata.mHospital, metadata.mHospitalUnit));
                ((TextView) item.findViewById(R.id.recording_item_duration)).setText(
                        getString(R.string.recording_list_item_duration, seconds / 60, seconds % 60));
                return item;
            }
        });
        // The list found above is captured here and is not scanned again until the view is
        // recreated.
        mListView.setOnItemClickListener((parent, v, position, id) -> play(recordings.get(position)));

        // Taps are ignored while no recording is loaded.
        mPlayButton.setOnClickListener(v -> {
            if (mDecoder == null) return;
            // After the end, both flags are true, so the tap seeks to 0 and unpauses. A tap while
            // paused mid-recording just resumes.
            if (mPaused && mEnded) {
                // Play after the end starts over.
                mEnded = false;
                mDecoder.seekTo(0);
            }
            setPaused(!mPaused);
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. setProgress from onPositionChanged reports fromUser false,
                // so it does not seek back. Progress 50 of max 100 seeks to 0.5.
                if (fromUser && mDecoder != null) {
                    // A seek after the end clears mEnded, so the next play resumes from the new
                    // place rather than restarting.
                    mEnded = false;
                    mDecoder.seekTo((float) progress / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeeking = false;
            }
        });
        return view;
    }

    /**
     * Record_N.mp4 files that have a readable Record_N.metadata, newest first.
     */
    private static ArrayList<Recording> findRecordings() {
        ArrayList<Recording> recordings = new ArrayList<>();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "OTGCamera");
        File[] files = dir.listFiles();
        // listFiles gives null when the folder is missing or unreadable, which yields an empty
        // list.
        if (files == null) return recordings;
        for (File file : files) {
            Matcher matcher = RECORD_NAME.matcher(file.getName());
            if (!matcher.matches()) continue;
            Recording recording = new Recording();
            recording.mVideo = file;
            recording.mNumber = Integer.parseInt(matcher.group(1));
            recording.mMetadata = VideoMetadata.loadFromFile(new File(dir, "Record_" + matcher.group(1) + ".metadata"));
            // A video whose metadata is absent or fails to load is left out.
            if (recording.mMetadata != null) {
                recordings.add(recording);
            }
        }
        // Recordings taken within the same millisecond fall back to their number.
        recordings.sort((a, b) -> {
            // Comparing b to a puts later dates first.
            int byDate = b.mMetadata.mDateTimeTaken.compareTo(a.mMetadata.mDateTimeTaken);
            return byDate != 0 ? byDate : Integer.compare(b.mNumber, a.mNumber);
        });
        return recordings;
    }

    private void play(Recording recording) {
        mMessage.setVisibility(View.GONE);
        VideoMetadata.CameraFrameFormat[] formats = recording.mMetadata.mCameraFrameFormats;
        mPanes = new USBCameraPreview[formats.length];
        mOutputs = new VideoDecoder.USBCameraOutput[formats.length];
        for (int i = 0; i < formats.length; i++) {
            mPanes[i] = new USBCameraPreview(getContext());
            // Weight 1 on every pane shares the layout equally.
            mPaneLayout.addView(mPanes[i], new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // Each strip of a frame is drawn back at its camera's frame size.
            Surface surface = mPanes[i].setExternalRenderer(formats[i].mWidth, formats[i].mHeight);
            VideoDecoder.USBCameraOutput output = new VideoDecoder.USBCameraOutput();
            output.outputWidth = formats[i].mWidth;
            output.outputHeight = formats[i].mHeight;
            mOutputs[i] = output;
            // Posted before the decoder exists, so the surfaces are there before its first frame.
            RenderThread.render(() -> {
                output.outputSurface = new USBCameraEGLSurface();
                output.outputSurface.createWindowSurface(surface);
            });
        }
        // The third argument comes from the first camera's rate: 30 fps gives 33333. A stored rate
        // of 0 is clamped to 1 so the division cannot fail.
        VideoDecoder decoder = new VideoDecoder(recording.mVideo, mOutputs, 1000000L / Math.max(1, formats[0].mFps));
        mDecoder = decoder;
        if (!decoder.isInitialized()) {
            // stopPlayer undoes the panes and outputs built above and hides the player.
            stopPlayer();
            showMessage(R.string.recording_cannot_play);
            return;
        }
        // Applies the current orientation to the pane layout before the player is shown.
        onOrientationChanged(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        mPlayer.setVisibility(View.VISIBLE);
        mSeekBar.setProgress(0);
        mEnded = false;
        setPaused(false);
        // The notifications come on the decoder's thread; a decoder that was replaced or released
        // in the meantime is ignored.
        decoder.startPlayback(new VideoDecoder.VideoNotification() {
            @Override
            public void onEndReached() {
                // Holds the last frame until play is pressed.
                decoder.setPaused(true);
                runOnUiThread(() -> {
                    if (mDecoder != decoder) return;
                    mEnded = true;
                    setPaused(true);
                });
            }

            @Override
            public void onPositionChanged(float position) {
                runOnUiThread(() -> {
                    // Updates are skipped while the user drags, so the thumb does not jump under
                    // the finger.
                    if (mDecoder == decoder && !mSeeking) {
                        mSeekBar.setProgress(Math.round(position * mSeekBar.getMax()));
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    if (mDecoder == decoder) showMessage(R.string.recording_playback_error);
                });
            }
        });
    }

    private void setPaused(boolean paused) {
        mPaused = paused;
        // Needs a loaded decoder; every caller has one at this point.
        mDecoder.setPaused(paused);
        mPlayButton.setImageResource(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
    }

    private void showMessage(int textId) {
        mMessage.setText(textId);
        mMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Stops playback, frees the decoder and the panes, and shows the list again.
     */
    private void stopPlayer() {
        if (mDecoder != null) {
            // The decoder is released first, so no frame is drawn into surfaces that are being
            // released.
            mDecoder.release();
            mDecoder = null;
        }
        if (mOutputs != null) {
            for (VideoDecoder.USBCameraOutput output : mOutputs) {
                // Each release is queued on RenderThread, the thread that created the EGL surfaces
                // in play.
                RenderThread.render(() -> {
                    if (output.outputSurface != null) output.outputSurface.release();
                });
            }
            for (USBCameraPreview pane : mPanes) {
                pane.releaseGPUResources();
            }
            mOutputs = null;
            mPanes = null;
        }
        mPaneLayout.removeAllViews();
        mPlayer.setVisibility(View.GONE);
    }

    @Override
    public boolean onBackPressed() {
        // Returning false lets the activity handle back while the list is showing.
        if (mPlayer.getVisibility() != View.VISIBLE) return false;
        stopPlayer();
        return true;
    }

    @Override
    public void onOrientationChanged(boolean isPortrait) {
        mPaneLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    @Override
    public void onFragmentBecameInvisible() {
        // mPlayer is null until onCreateView has run.
        if (mPlayer != null) stopPlayer();
    }

    @Override
    public void onDestroyView() {
        stopPlayer();
        super.onDestroyView();
    }
}
