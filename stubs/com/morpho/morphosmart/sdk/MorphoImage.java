package com.morpho.morphosmart.sdk;

/** Stand-in for the Morpho scanner library (a device library, not served anywhere): a grey image. */
public class MorphoImage {

    final MorphoImageHeader header = new MorphoImageHeader();
    byte[] image;

    public MorphoImageHeader getMorphoImageHeader() {
        return header;
    }

    public byte[] getImage() {
        return image;
    }
}
