// Stand-in for the ad service: it shows no ad, and the ad area stays hidden.
package com.draviren.djkumatiemak;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
  private AdManager() {
  }

  public static void show(Activity activity, LinearLayout adLayout) {
    if (adLayout != null) adLayout.setVisibility(View.GONE);
  }

  public static void refresh() {
  }
}
