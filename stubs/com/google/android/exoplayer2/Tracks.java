/* Stand-in for ExoPlayer's Tracks: the media's tracks, a group each, its own format and media track group. */
package com.google.android.exoplayer2;

import java.util.List;

public final class Tracks {
    private final List<Group> groups;

    Tracks(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public static final class Group {
        public final int index;
        private final int type;
        public final String language;
        boolean selected;

        Group(int index, int type, String language) {
            this.index = index;
            this.type = type;
            this.language = language;
        }

        public int getType() {
            return type;
        }

        /**
         * Returns the group itself rather than a Format, as the library does.
         */
        public Group getTrackFormat(int trackIndex) {
            return this;
        }

        public boolean isSelected() {
            return selected;
        }

        public Group getMediaTrackGroup() {
            return this;
        }
    }
}
