/*
 * Drives SetRingtoneService through the Host helper with intents that carry a track, a folder and
 * a ringtone type, and reads the outcome from the broadcasts it sends, RINGTONE_SET or ERROR. For
 * a readable asset the service must copy the file into the public folder for its type and make the
 * broadcast URI the default sound; for an unreadable one it must broadcast ERROR and leave the
 * default unset.
 */
package com.draviren.djkumatiemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private static final String PREFIX = "com.draviren.djkumatiemak.SetRingtoneService.";
  private static final String FOLDER = "Audio563794/playlist_1004127_823661_563794";

  private final Host host = new Host();
  /**
   * Both actions collect into one list in arrival order, so the loop below reads entry i for its
   * ith call to set.
   */
  private final List<Intent> broadcasts = host.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

  private void set(AudioItem item, int type) {
    host.startService(new Intent(host.app, SetRingtoneService.class)
        .putExtra(PREFIX + "AUDIO_ITEM", item)
        .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
        .putExtra(PREFIX + "RINGTONE_TYPE", type));
    host.idle();
  }

  @Test
  public void eachKindOfSoundBecomesTheDefault() {
    // The two arrays line up: the copy for types[i] must land in dirs[i].
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    for (int i = 0; i < types.length; i++) {
      set(new AudioItem("Intro", "", "intro.ogg", AudioItem.Source.ASSET), types[i]);
      Intent result = broadcasts.get(i);
      assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
      assertEquals(result.getParcelableExtra(PREFIX + "RINGTONE_URI"), RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
      File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "intro.ogg");
      assertEquals(10820, copy.length());
    }
  }

  @Test
  public void aTrackThatCannotBeReadEndsInAnError() {
    set(new AudioItem("Gone", "", "gone.ogg", AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);
    assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
    // A null default shows the failed copy left the alarm sound unset.
    assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) == null);
  }
}
