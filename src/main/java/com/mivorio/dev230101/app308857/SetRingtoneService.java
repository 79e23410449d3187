package com.mivorio.dev230101.app308857;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a sound as the default ringtone, notification sound or alarm sound: it copies the sound to
 * the public folder of its type on external storage, enters the copy in the media store and makes
 * it the default of that type.
 */
public class SetRingtoneService extends IntentService {

    private static final String PACKAGE_NAME = "com.mivorio.dev230101.app308857";

    /**
     * Request Intent extras AudioItem field: the sound to set.
     */
    public static final String EXTRA_AUDIO_ITEM = PACKAGE_NAME + ".SetRingtoneService.AUDIO_ITEM";

    /**
     * Request Intent extras String field: the asset folder of the sound's playlist.
     */
    public static final String EXTRA_AUDIO_FOLDER = PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER";

    /**
     * Request Intent extras int field: RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2)
     * or TYPE_ALARM (4).
     */
    public static final String EXTRA_RINGTONE_TYPE = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_TYPE";

    /**
     * Broadcast when the sound is set. Extras are those of the request.
     */
    public static final String RINGTONE_SET = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET";

    /**
     * Broadcast when a step fails. Extras are those of the request.
     */
    public static final String ERROR = PACKAGE_NAME + ".SetRingtoneService.ERROR";

    private static final int BUFFER_SIZE = 8192;

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The default 0 matches no type, so getDirectoryType returns null and an ERROR broadcast
        // follows.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directoryType = getDirectoryType(type);
        if (item == null || item.uri == null || directoryType == null) {
            broadcast(ERROR, intent);
            return;
        }
        // The file name is the uri's last segment; for example "sounds/bell.mp3" gives "bell.mp3".
        // Its extension picks the MIME type, which is null for an unknown extension.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        // Only the flag of the requested type is true, so the sound is listed under that kind
        // alone.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // try-with-resources closes the input stream on every path, including failure.
        try (InputStream in = openSound(item, folder)) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store places the file in the public folder and the
                // sound is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
                // From Android 10 the row is inserted first, because the file can only be written
                // through the uri it returns.
                uri = insert(resolver, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryType);
                // An existing folder is used as is. If mkdirs fails, the broadcast is ERROR.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Unable to create " + directory);
                }
                File file = new File(directory, fileName);
                // Before Android 10 the file is written first, and DATA tells the media store
                // where it lies.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = insert(resolver, values);
            }
            // type is the request's RingtoneManager constant, so the copy becomes the default of
            // that kind.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            broadcast(ERROR, intent);
            return;
        }
        broadcast(RINGTONE_SET, intent);
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private static Uri insert(ContentResolver resolver, ContentValues values) throws IOException {
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the media store refuses the row. This turns that into an
        // IOException, so ERROR is broadcast.
        if (uri == null) {
            throw new IOException("Unable to add " + values.getAsString(MediaStore.MediaColumns.TITLE) + " to the media store");
        }
        return uri;
    }

    /**
     * A shipped sound is read from its asset folder; any other sound is downloaded from its URL.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Shipped sounds sit under the playlist's asset folder; for example folder "birds" and
            // uri "bell.mp3" open "birds/bell.mp3".
            return getAssets().open(folder + "/" + item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int responseCode = connection.getResponseCode();
        // Any status but 200 is a failure, and the connection is released before throwing.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // copy closes the output stream it is given, but not the input.
        try (OutputStream output = out) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }

    private void broadcast(String action, Intent requestIntent) {
        Intent local = new Intent(action);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are sent back so receivers can tell which sound and type the result
        // is for.
        local.putExtras(requestIntent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
