/*
 * Abstract binding for drug_monograph_heading_phone, exposing its description, divider, header
 * row, interactions icon, name and right text views. It also has two bindable variables: the
 * monograph JSON and the DrugMonographController. The concrete subclass implements setData and
 * setController, and the getters return whatever mData and mController hold, which may be null.
 * Instances are made by inflating, with the three-argument overload passing DataBindingUtil's
 * default component on.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.drugmonograph.DrugMonographController;
import com.ralnotor.troposphere.drugmonograph.R;

import org.jsonmap.JSONObject;

public abstract class DrugMonographHeadingPhoneBinding extends ViewDataBinding {
    @NonNull
    public final TextView description;
    @NonNull
    public final View divider;
    @NonNull
    public final LinearLayout header;
    @NonNull
    public final ImageView interactions;
    @NonNull
    public final TextView name;
    @NonNull
    public final TextView right;
    /**
     * Bindable marks these fields so that changes can be announced under the BR ids data and
     * controller.
     */
    @Bindable
    protected JSONObject mData;
    @Bindable
    protected DrugMonographController mController;

    /**
     * The subclass hands in the six views after finding them in the inflated tree.
     */
    protected DrugMonographHeadingPhoneBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView description, View divider, LinearLayout header, ImageView interactions, TextView name,
            TextView right) {
        super(_bindingComponent, _root, _localFieldCount);
        this.description = description;
        this.divider = divider;
        this.header = header;
        this.interactions = interactions;
        this.name = name;
        this.right = right;
    }

    @NonNull
    public static DrugMonographHeadingPhoneBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static DrugMonographHeadingPhoneBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // attachToRoot true adds the inflated view to root, and the binding is returned either
        // way.
        return ViewDataBinding
                .<DrugMonographHeadingPhoneBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_phone, root, attachToRoot, component);
    }

    public abstract void setData(@Nullable JSONObject data);

    @Nullable
    public JSONObject getData() {
        return mData;
    }

    public abstract void setController(@Nullable DrugMonographController controller);

    @Nullable
    public DrugMonographController getController() {
        return mController;
    }
}
