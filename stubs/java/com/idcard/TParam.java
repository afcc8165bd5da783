// Stand-in for the native OCR engine's parameter ids (com.idcard, a native SDK that can't be had).
package com.idcard;

public enum TParam {
    T_SET_RECMODE, T_SET_HEADIMG, T_SET_BANK_LINE_STREAM, T_SET_ROTATE_180, T_SET_EVALUE_QUALITY,
    T_SET_DETECT_MODE, T_SET_SCAN_MODE, T_SET_CHECKCOPY_MODE, T_SET_BQ_WIDTH, T_SET_BQ_HEIGHT
}
