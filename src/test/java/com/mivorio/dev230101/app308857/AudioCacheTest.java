package com.mivorio.dev230101.app308857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.mivorio.dev230101.app308857.stubs.LocalSoundServer;

import java.io.File;
import java.net.ResponseCache;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Downloads from a row's context menu into AudioCacheService's map, which outlives the process. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String GONG = FileDownloaderTest.GONG;
    private static final String STREAM = "http://localhost:18230/stream";
    private static final String CACHE = "audio_cache.dat";
    private static final String SCREEN_CACHE = "Audio34627_cache.dat";

    private final Application context = RuntimeEnvironment.getApplication();
    /** The FILE extras of AudioCache ERROR broadcasts */
    private final List<String> errors = new ArrayList<>();
    /** Progress and maximum of the download notification at each progress broadcast */
    private final List<Integer> notified = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // a new process: no map registered
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService.registerCache(SCREEN_CACHE, null);
        SystemHost.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(FileDownloader.PROGRESS);
        filter.addAction("com.mivorio.dev230101.app308857.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (FileDownloader.PROGRESS.equals(intent.getAction())) {
                    Notification notification = shadowOf((NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                    notified.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
                    notified.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                } else {
                    errors.add(intent.getStringExtra("com.mivorio.dev230101.app308857.extra.FILE"));
                }
            }
        }, filter);
    }

    private static ActivityController<Audio34627> launch() {
        ActivityController<Audio34627> screen = Robolectric.buildActivity(Audio34627.class).setup();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        for (int round = 0; round < 10; round++) {
            SystemHost.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (list.getChildCount() > 0) {
                break;
            }
        }
        return screen;
    }

    /** Long-clicks the row and picks its context menu item of the group. */
    private static void select(Audio34627 activity, int row, int group) {
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int position = 0; position < items.getCount(); position++) {
            if (((MenuItem) items.getItem(position)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(position);
                SystemHost.idle();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    @Test
    public void downloadsFromRowMenuAndKeepsMapForNextStart() throws Exception {
        LocalSoundServer.start();
        ActivityController<Audio34627> screen = launch();
        Audio34627 activity = screen.get();
        AudioCacheService cache = SystemHost.service(AudioCacheService.class);

        select(activity, 2, 12);
        SystemHost.runStartedServices();
        File file = new File(cache.getCachePath(GONG));
        assertTrue(cache.isCached(GONG) && file.exists());
        assertEquals(List.of((int) file.length(), (int) file.length()), notified);
        assertTrue(new File(context.getFilesDir(), CACHE).exists());

        cache.setProgress(GONG, 700);
        select(activity, 2, 18);
        assertEquals(0, cache.getCacheItem(GONG).progress);
        select(activity, 2, 19);
        assertFalse(file.exists() || cache.isCached(GONG));

        // cancel while the download runs
        FileDownloaderTest.HeldConnection held = new FileDownloaderTest.HeldConnection();
        ResponseCache.setDefault(held);
        select(activity, 2, 12);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(context).getNextStartedService(), 0, 1);
        assertTrue(held.entered.await(10, TimeUnit.SECONDS));
        SystemHost.idle();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(GONG).status);
        select(activity, 2, 13);
        downloader.onStartCommand(shadowOf(context).getNextStartedService(), 0, 2);
        SystemHost.idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(GONG).status);
        held.released.countDown();
        // the queued cancel intent then ends as an invalid-parameters error
        for (int round = 0; round < 100 && cache.getCacheItem(GONG).status != CacheItem.Status.ERROR; round++) {
            Thread.sleep(50);
            SystemHost.idle();
        }
        assertFalse(file.exists());

        select(activity, 2, 11);
        SystemHost.runStartedServices();
        AudioService player = SystemHost.service(AudioService.class);
        assertTrue(player.isPlaying() && cache.isCached(GONG));
        assertEquals(GONG, player.getCurrentItem().uri);

        // the next start, in a new process, loads the saved map
        screen.pause().stop().destroy();
        cache.onDestroy();
        SystemHost.runStartedServices();
        AudioCacheService.registerCache(CACHE, null);
        SystemHost.install();
        launch();
        AudioCacheService nextCache = SystemHost.service(AudioCacheService.class);
        assertTrue(nextCache != cache && nextCache.isCached(GONG));
        assertEquals(file.getName(), nextCache.getCacheItem(GONG).filename);
    }

    @Test
    public void aDownloadServedFromTheCacheGivesUpTheForeground() throws Exception {
        AudioCacheService cache = SystemHost.service(AudioCacheService.class);
        cache.openCache(CACHE, true);
        SystemHost.runStartedServices();
        File file = new File(context.getCacheDir(), "gong.wav");
        Files.write(file.toPath(), new byte[]{1});
        cache.currentMap.recordPath(GONG, file.getPath());
        cache.setPinned(GONG, true);

        assertTrue(cache.downloadFile(GONG));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(GONG).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** The per-screen file the screen has merged into the open cache on connecting */
    private void loadScreenCache() {
        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra(AudioCacheLoader.EXTRA_FILENAME, SCREEN_CACHE).putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true));
        SystemHost.runStartedServices();
    }

    @Test
    public void loadedMapsMergeWithTheOpenOne() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.recordPath(GONG, "gong.wav");
        saved.setPinned(GONG, true);
        saved.setProgress(GONG, 300);
        saved.save(context, CACHE);
        AudioCacheMap screenSaved = new AudioCacheMap(null);
        screenSaved.setProgress(STREAM, 40);
        screenSaved.setProgress(GONG, 10);
        screenSaved.save(context, SCREEN_CACHE);

        AudioCacheService cache = SystemHost.service(AudioCacheService.class);
        cache.openCache(CACHE, true);
        // a change made while the file loads wins; the loaded entry keeps its file
        cache.setProgress(GONG, 500);
        SystemHost.runStartedServices();
        assertEquals(500, cache.getCacheItem(GONG).progress);
        assertEquals("gong.wav", cache.getCacheItem(GONG).filename);
        assertTrue(cache.isCached(GONG));

        // the open map wins over the merged file, which is deleted and not looked for again
        loadScreenCache();
        assertEquals(40, cache.getCacheItem(STREAM).progress);
        assertEquals(500, cache.getCacheItem(GONG).progress);
        assertTrue(cache.isCached(GONG));
        assertFalse(new File(context.getFilesDir(), SCREEN_CACHE).exists());
        assertTrue(AudioCacheService.isNotFound(context, SCREEN_CACHE));
    }

    @Test
    public void onlyMissingMergeFileIsFlaggedNotFound() {
        SystemHost.service(AudioCacheService.class).loadFile("other_cache.dat");
        loadScreenCache();

        assertTrue(AudioCacheService.isNotFound(context, SCREEN_CACHE));
        assertFalse(AudioCacheService.isNotFound(context, "other_cache.dat"));
        // only the failed plain load is reported
        assertEquals(List.of(""), errors);
    }
}
