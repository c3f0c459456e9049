/*
 * Lists the device's audio files from the media store, sorted by title key, and reports the file
 * path of a tapped song to an OnMusicSelectListener. The query runs when the view is built. Each
 * cursor row becomes a Song holding display name, data path and duration, the list goes into
 * MusicAdapter, and the adapter is attached to the recycler view. The listener is copied into the
 * adapter at build time, so setListener has to be called first. Cancel closes the dialog;
 * selecting a song does not close it here.
 */
package com.qc.ailed.widget.dialog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qc.ailed.R;
import com.qc.ailed.model.Song;

import java.util.ArrayList;
import java.util.List;

public final class MusicListDialog extends b.a.a.a.a.a_2 {

    private final Context context;
    private MusicAdapter adapter;
    private RecyclerView recyclerView;
    private OnMusicSelectListener listener;

    public final void setListener(OnMusicSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected View a() {
        // Stays null when there is no context or no resolver, which skips both filling the list
        // and closing the cursor.
        Cursor cursor = null;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        final View view = inflater.inflate(R.layout.dialog_music_list, null);
        view.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                MusicListDialog.this.dismiss();
            }
        });
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        recyclerView = (RecyclerView) view.findViewById(R.id.musicRecyclerView);
        adapter = new MusicAdapter(context, listener);
        ContentResolver movieResolver = context != null ? context.getContentResolver() : null;
        if (movieResolver != null) {
            // Passing null projection, selection and arguments fetches all columns of all external
            // audio rows; the last argument is the sort order.
            cursor = movieResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "title_key");
        }
        // An empty or missing result leaves the recycler view with no adapter, so the list stays
        // empty.
        if (cursor != null && cursor.getCount() > 0) {
            ArrayList<Song> list = new ArrayList<>();

            // moveToNext starts from before the first row, so the loop visits every row once;
            // three rows, for example, give three songs in cursor order.
            while (cursor.moveToNext()) {
                // A missing _data or duration column throws, while _display_name is looked up with
                // getColumnIndex, which returns -1 when the column is absent.
                String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                String name = cursor.getString(cursor.getColumnIndex("_display_name"));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
                list.add(new Song(name, path, duration));
            }
            if (adapter != null) {
                adapter.setSongs(list);
            }

            LinearLayoutManager manager = new LinearLayoutManager(this.context);
            if (recyclerView != null) {
                recyclerView.setLayoutManager(manager);
                recyclerView.setAdapter(this.adapter);
            }
        }
        // The cursor is closed once all rows have been copied into Songs, so nothing after this
        // point reads it.
        if (cursor != null) {
            cursor.close();
        }

        return view;
    }

    public MusicListDialog(Context context) {
        super(context, false);
        this.context = context;
    }

    public static final class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.SongViewHolder> {
        private List<Song> songs;
        private final Context context;
        private final OnMusicSelectListener listener;

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            // Reuses the group row layout, so the song title goes into tvGroupName.
            View view = inflater.inflate(R.layout.item_group_move, parent, false);
            return new SongViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SongViewHolder holder, final int position) {
            TextView titleView = holder.getTitleView();
            if (titleView != null) {
                titleView.setText(songs.get(position).getTitle());
            }

            View divider = holder.getDivider();
            if (divider != null) {
                // Hides the divider under the last song only.
                divider.setVisibility(position == songs.size() - 1 ? View.GONE : View.VISIBLE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View it) {
                    // Reads the listener on each click and passes the path of the song at the
                    // bound position.
                    OnMusicSelectListener listener = getListener();
                    if (listener != null) {
                        listener.onSelected(songs.get(position).getPath());
                    }

                }
            });
        }

        public final void setSongs(List<Song> list) {
            this.songs = list;
        }

        public final OnMusicSelectListener getListener() {
            return this.listener;
        }

        public MusicAdapter(Context context, OnMusicSelectListener listener) {
            super();
            this.context = context;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            // Requires setSongs to have run first; the dialog attaches the adapter only after
            // calling it.
            return songs.size();
        }

        public final class SongViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView;
            private View divider;

            public final TextView getTitleView() {
                return this.titleView;
            }

            public final View getDivider() {
                return this.divider;
            }

            public SongViewHolder(View itemView) {
                super(itemView);

                this.titleView = (TextView) itemView.findViewById(R.id.tvGroupName);
                this.divider = itemView.findViewById(R.id.vBottomLine);
            }
        }
    }

    public interface OnMusicSelectListener {
        void onSelected(String path);
    }
}
