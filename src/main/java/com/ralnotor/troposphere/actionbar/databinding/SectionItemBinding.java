/*
 * Abstract binding for the section_item layout that carries two bindable variables, a
 * SearchSection and an OnSectionSelectedListener handler, with abstract setters and plain getters.
 * Unlike the other bindings it exposes no view fields, because the Impl keeps its three views
 * private. Static inflate and bind factories resolve R.layout.section_item.
 */
package com.ralnotor.troposphere.actionbar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.actionbar.SearchSection;
import com.ralnotor.troposphere.actionbar.sectionfilter.OnSectionSelectedListener;

public abstract class SectionItemBinding extends ViewDataBinding {
  /**
   * The Impl reads this at click time, not during executeBindings.
   */
  @Bindable
  protected OnSectionSelectedListener mHandler;

  /**
   * Supplies the icon URL and title shown by the Impl, and is passed to the handler on click.
   */
  @Bindable
  protected SearchSection mSection;

  protected SectionItemBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * The Impl's setters store the field, set dirty bit 0x2 or 0x1, and request a rebind.
   */
  public abstract void setHandler(@Nullable OnSectionSelectedListener handler);

  @Nullable
  public OnSectionSelectedListener getHandler() {
    return mHandler;
  }

  public abstract void setSection(@Nullable SearchSection section);

  @Nullable
  public SearchSection getSection() {
    return mSection;
  }

  @NonNull
  public static SectionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SectionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SectionItemBinding>inflateInternal(inflater, R.layout.section_item, root, attachToRoot, component);
  }

  @NonNull
  public static SectionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SectionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false, which leaves the returned root unattached.
    return ViewDataBinding.<SectionItemBinding>inflateInternal(inflater, R.layout.section_item, null, false, component);
  }

  @NonNull
  public static SectionItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SectionItemBinding bind(@NonNull View view, @Nullable Object component) {
    // Needs the "layout/section_item_0" tag on the view, or DataBinderMapperImpl throws.
    return (SectionItemBinding)bind(component, view, R.layout.section_item);
  }
}
