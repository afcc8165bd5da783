// Stand-in for the native OCR engine (com.idcard, a native SDK that can't be had). It reads the
// card's fields from a QR code in the loaded image (ZXing): the code holds a JSON object whose keys
// are TFieldID names, e.g. {"NAME":"...","NUM":"..."} for an ID card or {"TBANK_NUM":"..."} for a
// bank card. It is an unlicensed engine: TR_GetUseTimeString claims no licensed version.
// Serializable because EngineConfig carries it in an Intent; the started state survives the copy.
package com.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;

public class TRECAPIImpl implements TRECAPI, Serializable {
    private boolean started;
    private TengineID engine;
    private final EnumMap<TParam, Integer> params = new EnumMap<>(TParam.class);
    private transient Bitmap image;
    private transient Rect codeRect;
    private String fields;
    private byte[] headImg;
    private int fieldImageSize;

    @Override
    public TStatus TR_StartUP(Context context, String key) {
        started = true;
        return TStatus.TR_OK;
    }

    @Override
    public String TR_GetEngineTimeKey() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    @Override
    public String TR_GetUseTimeString() {
        return "试用版本";
    }

    @Override
    public TStatus TR_SetSupportEngine(TengineID engine) {
        if (!started) {
            return TStatus.TR_ENGINE_ERROR;
        }
        this.engine = engine;
        return TStatus.TR_OK;
    }

    @Override
    public TStatus TR_SetParam(TParam param, int value) {
        params.put(param, value);
        return TStatus.TR_OK;
    }

    @Override
    public int TR_GetParam(TParam param) {
        Integer value = params.get(param);
        return value == null ? 0 : value;
    }

    @Override
    public TStatus TR_LoadMemBitMap(Bitmap bitmap) {
        if (!started || engine == null || bitmap == null) {
            return TStatus.TR_ENGINE_ERROR;
        }
        image = bitmap;
        return TStatus.TR_OK;
    }

    /** Any failure the engine has no own code for is TR_ENGINE_ERROR. */
    @Override
    public TStatus TR_RECOCR() {
        fields = null;
        headImg = null;
        if (image == null) {
            return TStatus.TR_ENGINE_ERROR;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, pixels))), Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            JSONObject json = new JSONObject(result.getText());
            if (!hasEngineField(json)) {
                return TStatus.TR_ENGINE_ERROR;
            }
            fields = json.toString();
            codeRect = boundsOf(result.getResultPoints(), w, h);
        } catch (ReaderException | JSONException e) {
            return TStatus.TR_ENGINE_ERROR;
        }
        if (engine == TengineID.TIDCARD2 && TR_GetParam(TParam.T_SET_HEADIMG) == 1) {
            headImg = jpeg(codeRect);
        }
        return TStatus.TR_OK;
    }

    /** A bank card's fields are the TBANK_ ones; the other engines read the card fields. */
    private boolean hasEngineField(JSONObject json) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            if (keys.next().startsWith("TBANK_") == (engine == TengineID.TIDBANK)) {
                return true;
            }
        }
        return false;
    }

    /** The code's area: its finder patterns' box, widened by a quarter of its side. */
    private static Rect boundsOf(ResultPoint[] points, int w, int h) {
        float left = w, top = h, right = 0, bottom = 0;
        for (ResultPoint p : points) {
            left = Math.min(left, p.getX());
            top = Math.min(top, p.getY());
            right = Math.max(right, p.getX());
            bottom = Math.max(bottom, p.getY());
        }
        int pad = (int) (Math.max(right - left, bottom - top) / 4);
        return new Rect(Math.max(0, (int) left - pad), Math.max(0, (int) top - pad),
                Math.min(w, (int) right + pad), Math.min(h, (int) bottom + pad));
    }

    private byte[] jpeg(Rect rect) {
        Bitmap part = rect == null ? image : Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Override
    public TStatus TR_FreeImage() {
        image = null;
        return TStatus.TR_OK;
    }

    /** 1 for a card's front (it has the name), 2 for its back (the issuer), else 0. */
    @Override
    public int TR_GetCardType() {
        if (!TR_GetOCRFieldStringBuf(TFieldID.NAME).isEmpty()) {
            return 1;
        }
        return TR_GetOCRFieldStringBuf(TFieldID.ISSUE).isEmpty() ? 0 : 2;
    }

    @Override
    public String TR_GetOCRFieldStringBuf(TFieldID field) {
        try {
            return fields == null ? "" : new JSONObject(fields).optString(field.name(), "");
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public String TR_GetOCRStringBuf() {
        StringBuilder text = new StringBuilder();
        for (TFieldID field : TFieldID.values()) {
            String value = TR_GetOCRFieldStringBuf(field);
            if (!value.isEmpty()) {
                text.append(field.name()).append(':').append(value).append('\n');
            }
        }
        return text.toString();
    }

    @Override
    public String TR_GetJsonStringBuffer() {
        return fields == null ? "" : fields;
    }

    /** The whole image for TR_FULL_IMAGE; the code's area for the other field images. */
    @Override
    public byte[] TR_GetFieldImage(TFieldID field) {
        if (image == null || fields == null) {
            fieldImageSize = 0;
            return null;
        }
        byte[] data = jpeg(field == TFieldID.TR_FULL_IMAGE ? null : codeRect);
        fieldImageSize = data.length;
        return data;
    }

    @Override
    public int TR_GetFieldImageSize() {
        return fieldImageSize;
    }

    @Override
    public byte[] TR_GetHeadImgBuf() {
        return headImg;
    }

    @Override
    public int TR_GetHeadImgBufSize() {
        return headImg == null ? 0 : headImg.length;
    }
}
