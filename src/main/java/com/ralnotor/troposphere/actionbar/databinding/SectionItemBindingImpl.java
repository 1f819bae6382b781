/*
 * Binds one SearchSection row. Its icon URL goes to the ImageView through
 * BindingAdapters.setImageUrl and its title to the TextView, and a click on the root LinearLayout
 * calls the handler with the current section. Dirty bits are 0x1 for section, 0x2 for handler and
 * 0x4 for full invalidation. executeBindings attaches the click listener only under 0x4 and
 * redraws the icon and title under 0x1 or 0x4.
 */
package com.ralnotor.troposphere.actionbar.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.ralnotor.troposphere.actionbar.BR;
import com.ralnotor.troposphere.actionbar.SearchSection;
import com.ralnotor.troposphere.actionbar.generated.callback.OnClickListener;
import com.ralnotor.troposphere.actionbar.sectionfilter.OnSectionSelectedListener;
import com.ralnotor.troposphere.utils.BindingAdapters;

public class SectionItemBindingImpl extends SectionItemBinding implements OnClickListener.Listener {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * With no id lookup, all three views are found by tag alone and fill slots 0 to 2 of the array
   * from mapBindings.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds = null;

  // views
  @NonNull
  private final LinearLayout mboundView0;

  @NonNull
  private final ImageView mboundView1;

  @NonNull
  private final TextView mboundView2;
  // listeners
  @NonNull
  private final View.OnClickListener mCallback2;

  /**
   * -1 has every bit set until the constructor's invalidateAll replaces it with 0x4.
   */
  private long mDirtyFlags = -1L;

  public SectionItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root
      ) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }

  private SectionItemBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        );
    this.mboundView0 = (LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.mboundView1 = (ImageView) bindings[1];
    this.mboundView1.setTag(null);
    this.mboundView2 = (TextView) bindings[2];
    this.mboundView2.setTag(null);
    setRootTag(root);
    // listeners
    mCallback2 = new OnClickListener(this, 1);
    // Called after mCallback2 is built, so the first pass can attach it.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x4L;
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
    // A value of the wrong type throws ClassCastException; unknown ids return false without
    // touching any field.
    if (BR.section == variableId) {
      setSection((com.ralnotor.troposphere.actionbar.SearchSection) variable);
    }
    else if (BR.handler == variableId) {
      setHandler((com.ralnotor.troposphere.actionbar.sectionfilter.OnSectionSelectedListener) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setSection(@Nullable SearchSection Section) {
    this.mSection = Section;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.section);
    super.requestRebind();
  }

  @Override
  public void setHandler(@Nullable OnSectionSelectedListener Handler) {
    this.mHandler = Handler;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.handler);
    // Example: flags 0x0 become 0x2. On the next pass, 0x2 & 0x4 and 0x2 & 0x5 are both 0, so no
    // view changes, yet the next click reaches the new handler.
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
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // localize variables for thread safety
    // section
    SearchSection section = mSection;
    String sectionIconUrl = null;
    String sectionTitle = null;
    // section != null
    boolean sectionJavaLangObjectNull = false;
    // handler
    OnSectionSelectedListener handler = mHandler;

    // A null section leaves both values null, so the icon adapter and setText receive null on the
    // next redraw.
    sectionJavaLangObjectNull = (section) != (null);
    if (sectionJavaLangObjectNull) {
      sectionIconUrl = section.getIconUrl();
      sectionTitle = section.getTitle();
    }
    if ((dirtyFlags & 0x4L) != 0) {
      this.mboundView0.setOnClickListener(mCallback2);
    }
    // 0x5 covers a new section or a full invalidation. Example: after setSection the flags are
    // 0x1; 0x1 & 0x4 is 0, so the listener is not reattached, but 0x1 & 0x5 is 1, so the icon and
    // title refresh.
    if ((dirtyFlags & 0x5L) != 0) {
      BindingAdapters.setImageUrl(this.mboundView1, sectionIconUrl, false);
      TextViewBindingAdapter.setText(this.mboundView2, sectionTitle);
    }
  }

  // callback impls
  @Override
  public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
    // localize variables for thread safety
    // section
    SearchSection section = mSection;
    // handler
    OnSectionSelectedListener handler = mHandler;
    // handler != null
    boolean handlerJavaLangObjectNull = false;

    handlerJavaLangObjectNull = (handler) != (null);
    if (handlerJavaLangObjectNull) {
      // Called even when section is null; with a null handler the click does nothing. sourceId is
      // ignored because mCallback2 is the only listener created here.
      handler.onSectionSelected(section);
    }
  }
}
