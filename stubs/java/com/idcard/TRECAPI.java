// Stand-in for the native OCR engine's interface (com.idcard, a native SDK that can't be had):
// the members the app calls. TRECAPIImpl is the stand-in engine.
package com.idcard;

import android.content.Context;
import android.graphics.Bitmap;

public interface TRECAPI {
    TStatus TR_StartUP(Context context, String key);

    String TR_GetEngineTimeKey();

    String TR_GetUseTimeString();

    TStatus TR_SetSupportEngine(TengineID engine);

    TStatus TR_SetParam(TParam param, int value);

    int TR_GetParam(TParam param);

    TStatus TR_LoadMemBitMap(Bitmap bitmap);

    TStatus TR_RECOCR();

    TStatus TR_FreeImage();

    int TR_GetCardType();

    String TR_GetOCRFieldStringBuf(TFieldID field);

    String TR_GetOCRStringBuf();

    String TR_GetJsonStringBuffer();

    byte[] TR_GetFieldImage(TFieldID field);

    int TR_GetFieldImageSize();

    byte[] TR_GetHeadImgBuf();

    int TR_GetHeadImgBufSize();
}
