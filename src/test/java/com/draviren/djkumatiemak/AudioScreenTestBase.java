/*
 * Shared Robolectric tests for every audio screen. Each subclass names its activity, the titles
 * its list shows and the tags of its first bundled track. The tests launch the screen against the
 * local station, drive it through views, menus, context menus and dialogs, and check both the UI
 * and AudioService. The helpers idle the host after each user action so queued work and broadcasts
 * settle before any assertion. checkRefresh is offered for subclasses whose playlist carries a
 * podcast feed.
 */
package com.draviren.djkumatiemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import station.StationServer;

/**
 * The jobs every audio screen offers, run through the host as a user would. The shipped
 * playlists put two bundled tracks first and the live stream third.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogsActivity.class)
public abstract class AudioScreenTestBase<T extends Activity> {
  /**
   * JUnit makes a new instance for each test, so every test gets its own Host.
   */
  protected final Host host = new Host();
  protected StationServer station;
  protected ActivityController<T> controller;
  protected T screen;
  /**
   * The AudioService the screen uses, taken from the host so tests can query playback directly.
   */
  private AudioService service;

  @Before
  public void launch() throws Exception {
    // The station starts before the launch so the screen's first loads and look-ups can reach it.
    station = host.startStation();
    controller = host.launch(screenClass(), null);
    screen = controller.get();
    service = host.service(AudioService.class);
  }

  @After
  public void stopStation() {
    host.stopStation();
  }

  protected abstract Class<T> screenClass();

  /** The titles the list shows, in order. */
  protected abstract String[] titles();

  /** The title, artist, album and year tags of the first bundled track. */
  protected abstract String[] bundledTrackTags();

  protected View row(int position) {
    // Rows live one level down, inside the recycler's first child, and a position indexes that
    // inner group.
    return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
  }

  protected String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /**
   * Every action helper idles afterwards so the service, tasks and broadcasts it triggers have run
   * before the next check.
   */
  protected void click(int id) {
    screen.findViewById(id).performClick();
    host.idle();
  }

  protected void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    host.idle();
  }

  /** Long-presses a row and picks the context menu item with the given title. */
  protected void contextMenu(int position, int title) {
    row(position).performLongClick();
    // The long press opens an AlertDialog listing the menu titles, and the first entry equal to
    // the wanted string is clicked.
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    for (int i = 0; i < menu.getListView().getCount(); i++) {
      if (menu.getListView().getItemAtPosition(i).toString().equals(screen.getString(title))) {
        shadowOf(menu).clickOnItem(i);
        host.idle();
        return;
      }
    }
    // Failing loudly keeps a renamed string from silently skipping the action.
    throw new AssertionError("No context menu item " + screen.getString(title));
  }

  /** Presses OK on the dialog on top. */
  protected void ok() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.idle();
  }

  protected String sharedText() {
    // Shares leave as the next started activity, so each call uses up one ACTION_SEND intent.
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    return share.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void listsItsTracks() {
    String[] titles = titles();
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
    }
    // This also checks that there are no extra rows, and that before any pick the title shows
    // no_track.
    assertEquals(titles.length, ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildCount());
    assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
  }

  @Test
  public void playPauseNextPreviousSeekAndStopFollowTheService() {
    // Row 1 is the second bundled track, so next moves to the stream at row 2 and prev moves back.
    row(1).performClick();
    host.idle();
    assertTrue(service.isPlaying());
    assertEquals(titles()[1], text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertTrue(row(1).isActivated());

    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertTrue(service.isPlaying());

    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true, as a drag would call it, to seek to 2000
    // ms, which shows as 0:02.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    host.idle();
    assertEquals(2000, service.getPosition());
    assertEquals("0:02", text(R.id.time_current));

    click(R.id.next);
    assertEquals(titles()[2], text(R.id.track_title));
    assertTrue(service.isStreaming());
    click(R.id.prev);
    assertEquals(titles()[1], text(R.id.track_title));

    menu(R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shuffleAndRepeatByButtonAndMenuAreKept() {
    Context app = host.app;
    click(R.id.indicator_shuffle);
    // Modes are stored in AudioActivity's shared preferences whichever subclass runs, under
    // PLAYLIST_MODE and REPEAT_MODE.
    assertEquals("SHUFFLE", app.getSharedPreferences("com.draviren.djkumatiemak.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
    menu(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", app.getSharedPreferences("com.draviren.djkumatiemak.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
    click(R.id.indicator_repeat);
    assertEquals("ONE_TRACK", app.getSharedPreferences("com.draviren.djkumatiemak.AudioActivity", 0).getString("REPEAT_MODE", ""));
    menu(R.id.repeat_mode_all);
    assertEquals("ALL_TRACKS", app.getSharedPreferences("com.draviren.djkumatiemak.AudioActivity", 0).getString("REPEAT_MODE", ""));
    // Playing a row must pass the stored repeat mode on to the service.
    row(0).performClick();
    host.idle();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
  }

  @Test
  public void sharesFromTheMenuAndFromARow() {
    row(0).performClick();
    host.idle();
    menu(R.id.share);
    // The menu share uses the playing track, while the context menu shares the pressed row whether
    // or not it plays.
    assertEquals(screen.getString(R.string.listening_to, titles()[0]), sharedText());
    contextMenu(1, R.string.audio_context_menu_share);
    assertEquals(screen.getString(R.string.listening_to, titles()[1]), sharedText());
    contextMenu(2, R.string.audio_context_menu_share);
    // For the live stream the shared text adds the stream address after the title.
    assertEquals(screen.getString(R.string.listening_to, titles()[2] + " " + Host.STATION + "/stream"), sharedText());
  }

  protected String trackInfoTitle() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
  }

  @Test
  public void trackInfoOfABundledTrackAndOfTheLiveStream() {
    contextMenu(0, R.string.audio_context_menu_track_info);
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The title, artist, album and year views line up with bundledTrackTags in that order.
    int[] tagViews = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text};
    for (int i = 0; i < tagViews.length; i++) {
      assertEquals(bundledTrackTags()[i], ((TextView) dialog.findViewById(tagViews[i])).getText().toString());
    }
    // A bundled file shows no stream status section.
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    ok();
    contextMenu(2, R.string.audio_context_menu_track_info);
    // For the stream, the title view holds the row title, a blank line and the song the station
    // reports as now playing.
    assertEquals(titles()[2] + "\n\n" + station.nowPlaying(), trackInfoTitle());
    String stream = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
    assertTrue(stream, stream.startsWith("On air"));
    // The status section shows the on-air state and the bitrate read from the station's status
    // page.
    assertTrue(stream, stream.contains("Bitrate: " + StationServer.BITRATE_KBPS));
  }

  @Test
  public void trackInfoFetchedWhileThePhoneTurnsIsShown() {
    // Held tasks keep the tag look-up pending across the recreate, so its result must reach the
    // new activity's dialog.
    host.holdTasks();
    contextMenu(0, R.string.audio_context_menu_track_info);
    controller.recreate();
    // recreate replaces the activity instance, so screen must point at the new one.
    screen = controller.get();
    host.releaseTasks();
    host.idle();
    assertEquals(bundledTrackTags()[1], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
  }

  @Test
  public void setsRingtoneNotificationSoundAndAlarmAfterThePermissionSteps() {
    // External storage has to be mounted for the copy into the shared ringtones folder.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
    int writeSettings = AppOpsManager.permissionToOpCode(Manifest.permission.WRITE_SETTINGS);
    // Write-settings is denied first, so the screen has to go through the settings step.
    shadowOf(appOps).setMode(writeSettings, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
    contextMenu(0, R.string.audio_context_menu_ringtone);
    // The write-settings step: the confirm dialog, then the system's settings screen.
    ok();
    Intent settings = shadowOf(screen).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // The permission is allowed before the result returns, as if the user turned it on in
    // settings.
    shadowOf(appOps).setMode(writeSettings, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    // The storage step.
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The grant is delivered by hand with the request code the screen used when it asked.
    screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    host.idle();
    // With both permissions in place, the ringtone is set without another prompt.
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

    // The permissions stay granted, so the notification and alarm sounds are set with no further
    // steps.
    contextMenu(1, R.string.audio_context_menu_notification_sound);
    contextMenu(1, R.string.audio_context_menu_alarm_sound);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
  }

  /** The refresh job of a screen whose playlist carries a podcast feed. */
  protected void checkRefresh() {
    // The manager's actions carry the screen's simple class name, so each screen's playlist
    // broadcasts on its own actions.
    List<Intent> broadcasts = host.listen("com.draviren.djkumatiemak." + screenClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED",
        "com.draviren.djkumatiemak." + screenClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    shadowOf(screen).clickMenuItem(R.id.refresh);
    // While the refresh runs, the item's action view is a ProgressBar; idling lets it finish and
    // removes the view.
    assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
    host.idle();
    assertEquals(null, shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
    // The first broadcast is EXPANDED, not LOADED, and the result is saved as
    // <screen>_playlist.json.
    assertEquals("com.draviren.djkumatiemak." + screenClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
    assertTrue(host.app.getFileStreamPath(screenClass().getSimpleName() + "_playlist.json").exists());

    // Destroying and launching again must load the saved file, giving exactly one LOADED and no
    // second expand.
    controller.pause().stop().destroy();
    host.idle();
    host.launch(screenClass(), null);
    assertEquals("com.draviren.djkumatiemak." + screenClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED", broadcasts.get(1).getAction());
    assertEquals(2, broadcasts.size());
  }

  @Test
  public void aLaunchWithAutoPlayTrackPlaysIt() {
    // A fresh start: the service is idle; the launch plays the asked-for track.
    controller.pause().stop().destroy();
    host.idle();
    // Once the only screen is destroyed, the service must be left stopped.
    assertTrue(service.isStopped());
    // AutoPlayTrack 1 asks the launch to start the second row at once.
    ActivityController<T> autoPlayed = host.launch(screenClass(), new Intent(host.app, screenClass()).putExtra("AutoPlayTrack", 1));
    assertTrue(service.isPlaying());
    assertEquals(titles()[1], service.getTrackTitle());
    // Turning the phone goes on with the track where it is.
    service.seekTo(2000);
    // recreate keeps the same intent and its extra, yet playback must go on rather than restart,
    // so the position stays at 2000 or more.
    autoPlayed.recreate();
    host.idle();
    assertTrue(service.isPlaying());
    assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 2000);
  }
}
