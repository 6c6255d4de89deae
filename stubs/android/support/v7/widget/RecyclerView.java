// Stand-in for the support library's v7 RecyclerView: a vertical, scrolling list that creates and
// binds a row view for every item of its adapter, and binds them again on notifyDataSetChanged.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
  public static final int NO_POSITION = -1;

  final LinearLayout rows;
  private final List<ViewHolder> holders = new ArrayList<>();
  private Adapter adapter;

  public RecyclerView(Context context) {
    this(context, null);
  }

  public RecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    rows = new LinearLayout(context);
    rows.setOrientation(LinearLayout.VERTICAL);
    addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Ignored here; in the support library the flag lets the list skip re-measuring itself when the
   * adapter's contents change.
   */
  public void setHasFixedSize(boolean hasFixedSize) {
  }

  public void setLayoutManager(LayoutManager layoutManager) {
    layoutManager.recyclerView = this;
  }

  public Adapter getAdapter() {
    return adapter;
  }

  public void setAdapter(Adapter adapter) {
    if (this.adapter != null) this.adapter.recyclerView = null;
    this.adapter = adapter;
    holders.clear();
    rows.removeAllViews();
    if (adapter != null) adapter.recyclerView = this;
    bindRows();
  }

  /** Makes one row a item, reusing the rows already made, and binds each to its position. */
  @SuppressWarnings("unchecked")
  void bindRows() {
    // Creates and binds a view for every item at once, unlike the support library, which binds
    // only the rows its layout manager lays out.
    int count = adapter != null ? adapter.getItemCount() : 0;
    while (holders.size() > count) {
      holders.remove(holders.size() - 1);
      rows.removeViewAt(rows.getChildCount() - 1);
    }
    for (int i = 0; i < count; i++) {
      int type = adapter.getItemViewType(i);
      ViewHolder holder = i < holders.size() ? holders.get(i) : null;
      if (holder == null || holder.viewType != type) {
        holder = adapter.onCreateViewHolder(rows, type);
        holder.viewType = type;
        if (i < holders.size()) {
          holders.set(i, holder);
          rows.removeViewAt(i);
        } else {
          holders.add(holder);
        }
        rows.addView(holder.itemView, i);
      }
      holder.position = i;
      adapter.onBindViewHolder(holder, i);
    }
  }

  public abstract static class Adapter<VH extends ViewHolder> {
    RecyclerView recyclerView;

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH holder, int position);

    public abstract int getItemCount();

    public int getItemViewType(int position) {
      return 0;
    }

    public final void notifyDataSetChanged() {
      if (recyclerView != null) recyclerView.bindRows();
    }
  }

  public abstract static class ViewHolder {
    public final View itemView;
    int viewType;
    int position = NO_POSITION;

    public ViewHolder(View itemView) {
      this.itemView = itemView;
    }

    public final int getAdapterPosition() {
      return position;
    }
  }

  public abstract static class LayoutManager {
    RecyclerView recyclerView;
  }
}
