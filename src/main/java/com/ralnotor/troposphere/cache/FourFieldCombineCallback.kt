package com.ralnotor.troposphere.cache

import androidx.databinding.Observable
import androidx.databinding.ObservableField

/**
 * Recomputes the combined value of four fields on the handler whenever one of them changes.
 */
class FourFieldCombineCallback<T, U, V, W, X> internal constructor(private val field: ObservableField<T>,
                                                                   private val callback: (U?, V?, W?, X?) -> T,
                                                                   private val thisCombine: ObservableField<U>,
                                                                   private val field2: ObservableField<V>,
                                                                   private val field3: ObservableField<W>,
                                                                   private val field4: ObservableField<X>) : Observable.OnPropertyChangedCallback() {
    /**
     * Each change posts a computation that reads all four fields when it runs; sender and
     * propertyId are ignored.
     */
    override fun onPropertyChanged(sender: Observable, propertyId: Int) {
        handler.post { field.set(callback(thisCombine.get(), field2.get(), field3.get(), field4.get())) }
    }
}
