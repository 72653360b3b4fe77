package me.welretor.api.impl.json.parsers;

import java.io.InputStream;

import me.welretor.api.impl.base.SupplementalApiResponse;
import me.welretor.api.services.ResponseException;

/**
 * A parser whose answer carries a supplement of type S next to its value.
 */
public abstract class BaseSupplementalJsonParser<T, S> extends BaseJsonParser<T> {

    @Override
    public abstract SupplementalApiResponse<T, S> parse(InputStream inputStream) throws ResponseException;
}
