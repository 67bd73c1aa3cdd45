/*
 * Single-method interface; a lambda or method reference can implement it.
 */
package unnamed;

/**
 * Answers a location request once: a map of latitude, longitude and
 * precision, or null.
 */
public interface LocationCallback {
    void complete(Object result);
}
