// Stand-in for the support library's MenuItemCompat, under the short names the activities call:
// b(item) shows an indeterminate progress as the item's action view, a(item) takes it away.
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public class MenuItemCompat {
  public static void a(MenuItem item) {
    item.setActionView(null);
  }

  public static void b(MenuItem item) {
    // A MenuItem gives no Context of its own: a layout inflated by the menu supplies its context.
    item.setActionView(android.R.layout.simple_list_item_1);
    ProgressBar progress = new ProgressBar(item.getActionView().getContext());
    progress.setIndeterminate(true);
    item.setActionView(progress);
  }
}
