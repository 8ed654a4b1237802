package com.evledor.heightwordscross;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.evledor.heightwordscross.stubs.ServerStandIn;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app as a player does and runs its main looper; the server stand-in answers the
 * config and share requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;

    /**
     * Frames follow the clock, so a running animation (the level's timer bar) cannot push the
     * clock, and the level timer, on.
     */
    @Before
    public void setUp() {
        ServerStandIn.install();
        ShadowChoreographer.setPaused(true);
    }

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the work that other threads post back has arrived. */
    protected void settle() {
        for (int i = 0; i < 15; i++)
            pause(20);
    }

    /** Moves the clock on, for animations and delays, giving other threads a moment at each step. */
    protected void idleFor(int ms) {
        for (int done = 0; done < ms; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause(5);
        }
        settle();
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(View view) {
        view.performClick();
        idleFor(1500);
    }

    protected void click(int id) {
        click(activity.findViewById(id));
    }

    /** The fragment on top of the screen container. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T top(Class<T> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        Fragment top = fragments.get(fragments.size() - 1);
        return type.isInstance(top) ? (T) top : null;
    }
}
