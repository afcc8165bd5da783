/*
 * Flattens the crop rectangle of a multi-plane camera Image into one byte array. The first plane
 * is copied at full resolution. The next two planes are copied at half width and half height and
 * interleaved after it: the third plane lands on even offsets and the second on odd offsets,
 * starting at width*height. Each row is read from the plane's ByteBuffer, and row padding is
 * skipped using the plane's row stride.
 */
package com.evrozo.android.cameraview;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

public class ImageConverter {

    public static byte[] convertToYuv(Image mImage) {
        Rect crop = mImage.getCropRect();
        int format = mImage.getFormat();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = mImage.getPlanes();
        // For a 640x480 crop at 12 bits per pixel, this is 640*480*12/8 = 460800 bytes: 307200 for
        // the first plane and 153600 for the two interleaved half-size planes.
        byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel(format) / 8];//图片像素尺寸宽高乘以每个像素的位数再除以8，YUV_420_888的话，format就是35
        // One scratch row, sized from the first plane's stride, is reused for every strided row of
        // every plane.
        byte[] rowData = new byte[planes[0].getRowStride()];

        int channelOffset = 0;
        int outputStride = 1;
        for (int i = 0; i < planes.length; i++) {//循环yuv三个平面
            switch (i) {
                case 0://Y平面
                    channelOffset = 0;//偏移为0
                    outputStride = 1;//每个像素1字节
                    break;
                case 1://U平面
                    channelOffset = width * height + 1;//偏移是w*h+1
                    outputStride = 2;//间隔一个
                    break;
                case 2://V平面
                    channelOffset = width * height;//偏移为w*h
                    outputStride = 2;//间隔一个
                    break;
            }

            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // Chroma planes are subsampled by two in both directions, so their size and crop
            // origin are halved. A 640x480 crop at left 10, top 20 reads 320x240 samples starting
            // at row 10, column 5.
            int shift = (i == 0) ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;
            // Start at the crop's top-left sample: whole rows via rowStride, then columns via
            // pixelStride.
            buffer.position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));
            int length = data.length;
            int rowDateLength = rowData.length;
            for (int row = 0; row < h; row++) {
                int bytesRead = -1;
                // The bulk copy is taken only for the first plane with contiguous samples;
                // interleaved output always goes sample by sample.
                if (pixelStride == 1 && outputStride == 1) {//像素紧凑排列时整行直接拷贝
                    bytesRead = w;
                    buffer.get(data, channelOffset, w);//读取这一行的数据
                    channelOffset += w;
                } else {
                    // Reads up to and including the row's last sample but no trailing padding,
                    // e.g. w=320, pixelStride=2 gives 639 bytes.
                    int length2 = (w - 1) * pixelStride + 1;
                    bytesRead = length2;
                    buffer.get(rowData, 0, length2); //使用静态缓冲区拷贝以优化速度
                    for (int col = 0; col < w; col++) {
                        // Samples whose index would fall outside the scratch row or the output
                        // array are skipped instead of throwing, and channelOffset then does not
                        // advance.
                        if (col * pixelStride < rowDateLength && col * pixelStride >= 0) {//最多拷贝数组正常范围的元素数据
                            if (channelOffset < length && channelOffset >= 0) {
                                data[channelOffset] = rowData[col * pixelStride];//获取临时缓冲区的相应的byte数据
                                channelOffset += outputStride;
                            }
                        }
                    }
                }

                // Skipping the padding only between rows keeps the position from being pushed past
                // the end of the plane after its last row.
                if (row < h - 1) {
                    // Move buffer position to the beginning of the next row.
                    buffer.position(buffer.position() + rowStride - bytesRead);
                }
            }
        }
        return data;
    }
}
