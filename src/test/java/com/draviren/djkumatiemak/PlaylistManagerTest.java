/*
 * Runs the same load, expand and cancel scenarios against each screen's playlist manager. That
 * manager is a started service whose class, action and broadcast prefixes, and playlist file name
 * all derive from the screen name. Intents go through Host, and the manager's static playlist and
 * status members are reached by reflection. Each test checks the broadcasts in arrival order,
 * together with the reported status and the held playlist.
 */
package com.draviren.djkumatiemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Each screen's own playlist manager, run through the same jobs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String EXTRA = "com.draviren.djkumatiemak.PlaylistManager.extra.";

  @Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return List.of(new Object[] {"Audio563486"}, new Object[] {"Audio563530"}, new Object[] {"Audio563536"},
        new Object[] {"Audio563794"}, new Object[] {"Audio563810"});
  }

  private final String screen;
  private final String prefix;
  private final String file;
  private final Class<?> manager;
  private final Host host = new Host();
  private final List<Intent> broadcasts;

  public PlaylistManagerTest(String screen) throws ClassNotFoundException {
    this.screen = screen;
    prefix = "com.draviren.djkumatiemak." + screen + ".PlaylistManager.";
    file = screen + "_playlist.json";
    manager = Class.forName("com.draviren.djkumatiemak." + screen + "_PlaylistManager");
    // Registered in the constructor so broadcasts are caught from the first intent on; tests read
    // index 0 as the first and last() as the latest.
    broadcasts = host.listen(prefix + "broadcast.PLAYLIST_LOADED",
        prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
        prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
  }

  @After
  public void stopStation() {
    host.stopStation();
  }

  /** Calls one of the manager's static members; 810 keeps its playlist as the loaded one. */
  private Object call(String name, Class<?> type, Object argument) throws Exception {
    if (screen.equals("Audio563810")) name = name.replace("Current", "Loaded");
    // A null type means the member takes no argument, and invoking on a null receiver works
    // because the members called here are static.
    Method method = type == null ? manager.getDeclaredMethod(name) : manager.getDeclaredMethod(name, type);
    method.setAccessible(true);
    return type == null ? method.invoke(null) : method.invoke(null, argument);
  }

  private void setCurrentPlaylist(Playlist playlist) throws Exception {
    call("setCurrentPlaylist", Playlist.class, playlist);
  }

  private Playlist getCurrentPlaylist() throws Exception {
    return (Playlist) call("getCurrentPlaylist", null, null);
  }

  private PlaylistStatus getStatus() throws Exception {
    return (PlaylistStatus) call("getStatus", ContextWrapper.class, host.app);
  }

  private Intent action(String name) {
    return new Intent(prefix + "action." + name, null, host.app, manager);
  }

  private void load(long maxAge) {
    // maxAge is in milliseconds, and a saved file older than it is reported as STALE, as the last
    // step of the expand test shows.
    host.startService(action("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    host.idle();
  }

  private void expand() throws Exception {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
    builder.playlistPath = "Audio563794/playlist_1004127_823661_563794";
    // The seed playlist has a path but no tracks; EXPAND adds the shipped arrays and the station's
    // feed to it, then saves the result to the file.
    setCurrentPlaylist(builder.build());
    // No idle here, so callers choose when the work runs, which the cancel test uses to send a
    // CANCEL around it.
    host.startService(action("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio563794_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio563794_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio563794_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio563794_track_types)
        .putExtra(EXTRA + "FILENAME", file)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
  }

  private Intent last() {
    return broadcasts.get(broadcasts.size() - 1);
  }

  @Test
  public void loadOfAMissingOrBrokenFileIsNotLoaded() throws Exception {
    load(86400000L);
    assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
    assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

    // Mode 0 is private mode, and the garbage content leaves a file that exists but cannot be
    // parsed.
    try (OutputStream out = host.app.openFileOutput(file, 0)) {
      out.write("not a playlist\n".getBytes(StandardCharsets.UTF_8));
    }
    load(86400000L);
    assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
    assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.ERROR_LOADING, getStatus());
  }

  @Test
  public void expandFetchesTheFeedSavesAndLoadsBack() throws Exception {
    host.startStation();
    expand();
    host.idle();
    assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
    assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
    Playlist expanded = getCurrentPlaylist();
    // Three shipped tracks come first, then the two station episodes, the last one pointing at the
    // second episode's file.
    assertEquals(5, expanded.size());
    assertEquals("Intro", expanded.itemAt(0).title);
    assertEquals("Episode 1: Warm Up", expanded.itemAt(3).title);
    assertEquals(Host.STATION + "/files/episode-2.wav", expanded.itemAt(4).uri);
    // The manager also hands the very same playlist object to the audio service.
    assertSame(expanded, host.service(AudioService.class).getPlaylist());
    assertTrue(new File(host.app.getFilesDir(), file).exists());

    // Clearing the held playlist makes the next checks read what LOAD restored from the file.
    setCurrentPlaylist(null);
    load(86400000L);
    assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
    assertEquals(PlaylistStatus.FRESH, getStatus());
    assertTrue(expanded.matches(getCurrentPlaylist()));

    // Sleeping 5 ms guarantees the saved file is older than the 1 ms limit.
    Thread.sleep(5);
    load(1L);
    assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
    assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void cancelStopsAQueuedOrARunningExpand() throws Exception {
    // A CANCEL sent before EXPAND still cancels it: only one broadcast appears, carrying
    // CANCELLED_EXPANDING.
    host.startService(action("CANCEL"));
    expand();
    host.idle();
    assertEquals(1, broadcasts.size());
    assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus());

    // A station that takes the feed request and never answers keeps the expand running.
    ServerSocket silent = new ServerSocket(8000);
    expand();
    // accept blocks until the manager opens its feed request, so the following CANCEL reaches an
    // expand that is already running.
    Socket request = silent.accept();
    host.startService(action("CANCEL"));
    // Closing the socket ends the unanswered request, so the blocked expand returns and can report
    // the cancel.
    request.close();
    silent.close();
    host.idle();
    assertEquals(prefix + "broadcast.ERROR", last().getAction());
    assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus());
  }

  @Test
  public void expandWithoutTheStationFails() throws Exception {
    // Nothing listens on port 8000 here, so fetching the feed fails.
    expand();
    host.idle();
    assertEquals(prefix + "broadcast.ERROR", last().getAction());
    assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
  }
}
