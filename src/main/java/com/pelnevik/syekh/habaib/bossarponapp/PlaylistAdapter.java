/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates the row layout given at
 * construction and wires each row's tap and context menu to the two listeners. onBindViewHolder
 * fills a row from the track at its position and marks the playlist's current index. The playlist
 * may be null, which shows as an empty list; setPlaylist swaps it and redraws every row. The
 * listeners receive adapter positions, which index the same playlist the rows were bound from.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen, one per track, from the screen's row layout: its title
 * (R.id.row_title), description (R.id.row_description) and, on the current track only, an
 * indicator (R.id.row_indicator). A tap and a long-press (context menu) go back to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuListener {
        void onContextMenuCreated(ContextMenu menu, int index);
    }

    /**
     * Finds the three views once per inflated row, so each rebind only sets text and visibility.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = row.findViewById(R.id.row_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Replaced by setPlaylist; null means no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track (an AudioItem) at the position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not captured at creation, because the holder
                // is reused for other positions. It can be RecyclerView.NO_POSITION (-1) between a
                // data change and the next layout.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onContextMenuCreated(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called while getItemCount is above 0, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE when the description is empty lets the title take the whole row; for example, an
        // item with description "" shows one line.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = position == playlist.getCurrentIndex();
        // INVISIBLE, unlike GONE, keeps the indicator's space, so titles on the current and the
        // other rows line up. setActivated puts the row in the activated state for any state-list
        // drawable in it.
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(current);
    }
}
