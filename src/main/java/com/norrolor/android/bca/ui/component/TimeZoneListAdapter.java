/*
 * Shows time zones as a selectable list backed by an insertion-ordered map from display label to
 * offset string. Rows follow the map's key order, captured as an array at construction, and the
 * row whose label equals the selected label shows a check mark. Callers set the selection by
 * offset through markSelectedTimezone, taps change it by label, and getSelectedTimezoneOffset maps
 * the chosen label back to its offset.
 */
package com.norrolor.android.bca.ui.component;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.android.bca.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TimeZoneListAdapter extends RecyclerView.Adapter<TimeZoneListAdapter.ViewHolder> {
	private String selectedTimezone;
	/**
	 * Snapshot of the map keys, so position i names the i-th inserted label.
	 */
	private Object[] items;
	private LinkedHashMap<String, String> timeZonesList;

	private TimeZoneListAdapter() {

	}

	public TimeZoneListAdapter(LinkedHashMap<String, String> timeZonesList) {
		this.timeZonesList = timeZonesList;
		items = timeZonesList.keySet().toArray();
	}

	/**
	 * Takes an offset, not a label, and stores the first label whose value matches, or an empty
	 * string when none does; the redraw then moves the check mark.
	 */
	public void markSelectedTimezone(String selectedTimezone) {
		this.selectedTimezone = getLabel(selectedTimezone);
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.simple_select_list_item, parent, false);
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
		holder.itemTitle.setText(getItemAtPosition(position));

		if (selectedTimezone.equals(getItemAtPosition(position))) {
			holder.selectedIndicator.setVisibility(View.VISIBLE);
		}
		else {
			holder.selectedIndicator.setVisibility(View.INVISIBLE);
		}

		final int fposition=position;
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click stores the label and redraws the list, so the tapped row gets the
				// check mark.
				selectedTimezone = getItemAtPosition(fposition);
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Reverse lookup by value in insertion order, so duplicate offsets resolve to the earliest
	 * label.
	 */
	private String getLabel(String time) {
		Iterator it = timeZonesList.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry)it.next();
			if (pairs.getValue().equals(time)) {
				return (String) pairs.getKey();
			}
		}
		return "";
	}

	@Override
	public int getItemCount() {
		return timeZonesList.keySet().toArray().length;
	}

	private String getItemAtPosition(int position) {
		return (String) items[position];
	}

	/**
	 * Returns null when the stored label is not a key, as after markSelectedTimezone found no
	 * match.
	 */
	public String getSelectedTimezoneOffset() {
		return timeZonesList.get(selectedTimezone);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView itemTitle;
		ImageView selectedIndicator;
		View container;

		public ViewHolder(View view) {
			super(view);
			container = view;
			itemTitle = (TextView) view.findViewById(R.id.simple_select_item_title);
			selectedIndicator = (ImageView) view.findViewById(R.id.simple_select_item_check_image);
		}
	}
}
