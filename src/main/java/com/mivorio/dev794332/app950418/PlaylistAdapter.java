/*
 * Shows one row per track of the adapter's current Playlist, and draws the player-state icon only
 * on the row at the cursor. Rows are inflated from the layout resource given to the constructor.
 * Each row's listeners read the holder's adapter position when the event fires, instead of keeping
 * the position the row was bound at, so a row reused for another track still reports the right
 * index.
 */
package com.mivorio.dev794332.app950418;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a page's playlist: title, description and, on the current track, the player state.
 * A tap and a long press go to the page's listeners with the track's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * While this is null the list shows no rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the row with the icon may have moved along with the cursor
        // or the player state.
        notifyDataSetChanged();
    }

    /** The AudioItem at the index, or null. */
    Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the adapter is being
                // updated, and the listener then receives -1.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so the playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Resource 0 clears the image, so a recycled row loses its old icon; Stopped and any other
        // state show nothing.
        int icon = 0;
        if (position == playlist.getCurrentIndex()) {
            switch (playlist.playerState) {
                case Playing: icon = android.R.drawable.ic_media_play; break;
                case Paused: icon = android.R.drawable.ic_media_pause; break;
                case Preparing: icon = android.R.drawable.ic_popup_sync; break;
                default: break;
            }
        }
        holder.state.setImageResource(icon);
    }
}
