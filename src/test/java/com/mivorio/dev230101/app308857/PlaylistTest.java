/*
 * Checks Playlist and AudioItem on their own. The tests cover how the index moves under each
 * repeat mode, writing and reading the JSON playlist file, a file that is not JSON, and the parcel
 * round trip of one item. fixedList builds the four-track list from the same resource arrays the
 * screen uses, so the indexes asserted below assume exactly four tracks, 0 to 3.
 */
package com.mivorio.dev230101.app308857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.IOException;

/** The rules the playlist jobs rest on: index moves, the JSON file and the parcel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** The list as the screen's fixed path builds it from the four arrays. */
    private Playlist fixedList() {
        Resources resources = context.getResources();
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio34627/playlist_308857_230101_34627";
        builder.setTracks(resources.getStringArray(R.array.Audio34627_track_files), resources.getStringArray(R.array.Audio34627_track_titles),
                resources.getStringArray(R.array.Audio34627_track_descriptions), resources.getStringArray(R.array.Audio34627_track_types));
        // ownerClassName is set here so that the file test can check it comes back unchanged.
        builder.ownerClassName = Audio34627.class.getName();
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = fixedList();
        // A new list has no current track yet, so the first MANUAL next lands on 0.
        assertTrue(list.next(Playlist.ChangeReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // previous from index 0 wraps to the last index, 3, and next from 3 wraps back to 0 even
        // with the default repeat mode.
        assertTrue(list.previous());
        assertEquals(3, list.getCurrentIndex());
        assertTrue(list.next(Playlist.ChangeReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        // From the last index, a COMPLETED move depends on the repeat mode. OFF refuses and stays
        // on 3, ONE_TRACK returns true and stays on 3, and ALL_TRACKS wraps to 0.
        list.setCurrentIndex(3);
        list.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(list.next(Playlist.ChangeReason.COMPLETED));
        assertEquals(3, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.ChangeReason.COMPLETED));
        assertEquals(3, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.ChangeReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        // OFF refuses only at the end of the list; from index 0 a completion still advances to 1.
        assertTrue(list.next(Playlist.ChangeReason.COMPLETED));
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void theJsonFileGivesBackTheList() throws IOException {
        Playlist list = fixedList();
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist.PlaylistFile written = new Playlist.PlaylistFile(list);
        // openFileOutput writes "list.json" into the app's private files, and load then reads the
        // file back by that same name.
        DataOutputStream out = new DataOutputStream(context.openFileOutput("list.json", Context.MODE_PRIVATE));
        written.write(out);
        out.close();

        Playlist.PlaylistFile read = new Playlist.PlaylistFile();
        read.load(context, "list.json");
        // savedAt must survive the write and the read unchanged.
        assertEquals(written.savedAt, read.savedAt);
        // Rebuilds a Playlist from the file that was read. isSame gives the list-level check, the
        // asset folder, repeat mode and owner are compared one by one, and the loop compares every
        // item.
        Playlist loaded = new Playlist(read, context);
        assertTrue(loaded.isSame(list));
        assertEquals("Audio34627", loaded.assetFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(list.ownerClassName, loaded.ownerClassName);
        assertEquals(list.size(), loaded.size());
        for (int n = 0; n < list.size(); n++) {
            AudioItem item = list.getItem(n);
            AudioItem copy = loaded.getItem(n);
            // Each item's uri, title, description and type are joined into one string per side, so
            // one assertion covers all four fields.
            assertEquals(item.uri + item.title + item.description + item.type, copy.uri + copy.title + copy.description + copy.type);
        }
    }

    @Test(expected = IOException.class)
    public void aFileThatIsNoListIsAnIoError() throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput("list.json", Context.MODE_PRIVATE));
        // Writes bytes that do not parse as a JSON object, and load must then fail with the
        // IOException that the annotation expects.
        out.writeBytes("not json");
        out.close();
        new Playlist.PlaylistFile().load(context, "list.json");
    }

    @Test
    public void anItemComesBackFromAParcel() {
        AudioItem item = new AudioItem("http://localhost:18230/stream", "Live Stream", "Live audio.", AudioItem.Type.STREAM);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2023";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel to position 0, so createFromParcel reads what writeToParcel just
        // wrote instead of starting at the end of the data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item.uri + item.title + item.description, copy.uri + copy.title + copy.description);
        assertEquals(item.artist + item.album + item.year, copy.artist + copy.album + copy.year);
        assertEquals(AudioItem.Type.STREAM, copy.type);
    }
}
