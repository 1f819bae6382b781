/*
 * Typed handle on the tall_search_bar layout, holding its hint text, card, back button and search
 * icon views for callers to use directly. Instances come from inflating the layout or from binding
 * a view that is already inflated. Each overload without a component passes DataBindingUtil's
 * default component to the overload that takes one. Those overloads give R.layout.tall_search_bar
 * to ViewDataBinding, which picks the concrete binding for that layout.
 */
package com.ralnotor.troposphere.actionbar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.actionbar.R;

public abstract class TallSearchBarBinding extends ViewDataBinding {
  @NonNull
  public final TextView hint;

  @NonNull
  public final CardView parentCard;

  @NonNull
  public final ImageView searchBackButton;

  @NonNull
  public final AppCompatImageView searchIcon;

  /**
   * The subclass picks these views out of the inflated tree, and the local field count goes
   * straight to ViewDataBinding.
   */
  protected TallSearchBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView hint, CardView parentCard, ImageView searchBackButton, AppCompatImageView searchIcon) {
    super(_bindingComponent, _root, _localFieldCount);
    this.hint = hint;
    this.parentCard = parentCard;
    this.searchBackButton = searchBackButton;
    this.searchIcon = searchIcon;
  }

  @NonNull
  public static TallSearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static TallSearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, a non-null root only supplies layout params and the view is not
    // added to it.
    return ViewDataBinding.<TallSearchBarBinding>inflateInternal(inflater, R.layout.tall_search_bar, root, attachToRoot, component);
  }

  @NonNull
  public static TallSearchBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static TallSearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<TallSearchBarBinding>inflateInternal(inflater, R.layout.tall_search_bar, null, false, component);
  }

  @NonNull
  public static TallSearchBarBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static TallSearchBarBinding bind(@NonNull View view, @Nullable Object component) {
    // Looks up the binding for an existing view through the registered mappers by this layout id,
    // then casts it.
    return (TallSearchBarBinding)bind(component, view, R.layout.tall_search_bar);
  }
}
