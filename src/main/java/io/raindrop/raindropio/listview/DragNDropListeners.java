/*
 * Callbacks for a list item being picked and later dropped.
 */
package io.raindrop.raindropio.listview;

public interface DragNDropListeners {
    void onDrop(int[] from, int[] to);
    void onPick(int[] position);
}
