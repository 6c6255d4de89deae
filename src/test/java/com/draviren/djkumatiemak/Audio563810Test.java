/*
 * Runs the shared audio-screen tests on Audio563810, whose list has no episodes, and adds a check
 * of the blinking playback time.
 */
package com.draviren.djkumatiemak;

import static org.junit.Assert.assertEquals;

import android.view.View;
import java.time.Duration;
import org.junit.Test;

public class Audio563810Test extends AudioScreenTestBase<Audio563810> {
  @Override
  protected Class<Audio563810> screenClass() {
    return Audio563810.class;
  }

  @Override
  protected String[] titles() {
    return new String[] {"Glow", "Stomp", "Live Radio"};
  }

  @Override
  protected String[] bundledTrackTags() {
    return new String[] {"Glow", "DJ Kumatiemak", "Rooftop", "2020"};
  }

  @Test
  public void theTimeBlinksWhilePausedAndStaysWhilePlaying() {
    row(0).performClick();
    host.idle();
    View time = screen.findViewById(R.id.time_current);
    click(R.id.pause);
    // After 600 ms paused, the current-time view must be hidden by the blink. After 1200 ms of
    // playing it must be shown, so the blink has stopped.
    host.idleFor(Duration.ofMillis(600));
    assertEquals(View.INVISIBLE, time.getVisibility());
    click(R.id.play);
    host.idleFor(Duration.ofMillis(1200));
    assertEquals(View.VISIBLE, time.getVisibility());
  }
}
