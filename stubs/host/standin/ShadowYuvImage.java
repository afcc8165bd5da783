// Stand-in for YuvImage's native JPEG encoder under Robolectric, which writes nothing there: it
// turns the NV21 data into pixels (BT.601) and has Bitmap encode them.
package standin;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Unlike Android's YuvImage, which also encodes YUY2 and rejects a rectangle outside the
        // image with IllegalArgumentException, this stub returns false for any format but NV21 and
        // checks no bounds.
        if (image.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] data = image.getYuvData();
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int i = w * h + (y / 2) * w + (x & ~1);
                int c = 298 * ((data[y * w + x] & 0xff) - 16);
                int v = (data[i] & 0xff) - 128;
                int u = (data[i + 1] & 0xff) - 128;
                int r = clamp((c + 409 * v + 128) >> 8);
                int g = clamp((c - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((c + 516 * u + 128) >> 8);
                argb[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return true;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
