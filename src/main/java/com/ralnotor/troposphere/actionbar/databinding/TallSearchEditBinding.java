/*
 * Typed handle on the tall_search_edit layout, exposing its search EditText and the tall variant's
 * close button. Instances come from inflating the layout, with or without a parent, or from
 * binding a view that is already inflated. Overloads without a component pass DataBindingUtil's
 * default component on. Every path resolves the concrete binding through
 * R.layout.tall_search_edit.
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

public abstract class TallSearchEditBinding extends ViewDataBinding {
  @NonNull
  public final ImageView searchCloseButtonTall;

  @NonNull
  public final EditText searchView;

  /**
   * The subclass hands in both views after it maps the inflated tree.
   */
  protected TallSearchEditBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView searchCloseButtonTall, EditText searchView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.searchCloseButtonTall = searchCloseButtonTall;
    this.searchView = searchView;
  }

  @NonNull
  public static TallSearchEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static TallSearchEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot true adds the view to root, while false only borrows root's layout params.
    return ViewDataBinding.<TallSearchEditBinding>inflateInternal(inflater, R.layout.tall_search_edit, root, attachToRoot, component);
  }

  @NonNull
  public static TallSearchEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static TallSearchEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the root's layout size attributes are not applied as layout params.
    return ViewDataBinding.<TallSearchEditBinding>inflateInternal(inflater, R.layout.tall_search_edit, null, false, component);
  }

  @NonNull
  public static TallSearchEditBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static TallSearchEditBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the mapper returning a binding for this layout id.
    return (TallSearchEditBinding)bind(component, view, R.layout.tall_search_edit);
  }
}
