// Host stand-in for DataFixerUpper's Codec: turns a value into JSON and back, for the host's world saving.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public JsonElement encodeJson(String value) {
            return new JsonPrimitive(value);
        }

        @Override
        public String decodeJson(JsonElement json) {
            return json.getAsString();
        }
    };

    JsonElement encodeJson(A value);

    A decodeJson(JsonElement json);

    // A codec for S stored the way this codec stores A: to turns a read A into S, from turns S back into A.
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public JsonElement encodeJson(S value) {
                return base.encodeJson(from.apply(value));
            }

            @Override
            public S decodeJson(JsonElement json) {
                return to.apply(base.decodeJson(json));
            }
        };
    }
}
