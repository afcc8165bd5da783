package com.evrozo.engine;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.evrozo.android.activity.CameraActivity;
import com.evrozo.android.activity.CustomOcrDecode;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.FrameBuffer;
import com.idcard.TFieldID;
import com.idcard.TRECAPI;
import com.idcard.TStatus;
import com.idcard.TengineID;

/**
 * Decoder of one engine for the camera screen: a scan pass over the finder's part of a preview
 * frame, and a take pass over a picture. Each returns null while the card is not read yet.
 */
public class EngineDecoder {
    private final TengineID tengineID;

    EngineDecoder(TengineID tengineID) {
        this.tengineID = tengineID;
    }

    /** Scan pass: only the finder's rect (within the frame) is recognised. */
    public FrameBuffer decodeByBitmap(Bitmap bitmap, Rect rect, FinderView finderView, CameraActivity activity, TRECAPI engine, EngineConfig config) {
        // The rect is clipped to the bitmap. If it is null or lies fully outside, the whole bitmap
        // is decoded.
        Rect inFrame = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (rect != null && inFrame.intersect(rect)) {
            bitmap = Bitmap.createBitmap(bitmap, inFrame.left, inFrame.top, inFrame.width(), inFrame.height());
        }
        return decode(bitmap, engine, config);
    }

    /** Take pass: the whole picture is recognised. */
    public FrameBuffer decodeByPicture(Bitmap bitmap, Rect rect, FinderView finderView, CameraActivity activity, TRECAPI engine, EngineConfig config) {
        return decode(bitmap, engine, config);
    }

    private FrameBuffer decode(Bitmap bitmap, TRECAPI engine, EngineConfig config) {
        // A null bitmap or a failed load also returns null, the same as a card not read yet.
        if (bitmap == null || engine.TR_LoadMemBitMap(bitmap) != TStatus.TR_OK) {
            return null;
        }
        // parseResult writes the card's pictures into these
        CameraActivity.takeBitmap = bitmap;
        // Cleared so a small picture from an earlier decode is not returned with this one.
        CameraActivity.smallBitmap = null;
        InfoCollection info = CustomOcrDecode.parseResult(config, engine, tengineID);
        // Freed right after parsing, before the result check, so every loaded image is freed.
        engine.TR_FreeImage();
        // Only code 200 counts as a read card.
        if (info.getCode() != 200) {
            return null;
        }
        FrameBuffer frame = new FrameBuffer();
        InfoCollection out = frame.getInfoCollection();
        out.setCode(info.getCode());
        out.setDesc(info.getDesc());
        out.setAllinfo(info.getAllinfo());
        out.setJsonInfo(info.getJsonInfo());
        // Every field id is copied, whether or not the engine filled it.
        for (TFieldID field : TFieldID.values()) {
            out.setFieldString(field, info.getFieldString(field));
        }
        // Read back after parseResult, which may have replaced both pictures.
        frame.setMainBitmap(CameraActivity.takeBitmap);
        frame.setSecondaryBitmap(CameraActivity.smallBitmap);
        return frame;
    }
}
