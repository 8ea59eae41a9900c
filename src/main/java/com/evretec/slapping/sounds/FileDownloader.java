package com.evretec.slapping.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * File downloading service.
 */
public class FileDownloader extends IntentService {

  /**
   * Intent action for downloads to cancel.
   */
  public static final String ACTION_CANCEL = "com.evretec.slapping.sounds.FileDownloader.action.CANCEL";

  /**
   * Intent action broadcast when downloading is taking place.
   */
  public static final String ACTION_DOWNLOADING = "com.evretec.slapping.sounds.FileDownloader.broadcast.DOWNLOADING";

  /**
   * Intent action broadcast when file was downloaded.
   */
  public static final String ACTION_DOWNLOADED = "com.evretec.slapping.sounds.FileDownloader.broadcast.DOWNLOADED";

  /**
   * Intent action broadcast when downloading was cancelled.
   */
  public static final String ACTION_CANCELLED = "com.evretec.slapping.sounds.FileDownloader.broadcast.CANCELLED";

  /**
   * Intent action broadcast while downloading is in progress.
   */
  private static final String ACTION_PROGRESS = "com.evretec.slapping.sounds.FileDownloader.broadcast.PROGRESS";

  /**
   * Intent action broadcast when an error occurred while downloading.
   */
  public static final String ACTION_ERROR = "com.evretec.slapping.sounds.FileDownloader.broadcast.ERROR";

  /**
   * Intent extra: File download from URI.
   */
  public static final String EXTRA_FROM_URI = "com.evretec.slapping.sounds.extra.FROM_URI";

  /**
   * Intent extra: File download to path.
   */
  public static final String EXTRA_TO_PATH = "com.evretec.slapping.sounds.extra.TO_PATH";

  /** Intent extra: Timestamp. Download cancellations that have older timestamps than current downloads are ignored. */
  public static final String EXTRA_TIMESTAMP = "com.evretec.slapping.sounds.extra.TIMESTAMP";

  /**
   * Intent extra: Accept header for HTTP requests.
   */
  public static final String EXTRA_ACCEPT_HEADER = "com.evretec.slapping.sounds.extra.ACCEPT_HEADER";

  /**
   * Intent extra: Unacceptable mime types.
   */
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evretec.slapping.sounds.extra.UNACCEPTABLE_MIME_TYPES";

  /**
   * Intent extra: Overwrite if file exists, otherwise leave existing file alone (default is overwrite).
   */
  public static final String EXTRA_OVERWRITE = "com.evretec.slapping.sounds.extra.OVERWRITE";

  /**
   * Intent extra: Progress bytes downloaded.
   * <p>Note: The value is {@link Long}.</p>
   */
  public static final String EXTRA_PROGRESS_BYTES = "com.evretec.slapping.sounds.extra.PROGRESS_BYTES";

  /**
   * Intent extra: Total bytes to download.
   * <p>Note: The value is {@link Long}.</p>
   */
  public static final String EXTRA_TOTAL_BYTES = "com.evretec.slapping.sounds.extra.TOTAL_BYTES";

  /**
   * Intent extra: An error message describing what went wrong.
   */
  public static final String EXTRA_ERROR_MESSAGE = "com.evretec.slapping.sounds.extra.ERROR_MESSAGE";

  LocalBroadcastManager broadcastManager;

  private volatile boolean cancelled;

  private volatile long timestamp;

  private volatile String fromUri;

