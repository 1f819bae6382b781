package com.ralnotor.troposphere.cache

import androidx.databinding.Observable
import androidx.databinding.ObservableField

/**
 * Recomputes the combined value of five fields on the handler whenever one of them changes.
 */
class FiveFieldCombineCallback<T, U, V, W, X, Y> internal constructor(private val field: ObservableField<T>,
                                                                      private val callback: (U?, V?, W?, X?, Y?) -> T,
                                                                      private val thisCombine: ObservableField<U>,
                                                                      private val field2: ObservableField<V>,
                                                                      private val field3: ObservableField<W>,
                                                                      private val field4: ObservableField<X>,
                                                                      private val field5: ObservableField<Y>) : Observable.OnPropertyChangedCallback() {
    /**
     * Each change posts a computation that reads all five fields when it runs; sender and
     * propertyId are ignored.
     */
    override fun onPropertyChanged(sender: Observable, propertyId: Int) {
        handler.post { field.set(callback(thisCombine.get(), field2.get(), field3.get(), field4.get(), field5.get())) }
    }
}
