package com.valbetor.aibuddy;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Groq's OpenAI-style chat endpoint at {groqBaseUrl}/chat/completions. Requests run on the HTTP
 * client's own threads, never on the server thread.
 */
public final class GroqClient {
	private static final Gson GSON = new Gson();
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	private GroqClient() {
	}

	/** One chat turn; role is system, user or assistant. */
	public record ChatMessage(String role, String content) {
	}

	/**
	 * Completes with choices[0].message.content, or exceptionally on any failure (no connection, a
	 * non-2xx status, a reply without content), the cause's message saying what went wrong.
	 */
	public static CompletableFuture<String> sendChat(String apiKey, String model, List<ChatMessage> messages, int maxTokens, double temperature) {
		JsonObject body = new JsonObject();
		body.addProperty("model", model);
		body.add("messages", GSON.toJsonTree(messages));
		body.addProperty("max_tokens", maxTokens);
		body.addProperty("temperature", temperature);
		String url = AIBuddyMod.CONFIG.groqBaseUrl + "/chat/completions";
		HttpRequest request;
		try {
			request = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(30))
				.header("Authorization", "Bearer " + apiKey)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
				.build();
		} catch (RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
		return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).handle((response, error) -> {
			if (error != null) {
				// A refused connection often carries no message of its own.
				Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
				throw new CompletionException(new IOException("cannot reach " + url
					+ (cause.getMessage() != null ? ": " + cause.getMessage() : " (" + cause.getClass().getSimpleName() + ")")));
			}
			return contentOf(response);
		});
	}

	private static String contentOf(HttpResponse<String> response) {
		if (response.statusCode() / 100 != 2) {
			throw new IllegalStateException("HTTP " + response.statusCode() + ": " + errorMessage(response.body()));
		}
		JsonArray choices = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("choices");
		if (choices == null || choices.isEmpty()) {
			throw new IllegalStateException("no reply in the response");
		}
		JsonElement content = choices.get(0).getAsJsonObject().getAsJsonObject("message").get("content");
		if (content == null || content.isJsonNull()) {
			throw new IllegalStateException("empty reply in the response");
		}
		return content.getAsString();
	}

	static String errorMessage(String body) {
		try {
			JsonObject error = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("error");
			if (error != null && error.has("message")) {
				return error.get("message").getAsString();
			}
		} catch (RuntimeException ignored) {
			// Not JSON: the raw body says it best.
		}
		return body;
	}
}
