/*
 * Callback through which a search field passes its text to a list screen.
 */
package com.meltevel.flashblink;

/**
 * Receives each change of a list screen's search text, and "Exit" when the search field closes.
 */
public interface SearchListener {
    void onSearch(String query);
}
