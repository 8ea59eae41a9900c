/*
 * Handles each request on the IntentService worker thread, one at a time. It picks a public folder
 * from the requested type, copies the sound there, registers the copy in MediaStore and makes it
 * the default for that type. The outcome always goes out as a local broadcast whose action ends in
 * RINGTONE_SET or ERROR.
 */
package com.evretec.slapping.sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. It copies the track's sound
 * into the matching public folder of external storage, adds it to MediaStore and sets it as the
 * default of its type, then broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.evretec.slapping.sounds.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.evretec.slapping.sounds.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.evretec.slapping.sounds.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone, and any type other than alarm or notification also goes
        // to the ringtone folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored; a folder that can't be made fails at the FileOutputStream
            // below.
            dir.mkdirs();
            // Named after the url's last segment, so two tracks whose urls end in the same name
            // share one copy, and the later one overwrites it.
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                DownloadUtils.copy(in, out);
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Taken from the extension: slap.mp3 gives mp3 and then audio/mpeg. With no known
            // extension the MIME type is null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            // At most one of the three flags is true, using the same type test as the folder
            // choice.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri entry = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null entry means the insert failed, so the result stays ERROR without any
            // exception.
            if (entry != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.evretec.slapping.sounds.SetRingtoneService." + result);
        // A filter matches only if it lists every category of the intent, so receivers' filters
        // must include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The track's sound: an asset, a remote url or a file. */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        // Assets are tried first. Only http and https urls are opened over the network; any other
        // url is read as a file path.
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        if (URLUtil.isNetworkUrl(item.url)) {
            return new URL(item.url).openStream();
        }
        return new FileInputStream(Uri.parse(item.url).getPath());
    }
}
