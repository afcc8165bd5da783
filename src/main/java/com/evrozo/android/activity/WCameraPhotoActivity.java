/*
 * Runs recognition on an image the user picks from the gallery, alongside the inherited live
 * camera. The photo button forces TAKE mode and opens a picker with request code 200.
 * onActivityResult turns the returned Uri into a file path (handImage from KITKAT on, handImageLow
 * before it), shows tipDialog and runs decodePhoto on a worker thread. decodePhoto decodes the
 * file, passes it to CustomOcrDecode and posts decodeSuccess or decodeFail back to the UI thread.
 * Both of those dismiss the dialog, and decodeSuccess returns the InfoCollection under "info"
 * before finishing.
 */
package com.evrozo.android.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.idcard.TRECAPI;
import com.idcard.TengineID;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.R;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;

public class WCameraPhotoActivity extends CameraActivity {

    /**
     * The label names the mode opposite to curMode: it starts as "拍照" while scanning and as "扫描"
     * otherwise.
     */
    private TextView btnModeChange;

    private TextView btnPhoto;

    @Override
    protected int getCustomContentView() {
        return R.layout.activity_simple_wcamera_photo;
    }

    @Override
    protected void initBaseView() {
        super.initBaseView();

        btnPhoto = findViewById(R.id.tv_custom_view_photo);
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to TAKE mode before opening the picker, since decodePhoto always
                // reports its outcome as TAKE.
                if (curMode != EngineConfig.EngingModeType.TAKE) {
                    changeMode();
                }
                openPhotos();
            }
        });

        btnModeChange = findViewById(R.id.tv_custom_view_mode);
        btnModeChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is computed from curMode before changeModePrepare runs, so from SCAN
                // the label goes from "拍照" to "扫描", the reverse of the initial label for the same
                // mode.
                btnModeChange.setText(curMode == EngineConfig.EngingModeType.SCAN ? "扫描" : "拍照");
                changeModePrepare();
            }
        });

        btnModeChange.setText(curMode == EngineConfig.EngingModeType.SCAN ? "拍照" : "扫描");
    }

    /**
     * Builds an ACTION_PICK intent over external images and wraps it in a chooser. Request code
     * 200 must match the check in onActivityResult.
     */
    private void openPhotos() {
        Intent intent = new Intent();
        intent.setType("image/*");//文件类型
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code, null data or a Uri that resolves to no path all
        // end here without showing the dialog.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 200 && data != null) {
                String photoPath;
                // KITKAT (API 19) and later may return document Uris that need the handImage
                // branches. Older releases return content Uris, which are queried directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    photoPath = handImage(data);
                } else {
                    photoPath = handImageLow(data);
                }
                if (photoPath != null) {
                    // The dialog is shown on the UI thread, and decodePhoto is run on a worker
                    // thread so recognition does not block it. decodeSuccess dismisses the dialog
                    // later, or decodeFail when the photo cannot be opened.
                    tipDialog.show();
                    // engineConfig, engine and tengineID are read from the activity's fields when
                    // the worker thread starts, while photoPath is captured as an effectively
                    // final local.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            decodePhoto(engineConfig, photoPath, engine, tengineID);
                        }
                    }, "WCameraPhotoActivityDecode").start();
                }
            }
        }
    }


    @Override
    protected FinderView setTipText(FinderView finderView) {
        if (tengineID == TengineID.TIDLPR) {
            finderView.setTipText("将车牌放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDBANK) {
            finderView.setTipText("将银行卡放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDCARD2) {
            finderView.setTipText("拍摄身份证");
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
        }
        return finderView;
    }

    @Override
    protected FinderView setWidthHeight(FinderView finderView) {
        int landscapeWidth = 66;
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Point point = getScreenResolution(this);
            float widthHeightRatio = ((float) Math.max(point.x, point.y)) / ((float) Math.min(point.x, point.y));

            if (widthHeightRatio > 1.78f) {
                landscapeWidth = 60;
            }
        }

        // TIDLPR gets fixed sizes that ignore landscapeWidth and sets no centre, so it keeps
        // whatever centre the FinderView already has.
        if (tengineID == TengineID.TIDLPR) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(35);
            finderView.setRectLandscapeWidthPercent(65);
            finderView.setRectLandscapeHeightPercentByWidth(35);
        } else if (tengineID == TengineID.TIDJSZCARD) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);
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
            finderView.setRectPortraitHeightPercentByWidth(130);
            landscapeWidth += 2;
            finderView.setRectLandscapeWidthPercent(landscapeWidth);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(50);
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(63);
            finderView.setRectLandscapeWidthPercent(landscapeWidth);
            finderView.setRectLandscapeHeightPercentByWidth(63);
        }
        return finderView;
    }

    /**
     * 操作选择的图片 适配API18以上
     *
     * @return 返回图片路径
     */
    private String handImage(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 如果是document类型的uri,则通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                //解析出数字格式的id
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // 新设备上的id也可以是 "raw:文件路径" 或 "msf:媒体库id"
                if (docId.startsWith("raw:")) {
                    // Everything after the "raw:" prefix is already a file system path, so no
                    // query is needed.
                    imagePath = docId.substring("raw:".length());
                } else if (docId.startsWith("msf:")) {
                    // An "msf:" id is treated as a row id in the external images table and is
                    // queried without a selection.
                    imagePath = getImagePath(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            Long.valueOf(docId.substring("msf:".length()))), null);
                } else {
                    // A bare numeric id is appended to the public downloads content Uri, and that
                    // row's DATA column is read.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.valueOf(docId));
                    imagePath = getImagePath(contentUri, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //如果是content类型的uri
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            //如果是file类型的uri,直接获取图片路径即可
            imagePath = uri.getPath();
        }

        return imagePath;
    }

    /**
     * 获取图片的路径
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        //通过uri和selection来获取真实的图片路径
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
                // Reads only the first row's DATA column. If there are no rows, no such column, or
                // the cursor is null, the result is null.
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            // The cursor is closed whether or not a path was found, but only when the query
            // returned one.
            cursor.close();
        }
        return path;
    }

    /**
     * 操作选择的图片 适配API18 以下
     *
     * @return 返回图片路径
     */
    private String handImageLow(Intent data) {
        // The picked Uri is queried as-is, with no selection, and only its DATA column is read.
        Uri uri = data.getData();
        return getImagePath(uri, null);
    }

    /**
     * Runs on a worker thread. The file is decoded twice: first to learn its width and height,
     * then again with the RGB_565 options, with that full rectangle as the padding argument. A file
     * that cannot be opened ends the screen through decodeFail.
     */
    protected void decodePhoto(EngineConfig engineConfig, final String path, TRECAPI tengine, TengineID tengineID) {
        try {
            // These RGB_565 options are applied only to the second decode. The first decode uses
            // defaults and serves only to measure the image.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inMutable = false;
            FileInputStream fis = new FileInputStream(path);
            // decodeStream returns null for a file it cannot decode; the second decode then
            // returns null too, and CustomOcrDecode answers it with code 802.
            Bitmap newBmp = BitmapFactory.decodeStream(fis);
            // A file that decodes to null yields a 0x0 rectangle rather than a
            // NullPointerException.
            int oldWidth = newBmp == null ? 0 : newBmp.getWidth();
            int oldHeight = newBmp == null ? 0 : newBmp.getHeight();
            fis.close();
            FileInputStream fisn = new FileInputStream(path);
            final Bitmap bitmap = BitmapFactory.decodeStream(fisn, new Rect(0, 0, oldWidth, oldHeight), options);
            fisn.close();
            // takeBitmap is assigned on the worker thread before decodeSuccess is posted, so the
            // UI-thread code that runs later sees it.
            takeBitmap = bitmap;
            // Recognition runs here on the worker thread. Only IOException and its subclass
            // FileNotFoundException are caught below. FileNotFoundException has to be listed first
            // because it is the subclass, and both handlers post decodeFail with TAKE.
            final InfoCollection info = CustomOcrDecode.decode(engineConfig, bitmap, tengine, tengineID);
            // decodeSuccess dismisses a dialog and finishes the activity, so it is posted to the
            // UI thread rather than called from the worker.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    decodeSuccess(EngineConfig.EngingModeType.TAKE, info);
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    decodeFail(EngineConfig.EngingModeType.TAKE);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    decodeFail(EngineConfig.EngingModeType.TAKE);
                }
            });
        }
    }

    @Override
    protected boolean decodeSuccess(EngineConfig.EngingModeType type, InfoCollection infoCollection) {
        if (type == EngineConfig.EngingModeType.TAKE) {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
        }
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", infoCollection);
        intent.putExtras(bundle);
        setResult(engineConfig.getResultCode(), intent);
        finish();
        return true;
    }

    protected void decodeException(EngineConfig.EngingModeType type, Exception e) {

    }

    @Override
    protected boolean decodeFail(EngineConfig.EngingModeType type) {
        if (type == EngineConfig.EngingModeType.TAKE) {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
        }
        if (type == EngineConfig.EngingModeType.TAKE) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public Point getScreenResolution(Context context) {
        Point point = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            Class<?> c = Class.forName("android.view.Display");

            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);

            point.x = displayMetrics.widthPixels;
            point.y = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return point;
    }
}
