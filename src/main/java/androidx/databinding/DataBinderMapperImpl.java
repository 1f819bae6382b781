/*
 * Merges the binding mappers of the actionbar, modaltropo and drugmonograph packages, so one
 * lookup finds bindings for layouts of all three.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.ralnotor.troposphere.actionbar.DataBinderMapperImpl());
    addMapper(new com.ralnotor.troposphere.modaltropo.DataBinderMapperImpl());
    addMapper(new com.ralnotor.troposphere.drugmonograph.DataBinderMapperImpl());
  }
}
