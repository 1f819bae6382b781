/*
 * Stands in for org.jsonmap.JSONObject, which has no published artifact: a JSON object that is a
 * HashMap<String, Object>, with org.json-style getters that throw no checked exceptions (null for a missing key)
 * and path queries ("a.b[0].c"). Parsing (lenient, as org.json's JSONTokener) and printing are handed to the
 * org.json that Android ships; parsed numbers are Integer where they fit, else Long or Double.
 */
package org.jsonmap;

import com.ralnotor.troposphere.utils.Utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSONObject extends HashMap<String, Object> {
    private static final Pattern PATH = Pattern.compile("([^.\\[\\]]+)|\\[(\\d+)\\]");

    public JSONObject() {}
    public JSONObject(String json) { putAll((JSONObject) parse(json, org.json.JSONObject.class)); }
    public JSONObject(byte[] utf8) { this(new String(utf8, StandardCharsets.UTF_8)); }
    public JSONObject(Map<?, ?> map) { for (Map.Entry<?, ?> e : map.entrySet()) put(String.valueOf(e.getKey()), e.getValue()); }
    /** Keys and values alternating: ("a", 1, "b", "x"). */
    public JSONObject(Object... keyValue) { for (int i = 0; i + 1 < keyValue.length; i += 2) put(String.valueOf(keyValue[i]), keyValue[i + 1]); }

    public Object opt(String key) { return get(key); }
    public boolean has(String key) { return containsKey(key); }
    public String optString(String key) { return optString(key, ""); }
    public String optString(String key, String def) { Object v = get(key); return v == null ? def : v.toString(); }
    public String getString(String key) { return optString(key, null); }
    public int optInt(String key) { return optInt(key, 0); }
    public int optInt(String key, int def) { Number n = num(get(key)); return n == null ? def : n.intValue(); }
    public Integer getInt(String key) { Number n = num(get(key)); return n == null ? null : n.intValue(); }
    public long optLong(String key, long def) { Number n = num(get(key)); return n == null ? def : n.longValue(); }
    public Long getLong(String key) { Number n = num(get(key)); return n == null ? null : n.longValue(); }
    public boolean optBoolean(String key) { return optBoolean(key, false); }
    public boolean optBoolean(String key, boolean def) { Boolean b = bool(get(key)); return b == null ? def : b; }
    public Boolean getBoolean(String key) { return bool(get(key)); }
    public JSONObject optJSONObject(String key) { Object v = get(key); return v instanceof JSONObject ? (JSONObject) v : null; }
    public JSONObject getJSONObject(String key) { return optJSONObject(key); }
    public JSONArray optJSONArray(String key) { Object v = get(key); return v instanceof JSONArray ? (JSONArray) v : null; }
    public JSONArray getJSONArray(String key) { return optJSONArray(key); }

    /** Puts the value, or adds it to the values already under key (making an array of them). */
    public JSONObject accumulate(String key, Object value) {
        Object old = get(key);
        if (old == null) put(key, value);
        else if (old instanceof JSONArray) ((JSONArray) old).add(value);
        else put(key, new JSONArray().put(old).put(value));
        return this;
    }

    /** The value at a path of keys and indexes, "a.b[0].c"; def if there is none. */
    @SuppressWarnings("unchecked")
    public <T> T search(String path, T def) {
        Object cur = this;
        Matcher m = PATH.matcher(path);
        while (cur != null && m.find()) {
            if (m.group(1) != null) {
                cur = cur instanceof Map ? ((Map<?, ?>) cur).get(m.group(1)) : null;
            } else {
                int i = Integer.parseInt(m.group(2));
                cur = cur instanceof List && i < ((List<?>) cur).size() ? ((List<?>) cur).get(i) : null;
            }
        }
        return cur == null ? def : (T) cur;
    }
    public <T> T search(String path) { return search(path, null); }
    public String searchString(String path) { return searchString(path, null); }
    public String searchString(String path, String def) { Object v = search(path); return v == null ? def : v.toString(); }
    public Integer searchInt(String path) { return searchInt(path, null); }
    public Integer searchInt(String path, Integer def) { Number n = num(search(path)); return n == null ? def : Integer.valueOf(n.intValue()); }
    public Boolean searchBoolean(String path) { return searchBoolean(path, null); }
    public Boolean searchBoolean(String path, Boolean def) { Boolean b = bool(search(path)); return b == null ? def : b; }
    public JSONObject searchJSONObject(String path) { Object v = search(path); return v instanceof JSONObject ? (JSONObject) v : null; }
    public JSONArray searchJSONArray(String path) { Object v = search(path); return v instanceof JSONArray ? (JSONArray) v : null; }

    /** A size in px from the dp number or the dp/px string at path (def is in dp). */
    public int searchDpx(String path, int def) {
        Object v = search(path);
        return v instanceof String ? Utils.dpxString2px((String) v) : Utils.dp2px(v instanceof Number ? ((Number) v).intValue() : def);
    }

    /** The URL at path resolved against base, null if there is none. */
    public String getUrl(String path, String base) {
        String url = searchString(path);
        return url == null ? null : Utils.realUrl(url, base);
    }

    /** The text escaped for use inside a JSON string (without the quotes). */
    public static String escape(String text) {
        String quoted = org.json.JSONObject.quote(text);
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override public String toString() { return print(this, 0); }
    public byte[] getBytes() { return toString().getBytes(StandardCharsets.UTF_8); }

    static Number num(Object v) {
        if (v instanceof Number) return (Number) v;
        try {
            return v instanceof String ? new BigDecimal(((String) v).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Boolean bool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (!(v instanceof String)) return null;
        return "true".equalsIgnoreCase((String) v) ? Boolean.TRUE : "false".equalsIgnoreCase((String) v) ? Boolean.FALSE : null;
    }

    static Object parse(String json, Class<?> type) {
        try {
            Object v = new org.json.JSONTokener(json).nextValue();
            if (!type.isInstance(v)) throw new JSONException("Not a JSON " + (type == org.json.JSONArray.class ? "array" : "object") + ": " + json);
            return fromOrg(v);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    private static Object fromOrg(Object v) {
        if (v instanceof org.json.JSONObject) {
            org.json.JSONObject o = (org.json.JSONObject) v;
            JSONObject r = new JSONObject();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); r.put(k, fromOrg(o.opt(k))); }
            return r;
        }
        if (v instanceof org.json.JSONArray) {
            org.json.JSONArray a = (org.json.JSONArray) v;
            JSONArray r = new JSONArray();
            for (int i = 0; i < a.length(); i++) r.add(fromOrg(a.opt(i)));
            return r;
        }
        return v == org.json.JSONObject.NULL ? null : v;
    }

    private static Object toOrg(Object v) throws org.json.JSONException {
        if (v == null) return org.json.JSONObject.NULL;
        if (v instanceof Map) {
            org.json.JSONObject o = new org.json.JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(e.getKey()), toOrg(e.getValue()));
            return o;
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            org.json.JSONArray a = new org.json.JSONArray();
            if (v instanceof Collection) for (Object i : (Collection<?>) v) a.put(toOrg(i));
            else for (int i = 0; i < Array.getLength(v); i++) a.put(toOrg(Array.get(v, i)));
            return a;
        }
        return v instanceof Number || v instanceof Boolean || v instanceof String ? v : v.toString();
    }

    static String print(Object v, int indent) {
        try {
            Object o = toOrg(v);
            if (indent <= 0) return o.toString();
            return o instanceof org.json.JSONObject ? ((org.json.JSONObject) o).toString(indent) : ((org.json.JSONArray) o).toString(indent);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
