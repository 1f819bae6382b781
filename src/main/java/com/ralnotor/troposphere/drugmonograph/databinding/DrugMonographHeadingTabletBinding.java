/*
 * Defines the data-binding contract for the tablet drug monograph heading layout: it holds the
 * layout's child views and the two bound variables, a JSON data object and a controller that
 * receives clicks. The static inflate and bind factories both hand the layout resource to
 * ViewDataBinding, which builds the concrete binding object. Callers then supply data and a
 * handler through the abstract setters, and the implementing subclass turns those values into view
 * updates.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.drugmonograph.DrugMonographController;
import com.ralnotor.troposphere.drugmonograph.R;

import org.jsonmap.JSONObject;

public abstract class DrugMonographHeadingTabletBinding extends ViewDataBinding {
    /**
     * View references are set once in the constructor and never reassigned; the subclass passes
     * them in from its view-mapping array.
     */
    @NonNull
    public final TextView description;
    @NonNull
    public final View divider;
    @NonNull
    public final RelativeLayout drugInfo;
    @NonNull
    public final LinearLayout header;
    @NonNull
    public final ImageView interactions;
    @NonNull
    public final TextView name;
    @NonNull
    public final TextView right;
    /**
     * Current bound values; only the subclass setters write them, and each write also marks the
     * binding dirty.
     */
    @Bindable
    protected JSONObject mData;
    @Bindable
    protected DrugMonographController mHandler;

    /**
     * The local field count tells the base class how many observable fields this binding watches
     * for change events.
     */
    protected DrugMonographHeadingTabletBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView description, View divider, RelativeLayout drugInfo, LinearLayout header,
            ImageView interactions, TextView name, TextView right) {
        super(_bindingComponent, _root, _localFieldCount);
        this.description = description;
        this.divider = divider;
        this.drugInfo = drugInfo;
        this.header = header;
        this.interactions = interactions;
        this.name = name;
        this.right = right;
    }

    /**
     * Uses the app-wide default binding component, so callers need not pass one.
     */
    @NonNull
    public static DrugMonographHeadingTabletBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates drug_monograph_heading_tablet through ViewDataBinding, which creates and returns
     * the binding for that layout.
     */
    @NonNull
    @Deprecated
    public static DrugMonographHeadingTabletBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding
                .<DrugMonographHeadingTabletBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_tablet, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent and without attaching, so the caller must add the returned root view
     * to a hierarchy itself.
     */
    @NonNull
    public static DrugMonographHeadingTabletBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static DrugMonographHeadingTabletBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<DrugMonographHeadingTabletBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_tablet, null, false, component);
    }

    /**
     * Wraps a view that is already inflated from this layout instead of inflating a new one.
     */
    public static DrugMonographHeadingTabletBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static DrugMonographHeadingTabletBinding bind(@NonNull View view, @Nullable Object component) {
        return (DrugMonographHeadingTabletBinding)bind(component, view, R.layout.drug_monograph_heading_tablet);
    }

    /**
     * Implementations store the value and schedule a rebind; null is allowed.
     */
    public abstract void setData(@Nullable JSONObject data);

    @Nullable
    public JSONObject getData() {
        return mData;
    }

    /**
     * Supplies the controller whose methods the click listeners call.
     */
    public abstract void setHandler(@Nullable DrugMonographController handler);

    @Nullable
    public DrugMonographController getHandler() {
        return mHandler;
    }
}
