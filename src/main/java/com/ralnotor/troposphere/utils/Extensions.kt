/*
 * Adds view helpers for the keyboard, margins and padding, and null-safe ways to pass a
 * CacheResponse or a JSON error to a WebCache listener through Utils.notifyAsyncListener. JSON
 * helpers build objects from pairs, walk or create dotted paths, and read stored JSON strings from
 * SharedPreferences.
 */
package com.ralnotor.troposphere.utils

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import org.jsonmap.JSONObject

fun View.hideKeyboard() {
  (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
  if (isFocusable) {
    clearFocus()
  }
}

fun WebCache.AsyncRequestListener?.setResponse(response: CacheResponse) {
  this?.let {
    Utils.notifyAsyncListener(it, response)
  }
}

/**
 * Sends the text as the response body with an empty first field; on a null listener it sends
 * nothing and returns null.
 */
fun WebCache.AsyncRequestListener?.setResponse(message: String, status: Int = 200) =
  this?.let {
    Utils.notifyAsyncListener(this, CacheResponse("", message.toByteArray(), status))
  }

fun WebCache.AsyncRequestListener?.setResponse(json: JSONObject) = this?.let {
  Utils.notifyAsyncListener(it, CacheResponse.jsonResponse(json))
}

/**
 * Sends a JSON body holding the code and the error text, and uses that same code as the status.
 */
fun WebCache.AsyncRequestListener?.setError(error: String, code: Int = 400) = this?.let {
  Utils.notifyAsyncListener(this, CacheResponse(
    "",
    Utils.json("code", code, "error", error).bytes,
    code)
  )
}

/**
 * Repackages another response as an error: its text becomes the error field and its status code is
 * kept.
 */
fun WebCache.AsyncRequestListener?.setError(error: CacheResponse) = this?.let {
  Utils.notifyAsyncListener(this, CacheResponse(
    "",
    Utils.json("code", error.statusCode, "error", error.stringValue).bytes,
    error.statusCode
  ))
}

/**
 * Walks each dot-separated key and attaches an empty object wherever searchJSONObject finds none;
 * for "a.b" on an empty object it returns the new inner object and leaves this as {"a":{"b":{}}}.
 */
fun JSONObject.getOrCreate(path: String): JSONObject {
  var component = this
  path.split('.').forEach {
    val obj = component.searchJSONObject(it) ?: JSONObject().also { obj ->
      component[it] = obj
    }
    component = obj
  }
  return component
}

fun SharedPreferences.getJSONObject(path: String): JSONObject? {
  // Returns null when no string is stored under the key.
  return getString(path, null)?.let { JSONObject(it) }
}

/**
 * Each omitted side keeps its current margin, or 0 when the params carry no margins.
 */
fun View.setMargin(left: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin?:0,
                   top: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin?:0,
                   right: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin?:0,
                   bottom: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin?:0) {
  (layoutParams as ViewGroup.MarginLayoutParams).apply {
    leftMargin = left
    topMargin = top
    rightMargin = right
    bottomMargin = bottom
    // Reassigning layoutParams makes the view apply the changed margins and lay itself out again.
    layoutParams = this
  }
}

/**
 * Omitted sides keep the view's current padding, so a single side can be changed by name.
 */
fun View.setPadding(left: Int = paddingLeft, top: Int = paddingTop, right: Int = paddingRight, bottom: Int = paddingBottom) {
  setPadding(left, top, right, bottom)
}

fun json(vararg args: Pair<String, Any?>) : JSONObject {
  return JSONObject().also {
    args.forEach { pair ->
      it[pair.first] = pair.second
    }
  }
}
