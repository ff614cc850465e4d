/* Stand-in for ExoPlayer's TrackSelectionOverride: the track to play. */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Tracks;

public final class TrackSelectionOverride {
    public final Tracks.Group mediaTrackGroup;

    public TrackSelectionOverride(Tracks.Group mediaTrackGroup, int trackIndex) {
        this.mediaTrackGroup = mediaTrackGroup;
    }
}
