/*
 * Drives an audio playlist screen: it builds or loads a playlist of tracks from resource arrays,
 * shows it in a RecyclerView, and hands playback to a bound AudioService by sending it
 * start-service intents. The player service is bound in onStart and unbound in onStop. While
 * bound, the activity listens for local broadcasts from the service (state, position, now-playing
 * text, errors) and from Audio563536_PlaylistManager (loaded, expanded, saved, error) to keep the
 * seek bar, time labels, title and play/pause buttons in step. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local playlist and the service's playlist. Track
 * context menus lead to ringtone setting through a write-settings then storage permission chain,
 * to sharing, to cache actions sent to AudioCacheService, and to a track-info dialog filled by a
 * background metadata task.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draviren.djkumatiemak.Playlist.AdvanceMode;
import com.draviren.djkumatiemak.Playlist.ExpandMode;
import com.draviren.djkumatiemak.Playlist.RepeatMode;
import com.draviren.djkumatiemak.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and indicator buttons, and
 * PlaylistAdapter's item-click and context-menu listener. The adapter reports a row position to
 * onItemClick and onCreateTrackContextMenu, and that position is used directly as an index into
 * the playlist field.
 */
public class Audio563536 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextListener {

    private static boolean trackInfoEnabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and a fixed key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected boolean isParentReachable() {
        // The answer comes entirely from ParentChecker.isReachable with the string "material";
        // nothing in this class changes what it returns.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names are read from a string-array resource on every call, so editing that
        // array changes the result without touching code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label for analytics; getEventName builds its event name from the same literal
        // "Audio".
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio563536_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Overridden with an empty body and no super call, so whatever the base class does in this
     * hook does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        // The layout must provide the recycler id, because onCreate dereferences the RecyclerView
        // without a null check; the other control ids are looked up with null checks.
        setContentView(R.layout.audio_main);
    }

    /**
     * Local (in-process) broadcast manager, fetched in onCreate; onStart registers all three
     * receivers on it and onStop unregisters them, so it must be set before onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cached seek bar. updatePlaybackUi looks it up again on every call, and onStop sets it to
     * null, so code that reads it has to tolerate null.
     */
    private SeekBar seekBar;

    /**
     * These views are looked up lazily by setCurrentTime, setTotalTime, setTrackTitle and
     * updatePlayButtons, which fetch them only while the field is null.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them. The track-info
     * dialog (2) is only shown once the fetch behind the progress dialog (3) has finished.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    // Intermediate progress dialog while we fetch the track metadata
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True while the track-info dialog is open. It is saved across recreation, and onCreate uses
     * it to send a max age of 0 instead of the usual value when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the track-info dialog. fetchTrackInfo fills them, onPrepareDialog copies them
     * into the views, and onSaveInstanceState saves them so a recreated dialog shows the same
     * values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. It is captured in onSaveInstanceState, reset to
     * 0 for a fresh fetch, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, even when no title view exists. Receivers and
     * updatePlaybackUi compare it with the no_track string to decide whether to overwrite or blank
     * the title.
     */
    private String statusText;
    /**
     * Content view of the track-info dialog, kept so that onPrepareDialog and onSaveInstanceState
     * can reach its child views.
     */
    private View trackInfoView;

    /**
     * Row to auto-play, or -1 for none. It is read from the "AutoPlayTrack" extra only on a fresh
     * create. Whichever of onServiceConnected and refreshList first sees both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * When true and no autoPlayIndex is set, track 0 is played once the service and playlist are
     * both ready; each consumer then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track arrays need the playlist manager to expand them. It decides between the
     * asynchronous load/expand path and the synchronous builder, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
     * the spinner then and clears the flag.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    private int displayRotation = -1;

    /**
     * Holds the same string as PLAYLIST_FILENAME. expandPlaylist and the download path use this
     * constant, while loadPlaylist and savePlaylist use the other, so changing only one would
     * point those paths at different files.
     */
    private static final String FILENAME = "Audio563536_playlist.json";

    /**
     * The playlist shown in the list. The manager receiver replaces it, the service connection may
     * swap it for the service's own instance, and most methods check it for null before use.
     */
    private Playlist playlist;

    /**
     * Index given to AppInfo for the station name used in share text when nothing else is
     * available; -1 means it has not yet been fetched.
     */
    int listeningIndex = -1;

    /**
     * These codes serve both as the pending action type and as the requestPermissions request
     * code, so onRequestPermissionsResult can tell which sound type to set from the request code
     * alone.
     */
    private static final int SET_RINGTONE = 1;

    private static final int SET_NOTIFICATION = 2;

    private static final int SET_ALARM = 3;

    /**
     * Pending sound type and track index carried across the permission dialogs and the settings
     * screen. -1 in either means nothing is pending, and every path that ends the request resets
     * both.
     */
    private int pendingPermissionType = -1;

    private int pendingPermissionCode = -1;

    /**
     * Keys in the named preferences file returned by getPrefs. The stored values are enum names
     * read back with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private MediaCacheHelper cacheHelper;

    /**
     * Track whose metadata is being fetched. It is set before the progress dialog is shown, saved
     * as a parcelable so a recreated dialog can restart the fetch, and cleared when the fetch
     * finishes or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    MetadataLoadTask trackInfoTask;

    private PodcastPlayerType playbackMode = PodcastPlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of that toast rather
     * than creating another one.
     */
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white until applyColors replaces them from the
     * theme or the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Compared with a track URI in isNewHtml: a live stream whose URI equals this value gets an
     * empty result instead of a network fetch. It is saved and restored with the instance state;
     * volatile makes writes from other threads visible.
     */
    volatile String lastBadHtml;

