/*
 * Adapter for the action bar's navigation list, built from parallel arrays of icons and texts;
 * getCount uses the texts, so icons must hold at least as many entries.
 */
package com.selravo.salattimes.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The action bar's navigation list: an icon and a text per entry. The closed list shows the entry
 * last chosen (setInternalPosition), whatever entry is selected.
 */
public class NavigationListAdapter extends BaseAdapter {

	private Context context;
	private Drawable[] icons;
	private String[] txts;
	private int internalPosition = 0;

	public NavigationListAdapter(Context context, Drawable[] icons, String[] txts) {
		this.context = context;
		this.icons = icons;
		this.txts = txts;
	}

	/**
	 * Takes effect on the next getView; the value must be a valid index into both arrays.
	 */
	public void setInternalPosition(int internalPosition) {
		this.internalPosition = internalPosition;
	}

	@Override
	public int getCount() {
		return txts.length;
	}

	@Override
	public Object getItem(int position) {
		return txts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position asked for is ignored: with internalPosition 2, every closed view shows
		// txts[2] with icons[2].
		return getDropDownView(internalPosition, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			// The platform one-line layout's root is a TextView, which is what lets the casts here
			// and on convertView hold.
			view = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		view.setText(txts[position]);
		view.setCompoundDrawablesWithIntrinsicBounds(icons[position], null, null, null);
		return view;
	}
}
