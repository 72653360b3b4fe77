package me.welretor.api.impl.base;

/**
 * An answer that carries a second part next to its value.
 */
public class SupplementalApiResponse<T, S> extends ApiResponse<T> {
    private S supplement;

    public S getSupplement() {
        return supplement;
    }
}
