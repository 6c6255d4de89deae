package com.draviren.djkumatiemak;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;
import org.junit.Test;
import station.StationServer;

public class Audio563536Test extends AudioScreenTestBase<Audio563536> {
  @Override
  protected Class<Audio563536> screenClass() {
    return Audio563536.class;
  }

  @Override
  protected String[] titles() {
    return new String[] {"Drift", "Spark", "Live Radio", StationServer.EPISODES[0][0], StationServer.EPISODES[1][0]};
  }

  /** This screen shows a file's tags as artist, album and year. */
  @Override
  protected void checkBundledTrackInfo(Dialog dialog) {
    assertEquals("Drift", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertEquals("DJ Kumatiemak", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    assertEquals("Basement Tapes", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
    assertEquals("2021", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
  }

  @Test
  public void refreshExpandsWithItsSpinnerSavesAndTheNextStartLoadsIt() {
    checkRefresh();
  }
}
