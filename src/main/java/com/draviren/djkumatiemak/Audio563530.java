/*
 * Shows a playlist of audio tracks in a list and drives playback through a bound audio service,
 * with play, pause, previous, next, shuffle and repeat buttons and a seek bar. The playlist comes
 * straight from resource arrays or, when they mark it expandable, from a playlist manager service
 * that loads, expands and saves it and answers with local broadcasts. Playback state comes back
 * through broadcasts and a once-a-second progress poll, and user actions go out as intents to the
 * service. onStart binds the service and registers the receivers, and onStop undoes both, so
 * service calls check audioService for null.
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

/**
 * Listens to its own control buttons, to row clicks from PlaylistAdapter, and to the adapter's
 * request to build a per-track context menu. Both adapter callbacks receive a playlist position.
 */
public class Audio563530 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener
{
    private static boolean defaultEnabled = true;

    /**
     * Set in onToolbarSwatchReady from the swatch's text colour and used as the control row's
     * background.
     */
    private int toolbarColor;

    /**
     * Stays -1 until onCreate fills it from AppInfo. It is passed to AppInfo.getStationName when
     * share text falls back to the station name.
     */
    int listeningIndex = -1;

    // Colors for the active and inactive control icons.
    private int activeColor = 0xdfffffff;
    /**
     * 0xdfffffff is white with alpha 0xDF (223 of 255). applyThemeColors replaces both values in
     * onCreate before any icon is tinted with them.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Created in onCreate. The adapter on it is created or updated only by refreshPlaylistAdapter
     * and by the service connection callback.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist the list shows. It is replaced by the service's own instance when that has the
     * same tracks, and by the manager's playlist after a load or expand broadcast, so other code
     * must not keep an old reference.
     */
    private Playlist playlist;

    private LocalBroadcastManager localBroadcaster;

    /**
     * Set only by cacheConnection. While it is null, the download and delete context actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on a chosen entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled governs the per-track context menu entry; shareMenuEnabled governs the toolbar
     * share action in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Context menu group IDs
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    /**
     * The group id names the action, while the menu item id carries the track position. The
     * ringtone, notification and alarm ids 1 to 3 also serve as runtime permission request codes,
     * so onRequestPermissionsResult can route a result back by sound type.
     */
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;

    /**
     * onContextItemSelected dispatches ids 11 to 19 to the download, cache and transport actions
     * on the track whose position is the menu item id.
     */
    private static final int QUEUE_DOWNLOAD_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_ONLY_MENU_GROUP_ID = 12;
    private static final int PLAY_CACHED_TRACK_MENU_GROUP_ID = 13;
    private static final int PLAY_STREAM_MENU_GROUP_ID = 14;
    private static final int PLAY_NOW_MENU_GROUP_ID = 15;

    private static final int PAUSE_MENU_GROUP_ID = 16;
    private static final int STOP_MENU_GROUP_ID = 17;
    private static final int REWIND_MENU_GROUP_ID = 18;
    private static final int DELETE_DOWNLOAD_MENU_GROUP_ID = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * the pending sound change.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Flipped on each blink tick. A tick shows the current time when the flag is true and hides it
     * when it is false.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as track info results, run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Each tick toggles the current time view between visible and invisible. startBlinking stops
     * the timer and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True when the resource track types mark the playlist expandable. It decides whether the
     * playlist goes through the manager service to be loaded, expanded and saved, and whether the
     * refresh action is offered.
     */
    private boolean playlistExpandable;
    private MediaCacheHelper cacheHelper;

    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * null until the track info dialog is first created.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info text. It is saved across recreation and reapplied after
     * layout in onPrepareDialog, and showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track info dialog. showTrackInfo fills them and onSaveInstanceState
     * stores them, so a recreated dialog can show them again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is set before showDialog(3) and cleared when the
     * result arrives or the fetch is cancelled; finding it in saved state tells onCreate that a
     * fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataLoadTask trackInfoTask;

    /**
     * The uri that isNewHtml compares against, restored from saved state. Being volatile, a write
     * from one thread is seen by reads on another.
     */
    volatile String lastHtml;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which marks this
     * instance as being torn down for a configuration change.
     */
    private boolean retainingInstance;

    /**
     * The sound type (ringtone, notification or alarm group id) and the track position that wait
     * on a permission; -1 in both means nothing is pending. The two are always set together and
     * reset together.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The toolbar refresh item found in onCreateOptionsMenu. It is null before the menu is built
     * and when the playlist has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Set by showRefreshAction while refreshItem is still null, so onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * These views are looked up lazily by the set* helpers. onStop nulls the title view and the
     * seek bar so they are found again after a restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while the track info dialog is open. Its OK and cancel handlers clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Null until playbackConnection connects and again after onDestroy, which is why each use
     * checks for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * The text last passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to tell a real title from the placeholder.
     */
    private String statusText;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PodcastPlayerType playerType = PodcastPlayerType.STREAM;

    /**
     * One reused toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast statusToast = null;

    /**
     * serviceBound is true between connect and disconnect, and bindPending is set whenever
     * bindService is called. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // Set to the index of a track we're about to autoplay
    // as soon as we're bound to the audio service.
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to play once both the playlist and the service are ready. onCreate clears
     * it, and it is cleared again after it has been acted on.
     */
    private boolean autoPlayPending;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent registered under a
     * given key can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Delegates to the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Receives the audio service once bindService in onStart or playTrack connects. It then
     * reconciles the activity's playlist with the service's playlist and runs any pending
     * autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder and the service is read from its reference. A
            // null result leaves audioService null, and every service-dependent step below is then
            // skipped.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();

