/*
 * Binds a Playlist to RecyclerView rows: the row count and titles come from the playlist, and the
 * row at the playlist's current index is marked activated and given an icon chosen from the
 * playlist's player state. Each RowHolder passes clicks and context-menu creation to the two
 * listeners with its adapter position, so callers map that position back to a track through
 * getItem. The current index and player state are read only while a row is bound, so a change to
 * them shows only once the rows are rebound.
 */
package com.mivorio.dev391844.app447748;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of an audio screen's playlist: each row shows its track's title and, for the current track,
 * whether it plays or is paused. A click goes to the ItemClickListener, a long press builds the row's
 * context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final so setPlaylist can swap it; while it is null the list is empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new playlist can differ from the old one in size and content.
        notifyDataSetChanged();
    }

    /** The item of a row, or null without a playlist or for an index outside it. */
    public AudioItem getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // getItem gives null for an index outside the playlist, so the title is cleared instead of
        // keeping the text of the row's earlier binding.
        holder.title.setText(item != null ? item.title : "");
        // 0 means no icon; only the current row gets a nonzero drawable id, and that id also
        // decides the activated flag below.
        int state = 0;
        if (playlist.getCurrentIndex() == position) {
            switch (playlist.playerState) {
                // Preparing shows the playing icon, so a track that is still loading already looks
                // as if it plays.
                case Playing:
                case Preparing:
                    state = R.drawable.ic_row_playing;
                    break;
                case Paused:
                    state = R.drawable.ic_row_paused;
                    break;
                // Every other player state still marks the current row, with the plain current
                // icon.
                default:
                    state = R.drawable.ic_row_current;
                    break;
            }
        }
        holder.itemView.setActivated(state != 0);
        // The state view is optional: a row layout without R.id.row_state leaves it null, and then
        // only the activated flag shows the current row.
        if (holder.state != null) {
            if (state != 0) {
                holder.state.setImageResource(state);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                // Clearing the drawable keeps a recycled row from showing an icon it had for
                // another position.
                holder.state.setImageDrawable(null);
                // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across
                // rows.
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row's data is
                // changing; the listener gets that value as is, and getItem(-1) returns null.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
