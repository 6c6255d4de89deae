package com.draviren.djkumatiemak;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;
import org.junit.Test;
import station.StationServer;

public class Audio563794Test extends AudioScreenTestBase<Audio563794> {
  @Override
  protected Class<Audio563794> screenClass() {
    return Audio563794.class;
  }

  @Override
  protected String[] titles() {
    return new String[] {"Intro", "Groove", "Live Radio", StationServer.EPISODES[0][0], StationServer.EPISODES[1][0]};
  }

  /** This screen shows a file's title tag after the track's title. */
  @Override
  protected void checkBundledTrackInfo(Dialog dialog) {
    assertEquals("Intro\n\nIntro", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
  }

  @Test
  public void refreshExpandsWithItsSpinnerSavesAndTheNextStartLoadsIt() {
    checkRefresh();
  }
}
