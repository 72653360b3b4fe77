package me.welretor.api.impl.util;

/**
 * Thrown while reading a route that cannot be opened.
 */
public class MalformedDDUrlException extends Exception {
}
