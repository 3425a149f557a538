package com.melrizo.alcamsdk;

/**
 * Interface with a method to transform an integer parameter and return an integer transformed value.
 */
public interface IntTransform {
    /**
     * Maps one int to another int.
     */
    int transform(int x);
}
