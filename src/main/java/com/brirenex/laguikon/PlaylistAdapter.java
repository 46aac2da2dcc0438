/*
 * Feeds a RecyclerView with one row per track of a Playlist, inflating the row layout given at
 * construction and filling its title and description views. Taps and long-press context menus go
 * to the two listener interfaces along with the row's adapter position. For downloadable tracks
 * that are not live, the holder also appends offline cache items: each item's group id carries the
 * action and its item id carries the position. setPlaylist swaps the list and redraws every row,
 * and a null playlist shows zero rows.
 */
package com.brirenex.laguikon;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A screen's playlist rows (title and description), the current track marked as selected. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
  /**
   * Told of a row tap, with the row's adapter position.
   */
  public interface ItemClickListener {
    void onItemClick(int position);
  }

  /**
   * Lets the screen add its own items to a row's context menu before the cache items are appended.
   */
  public interface ContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final ItemClickListener clickListener;
  private final ContextMenuListener menuListener;
  private final int rowLayout;
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  /**
   * No finer change information is known, so notifyDataSetChanged rebinds every row.
   */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * Returns null when no playlist is set; otherwise returns whatever Playlist.getItem gives for
   * the position.
   */
  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
    // only so the layout's params resolve.
    return new RowHolder(inflater.inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.title.setText(item != null ? item.title : "");
    holder.description.setText(item != null ? item.description : "");
    // The selected state lets the row layout's state-list drawables highlight the current track.
    holder.itemView.setSelected(playlist.isCurrentIndex(position));
  }

  /**
   * Holds one row's views and is its own click and context-menu listener, so the handlers can read
   * the row's position at event time.
   */
  class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      // The position is read when the row is tapped, not stored at bind time, so it follows rows
      // inserted or removed since binding.
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
      int position = getAdapterPosition();
      menuListener.onCreateItemContextMenu(menu, position);
      AudioItem item = getItem(position);
      // The screen's items come first. The cache items are offered only for downloadable, non-live
      // tracks, and their item id is the position, so the handler can recover the row from
      // MenuItem.getItemId.
      if (item != null && item.isDownloadable() && !item.source.isLive()) {
        // The offline cache actions, handled by the screens' onContextItemSelected groups 11 to 19.
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
      }
    }
  }
}
