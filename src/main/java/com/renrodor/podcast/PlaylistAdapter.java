/*
 * Binds each row to the item at the same index of a Playlist, with its cache status read from an
 * AudioCache by uri. Either source can be replaced later through its setter, which redraws every
 * row. Row views are created by onCreateViewHolder and filled by onBindViewHolder; taps and long
 * presses go to the listeners with the row's current adapter position.
 */
package com.renrodor.podcast;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows a playlist's episodes, one row each: title (bold for the current track), date and cache
 * status. A tap reports the row to the click listener; a long press opens a context menu that the
 * context menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	public Playlist playlist;
	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private AudioCache audioCache;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, AudioCache audioCache) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.audioCache = audioCache;
	}

	/**
	 * The whole list is redrawn, since a new playlist can differ in length, order and current
	 * index.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Every row is redrawn so its status line reads from the new cache.
	 */
	public void setAudioCache(AudioCache audioCache) {
		this.audioCache = audioCache;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// With no playlist the list is empty, so rows are bound only once one is set.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// The style is set on every bind because recycled rows keep their last typeface; a current
		// index of -1 bolds no row.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.date.setText(formatDate(item.date));
		// Without a cache every row counts as NONE.
		CacheItem.CacheStatus status = audioCache != null ? audioCache.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
		// NONE and READY leave the status line empty; any other status, e.g. DOWNLOADING, shows
		// its text.
		boolean blank = status == CacheItem.CacheStatus.NONE || status == CacheItem.CacheStatus.READY;
		holder.status.setText(blank ? "" : status.getDescription(context));
	}

	// The feed's date as a short date ("Jun 2, 2025"); text that does not parse is shown as it is.
	private String formatDate(String text) {
		// Null or empty text skips parsing; null is then shown as an empty string.
		Date date = text != null && text.length() > 0 ? DateParser.parse(text) : null;
		if(date == null)
			return text != null ? text : "";
		return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
			| DateUtils.FORMAT_ABBREV_ALL);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView date;
		final TextView status;

		RowHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			date = (TextView) view.findViewById(R.id.row_date);
			status = (TextView) view.findViewById(R.id.row_status);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be -1 (RecyclerView.NO_POSITION) while the row is leaving the
			// list; it is passed on as is.
			if(clickListener != null)
				clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if(contextMenuListener != null)
				contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
