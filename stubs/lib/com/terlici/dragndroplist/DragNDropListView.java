/*
 * Stands in for com.terlici.dragndroplist.DragNDropListView (the DragNDropList library): a
 * ListView whose rows can be dragged by their handle view (the adapter's getDragHandler id) to a
 * new place. A touch down on a row's handle starts the drag, the row follows the finger, and on
 * release the row under the finger is the end position: the adapter reorders its rows and then
 * the listener hears onItemDrop with the start and end positions.
 */
package com.terlici.dragndroplist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {

	public interface OnItemDragNDropListener {
		void onItemDrag(DragNDropListView parent, View view, int position, long id);
		void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
	}

	private DragNDropCursorAdapter adapter;
	private OnItemDragNDropListener listener;
	private View dragView;
	private int startPosition = INVALID_POSITION;
	private float startY;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragNDropAdapter(DragNDropCursorAdapter adapter) {
		this.adapter = adapter;
		setAdapter(adapter);
	}

	public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (dragView != null || startDrag(ev)) {
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragView != null) {
					dragView.setTranslationY(ev.getY() - startY);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragView != null) {
					stopDrag(ev);
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (dragView != null) {
					dragView.setTranslationY(0);
					dragView = null;
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	/** Starts a drag when the touch is on the handle view of a row. */
	private boolean startDrag(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = pointToPosition(x, y);
		if (adapter == null || position == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(adapter.getDragHandler());
		if (handle == null || !contains(row, handle, x, y)) {
			return false;
		}
		dragView = row;
		startPosition = position;
		startY = ev.getY();
		long id = getItemIdAtPosition(position);
		adapter.onItemDrag(this, row, position, id);
		if (listener != null) {
			listener.onItemDrag(this, row, position, id);
		}
		return true;
	}

	private void stopDrag(MotionEvent ev) {
		View row = dragView;
		row.setTranslationY(0);
		dragView = null;
		int y = (int) ev.getY();
		int endPosition = pointToPosition((int) ev.getX(), y);
		if (endPosition == INVALID_POSITION) {
			// Dropped above the first or below the last row shown.
			endPosition = getChildCount() > 0 && y < getChildAt(0).getTop()
					? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		long id = getItemIdAtPosition(startPosition);
		adapter.onItemDrop(this, row, startPosition, endPosition, id);
		if (listener != null) {
			listener.onItemDrop(this, row, startPosition, endPosition, id);
		}
	}

	/** Whether the point (x, y) in this list's coordinates lies on the handle inside the row. */
	private static boolean contains(View row, View handle, int x, int y) {
		int left = 0;
		int top = 0;
		for (View v = handle; v != row; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		left += row.getLeft();
		top += row.getTop();
		return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
	}
}
