/*
 * Runs playlist loading, expanding and saving as queued background jobs in an Android
 * IntentService and reports each outcome through local broadcasts. Callers start it with an action
 * intent, such as the one createLoadIntent builds. onHandleIntent then handles intents one at a
 * time on the worker thread, passing them to loadPlaylist, the inline expand branch or
 * savePlaylist. Every state change goes through setStatus, which also writes the status to
 * SharedPreferences, so static helpers like readStatus and isLoading can query it without a
 * service instance. A static current playlist links the steps: a successful load or expand
 * replaces it, and expand and save read it. Cancel intents are caught in onStartCommand on the
 * main thread, which flags the volatile fields that the worker checks.
 */
package did.chicapps.onedirection;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1597592078_0004ff28ae_PlaylistManager extends IntentService {

    // the current playlist and the local builder/loader instances used to create it, only 1 instance of each can be used at a time
    private volatile Playlist.PlaylistStore playlistStore = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this builder
     * while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder = null;
    /**
     * Static, so it outlives each service instance; a later EXPAND or SAVE intent, handled by a
     * new instance, still finds the playlist that an earlier load produced.
     */
    private static Playlist currentPlaylist = null;

    // any PlaylistManager operation can be cancelled before it is complete (i.e. while services is alive)
    private volatile boolean cancelled = false;

    /**
     * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast copy its name into
     * EXTRA_STATUS, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * rely on it being non-null.
     */
    private LocalBroadcastManager broadcaster;

    private static final String ACTION_PREFIX =
			"did.chicapps.onedirection.Audioplayer_1597592078_0004ff28ae.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file that holds the status under STATUS_PREF.
     */
    private static final String PREFS_NAME =
			"did.chicapps.onedirection.Audioplayer_1597592078_0004ff28ae.PlaylistManager";

    private static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * The broadcasts are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "did.chicapps.onedirection.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILE_RESOURCE_ID = "did.chicapps.onedirection.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLE_RESOURCE_ID = "did.chicapps.onedirection.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTION_RESOURCE_ID = "did.chicapps.onedirection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPE_RESOURCE_ID = "did.chicapps.onedirection.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "did.chicapps.onedirection.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "did.chicapps.onedirection.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "did.chicapps.onedirection.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "did.chicapps.onedirection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String STATUS_PREF = "STATUS";

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audioplayer_1597592078_0004ff28ae_PlaylistManager() {
        super("Audioplayer_1597592078_0004ff28ae_PlaylistManager");
    }
    /**
     * Lets receivers build filters that match this service's action and broadcast names.
     */
    public static String actionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent aimed at this service; it does nothing until a caller passes it to
     * startService.
     */
    static Intent createLoadIntent(Context ctx, String fileName)
    {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1597592078_0004ff28ae_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName );
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check only
        // applies when the value is greater than 0.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS,   0l);
        return i;
    }

    /**
     * Returns the loaded playlist, or null when the load failed, was cancelled, was stale or found
     * no file; in every null case the cause is left in status for the caller to report.
     */
    private Playlist loadPlaylist(String fileName, long maxExpiryMillisecs) {

         // A new store replaces the field before loading, so a cancel from onStartCommand or
         // onDestroy reaches the store that is actually running.
         playlistStore = new Playlist.PlaylistStore();
        Playlist expandedLoadedPlaylist = null;
        try {
            long absLoadTimeMillisecs = System.currentTimeMillis();
            playlistStore.load(this, fileName);

            // A failed load is an error loading. A cancelled or failed load returns null, so the
            // caller's cancellation check or NOT_LOADED branch decides what is reported.
            if (playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (playlistStore.isCancelled() || playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED) {
                return expandedLoadedPlaylist;
            }

            // How old the saved data is: the time the load started minus the timestamp read from
            // the store.
            long loadLatencyTimeMillisecs = absLoadTimeMillisecs - playlistStore.timestampMillis;

            // specified max expiration value exceeded
            if (maxExpiryMillisecs > 0 && (loadLatencyTimeMillisecs < 0 || loadLatencyTimeMillisecs > maxExpiryMillisecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {

                expandedLoadedPlaylist = new Playlist(playlistStore, this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears about the new playlist before onHandleIntent sends the LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(expandedLoadedPlaylist);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return expandedLoadedPlaylist;
    }
    /**
     * Reads the status that the last setStatus call stored, giving UNKNOWN when none has been
     * saved yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // if status was previously saved load it into "status"
        if (sp != null && sp.contains(STATUS_PREF))
            status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));

        return status;
    }
	/**
	 * Lets other code install the playlist that later EXPAND and SAVE intents will act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1597592078_0004ff28ae_PlaylistManager.currentPlaylist = playlist;
	}
    /**
     * Reports SAVED with a SAVED broadcast, or ERROR_SAVING with an error broadcast when the
     * playlist or name is null or empty or the store's save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The store is built from the playlist and kept in the field, while onDestroy skips
            // cancelling it as long as status is SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);

            try {
                playlistStore.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // The early return on success means the error lines after the catch run only when
                // save threw.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    /**
     * Keeps the in-memory status and the stored one in step; callers set the status before
     * broadcasting, because the broadcast reads this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, so the new status is stored by the time this
                // returns and readStatus can see it.
                editor.commit();
            }
        }
    }
    // broadcast the error that has occurred with either a fileName or a playlist instance id
    private void broadcastError(String fileName,  String playlistInstanceId) {
        // EXTRA_STATUS carries the current status name so receivers can tell which failure
        // happened; the name or id extras are added only when given.
        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            in.putExtra(EXTRA_FILENAME, fileName);
        if (playlistInstanceId != null)
            in.putExtra(EXTRA_PLAYLIST_ID, playlistInstanceId);
        broadcaster.sendBroadcast(in);
    }

	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
        // A store that is SAVING is left alone, so a save in progress is not cancelled; an idle or
        // running load is marked CANCELLED so it can stop.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.state == Playlist.PlaylistStore.StoreState.IDLE ||  playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING)
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (playlistBuilder != null) {
            // Only builders that have not finished are cancelled; finished or already cancelled
            // ones are left as they are.
            if (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.IDLE ||  playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)
                playlistBuilder.cancel();
        }
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent workIntent) {

		// Gets data from the incoming Intent
		if (workIntent != null) {
			// IntentService calls this on its single worker thread, one queued intent at a time,
			// so each action finishes before the next starts.
			final String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, a saved playlist older than a day counts as stale;
                // createLoadIntent always sets it to 0, which disables the check.
                long maxExpiryMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
                Playlist expandedPlaylist = null;

                if (fileName != null && !"".equals(fileName)) {
                    // The builder or store checks below may belong to work that was cancelled
                    // earlier in this service's life.
                    expandedPlaylist = loadPlaylist(fileName, maxExpiryMillisecs);

                    // cancelled
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // Cancellation is checked before the null result, because a cancelled load
                        // also returns null and would otherwise be reported as NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null );

                    } else if (expandedPlaylist == null) {
                        // The status copied here was set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra(EXTRA_STATUS, status.name());
                        in.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(in);

                    } else {
                        Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_LOADED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the source for later EXPAND and SAVE
                        // intents.
                        currentPlaylist = expandedPlaylist;
                        in.putExtra (EXTRA_FILENAME, fileName);
                        in.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.instanceId);
                        broadcaster.sendBroadcast(in);
                    }
                } else {
                    // no file name given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null );
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a change to the static field during expansion does
                // not mix two playlists.
                Playlist sourcePlaylist = currentPlaylist;

                // error loading current playlist
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    // The source id is captured here so that error broadcasts always name the
                    // playlist that expansion started from.
                    String playlistInstanceId = sourcePlaylist.instanceId;

                    // The four extras are resource ids of string arrays; a missing extra gives 0.
                    int filesResourceId  = workIntent.getIntExtra(EXTRA_FILE_RESOURCE_ID, 0);
                    int titlesResourceId = workIntent.getIntExtra(EXTRA_TITLE_RESOURCE_ID,0);
                    int descriptionResourceId = workIntent.getIntExtra(EXTRA_DESCRIPTION_RESOURCE_ID, 0);
                    int typeResourceId = workIntent.getIntExtra(EXTRA_TRACK_TYPE_RESOURCE_ID,0);

                    // see which extras actual have values that are not the empty string
                    String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off saving after expansion; a null name still lets
                    // the flag through, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && workIntent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // error cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.instanceId);
                    } else {
                        Resources rsrcs = getResources();
                        // error getting resources leaves expandedPlaylist null
                        if (rsrcs != null) {

                            // Resources OK: expand and save
                            playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.instanceId, sourcePlaylist.name);
                            // Loads the four string arrays that are handed to setTracks.
                            String[] files = rsrcs.getStringArray(filesResourceId);
                            String[] titles = rsrcs.getStringArray(titlesResourceId);
                            String[] descriptions = rsrcs.getStringArray(descriptionResourceId);
                            String[] types = rsrcs.getStringArray(typeResourceId);
                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            // The new builder reuses the source's id and name, and these copies
                            // keep its repeat, shuffle, autoplay and current index in the expanded
                            // playlist.
                            builder.repeatMode = sourcePlaylist.repeatMode;
                            builder.shuffleEnabled = sourcePlaylist.shuffleEnabled;
                            builder.autoPlay = sourcePlaylist.autoPlay;
                            builder.currentIndex = sourcePlaylist.currentIndex;
                            expandedPlaylist = builder.setTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    types).build();
                        }
                    }
                    // builder cancelled
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        // A cancel from onStartCommand during the build wins over any playlist the
                        // build returned.
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null,  playlistInstanceId);

                        // expanded playlist successfully
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, then the static playlist is replaced and
                        // EXPANDED is broadcast, so listeners get EXPANDED before any SAVED.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        in.putExtra(EXTRA_PLAYLIST_ID,  expandedPlaylist.instanceId);
                        broadcaster.sendBroadcast(in);
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);

                        // must be error expanding playlist
                    } else {
                        // Reached when getResources returned null or the build produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistInstanceId);
                    }
                }
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or moves to ERROR_SAVING; it saves whatever
				// playlist is current at this moment, which may be null.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}
    // stops any running load or expand when a cancel request arrives
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, before it is queued for the
		// worker, so cancellation takes effect while a job is still running.
		if (intent != null) 
			if (ACTION_CANCEL
				.equals(intent.getAction()))
        {
            cancelled = true;
            // if load playlist in progress, stop it
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            // if expand playlist in progress, stop it
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
			// The cancel intent is still passed to super below, so it gets queued too, and
			// onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		// Reads the stored status, so it works from any context, even after the service has
		// stopped.
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper ctxWrapper)
	{
		// Expanding also counts as loading here.
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist installs one.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

}
