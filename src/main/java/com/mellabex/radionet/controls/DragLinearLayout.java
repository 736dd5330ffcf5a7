/*
 * setViewDraggable wires each handle: its long-click records the row in draggedView, its touch
 * moves feed vertical deltas to onDrag, and lifting the finger drops the row. onDrag is the only
 * place that reorders children, always by one position per swap. Only one row is dragged at a
 * time.
 */
package com.mellabex.radionet.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;

/**
 * Vertical LinearLayout whose draggable children can be moved among each other: a long press on a
 * child's handle picks the child up, dragging it past the middle of a draggable neighbour swaps the
 * two, and every swap is reported to the listener. Near the edges of the container scroll view the
 * view scrolls along.
 */
public class DragLinearLayout extends LinearLayout {
    public interface ViewSwapListener {
        /**
         * firstPosition is the dragged view's index before the swap, and secondPosition is its
         * index after the swap, which is where the neighbour was.
         */
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    /**
     * Rows not in this list act as walls: the dragged row stops next to them and never swaps past
     * them.
     */
    private final ArrayList<View> draggableChildren = new ArrayList<>();
    private ViewSwapListener swapListener;
    private NestedScrollView containerScrollView;
    private View draggedView;
    /**
     * Holds the raw screen Y, so the deltas are not thrown off by the handle moving along with the
     * row.
     */
    private float lastY;

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setContainerScrollView(NestedScrollView scrollView) {
        containerScrollView = scrollView;
    }

    public void setOnViewSwapListener(ViewSwapListener listener) {
        swapListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setViewDraggable(View child, View dragHandle) {
        if (!draggableChildren.contains(child)) draggableChildren.add(child);
        dragHandle.setOnLongClickListener(v -> {
            draggedView = child;
            child.setAlpha(0.6f);
            return true;
        });
        dragHandle.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false on down lets the handle's own touch handling run, and that
                    // handling detects the long press that starts the drag.
                    lastY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (draggedView == child) {
                        onDrag(event.getRawY() - lastY);
                        lastY = event.getRawY();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (draggedView == child) {
                        child.setAlpha(1f);
                        draggedView = null;
                        return true;
                    }
                    break;
            }
            return false;
        });
    }

    // Moves the dragged child by dy px: past the middle of the draggable neighbour in that
    // direction the two change places.
    private void onDrag(float dy) {
        int position = indexOfChild(draggedView);
        int neighbourPosition = dy < 0 ? position - 1 : position + 1;
        if (neighbourPosition < 0 || neighbourPosition >= getChildCount()) return;
        View neighbour = getChildAt(neighbourPosition);
        if (!draggableChildren.contains(neighbour)) return;

        draggedView.setTranslationY(draggedView.getTranslationY() + dy);
        // With a 100 px neighbour the swap happens once the row has drifted more than 50 px.
        // Translation is then reset to 0, so the leftover offset is dropped and the row snaps into
        // its new slot.
        if (Math.abs(draggedView.getTranslationY()) > neighbour.getHeight() / 2f) {
            draggedView.setTranslationY(0);
            removeViewAt(position);
            addView(draggedView, neighbourPosition);
            if (swapListener != null) swapListener.onSwap(draggedView, position, neighbour, neighbourPosition);
        }
        if (containerScrollView != null) {
            // top is the row's position within the visible area. Within one row height of the top
            // edge the view scrolls up by one row, and within two row heights of the bottom edge
            // it scrolls down by one row.
            int top = draggedView.getTop() - containerScrollView.getScrollY();
            if (top < draggedView.getHeight()) containerScrollView.smoothScrollBy(0, -draggedView.getHeight());
            else if (top > containerScrollView.getHeight() - 2 * draggedView.getHeight())
                containerScrollView.smoothScrollBy(0, draggedView.getHeight());
        }
    }
}
