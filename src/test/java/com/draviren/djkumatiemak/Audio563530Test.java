/*
 * Runs the shared audio-screen tests on Audio563530 and adds the refresh check, because its list
 * ends with two station podcast episodes.
 */
package com.draviren.djkumatiemak;

import org.junit.Test;
import station.StationServer;

public class Audio563530Test extends AudioScreenTestBase<Audio563530> {
  @Override
  protected Class<Audio563530> screenClass() {
    return Audio563530.class;
  }

  @Override
  protected String[] titles() {
    // Episode titles come from the test station, so they match what its feed serves.
    return new String[] {"Bassline", "Chime", "Live Radio", StationServer.EPISODES[0][0], StationServer.EPISODES[1][0]};
  }

  @Override
  protected String[] bundledTrackTags() {
    return new String[] {"Bassline", "DJ Kumatiemak", "Warehouse", "2022"};
  }

  @Test
  public void refreshExpandsWithItsSpinnerSavesAndTheNextStartLoadsIt() {
    checkRefresh();
  }
}
