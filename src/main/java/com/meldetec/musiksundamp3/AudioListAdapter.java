/*
 * Adapts a Playlist to a RecyclerView: the row count and row contents come straight from the
 * current playlist, which setPlaylist replaces as a whole. Each Row keeps its two text views and
 * is its own click and context-menu listener, forwarding the adapter position to the listeners
 * given to the constructor.
 */
package com.meldetec.musiksundamp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row layout per screen (views row_title and
 * row_description; the current track's title is bold). A tap is handed to the
 * OnItemClickListener; a long press builds the row's context menu through the
 * OnContextMenuListener, whose items reach the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.Row> {
   public interface OnItemClickListener {
      /** The position may be -1 (RecyclerView.NO_POSITION). */
      void onItemClick(int position);
   }

   public interface OnContextMenuListener {
      void onCreateContextMenu(ContextMenu menu, int position);
   }

   private final LayoutInflater inflater;
   private final OnItemClickListener clickListener;
   private final OnContextMenuListener menuListener;
   private final int rowLayout;
   /**
    * May be null; getItem and getItemCount then report no rows.
    */
   private Playlist playlist;

   public AudioListAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener, Playlist playlist, int rowLayout) {
      this.inflater = LayoutInflater.from(context);
      this.clickListener = clickListener;
      this.menuListener = menuListener;
      this.playlist = playlist;
      this.rowLayout = rowLayout;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      // Every row is rebound, since the new playlist may differ in length and in its current
      // index.
      notifyDataSetChanged();
   }

   /** The item at a position, or null when there is none. */
   public AudioItem getItem(int position) {
      return playlist != null ? playlist.getItem(position) : null;
   }

   @Override
   public int getItemCount() {
      return playlist != null ? playlist.size() : 0;
   }

   @Override
   public Row onCreateViewHolder(ViewGroup parent, int viewType) {
      // Every row uses the one layout given at construction; viewType is not used.
      return new Row(inflater.inflate(rowLayout, parent, false));
   }

   @Override
   public void onBindViewHolder(Row row, int position) {
      // item is null for a position the playlist has no item for; the row then shows an empty
      // title and no description.
      AudioItem item = getItem(position);
      row.title.setText(item != null ? item.title : "");
      // playlist is non-null here, because with no playlist getItemCount is 0 and RecyclerView
      // binds no rows. Rows are reused, so each one is set to bold or back to normal.
      row.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
      String description = item != null ? item.description : null;
      row.description.setText(description);
      // GONE rather than INVISIBLE, so an empty or null description takes no space in the row.
      row.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
   }

   class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
      final TextView title;
      final TextView description;

      Row(View view) {
         super(view);
         title = (TextView)view.findViewById(R.id.row_title);
         description = (TextView)view.findViewById(R.id.row_description);
         // The listeners are set once per view and look up the position when the event happens, so
         // a reused row reports its current position.
         view.setOnClickListener(this);
         view.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View v) {
         // getAdapterPosition() is -1 when the row's item was removed before the next layout, and
         // the listener receives it unchanged.
         clickListener.onItemClick(getAdapterPosition());
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
         // Uses the same position lookup; the listener adds its items to menu.
         menuListener.onCreateContextMenu(menu, getAdapterPosition());
      }
   }
}
