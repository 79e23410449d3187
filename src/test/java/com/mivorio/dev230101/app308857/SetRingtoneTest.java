/*
 * Covers setting a row's sound as the ringtone, notification sound or alarm sound from the row's
 * context menu, along with the refusals and permission prompts on the way. launch starts a local
 * sound server, installs SystemHost, mounts external storage and grants storage write permission.
 * It also records SetRingtoneService broadcasts by their short name and builds the screen, running
 * its services until the list has rows. A menu choice only starts SetRingtoneService, whose work
 * runs when the test runs the started services; assertDefault then checks the resulting default
 * through the media store. In these tests, menu group 1 gives a ringtone, group 2 a notification
 * sound and group 3 an alarm.
 */
package com.mivorio.dev230101.app308857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.mivorio.dev230101.app308857.stubs.LocalSoundServer;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A row's context menu sets its sound as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * The service's broadcast actions and its extra keys all begin with this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app308857.SetRingtoneService.";

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio34627 activity;
    private RecyclerView list;

    @Before
    public void launch() throws Exception {
        // The local server is started before the screen, so remote sounds, such as the missing.wav
        // request below, are requested from it.
        LocalSoundServer.start();
        SystemHost.install();
        // A mounted external storage and granted write permission are the baseline, and single
        // tests take one of them away to reach a refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the prefix is kept, such as "RINGTONE_SET" or "ERROR".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        activity = Robolectric.buildActivity(Audio34627.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Runs the services and 100 ms of looper time for at most ten rounds, until the recycler
        // has children. The cap ends a list that never fills, and the row lookups that follow then
        // fail.
        for (int round = 0; round < 10 && list.getChildCount() == 0; round++) {
            SystemHost.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Long-clicks the row: its context menu shows as a dialog. */
    private AlertDialog openMenu(int row) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the row is scrolled into view and the looper idled first.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pick(AlertDialog menu, int group) {
        // Walks the entries by position until one has the wanted group id. The loop has no bound,
        // so a group that no entry has ends when getItem runs past the last position.
        for (int position = 0; ; position++) {
            if (((MenuItem) menu.getListView().getAdapter().getItem(position)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(position);
                // Idles so the click's handler, and anything it posts, has run before the caller
                // asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    private void select(int row, int group) {
        pick(openMenu(row), group);
    }

    private void setCanWriteSettings(boolean canWrite) {
        AppOpsManager appOps = (AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings app-op decides whether the app may change system settings.
        // MODE_ERRORED denies it, and MODE_ALLOWED permits it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), application.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void clickPositive() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default sound of the type: a media store row with the flag, a WAV file in the folder (named by the store). */
    private void assertDefault(int type, String flag, String path) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(application, type);
        // Queries the default's media store row for the type flag and the file path. The flag must
        // be 1, and the path must contain the expected folder and name.
        try (Cursor row = application.getContentResolver().query(uri, new String[]{flag, MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertTrue(row.getString(1), row.getString(1).contains(path));
        }
        try (InputStream in = application.getContentResolver().openInputStream(uri)) {
            // A WAV file begins with the four bytes "RIFF", so this shows that the stored default
            // is a WAV file.
            assertEquals("RIFF", new String(in.readNBytes(4), "US-ASCII"));
        }
    }

    @Test
    public void setsShippedAndRemoteSoundsFromRowMenu() throws Exception {
        // Row 0 goes to the ringtone and row 2 to the alarm. Each lands under its own folder and
        // sends one RINGTONE_SET.
        select(0, 1);
        SystemHost.runStartedServices();
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "/Ringtones/bell");

        select(2, 3);
        SystemHost.runStartedServices();
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "/Alarms/gong");
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void asksForWriteSettingsAndResumesOnReturn() throws Exception {
        // Without write-settings permission, the choice shows a prompt whose positive button opens
        // the system settings screen for a result.
        setCanWriteSettings(false);
        select(1, 2);
        clickPositive();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Granting the op and returning RESULT_OK resumes the pending job, so the notification
        // default exists once the services run.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        SystemHost.runStartedServices();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "/Notifications/horn");
    }

    @Test
    public void showsRationaleThenRequestsStoragePermission() {
        // With storage permission denied and a rationale requested, the choice first shows the
        // rationale. Accepting it requests the permission with request code 3.
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        select(0, 3);
        clickPositive();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED, so the activity goes on to set
        // row 0 as the alarm, and one RINGTONE_SET follows.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        SystemHost.runStartedServices();
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
    }

    @Test
    public void refusesLiveStreamPhonelessRingtoneAndMissingStorage() {
        // Row 3 is a live stream, so choosing notification is refused, and the toast names that
        // sound type.
        select(3, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // The menu is opened first, and the phone type is set to none before the ringtone entry is
        // picked, so the choice is refused as on a device without a phone.
        AlertDialog menu = openMenu(0);
        TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With external storage removed, a notification choice for row 0 is refused for lack of
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        SystemHost.runStartedServices();
        // After all three refusals, running the services yields no broadcast at all.
        assertEquals(List.of(), broadcasts);
    }

    @Test
    public void broadcastsErrorWhenTheSoundCannotBeFetched() {
        // The service is started directly with a remote item at missing.wav on the local server.
        // The sound cannot be fetched, so the service broadcasts ERROR and the notification
        // default stays unset.
        AudioItem missing = new AudioItem("http://localhost:" + LocalSoundServer.PORT + "/missing.wav", "Missing", "", AudioItem.Type.REMOTE);
        application.startService(new Intent(application, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", missing)
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        SystemHost.runStartedServices();
        assertEquals(List.of("ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_NOTIFICATION));
    }
}
