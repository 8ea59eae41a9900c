/*
 * Shows a soundboard playlist, plays its tracks through a bound audio service and tracks their
 * downloads through a bound audio cache service. The playlist is either built at once from
 * resource arrays in onCreate, or requested from Audio366367_PlaylistManager as a load or an
 * expand; in that case it arrives later through PlaylistManagerReceiver, which hands it to the
 * service with syncServicePlaylist and redraws the list. onStart binds both services and registers
 * the local broadcast receivers, and onStop saves the playlist and undoes all of that. Context
 * menu groups send each track to ringtone setting (behind a two-step permission flow), sharing,
 * the track info dialogs, or cache actions. CacheSyncTask checks cache entries against files and
 * player state off the UI thread and redraws the list when anything changed.
 */
package com.evretec.slapping.sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks on the playback buttons and the adapter's per-track click and context-menu
 * callbacks; refreshList builds the PlaylistAdapter with this activity passed as both of those
 * listeners.
 */
public class Audio366367 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean autoRefresh = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentHelper helper =
        new AndromoActivity.ParentHelper();
    /**
     * Last status or error text shown in the title view; it is saved in onSaveInstanceState and
     * shown again by onCreate after recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * first bind completes, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, before the connection arrives, so
     * refreshCacheStatus also checks audioCacheService before starting a sync.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: refreshCacheStatus starts a new one only when this is null
     * or FINISHED, and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and applied by
     * onPrepareDialog once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog (id 2), filled by showTrackInfo or by the file info callback
     * and read by onPrepareDialog; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up;
     * onSaveInstanceState stores it, so after recreation onPrepareDialog for id 3 starts the fetch
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by each callback once it finishes.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live streams whose URL equals this value skip the metadata fetch; declared volatile so a
     * write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager (load, expand, save) instead of
     * being built straight from resources; onStop and onRestart act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the service and the playlist are ready; whichever of
     * onServiceConnected or refreshList gets there first clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is being recreated for a configuration change, so onDestroy and
     * onUserLeaveHint leave playback running; onPause clears it again.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, present only when needRefreshAction kept it in onCreateOptionsMenu;
     * null means any progress request has to wait for the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu item existed;
     * onCreateOptionsMenu then starts it, and the value is also saved across recreation.
     */
    private boolean progressVisible;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be shown; its OK button and cancel clear it,
     * and onCreate uses it to pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; share text
     * falls back to the title at this position, and the value stays -1 if nothing matches.
     */
    int activityIndex = -1;

    /**
     * Ringtone request in progress: type 1 is ringtone, 2 notification and 3 alarm, the same
     * numbers as the context menu groups and the permission request codes; -1 in either field
     * means none is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Replaced from PodcastPreferences each time onStart runs.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Created once and reused, so a quick run of mode changes replaces the text of one toast
     * instead of queueing several.
     */
    private Toast toast = null;
    private int customColor = -536870913;
    private int customTitleColor = -536870913;

    /**
     * serviceStarted marks that a bind was requested, serviceBound that the connection arrived;
     * onStop unbinds when either is set, and onStart binds only when both are clear, so a second
     * bind is never requested while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags decide which context menu entries addTrackMenuItems adds and which selected
     * entries onContextItemSelected acts on; showShareAction decides whether the options menu
     * keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * Flipped on each blinker run to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkState = false;

    /**
     * Handler() binds to the Looper of the thread that creates it, here the main thread, so the
     * callbacks that post to it from background tasks touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded in onCreate; onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int displayRotation = -1;

    /**
     * Track to start from the launch intent's AutoPlayTrack extra, -1 for none; it is used once by
     * refreshList or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Service connection: on connect it either adopts the service's playlist or gives the service
     * this one, then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The bound service is expected to return a LocalBinder whose serviceReference yields
            // the AudioService instance.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackControls();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty playlist keeps it; this activity adopts
                // that object only when isSameAs matches, so the current index and playback state
                // the service kept are not overwritten. Only when the service has no tracks does
                // it receive this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on the activity and the service share one Playlist object, so
                        // index changes made by either are seen by both.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        // refreshCacheStatus starts a cache sync and returns false, so auto-play
                        // is switched off on the service here.
                        audioService.setAutoPlay(refreshCacheStatus());
                        refreshCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(refreshCacheStatus());
                }
                refreshCacheStatus();
                // A specific track from the launch intent wins over autoPlayPending; both are
                // cleared so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: points the service at the shared cache file, merges this
     * activity's own file into it, then starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            // Switch the service over to this cache file, saving whatever cache it had open.
            if ("audio_cache.dat".length() > 0) {
                // When the cache map is already loaded under another non-empty name, that file is
                // saved first and the switch passes false; a loaded map with no name passes true,
                // and an unloaded map switches with false.
                if (audioCacheService.audioCacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.switchToFile("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveFile(audioCacheService.currentFileName);
                            audioCacheService.switchToFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchToFile("audio_cache.dat", false);
                }
            }
            // Merge the activity's own cache file into the shared one.
            if ("Audio366367_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, "Audio366367_cache.dat")
                    && !"Audio366367_cache.dat".equals(audioCacheService.currentFileName)) {
                // The merge runs as a separate AudioCacheLoader service started from the cache
                // service's context; with MERGE_AND_DELETE set, it is skipped when the file is
                // reported not found or is already the current file.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.evretec.slapping.sounds.extra.FILENAME", "Audio366367_cache.dat");
                intent.putExtra("com.evretec.slapping.sounds.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // Now that cacheBound is true and audioCacheService is set, this starts the first sync
            // of cache entries against the playlist.
            refreshCacheStatus();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheListener = null;
            // With cacheBound false this call starts no new task; it only keeps the sync logic in
            // one place.
            refreshCacheStatus();
        }
    };

    /**
     * Each run shows the current-time view if it was hidden on the last run and hides it
     * otherwise; nothing happens until that view has been found.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time text, then reposts itself one second
     * later only while the service reports playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar still gets -1, which
                    // ProgressBar clamps to 0, and the text shows 0:00 instead of a formatted
                    // value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio366367.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar there is nothing to update here, so the playback controls are
                // refreshed instead.
                updatePlaybackControls();
            }
        }
    };

    /**
     * Builds share text from an item's metadata. Example: title "Clap", album "Live", no artist or
     * year, no shareable URL gives "Clap (Live)", which is then wrapped in listening_to; a
     * shareable URL would be appended after a space.
     */
    private String describeItem(final AudioItem item) {
        String msg = "";
        if (item != null) {
            String text = item.title;
            // With no title, only the URL is used, without artist, album or year. With neither, the
            // result is empty.
            if (text == null || text.length() <= 0) {
                text = item.url;
                if (text == null ||
                        text.length() <= 0) {
                    msg = "";
                } else {
                    msg = item.url;
                }
            } else {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Artist, album and year join in that order with ", " between those present,
                // inside one pair of parentheses that is left out when all three are empty.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
                msg = text;
            }
        }

        // The text is wrapped in listening_to; an empty one stays empty.
        if (msg.length() > 0) {
            msg = getString(R.string.listening_to, msg);
        }

        return msg;
    }

    /**
     * Fills a track's context menu; the group id is the action number that onContextItemSelected
     * switches on and the item id is the track index it reads back. An invalid index leaves the
     * menu empty.
     */
    private void addTrackMenuItems(final ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as well as the flag, since setAsSound refuses
        // ringtones on devices without a phone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Second step of setting a sound: it remembers the type and track, then either asks for
     * storage write permission or, when already granted, sets the sound at once and clears the
     * pending state. A permission request reuses the type as its request code, and
     * onRequestPermissionsResult reads the remembered track back.
     */
    private void setSoundWithPermission(final int type, final int pos) {
        pendingPermissionType = type;
        pendingPermissionItem = pos;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user sees the explanation first and the
            // actual request happens only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg;
                msg = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio366367.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            // Cancel or any other button drops the pending request so a later
                            // result cannot act on it.
                            default:
                                Audio366367.this.pendingPermissionType = -1;
                                Audio366367.this.pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio366367.this.pendingPermissionType = -1;
                        Audio366367.this.pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(msg, listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // Returning here keeps the pending fields set, because the permission result still
            // needs the track index.
            return;
        }

        switch (type) {
            case 1:
                setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pos, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.evretec.slapping.sounds.Audio366367.PlaylistManager.action.LOAD",
                null, this, Audio366367_PlaylistManager.class);
        intent.putExtra("com.evretec.slapping.sounds.PlaylistManager.extra.FILENAME",
                "Audio366367_playlist.json");
        intent.putExtra("com.evretec.slapping.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream and opens the info dialog. It may be called
     * from a fetch callback off the main thread, so the dialog work is posted to the handler,
     * while task and pending item are cleared right away so a save before the post runs does not
     * restart the fetch.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // Null or the empty() marker gives a title-only dialog with no stream section;
                    // otherwise the song title is added below the track title after a blank line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and anything else as online; listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        shoutcastInfo =
                                (metadata.status == 0 ?
                                        getString(R.string.metadata_status_offline) :
                                        getString(R.string.metadata_status_online)) +
                                        lineSep +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.listenerCapacity) +
                                        lineSep +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) +
                                        lineSep +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) +
                                        lineSep +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Streams carry no artist, album or year, so these are emptied and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the shared preferences file used by
     * currentRepeatMode, using commit so the value is on disk before returning. A null message, as
     * the options menu passes, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.slapping.sounds.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        showModeToast(message);
    }

    /** A null or empty message shows nothing. */
    private void showModeToast(final String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text, then only its text changes, so repeated taps
            // replace the message shown.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Applies the mode as setRepeatMode does, stored under SHUFFLE_MODE. */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        getSharedPreferences("com.evretec.slapping.sounds.SoundBoardActivity", MODE_PRIVATE).edit()
                .putString("SHUFFLE_MODE", mode.name()).commit();
        showModeToast(message);
    }

    /**
     * OK and Cancel go to the same listener, which tells them apart by the button argument; back
     * or a touch outside reaches cancelListener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean updatePlaybackControls() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and that file exists in the
     * cache directory; CacheSyncTask calls it from its background thread.
     */
    private static boolean cachedFileExists(final Audio366367 activity, final String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * With lastBadHtml null, any non-null URL counts as different.
     */
    private boolean differsFromLastBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatPosition(final int position) {
        return TimeFormatter.format(position);
    }

    /**
     * First step of setting a sound on devices that demand it: OK opens the system screen for this
     * package's write-settings permission with request code 50, which onActivityResult uses to
     * resume the pending request; Cancel or dismiss drops it.
     */
    private void requestWriteSettings(final int type, final int pos) {
        pendingPermissionType = type;
        pendingPermissionItem = pos;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.slapping.sounds"));
                                Audio366367.this.startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                Audio366367.this.pendingPermissionType = -1;
                                Audio366367.this.pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio366367.this.pendingPermissionType = -1;
                        Audio366367.this.pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Gives the service a newly loaded or expanded playlist while keeping its place in the track
     * it plays. When the service's list differs from the one shown until now but is the same
     * playlist, the current index is carried over; a different playlist leaves the service
     * untouched.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean same;
                // Identity is checked first; otherwise every field listed below must match for the
                // two lists to count as the same.
                if (current == servicePlaylist) {
                    same = true;
                } else {
                    same = current != null &&
                            ObjectUtils.equal(servicePlaylist.type, current.type) &&
                            ObjectUtils.equal(servicePlaylist.id, current.id) &&
                            ObjectUtils.equal(servicePlaylist.title, current.title) &&
                            ObjectUtils.equal(servicePlaylist.folder, current.folder) &&
                            ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) &&
                            ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder) &&
                            ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) &&
                            ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex) &&
                            ObjectUtils.equal(servicePlaylist.items, current.items) &&
                            ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName);
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service plays some other playlist, so it keeps it and the new list
                        // is not handed over.
                        return;
                    }
                    // The service's own index is reused only when its item is the track the
                    // service is playing; otherwise the track is searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        index = -1;
                        if (currentTrack != null && newPlaylist.items != null) {
                            // Look for the playing track first by equality, then by its URL.
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (currentTrack.equals(newPlaylist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index == -1 && currentTrack.url != null) {
                                for (int i = 0; i < size; i++) {
                                    if (currentTrack.url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // A search that found nothing leaves -1, which is not a valid index, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the handover so
                // it does not start from a blank state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The view is looked up lazily and cached; playTrack and onStop clear the cache, so the next
     * call finds the view again.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    /**
     * Makes the index current on the activity's playlist, then only when the adapter has an item
     * there and the service is known it hands over the playlist and sends a play command with
     * TRACK_INDEX through startService, so playback can outlive the binding.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evretec.slapping.sounds.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // After a disconnect the same intent is used to bind again, and serviceStarted keeps
            // onStart from requesting a second bind meanwhile.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order, each failure ending in a long toast: external storage mounted, a
     * playlist, a valid item, not a live stream, and telephony when a ringtone is asked for. The
     * work itself goes to SetRingtoneService with the item, its folder and the RingtoneManager
     * type.
     */
    private void setAsSound(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.slapping.sounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evretec.slapping.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evretec.slapping.sounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Starts a CacheSyncTask while the cache service is bound and none is running. The result
     * comes later, so this always returns false.
     */
    private boolean refreshCacheStatus() {
        // The task gets the activity reference through its field before execute, since it reads
        // the activity's playlist and services directly.
        if (cacheBound && audioCacheService != null
                && (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
        return false;
    }

    /**
     * Callers pass only RingtoneManager's ringtone, notification or alarm type; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static boolean updateModeIndicators() {
        return false;
    }

    private static String getEventName() {
        // Gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager, which saves it
     * afterwards because of SAVE_AFTER_EXPANDING. An empty expander-built playlist with the
     * current modes is registered first; the result arrives as PLAYLIST_EXPANDED, and refresh
     * progress stays up until that or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.slapping.sounds.Audio366367.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio366367_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio366367/playlist_0";
        expander.type = Playlist.Ordering.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio366367_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evretec.slapping.sounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio366367_track_files);
        intent.putExtra("com.evretec.slapping.sounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio366367_track_titles);
        intent.putExtra("com.evretec.slapping.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio366367_track_descriptions);
        intent.putExtra("com.evretec.slapping.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio366367_track_types);
        intent.putExtra("com.evretec.slapping.sounds.PlaylistManager.extra.FILENAME", "Audio366367_playlist.json");
        intent.putExtra("com.evretec.slapping.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Puts the playlist into the list, creating the adapter on first use, and restores the saved
     * scroll. With both playlist and service present it runs any pending auto-play; otherwise the
     * flags stay for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist; a service paused on this same
                // playlist is left paused at its position.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The saved preference wins; the playlist, the service and OFF are fallbacks used only if no
     * preferences object is returned. A stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The mode stored under SHUFFLE_MODE; a missing key reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // Enum valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getSharedPreferences(
                "com.evretec.slapping.sounds.SoundBoardActivity", MODE_PRIVATE).getString("SHUFFLE_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE from the shared soundboard preferences; a missing key reads as OFF.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.slapping.sounds.SoundBoardActivity", MODE_PRIVATE);
        return sharedPreferences != null
                ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Looks the view up lazily and keeps it; later calls reuse the cached view.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reads listIndex from this activity's private preferences, 0 when none was saved, and scrolls
     * there; saveScrollPosition writes it on pause and before a refresh.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no item is fully visible, for example an empty
            // list, and is stored as 0 so the restore goes to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is this playlist by isSameAs; it decides where prev
     * and next go and which service broadcasts are handled.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant; on older versions it is
     * granted at install, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressVisible so onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressVisible = pending;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist instead of the
     * intent, and the manager writes it to the JSON file.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.evretec.slapping.sounds.Audio366367.PlaylistManager.action.SAVE", null, this,
                Audio366367_PlaylistManager.class);
        intent.putExtra("com.evretec.slapping.sounds.PlaylistManager.extra.FILENAME", "Audio366367_playlist.json");
        Audio366367_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(final ContextMenu contextMenu, final int position) {
        addTrackMenuItems(contextMenu, position);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366367_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. If writing settings is now allowed and both
     * pending values are set, the request moves on to the storage permission step; if it is still
     * denied, the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Playback buttons: play, pause and stop go to the service as intents; prev and next move only
     * the local index when this playlist is not the one the service plays, and otherwise go to the
     * service.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            Intent intent;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Play starts at the playlist's current index, or 0 when there is no playlist.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.evretec.slapping.sounds.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.evretec.slapping.sounds.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (!isPlaylistPlaying()) {
                if (playlist != null) {
                    // Moving the local index changes which row is current, so the whole list is
                    // redrawn.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            if (!isPlaylistPlaying()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with its toast.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (currentRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context menu actions: the item id carries the track index and the group id picks the action;
     * an id of -1 goes straight to the superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound: with settings writable they go straight to the storage
            // permission step, otherwise settings permission is asked for first with type and
            // track remembered.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
            }
            break;
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
            }
            break;
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
            }
            break;
            case 4: {
                // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String shareText;

                    // -1 means no error toast; the toast only shows when no share intent was
                    // built.
                    int toastMsg = -1;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            shareText = describeItem(audioItem);
                            // An item without title or URL falls back to listening_to with this
                            // activity's title.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ActivityTitles.get(Audio366367.this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            toastMsg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastMsg = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else if (toastMsg != -1) {
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before the progress dialog opens because
                        // onPrepareDialog for id 3 reads it to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;
            case 11: {
                // download, then play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // PendingIntents are matched by request code and intent without comparing
                        // extras, so a shared code would reuse one with other extras.
                        final int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String audioTitle = audioItem.title;
                        // The play request carries track index, player type, playlist id, the
                        // manager's action prefix, the title when present, and a nested
                        // PendingIntent that reloads the playlist JSON, so playback can start
                        // after the download finishes.
                        Intent playIntent = new Intent("com.evretec.slapping.sounds.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evretec.slapping.sounds.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.evretec.slapping.sounds.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evretec.slapping.sounds.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evretec.slapping.sounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio366367_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.evretec.slapping.sounds.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Audio366367_PlaylistManager.createLoadIntent(this,
                                "Audio366367_playlist.json");
                        playIntent.putExtra("com.evretec.slapping.sounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set and the same PendingIntent starts the cache
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.evretec.slapping.sounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.slapping.sounds.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.evretec.slapping.sounds.extra.AUTOPLAY", true);
                                intent.putExtra("com.evretec.slapping.sounds.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12: {
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are fetched; with the
                    // cache service unbound the DOWNLOAD intent sets AUTOPLAY to false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.evretec.slapping.sounds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.slapping.sounds.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.evretec.slapping.sounds.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                    }
                }
            }
            break;
            case 13: {
                // cancel a queued or running download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        // Only a QUEUED or DOWNLOADING entry is cancelled; the CANCEL request
                        // names the URL, the current time and the cache file in use.
                        if (audioCacheService.audioCacheMap != null && url != null && url.length() > 0) {
                            CacheItem.Status status = audioCacheService.audioCacheMap.getStatus(url);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent("com.evretec.slapping.sounds.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.evretec.slapping.sounds.extra.FROM_URI", url);
                                intent.putExtra("com.evretec.slapping.sounds.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.evretec.slapping.sounds.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }
            }
            break;
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case 16: {
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 17: {
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 18: {
                // reset playback progress
                boolean refresh = false;
                // The playing track has playback reset and its saved progress zeroed; another
                // track only has its progress zeroed, which needs the cache service. The list is
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: {
                // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service the delete goes out as a DELETE intent
                        // with the URL instead.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.evretec.slapping.sounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.slapping.sounds.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownload(audioItem.url);
                        }
                    }
                }
            }
            break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Sets up the list, finds activityIndex, restores saved state, reads the auto-play track, then
     * gets the playlist: built from resources at once, or loaded by the playlist manager, or left
     * to a manager task already running whose broadcast arrives later.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio366367_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The first class name that equals the package name, a dot and an array entry gives the
        // index; with no match it stays -1.
        if (activityIndex == -1) {
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            String ownName = this.getClass().getName();
            String prefix = getPackageName() + ".";

            int i = 0;
            for (String name : activityNames) {
                if (ownName.equals(prefix + name)) {
                    activityIndex = i;
                    break;
                }
                ++i;
            }
        }

        boolean trackInfoPending = false;

        // Track info state and status text come back first, because the playlist load below picks
        // its max age from whether track info is pending or shown.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Only a launch intent's AutoPlayTrack starts playback; general auto-play is off.
        autoPlayPending = false;

        if (!Audio366367_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero max age when track info is involved, otherwise one day: 24 × 60 × 60 ×
                // 1000 = 86,400,000 ms.
                long maxAgeMillis = (trackInfoPending || showingTrackInfo) ? 0L : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built straight from the four resource arrays with the saved
                // modes and shown at once, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio366367/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources r = getResources();
                expander.setTrackData(
                        r.getStringArray(R.array.Audio366367_track_files),
                        r.getStringArray(R.array.Audio366367_track_titles),
                        r.getStringArray(R.array.Audio366367_track_descriptions),
                        r.getStringArray(R.array.Audio366367_track_types));

                expander.type = Playlist.Ordering.MANUAL;

                expander.shuffleMode = currentShuffleMode();

                expander.repeatMode = currentRepeatMode();

                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // The manager is busy; expandability is decided here only on a fresh start, since
            // after recreation the saved values are already in place.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio366367_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(
                this, findViewById(R.id.contentAdLayout));

        // Kept for onPause, which treats a changed rotation as a rotation rather than leaving the
        // screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Id 2 builds the track info dialog and keeps its content view in trackInfoView for
     * onPrepareDialog; id 3 is the indeterminate progress dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater =
                        LayoutInflater.from(Audio366367.this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog, so the next showDialog(3)
                // builds it fresh and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps the share item only with showShareAction and the refresh item only with
     * needRefreshAction; a progress request made before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, and
     * cancels any running info fetch.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingConfig) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen has no current-track jump, so the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll is saved before the list is rebuilt so refreshList can restore it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
            }
            break;

            case R.id.share: {
                String shareText = "";
                // With an active track, the service's now-playing title is used unless it is empty
                // or equals the no_track text, plus a shareable URL; without one, the playlist's
                // current item is described. Empty text falls back to listening_to with the
                // activity title.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getNowPlayingTitle();
                    String nowPlayingText = (title == null || title.length() == 0 ||
                            title.equals(getString(R.string.no_track))) ?
                            "" : getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                    shareText = nowPlayingText;
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = describeItem(audioItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ActivityTitles.get(Audio366367.this, activityIndex));
                }
                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the screen is left but not when it is rotating. Example: onCreate saw
     * rotation 0 and the device turns to rotation 1, so this sees 1 and playback goes on into the
     * new instance; with 0 still, the stop is sent.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    // Stop unless the pause comes from a rotation.
                    if (displayRotation == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        saveScrollPosition();
        // Cleared here; during a configuration change onRetainCustomNonConfigurationInstance runs
        // after this and sets it again before onDestroy.
        retainingConfig = false;
    }

    /**
     * For id 2 it fills the info dialog; for id 3 it starts the fetch for pendingTrackItem, whose
     * callback later replaces the progress dialog with the info dialog or an error toast.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, divider and text are shown only when its string is non-empty
            // and hidden with GONE otherwise, so no empty headings remain.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out; before
                            // layout the view has no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                AudioItem item = pendingTrackItem;
                String url = item.url;
                // Live streams fetch stream metadata unless the URL equals lastBadHtml, in which
                // case the dialog opens at once with the empty marker and no stream section.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(url)) {
                        pendingTrackItem = item;
                        final AudioItem currentItem = item;
                        StreamMetadataReceiver metadataCallback =
                                new StreamMetadataReceiver() {
                                    @Override
                                    public void onReceive(final StreamMetadata metadata) {
                                        showTrackInfo(currentItem, metadata);
                                    }

                                    @Override
                                    public void onError(final String message) {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String msg = getString(R.string.error_getting_track_info);
                                                Audio366367.this.removeDialog(3);
                                                Toast.makeText(
                                                        Audio366367.this, msg, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                };

                        StreamMetadataTask metadataTask = new StreamMetadataTask(metadataCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.url);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    final AudioItem currentItem = item;
                    AudioFileInfoReceiver fileInfoCallback = new AudioFileInfoReceiver() {
                        @Override
                        public void onReceive(final AbstractAudioFileInfo fileInfo) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Null fields become empty strings so their sections are
                                        // hidden; an empty file description falls back to the
                                        // item's own description.
                                        String title = fileInfo.title;
                                        String artist = fileInfo.artist;
                                        String album = fileInfo.album;
                                        String year = fileInfo.year;
                                        String description = fileInfo.description;
                                        trackInfoTitle = (title != null) ? title : "";
                                        trackInfoArtist = (artist != null) ? artist : "";
                                        trackInfoAlbum = (album != null) ? album : "";
                                        trackInfoYear = (year != null) ? year : "";
                                        trackInfoDescription =
                                                (description != null && description.length() > 0) ?
                                                        description :
                                                        currentItem.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final String message) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String msg = getString(R.string.error_getting_track_info);
                                        removeDialog(3);
                                        Toast.makeText(Audio366367.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    // Assets are read through a file descriptor from the asset path in the
                    // playlist's folder; other items are read from their URL. A missing asset ends
                    // in the same error toast as a failed fetch.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileInfoCallback);
                        trackInfoTask = assetTask;
                        try {
                            AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
                            assetTask.execute(fd);
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String msg = getString(R.string.error_getting_track_info);
                                        Audio366367.this.removeDialog(3);
                                        Toast.makeText(
                                                Audio366367.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(fileInfoCallback);
                        trackInfoTask = urlTask;
                        urlTask.execute(item.url);
                    }
                }
            } else {
                // Nothing to fetch, for example when no item was stored, so the progress dialog is
                // removed; posted because the dialog is still being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio366367.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the repeat submenu entry that matches the current repeat mode.
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission; on grant the
     * remembered track is set as that sound, on denial nothing happens. The pending state is
     * cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For managed playlists the manager's stored status picks the action: EXPANDED expands from
     * resources again, SAVED loads the JSON if under a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetAdState();

            PlaylistStatus status =
                    Audio366367_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs between onStop and onDestroy during a configuration change, so the flag tells
        // onDestroy not to stop playback.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // A stored item makes the recreated activity fetch the track info again.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the last
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the four local broadcast receivers; each
     * registration checks its field for null so it happens at most once until onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // The bind uses the soundboard START action with player type 1, and serviceStarted is set
        // first so a second onStart before the connection arrives does not bind again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.evretec.slapping.sounds.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.evretec.slapping.sounds.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.evretec.slapping.sounds.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.evretec.slapping.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.evretec.slapping.sounds.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.evretec.slapping.sounds.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.evretec.slapping.sounds.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.evretec.slapping.sounds.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.evretec.slapping.sounds.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.evretec.slapping.sounds.Audio366367.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.evretec.slapping.sounds.Audio366367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.evretec.slapping.sounds.Audio366367.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.evretec.slapping.sounds.Audio366367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.evretec.slapping.sounds.Audio366367.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.evretec.slapping.sounds.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.evretec.slapping.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.evretec.slapping.sounds.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.evretec.slapping.sounds.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.evretec.slapping.sounds.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.evretec.slapping.sounds.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters every receiver and drops cached views; onStart
     * redoes all of it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio366367_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still waiting for its connection is unbound too.
        if (serviceBound || serviceStarted) {
            // Clearing both flags lets the next onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so that after a restart the views are looked up again.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int titleTextColor) {
        // A color of -1 is ignored and the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through the home button or a similar user action stops playback unless a
        // configuration change is under way.
        if (audioService != null) {
            if (!retainingConfig && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.evretec.slapping.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.slapping.sounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, gets the saved modes, is synced with the service and shown; a failed load starts an
     * expand; an expand error stops refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.slapping.sounds.Audio366367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service with the
                // list shown until now; a service with no playlist counts as playing it.
                boolean playlistIsPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist newPlaylist = Audio366367_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();

                    // A loaded list is saved again here; an expanded one is not, because the
                    // manager saves it itself after expanding.
                    savePlaylistState();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateModeIndicators();
                    updatePlaybackControls();
                    refreshCacheStatus();
                }
            } else if ("com.evretec.slapping.sounds.Audio366367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evretec.slapping.sounds.Audio366367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist newPlaylist = Audio366367_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    refreshCacheStatus();
                }

                stopRefreshProgress();
            } else if (!"com.evretec.slapping.sounds.Audio366367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evretec.slapping.sounds.Audio366367.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr =
                        intent.getStringExtra("com.evretec.slapping.sounds.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the status text is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every cache broadcast asks for a sync; refreshCacheStatus starts none while one is
            // still running.
            refreshCacheStatus();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so its state cannot
            // mark rows of this list.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.evretec.slapping.sounds.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.slapping.sounds.extra.STATE");
                intent.getIntExtra("com.evretec.slapping.sounds.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.slapping.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seek = intent.getIntExtra(
                            "com.evretec.slapping.sounds.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seek);
                    setCurrentTimeText(formatPosition(seek));
                } else {
                    updatePlaybackControls();
                }
            } else if ("com.evretec.slapping.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if (!"com.evretec.slapping.sounds.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evretec.slapping.sounds.broadcast.ERROR".equals(action)) {
                String errorMsg =
                        intent.getStringExtra("com.evretec.slapping.sounds.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    // Only a non-null error message replaces the status text.
                    setStatusText(errorMsg);
                }
            }
        }
    }

    /**
     * Reconciles cache entries for the playlist off the UI thread, reading the activity's fields
     * directly, and returns Boolean true when any entry changed; onPostExecute then redraws the
     * list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio366367 activity;

        @Override
        protected Object doInBackground(final Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean externalStorageAvailable;

                String state = Environment.getExternalStorageState();
                // Read-only storage counts as available because this task only checks whether
                // cached files exist.
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageAvailable = true;
                } else {
                    externalStorageAvailable = false;
                }
                final boolean networkAvailable = ConnectivityChecker.isAvailable();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist playing, AudioItem.empty() stands for the current item
                    // so no row here counts as the current track.
                    AudioItem currentItem = (playlistIsPlaying) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemURL = audioItem.url;
                            boolean itemIsCurrentTrack = false;
                            if (currentItem != null &&
                                    audioItem.url != null &&
                                    currentItem.url != null) {
                                // The two URLs are compared after AudioItem.stripQuery, ignoring
                                // case.
                                String urlNoQuery = AudioItem.stripQuery(audioItem.url);
                                String currentNoQuery = AudioItem.stripQuery(currentItem.url);
                                itemIsCurrentTrack = urlNoQuery.equalsIgnoreCase(currentNoQuery);
                            }
                            if (activity.audioCacheService.hasItem(itemURL)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemURL);
                                // An entry flagged as downloaded whose file is gone loses the
                                // flag; an entry whose status is DOWNLOADED but has no flag gets
                                // it when the file exists and is reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageAvailable
                                            && cachedFileExists(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemURL, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (externalStorageAvailable
                                            && cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemURL, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemURL,
                                                CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items are started again when the network is available; a
                                // PLAYING or STREAMING entry that is not the service's current
                                // track is set to STOPPED.
                                if (networkAvailable &&
                                        status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!playlistIsPlaying || !itemIsCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(itemURL,
                                            CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's status follows the service: playing becomes
                            // STREAMING or PLAYING, paused becomes PAUSED, and any other state
                            // leaves it unchanged.
                            if (playlistIsPlaying && itemIsCurrentTrack) {
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ?
                                            CacheItem.Status.STREAMING :
                                            CacheItem.Status.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(itemURL, status);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only downloaded files are checked; no playing status is
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemURL = audioItem.url;
                            if (activity.audioCacheService.hasItem(itemURL)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemURL);
                                if (cacheItem.downloaded) {
                                    if (externalStorageAvailable
                                            && cachedFileExists(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemURL, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable
                                            && cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemURL, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemURL,
                                                CacheItem.Status.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds.
            Boolean changed = (Boolean) result;

            // A cancelled task, as onStop leaves one, does not touch the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
