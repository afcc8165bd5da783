/*
 * Preview backed by a TextureView inflated into the parent. Texture listener callbacks keep the
 * stored size current, rebuild the display transform, and announce readiness when the texture
 * appears or is resized. Its size is cleared when the texture is destroyed. The transform matrix
 * rotates content inside the view's own width and height according to the last display orientation
 * set.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

class TextureViewPreview extends Preview {

    private final TextureView textureView;

    /**
     * Rotation in degrees applied by updateTransform. Only 90, 180 and 270 change the matrix.
     */
    private int displayOrientation;

    TextureViewPreview(Context context, ViewGroup parent) {
        final View view = View.inflate(context, R.layout.texture_view, parent);
        textureView = view.findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            //当SurfaceTexture准备使用的时候调用
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                // The size must be set first, because updateTransform reads getWidth and getHeight
                // to build its corner mapping.
                updateTransform();
                notifyReady();
            }

            //返回真的时候，SurfaceTexture会即将被销毁，所以没有东西应该被绘制后返回，如果返回错误的话，需要手动调用 surface.release（）来释放资源
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                setSize(0, 0);
                return true;
            }

            //提供了一帧数据更新的时候就调用这个方法
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

            //当SurfaceTexture 的缓冲区大小变化的时候调用此方法
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                updateTransform();
                notifyReady();
            }

        });
    }

    @Override
    void onSizeChanged(int width, int height) {
        // Assumes the texture already exists, since it is dereferenced without a check, and
        // matches its buffer size to the new preview size.
        textureView.getSurfaceTexture().setDefaultBufferSize(width, height);
    }

    @Override
    View getView() {
        return textureView;
    }

    @Override
    Surface getSurface() {
        // Each call wraps the current texture in a newly created Surface object.
        return new Surface(textureView.getSurfaceTexture());
    }

    @Override
    SurfaceTexture getOutput() {
        return textureView.getSurfaceTexture();
    }

    @Override
    Class getOutputClass() {
        return SurfaceTexture.class;
    }

    @Override
    void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        updateTransform();
    }

    @Override
    boolean isReady() {
        // Unlike the SurfaceView variant, readiness depends only on whether the texture exists,
        // not on a nonzero size.
        return textureView.getSurfaceTexture() != null;
    }

    void updateTransform() {
        Matrix matrix = new Matrix();
        // True for 90 and 270. Each corner is mapped onto another corner of the same box, so the
        // content turns a quarter while keeping the view's width and height. For 90, top-left
        // (0,0) goes to (0,height) and top-right (width,0) goes to (0,0).
        if (displayOrientation % 180 == 90) {
            final int width = getWidth();
            final int height = getHeight();
            // 旋转
            matrix.setPolyToPoly(
                    new float[]{
                            0.f, 0.f, // 左上
                            width, 0.f, // 右上
                            0.f, height, // 左下
                            width, height, // 右下
                    }, 0,
                    displayOrientation == 90 ?
                            // 左下、左上、右下、右上
                            new float[]{
                                    0.f, height,
                                    0.f, 0.f,
                                    width, height,
                                    width, 0.f,
                            } : // 右上、右下、左上、左下
                            new float[]{
                                    width, 0.f,
                                    width, height,
                                    0.f, 0.f,
                                    0.f, height,
                            }, 0,
                    4);
        } else if (displayOrientation == 180) {
            // Turns the content about the view's center. Any other value, such as 0, leaves the
            // identity matrix.
            matrix.postRotate(180, getWidth() / 2, getHeight() / 2);
        }
        // The transform is always replaced, so switching back to 0 removes any earlier rotation.
        textureView.setTransform(matrix);
    }

}
