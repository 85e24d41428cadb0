/*
 * Exercises three utilities apart from any screen: RxJava 1 subscription containers, how
 * DrawableUtils.overlay sizes a top layer over a base, and clickWithTrigger's time-based click
 * filter. Each test builds its inputs by hand. sized gives ShapeDrawables with only their
 * intrinsic width and height set, which are the values the overlay assertions depend on.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import com.garvavia.edu.lltexam.utils.ClickUtilsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import drawables.DrawableUtils;
import kotlin.Unit;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.RefCountSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Helper classes that no screen calls but that have rules of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperClassesTest {

    @Test
    public void subscriptionsUnsubscribeOnceAndOnlyWhenNothingHoldsThem() {
        AtomicInteger calls = new AtomicInteger();
        CompositeSubscription composite = new CompositeSubscription();
        composite.add(Subscriptions.create(calls::incrementAndGet));
        composite.unsubscribe();
        // A second unsubscribe is a no-op, so the action has run exactly once.
        composite.unsubscribe();
        assertEquals(1, calls.get());
        Subscription late = Subscriptions.create(calls::incrementAndGet);
        // Adding to a composite that is already unsubscribed unsubscribes the new item at once,
        // which raises the count to 2.
        composite.add(late);
        assertTrue(late.isUnsubscribed());
        assertEquals(2, calls.get());

        Subscription wrapped = Subscriptions.create(calls::incrementAndGet);
        RefCountSubscription refCount = new RefCountSubscription(wrapped);
        Subscription held = refCount.acquire();
        // Unsubscribing the outer subscription does not reach the wrapped one while an acquired
        // child is still held.
        refCount.unsubscribe();
        assertFalse(wrapped.isUnsubscribed());
        // Releasing the last held child is what finally unsubscribes the wrapped subscription.
        held.unsubscribe();
        assertTrue(wrapped.isUnsubscribed());
        // After that, any acquire returns a subscription that is already unsubscribed.
        assertTrue(refCount.acquire().isUnsubscribed());
    }

    @Test
    public void anOverlayLargerThanItsBaseIsScaledDownKeepingItsShape() {
        // A 200x100 layer over a 100x100 base is scaled by min(100/200, 100/100) = 0.5 to 100x50,
        // keeping its 2:1 shape. Layer 1 is the overlay.
        LayerDrawable wide = (LayerDrawable) DrawableUtils.overlay(sized(100, 100), sized(200, 100));
        assertEquals(100, wide.getLayerWidth(1));
        assertEquals(50, wide.getLayerHeight(1));
        // A 40x20 layer already fits, so it keeps its size and is not scaled up.
        LayerDrawable small = (LayerDrawable) DrawableUtils.overlay(sized(100, 100), sized(40, 20));
        assertEquals(40, small.getLayerWidth(1));
        assertEquals(20, small.getLayerHeight(1));
    }

    @Test
    public void clicksWithinTheDelayAreDropped() throws InterruptedException {
        View view = new View(RuntimeEnvironment.getApplication());
        AtomicInteger clicks = new AtomicInteger();
        // The filter compares wall-clock times, so the delay here is 200 ms and the test must
        // really sleep.
        ClickUtilsKt.clickWithTrigger(view, 200, v -> {
            clicks.incrementAndGet();
            return Unit.INSTANCE;
        });
        view.performClick();
        // The second click comes within 200 ms of the first and is dropped.
        view.performClick();
        assertEquals(1, clicks.get());
        // Sleeping 250 ms, past the 200 ms delay, lets the next click through.
        Thread.sleep(250);
        view.performClick();
        assertEquals(2, clicks.get());
    }

    private static ShapeDrawable sized(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }
}
