/*
 * Checks UiLanguage. text() translates a Polish phrase only when the language code is en, in
 * either case. apply() walks a node tree, rewriting labels, prompt texts, button graphics and
 * tooltips, and then restores the Polish texts.
 */
package pl.tellanex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import pl.tellanex.FxTestSupport;

class UiLanguageTest {

    @BeforeAll
    static void fx() {
        FxTestSupport.startFx();
    }

    @Test
    void textIsEnglishOnlyForEn() {
        // Both EN and en translate; pl, de and unknown phrases come back unchanged.
        assertEquals("Settings", UiLanguage.text("Ustawienia", "EN"));
        assertEquals("Ustawienia", UiLanguage.text("Ustawienia", "pl"));
        assertEquals("Ustawienia", UiLanguage.text("Ustawienia", "de"));
        assertEquals("Brak takiego wpisu", UiLanguage.text("Brak takiego wpisu", "en"));
        // ikona na początku i dynamiczna końcówka po ':' zostają
        assertEquals("✕ Error: timeout", UiLanguage.text("✕ Błąd: timeout", "en"));
    }

    @Test
    void applyTranslatesTreeBothWays() throws Exception {
        FxTestSupport.onFx(() -> {
            Label label = new Label("Ustawienia");
            TextField field = new TextField();
            field.setPromptText("Szukaj wersji…");
            Button skipped = new Button("Anuluj");
            // This property keeps apply() from changing the button's text.
            skipped.getProperties().put("luma.skip.translate", Boolean.TRUE);
            // A button whose graphic is itself a Label, to show that apply() reaches graphics.
            Button play = new Button("▶  Graj", new Label("Zamknij"));
            play.setTooltip(new Tooltip("Wyczyść pamięć podręczną"));
            VBox root = new VBox(label, field, skipped, play);

            UiLanguage.apply(root, "en");
            assertEquals("Settings", label.getText());
            assertEquals("Search versions…", field.getPromptText());
            assertEquals("Anuluj", skipped.getText());
            // The leading icon and spacing stay; only the word after them changes.
            assertEquals("▶  Play", play.getText());
            assertEquals("Close", ((Label) play.getGraphic()).getText());
            assertEquals("Clear cache", play.getTooltip().getText());

            UiLanguage.apply(root, "pl");
            assertEquals("Ustawienia", label.getText());
            assertEquals("Szukaj wersji…", field.getPromptText());
            assertEquals("▶  Graj", play.getText());
            assertEquals("Wyczyść pamięć podręczną", play.getTooltip().getText());

            // tekst zmieniony przez kod po tłumaczeniu staje się nowym oryginałem
            UiLanguage.apply(root, "en");
            // Set while English is shown. The next apply treats Anuluj as the new Polish original,
            // so switching to pl gives back Anuluj rather than Ustawienia.
            label.setText("Anuluj");
            UiLanguage.apply(root, "en");
            assertEquals("Cancel", label.getText());
            UiLanguage.apply(root, "pl");
            assertEquals("Anuluj", label.getText());
            return null;
        });
    }
}
