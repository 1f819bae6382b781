/*
 * Stands in for org.jsonmap.JSONArray (org.jsonmap has no published artifact): a JSON array that is an
 * ArrayList. Parsing and printing go through the org.json that Android ships (see JSONObject).
 */
package org.jsonmap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSONArray extends ArrayList<Object> {
    public JSONArray() {}
    public JSONArray(Collection<?> items) { super(items); }
    public JSONArray(String json) { super((JSONArray) JSONObject.parse(json, org.json.JSONArray.class)); }

    public int length() { return size(); }
    public JSONObject getJSONObject(int i) { Object v = get(i); return v instanceof JSONObject ? (JSONObject) v : null; }
    public JSONObject optJSONObject(int i) { return i >= 0 && i < size() ? getJSONObject(i) : null; }
    public String getString(int i) { Object v = get(i); return v == null ? null : v.toString(); }
    public int getInt(int i) { return JSONObject.num(get(i)).intValue(); }
    public JSONArray put(Object value) { add(value); return this; }

    /** The items that are JSON objects, null in place of any other item. */
    public List<JSONObject> toJSONList() {
        List<JSONObject> list = new ArrayList<>(size());
        for (Object v : this) list.add(v instanceof JSONObject ? (JSONObject) v : null);
        return list;
    }

    @Override public String toString() { return JSONObject.print(this, 0); }
    public String toString(int indent) { return JSONObject.print(this, indent); }
    public byte[] getBytes() { return toString().getBytes(StandardCharsets.UTF_8); }
}
