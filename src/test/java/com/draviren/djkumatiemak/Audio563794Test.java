/*
 * Runs the shared audio-screen tests on Audio563794 and checks the refresh, since its playlist
 * ends with two station podcast episodes.
 */
package com.draviren.djkumatiemak;

import org.junit.Test;
import station.StationServer;

public class Audio563794Test extends AudioScreenTestBase<Audio563794> {
  @Override
  protected Class<Audio563794> screenClass() {
    return Audio563794.class;
  }

  @Override
  protected String[] titles() {
    // The episode titles are read from StationServer so they track the feed the station serves.
    return new String[] {"Intro", "Groove", "Live Radio", StationServer.EPISODES[0][0], StationServer.EPISODES[1][0]};
  }

  @Override
  protected String[] bundledTrackTags() {
    return new String[] {"Intro", "DJ Kumatiemak", "Studio Sessions", "2024"};
  }

  @Test
  public void refreshExpandsWithItsSpinnerSavesAndTheNextStartLoadsIt() {
    checkRefresh();
  }
}
