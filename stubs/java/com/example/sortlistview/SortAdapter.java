// Stand-in for the A-Z contact list sample (com.example.sortlistview), which no registry serves:
// the list adapter; a row shows its letter above the first contact of each letter.
package com.example.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import belnerel.wc.wjy.R;

public class SortAdapter extends BaseAdapter {
	private List<SortModel> list;
	private Context context;

	public SortAdapter(Context context, List<SortModel> list) {
		this.context = context;
		this.list = list;
	}

	/** Shows another (filtered) list. */
	public void updateListView(List<SortModel> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** The first position whose letter is the given one, or -1. */
	public int getPositionForSection(int section) {
		for (int i = 0; i < list.size(); i++) {
			String s = list.get(i).getSortLetters();
			if (s != null && s.length() > 0 && s.toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.sort_item, null);
		}
		SortModel m = list.get(position);
		TextView catalog = (TextView) view.findViewById(R.id.catalog);
		TextView title = (TextView) view.findViewById(R.id.title);
		String letter = m.getSortLetters();
		if (position == getPositionForSection(letter.charAt(0))) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(letter);
		} else {
			catalog.setVisibility(View.GONE);
		}
		title.setText(m.getName());
		return view;
	}
}
