/*
 * Builds a single-line EditText and installs it as the collapsible action view of a new menu item,
 * so the field opens from a search icon. Every text change goes straight to the listener, and
 * collapsing the item sends "Exit".
 */
package com.meltevel.flashblink;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * A search field in the action bar menu that hands its text to a SearchListener.
 */
public class SearchEditText {

    public SearchEditText(Activity activity, Menu menu, final SearchListener listener) {
        final EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called on each keystroke, not only on submit, so the listener filters as the
                // user types.
                listener.onSearch(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        MenuItem item = menu.add(android.R.string.search_go);
        item.setIcon(android.R.drawable.ic_menu_search);
        item.setActionView(field);
        // The collapse flag lets the field fold back into the icon, which is what triggers the
        // collapse callback below.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                listener.onSearch("Exit");
                return true;
            }
        });
    }
}
