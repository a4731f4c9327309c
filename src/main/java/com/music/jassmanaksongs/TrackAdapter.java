/*
 * The adapter keeps no items of its own. Row count, items and selection are read from the current
 * Playlist each time a row binds, and a null playlist shows an empty list. setPlaylist swaps the
 * source and rebinds every row. Each holder remembers the title's layout colour, so a recycled row
 * that is no longer selected gets that colour back.
 */
package com.music.jassmanaksongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title, with its description below. The selected track is shown
 * in bold, in the theme's accent colour. A click plays the row, a long press opens its context
 * menu through the TrackContextListener.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder>
{
    /**
     * The position comes from getAdapterPosition at click time, so it can be
     * RecyclerView.NO_POSITION (-1) while a layout is pending.
     */
    public interface TrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface TrackContextListener
    {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    /**
     * Read once from the accent attribute when the adapter is built; ThemeUtils gives black when
     * the theme does not set it.
     */
    private final int selectedColor;
    /**
     * The only field that changes after construction; it is replaced only through setPlaylist.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.selectedColor = ThemeUtils.getColor(context, R.attr.colorAccent);
        this.playlist = playlist;
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder
    {
        final TextView titleView;
        final TextView descriptionView;
        /**
         * Captured before any bind changes the text colour, so onBindViewHolder can restore it on
         * unselected rows.
         */
        final int titleColor;

        TrackViewHolder(View itemView)
        {
            super(itemView);

            titleView = itemView.findViewById(R.id.track_row_title);
            descriptionView = itemView.findViewById(R.id.track_row_description);
            titleColor = titleView.getCurrentTextColor();

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (clickListener != null)
                    {
                        // Reading the position when the click happens, not when the row was bound,
                        // follows rows that have moved since.
                        clickListener.onTrackClick(getAdapterPosition());
                    }
                }
            });

            // The menu goes through the window, so the activity's onContextItemSelected gets
            // the chosen item.
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
                {
                    if (contextListener != null)
                    {
                        contextListener.onCreateTrackMenu(menu, getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem audioItem = getItem(position);
        // Selection is looked up per position at bind time, so a row shows a new selection only
        // after it is rebound.
        boolean selected = playlist != null && playlist.isSelected(position);

        // A null item gives a blank title rather than an exception.
        holder.titleView.setText(audioItem != null ? audioItem.title : null);
        holder.titleView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        holder.titleView.setTextColor(selected ? selectedColor : holder.titleColor);

        String description = audioItem != null ? audioItem.description : null;
        holder.descriptionView.setText(description);
        // GONE rather than INVISIBLE, so a row with no description collapses to its title line.
        holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * The AudioItem at this position, or null when there is none.
     */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row with no diffing, which also redraws the selection.
        notifyDataSetChanged();
    }
}
