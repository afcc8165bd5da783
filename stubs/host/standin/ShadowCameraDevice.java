// Stand-in for the camera device under Robolectric (a device can't be had): Robolectric's own
// ShadowCamera, plus the 4-argument takePicture it lacks, which photographs `scene` (what the lens
// sees) as JPEG; frameOf gives the scene as an NV21 preview frame for invokePreviewCallback.
package standin;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    /** What the lens sees. */
    public static Bitmap scene;

    @RealObject
    private Camera camera;

    /**
     * Runs callbacks before returning and never calls raw; Android delivers them later and calls
     * raw, with null data when unbuffered.
     */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scene.compress(Bitmap.CompressFormat.JPEG, 95, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The picture as NV21: the Y plane, then V and U for each 2x2 block (BT.601). */
    public static byte[] frameOf(Bitmap picture) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] argb = new int[w * h];
        picture.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                nv21[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int i = w * h + (y / 2) * w + x;
                    nv21[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }
}
