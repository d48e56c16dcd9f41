// Stand-in for OpenAI's chat completions (api.openai.com /v1/chat/completions): 401 without a Bearer key; the reply
// is computed from the messages sent: the error and exception lines found in the user's log, the exception types
// counted, in the language the system message asks for ("Answer in Polish." / English).
package standin.services;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers chat completions with a reply computed from the sent messages instead of a model: user
 * contents are scanned for error lines and exception types, and a system line "Answer in X" picks
 * Polish or English wording. Unlike the real service, it accepts any Bearer value, ignores every
 * request field but model and messages, and returns no usage counts.
 */
final class OpenAi extends Service {

    private static final Pattern ERROR = Pattern.compile("(?i)\\b(exception|error|caused by|fatal|crash(ed)?|failed)\\b");
    private static final Pattern TYPE = Pattern.compile("\\b[\\w$.]+(?:Exception|Error)\\b");
    private static final Pattern LANG = Pattern.compile("Answer in (\\w+)");

    @Override
    Object serve(Req r) throws Exception {
        if (!r.path().equals("/v1/chat/completions")) return null;
        if (!r.method().equals("POST")) throw new Fail(405, "POST expected");
        String auth = r.ex().getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.matches("Bearer \\S+")) throw new Fail(401, "You didn't provide an API key.");
        Object b = Json.parse(new String(r.body(), StandardCharsets.UTF_8));
        String model = Json.str(b, "model"), system = "", log = "";
        if (model == null || !(Json.at(b, "messages") instanceof List<?> msgs) || msgs.isEmpty())
            throw new Fail(400, "model and messages are required");
        for (Object m : msgs) {
            String c = Json.str(m, "content");
            if ("system".equals(Json.str(m, "role"))) system += c;
            else if ("user".equals(Json.str(m, "role"))) log += c + "\n";
        }
        Matcher lm = LANG.matcher(system);
        String lang = lm.find() ? lm.group(1) : "English";
        boolean pl = lang.equalsIgnoreCase("Polish");
        List<String> found = new ArrayList<>();
        Map<String, Integer> types = new TreeMap<>();
        String[] lines = log.split("\\R");
        for (String l : lines) {
            if (!ERROR.matcher(l).find() || l.strip().startsWith("at ")) continue;
            found.add(l.strip());
            for (Matcher t = TYPE.matcher(l); t.find(); ) types.merge(t.group(), 1, Integer::sum);
        }
        StringBuilder a = new StringBuilder(pl ? "Analiza logu (" + lines.length + " linii, język: " + lang + ", model " + model + "):\n"
                : "Log analysis (" + lines.length + " lines, language: " + lang + ", model " + model + "):\n");
        if (found.isEmpty()) a.append(pl ? "Nie znaleziono błędów ani wyjątków." : "No errors or exceptions found.");
        else {
            a.append(pl ? "Linie z błędami: " : "Error lines: ").append(found.size()).append('\n');
            for (String f : found.subList(0, Math.min(10, found.size()))) a.append("- ").append(f).append('\n');
            if (!types.isEmpty()) a.append(pl ? "Wyjątki: " : "Exceptions: ").append(String.join(", ", types.entrySet().stream().map(e -> e.getKey() + " ×" + e.getValue()).toList()));
        }
        return obj("id", "chatcmpl-" + sha1(log.getBytes(StandardCharsets.UTF_8)).substring(0, 12), "object", "chat.completion",
                "created", System.currentTimeMillis() / 1000, "model", model, "choices", List.of(obj("index", 0,
                        "message", obj("role", "assistant", "content", a.toString().strip()), "finish_reason", "stop")));
    }
}
