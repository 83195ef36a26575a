// Stand-in for the small eu.amirs JSON reader, which no registry here serves. It parses for real
// with org.json: an array or object, read by index and key; a plain value reads as its text.
package eu.amirs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSON {

    private final Object value;

    public JSON(String json) {
        this(parse(json));
    }

    private JSON(Object value) {
        this.value = value;
    }

    private static Object parse(String json) {
        try {
            return new JSONTokener(json).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    public int count() {
        if (value instanceof JSONArray) return ((JSONArray) value).length();
        if (value instanceof JSONObject) return ((JSONObject) value).length();
        return 0;
    }

    public JSON index(int index) {
        return new JSON(value instanceof JSONArray ? ((JSONArray) value).opt(index) : null);
    }

    public JSON key(String key) {
        return new JSON(value instanceof JSONObject ? ((JSONObject) value).opt(key) : null);
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
