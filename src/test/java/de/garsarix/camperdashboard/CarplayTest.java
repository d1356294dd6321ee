/*
 * Drives the CarPlay path end to end against the adapter returned by CarplayAdapterStandIn.plugIn,
 * with CarplayAdapterStandIn.Connection installed as a Robolectric shadow through @Config.
 * MainActivity must be set up first, because that is what starts MainActivity.CARPLAY and produces
 * the first messages. Only then is CarplayActivity built, given a surface and sent a touch.
 * Messages are read back by type through await. Closing CarplayActivity and destroying
 * MainActivity must leave CARPLAY stopped.
 */
package de.garsarix.camperdashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import de.garsarix.camperdashboard.carplay.CarplayActivity;
import standin.CarplayAdapterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = CarplayAdapterStandIn.Connection.class)
public class CarplayTest {

    /**
     * Polls every 50 ms for at most 100 rounds, about five seconds. The list is returned even if
     * fewer than count messages arrived, so a missing message shows up as a failed get(0) or
     * assertion in the caller.
     */
    static List<int[]> await(CarplayAdapterStandIn adapter, int type, int count) throws InterruptedException {
        for (int i = 0; i < 100 && adapter.messages(type).size() < count; i++) Thread.sleep(50);
        return adapter.messages(type);
    }

    @Test
    public void linkOpensAdapterAndForwardsTouchesUntilClosed() throws Exception {
        CarplayAdapterStandIn adapter = CarplayAdapterStandIn.plugIn(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.CARPLAY.isRunning());
        int[] open = await(adapter, 1, 1).get(0);
        // Only elements 2 to 6 of the first type-1 message are compared, because copyOfRange stops
        // before index 7.
        assertArrayEquals(new int[]{30, 5, 49152, 2, 2}, java.util.Arrays.copyOfRange(open, 2, 7));
        assertFalse(await(adapter, 0xAA, 1).isEmpty());

        ActivityController<CarplayActivity> cp = Robolectric.buildActivity(CarplayActivity.class).setup();
        // The first child of the content view is the frame. Its child 0 is the video SurfaceView
        // and its child 1 is the control that closes the activity.
        ViewGroup frame = (ViewGroup) ((ViewGroup) cp.get().findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView sv = (SurfaceView) frame.getChildAt(0);
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
        // Robolectric gives the SurfaceView no real surface. Each registered callback is therefore
        // told by hand that a surface backed by a SurfaceTexture now exists.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);

        long t = SystemClock.uptimeMillis();
        // The touch lands at the view's centre. The view has a non-zero size because of the
        // 1280x720 dp landscape qualifier.
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sv.getWidth() / 2f, sv.getHeight() / 2f, 0));
        assertArrayEquals(new int[]{14, 5000, 5000, 0}, await(adapter, 5, 1).get(0));

        frame.getChildAt(1).performClick();
        assertTrue(cp.get().isFinishing());
        main.pause().stop().destroy();
        // CARPLAY outlives CarplayActivity and stops only once MainActivity is destroyed.
        assertFalse(MainActivity.CARPLAY.isRunning());
    }
}
