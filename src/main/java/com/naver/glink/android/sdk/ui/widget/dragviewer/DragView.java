package com.naver.glink.android.sdk.ui.widget.dragviewer;

/**
 * The drag viewer's state, posted on the event bus as it changes.
 */
public class DragView {

    public enum DragState {
        IDLE, DRAGGING
    }

    public static class DragEvent {
        public final DragState state;

        public DragEvent(DragState state) {
            this.state = state;
        }
    }
}
