/*
 * Binds the heading image layout, whose only view is its root ImageView. The constructor maps that
 * view, sets dirty flag 0 through invalidateAll and requests a rebind. The next executeBindings
 * takes and clears the flags under the lock; if flag 0 was set, it gives the image its background
 * from the friendly name heading_image. The layout has no variables, so later rebinds do nothing
 * until invalidateAll runs again.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

public class DrugMonographHeadingImageBindingImpl extends DrugMonographHeadingImageBinding {

    // views
    @NonNull
    private final ImageView mboundView0;

    public DrugMonographHeadingImageBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // One slot and no include or id tables, since only the root view is bound.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, null));
    }
    private DrugMonographHeadingImageBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.mboundView0 = (android.widget.ImageView) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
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
        // False tells callers that no variable id is handled here.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared inside the lock, so a flag set during the work
            // below starts a fresh pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x1L) != 0) {
            com.ralnotor.troposphere.utils.BindingAdapters.setBackgroundFromFriendlyName(this.mboundView0, "heading_image", false);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
