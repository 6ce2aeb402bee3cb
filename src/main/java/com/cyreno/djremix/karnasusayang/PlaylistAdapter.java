/*
 * Shows a Playlist as RecyclerView rows and passes each tap or long press to the two listener
 * interfaces, along with the row's adapter position. setPlaylist can swap the playlist, and
 * getItem and getItemCount treat a null playlist as empty. The static addPlaybackAndCacheItems is
 * meant to be called from a screen's OnRowMenuListener. It reads the player's and the cache's
 * state for one row and adds only the items that fit that state. The row is stored as each item's
 * id, so the screen's item handler must read the row back from the id.
 */
package com.cyreno.djremix.karnasusayang;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows. A tap plays the row, and a long press opens the row's
 * context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * The row comes from getAdapterPosition, which is RecyclerView.NO_POSITION when the holder's
	 * position is not known at the time of the tap.
	 */
	public interface OnRowClickListener {
		void onRowClick(int row);
	}

	public interface OnRowMenuListener {
		void onCreateRowMenu(ContextMenu menu, int row);
	}

	/**
	 * Adds a row's playback items (groups 14 to 18), by the player's state, and its download
	 * items (11 to 13 and 19), by the row's state in the cache; the item id is the row.
	 */
	static void addPlaybackAndCacheItems(ContextMenu menu, int row, Playlist playlist, AudioService player,
			AudioCacheService cache) {
		// A row outside the playlist gives null here, and then the menu gets no items at all.
		AudioItem item = playlist.getItem(row);
		if (item == null) {
			return;
		}
		// A row is current only if the player holds this same playlist, the row is its cursor, and
		// playback is not stopped. A null player makes every row non-current, so only Play is
		// offered.
		boolean current = player != null && playlist.isSamePlaylist(player.getPlaylist())
				&& playlist.isCurrentIndex(row) && !player.isStopped();
		if (!current) {
			menu.add(14, row, 0, R.string.audio_context_menu_play);
		} else if (player.isPaused()) {
			menu.add(15, row, 0, R.string.audio_context_menu_resume);
		} else {
			menu.add(16, row, 0, R.string.audio_context_menu_pause);
		}
		// Stop and play-from-beginning make sense only for the row already loaded in the player,
		// so other rows never get them.
		if (current) {
			menu.add(17, row, 0, R.string.audio_context_menu_stop);
			menu.add(18, row, 0, R.string.audio_context_menu_play_from_beginning);
		}
		// Live streams get no download items even when they are cacheable.
		if (item.isCacheable() && !item.type.isLiveStream()) {
			// Without a cache service the row is judged on CacheItem.empty(), so the state checks
			// below need no null checks.
			CacheItem cached = cache != null ? cache.getCacheItem(item.uri) : CacheItem.empty();
			if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
				// Cancel is offered only when there is a cache service to cancel the download in;
				// otherwise a queued or running row gets no download item.
				if (cache != null) {
					menu.add(13, row, 0, R.string.audio_context_menu_cancel_download);
				}
			} else if (cached.completed) {
				menu.add(19, row, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(11, row, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, row, 0, R.string.audio_context_menu_download);
			}
		}
	}

	private final Context context;
	private final OnRowClickListener clickListener;
	private final OnRowMenuListener menuListener;
	/**
	 * Layout resource inflated for every row; it must contain title_text and description_text,
	 * which RowHolder looks up.
	 */
	private final int rowLayout;
	/**
	 * This is not final because setPlaylist replaces it; the adapter reads it on every count and
	 * bind.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnRowClickListener clickListener, OnRowMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Only the reference is swapped here; no change notification is sent from this method.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getItem(int row) {
		return playlist != null ? playlist.getItem(row) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist gives zero rows, so nothing is bound until a playlist is set.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent is passed so that the row layout's layout params apply, and attachToRoot is
		// false because RecyclerView attaches the row itself.
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int row) {
		// An item that cannot be found shows empty texts instead of the previous row's text, which
		// a recycled holder would otherwise keep.
		AudioItem item = getItem(row);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		// Marks the playlist's cursor row as activated so the row layout can style it. Rows are
		// only bound while getItemCount is above zero, which needs a playlist.
		holder.itemView.setActivated(playlist.isCurrentIndex(row));
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		/**
		 * Listeners are set once per holder. The row is read with getAdapterPosition when the
		 * event happens, so a recycled holder reports the row it shows now.
		 */
		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title_text);
			description = (TextView) row.findViewById(R.id.description_text);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			clickListener.onRowClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
			// The ContextMenuInfo is ignored; the listener gets the row index instead, which it
			// can pass on to addPlaybackAndCacheItems.
			menuListener.onCreateRowMenu(menu, getAdapterPosition());
		}
	}
}
