package com.draviren.djkumatiemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String PREFIX = "com.draviren.djkumatiemak.Audio563794.PlaylistManager.";
  private static final String EXTRA = "com.draviren.djkumatiemak.PlaylistManager.extra.";
  private static final String FILE = "Audio563794_playlist.json";

  private final Host host = new Host();
  private final List<Intent> broadcasts = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED",
      PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
      PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

  @After
  public void stopStation() {
    host.stopStation();
  }

  private Intent action(String name) {
    return new Intent(PREFIX + "action." + name, null, host.app, Audio563794_PlaylistManager.class);
  }

  private void load(long maxAge) {
    host.startService(action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    host.idle();
  }

  private void expand() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
    builder.playlistPath = "Audio563794/playlist_1004127_823661_563794";
    Audio563794_PlaylistManager.setCurrentPlaylist(builder.build());
    host.startService(action("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio563794_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio563794_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio563794_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio563794_track_types)
        .putExtra(EXTRA + "FILENAME", FILE)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
  }

  private Intent last() {
    return broadcasts.get(broadcasts.size() - 1);
  }

  @Test
  public void loadOfAMissingFileIsNotFound() {
    load(86400000L);
    assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
    assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void expandFetchesTheFeedSavesAndLoadsBack() throws Exception {
    host.startStation();
    expand();
    host.idle();
    assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
    assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
    Playlist expanded = Audio563794_PlaylistManager.getCurrentPlaylist();
    assertEquals(5, expanded.size());
    assertEquals("Intro", expanded.itemAt(0).title);
    assertEquals("Episode 1: Warm Up", expanded.itemAt(3).title);
    assertEquals(Host.STATION + "/files/episode-2.wav", expanded.itemAt(4).uri);
    assertTrue(new File(host.app.getFilesDir(), FILE).exists());

    Audio563794_PlaylistManager.setCurrentPlaylist(null);
    load(86400000L);
    assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
    assertEquals(PlaylistStatus.FRESH, Audio563794_PlaylistManager.getStatus(host.app));
    assertTrue(expanded.matches(Audio563794_PlaylistManager.getCurrentPlaylist()));

    Thread.sleep(5);
    load(1L);
    assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
    assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void cancelStopsARunningExpand() throws Exception {
    // A station that takes the feed request and never answers keeps the expand running.
    ServerSocket silent = new ServerSocket(8000);
    expand();
    Socket request = silent.accept();
    host.startService(action("CANCEL"));
    request.close();
    silent.close();
    host.idle();
    assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
    assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio563794_PlaylistManager.getStatus(host.app));
  }

  @Test
  public void expandWithoutTheStationFails() {
    expand();
    host.idle();
    assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
    assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
  }
}
