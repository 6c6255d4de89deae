/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService. Commands go to the service as started-service intents,
 * and state comes back as local broadcasts handled by the inner receivers. The track list is built
 * at once from resource arrays, or, when it is expandable, it is loaded or expanded by
 * Audio563810_PlaylistManager, which hands the result over through a static slot and a broadcast.
 * onStart binds the service and registers the receivers, onStop undoes both, and the player UI is
 * redrawn after each connect or state broadcast. Long-pressing a track opens a context menu for
 * track info, setting the track as a ringtone, notification or alarm sound after permission
 * checks, sharing it, and cache actions.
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

/**
 * Serves as the click listener for the player buttons and as both PlaylistAdapter callbacks, so it
 * passes itself three times when the adapter is built. The playlist, the service reference and the
 * cached views are shared by the lifecycle methods, the receivers and the dialog code, all of
 * which run on the main thread except CacheSyncTask.doInBackground.
 */
public class Audio563810 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean debugFlag = true;
    /**
     * A single static checker is shared by every instance and is consulted by isParentReachable
     * with the key "material".
     */
    private static ParentChecker materialChecker = new ParentChecker();

    /**
     * -1 means not yet known; onCreate fills it from AppInfo, and it picks the station name used
     * in share text when no track text exists.
     */
    int listeningIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    /**
     * Carries the pending sound request across the asynchronous permission steps: the context
     * group (1 ringtone, 2 notification, 3 alarm) and the track position. -1 in either field means
     * nothing is pending, and every path that finishes or abandons a request sets both back to -1.
     */
    private int permissionRequestType = -1;
    private int permissionRequestArg = -1;

    /**
     * The list shown by the adapter. It is replaced when the service already holds a matching
     * playlist, or when the playlist manager broadcasts a loaded or expanded one.
     */
    private Playlist playlist;
    private PodcastPlayerType streamType = PodcastPlayerType.STREAM;

    private Toast toast = null;

    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    private String statusText;
    /**
     * Held after onServiceConnected and used directly for state queries, such as position,
     * duration and playback state.
     */
    private AudioService audioService;
    /**
     * serviceBound is set on connect and serviceBinding as soon as bindService is called. onStart
     * binds only when both are false, and onStop unbinds when either is true, so a bind that has
     * not yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    private boolean blinkState = false;
    /**
     * A background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private MediaCacheHelper cacheHelper;

    /**
     * Created with the thread that builds the activity, which is the main thread, so runnables
     * posted here can touch dialogs and views even when they are queued from a metadata task
     * callback.
     */
    private final Handler uiHandler = new Handler();

    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is up. It is saved and restored so a recreated
     * activity shows the dialog again, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog, and it is reset to 0 for each new result.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose metadata is being fetched while the progress dialog (id 3) is shown. It is
     * saved as a parcelable, so a recreation during the lookup starts it again from
     * onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    MetadataLoadTask infoTask;
    /**
     * Compared against a live item's uri in isNewTrackInfo; when they are equal, the shoutcast
     * lookup is skipped and an empty result is shown at once. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list must be expanded by the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both playlist and service exist starts track 0, either
     * refreshPlaylistView or onServiceConnected, and then clears it.
     */
    private boolean pendingAutoLoad;
    private boolean activityPaused;

    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * refreshPlaylistView or by onServiceConnected, whichever first has both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * Set only when the options menu includes the refresh item; null means the spinner cannot be
     * shown yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before refreshMenuItem existed, so onCreateOptionsMenu
     * starts it once the item is created; saved across recreation.
     */
    private boolean refreshPending;
    /**
     * True for expandable playlists; without it onCreateOptionsMenu removes the refresh item.
     */
    private boolean needRefreshAction;

    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from a string array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio563810_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views, restores saved state, then picks how the playlist is obtained. If the
     * manager is idle, an expandable list is requested with loadPlaylist; otherwise a fixed list
     * is built at once from the resource arrays. If the manager is already busy, the activity
     * waits for its broadcast. The audio service is not bound here; onStart does that, so
     * playback-dependent work waits for onServiceConnected.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio563810_activity_title);

        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID); // this view not needed later, discard id
            View v = placeholder.inflate();
            // A failed inflation hides the stub so no empty space is left for the controls.
            if (v == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        // The null checks allow for the fields having been set earlier; updatePlayPauseButtons
        // uses the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout is expected to contain R.id.recycler; later code calls
        // recyclerView.getAdapter() without a null check in several places.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningIndex == -1) {
            listeningIndex = AppInfo.getListeningIndex(this);
        }

        // Becomes true when the track info dialog was showing or a lookup was pending before
        // recreation. loadPlaylist then gets a max age of 0 instead of one day; for example, after
        // a rotation with the info dialog open, the request carries MAX_AGE_MILLISECS 0.
        boolean onResumeCalled = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            onResumeCalled = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                onResumeCalled = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back in the player bar at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get auto play track index, if any
        Intent intent = getIntent();
        // Read only on a fresh start, so a configuration change does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so an earlier auto-load request does not carry over.
        pendingAutoLoad = false;
        // The manager is idle here, so this activity decides between a fixed and an expandable
        // playlist.
        if (!Audio563810_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio563810_track_types,
                    R.array.Audio563810_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // handled by PlaylistManagerReceiver.
                loadPlaylist(showingTrackInfo || onResumeCalled ? 0 : 86400000); // 1 day in milliseconds
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistPath = "Audio563810/playlist_1004127_823661_563810";
                // The four resource arrays are read as parallel lists, indexed by the same track
                // position.
                Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio563810_track_files,
                        R.array.Audio563810_track_titles,
                        R.array.Audio563810_track_descriptions,
                        R.array.Audio563810_track_types);
                // Shuffle and repeat come from stored preferences, so a rebuilt list keeps the
                // user's last choices.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The class name is used as the playlist id, and the same value is set in
                // expandPlaylist.
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();
                // Builds or updates the adapter and may start auto-play if the service is already
                // bound.
                refreshPlaylistView();
            }
        } else {
            // Only on a fresh start are the flags computed here; after recreation they come back
            // from the saved bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio563810_track_types, R.array.Audio563810_track_files);
            }
            // playlist manager is in the process of initialization and will broadcast when finished
            if (Audio563810_PlaylistManager.isExpanding(this)) {
                // The matching PLAYLIST_EXPANDED or ERROR broadcast stops the spinner again.
                startRefreshSpinner();
            }
        }

        // set the volume controls to track the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads are placed in contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is stored in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to resolve the color from the toolbar theme attribute.
        applyToolbarColors(-1);
    }

    /**
     * Tints the music controls background with the primary swatch color when one is supplied (not
     * -1). The statusBar value, not primary, is then passed on, so it becomes themeColor unless it
     * is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int statusBar) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(statusBar);
    }

    /**
     * -1 is the sentinel for "resolve from theme": themeColor then comes from the toolbar_theme
     * attribute, and if that attribute resolves to 0 the previous themeColor is kept. accentColor
     * starts equal to themeColor and is replaced by a blend of the theme resource with themeColor
     * when the attribute resolves. Play, pause, prev, next and the text views use themeColor,
     * while the shuffle and repeat indicators use accentColor, which updateShuffleIcon and
     * updateRepeatIcon later switch per mode.
     */
    private void applyToolbarColors(int primary) {
        if (primary == -1) {
            // get theme color from toolbar theme
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeResource(this, resId));
            }
        } else {
            themeColor = primary;
        }
        accentColor = themeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.blendWith(ThemeUtils.getThemeResource(this, resId), themeColor);
        }
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(themeColor);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to AudioService and registers the three local receivers. Each receiver field is null
     * only before the first start or after onStop, so each start and stop pair registers once.
     * updatePlayerUi runs at the end, but binding is asynchronous, so audioService may still be
     * null and the bar may show the idle state until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.draviren.djkumatiemak.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register receiver for playback updates
        if (audioServiceReceiver == null) {
            // All five playback actions share one filter with the default category, so a single
            // AudioServiceReceiver handles them.
            IntentFilter audioServiceFilter = new IntentFilter("com.draviren.djkumatiemak.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.draviren.djkumatiemak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.draviren.djkumatiemak.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.draviren.djkumatiemak.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.draviren.djkumatiemak.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // register receiver for ringtone broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.draviren.djkumatiemak.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // register receiver for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            // Covers all outcomes of the manager's load, save and expand work;
            // PlaylistManagerReceiver reacts to loaded, not-loaded, expanded and error.
            IntentFilter managerFilter = new IntentFilter("com.draviren.djkumatiemak.Audio563810.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.draviren.djkumatiemak.Audio563810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.draviren.djkumatiemak.Audio563810.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.draviren.djkumatiemak.Audio563810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.draviren.djkumatiemak.Audio563810.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // synchronize button states
        updatePlayerUi();
    }

    /**
     * Only expandable playlists are refreshed after returning from the background. EXPANDED status
     * triggers a new expansion and SAVED triggers a load with a one-day max age; any other status
     * does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio563810_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000); // 1 day in milliseconds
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
     * Stores the list scroll position and the playlist's playback state and current index before
     * the activity may be killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlayerState();

        activityPaused = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist only when the manager is not already saving or expanding, which
     * avoids starting a second job on the same file. Then it cancels cache syncing, unbinds the
     * service and unregisters the receivers, nulling each so onStart registers them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio563810_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from audio service, also when a bind is still pending
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so that setTrackTitle and updatePlayerUi look them up again.
        // With seekBar null, progressUpdater stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A running metadata lookup is cancelled so its callback cannot post dialog work after
        // destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The dialog scroll position is captured only while
     * the info dialog is showing and its scroll view exists; otherwise the key is absent and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a background expansion of the resource track list. A playlist built with path, modes
     * and id but no added tracks is first placed in the manager's static slot. The intent then
     * carries the four resource array ids, the JSON file name and SAVE_AFTER_EXPANDING true. The
     * result returns as a PLAYLIST_EXPANDED broadcast, and the spinner started here is stopped by
     * that broadcast or by an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.draviren.djkumatiemak.Audio563810.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio563810_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistPath = "Audio563810/playlist_1004127_823661_563810";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio563810_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio563810_track_files);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio563810_track_titles);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio563810_track_descriptions);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio563810_track_types);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME", "Audio563810_playlist.json");
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent); // start expanding in the background
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist later, then scrolls to the
     * index savePlayerState stored. If playlist and service both exist, a pending auto-play is
     * also served; otherwise autoPlayTrack and pendingAutoLoad stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio563810);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The activity-private preferences hold listIndex, which is separate from the named file
        // getPrefs uses for shuffle and repeat.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // start playback if requested
            if (autoPlayTrack >= 0) {
                // For example, with AutoPlayTrack 2 and a stopped service, playTrack(2) runs and
                // autoPlayTrack returns to -1. If the service is playing anything, or is paused on
                // this same list, the request is dropped without playing.
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Starts the requested track only if the service is stopped, or is paused on a
                // different set of tracks. Otherwise whatever the service is doing is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoLoad) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // With no pending request there is nothing to clear, so the method ends here.
                return;
            }
            // Reached after either request branch, so an auto-load is not retried on the next
            // refresh.
            pendingAutoLoad = false;
        }
    }

    /**
     * Negative positions, such as an adapter's no-position value of -1, are ignored before
     * playback starts.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that position and
     * the service is connected. The service gets this playlist, a start index of 0 and no pending
     * start, then a play intent with TRACK_INDEX. If the service is not marked bound, the same
     * intent is also used to bind; otherwise the bar is refreshed at once. The cursor moves even
     * when nothing is played.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPendingStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX", position);
                startService(intent);
                // Cleared so setTrackTitle looks up the view again, because the track title shown
                // is about to change.
                trackTitleView = null; // may have changed
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private file used for the scroll index.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.draviren.djkumatiemak.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the icon, then persists it. commit writes
     * synchronously, so a following getRepeatMode reads the new value. A null or empty toastMsg,
     * as the menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0 ) {
            showToast(toastMsg);
        }
    }

    /**
     * Turning shuffle on reshuffles the activity playlist. The service's playlist gets the same
     * mode and is shuffled only when it is not sameAs the activity playlist. If the activity has
     * no playlist, the service playlist is shuffled whenever the mode is SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // only shuffle the service playlist if it is not the same as the current one
                if (playlist != null ? !servicePlaylist.sameAs(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0 ) {
            showToast(toastMsg);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode constant name. The playlist, then service, then OFF fallback
     * is reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()))
                : null;
        if (repeatMode == null) {
            // get from current playlist mode, else from service mode, else use default
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playlistMode = prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (playlistMode == null) {
            // get from current playlist mode, else from service mode, else use default
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves into the activity-private preferences read by refreshPlaylistView.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when the list is empty, and is stored
            // as 0 so scrollToPosition gets a valid start.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    // Playback state name and cursor are saved only when a playlist exists;
                    // listIndex is saved regardless.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.currentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Share is shown as an action icon, or removed when shareIconEnabled is false. The refresh
     * item exists only for expandable playlists. If a spinner was requested before the menu
     * existed, refreshPending starts it now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked radio items follow the stored modes. Any
     * shuffle mode other than SEQUENTIAL checks "on", and a repeat mode outside ONE_TRACK and
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                MenuItem item = submenu.findItem(
                        playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int matchingModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        matchingModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        matchingModeId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = submenu.findItem(matchingModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether super.onOptionsItemSelected also runs. The repeat items count as
     * handled only when a playlist exists, and the shuffle items never set handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Answers with a fixed toast, whatever is playing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll and playback state, then rebuilds the list from resources in the
            // background with a spinner.
            case R.id.refresh: {
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Share text comes first from the service, formatted as the listening_to string around
            // the title, then a space and the track uri; a title equal to no_track is skipped.
            // Without a service track, the playlist's current item is used through
            // getNowPlayingText. If both give nothing, the station name is used.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem nowPlayingItem = playlist.currentItem();
                    nowPlaying = getNowPlayingText(nowPlayingItem);
                }
                if (nowPlaying.length() == 0) { // don't have current track yet
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getStationName(this, listeningIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Sends the service's stop action as a started-service intent; it is marked handled
            // even without a service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The common gate for player UI updates and for the playback receiver; it is false while
     * unbound or when the service plays a different list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Adds no entries for a missing playlist or an out-of-range position. The group id selects the
     * action and the item id is the track position, as read in onContextItemSelected. Track info
     * needs a non-null item, and ringtone also needs a device with phone capability.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.itemAt(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For context items the item id carries the track position and the group id carries the
        // action, as set up in onCreateTrackContextMenu.
        int position = item.getItemId();
        // -1 is not a track position, so the item is passed to the framework.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Downloads a non-live playable track and plays it when done. A PLAY intent carrying
            // index, player type, playlist id, manager prefix and title is wrapped in a
            // PendingIntent, along with a second PendingIntent that reloads the playlist file.
            // Separate request codes from IdGenerator keep the two PendingIntents distinct,
            // because PendingIntent matching ignores extras. A bound cache service gets the
            // download directly; otherwise a DOWNLOAD intent with AUTOPLAY extras is started.
            case 11: { // play remote track
                if (playlist != null) {
                    AudioItem trackItem = playlist.itemAt(position);
                    if (trackItem != null && trackItem.isPlayable() && !trackItem.source.isLive()) {
                        int requestId = IdGenerator.next();
                        Playlist playPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.draviren.djkumatiemak.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);
                        if (playPlaylist != null) {
                            playIntent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_ID",
                                    playPlaylist.id);
                        }
                        playIntent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio563810_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.draviren.djkumatiemak.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio563810_PlaylistManager.createLoadIntent(
                                this, "Audio563810_playlist.json");
                        int loadReqId = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                loadReqId, loadIntent, 0);
                        playIntent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.draviren.djkumatiemak.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY", true);
                                intent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same eligibility as case 11, but the download is queued with no auto-play.
            case 12: { // save remote track
                if (playlist != null) {
                    AudioItem trackItem = playlist.itemAt(position);
                    if (trackItem != null && trackItem.isPlayable() && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.draviren.djkumatiemak.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.itemAt(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Uses the bound cache service when present; otherwise a DELETE intent to
            // AudioCacheService carries the uri.
            case 19: { // delete cached track
                if (playlist != null) {
                    AudioItem trackItem = playlist.itemAt(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.draviren.djkumatiemak.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 14: { // play cached track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: { // play stream
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Acts only when the service holds this same list and the position is playable. The
            // pause action itself carries no index, so it pauses whatever the service is playing.
            case 16: { // pause
                if (audioService != null) {
                    if (playlist != null) {
                        boolean sameList = playlist.matches(audioService.getPlaylist());
                        if (sameList && playlist.isPlayable(position)) {
                            audioService.startIndex = 0;
                            audioService.setPendingStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 17: { // stop
                if (audioService != null) {
                    if (playlist != null) {
                        boolean sameList = playlist.matches(audioService.getPlaylist());
                        if (sameList && playlist.isPlayable(position)) {
                            audioService.startIndex = 0;
                            audioService.setPendingStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // When the service is on this list and the track is playable, playback seeks to 0 and
            // the cached size is cleared. Otherwise only the cached size is cleared, which needs
            // the cache service. The list is redrawn only when something changed, and the whole
            // case does nothing without a connected audio service.
            case 18: { // reset position
                if (audioService != null) {
                    if (playlist != null) {
                        boolean sameList = playlist.matches(audioService.getPlaylist());
                        boolean notifyAdapter = false;
                        if (sameList && playlist.isPlayable(position)) {
                            audioService.startIndex = 0;
                            audioService.setPendingStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.uriAt(position), 0);
                            }
                            notifyAdapter = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.uriAt(position), 0);
                                notifyAdapter = true;
                            }
                        }
                        if (notifyAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            // Stores the item and opens the progress dialog; onPrepareDialog case 3 then starts
            // the matching metadata lookup.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.itemAt(position);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // When the app may already write system settings, this goes straight to the storage
            // permission step. Otherwise the user is sent to the write-settings screen first, and
            // onActivityResult resumes with the stored type and position.
            case 1: { // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2: { // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3: { // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }
            // Builds share text for the long-pressed track rather than the one playing, with the
            // same station-name fallback as the menu share.
            case 4: { // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(position);
                        if (trackItem != null) {
                            String nowPlaying = getNowPlayingText(trackItem);
                            if (nowPlaying.length() == 0) { // don't have current track yet
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getStationName(this, listeningIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every case that breaks out of the switch reports the item as handled, even if its
        // conditions prevented any action.
        return true;
    }

    /**
     * Records the request, then either asks for storage permission or, if it is already granted,
     * applies the sound at once. The request code is the context group (1, 2 or 3), so
     * onRequestPermissionsResult can tell them apart. Group 3 maps to sound type 4, so for example
     * an alarm request on track 5 ends as setAsSound(5, 4).
     */
    private void requestStoragePermission(int type, int position) {
        permissionRequestType = type;
        permissionRequestArg = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio563810.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestType = -1;
                                        permissionRequestArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // The stored type and position stay set so the permission callback or dialog can use
            // them.
            return;
        }
        switch (type) {
            case 1: {
                setAsSound(position, 1);
                break;
            }
            case 2: {
                setAsSound(position, 2);
                break;
            }
            case 3: {
                setAsSound(position, 4);
                break;
            }
        }
        // reset sound type and file index
        permissionRequestType = -1;
        permissionRequestArg = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; dismissing without
     * a button goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog showDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        showDialog.show();
    }

    /**
     * Codes 1 to 3 are this activity's sound requests; a denial or an empty result, as from an
     * interrupted request, applies nothing. The pending fields are cleared for every code,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestArg, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestArg, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestArg, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // reset sound type and file index
        permissionRequestType = -1;
        permissionRequestArg = -1;
    }

    /**
     * Shows an explanation first; OK opens the system write-settings screen for this package with
     * request code 50, and the answer arrives in onActivityResult.
     */
    private void requestWriteSettings(int type, int position) {
        permissionRequestType = type;
        permissionRequestArg = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.draviren.djkumatiemak"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestType = -1;
                                permissionRequestArg = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestArg = -1;
                    }
                });
    }

    /**
     * Before Android M there is no runtime grant for writing settings, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    /**
     * Static forwarders that take the activity explicitly, giving callback classes access to
     * private instance members.
     */
    static void onTrackInfoReady(Audio563810 activity, AudioItem item, TrackResult results) {
        activity.onTrackInfoReady(item, results);
    }

    /** Clears the track-info fields. */
    static void clearTrackInfo(Audio563810 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    /** Shows the track-info fields in the dialog's views, once they exist. */
    static void updateTrackInfoViews(Audio563810 activity) {
        showTrackInfoTexts(activity.trackInfoView, activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription);
    }

    static void stopRefreshSpinner(Audio563810 activity) {
        activity.stopRefreshSpinner();
    }

    /**
     * Can be reached from a metadata task's completion, so the task and pending fields are cleared
     * at once and the dialog work is posted to the main thread. The posted runnable removes the
     * progress dialog, fills the fields, resets the scroll, marks the info as showing and opens
     * dialog 2, whose onPrepareDialog copies the fields into views.
     */
    private void onTrackInfoReady(
            final AudioItem pendingItem, final TrackResult results) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(pendingItem, results);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(pendingItem.uri);
                }
            });
        }
    }

    /**
     * A real result, meaning non-null and not the instance from TrackResult.empty(), adds the song
     * title after a blank line and builds a five-line stream block of status, current and unique
     * listeners, peak, maximum and bitrate. For example, item "Radio" with song "Tune" gives
     * "Radio", an empty line, then "Tune". Artist, album and year are cleared in every case, and
     * the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackResult results) {
        if (results != null && results != TrackResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (results.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep +
                        results.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(
                    results.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    lineSep +
                    getString(
                            R.string.metadata_current_listeners,
                            results.currentListeners, results.uniqueListeners) +
                    lineSep +
                    getString(
                            R.string.metadata_peak_listeners,
                            results.peakListeners) +
                    lineSep +
                    getString(
                            R.string.metadata_max_listeners,
                            results.maxListeners) +
                    lineSep +
                    getString(
                            R.string.metadata_bitrate,
                            results.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null html, and false when it equals lastBadHtml.
     */
    private boolean isNewTrackInfo(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Id 2 inflates a new info view each time it is created and keeps it in trackInfoView for
     * onPrepareDialog; OK and cancel clear showingTrackInfo so a later save does not reopen it. Id
     * 3 is an indeterminate progress dialog whose cancel stops a running lookup and removes the
     * dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2: { // track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            }
            case 3: { // progress dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Fills dialogs just before they appear, including after recreation, when showDialog is
     * replayed.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // track info dialog
                // Skips filling when the dialog is not marked as showing or has no inflated view
                // yet.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView headingView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (headingView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        headingView.setText(trackInfoTitle);
                    } else {
                        headingView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section's heading, divider and text are shown or hidden together, based
                // only on whether its text is non-empty; the same pattern repeats for album, year,
                // stream info and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the new text;
                        // it is restored only when a description is present.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: { // progress dialog
                final AudioItem pendingItem = pendingTrackInfoItem;
                // Nothing to look up, for example after recreation when no lookup was pending.
                // Removal is posted rather than done inside the prepare callback.
                if (pendingItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams use the shoutcast task unless the uri matches lastBadHtml, in which
                // case an empty result is shown immediately with only the title and description.
                if (pendingItem.source.isLive()) {
                    if (isNewTrackInfo(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;
                        MetadataLoadTask.Listener carrier = new MetadataLoadTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackResult results) {
                                Audio563810.this.onTrackInfoReady(pendingItem, results);
                            }
                        };
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(carrier);
                        infoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    } else {
                        onTrackInfoReady(pendingItem, TrackResult.empty());
                    }
                    break;
                }
                pendingTrackInfoItem = pendingItem;
                TrackInfoCallback carrier = new TrackInfoReadyCallback(this, pendingItem);
                // Asset tracks are opened through AssetManager, with the playlist folder prefixed
                // when non-empty; for example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                // This path needs a non-null playlist.
                if (pendingItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(carrier);
                    infoTask = task;
                    try {
                        String uri = pendingItem.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        final AudioItem pending = pendingItem;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    String title = pending.title == null ? "" : pending.title;
                                    trackInfoTitle = title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pending.description;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    // Any other track is read as a media file by its uri.
                    MediaFileMetadataTask task = new MediaFileMetadataTask(carrier);
                    infoTask = task;
                    task.execute(new String[]{pendingItem.uri});
                }
                break;
            }
        }
    }

    /**
     * Request 50 is the write-settings screen. If the permission is now granted and a request is
     * pending, the flow continues to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) { // write settings request
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestArg != -1) {
                    requestStoragePermission(permissionRequestType, permissionRequestArg);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as phone capable; only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the sound type (1, 2 or 4).
     * It stops with a toast when external storage is not mounted, there is no playlist, the
     * position is invalid, the track is a live stream, or a ringtone is requested on a device
     * without phone capability.
     */
    private void setAsSound(int position, int type) {
        // check to see if external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem trackItem =
                    (playlist.isValidIndex(position)) ? playlist.itemAt(position) : null;
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.AUDIO_ITEM", trackItem);
                intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // getSoundTypeName throws IllegalArgumentException for a type other than 1, 2 or 4,
            // which would surface here and in the live-stream toast.
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the sound types produced by the permission flow: 1 ringtone, 2 notification, 4
     * alarm.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case 1: {
                name = getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * The title gets a parenthesised suffix built from whichever of artist, album and year are
     * present, in that order and comma-separated. For example, "Song" with artist "A" and year
     * "1999" becomes "Song (A, 1999)", and with only album "B" it becomes "Song (B)". A uri is
     * then appended after a space. The result is wrapped in the listening_to string only when
     * non-empty, so callers test for length 0 to pick their fallback.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                nowPlaying = trackTitle;
                if (item.hasUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title, the URL is used instead; with neither, the text stays empty.
                String fileStr = item.uri;
                if (fileStr != null && fileStr.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Play hands the whole playlist to the service and starts at the playlist's current index, or
     * 0 without a playlist. Pause and stop just send the service action. Prev and next go to the
     * service only when it is playing this list; otherwise they move the local cursor and redraw
     * the list, so the highlight moves without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.currentIndex() : 0;
                intent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX", index);
                intent.putExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // toggle shuffle mode
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE, using the stored value as the current state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // cycle repeat mode (no repeat, repeat single, repeat all)
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // shows refresh progress on the menu item, or defers it until the item exists
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared as well, so a later onCreateOptionsMenu does not restart the
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * Looks up the seek bar again each time, and does nothing without one. While the service plays
     * this list, the bar is enabled, sized to the duration and set to the current position, with
     * -1 shown as "0:00". The title is replaced only when none is set yet or it shows no_track, so
     * a title from a now-playing broadcast is kept. progressUpdater is scheduled while playing.
     * Otherwise every control returns to the idle state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int dur = audioService.getDuration();
                if (dur != -1) {
                    setTotalTimeText(TimeFormatter.format(dur));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. Touch moves are forwarded to the service only
            // while it still plays this list, but the time text follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatMillis(progress));
                    }
                }
            });
            // isPlayingCurrentPlaylist is checked again inside, so the pause button appears only
            // for this list.
            updatePlayPauseButtons(audioService.isPlaying());
        } else { // service is null or is not playing current playlist
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeDisplay();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On connect, the service reference is stored, the bar refreshed and the blink started if this
     * list is paused. The playlists are then reconciled: if the service already has a non-empty
     * playlist that matches, the activity adopts the service's instance so both share one cursor
     * and state. If the service has no playlist or an empty one, it is given the activity's.
     * Pending auto-play runs next, then the shuffle and repeat icons are set from the stored
     * modes. On disconnect only serviceBound is cleared.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            updatePlayerUi();
            isSeekLoggingEnabled();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTicker != null) {
                    blinkTicker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPendingStart(isAutoplayEnabled());
                        isAutoplayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingStart(isAutoplayEnabled());
                }
                isAutoplayEnabled();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoLoad = false;
                } else if (pendingAutoLoad) {
                    playTrack(0);
                    pendingAutoLoad = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at "audio_cache.dat" and merges entries from
     * "Audio563810_cache.dat" into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio563810_cache.dat");
            isAutoplayEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
            isAutoplayEnabled();
        }
    };

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with themeColor; any other mode restores the
     * shuffle drawable in accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF both use the plain repeat
     * drawable but differ in tint (themeColor versus accentColor). In ALL_TRACKS the last
     * setColorFilter call sets the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF: {
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast instance is reused, so quick repeated toggles replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Both time setters look up their view lazily and skip silently when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing; it is saved with the instance state
     * and compared against no_track in several places.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * While paused, each tick flips the current time view between visible and invisible.
     * resetTimeDisplay stops it and leaves the view visible, but only when currentTimeView has
     * been looked up.
     */
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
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

    private void resetTimeDisplay() {
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing. It stops once playback
     * stops, the service reference is null, or seekBar was cleared by onStop. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatMillis(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }
            isSeekLoggingEnabled();
        }
    };

    private static String formatMillis(int millis) {
        return TimeFormatter.format(millis);
    }

    // brings the service playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is neither identical to the activity's nor matching the new
        // one, the method returns and the service is left alone. Otherwise the service cursor is
        // kept if it still points at the service's current item; if not, that item is searched in
        // the new list by item, then by uri. For example, a current item that moved from index 3
        // to 5 sets the cursor to 5. The playback state is copied, and the service then receives
        // the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshIds();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // fixed switches; several callers ignore the result
    private static boolean isProgressRefreshEnabled() {
        return true;
    }

    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isAutoplayEnabled() {
        return false;
    }

    /**
     * Ignores every broadcast unless the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.draviren.djkumatiemak.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.draviren.djkumatiemak.extra.STATE");
                intent.getIntExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Clears the title to an empty string, unless it already reads no_track, so a
                    // stopped player shows no stale title.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeDisplay();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // A full refresh also reschedules progressUpdater, since updatePlayerUi posts
                    // it while playing.
                    case Playing: {
                        isProgressRefreshEnabled();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeDisplay();
                        break;
                    }
                    // Shows the play button and starts the blinking time display; a later Playing
                    // or Preparing state stops the blink through resetTimeDisplay.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                        break;
                    }
                }
                // The list is redrawn after each state change so the adapter can show the new
                // state per row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.draviren.djkumatiemak.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing position extras count as 0.
                    int pos = intent.getIntExtra("com.draviren.djkumatiemak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatMillis(pos));
                } else {
                    isSeekLoggingEnabled();
                }
            } else if ("com.draviren.djkumatiemak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String title = intent.getStringExtra("com.draviren.djkumatiemak.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty text is blanked while the
                // service is stopped, unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (!"com.draviren.djkumatiemak.broadcast.TRACK_CHANGED".equals(action)
                    && "com.draviren.djkumatiemak.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title area; TRACK_CHANGED needs no handling here.
                String errMsg = intent.getStringExtra("com.draviren.djkumatiemak.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoplayEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.draviren.djkumatiemak.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the activity
     * playlist, keep the stored shuffle and repeat modes, are synced into the service and redrawn.
     * NOT_LOADED falls back to expanding from resources, and only an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.draviren.djkumatiemak.Audio563810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the playlist manager loaded a playlist from a file
                boolean serviceOnSamePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));
                // serviceOnSamePlaylist was computed before the playlist field is replaced,
                // because it must compare the service against the old list; a service with no
                // playlist also counts as the same.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist preLoaded = Audio563810_PlaylistManager.getLoadedPlaylist();
                if (preLoaded != null) {
                    playlist = preLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager, so the file reflects the
                    // modes and sync just applied.
                    savePlaylist();
                    if (serviceOnSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isProgressRefreshEnabled();
                    updatePlayerUi();
                    isSeekLoggingEnabled();
                    // Restarts the blink if the service was already paused on this list before the
                    // load.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                    }
                    isAutoplayEnabled();
                }
            } else if ("com.draviren.djkumatiemak.Audio563810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list from the bundled resources.
                expandPlaylist();
            } else if ("com.draviren.djkumatiemak.Audio563810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the playlist manager built a playlist from the bundled resources
                boolean serviceOnSamePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio563810_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // No savePlaylist call follows here, because the expand request set
                    // SAVE_AFTER_EXPANDING.
                    if (serviceOnSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoplayEnabled();
                }
                // Stops the spinner whether or not a playlist came back.
                stopRefreshSpinner();
            } else if (!"com.draviren.djkumatiemak.Audio563810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.draviren.djkumatiemak.Audio563810.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if STATUS is not a PlaylistStatus name; only ERROR_EXPANDING
                // stops the spinner, because only expansion starts it.
                String status = intent.getStringExtra("com.draviren.djkumatiemak.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * maxAge is in milliseconds; the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.draviren.djkumatiemak.Audio563810.PlaylistManager.action.LOAD",
                null, this, Audio563810_PlaylistManager.class);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME", "Audio563810_playlist.json");
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.draviren.djkumatiemak.Audio563810.PlaylistManager.action.SAVE",
                null, this, Audio563810_PlaylistManager.class);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME", "Audio563810_playlist.json");
        Audio563810_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles cache entries with the playlist and the service on a worker thread. A true result
     * makes onPostExecute redraw the list, unless the task was cancelled. The activity field must
     * be set before execute, since every step reads the activity's fields through it.
     */
    final class CacheSyncTask
            extends AsyncTask<Object,Object,Boolean> {
        Audio563810 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Checking isCancelled here avoids touching the adapter after onStop has cancelled the
            // task.
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean updated = false; // assume no changes made to cache
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Wi-Fi state gates the file checks, and cellular state gates starting queued
                // downloads.
                boolean wifi = NetworkUtils.isWifiConnected();
                boolean mobile = NetworkUtils.isCellularConnected();
                if (activity.audioService != null) {
                    boolean onSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, an empty item is used, so no row counts
                    // as the current track.
                    AudioItem currentItem = onSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (activity.audioCacheService.isReady(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.kept) {
                                    // A kept entry stays pinned only when on Wi-Fi and its file
                                    // exists, so being off Wi-Fi also unpins it.
                                    boolean ok = wifi && doesPathExist(activity, cacheItem.path);
                                    // item is kept - make sure its there, else un-pin it
                                    if (!ok) {
                                        activity.audioCacheService.setFlag(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded entry is pinned when its file checks
                                    // out; otherwise it is reset to NONE.
                                    boolean ok = wifi && doesPathExist(activity, cacheItem.path);
                                    if (ok) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // For example, on cellular a QUEUED playable non-live item starts
                                // downloading, while a row still marked PLAYING after the service
                                // moved to another track becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (mobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isPlayable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!onSamePlaylist || !currentTrack)) {
                                    // this item was previously playing - playlist changed
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // determine if item is currently playing
                            if (onSamePlaylist && currentTrack) {
                                // The current track's row is set to STREAMING, PLAYING or PAUSED
                                // from the live service state. A stopped service skips the row
                                // without marking a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else { // no audio player service
                    // Without a playback service, only the pin and download checks are made and no
                    // playing states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isReady(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.kept) {
                                    boolean ok = wifi && doesPathExist(activity, cacheItem.path);
                                    // item is kept - make sure its there, else un-pin it
                                    if (ok) {
                                        // A pinned entry whose file checks out needs no change and
                                        // is not counted as an update.
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Only downloaded entries are checked here; other states
                                        // are skipped without counting an update.
                                        continue;
                                    }
                                    boolean ok = wifi && doesPathExist(activity, cacheItem.path);
                                    if (ok) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }
    }

    /**
     * False for a null or empty path or without a cache service; otherwise the stored path is
     * resolved through the cache service before the file check.
     */
    private boolean doesPathExist(Audio563810 activity, String path) {
        return (activity.audioCacheService != null && path != null && path.length() > 0 ?
                new File(activity.audioCacheService.getPath(path)).exists() : false);
    }
}
