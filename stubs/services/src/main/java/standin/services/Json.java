// Stand-in services: a small JSON reader for request bodies (objects → Map, arrays → List, integers → Long, other numbers → Double).
package standin.services;

import java.util.*;

final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    /** The parsed value; a malformed body is a 400. */
    static Object parse(String text) {
        Json j = new Json(text);
        try {
            Object v = j.value();
            if (j.ws() < text.length()) throw new IllegalArgumentException("trailing text");
            return v;
        } catch (RuntimeException e) { throw new Service.Fail(400, "malformed JSON at " + j.i + ": " + e.getMessage()); }
    }

    /** The value at a path of object keys and list indexes, or null. */
    static Object at(Object v, Object... path) {
        for (Object k : path)
            v = v instanceof Map<?, ?> m ? m.get(k) : v instanceof List<?> l && k instanceof Integer n && n < l.size() ? l.get(n) : null;
        return v;
    }

    static String str(Object v, Object... path) { return at(v, path) instanceof String t ? t : null; }

    private int ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i; }

    private Object value() {
        char c = s.charAt(ws());
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            if (s.charAt(ws()) == '}') { i++; return m; }
            do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (next(','));
            expect('}');
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            if (s.charAt(ws()) == ']') { i++; return l; }
            do l.add(value()); while (next(','));
            expect(']');
            return l;
        }
        if (c == '"') return string();
        for (String w : new String[]{"true", "false", "null"})
            if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
        int st = i;
        while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(st, i);
        return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
    }

    private String string() {
        if (s.charAt(i++) != '"') throw new IllegalArgumentException("string expected");
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(i++);
            switch (c) {
                case 'n' -> b.append('\n');
                case 't' -> b.append('\t');
                case 'r' -> b.append('\r');
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    private boolean next(char c) { if (s.charAt(ws()) != c) return false; i++; return true; }

    private void expect(char c) { if (!next(c)) throw new IllegalArgumentException("'" + c + "' expected"); }
}
