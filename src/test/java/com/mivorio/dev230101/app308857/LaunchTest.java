/*
 * Starts the app the way the launcher does and checks the first screen. The launch intent must
 * resolve to Audio34627. Once the services the activity started have been run by hand through
 * SystemHost, the list must show one row per track title, and the transport and ad views must
 * exist.
 */
package com.mivorio.dev230101.app308857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Native graphics measures text as a device does, so the four rows fit the default screen.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherIntentOpensTheListWithOneRowPerTrack() {
        SystemHost.install();
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(Audio34627.class.getName(), launcher.getComponent().getClassName());

        // setup takes the activity through create, start and resume, so the recycler exists but
        // may not have an adapter yet.
        Activity activity = Robolectric.buildActivity(Audio34627.class, launcher).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Runs the started services for at most ten rounds, because each round can start further
        // services. The cap keeps a list that never loads from looping forever; the test then
        // fails on the null adapter instead.
        for (int round = 0; round < 10 && list.getAdapter() == null; round++) {
            SystemHost.runStartedServices();
        }
        // Gives the main looper 100 ms for posted work and layout, so the children can be counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(application.getString(R.string.Audio34627_activity_title), activity.getActionBar().getTitle());
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(4, list.getChildCount());
        String[] titles = application.getResources().getStringArray(R.array.Audio34627_track_titles);
        for (int index = 0; index < titles.length; index++) {
            ArrayList<View> found = new ArrayList<>();
            // Searches each row for the title at the same position, so the row order must follow
            // the titles array.
            list.getChildAt(index).findViewsWithText(found, titles[index], View.FIND_VIEWS_WITH_TEXT);
            assertFalse(titles[index], found.isEmpty());
        }
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.contentAdLayout}) {
            assertNotNull(activity.findViewById(id));
        }
    }
}
