/*
 * Binds a JSON "data" object and a DrugMonographController to a drug heading layout of six mapped
 * views. Each setter stores its value, sets a dirty bit and asks for a rebind; executeBindings
 * then takes and clears those bits under the lock and reapplies only the groups of views the set
 * bits touch. A non-null "url" in the data makes the header, name, description and right views,
 * and the root row, focusable and clickable, tags them with that url and routes their clicks to
 * controller.jumpToUrl. The interactions icon always clicks through to
 * controller.jumpToInteractions.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.ralnotor.troposphere.drugmonograph.BR;
import com.ralnotor.troposphere.drugmonograph.DrugMonographController;
import com.ralnotor.troposphere.drugmonograph.R;

import org.jsonmap.JSONObject;

public class DrugMonographHeadingPhoneBindingImpl extends DrugMonographHeadingPhoneBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The divider carries an id rather than a binding tag, so mapBindings finds it by id and
        // puts it in slot 6 of the seven-slot array built below.
        sViewsWithIds.put(R.id.divider, 6);
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;
    // click listeners
    private OnClickListenerImpl mControllerJumpToInteractionsAndroidViewViewOnClickListener;
    private OnClickListenerImpl1 mControllerJumpToUrlAndroidViewViewOnClickListener;

    public DrugMonographHeadingPhoneBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private DrugMonographHeadingPhoneBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 passed here means no observable fields are watched, which is why onFieldChange
        // never reports a change.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[5]
            , (android.view.View) bindings[6]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        // The layout tags used to find these views are cleared once the views are mapped, which
        // leaves the tags free for the url set in executeBindings.
        this.description.setTag(null);
        this.header.setTag(null);
        this.interactions.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.name.setTag(null);
        this.right.setTag(null);
        setRootTag(root);
        // Schedules the first full bind, so every view gets its state even before any variable is
        // set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, but bit 0x4 appears in every mask tested in
                // executeBindings, so a full invalidation still runs every block there.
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
        // A variable id this binding does not know returns false and changes nothing. A value of
        // the wrong type fails at the cast.
        if (BR.data == variableId) {
            setData((JSONObject) variable);
        }
        else if (BR.controller == variableId) {
            setController((DrugMonographController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Bit 0x1 marks the data as changed. requestRebind schedules executeBindings rather than
     * running it here.
     */
    public void setData(@Nullable JSONObject Data) {
        this.mData = Data;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.data);
        super.requestRebind();
    }
    /**
     * Bit 0x2 marks the controller as changed, which redoes both click listeners on the next bind.
     */
    public void setController(@Nullable DrugMonographController Controller) {
        this.mController = Controller;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The bits are copied and cleared in one locked step, so a setter called while binding
        // runs sets them again for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        JSONObject data = mData;
        boolean dataUrlBoolean = false;
        java.lang.Object dataUrl = null;
        DrugMonographController controller = mController;
        OnClickListenerImpl controllerJumpToInteractionsAndroidViewViewOnClickListener = null;
        OnClickListenerImpl1 controllerJumpToUrlAndroidViewViewOnClickListener = null;

        // Mask 0x7 covers any change. The url listener depends on both the data and the
        // controller, so it is rebuilt whenever either one changes.
        if ((dirtyFlags & 0x7L) != 0) {
                if (data != null) {
                    // read data.url
                    dataUrl = data.get("url");
                }
                // read !(data.url == null)
                dataUrlBoolean = !(dataUrl == null);

                if (controller != null) {
                    // read controller::jumpToUrl
                    controllerJumpToUrlAndroidViewViewOnClickListener = (((mControllerJumpToUrlAndroidViewViewOnClickListener == null) ? (mControllerJumpToUrlAndroidViewViewOnClickListener = new OnClickListenerImpl1()) : mControllerJumpToUrlAndroidViewViewOnClickListener).setValue(controller));
                }
        }
        // Mask 6 means the controller changed or a full bind is due. The data plays no part in
        // this listener.
        if ((dirtyFlags & 6L) != 0) {
                if (controller != null) {
                    // read controller::jumpToInteractions
                    controllerJumpToInteractionsAndroidViewViewOnClickListener = (((mControllerJumpToInteractionsAndroidViewViewOnClickListener == null) ? (mControllerJumpToInteractionsAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mControllerJumpToInteractionsAndroidViewViewOnClickListener).setValue(controller));
                }
        }
        // Mask 5 means the data changed or a full bind is due. For data {"url": "x"},
        // dataUrlBoolean is true and each view is tagged "x". With no url they lose focusability
        // and their tag becomes null.
        if ((dirtyFlags & 5L) != 0) {
            this.description.setFocusable(dataUrlBoolean);
            this.description.setTag(dataUrl);
            this.header.setFocusable(dataUrlBoolean);
            this.header.setTag(dataUrl);
            this.mboundView0.setFocusable(dataUrlBoolean);
            this.mboundView0.setTag(dataUrl);
            this.name.setFocusable(dataUrlBoolean);
            this.name.setTag(dataUrl);
            this.right.setFocusable(dataUrlBoolean);
            this.right.setTag(dataUrl);
        }
        if ((dirtyFlags & 7L) != 0) {
            // ViewBindingAdapter.setOnClick sets both the listener and the clickable flag. Views
            // therefore stop being clickable when the data has no url, even while a controller is
            // set.
            ViewBindingAdapter.setOnClick(this.description, controllerJumpToUrlAndroidViewViewOnClickListener, dataUrlBoolean);
            ViewBindingAdapter.setOnClick(this.header, controllerJumpToUrlAndroidViewViewOnClickListener, dataUrlBoolean);
            ViewBindingAdapter.setOnClick(this.mboundView0, controllerJumpToUrlAndroidViewViewOnClickListener, dataUrlBoolean);
            ViewBindingAdapter.setOnClick(this.name, controllerJumpToUrlAndroidViewViewOnClickListener, dataUrlBoolean);
            ViewBindingAdapter.setOnClick(this.right, controllerJumpToUrlAndroidViewViewOnClickListener, dataUrlBoolean);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // The icon background does not depend on any variable, so it is set only on a full
            // bind (bit 0x4).
            com.ralnotor.troposphere.utils.BindingAdapters.setBackgroundFromFriendlyName(this.interactions, "interactions_icon", false);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            // With a null controller the listener here is null, which removes any earlier click
            // handler from the icon.
            this.interactions.setOnClickListener(controllerJumpToInteractionsAndroidViewViewOnClickListener);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private DrugMonographController value;
        @Override
        public void onClick(android.view.View view) {
            // The controller is taken from setValue; the click receives the tapped view.
            this.value.jumpToInteractions(view); 
        }

        public OnClickListenerImpl setValue(DrugMonographController value) {
            this.value = value;
            // Returning null for a null controller lets the caller bind no listener at all rather
            // than one with nothing to call.
            return value == null ? null : this;
        }
    }
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private DrugMonographController value;
        @Override
        public void onClick(android.view.View view) {
            // Every url-bound view shares this one listener, and the tapped view passed to
            // jumpToUrl carries the url in its tag.
            this.value.jumpToUrl(view); 
        }

        public OnClickListenerImpl1 setValue(DrugMonographController value) {
            this.value = value;
            return value == null ? null : this;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): data
        flag 1 (0x2L): controller
        flag 2 (0x4L): null
    flag mapping end*/
}
