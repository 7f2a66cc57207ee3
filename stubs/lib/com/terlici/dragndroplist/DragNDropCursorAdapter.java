/*
 * Stands in for com.terlici.dragndroplist.DragNDropCursorAdapter (the DragNDropList library): a
 * SimpleCursorAdapter whose rows can be put in a new order by DragNDropListView. It keeps a map
 * from shown position to cursor position, so getView, getItem and getItemId follow the order on
 * screen; a new cursor starts again in the cursor's order.
 */
package com.terlici.dragndroplist;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DragNDropCursorAdapter extends SimpleCursorAdapter implements DragNDropListView.OnItemDragNDropListener {
	private int handler;
	/** positions.get(shown position) is the cursor position; rebuilt when the count changes. */
	private List<Integer> positions = new ArrayList<Integer>();

	/**
	 * @param handler id of the view in each row that starts a drag when touched
	 */
	public DragNDropCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int handler) {
		super(context, layout, cursor, from, to, 0);
		this.handler = handler;
	}

	public int getDragHandler() {
		return handler;
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		positions.clear();
		return super.swapCursor(cursor);
	}

	private int cursorPosition(int position) {
		int count = super.getCount();
		if (positions.size() != count) {
			positions.clear();
			for (int i = 0; i < count; i++) {
				positions.add(i);
			}
		}
		return positions.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(cursorPosition(position), convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(cursorPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(cursorPosition(position));
	}

	@Override
	public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
	}

	/** Moves the row at startPosition to endPosition; the rows between shift by one. */
	@Override
	public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
		int moved = cursorPosition(startPosition);
		positions.remove(startPosition);
		positions.add(endPosition, moved);
		notifyDataSetChanged();
	}
}
