/*
 * Tests two SDK parts under Robolectric: PlugManager's static calls, checked against a mocked
 * backend, and InlineVideoPresenter. The presenter puts a PlayerView into a bare FrameLayout and
 * reports player visibility and dismissals on the shared event bus. The Events subscriber records
 * what the bus delivers, in order, and video state is read through the VideoView shadow. Drag
 * events posted on the same bus change whether a presenter call finishes. A last test steps both
 * Flinger implementations against the main-looper clock.
 */
package com.naver.glink.android.sdk.ui.viewer.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.base.event.EventBusHolder;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;
import com.naver.glink.android.sdk.ui.widget.dragviewer.DragView;
import com.naver.glink.android.sdk.ui.widget.photoview.scroller.Flinger;
import com.naver.glink.android.sdk.ui.widget.photoview.scroller.OverScrollerFlinger;
import com.naver.glink.android.sdk.ui.widget.photoview.scroller.ScrollerFlinger;
import com.naver.plug.android.core.PlugManager;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedSdkTest {
    /**
     * Records, in arrival order, each player-state event's visibility and the word "dismiss" for
     * each dismiss event; the bus finds these methods by their Subscribe annotation.
     */
    public static class Events {
        final List<Object> received = new ArrayList<>();

        @Subscribe
        public void onState(MediaViewerDialog.PlayerStateEvent event) {
            received.add(event.visibility);
        }

        @Subscribe
        public void onDismiss(MediaViewerDialog.DismissEvent event) {
            received.add("dismiss");
        }
    }

    private Activity activity;
    private FrameLayout container;
    private InlineVideoPresenter presenter;
    private final Events events = new Events();
    private final ArticleMedia media = new ArticleMedia();

    @Before
    public void presenter() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        presenter = new InlineVideoPresenter(container);
        // The bus is reached through static EventBusHolder calls, so leaveBus must unregister this
        // subscriber after every test.
        EventBusHolder.register(events);
        // A local file URI; inlineVideoAutoPlaysOnce checks that it reaches the VideoView
        // unchanged.
        media.vid = "file:///sdcard/clip.mp4";
    }

    @After
    public void leaveBus() {
        EventBusHolder.unregister(events);
        // Runs after every test; releaseLeavesTheBus shows that release also takes the presenter
        // off the bus.
        presenter.release();
    }

    private VideoPlayerView.PlayerView player() {
        // The presenter adds its PlayerView as the container's first child during playMedia.
        return (VideoPlayerView.PlayerView) container.getChildAt(0);
    }

    private ShadowVideoView video() {
        return shadowOf(player().video);
    }

    @Test
    public void plugCallsReachTheBackend() {
        PlugManager.PlugBackend backend = mock(PlugManager.PlugBackend.class);
        when(backend.getToken()).thenReturn("token");
        when(backend.getUserName()).thenReturn("Mira");
        doAnswer(call -> {
            // Answers login by calling the third argument, the callback, with true right away, so
            // loggedIn is set before the asserts.
            call.<PlugManager.LoginCallback>getArgument(2).onLoggedIn(true);
            return null;
        }).when(backend).login(any(), any(), any());
        PlugManager.setBackend(backend);

        PlugManager.initialize(activity);
        PlugManager.initializeWithKey(activity, "key");
        PlugManager.setUserId("u1");
        PlugManager.setUserName("Mira");
        // A one-element array lets the lambda write the result back to the test.
        final boolean[] loggedIn = {false};
        PlugManager.login(activity, "app://back", succeeded -> loggedIn[0] = succeeded);
        PlugManager.logout();

        assertEquals("token", PlugManager.getToken());
        assertEquals("Mira", PlugManager.getUserName());
        assertTrue(loggedIn[0]);
        verify(backend).initialize(activity);
        verify(backend).initializeWithKey(activity, "key");
        verify(backend).setUserId("u1");
        verify(backend).setUserName("Mira");
        verify(backend).login(eq(activity), eq("app://back"), any());
        verify(backend).logout();
    }

    @Test
    public void externalVideoOpensElsewhere() {
        // With both external links set, the mobile one opens in an ACTION_VIEW intent instead of
        // playing inline.
        media.externalVideoUrl = "https://video.example/desktop";
        media.externalMobileVideoUrl = "https://video.example/mobile";
        presenter.playMedia(activity, MediaViewerDialog.From.ARTICLE, media, true);
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://video.example/mobile", opened.getDataString());
    }

    @Test
    public void inlineVideoAutoPlaysOnce() {
        presenter.setAutoPlay(true);
        presenter.playMedia(activity, MediaViewerDialog.From.ARTICLE, media, true);
        assertEquals(media.vid, video().getVideoURIString());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        // Auto-play starts the clip at once, finishes the presenter and posts GONE as the first
        // state event.
        assertTrue(presenter.isFinished());
        assertEquals(View.GONE, events.received.get(0));

        presenter.playMedia(activity, MediaViewerDialog.From.ARTICLE, media, false);
        // A false call and then a true call leave the clip paused rather than restarting it, so
        // auto-play acts only on the first showing.
        presenter.playMedia(activity, MediaViewerDialog.From.ARTICLE, media, true);
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
    }

    @Test
    public void dragSwallowsOneStateChange() {
        presenter.playMedia(activity, MediaViewerDialog.From.ARTICLE, media, true);
        EventBusHolder.post(new DragView.DragEvent(DragView.DragState.DRAGGING));
        // During a drag, a false call neither finishes the presenter nor posts a state event;
        // after the drag returns to IDLE, the same call finishes it.
        presenter.playMedia(activity, MediaViewerDialog.From.ARTICLE, media, false);
        assertFalse(presenter.isFinished());
        assertTrue(events.received.isEmpty());

        presenter.playMedia(activity, MediaViewerDialog.From.ARTICLE, media, true);
        EventBusHolder.post(new DragView.DragEvent(DragView.DragState.IDLE));
        presenter.playMedia(activity, MediaViewerDialog.From.ARTICLE, media, false);
        assertTrue(presenter.isFinished());
    }

    @Test
    public void releaseLeavesTheBus() {
        presenter.playMedia(activity, MediaViewerDialog.From.ARTICLE, media, true);
        // After release the presenter misses the DRAGGING post, so the false call finishes as if
        // no drag had happened.
        presenter.release();
        EventBusHolder.post(new DragView.DragEvent(DragView.DragState.DRAGGING));
        presenter.playMedia(activity, MediaViewerDialog.From.ARTICLE, media, false);
        assertTrue(presenter.isFinished());
    }

    @Test
    public void closeResetsTheArticlePlayer() {
        presenter.setAutoPlay(true);
        presenter.playMedia(activity, MediaViewerDialog.From.ARTICLE, media, true);
        // Closing the article player stops the clip, leaves the presenter unfinished and posts
        // VISIBLE, the second event after auto-play's GONE.
        player().closeButton.performClick();
        assertFalse(presenter.isFinished());
        assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());
        assertEquals(View.VISIBLE, events.received.get(1));

        // A completion after the close posts nothing, so the count stays at 2.
        video().getOnCompletionListener().onCompletion(null);
        assertEquals(2, events.received.size());
    }

    @Test
    public void bannerCloseAndCompletionDismiss() {
        // A player opened from a banner dismisses instead: the close and the completion each post
        // one DismissEvent.
        presenter.playMedia(activity, MediaViewerDialog.From.BANNER, media, true);
        player().closeButton.performClick();
        video().getOnCompletionListener().onCompletion(null);
        assertEquals("[dismiss, dismiss]", events.received.toString());
    }

    @Test
    public void flingersStepToTheBoundsAndStop() {
        Context context = activity;
        for (Flinger flinger : new Flinger[]{new OverScrollerFlinger(context), new ScrollerFlinger(context)}) {
            // Per the asserts, x moves from 0 toward an upper bound of 300 and y from 0 toward a
            // lower bound of -200, with no overscroll.
            flinger.fling(0, 0, 4000, -4000, 0, 300, -200, 0, 0, 0);
            assertFalse(flinger.isFinished());
            // Idling the main looper for 30 ms advances Robolectric's clock, which the scrollers
            // read, so the fling is partway done here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            assertTrue(flinger.computeScroll());
            assertTrue(flinger.getCurrentX() > 0 && flinger.getCurrentX() <= 300);
            assertTrue(flinger.getCurrentY() < 0 && flinger.getCurrentY() >= -200);

            // Steps in 100 ms increments, at most 200 of them (20 s of clock), until computeScroll
            // reports the fling done; both flingers must then rest exactly on the bounds.
            for (int frame = 0; frame < 200 && flinger.computeScroll(); frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals(300, flinger.getCurrentX());
            assertEquals(-200, flinger.getCurrentY());
            assertTrue(flinger.isFinished());

            flinger.fling(0, 0, 4000, 0, 0, 300, 0, 0, 0, 0);
            // forceFinish ends a fling in progress at once, after which computeScroll has nothing
            // left to do.
            flinger.forceFinish(true);
            assertTrue(flinger.isFinished());
            assertFalse(flinger.computeScroll());
        }
    }
}
