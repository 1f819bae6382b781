/*
 * Stands in for org.jsonmap.JSONException (org.jsonmap has no published artifact): the unchecked error of a bad
 * JSON text or value.
 */
package org.jsonmap;

public class JSONException extends RuntimeException {
    public JSONException(String message) { super(message); }
    public JSONException(Throwable cause) { super(cause); }
}
