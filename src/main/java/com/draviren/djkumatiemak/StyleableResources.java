package com.draviren.djkumatiemak;

/**
 * The app's declare-styleable arrays, under the names the views read them by.
 */
public final class StyleableResources {
  private StyleableResources() {
  }

  public static final class AspectRatioImageViewStyleable {
    /** Indexes: 0 flags, 1 height ratio, 2 ancestor id, 3 width ratio (res/values/attrs.xml). */
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private AspectRatioImageViewStyleable() {
    }
  }
}
