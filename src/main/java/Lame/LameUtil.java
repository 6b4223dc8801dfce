package Lame;

import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * Voice messages: turns a PCM WAV file (8 or 16 bit, mono or stereo) into an MP3 file with LAME
 * (the jump3r Java port). Runs on the caller's thread; a failure is logged and leaves no MP3.
 */
public class LameUtil {
    private static final String TAG = "LameUtil";

    public static void convertmp3(String wavPath, String mp3Path) {
        File mp3 = new File(mp3Path);
        try {
            encode(new File(wavPath), mp3);
            Log.i(TAG, "convertmp3 " + wavPath + " -> " + mp3Path + " (" + mp3.length() + " bytes)");
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "convertmp3 " + wavPath, e);
            mp3.delete();
        }
    }

    private static void encode(File wav, File mp3) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(wav)))) {
            if (!"RIFF".equals(readTag(in))) {
                throw new IOException("not a RIFF file");
            }
            readIntLE(in);
            if (!"WAVE".equals(readTag(in))) {
                throw new IOException("not a WAVE file");
            }
            int channels = 0, sampleRate = 0, bits = 0;
            while (true) {
                String id = readTag(in);
                long size = readIntLE(in) & 0xffffffffL;
                if (id.equals("fmt ")) {
                    int format = readShortLE(in);
                    channels = readShortLE(in);
                    sampleRate = readIntLE(in);
                    readIntLE(in);
                    readShortLE(in);
                    bits = readShortLE(in);
                    skip(in, size - 16 + (size & 1));
                    // 1 = PCM, 0xFFFE = extensible (PCM with a channel mask).
                    if (format != 1 && format != 0xFFFE) {
                        throw new IOException("not PCM: format " + format);
                    }
                } else if (id.equals("data")) {
                    if (sampleRate == 0) {
                        throw new IOException("data before fmt");
                    }
                    writeMp3(in, size, channels, sampleRate, bits, mp3);
                    return;
                } else {
                    skip(in, size + (size & 1));
                }
            }
        }
    }

    private static void writeMp3(InputStream in, long dataSize, int channels, int sampleRate, int bits, File mp3)
            throws IOException {
        if (channels < 1 || channels > 2 || (bits != 8 && bits != 16)) {
            throw new IOException("unsupported WAV: " + channels + " channels, " + bits + " bit");
        }
        AudioFormat source = new AudioFormat(sampleRate, 16, channels, true, false);
        LameEncoder encoder = new LameEncoder(source, LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_AUTO,
                LameEncoder.QUALITY_MIDDLE, false);
        File parent = mp3.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(mp3))) {
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] buffer = new byte[encoder.getMP3BufferSize()];
            byte[] raw = new byte[bits == 8 ? pcm.length / 2 : pcm.length];
            long left = dataSize;
            while (left > 0) {
                int n = readFull(in, raw, (int) Math.min(raw.length, left));
                if (n <= 0) {
                    break; // a data chunk longer than the file: encode what is there
                }
                left -= n;
                int length = n;
                if (bits == 8) {
                    // 8-bit WAV is unsigned; LAME takes signed 16-bit little-endian.
                    for (int i = 0; i < n; i++) {
                        int sample = ((raw[i] & 0xff) - 128) << 8;
                        pcm[2 * i] = (byte) sample;
                        pcm[2 * i + 1] = (byte) (sample >> 8);
                    }
                    length = 2 * n;
                } else {
                    System.arraycopy(raw, 0, pcm, 0, n);
                }
                int written = encoder.encodeBuffer(pcm, 0, length, buffer);
                out.write(buffer, 0, written);
            }
            int written = encoder.encodeFinish(buffer);
            out.write(buffer, 0, written);
        } finally {
            encoder.close();
        }
    }

    private static String readTag(DataInputStream in) throws IOException {
        byte[] tag = new byte[4];
        in.readFully(tag);
        return new String(tag, "US-ASCII");
    }

    private static int readIntLE(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static int readShortLE(DataInputStream in) throws IOException {
        return Short.reverseBytes(in.readShort()) & 0xffff;
    }

    /** Reads up to len bytes, fewer only at the end of the file, so samples are never split. */
    private static int readFull(InputStream in, byte[] buf, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(buf, total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                throw new EOFException();
            }
            n -= skipped;
        }
    }
}
