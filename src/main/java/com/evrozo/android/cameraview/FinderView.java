/*
 * Draws a scanning overlay over the camera preview and keeps its appearance settings.
 * getmFramingRect() derives the frame from the view size and the percentage fields, and onDraw
 * uses that frame for the mask, the corners, the optional alignment and scan lines, and the texts
 * and pictures around it. Every setter stores its value and calls postInvalidate(), which
 * schedules a redraw from whichever thread calls it. While the scan line is shown, onDraw keeps
 * scheduling itself to animate it.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * The finder over the camera preview: a mask outside the frame, the frame's corners, alignment
 * lines on the frame's edges, a moving scan line, a tip text under the frame and a tip picture in
 * it. The frame is centred at the centre percentages of the view; its width is a percent of the
 * view's width and its height a percent of that width (portrait and landscape each have their
 * own). Setters may be called from any thread.
 */
public class FinderView extends View {
    /**
     * Milliseconds between scan-line redraws.
     */
    private static final long SCAN_LINE_DELAY = 20L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int rectCenterXPercent = 50;
    private int rectCenterYPercent = 50;
    private int rectPortraitWidthPercent = 85;
    private int rectPortraitHeightPercentByWidth = 63;
    private int rectLandscapeWidthPercent = 65;
    private int rectLandscapeHeightPercentByWidth = 63;
    private int mCornerColor = Color.YELLOW;
    private int mCornerLength = 50;
    private int mCornerSize = 8;
    private int mAlignmentColor = Color.GREEN;
    private int mAlignmentWidth = 5;
    private int mMaskColor = 0x88888888;
    private int mScanLineColor = Color.GREEN;
    private boolean mIsShowScanLine;
    private boolean mIsShowAlignmentLine = true;
    /** Bits of the frame's edges to mark: 1 left, 2 top, 4 right, 8 bottom. */
    private int alignmentLine;
    /**
     * Offset of the scan line below the frame's top, advanced on every draw.
     */
    private int scanLineTop;
    private String useCameraType = "";
    private String tipText = "";
    private Bitmap tipBitmap;
    private boolean versionTip;
    private boolean showAboutInfo;
    private Bitmap decodeBitmap;
    private String preOrPicSize = "";
    private CameraSize scanPhotoSize;
    private CameraSize takePhotoSize;
    private Rect scanRectInPhoto;

    public FinderView(Context context) {
        super(context);
    }

