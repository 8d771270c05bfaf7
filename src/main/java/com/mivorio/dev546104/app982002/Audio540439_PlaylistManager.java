/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * from a file, expanding a shell playlist into tracks from string-array resources, and saving a
 * playlist to a file. The static loadedPlaylist is the state the three actions share: a load sets
 * it, an expand reads it and replaces it with the expanded result, and a save writes it out. Each
 * step records a PlaylistStatus in private SharedPreferences, so static queries can report
 * progress from anywhere in the app, and results go out as local broadcasts. A cancel request is
 * handled on the main thread in onStartCommand, which is why the fields that both threads touch
 * are volatile.
 */
package com.mivorio.dev546104.app982002;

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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio540439_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives the service instance. It is replaced only by setLoadedPlaylist and by
	 * the loaded and expanded broadcasts, and it is the input to the EXPAND and SAVE actions.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile. It
	 * mirrors the persisted status, and the broadcasts put this value in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new loader is created for every load and every save; a cancel request sets its state to
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared on this instance, so later intents queued on
	 * the same instance also see it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app982002.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.FILES_RES_ID";
	private static final String STATUS_PREF_KEY = "STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev546104.app982002.Audio540439.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev546104.app982002.Audio540439.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev546104.app982002.Audio540439.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app982002.Audio540439.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app982002.Audio540439.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app982002.Audio540439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app982002.Audio540439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app982002.Audio540439.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev546104.app982002.Audio540439.PlaylistManager.broadcast.ERROR";
	
	/**
	 * 24 * 60 * 60 * 1000, one day. It is used only when the load intent has no max-age extra.
	 */
	private static final long MAX_AGE_MILLISECS = 86400000;
	
	static void setLoadedPlaylist( Playlist playlist )
	{
		Audio540439_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * Reads the same preferences file that setStatus commits to, so callers see the last status
	 * written even after the service is gone; the result is UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		//if there is saved status then return it, otherwise return the default status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( "com.mivorio.dev546104.app982002.Audio540439.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null && prefs.contains( STATUS_PREF_KEY ) )
		{
			String statusStr = prefs.getString( STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name() );
			status = PlaylistStatus.valueOf( statusStr );
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	//common prefix of this service's actions and broadcasts
	public static String getActionPrefix()
	{
		return "com.mivorio.dev546104.app982002.Audio540439.PlaylistManager.";
	}

	public Audio540439_PlaylistManager() {
		super( "Audio540439_PlaylistManager" );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running during a save so the file write is not cut off;
		// an expander still in progress is cancelled in every case.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null )
			{
				if ( loader.isLoading() || loader.isSaving() )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if ( expander != null )
		{
			if ( expander.isRunning() || expander.isPending() )
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while onHandleIntent is busy with an earlier intent. The cancel intent still
        // goes to super and later reaches the empty branch of onHandleIntent.
        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
        	cancelled = true;
        	if ( loader != null )
        	{
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if ( expander != null )
        	{
        		expander.cancel();
        	}
        	this.stopSelf(); 
        }
        return super.onStartCommand(intent, flags, startId);
    }
	
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio540439_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
		// positive maximum.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l );
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// An intent built without this extra gets the one-day default, so a file saved 25
				// hours ago would be reported as STALE.
				final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS );
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
				// This is checked after loading, so a load that succeeded is still reported as
				// CANCELLED_LOADING if a cancel arrived while it ran.
				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					if ( playlist != null )
                	{
                		broadcastPlaylistLoaded( filename, playlist );
                	}
                	else
                	{
                		// Here the status is whatever loadPlaylist left, such as STALE, NOT_FOUND
                		// or ERROR_LOADING, so receivers can tell why no playlist was loaded.
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_NOT_LOADED );
                		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                		broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                		broadcastManager.sendBroadcast( broadcastIntent );
                	}
				}
			} else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				Playlist shellPlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if ( shellPlaylist != null )
				{
					playlistId = shellPlaylist.id;
					// These ids default to 0 when absent; the caller must supply all four array
					// resources, in matching order, for expand to get its per-track data.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// Saving needs both the flag and a filename that is not empty. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, shellPlaylist.id );
						return;
					}
					else if ( shellPlaylist != null )
					{
						Resources res = getResources();
						if ( res != null )
						{
							expander = new Playlist.PlaylistExpander( shellPlaylist.id, shellPlaylist.title );
							if ( expander != null )
							{
								//expand items
								final String files[] = res.getStringArray( filesResId );
								final String titles[] = res.getStringArray( titlesResId );
								final String descriptions[] = res.getStringArray( descriptionsResId );
								final String types[] = res.getStringArray( typesResId );
								expander.description = shellPlaylist.description;
								expander.imageUrl = shellPlaylist.imageUrl;
								expander.artist = shellPlaylist.artist;
								expander.album = shellPlaylist.album;
								expandedPlaylist = expander.expand( files, titles, descriptions, types ).build();
							}
						}
					}
					
					// Catches a cancel sent from onStartCommand while expand was running; in that
					// case the partial result is dropped.
					if ( expander != null && expander.isCancelled() )//cancelled expanding?
	    			{
	        				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	        				broadcastError( null, shellPlaylist.id );
	        				return;
	    			}
					
					if ( expandedPlaylist != null )
					{
						// Order matters: the status is set first, AudioService is told using the
						// shell playlist, then the broadcast replaces loadedPlaylist with the
						// expanded one, and only after that is the playlist saved.
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( shellPlaylist );
						broadcastPlaylistExpanded( expandedPlaylist );
						if ( saveAfterExpanding )//save if requested to
						{
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
			} else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever playlist is current at the time the intent is handled; if it is
				// null, savePlaylist reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( playlist, filename );
			} else if ( ACTION_CANCEL.equals( action ) ) {
				//cancelling is handled in onStartCommand
			  }
		}
	}
	
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist playlist = null;
		
		//create a loader
		loader = new Playlist.PlaylistLoader();
		
		if ( loader != null )
		{
			try
			{
				// The time is taken before the load, so the time the load itself takes does not
				// count toward the file's age.
				long timeNow = System.currentTimeMillis();
				
				//load playlist
				loader.load( this, filename );
				
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					// For example, with a timestamp 90,000,000 ms old and a maximum of 86,400,000,
					// the file is stale. A negative age, meaning a timestamp in the future, is
					// also treated as stale.
					long age = timeNow - loader.timestamp;
					
					//if too old then return
					if ( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) )
					{
						setStatus( PlaylistStatus.STALE );
						return null;
					}
					
					//get playlist
					playlist = loader.toPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					
					// AudioService is notified before onHandleIntent broadcasts the load.
					AudioService.onPlaylistLoaded( playlist );
				}
				else if ( loader.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
		    catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException and would otherwise never be reached.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
		    catch (IOException e)
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		// Set again here so that an expand followed by a save also shows SAVING, the state
		// onDestroy checks before cancelling the loader.
		setStatus( PlaylistStatus.SAVING );
		
		//create a loader holding the playlist to save
		loader = new Playlist.PlaylistLoader( playlist );
		
		//save playlist
		if ( loader != null )
		{
			try
			{
				// On success it broadcasts SAVED with the filename and returns. Any IOException
				// falls through to the ERROR_SAVING path below.
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				
				//broadcast playlist saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_SAVED );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        		broadcastManager.sendBroadcast( broadcastIntent );
        		return;
			}
	        catch (IOException e)
	        {
	        	e.printStackTrace();
	        }
		}
		
		setStatus( PlaylistStatus.ERROR_SAVING );
		
		//broadcast error
		broadcastError( filename, null );
		
	}
	
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		// Uses the same file name as getStatus. commit writes synchronously, so a status query
		// made right after this call already sees the new value.
		SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev546104.app982002.Audio540439.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null )
			{
				edit.putString( STATUS_PREF_KEY, status.name() );
				edit.commit();
			}
		}
	}
	
	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( ACTION_BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The current status is read when the broadcast is built, so callers set the status before
		// calling broadcastError.
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
		{
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null )
		{
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastPlaylistLoaded( String filename, Playlist playlist )
	{
		if ( playlist != null )
		{
			Intent intent = new Intent();
			intent.setAction( ACTION_BROADCAST_PLAYLIST_LOADED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			// Stored before sending, because the broadcast carries only the filename and id, and
			// receivers fetch the playlist itself with getLoadedPlaylist.
			loadedPlaylist = playlist;
			intent.putExtra( EXTRA_FILENAME, filename );
			intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			broadcastManager.sendBroadcast( intent );
		}
	}
	
	private void broadcastPlaylistExpanded( Playlist expandedPlaylist )
    {
    	if ( expandedPlaylist != null )
		{
			Intent intent = new Intent();
			intent.setAction( ACTION_BROADCAST_PLAYLIST_EXPANDED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			// The expanded playlist replaces the shell playlist, so later SAVE intents write the
			// expanded version.
			loadedPlaylist = expandedPlaylist;
			intent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
			broadcastManager.sendBroadcast( intent );
		}
    }
}
