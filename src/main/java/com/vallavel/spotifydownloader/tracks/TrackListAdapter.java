/*
 * Adapts a list of tracks into checkbox rows for a RecyclerView and tracks which tracks the user
 * has selected for download and which are already queued. Rows are drawn from visibleTracks. Each
 * bind reads selectedTracks, queuedTracks and the track's status, and clicks add to or remove from
 * selectedTracks. A long click offers options in a dialog and passes the chosen index to the
 * listener. No notify calls are made here, so callers that change lists or the enabled flag must
 * trigger a rebind themselves.
 */
package com.vallavel.spotifydownloader.tracks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.vallavel.spotifydownloader.R;
import com.vallavel.spotifydownloader.general.Track;

import java.util.ArrayList;

public class TrackListAdapter extends RecyclerView.Adapter {
    private boolean allSelected = false;
    private boolean enabled = true;

    /**
     * selectedTracks and queuedTracks act as membership lists checked with contains and remove,
     * which compare by Track.equals.
     */
    private ArrayList<Track>
            tracks, selectedTracks, visibleTracks, queuedTracks;
    private Context context;
    private TrackActionListener listener;

    public TrackListAdapter(Context context) {
        this(context, new ArrayList<Track>());
    }

    public TrackListAdapter(Context context, ArrayList<Track> tracks) {
        this.context = context;
        this.tracks = tracks;
        // visibleTracks starts as the same list object as tracks and stays so until
        // setVisibleTracks replaces it.
        visibleTracks = tracks;
        selectedTracks = new ArrayList<>();
        queuedTracks = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return visibleTracks.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Inflate the custom layout
        View view = inflater.inflate(R.layout.row_tracks_tracks, parent, false);

        // Return a new holder instance
        return new TrackViewHolder(view);
    }

    /**
     * Handles onClick and onLongClick callbacks for rows, as well as
     * update the text based on it's download status
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Track track = visibleTracks.get(position);
        Resources resources = context.getResources();

        // The cast assumes the root of the row layout is a CheckBox.
        CheckBox checkBox = (CheckBox) holder.itemView;

        String itemText = track.toString() + " (" + track.getDetails() + ")";

        // Enabled and checked state are set on every bind because row views are recycled and would
        // otherwise keep another track's state.
        checkBox.setEnabled(enabled);

        if (selectedTracks.contains(track)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        // Queued state overrides selection: the row is locked and shown checked whether or not the
        // track is in selectedTracks.
        if (queuedTracks.contains(track)) {
            checkBox.setEnabled(false);
            checkBox.setChecked(true);
        }

        // Update the text color, and for finished downloads the checkbox, based on the download status
        if (track.getStatus() == 0) {
            checkBox.setTextColor(resources.getColor(R.color.none));
        } else if (track.getStatus() == -1) {
            checkBox.setTextColor(resources.getColor(R.color.failed));
        } else if (track.getStatus() == 1) {
            checkBox.setTextColor(resources.getColor(R.color.pending));
            itemText += "...";
        } else if (track.getStatus() == 2) {
            checkBox.setTextColor(resources.getColor(R.color.success));

            checkBox.setChecked(true);
        }

        checkBox.setText(itemText);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;

                // The click has already toggled the box, so a downloaded track is re-checked and
                // its selection left unchanged. For example, tapping a checked downloaded row
                // unchecks it, and this restores the check.
                if (track.isDownloaded()) {
                    checkBox.setChecked(true);

                    Toast.makeText(context,
                            "The track is already downloaded. Long click to re-download",
                            Toast.LENGTH_SHORT).show();
                } else if (checkBox.isChecked() && !selectedTracks.contains(track)) {
                    selectedTracks.add(track);
                } else if (!checkBox.isChecked() && selectedTracks.contains(track)) {
                    selectedTracks.remove(track);
                }
            }
        });

        checkBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final String[] options;

                // The listener receives the index into this array, so 0 means Play for a
                // downloaded track but Custom Download otherwise, and the listener must know which
                // array was shown.
                if (track.isDownloaded()) {
                    options = new String[]{"Play", "Delete", "Re-download"};
                } else {
                    options = new String[]{"Custom Download"};
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onTrackAction(track, which);
                        }
                    }
                });
                builder.show();

                // Returning true consumes the long click so the click listener does not also fire.
                return true;
            }
        });
    }

    /**
     * Removes a track from the list of selected tracks, if it exists
     *
     * @param track The track to remove from the list of selected tracks
     */
    public void unselectTrack(Track track) {
        if (selectedTracks != null) {
            selectedTracks.remove(track);
        }
    }

    public void setListener(TrackActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only the full list is replaced; visibleTracks still refers to the earlier list.
     */
    public void setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void unqueueTrack(Track track) {
        if (queuedTracks != null) {
            queuedTracks.remove(track);
        }
    }

    public void setVisibleTracks(ArrayList<Track> visibleTracks) {
        this.visibleTracks = visibleTracks;
    }

    /**
     * A null argument becomes an empty list so the contains calls during binding never see null. A
     * non-null list is stored as given and then shared with the caller.
     */
    public void setSelectedTracks(ArrayList<Track> tracks) {
        if (tracks == null) {
            this.selectedTracks = new ArrayList<>();
        } else {
            this.selectedTracks = tracks;
        }
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public void setQueuedTracks(ArrayList<Track> queuedTracks) {
        if (queuedTracks == null) {
            this.queuedTracks = new ArrayList<>();
        } else {
            this.queuedTracks = queuedTracks;
        }
    }

    /**
     * Returns the adapter's own list, so changes by either side are seen by both.
     */
    public ArrayList<Track> getSelectedTracks() {
        return selectedTracks;
    }

    /**
     * queued must not be null, and tracks already present are added again.
     */
    public void addQueuedTracks(ArrayList<Track> queued) {
        if (queuedTracks == null) {
            setQueuedTracks(queued);
        } else {
            for (Track track : queued) {
                queuedTracks.add(track);
            }
        }
    }

    /**
     * allSelected only follows this toggle, not row clicks. Clearing removes every selection,
     * including tracks not currently visible. Selecting adds visible tracks that are not
     * downloaded and not yet selected. For example, with A downloaded, B selected and C
     * unselected, only C is added.
     */
    public void toggleSelectAll() {
        if (allSelected) {
            selectedTracks.clear();

            allSelected = false;
        } else {
            for (Track track : visibleTracks) {
                if (!selectedTracks.contains(track) && !track.isDownloaded()) {
                    selectedTracks.add(track);
                }
            }

            allSelected = true;
        }
    }

    /**
     * The holder adds no fields because the row view itself is the CheckBox.
     */
    private static class TrackViewHolder extends RecyclerView.ViewHolder {
        public TrackViewHolder(View itemView) {
            super(itemView);
        }
    }
}
