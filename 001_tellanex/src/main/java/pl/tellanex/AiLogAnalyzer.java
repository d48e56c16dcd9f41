/*
 * Sends the tail of a Minecraft launcher or game log to the OpenAI chat completions endpoint and
 * returns the model's reply as text. The API key comes from the OPENAI_API_KEY environment
 * variable, and the reply language follows the UI language. The call blocks the calling thread for
 * up to 60 seconds of request time.
 */
package pl.tellanex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import pl.tellanex.ui.UiLanguage;

/** Analiza logu gry przez model AI (endpoint chat completions w stylu OpenAI). */
public class AiLogAnalyzer {

    private static final String API_URL = "https://api.openai.com/v1/chat/completions";
    private static final String MODEL = "gpt-4o-mini";
    private static final int MAX_LOG_CHARS = 12_000;

    public static String analyze(String log, String lang) throws Exception {
        String key = System.getenv("OPENAI_API_KEY");
        if (key == null || key.isBlank())
            throw new IllegalStateException("Brak klucza API (zmienna środowiskowa OPENAI_API_KEY)");
        // Only the last 12,000 characters are sent, on the basis that the cause usually sits near
        // the end; a 30,000-character log sends characters 18,000 to 29,999. A null log throws a
        // NullPointerException here.
        String tail = log.length() > MAX_LOG_CHARS ? log.substring(log.length() - MAX_LOG_CHARS) : log;
        // UiLanguage.isEnglish compares with "en" ignoring case, so any other value, including
        // null, asks for a Polish answer.
        String system = "You analyze Minecraft launcher and game logs. Find the cause of errors or crashes and "
                + "give short, concrete fixes. Answer in " + (UiLanguage.isEnglish(lang) ? "English." : "Polish.");

        JsonArray messages = new JsonArray();
        messages.add(message("system", system));
        messages.add(message("user", tail));
        JsonObject body = new JsonObject();
        body.addProperty("model", MODEL);
        body.add("messages", messages);

        HttpRequest req = HttpRequest.newBuilder(URI.create(API_URL))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + key)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpResponse<String> res = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
        // Any status other than exactly 200 throws, carrying only the code and not the response
        // body.
        if (res.statusCode() != 200) throw new IllegalStateException("HTTP " + res.statusCode());
        // Reads the first choice's message content. A response without these fields fails with a
        // runtime exception rather than returning null.
        return JsonParser.parseString(res.body()).getAsJsonObject()
                .getAsJsonArray("choices").get(0).getAsJsonObject()
                .getAsJsonObject("message").get("content").getAsString().trim();
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }
}