  ProgressListener progressListener;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) return super.onStartCommand(intent, flags, startId);

    String action = intent.getAction();

    if (action == null) return super.onStartCommand(intent, flags, startId);

    // Cancel is handled here on the main thread because IntentService runs queued intents one at a
    // time, so a queued cancel would only run after the current download. It stops only the
    // running download; the queued ones still run.
    if (action.equals(ACTION_CANCEL)) {
      String uri = intent.getStringExtra(EXTRA_FROM_URI);
      long stamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
      // A zero stamp on either side always matches. Otherwise the cancel must be no older than the
      // running download: with current 1000, a cancel stamped 999 is ignored and 1000 or later
      // applies.
      boolean ok = (stamp == 0 || timestamp == 0 || stamp >= timestamp);

      // A null URI cancels whatever is running. An empty URI never cancels. Any other URI must
      // equal the running download's URI.
      if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && ok)) {
        cancelled = true;
        if (progressListener != null) {
          progressListener.cancelled = true;
        }
        // Reports the running download's URI, not the request's, which may be null.
        broadcastCancelled(fromUri, intent);
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Flags both the service and the listener, so the download in progress is told to stop through
    // onProgress.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel was handled in onStartCommand and is no download.
    if (ACTION_CANCEL.equals(intent.getAction())) return;
    cancelled = false;
    // Kept in fields so onStartCommand can match cancel requests against this download.
    fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // Overwrite defaults to true when the extra is absent.
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    if (fromUri == null || toPath == null) {
      broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }
    File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
    // Checked before the result, so a cancelled run reports CANCELLED even when a file came back.
    if (cancelled) {
      broadcastCancelled(fromUri, intent);
      return;
    }
    // A null file means an error was already broadcast.
    if (file != null) {
      broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
    }
  }

  private File downloadFile(
      String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent
  ) {
    File toFile = null;

    if (from != null && to != null) {
      toFile = new File(to);

      // A directory target gets a file name guessed from the URL. If none can be guessed, the
      // exception is not caught here.
      if (toFile.isDirectory()) {
        String name = URLUtil.guessFileName(from, null, null);
        if (name == null) {
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
        toFile = new File(toFile, name);
      }

      // An existing file is returned without downloading and is then reported as downloaded.
      if (!overwrite && toFile.exists()) return toFile;

      WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

      try {
        if (wifiLock != null) {
          // Not reference counted, so the single release in finally frees it however often acquire
          // ran. A failed acquire is only logged and the download goes on.
          wifiLock.setReferenceCounted(false);
          try {
            wifiLock.acquire();
          } catch (UnsupportedOperationException uoe) {
            uoe.printStackTrace();
          }
        }

        // Announce that downloading has started
        String toPathExtra = toFile.getAbsolutePath();
        Intent downloadingBroadcast = new Intent();
        downloadingBroadcast.setAction(ACTION_DOWNLOADING);
        downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          // Carries the caller's extras to receivers. The from and to extras set next override
          // them.
          downloadingBroadcast.putExtras(intent.getExtras());
        }
        downloadingBroadcast.putExtra(EXTRA_FROM_URI, from);
        downloadingBroadcast.putExtra(EXTRA_TO_PATH, toPathExtra);
        broadcastManager.sendBroadcast(downloadingBroadcast);

        // Stored in a field so onStartCommand and onDestroy can flag it as cancelled.
        progressListener = new ProgressListener(from, new Intent(intent));
        // A cancel that came before the listener existed still stops this download.
        progressListener.cancelled = cancelled;

        DownloadUtils.download(from, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
        return toFile;
      } catch (IOException e) {
        e.printStackTrace();
        // The exception message goes out as the error. The method then returns null.
        broadcastError(from, e.getMessage(), intent);
      } finally {
        if (wifiLock != null && wifiLock.isHeld()) {
          wifiLock.release();
        }
      }
    }

    return null;
  }

  private void broadcastDownloaded(String from, String to, Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_DOWNLOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, from);
    broadcastIntent.putExtra(EXTRA_TO_PATH, to);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastCancelled(String from, Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_CANCELLED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, from);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String from, String error, Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, from);
    broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final class ProgressListener implements DownloadUtils.ProgressCallback {
    private String fromUri;
    private long totalBytes;
    private Intent intent;
    volatile boolean cancelled;

    ProgressListener(String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.intent = intent;
    }

    /**
     * Example: 100 MB total gives 5 MB, and 10 MB total gives 2 MB through the floor. Before
     * setTotalBytes runs, totalBytes is 0, so the interval is 2 MB.
     */
    @Override
    public final int getProgressInterval() {
      // Progress event every 5% and at least 2 MB
      return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    /**
     * No progress is broadcast once cancelled. The returned flag passes the cancel state back to
     * DownloadUtils.
     */
    @Override
    public final boolean onProgress(long progressBytes) {
      if (!cancelled) {
        broadcastProgressEvent(progressBytes);
      }
      return cancelled;
    }

    private void broadcastProgressEvent(long progressBytes) {
      Intent progressBroadcast = new Intent();
      progressBroadcast.setAction(ACTION_PROGRESS);
      progressBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        progressBroadcast.putExtras(intent.getExtras());
      }
      progressBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
      progressBroadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
      progressBroadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
      broadcastManager.sendBroadcast(progressBroadcast);
    }
  }
}
