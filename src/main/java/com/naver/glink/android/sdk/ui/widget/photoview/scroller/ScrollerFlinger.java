/*
 * Implements the Flinger contract on top of the plain Scroller, using the same cycle as the
 * overscroll variant: start a fling, compute each frame, then read the position.
 */
package com.naver.glink.android.sdk.ui.widget.photoview.scroller;

import android.content.Context;
import android.widget.Scroller;

public class ScrollerFlinger extends Flinger {

    private final Scroller scroller;

    public ScrollerFlinger(Context context) {
        scroller = new Scroller(context);
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
            int minY, int maxY, int posOverX, int posOverY) {
        // Scroller has no overscroll support, so posOverX and posOverY are ignored and the fling
        // stops at the min and max bounds.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public void forceFinish(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public boolean computeScroll() {
        return scroller.computeScrollOffset();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public int getCurrentX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrentY() {
        return scroller.getCurrY();
    }


}
