// Stand-in for the support library's LinearLayoutManager: the vertical list position look-ups of
// the RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
  public LinearLayoutManager(Context context) {
  }

  /** The first row that lies wholly inside the visible part of the list. */
  public int findFirstCompletelyVisibleItemPosition() {
    if (recyclerView == null) return RecyclerView.NO_POSITION;
    int top = recyclerView.getScrollY();
    int bottom = top + recyclerView.getHeight();
    for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
      View row = recyclerView.rows.getChildAt(i);
      if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) return i;
    }
    return RecyclerView.NO_POSITION;
  }

  public void scrollToPosition(final int position) {
    if (recyclerView == null) return;
    recyclerView.post(() -> {
      View row = recyclerView.rows.getChildAt(position);
      if (row != null) recyclerView.scrollTo(0, row.getTop());
    });
  }
}
