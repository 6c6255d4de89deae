/*
 * Drives AudioCacheService against the local test station and records its local broadcasts. The
 * tests check the order of states and events for a download, how a save requested mid-change picks
 * that change up, deletion, an HTML answer treated as an error, cancelling a download that never
 * gets a reply, and merging an old cache file into the current map. Before each test the map file
 * is registered and made current, and the start-up broadcasts are cleared.
 */
package com.draviren.djkumatiemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * The prefixes of the service's broadcast actions and extras; actions() strips the first to get
   * short names.
   */
  private static final String BROADCAST = "com.draviren.djkumatiemak.AudioCache.broadcast.";
  private static final String EXTRA = "com.draviren.djkumatiemak.extra.";
  /**
   * An episode file the station serves; its length on disk is checked after download.
   */
  private static final String EPISODE = Host.STATION + "/files/" + StationServer.EPISODES[0][2];

  private final Host host = new Host();
  /**
   * Listening starts when the test is built, so everything the service sends is captured;
   * startCache clears what start-up sent.
   */
  private final List<Intent> broadcasts = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "DELETED",
      BROADCAST + "ERROR", BROADCAST + "STATUS_CHANGE", BROADCAST + "LOADED", BROADCAST + "SAVED");
  private AudioCacheService cache;

  @Before
  public void startCache() throws Exception {
    host.startStation();
    AudioCacheService.registerMap("audio_cache.dat", null);
    cache = host.service(AudioCacheService.class);
    cache.setCurrent("audio_cache.dat");
    host.idle();
    broadcasts.clear();
  }

  @After
  public void stopStation() {
    host.stopStation();
  }

  private void command(String action, String uri) {
    // Commands go through startService as from a real client, and idling lets the service and its
    // broadcasts finish.
    host.startService(new Intent("com.draviren.djkumatiemak.AudioCache.action." + action, null, host.app, AudioCacheService.class)
        .putExtra(EXTRA + "FROM_URI", uri));
    host.idle();
  }

  private List<String> actions() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : broadcasts) {
      String action = intent.getAction().substring(BROADCAST.length());
      // Status changes are flattened to their STATUS extra, so one list reads as a single run of
      // states and events.
      actions.add(action.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS") : action);
    }
    return actions;
  }

  @Test
  public void aDownloadIsCachedSavedAndLoadedBackByANewInstance() throws Exception {
    command("DOWNLOAD", EPISODE);
    // DOWNLOADED appears twice, once as a status and once as its own broadcast. SAVED follows
    // because the change is written to disk.
    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED", "SAVED"), actions());
    CacheItem item = cache.getCacheItem(EPISODE);
    assertTrue(item.kept);
    // The file holds 3 * SAMPLE_RATE bytes of samples plus the 44-byte WAV header.
    assertEquals(3 * StationServer.SAMPLE_RATE + 44, new File(item.path).length());
    assertTrue(new File(host.app.getFilesDir(), "audio_cache.dat").exists());
    assertTrue(shadowOf(cache).isForegroundStopped());
    // Already in the cache: nothing to download, and the service does not go foreground again.
    command("DOWNLOAD", EPISODE);
    assertTrue(shadowOf(cache).isForegroundStopped());

    // A new process: no map in memory, the file is read back.
    AudioCacheService.registerMap("audio_cache.dat", null);
    // A second instance, built directly after the map is registered again, must read the same
    // state back from audio_cache.dat.
    AudioCacheService again = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
    again.setCurrent("audio_cache.dat");
    host.idle();
    assertTrue(again.getCacheItem(EPISODE).kept);
    assertEquals(item.path, again.getPath(EPISODE));
  }

  @Test
  public void aChangeWhileASaveRunsIsSavedByTheNextSave() throws Exception {
    command("DOWNLOAD", EPISODE);
    broadcasts.clear();
    Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class);
    // The saver is asked for, and has not yet begun, when the item changes.
    cache.onStartCommand(save, 0, 0);
    // The short sleeps give the background threads time, so the save request and the change reach
    // the service in this order.
    Thread.sleep(5);
    // Already cached: the item turns READY.
    cache.download(EPISODE);
    Thread.sleep(5);
    host.idle();
    // Only one SAVED appears: the pending save already covers the READY change.
    assertEquals(List.of("READY", "SAVED"), actions());
    // ONLY_IF_CHANGED still produces a SAVED here, which shows the change made during the first
    // save stayed marked as unsaved.
    host.startService(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    host.idle();
    assertEquals(List.of("READY", "SAVED", "SAVED"), actions());
  }

  @Test
  public void deleteRemovesTheFile() {
    command("DOWNLOAD", EPISODE);
    String path = cache.getPath(EPISODE);
    command("DELETE", EPISODE);
    assertTrue(actions().contains("DELETED"));
    // Both the file and the kept flag go, while the item itself can still be looked up.
    assertFalse(new File(path).exists());
    assertFalse(cache.getCacheItem(EPISODE).kept);
  }

  @Test
  public void anHtmlAnswerIsAnError() {
    // /7.html is the station's status page, so the download receives HTML instead of audio.
    command("DOWNLOAD", Host.STATION + "/7.html");
    assertTrue(actions().contains("ERROR"));
    assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(Host.STATION + "/7.html").state);
    assertFalse(cache.getCacheItem(Host.STATION + "/7.html").kept);
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void aCancelledDownloadEndsCancelled() throws Exception {
    // A server that takes the request and never answers keeps the download running.
    ServerSocket silent = new ServerSocket(0);
    String uri = "http://localhost:" + silent.getLocalPort() + "/files/slow.wav";
    host.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
        .putExtra(EXTRA + "FROM_URI", uri));
    // accept blocks until the service's request arrives, so the cancel hits a download already in
    // flight.
    Socket request = silent.accept();
    cache.cancelDownload(uri);
    host.deliverStarted();
    // Closing the socket ends the stalled read, which lets the cancelled download finish and
    // report.
    request.close();
    silent.close();
    host.idle();
    assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
    assertTrue(actions().contains("CANCELLED"));
  }

  @Test
  public void anOldCacheFileIsMergedAndDeleted() throws Exception {
    // An old cache written by AudioCacheMap itself, holding one cached episode and its path.
    AudioCacheMap old = new AudioCacheMap(null);
    old.setPath(EPISODE, "/old/path.wav");
    old.setCached(EPISODE, true);
    try (OutputStream out = host.app.openFileOutput("Audio563794_cache.dat", 0)) {
      old.writeTo(out);
    }
    // The merge must carry over the cached flag and the path, then remove the old file.
    cache.mergeAndDeleteCache("Audio563794_cache.dat");
    host.idle();
    assertTrue(cache.getCacheItem(EPISODE).kept);
    assertEquals("/old/path.wav", cache.getPath(EPISODE));
    assertFalse(new File(host.app.getFilesDir(), "Audio563794_cache.dat").exists());
  }
}
