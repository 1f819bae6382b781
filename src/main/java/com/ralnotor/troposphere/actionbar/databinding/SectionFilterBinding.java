/*
 * Abstract binding for the section_filter layout that exposes its filter button ImageView and its
 * LinearLayout root. Its inflate and bind factories are all keyed on R.layout.section_filter. It
 * declares no bindable variables, so the Impl tracks only the invalidate bit.
 */
package com.ralnotor.troposphere.actionbar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.actionbar.R;

public abstract class SectionFilterBinding extends ViewDataBinding {
  @NonNull
  public final ImageView sectionFilterButton;

  @NonNull
  public final LinearLayout sectionFilterLayout;

  /**
   * The Impl passes bindings[1] as the button and bindings[0], the root, as the layout.
   */
  protected SectionFilterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView sectionFilterButton, LinearLayout sectionFilterLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.sectionFilterButton = sectionFilterButton;
    this.sectionFilterLayout = sectionFilterLayout;
  }

  @NonNull
  public static SectionFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates using DataBindingUtil's default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SectionFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SectionFilterBinding>inflateInternal(inflater, R.layout.section_filter, root, attachToRoot, component);
  }

  @NonNull
  public static SectionFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SectionFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and attachToRoot false leave attaching the returned root to the caller.
    return ViewDataBinding.<SectionFilterBinding>inflateInternal(inflater, R.layout.section_filter, null, false, component);
  }

  @NonNull
  public static SectionFilterBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SectionFilterBinding bind(@NonNull View view, @Nullable Object component) {
    // Fails in DataBinderMapperImpl unless the view's tag is "layout/section_filter_0".
    return (SectionFilterBinding)bind(component, view, R.layout.section_filter);
  }
}