    /** The frame in view pixels. */
    public Rect getmFramingRect() {
        // With a 1080x1920 view (portrait), width is 1080*85/100 = 918, height is 918*63/100 =
        // 578, and centred at (540, 960) this gives (81, 671, 999, 1249).
        int w = getWidth();
        int h = getHeight();
        // A square view counts as portrait.
        boolean portrait = h >= w;
        int rectWidth = w * (portrait ? rectPortraitWidthPercent : rectLandscapeWidthPercent) / 100;
        int rectHeight = rectWidth * (portrait ? rectPortraitHeightPercentByWidth : rectLandscapeHeightPercentByWidth) / 100;
        int centerX = w * rectCenterXPercent / 100;
        int centerY = h * rectCenterYPercent / 100;
        return new Rect(centerX - rectWidth / 2, centerY - rectHeight / 2, centerX + rectWidth / 2, centerY + rectHeight / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        Rect frame = getmFramingRect();
        // Four rects cover everything except the frame: full-width bands above and below it and
        // side strips level with it.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mMaskColor);
        canvas.drawRect(0, 0, w, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, w, h, paint);

        if (tipBitmap != null) {
            // The picture is scaled to fill the whole frame.
            canvas.drawBitmap(tipBitmap, null, frame, null);
        }

        paint.setColor(mCornerColor);
        // Corner arms are capped at half the frame's shorter side, so opposite corners at most
        // meet in the middle.
        int l = Math.min(mCornerLength, Math.min(frame.width(), frame.height()) / 2);
        int s = mCornerSize;
        // Each corner is two bars s thick: one along the horizontal edge, one along the vertical
        // edge.
        canvas.drawRect(frame.left, frame.top, frame.left + l, frame.top + s, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + s, frame.top + l, paint);
        canvas.drawRect(frame.right - l, frame.top, frame.right, frame.top + s, paint);
        canvas.drawRect(frame.right - s, frame.top, frame.right, frame.top + l, paint);
        canvas.drawRect(frame.left, frame.bottom - s, frame.left + l, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - l, frame.left + s, frame.bottom, paint);
        canvas.drawRect(frame.right - l, frame.bottom - s, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - s, frame.bottom - l, frame.right, frame.bottom, paint);

        // Bits combine, e.g. 5 marks the left and right edges; each bar lies inside the frame, a
        // pixels thick.
        if (mIsShowAlignmentLine && alignmentLine != 0) {
            paint.setColor(mAlignmentColor);
            int a = mAlignmentWidth;
            if ((alignmentLine & 1) != 0) canvas.drawRect(frame.left, frame.top, frame.left + a, frame.bottom, paint);
            if ((alignmentLine & 2) != 0) canvas.drawRect(frame.left, frame.top, frame.right, frame.top + a, paint);
            if ((alignmentLine & 4) != 0) canvas.drawRect(frame.right - a, frame.top, frame.right, frame.bottom, paint);
            if ((alignmentLine & 8) != 0) canvas.drawRect(frame.left, frame.bottom - a, frame.right, frame.bottom, paint);
        }

        // The height check keeps the modulo below from dividing by zero.
        if (mIsShowScanLine && frame.height() > 0) {
            paint.setColor(mScanLineColor);
            // Moves 5 pixels per draw and wraps back to the top; the line is 3 pixels tall.
            scanLineTop = (scanLineTop + 5) % frame.height();
            canvas.drawRect(frame.left + s, frame.top + scanLineTop, frame.right - s, frame.top + scanLineTop + 3, paint);
            // Redrawing only the frame area every 20 ms keeps the line moving; turning the flag
            // off ends the loop because nothing is posted any more.
            postInvalidateDelayed(SCAN_LINE_DELAY, frame.left, frame.top, frame.right, frame.bottom);
        }

        // Text scales with the view's longer side, e.g. 1920 gives 48 pixels.
        float textSize = Math.max(w, h) / 40f;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        // Centred two text heights below the frame.
        canvas.drawText(tipText, frame.centerX(), frame.bottom + textSize * 2, paint);
        if (versionTip) {
            paint.setColor(0xFFFF8A80);
            // Drawn one text height above the frame, centred on the view.
            canvas.drawText("识别引擎未授权，仅供测试", w / 2f, frame.top - textSize, paint);
        }
        if (showAboutInfo) {
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(Color.WHITE);
            // Two lines near the bottom, the second 1.5 text heights below the first.
            float y = h - textSize * 4;
            canvas.drawText(useCameraType + " " + preOrPicSize, textSize, y, paint);
            canvas.drawText("Scan:" + scanPhotoSize + " Take:" + takePhotoSize + " Rect:"
                    + (scanRectInPhoto == null ? "" : scanRectInPhoto.toShortString()), textSize, y + textSize * 1.5f, paint);
            // Read once into a local, because the setter may swap the field from another thread
            // during the draw.
            Bitmap decoded = decodeBitmap;
            if (decoded != null && !decoded.isRecycled()) {
                // Thumbnail a quarter of the view wide, keeping the aspect; with w 1080 and a
                // 400x300 bitmap it is 270x202, and max(1, ...) avoids division by zero.
                canvas.drawBitmap(decoded, null, new Rect(0, 0, w / 4, w / 4 * decoded.getHeight() / Math.max(1, decoded.getWidth())), null);
            }
        }
    }

    public int getRectCenterXPercent() {
        return rectCenterXPercent;
    }

    public int getRectCenterYPercent() {
        return rectCenterYPercent;
    }

    /**
     * Percent setters are stored unchecked, so values beyond 0 to 100 can push the frame past the
     * view's edges.
     */
    public void setRectCenterXPercent(int value) {
        rectCenterXPercent = value;
        postInvalidate();
    }

    public void setRectCenterYPercent(int value) {
        rectCenterYPercent = value;
        postInvalidate();
    }

    public void setRectPortraitWidthPercent(int value) {
        rectPortraitWidthPercent = value;
        postInvalidate();
    }

    public void setRectPortraitHeightPercentByWidth(int value) {
        rectPortraitHeightPercentByWidth = value;
        postInvalidate();
    }

    public void setRectLandscapeWidthPercent(int value) {
        rectLandscapeWidthPercent = value;
        postInvalidate();
    }

    public void setRectLandscapeHeightPercentByWidth(int value) {
        rectLandscapeHeightPercentByWidth = value;
        postInvalidate();
    }

    public void setmCornerColor(int value) {
        mCornerColor = value;
        postInvalidate();
    }

    public void setmCornerLength(int value) {
        mCornerLength = value;
        postInvalidate();
    }

    public void setmCornerSize(int value) {
        mCornerSize = value;
        postInvalidate();
    }

    public void setmAlignmentColor(int value) {
        mAlignmentColor = value;
        postInvalidate();
    }

    public void setmAlignmentWidth(int value) {
        mAlignmentWidth = value;
        postInvalidate();
    }

    public void setmMaskColor(int value) {
        mMaskColor = value;
        postInvalidate();
    }

    public void setmScanLineColor(int value) {
        mScanLineColor = value;
        postInvalidate();
    }

    public void setmIsShowScanLine(boolean value) {
        mIsShowScanLine = value;
        postInvalidate();
    }

    public void setmIsShowAlignmentLine(boolean value) {
        mIsShowAlignmentLine = value;
        postInvalidate();
    }

    public void setAlignmentLine(int edges) {
        alignmentLine = edges;
        postInvalidate();
    }

    public void setUseCameraType(String value) {
        useCameraType = value;
        postInvalidate();
    }

    public void setTipText(String value) {
        // Null becomes an empty string so drawText always gets text.
        tipText = value == null ? "" : value;
        postInvalidate();
    }

    public void setTipBitmapToRect(Bitmap bitmap) {
        tipBitmap = bitmap;
        postInvalidate();
    }

    public void setVersionTip(boolean value) {
        versionTip = value;
        postInvalidate();
    }

    public void setShowAboutInfo(boolean value) {
        showAboutInfo = value;
        postInvalidate();
    }

    /**
     * Shown only while the about info is on, and skipped once recycled.
     */
    public void setDecodeBitmap(Bitmap bitmap) {
        decodeBitmap = bitmap;
        postInvalidate();
    }

    public void setPreOrPicSize(String value) {
        preOrPicSize = value;
        postInvalidate();
    }

    public void setScanPhotoSize(CameraSize size) {
        scanPhotoSize = size;
        postInvalidate();
    }

    public void setTakePhotoSize(CameraSize size) {
        takePhotoSize = size;
        postInvalidate();
    }

    public void setScanRectInPhoto(Rect rect) {
        scanRectInPhoto = rect;
        postInvalidate();
    }
}
