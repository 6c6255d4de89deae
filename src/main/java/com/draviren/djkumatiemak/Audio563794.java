/*
 * Shows a track list with a control bar and drives a bound AudioService through action intents,
 * while AudioServiceReceiver copies the service's state, position and now-playing text back into
 * the controls. The playlist is built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio563794_PlaylistManager, whose results reach PlaylistManagerReceiver
 * as local broadcasts. Shuffle and repeat modes are kept in private preferences and copied onto
 * both the activity's and the service's playlist. Context menus lead to ringtone setting behind a
 * settings-then-storage permission chain, and to a track-info dialog filled by background metadata
 * tasks. Binding and receivers live from onStart to onStop.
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

public class Audio563794 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {
	private static boolean enabled=true;
	/**
	 * A single checker shared by every instance of this activity; isParentReachable is its only
	 * user in this class.
	 */
	private static AndromoActivity.ParentChecker parentChecker=new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this,"material");}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio563794_activity_title);}
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio";}
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override
	protected boolean isToolbarEnabled() { return true;}
	@Override
	protected boolean isDetailActivity() { return false;}
	@Override
	protected boolean getHandleCustomWindowColor() { return false;}
	/**
	 * A swatchColor of -1 means no swatch: the controls keep their background and the stored
	 * swatchColor is left as is, yet applyTheme still runs, where a textColor of -1 makes it fall
	 * back to the toolbar theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor,int textColor) {
		// Color the background of the music controls with the toolbar swatch color
		if (swatchColor!=-1) {
			this.swatchColor=swatchColor;
			LinearLayout controls=(LinearLayout)findViewById(R.id.music_controls);
			if (controls!=null) controls.setBackgroundColor(this.swatchColor);
		}
		applyTheme(textColor);
	}
	/**
	 * The empty body means the superclass's handling of a user-leave hint does not run for this
	 * screen.
	 */
	@Override
	protected void onUserLeaveHint() {}
	/**
	 * Yields "audio_event" by lower-casing the type name before adding the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase()+"_event";
	}
	private LocalBroadcastManager broadcastManager;
	/**
	 * Setup runs in a fixed order: control bar and buttons, then the list, then saved state, then
	 * the playlist source, so that setTrackTitle finds the title view and refreshAdapter finds the
	 * recycler. The restored flags refreshNeeded, playlistExpandable and refreshPending are set
	 * before the playlist branch, which may overwrite them on a fresh launch, and
	 * onCreateOptionsMenu reads them later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager=LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio563794_activity_title);
		// With NO_ID as the inflated id, the inflated root keeps the id from its own layout
		// instead of taking the stub's; a null inflate result hides the stub.
		ViewStub controlsStub=(ViewStub)findViewById(R.id.music_controls);
		if (controlsStub!=null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View view=controlsStub.inflate();
			if (view==null) controlsStub.setVisibility(View.GONE);
		}
		// The play and pause buttons are cached in fields because setControlsPlaying toggles their
		// visibility on every state change; the other buttons only need a click listener, which
		// routes each tap to onClick.
		if (playButton==null)
		{
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if (playButton!=null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton==null)
		{
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton!=null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton=(ImageButton)findViewById(R.id.prev);
		if (prevButton!=null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton=(ImageButton)findViewById(R.id.next);
		if (nextButton!=null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton=(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton!=null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton=(ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton!=null)
		{
			repeatButton.setOnClickListener(this);
		}
		// The recycler is dereferenced without a null check here and later in the receivers and
		// playTrackAt, so the layout must contain it.
		recycler=(RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager=new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		// -1 marks the index as not yet read, so it is fetched once per instance and later used to
		// name the station in share text.
		if (listeningIndex==-1) listeningIndex=AppInfo.getListeningIndex(this);
		boolean showingTrackInfo=false;
		// A saved pendingItem means a metadata fetch was running at save time, so the local
		// showingTrackInfo becomes true even though the field keeps the saved flag; either one
		// being true makes the playlist load below use an age limit of 0.
		if (savedInstanceState!=null) {
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo=showingTrackInfo;
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			AudioItem pendingItem=savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem!=null) {
				showingTrackInfo=true;
			}
			this.pendingItem=pendingItem;
			this.trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0 when the dialog was not showing at save time, since
			// onSaveInstanceState writes this key only then.
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText=savedInstanceState.getString("StatusText");
			// Putting the title back also restores statusText, which refreshPlaybackUi and the
			// receivers compare against the no-track text.
			if (statusText!=null) setTrackTitle(statusText);
			refreshPending=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent=getIntent();
		// The auto-play track is read only from a fresh launch intent, so a rotation does not
		// start the track again; -1 means none.
		if (intent!=null && savedInstanceState==null) {
			autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification",false);
		}
		autoPlayPending=false;
		// When the manager service is already loading or expanding, no second request is sent and
		// its broadcast delivers the playlist. On a fresh launch the refresh action is still shown
		// exactly when the resource playlist is expandable, and a running expansion starts the
		// spinner, deferred through refreshPending when the menu does not exist yet.
		if (Audio563794_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState==null) {
				playlistExpandable=Playlist.isExpandable(this,R.array.Audio563794_track_types,R.array.Audio563794_track_files);
				refreshNeeded=playlistExpandable;
			}
			if (Audio563794_PlaylistManager.isExpanding(this)) showRefreshSpinning();
		} else {
			playlistExpandable=Playlist.isExpandable(this,R.array.Audio563794_track_types,R.array.Audio563794_track_files);
			if (playlistExpandable) {
				refreshNeeded=true;
				// The argument is the maximum age for the saved JSON: 0 while the track-info
				// dialog is showing or being fetched, otherwise 86400000 ms, which is 24 hours.
				loadPlaylist(this.showingTrackInfo||showingTrackInfo?0L:86400000L);
			} else {
				// A non-expandable playlist is built in memory from the four resource arrays with
				// the stored shuffle and repeat modes and this class's name as its id, and shown
				// at once.
				Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
				builder.playlistPath="Audio563794/playlist_1004127_823661_563794";
				Playlist.PlaylistBuilder tracksBuilder=builder.addTracks(this,R.array.Audio563794_track_files,R.array.Audio563794_track_titles,R.array.Audio563794_track_descriptions,R.array.Audio563794_track_types);
				tracksBuilder.expandMode=Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode=getShuffleMode();
				tracksBuilder.repeatMode=getRepeatMode();
				tracksBuilder.playlistId=getClass().getName();
				playlist=tracksBuilder.build();
				refreshAdapter();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.show(this,(LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display=wm.getDefaultDisplay();
		if (display!=null) rotation=display.getRotation();
		// -1 makes applyTheme read the toolbar theme; onToolbarSwatchReady applies it again with
		// the swatch text color once that is known.
		applyTheme(-1);
	}
	/**
	 * Both colors start from one fixed value, which stays only when applyTheme gets -1 and the
	 * toolbar theme attribute resolves to 0.
	 */
	private int normalColor=-536870913;
	private int accentColor=-536870913;
	/**
	 * normalColor comes from textColor, or from the toolbar theme when textColor is -1;
	 * accentColor is the theme blended with normalColor, or equal to normalColor when the theme
	 * attribute resolves to 0. Play, pause, prev, next and the time and title texts get
	 * normalColor; the shuffle and repeat indicators get accentColor, which the indicator updaters
	 * use as their off look and swap for normalColor when a mode is on.
	 */
	private void applyTheme(int textColor) {
		if (textColor==-1) {
			int theme=ThemeUtils.resolveAttr(this,R.attr.toolbar_theme);
			if (theme!=0) {
				normalColor=ThemeUtils.getThemeColor(ThemeUtils.getThemeResource(this,theme));
			}
		} else normalColor=textColor;
		accentColor=normalColor;
		int theme=ThemeUtils.resolveAttr(this,R.attr.toolbar_theme);
		if (theme!=0) {
			accentColor=ThemeUtils.blendWith(ThemeUtils.getThemeResource(this,theme),normalColor);
		}
		ImageView playButton=(ImageView)findViewById(R.id.play);
		if (playButton!=null) {
			playButton.setColorFilter(normalColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton=(ImageView)findViewById(R.id.pause);
		if (pauseButton!=null) {
			pauseButton.setColorFilter(normalColor,PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView=(TextView)findViewById(R.id.track_title);
		if (titleTextView!=null) {
			titleTextView.setTextColor(normalColor);
		}
		TextView timeTextView=(TextView)findViewById(R.id.time_current);
		if (timeTextView!=null) {
			timeTextView.setTextColor(normalColor);
		}
		ImageView prevButton=(ImageView)findViewById(R.id.prev);
		if (prevButton!=null) {
			prevButton.setColorFilter(normalColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton=(ImageView)findViewById(R.id.next);
		if (nextButton!=null) {
			nextButton.setColorFilter(normalColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton=(ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton!=null) {
			shuffleButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton=(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton!=null) {
			repeatButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView=(TextView)findViewById(R.id.time_total);
		if (totalTimeTextView!=null) {
			totalTimeTextView.setTextColor(normalColor);
		}
	}
	private int swatchColor;
	/**
	 * True while the track-info dialog is up; it survives rotation through the saved state and is
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Text for the track-info dialog sections, filled by setTrackInfo or clearTrackInfo;
	 * onPrepareDialog hides each section whose string is null or empty, and all six are saved and
	 * restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched: set when the track-info menu entry is picked, read by
	 * onPrepareDialog to start the task, and cleared by showTrackInfo, the progress dialog's
	 * cancel and onDestroy.
	 */
	AudioItem pendingItem;
	MetadataLoadTask metadataTask;
	/**
	 * A uri equal to lastBadHtml gets no stream-metadata fetch (see isNewMetadataUrl); volatile
	 * makes a write from any thread visible to the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * Marks that the instance is being retained across a configuration change; onPause sets the
	 * flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained=true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	private boolean configRetained;
	private Playlist playlist;
	private MediaCacheHelper cacheHelper;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is null whenever the menu has no refresh action; refreshPending remembers a
	 * spinner request made before the menu existed; refreshNeeded decides whether the refresh
	 * action is kept in the menu.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent, consumed by refreshAdapter or onServiceConnected,
	 * whichever finds the service first; -1 means none.
	 */
	private int autoPlayTrack=-1;
	/**
	 * The share action is pinned to the toolbar with its icon when enabled and removed otherwise.
	 * The refresh action is kept only when refreshNeeded is set, and a spinner asked for before
	 * the menu existed is started here, now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,menu);
		if (showShareAction) {
			MenuItem shareItem=menu.findItem(R.id.share);
			if (shareItem!=null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem!=null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);
		if (refreshNeeded) {
			refreshItem=menu.findItem(R.id.refresh);
			if (refreshPending) showRefreshSpinning();
		} else {
			refreshItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater,menu,false);
	}
	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries follow the stored
	 * preference. A SEQUENTIAL mode checks the off entry and any other mode checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode=menu.findItem(R.id.shuffle_mode);
		if (shuffleMode!=null) {
			SubMenu subMenu=shuffleMode.getSubMenu();
			if (subMenu!=null) {
				MenuItem shuffleMenuItem=getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL?subMenu.findItem(R.id.shuffle_mode_off):subMenu.findItem(R.id.shuffle_mode_on);
				if (shuffleMenuItem!=null) shuffleMenuItem.setChecked(true);
			}
		}
		MenuItem repeatMode=menu.findItem(R.id.repeat_mode);
		if (repeatMode!=null) {
			SubMenu subMenu=repeatMode.getSubMenu();
			if (subMenu!=null) {
				Playlist.RepeatMode mode=getRepeatMode();
				// The off id is preset, so a mode outside the three cases still checks the off
				// entry.
				int id=R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id=R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id=R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id=R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatMenuItem=subMenu.findItem(id);
				if (repeatMenuItem!=null) repeatMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled decides whether the superclass also sees the item; the shuffle entries leave it
	 * false, so they reach super.onOptionsItemSelected too after the mode is set.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=false;
		int id=item.getItemId();
		switch (id) {
			case R.id.stop:
				if (service!=null) {
					Intent intent=new Intent(service.getStopAction(),null,Audio563794.this,service.getClass());
					startService(intent);
				}
				handled=true;
				break;
			// The list position is saved before expanding, so refreshAdapter scrolls back to it
			// once the expanded playlist arrives.
			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled=true;
				break;
			// The share text prefers the service's current track: its title in the listening_to
			// string, skipped when it is the no-track text, followed by a space and the item's
			// uri. Without a service track it describes the activity playlist's current item, and
			// if the text is still empty it names the station at listeningIndex.
			case R.id.share: {
				String shareText="";
				if (service!=null && service.hasTrack()) {
					String title=service.getTrackTitle();
					if (title !=null && title.length()>0 &&!title.equals(getString(R.string.no_track))) shareText=getString(R.string.listening_to,title);

					AudioItem currentItem=service.getCurrentItem();
					if (currentItem!=null && currentItem.hasUri()) {
						if (shareText.length()>0) shareText+=" ";
						shareText+=currentItem.uri;
					}
				} else if (playlist!=null && playlist.currentIndex()!=-1) {
					AudioItem currentItem=playlist.currentItem();
					shareText=describeItem(currentItem);
				}
				if (shareText.length()==0) shareText=getString(R.string.listening_to,AppInfo.getStationName(this,listeningIndex));
				Intent sendIntent=new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT,shareText);
				startActivity(sendIntent);
				handled=true;
				break;
			}
			// Repeat changes need a playlist; without one handled stays false and the item goes on
			// to the superclass.
			case R.id.repeat_mode_off:
				if (playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.OFF,null);
					handled=true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					handled=true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					handled=true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				break;
			// This entry only shows a message; it does not move the list.
			case R.id.goto_current_track:
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				handled=true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position<0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Moves the activity playlist's cursor, then, only if the service object exists, hands it the
	 * playlist and sends a play action carrying the track index. titleView is cleared so the next
	 * setTrackTitle looks the view up again. When service is set but serviceBound is false, as
	 * after onServiceDisconnected, the same intent is used to bind again with bindPending marked;
	 * otherwise the controls refresh right away.
	 */
	private void playTrackAt(int position) {
		if (playlist!=null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter=(PlaylistAdapter)recycler.getAdapter();
		AudioItem item=adapter!=null?(AudioItem)adapter.getItem(position):null;
		if (item!=null) {
			if (service!=null) {
				service.setPlaylist(playlist);
				service.startIndex=0;
				service.setPendingStart(false);
				Intent intent=new Intent(service.getPlayAction(),null,Audio563794.this,service.getClass());
				intent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX",position);
				startService(intent);
				titleView=null;
				if (!serviceBound) {
					bindPending=true;
					bindService(intent,audioConnection,Context.BIND_AUTO_CREATE);
				} else refreshPlaybackUi();
			}
		}
	}
	/**
	 * The stored name wins, with OFF when nothing is stored. Enum.valueOf never returns null, so
	 * the playlist, service and OFF fallbacks are reached only when getPrefs returns null; an
	 * unknown stored name throws IllegalArgumentException instead.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode=null;
		SharedPreferences prefs=getPrefs();
		if (prefs!=null) {
			mode=Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,Playlist.RepeatMode.OFF.name()));
		}
		if (mode==null) {
			if (playlist!=null) mode=playlist.repeatMode;
			else if (service!=null) mode=service.getRepeatMode();
			else mode= Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	/**
	 * Applies the mode to the service and the activity playlist, redraws the indicator, then
	 * persists it with a synchronous commit so getRepeatMode reads it back at once; a non-empty
	 * message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,String message) {
		if (service!=null) service.setRepeatMode(mode);
		if (playlist!=null) playlist.repeatMode=mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs=getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString(REPEAT_MODE,mode.name());
				editor.commit();
			}
		}
		if (message!=null && message.length()>0) showToast(message);
	}
	/**
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode=null;
		SharedPreferences prefs=getPrefs();
		if (prefs!=null) {
			mode=Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode==null) {
			if (playlist!=null) mode=playlist.shuffleMode;
			else if (service!=null) mode=service.getShuffleMode();
			else mode= Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	/**
	 * The activity playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist gets
	 * the mode too, and is shuffled on its own only when there is no activity playlist or sameAs
	 * reports a different list, so one list is not shuffled twice. Choosing SEQUENTIAL only sets
	 * the mode; no order is restored here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,String message) {
		if (playlist!=null) {
			playlist.shuffleMode=mode;
			if (mode== Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist=service!=null?service.getPlaylist():null;
		if (servicePlaylist!=null) {
			servicePlaylist.shuffleMode=mode;
			if (mode== Playlist.ShuffleMode.SHUFFLE && (playlist!=null?!servicePlaylist.sameAs(playlist):true)) servicePlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs=getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString(PLAYLIST_MODE,mode.name());
				editor.commit();
			}
		}
		if (message!=null && message.length()>0) showToast(message);
	}
	/**
	 * Keys in the getPrefs file; PLAYLIST_MODE holds the shuffle mode's name.
	 */
	private static final String REPEAT_MODE="REPEAT_MODE";
	private static final String PLAYLIST_MODE="PLAYLIST_MODE";

	/**
	 * A named file kept apart from getPreferences, which savePreferences and refreshAdapter use
	 * for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.draviren.djkumatiemak.AudioActivity",MODE_PRIVATE);
	}

	/**
	 * Each entry's id is the track position and its group picks the action that
	 * onContextItemSelected runs. The header shows the track title and the track-info entry (group
	 * 6) is offered only when the item exists; the ringtone entry also needs hasTelephony. A
	 * missing playlist or invalid position leaves the menu empty.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu,int position) {
		if (playlist!=null && playlist.isValidIndex(position)) {
			AudioItem item=playlist.itemAt(position);
			if (item!=null) {
				menu.setHeaderTitle(item.title);
				menu.add(6,position,0,R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneItemEnabled && hasTelephony()) menu.add(1,position,0,R.string.audio_context_menu_ringtone);
			if (showNotificationItem) menu.add(2,position,0,R.string.audio_context_menu_notification_sound);
			if (showAlarmItem) menu.add(3,position,0,R.string.audio_context_menu_alarm_sound);
			if (showShareItem) menu.add(4,position,0,R.string.audio_context_menu_share);
		}
	}
	/**
	 * Group ids select the action and item ids carry the position, so an id of -1 goes straight to
	 * the superclass. Every listed group returns true even when its guard stops it from doing
	 * anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position=item.getItemId();
		if (position==-1) {
			return super.onContextItemSelected(item);
		}
		int groupId=item.getGroupId();
		switch (groupId) {
			// Ringtone, notification and alarm entries first need permission to change system
			// settings; with it they go on to the storage permission, without it the user is sent
			// to the settings screen and onActivityResult resumes the chain.
			case 1:
				if (ringtoneItemEnabled) {
					if (canWriteSettings()) {
						ensureWritePermission(SET_AUDIO_RINGTONE,position);
					} else requestSettingsPermission(SET_AUDIO_RINGTONE,position);
				}
				break;
			case 2:
				if (showNotificationItem) {
					if (canWriteSettings()) {
						ensureWritePermission(SET_AUDIO_NOTIFICATION,position);
					} else requestSettingsPermission(SET_AUDIO_NOTIFICATION,position);
				}
				break;
			case 3:
				if (showAlarmItem) {
					if (canWriteSettings()) {
						ensureWritePermission(SET_AUDIO_ALARM,position);
					} else requestSettingsPermission(SET_AUDIO_ALARM,position);
				}
				break;
			case 4:
				if (showShareItem) {
					Intent sendIntent=null;
					if (playlist!=null) {
						AudioItem audioItem=playlist.itemAt(position);
						if (audioItem!=null) {
							String shareText=describeItem(audioItem);
							if (shareText.length()==0) shareText=getString(R.string.listening_to,AppInfo.getStationName(this,listeningIndex));
							sendIntent=new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT,shareText);
						} else {
							Toast.makeText(Audio563794.this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio563794.this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
					if (sendIntent!=null) startActivity(sendIntent);
				}
				break;
			// Stores the item and opens the progress dialog; onPrepareDialog then sees pendingItem
			// and starts the matching metadata task.
			case 6:
				if (playlist!=null) {
					AudioItem audioItem=playlist.itemAt(position);
					if (audioItem!=null) {
						audioItem.source.isLive();
						pendingItem=audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}

				}
				break;
			// Downloads a non-live track and has it played afterwards: the play intent, with
			// playlist id, manager prefix, title and a pending reload of the playlist JSON, is
			// wrapped in a PendingIntent handed to the cache. Fresh request codes from IdGenerator
			// keep PendingIntents whose intents differ only in extras from replacing each other.
			// The bound cache service is used directly, else a DOWNLOAD intent starts it.
			case 11:
				if (playlist!=null) {
					AudioItem audioItem=playlist.itemAt(position);
					if (audioItem!=null && audioItem.isPlayable() && !audioItem.source.isLive()) {
						int requestCode=IdGenerator.next();
						Playlist currentPlaylist=playlist;
						String title=audioItem.title;
						Intent serviceIntent=new Intent("com.draviren.djkumatiemak.audio.action.PLAY",null,Audio563794.this,AudioService.class);
						serviceIntent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX",position);
						serviceIntent.putExtra(PODCAST_PLAYER_TYPE,0);
						if (currentPlaylist!=null) serviceIntent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_ID",currentPlaylist.id);
						serviceIntent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_MANAGER_PREFIX", Audio563794_PlaylistManager.getActionPrefix());
						if (title!=null && !title.isEmpty()) serviceIntent.putExtra("com.draviren.djkumatiemak.extra.TITLE",title);
						Intent linkIntent=Audio563794_PlaylistManager.createLoadIntent(Audio563794.this,"Audio563794_playlist.json");
						serviceIntent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(Audio563794.this,IdGenerator.next(),linkIntent,0));
						PendingIntent pendingIntent=PendingIntent.getService(Audio563794.this,requestCode,serviceIntent,0);
						if (pendingIntent!=null) {
							if (cacheService!=null) {
								cacheService.enqueueDownload(audioItem.uri,false,true,pendingIntent);
							} else {
								Intent downloadIntent=new Intent("com.draviren.djkumatiemak.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
								downloadIntent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI",audioItem.uri);
								downloadIntent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY",true);
								downloadIntent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY_INTENT",pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Same download without auto-play; live streams and unplayable items are skipped.
			case 12:
				if (playlist!=null) {
					AudioItem audioItem=playlist.itemAt(position);
					if (audioItem!=null && audioItem.isPlayable() && !audioItem.source.isLive()) {
						if (cacheService!=null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent intent=new Intent("com.draviren.djkumatiemak.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI",audioItem.uri);
							intent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY",false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist!=null && cacheService!=null) {
					AudioItem currentItem=playlist.itemAt(position);
					if (currentItem!=null) {
						cacheService.cancelDownload(currentItem.uri);
					}
				}
				break;
			case 14:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause, stop and restart act on the service only when it plays this playlist and the
			// position is playable; startIndex is zeroed and any pending start cleared first.
			case 16:
				if (service!=null && playlist!=null) {
					Playlist servicePlaylist=service.getPlaylist();
					boolean isCurrent=playlist.matches(servicePlaylist);
					if (isCurrent && playlist.isPlayable(position)) {
						service.startIndex=0;
						service.setPendingStart(false);
						Intent pauseIntent=new Intent(service.getPauseAction(),null,this,service.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (service!=null && playlist!=null) {
					Playlist servicePlaylist=service.getPlaylist();
					boolean isCurrent=playlist.matches(servicePlaylist);
					if (isCurrent && playlist.isPlayable(position)) {
						service.startIndex=0;
						service.setPendingStart(false);
						Intent stopIntent=new Intent(service.getStopAction(),null,this,service.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Seeks to 0 and zeroes the cached size for the track's uri; for a track outside the
			// service's playlist only the size is zeroed, and only with a bound cache. Either
			// change redraws the list.
			case 18:
				if (service!=null && playlist!=null) {
					Playlist servicePlaylist=service.getPlaylist();
					boolean isCurrent=playlist.matches(servicePlaylist);
					boolean changed=false;
					if (isCurrent && playlist.isPlayable(position)) {
						service.startIndex=0;
						service.setPendingStart(false);
						service.seekTo(0);
						if (cacheService!=null) {
							cacheService.setSize(playlist.uriAt(position),0);
						}
						changed=true;
					} else if (cacheService!=null) {
						cacheService.setSize(playlist.uriAt(position),0);
						changed=true;
					}
					if (changed) {
						RecyclerView.Adapter adapter=recycler.getAdapter();
						if (adapter!=null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached copy through the bound cache service, or through a DELETE intent
			// when it is not bound.
			case 19:
				if (playlist!=null) {
					AudioItem audioItem=playlist.itemAt(position);
					if (audioItem!=null) {
						if (cacheService!=null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent deleteIntent=new Intent("com.draviren.djkumatiemak.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
							deleteIntent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI",audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	/**
	 * The request code and position are stored first because the dialog callback and
	 * onRequestPermissionsResult read them later. Without storage permission the user sees a
	 * rationale dialog when the platform asks for one, otherwise the system prompt directly; with
	 * it the stored code picks the ringtone type and both fields go back to -1.
	 */
	private void ensureWritePermission(int requestCode,int position) {
		permissionRequestCode=requestCode;
		permissionArgument=position;
		if (ContextCompat.checkSelfPermission(Audio563794.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						// One listener serves both buttons: only OK requests the permission;
						// Cancel, or any other button, clears the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio563794.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode=-1;
								permissionArgument=-1;
								break;
						}
					}
				},new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode=-1;
						permissionArgument=-1;
					}
				});
			} else ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
		} else {
			switch (requestCode) {
				case SET_AUDIO_RINGTONE:
					ensureStoragePermission(position,RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_AUDIO_NOTIFICATION:
					ensureStoragePermission(position,RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_AUDIO_ALARM:
					ensureStoragePermission(position,RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode=-1;
			permissionArgument=-1;
		}
	}
	/**
	 * Sends the user to the write-settings screen for this package with request code 50;
	 * onActivityResult asks canWriteSettings again and, if the stored code and position are still
	 * set, continues with ensureWritePermission.
	 */
	private void requestSettingsPermission(int requestCode,int position) {
		permissionRequestCode=requestCode;
		permissionArgument=position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:"+"com.draviren.djkumatiemak"));
						startActivityForResult(intent,50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode=-1;
						permissionArgument=-1;
						break;
				}
			}
		},new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode=-1;
				permissionArgument=-1;
			}
		});
	}
	/**
	 * Before API 23 (M) there is no runtime check for this, so it returns true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
	}
	/**
	 * Only the first grant result is checked, and the position comes from permissionArgument
	 * stored before the request. The pending fields are reset after every result, including codes
	 * handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		switch (requestCode) {
			case SET_AUDIO_RINGTONE:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					ensureStoragePermission(permissionArgument,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_AUDIO_NOTIFICATION:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					ensureStoragePermission(permissionArgument,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_AUDIO_ALARM:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					ensureStoragePermission(permissionArgument,RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}
		permissionRequestCode=-1;
		permissionArgument=-1;
	}
	/**
	 * Both buttons share the listener, which tells them apart by its which argument; dismissing
	 * with back goes to cancelListener.
	 */
	private void showConfirmDialog(String message,DialogInterface.OnClickListener listener,DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,listener).setNegativeButton(android.R.string.cancel,listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * May be called from a metadata task's callback, so the dialog work is posted to the
	 * activity's handler; the task and pending item are cleared at once, leaving the progress
	 * dialog's cancel handler nothing to cancel. The posted step swaps the progress dialog for the
	 * info dialog, resets its scroll to the top and sets showingTrackInfo so onPrepareDialog fills
	 * it.
	 */
	void showTrackInfo(final AudioItem audioItem,final TrackResult result) {
		metadataTask=null;
		pendingItem=null;
		if (handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(audioItem,result);
					trackInfoScrollY=0;
					showingTrackInfo=true;
					showDialog(DIALOG_TRACK_INFO);
					isNewMetadataUrl(audioItem.uri);
				}
			});
		}
	}
	/** Empties the track-info fields. */
	static void clearTrackInfo(Audio563794 activity) {
		// Empty strings rather than null, so the saved state holds values and onPrepareDialog
		// hides every optional section.
		activity.trackInfoTitle="";
		activity.trackInfoArtist="";
		activity.trackInfoAlbum="";
		activity.trackInfoYear="";
		activity.trackInfoShoutcast="";
		activity.trackInfoDescription="";
	}
	/** Shows the track-info fields in the dialog's views, once the dialog has them. */
	static void updateTrackInfoViews(Audio563794 activity) {
		showTrackInfoTexts(activity.trackInfoView,activity.trackInfoTitle,activity.trackInfoArtist,activity.trackInfoAlbum,activity.trackInfoYear,activity.trackInfoShoutcast,activity.trackInfoDescription);
	}
	static void stopRefreshSpinner(Audio563794 activity) {
		// Static entry point to stopRefreshSpinning for callers that hold only the activity.
		activity.stopRefreshSpinning();
	}
	/**
	 * A result counts when it is non-null and not the very object TrackResult.empty() returns.
	 * Then the title becomes the item title, a blank line and the song title (when non-empty), and
	 * trackInfoShoutcast gets five lines: online or offline (status 0 is offline), current and
	 * unique listeners, peak, maximum and bitrate. Otherwise only the item title is used and that
	 * block is emptied so its section hides.
	 */
	private void setTrackInfo(AudioItem audioItem,TrackResult result) {
		if (result!=null && result!=TrackResult.empty()) {
			String lineSeparator=System.getProperty("line.separator");
			if (result.getSongTitle().length()>0) {
				trackInfoTitle=audioItem.title+lineSeparator+lineSeparator+result.getSongTitle();
			} else {
				trackInfoTitle=audioItem.title;
			}
			trackInfoShoutcast=new StringBuilder()
					.append(getString(result.status!=0?R.string.metadata_status_online:R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,Integer.valueOf(result.currentListeners),Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,Integer.valueOf(result.bitrate)))
					.toString();
		} else {
			trackInfoTitle=audioItem.title;
			trackInfoShoutcast="";
		}
		trackInfoArtist="";
		trackInfoAlbum="";
		trackInfoYear="";
		trackInfoDescription=audioItem.description;
	}
	/**
	 * Checks run in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and not a ringtone on a device without telephony; each failure shows a toast and
	 * stops. The work itself goes to SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void ensureStoragePermission(int position,int type) {
		String state=Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist!=null) {
				AudioItem audioItem=playlist.isValidIndex(position) ?playlist.itemAt(position):null;
				if (audioItem!=null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(type)),Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type==RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent=new Intent(this,SetRingtoneService.class);
					intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.AUDIO_ITEM",audioItem);
					intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
					intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_TYPE",type);
					startService(intent);
				} else {
					Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(type)),Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * A missing TelephonyManager counts as telephony present; only a phone type of NONE gives
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager==null || telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Accepts only the three RingtoneManager types offered in the context menu; any other value
	 * throws.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, then a space and the uri when
	 * the item has one. Example: title T, artist Ar, no album, year Y gives "T (Ar, Y)". With an
	 * empty title the text is just the uri, and a non-empty result is wrapped in the listening_to
	 * string.
	 */
	private String describeItem(AudioItem audioItem) {
		String shareText="";
		if (audioItem!=null) {
			String title=audioItem.title;
			if (title!= null && title.length()>0) {
				String artist=audioItem.artist;
				String album=audioItem.album;
				String year=audioItem.year;
				boolean hasArtist=artist!=null&&artist.length()>0;
				boolean hasAlbum=album!=null && album.length()>0;
				boolean hasYear=year!=null && year.length()>0;
				if ((hasArtist || hasAlbum || hasYear)) {
					title+=" (";
					if (hasArtist) {
						title+=artist;
						if (hasAlbum) {
							title+=", "+album;
							if (hasYear) {
								title+=", "+year;
							}
						} else if (hasYear) {
							title+=", "+year;
						}
					} else if (hasAlbum) {
						title+=album;
						if (hasYear) title+=", "+year;
					} else if (hasYear) {
						title+=year;
					}
					title+=")";
				}
				if (audioItem.hasUri()) {
					if (title.length()>0) title+=" ";
					title+=audioItem.uri;
				}
				shareText=title;
			} else {
				String uri=audioItem.uri;
				if (uri!=null&&uri.length()>0) {
					title=audioItem.uri;
					shareText=title;
				}
			}
		}
		// An empty item gives an empty text, so callers' empty-text fallbacks fire.
		return shareText.length()>0 ? getString(R.string.listening_to,shareText) : shareText;
	}
	/**
	 * Request codes for ensureWritePermission and onRequestPermissionsResult; context-menu groups
	 * 1 to 3 map onto them, and other codes go to the superclass.
	 */
	private static final int SET_AUDIO_RINGTONE=1;
	private static final int SET_AUDIO_NOTIFICATION=2;
	private static final int SET_AUDIO_ALARM=3;
	/**
	 * The pending settings request: both are -1 when nothing is waiting, and each end of the
	 * permission chain resets them.
	 */
	private int permissionRequestCode=-1;
	private int permissionArgument=-1;
	/**
	 * Receives the ringtone service's success and error broadcasts; neither branch takes any
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action=intent.getAction();
			if ("com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.draviren.djkumatiemak.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Broadcasts are dropped unless the service is playing this activity's playlist, so another
	 * screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action=intent.getAction();
			if (!isPlayingPlaylist()) return;
			if ("com.draviren.djkumatiemak.broadcast.STATE_CHANGED".equals(action)) {
				String stateName=intent.getStringExtra("com.draviren.djkumatiemak.extra.STATE");
				intent.getIntExtra(PODCAST_PLAYER_TYPE,0);
				AudioService.PlaybackState state=AudioService.PlaybackState.valueOf(stateName);
				// Preparing clears time and seek position and shows pause; Playing does a full
				// refreshPlaybackUi; Paused shows play and blinks the time; Stopped resets the
				// seek bar and clears the title unless it already shows the no-track text.
				switch (state) {
					case Preparing:
						if (service!=null) setTrackTitle(service.getTrackTitle());
						setControlsPlaying(true);
						resetTimeDisplay();
						if (seekBar!=null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						isPlaybackRefreshEnabled();
						refreshPlaybackUi();
						setControlsPlaying(true);
						resetTimeDisplay();
						break;
					case Paused:
						setControlsPlaying(false);
						startBlinking();
						break;
					case Stopped:
						resetSeekBar();
						setControlsPlaying(false);
						resetTimeDisplay();
						if (statusText!=null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
				}
				RecyclerView.Adapter adapter=recycler.getAdapter();
				if (adapter!=null) adapter.notifyDataSetChanged();
			} else if ("com.draviren.djkumatiemak.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar!=null) {
					// The position is in milliseconds, the unit formatTime takes and the seek
					// bar's max uses when set from getDuration.
					int position=intent.getIntExtra("com.draviren.djkumatiemak.extra.SEEK_POSITION",0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				} else isSeekBarCheckEnabled();
			} else if ("com.draviren.djkumatiemak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingUpdateEnabled();
				String text=intent.getStringExtra("com.draviren.djkumatiemak.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track text; while the service is stopped and some
				// other title is showing, the text is blanked instead.
				if (text==null || text.length()==0) {
					text=getString(R.string.no_track);
				} else if (service!=null && service.getPlaybackState()== AudioService.PlaybackState.Stopped && statusText!=null && !statusText.equals(getString(R.string.no_track))) {
					text="";
				}
				setTrackTitle(text);
			} else if ("com.draviren.djkumatiemak.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.draviren.djkumatiemak.broadcast.ERROR".equals(action)) {
				String errorMessage=intent.getStringExtra("com.draviren.djkumatiemak.extra.ERROR_MESSAGE");
				if (errorMessage!=null) setTrackTitle(errorMessage);
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			isCacheCheckEnabled();
		}
	}
	private AudioServiceReceiver serviceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * When bound, the cache service is pointed at the shared cache file and this screen's own file
	 * is merged into it. On disconnect only cacheBound and cacheHelper are cleared; the
	 * cacheService reference is kept.
	 */
	private ServiceConnection cacheConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,IBinder binder) {
			cacheService=(AudioCacheService)((ServiceBinder)binder).reference.get();
			cacheBound=true;
			cacheService.setCurrent("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio563794_cache.dat");
			isCacheCheckEnabled();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound=false;
			cacheHelper=null;
			isCacheCheckEnabled();
		}
	};
	/**
	 * Binds to AudioService with a START intent unless bound or a bind is pending;
	 * BIND_AUTO_CREATE creates the service if needed, and bindPending stops a second bind before
	 * onServiceConnected. Each receiver is registered with the local broadcast manager only if it
	 * is not already, matching the unregistering in onStop. The closing refreshPlaybackUi shows
	 * the idle state until the connection arrives and refreshes again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType=PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending=true;
			Intent intent=new Intent("com.draviren.djkumatiemak.audio.action.START",null,Audio563794.this,AudioService.class);
			intent.putExtra(PODCAST_PLAYER_TYPE,0);
			bindService(intent,audioConnection,Context.BIND_AUTO_CREATE);
		}
		if (serviceReceiver==null) {
			IntentFilter filter=new IntentFilter("com.draviren.djkumatiemak.broadcast.STATE_CHANGED");
			filter.addAction("com.draviren.djkumatiemak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.draviren.djkumatiemak.broadcast.POSITION_CHANGED");
			filter.addAction("com.draviren.djkumatiemak.broadcast.TRACK_CHANGED");
			filter.addAction("com.draviren.djkumatiemak.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver=new AudioServiceReceiver();
			if (serviceReceiver!=null) {
				broadcastManager.registerReceiver(serviceReceiver,filter);
			}
		}
		if (ringtoneReceiver==null) {
			IntentFilter filter=new IntentFilter("com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.draviren.djkumatiemak.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver=new SetRingtoneReceiver();
			if (ringtoneReceiver!=null) {
				broadcastManager.registerReceiver(ringtoneReceiver,filter);
			}
		}
		if (playlistReceiver==null) {
			IntentFilter filter=new IntentFilter("com.draviren.djkumatiemak.Audio563794.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.draviren.djkumatiemak.Audio563794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.draviren.djkumatiemak.Audio563794.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.draviren.djkumatiemak.Audio563794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.draviren.djkumatiemak.Audio563794.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver=new PlaylistManagerReceiver();
			if (playlistReceiver!=null) {
				broadcastManager.registerReceiver(playlistReceiver,filter);
			}
		}
		refreshPlaybackUi();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status=Audio563794_PlaylistManager.getStatus(this);
			if (status==PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status==PlaylistStatus.SAVED) loadPlaylist(86400000L);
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
	 * Saves the list position and playlist state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		configRetained=false;
	}
	/**
	 * Stores the first fully visible row (0 when none is), which refreshAdapter scrolls back to,
	 * plus the playlist's playback state name and current index. Nothing is saved until the layout
	 * manager exists.
	 */
	private void savePreferences() {
		if (layoutManager!=null) {
			int firstVisibleItemPosition=layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition==RecyclerView.NO_POSITION) firstVisibleItemPosition=0;
			SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
			if (prefs!=null) {
				SharedPreferences.Editor edit=prefs.edit();
				if (edit!=null) {
					edit.putInt("listIndex",firstVisibleItemPosition);
					if (playlist!=null) {
						edit.putString("playerState",playlist.playbackState.name());
						edit.putInt("currentTrack",playlist.currentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.show(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. Unbinding
	 * also covers a bind still pending, and both flags go back to false so onStart binds again.
	 * Receivers are unregistered and nulled to match onStart's checks; titleView and seekBar are
	 * dropped so the next refresh looks them up afresh, and the spinner state is cleared.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio563794_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheCheckTask!=null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask=null;
		}
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound=false;
			bindPending=false;
		}
		if (serviceReceiver!=null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver=null;
		}
		if (ringtoneReceiver!=null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver=null;
		}
		if (playlistReceiver!=null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver=null;
		}
		titleView=null;
		seekBar=null;
		stopRefreshSpinning();
	}
	/**
	 * Cancels any running metadata task and drops the pending item and the service reference
	 * before the superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask!=null) {
			metadataTask.cancel(true);
			metadataTask=null;
		}
		pendingItem=null;
		service=null;
		super.onDestroy();
	}
	/**
	 * Keys here must match those read in onCreate. The dialog's scroll offset is read from its
	 * view only while it is showing, so otherwise TrackInfoScrollY is absent and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem!=null) savedInstanceState.putParcelable("GettingTrackInfo",pendingItem);
		savedInstanceState.putString("LastBad7Html",lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView!=null) {
				View scrollView=trackInfoView.findViewById(R.id.scrollview);
				if (scrollView!=null) {
					trackInfoScrollY=scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction",refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		savedInstanceState.putString("StatusText",statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Gives the manager a playlist built with path, modes and id but no addTracks call as its
	 * current playlist, then sends EXPAND with the ids of the four resource arrays and the JSON
	 * file name; SAVE_AFTER_EXPANDING asks for the save as part of the same request.
	 * PlaylistManagerReceiver stops the spinner started here on PLAYLIST_EXPANDED or an expansion
	 * error.
	 */
	private void expandPlaylist() {
		Intent intent=new Intent("com.draviren.djkumatiemak.Audio563794.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio563794_PlaylistManager.class);
		Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
		builder.playlistPath="Audio563794/playlist_1004127_823661_563794";
		builder.expandMode=Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode=getShuffleMode();
		builder.repeatMode=getRepeatMode();
		builder.playlistId=getClass().getName();
		Audio563794_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILES_RES_ID",R.array.Audio563794_track_files);
		intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio563794_track_titles);
		intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio563794_track_descriptions);
		intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio563794_track_types);
		intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME","Audio563794_playlist.json");
		intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);
		showRefreshSpinning();
	}
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePreferences. Auto-play runs only once the service exists: a track from the
	 * launch intent takes priority over autoPlayPending, which plays track 0, and both are
	 * consumed whether or not playback started. With no service they are left for
	 * onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recycler==null) return;
		if (recycler.getAdapter()==null) {
			recycler.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio563794));
		} else {
			PlaylistAdapter adapter=(PlaylistAdapter)recycler.getAdapter();
			if (adapter!=null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
		if (prefs!=null) {
			int listIndex=prefs.getInt("listIndex",0);
			if (layoutManager!=null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist!=null) {
			if (service!=null) {
				if (autoPlayTrack>=0) {
					Playlist servicePlaylist=service.getPlaylist();
					boolean isSame=playlist.matches(servicePlaylist);
					// Precedence is stopped OR (paused AND a different playlist), so a stopped
					// service always gets the auto-play track.
					if (service.isStopped() || service.isPaused() && !isSame) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack=-1;
					autoPlayPending=false;
				} else if (autoPlayPending) {
					Playlist servicePlaylist=service.getPlaylist();
					boolean isSame=playlist.matches(servicePlaylist);
					if (service.isStopped() || service.isPaused() && !isSame) {
						playTrackAt(0);
					}
					autoPlayPending=false;
				}
			}
		}
	}
	/**
	 * The maximum age goes with the LOAD action; PlaylistManagerReceiver handles PLAYLIST_LOADED,
	 * and on PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent=new Intent("com.draviren.djkumatiemak.Audio563794.PlaylistManager.action.LOAD",null,this,Audio563794_PlaylistManager.class);
		intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME","Audio563794_playlist.json");
		intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMilliSecs);
		startService(intent);
	}
	/**
	 * The manager receives the playlist through its static setter before the SAVE action starts.
	 */
	private void savePlaylist() {
		Intent intent=new Intent("com.draviren.djkumatiemak.Audio563794.PlaylistManager.action.SAVE",null,this,Audio563794_PlaylistManager.class);
		intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME","Audio563794_playlist.json");
		Audio563794_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	private String statusText;
	/**
	 * True only when the service is connected and its playlist matches this activity's; most
	 * control and receiver paths check this first.
	 */
	private boolean isPlayingPlaylist() {
		return service!=null && playlist!=null && playlist.matches(service.getPlaylist());
	}
	/**
	 * Before the menu exists there is no refreshItem, so the request is parked in refreshPending
	 * and onCreateOptionsMenu starts the spinner.
	 */
	private void showRefreshSpinning() {
		if (refreshItem!=null) {
			MenuItemCompat.setActionView(refreshItem,new ProgressBar(this));
			refreshPending=false;
		} else refreshPending=true;
	}
	private void stopRefreshSpinning() {
		if (refreshItem!=null) MenuItemCompat.setActionView(refreshItem,null);
		refreshPending=false;
	}
	/**
	 * Request 50 is the write-settings screen opened by requestSettingsPermission; the result code
	 * is not read, canWriteSettings is asked again instead.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (permissionRequestCode!=-1 && permissionArgument!=-1) ensureWritePermission(permissionRequestCode,permissionArgument);
				} else {
					permissionRequestCode=-1;
					permissionArgument=-1;
				}
				break;
		}
		super.onActivityResult(requestCode,resultCode,data);
	}
	protected static final int DIALOG_TRACK_INFO=2;
	protected static final int DIALOG_GETTING_TRACK_INFO=3;
	/**
	 * The track-info dialog's content view, kept for onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * OK and cancel on the info dialog both clear showingTrackInfo. Cancelling the progress dialog
	 * cancels the metadata task and removes the dialog only when a task is running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater=LayoutInflater.from(this);
				trackInfoView=inflater.inflate(R.layout.audio_track_info,null);
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						showingTrackInfo=false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo=false;
					}
				});
				dialog=builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog=new ProgressDialog(this);
				dialog=progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask!=null) {
							metadataTask.cancel(true);
							metadataTask=null;
							pendingItem=null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog=super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	/**
	 * Runs each time a managed dialog is shown, including after re-creation on rotation. The info
	 * dialog sets its title, or a no-title text, and shows each section with its heading and rule
	 * only when the section's text is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id,Dialog dialog) {
		super.onPrepareDialog(id,dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					if (trackInfoView!=null) {
						TextView textView=(TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView!=null) {
							if (trackInfoTitle!=null && trackInfoTitle.length()>0) textView.setText(trackInfoTitle);
							else textView.setText(getString(R.string.track_has_no_title));
						}
						View artistHeading=trackInfoView.findViewById(R.id.artist_heading);
						View artistLine=trackInfoView.findViewById(R.id.artist_line);
						TextView artistText=(TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
							if (artistHeading!=null) artistHeading.setVisibility(View.VISIBLE);
							if (artistLine!=null) artistLine.setVisibility(View.VISIBLE);
							if (artistText!=null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading!=null) artistHeading.setVisibility(View.GONE);
							if (artistLine!=null) artistLine.setVisibility(View.GONE);
							if (artistText!=null) artistText.setVisibility(View.GONE);
						}
						View albumHeading=trackInfoView.findViewById(R.id.album_heading);
						View albumLine=trackInfoView.findViewById(R.id.album_line);
						TextView albumText=(TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
							if (albumHeading!=null) albumHeading.setVisibility(View.VISIBLE);
							if (albumLine!=null) albumLine.setVisibility(View.VISIBLE);
							if (albumText!=null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading!=null) albumHeading.setVisibility(View.GONE);
							if (albumLine!=null) albumLine.setVisibility(View.GONE);
							if (albumText!=null) albumText.setVisibility(View.GONE);
						}
						View yearHeading=trackInfoView.findViewById(R.id.year_heading);
						View yearLine=trackInfoView.findViewById(R.id.year_line);
						TextView yearText=(TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear!=null && trackInfoYear.length()>0) {
							if (yearHeading!=null) yearHeading.setVisibility(View.VISIBLE);
							if (yearLine!=null) yearLine.setVisibility(View.VISIBLE);
							if (yearText!=null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading!=null) yearHeading.setVisibility(View.GONE);
							if (yearLine!=null) yearLine.setVisibility(View.GONE);
							if (yearText!=null) yearText.setVisibility(View.GONE);
						}
						View shoutHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutLine=trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutText=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
							if (shoutHeading!=null) shoutHeading.setVisibility(View.VISIBLE);
							if (shoutLine!=null) shoutLine.setVisibility(View.VISIBLE);
							if (shoutText!=null) {
								shoutText.setText(trackInfoShoutcast);
								shoutText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutHeading!=null) shoutHeading.setVisibility(View.GONE);
							if (shoutLine!=null) shoutLine.setVisibility(View.GONE);
							if (shoutText!=null) shoutText.setVisibility(View.GONE);
						}
						View descHeading=trackInfoView.findViewById(R.id.description_heading);
						View descLine=trackInfoView.findViewById(R.id.description_line);
						TextView descText=(TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
							if (descHeading!=null) descHeading.setVisibility(View.VISIBLE);
							if (descLine!=null) descLine.setVisibility(View.VISIBLE);
							if (descText!=null) {
								descText.setText(trackInfoDescription);
								descText.setVisibility(View.VISIBLE);
								// The scroll offset is applied in a posted runnable so it takes
								// effect after the new text is laid out; it is restored only when
								// a description exists.
								final ScrollView scroll=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scroll!=null) {
									scroll.post(new Runnable() {
										@Override
										public void run() {
											scroll.scrollTo(0,trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descHeading!=null) descHeading.setVisibility(View.GONE);
							if (descLine!=null) descLine.setVisibility(View.GONE);
							if (descText!=null) descText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// pendingItem picks the task: a live stream gets a stream metadata task unless its uri
			// equals lastBadHtml, in which case the info opens at once with an empty result; asset
			// tracks get an asset task on a file descriptor; other items get a media-file task
			// with their uri.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem downloadItem=pendingItem;
				if (downloadItem!=null) {
					if (downloadItem.source.isLive()) {
						if (isNewMetadataUrl(downloadItem.uri)) {
							pendingItem=downloadItem;
							MetadataLoadTask.Listener listener=new MetadataLoadTask.Listener() {
								@Override
								public void onMetadataLoaded(TrackResult result) {
									showTrackInfo(downloadItem,result);
								}
							};
							ShoutcastMetadataTask task=new ShoutcastMetadataTask(listener);
							metadataTask=task;
							task.execute(downloadItem.uri);
						} else {
							showTrackInfo(downloadItem,TrackResult.empty());
						}
					} else {
						pendingItem=downloadItem;
						TrackInfoCallback callback=new TrackInfoReadyHandler(this,downloadItem);
						if (downloadItem.isAsset()) {
							AssetMetadataTask task=new AssetMetadataTask(callback);
							metadataTask=task;
							try {
								String lookupUri=downloadItem.uri;
								// Asset tracks are opened relative to the playlist folder when one
								// is set. A dialog restored after rotation may come before the
								// playlist, which the manager still holds.
								Playlist source=playlist!=null ? playlist : Audio563794_PlaylistManager.getCurrentPlaylist();
								String folder=source!=null ? source.folder : null;
								// Example: folder F and uri x open F/x; a null or empty folder
								// leaves the uri unchanged.
								if (folder!=null && !"".equals(folder)) {
									lookupUri=folder+"/"+lookupUri;
								}
								AssetFileDescriptor afd=getAssets().openFd(lookupUri);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask=null;
								pendingItem=null;
								if (handler!=null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(downloadItem,TrackResult.empty());
										}
									});
								}
							}
						} else {
							MediaFileMetadataTask task=new MediaFileMetadataTask(callback);
							metadataTask=task;
							task.execute(downloadItem.uri);
						}
					}
				} else {
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed on the next handler turn.
					if (handler!=null) handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
		}
	}
	private Toast toast=null;
	/**
	 * One Toast object is reused with its text replaced on each call, so repeated mode toggles
	 * update a single message; empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message!=null && message.length()>0) {
			if (toast==null) {
				toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}
			if (toast!=null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * False for null and for the uri recorded in lastBadHtml, which blocks repeated stream fetches
	 * for it.
	 */
	private boolean isNewMetadataUrl(String url) {
		return url!=null && !url.equals(lastBadHtml);
	}
	/**
	 * Play hands the activity playlist to the service and asks for its current index, or 0 when
	 * there is no playlist. Prev and next go to the service only while it plays this playlist;
	 * otherwise they just move the activity playlist's cursor and redraw the list. The repeat
	 * button cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, and shuffle toggles, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view!=null) {
			int id=view.getId();
			if (id==R.id.play) {
				if (service!=null) {
					service.setPlaylist(playlist);
					service.startIndex=0;
					Intent intent=new Intent(service.getPlayAction(),null,Audio563794.this,service.getClass());
					int index=playlist!=null?playlist.currentIndex():0;
					intent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX",index);
					intent.putExtra(PODCAST_PLAYER_TYPE,0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id==R.id.pause){
				if (service!=null) {
					Intent intent=new Intent(service.getPauseAction(),null,Audio563794.this,service.getClass());
					startService(intent);
				}
			} else if (id==R.id.stop) {
				if (service!=null) {
					Intent intent=new Intent(service.getStopAction(),null,Audio563794.this,service.getClass());
					startService(intent);
				}
			} else if (id==R.id.prev){
				if (isPlayingPlaylist()) {
					Intent intent=new Intent(service.getPrevAction(),null,Audio563794.this,service.getClass());
					startService(intent);
				} else {
					if (playlist!=null) {
						playlist.previous();
						RecyclerView.Adapter adapter=recycler.getAdapter();
						if (adapter!=null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
				}
			} else if (id==R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent=new Intent(service.getNextAction(),null,Audio563794.this,service.getClass());
					startService(intent);
				} else {
					if (playlist!=null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter=recycler.getAdapter();
						if (adapter!=null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
				}
			} else if (id==R.id.indicator_shuffle) {
				if (getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
				}
			} else if (id==R.id.indicator_repeat) {
				Playlist.RepeatMode mode=getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	/**
	 * The seek bar is looked up anew on each call and nothing happens without one. With no
	 * service, or another playlist playing, everything resets to the idle no-track state.
	 * Otherwise the bar's max is the duration, a position or duration of -1 shows 0:00, and a
	 * playing service gets progressUpdater scheduled one second later.
	 */
	private void refreshPlaybackUi() {
		seekBar=(SeekBar)findViewById(R.id.seekbar);
		if (seekBar==null) return;
		if (service==null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setControlsPlaying(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeDisplay();
			RecyclerView.Adapter adapter=recycler.getAdapter();
			if (adapter!=null) adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		if (service.hasTrack()) {
			seekBar.setMax(service.getDuration());
			// The service title replaces the current one only when no title view is cached or the
			// status is missing or the no-track text, so now-playing text from broadcasts is kept.
			if (titleView==null || statusText==null || statusText.equals(getString(R.string.no_track))) setTrackTitle(service.getTrackTitle());
			int position=service.getPosition();
			if (position!=-1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration=service.getDuration();
			if (duration!=-1) {
				setTotalTime(TimeFormatter.format(duration));
			} else {
				setTotalTime("0:00");
			}
			if (service.isPlaying()) {
				seekBar.postDelayed(progressUpdater,1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// User drags seek the service only while it plays this playlist; the time text follows the
		// drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && service!=null) {
					if (isPlayingPlaylist()) service.seekTo(progress);
					setCurrentTime(formatTime(progress));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		setControlsPlaying(service.isPlaying());
	}
	/**
	 * Pause is shown only when playing and the service is on this playlist; every other case shows
	 * play. The buttons are looked up again if onCreate did not find them.
	 */
	private void setControlsPlaying(boolean isPlaying) {
		boolean playService=isPlaying && isPlayingPlaylist();
		if (playButton==null) {
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if (playButton!=null) {
			if (playService) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton==null) {
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton!=null) {
			if (playService) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}
	private void setTotalTime(String totalTime) {
		if (totalTimeView==null) {
			totalTimeView=(TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView!=null) totalTimeView.setText(totalTime);
	}
	private void setCurrentTime(String currentTime) {
		if (currentTimeView==null) {
			currentTimeView=(TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView!=null) currentTimeView.setText(currentTime);
	}
	/**
	 * statusText is updated even when no view is found, since it is saved with the instance state
	 * and compared against the no-track text elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText=title;
		if (titleView==null) {
			titleView=(TextView)findViewById(R.id.track_title);
		}
		if (titleView!=null)
		{
			titleView.setText(title);
		}
	}
	private SeekBar seekBar;
	private ImageButton playButton;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton pauseButton;
	private PodcastPlayerType playerType = PodcastPlayerType.STREAM;
	/**
	 * bindPending is set when a bind starts and cleared only by onStop, while serviceBound follows
	 * the connection callbacks; onStart binds only when both are false, playTrackAt whenever
	 * serviceBound is false.
	 */
	private boolean bindPending = false;
	private boolean serviceBound = false;
	private int rotation = -1;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Manager results replace the activity playlist: a loaded one gets the stored modes, is synced
	 * to the service, shown and saved again. isCurrent is computed before the swap and is true
	 * when a service exists whose playlist is null or matches the old one; then the service is
	 * given the new list. PLAYLIST_NOT_LOADED falls back to expanding, and among errors only
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action=intent.getAction();
			if ("com.draviren.djkumatiemak.Audio563794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrent=!(service==null || service.getPlaylist()!=null && !service.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode=getRepeatMode();
				Playlist.ShuffleMode shuffleMode=getShuffleMode();
				Playlist loaded=Audio563794_PlaylistManager.getCurrentPlaylist();
				if (loaded!=null) {
					playlist=loaded;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					if (isCurrent) {
						service.setPlaylist(playlist);
						service.startIndex=0;
					}
					isPlaybackRefreshEnabled();
					refreshPlaybackUi();
					isSeekBarCheckEnabled();
					if (service!=null && isPlayingPlaylist()) {
						AudioService.PlaybackState playerState=service.getPlaybackState();
						if (playerState== AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
					isCacheCheckEnabled();
				}
			} else if ("com.draviren.djkumatiemak.Audio563794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.draviren.djkumatiemak.Audio563794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion is handled like a load but without another save, since expandPlaylist
				// asked the manager to save after expanding; the spinner stops even when no
				// playlist came back.
				boolean isCurrent=!(service==null || service.getPlaylist()!=null && !service.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode=getRepeatMode();
				Playlist.ShuffleMode shuffleMode=getShuffleMode();
				Playlist loaded=Audio563794_PlaylistManager.getCurrentPlaylist();
				if (loaded!=null) {
					playlist=loaded;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (isCurrent) {
						service.setPlaylist(playlist);
						service.startIndex=0;
					}
					isCacheCheckEnabled();
				}
				stopRefreshSpinning();
			} else if ("com.draviren.djkumatiemak.Audio563794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.draviren.djkumatiemak.Audio563794.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status=intent.getStringExtra("com.draviren.djkumatiemak.PlaylistManager.extra.STATUS");
				if (status!=null) {
					PlaylistStatus playlistStatus=PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinning();
							break;
					}
				}
			}
		}
	}
	/**
	 * Callers set playlist to newPlaylist first, so the identity check compares the service's list
	 * with the new one. If they differ and do not match, the service keeps its list. If they
	 * match, the position carries over: the service list's index when that slot holds the
	 * service's current item, else that item's index in the new list, by item then by uri.
	 * Example: index -1, item found at 5 gives 5; not found gives -1 and the index is left. The
	 * playback state is copied before the handover.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (service!=null && newPlaylist!=null) {
			Playlist currentPlaylist=service.getPlaylist();
			if (currentPlaylist!=null) {
				Playlist.refreshIds();
				if (!currentPlaylist.isIdenticalTo(playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) return;
					int newIndex=currentPlaylist.currentIndex();
					if (newIndex==-1 || !AudioItem.isSame(currentPlaylist.itemAt(newIndex),service.getCurrentItem())) {
						AudioItem item=service.getCurrentItem();
						if (item!=null) {
							newIndex=newPlaylist.indexOfItem(item);
							if (newIndex==-1) newIndex=newPlaylist.indexOfUri(item.uri);
						} else newIndex=-1;
					}
					if (newPlaylist.isValidIndex(newIndex)) newPlaylist.setCurrentIndex(newIndex);
				}
				newPlaylist.playbackState=service.getPlaybackState();
			}
			service.setPlaylist(newPlaylist);
			service.startIndex=0;
		}
	}
	/**
	 * Redraws both indicators from the stored preferences.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	/**
	 * SHUFFLE keeps the current drawable and tints it normalColor; SEQUENTIAL and any other value
	 * restore the plain icon in accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton=(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton!=null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(normalColor,PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS the plain icon, where the second
	 * setColorFilter call replaces the first and leaves normalColor; OFF and others use the plain
	 * icon in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator=(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator!=null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(normalColor,PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
					repeatIndicator.setColorFilter(normalColor,PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * On connect the service is taken from the binder, the controls refresh, and a paused service
	 * starts the time blinking. If the service already holds a non-empty matching playlist, that
	 * object replaces the activity's so both share one cursor; if it holds none or an empty one,
	 * it receives the activity's. A different non-empty playlist is left alone. Pending auto-play
	 * then runs, the intent's track before track 0.
	 */
	private ServiceConnection audioConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,IBinder binder) {
			service=(AudioService)((ServiceBinder)binder).reference.get();
			serviceBound=true;
			refreshPlaybackUi();
			isSeekBarCheckEnabled();
			if (service!=null && isPlayingPlaylist()) {
				AudioService.PlaybackState playerState=service.getPlaybackState();
				if (playerState== AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist!=null && service!=null) {
				Playlist currentPlaylist=service.getPlaylist();
				if (currentPlaylist!=null && currentPlaylist.size()!=0) {
					if (playlist.matches(currentPlaylist)) {
						playlist=currentPlaylist;
						service.startIndex=0;
						// isCacheCheckEnabled returns false, so no pending start is set.
						service.setPendingStart(isCacheCheckEnabled());
						isCacheCheckEnabled();
						PlaylistAdapter adapter=(PlaylistAdapter)recycler.getAdapter();
						if (adapter!=null) adapter.setPlaylist(currentPlaylist);
					}
				} else {
					service.setPlaylist(playlist);
					service.startIndex=0;
					service.setPendingStart(isCacheCheckEnabled());
				}
				isCacheCheckEnabled();
				if (autoPlayTrack>=0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack=-1;
					autoPlayPending=false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending=false;
				}
			}
			updateModeIndicators();
		}
		// Only the bound flag is cleared; the service reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound=false;
		}
	};
	private AudioService service;
	/**
	 * Ends the paused blinking and leaves the time visible; it needs currentTimeView already
	 * cached.
	 */
	private void resetTimeDisplay() {
		if (blinkTimer!=null && currentTimeView!=null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private void resetSeekBar() {
		if (seekBar==null) seekBar=(SeekBar)findViewById(R.id.seekbar);
		if (seekBar!=null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	private void startBlinking() {
		if (blinkTimer!=null) blinkTimer.start();
	}
	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}
	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the path the
	 * service maps it to.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService!=null && path!=null && path.length()>0 && new File(cacheService.getPath(path)).exists();
	}
	// Constant flags; callers ignore the result.
	private static boolean isPlaybackRefreshEnabled() {
		return true;
	}
	private static boolean isSeekBarCheckEnabled() {
		return false;
	}
	private static boolean isNowPlayingUpdateEnabled() {
		return true;
	}
	private static boolean isCacheCheckEnabled() {
		return false;
	}
	/**
	 * Each tick flips the current-time text between visible and invisible to show the paused
	 * state; blinkVisible starts false, so the first tick hides the text and the second shows it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView!=null) {
				if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible=!blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Switches for optional menu entries, all on here.
	 */
	private boolean ringtoneItemEnabled=true;
	private boolean showAlarmItem=true;
	private boolean showNotificationItem=true;
	private boolean showShareAction=true;
	private boolean showShareItem=true;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Re-posts itself every second while the service plays, so updates end on their own once
	 * playback pauses or stops; a seekBar nulled by onStop also ends the loop.
	 */
	private Runnable progressUpdater=new Runnable() {
		@Override
		public void run() {
			if (service !=null) {
				if (seekBar !=null) {
					int position=service.getPosition();
					if (position!=-1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (service.isPlaying()) {
						seekBar.postDelayed(progressUpdater,1000);
					}
					return;
				}
				isSeekBarCheckEnabled();
			}
		}
	};
	/**
	 * Intent extra key for the player type; every intent built here puts 0.
	 */
	private static final String PODCAST_PLAYER_TYPE="com.draviren.djkumatiemak.extra.PLAYER_TYPE";
	/**
	 * -1 until onCreate reads it from AppInfo; used only to name the station in share text.
	 */
	int listeningIndex=-1;
	private TextView totalTimeView;
	private CacheCheckTask cacheCheckTask;
	/**
	 * Reconciles cache entries with the network and the service off the main thread; onPostExecute
	 * runs on the main thread and redraws the list only if something changed and the task was not
	 * cancelled. onStop cancels it with interruption.
	 */
	final class CacheCheckTask extends AsyncTask {
		@Override
		protected final void onPostExecute(Object o) {
			Boolean result=(Boolean)o;
			if (!isCancelled() && result) {
				if (recycler!=null) {
					RecyclerView.Adapter adapter=recycler.getAdapter();
					if (adapter!=null) adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(Object[] params) {
			// okToDownload is Wi-Fi being connected and needToQueue cellular being connected. Kept
			// entries lose the kept flag unless on Wi-Fi with the file present; non-kept
			// DOWNLOADED entries are flagged kept under those conditions and reset to NONE
			// otherwise. On cellular, QUEUED playable non-live items are downloaded, and PLAYING
			// or STREAMING entries that are not the service's current item become STOPPED.
			boolean changed=false;
			if (playlist!=null && cacheService!=null) {
				boolean okToDownload=NetworkUtils.isWifiConnected();
				boolean needToQueue=NetworkUtils.isCellularConnected();
				if (service!=null) {
					boolean isCurrent=playlist.matches(service.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead, and isCurrent being false already keeps the current-item marking
					// below from running.
					AudioItem currentItem=isCurrent?service.getCurrentItem():AudioItem.empty();
					// isCancelled is checked on every pass so cancel(true) from onStop ends the
					// walk early.
					for (int i=0, n=playlist.size();i<n && !isCancelled();i++) {
						AudioItem audioItem=playlist.itemAt(i);
						if (audioItem==null) continue;
						String uri=audioItem.uri;
						boolean matched=audioItem.matches(currentItem);
						if (cacheService.isReady(uri)) {
							CacheItem cacheItem=cacheService.getCacheItem(uri);
							if (cacheItem.kept) {
								if (!(okToDownload && isCachedFileAvailable(cacheItem.path))) {
									cacheService.setFlag(uri,false);
									changed=true;
								}
							} else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
								if (okToDownload && isCachedFileAvailable(cacheItem.path)) {
									cacheService.setFlag(uri,true);
								} else {
									cacheService.setState(uri,CacheItem.CacheState.NONE);
								}
								changed=true;
							}
							CacheItem.CacheState state=cacheItem.state;
							if (needToQueue && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isPlayable() && !audioItem.source.isLive()) cacheService.download(audioItem.uri);
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !matched)) {
								cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed=true;
							}
						}
						// The service's current item is marked STREAMING, PLAYING or PAUSED to
						// match the service's state; a stopped service marks nothing.
						if (isCurrent && matched) {
							if (service.isPlaying()) {
								if (service.isStreaming()) {
									cacheService.setState(uri,CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setState(uri,CacheItem.CacheState.PLAYING);
								}
								changed=true;
							} else if (service.isPaused()) {
								cacheService.setState(uri,CacheItem.CacheState.PAUSED);
								changed=true;
							}
						}
					}
				} else {
					// Without a service only the kept and DOWNLOADED rules apply; no entry is
					// queued or marked as playing.
					for (int i=0, n=playlist.size();i<n && !isCancelled();i++) {
						AudioItem audioItem=playlist.itemAt(i);
						if (audioItem==null) continue;
						String uri=audioItem.uri;
						if (cacheService.isReady(uri)) {
							CacheItem cacheItem=cacheService.getCacheItem(uri);
							if (cacheItem.kept) {
								if (okToDownload && isCachedFileAvailable(cacheItem.path)) continue;
								cacheService.setFlag(uri,false);
								changed=true;
							} else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
								if (okToDownload && isCachedFileAvailable(cacheItem.path)) {
									cacheService.setFlag(uri,true);
								} else cacheService.setState(uri,CacheItem.CacheState.NONE);
								changed=true;
							}
						}
					}

				}
			} else if (playlist!=null) {
				AudioCacheService currentCacheService=cacheService;
			}
			return new Boolean(changed);
		}
	}
}
