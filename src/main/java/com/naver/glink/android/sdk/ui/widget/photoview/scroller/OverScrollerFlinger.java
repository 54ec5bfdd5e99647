/*
 * Implements the Flinger contract on top of OverScroller. It passes the overscroll distances
 * through, so a fling can run past its bounds and spring back. The caller starts a fling, then
 * calls computeScroll on each frame and reads the current coordinates until it returns false or
 * isFinished reports true.
 */
package com.naver.glink.android.sdk.ui.widget.photoview.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.OverScroller;

@TargetApi(9)
public class OverScrollerFlinger extends Flinger {

    protected final OverScroller scroller;
    private boolean pendingStart = false;

    public OverScrollerFlinger(Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
            int minY, int maxY, int posOverX, int posOverY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, posOverX,
                posOverY);
    }

    @Override
    public void forceFinish(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public boolean computeScroll() {
        // With pendingStart set, the scroller is stepped once and the flag is cleared before the
        // step whose result is returned.
        if (pendingStart) {
            scroller.computeScrollOffset();
            pendingStart = false;
        }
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
