package com.naver.glink.android.sdk.ui.widget.photoview.scroller;

/**
 * A fling of the photo view, run by a Scroller or an OverScroller.
 */
public abstract class Flinger {

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
            int minY, int maxY, int posOverX, int posOverY);

    public abstract void forceFinish(boolean finished);

    /**
     * Steps the fling. True while it is still moving.
     */
    public abstract boolean computeScroll();

    public abstract boolean isFinished();

    public abstract int getCurrentX();

    public abstract int getCurrentY();
}
