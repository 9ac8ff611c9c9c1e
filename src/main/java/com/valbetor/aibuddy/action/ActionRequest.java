/*
 * Pairs an action with string parameters; the factories build it with no parameters or with one,
 * and param returns null when the map is null or lacks the key.
 */
package com.valbetor.aibuddy.action;

import java.util.Map;

public record ActionRequest(BuddyAction action, Map<String, String> params) {
    public static ActionRequest of(BuddyAction action) {
        return new ActionRequest(action, Map.of());
    }

    public static ActionRequest of(BuddyAction action, String key, String value) {
        return new ActionRequest(action, Map.of(key, value));
    }

    public String param(String key) {
        return params == null ? null : params.get(key);
    }
}
