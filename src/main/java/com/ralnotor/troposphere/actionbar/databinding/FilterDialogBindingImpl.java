/*
 * Concrete filter_dialog binding that puts one click listener on the view at index 1 and forwards
 * clicks to the current dismiss listener. Dirty bit 0x1 marks a new dismissListener and 0x2 marks
 * a full invalidation. executeBindings acts only on 0x2, so the listener is attached once, and the
 * dismissListener is read at click time rather than at bind time.
 */
package com.ralnotor.troposphere.actionbar.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.ralnotor.troposphere.actionbar.BR;
import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.actionbar.generated.callback.OnClickListener;
import com.ralnotor.troposphere.actionbar.sectionfilter.SectionFilterDialog;

public class FilterDialogBindingImpl extends FilterDialogBinding implements OnClickListener.Listener {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    // Index 0 is the root and index 1 is found by its tag, so these ids take slots 2 and 3 of the
    // four-element array built by mapBindings.
    sViewsWithIds.put(R.id.section_layout, 2);
    sViewsWithIds.put(R.id.section_list, 3);
  }

  // views
  @NonNull
  private final View mboundView1;

  // listeners
  @NonNull
  private final View.OnClickListener mCallback1;

  /**
   * -1 keeps every bit set until the constructor's invalidateAll narrows it to 0x2.
   */
  private long mDirtyFlags = -1L;

  public FilterDialogBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private FilterDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (FrameLayout) bindings[0]
        , (MaterialCardView) bindings[2]
        , (RecyclerView) bindings[3]
        );
    this.sectionFilterRoot.setTag(null);
    this.mboundView1 = (View) bindings[1];
    this.mboundView1.setTag(null);
    setRootTag(root);
    // listeners
    mCallback1 = new OnClickListener(this, 1);
    // invalidateAll runs last, after mCallback1 exists, so the first executeBindings has a
    // listener to attach.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (BR.dismissListener == variableId) {
      setDismissListener((com.ralnotor.troposphere.actionbar.sectionfilter.SectionFilterDialog) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setDismissListener(@Nullable SectionFilterDialog DismissListener) {
    this.mDismissListener = DismissListener;
    synchronized(this) {
      // Example: flags 0x0 become 0x1. The next executeBindings sees 0x1 & 0x2 == 0 and leaves the
      // views alone, yet later clicks still use the new listener because mDismissListener is read
      // on each click.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.dismissListener);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Flags are copied and cleared under the lock, so a setter running meanwhile marks a fresh
      // pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // localize variables for thread safety
    SectionFilterDialog dismissListener = mDismissListener;
    if ((dirtyFlags & 0x2L) != 0) {
      this.mboundView1.setOnClickListener(mCallback1);
    }
  }

  // callback impls
  @Override
  public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
    // localize variables for thread safety
    // dismissListener != null
    boolean dismissListenerJavaLangObjectNull = false;
    // dismissListener
    SectionFilterDialog dismissListener = mDismissListener;

    // With no dismiss listener set, clicks are ignored. sourceId is not checked because mCallback1
    // is the only OnClickListener created here.
    dismissListenerJavaLangObjectNull = (dismissListener) != (null);
    if (dismissListenerJavaLangObjectNull) {
      dismissListener.hideWithAnimation();
    }
  }
}
