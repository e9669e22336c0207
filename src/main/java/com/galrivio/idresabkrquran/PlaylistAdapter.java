/*
 * Binds each track of a Playlist to a row holding a title, a description and a status text. Each
 * bind reads the track from the list. It marks the cursor track in bold and asks the optional
 * AudioCacheControl for the track's cache state by uri. Replacing the list or the cache control
 * redraws every row. Row taps and long presses pass the adapter position to the two listeners,
 * which turn it back into a track.
 */
package com.galrivio.idresabkrquran;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description and, with a cache, the track's
 * download or playback state. The current track is shown in bold. A tap selects a track and a
 * long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Adds nothing to EpisodeListener; onEpisodeSelected receives the tapped adapter position.
     */
    public interface ItemClickListener extends EpisodeListeners.EpisodeListener {
    }

    /**
     * Receives the menu and position through onCreateEpisodeContextMenu when a row's context menu
     * opens.
     */
    public interface ItemLongClickListener extends EpisodeListeners.ContextMenuListener {
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final int rowLayout;
    private Playlist playlist;
    /**
     * May be null, and then no row shows a status.
     */
    private AudioCacheControl cacheControl;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemLongClickListener longClickListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemLongClickListener longClickListener, Playlist playlist,
                           AudioCacheControl cacheControl) {
        // Rows use the fixed layout audio_list_row_audio133442.
        this(context, clickListener, longClickListener, playlist, R.layout.audio_list_row_audio133442);
        this.cacheControl = cacheControl;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, since the new list may differ in size and order.
        notifyDataSetChanged();
    }

    public void setCacheControl(AudioCacheControl cacheControl) {
        this.cacheControl = cacheControl;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while no playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Positions outside the list leave the row as it was last bound.
        if (item == null) return;
        holder.title.setText(item.title);
        // Both typefaces are set explicitly because a recycled row may still be bold from another
        // track.
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // An empty or null description is hidden with GONE, so the row takes no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        // Without a cache control every track counts as NONE, and NONE shows no status text.
        CacheItem.CacheState state = cacheControl != null ? cacheControl.getStatus(item.uri)
                : CacheItem.CacheState.NONE;
        holder.status.setText(state != CacheItem.CacheState.NONE ? state.getLabel(context) : "");
        holder.status.setVisibility(state != CacheItem.CacheState.NONE ? View.VISIBLE : View.GONE);
    }

    /** A row's views; its position is read when it is tapped. */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            // The row layout must contain title_text, description_text and status_text.
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            status = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being
            // updated, and the listener receives it as is.
            if (clickListener != null) clickListener.onEpisodeSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (longClickListener != null)
                longClickListener.onCreateEpisodeContextMenu(menu, getAdapterPosition());
        }
    }
}
