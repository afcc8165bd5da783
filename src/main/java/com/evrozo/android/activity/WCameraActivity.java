/*
 * Adapts the shared camera screen to the current TengineID by choosing its layout, sizing and
 * placing the FinderView frame, setting the hint text and, for TengineID.TIDCARD2, drawing a tip
 * image inside the frame. Layout, frame size, hint text and decode outcome are all overridden
 * CameraActivity members, and initBaseView adds the tip image after the inherited setup. When
 * recognition ends, decodeSuccess builds a JSON-style string for gmuCallback, puts the
 * InfoCollection under "info" in the result intent and finishes, while decodeFail finishes only
 * after a TAKE attempt.
 */
package com.evrozo.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.idcard.TFieldID;
import com.idcard.TengineID;
import com.evrozo.android.cameraview.DebugLog;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.R;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;

import java.lang.reflect.Method;

public class WCameraActivity extends CameraActivity {

    @Override
    protected int getCustomContentView() {
        return R.layout.activity_w_camera;
    }

    @Override
    protected void initBaseView() {
        // The inherited setup runs first, and only then is the tip image applied to the FinderView
        // that cameraView returns.
        super.initBaseView();
        setTipBitmatToRect(cameraView.getFinderView());
    }

    /**
     * Draws a tip bitmap only for TengineID.TIDCARD2 when the tip type is IDCARD_PORTRAIT or
     * IDCARD_EMBLEM. Any other engine, the NONE type, or another non-null type returns the view
     * untouched. Decode errors are printed and swallowed, so the same FinderView is returned in
     * every case.
     */
    protected FinderView setTipBitmatToRect(FinderView finderView) {
        if (tengineID != TengineID.TIDCARD2) {
            return finderView;
        }
        if (engineConfig != null && engineConfig.getTipBitmapType() == EngineConfig.TipBitmapType.NONE)
        {
            return finderView;
        }

        int tipbitmapID = 0;
        if (engineConfig != null && engineConfig.getTipBitmapType() != EngineConfig.TipBitmapType.NONE) {
            if (engineConfig.getTipBitmapType() == EngineConfig.TipBitmapType.IDCARD_PORTRAIT) {
                tipbitmapID = R.drawable.tip_idcard_portrait;
            } else if (engineConfig.getTipBitmapType() == EngineConfig.TipBitmapType.IDCARD_EMBLEM) {
                tipbitmapID = R.drawable.tip_idcard_emblem;
            } else {
                return finderView;
            }
        }
        if (tengineID == TengineID.TIDCARD2) {
            try {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), tipbitmapID);
                finderView.setTipBitmapToRect(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return finderView;
    }

    /**
     * The landscape frame width starts at 66 percent and narrows on longer screens. The ratio is
     * long side over short side: 2400x1080 gives about 2.22, which is above 2, so 50. 2160x1080
     * gives 2.0, so 60. 1920x1080 gives about 1.7778, which is not above 1.78, so it stays 66.
     * Three branches add 2 to whichever value was chosen.
     */
    @Override
    protected FinderView setWidthHeight(FinderView finderView) {
        int landscapeWidth = 66;
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Point point = getScreenResolution(this);
            // Dividing max by min makes the ratio the same in either orientation. If
            // getScreenResolution fails and returns 0x0, the ratio is 0/0 = NaN, both comparisons
            // are false and the width stays 66.
            float widthHeightRatio = ((float) Math.max(point.x, point.y)) / ((float) Math.min(point.x, point.y));

            if (widthHeightRatio > 2f) {
                landscapeWidth = 50;
            } else if (widthHeightRatio > 1.78f) {
                landscapeWidth = 60;
            }
        }

        // TIDLPR uses fixed sizes that ignore landscapeWidth, and it is the only type that keeps
        // its own centre (Y at 60) in landscape.
        if (tengineID == TengineID.TIDLPR) {
            finderView.setmIsShowAlignmentLine(false);
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(60);
            finderView.setRectPortraitWidthPercent(60);
            finderView.setRectPortraitHeightPercentByWidth(55);
            finderView.setRectLandscapeWidthPercent(35);
            finderView.setRectLandscapeHeightPercentByWidth(55);
        } else if (tengineID == TengineID.TIDJSZCARD) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);
            // Adds 2 to the chosen width, so the result is 68, 62 or 52 depending on the screen
            // ratio.
            landscapeWidth += 2;
            finderView.setRectLandscapeWidthPercent(landscapeWidth);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDXSZCARD) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);
            landscapeWidth += 2;
            finderView.setRectLandscapeWidthPercent(landscapeWidth);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDBIZLIC) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(50);
            finderView.setRectPortraitWidthPercent(85);
            // A portrait height of 130 percent of the width makes this frame taller than it is
            // wide, while landscape keeps the 67 percent height.
            finderView.setRectPortraitHeightPercentByWidth(130);
            landscapeWidth += 2;
            finderView.setRectLandscapeWidthPercent(landscapeWidth);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDBQLABLE) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(50);
            finderView.setRectPortraitWidthPercent(50);
            finderView.setRectPortraitHeightPercentByWidth(50);
            finderView.setRectLandscapeWidthPercent(33);
            finderView.setRectLandscapeHeightPercentByWidth(60);
        } else {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(45);
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(63);
            finderView.setRectLandscapeWidthPercent(landscapeWidth);
            finderView.setRectLandscapeHeightPercentByWidth(63);
        }

        // In landscape, every type except TIDLPR is moved back to the exact centre, which
        // overrides the 45 or 60 Y values set above.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && tengineID != TengineID.TIDLPR) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(50);
        }

        return finderView;
    }

    @Override
    protected FinderView setTipText(FinderView finderView) {
        if (tengineID == TengineID.TIDLPR) {
            finderView.setTipText("将车牌放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDBANK) {
            finderView.setTipText("将银行卡放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDCARD2) {
            finderView.setTipText("将身份证放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDXSZCARD) {
            finderView.setTipText("将行驶证放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDJSZCARD) {
            finderView.setTipText("将驾驶证放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDTICKET) {
            finderView.setTipText("将火车票放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDSSCCARD) {
            finderView.setTipText("将社保卡放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDPASSPORT) {
            finderView.setTipText("将护照放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDBIZLIC) {
            finderView.setTipText("将营业执照放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDEEPHK) {
            finderView.setTipText("将港澳通行证放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDBQLABLE) {
            finderView.setTipText("将标签放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDDOCUMENT) {
            finderView.setTipText("将文档放入框内，并对齐四周边框");
        }
        return finderView;
    }

    @Override
    protected boolean decodeSuccess(EngineConfig.EngingModeType type, InfoCollection infoCollection) {
        String resultMsg = "";
        if (tengineID == TengineID.TIDCARD2) {
            resultMsg = "{"
                    + "\"name\": \"" + infoCollection.getFieldString(TFieldID.NAME) + "\","
                    + "\"sex\": \"" + infoCollection.getFieldString(TFieldID.SEX) + "\","
                    + "\"folk\": \"" + infoCollection.getFieldString(TFieldID.FOLK) + "\","
                    + "\"birthday\": \"" + infoCollection.getFieldString(TFieldID.BIRTHDAY) + "\","
                    + "\"address\": \"" + infoCollection.getFieldString(TFieldID.ADDRESS) + "\","
                    + "\"num\": \"" + infoCollection.getFieldString(TFieldID.NUM) + "\","
                    + "\"issue\": \"" + infoCollection.getFieldString(TFieldID.ISSUE) + "\","
                    + "\"period\": \"" + infoCollection.getFieldString(TFieldID.PERIOD) + "\""
                    + "}";
        } else if (tengineID == TengineID.TIDBANK) {
            resultMsg = "{"
                    + "\"bank_num\": \"" + infoCollection.getFieldString(TFieldID.TBANK_NUM) + "\","
                    + "\"bank_name\": \"" + infoCollection.getFieldString(TFieldID.TBANK_NAME) + "\","
                    + "\"bank_orgcode\": \"" + infoCollection.getFieldString(TFieldID.TBANK_ORGCODE) + "\","
                    + "\"bank_class\": \"" + infoCollection.getFieldString(TFieldID.TBANK_CLASS) + "\","
                    + "\"card_name\": \"" + infoCollection.getFieldString(TFieldID.TBANK_CARD_NAME) + "\""
                    + "}";
        }
        // The captured takeBitmap and smallBitmap inherited fields are handed over together with
        // the text result.
        gmuCallback.photoResultCallback(resultMsg, takeBitmap, smallBitmap);
        // The launching intent is reused as the result intent, so any extras it already carried go
        // back with "info".
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", infoCollection);
        intent.putExtras(bundle);
        // The result code comes from engineConfig, so engineConfig must be non-null by the time a
        // decode succeeds.
        setResult(engineConfig.getResultCode(), intent);
        beepManager.playBeepSoundAndVibrate();
        // The tip dialog belongs to TAKE mode only, so a successful SCAN decode finishes without
        // touching it.
        if (type == EngineConfig.EngingModeType.TAKE) {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
        }
        finish();
        return true;
    }

    /**
     * The empty body sets no result and does not call finish.
     */
    protected void decodeException(EngineConfig.EngingModeType type, Exception e) {

    }

    @Override
    protected boolean decodeFail(EngineConfig.EngingModeType type) {
        if (type == EngineConfig.EngingModeType.TAKE) {
            beepManager.playBeepSoundAndVibrate();
            if (type == EngineConfig.EngingModeType.TAKE) {
                if (tipDialog != null && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }
            }
            finish();
            return true;
        }
        return false;
    }

    @Override
    public Point getScreenResolution(Context context)
    {
        Point point = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            Class<?> c = Class.forName("android.view.Display");

            Method method = c.getMethod("getRealMetrics",DisplayMetrics.class);
            method.invoke(display,displayMetrics);

            point.x = displayMetrics.widthPixels;
            point.y = displayMetrics.heightPixels;
            DebugLog.debug("screenResolution:"+point.toString());

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return point;
    }
}
