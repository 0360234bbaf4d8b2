package se.velberel.vr;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Kodar bildrutor till Base64-JPEG: skärmens RGBA_8888 och kamerans YUV_420_888. Buffertarna
 * behålls mellan bilderna och frigörs med release().
 */
final class FrameEncoder {
    private int[] pixels;
    private byte[] nv21;
    private Bitmap bitmap;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Läser varje rad för sig, så att utfyllnad i radsteget hoppas över. */
    synchronized String encodeRgba(Image image, int quality) {
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        if (pixels == null || pixels.length != w * h) pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * rowStride;
            for (int x = 0; x < w; x++) {
                int i = row + x * pixelStride;
                // RGBA i minnet blir ARGB i Bitmap; alfa ignoreras eftersom JPEG saknar den.
                pixels[y * w + x] = 0xFF000000 | (buffer.get(i) & 0xFF) << 16
                        | (buffer.get(i + 1) & 0xFF) << 8 | (buffer.get(i + 2) & 0xFF);
            }
        }
        if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            if (bitmap != null) bitmap.recycle();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        out.reset();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Packar om planen till NV21 (Y, sedan V och U omväxlande) med hänsyn till radsteg och pixelsteg. */
    synchronized String encodeYuv(Image image, int quality) {
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        int size = w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
        if (nv21 == null || nv21.length != size) nv21 = new byte[size];
        copyPlane(planes[0], w, h, nv21, 0, 1);
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        copyPlane(planes[2], cw, ch, nv21, w * h, 2);
        copyPlane(planes[1], cw, ch, nv21, w * h + 1, 2);
        out.reset();
        new YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static void copyPlane(Image.Plane plane, int w, int h, byte[] target, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int o = offset;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                target[o] = buffer.get(y * rowStride + x * pixelStride);
                o += step;
            }
        }
    }

    synchronized void release() {
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
        pixels = null;
        nv21 = null;
        out.reset();
    }
}
