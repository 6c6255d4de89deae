package com.draviren.djkumatiemak;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

public class Audio563486Test extends AudioScreenTestBase<Audio563486> {
  @Override
  protected Class<Audio563486> screenClass() {
    return Audio563486.class;
  }

  @Override
  protected String[] titles() {
    return new String[] {"Sunrise", "Pulse", "Live Radio"};
  }

  /** This screen shows a file's tags as artist, album and year. */
  @Override
  protected void checkBundledTrackInfo(Dialog dialog) {
    assertEquals("Sunrise", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertEquals("DJ Kumatiemak", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    assertEquals("Night Shift", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
    assertEquals("2023", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
  }
}
