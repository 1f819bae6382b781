/*
 * Abstract binding for the filter_dialog layout. It holds the root FrameLayout, the card and the
 * RecyclerView, plus the bindable dismiss listener. Its static inflate and bind factories end in
 * ViewDataBinding.inflateInternal or bind with R.layout.filter_dialog, and FilterDialogBindingImpl
 * supplies the setter and the binding logic.
 */
package com.ralnotor.troposphere.actionbar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.actionbar.sectionfilter.SectionFilterDialog;

public abstract class FilterDialogBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout sectionFilterRoot;

  @NonNull
  public final MaterialCardView sectionLayout;

  @NonNull
  public final RecyclerView sectionList;

  /**
   * Written only by the subclass's setDismissListener; getDismissListener just reads it back.
   */
  @Bindable
  protected SectionFilterDialog mDismissListener;

  /**
   * _localFieldCount goes straight to ViewDataBinding; the Impl passes 0 because it observes no
   * fields.
   */
  protected FilterDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout sectionFilterRoot, MaterialCardView sectionLayout, RecyclerView sectionList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.sectionFilterRoot = sectionFilterRoot;
    this.sectionLayout = sectionLayout;
    this.sectionList = sectionList;
  }

  public abstract void setDismissListener(@Nullable SectionFilterDialog dismissListener);

  @Nullable
  public SectionFilterDialog getDismissListener() {
    return mDismissListener;
  }

  @NonNull
  public static FilterDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The non-deprecated overloads fill in DataBindingUtil's default component and delegate to the
    // deprecated ones.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FilterDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FilterDialogBinding>inflateInternal(inflater, R.layout.filter_dialog, root, attachToRoot, component);
  }

  @NonNull
  public static FilterDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FilterDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and attachToRoot false, so the caller must add the returned root
    // view itself.
    return ViewDataBinding.<FilterDialogBinding>inflateInternal(inflater, R.layout.filter_dialog, null, false, component);
  }

  @NonNull
  public static FilterDialogBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FilterDialogBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must carry the "layout/filter_dialog_0" tag; otherwise DataBinderMapperImpl throws
    // while resolving the binding.
    return (FilterDialogBinding)bind(component, view, R.layout.filter_dialog);
  }
}
