/*
 * Turns screen RGBA frames and camera YUV frames into Base64 JPEG strings. Both encode methods
 * fill one reused int array of opaque ARGB pixels by walking each plane with its row and pixel
 * strides, and then call compress. compress copies that array into a reused Bitmap, writes JPEG
 * into a reused stream and Base64-encodes the bytes. The methods that touch these buffers are
 * synchronized on the instance, so one frame is encoded at a time; after release() the next encode
 * allocates the buffers again.
 */
package se.velberel.vr;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Kodar bildrutor till Base64-JPEG: skärmens RGBA_8888 och kamerans YUV_420_888. Radsteg och
 * pixelsteg följs, så utfyllnad i planen hoppas över. Buffertarna behålls mellan bilderna och
 * frigörs med release().
 */
final class FrameEncoder {
    private int[] pixels;
    private Bitmap bitmap;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    synchronized String encodeRgba(Image image, int quality) {
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int[] argb = pixels(w * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Byte offset of pixel (x, y). With rows of 192 bytes and 4 bytes a pixel, (39,
                // 10) starts at 10*192 + 39*4 = 2076, and row bytes past column w-1 are never
                // read.
                int i = y * rowStride + x * pixelStride;
                // RGBA i minnet blir ARGB i Bitmap; alfa ignoreras eftersom JPEG saknar den.
                argb[y * w + x] = 0xFF000000 | (buffer.get(i) & 0xFF) << 16
                        | (buffer.get(i + 1) & 0xFF) << 8 | (buffer.get(i + 2) & 0xFF);
            }
        }
        return compress(w, h, quality);
    }

    /** Kamerans YUV (fullt omfång, BT.601) räknas om till RGB; U och V delas av 2x2 pixlar. */
    synchronized String encodeYuv(Image image, int quality) {
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int yRow = planes[0].getRowStride();
        int yPixel = planes[0].getPixelStride();
        int cRow = planes[1].getRowStride();
        int cPixel = planes[1].getPixelStride();
        int[] argb = pixels(w * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = yBuffer.get(y * yRow + x * yPixel) & 0xFF;
                // One chroma sample serves a 2x2 block, so pixels (0,0), (1,0), (0,1) and (1,1)
                // all read offset 0. With an interleaved pixel stride of 2, x = 2 and 3 read
                // offset 2.
                int c = (y / 2) * cRow + (x / 2) * cPixel;
                int u = (uBuffer.get(c) & 0xFF) - 128;
                int v = (vBuffer.get(c) & 0xFF) - 128;
                // The coefficients are scaled by 1024 and shifted back. For Y 76, U 85, V 255 (u
                // -43, v 127) this gives r 254 and g 1, and b -1 because the shift floors -78045
                // to -77; clamp then makes b 0.
                int r = clamp(luma + ((1436 * v) >> 10));
                int g = clamp(luma - ((352 * u + 731 * v) >> 10));
                int b = clamp(luma + ((1815 * u) >> 10));
                argb[y * w + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return compress(w, h, quality);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }

    private int[] pixels(int count) {
        // A new array is made only when the pixel count changes, so a 40x20 frame and a 20x40
        // frame share one array.
        if (pixels == null || pixels.length != count) pixels = new int[count];
        return pixels;
    }

    private String compress(int w, int h, int quality) {
        if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            if (bitmap != null) bitmap.recycle();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        out.reset();
        // compress reads the field that pixels() just filled, so callers must fill it for the same
        // w and h first.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    synchronized void release() {
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
        pixels = null;
        out.reset();
    }
}
