package com.wellebex.base;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

/** The app's activity base: clicks of its views come to {@link #onClick(View)}. */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

    /** Shows the picture resId in imageView at the screen's width, its height keeping the picture's ratio. */
    public void scaleImage(Context context, ImageView imageView, int resId) {
        // inJustDecodeBounds reads only the picture's size into options and builds no bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // With no layout params, or a size that couldn't be read, the height is left as it is.
        if (params != null && options.outWidth > 0) {
            // The long keeps width * height from overflowing int. Example: 1080 wide, picture
            // 750x1334, gives 1080 * 1334 / 750 = 1920 (1920.96 cut down).
            params.height = (int) ((long) width * options.outHeight / options.outWidth);
            imageView.setLayoutParams(params);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(resId);
    }
}
