/*
 * ItemTouchCallback forwards drag moves and swipe dismissals here, by adapter position.
 */
package touch;

/** A list adapter whose rows can be dragged to another place or swiped away. */
public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
