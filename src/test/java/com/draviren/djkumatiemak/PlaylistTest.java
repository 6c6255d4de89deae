/*
 * Exercises Playlist's navigation under each repeat mode and under shuffle, and its JSON save and
 * reload, on a four-track list the helper builds fresh for each test. Where a move is impossible,
 * advance and previous return false and keep the index. In these tests TRACK_ENDED and MANUAL part
 * ways under ONE_TRACK.
 */
package com.draviren.djkumatiemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("folder/list", "List");
    // Four parallel arrays of four entries, one per track; the last marks every track as an asset,
    // which the JSON test reads back through isAsset.
    builder.addTracks(new String[] {"a.ogg", "b.ogg", "c.ogg", "d.ogg"}, new String[] {"A", "B", "C", "D"},
        new String[] {"", "", "", ""}, new String[] {"asset", "asset", "asset", "asset"});
    builder.repeatMode = repeat;
    builder.shuffleMode = shuffle;
    return builder.build();
  }

  @Test
  public void repeatOffStopsAtTheEnds() {
    Playlist list = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
    list.setCurrentIndex(3);
    // From the last index with repeat off, neither an ended track nor a manual skip moves; both
    // return false and the index stays 3.
    assertFalse(list.advance(Playlist.AdvanceMode.TRACK_ENDED));
    assertFalse(list.advance(Playlist.AdvanceMode.MANUAL));
    assertEquals(3, list.currentIndex());
    list.setCurrentIndex(0);
    assertFalse(list.previous());
    assertEquals(0, list.currentIndex());
    assertTrue(list.advance(Playlist.AdvanceMode.MANUAL));
    assertEquals(1, list.currentIndex());
  }

  @Test
  public void repeatOneReplaysAtTheEndButMovesOnByHand() {
    Playlist list = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
    list.setCurrentIndex(3);
    // Under ONE_TRACK an ended track stays at 3, while a manual advance from the last index wraps
    // to 0.
    assertTrue(list.advance(Playlist.AdvanceMode.TRACK_ENDED));
    assertEquals(3, list.currentIndex());
    assertTrue(list.advance(Playlist.AdvanceMode.MANUAL));
    assertEquals(0, list.currentIndex());
  }

  @Test
  public void repeatAllWrapsBothWays() {
    Playlist list = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
    list.setCurrentIndex(3);
    assertTrue(list.advance(Playlist.AdvanceMode.TRACK_ENDED));
    assertEquals(0, list.currentIndex());
    assertTrue(list.previous());
    assertEquals(3, list.currentIndex());
  }

  @Test
  public void shufflePlaysEveryTrackOnceThenStopsOrStartsOver() {
    Playlist list = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
    list.setCurrentIndex(2);
    list.shuffle();
    // The start index is recorded by hand, since the loop below adds only the index where each
    // advance lands.
    List<Integer> played = new ArrayList<>(List.of(2));
    while (list.advance(Playlist.AdvanceMode.TRACK_ENDED)) played.add(list.currentIndex());
    assertEquals(4, played.size());
    assertEquals(4, new HashSet<>(played).size());
    // previous must retrace the shuffled order, from the fourth played track back to the first.
    for (int i = played.size() - 1; i > 0; i--) {
      assertTrue(list.previous());
      assertEquals((int) played.get(i - 1), list.currentIndex());
    }
    // repeatMode can be changed after build; under ALL_TRACKS the end of the shuffled order no
    // longer stops play, and the next index only has to be valid.
    list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    list.setCurrentIndex(played.get(3));
    assertTrue(list.advance(Playlist.AdvanceMode.TRACK_ENDED));
    assertTrue(list.isValidIndex(list.currentIndex()));
  }

  @Test
  public void jsonRoundTripKeepsTracksAndModes() throws Exception {
    Playlist list = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
    list.setCurrentIndex(1);
    list.itemAt(1).artist = "Artist";
    new Playlist.PlaylistLoader(list).write(RuntimeEnvironment.getApplication(), "t.json");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.readHeader(RuntimeEnvironment.getApplication(), "t.json");
    assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
    Playlist back = loader.readPlaylist(RuntimeEnvironment.getApplication());
    assertTrue(back.matches(list));
    assertEquals(1, back.currentIndex());
    assertEquals("Artist", back.itemAt(1).artist);
    assertEquals("folder/list", back.folder);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
    assertTrue(back.itemAt(0).isAsset());
  }
}