    /**
     * Cancelled and cleared in onStop so no cache reconciliation runs while the activity is
     * stopped.
     */
    private CacheSyncTask cacheTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean configChanging;

    private AudioService audioService;
    /**
     * serviceBound is set once the connection callback runs. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a bind is still pending.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's reference, which can yield null; the
            // code below and elsewhere checks audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();

            serviceBound = true;
            // The UI is refreshed right away because, until now, updatePlaybackUi saw no service
            // and showed the idle state.
            updatePlaybackUi();

            // If the service is paused on this playlist, the time label starts blinking, as the
            // Paused broadcast would otherwise do.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (Audio563536.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no usable playlist is handed ours. If its playlist matches ours,
                // we adopt the service's instance instead, so the list and the service share one
                // object (current index, playback state).
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio563536.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                } else if (Audio563536.this.playlist.matches(servicePlaylist)) {
                    Audio563536.this.playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);

                    RecyclerView.Adapter adapter = Audio563536.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs only after the playlist exchange above, so playTrack sends the
                // index against the playlist the service now holds. An explicit index wins over
                // the pending-start-at-0 flag.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are refreshed after the service is known, because getRepeatMode() and
            // getShuffleMode() may fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy, so
            // later calls may still reach the old service object.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // When connected, the cache service is told which cache file is current and asked to
            // merge in this activity's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;

            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio563536_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheHelper is dropped together with the binding because it belongs to the
            // disconnected cache service.
            cacheHelper = null;
        }
    };

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted
     * through it run on the UI thread. fetchTrackInfo relies on that to touch views and dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Every service broadcast is ignored unless the service is playing a playlist that matches
     * ours, so another screen's playback never moves this screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.draviren.djkumatiemak.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.draviren.djkumatiemak.extra.STATE");
                intent.getIntExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is absent or holds a name the enum does not
                // define; the service is expected to always send a valid PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    // While a track is preparing, the service's title is shown and the play/pause
                    // buttons switch to playing. Progress and time reset to zero so the previous
                    // track's position does not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        hideTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        hideTimeBlink();
                        break;

                    case Paused:
                        // A paused player keeps its position, so only the buttons change and the
                        // current-time label starts blinking.
                        updatePlayButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        hideTimeBlink();
                        // When stopped, the title is blanked unless it already shows the no_track
                        // text, which is kept as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // After any state change all rows are rebound, because row contents may depend on
                // the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.draviren.djkumatiemak.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is written straight into the seek bar, so it must use the same
                    // unit as the max set from getDuration in updatePlaybackUi. TimeFormatter
                    // formats it for the label.
                    int pos = intent.getIntExtra("com.draviren.djkumatiemak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            } else if ("com.draviren.djkumatiemak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.draviren.djkumatiemak.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text that
                // arrives while the service is stopped is replaced by an empty title, unless the
                // title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.draviren.djkumatiemak.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.draviren.djkumatiemak.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.draviren.djkumatiemak.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged; only a real message replaces
                // it.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.draviren.djkumatiemak.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    // Carries the service's current track position and player state over to a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.refreshIds() is static and runs before the comparison below.
                Playlist.refreshIds();
                if (!servicePlaylist.isIdenticalTo(Audio563536.this.playlist)) {
                    // An unrelated service playlist ends the method here, before setPlaylist, so
                    // the service keeps playing its own list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int desiredPosition = servicePlaylist.currentIndex();
                    // The service's own index is trusted only if the item at that index is still
                    // the service's current item. Otherwise the new list is searched by item, then
                    // by URI; if both fail, -1 stays and isValidIndex rejects it, leaving the
                    // index unchanged.
                    if (desiredPosition == -1 || !AudioItem.isSame(servicePlaylist.itemAt(desiredPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            desiredPosition = newPlaylist.indexOfItem(currentItem);
                            if (desiredPosition == -1) {
                                desiredPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            desiredPosition = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(desiredPosition)) {
                        newPlaylist.setCurrentIndex(desiredPosition);
                    }
                }

                // The new playlist takes the service's playback state so the list and buttons show
                // the real player status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist at all, which hands it the new one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles results of load, expand, save and error requests started by loadPlaylist,
     * expandPlaylist and savePlaylist. The new playlist is read from the manager's static current
     * playlist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.draviren.djkumatiemak.Audio563536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the old playlist. A service with no playlist counts as playing ours.
                boolean playerServiceIsPlayingOurPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio563536.this.playlist));

                // Modes are read before the swap and copied onto the loaded playlist, so the
                // user's chosen modes win over whatever was stored with the file.
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio563536_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio563536.this.playlist = currentPlaylist;
                    Audio563536.this.playlist.repeatMode = currentRepeatMode;
                    Audio563536.this.playlist.shuffleMode = currentShuffleMode;

                    syncWithServicePlaylist(Audio563536.this.playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager, which also
                    // republishes it as the manager's current playlist.
                    savePlaylist();

                    if (playerServiceIsPlayingOurPlaylist) {
                        audioService.setPlaylist(Audio563536.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // As in onServiceConnected, a paused service on this playlist resumes the time
                    // blink after the UI refresh.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }

            } else if ("com.draviren.djkumatiemak.Audio563536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced no playlist falls back to expanding the track arrays, which
                // also starts the refresh spinner.
                expandPlaylist();

            } else if ("com.draviren.djkumatiemak.Audio563536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.draviren.djkumatiemak.Audio563536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, minus the save step (the expand request already asks
                // the manager to save afterwards). The spinner stops even if no playlist arrived.
                boolean playerServiceIsPlayingOurPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio563536.this.playlist));

                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio563536_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio563536.this.playlist = currentPlaylist;
                    Audio563536.this.playlist.repeatMode = currentRepeatMode;
                    Audio563536.this.playlist.shuffleMode = currentShuffleMode;

                    syncWithServicePlaylist(Audio563536.this.playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerServiceIsPlayingOurPlaylist) {
                        audioService.setPlaylist(Audio563536.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.draviren.djkumatiemak.Audio563536.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.draviren.djkumatiemak.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name. Only expansion errors need a
                    // response here, because only expansion shows a spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are placed into the contentAdLayout container of this layout; onCreate makes the
        // same call.
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio563536_activity_title);

        // The music controls are inflated from a stub, so their ids only exist after inflate();
        // the button lookups that follow depend on this order.
        ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated controls' own id instead of giving them the stub's id.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View controls = musicControlsViewStub.inflate();
            if (controls == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        // play and pause may already have been found by updatePlayButtons, so they are only looked
        // up when still null.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size is declared so the RecyclerView does not re-measure itself on adapter
        // changes; rows are rebound through notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // listeningIndex picks the station name for the share text.
        if (listeningIndex == -1) {
            listeningIndex = AppInfo.getListeningIndex(this);
        }

        // restoringTrackInfo becomes true if either the dialog was open or a fetch was in
        // progress. In both cases the playlist load below asks for a max age of 0 instead of the
        // usual value.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // The key strings must match those written in onSaveInstanceState exactly, since a
            // mismatch silently restores null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed back into the view at once, so the screen does not flash
            // the no_track text before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh create; a recreated activity keeps
        // autoPlayIndex at -1 so rotation does not restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; the pending
        // request's broadcast will deliver the playlist to the receiver.
        if (!Audio563536_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio563536_track_types, R.array.Audio563536_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The loaded playlist arrives later through the PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast. The value sent goes out as the manager's
                // MAX_AGE_MILLISECS extra.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built here synchronously from the resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistPath = "Audio563536/playlist_1004127_823661_563536";
                // The addTracks result is assigned back because the builder may return a
                // different instance.
                builder = builder.addTracks(this, R.array.Audio563536_track_files, R.array.Audio563536_track_titles, R.array.Audio563536_track_descriptions, R.array.Audio563536_track_types);
                // The id is this class's name, so a playlist built here and one rebuilt later in
                // expandPlaylist carry the same id.
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // On recreation the saved flags are kept. Only a fresh create recomputes them; a
            // running expansion restarts the spinner, or queues it until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio563536_track_types, R.array.Audio563536_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio563536_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to take its colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * A color of -1 selects the theme path, so opaque white, whose int value is also -1, cannot be
     * passed explicitly. The inactive color is a blend of the theme resource with the active
     * color. Example: with no toolbar theme attribute (0), both colors keep their current values.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeResource(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.blendWith(ThemeUtils.getThemeResource(this, toolbarTheme), activeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat icons start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color for enabled modes.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyColors(accentColor);
    }

    private static String getEventName() {
        // Returns "audio_event"; the menu and click handlers call it without using the result.
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a change made in preferences while stopped
        // is picked up.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is pending or established. BIND_AUTO_CREATE creates the
        // service if needed, and the connection callback finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.draviren.djkumatiemak.audio.action.START", null, Audio563536.this, AudioService.class);
            intent.putExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls them, so a start/stop cycle never registers one receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draviren.djkumatiemak.broadcast.STATE_CHANGED");
            filter.addAction("com.draviren.djkumatiemak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.draviren.djkumatiemak.broadcast.POSITION_CHANGED");
            filter.addAction("com.draviren.djkumatiemak.broadcast.TRACK_CHANGED");
            filter.addAction("com.draviren.djkumatiemak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.draviren.djkumatiemak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draviren.djkumatiemak.Audio563536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.draviren.djkumatiemak.Audio563536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.draviren.djkumatiemak.Audio563536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.draviren.djkumatiemak.Audio563536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.draviren.djkumatiemak.Audio563536.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called before the service connects, this shows the idle state; onServiceConnected calls
        // it again once audioService is set.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed after a restart: an EXPANDED status expands
        // again, a SAVED status reloads the file, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio563536_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so refreshList can scroll back to it after a
        // recreate or reload.
        saveListPosition();

        // Cleared here because onRetainCustomNonConfigurationInstance sets it during a
        // configuration change.
        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the file anyway.
        if (playlistExpandable) {
            if (!Audio563536_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, so a connection requested in onStart is
        // released even if its callback never ran.
        if (serviceBound || serviceBinding) {
            // Only the player service is unbound here. Views cached in titleView and seekBar
            // are dropped so they are looked up again after a restart.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cleared so that setTrackTitle and updatePlaybackUi look the views up again after a
        // restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the metadata task stops a late callback from fetchTrackInfo posting a dialog
        // onto a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Dropped last, after the service was already unbound in onStop, so no method here reaches
        // the service after destruction.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the flag holds
        // until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress saves its item so that onCreate restores pendingItem and the
        // progress dialog can restart the fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the last stored value is kept and is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The playlist is built with no tracks and published to the manager first; the intent carries
     * the resource ids from which the manager adds tracks. The result comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Playlist playlist;

        Intent intent = new Intent("com.draviren.djkumatiemak.Audio563536.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio563536_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistPath = "Audio563536/playlist_1004127_823661_563536";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        playlist = builder.build();
        // This must happen before startService, since the manager works on its current playlist
        // rather than on anything in the intent.
        Audio563536_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio563536_track_files);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio563536_track_titles);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio563536_track_descriptions);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio563536_track_types);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME", FILENAME);
        boolean saveAfterExpanding = true;
        if (saveAfterExpanding) {
            intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        }

        startService(intent);

        // Starts the spinner, or marks it pending if the menu is not ready; PLAYLIST_EXPANDED or
        // an expansion error stops it.
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and only given the new playlist afterwards, so
     * scroll state and listeners survive reloads.
     */
    private void refreshList() {
        boolean playerServiceIsPlayingOurPlaylist;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio563536.this, Audio563536.this, Audio563536.this, playlist, R.layout.audio_list_row_audio563536));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own private file, separate from the named file
        // returned by getPrefs; saveListPosition writes listIndex there.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play only starts when the service is stopped, or paused on a different playlist.
        // Example: the service is paused on our playlist and autoPlayIndex is 2, so nothing plays
        // and the index is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                playerServiceIsPlayingOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerServiceIsPlayingOurPlaylist)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;

            } else if (autoPlayPending) {
                playerServiceIsPlayingOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerServiceIsPlayingOurPlaylist)) {
                    playTrack(0);
                }

            } else {
                // With no auto-play request there is nothing to clear, so the method leaves
                // without touching autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        String event;
        String screen;

        // Negative positions come from rows no longer bound to an item and are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        event = getEventName();
        screen = getActivityTitleForAnalytics();

    }

    private void playTrack(int position) {
        PlaylistAdapter adapter;
        AudioItem item;

        // The index is set before the service is given the playlist, so the service sees the
        // selected track as current.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a position past the adapter's data yields no item
        // and nothing is played.
        item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPendingStart(false);

                // The play intent carries the track index. startService delivers it even if the
                // binding has not finished, and the bindService fallback below reuses the same
                // intent.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio563536.this, audioService.getClass());
                intent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX", position);

                startService(intent);

                // The title view is dropped so the next setTrackTitle looks it up again.
                titleView = null;
                if (serviceBound) {
                    updatePlaybackUi();
                } else {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named, app-wide preferences file, so shuffle and repeat modes persist across
        // activities that use the same name.
        return getSharedPreferences("com.draviren.djkumatiemak.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The new mode goes to the service, the local playlist, the indicator and preferences. commit
     * writes synchronously, so getRepeatMode reads the new value at once.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The local playlist is shuffled whenever SHUFFLE is chosen. The service's playlist is
     * shuffled as well, unless sameAs reports it as the same as the local one, which was just
     * shuffled above.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local variable shadows the field; the code below uses this.playlist to reach the
        // field.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (this.playlist == null ? true : !playlist.sameAs(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        // Preferences decide the mode. With nothing stored, the default name "OFF" gives
        // RepeatMode.OFF. The playlist and service fallbacks apply only when the preferences
        // object is null. valueOf throws if the stored name is not a RepeatMode.
        RepeatMode repeatMode = preferences != null
            ? RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()))
            : null;
        return repeatMode == null ? (playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF)) : repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        // Works like getRepeatMode: a missing key yields SEQUENTIAL, and the playlist and service
        // fallbacks apply only when the preferences object is null.
        ShuffleMode shuffleMode = preferences != null
                ? ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()))
                : null;
        return shuffleMode == null ? (playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL)) : shuffleMode;
    }

    private void saveListPosition() {
        int listIndex;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0
            // so scrollToPosition gets a valid index.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state and current track are stored with the scroll
                        // position, in the same activity-private file.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        int layoutResId = 0;

        MenuInflater inflater = getMenuInflater();
        layoutResId = R.menu.audio_list_options_menu;
        inflater.inflate(layoutResId, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so the share item stays in the action bar rather
        // than the overflow.
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the menu has a refresh action. A spinner requested before
        // the menu existed is started now, because startRefreshAnimation can then find the item.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument variant with the already inflated menu, passing
        // false as its last argument.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Checks the submenu entry for the stored shuffle mode; any mode other than SEQUENTIAL
        // checks the "on" entry.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode currentMode = getShuffleMode();
                menuItem = subMenu.findItem(currentMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode currentMode = getRepeatMode();
                // The repeat "off" entry is checked by default, and the switch overrides it for
                // the other two modes.
                int itemId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share: {
                    String optionsText;

                    optionsText = "";
                    // Share text is built from the playing track when one is loaded, and otherwise
                    // from the list's current item. If both are empty, the app name from
                    // listeningIndex is used.
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getTrackTitle();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            optionsText = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUri()) {
                            if (optionsText.length() > 0) {
                                optionsText += " ";
                            }
                            optionsText += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.currentIndex() != -1) {
                        AudioItem currentItem = playlist.currentItem();
                        optionsText = describeItem(currentItem);
                    }

                    if (optionsText.length() == 0) {
                        String publisher = AppInfo.getStationName(this, listeningIndex);
                        optionsText = getString(R.string.listening_to, publisher);
                    }

                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, optionsText);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;

            case R.id.goto_current_track: {
                    // Shows only a toast; the list does not scroll.
                    Toast.makeText(Audio563536.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio563536.this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                }
                break;

            case R.id.refresh: {
                    // The list position is saved before expanding, so refreshList returns to the
                    // same spot when the expanded playlist arrives.
                    saveListPosition();

                    expandPlaylist();

                    handled = true;
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.shuffle_mode_on: {
                    setShuffleMode(ShuffleMode.SHUFFLE, null);
                }
                break;

            case R.id.shuffle_mode_off: {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                }
                break;

            case R.id.repeat_mode_off: {
                    // Repeat changes are applied only when a playlist exists; otherwise handled
                    // stays false and the base class gets the item.
                    if (playlist != null) {
                        setRepeatMode(RepeatMode.OFF, null);
                        handled = true;
                    }
                }
                break;

            case R.id.repeat_mode_single: {
                    if (playlist != null) {
                        setRepeatMode(RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                }
                break;

            case R.id.repeat_mode_all: {
                    if (playlist != null) {
                        setRepeatMode(RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                }
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private boolean isPlayingThisPlaylist() {
        // matches is called on our playlist with the service's playlist, which may be null; the
        // result is false whenever the service or our playlist is missing.
        boolean isThisPlaylist =
            audioService != null &&
            playlist != null && playlist.matches(audioService.getPlaylist());
        return isThisPlaylist;
    }

    /**
     * Group ids pick the action in onContextItemSelected, while the item id carries the row
     * position, so the same position can appear under several groups.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_CONNECT = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CLEAR_FROM_CACHE = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item falls back to the
                // generic header and gets no info entry.
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position, groupId;
        boolean handled = false;

        // The item id is the row position. INVALID_POSITION (-1) means the menu was not built by
        // onCreateTrackContextMenu, so the base class handles it.
        position = item.getItemId();
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Only the item is recorded here; onPrepareDialog for the progress dialog
                        // reads pendingItem and starts the matching metadata task.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Setting a sound first needs system write-settings permission, then storage
                    // permission. Either step may open a dialog, and the chain continues from
                    // onActivityResult or onRequestPermissionsResult.
                    if (!canWriteSettings()) {
                        ensureSettingsPermission(SET_RINGTONE, position);
                    } else {
                        ensureStoragePermission(SET_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        ensureSettingsPermission(SET_NOTIFICATION, position);
                    } else {
                        ensureStoragePermission(SET_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        ensureSettingsPermission(SET_ALARM, position);
                    } else {
                        ensureStoragePermission(SET_ALARM, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        // Live streams and unplayable items are never queued for download.
                        if (audioItem.isPlayable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets a fresh request code, so a later download
                            // does not replace the play intent of an earlier one.
                            final int requestCode = IdGenerator.next();

                            final String title = audioItem.title;
                            // The play intent is wrapped for the cache service to fire after the
                            // download. It carries a nested PendingIntent that reloads the
                            // playlist file, so playback can start even if this activity is gone.
                            Intent intent = new Intent("com.draviren.djkumatiemak.audio.action.PLAY", null, Audio563536.this, AudioService.class);
                            intent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX", position);
                            intent.putExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_MANAGER_PREFIX", Audio563536_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.draviren.djkumatiemak.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio563536_PlaylistManager.createLoadIntent(this, FILENAME);
                            intent.putExtra("com.draviren.djkumatiemak.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio563536.this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent actionIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (actionIntent != null) {
                                // With a connected cache service the download is queued directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // autoplay on.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, actionIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.draviren.djkumatiemak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY_INTENT", actionIntent);
                                    startService(downloadIntent);
                                }

                                String event = getEventName();
                                String screen = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.draviren.djkumatiemak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.draviren.djkumatiemak.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the row is
                    // playable, so another screen's playback is left alone.
                    boolean isThisPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
                    if (isThisPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio563536.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
                    if (isThisPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio563536.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_GROUP_CLEAR_FROM_CACHE:
                if (audioService != null && playlist != null) {
                    // Resets the cached size of the row's URI to 0. If the row belongs to the
                    // playing playlist, playback also seeks to the start. Rows are rebound only if
                    // something changed.
                    boolean isThisPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
                    if (isThisPlaylist) {
                        handled = true;
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setSize(playlist.uriAt(position), 0);
                        }

                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.uriAt(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CONNECT:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.draviren.djkumatiemak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.draviren.djkumatiemak.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent;

                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            // An item that yields no description falls back to listening_to with
                            // the station name.
                            if (shareText.length() == 0) {
                                String publisher = AppInfo.getStationName(this, listeningIndex);
                                shareText = getString(R.string.listening_to, publisher);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(Audio563536.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio563536.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when a null check meant
        // nothing happened.
        return true;
    }

    /**
     * The pending type and index are recorded first, because the rationale dialog and the system
     * permission prompt both finish asynchronously. If permission is already granted, the sound is
     * set at once and the pending state cleared.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionCode = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requested with the recorded type as request code, so
                                        // onRequestPermissionsResult sets the matching sound for
                                        // pendingPermissionCode.
                                        ActivityCompat.requestPermissions(Audio563536.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelOnClickListener) {
        // The same listener serves both buttons and tells them apart by its which argument.
        // Cancelling with back or an outside tap goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelOnClickListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track index is taken from pendingPermissionCode, recorded before the prompt. Both
        // pending fields are reset afterwards, whether or not permission was granted.
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Opens the system screen for this package's write-settings permission. That screen returns no
     * grant result, so onActivityResult checks canWriteSettings again under request code 50.
     */
    private void ensureSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionCode = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.draviren.djkumatiemak"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needed no runtime grant, so those versions
        // count as allowed.
        boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return canWrite;
    }

    /**
     * Reconciles cache records with the current playlist in the background. For each item it
     * checks whether a kept or downloaded file still exists and resets stale records. While the
     * service is connected it also starts queued downloads and marks the current item as playing,
     * streaming or paused. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        Audio563536 activity;

        protected final Boolean doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both network flags are read once per run, so a connectivity change during the
                // loop does not affect the remaining items.
                boolean onWifi = NetworkUtils.isWifiConnected();
                boolean onDataService = NetworkUtils.isCellularConnected();

                if (activity.audioService != null) {
                    AudioItem currentItem;
                    // When the service plays another playlist, an empty item stands in as the
                    // current item, so no row matches it and no row is marked playing.
                    boolean ourCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (ourCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.itemAt(index);
                        if (item == null) {
                            continue;
                        }
                        String uriString = item.uri;
                        boolean sameAsCurrentItem = item.matches(currentItem);
                        if (activity.cacheService.isReady(uriString)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);

                            // A kept item stays kept only if, while on Wi-Fi, its stored path
                            // resolves to an existing file. Off Wi-Fi the check never passes, so
                            // the kept flag is cleared.
                            if (cacheItem.kept) {
                                boolean isValid = false;
                                if (onWifi && activity.cacheService != null &&
                                        (cacheItem.path != null && cacheItem.path.length() > 0 &&
                                         new File(activity.cacheService.getPath(cacheItem.path)).exists())) {
                                    isValid = true;
                                }
                                if (!isValid) {
                                    activity.cacheService.setFlag(uriString, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isValid = false;
                                if (onWifi && activity.cacheService != null &&
                                        (cacheItem.path != null && cacheItem.path.length() > 0 &&
                                         new File(activity.cacheService.getPath(cacheItem.path)).exists())) {
                                    isValid = true;
                                }
                                if (isValid) {
                                    activity.cacheService.setFlag(uriString, true);
                                } else {
                                    activity.cacheService.setState(uriString, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only on a cellular connection, and
                            // never for live or unplayable sources.
                            if (onDataService && state == CacheItem.CacheState.QUEUED) {
                                if (item.isPlayable() && !item.source.isLive()) {
                                    activity.cacheService.download(item.uri);
                                }

                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!ourCurrentPlaylist || !sameAsCurrentItem)) {
                                activity.cacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current item takes the service's actual status: STREAMING or PLAYING
                        // while playing, PAUSED when paused. A stopped service leaves the record
                        // as set above.
                        if (ourCurrentPlaylist && sameAsCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uriString, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(uriString, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; no download or playback
                    // state changes.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.itemAt(index);
                        if (item == null) {
                            continue;
                        }
                        String uriString = item.uri;
                        if (activity.cacheService.isReady(uriString)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                            if (cacheItem.kept) {
                                boolean isValid = false;
                                if (onWifi && activity.cacheService != null &&
                                        (cacheItem.path != null && cacheItem.path.length() > 0 &&
                                         new File(activity.cacheService.getPath(cacheItem.path)).exists())) {
                                    isValid = true;
                                }
                                if (!isValid) {
                                    activity.cacheService.setFlag(uriString, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isValid = false;
                                if (onWifi && activity.cacheService != null &&
                                        (cacheItem.path != null && cacheItem.path.length() > 0 &&
                                         new File(activity.cacheService.getPath(cacheItem.path)).exists())) {
                                    isValid = true;
                                }
                                if (isValid) {
                                    activity.cacheService.setFlag(uriString, true);
                                } else {
                                    activity.cacheService.setState(uriString, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            return new Boolean(result);
        }

        protected final void onPostExecute(Boolean updatedCache) {
            // Runs on the UI thread. Rows are rebound only if the background pass changed a record
            // and the task was not cancelled.
            if (!isCancelled() && updatedCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    /** Clears the track-info fields. */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /** Shows the track-info fields in the dialog's views, once they exist. */
    void showTrackInfoViews() {
        showTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /**
     * Called with a finished metadata result. The task and pending item are cleared first, so a
     * late cancel on the progress dialog finds nothing to cancel. The rest is posted to the UI
     * thread because it dismisses and shows dialogs.
     */
    void fetchTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                               public final void run() {
                                   Audio563536.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                                   String lineSeparator = System.getProperty("line.separator");

                                   // A null or empty result shows only the item title. Otherwise
                                   // the song title is appended after a blank line. Example: title
                                   // "Station" with song "Tune" gives "Station", two line
                                   // separators, then "Tune".
                                   if (result == null || result == TrackResult.empty()) {
                                       Audio563536.this.trackInfoTitle = item.title;
                                       Audio563536.this.trackInfoShoutcast = "";
                                   } else {
                                       if (result.getSongTitle().length() > 0) {
                                           Audio563536.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                                       } else {
                                           Audio563536.this.trackInfoTitle = item.title;
                                       }
                                       // A result with nonzero status reads online, otherwise
                                       // offline. It is followed by current/unique listeners,
                                       // peak, max and bitrate, one per line.
                                       Audio563536.this.trackInfoShoutcast = Audio563536.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                               lineSeparator + Audio563536.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                               lineSeparator + Audio563536.this.getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                               lineSeparator + Audio563536.this.getString(R.string.metadata_max_listeners, result.maxListeners) +
                                               lineSeparator + Audio563536.this.getString(R.string.metadata_bitrate, result.bitrate);
                                   }

                                   Audio563536.this.trackInfoArtist = "";
                                   Audio563536.this.trackInfoAlbum = "";
                                   Audio563536.this.trackInfoYear = "";
                                   Audio563536.this.trackInfoDescription = item.description;
                                   // Scroll is reset so a new track's info opens at the top rather
                                   // than at the previous dialog's offset.
                                   Audio563536.this.trackInfoScrollY = 0;

                                   Audio563536.this.showingTrackInfo = true;
                                   // showingTrackInfo must be set before showDialog, because
                                   // onPrepareDialog only fills the views while it is true.
                                   Audio563536.this.showDialog(DIALOG_TRACK_INFO);
                                   Audio563536.this.isNewHtml(item.uri);
                               }
                           });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. Null always gives false; with
     * lastBadHtml null, any non-null URI gives true.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;

        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                    LayoutInflater factory = LayoutInflater.from(Audio563536.this);

                    int resource = R.layout.audio_track_info;
                    // Inflated without a parent and kept in trackInfoView, because onPrepareDialog
                    // and onSaveInstanceState read its children later.
                    trackInfoView = factory.inflate(resource, null);
                    builder = new AlertDialog.Builder(Audio563536.this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                   public void onClick(DialogInterface dialog, int whichButton) {
                                                       // Both dismissal paths clear the flag, so a later
                                                       // rotation neither restores the dialog nor loads the
                                                       // playlist with max age 0.
                                                       showingTrackInfo = false;
                                                   }
                                               }
                            )
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                   public void onCancel(DialogInterface dialog) {
                                                       showingTrackInfo = false;
                                                   }
                                               }
                            );
                    dialog = builder.create();
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                    ProgressDialog progressDialog = new ProgressDialog(Audio563536.this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling while a fetch runs stops the task and removes the dialog, so the
                    // next showDialog builds a fresh one. With no task running, the cancel does
                    // nothing more.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            public void onCancel(DialogInterface dialog) {
                                                                if (Audio563536.this.trackInfoTask != null) {
                                                                    Audio563536.this.trackInfoTask.cancel(true);
                                                                    Audio563536.this.trackInfoTask = null;
                                                                    Audio563536.this.pendingItem = null;
                                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                                }
                                                            }
                                                        }
                    );
                    dialog = progressDialog;
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                    if (showingTrackInfo && trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                // An empty title falls back to the track_has_no_title string
                                // instead of leaving the field blank.
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after this prepare pass,
                                    // once the new text is laid out and the restored offset has
                                    // room to apply.
                                    scrollView.post(new Runnable() {
                                        public final void run() {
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

                        return;
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // The fetch is chosen by source: a live stream whose URI passes isNewHtml queries
                // stream metadata, and one that fails that check gets an empty result at once.
                // Assets and files get their own metadata tasks. A null pendingItem dismisses the
                // dialog.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MediaCallback callback = new MediaCallback(Audio563536.this, item);
                            ShoutcastMetadataTask request = new ShoutcastMetadataTask(callback);
                            trackInfoTask = request;
                            String urlString = item.uri;
                            request.execute(urlString);
                        } else {
                            TrackResult fail = TrackResult.empty();
                            fetchTrackInfo(item, fail);
                        }
                    } else {
                        pendingItem = item;
                        FileCallback callback = new FileCallback(Audio563536.this, item);
                        boolean fetched = false;
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                // The playlist folder is prefixed to the asset path. Example:
                                // folder "music" with URI "a.mp3" opens "music/a.mp3"; an empty or
                                // null folder leaves the URI as is.
                                String assetFilename = item.uri;
                                // A dialog restored after rotation may come before the playlist,
                                // which the manager still holds.
                                Playlist source = playlist != null ? playlist : Audio563536_PlaylistManager.getCurrentPlaylist();
                                String folder = source != null ? source.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                task.execute(afd);
                                fetched = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            MediaFileMetadataTask metadataTask = new MediaFileMetadataTask(callback);
                            trackInfoTask = metadataTask;
                            String audioFilePath = item.uri;
                            metadataTask.execute(audioFilePath);
                            fetched = true;
                        }
                        // An asset that cannot be opened falls back to a runnable that shows the
                        // item's own fields, and the pending state is cleared so no task looks
                        // active.
                        if (!fetched) {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new PlainTrackInfoRunnable(Audio563536.this, item));
                            }
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new DismissDialogRunnable(Audio563536.this));
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 matches the settings screen opened by ensureSettingsPermission. If the
        // grant now holds, the chain continues to the storage step; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionCode);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        boolean hasService = true;
        // With no telephony manager the device counts as having phone service. Only
        // PHONE_TYPE_NONE turns it off.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * The checks run in this order: storage mounted, playlist present, valid item, not a live
     * stream, then a phone radio for ringtones only. Notification and alarm sounds go ahead
     * without one. Each failure ends with its own toast.
     */
    private void setAsSound(int position, int setType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.itemAt(position) : null;
                if (audioItem != null) {
                    if (!audioItem.source.isLive()) {
                        boolean hasService = hasPhoneService();
                        if (hasService || setType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the whole item and the playlist folder,
                            // so it can locate assets stored under that folder.
                            Intent intent = new Intent(Audio563536.this, SetRingtoneService.class);
                            intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.draviren.djkumatiemak.SetRingtoneService.RINGTONE_TYPE", setType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(setType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio563536.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio563536.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(setType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to a name; callers only pass those three, and any
     * other value throws.
     */
    private String getSetTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Joins whichever of album, artist and year are present inside parentheses after the title,
     * then appends the URI. Example: title "Song", artist "Band", URI u gives "Song (Band) u". A
     * missing title falls back to the URI alone. The result is wrapped in listening_to only when
     * non-empty.
     */
    private String describeItem(AudioItem item) {
        boolean hasAlbum, hasArtist, hasYear;
        String text = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }

                if (item.hasUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                text = name;

            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // An item with neither title nor URI yields the empty string unwrapped, which callers take
        // as the signal to use the station name.
        String shareText = text.length() > 0 ? getString(R.string.listening_to, text) : text;
        return shareText;
    }

    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands the service our playlist and sends its current index, or 0 when there is
            // no playlist. Nothing happens until the service is connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio563536.this, audioService.getClass());

                int updateIndex = playlist != null ? playlist.currentIndex() : 0;
                intent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX", updateIndex);

                intent.putExtra("com.draviren.djkumatiemak.extra.PLAYER_TYPE", 0);

                startService(intent);
                String event = getEventName();
                String screen = getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio563536.this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio563536.this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            // When the service plays our playlist, prev and next go to the service. Otherwise only
            // the local cursor moves and the rows are redrawn, with no playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Audio563536.this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(Audio563536.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio563536.this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(Audio563536.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the toast confirms
            // the new state.
            ShuffleMode currentMode = getShuffleMode();
            if (currentMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode currentMode = getRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (currentMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }

        }
    }

    /**
     * Shows a ProgressBar in place of the refresh icon. Before the menu exists it only records the
     * request, and onCreateOptionsMenu applies it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Removing the action view restores the refresh icon; progressPending is cleared in
            // both cases, so a queued start is also dropped.
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and current time from the service, then reposts itself every 1000
        // ms while the service plays. Once playback stops it is not rescheduled, and
        // updatePlaybackUi posts it again.
        public final void run() {
            int pos;

            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows "0:00"
                    // instead of a formatted value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field. Without a seek
        // bar in the layout the whole update is skipped.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    // The max is the track duration, so seek bar positions and service positions
                    // share one unit.
                    seekBar.setMax(max);

                    // The title is only replaced when no view is cached, no text is stored, or the
                    // text is no_track, so a title already on screen is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getTrackTitle();
                        setTrackTitle(trackTitle);
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only when it plays our playlist; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio563536.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);

            } else {
                // When the service is missing or playing another playlist, the controls show an
                // empty, disabled idle state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                hideTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static final String PLAYLIST_FILENAME = "Audio563536_playlist.json";

    /**
     * Sends the load request with the filename and max age. The result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.draviren.djkumatiemak.Audio563536.PlaylistManager.action.LOAD", null, this, Audio563536_PlaylistManager.class);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.draviren.djkumatiemak.Audio563536.PlaylistManager.action.SAVE", null, this, Audio563536_PlaylistManager.class);
        intent.putExtra("com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The intent carries only the filename, so the playlist to save is published to the
        // manager first.
        Audio563536_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only while playing this playlist, and play shows otherwise, so exactly one
        // of the two is visible.
        boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode playlistMode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            // SHUFFLE keeps the current drawable and only tints it active; other modes reset the
            // icon and tint it inactive.
            switch (playlistMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces the first, so the all-tracks icon ends up
                    // tinted activeColor in SRC_IN mode.
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing. The toast is created on first use and then reused.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so receivers and updatePlaybackUi
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible. The flag only toggles
     * while the label view exists.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio563536.this.timeBlinkOn = !Audio563536.this.timeBlinkOn;
            }
        }
    });
    private boolean timeBlinkOn = false;

    /**
     * Stopping also forces the label visible, so the blink never leaves it hidden. Without a
     * cached label view, the timer is not stopped either.
     */
    void hideTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
