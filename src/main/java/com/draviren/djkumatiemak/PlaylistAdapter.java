/*
 * Rows read the playlist live at bind time: the title, the description and whether the row is the
 * current track. setPlaylist swaps the playlist and redraws every row. A change of the current
 * index alone shows only on rows bound afterwards.
 */
package com.draviren.djkumatiemak;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row of the screen's row layout for each track of a playlist, with its title and description;
 * the current track's row is marked. A tap plays the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface OnTrackContextListener {
		void onCreateTrackContextMenu(ContextMenu menu,int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View row) {
			super(row);
			title=(TextView)row.findViewById(R.id.row_title);
			description=(TextView)row.findViewById(R.id.row_description);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final OnTrackContextListener contextListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context,ItemClickListener clickListener,OnTrackContextListener contextListener,Playlist playlist,int rowLayout) {
		this.context=context;
		this.clickListener=clickListener;
		this.contextListener=contextListener;
		this.playlist=playlist;
		this.rowLayout=rowLayout;
	}

	/**
	 * Null when there is no playlist or the position is out of range.
	 */
	public Object getItem(int position) {
		return playlist!=null?playlist.itemAt(position):null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist=playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist!=null?playlist.size():0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
		final ViewHolder holder=new ViewHolder(LayoutInflater.from(context).inflate(rowLayout,parent,false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at click time, so it stays right after rows move. It can be
				// RecyclerView.NO_POSITION (-1) for a row being removed.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu,View view,ContextMenu.ContextMenuInfo info) {
				contextListener.onCreateTrackContextMenu(menu,holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder,int position) {
		// No null check is needed, because getItemCount is 0 without a playlist, so no row is
		// bound then.
		AudioItem item=playlist.itemAt(position);
		boolean current=position==playlist.currentIndex();
		// findViewById returns null when the row layout lacks that id, so each text view is
		// optional.
		if (holder.title!=null) {
			holder.title.setText(item.title);
			holder.title.setTypeface(null,current?Typeface.BOLD:Typeface.NORMAL);
		}
		if (holder.description!=null) holder.description.setText(item.description);
		// The activated state lets the layout's state drawables mark the current row.
		holder.itemView.setActivated(current);
	}
}
