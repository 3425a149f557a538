package com.morpho.morphosmart.sdk;

/** Stand-in for the Morpho scanner library (a device library, not served anywhere): a field type only. */
public class MorphoDatabase {
}
