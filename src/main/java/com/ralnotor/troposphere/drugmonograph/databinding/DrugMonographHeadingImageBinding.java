/*
 * Abstract binding for drug_monograph_heading_image, with no view fields or variables of its own.
 * It can only be made by inflating: the one-argument inflate passes DataBindingUtil's default
 * component to the two-argument form.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.drugmonograph.R;

public abstract class DrugMonographHeadingImageBinding extends ViewDataBinding {

    protected DrugMonographHeadingImageBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    @NonNull
    public static DrugMonographHeadingImageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static DrugMonographHeadingImageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With a null root nothing is attached, and the root's layout size attributes are not
        // turned into layout params.
        return ViewDataBinding.<DrugMonographHeadingImageBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_image, null, false, component);
    }
}
