/*
 * Backs the playlist list with two lists: every loaded playlist, and the subset being shown, which
 * alone drives the item count and binding. Loads append to the full list, and the owner replaces
 * the shown list through setVisiblePlaylists, which sorts saved playlists first. No method here
 * notifies the view, so callers must call notifyDataSetChanged themselves. Each bound row opens
 * the tracks screen on tap, and on long press offers a single Save or Remove option that is passed
 * to the action listener.
 */
package com.vallavel.spotifydownloader.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallavel.spotifydownloader.R;
import com.vallavel.spotifydownloader.general.Playlist;
import com.vallavel.spotifydownloader.tracks.TracksActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    /**
     * Every loaded playlist in arrival order; filtering reads from this list.
     */
    private ArrayList<Playlist> allPlaylists;
    /**
     * Starts as the same list object as allPlaylists, so added items appear in both until
     * setVisiblePlaylists swaps in another list.
     */
    private ArrayList<Playlist> visiblePlaylists;

    private Context context;

    private PlaylistActionListener actionListener;

    public PlaylistAdapter(Context context) {
        this(context, new ArrayList<Playlist>());
    }

    public PlaylistAdapter(Context context, ArrayList<Playlist> playlists) {
        this.context = context;

        allPlaylists = playlists;
        visiblePlaylists = playlists;

        // A null argument gives two separate empty lists rather than one shared list.
        if (allPlaylists == null)
            allPlaylists = new ArrayList<>();

        if (visiblePlaylists == null)
            visiblePlaylists = new ArrayList<>();
    }

    public void addPlaylist(Playlist playlist) {
        allPlaylists.add(playlist);
    }

    public void addPlaylists(ArrayList<Playlist> playlists) {
        allPlaylists.addAll(playlists);
    }

    /**
     * Removes the playlist from both lists; when they are the same object, the second remove finds
     * nothing.
     */
    public void removePlaylist(Playlist playlist) {
        if (allPlaylists != null) {
            allPlaylists.remove(playlist);
            visiblePlaylists.remove(playlist);

            sortPlaylists();
        }
    }

    public void setVisiblePlaylists(ArrayList<Playlist> playlists) {
        visiblePlaylists = playlists;
        sortPlaylists();
    }

    /**
     * When the shown list is a separate object, it keeps its items until setVisiblePlaylists
     * replaces it.
     */
    public void clearPlaylists() {
        allPlaylists.clear();
    }

    /**
     * Returns the live list, not a copy, so any change a caller makes changes the adapter's state.
     */
    public ArrayList<Playlist> getAllPlaylists() {
        return allPlaylists;
    }

    public void setActionListener(PlaylistActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Collections.sort is stable, so order within the saved and unsaved groups is kept, e.g. [A,
     * B(saved), C] becomes [B, A, C].
     */
    private void sortPlaylists() {
        // Saved playlists come first
        Collections.sort(visiblePlaylists,
                new Comparator<Playlist>() {
                    @Override
                    public int compare(Playlist pl1, Playlist pl2) {
                        if (pl1.isSaved() && !pl2.isSaved())
                            return -1;
                        else if (pl2.isSaved() && !pl1.isSaved())
                            return 1;
                        else
                            return 0;
                    }
                });
    }

    @Override
    public int getItemCount() {
        return visiblePlaylists.size();
    }

    @Override
    public PlaylistAdapter.PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PlaylistViewHolder holder, int position) {
        bind(holder, position);
    }

    public PlaylistViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_main_playlists, parent, false);

        return new PlaylistViewHolder(v);
    }

    public void bind(PlaylistViewHolder holder, int position) {
        // The position indexes the shown list, not the full list.
        final Playlist playlist = visiblePlaylists.get(position);
        Resources res = context.getResources();

        // Init name, user, total and saved
        holder.name.setText(playlist.getName());
        holder.owner.setText(res.getString(R.string.main_txt_owner, playlist.getOwner()));
        holder.total.setText(res.getString(R.string.main_txt_total, playlist.getTotalTracks()));

        if (playlist.isSaved()) {
            holder.name.setTextColor(res.getColor(R.color.saved_playlist));
            holder.saved.setVisibility(View.VISIBLE);
        } else {
            holder.name.setTextColor(res.getColor(R.color.user_playlist));
            holder.saved.setVisibility(View.GONE);
        }

        // Set listeners
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent trackActivityIntent = new Intent(context, TracksActivity.class);
                // This compiles only because Playlist is Serializable or Parcelable.
                trackActivityIntent.putExtra("com.vallavel.spotifydownloader.extras.playlist", playlist);

                context.startActivity(trackActivityIntent);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String[] options;
                if (playlist.isSaved()) {
                    // The menu always has exactly one entry, so which is 0; the listener decides
                    // what to do from the saved flag.
                    options = new String[] {"Remove"};
                } else{
                    options = new String[] {"Save"};
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener the choice is ignored.
                        if (actionListener != null)
                            actionListener.onPlaylistAction(playlist, which);
                    }
                });
                builder.show();

                return true;
            }
        });
    }

    /**
     * Holds the four text views of one row, looked up once when the row is inflated.
     */
    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView owner;
        public TextView total;
        public TextView saved;

        public PlaylistViewHolder(View v) {
            super(v);

            name = (TextView) v.findViewById(R.id.main_txt_name);
            owner = (TextView) v.findViewById(R.id.main_txt_owner);
            total = (TextView) v.findViewById(R.id.main_txt_total);
            saved = (TextView) v.findViewById(R.id.main_txt_saved);
        }
    }
}
