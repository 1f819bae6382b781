/*
 * Process-wide registry, created eagerly, that maps string ids to SearchProvider implementations.
 * Every provider method has a do-nothing default and getImeOptions defaults to IME_ACTION_DONE, so
 * implementers override only what they need.
 */
package com.ralnotor.troposphere.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.HashMap;

public class SearchManager {

    private static SearchManager instance = new SearchManager();

    public interface SearchProvider {
        default void startSearch(ViewGroup segmentedControl, Object viewList, EditText editText) {}

        default void endSearch() {}
        default void textChanged(String str) {}
        default void search(String query) {}
        default void setSection(String s) {}

        default int getImeOptions() {
            return EditorInfo.IME_ACTION_DONE;
        }

        default void setBackground(View view, Drawable filterBackground) {}
        default void setItemBackgroundColor(int color) {}
    }

    private HashMap<String, SearchProvider> providers = new HashMap<>(5);

    private SearchManager() {
    }

    public void setProvider(String id, SearchProvider provider) {
        // Setting an id that is already present replaces its provider; getProvider returns null
        // for ids never set.
        providers.put(id, provider);
    }

    public SearchProvider getProvider(String id) {
        return providers.get(id);
    }

    public static SearchManager getInstance() {
        return instance;
    }
}
