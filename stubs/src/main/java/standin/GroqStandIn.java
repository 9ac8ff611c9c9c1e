// Groq stand-in: a loopback server for Groq's OpenAI-style API (chat, speech with espeak-ng, transcription with pocketsphinx).
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Started as {@code java standin.GroqStandIn PORT}; the mod's groqBaseUrl then points at
 * http://127.0.0.1:PORT/openai/v1. No model can be had here, so a chat reply is made from the
 * player's last message, and it names an action only when that message names one of the action
 * words the system message lists.
 */
public class GroqStandIn {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    // The comma-separated words that follow "ACTION:" in the mod's system message.
    private static final Pattern WORD_LIST = Pattern.compile("[A-Z][A-Z_]*(\\s*,\\s*[A-Z][A-Z_]*)+");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?\\bname=\"([^\"]*)\"");
    // What the mod records and what pocketsphinx's en-us model expects: 16 kHz mono 16-bit.
    private static final AudioFormat SPEECH_FORMAT = new AudioFormat(16000f, 16, 1, true, false);
    // Groq's voice names mean nothing to espeak-ng; of its voices pocketsphinx understands this one best.
    private static final String ESPEAK_VOICE = "en-us+klatt";

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java standin.GroqStandIn PORT");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GroqStandIn::handle);
        server.start();
        System.out.println("Groq stand-in at http://127.0.0.1:" + port + "/openai/v1");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (!route.equals("POST /openai/v1/chat/completions") && !route.equals("POST /openai/v1/audio/speech")
                    && !route.equals("POST /openai/v1/audio/transcriptions")) {
                sendError(exchange, 404, "Unknown request URL: " + route, "invalid_request_error");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Groq checks that the key is valid; here any non-blank bearer token is accepted.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                sendError(exchange, 401, "Invalid API Key", "invalid_request_error");
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            try {
                if (route.endsWith("/chat/completions")) {
                    send(exchange, 200, "application/json", GSON.toJson(chat(body)).getBytes(StandardCharsets.UTF_8));
                } else if (route.endsWith("/audio/speech")) {
                    send(exchange, 200, "audio/wav", speech(body));
                } else {
                    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                    // Groq also reads optional fields such as language, prompt and response_format
                    // (which can ask for plain text); here they are ignored and the reply is
                    // always JSON with one text field.
                    JsonObject reply = new JsonObject();
                    reply.addProperty("text", transcribe(contentType, body));
                    send(exchange, 200, "application/json", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
                }
            } catch (IllegalArgumentException e) {
                sendError(exchange, 400, e.getMessage(), "invalid_request_error");
            } catch (IOException | InterruptedException | RuntimeException e) {
                sendError(exchange, 500, "stand-in failed: " + e, "server_error");
            }
        }
    }

    private static JsonObject chat(byte[] body) {
        JsonObject request = parseObject(body);
        // Groq rejects a model it does not serve; here any model string is accepted and echoed
        // back in the reply.
        String model = string(request, "model");
        if (!request.has("messages") || !request.get("messages").isJsonArray()) {
            throw new IllegalArgumentException("'messages' must be an array");
        }
        // Read as Groq reads them; with no model behind it, nothing here samples or counts tokens.
        number(request, "max_tokens");
        number(request, "temperature");
        String system = "";
        String said = null;
        for (JsonElement element : request.getAsJsonArray("messages")) {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("each message must be an object");
            }
            String role = string(element.getAsJsonObject(), "role");
            // Content must be a plain string here, while Groq's API also accepts content given as
            // an array of parts.
            String content = string(element.getAsJsonObject(), "content");
            if (role.equals("system")) {
                system += content + "\n";
            } else if (role.equals("user")) {
                said = content;
            }
        }
        if (said == null) {
            throw new IllegalArgumentException("'messages' holds no user message");
        }
        String action = actionNamed(said, system);
        String quoted = said.trim().replaceAll("[.!?\\s]+$", "");
        String content;
        if (action != null) {
            content = "Okay, " + action.toLowerCase(Locale.ROOT).replace('_', ' ') + " it is!\nACTION: " + action;
        } else if (said.trim().endsWith("?")) {
            content = "\"" + quoted + "?\" Hmm, good question! Let me sniff around and think about it.";
        } else {
            content = "Woof! \"" + quoted + "\" - I hear you, and I'm right here with you.";
        }

        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", "chatcmpl-" + UUID.randomUUID());
        reply.addProperty("object", "chat.completion");
        reply.addProperty("created", System.currentTimeMillis() / 1000);
        reply.addProperty("model", model);
        // Groq's reply also carries a usage object with token counts; this reply has none.
        reply.add("choices", choices);
        return reply;
    }

    /**
     * The longest of the system message's action words that the player's message names, read
     * case-insensitively with underscores as spaces ("roll over" names ROLL_OVER); null if none.
     */
    private static String actionNamed(String said, String system) {
        int at = system.indexOf("ACTION:");
        if (at < 0) {
            return null;
        }
        Matcher list = WORD_LIST.matcher(system);
        if (!list.find(at)) {
            return null;
        }
        String words = " " + said.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ") + " ";
        String best = null;
        for (String word : list.group().split("\\s*,\\s*")) {
            if (words.contains(" " + word.toLowerCase(Locale.ROOT).replace('_', ' ') + " ")
                    && (best == null || word.length() > best.length())) {
                best = word;
            }
        }
        return best;
    }

    private static byte[] speech(byte[] body) throws IOException, InterruptedException {
        JsonObject request = parseObject(body);
        string(request, "model");
        string(request, "voice");
        // Bracketed directions such as "[excited]" set the tone and are not read out.
        String input = string(request, "input").replaceAll("\\[[^\\]]*\\]", " ");
        if (input.isBlank()) {
            throw new IllegalArgumentException("'input' is empty");
        }
        if (request.has("response_format") && !"wav".equals(string(request, "response_format"))) {
            throw new IllegalArgumentException("only response_format \"wav\" is served here");
        }
        number(request, "speed");
        // espeak-ng speaks 175 words a minute at speed 1.
        long wordsPerMinute = request.has("speed") ? Math.round(175 * request.get("speed").getAsDouble()) : 175;
        Path wav = Files.createTempFile("groq-speech", ".wav");
        try {
            run(input.getBytes(StandardCharsets.UTF_8), "espeak-ng", "-v", ESPEAK_VOICE, "-s", Long.toString(wordsPerMinute),
                    "-w", wav.toString());
            return Files.readAllBytes(wav);
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    private static String transcribe(String contentType, byte[] body) throws IOException, InterruptedException {
        Map<String, byte[]> parts = multipart(contentType, body);
        if (!parts.containsKey("model")) {
            throw new IllegalArgumentException("'model' is required");
        }
        if (!parts.containsKey("file")) {
            throw new IllegalArgumentException("'file' is required");
        }
        Path wav = Files.createTempFile("groq-heard", ".wav");
        try {
            // Only formats that Java Sound can read, such as WAV, are accepted here; Groq also
            // takes compressed formats like MP3 and FLAC.
            try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(parts.get("file")))) {
                AudioInputStream speech = in.getFormat().matches(SPEECH_FORMAT) ? in : AudioSystem.getAudioInputStream(SPEECH_FORMAT, in);
                AudioSystem.write(speech, AudioFileFormat.Type.WAVE, wav.toFile());
            } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
                throw new IllegalArgumentException("'file' is not audio that can be read: " + e.getMessage());
            }
            // One line per utterance that pocketsphinx hears between pauses.
            String heard = run(null, "pocketsphinx_continuous", "-infile", wav.toString(), "-logfn", "/dev/null");
            return heard.trim().replaceAll("\\s+", " ");
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !boundary.find()) {
            throw new IllegalArgumentException("expected multipart/form-data with a boundary");
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) {
                throw new IllegalArgumentException("a multipart part has no headers");
            }
            Matcher name = PART_NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            if (name.find()) {
                // The part's content ends with the CRLF before the next delimiter.
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2)));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] wanted, int from) {
        outer:
        for (int i = from; i <= data.length - wanted.length; i++) {
            for (int j = 0; j < wanted.length; j++) {
                if (data[i + j] != wanted[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Runs a program with the given standard input (none if null) and returns what it printed.
     */
    private static String run(byte[] input, String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream stdin = process.getOutputStream()) {
            if (input != null) {
                stdin.write(input);
            }
        }
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exit = process.waitFor();
        if (exit != 0) {
            throw new IOException(command[0] + " exited with " + exit);
        }
        return printed;
    }

    private static JsonObject parseObject(byte[] body) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("the body is not valid JSON");
        }
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("the body must be a JSON object");
        }
        return parsed.getAsJsonObject();
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("'" + field + "' must be a string");
        }
        return value.getAsString();
    }

    // An optional field that, when present, must be a number.
    private static void number(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value != null && !(value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())) {
            throw new IllegalArgumentException("'" + field + "' must be a number");
        }
    }

    private static void sendError(HttpExchange exchange, int status, String message, String type) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        send(exchange, status, "application/json", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
