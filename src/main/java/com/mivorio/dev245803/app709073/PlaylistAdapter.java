/*
 * Binds a playlist's items to RecyclerView rows: each row shows the item's title and a status line
 * from the cache store. The playlist's current item is drawn in bold and its row is activated. The
 * screen passes in the playlist and cache store and can swap either later, and each swap redraws
 * every row. Row holders send taps and context-menu creation back to the screen through the two
 * listener interfaces, passing the row's adapter position. While no playlist is set the item count
 * is zero, so no row is bound.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a podcast's playlist: the episode title and its cache status, the current track in bold.
 * A tap opens the episode, a long press asks the screen for the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row, which indexes the current playlist.
     */
    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    /**
     * Lets the screen add entries to the menu being built for a long-pressed row at the given
     * position.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout inflated for every row; RowHolder looks up the TextViews with ids title_text and
     * status_text in it.
     */
    private final int rowLayoutRes;
    private Playlist playlist;
    private CacheStore cacheStore;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, CacheStore cacheStore, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Returns null while no playlist is set; otherwise the playlist decides what an out-of-range
     * position gives.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // All rows are redrawn because the new playlist may differ in size and order; passing null
        // empties the list.
        notifyDataSetChanged();
    }

    // The cache service while it is bound, null after: rows then show no status.
    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Binding only happens while getItemCount is above zero, which requires a non-null
        // playlist.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.titleText.setText(item.title);
        // Both styles are set on every bind because a recycled holder may still carry bold from an
        // earlier current row.
        holder.titleText.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
        // Without a cache store the status falls back to NONE, so a recycled row never keeps an
        // older status.
        CacheItem.CacheStatus status = cacheStore != null ? cacheStore.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
        holder.statusText.setText(status.getDisplayText(context));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView statusText;

        RowHolder(View row) {
            super(row);
            titleText = (TextView) row.findViewById(R.id.title_text);
            statusText = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so a row that has moved reports where it is now;
            // NO_POSITION drops the tap.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) clickListener.onEpisodeClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) menuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
