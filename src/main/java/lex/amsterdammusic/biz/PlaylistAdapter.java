/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the public
 * playlist field, and setPlaylist swaps that field before redrawing every row. The click and
 * context-menu handlers are attached once per holder in onCreateViewHolder, and they look up the
 * holder's adapter position when they fire, so a recycled holder reports the item it shows now.
 * Only the row the playlist marks as its current index gets a bold title and a visible state line,
 * and that line comes from playlist.playerState.
 */
package lex.amsterdammusic.biz;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item: title and description. The current track has a bold title and shows
 * the playlist's player state. Tap plays through OnItemClickListener, long press opens the
 * context menu that OnContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int index);
	}

	public interface OnContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		/**
		 * state is shown only on the current row and set to GONE on the others, so those rows take
		 * no space for it.
		 */
		final TextView title, description, state;

		ViewHolder(final View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.row_title);
			description = itemView.findViewById(R.id.row_description);
			state = itemView.findViewById(R.id.row_state);
		}
	}

	public Playlist playlist;
	private final Context context;
	private final OnItemClickListener listener;
	private final OnContextMenuListener contextMenuListener;

	public PlaylistAdapter(final Context context, final OnItemClickListener listener,
			final OnContextMenuListener contextMenuListener, final Playlist playlist) {
		this.context = context;
		this.listener = listener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// notifyDataSetChanged rebinds every row, because nothing here records which items differ
		// between the old and the new playlist.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows an empty list instead of failing, and onBindViewHolder is reached
		// only while this count is above zero.
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The position is read when the click happens, not captured at bind time, so it
				// stays right after items move; NO_POSITION, as during a pending layout change,
				// drops the click.
				final int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					listener.onItemClick(position);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo info) {
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final AudioItem item = playlist.getItem(position);
		final boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		// The typeface is set on both branches because holders are recycled: a row that was bold
		// for the previous current track must go back to NORMAL.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		if (current) {
			holder.state.setText(stateText(playlist.playerState));
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns a string resource id, which setText(int) then resolves; every state not listed here
	 * falls to the default and reads as stopped.
	 */
	private int stateText(final AudioService.State state) {
		switch (state) {
			case Preparing:
				return R.string.playlist_state_preparing;
			case Playing:
				return R.string.playlist_state_playing;
			case Paused:
				return R.string.playlist_state_paused;
			default:
				return R.string.playlist_state_stopped;
		}
	}
}
