/*
 * Wraps an asynchronous hardware H.264 MediaCodec whose input is drawn onto the Surface it
 * creates. create() configures and starts the codec with the Callback bound to the given Handler.
 * Each output buffer is copied out and returned to the codec at once. The codec-config buffer is
 * only stored, and each later key frame is sent with that config in front, while other frames go
 * to the Sink unchanged. release() acts only on its first call.
 */
package se.velberel.vr;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * H.264-kodning i hårdvara med en Surface som indata. Varje kodad bild (access unit) går till
 * Sink på den givna Handlerns tråd; en nyckelbild har SPS/PPS först så att sidans avkodare kan
 * börja på den.
 */
final class HwVideoEncoder {
    /**
     * Receives each access unit with its key-frame flag and its presentation time in microseconds,
     * and receives codec errors as text. Both arrive on the Handler's thread.
     */
    interface Sink {
        void onFrame(byte[] au, boolean keyframe, long ptsUs);

        void onError(String message);
    }

    private static final String TAG = "AChatVR";

    private final MediaCodec codec;
    private final Sink sink;
    private Surface surface;
    /** SPS/PPS från kodarens konfigurationsbuffert. */
    private byte[] config = new byte[0];
    /**
     * Guards release(), so that stop, release and the surface release run only on the first call.
     */
    private boolean released;

    private HwVideoEncoder(MediaCodec codec, Sink sink) {
        this.codec = codec;
        this.sink = sink;
    }

    /** Returnerar null när ingen kodare kan skapas. */
    static HwVideoEncoder create(int width, int height, int fps, int bitrate, Handler handler, Sink sink) {
        MediaCodec codec = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // En nyckelbild varannan sekund, och fler när sidan ber om dem ("kf").
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            HwVideoEncoder encoder = new HwVideoEncoder(codec, sink);
            // The callback is set before configure so that the codec runs in asynchronous mode and
            // reports on the handler's thread. createInputSurface must then come after configure
            // and before start.
            codec.setCallback(encoder.new Callback(), handler);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.surface = codec.createInputSurface();
            // Utan indatayta finns inget att rita bilderna på.
            if (encoder.surface == null) throw new IllegalStateException("Kodaren gav ingen indatayta");
            codec.start();
            return encoder;
        } catch (Exception e) {
            Log.w(TAG, "H.264-kodaren kunde inte skapas", e);
            // Any failure, including the missing surface above, releases a codec that was already
            // made, so the caller sees only null.
            if (codec != null) codec.release();
            return null;
        }
    }

    Surface surface() {
        return surface;
    }

    void requestKeyFrame() {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        try {
            codec.setParameters(params);
        } catch (RuntimeException ignored) {
            // Kodaren kan redan vara frigjord.
        }
    }

    synchronized void release() {
        if (released) return;
        released = true;
        // stop() may throw, for example after a codec error; release() still runs.
        try { codec.stop(); } catch (RuntimeException ignored) {}
        codec.release();
        if (surface != null) surface.release();
    }

    private final class Callback extends MediaCodec.Callback {
        @Override
        public void onInputBufferAvailable(MediaCodec mc, int index) {
            // Indata kommer via ytan.
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mc, int index, MediaCodec.BufferInfo info) {
            byte[] data;
            try {
                ByteBuffer buffer = mc.getOutputBuffer(index);
                // The bytes are copied so that the buffer can go back to the codec right away. If
                // getOutputBuffer gave null, the frame stays as info.size zero bytes. A failure
                // here drops the frame without telling the sink.
                data = new byte[info.size];
                if (buffer != null) {
                    buffer.position(info.offset);
                    buffer.get(data, 0, info.size);
                }
                mc.releaseOutputBuffer(index, false);
            } catch (RuntimeException e) {
                return;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // The config buffer only replaces the stored SPS/PPS and is never sent on its own.
                config = data;
                return;
            }
            boolean keyframe = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            // Before any config arrives, a key frame goes out alone. For example, config [0,1,7]
            // followed by key frame [0,1,8] gives [0,1,7,0,1,8].
            if (keyframe && config.length > 0) {
                byte[] au = new byte[config.length + data.length];
                System.arraycopy(config, 0, au, 0, config.length);
                System.arraycopy(data, 0, au, config.length, data.length);
                data = au;
            }
            sink.onFrame(data, keyframe, info.presentationTimeUs);
        }

        @Override
        public void onError(MediaCodec mc, MediaCodec.CodecException e) {
            sink.onError("Videokodaren fick ett fel: " + e.getDiagnosticInfo());
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mc, MediaFormat format) {
        }
    }
}
