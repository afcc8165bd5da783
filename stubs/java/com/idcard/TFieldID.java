// Stand-in for the native OCR engine's field ids (com.idcard, a native SDK that can't be had).
// nValue indexes the app's per-field arrays, so each is distinct and below TMAX.
package com.idcard;

public enum TFieldID {
    NAME, SEX, FOLK, BIRTHDAY, ADDRESS, NUM, ISSUE, PERIOD, IDC_PASS_NUM, TBANK_NUM, TBANK_NAME,
    TBANK_ORGCODE, TBANK_CLASS, TBANK_CARD_NAME, TBANK_IMG_STREAM, TR_FULL_IMAGE, TMAX;

    public final int nValue = ordinal();
}
