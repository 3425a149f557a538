/*
 * The fixed serialVersionUID keeps the serialized list readable across compatible edits. Renaming
 * or retyping a field breaks callers that read it back.
 */
package com.galratix.helper;

import java.io.Serializable;

/**
 * One captured finger as handed back to the calling app under FINGERPRINT_DATA: the finger's
 * code, its WSQ image encrypted for the caller's certificate, and its quality score.
 */
public class FingerprintData implements Serializable {

    private static final long serialVersionUID = 1L;

    public int fingerID;

    public byte[] fingerprintData;

    public int fingerprintImageScore;

    public FingerprintData() {
    }
}
