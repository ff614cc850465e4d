/* Stand-in for ExoPlayer's C: the track types. */
package com.google.android.exoplayer2;

public final class C {
    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_AUDIO = 1;
}
