/*
 * Drives AudioService under Robolectric with the same start-command intents the app sends, using
 * Host to deliver them and run the main looper until nothing is left to do. Each test collects the
 * service's local broadcasts into one list as they arrive. It then checks the order of reported
 * states, the latest broadcast, the service's getters and the state of the shadowed MediaPlayer.
 */
package com.draviren.djkumatiemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String BROADCAST = "com.draviren.djkumatiemak.broadcast.";

  private final Host host = new Host();
  private final AudioService service = host.service(AudioService.class);
  /**
   * Registered at construction, before any command, so the list holds every broadcast of these
   * five actions in delivery order, and tests read its tail as the latest event.
   */
  private final List<Intent> broadcasts = host.listen(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED",
      BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR");

  @After
  public void stopStation() {
    host.stopStation();
  }

  private Playlist shippedPlaylist(Playlist.RepeatMode repeat) throws IOException {
    host.startStation();
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
    builder.playlistPath = "Audio563794/playlist_1004127_823661_563794";
    builder.addTracks(host.app, R.array.Audio563794_track_files, R.array.Audio563794_track_titles,
        R.array.Audio563794_track_descriptions, R.array.Audio563794_track_types);
    builder.repeatMode = repeat;
    return builder.build();
  }

  private void command(String action, int index) {
    Intent intent = new Intent(action, null, host.app, AudioService.class);
    // A negative index sends no TRACK_INDEX extra, so -1 asks for the action on whatever track the
    // service already holds.
    if (index >= 0) intent.putExtra("com.draviren.djkumatiemak.extra.TRACK_INDEX", index);
    host.startService(intent);
    // idle returns only once no started intent is pending and the main looper is empty, so the
    // assertions that follow see the command's settled effects.
    host.idle();
  }

  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) states.add(intent.getStringExtra("com.draviren.djkumatiemak.extra.STATE"));
    }
    return states;
  }

  private ShadowMediaPlayer player() throws ReflectiveOperationException {
    // No getter exposes the player, so the private field is read by reflection and wrapped in its
    // Robolectric shadow.
    Field field = AudioService.class.getDeclaredField("player");
    field.setAccessible(true);
    return shadowOf((MediaPlayer) field.get(service));
  }

  @Test
  public void playOfABundledTrackPreparesThenPlays() throws Exception {
    service.setPlaylist(shippedPlaylist(Playlist.RepeatMode.OFF));
    command(service.getPlayAction(), 1);
    assertEquals(List.of("Preparing", "Playing"), states());
    assertTrue(service.isPlaying());
    assertEquals("Groove", service.getTrackTitle());
    assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    // Host registers each shipped track with a duration computed from its last Ogg granule
    // position and falls back to 3000 ms only when the headers are absent, so a value above 3000
    // shows the real length was read.
    assertTrue(service.getDuration() > 3000);
  }

  @Test
  public void pauseSeekStopNextAndPreviousActOnThePlayer() throws Exception {
    service.setPlaylist(shippedPlaylist(Playlist.RepeatMode.OFF));
    command(service.getPlayAction(), 0);
    command(service.getPauseAction(), -1);
    assertTrue(service.isPaused());
    assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
    // seekTo is a direct call rather than an intent, so the looper is run by hand before the
    // position and the POSITION_CHANGED broadcast, sent last, are checked.
    service.seekTo(1500);
    host.idle();
    assertEquals(1500, service.getPosition());
    Intent position = broadcasts.get(broadcasts.size() - 1);
    assertEquals(1500, position.getIntExtra("com.draviren.djkumatiemak.extra.SEEK_POSITION", -1));
    command(service.getPlayAction(), -1);
    assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    command(service.getNextAction(), -1);
    assertEquals(1, service.getPlaylist().currentIndex());
    command(service.getPrevAction(), -1);
    assertEquals(0, service.getPlaylist().currentIndex());
    assertTrue(service.isPlaying());
    command(service.getStopAction(), -1);
    assertEquals("Stopped", states().get(states().size() - 1));
    assertFalse(service.hasTrack());
  }

  @Test
  public void theEndOfATrackGoesOnByTheRepeatMode() throws IOException {
    service.setPlaylist(shippedPlaylist(Playlist.RepeatMode.OFF));
    command(service.getPlayAction(), 0);
    // Four seconds of app time carry track 0 past its end, and with repeat OFF the service moves
    // on to index 1 and keeps playing.
    host.idleFor(Duration.ofSeconds(4));
    assertEquals(1, service.getPlaylist().currentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    // Repeat mode changes on the live playlist, and over five more seconds the service must
    // neither advance past track 1 nor stop.
    host.idleFor(Duration.ofSeconds(5));
    assertEquals(1, service.getPlaylist().currentIndex());
    assertTrue(service.isPlaying());
  }

  @Test
  public void aSourceThatCannotBePlayedEndsInAnError() {
    // No station is started and Host registers no media for unknown.wav, so the shadow player
    // fails on this source.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "list");
    builder.addTracks(new String[] {Host.STATION + "/files/unknown.wav"}, new String[] {"Unknown"},
        new String[] {""}, new String[] {"remote"});
    service.setPlaylist(builder.build());
    command(service.getPlayAction(), 0);
    Intent last = broadcasts.get(broadcasts.size() - 1);
    assertEquals(BROADCAST + "ERROR", last.getAction());
    assertTrue(last.getStringExtra("com.draviren.djkumatiemak.extra.ERROR_MESSAGE").contains("Unknown"));
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
  }
}
