/*
 * Stand-in for ExoPlayer, with only the members that the app calls:
 * playback is handed to android.media.MediaPlayer, the media's tracks are read with android.media.MediaExtractor.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceView;

import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExoPlayer {
    private SurfaceView surfaceView;
    private MediaItem mediaItem;
    private MediaPlayer mediaPlayer;
    private boolean playWhenReady;
    private final List<Tracks.Group> groups = new ArrayList<Tracks.Group>();
    private TrackSelectionParameters parameters = new TrackSelectionParameters();

    /**
     * The context is ignored here, while the library's builder uses it to create the player.
     */
    public static final class Builder {
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    /**
     * This stub prepares synchronously through MediaPlayer and may start playback here, unlike the
     * library, whose prepare works asynchronously.
     */
    public void prepare() {
        stop();
        mediaPlayer = new MediaPlayer();
        MediaExtractor extractor = new MediaExtractor();
        try {
            mediaPlayer.setDataSource(mediaItem.uri);
            mediaPlayer.setDisplay(surfaceView.getHolder());
            mediaPlayer.prepare();
            extractor.setDataSource(mediaItem.uri);
        } catch (IOException e) {
            Log.e("ExoPlayer", "", e);
            extractor.release();
            stop();
            return;
        }
        boolean audioSelected = false;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            boolean audio = format.getString(MediaFormat.KEY_MIME).startsWith("audio/");
            String language = format.getString(MediaFormat.KEY_LANGUAGE);
            Tracks.Group group = new Tracks.Group(i, audio ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_UNKNOWN, language);
            group.selected = !audio || !audioSelected;
            audioSelected |= audio;
            groups.add(group);
        }
        extractor.release();
        if (playWhenReady) {
            mediaPlayer.start();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        groups.clear();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && playWhenReady) {
            mediaPlayer.start();
        } else if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public long getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    /**
     * Gives 0 with no media, where the library gives C.TIME_UNSET for an unknown duration.
     */
    public long getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    public void seekTo(long positionMs) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    public Tracks getCurrentTracks() {
        return new Tracks(groups);
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return parameters;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        this.parameters = parameters;
        if (parameters.override != null) {
            int index = parameters.override.mediaTrackGroup.index;
            for (Tracks.Group group : groups) {
                group.selected = group.getType() != C.TRACK_TYPE_AUDIO || group.index == index;
            }
            mediaPlayer.selectTrack(index);
        }
    }
}
