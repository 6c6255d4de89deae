/*
 * Shows one audio playlist in a RecyclerView and controls playback by binding to AudioService and
 * sending it intents for play, pause, stop, previous and next. onStart binds the service and
 * registers three local receivers for service state, ringtone results and playlist-manager
 * results; onStop unbinds and unregisters them, so UI updates from broadcasts arrive only between
 * those two callbacks. When the track resources are expandable, loading, expanding and saving go
 * through Audio563486_PlaylistManager, which hands back its result through its static current
 * playlist plus a broadcast; otherwise the playlist is built directly in onCreate. Shuffle and
 * repeat modes are stored in a shared preferences file and copied into both the local playlist and
 * the service's playlist. Per-track context menus lead to setting system sounds after
 * write-settings and storage permission steps, sharing, caching actions and a track-info dialog
 * filled by background metadata tasks.
 */
package com.draviren.djkumatiemak;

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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.support.annotation.CallSuper;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the adapter's row-tap and row
 * context-menu listener, which is why bindPlaylistAdapter hands this activity to PlaylistAdapter
 * more than once.
 */
public class Audio563486 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.OnTrackContextListener {
	/**
	 * Looked up in onCreate without a null check, so the audio_main layout must contain
	 * R.id.recycler; several methods later read its adapter directly.
	 */
	protected RecyclerView playlistView;
	/**
	 * Used both to scroll to the saved row in bindPlaylistAdapter and to read the first fully
	 * visible row in savePlaybackPosition.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Recommended duration between data checks (24 hours)
	 */
	private static final long RECOMMENDED_CHECK_DURATION = 24L * 60 * 60 * 1000;

	/**
	 * Mirrors the last text given to setTitleText, even when no title view exists yet; it is saved
	 * in the bundle and compared with the no_track string to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText = null;

	/**
	 * Set only by onToolbarSwatchReady, and only when the swatch colour is not white.
	 */
	private int backgroundColor;

	/**
	 * These values serve as context-menu group ids, while the menu item id carries the track
	 * index; the first three are also the permission request codes, so onRequestPermissionsResult
	 * can map a result back to the sound type. They must stay distinct.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;

	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * Group ids for playback actions that onContextItemSelected handles by starting, pausing,
	 * stopping or restarting the chosen track.
	 */
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;

	/**
	 * Group ids for cache actions; each one acts on the uri of the chosen playlist item.
	 */
	private static final int CONTEXT_MENU_CACHE_LATER = 11;
	private static final int CONTEXT_MENU_CACHE_NOW = 12;
	private static final int CONTEXT_MENU_STOP_CACHING = 13;
	private static final int CONTEXT_MENU_DELETE_CACHE = 19;

	/**
	 * True when the track resources need expansion by the playlist manager; it decides whether
	 * onStart, onRestart and onStop go through the manager, and it survives recreation through the
	 * bundle.
	 */
	private boolean playlistExpandable;

