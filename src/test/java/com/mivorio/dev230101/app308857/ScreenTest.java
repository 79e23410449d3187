/*
 * Exercises Audio34627 as a user would, through clicks, menus and dialogs, and checks the effects
 * on SoundboardService, on toasts and on saved preferences. setUp installs SystemHost, takes the
 * service instance from it and builds the screen. Most tests call run first, which executes the
 * services the screen started and advances the looper, so the list has rows before any row is
 * touched. The context-menu helper shows a row's menu as an AlertDialog, reads its entries as
 * strings and either clicks one by its text or dismisses the dialog.
 */
package com.mivorio.dev230101.app308857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screen's jobs, run through Audio34627 as a user would: launch, transport views, repeat,
 * options menu, row context menu, its own views and recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private ActivityController<Audio34627> controller;
    private Audio34627 activity;
    private SoundboardService service;

    @Before
    public void setUp() {
        SystemHost.install();
        // The service object is taken from SystemHost before the screen starts, so later
        // assertions see the state that the screen's actions reach.
        service = SystemHost.service(SoundboardService.class);
        controller = Robolectric.buildActivity(Audio34627.class).setup();
        activity = controller.get();
    }

    /** Stops the screen, so its receivers leave the broadcast manager that outlives the test. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Runs the services the screen started (the playlist manager, the player), then lays out. */
    private void run() {
        SystemHost.runStartedServices();
        // Advancing the main looper by 20 ms delivers queued posts, including local broadcasts and
        // layout passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private View row(int index) {
        // The index is a child position in the recycler. It equals the adapter position only while
        // the list is unscrolled, which holds in these tests.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        run();
    }

    private Menu optionsMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void selectOption(int itemId) {
        // performIdentifierAction returns false when no item handles the id, so this fails on a
        // missing item.
        assertTrue(optionsMenu().performIdentifierAction(itemId, 0));
        run();
    }

    /** Long-presses the row and picks the context menu entry with the given text (0: none). */
    private List<String> contextItem(int index, int textId) {
        assertTrue(row(index).performLongClick());
        // The long press shows the context menu as an AlertDialog, fetched here as the latest
        // dialog Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        List<String> titles = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            titles.add(list.getAdapter().getItem(position).toString());
        }
        if (textId != 0) {
            String text = activity.getString(textId);
            assertTrue(titles.toString(), titles.contains(text));
            // The click uses the entry's position found by its text, so the test does not depend
            // on the order of the menu.
            shadowOf(list).performItemClick(titles.indexOf(text));
            run();
        } else {
            // With a textId of 0 the dialog is dismissed, so the entries are only read and nothing
            // is chosen.
            dialog.dismiss();
        }
        return titles;
    }

    @Test
    public void prevBeforeTheListIsLoadedShowsNoPlaylist() {
        // No run() has happened, so the list is not loaded yet and prev reports error_no_playlist
        // through a toast.
        activity.findViewById(R.id.prev).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transportViewsActOnTheService() {
        run();
        // Once the list is loaded, play starts its first track, "Bell"; next then gives "Horn",
        // and prev returns to "Bell".
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Bell", service.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.next);
        assertEquals("Horn", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Bell", service.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatIndicatorCyclesAndTheMenuFollows() {
        run();
        // Each indicator click moves the repeat mode one step, first to the current song and then
        // to all songs, and each step is shown by a toast.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The mode is saved as its enum name under REPEAT_MODE in this named preferences file.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.mivorio.dev230101.app308857.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        // Opening the overflow prepares the menu, which checks the current mode.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).showOverflowMenu());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        // Choosing OFF from the menu restarts the cycle, so the next indicator click returns to
        // repeating the current song.
        selectOption(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuStopsGoesToCurrentAndRefreshes() {
        run();
        assertNull(optionsMenu().findItem(R.id.share));
        // Clicking a row plays it, and stop then leaves no current track, which is why
        // goto_current_track shows no_current_track.
        row(1).performClick();
        run();
        assertTrue(service.isPlaying());
        selectOption(R.id.stop);
        assertTrue(service.isStopped());
        selectOption(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // While the refresh runs, its item shows an action view. Running the services ends the
        // reload, which removes the view and leaves four items.
        assertTrue(optionsMenu().performIdentifierAction(R.id.refresh, 0));
        assertNotNull(optionsMenu().findItem(R.id.refresh).getActionView());
        run();
        assertNull(optionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void rowContextMenuPlaysPausesAndStops() {
        run();
        contextItem(0, R.string.audio_context_menu_play);
        assertTrue(service.isPlaying());
        assertEquals("Bell", service.getCurrentItem().title);
        contextItem(0, R.string.audio_context_menu_pause);
        assertTrue(service.isPaused());
        contextItem(0, R.string.audio_context_menu_stop);
        assertTrue(service.isStopped());
        // Row 2's menu is only read, with playback stopped: it offers download and no pause.
        List<String> other = contextItem(2, 0);
        assertTrue(other.contains(activity.getString(R.string.audio_context_menu_download)));
        assertFalse(other.contains(activity.getString(R.string.audio_context_menu_pause)));
        contextItem(1, R.string.audio_context_menu_play);
        assertEquals("Horn", service.getCurrentItem().title);
        // Playing row 1 from its menu marks that row as activated.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void slidingPanelTintableImageViewAndDetachingRecyclerView() {
        run();
        SlidingPanel panel = (SlidingPanel) activity.findViewById(R.id.transport_panel);
        // Private fields read by reflection: the panel's duration must be 250 and its fade
        // animation's duration 300.
        assertEquals(250, (int) ReflectionHelpers.<Integer>getField(panel, "duration"));
        assertEquals(300, ReflectionHelpers.<Animation>getField(panel, "fadeAnimation").getDuration());

        TintableImageView play = (TintableImageView) activity.findViewById(R.id.play);
        assertEquals(new PorterDuffColorFilter(0xFF37474F, PorterDuff.Mode.SRC_IN), play.getColorFilter());
        // Pressing the play view switches its SRC_IN filter from the resting color to the pressed
        // color.
        play.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xFFFF6F00, PorterDuff.Mode.SRC_IN), play.getColorFilter());

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void recreationKeepsTheTrackInfo() {
        run();
        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        // The track-info dialog must show a non-empty title, which is then compared after
        // recreation.
        assertFalse(title.isEmpty());

        // recreate replaces the activity with a new instance, and SystemHost.idle lets it settle.
        // The controller's new activity must still flag the track info as showing, with the same
        // title, and the restored dialog must show that title.
        controller.recreate();
        SystemHost.idle();
        activity = controller.get();
        assertTrue(activity.showingTrackInfo);
        assertEquals(title, activity.trackInfoTitle);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
    }
}
