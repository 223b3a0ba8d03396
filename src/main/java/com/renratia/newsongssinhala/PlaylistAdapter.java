/*
 * Binds a Playlist to RecyclerView rows inflated from audio_list_item, and reads the playlist and
 * an optional CacheSnapshot each time a row is bound. The owner swaps either of them with
 * setPlaylist or setCache, and both redraw every row. Taps and long presses reach the owner
 * through the two listener interfaces, which ItemHolder calls with the row's adapter position. The
 * playing row comes from the playlist's current index and state, so the owner must update both
 * before the rows are redrawn.
 */
package com.renratia.newsongssinhala;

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
 * The rows of a playlist: each shows the track's title, its date and its cache status, with the
 * title in bold while the track plays. A tap opens the track, a long press its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemHolder> {
	public interface OnItemClickListener {
		/**
		 * The index is the adapter position at tap time, which can be RecyclerView.NO_POSITION
		 * (-1) while the list is being laid out again, so implementers must check it.
		 */
		void openEpisode(int indexInPlaylist);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int indexInPlaylist);
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener menuListener;
	private Playlist playlist;
	private CacheSnapshot cache;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener,
			Playlist playlist, CacheSnapshot cache) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cache = cache;
	}

	/**
	 * Replaces the whole list and rebinds every row; no per-item change is worked out.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** A null cache shows no cache status. */
	public void setCache(CacheSnapshot cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	/**
	 * Null when no playlist is set; otherwise whatever Playlist.getItem returns for that position.
	 */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// Bold only when this row is the current index and playback is not Stopped, so a paused
		// current track stays bold.
		boolean playing = playlist.isCurrentIndex(position) && playlist.state != AudioService.PlaybackState.Stopped;
		holder.title.setText(item.title);
		holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
		// When the date text does not parse, it is shown as it is.
		Date date = DateParser.parse(item.dateText);
		holder.date.setText(date != null
				? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
				: item.dateText);
		// With no cache snapshot, the status text is empty.
		holder.status.setText(cache != null ? cache.getStatus(item.uri).getLabel(context) : "");
	}

	final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView date;
		final TextView status;

		ItemHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title_text);
			date = (TextView) view.findViewById(R.id.date_text);
			status = (TextView) view.findViewById(R.id.status_text);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			clickListener.openEpisode(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
