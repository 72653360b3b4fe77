package me.welretor.api.network.auth;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Reads an identity server answer: JSON with snake case keys into the given type, or the plain
 * text of the body when the type is String.
 */
public class IdentityParser<T> {

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private final Type mType;

    public IdentityParser(Type type) {
        mType = type;
    }

    @SuppressWarnings("unchecked")
    public T parse(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        String body = bytes.toString("UTF-8");
        if (mType == String.class) {
            return (T) body;
        }
        return GSON.fromJson(body, mType);
    }
}
