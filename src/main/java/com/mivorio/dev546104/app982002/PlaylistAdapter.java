/*
 * Binds a Playlist to RecyclerView rows inflated from rowLayoutRes. The count and each row come
 * directly from the playlist, and a null playlist shows no rows. Only the row at the playlist's
 * current index shows an icon for playbackState. Taps and context-menu requests are passed to the
 * two listeners with the row's adapter position. setPlaylist swaps the data and rebinds
 * everything.
 */
package com.mivorio.dev546104.app982002;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description, and the playback state of the current track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {
	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * Not final, because setPlaylist replaces it.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, @LayoutRes int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the new playlist may differ in size and order.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		// No null check is needed: a null playlist gives a count of 0, so this is never called,
		// and any bound position is below size.
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		final boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(item.description);
		// GONE for a null or empty description, so the title gets the row's space.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		if (playlist.isCurrent(position)) {
			holder.state.setImageResource(getStateIcon(playlist.playbackState));
			holder.state.setVisibility(View.VISIBLE);
		} else
			holder.state.setVisibility(View.INVISIBLE);
	}

	private static int getStateIcon(AudioService.PlaybackState state) {
		// Stopped and any other state fall to the default outline icon.
		switch (state) {
			case Playing:
				return android.R.drawable.ic_media_play;
			case Paused:
				return android.R.drawable.ic_media_pause;
			case Preparing:
				return android.R.drawable.ic_popup_sync;
			default:
				return android.R.drawable.radiobutton_off_background;
		}
	}

	class Holder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		Holder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			state = (ImageView) itemView.findViewById(R.id.row_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position can be RecyclerView.NO_POSITION (-1) while a change is pending;
			// getItem(-1) then returns null through Playlist.getItem.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The same -1 position rule as for taps applies here.
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
