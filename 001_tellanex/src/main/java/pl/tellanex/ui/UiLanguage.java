package pl.tellanex.ui;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Tłumaczenie interfejsu (pisanego po polsku) na angielski.
 * Tabela: ui_language_en.properties obok klasy, UTF-8, jedna para na linię: {@code polski=angielski}
 * (dzielone na ostatnim '=', więc angielski tekst nie może zawierać '='; '#' zaczyna komentarz).
 * Klucze są zapisane bez ozdobników: ikony/symbole i spacje na początku oraz na końcu tekstu
 * (np. "✓ ", "▶    ", " →") zostają przy tłumaczeniu na swoim miejscu.
 */
public final class UiLanguage {

    public static final String SKIP = "luma.skip.translate";
    public static final String BASE = "luma.base.text";
    private static final String BASE_PROMPT = "luma.base.prompt";
    private static final Map<String, String> EN = load();

    private UiLanguage() {}

    public static boolean isEnglish(String lang) {
        return "en".equalsIgnoreCase(lang);
    }

    /** Angielski tekst dla "en", w przeciwnym razie (i gdy brak wpisu) polski bez zmian. */
    public static String text(String polish, String lang) {
        if (polish == null || !isEnglish(lang)) return polish;
        int a = 0, b = polish.length();
        while (a < b && decor(polish.codePointAt(a))) a += Character.charCount(polish.codePointAt(a));
        while (b > a && decor(polish.codePointBefore(b))) b -= Character.charCount(polish.codePointBefore(b));
        String core = polish.substring(a, b), en = EN.get(core);
        // Teksty z dynamiczną końcówką ("Błąd: ...", "Pobieranie... 45%"): najdłuższy znany prefiks kończący się na ':' , '.' lub '…'.
        for (int i = core.length() - 1; en == null && i > 0; i--) {
            char c = core.charAt(i - 1);
            if (c == ':' || c == '.' || c == '…') {
                String t = EN.get(core.substring(0, i));
                if (t != null) en = t + core.substring(i);
            }
        }
        return en == null ? polish : polish.substring(0, a) + en + polish.substring(b);
    }

    /**
     * Tłumaczy teksty drzewa węzłów (Labeled, prompt pól, Tooltip), pomijając węzły z {@link #SKIP} wraz z poddrzewem.
     * Odwracalne: polski oryginał jest pamiętany we właściwościach węzła pod {@link #BASE}.
     */
    public static void apply(Node node, String lang) {
        if (node == null || node.getProperties().containsKey(SKIP)) return;
        if (node instanceof Labeled l) {
            if (!l.textProperty().isBound()) l.setText(swap(l.getProperties(), BASE, l.getText(), lang));
            apply(l.getGraphic(), lang);
        }
        if (node instanceof TextInputControl t)
            t.setPromptText(swap(t.getProperties(), BASE_PROMPT, t.getPromptText(), lang));
        if (node instanceof ComboBoxBase<?> c)
            c.setPromptText(swap(c.getProperties(), BASE_PROMPT, c.getPromptText(), lang));
        if (node instanceof Control c) {
            tooltip(c.getTooltip(), lang);
            // Kontrolki: tylko ich treść, bez wnętrza skórki (komórki, LabeledText itp.).
            if (node instanceof ScrollPane s) apply(s.getContent(), lang);
            else if (node instanceof TitledPane t) apply(t.getContent(), lang);
            else if (node instanceof SplitPane s) s.getItems().forEach(n -> apply(n, lang));
            else if (node instanceof TabPane tp) for (Tab t : tp.getTabs()) {
                t.setText(swap(t.getProperties(), BASE, t.getText(), lang));
                tooltip(t.getTooltip(), lang);
                apply(t.getContent(), lang);
            }
            else if (node instanceof MenuButton m) for (MenuItem i : m.getItems())
                i.setText(swap(i.getProperties(), BASE, i.getText(), lang));
        } else if (node instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) apply(child, lang);
        }
    }

    private static void tooltip(Tooltip t, String lang) {
        if (t != null) t.setText(swap(t.getProperties(), BASE, t.getText(), lang));
    }

    /** Bieżący tekst różny od zapamiętanego oryginału i jego tłumaczenia = kod go zmienił: staje się nowym oryginałem. */
    private static String swap(Map<Object, Object> props, String key, String current, String lang) {
        if (current == null || current.isEmpty()) return current;
        String base = props.get(key) instanceof String s && (current.equals(s) || current.equals(text(s, "en"))) ? s : current;
        props.put(key, base);
        return text(base, lang);
    }

    /** Ozdobniki na brzegach tekstu: białe znaki, symbole (✓ ✕ ▶ → 📁 +) i selektory wariantu emoji. */
    private static boolean decor(int cp) {
        int t = Character.getType(cp);
        return Character.isWhitespace(cp) || t == Character.OTHER_SYMBOL || t == Character.MATH_SYMBOL
                || t == Character.NON_SPACING_MARK;
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        try (InputStream in = UiLanguage.class.getResourceAsStream("ui_language_en.properties")) {
            if (in == null) return map;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                int eq = line.lastIndexOf('=');
                if (eq > 0 && !line.startsWith("#")) map.put(line.substring(0, eq), line.substring(eq + 1));
            }
        } catch (Exception ignored) {}
        return map;
    }
}