	/**
	 * Obtained in onCreate before onStart registers the receivers, so registration and
	 * unregistration always use this same instance.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static ParentChecker parentReachability = new ParentChecker();

	@Override
	@CallSuper
	protected boolean isParentReachable() {
		// Delegates to the shared checker with this activity and a fixed key string.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	@NonNull
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	@NonNull
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio563486_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView() {
		// onCreate looks up the controls, the recycler and the ad layout by id in this layout, so
		// those ids belong in audio_main.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Activity initialization.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers the receivers through it and onStop unregisters
		// them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio563486_activity_title);

		// The stub is replaced by the music_controls layout at runtime; if the layout has no stub
		// the block is skipped and the button lookups below simply find nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// Clear the inflated id so the inflated controls keep their own id
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons are only wired here and looked up again when recoloured.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) btn.setOnClickListener(this);

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) btn.setOnClickListener(this);

		// Fixed size lets the recycler skip remeasuring itself when rows change; a
		// LinearLayoutManager gives a vertical list.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// -1 means no station chosen yet; the station index is only used to name the station in
		// share messages when a track gives no text.
		if (stationIndex == -1) {
			stationIndex = AppInfo.getListeningIndex(this);
		}
		boolean notYet = false;  // Set when track info is still being fetched

		// These keys must match the ones written in onSaveInstanceState exactly, including the
		// "LastBad7Html" spelling, or the values come back null, false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a metadata fetch was running when the activity went
			// away, so notYet forces a fresh playlist load below.
			if (pendingTrackItem != null) notYet = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the status text puts the last title back on screen before the service
			// reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Extras are read only on first creation, so a rotation does not replay the auto-play
		// request; -1 means no track was requested.
		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared so that the resume-to-track-0 branches in bindPlaylistAdapter and
		// onServiceConnected stay inactive for this creation.
		resumePending = false;

		// When the manager is idle, the playlist is either requested from it or built here from
		// resources; when it is busy, the result arrives later through PlaylistManagerReceiver.
		if (!Audio563486_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio563486_track_types,
					R.array.Audio563486_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A zero age is sent while the track-info dialog is showing or a fetch is pending;
				// otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms is passed to the manager as the
				// maximum age.
				final long maxDuration = (showingTrackInfo || notYet) ? 0 : RECOMMENDED_CHECK_DURATION;
				loadPlaylist(maxDuration);
			} else {
				// The non-expandable path builds the playlist synchronously from four parallel
				// array resources, with the same path and class-name id that expandPlaylist uses.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistPath = "Audio563486/playlist_1004127_823661_563486";
				// addTracks returns the builder whose settings are used, so the modes and id below
				// are applied to the returned object.
				final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Audio563486_track_files,
						R.array.Audio563486_track_titles,
						R.array.Audio563486_track_descriptions,
						R.array.Audio563486_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Shuffle and repeat come from the shared preferences, so a new playlist starts in
				// the modes the user chose last.
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.playlistId = getClass().getName();
				this.playlist = trackBuilder.build();
				bindPlaylistAdapter();
			}
		} else {
			// Call isExpandable only if we did not load this from a bundle
			if (savedInstanceState == null) {
				// Computed only on a fresh start, because a recreated activity already restored
				// the flag from the bundle.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio563486_track_types,
						R.array.Audio563486_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is already expanding, the refresh spinner is shown now, or deferred
			// until the menu exists.
			if (Audio563486_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.show(this, adLayout);

		// The rotation at creation is stored in initialRotation.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// White is the marker that tells applyThemeColors to take its colour from the toolbar
		// theme.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Computes activeColor and inactiveColor and tints the controls with them. White means "use
	 * the toolbar theme colour"; if the theme attribute resolves to 0, activeColor keeps its
	 * current value, initially the field default. Play, pause, prev, next, the title and both
	 * times get activeColor; shuffle and repeat start with inactiveColor and are retinted per mode
	 * by applyShuffleIcon and applyRepeatIcon.
	 */
	private void applyThemeColors(@ColorInt int primaryColor) {
		if (primaryColor == Color.WHITE) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeResource(this, themeResId));
			}
		} else {
			activeColor = primaryColor;
		}
		// Starts equal to activeColor so the indicators still get a colour when the theme
		// attribute is missing.
		inactiveColor = activeColor;

		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			// With a theme present, the inactive colour is the theme colour blended with the
			// active one, which makes the off state of the indicators differ from the on state.
			inactiveColor = ThemeUtils.blendWith(ThemeUtils.getThemeResource(this, themeResId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(@ColorInt int primaryColor, @ColorInt int primaryDark) {
		// The controls background follows the swatch unless the swatch is white; the dark variant
		// then becomes the active tint, and a white dark variant falls back to the theme colour.
		if (primaryColor != Color.WHITE) {
			backgroundColor = primaryColor;
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(primaryDark);
	}

	private static String eventKey() {
		// Builds the key "audio_event" from the activity type.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Start the AudioService (if not started) and the Receiver.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from the podcast preferences on every start.
		sourceType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!audioBound && !bindPending) {
			// Both flags are checked so a second onStart while a bind is in flight does not bind
			// twice; audioBound is set in onServiceConnected and both flags are cleared in onStop.
			bindPending = true;
			// BIND_AUTO_CREATE creates the service if it is not running, so binding alone is
			// enough for the controls to connect.
			final Intent intent = new Intent("com.draviren.djkumatiemak.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// A null field marks an unregistered receiver; onStop unregisters and nulls each one, so
		// each start/stop pair registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.draviren.djkumatiemak.broadcast.STATE_CHANGED");
			filter.addAction("com.draviren.djkumatiemak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.draviren.djkumatiemak.broadcast.POSITION_CHANGED");
			filter.addAction("com.draviren.djkumatiemak.broadcast.TRACK_CHANGED");
			filter.addAction("com.draviren.djkumatiemak.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Listens for the result of SetRingtoneService, which setAsSound starts.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.draviren.djkumatiemak.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Listens for load, not-loaded, saved, expanded and error broadcasts from the playlist
		// manager; this is how asynchronous playlist work reaches the screen.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.draviren.djkumatiemak.Audio563486.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.draviren.djkumatiemak.Audio563486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.draviren.djkumatiemak.Audio563486.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.draviren.djkumatiemak.Audio563486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.draviren.djkumatiemak.Audio563486.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// update enabled flag and buttons
		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: a finished expansion is expanded
		// again, a saved list is reloaded with the 24-hour age, and any other status leaves the
		// list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio563486_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(RECOMMENDED_CHECK_DURATION);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Save the index of the top item.
	 */
	@Override
	protected void onPause() {
		// Saving here means the scroll row and track state are written even when the activity is
		// only partly hidden.
		super.onPause();

		savePlaybackPosition();

		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.show(this, adLayout);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, which
		// avoids two overlapping requests on the shared file.
		if (playlistExpandable && !Audio563486_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache sync task is cancelled so it does not touch the activity's fields after it
		// stops.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service, also when a bind is still pending or the service disconnected
		if (audioBound || bindPending) {
			unbindService(audioConnection);
			audioBound = false;
			bindPending = false;
		}

		// receiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Receiver for Ringtone
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Receiver for the playlist manager
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// With seekBar null, a queued progressUpdater exits without requeueing itself, and the
		// next updateControls or setTitleText looks the views up again.
		titleView = null;
		seekBar = null;

		// Clears the spinner and any deferred spinner request, since the menu may be rebuilt
		// before the next start.
		hideRefreshItem();
	}

	@Override
	protected void onDestroy() {
		// The metadata task is cancelled before the activity goes away, and the pending item is
		// dropped so no new fetch starts from it.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause resets the flag to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only written when a fetch is running, so on restore a missing key yields null and notYet
		// stays false.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live from the open dialog; when the dialog is closed the key
		// is not written and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the manager to expand the playlist from the four array resources. The manager's current
	 * playlist is first set to an empty list that carries the path, modes and id;
	 * SAVE_AFTER_EXPANDING asks it to write the result to the JSON file. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.draviren.djkumatiemak.Audio563486.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio563486_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistPath = "Audio563486/playlist_1004127_823661_563486";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio563486_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio563486_track_files);
		expandIntent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio563486_track_titles);
		expandIntent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio563486_track_descriptions);
		expandIntent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio563486_track_types);
		expandIntent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME", "Audio563486_playlist.json");
		expandIntent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The spinner is requested right after the service starts, and hidden again by the
		// expanded or error broadcast.
		startService(expandIntent);

		showRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and swaps in the new playlist afterwards, then scrolls
	 * to the row saved by savePlaybackPosition. If the service is connected, a pending auto-play
	 * track is played once: for example, autoPlayTrack 3 with a stopped service plays track 3, and
	 * autoPlayTrack is then reset to -1 either way.
	 */
	private void bindPlaylistAdapter() {
		if (playlistView == null) return;
		if (playlistView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio563486);
			playlistView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// getPreferences is private to this activity, unlike the shared file used for the modes,
		// so the saved row belongs to this screen only.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
		// Without a connected service nothing is started here; onServiceConnected handles the same
		// pending auto-play once the bind completes.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean playingThisList = playlist.matches(audioService.getPlaylist());
				// Playback is started only when the service is stopped, or is paused on a different
				// list, so a paused copy of this list is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// The early return leaves resumePending as it is, since nothing was consumed.
				if (!resumePending) return;
				final boolean playingThisList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
					playTrack(0);
				}
			}
			resumePending = false;
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as a row without an adapter position, are ignored.
		if (position < 0) return;
		playTrack(position);
		eventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Start playing a track or move to the position and start playing.
	 */
	private void playTrack(final int trackIndex) {
		// Plays a track by adapter position. The local current index moves first, so the list
		// highlights the track even if nothing else happens. Without a matching adapter item or a
		// connected service, that index change is the only effect.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);

		final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			// The service gets this playlist object, and the index travels in TRACK_INDEX, which
			// is why startIndex is reset to 0.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPendingStart(false);
			// Start the service
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX", trackIndex);
			// startService keeps the service running after the activity unbinds, so playback
			// outlives this screen.
			startService(intent);
			titleView = null;  // this will be reloaded with the current track title on next draw
			// If the bind has not completed, the same intent is used to bind; otherwise the
			// controls are refreshed at once.
			if (!audioBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Get the shared preferences to remember settings across activities.
	 *
	 * @return the shared preferences
	 */
	private SharedPreferences getAudioPreferences() {
		// A named file shared across activities holds the repeat and shuffle choices, separate
		// from the per-activity preferences that hold the scroll row.
		return getSharedPreferences("com.draviren.djkumatiemak.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Update the repeat mode and repeat indicator.
	 *
	 * @param repeatMode the repeat mode
	 * @param msg        the message that says what will happen
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		// The mode is applied to the service, to the local playlist and to the indicator, then
		// stored so the next playlist is built with it.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		applyRepeatIcon(repeatMode);
		// remember for next time
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a getRepeatMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		// The menu paths pass null, so only the indicator-button path shows a toast.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Update the shuffle mode and shuffle indicator.
	 *
	 * @param shuffleMode the shuffle mode
	 * @param msg        the message that says what will happen
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		// Setting SHUFFLE reorders the local list right away; SEQUENTIAL only changes the mode
		// field.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when there is no local playlist or
				// sameAs(playlist) is false.
				if ((playlist != null) ? !servicePlaylist.sameAs(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		applyShuffleIcon(shuffleMode);
		// remember for next time
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Reads the stored mode, defaulting to OFF; stored names must match enum constants, since
	 * valueOf throws IllegalArgumentException otherwise. The fallback to the playlist or service
	 * is reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode rmode = null;
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final String repeatModePref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			rmode = Playlist.RepeatMode.valueOf(repeatModePref);
		}
		if (rmode == null) {
			rmode = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return rmode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode pmode = null;
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final String shuffleModePref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			pmode = Playlist.ShuffleMode.valueOf(shuffleModePref);
		}
		if (pmode == null) {
			pmode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return pmode;
	}

	private void savePlaybackPosition() {
		// Store the current top item in the top song list
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, for example with an empty list, and that
			// case is stored as row 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index != -1 ? index : 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// listIndex is the value bindPlaylistAdapter scrolls back to; the player state
					// and current track are stored next to it.
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Record whether we are playing
						editor.putString("playerState", playlist.playbackState.name());
						// Record the track that is playing
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit(); // save index and top position
				}
			}
		}
	}

	/**
	 * On click event handler.
	 *
	 * @param v the view clicked
	 */
	@Override
	public void onClick(final View v) {
		// Dispatches on the id of the clicked view; the ids come from the buttons wired in
		// onCreate.
		if (v == null) return;
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The current index of the local playlist picks the track, or 0 when there is no
				// playlist.
				intent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it holds this playlist; otherwise the
			// local current index moves and the rows are redrawn so the highlight follows.
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The mode is read from preferences, not from the playlist, so the toggle follows what
			// was last stored.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
			// with its own toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
	 * Initialize the contents of the Activity's standard options menu.
	 *
	 * @param menu the menu
	 * @return true
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the action bar with its icon when enabled, and removed otherwise.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for playlists that need it; refreshItem keeps a handle so
		// showRefreshItem can put a spinner on it.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is applied now.
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			// Clearing the handle makes later showRefreshItem calls only set the deferred flag.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Preparing the menu for display.
	 *
	 * @param menu the menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		// Mark the shuffle mode
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The checked sub-item follows the stored shuffle mode: SEQUENTIAL checks "off",
				// anything else checks "on".
				MenuItem subItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		// Mark the repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem subItem;
				switch (repeatMode) {
					case ALL_TRACKS:
						subItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					case ONE_TRACK:
						subItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					// Any repeat mode other than ALL_TRACKS and ONE_TRACK, including OFF, checks
					// the "off" entry.
					default:
						subItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (subItem != null) subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Handle menu item selections.
	 *
	 * @param item the selected item
	 * @return true to signal processing was done
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Cases that leave processed false fall through to super; the shuffle entries change the
		// mode and still reach super.
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat menu entries only act when a playlist exists; without one they fall
				// through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.share: {
				String msg = "";
				// The message is built from the service's track when it has one, skipping a title
				// equal to the no_track text, then a space and the item uri; otherwise it
				// describes the local current item.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (msg.length() > 0) msg += " ";
						msg += currentItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					msg = describeTrack(playlist.currentItem());
				}
				// An empty message becomes a line naming the current station.
				if (msg.length() == 0) {
					// No spec set, just say what station we are on
					String stationName = AppInfo.getStationName(this, stationIndex);
					msg = getString(R.string.listening_to, stationName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				processed = true;
				break;
			}
			case R.id.refresh:
				// The scroll row is saved first, so the rebuilt adapter can scroll back to it
				// after the expansion.
				savePlaybackPosition();
				expandPlaylist();
				eventKey();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			default:
				break;
		}
		if (processed) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Does the connected audio service hold this playlist?
	 *
	 * @return true == the audio service is connected and has the same playlist
	 */
	private boolean isPlayingThisPlaylist() {
		// False when either the service or the local playlist is missing.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Add the track action context menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// No context menu if no playlist
		if (playlist == null) return;
		// No context menu if index is out of range
		if (!playlist.isValidIndex(trackIndex)) return;

		// The item id of every entry is the track index and the group id is the action, so
		// onContextItemSelected can recover both from a MenuItem.
		AudioItem item = playlist.itemAt(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with telephony.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(CONTEXT_MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(CONTEXT_MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareContextEnabled) {
			menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handles a context menu action.
	 *
	 * @param item the action
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// An item id of -1 is treated as not belonging to a track menu and goes to super.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		final int category = item.getGroupId();
		Intent intent = null;
		AudioItem aitem = null;
		switch (category) {
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					// Each sound action checks write-settings access first; without it the user is
					// sent to the system settings screen, and the flow resumes in
					// onActivityResult.
					if (canWriteSettings()) {
						requestSoundPermission(CONTEXT_MENU_RINGTONE, trackIndex);
					} else {
						requestWriteSettings(CONTEXT_MENU_RINGTONE, trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(CONTEXT_MENU_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettings(CONTEXT_MENU_NOTIFICATION, trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(CONTEXT_MENU_ALARM, trackIndex);
					} else {
						requestWriteSettings(CONTEXT_MENU_ALARM, trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareContextEnabled) {
					// Shares the selected track's description, falling back to the station name
					// when it yields no text.
					if (playlist != null) {
						final AudioItem shareItem = playlist.itemAt(trackIndex);
						if (shareItem != null) {
							String msg = describeTrack(shareItem);
							if (msg.length() == 0) {
								// No spec set, just say what station we are on
								String stationName = AppInfo.getStationName(this, stationIndex);
								msg = getString(R.string.listening_to, stationName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_MENU_CACHE_NOW:
				if (playlist != null) {
					aitem = playlist.itemAt(trackIndex);
					// Only playable, non-live items are cached; the bound cache service is called
					// directly when present, else an intent starts it.
					if (aitem != null && aitem.isPlayable() && !aitem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(aitem.uri);
						} else {
							intent = new Intent("com.draviren.djkumatiemak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI", aitem.uri);
							intent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CACHE_LATER:
				if (playlist != null) {
					aitem = playlist.itemAt(trackIndex);
					if (aitem != null && aitem.isPlayable() && !aitem.source.isLive()) {
						// Each PendingIntent gets its own request code from IdGenerator, so
						// separate requests do not resolve to the same PendingIntent.
						final int requestCode = IdGenerator.next();
						final Playlist downloadPlaylist = playlist;
						final String downloadTitle = aitem.title;
						// The play intent carries the track index, playlist id, manager action
						// prefix and title, so the service can play the track later without this
						// activity.
						final Intent playIntent = new Intent("com.draviren.djkumatiemak.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);
						if (downloadPlaylist != null) {
							playIntent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_ID", downloadPlaylist.id);
						}
						playIntent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_MANAGER_PREFIX", Audio563486_PlaylistManager.getActionPrefix());
						if (downloadTitle != null && !downloadTitle.isEmpty()) {
							playIntent.putExtra("com.draviren.djkumatiemak.extra.TITLE", downloadTitle);
						}
						// A second PendingIntent reloads the playlist from the JSON file, which
						// the play intent carries along for when the playlist has to be loaded
						// again.
						Intent loadIntent = Audio563486_PlaylistManager.createLoadIntent(this, "Audio563486_playlist.json");
						PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
						PendingIntent pintent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pintent != null) {
							if (audioCacheService != null) {
								// The download is enqueued together with the play PendingIntent;
								// the intent path sets AUTOPLAY to true to the same end.
								audioCacheService.enqueueDownload(aitem.uri, false, true, pintent);
							} else {
								final Intent enqueueIntent = new Intent("com.draviren.djkumatiemak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								enqueueIntent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI", aitem.uri);
								enqueueIntent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY", true);
								enqueueIntent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY_INTENT", pintent);
								startService(enqueueIntent);
							}
							eventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_MENU_STOP_CACHING:
				if (playlist != null && audioCacheService != null) {
					aitem = playlist.itemAt(trackIndex);
					if (aitem != null) {
						audioCacheService.cancelDownload(aitem.uri);
					}
				}
				break;
			case CONTEXT_MENU_DELETE_CACHE:
				if (playlist != null) {
					aitem = playlist.itemAt(trackIndex);
					if (aitem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(aitem.uri);
						} else {
							final Intent deleteIntent = new Intent("com.draviren.djkumatiemak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI", aitem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			case CONTEXT_MENU_PLAY:
				playTrack(trackIndex);
				eventKey();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_RESUME:
				playTrack(trackIndex);
				eventKey();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex))) {
					audioService.startIndex = 0;
					audioService.setPendingStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Pause and stop act only when the service holds this playlist and the track is
			// playable.
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex))) {
					audioService.startIndex = 0;
					audioService.setPendingStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_MENU_RESTART:
				if (audioService != null && playlist != null) {
					boolean refreshTracks = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setPendingStart(false);
						// Restart seeks the service to 0 and resets the cached size for the
						// track's uri; with a different list, only the cache size is reset, and
						// either way the rows are redrawn.
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setSize(playlist.uriAt(trackIndex), 0);
						}
						refreshTracks = true;
					} else if (audioCacheService != null) {
						audioCacheService.setSize(playlist.uriAt(trackIndex), 0);
						refreshTracks = true;
					}
					if (refreshTracks) {
						final RecyclerView.Adapter adaptor = playlistView.getAdapter();
						if (adaptor != null) adaptor.notifyDataSetChanged();
					}
				}
				break;
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					aitem = playlist.itemAt(trackIndex);
					if (aitem != null) {
						aitem.source.isLive();
						// showDialog(3) shows the progress dialog, and onPrepareDialog then starts
						// the fetch for this pending item.
						pendingTrackItem = aitem;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private void requestSoundPermission(int setType, int trackIndex) {
		// The group and track are kept in fields because the permission result callback only gets
		// the request code back.
		permissionGroup = setType;
		permissionItemId = trackIndex;

		// check permission state
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// permission has not been granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide additional rationale to the user. This would happen if the user denied the
				// request previously, but didn't check the "Don't ask again" checkbox.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the group id, which
										// onRequestPermissionsResult maps back to a sound type.
										ActivityCompat.requestPermissions(Audio563486.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionGroup);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining or dismissing clears the stored request, so a
										// later result cannot act on it.
										permissionGroup = -1;
										permissionItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionGroup = -1;
								permissionItemId = -1;
							}
						});
			} else {
				// Request permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						setType);
			}

		} else {
			// permission was already granted. Set as ringtone
			switch (setType) {
				// With storage permission already granted, the sound is set right away and the
				// stored request is cleared.
				case CONTEXT_MENU_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionGroup = -1;
			permissionItemId = -1;
		}
	}

	private void showPermissionDialog(String msg,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons and tells them apart by the button constant.
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] params,
										   int[] grantResults) {
		// The track comes from permissionItemId, saved before the request, because the callback
		// carries only the request code.
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, params, grantResults);
				break;
		}
		// The stored request is cleared after every result, including codes passed on to super.
		permissionGroup = -1;
		permissionItemId = -1;
	}

	private void requestWriteSettings(int setType, int trackIndex) {
		permissionGroup = setType;
		permissionItemId = trackIndex;

		showPermissionDialog(getString(
				R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system write-settings screen for this package; the
								// result returns in onActivityResult with code 50.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.draviren.djkumatiemak"));
								startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionGroup = -1;
								permissionItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionGroup = -1;
						permissionItemId = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23 no per-app write-settings grant exists, so access counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * State of the track-info dialog, written by showTrackInfo, shown by onPrepareDialog and kept
	 * across recreation through the bundle.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	int trackInfoScrollY;

	/**
	 * Set while a metadata fetch is pending and cleared when it finishes, is cancelled or the
	 * activity is destroyed.
	 */
	AudioItem pendingTrackItem;
	MetadataLoadTask trackInfoTask;
	/**
	 * Compared against a track uri by isNewTrackUrl; volatile, so a write on one thread is seen by
	 * reads on another.
	 */
	volatile String lastBadHtml;

	/** Clears the track fields. */
	static void resetTrackFields(Audio563486 activity) {
		// Empty strings rather than null, which onPrepareDialog treats the same way by hiding each
		// empty section.
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = "";
	}

	/** Shows the track fields in the track-info views, once they exist. */
	static void bindTrackViews(Audio563486 activity) {
		// Passes the fields in a fixed order: title, artist, album, year, shoutcast, description.
		showTrackInfoTexts(activity.trackInfoView, activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackYear, activity.trackShoutcast, activity.trackDescription);
	}

	static void prepareTrackPanel(Audio563486 activity) {
		activity.hideRefreshItem();
	}

	void showTrackInfo(final AudioItem finishedItem, final TrackResult trackResult) {
		// The task state is cleared at once, while the view work is posted to the handler created
		// with the activity on the main thread, so this method can be called from a background
		// callback.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			final Runnable runnable = new Runnable() {
				@Override
				public final void run() {
					// Removing rather than dismissing means the next showDialog(3) builds a fresh
					// dialog and runs onPrepareDialog again.
					removeDialog(3); // Remove the Getting Info dialog, if it is up
					if (trackResult != null && trackResult != TrackResult.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						String description = trackResult.getSongTitle();
						// getSongTitle is assumed non-null here; a null description would throw.
						if (description.length() > 0) {
							// With a song title, the title becomes the item title, two line
							// separators, then the song title; otherwise it is the item title
							// alone.
							trackTitle = finishedItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
						} else {
							trackTitle = finishedItem.title;
						}

						// Builds five lines: online or offline status, current and unique
						// listeners, peak listeners, maximum listeners, then bitrate with no
						// trailing separator.
						StringBuilder sb = new StringBuilder();
						sb.append(getString(
								trackResult.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)).append(lineSeparator);
						sb.append(getString(
								R.string.metadata_current_listeners,
								Integer.valueOf(trackResult.currentListeners),
								Integer.valueOf(trackResult.uniqueListeners))).append(lineSeparator);
						sb.append(getString(
								R.string.metadata_peak_listeners,
								Integer.valueOf(trackResult.peakListeners))).append(lineSeparator);
						sb.append(getString(
								R.string.metadata_max_listeners,
								Integer.valueOf(trackResult.maxListeners))).append(lineSeparator);
						sb.append(getString(
								R.string.metadata_bitrate,
								Integer.valueOf(trackResult.bitrate)));
						trackShoutcast = sb.toString();
					} else {
						// A missing or empty result shows the item title with no stream section.
						trackTitle = finishedItem.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = finishedItem.description;
					trackInfoScrollY = 0;
					// Set before showDialog(2) because onPrepareDialog fills the view only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(2); // Give the info to the user
					isNewTrackUrl(finishedItem.uri);
				}
			};
			handler.post(runnable);
		}
	}

	private boolean isNewTrackUrl(final String sourceUrl) {
		// Null is never new; any other uri is new unless it equals lastBadHtml, so with
		// lastBadHtml null every non-null uri is new.
		if (sourceUrl == null) return false;
		return !sourceUrl.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
	 * every showDialog, so the content is filled in there.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogIndex) {
		Dialog waitingDialog;
		switch (dialogIndex) {
			case 2:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				waitingDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Closing either way clears the flag, so a recreated activity does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				waitingDialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancel going after track information
						if (trackInfoTask != null) {
							// Cancelling the wait also cancels the fetch and drops the pending
							// item, and removes the dialog so the next request starts clean.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				waitingDialog = super.onCreateDialog(dialogIndex);
				break;
		}
		return waitingDialog;
	}

	@Override
	protected void onPrepareDialog(final int dialogIndex, final Dialog dialog) {
		super.onPrepareDialog(dialogIndex, dialog);
		View view;
		if (dialogIndex == 2) {
			// Each optional section (artist, album, year, stream info, description) shows its
			// heading, divider and text only when the value is non-empty, and hides all three
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty title shows the track_has_no_title text instead of a blank line.
					if (trackTitle != null && trackTitle.length() > 0) {
						tv.setText(trackTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist
				view = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				// Album
				view = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				// Year
				view = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				// Shoutcast
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				// Description
				view = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content.
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		} else if (dialogIndex == 3) {
			// Starts the metadata fetch for the pending item, choosing the task by source type.
			final AudioItem finalItem = pendingTrackItem;
			if (finalItem != null) {
				boolean live = finalItem.source.isLive();
				if (live) {
					// Live streams are queried with ShoutcastMetadataTask unless the uri equals
					// lastBadHtml, in which case the dialog opens with an empty result instead.
					if (isNewTrackUrl(finalItem.uri)) {
						pendingTrackItem = finalItem;
						final Audio563486LoadCallback cb = new Audio563486LoadCallback(this, finalItem);
						final ShoutcastMetadataTask request = new ShoutcastMetadataTask(cb);
						trackInfoTask = request;
						request.execute(new String[]{finalItem.uri});
					} else {
						showTrackInfo(finalItem, TrackResult.empty());
					}
				} else {
					pendingTrackItem = finalItem;
					final Audio563486TrackInfoCallback cb = new Audio563486TrackInfoCallback(this, finalItem);
					// Assets are opened through the asset manager inside the playlist folder:
					// folder "music" and uri "a.mp3" open "music/a.mp3".
					if (finalItem.isAsset()) {
						final AssetMetadataTask task = new AssetMetadataTask(cb);
						trackInfoTask = task;
						try {
							String mediaFileName = finalItem.uri;
							String mediaFolderName = playlist.folder;
							if (mediaFolderName != null && !"".equals(mediaFolderName)) {
								mediaFileName = mediaFolderName + "/" + mediaFileName;
							}
							final AssetFileDescriptor afd = getAssets().openFd(mediaFileName);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (final IOException e) {
							e.printStackTrace();
							// Failed to get info because we have bad source URL
							trackInfoTask = null;
							// On a failed open the pending state is dropped and a reload runnable
							// is posted for the item.
							pendingTrackItem = null;
							if (handler != null) {
								final Audio563486ReloadRunnable reload = new Audio563486ReloadRunnable(this, finalItem);
								handler.post(reload);
							}
						}
					} else {
						// Non-asset, non-live items are read by MediaFileMetadataTask straight
						// from their uri.
						final MediaFileMetadataTask task = new MediaFileMetadataTask(cb);
						trackInfoTask = task;
						task.execute(new String[]{finalItem.uri});
					}
				}
			} else {
				// With no pending item, an error runnable is posted instead of starting a fetch.
				if (handler != null) {
					final Audio563486ErrorRunnable badRunner = new Audio563486ErrorRunnable(this);
					handler.post(badRunner);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Back from the write-settings screen: if access is now granted, the stored request goes
		// on to the storage-permission step; otherwise it is dropped.
		if (requestCode == ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionGroup != -1 && permissionItemId != -1) {
					requestSoundPermission(permissionGroup, permissionItemId);
				}
			} else {
				permissionGroup = -1;
				permissionItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Start the ringtone service to set a track as a system sound.
	 *
	 * @param trackIndex      the track to use
	 * @param ringtoneManager the type of ringtone
	 */
	private void setAsSound(final int trackIndex,
							final int ringtoneManager) {
		// Checks in order: mounted external storage, a playlist, a valid index, a non-live item,
		// and a phone for ringtones; each failure shows its own toast.
		boolean hasStorage = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			hasStorage = true;
		}

		if (hasStorage) {
			if (playlist != null) {
				final AudioItem setItem = playlist.isValidIndex(trackIndex) ? playlist.itemAt(trackIndex) : null;
				if (setItem != null) {
					if (!setItem.source.isLive()) {
						final boolean hasPhone = hasTelephony();
						// Don't attempt to save ringtone on wifi-only devices
						if (!(!hasPhone && ringtoneManager == RingtoneManager.TYPE_RINGTONE)) {
							// The item, its folder and the sound type go to SetRingtoneService,
							// whose outcome is broadcast to SetRingtoneReceiver.
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.AUDIO_ITEM", setItem);
							intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_TYPE", ringtoneManager);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(ringtoneManager)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(ringtoneManager)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels; the callers in this class pass only those
	 * three, and any other value throws.
	 */
	private String soundTypeLabel(final int ringtoneManager) {
		switch (ringtoneManager) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneManager);
		}
	}

	/**
	 * Describe a track, including title, artist, album and year, when available.
	 *
	 * @param track the track to describe
	 * @return the description
	 */
	private String describeTrack(AudioItem track) {
		// For title "T", artist "A", no album and year "Y" the text is "T (A, Y)", then a space
		// and the uri when the track has one, wrapped in the listening_to string.
		String msg = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (track.hasUri()) {
					if (title.length() > 0) title += " ";
					title += track.uri;
				}
				msg = title;
			} else {
				// Without a title, the uri alone is described.
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					msg = track.uri;
				}
			}
		}
		// An empty result stays empty, so callers fall back to the station name.
		if (msg.length() > 0) msg = getString(R.string.listening_to, msg);
		return msg;
	}

	/**
	 * Show or hide a "Refresh in progress" button icon.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a spinner is requested before the menu has a refresh item, and kept in the bundle
	 * so the request survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	private void showRefreshItem() {
		if (refreshItem != null) {
			// Replacing the item's action view with a ProgressBar shows the spinner; setting it
			// back to null restores the icon.
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Update the time, progress bars and play/pause buttons
	 * according to the state of the AudioService.
	 */
	private void updateControls() {
		// The seek bar is looked up on every call, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		// The controls are live only when the service holds this playlist; otherwise everything
		// resets to no track and 0:00.
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced from the service when no title view is cached yet, when
				// there is no status, or when the status is the no_track text.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTitleText(audioService.getTrackTitle());
				}
				int rawPosition = audioService.getPosition();
				// -1 from the service shows as progress 0 and "0:00".
				if (rawPosition != -1) {
					seekBar.setProgress(rawPosition);
					setCurrentTime(TimeFormatter.format(rawPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int rawDuration = audioService.getDuration();
				if (rawDuration != -1) {
					setTotalTime(TimeFormatter.format(rawDuration));
				} else {
					setTotalTime("0:00");
				}
				// Starts the once-a-second progress loop while playing; the runnable requeues
				// itself.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000); // Update the progress bar every second
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				/**
				 * Do nothing at the start of tracking touches.
				 */
				@Override
				public void onStartTrackingTouch(final SeekBar aSeekBar) {
				}

				/**
				 * Do nothing when the tracking stops.
				 * @param aSeekBar the seek bar
				 */
				@Override
				public void onStopTrackingTouch(final SeekBar aSeekBar) {
				}

				@Override
				public void onProgressChanged(final SeekBar aSeekBar,
											  final int progress,
											  boolean fromTouch) {
					// Only user drags seek the service; programmatic setProgress calls also reach
					// here and are ignored.
					if (!fromTouch) return;
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTitleText(getString(R.string.no_track));
			stopTimeBlink();

			// The rows are redrawn so no row keeps showing a playing state.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reset the seek bar and the elapsed time.
	 */
	private void resetProgress() {
		// Looks the seek bar up again if onStop cleared it.
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the current track where possible.
	 *
	 * @param newPlaylist the loaded playlist
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Gives a new playlist to the service while keeping its current track. If the service's
		// list is not identical to the local one and does not match the new one, the method
		// returns and the service keeps its list. Otherwise the index is checked against the
		// service's current item, which is looked up in the new list by item and then by uri; for
		// example, a track at index 2 found at 4 in the new list makes 4 current.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Ids are refreshed before the comparisons below.
				Playlist.refreshIds();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) return;
					// Fix index to same track
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOfItem(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state so the rows show it
				// correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached whenever the method does not return early, including when the service had no
			// playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Load the current playlist.
	 *
	 * @param maxExpandDurationMs maximum age of the saved playlist in milliseconds
	 */
	private void loadPlaylist(long maxExpandDurationMs) {
		final Intent loadIntent = new Intent("com.draviren.djkumatiemak.Audio563486.PlaylistManager.action.LOAD", null, this, Audio563486_PlaylistManager.class);
		loadIntent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME", "Audio563486_playlist.json");
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver request an expansion.
		loadIntent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpandDurationMs);
		startService(loadIntent);
	}

	/**
	 * Save the current playlist.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.draviren.djkumatiemak.Audio563486.PlaylistManager.action.SAVE", null, this, Audio563486_PlaylistManager.class);
		saveIntent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME", "Audio563486_playlist.json");
		// The manager reads the list from its static current playlist, so it is set before the
		// service starts.
		Audio563486_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Update the play and pause buttons to match playback state.
	 *
	 * @param playing is the playlist playing?
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while this playlist is playing, and play in every other case, so
		// exactly one of the two is visible.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Change the shuffle mode indicator.
	 *
	 * @param shuffleMode the shuffle icon to display
	 */
	private void applyShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			// Any mode other than SHUFFLE falls into SEQUENTIAL; SHUFFLE only changes the tint and
			// keeps the current drawable.
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Change the repeat mode indicator.
	 *
	 * @param repeatMode the repeat icon to display
	 */
	private void applyRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			// OFF and ALL_TRACKS use the same drawable and differ by tint; ONE_TRACK uses the
			// repeat-one icon.
			switch (repeatMode) {
				case OFF:
					// repeat off
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// repeat current track
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					// repeat all tracks
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// A single Toast is reused, so quick repeated toggles replace its text instead of
			// queuing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Set the TextView that displays the total time of a playlist audio item.
	 *
	 * @param time the time to display
	 */
	private void setTotalTime(String time) {
		// The view is found lazily and cached; if the id is absent the call does nothing.
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Set the TextView that displays the elapsed time of a playlist audio item.
	 *
	 * @param time the time to display
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Set the TextView of the title area to display playlist audio item title and status.
	 *
	 * @param title the title to display
	 */
	private void setTitleText(String title) {
		// The status is recorded even when no title view exists, so a later lookup and the bundle
		// still get it.
		statusText = title;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stop flashing the time.
	 */
	private void stopTimeBlink() {
		// The text is made visible again, because the blink may have stopped it while hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means no station index read yet; onCreate fills it from AppInfo.
	 */
	int stationIndex = -1;
	private Playlist playlist;
	/**
	 * -1 in both fields means no sound-setting request is in flight.
	 */
	private int permissionGroup = -1;
	private int permissionItemId = -1;
	private PodcastPlayerType sourceType = PodcastPlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Active audio service.
	 */
	private AudioService audioService;
	/**
	 * audioBound is true between onServiceConnected and onServiceDisconnected or onStop;
	 * bindPending is true from bindService until onStop.
	 */
	private boolean audioBound = false;
	private boolean bindPending = false;

	/**
	 * Feature switches; each gates both the menu entry and its handler.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean textBlinkOn = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created with the activity, so posts from background callbacks run on the main thread.
	 */
	final private Handler handler = new Handler();

	final private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips the elapsed time between visible and invisible; it is started on
				// pause and stopped on prepare, play or stop.
				if (textBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				textBlinkOn = !textBlinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar periodically.
	 */
	final private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Exits without requeueing when the seek bar is gone or the service is missing, which
			// ends the loop after onStop.
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				// Requeues every 1000 ms only while the service is playing, so a pause or stop
				// ends the loop.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000); // Requeue itself
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The binder holds the service in a reference field; the service is taken from it
			// here.
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.reference.get();
			audioBound = true;
			updateControls();
			// Reconnecting to a list that is paused on this playlist restarts the blinking time.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist serviceList = audioService.getPlaylist();
				// A service with no tracks receives this playlist; a service with a matching list
				// is adopted instead, so both share one object and its state.
				if (serviceList == null || serviceList.size() == 0) {
					// Hand our playlist to the service when it has none
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPendingStart(false);
				} else if (playlist.matches(serviceList)) {
					// Same tracks, sync
					playlist = serviceList;
					// The adapter is moved to the service's list object so the rows show its
					// current index.
					audioService.startIndex = 0;
					audioService.setPendingStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);
				}
				// Pending auto-play and resume are handled here when the bind completes after
				// bindPlaylistAdapter ran.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				} else if (resumePending) {
					playTrack(0);
					resumePending = false;
				}
			}
			// The indicators are set from stored preferences once the service is available.
			applyShuffleIcon(getPlaylistMode());
			applyRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Cancelled and nulled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private boolean cacheBound;
	/**
	 * Each cache action calls this service directly when it is set and starts AudioCacheService
	 * with an intent otherwise.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Service connection for when the AudioCacheService is bound.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioCacheService = (AudioCacheService) binder.reference.get();
			cacheBound = true;
			// Selects the shared cache file and merges this activity's own cache file into it
			// through mergeAndDeleteCache.
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio563486_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheHelper is cleared when the cache service goes away.
			cacheHelper = null;
		}
	};

	private MediaCacheHelper cacheHelper;

	private boolean configChanging;

	private int initialRotation = -1;
	/**
	 * Consumed once by bindPlaylistAdapter or onServiceConnected, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private boolean resumePending;

	/**
	 * Receive messages from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Handle messages from AudioService. Only applies when the requested
		 * playlist is also the currently playing playlist.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist, so another
			// screen's playback leaves these controls alone.
			if (!isPlayingThisPlaylist()) return;
			if ("com.draviren.djkumatiemak.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.draviren.djkumatiemak.extra.STATE");
				intent.getIntExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);
				// The state extra is parsed by enum name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the service's title and the pause button and resets progress
					// to 0:00 before playback starts.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// updateControls also restarts the once-a-second progress loop for the new
					// track.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					// Stop clears the title, unless it already shows the no_track text, and resets
					// progress.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so each row shows its playing state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.draviren.djkumatiemak.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The extra is used as an absolute position, in the same units as the seek bar
					// maximum and the time formatter.
					final int pct = intent.getIntExtra("com.draviren.djkumatiemak.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pct);
					setCurrentTime(TimeFormatter.format(pct));
				}
			} else if ("com.draviren.djkumatiemak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent.getStringExtra("com.draviren.djkumatiemak.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; text that arrives while the service is
				// stopped is blanked unless the status already shows no_track.
				if (msg == null || msg.length() == 0) {
					msg = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						msg = "";
					}
				}
				setTitleText(msg); // Could be Preparing, Playing or Stopped
			} else if ("com.draviren.djkumatiemak.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("com.draviren.djkumatiemak.broadcast.ERROR".equals(action)) {
				// A service error replaces the title with its message; a null message leaves the
				// title as it is.
				String errorMessage = intent.getStringExtra("com.draviren.djkumatiemak.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receive messages from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Handle messages from AudioCacheService.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Receive messages from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Handle messages from SetRingtoneService.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.draviren.djkumatiemak.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receive messages from PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handle messages from PlaylistManager.
		 */
		@Override
		public void onReceive(final Context context, final Intent data) {
			String action = data.getAction();
			if ("com.draviren.djkumatiemak.Audio563486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service against the
				// old local list; it is also true when the service has no playlist.
				boolean playingThisList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The loaded list comes from the manager's static current playlist, not from the
				// broadcast extras.
				final Playlist newPlaylist = Audio563486_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The stored preference modes override whatever modes were saved with the
					// list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter is bound, so bindPlaylistAdapter's
					// auto-play sees the service's state.
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();
					applyShuffleIcon(getPlaylistMode());
					applyRepeatIcon(getRepeatMode());

					// Remember as the current designated playlist
					savePlaylist();

					// A service that was on the old list is moved to the new object.
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					// A list loaded while paused on this playlist restarts the blinking time.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.draviren.djkumatiemak.Audio563486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Request list expansion when we could not load the saved playlist
				expandPlaylist();
			} else if ("com.draviren.djkumatiemak.Audio563486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that nothing is saved here, since the expand
				// request already asked the manager to save, and the spinner is hidden.
				boolean playingThisList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Audio563486_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();
					applyShuffleIcon(getPlaylistMode());
					applyRepeatIcon(getRepeatMode());

					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.draviren.djkumatiemak.Audio563486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("com.draviren.djkumatiemak.Audio563486.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is parsed by enum name; only an expansion error needs the spinner
				// hidden.
				String statusName = data.getStringExtra("com.draviren.djkumatiemak.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Reconciles cache entries for each playlist item with the files on disk and with playback, in
	 * the background, and reports whether anything changed. The activity field must be set before
	 * execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		Audio563486 activity;

		@Override
		protected final Boolean doInBackground(final Object[] params) {
			// Stays false unless some cache entry is changed, so the rows are redrawn only when
			// needed.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Network state is read once per run: wifi decides whether files are checked on
				// disk, cellular whether queued items start downloading.
				final boolean wifi = NetworkUtils.isWifiConnected();
				final boolean mobile = NetworkUtils.isCellularConnected();
				if (activity.audioService != null) {
					final boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another list is playing, the empty item stands in, so no item here
					// counts as active.
					final AudioItem nowPlaying = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int playCount = activity.playlist.size();
					for (int pos = 0; pos < playCount; ++pos) {
						// Cancellation is checked before each item, so onStop can end the loop
						// early.
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.itemAt(pos);
						if (item != null) {
							final String src = item.uri;
							final boolean activeItem = item.matches(nowPlaying);
							if (activity.audioCacheService.isReady(src)) {
								CacheItem cached = activity.audioCacheService.getCacheItem(src);
								// A cached file is checked on disk only while on wifi; otherwise
								// fileExists stays false, so saved items lose their flag and
								// downloaded items go back to NONE.
								if (cached.kept) {
									boolean fileExists = false;
									if (wifi && activity.audioCacheService != null) {
										final String path = cached.path;
										if (path != null && path.length() > 0) {
											final File source = new File(activity.audioCacheService.getPath(path));
											fileExists = source.exists();
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setFlag(src, false);
										changed = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (wifi && activity.audioCacheService != null) {
										final String path = cached.path;
										if (path != null && path.length() > 0) {
											final File source = new File(activity.audioCacheService.getPath(path));
											fileExists = source.exists();
										}
									}
									if (fileExists) {
										activity.audioCacheService.setFlag(src, true);
									} else {
										activity.audioCacheService.setState(src, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cached.state;
								// Queued items start downloading only on a cellular connection,
								// and only when playable and not live.
								if (mobile && state == CacheItem.CacheState.QUEUED) {
									if (item.isPlayable() && !item.source.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Entries left in a playing or streaming state that are not
									// the current track are set to STOPPED.
									if (!playingThisList || !activeItem) {
										activity.audioCacheService.setState(src, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other state skips the item
							// without counting a change.
							if (playingThisList && activeItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(src, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(src, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(src, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a connected service only the on-disk checks run; no playback states
					// are touched.
					final int playCount = activity.playlist.size();
					for (int pos = 0; pos < playCount; ++pos) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.itemAt(pos);
						if (item != null) {
							final String src = item.uri;
							if (activity.audioCacheService.isReady(src)) {
								CacheItem cached = activity.audioCacheService.getCacheItem(src);
								if (cached.kept) {
									boolean fileExists = false;
									if (wifi && activity.audioCacheService != null) {
										final String path = cached.path;
										if (path != null && path.length() > 0) {
											final File source = new File(activity.audioCacheService.getPath(path));
											fileExists = source.exists();
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setFlag(src, false);
										changed = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (wifi && activity.audioCacheService != null) {
										final String path = cached.path;
										if (path != null && path.length() > 0) {
											final File source = new File(activity.audioCacheService.getPath(path));
											fileExists = source.exists();
										}
									}
									if (fileExists) {
										activity.audioCacheService.setFlag(src, true);
									} else {
										activity.audioCacheService.setState(src, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					final AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Rows are redrawn only when the run finished uncancelled and changed something.
			if (!isCancelled()) {
				if (changed && activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
