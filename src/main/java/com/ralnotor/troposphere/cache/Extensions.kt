/*
 * Extension helpers that connect data-binding observables to the main thread and to requests made
 * through WebCache. Every observer callback, combined value and mapped value is computed inside a
 * post to the main-thread handler, so UI code receives updates on the main thread and gets one
 * initial emission with the current value. URL fields are turned into Drawable fields by issuing a
 * request per URL change and dropping responses whose URL is no longer current. The request
 * overloads build a CacheRequest, attach headers and execute it, reporting through callbacks or by
 * resuming a coroutine.
 */
package com.ralnotor.troposphere.cache

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import com.android.volley.Request
import com.ralnotor.troposphere.utils.Font
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.jsonmap.JSONObject

// all observer callbacks are delivered on the main thread
internal val handler: Handler = Handler(Looper.getMainLooper())

/**
 * A null Font is skipped, so the TextView keeps whatever font it already had when the field is
 * cleared.
 */
fun TextView.observeFont(font: ObservableField<Font>) {
    font.observe {
        it?.setFont(this)
    }
}

/**
 * The value is read when the posted block runs, not when the change fires, so two quick changes
 * post two blocks that may both deliver the latest value. The registered callback is never
 * removed, so it lives as long as the field does.
 */
fun <T> ObservableField<T>.observe(callback: (T?) -> Unit) {
    addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            handler.post {
                callback(this@observe.get())
            }
        }
    })
    // This extra post delivers the current value once, even if the field never changes after
    // observation starts.
    handler.post {
        callback(this@observe.get())
    }
}

fun ObservableInt.observe(callback: (Int) -> Unit) {
    addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            handler.post {
                callback(this@observe.get())
            }
        }
    })
    handler.post {
        callback(this@observe.get())
    }
}

/**
 * Each URL change starts a new request into the returned field. A response is applied only if
 * get() still equals the URL it was made for. For example, if the URL goes from a to b before a
 * responds, a's result finds b, is ignored, and only b's result is stored.
 */
fun ObservableField<out String?>.observe(): ObservableField<Drawable?> {
    val field = ObservableField<Drawable?>()

    // fetch attached image
    observe { imageURL ->

        // when URL is null, clear the image holder
        if (imageURL == null) {
            // A null URL clears the image right away and issues no request.
            field.set(null)
            return@observe
        }

        // when URL is not null, resolve the image on success and clear it on failure, unless the URL has changed since
        request(
            url = imageURL,
            onError = { if (get() == imageURL) field.set(null) },
            onSuccess = { if (get() == imageURL) DrawableSetter(field)(it) }
        )
    }

    return field
}

/**
 * A single callback instance is registered on both sources, so a change to either one recomputes
 * the result from the current values of both, posted to the main thread. The initial post fills
 * the returned field before any source changes.
 */
fun <B, C, T> ObservableField<B>.combine(
    field2: ObservableField<C>,
    callback: (B?, C?) -> T
): ObservableField<T> {
    val field = ObservableField<T>()

    val oneTimeCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            handler.post {
                field.set(callback(this@combine.get(), field2.get()))
            }
        }
    }

    addOnPropertyChangedCallback(oneTimeCallback)
    field2.addOnPropertyChangedCallback(oneTimeCallback)

    handler.post {
        field.set(callback(this@combine.get(), field2.get()))
    }

    return field
}

/**
 * Same scheme as the two-field version, with the shared callback registered on all three sources.
 */
fun <B, C, D, T> ObservableField<B>.combine(
    field2: ObservableField<C>,
    field3: ObservableField<D>,
    callback: (B?, C?, D?) -> T
): ObservableField<T> {
    val field = ObservableField<T>()

    val oneTimeCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            handler.post {
                field.set(callback(this@combine.get(), field2.get(), field3.get()))
            }
        }
    }

    addOnPropertyChangedCallback(oneTimeCallback)
    field2.addOnPropertyChangedCallback(oneTimeCallback)
    field3.addOnPropertyChangedCallback(oneTimeCallback)

    handler.post {
        field.set(callback(this@combine.get(), field2.get(), field3.get()))
    }

    return field
}

/**
 * Change handling is delegated to FourFieldCombineCallback, which receives the target field, the
 * callback and all four sources; only the initial value is computed here.
 */
fun <B, C, D, E, T> ObservableField<B>.combine(
    field2: ObservableField<C>,
    field3: ObservableField<D>,
    field4: ObservableField<E>,
    callback: (B?, C?, D?, E?) -> T
): ObservableField<T> {
    val field = ObservableField<T>()

    val oneTimeCallback: Observable.OnPropertyChangedCallback =
        FourFieldCombineCallback(field, callback, this, field2, field3, field4)

    addOnPropertyChangedCallback(oneTimeCallback)
    field2.addOnPropertyChangedCallback(oneTimeCallback)
    field3.addOnPropertyChangedCallback(oneTimeCallback)
    field4.addOnPropertyChangedCallback(oneTimeCallback)

    handler.post {
        field.set(callback(this@combine.get(), field2.get(), field3.get(), field4.get()))
    }

    return field
}

/**
 * Like the four-field version, change handling goes to FiveFieldCombineCallback and the initial
 * value is computed here on the main thread.
 */