            serviceBound = true;

            // The controls first show the service as it was found, before the playlists are
            // reconciled.
            updatePlaybackUi();

            // Blink the current time while this playlist is paused.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Examine the playlist that's currently being played by the
            // service. If it has the same tracks, take it over; if the
            // service has no playlist, hand it this one.
            if (Audio563530.this.playlist != null && audioService != null) {
                // Example: the activity built a 5-track playlist from resources, and the service
                // already plays a playlist whose tracks match it; the activity then adopts the
                // service's instance, so the list shows that instance's current track. An empty or
                // absent service playlist is replaced by the activity's playlist. A non-empty
                // service playlist with other tracks is left alone.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    boolean sameUrls = Audio563530.this.playlist.matches(
                            currentPlaylist);
                    if (sameUrls) {
                        // From here the activity and the service hold the same Playlist object.
                        Audio563530.this.playlist = currentPlaylist;

                        audioService.startIndex = 0;

                        audioService.setPendingStart(
                                false);

                        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                        // The adapter may not exist yet while the playlist is loading; in that
                        // case refreshPlaylistAdapter later creates it with the adopted playlist.
                        if (currentAdapter != null) {
                            ((PlaylistAdapter)currentAdapter).setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(
                            Audio563530.this.playlist);

                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                }

                // If we need to autoplay the supplied track, do that here.
                // The autoplay track could have been set either by onCreate()
                // or by a broadcast receiver getting a response from the
                // PlaylistManager service.
                if (autoPlayTrack >= 0) {
                    // A specific track from the launch intent takes priority over the generic
                    // autoplay flag. Both are cleared so that a later reconnect does not start
                    // playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are drawn from the stored preferences, which take priority over the
            // playlist's own modes in getShuffleMode and getRepeatMode.
            updateShuffleIcon(Audio563530.this.getShuffleMode());
            updateRepeatIcon(Audio563530.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it calls setCurrent with the shared cache file name and then mergeAndDeleteCache
     * with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();

            cacheBound = true;

            cacheService.setCurrent("audio_cache.dat");

            cacheService.mergeAndDeleteCache("Audio563530_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            cacheHelper = null;
        }
    };

    /**
     * Polls the service position into the seek bar and the current time text. It re-posts itself
     * on the seek bar every 1000 ms only while the service is playing, so a pause or stop ends the
     * loop, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // -1 means the service has no position. The bar is then given -1, which a SeekBar
            // clamps to its minimum, and the time shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Inflates audio_main. onCreate uses the recycler view from this layout without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Produces "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase()+"_event";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio563530_activity_title);
    }

    /**
     * Builds the controls and the list, restores saved state, and then chooses how to obtain the
     * playlist: wait for a manager operation that is already running, ask the manager to load it,
     * or build it directly from resource arrays. Binding the service and registering receivers are
     * left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio563530_activity_title);

        // The stub must be inflated before the findViewById calls below, because the control
        // buttons live in the inflated layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the ids of the views in the inflated layout, so
            // findViewById(R.id.play) and similar lookups below still resolve.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A button is looked up only when it is not cached yet, and each button found routes its
        // clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // On a fresh instance the field is always -1 at this point, so the value comes from
        // AppInfo.
        if (listeningIndex == -1) {
            listeningIndex = AppInfo.getListeningIndex(this);
        }

        // Set when a track info fetch was interrupted by recreation. It forces an immediate
        // playlist reload below.
        boolean trackInfoJustRestored = false;

        // The keys read here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoJustRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Whether to start a progress indicator on the refresh action when it
            // appears on the toolbar. If that action is shown but not started it will
            // do so in onCreateOptionsMenu().
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Whether to show the refresh action on the current activity instance.
            // If it needs to be shown have onCreateOptionsMenu do so.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay track is taken from the launch intent only on a fresh start, so a rotation
        // does not trigger it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, its result broadcast will deliver the
        // playlist, so no new request is made. The expandable flag is recomputed only on a fresh
        // start, because otherwise it was restored above.
        if (Audio563530_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Detect from the given track types array whether
                // the current playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio563530_track_types, R.array.Audio563530_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio563530_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // Attempt to detect from the given track types array whether
            // the current playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio563530_track_types, R.array.Audio563530_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Refresh immediately if needed.
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoJustRestored) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            }
            else {
                // Not expandable, so just create the playlist from
                // resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistPath = "Audio563530/playlist_1004127_823661_563530";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio563530_track_files,
                        R.array.Audio563530_track_titles,
                        R.array.Audio563530_track_descriptions,
                        R.array.Audio563530_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();

                // Get an adapter loaded up
                refreshPlaylistAdapter();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wmanager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wmanager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to resolve the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Play, pause, previous, next, the title and both times get activeColor; shuffle and repeat
     * start in inactiveColor until updateShuffleIcon and updateRepeatIcon apply per-mode colours.
     * An argument of -1 means activeColor is resolved from the toolbar theme. Because -1 is also
     * opaque white (0xFFFFFFFF) as an ARGB int, that colour counts as the sentinel as well.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int colorResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A zero resource id means the theme attribute did not resolve, so activeColor keeps
            // its previous value.
            if (colorResId != 0) {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeResource(this, colorResId));
            }
        }
        else {
            activeColor = toolbarColor;
        }

        // inactiveColor equals activeColor unless the theme attribute resolves; in that case it is
        // the blendWith result of the theme colour and activeColor.
        inactiveColor = activeColor;
        int colorResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (colorResId != 0) {
            inactiveColor = ThemeUtils.blendWith(ThemeUtils.getThemeResource(this, colorResId), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The swatch text colour, unless it is -1, becomes the background of the control row. The
     * toolbar colour is passed on to applyThemeColors, -1 sentinel included.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int toolbarColor)
    {
        if (textColor != -1) {
            this.toolbarColor = textColor;
            LinearLayout controlRow = (LinearLayout)findViewById(R.id.music_controls);
            if (controlRow != null) {
                controlRow.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    /**
     * Binds the audio service and registers the three local receivers. Each step is guarded, so a
     * repeated onStart without an onStop neither binds nor registers twice. updatePlaybackUi shows
     * the idle state until the connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Make sure we're using the right style of player
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if needed and keeps it alive while the binding lasts.
            Intent startIntent = new Intent("com.draviren.djkumatiemak.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app's process reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draviren.djkumatiemak.broadcast.STATE_CHANGED");
            filter.addAction("com.draviren.djkumatiemak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.draviren.djkumatiemak.broadcast.POSITION_CHANGED");
            filter.addAction("com.draviren.djkumatiemak.broadcast.TRACK_CHANGED");
            filter.addAction("com.draviren.djkumatiemak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.draviren.djkumatiemak.Audio563530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.draviren.djkumatiemak.Audio563530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.draviren.djkumatiemak.Audio563530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.draviren.djkumatiemak.Audio563530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.draviren.djkumatiemak.Audio563530.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Runs only when the activity comes back from the stopped state. An expanded playlist is
     * expanded again, and a saved one is reloaded if it is no older than 24 hours; any other
     * status leaves the current playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Activity was just restarted, check and see if it
        // needs to refresh its playlist again.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio563530_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground,
     * before any stop or teardown.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: it saves the playlist, cancels the cache sync, unbinds, unregisters the
     * receivers, and drops views that must be looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist into the playlist loader service
        // if we know it's expandable and it isn't already being
        // saved or expanded.
        if (playlistExpandable && !Audio563530_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only what was bound, also while pending; unbinding a connection that is not
        // bound throws.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view and seek bar are looked up again after a restart; the two time views stay
        // cached.
        trackTitleView = null;
        seekBar = null;

        // Also resets startProgressWhenReady, so a load that is still running does not bring the
        // spinner back by itself.
        hideRefreshAction();
    }

    /**
     * Cancels the metadata fetch and drops its item. When the activity is being recreated,
     * onSaveInstanceState has already stored pendingItem, so the new onCreate can restart the
     * fetch.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Runs during a configuration change, between onStop and onDestroy, and marks this instance as
     * one that is being replaced.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything written here is read back in onCreate under the same keys. pendingItem is written
     * only while a fetch is in progress, and onCreate tests for exactly that.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing; otherwise the key is not
        // written and the offset restores as 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Restoring of instance data is done mostly in onCreate()
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. It first hands
     * the manager a playlist built without tracks that carries this activity's path, modes and id,
     * then starts EXPAND with the array resource ids and the file name, with SAVE_AFTER_EXPANDING
     * set. The outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and those handlers
     * hide the spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.draviren.djkumatiemak.Audio563530.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio563530_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistPath = "Audio563530/playlist_1004127_823661_563530";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist restored = builder.build();

        Audio563530_PlaylistManager.setCurrentPlaylist(restored);

        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio563530_track_files);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio563530_track_titles);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio563530_track_descriptions);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio563530_track_types);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME", "Audio563530_playlist.json");
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Try to create and attach the recycler adapter to the recycler view.
     * If the adapter already exists, update its dataset.
     */
    private void refreshPlaylistAdapter()
    {
        // If the main view wasn't created yet, wait until it's
        // ready to do the update.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click listener and context
        // menu listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio563530);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preference file, separate from the named file used
        // by getPrefs. savePlaybackState writes listIndex there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay the requested track if needed.
        if (playlist != null && audioService != null) {
            // Autoplay interrupts only a stopped service, or one paused on a different playlist; a
            // playing service, or one paused on this playlist, keeps its track. The request is
            // used up either way.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // We're trying to autplay something but we couldn't
                // at startup because we had to load or expand a playlist.
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions are ignored. Any other position goes to playTrack, which treats it as a
     * playlist index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, then hands the whole playlist to the service and starts
     * its play action with that index. Nothing is sent when the adapter has no item there or the
     * service is not connected, though the index change remains. If the binding was lost, the play
     * intent is bound again so that the connection callback refreshes the controls.
     */
    private void playTrack(int newTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newTrackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The adapter is cast to PlaylistAdapter; an adapter of another type would throw
            // ClassCastException.
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(newTrackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;
                audioService.setPendingStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX", newTrackIndex);
                startService(intent);

                // Look the title view up again on the next update.
                trackTitleView = null;

                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // gets the shared preferences reference
    private SharedPreferences getPrefs() {
        // Holds REPEAT_MODE and PLAYLIST_MODE in a file with a fixed name, unlike getPreferences,
        // whose file belongs to this activity.
        return getSharedPreferences("com.draviren.djkumatiemak.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the activity's playlist, updates the icon, stores the
     * mode name, and shows a toast only for a non-empty message. commit writes synchronously, so
     * the stored mode can be read back immediately.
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    // Change the playlist mode. A playlist can be shuffled
    // (i.e., randomized) or sequential.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        // Each switch to SHUFFLE reshuffles the activity's playlist again. A switch to SEQUENTIAL
        // only changes the mode and does not restore any order here.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = mode;

            // The service's playlist is reshuffled only when sameAs reports that it differs from
            // the activity's playlist. Without an activity playlist it is always reshuffled.
            boolean shuffle = mode == Playlist.ShuffleMode.SHUFFLE;
            if (shuffle) {
                boolean resave = true;
                if (playlist != null) {
                    resave = !current.sameAs(playlist);
                }
                if (resave) {
                    current.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The stored name wins, defaulting to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. The fallbacks below run
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Works like getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, with the
     * playlist, service and SEQUENTIAL fallbacks used only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Saves the current track state, list index, etc.
    private void savePlaybackState() {
        int listIndex = 0;

        if (layoutManager != null) {
            // Stores the first fully visible row, for refreshPlaylistAdapter to scroll back to. -1
            // means no row is fully visible, as with an empty list, and becomes 0. Nothing is
            // written when layoutManager is null.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu and keeps or removes the share and refresh items. If showRefreshAction was
     * called before the menu existed, startProgressWhenReady is set and the spinner is attached
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide the share menu item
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

        // Show or hide the refresh menu item based on whether the playlist
        // supports refreshing.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries follow the
     * stored modes even after the buttons changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu shuffleMenu = modeMenu.getSubMenu();

            // Check the menu item matching the shuffle mode
            if (shuffleMenu != null) {
                mode = getShuffleMode();

                int shuffleId = R.id.shuffle_mode_off;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleId = R.id.shuffle_mode_on;
                }

                MenuItem sequential = shuffleMenu.findItem(shuffleId);
                if (sequential != null) {
                    sequential.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatMenu = repeatModeMenu.getSubMenu();

            if (repeatMenu != null) {
                repeatMode = getRepeatMode();
                int toCheck = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        toCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        toCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        toCheck = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatMenu.findItem(toCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for the shuffle entries, and for the repeat entries when there is no
     * playlist, so super also receives those.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh:
            {
                // The scroll state is saved first. A full expand then runs, and its result
                // broadcast replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                handled = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.share:
            {
                // Show the Android share dialog
                String listeningTo = "";

                // The text comes from the service's current track title, ignoring the no_track
                // placeholder, plus the track's uri. If the service has no track, it comes from
                // the playlist's current item through buildShareText. If both give nothing, the
                // station name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getTrackTitle();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, songTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUri()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    listeningTo = buildShareText(playlist.currentItem());
                }

                if (listeningTo.length() == 0) {
                    String title = AppInfo.getStationName(this, listeningIndex);
                    listeningTo = getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // Returns whether we're playing songs in the current playlist.
    private boolean isPlayingThisPlaylist()
    {
        // False whenever the service or the playlist is missing; otherwise Playlist.matches
        // decides.
        boolean sameList = false;

        if (audioService != null && playlist != null) {
            sameList = playlist.matches(audioService.getPlaylist());
        }

        return sameList;
    }

    /**
     * Each entry is added with the action as its group id and the track position as its item id,
     * which onContextItemSelected decodes. An invalid position produces no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        Playlist playlist = null;
        playlist = this.playlist;

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.itemAt(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only when isNotPhoneDevice returns true: when there is no
        // telephony manager, or the phone type is anything but PHONE_TYPE_NONE.
        if (ringtoneEnabled) {
            if (isNotPhoneDevice()) {
                menu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track position and the group id selects the action. Unknown groups go to
     * super; every known group returns true, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int index = item.getItemId();
        // An id of -1 does not belong to a track entry.
        if (index == -1) {
            // Pass these along to the parent class
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        AudioItem audioItem;
        Playlist playlist = this.playlist;
        Intent intent = null;

        switch (groupId) {
            case TRACK_INFO_MENU_GROUP_ID:
                // Stores the item and shows progress dialog 3; onPrepareDialog for that id starts
                // the metadata fetch.
                if (playlist != null) {
                    AudioItem infoItem = playlist.itemAt(index);
                    if (infoItem != null) {
                        infoItem.source.isLive();
                        pendingItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;
            case RINGTONE_MENU_GROUP_ID: {
                if (ringtoneEnabled) {
                    // The write-settings permission is checked first. Without it the user is sent
                    // to the system screen, and onActivityResult resumes from there.
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_MENU_GROUP_ID, index);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_MENU_GROUP_ID, index);
                    }
                }
                break;
            }
            case NOTIFICATION_MENU_GROUP_ID: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_MENU_GROUP_ID, index);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP_ID, index);
                    }
                }
                break;
            }
            case ALARM_MENU_GROUP_ID: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_MENU_GROUP_ID, index);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_MENU_GROUP_ID, index);
                    }
                }
                break;
            }
            case SHARE_MENU_GROUP_ID:
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            String listeningTo = buildShareText(audioItem);

                            if (listeningTo.length() == 0)
                            {
                                String title = AppInfo.getStationName(this, listeningIndex);
                                listeningTo = getString(R.string.listening_to, title);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case QUEUE_DOWNLOAD_MENU_GROUP_ID: {
                if (playlist != null) {
                    audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        // Only playable, non-live tracks are queued. The play intent is wrapped in
                        // a PendingIntent that goes to the cache service together with the
                        // download request.
                        if (audioItem.isPlayable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntent.getService returns an existing token for an equal
                            // intent with the same code, and extras are not part of that equality.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.draviren.djkumatiemak.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX", index);
                            intent.putExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio563530_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.draviren.djkumatiemak.extra.TITLE", title);
                            }

                            // Also pass along a pending intent that will be executed
                            // by the audio service to load this playlist if it isn't
                            // already loaded.
                            Intent loadIntent = Audio563530_PlaylistManager.createLoadIntent(this, "Audio563530_playlist.json");

                            intent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingAudio = PendingIntent.getService(this, requestCode,
                                    intent, 0);

                            if (pendingAudio != null) {
                                // With the cache service bound, the download is queued directly.
                                // Otherwise a DOWNLOAD intent carries the same uri, the autoplay
                                // flag and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri,
                                            false,
                                            true,
                                            pendingAudio);
                                }
                                else {
                                    intent = new Intent(
                                            "com.draviren.djkumatiemak.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY", true);
                                    intent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY_INTENT", pendingAudio);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case DOWNLOAD_ONLY_MENU_GROUP_ID: {
                if (playlist != null) {
                    audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        if (audioItem.isPlayable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.draviren.djkumatiemak.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case PLAY_CACHED_TRACK_MENU_GROUP_ID: {
                // This entry calls cancelDownload for the track's uri.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case PLAY_STREAM_MENU_GROUP_ID: {
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case PLAY_NOW_MENU_GROUP_ID: {
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case PAUSE_MENU_GROUP_ID: {
                // Pause, rewind and stop act only when the service plays this playlist and the
                // chosen index is playable.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (isCurrent && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case REWIND_MENU_GROUP_ID: {
                // Rewind seeks to 0 and sets the cached size of the track's uri to 0. When another
                // playlist is playing, only the size is reset. The list is redrawn whenever either
                // of these happened.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (isCurrent && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setSize(playlist.uriAt(index), 0);
                        }

                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setSize(playlist.uriAt(index), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case STOP_MENU_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (isCurrent && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            }
            case DELETE_DOWNLOAD_MENU_GROUP_ID: {
                if (playlist != null) {
                    AudioItem itemToRemove = playlist.itemAt(index);
                    if (itemToRemove != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(itemToRemove.uri);
                        }
                        else {
                            intent = new Intent("com.draviren.djkumatiemak.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI", itemToRemove.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE. Without that permission it is
     * requested with the sound type as request code, after a rationale dialog when the system asks
     * for one, and onRequestPermissionsResult finishes the job. With the permission the sound is
     * set at once and the pending fields are cleared.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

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
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio563530.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case RINGTONE_MENU_GROUP_ID:
                    sendRingtoneIntent(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU_GROUP_ID:
                    sendRingtoneIntent(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_GROUP_ID:
                    sendRingtoneIntent(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument. The
     * cancel listener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Results are routed by request code, which is the sound type. The pending fields are cleared
     * after every result, including denials and codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU_GROUP_ID:
                // An empty grantResults array, which an interrupted request can produce, counts as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK opens the system write-settings screen for this package. onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS checks the permission again and resumes the request; Cancel or
     * dismissing the dialog drops it.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.draviren.djkumatiemak"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) there is no runtime check, and the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /** Clears the track-info fields. */
    static void resetTrackFields(Audio563530 activity) {
        // Empty strings lead onPrepareDialog to hide the artist, album, year, statistics and
        // description sections and to show the no-title text.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    /** Shows the track-info fields in the dialog's views, once they exist. */
    static void bindTrackViews(Audio563530 activity) {
        // The arguments go in the order title, artist, album, year, listener statistics,
        // description.
        showTrackInfoTexts(activity.trackInfoView, activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription);
    }

    /**
     * Only hides the refresh spinner.
     */
    static void prepareTrackPanel(Audio563530 activity) {
        activity.hideRefreshAction();
    }

    /**
     * Clears the fetch state at once, then on the UI thread replaces progress dialog 3 with track
     * info dialog 2. A non-empty song title is added after two line separators; "Morning Mix" with
     * "Song A" gives "Morning Mix", a blank line, then "Song A". Artist, album and year are always
     * blanked, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // TrackResult.empty() is compared by reference, so only that exact instance
                    // counts as empty.
                    if (trackResult == null ||
                            trackResult == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");

                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackResult.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Status 0 selects the offline string and any other value the online one;
                        // each statistic goes on its own line.
                        trackInfoShoutcast = getString(
                                trackResult.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + newline +
                                getString(R.string.metadata_current_listeners,
                                        trackResult.currentListeners,
                                        trackResult.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                        trackResult.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners,
                                        trackResult.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate,
                                        trackResult.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new result starts at the top; onSaveInstanceState records any later
                    // scrolling.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null &&
                !html.equals(lastHtml);
    }

    /**
     * Dialog 2 is the track info dialog built around trackInfoView, and dialog 3 is an
     * indeterminate progress dialog shown while metadata loads. The views are filled in
     * onPrepareDialog, which runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, and removeDialog discards the dialog so that
                        // the next request creates it fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDlg;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 it fills each section from the fields, or hides the heading, rule and text of a
     * section whose field is empty. For dialog 3 it starts the fetch for pendingItem, so a dialog
     * shown again after recreation starts fetching again.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // When the dialog is recreated while not marked as showing, or the view is
                // missing, the texts are left as they are.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Show or hide the artist information
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show or hide the album information
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show or hide the release year information
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show or hide the shoutcast information
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show or hide the description information
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so that the scroll runs after the new text has been laid out;
                            // scrolling at once would be clamped to the old content height.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    // Live items use the stream metadata task only when isNewHtml reports the uri
                    // as different from lastHtml; otherwise the empty result is shown immediately.
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Audio563530LoadCallback loadCallback = new Audio563530LoadCallback(this, item);
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(loadCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                        else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    }
                    else {
                        // Non-live items read their tags either from an asset file descriptor or
                        // from the uri, depending on item.isAsset.
                        pendingItem = item;
                        TrackInfoCallback metadataCallback = new Audio563530TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(metadataCallback);
                            trackInfoTask = task;

                            try
                            {
                                String url = item.uri;
                                // Asset paths are resolved under the playlist folder when it is
                                // non-empty. A dialog restored after rotation may come before the
                                // playlist, which the manager still holds.
                                Playlist source = playlist != null ? playlist : Audio563530_PlaylistManager.getCurrentPlaylist();
                                String prefix = source != null ? source.folder : null;
                                if (prefix != null && !"".equals(prefix)) {
                                    url = prefix + "/" + url;
                                }
                                // openFd throws IOException for a missing or compressed asset. The
                                // catch then clears the fetch state and posts a reload runnable
                                // for the item.
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Audio563530ReloadRunnable(this, item));
                                }
                            }
                        }
                        else {
                            MediaFileMetadataTask task = new MediaFileMetadataTask(metadataCallback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri});
                        }
                    }
                }
                else {
                    // Reached when the progress dialog is shown with no pending item; an error
                    // runnable is posted instead of a fetch.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio563530ErrorRunnable(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * Only the write-settings request is handled here. If the permission has now been granted and
     * a request is pending, setSoundWithPermission continues with the storage check; otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case (REQUEST_CODE_WRITE_SETTINGS): {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when there is no telephony manager, or when the reported phone type is not
     * PHONE_TYPE_NONE.
     */
    private boolean isNotPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, and a non-live
     * item; each failure shows a toast that names the sound type. The item, the playlist folder
     * and the RingtoneManager type then go to SetRingtoneService.
     */
    private void sendRingtoneIntent(int trackIndex, int type)
    {
        String storageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.itemAt(trackIndex);
            }

            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The ringtone type is refused when isNotPhoneDevice is false, the reverse of the
                // condition under which onCreateTrackContextMenu adds the entry.
                if (!isNotPhoneDevice() &&
                        type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets a user-friendly string corresponding to a ringtone type that
     * can be placed into a string that says "Unable to set <sound> sound..."
     * @param type One of the RingtoneManager.TYPE_* values.
     * @return String.
     */
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types this class uses are mapped; any other type throws
        // IllegalArgumentException.
        String string = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                string = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                string = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                string = getString(R.string.notification_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: "+type);
            }
        }
        return string;
    }

    /**
     * Builds a string containing the correct sharing information based on which
     * audio track was selected.
     *
     * @param item The AudioItem referring to the item the user wants to share.
     * @return String, which may be blank.
     */
    private String buildShareText(AudioItem item)
    {
        // Examples: title "Song" with album "LP", no artist and year "1999" gives "Song (LP,
        // 1999)"; artist "Ann" alone gives "Song (Ann)"; a title alone gives "Song". Without a
        // title, the uri alone is used.
        String listeningTo = "";

        if (item != null) {
            // If there is a title, append any album, artist and year
            // in parentheses after it.
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Build metadata text
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    listeningTo = title + " (";
                    if (haveAlbum) {
                        listeningTo += album;
                        if (haveArtist) {
                            listeningTo += ", "+artist;
                            if (haveYear) {
                                listeningTo += ", "+year;
                            }
                        }
                        else {
                            if (haveYear) {
                                listeningTo += ", "+year;
                            }
                        }
                    } else {
                        if (haveArtist) {
                            listeningTo += artist;
                            if (haveYear) {
                                listeningTo += ", "+year;
                            }
                        }
                        else {
                            if (haveYear) {
                                listeningTo += year;
                            }
                        }
                    }
                    listeningTo += ")";
                }
                else {
                    listeningTo = title;
                }

                // A uri is appended after one space, so "Song (Ann)" with uri u becomes "Song
                // (Ann) u" before it is wrapped in the listening_to string.
                if (item.hasUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                // If there's no title, try to use the URL instead if it's there.
                if (item != null) {
                    String url = item.uri;
                    if (url != null && url.length() > 0) {
                        listeningTo = item.uri;
                    }
                }
            }
        }

        // A blank item yields empty text, so callers' zero-length checks fall back to the app name.
        if (listeningTo.length() > 0) listeningTo = getString(R.string.listening_to, listeningTo);

        return listeningTo;
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Pause and stop send the matching actions. Previous and next go through the service only
     * while it plays this playlist; otherwise they only move the playlist's cursor and redraw the
     * list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.currentIndex();
                    }
                    playIntent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist returned true, so audioService is non-null here.
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast for the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the refresh item's view with an indeterminate ProgressBar. Before the menu exists,
     * it records the request so that onCreateOptionsMenu can act on it.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh item's normal view and cancels any request still waiting for the menu.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    // Hands a newly loaded playlist to the audio service, keeping the
    // current track when the service's playlist has the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Gives a new playlist to the service while keeping the service's current track. The
        // service keeps its own playlist when that has other tracks and is not identical to the
        // activity's.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // refreshIds runs before the identity and match checks below.
                Playlist.refreshIds();
                // An identical playlist needs no index work. Otherwise the new playlist must match
                // the service's tracks, or the method returns and the service keeps its playlist.
                if (!currentPlaylist.isIdenticalTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the service playlist's index is 2, but the service's current item
                    // now sits at position 4 of the new playlist. isSame fails for index 2,
                    // indexOfItem finds 4, and the new playlist is set to 4. If neither the item
                    // nor its uri is found, the index stays -1 and is not applied.
                    int trackIndex = currentPlaylist.currentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.isSame(
                                    currentPlaylist.itemAt(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOfItem(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied even when the playlists are identical.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist.
            audioService.setPlaylist(newPlaylist);

            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart and cleared in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
     * into the service and refresh the list. LOADED also saves it and can start the pause blink,
     * while EXPANDED hides the spinner. NOT_LOADED falls back to an expand, and an expand error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.draviren.djkumatiemak.Audio563530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameUrls is computed against the previous playlist, before that is replaced
                // below. It is true when the service has no playlist or has one that matches the
                // old list.
                boolean sameUrls = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist))) {
                    sameUrls = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio563530_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(Audio563530.this.getShuffleMode());
                    updateRepeatIcon(Audio563530.this.getRepeatMode());

                    // The adopted playlist is saved through the manager straight after loading.
                    savePlaylist();

                    if (sameUrls) {
                        // sameUrls can only be true with a service present, so audioService is
                        // non-null here.
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Blink the current time while this playlist is paused.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.draviren.djkumatiemak.Audio563530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.draviren.djkumatiemak.Audio563530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameUrls = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist))) {
                    sameUrls = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio563530_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(Audio563530.this.getShuffleMode());
                    updateRepeatIcon(Audio563530.this.getRepeatMode());

                    if (sameUrls) {
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.draviren.djkumatiemak.Audio563530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.draviren.djkumatiemak.Audio563530.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.draviren.djkumatiemak.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Hide the indeterminate progress on the refresh button.
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this playlist;
     * broadcasts about any other playlist are dropped at the start.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.draviren.djkumatiemak.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.draviren.djkumatiemak.extra.STATE");

                intent.getIntExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);

                // The state extra must name an AudioService.PlaybackState constant; a null or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // While a track is prepared, the new title, the pause button and a reset
                    // position are shown.
                    case Preparing: {
                        // Updated the status text based on the name of the currently playing track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    }
                    // Of all the states, only Paused starts the blink timer.
                    case Paused: {
                        // Update play/paused button indicators.
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused.
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }
                    case Stopped: {
                        // The seek bar can be null after onStop, so it is looked up here to make
                        // the reset apply.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        // Update play/paused button indicators.
                        updatePlayPauseButtons(false);

                        startBlinking();

                        // A real title is cleared to an empty string on stop, while the no_track
                        // placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // The list is redrawn after every state change so that row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.draviren.djkumatiemak.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.draviren.djkumatiemak.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.draviren.djkumatiemak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder. A real text is blanked while the
                // service is stopped and the title on screen is not the placeholder.
                String nowPlayingText = intent.getStringExtra("com.draviren.djkumatiemak.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.draviren.djkumatiemak.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.draviren.djkumatiemak.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.draviren.djkumatiemak.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered for the set and error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public final static String RINGTONE_SET = "com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_SET";
        public final static String ERROR = "com.draviren.djkumatiemak.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (RINGTONE_SET.equals(action)) {
            }
            else if (ERROR.equals(action)) {
            }
        }
    }

    /**
     * Walks the playlist on a background thread to align cache entries with the files on disk and
     * with playback, and returns whether any entry changed; onPostExecute then redraws the list if
     * an adapter exists. It reads the activity's playlist and services through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio563530 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object rebindNeeded) {
            // doInBackground always returns a Boolean, so the cast and the unboxing hold.
            Boolean ok = (Boolean)rebindNeeded;
            if (isCancelled()) {
            }
            else {
                if (ok &&
                        activity.recyclerView != null) {
                    // If we already have a recycler adapter, update its contents.
                    // Otherwise we'll ignore this until it's time to create the recycler adapter.
                    RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean reload = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both network checks are made once per run, before the loop starts.
                boolean wifiAvailable = NetworkUtils.isWifiConnected();
                boolean cellEnabled = NetworkUtils.isCellularConnected();
                if (activity.audioService != null) {
                    boolean inCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands as the current
                    // item, so no entry here counts as current.
                    AudioItem currentTrack = inCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int tracks = activity.playlist.size();

                    // The loop checks isCancelled on every step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // Check that the cached file is still there.
                                if (cacheItem.kept) {
                                    // A kept entry keeps its flag only when its file is found. The
                                    // file is looked for only while wifi is connected, so without
                                    // wifi haveFile stays false and the flag is cleared.
                                    boolean haveFile = false;
                                    if (wifiAvailable && activity.cacheService != null) {
                                        if (cacheItem.path != null &&
                                                cacheItem.path.length() > 0) {
                                            String filename = activity.cacheService.getPath(cacheItem.path);
                                            File file = new File(filename);
                                            if (file.exists()) {
                                                haveFile = true;
                                            }
                                        }
                                    }

                                    if (!haveFile) {
                                        activity.cacheService.setFlag(uri, false);
                                        reload = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry that is not kept becomes kept if its file
                                    // is found, and goes back to NONE otherwise; in both cases the
                                    // list is reloaded.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveFile = false;
                                        if (wifiAvailable && activity.cacheService != null) {
                                            if (cacheItem.path != null &&
                                                    cacheItem.path.length() > 0) {
                                                String filename = activity.cacheService.getPath(cacheItem.path);
                                                File file = new File(filename);
                                                if (file.exists()) {
                                                    haveFile = true;
                                                }
                                            }
                                        }

                                        if (haveFile) {
                                            activity.cacheService.setFlag(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        reload = true;
                                    }
                                }

                                // Start queued downloads and stop tracks that are no longer playing.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while cellular is connected and the
                                // track is playable and not live. Playing or streaming entries
                                // that are not the current track of this playlist are marked
                                // STOPPED.
                                if (cellEnabled &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isPlayable() &&
                                            !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!inCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        reload = true;
                                    }
                                }
                            }

                            // The current track is then marked STREAMING or PLAYING while it
                            // plays, and PAUSED while it is paused; a stopped service leaves its
                            // state unchanged.
                            if (inCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    reload = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        reload = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Simply clean up any deleted entries.
                    int tracks = activity.playlist.size();
                    // Without the audio service, only the file checks are repeated; no playback
                    // states change.
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.kept) {
                                    boolean haveFile = false;
                                    if (wifiAvailable && activity.cacheService != null) {
                                        if (cacheItem.path != null &&
                                                cacheItem.path.length() > 0) {
                                            String filename = activity.cacheService.getPath(cacheItem.path);
                                            File file = new File(filename);
                                            if (file.exists()) {
                                                haveFile = true;
                                            }
                                        }
                                    }

                                    if (!haveFile) {
                                        activity.cacheService.setFlag(uri, false);
                                        reload = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveFile = false;
                                        if (wifiAvailable && activity.cacheService != null) {
                                            if (cacheItem.path != null &&
                                                    cacheItem.path.length() > 0) {
                                                String filename = activity.cacheService.getPath(cacheItem.path);
                                                File file = new File(filename);
                                                if (file.exists()) {
                                                    haveFile = true;
                                                }
                                            }
                                        }

                                        if (haveFile) {
                                            activity.cacheService.setFlag(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        reload = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the AsyncTask here is untyped and returns Object.
            return new Boolean(reload);
        }
    }

    /**
     * Rebuilds the control row from the service. With no service, or another playlist playing, it
     * disables the seek bar and shows zero times and the no_track title. Otherwise it sets the
     * bar's maximum to the track duration, fills in position and times, starts the once-a-second
     * poll while playing, and installs the seek listener.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing real is shown yet, so
                    // a now-playing text set by the receiver is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Set current and total time indicators.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the progress loop; it ends by itself once isPlaying turns false.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist's track; in either case
                        // the time text follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist, allowing a stored
     * version no older than the given age in milliseconds.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.draviren.djkumatiemak.Audio563530.PlaylistManager.action.LOAD", null, this, Audio563530_PlaylistManager.class);
        loadIntent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME", "Audio563530_playlist.json");
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; on the latter, the
        // receiver calls expandPlaylist.
        loadIntent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Hands the current playlist to the playlist manager to be saved.
     */
    private void savePlaylist() {
        Intent loadIntent = new Intent("com.draviren.djkumatiemak.Audio563530.PlaylistManager.action.SAVE", null, this,
                Audio563530_PlaylistManager.class);
        loadIntent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME", "Audio563530_playlist.json");
        // The playlist reaches the manager through its static current playlist before the service
        // starts, because the intent carries only the file name.
        Audio563530_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loadIntent);
    }

    /**
     * A true argument hides play and shows pause, and false does the opposite. When this playlist
     * is not the one playing, the argument is ignored and play is shown.
     */
    private void updatePlayPauseButtons(boolean preferPlay) {
        boolean canPlay = preferPlay;
        if (!isPlayingThisPlaylist()) {
            canPlay = false;
        }
        else {
            canPlay = preferPlay;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (canPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (canPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable in inactiveColor. SHUFFLE only
     * recolours the button to activeColor and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the repeat drawable in inactiveColor, ALL_TRACKS the same drawable in activeColor,
     * and ONE_TRACK the repeat-one drawable in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next line replaces this filter, so the icon ends up in activeColor.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Empty or null text shows nothing. The toast is created once and then only its text changes.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The current time view stays cached for the activity's lifetime, and the blink timer reads
     * the same field.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the placeholder
     * checks still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blink timer and makes the current time visible again. It does nothing until
     * setCurrentTime has looked up currentTimeView.
     */
    private void startBlinking()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
