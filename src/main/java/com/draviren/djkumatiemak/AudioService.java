/*
 * Holds one playlist and at most one MediaPlayer. Actions arrive through onStartCommand and player
 * callbacks, lead to play, pause or stop, and each state change is copied into the playlist and
 * broadcast locally. A track of a playlist the service lacks is requested by sending that
 * playlist's load intent, and it plays once the manager hands the playlist in through
 * onPlaylistLoaded; a pending start waits the same way and then plays startIndex. The static
 * instance lets the managers reach the running service.
 */
package com.draviren.djkumatiemak;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of a playlist with MediaPlayer, goes on by the playlist's repeat and
 * shuffle modes at the end of a track, and tells the screens what it does through local
 * broadcasts.
 */
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY="com.draviren.djkumatiemak.audio.action.PLAY";
	private static final String ACTION_PAUSE="com.draviren.djkumatiemak.audio.action.PAUSE";
	private static final String ACTION_STOP="com.draviren.djkumatiemak.audio.action.STOP";
	private static final String ACTION_PREV="com.draviren.djkumatiemak.audio.action.PREV";
	private static final String ACTION_NEXT="com.draviren.djkumatiemak.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX="com.draviren.djkumatiemak.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID="com.draviren.djkumatiemak.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT="com.draviren.djkumatiemak.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_TITLE="com.draviren.djkumatiemak.extra.TITLE";
	private static final String EXTRA_PLAYER_TYPE="com.draviren.djkumatiemak.extra.PLAYER_TYPE";

	/** The running service, which the playlist managers hand their playlists to. */
	private static AudioService instance;

	/** The index to start at when a playlist arrives while a start is pending. */
	public int startIndex;
	/**
	 * Set through setPendingStart; the next playlist handed in is taken and played from
	 * startIndex.
	 */
	private boolean pendingStart;
	/** A track asked for by a playlist that is still being loaded, by its id. */
	private String awaitedPlaylistId;
	/**
	 * -1 asks play for the playlist's current track.
	 */
	private int awaitedIndex=-1;

	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state=PlaybackState.Stopped;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Cleared in onDestroy only while it is still this service, so a newer instance is not
		// cleared by an older one.
		instance=this;
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance==this) instance=null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		String action=intent!=null?intent.getAction():null;
		if (ACTION_PLAY.equals(action)) {
			// -1 when absent, which play reads as the current track.
			int index=intent.getIntExtra(EXTRA_TRACK_INDEX,-1);
			String playlistId=intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent=intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A playlist id and a load intent are both needed; without either, the track index
			// plays on the playlist already held.
			if (playlistId!=null && loadIntent!=null && (playlist==null || !playlistId.equals(playlist.id))) {
				// The track belongs to a playlist this service does not hold: its manager loads it
				// and hands it over through onPlaylistLoaded.
				awaitedPlaylistId=playlistId;
				awaitedIndex=index;
				String title=intent.getStringExtra(EXTRA_TITLE);
				// The title shows at once while the playlist is still loading.
				if (title!=null) broadcastNowPlaying(title);
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// Cleared so that the playlist, if it arrives later, is not played.
					awaitedPlaylistId=null;
					broadcastError(e.toString());
				}
			} else play(index);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			// previous and advance report whether the current track moved; only then does the new
			// one play.
			if (playlist!=null && playlist.previous()) play(playlist.currentIndex());
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist!=null && playlist.advance(Playlist.AdvanceMode.MANUAL)) play(playlist.currentIndex());
		}
		// Not restarted with a null intent after the system kills it.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** Hook of the playlist managers: a playlist read from a file. */
	public static void onPlaylistLoaded(Playlist loaded) {
		AudioService service=instance;
		if (service!=null && loaded!=null) service.receivePlaylist(loaded);
	}

	/** Hook of the playlist managers: the playlist that was expanded. */
	public static void onPlaylistExpanded(Playlist expanded) {
		AudioService service=instance;
		if (service!=null && expanded!=null) service.receivePlaylist(expanded);
	}

	/**
	 * The managers call in on their worker threads: the playlist is taken on the main thread when
	 * a track of it is awaited, when a start is pending, or when the service has none.
	 */
	private void receivePlaylist(final Playlist received) {
		// The change is posted to the main looper, so the playlist, the awaited id and the player
		// change on the same thread as onStartCommand and the player callbacks.
		new android.os.Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// An awaited playlist is matched by id alone and replaces whatever is held, even
				// while a track plays.
				if (received.id!=null && received.id.equals(awaitedPlaylistId)) {
					awaitedPlaylistId=null;
					playlist=received;
					play(awaitedIndex);
				} else if (playlist==null || pendingStart) {
					playlist=received;
					if (pendingStart) {
						pendingStart=false;
						play(startIndex);
					}
				}
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Another playlist stops what is playing; the same one is kept as it plays. */
	public void setPlaylist(Playlist newPlaylist) {
		if (newPlaylist==playlist) return;
		// A stop happens only when the new playlist does not match the held one and playback is
		// not already stopped.
		if (playlist!=null && !playlist.matches(newPlaylist) && state!=PlaybackState.Stopped) stop();
		playlist=newPlaylist;
		// The new playlist takes the service's state, so screens reading it see playback as it is.
		if (playlist!=null) playlist.playbackState=state;
	}

	public void setPendingStart(boolean pendingStart) {
		this.pendingStart=pendingStart;
	}

	/** Plays the track at the index, or the current track for -1; resumes it when it is paused. */
	private void play(int index) {
		if (playlist==null || playlist.size()==0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		int current=playlist.currentIndex();
		// A paused track resumes without preparing again, but only for -1 or the current index;
		// any other index starts a new player.
		if (state==PlaybackState.Paused && player!=null && (index==-1 || index==current)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// An index the playlist rejects keeps its current track, or advances to a first one when
		// it has none.
		if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
		else if (current==-1) playlist.advance(Playlist.AdvanceMode.MANUAL);
		AudioItem item=playlist.currentItem();
		// The old player goes before the item is checked, so an unplayable item leaves no player
		// behind.
		releasePlayer();
		if (item==null || !item.isPlayable()) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		player=new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// A callback from a player that a later play has replaced is ignored.
				if (mp!=player) return;
				mp.start();
				setState(PlaybackState.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp!=player) return;
				// At the end of a track the playlist's repeat and shuffle rules pick the next one;
				// when there is none, playback stops.
				if (playlist!=null && playlist.advance(Playlist.AdvanceMode.TRACK_ENDED)) play(playlist.currentIndex());
				else stop();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp,int what,int extra) {
				// Returning true marks the error handled, so MediaPlayer does not go on to call
				// onCompletion.
				if (mp!=player) return true;
				fail(getString(R.string.error_playing_track,trackName(),what));
				return true;
			}
		});
		try {
			if (item.isAsset()) {
				// Asset uris are relative to the playlist's folder: folder "music" and uri "a.mp3"
				// open "music/a.mp3".
				String path=playlist.folder!=null && playlist.folder.length()>0?playlist.folder+"/"+item.uri:item.uri;
				// The descriptor may be closed once setDataSource has returned.
				try (AssetFileDescriptor afd=getAssets().openFd(path)) {
					player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
			// Preparing and TRACK_CHANGED go out before prepareAsync, and onPrepared later moves
			// the state to Playing.
			setState(PlaybackState.Preparing);
			sendBroadcast("com.draviren.djkumatiemak.broadcast.TRACK_CHANGED");
			broadcastNowPlaying(item.title);
			player.prepareAsync();
		} catch (IOException|RuntimeException e) {
			// Setup failures put 0 where the player's error code would go in the message.
			fail(getString(R.string.error_playing_track,trackName(),0));
		}
	}

	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(message);
	}

	private void pause() {
		if (player!=null && state==PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// Avoids a second STATE_CHANGED broadcast when playback is already stopped.
		if (state!=PlaybackState.Stopped) setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player!=null) {
			player.release();
			player=null;
		}
	}

	public void seekTo(int position) {
		// Only a prepared player can seek; a request while preparing or stopped is dropped without
		// a broadcast.
		if (player!=null && (state==PlaybackState.Playing || state==PlaybackState.Paused)) {
			player.seekTo(position);
			Intent intent=broadcastIntent("com.draviren.djkumatiemak.broadcast.POSITION_CHANGED");
			intent.putExtra("com.draviren.djkumatiemak.extra.SEEK_POSITION",position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public boolean hasTrack() {
		return player!=null && getCurrentItem()!=null;
	}

	public AudioItem getCurrentItem() {
		return playlist!=null?playlist.currentItem():null;
	}

	public String getTrackTitle() {
		AudioItem item=getCurrentItem();
		return item!=null && item.title!=null && item.title.length()>0?item.title:getString(R.string.no_track);
	}

	private String trackName() {
		AudioItem item=getCurrentItem();
		return item!=null?item.title:"";
	}

	/** In milliseconds; -1 while nothing is prepared, and for a live stream, which has no end. */
	public int getDuration() {
		return player!=null && !isStreaming() && (state==PlaybackState.Playing || state==PlaybackState.Paused)?player.getDuration():-1;
	}

	/** In milliseconds; -1 while nothing is prepared. */
	public int getPosition() {
		return player!=null && (state==PlaybackState.Playing || state==PlaybackState.Paused)?player.getCurrentPosition():-1;
	}

	public boolean isPlaying() {
		return state==PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state==PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state==PlaybackState.Stopped;
	}

	/** A live stream is the track in the player. */
	public boolean isStreaming() {
		AudioItem item=getCurrentItem();
		return player!=null && item!=null && item.source.isLive();
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist!=null?playlist.repeatMode:Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist!=null) playlist.repeatMode=mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist!=null?playlist.shuffleMode:Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * The broadcast goes out even when the state is unchanged, and the player type is always 0
	 * here.
	 */
	private void setState(PlaybackState newState) {
		state=newState;
		if (playlist!=null) playlist.playbackState=newState;
		Intent intent=broadcastIntent("com.draviren.djkumatiemak.broadcast.STATE_CHANGED");
		intent.putExtra("com.draviren.djkumatiemak.extra.STATE",newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE,0);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNowPlaying(String text) {
		Intent intent=broadcastIntent("com.draviren.djkumatiemak.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.draviren.djkumatiemak.extra.NOW_PLAYING_TEXT",text);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent=broadcastIntent("com.draviren.djkumatiemak.broadcast.ERROR");
		intent.putExtra("com.draviren.djkumatiemak.extra.ERROR_MESSAGE",message);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendBroadcast(String action) {
		broadcastManager.sendBroadcast(broadcastIntent(action));
	}

	/**
	 * Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
	 * match.
	 */
	private static Intent broadcastIntent(String action) {
		Intent intent=new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
