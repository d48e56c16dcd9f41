/*
 * Tests AiLogAnalyzer.analyze in two ways. One call checks that the reply reflects the English UI
 * language and only the tail of a long log. The other runs a child JVM without OPENAI_API_KEY and
 * compares its printed output with the missing-key message.
 */
package pl.tellanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import standin.services.StandIns;

/** AiLogAnalyzer na stand-inie api.openai.com; klucz OPENAI_API_KEY daje JVM testów Surefire (pom.xml). */
class AiLogAnalyzerTest {

    @Test
    void sendsLogTailInUiLanguageAndReturnsAnswer() throws Exception {
        StandIns.start();
        // The first exception sits before 12,000 filler characters, so the absence of IllegalState
        // shows the start of the log was dropped while the later Caused by line was kept.
        String log = "java.lang.IllegalStateException: poza ogonem\n" + "x".repeat(12_000) + "\nCaused by: java.lang.NullPointerException\n";
        String a = AiLogAnalyzer.analyze(log, "en");
        assertTrue(a.contains("language: English") && a.contains("java.lang.NullPointerException ×1") && !a.contains("IllegalState"), a);
    }

    @Test
    void withoutKeyThrowsKeyError() throws Exception {
        // środowiska JVM nie da się zmienić: przypadek bez klucza w osobnej JVM
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), NoKey.class.getName()).redirectErrorStream(true);
        // The key is removed only from the child's environment. The child prints the exception
        // message rather than a stack trace, so its trimmed stdout must equal the message exactly.
        pb.environment().remove("OPENAI_API_KEY");
        assertEquals("Brak klucza API (zmienna środowiskowa OPENAI_API_KEY)", new String(pb.start().getInputStream().readAllBytes()).trim());
    }

    public static class NoKey {
        public static void main(String[] a) {
            try { System.out.print(AiLogAnalyzer.analyze("log", "pl")); } catch (Exception e) { System.out.print(e.getMessage()); }
        }
    }
}
