// Stand-in services: request bodies read with Gson into plain values (objects → Map, arrays → List, whole numbers → Long, others → Double).
package standin.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import java.util.List;
import java.util.Map;

final class Json {
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private Json() {}

    /** The parsed value; a malformed body is a 400. */
    static Object parse(String text) {
        try { return GSON.fromJson(text, Object.class); }
        catch (JsonParseException e) { throw new Service.Fail(400, "malformed JSON: " + e.getMessage()); }
    }

    /** The value at a path of object keys and list indexes, or null. */
    static Object at(Object v, Object... path) {
        for (Object k : path)
            v = v instanceof Map<?, ?> m ? m.get(k) : v instanceof List<?> l && k instanceof Integer n && n < l.size() ? l.get(n) : null;
        return v;
    }

    static String str(Object v, Object... path) { return at(v, path) instanceof String t ? t : null; }
}
