// Stand-in for the native OCR engine's status codes (com.idcard, a native SDK that can't be had).
package com.idcard;

public enum TStatus {
    TR_OK, TR_ENGINE_ERROR, ERR_HTTP_RECEIVE_400
}
