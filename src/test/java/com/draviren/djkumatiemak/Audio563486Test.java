/*
 * Runs the shared audio-screen tests on Audio563486, whose list is two bundled tracks and the live
 * stream.
 */
package com.draviren.djkumatiemak;

public class Audio563486Test extends AudioScreenTestBase<Audio563486> {
  @Override
  protected Class<Audio563486> screenClass() {
    return Audio563486.class;
  }

  @Override
  protected String[] titles() {
    return new String[] {"Sunrise", "Pulse", "Live Radio"};
  }

  @Override
  protected String[] bundledTrackTags() {
    return new String[] {"Sunrise", "DJ Kumatiemak", "Night Shift", "2023"};
  }
}
