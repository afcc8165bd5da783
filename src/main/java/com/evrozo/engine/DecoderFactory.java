package com.evrozo.engine;

import com.idcard.TengineID;

/**
 * Gives the decoder for a recognition engine.
 */
public class DecoderFactory {
    public EngineDecoder getDecoder(TengineID tengineID) {
        // Builds a new decoder on every call.
        return new EngineDecoder(tengineID);
    }
}
