/* Stand-in for ExoPlayer's TrackSelectionParameters, its own builder: the audio track's override. */
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionParameters {
    public TrackSelectionOverride override;

    public TrackSelectionParameters buildUpon() {
        return new TrackSelectionParameters().setOverrideForType(override);
    }

    public TrackSelectionParameters setOverrideForType(TrackSelectionOverride override) {
        this.override = override;
        return this;
    }

    public TrackSelectionParameters build() {
        return this;
    }
}
