/*
 * Runs the shared audio-screen tests on Audio563536; its list also carries the station's first two
 * episodes, so the refresh check runs too.
 */
package com.draviren.djkumatiemak;

import org.junit.Test;
import station.StationServer;

public class Audio563536Test extends AudioScreenTestBase<Audio563536> {
  @Override
  protected Class<Audio563536> screenClass() {
    return Audio563536.class;
  }

  @Override
  protected String[] titles() {
    // After the live stream come the two episode titles the station's feed provides.
    return new String[] {"Drift", "Spark", "Live Radio", StationServer.EPISODES[0][0], StationServer.EPISODES[1][0]};
  }

  @Override
  protected String[] bundledTrackTags() {
    return new String[] {"Drift", "DJ Kumatiemak", "Basement Tapes", "2021"};
  }

  @Test
  public void refreshExpandsWithItsSpinnerSavesAndTheNextStartLoadsIt() {
    checkRefresh();
  }
}
