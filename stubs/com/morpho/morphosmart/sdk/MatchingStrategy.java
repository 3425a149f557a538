package com.morpho.morphosmart.sdk;

/** Stand-in for the Morpho scanner library (a device library, not served anywhere): the constants that the app names. */
public enum MatchingStrategy {
    MORPHO_STANDARD_MATCHING_STRATEGY
}
