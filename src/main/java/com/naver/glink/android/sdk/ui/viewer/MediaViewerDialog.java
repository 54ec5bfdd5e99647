package com.naver.glink.android.sdk.ui.viewer;

/**
 * The media viewer's events and the places it is opened from.
 */
public class MediaViewerDialog {

    public enum From {
        ARTICLE, BANNER
    }

    /**
     * Closes the viewer.
     */
    public static class DismissEvent {
    }

    /**
     * Shows or hides the controls over the player: a View visibility.
     */
    public static class PlayerStateEvent {
        public final int visibility;

        public PlayerStateEvent(int visibility) {
            this.visibility = visibility;
        }
    }
}
