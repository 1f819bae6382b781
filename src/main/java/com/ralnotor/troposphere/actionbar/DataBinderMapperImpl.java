/*
 * Maps this module's six layout resource ids to their binding classes, and checks each root view's
 * tag before building a binding. getDataBinder first turns an R.layout id into a small local
 * constant through INTERNAL_LAYOUT_ID_LOOKUP. It then requires the view tag to equal
 * "layout/<name>_0" before constructing the matching Impl. getLayoutId does the reverse lookup
 * from that tag string, and convertBrIdToString maps BR ids back to variable names. The lookup
 * tables must stay in step with R.layout and BR.
 */
package com.ralnotor.troposphere.actionbar;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.actionbar.databinding.FilterDialogBindingImpl;
import com.ralnotor.troposphere.actionbar.databinding.SectionFilterBindingImpl;
import com.ralnotor.troposphere.actionbar.databinding.SectionItemBindingImpl;
import com.ralnotor.troposphere.actionbar.databinding.TallSearchBarBindingImpl;
import com.ralnotor.troposphere.actionbar.databinding.TallSearchEditBindingImpl;
import com.ralnotor.troposphere.actionbar.databinding.WideSearchEditBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local constants start at 1 because SparseIntArray.get returns 0 for an absent key, so 0 can
   * mean "not one of this module's layouts".
   */
  private static final int LAYOUT_FILTERDIALOG = 1;

  private static final int LAYOUT_SECTIONFILTER = 2;

  private static final int LAYOUT_SECTIONITEM = 3;

  private static final int LAYOUT_TALLSEARCHBAR = 4;

  private static final int LAYOUT_TALLSEARCHEDIT = 5;

  private static final int LAYOUT_WIDESEARCHEDIT = 6;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(6);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ralnotor.troposphere.actionbar.R.layout.filter_dialog, LAYOUT_FILTERDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ralnotor.troposphere.actionbar.R.layout.section_filter, LAYOUT_SECTIONFILTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ralnotor.troposphere.actionbar.R.layout.section_item, LAYOUT_SECTIONITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ralnotor.troposphere.actionbar.R.layout.tall_search_bar, LAYOUT_TALLSEARCHBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ralnotor.troposphere.actionbar.R.layout.tall_search_edit, LAYOUT_TALLSEARCHEDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ralnotor.troposphere.actionbar.R.layout.wide_search_edit, LAYOUT_WIDESEARCHEDIT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // Example: an R.layout id from another module is absent, so get yields 0, the block below is
    // skipped and the method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        // A view with no tag at all is an error here, unlike an unknown layout id, which just
        // returns null.
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FILTERDIALOG: {
          // Only this exact string is accepted; a view carrying another layout's tag throws below
          // rather than being bound with the wrong Impl.
          if ("layout/filter_dialog_0".equals(tag)) {
            return new FilterDialogBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for filter_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_SECTIONFILTER: {
          if ("layout/section_filter_0".equals(tag)) {
            return new SectionFilterBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for section_filter is invalid. Received: " + tag);
        }
        case  LAYOUT_SECTIONITEM: {
          if ("layout/section_item_0".equals(tag)) {
            return new SectionItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for section_item is invalid. Received: " + tag);
        }
        case  LAYOUT_TALLSEARCHBAR: {
          if ("layout/tall_search_bar_0".equals(tag)) {
            return new TallSearchBarBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for tall_search_bar is invalid. Received: " + tag);
        }
        case  LAYOUT_TALLSEARCHEDIT: {
          if ("layout/tall_search_edit_0".equals(tag)) {
            return new TallSearchEditBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for tall_search_edit is invalid. Received: " + tag);
        }
        case  LAYOUT_WIDESEARCHEDIT: {
          if ("layout/wide_search_edit_0".equals(tag)) {
            return new WideSearchEditBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for wide_search_edit is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before any lookup. For a known layout, a missing tag on
    // the first view throws; otherwise null is returned as well.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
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
    // An unknown tag gives null from the HashMap and is reported as 0, the same as a null tag.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids outside 0 to 5 give null from SparseArray.get.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // A fresh list and fresh mapper instances are built on every call, and the list is sized for
    // exactly these two entries.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.DataBinderMapperImpl());
    return result;
  }

  /**
   * This is a nested holder class, so the JVM fills its table only on the first use of
   * convertBrIdToString. Its keys mirror BR: for example, 3 maps to "dismissListener" because
   * BR.dismissListener is 3.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(6);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "controller");
      sKeys.put(2, "data");
      sKeys.put(3, "dismissListener");
      sKeys.put(4, "handler");
      sKeys.put(5, "section");
    }
  }

  /**
   * This table is likewise loaded only on the first getLayoutId call. Each tag string here must
   * match the one getDataBinder checks for the same layout.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(6);

    static {
      sKeys.put("layout/filter_dialog_0", com.ralnotor.troposphere.actionbar.R.layout.filter_dialog);
      sKeys.put("layout/section_filter_0", com.ralnotor.troposphere.actionbar.R.layout.section_filter);
      sKeys.put("layout/section_item_0", com.ralnotor.troposphere.actionbar.R.layout.section_item);
      sKeys.put("layout/tall_search_bar_0", com.ralnotor.troposphere.actionbar.R.layout.tall_search_bar);
      sKeys.put("layout/tall_search_edit_0", com.ralnotor.troposphere.actionbar.R.layout.tall_search_edit);
      sKeys.put("layout/wide_search_edit_0", com.ralnotor.troposphere.actionbar.R.layout.wide_search_edit);
    }
  }
}
