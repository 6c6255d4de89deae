// Stand-in for the support library's MenuItemCompat: the action-view setter the activities call.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {
  public static MenuItem setActionView(MenuItem item, View view) {
    return item.setActionView(view);
  }
}
