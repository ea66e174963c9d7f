/*
 * A long press on a child row starts a drag when mDragOnLongPress is set: the row is drawn into a
 * bitmap and hidden. From then on dispatchTouchEvent takes every touch and tracks the finger's Y
 * for dispatchDraw, which paints the bitmap centred on it. On finger up the row under the finger
 * becomes the target and onDrop gets the picked and target positions; a cancel only restores the
 * row. A non-null mDragView marks a drag in progress.
 */
package io.raindrop.raindropio.listview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose collection rows can be dragged while drag-on-long-press is on: a
 * long press picks a row, a move drags its image, and lifting the finger drops it. Pick and drop
 * go to the adapter, which must implement DragNDropListeners, as {group, child} positions; a drop
 * on a group row means the top of that group.
 */
public class DragNDropListView extends ExpandableListView {

    boolean mDragOnLongPress = false;
    /**
     * {group, child} of the picked row; it stays set after the drop until the next pick.
     */
    int[] mFrom;
    View mDragView;
    Bitmap mDragBitmap;
    float mDragY;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // position is a flat list position; the packed form tells group rows from child
                // rows.
                long packed = getExpandableListPosition(position);
                // Returning false leaves the long press to normal handling; group rows, and all
                // rows while dragging is off, never start a drag.
                if (!mDragOnLongPress || getPackedPositionType(packed) != PACKED_POSITION_TYPE_CHILD) return false;
                mFrom = new int[]{getPackedPositionGroup(packed), getPackedPositionChild(packed)};
                mDragView = view;
                mDragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(mDragBitmap));
                // Starts at the row's centre, so the bitmap first draws exactly over the hidden
                // row.
                mDragY = view.getTop() + view.getHeight() / 2f;
                view.setVisibility(INVISIBLE);
                // Keeps a parent such as a drawer or pager from taking over the gesture during the
                // drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                ((DragNDropListeners) getExpandableListAdapter()).onPick(mFrom);
                invalidate();
                return true;
            }
        });
    }

    public void setDragOnLongPress(boolean dragOnLongPress) {
        mDragOnLongPress = dragOnLongPress;
    }

    public boolean isDragOnLongPress() {
        return mDragOnLongPress;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // mDragView null means no drag, so normal scrolling and clicks apply.
        if (mDragView == null) return super.dispatchTouchEvent(ev);
        mDragY = ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mDragView.setVisibility(VISIBLE);
            mDragView = null;
            mDragBitmap = null;
            int[] to = null;
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // A point below the last row or on a header or footer matches neither type, so to
                // stays null and no onDrop is sent.
                long packed = getExpandableListPosition(pointToPosition((int) ev.getX(), (int) ev.getY()));
                if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD)
                    to = new int[]{getPackedPositionGroup(packed), getPackedPositionChild(packed)};
                else if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP)
                    to = new int[]{getPackedPositionGroup(packed), 0};
            }
            if (to != null) ((DragNDropListeners) getExpandableListAdapter()).onDrop(mFrom, to);
        }
        invalidate();
        // Every event during a drag is consumed, so the list itself neither scrolls nor clicks
        // until the finger lifts.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the image floats above the list; half the height is
        // subtracted to centre it on the finger.
        if (mDragBitmap != null) canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragBitmap.getHeight() / 2f, null);
    }
}
