/*
 * Inflates the search menu into the given menu and wires its SearchView so that every query change
 * reaches the handler. Non-blank text goes to onSearch, while blank text or closing the view goes
 * to onSearchClose. Nothing is kept between calls, so each menu that should search calls
 * setupQuickSearch once while it is being built.
 */
package me.welretor.util;

import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import me.welretor.R;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Adds the search action to a list's menu and reports what is typed to the list.
 */
public class SearchHelper {

    public interface SearchHandler {
        void onSearch(String search);

        void onSearchClose();
    }

    private SearchHelper() {
    }

    /**
     * Every change of the query is a search; clearing it or closing the view ends the search.
     */
    public static void setupQuickSearch(Menu menu, MenuInflater inflater, final SearchHandler handler) {
        inflater.inflate(R.menu.search_menu_items, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        // If the inflated menu has no menu_search item, or that item has no action view, the
        // method returns without wiring anything and the handler is never called.
        SearchView searchView = searchMenuItem == null ? null : (SearchView) searchMenuItem.getActionView();
        if (searchView == null) {
            return;
        }
        searchView.setQueryHint(searchView.getContext().getString(R.string.type_to_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is treated as one more change, so pressing search on "abc" calls
                // onSearch("abc") again rather than starting anything different.
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // isBlank is true for null, "" and whitespace-only text, so typing "  " ends the
                // search instead of searching for spaces.
                if (StringUtils.isBlank(newText)) {
                    handler.onSearchClose();
                } else {
                    handler.onSearch(newText);
                }
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                handler.onSearchClose();
                // Returning false leaves the SearchView's own close handling in place; the handler
                // is only told that the search ended.
                return false;
            }
        });
    }
}
