package com.evretec.slapping.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService is a service to create and manage a list/map of downloaded URI/URLs.
 * A separate map is created for each sound file collection.
 * A map is an object and stored in a static map using the collection filename as a key.
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    static final String AUDIOCACHE_PREFS = "AudioCacheService";

    String currentFileName = "";
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * This is shared by all service instances and outlives onDestroy for as long as the process
     * lives. ConcurrentHashMap rejects null keys and values, which is why putCache filters both.
     */
    private static Map<String, AudioCacheMap> caches;
    private StatusListener listener = null;
    /**
     * This turns the map's deletion result into a DELETED broadcast or an error message naming the
     * full path.
     */
    private AudioCacheMap.FileDeleteListener mapFileDeleteListener = (fileName, fullPath, isDeleted) -> {
        if (isDeleted) {
            AudioCacheService.this.broadcastDeleted(fileName, fullPath);
        } else {
            AudioCacheService.this.broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, fullPath));
        }
    };
    /**
     * Field initializers run in textual order, so mapFileDeleteListener is already set here.
     * mapStatusListener, declared below, is still null at this point, which is why onCreate
     * attaches it.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(getCacheSize(), mapFileDeleteListener);
    private StatusListener mapStatusListener = (fileName, status) -> {
        // Every status change marks the cache as changed, and that drives saveIfChanged.
        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.evretec.slapping.sounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.slapping.sounds.extra.STATUS", status.name());
        intent.putExtra("com.evretec.slapping.sounds.extra.FILE", fileName);
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
        // The optional in-process listener is called after the local broadcast.
        if (AudioCacheService.this.listener != null) {
            AudioCacheService.this.listener.onStatusChanged(fileName, status);
        }
    };

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private long lastSaveTime;
    private long lastUpdateTime;
    private String pendingFileName = "";
    private String savingFileName;
    private String loadingFileName;
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder in getNotificationBuilder.
            // Low importance keeps progress updates silent.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map is recreated when onDestroy has nulled it or when it is the EMPTY sentinel.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            audioCacheMap = new AudioCacheMap(getCacheSize(), mapFileDeleteListener);
        }
        // This has to be set here, because mapStatusListener was still null when the field
        // initializer built the map.
        audioCacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            //setup for the download manager
            IntentFilter downloaderFilter = new IntentFilter("com.evretec.slapping.sounds.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.evretec.slapping.sounds.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.evretec.slapping.sounds.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.evretec.slapping.sounds.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.evretec.slapping.sounds.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.evretec.slapping.sounds.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.evretec.slapping.sounds.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.evretec.slapping.sounds.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.evretec.slapping.sounds.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.evretec.slapping.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.evretec.slapping.sounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.evretec.slapping.sounds.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.evretec.slapping.sounds.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.evretec.slapping.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.evretec.slapping.sounds.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already unregistered here, so the saver's SAVED reply never reaches
        // this instance and lastSaveTime stays unchanged. The map still reaches the saver through
        // the static map, because startSaver publishes it there.
        saveIfChanged();
        if (audioCacheMap != null) {
            // Detaching the listeners stops a map that stays in the static map from calling back
            // into this destroyed service.
            audioCacheMap.statusListener = null;
            audioCacheMap.fileDeleteListener = null;
        }
        audioCacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.evretec.slapping.sounds.AudioCache.action.START")) {
            // dummy command to start the service if not running
        } else if (action.equals("com.evretec.slapping.sounds.AudioCache.action.SAVE_CACHE")) {
            // save a cache to internal storage in background service
            String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.FILENAME");
            // A missing or empty name falls back to the current collection. If that is empty too,
            // startSaver ignores the request.
            if (key == null || key.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
            }
            // This uses the service-wide dirty flag, so a save of another named collection also
            // depends on changes to the current one.
            if (intent.getBooleanExtra("com.evretec.slapping.sounds.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveFile(key);
                }
            }
            else {
                saveFile(key);
            }
        } else if (action.equals("com.evretec.slapping.sounds.AudioCache.action.LOAD_CACHE")) {
            // load a cache from internal storage in background service
            String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.FILENAME");
            // A missing or empty name falls back to the current collection, and startLoad ignores
            // an empty result.
            if ((key == null || key.length() == 0)) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
            }
            startLoad(key);
        } else if (action.equals("com.evretec.slapping.sounds.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.evretec.slapping.sounds.AudioCache.action.DOWNLOAD")) {
            // download a remote URI
            String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evretec.slapping.sounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evretec.slapping.sounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.slapping.sounds.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.evretec.slapping.sounds.AudioCache.action.DELETE")) {
            // delete a file if it could be found in the current cache
            String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.FROM_URI");
            deleteDownload(key);
        }

        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * getCacheSize returns the maximum number of items that can fit into a single cache.
     *
     * @return the size of a cache.
     */
    static int getCacheSize() {
        // This is the maximum number of items in a single collection's cache.
        return 1024;
    }

    /**
     * putCache assigns the cache for a given collection (filename).
     * A null cache removes the entry for the collection.
     *
     * @param cacheName      is the downloaded collections name
     * @param downloadedList is the cache for the collection
     */
    public static void putCache(String cacheName, AudioCacheMap downloadedList) {
        // put downloads list for cachename into the in-memory static map
        if (cacheName == null || cacheName.length() == 0)
            return;
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (downloadedList != null) {
                caches.put(cacheName, downloadedList);
            } else {
                // A null map removes the entry, because ConcurrentHashMap cannot store null.
                caches.remove(cacheName);
            }
        }
    }

    /**
     * getCache returns the cache for a given collection (filename).
     *
     * @param cacheName is the downloaded collections name
     * @return is the cache for the collection.
     */
    public static AudioCacheMap getCache(String cacheName) {
        // get downloads list for cachename from the in-memory static map
        if (cacheName == null || cacheName.length() == 0)
            return null;
        if (caches != null) {
            return caches.get(cacheName);
        }
        return null;
    }

    /**
     * isNotFound tests whether the cache file has been marked as not found.
     *
     * @param context  is the Android context
     * @param cacheKey is the key identifying the cache in the map.
     * @return true if the cache file is not found (true/false)
     */
    static boolean isNotFound(Context context, String cacheKey) {
        if (cacheKey.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AUDIOCACHE_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                // The flag is stored per key with the prefix "notfound_", so key "abc" is stored
                // as "notfound_abc".
                return prefs.getBoolean("notfound_" + cacheKey, false);
            }
        }
        return false;
    }

    /**
     * markNotFound marks the cache file for not found status.
     *
     * @param context  is the Android context
     * @param cacheKey is the key identifying the cache in the map.
     */
    private static void markNotFound(Context context, String cacheKey) {
        // A null or empty key is never marked.
        if (cacheKey != null && cacheKey.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AUDIOCACHE_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * saveIfChanged saves the current cache (if it has been changed).
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, audioCacheMap);
        }
    }

    /**
     * startSaver starts the cache saver service for saving the cache with the given collection (name).
     *
     * @param cacheName which currently only requires the collection's cache name.
     * @param map       is the cache to save.
     */
    private void startSaver(String cacheName, AudioCacheMap map) {
        if (cacheName != null && cacheName.length() > 0 && map != null) {
            // A second save request for the name already being saved is dropped. savingFileName is
            // cleared only by a matching SAVED, CANCELLED or ERROR broadcast.
            if (!cacheName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the collection name. The map is published under
                // that name in the static map before the saver starts.
                putCache(cacheName, map);
                intent.putExtra("com.evretec.slapping.sounds.extra.FILENAME", cacheName);
                savingFileName = cacheName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * saveFile starts the cache saver service for saving the cache with the given collection (name).
     *
     * @param cacheName which currently only requires the collection's cache name.
     */
    final void saveFile(String cacheName) {
        startSaver(cacheName, audioCacheMap);
    }

    /**
     * switchToFile switches to a different collection by name.
     * If there is no AudioCacheMap for the given name, a fresh cache object is created
     * and the file is loaded from internal storage.
     *
     * @param fileName  is the cache filename to switch to
     * @param isTemp    if set, the statuses of the current cache are copied into the existing cache.
     */
    final void switchToFile(String fileName, boolean isTemp) {
        // A fresh map is registered under the name before its load starts, so getCache finds it
        // while loading. The LOADED broadcast for this name then merges the saved statuses into
        // it.
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            audioCacheMap = new AudioCacheMap(getCacheSize(), mapFileDeleteListener);
            audioCacheMap.statusListener = mapStatusListener;
            putCache(fileName, audioCacheMap);
            startLoad(fileName); //ask for the statuses from the saved cache file
        } else {
            map.fileDeleteListener = mapFileDeleteListener;
            map.statusListener = mapStatusListener;
            if (isTemp) {
                if (audioCacheMap != null && map != audioCacheMap) {
                    // Statuses of the previous current map are copied into the existing map for
                    // URIs the two share.
                    map.merge(audioCacheMap); //copy over any existing statuses for common URIs (e.g. previous temp cache)
                }
            }
            audioCacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * startLoad starts the cache loader service for the given collection (name).
     *
     * @param cacheName which currently only requires the collection's cache name.
     */
    final void startLoad(String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            // A load of the name already being loaded is dropped. loadingFileName is cleared when
            // the matching non-merge LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast arrives.
            if (!cacheName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evretec.slapping.sounds.extra.FILENAME", cacheName);
                loadingFileName = cacheName;
                startService(intent);
                // The deferred load is being started now, so the saver receiver must not start it
                // a second time.
                if (cacheName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * hasUnsavedChanges return true when a cache has unsaved changes.
     *
     * @return true = unsaved changes in the cache (true/false)
     */
    private boolean hasUnsavedChanges() {
        // The dirty flag is service-wide rather than per collection. It becomes true when any
        // status change, merge or load moves lastUpdateTime past the time of the last confirmed
        // save. Both start at 0, so a fresh service has nothing to save.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * download downloads a remote/URI file to local storage.
     *
     * @param fromUri is the remote URI
     * @param overwriteExisting if set, a file that is already cached is downloaded again.
     * @param autoplay indicates whether to autoplay the file on download.
     * @param autoplayIntent is the pending intent for the autoplay activity.
     * @return whether the download has been started or the file is already available (true/false)
     */
    public final boolean download(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already downloading reports success without starting a second download or
        // raising the active count.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (audioCacheMap == null || fromUri == null || fromUri.length() == 0)
            return false;
        // A cached entry is reused only while its file still exists on disk. A missing file falls
        // through to a fresh download.
        if (!overwriteExisting && audioCacheMap.isCached(fromUri)) {
            String path = audioCacheMap.getPath(fromUri);
            if (new File(path).exists()) {
                audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }
        // Without a connection nothing is queued and the item's status is left unchanged.
        if (ConnectivityChecker.isAvailable()) {
            // This enters the foreground and counts one more active download. The count is lowered
            // only in the receivers, when a download or updater run reports that it has ended.
            showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            audioCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
            (new File(audioCacheMap.getDirectory())).mkdirs();
            String toFileNameSpec = audioCacheMap.createFileName(fromUri);
            audioCacheMap.setFileName(fromUri, toFileNameSpec);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.evretec.slapping.sounds.extra.FROM_URI", fromUri);
            intent.putExtra("com.evretec.slapping.sounds.extra.TO_PATH", audioCacheMap.getPath(fromUri));
            intent.putExtra("com.evretec.slapping.sounds.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.evretec.slapping.sounds.extra.AUTOPLAY", autoplay);
            // This tags the download with the collection that was current when it started. The
            // receiver compares the tag with currentFileName to decide which cache records the
            // result.
            intent.putExtra("com.evretec.slapping.sounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.evretec.slapping.sounds.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.evretec.slapping.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // overwriteExisting only bypasses the cache check above. The downloader itself is
            // always told not to overwrite.
            intent.putExtra("com.evretec.slapping.sounds.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            //do not download web pages
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.evretec.slapping.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            startService(intent);
            // This is added after the downloader has been started. The DOWNLOADING broadcast adds
            // the URI again, which does nothing for a set.
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * addPendingDownload adds the given file to a list/set of pending downloads, so that duplicate downloads of the same file are ignored.
     *
     * @param fromUri is the remote address of the file to download.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * isPendingDownload checks whether the given file is currently pending for download.
     *
     * @param fromUri is the remote address of the file to download.
     * @return whether this file is pending for download (true/false)
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * downloadFile downloads the given file without overwriting and without autoplay.
     *
     * @param fileAddress is the URI of the file to download
     * @return whether the download has been started or the file is already available (true/false)
     */
    public final boolean downloadFile(String fileAddress) {
        return download(fileAddress, false, false, null);
    }

    /**
     * deleteDownload deletes the local copy of the given file.
     *
     * @param fileAddress is the URI of the file to delete
     * @return true = the file is cached and its deletion has been handled | false = not cached
     */
    public final boolean deleteDownload(final String fileAddress) {
        // This also refuses when no connection is available, although the deletion itself is
        // local.
        if (audioCacheMap == null || fileAddress == null || fileAddress.length() == 0 ||
                !ConnectivityChecker.isAvailable())
            return false;
        if (audioCacheMap.isCached(fileAddress)) {
            String path = audioCacheMap.getPath(fileAddress);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    (new FileDeleteTask(fileDeleted -> {
                        // This runs when the background delete finishes, not before deleteDownload
                        // returns.
                        if (fileDeleted) {
                            audioCacheMap.setDownloaded(fileAddress, false);
                            audioCacheMap.setStatus(fileAddress, CacheItem.Status.READY);
                            broadcastDeleted(fileAddress, path);
                        } else {
                            broadcastErrorMessage(fileAddress, getString(R.string.unable_to_delete_file, path));
                        }
                    })).execute(path);
                } else {
                    // The file is already gone, so the flags are reset without a DELETED
                    // broadcast.
                    audioCacheMap.setDownloaded(fileAddress, false);
                    audioCacheMap.setStatus(fileAddress, CacheItem.Status.READY);
                }
            }
            // This returns true for any cached URI, including one with an empty path where nothing
            // is done. The deletion result arrives later by broadcast.
            return true;
        }
        return false;
    }

    /**
     * getCacheDirectory gets the cache (absolute) directory path.
     *
     * @return the cache directory path (string)
     */
    public final String getCacheDirectory() {
        return audioCacheMap != null ? audioCacheMap.getDirectory() : "";
    }

    /**
     * getItem retrieves a cache item.
     *
     * @param fromUri is the remote URI of the file for which to get the CacheItem
     * @return the cache item information
     */
    public final CacheItem getItem(String fromUri) {
        return audioCacheMap != null ? audioCacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * hasItem checks whether a cache item exists in the current (audio) map/cache.
     *
     * @param fromUri is the remote URI of the file for which to check the existence.
     * @return whether this URI exists as item in the cache.
     */
    public final boolean hasItem(String fromUri) {
        return audioCacheMap != null ? audioCacheMap.hasItem(fromUri) : false;
    }

    /**
     * isCached checks whether a cache item is currently cached locally.
     *
     * @param fromUri is the remote URI of the file for which to check the local cache status.
     * @return whether this URI is currently cached locally
     */
    public final boolean isCached(String fromUri) {
        return audioCacheMap != null ? audioCacheMap.isCached(fromUri) : false;
    }

    /**
     * getItemPath gets the local file path for a given URI.
     *
     * @param fromUri is the remote URI for which to determine the local path.
     * @return the local file path for this cache item
     */
    public final String getItemPath(String fromUri) {
        return audioCacheMap != null ? audioCacheMap.getPath(fromUri) : "";
    }

    /**
     * getItemName gets the local filename for a given URI.
     *
     * @param fromUri is the remote URI for which to determine the local filename.
     * @return the local filename for this cache item
     */
    public final String getItemName(String fromUri) {
        return audioCacheMap != null ? audioCacheMap.getFileName(fromUri) : "";
    }

    /**
     * setItemProgress sets the download progress for a cache item via this service.
     *
     * @param fromUri  is the remote URI for which to set the item.
     * @param progress is the download progress
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * setItemProgressStatus sets the download progress and status for a cache item via this service.
     *
     * @param fromUri  is the remote URI for which to set the item.
     * @param progress is the download progress
     * @param status   is the download status
     */
    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (audioCacheMap != null) {
            audioCacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    /**
     * setItemStatus sets the download status for a cache item via this service.
     *
     * @param fromUri is the remote URI for which to set the item.
     * @param status  is the download status
     */
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * setItemFlag sets the downloaded flag for a cache item via this service.
     *
     * @param fromUri    is the remote URI for which to set the item.
     * @param downloaded is the downloaded flag
     */
    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (audioCacheMap != null)
            audioCacheMap.setDownloaded(fromUri, downloaded);
    }

    /**
     * broadcastErrorMessage broadcasts an error with a message to others.
     *
     * @param fromUri is the remote URI the error belongs to.
     * @param message is the error message
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.slapping.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.slapping.sounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evretec.slapping.sounds.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastError broadcasts an error without a file to others.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evretec.slapping.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.slapping.sounds.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastDownloaded broadcasts the downloading of the file.
     *
     * @param fromUri is the URI of the remote file service.
     * @param toPath  is the absolute path to the downloaded file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.slapping.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.slapping.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.slapping.sounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastLoaded broadcasts the loading of the cache.
     *
     * @param fileName is the filename of the cache.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.slapping.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.slapping.sounds.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastAlreadyInCache broadcasts the downloaded action for an existing file.
     *
     * @param fromUri is the remote URI/URI of the file to download
     * @param toPath  is the absolute path to the downloaded file.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.slapping.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.slapping.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.slapping.sounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastDeleted broadcasts the deletion of the file.
     *
     * @param fromUri is the remote URI/URI of the file to delete
     * @param toPath  is the absolute path to the downloaded file.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.slapping.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.slapping.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.slapping.sounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastCancelled broadcasts the cancellation of the cache.
     *
     * @param fileName is the filename of the cache.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.slapping.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.slapping.sounds.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        // The notification id must match the one used for progress updates, otherwise a second
        // notification would appear.
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is kept for the service's lifetime. download resets only the content text,
        // so the last progress values stay until the next PROGRESS broadcast overwrites them.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String currentCacheName = intent.getStringExtra("com.evretec.slapping.sounds.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is true only when the download belongs to the collection that is current
            // now. Downloads from another collection still update the current map if it holds the
            // same URI.
            boolean isCurrent = currentCacheName != null && currentCacheName.equals(AudioCacheService
                    .this.currentFileName);
            if ("com.evretec.slapping.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.slapping.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.audioCacheMap.hasItem
                        (fromUri))) {
                    String toPath = intent.getStringExtra("com.evretec.slapping.sounds.extra.TO_PATH");
                    AudioCacheService.this.audioCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.evretec.slapping.sounds.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.evretec.slapping.sounds.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.evretec.slapping.sounds.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.evretec.slapping.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.slapping.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.audioCacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.evretec.slapping.sounds.extra.TO_PATH");
                        AudioCacheService.this.audioCacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.audioCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.evretec.slapping.sounds.extra.AUTOPLAY", false);
                        // If the autoplay target has been cancelled, nothing plays and the
                        // download still counts as complete.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.slapping.sounds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be read before the URI is removed from pendingDownloads,
                        // because isPendingDownload is false afterwards.
                        boolean activeDownload = isCurrent || isPendingDownload(fromUri);
                        // The set is dropped when empty, so every reader has to handle null.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (activeDownload) {
                            activeDownloads--;
                            // The count is clamped at zero. When the last active download ends,
                            // unsaved statuses are saved and the foreground notification is
                            // removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another collection is written into that collection's
                    // saved cache by the updater. All original extras are copied so the updater
                    // can pass the autoplay intent on.
                    if (!isCurrent) {
                        // record the download in the cache of the collection it was started for
                        String toPath = intent.getStringExtra("com.evretec.slapping.sounds.extra.TO_PATH");
                        if (currentCacheName != null && !currentCacheName.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.setAction("com.evretec.slapping.sounds.AudioCacheUpdater.action.SET_DOWNLOADED");
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras()); // set extras so the intent
                                // can be sent on (autoplay)
                            }
                            updaterIntent.putExtra("com.evretec.slapping.sounds.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                            updaterIntent.putExtra("com.evretec.slapping.sounds.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.evretec.slapping.sounds.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.evretec.slapping.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.slapping.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.audioCacheMap.hasItem
                        (fromUri))) {
                    long bytesDownloaded = intent.getLongExtra("com.evretec.slapping.sounds.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.evretec.slapping.sounds.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.evretec.slapping.sounds.extra.TO_PATH");
                    int sepPos;
                    String contentText = "";
                    // The notification shows only the file name. For example, "/files/audio/a.mp3"
                    // shows "a.mp3", a path with no slash or backslash is shown whole, and a null
                    // path shows nothing.
                    if (toPath != null) {
                        sepPos = toPath.lastIndexOf('/');
                        if (sepPos < 0) {
                            sepPos = toPath.lastIndexOf('\\');
                        }
                        if (sepPos >= 0) {
                            contentText = toPath.substring(sepPos + 1);
                        } else {
                            contentText = toPath;
                        }
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                            .build();
                    // This reuses the foreground notification id, so the progress update replaces
                    // the notification started by startForeground.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.evretec.slapping.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.slapping.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.audioCacheMap.hasItem
                        (fromUri))) {
                    AudioCacheService.this.audioCacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Only downloads still counted as active lower the counter.
                    if (isCurrent || AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.evretec.slapping.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.slapping.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.audioCacheMap.hasItem
                        (fromUri))) {
                    AudioCacheService.this.audioCacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.evretec.slapping.sounds.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, message);
                    } else
                        AudioCacheService.this.broadcastError();
                    if (isCurrent || AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        } // onReceive
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.slapping.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.FILENAME");
                // Results for a name other than the one being saved are ignored, so a stale reply
                // cannot mark the cache as saved.
                if (key != null && key.equals(savingFileName)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.evretec.slapping.sounds.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.evretec.slapping.sounds.extra.FILENAME", key);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // After any save outcome, a load that was deferred until the save finished is
                    // started.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.evretec.slapping.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(key);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.evretec.slapping.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.slapping.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // With MERGE_AND_DELETE the loaded cache under key is a temporary one. Its
                    // statuses are combined with the current map, the combined map replaces the
                    // current map under currentFileName, and the temporary file and entry are
                    // removed.
                    boolean merge = intent.getBooleanExtra("com.evretec.slapping.sounds.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // load statuses from temporary cache into the current cache and then delete the auxiliary cache/file
                        boolean deleted = false;
                        if (key.length() > 0) {
                            // A merge of the current collection into itself is skipped, so no file
                            // is deleted and nothing is broadcast.
                            if (!key.equals(currentFileName)) {
                                AudioCacheMap auxCache = AudioCacheService.getCache(key);
                                if (auxCache != null) {
                                    auxCache.fileDeleteListener = mapFileDeleteListener;
                                    auxCache.statusListener = mapStatusListener;
                                    if (auxCache != audioCacheMap) {
                                        if (audioCacheMap != null) {
                                            // Statuses from the in-memory map are copied into
                                            // the loaded temporary map for URIs the two share.
                                            auxCache.merge(audioCacheMap); //copy over any existing statuses for common URIs (e.g. previous temp cache)
                                        }
                                    }
                                    audioCacheMap = auxCache;
                                    // The current collection's entry in the static map now
                                    // points at the merged map.
                                    AudioCacheService.putCache(currentFileName, audioCacheMap);
                                    //delete the auxiliary cache file from internal storage
                                    File aux = getFileStreamPath(key);
                                    final String cachePath = aux.getAbsolutePath();
                                    if (aux.exists()) {
                                        FileDeleteTask deleter = new FileDeleteTask(fileDeleted -> {
                                        });
                                        deleter.execute(cachePath);
                                    }
                                    deleted = true;
                                    //ensure that the temporary cache filename is not used anymore
                                    AudioCacheService.markNotFound(AudioCacheService.this, key);
                                    // The temporary key is dropped so that a later switchToFile
                                    // cannot pick up the merged map under the old name.
                                    if (caches != null) {
                                        caches.remove(key);
                                    }
                                }
                            }
                        }
                        // The merge counts as a change, so the next saveIfChanged writes the
                        // merged map under the current collection name.
                        if (deleted) {
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(key);
                        }
                    } else {
                        // A non-merge load is applied only if its collection is still current.
                        // Results for collections switched away from are ignored.
                        if (key.equals(AudioCacheService.this.currentFileName)) { // load the saved cache as the current cache
                            // isTemp is true, so the in-memory statuses are merged into the map
                            // published under key before it becomes current.
                            AudioCacheService.this.switchToFile(key, true);
                            if (key.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // Marking the cache changed makes the next saveIfChanged rewrite the
                            // file with the merged statuses.
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(key);
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.evretec.slapping.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.FILENAME");
                if (key != null && key.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(key);
                    loadingFileName = "";
                }
            }
            if ("com.evretec.slapping.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.evretec.slapping.sounds.extra.MERGE_AND_DELETE", false);
                // A missing temporary cache file is only recorded. The current collection is left
                // as it is and nothing is broadcast.
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, key);
                } else {
                    if (key != null && key.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.evretec.slapping.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // errors while merging a temporary cache are ignored
                String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.evretec.slapping.sounds.extra.MERGE_AND_DELETE", false);
                // Errors in a merge load are ignored. Other errors are reported only for the load
                // in progress.
                if (!merge) {
                    if (key != null && key.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.slapping.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.evretec.slapping.sounds.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.evretec.slapping.sounds.extra.AUTOPLAY", false);
                    // The updater run returns the copied extras, so autoplay for a download from
                    // another collection fires here.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.slapping.sounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The updater result ends an active download only if the URI is still pending
                    // here. Otherwise it is just broadcast.
                    boolean activeDownload = isPendingDownload(key);
                    if (activeDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.evretec.slapping.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.KEY");
                // Updater cancellations and errors only release the download counter. Nothing is
                // broadcast to listeners.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.evretec.slapping.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evretec.slapping.sounds.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
