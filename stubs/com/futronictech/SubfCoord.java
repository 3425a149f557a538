package com.futronictech;

/** Stand-in for the Futronic scanner library (not served anywhere): only a field type of the app. */
public class SubfCoord {
}
