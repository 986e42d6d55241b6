/*
 * Backs a searchable list of contacts, each with a checked state. The constructor copies the
 * contacts into two static lists: allContacts is the fixed source, and filteredContacts is what
 * getCount, getItem and getView read by position. The Filter from getFilter scans allContacts in
 * performFiltering, which Android runs off the UI thread, and publishResults replaces
 * filteredContacts with the result list. resetFilter restores the full list. The checkedContacts
 * map is keyed by the contact key, styles each row, and is the caller's own map, so removeContact
 * edits it for the caller as well.
 */
package com.meltevel.flashblink;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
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

public class ContactAdapter extends BaseAdapter {

	/**
	 * Both lists are static, so a second ContactAdapter replaces them for every instance already
	 * in use.
	 */
	private static List<ContactItem> filteredContacts;// items of filtered data
	private static List<ContactItem> allContacts;// all items
	private Context context;
	private int layoutRes;
	private ImageView iconView;
	private TextView nameView;
	private CheckBox checkBox;
	private TextView detailsView;
	public static boolean filterActive = false;
	LayoutInflater inflater;

	/**
	 * Holds the caller's map, not a copy; any non-null entry for a contact key makes getView draw
	 * that row as checked.
	 */
	private static HashMap<String, ContactItem> checkedContacts;

	public ContactAdapter(Context context, int layout_id, List<ContactItem> contacts, HashMap<String, ContactItem> checkedContacts) {
		this.context = context;
		layoutRes = layout_id;
		ContactAdapter.filteredContacts = new ArrayList<ContactItem>();
		ContactAdapter.filteredContacts.addAll(contacts);
		ContactAdapter.allContacts = new ArrayList<ContactItem>();
		ContactAdapter.allContacts.addAll(contacts);
		ContactAdapter.checkedContacts = checkedContacts;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Positions refer to filteredContacts, so the same position can name another contact once a
	 * filter has run.
	 */
	public ContactItem getContact(int position) {
		return filteredContacts.get(position);
	}

	/**
	 * Refills in place from allContacts; after filtering, filteredContacts is the Filter's own
	 * list, so clearing it does not empty allContacts.
	 */
	public void resetFilter() {
		filteredContacts.clear();
		ContactAdapter.filteredContacts.addAll(allContacts);
		this.notifyDataSetChanged();
	}

	/**
	 * Removes the contact only from the shown list and the checked map; allContacts keeps it, so
	 * resetFilter or a new search brings it back, unchecked.
	 */
	public void removeContact(ContactItem contact) {
		Log.e("ADAPTER","Removing for"+contact.getKey());
		checkedContacts.remove(contact.getKey());// del from hash also
		filteredContacts.remove(contact);// del from filteredContacts
		this.notifyDataSetChanged();
	}

	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(final CharSequence constraint, final FilterResults results) {
				// With no matches, filteredContacts becomes empty and the list is invalidated.
				if (results.count == 0) {
					filteredContacts = (ArrayList<ContactItem>) results.values;
					ContactAdapter.this.notifyDataSetInvalidated();
				} else {
					filteredContacts = (ArrayList<ContactItem>) results.values;// overwrites filteredContacts with the filtered results
					ContactAdapter.this.notifyDataSetChanged();
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Case-insensitive substring match: "an" keeps "Dana" and "ANNE", because their
				// lowercase forms contain "an". An empty constraint keeps every contact.
				final String filterValue = constraint.toString().toLowerCase();
				final FilterResults results = new FilterResults();
				final List<ContactItem> list = allContacts;
                // Capacity equals allContacts, so the list never grows, even if every contact
                // matches.
                final int allContactsSize=list.size();final List<ContactItem> nlist = new ArrayList<ContactItem>(allContactsSize);
                for(int i=0;i<allContactsSize;i++) {
                    final ContactItem myObject = list.get(i);
                    final String valueText = myObject.getName().toLowerCase();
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
		return filteredContacts.size();
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, so it shifts whenever filtering shortens the list.
		return position;
	}

	@Override
	public Object getItem(int position) {
		return getContact(position);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Inflates a new row each time and ignores the recycled view, so nothing from an earlier
		// contact stays on it.
		view = inflater.inflate(R.layout.access_app_list_row, parent, false);
		ContactItem contact = filteredContacts.get(position);

		if (contact != null) {
			// Any exception while binding is swallowed, and the partly filled row is still
			// returned.
			try {
				iconView = view.findViewById(R.id.img_app_icon);
				nameView = view.findViewById(R.id.txt_app_name);
				checkBox = view.findViewById(R.id.chk_app);
				detailsView = view.findViewById(R.id.SpeedDetails);

				// A contact without a photo gets the bundled avatar, so the icon slot is not left
				// empty.
				if(contact.getPhoto()!=null)
                	iconView.setImageDrawable(contact.getPhoto());
                else
                	iconView.setImageResource(R.drawable.avatar_contact);
				nameView.setText(contact.getName());
				// The timings shown come from the checked-map entry, so they reflect the saved
				// settings rather than the listed ContactItem.
				if (checkedContacts.get(contact.getKey()) != null) {

					ContactItem temp = checkedContacts.get(contact.getKey());
					checkBox.setChecked(true);
					nameView.setTextColor(Color.CYAN);
					// Shown as flashCount||flashOn|flashOnPause: 5, 200 and 300 give "5||200|300".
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
