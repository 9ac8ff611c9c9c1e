// Host stand-in: ValueOutput and ValueInput backed by a Gson JsonObject, so saved entities become JSON.
package standin;

import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class JsonValues {
    private JsonValues() {
    }

    /** Writes each value as a property of target. */
    public static ValueOutput output(JsonObject target) {
        return new ValueOutput() {
            @Override
            public void putString(String key, String value) {
                target.addProperty(key, value);
            }

            @Override
            public void putInt(String key, int value) {
                target.addProperty(key, value);
            }

            @Override
            public void putBoolean(String key, boolean value) {
                target.addProperty(key, value);
            }

            @Override
            public void putFloat(String key, float value) {
                target.addProperty(key, value);
            }

            @Override
            public void putDouble(String key, double value) {
                target.addProperty(key, value);
            }
        };
    }

    /** Reads the properties of source; a missing or mistyped one reads as absent. */
    public static ValueInput input(JsonObject source) {
        return new ValueInput() {
            private Optional<JsonPrimitive> primitive(String key) {
                JsonElement element = source.get(key);
                return element != null && element.isJsonPrimitive() ? Optional.of(element.getAsJsonPrimitive()) : Optional.empty();
            }

            private Optional<JsonPrimitive> number(String key) {
                return primitive(key).filter(JsonPrimitive::isNumber);
            }

            @Override
            public Optional<String> getString(String key) {
                return primitive(key).filter(JsonPrimitive::isString).map(JsonPrimitive::getAsString);
            }

            @Override
            public Optional<Integer> getInt(String key) {
                return number(key).map(JsonPrimitive::getAsInt);
            }

            @Override
            public int getIntOr(String key, int fallback) {
                return getInt(key).orElse(fallback);
            }

            @Override
            public boolean getBooleanOr(String key, boolean fallback) {
                return primitive(key).filter(JsonPrimitive::isBoolean).map(JsonPrimitive::getAsBoolean).orElse(fallback);
            }

            @Override
            public float getFloatOr(String key, float fallback) {
                return number(key).map(JsonPrimitive::getAsFloat).orElse(fallback);
            }

            @Override
            public double getDoubleOr(String key, double fallback) {
                return number(key).map(JsonPrimitive::getAsDouble).orElse(fallback);
            }
        };
    }
}
