package com.evretec.slapping.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one request at a time on its worker thread
 * and reports each outcome by local broadcast. The last status is also stored in shared
 * preferences so other components can read it without waiting for a broadcast.
 */
public class Audio366367_PlaylistManager extends IntentService 
{
	// Current playlist.
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand() and
	 * onDestroy() read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// This can be used to interrupt the current background operation.
	private volatile boolean cancelled;

	// This local broadcast manager is created in onCreate().
	private LocalBroadcastManager localBroadcastManager;

	// Actions for sending broadcasts.
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * ACTION_LOAD below spells out this same prefix followed by "action.LOAD", so changing the
	 * prefix here doesn't change it.
	 */
	public static String getActionPrefix(){return "com.evretec.slapping.sounds.Audio366367.PlaylistManager.";}

	static final String ACTION_LOAD = "com.evretec.slapping.sounds.Audio366367.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Maximum age used when loading playlists. Playlists older than
	// this maximum age will not be loaded.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.slapping.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Default max age of a playlist is one day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	// Max age is infinite when this flag value is used.
	private static final long INFINITE_MAX_AGE = 0;

	// Keys for providing to Intent.putExtra()
	static final String EXTRA_FILENAME = "com.evretec.slapping.sounds.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.evretec.slapping.sounds.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evretec.slapping.sounds.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.slapping.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.slapping.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PLAYLISTS_SHARED_PREF_FILE_NAME = "com.evretec.slapping.sounds.Audio366367.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// Extra parameter keys that are added to broadcast intents.
	static final String BROADCAST_PARAM_STATUS = "com.evretec.slapping.sounds.PlaylistManager.extra.STATUS";
	/**
	 * Same string as EXTRA_FILENAME. Expand and save requests read their filename with this key,
	 * so a filename put with EXTRA_FILENAME is found here too. Keep the two equal.
	 */
	static final String BROADCAST_PARAM_FILENAME = "com.evretec.slapping.sounds.PlaylistManager.extra.FILENAME";
	static final String BROADCAST_PARAM_PLAYLIST_ID = "com.evretec.slapping.sounds.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PARAM_SAVE_AFTER_EXPAND = "com.evretec.slapping.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio366367_PlaylistManager() 
	{
		super("Audio366367_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// When the service is stopped, loading and expanding are cancelled.
		// A running save operation is left to finish.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING
					|| this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null
				&& (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
					|| this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	// Handles one intent at a time on the worker thread. A long
	// running command like loadPlaylist() or savePlaylist() blocks all
	// subsequent commands. Only a cancel request, which is handled in
	// onStartCommand(), takes effect while another operation is running.
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day. createLoadIntent() always passes
				// INFINITE_MAX_AGE.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A playlist without a filename can't be loaded.
				if (filename == null || "".equals(filename)) 
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} 
				else 
				{
					final Playlist loadedPlaylist = 
							this.loadPlaylist(filename, maxAgeMilliSecs);
					
					// Even if a playlist is returned, it is possible that the
					// operation was cancelled by this point.
					if (this.cancelled 
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) 
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} 
					else 
					{
						if (loadedPlaylist != null) 
						{
							// Notify local receivers that the playlist was
							// loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers that call getCurrentPlaylist()
							// see the new playlist.
							Audio366367_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(BROADCAST_PARAM_FILENAME, filename);
							broadcastIntent
								.putExtra(BROADCAST_PARAM_PLAYLIST_ID,
									loadedPlaylist.id);
							localBroadcastManager
								.sendBroadcast(broadcastIntent);
						} 
						else 
						{
							// Notify local receivers that no playlist was
							// loaded, together with the reason.
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The reason is the status loadPlaylist() left behind: STALE,
							// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader ended
							// FAILED without throwing.
							broadcastIntent
									.putExtra(BROADCAST_PARAM_STATUS, this.status.name());
							broadcastIntent
									.putExtra(BROADCAST_PARAM_FILENAME, filename);
							localBroadcastManager
									.sendBroadcast(broadcastIntent);
						}
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = Audio366367_PlaylistManager.currentPlaylist;

				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlistToExpand != null) 
				{
					// Save the playlistId in case it needs to be sent in a
					// broadcast.
					playlistId = playlistToExpand.id;

					// Resource IDs of the arrays that hold the track data.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(BROADCAST_PARAM_FILENAME);
					// An empty filename turns saving off. A null one still reaches savePlaylist(),
					// which answers with ERROR_SAVING.
					final boolean saveAfterExpand = 
							(!"".equals(filename)) 
							&& intent.getBooleanExtra(
									BROADCAST_PARAM_SAVE_AFTER_EXPAND,
									false);

					if (this.cancelled) 
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
						expandedPlaylist = null;
					} 
					// Try to create an expanded playlist from the loaded one.
					else if (playlistToExpand != null) 
					{
						Resources resources = this.getResources();
						if (resources != null) 
						{
							this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.context);
							if (this.expander != null) 
							{
								final String[] expandedFiles = resources
										.getStringArray(filesResId);
								final String[] expandedTitles = resources
										.getStringArray(titlesResId);
								final String[] expandedDescriptions = resources
										.getStringArray(descriptionsResId);
								final String[] expandedTrackTypes = resources
										.getStringArray(trackTypesResId);

								// Copy the settings of the loaded playlist
								// to the expander.
								this.expander.type = playlistToExpand.type;
								this.expander.shuffleMode = playlistToExpand.shuffleMode;
								this.expander.repeatMode = playlistToExpand.repeatMode;
								this.expander.ownerClassName = playlistToExpand.ownerClassName;
								expandedPlaylist = this.expander
										.setTrackData(
												expandedFiles, 
												expandedTitles,
												expandedDescriptions,
												expandedTrackTypes)
										.build();
							}

						}
					}
					
					// Checked before the success branch, so anything build() returned after a
					// cancel is discarded.
					if (this.expander != null && this.expander.isCancelled()) 
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					// If the playlist has been successfully expanded then it
					// is broadcast and, if requested, saved.
					else if (expandedPlaylist != null) 
					{
						this.setStatus(PlaylistStatus.EXPANDED);

						// Hand the expanded playlist to the audio service.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Notify local receivers that the expander finished.
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers that call getCurrentPlaylist() see
						// the expanded playlist.
						Audio366367_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
								BROADCAST_PARAM_PLAYLIST_ID,
								expandedPlaylist.id);
						localBroadcastManager
								.sendBroadcast(broadcastIntent);

						// Save the expanded playlist if requested.
						if (saveAfterExpand) 
						{
							// Runs inline on the worker thread. The status moves on from EXPANDED
							// to SAVING and then SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, filename);
						}
					} 
					else 
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} 
				else 
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				this.setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(BROADCAST_PARAM_FILENAME);
				// Saves whatever is current when this request runs, which may be an expanded
				// playlist set by an earlier expand request.
				final Playlist playlistToSave = Audio366367_PlaylistManager.currentPlaylist;
				this.savePlaylist(playlistToSave, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Cancel requests are handled in onStartCommand().
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Cancel requests are handled immediately instead of being queued
		// for onHandleIntent().
		if (intent != null 
				&& ACTION_CANCEL.equals(intent.getAction())) 
		{
			// This runs on the main thread while the worker may be blocked in a load or expand.
			// The volatile fields make these writes visible to it.
			this.cancelled = true;
			if (this.loader != null) 
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (this.expander != null) 
			{
				this.expander.cancel();
			}
			// The running onHandleIntent() call keeps going until it returns. Queued requests that
			// haven't started are dropped when the service is destroyed.
			this.stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	
	// Load a playlist file so it can be played. This is a blocking call.
	// If maxAgeMilliSecs is above zero, a playlist whose timestamp is older
	// than that age (or lies in the future) is rejected as stale. If it is 0,
	// a playlist of any age is accepted.
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) 
	{
		Playlist loadedPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) 
		{
			try {
				// Taken before loading so the time spent reading the file doesn't count toward the
				// age.
				final long currentTimeMillis = System.currentTimeMillis();

				this.loader.load(this, fileName);
				if (!this.loader.isCancelled() 
						&& this.loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) 
				{
					final long timeSinceLastDownload = 
							currentTimeMillis - this.loader.timestamp;

					// Any maximum of zero or below accepts every age. Example: with a maximum of
					// 86400000 (one day), a playlist stamped 90000000 ms ago is STALE. So is one
					// stamped 5000 ms in the future, because the difference is negative.
					if (maxAgeMilliSecs > INFINITE_MAX_AGE 
							&& ((timeSinceLastDownload < 0) 
									|| timeSinceLastDownload > maxAgeMilliSecs)) 
					{
						this.setStatus(PlaylistStatus.STALE);
					} 
					else 
					{
						loadedPlaylist = new Playlist(this.loader, this);
						this.setStatus(PlaylistStatus.FRESH);
						
						// Pass the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException notFound) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	//-------------------------------------------------------------------------
	// Return the status of the playlist manager as stored last time it was
	// updated.
	//-------------------------------------------------------------------------
	static PlaylistStatus readStatus(final ContextWrapper wrapper) 
	{
		// The stored value outlives the service, so this returns the last status written, possibly
		// by an earlier run.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusInfoStore = 
				wrapper.getSharedPreferences(PLAYLISTS_SHARED_PREF_FILE_NAME,
						Context.MODE_PRIVATE);
		if (statusInfoStore != null) 
		{
			if (statusInfoStore.contains(STATUS_KEY)) 
			{
				// valueOf() throws IllegalArgumentException when the stored text isn't the name of
				// a PlaylistStatus constant, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(statusInfoStore
						.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	// Replace the current playlist.
	static void setCurrentPlaylist(final Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	// Save the playlist to the given file and broadcast the result.
	// This is a blocking operation.
	private void savePlaylist(final Playlist playlistToSave,
			final String filename) 
	{
		if (playlistToSave == null || filename == null || "".equals(filename)) 
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} 
		else 
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a cancel request during a save marks this loader
			// CANCELLED. onDestroy() leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlistToSave);
			if (this.loader != null) 
			{
				try 
				{
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
				} 
				catch (final IOException ioe) 
				{
					ioe.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	
	// Set the status field of this PlaylistManager to new Status.
	private void setStatus(final PlaylistStatus newStatus) 
	{
		this.status = newStatus;
		
		// The stored status can be read with readStatus() to determine the
		// current playlist status immediately if needed.
		this.writeStatus(STATUS_KEY, newStatus);
	}

	private void broadcastSaved(final String fileName) 
	{
		// Notify local receivers that the playlist was saved.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(BROADCAST_PARAM_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	
	// Store the status value provided.
	private void writeStatus(final String key, final PlaylistStatus status) 
	{
		final SharedPreferences statusInfoStore = this
				.getSharedPreferences(PLAYLISTS_SHARED_PREF_FILE_NAME,
						Context.MODE_PRIVATE);
		if (statusInfoStore != null) 
		{
			final SharedPreferences.Editor editor = statusInfoStore.edit();
			if (editor != null) 
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so once setStatus() returns, readStatus() on
				// another thread sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId) 
	{
		// Create an intent to send a broadcast that an error has occurred.
		// The file name and playlist id are only added when available.
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the status before calling this.
		broadcastIntent.putExtra(BROADCAST_PARAM_STATUS, status.name());
		if (fileName != null) 
		{
			broadcastIntent.putExtra(BROADCAST_PARAM_FILENAME, fileName);
		}

		if (playlistId != null) 
		{
			broadcastIntent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// Access the current playlist that has been loaded.
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

			
	
	//--------------------------------------------------------------------------
	// Return value of currentPlaylist status.
	// These can be used to check the status of the playlist manager before
	// any broadcasts are received.
	//--------------------------------------------------------------------------
	static boolean isExpanding(final ContextWrapper wrapper) 
	{
		return Audio366367_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) 
	{
		final PlaylistStatus status = Audio366367_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) 
	{
		final PlaylistStatus status = Audio366367_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Create an intent that loads the given playlist file with no maximum
	// age.
	static Intent createLoadIntent( final Context context, final String fileName) 
	{
		// Explicit intent that names this class, so only this service receives it.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio366367_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, INFINITE_MAX_AGE);
		return intent;
	}
}
