package com.evrozo.engine;

import com.idcard.TengineID;

/**
 * Gives the decoder for a recognition engine.
 */
public class a {
    public b a(TengineID tengineID) {
        return new b(tengineID);
    }
}
