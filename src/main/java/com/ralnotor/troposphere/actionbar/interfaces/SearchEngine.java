/*
 * Base for search providers tied to an action bar controller: subclasses supply a view and react
 * to text changes, and the edit text is attached afterwards through setEditText.
 */
package com.ralnotor.troposphere.actionbar.interfaces;

import android.view.View;
import android.widget.EditText;

import com.ralnotor.troposphere.actionbar.ActionBarController;

public abstract class SearchEngine {
    protected ActionBarController mController;
    /**
     * Null until setEditText is called.
     */
    protected EditText mEditText;
    protected String mActionUrl;


    public SearchEngine(ActionBarController controller, String actionUrl) {
        mActionUrl = actionUrl;
        mController = controller;
    }

    public abstract View getView();

    /**
     * Does nothing by default; subclasses that run queries override it.
     */
    public void search(String query) {
    }

    public abstract void onTextChange(String charSequence);

    public void setEditText(EditText editText) {
        mEditText = editText;
    }

}
