/*
 * Backs a searchable list of apps, each with a checked state. The constructor copies the given
 * items into two static lists: allApps is the fixed source, and filteredApps is what getCount,
 * getItem and getView read by position. The Filter from getFilter scans allApps in
 * performFiltering, which Android runs off the UI thread, and publishResults then swaps
 * filteredApps for the result list. resetFilter refills filteredApps from allApps. The checkedApps
 * map is keyed by package name, decides how each row is drawn, and is the caller's own map, so
 * removeApp changes it for the caller too.
 */
package com.meltevel.flashblink;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppAdapter extends BaseAdapter {

	/**
	 * Both lists are static, so constructing another AppAdapter replaces them for every existing
	 * instance.
	 */
	private static List<AppInfo> filteredApps;// items of filtered data
	private static List<AppInfo> allApps;// all items
	private Context context;
	private int layoutRes;
	private ImageView iconView;
	private TextView nameView;
	private CheckBox checkBox;
	private TextView detailsView;
	public static boolean filterActive = false;
	LayoutInflater inflater;

	/**
	 * Stores the map that was passed in, not a copy; any non-null entry for a package name marks
	 * that app as checked in getView.
	 */
	private static HashMap<String, AppInfo> checkedApps;

	public AppAdapter(Context context, int layout_id, List<AppInfo> items, HashMap<String, AppInfo> checkedApps) {
		this.context = context;
		layoutRes = layout_id;
		AppAdapter.filteredApps = new ArrayList<AppInfo>();
		AppAdapter.filteredApps.addAll(items);
		AppAdapter.allApps = new ArrayList<AppInfo>();
		AppAdapter.allApps.addAll(items);
		AppAdapter.checkedApps = checkedApps;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Positions index filteredApps, so after a filter the same position can name a different app
	 * than it does in allApps.
	 */
	public AppInfo getApp(int position) {
		return filteredApps.get(position);
	}

	/**
	 * Clears and refills in place; after a filter has run, filteredApps is the list the Filter
	 * built, so clearing it leaves allApps untouched.
	 */
	public void resetFilter() {
		filteredApps.clear();
		AppAdapter.filteredApps.addAll(allApps);
		this.notifyDataSetChanged();
	}

	/**
	 * Drops the app only from the shown list and the checked map; allApps still holds it, so a
	 * later resetFilter or filter pass shows it again, unchecked.
	 */
	public void removeApp(AppInfo app) {
		checkedApps.remove(app.getPackageName());// del from hash also
		filteredApps.remove(app);// del from filteredApps
		this.notifyDataSetChanged();
	}

	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(final CharSequence constraint, final FilterResults results) {
				// With no matches, filteredApps becomes empty and the list is invalidated.
				if (results.count == 0) {
					filteredApps = (ArrayList<AppInfo>) results.values;
					AppAdapter.this.notifyDataSetInvalidated();
				} else {
					filteredApps = (ArrayList<AppInfo>) results.values;// overwrites filteredApps with the filtered results
					AppAdapter.this.notifyDataSetChanged();
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Matching is a case-insensitive substring test: the constraint "Ma" becomes "ma"
				// and keeps an app named "Gmail", because "gmail" contains "ma". An empty
				// constraint keeps every app.
				final String filterValue = constraint.toString().toLowerCase();
				final FilterResults results = new FilterResults();
				final List<AppInfo> list = allApps;
                // Sized to allApps, so even when every app matches the list never has to grow.
                final int allAppsSize=list.size();final List<AppInfo> nlist = new ArrayList<AppInfo>(allAppsSize);
                for(int i=0;i<allAppsSize;i++) {
                    final AppInfo myObject = list.get(i);
                    final String valueText = myObject.getName().toString().toLowerCase();
                    if (valueText.contains(filterValue)) {
                        nlist.add(myObject);
                    }
                }
                results.values = nlist;
                results.count = nlist.size();
				return results;
			}
		};

	}

	@Override
	public int getCount() {
		return filteredApps.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so a row's id changes whenever filtering shortens the list.
		return position;
	}

	@Override
	public Object getItem(int position) {
		return getApp(position);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Inflates a fresh row on every call instead of reusing the recycled view, so no state
		// from an earlier row carries over.
		view = inflater.inflate(R.layout.access_app_list_row, parent, false);
		AppInfo app = filteredApps.get(position);

		if (app != null) {
			// Any exception while binding is swallowed, and the row is returned as far as it was
			// filled.
			try {
				iconView = view.findViewById(R.id.img_app_icon);
				nameView = view.findViewById(R.id.txt_app_name);
				checkBox = view.findViewById(R.id.chk_app);
				detailsView = view.findViewById(R.id.SpeedDetails);

				iconView.setImageDrawable(app.getIcon());
				nameView.setText(app.getName());
				// The timings shown come from the entry in checkedApps, not from the listed
				// AppInfo, so they follow the saved settings.
				if (checkedApps.get(app.getPackageName()) != null) {

					AppInfo temp = checkedApps.get(app.getPackageName());
					checkBox.setChecked(true);
					nameView.setTextColor(Color.CYAN);
					// Format is flashCount||flashOn|flashOnPause: 5, 200 and 300 show as
					// "5||200|300".
					detailsView
							.setText(temp.getFlashCount() + "||" + temp.getFlashOn() + "|" + temp.getFlashOnPause());
				} else {
					checkBox.setChecked(false);
					nameView.setTextColor(Color.GRAY);
					detailsView.setText("");

				}

			} catch (Exception e) {
			}

		}

		return view;
	}

}
