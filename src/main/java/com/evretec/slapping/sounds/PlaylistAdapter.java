/*
 * Shows a Playlist in a RecyclerView as one TextView row per track, with the current track tinted.
 * Each bind reads the count and titles straight from the playlist, so changes appear only after
 * setPlaylist or another notify call. Taps and long presses on a row go through TrackViewHolder to
 * the two listeners as adapter positions.
 */
package com.evretec.slapping.sounds;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks, each showing its title, the current track marked. A tap goes to the
 * TrackClickListener; a long press opens a context menu that the TrackMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final TrackClickListener clickListener,
                           final TrackMenuListener menuListener, final Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the current-track tint.
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The row layout's root must be a TextView, because binding casts itemView to one. The
        // false argument leaves attaching the row to the RecyclerView.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        TextView row = (TextView) holder.itemView;
        // Called only for positions below getItemCount, which is 0 when playlist is null, so
        // playlist isn't null here.
        row.setText(playlist.getItem(position).title);
        // Both branches set a color because rows are reused; without that, a reused row would keep
        // the tint of the track it showed before.
        row.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        TrackViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a data change is pending;
            // getItem maps that to null.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