fun <B, C, D, E, F, T> ObservableField<B>.combine(
    field2: ObservableField<C>,
    field3: ObservableField<D>,
    field4: ObservableField<E>,
    field5: ObservableField<F>,
    callback: (B?, C?, D?, E?, F?) -> T
): ObservableField<T> {
    val field = ObservableField<T>()

    val oneTimeCallback: Observable.OnPropertyChangedCallback =
        FiveFieldCombineCallback(field, callback, this, field2, field3, field4, field5)

    addOnPropertyChangedCallback(oneTimeCallback)
    field2.addOnPropertyChangedCallback(oneTimeCallback)
    field3.addOnPropertyChangedCallback(oneTimeCallback)
    field4.addOnPropertyChangedCallback(oneTimeCallback)
    field5.addOnPropertyChangedCallback(oneTimeCallback)

    handler.post {
        field.set(
            callback(
                this@combine.get(),
                field2.get(),
                field3.get(),
                field4.get(),
                field5.get()
            )
        )
    }

    return field
}

/**
 * A null JSONObject yields null in the mapped field rather than defaultValue, because search is
 * never called in that case.
 */
fun <T> ObservableField<JSONObject>.map(
    path: String,
    defaultValue: T? = null
): ObservableField<T?> {
    val field = ObservableField<T?>()
    observe {
        field.set(it?.search(path, defaultValue))
    }
    return field
}

/**
 * The factory runs again on every emission of a non-null JSONObject, so each search gets a freshly
 * produced default.
 */
fun <T> ObservableField<JSONObject>.map(
    path: String,
    factory: () -> T? = NullFactory
): ObservableField<T?> {
    val field = ObservableField<T?>()
    observe {
        field.set(it?.search(path, factory()))
    }
    return field
}

/**
 * The callback runs on every emission, including a null JSONObject, and then receives null.
 */
fun <T, V> ObservableField<JSONObject>.map(
    path: String,
    defaultValue: T? = null,
    callback: (T?) -> V
): ObservableField<V?> {
    val field = ObservableField<V?>()
    observe {
        field.set(callback(it?.search(path, defaultValue)))
    }
    return field
}

/**
 * The mapped field is set from inside a main-thread observer, so its own observers post once more
 * before they run.
 */
fun <T, V> ObservableField<V>.map(
    callback: (V?) -> T?
): ObservableField<T?> {
    val field = ObservableField<T?>()
    observe {
        field.set(callback(it))
    }
    return field
}

/**
 * Without a body the request defaults to GET; with a body it defaults to POST and sends the
 * JSONObject's bytes as application/json. An explicit method overrides either default. Failures go
 * to onError, which by default is IgnoreResponse.
 */
fun request(
    url: String,
    body: JSONObject? = null,
    method: Int? = null,
    headers: Map<String, String>? = null,
    onError: (CacheResponse) -> Unit = IgnoreResponse,
    onSuccess: (CacheResponse) -> Unit
) {

    val requestAdapter = object : WebCache.AsyncRequestAdapter() {
        override fun requestFinished(response: CacheResponse) {
            onSuccess(response)
        }

        override fun requestFailed(response: CacheResponse) {
            onError(response)
        }
    }

    val request = if (body == null) {
        CacheRequest(
            url,
            requestAdapter,
            method ?: Request.Method.GET
        )
    } else {
        CacheRequest(
            url,
            requestAdapter,
            method ?: Request.Method.POST,
            body.bytes,
            "application/json"
        )
    }

    // Headers are added before execute so they are part of the outgoing request.
    headers?.forEach { (key, value) ->
        request.addRequestHeader(key, value)
    }

    request.execute()
}

/**
 * Success and failure both resume the coroutine with the CacheResponse, so this call returns a
 * response either way and callers must inspect it to detect failure.
 */
suspend fun request(
    url: String,
    body: JSONObject? = null,
    method: Int? = null,
    headers: Map<String, String>? = null
): CacheResponse {
    return suspendCoroutine { continuation ->

        val requestAdapter = object : WebCache.AsyncRequestAdapter() {
            override fun requestFinished(response: CacheResponse) {
                continuation.resume(response)
            }

            override fun requestFailed(response: CacheResponse) {
                continuation.resume(response)
            }
        }

        val request = if (body == null) {
            CacheRequest(
                url,
                requestAdapter,
                method ?: Request.Method.GET
            )
        } else {
            CacheRequest(
                url,
                requestAdapter,
                method ?: Request.Method.POST,
                body.bytes,
                "application/json"
            )
        }

        headers?.forEach { (key, value) ->
            request.addRequestHeader(key, value)
        }

        request.execute()
    }
}

/**
 * The caller supplies contentType, which is used only when a body is present. The method defaults
 * to GET in both branches, and a request without a body ignores contentType.
 */
suspend fun request(
    url: String,
    body: ByteArray? = null,
    method: Int? = null,
    headers: Map<String, String>? = null,
    contentType: String
): CacheResponse {
    return suspendCoroutine { continuation ->

        val requestAdapter = object : WebCache.AsyncRequestAdapter() {
            override fun requestFinished(response: CacheResponse) {
                continuation.resume(response)
            }

            override fun requestFailed(response: CacheResponse) {
                continuation.resume(response)
            }
        }

        val request = if (body == null) {
            CacheRequest(
                url,
                requestAdapter,
                method ?: Request.Method.GET
            )
        } else {
            CacheRequest(
                url,
                requestAdapter,
                method ?: Request.Method.GET,
                body,
                contentType
            )
        }

        headers?.forEach { (key, value) ->
            request.addRequestHeader(key, value)
        }

        request.execute()
    }
}
