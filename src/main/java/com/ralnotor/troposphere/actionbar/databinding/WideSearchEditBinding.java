/*
 * Typed handle on the wide_search_edit layout, exposing the search EditText and the close button,
 * which lacks the Tall suffix that the tall layout's binding uses. Instances are made by inflating
 * the layout or by binding an existing view. The overloads without a component supply
 * DataBindingUtil's default component and delegate. Every path keys on R.layout.wide_search_edit.
 */
package com.ralnotor.troposphere.actionbar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.actionbar.R;

public abstract class WideSearchEditBinding extends ViewDataBinding {
  @NonNull
  public final ImageView searchCloseButton;

  @NonNull
  public final EditText searchView;

  /**
   * Fields are set once here from views the subclass finds in the tree.
   */
  protected WideSearchEditBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView searchCloseButton, EditText searchView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.searchCloseButton = searchCloseButton;
    this.searchView = searchView;
  }

  @NonNull
  public static WideSearchEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static WideSearchEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the inflated view joins root; when false, root only lends layout
    // params.
    return ViewDataBinding.<WideSearchEditBinding>inflateInternal(inflater, R.layout.wide_search_edit, root, attachToRoot, component);
  }

  @NonNull
  public static WideSearchEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static WideSearchEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent, so nothing is attached and no parent layout params apply.
    return ViewDataBinding.<WideSearchEditBinding>inflateInternal(inflater, R.layout.wide_search_edit, null, false, component);
  }

  @NonNull
  public static WideSearchEditBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static WideSearchEditBinding bind(@NonNull View view, @Nullable Object component) {
    // Resolves the binding for the view by this layout id and casts it.
    return (WideSearchEditBinding)bind(component, view, R.layout.wide_search_edit);
  }
}
