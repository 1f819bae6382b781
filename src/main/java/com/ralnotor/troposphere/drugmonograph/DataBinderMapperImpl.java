/*
 * Turns this module's three heading layouts into their binding classes. A layout resource id is
 * first mapped to a local code from 1 to 3. SparseIntArray gives 0 for any other id, which falls
 * through to null so other mappers can answer. For a known layout, the view's tag must equal that
 * layout's tag string or an exception is thrown. getLayoutId goes the other way, from tag to
 * resource id; convertBrIdToString names BR ids; and collectDependencies lists the base-adapter
 * and app-level mappers.
 */
package com.ralnotor.troposphere.drugmonograph;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingImageBindingImpl;
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingPhoneBindingImpl;
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingTabletBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_DRUGMONOGRAPHHEADINGIMAGE = 1;

  private static final int LAYOUT_DRUGMONOGRAPHHEADINGPHONE = 2;

  private static final int LAYOUT_DRUGMONOGRAPHHEADINGTABLET = 3;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ralnotor.troposphere.drugmonograph.R.layout.drug_monograph_heading_image, LAYOUT_DRUGMONOGRAPHHEADINGIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ralnotor.troposphere.drugmonograph.R.layout.drug_monograph_heading_phone, LAYOUT_DRUGMONOGRAPHHEADINGPHONE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ralnotor.troposphere.drugmonograph.R.layout.drug_monograph_heading_tablet, LAYOUT_DRUGMONOGRAPHHEADINGTABLET);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // Example: drug_monograph_heading_phone gives 2 and builds the phone binding, while a layout
    // from another module gives 0 and skips straight to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // The tag is checked only for this module's layouts, so an untagged view of any other layout
      // still gets null rather than an exception.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_DRUGMONOGRAPHHEADINGIMAGE: {
          // A mismatched tag throws instead of returning null, so no other mapper is tried for
          // this layout.
          if ("layout/drug_monograph_heading_image_0".equals(tag)) {
            return new DrugMonographHeadingImageBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for drug_monograph_heading_image is invalid. Received: " + tag);
        }
        case  LAYOUT_DRUGMONOGRAPHHEADINGPHONE: {
          if ("layout/drug_monograph_heading_phone_0".equals(tag)) {
            return new DrugMonographHeadingPhoneBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for drug_monograph_heading_phone is invalid. Received: " + tag);
        }
        case  LAYOUT_DRUGMONOGRAPHHEADINGTABLET: {
          if ("layout/drug_monograph_heading_tablet_0".equals(tag)) {
            return new DrugMonographHeadingTabletBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for drug_monograph_heading_tablet is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty views array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked, and every path past that check returns null.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Unknown tags give 0, the same as a null tag.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids missing from BR, such as 3, give null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 2 matches the two mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.controller, "controller");
      sKeys.put(BR.data, "data");
      sKeys.put(BR.handler, "handler");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Inverse of INTERNAL_LAYOUT_ID_LOOKUP, keyed by the root tag strings that getDataBinder
     * checks. The nested classes delay filling each table until it is first used.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/drug_monograph_heading_image_0", com.ralnotor.troposphere.drugmonograph.R.layout.drug_monograph_heading_image);
      sKeys.put("layout/drug_monograph_heading_phone_0", com.ralnotor.troposphere.drugmonograph.R.layout.drug_monograph_heading_phone);
      sKeys.put("layout/drug_monograph_heading_tablet_0", com.ralnotor.troposphere.drugmonograph.R.layout.drug_monograph_heading_tablet);
    }
  }
}
