/*
 * Runs each metadata task on a real input and checks what reaches its callbacks: the Shoutcast
 * task against the local station or a bare HTTP server, the asset task on a shipped Ogg file, and
 * the file task on station episodes. Listener lambdas collect the results into plain lists, and
 * Host runs each task's background work on threads of its own, which idle waits for.
 */
package com.draviren.djkumatiemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
  private static final String ASSET = "Audio563794/playlist_1004127_823661_563794/intro.ogg";

  private final Host host = new Host();
  private final List<TrackResult> results = new ArrayList<>();
  private final List<TrackInfo> infos = new ArrayList<>();
  private final List<String> errors = new ArrayList<>();
  private final MetadataLoadTask.Listener listener = results::add;
  private final TrackInfoCallback infoCallback = infos::add;
  /**
   * Records each error as the URI and status joined by a space, which the second test compares
   * whole.
   */
  private final TrackLoader.LoadListener loadListener = new TrackLoader.LoadListener() {
    @Override
    public void onLoaded(TrackResult result) {
      results.add(result);
    }

    @Override
    public void onError(String uri, int status) {
      errors.add(uri + " " + status);
    }
  };

  @After
  public void stopStation() {
    host.stopStation();
  }

  @Test
  public void theStreamTaskReadsTheStationsFiguresAndSong() throws Exception {
    StationServer station = host.startStation();
    new ShoutcastMetadataTask(listener).execute(Host.STATION + "/stream");
    host.idle();
    TrackResult result = results.get(0);
    assertEquals(1, result.status);
    assertEquals(0, result.currentListeners);
    assertEquals(StationServer.MAX_LISTENERS, result.maxListeners);
    assertEquals(StationServer.BITRATE_KBPS, result.bitrate);
    assertEquals(station.nowPlaying(), result.getSongTitle());
  }

  @Test
  public void aHostWithoutAStatusPageGivesTheStreamsUriToOnError() throws Exception {
    // Port 0 takes any free port, and with no contexts created every request, the status page
    // included, gets a 404.
    HttpServer bare = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    bare.start();
    try {
      String uri = "http://localhost:" + bare.getAddress().getPort() + "/live";
      new ShoutcastMetadataTask(loadListener).execute(uri);
      host.idle();
      assertEquals(List.of(uri + " " + TrackLoader.ERROR_NO_STATUS_PAGE), errors);
      // onLoaded still fires after the error, with the shared empty result.
      assertSame(TrackResult.empty(), results.get(0));
    } finally {
      bare.stop(0);
    }
  }

  @Test
  public void theAssetTaskReadsTheBundledTracksTagsToBothCallbacks() throws Exception {
    // Host matches the opened descriptor by a hash of its first 4096 bytes to the tags it read
    // from this file's Vorbis comments.
    new AssetMetadataTask(listener).execute(host.app.getAssets().openFd(ASSET));
    new AssetMetadataTask(infoCallback).execute(host.app.getAssets().openFd(ASSET));
    host.idle();
    assertEquals("Intro", results.get(0).getSongTitle());
    assertEquals("DJ Kumatiemak", results.get(0).artist);
    assertEquals("Studio Sessions", infos.get(0).album);
    assertEquals("2024", infos.get(0).year);
  }

  @Test
  public void theFileTaskReadsARemoteFilesTagsToBothCallbacks() {
    String uri = Host.STATION + "/files/" + StationServer.EPISODES[0][2];
    new MediaFileMetadataTask(listener).execute(uri);
    new MediaFileMetadataTask(infoCallback).execute(uri);
    host.idle();
    assertEquals(StationServer.EPISODES[0][0], results.get(0).getSongTitle());
    assertEquals("Station", infos.get(0).artist);
    // Host registers no tags for this URI, so the info callback receives null.
    new MediaFileMetadataTask(infoCallback).execute(Host.STATION + "/files/unknown.wav");
    host.idle();
    assertEquals(null, infos.get(1));
  }
}
