// Stand-in for the native OCR engine's engine ids (com.idcard, a native SDK that can't be had).
package com.idcard;

public enum TengineID {
    TIDCARD2, TIDBANK, TIDBQLABLE, TIDLPR, TIDXSZCARD, TIDJSZCARD, TIDTICKET, TIDSSCCARD, TIDPASSPORT,
    TIDBIZLIC, TIDEEPHK, TIDDOCUMENT
}
