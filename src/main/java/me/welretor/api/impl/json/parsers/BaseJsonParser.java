/*
 * Turns v2 API answers into ApiResponse envelopes with one shared Gson instance, set up for upper
 * camel case keys, a Date reader that accepts two formats, and a Void reader that skips any value.
 * forType wraps a full envelope Type in a parser whose parse reads the stream straight into that
 * type. parseJSONFirstV2 instead reads a list envelope and keeps its first element. Any
 * JsonParseException is rethrown as ResponseException, so callers handle one failure type.
 */
package me.welretor.api.impl.json.parsers;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;

/**
 * Reads a v2 answer into its envelope. Keys are upper camel case; dates are ISO 8601, or the form
 * that the v2 serializers of BaseService write.
 */
public abstract class BaseJsonParser<T> {

    /**
     * The naming policy maps a Java field such as createdAt to the key CreatedAt; the two adapters
     * replace Gson's defaults for Date and Void in every parse.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .registerTypeAdapter(Void.class, new NoValueAdapter())
            .create();

    public abstract ApiResponse<T> parse(InputStream inputStream) throws ResponseException;

    /**
     * A parser of answers of the given type, e.g. new TypeToken&lt;ApiResponse&lt;User&gt;&gt;(){}.getType().
     */
    public static <T> BaseJsonParser<T> forType(final Type responseType) {
        // The Type is not checked against T here; a Type that does not describe ApiResponse<T>
        // shows up only when the caller reads the value.
        return new BaseJsonParser<T>() {
            @Override
            public ApiResponse<T> parse(InputStream inputStream) throws ResponseException {
                return parseJSONv2(inputStream, responseType);
            }
        };
    }

    protected ApiResponse<T> parseJSONv2(InputStream inputStream, Type responseType) throws ResponseException {
        return parseJson(inputStream, responseType);
    }

    /**
     * The answer holds a list; the first element becomes the value (null for an empty list).
     */
    protected ApiResponse<T> parseJSONFirstV2(InputStream inputStream, Type listResponseType) throws ResponseException {
        // Gson returns null for an empty stream, which leaves the returned envelope empty instead
        // of failing.
        ApiResponse<List<T>> listResponse = parseJson(inputStream, listResponseType);
        ApiResponse<T> response = new ApiResponse<>();
        if (listResponse != null) {
            // The rest of the list answer is carried over through copyEnvelope before the value is
            // set.
            response.copyEnvelope(listResponse);
            List<T> values = listResponse.getValue();
            // For [a, b, c] the value becomes a; for a null or empty list it stays unset.
            if (values != null && !values.isEmpty()) {
                response.setValue(values.get(0));
            }
        }
        return response;
    }

    protected <R> R parseJson(InputStream inputStream, Type type) throws ResponseException {
        try {
            // The reader decodes UTF-8 whatever the platform default charset is; the stream is not
            // closed here.
            return GSON.fromJson(new InputStreamReader(inputStream, Charset.forName("UTF-8")), type);
        } catch (JsonParseException e) {
            // Only the message is kept; the original exception is not attached as a cause.
            throw new ResponseException(e.getMessage());
        }
    }

    /**
     * The value of an answer that carries none (Void).
     */
    private static class NoValueAdapter extends TypeAdapter<Void> {
        @Override
        public void write(JsonWriter out, Void value) throws IOException {
            out.nullValue();
        }

        @Override
        public Void read(JsonReader in) throws IOException {
            // skipValue consumes an object, array or primitive alike, so a Void envelope parses
            // whatever the server puts in that place.
            in.skipValue();
            return null;
        }
    }

    private static class DateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String text = json.getAsString();
            try {
                // ISO 8601 is tried first. Its ParseException falls through to the pattern below;
                // if that fails too, the text goes into a JsonParseException, which parseJson
                // turns into a ResponseException.
                return ISO8601Utils.parse(text, new ParsePosition(0));
            } catch (ParseException e) {
                try {
                    // Locale.US keeps parsing independent of the device locale; a new
                    // SimpleDateFormat on each call means no instance of that non-thread-safe
                    // class is shared between parses.
                    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm.SZ'Z'", Locale.US).parse(text);
                } catch (ParseException e2) {
                    throw new JsonParseException(text, e2);
                }
            }
        }
    }
}
