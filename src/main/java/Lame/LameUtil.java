/*
 * convertmp3 opens the WAV, and encode walks its RIFF chunks to find the format and then the
 * sample data. writeMp3 feeds the samples to LAME in blocks and writes each block's MP3 bytes
 * straight to the output file. newLame builds a fresh encoder object graph on every call, so
 * conversions share no encoder state. The read helpers handle RIFF's little-endian fields on top
 * of DataInputStream, which reads big-endian.
 */
package Lame;

import android.util.Log;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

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

/**
 * Voice messages: turns a PCM WAV file (8 or 16 bit, mono or stereo) into an MP3 file with LAME
 * (the jump3r Java port's own encoder, which needs no javax.sound). Runs on the caller's thread; a
 * failure is logged and leaves no MP3.
 */
public class LameUtil {
    private static final String TAG = "LameUtil";

    /**
     * The caller gets no error. A failure deletes any partly written MP3, so the caller can test
     * whether the file exists.
     */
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
            // The RIFF size is skipped; chunks are read until a data chunk appears, whatever that
            // size says.
            readIntLE(in);
            if (!"WAVE".equals(readTag(in))) {
                throw new IOException("not a WAVE file");
            }
            int channels = 0, sampleRate = 0, bits = 0;
            // Ends only at a data chunk. A file without one runs into an EOFException in readTag
            // or skip, which convertmp3 catches.
            while (true) {
                String id = readTag(in);
                // Chunk sizes are unsigned 32-bit values; the mask keeps sizes above 2 GB
                // positive.
                long size = readIntLE(in) & 0xffffffffL;
                if (id.equals("fmt ")) {
                    int format = readShortLE(in);
                    channels = readShortLE(in);
                    sampleRate = readIntLE(in);
                    readIntLE(in);
                    readShortLE(in);
                    bits = readShortLE(in);
                    // The six reads take 16 bytes, and the rest of the chunk is skipped, plus a
                    // pad byte when the size is odd. A 40-byte extensible fmt skips 24, and a
                    // 17-byte one skips 1 + 1 = 2.
                    skip(in, size - 16 + (size & 1));
                    // 1 = PCM, 0xFFFE = extensible (PCM with a channel mask).
                    if (format != 1 && format != 0xFFFE) {
                        throw new IOException("not PCM: format " + format);
                    }
                } else if (id.equals("data")) {
                    if (sampleRate == 0) {
                        throw new IOException("data before fmt");
                    }
                    // The stream is left at the first sample byte, and nothing after the data
                    // chunk is read.
                    writeMp3(in, size, channels, sampleRate, bits, mp3);
                    return;
                } else {
                    // Any other chunk is skipped together with the pad byte RIFF adds after an
                    // odd-sized chunk.
                    skip(in, size + (size & 1));
                }
            }
        }
    }

    /** Samples per channel handed to LAME at a time. */
    private static final int FRAMES = 4096;

    private static void writeMp3(InputStream in, long dataSize, int channels, int sampleRate, int bits, File mp3)
            throws IOException {
        // Anything else, such as 24-bit or more than two channels, is refused before the MP3 file
        // is created.
        if (channels < 1 || channels > 2 || (bits != 8 && bits != 16)) {
            throw new IOException("unsupported WAV: " + channels + " channels, " + bits + " bit");
        }
        Lame lame = newLame();
        // lame_init gives the defaults that the fields below change. lame_init_params has to come
        // after those assignments, because it derives the encoder settings from them.
        LameGlobalFlags gfp = lame.lame_init();
        gfp.num_channels = channels;
        gfp.in_samplerate = sampleRate;
        gfp.quality = 5; // LAME's middle quality; the bitrate and channel mode are LAME's defaults.
        // Keeps the encoder from adding tag bytes to the output on its own.
        gfp.write_id3tag_automatic = false;
        if (lame.lame_init_params(gfp) < 0) {
            throw new IOException("LAME can't encode " + sampleRate + " Hz, " + channels + " channels");
        }
        // getAbsoluteFile makes sure a bare relative name still yields a parent directory to
        // create.
        File parent = mp3.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(mp3))) {
            // Bytes per sample frame: stereo 16-bit is 2*16/8 = 4, so raw holds 4096*4 = 16384
            // bytes.
            int frameBytes = channels * bits / 8;
            byte[] raw = new byte[FRAMES * frameBytes];
            int[][] pcm = new int[2][FRAMES];
            // LAME's worst case for n samples is 1.25 n + 7200 bytes.
            byte[] buffer = new byte[FRAMES * 5 / 4 + 7200];
            // Counts down the data chunk's declared size.
            long left = dataSize;
            while (left > 0) {
                // Capped at left so reading stops at the end of the data chunk: with 10000 bytes
                // left, 10000 are read, not 16384.
                int n = readFull(in, raw, (int) Math.min(raw.length, left));
                // A trailing partial frame is left out of the count, though its bytes still come
                // off left.
                int frames = n / frameBytes;
                if (frames == 0) {
                    break; // a data chunk longer than the file: encode what is there
                }
                left -= n;
                for (int f = 0; f < frames; f++) {
                    for (int c = 0; c < channels; c++) {
                        // Byte offset of channel c in frame f: in stereo 16-bit, frame 2, channel
                        // 1 is at 2*4 + 1*2 = 10. The sample then goes into the top bits of an
                        // int. Bytes 0x34 0x12 give 0x12340000, with the sign carried by raw[i +
                        // 1] << 24. An 8-bit 0x80 gives 0.
                        int i = f * frameBytes + c * bits / 8;
                        // LAME takes 32-bit signed samples; 8-bit WAV is unsigned, 16-bit little-endian.
                        pcm[c][f] = bits == 8 ? ((raw[i] & 0xff) - 128) << 24 : (raw[i] & 0xff) << 16 | raw[i + 1] << 24;
                    }
                }
                // For mono, pcm[channels - 1] is pcm[0], so the one row goes in as both left and
                // right.
                int written = lame.lame_encode_buffer_int(gfp, pcm[0], pcm[channels - 1], frames, buffer, 0, buffer.length);
                if (written < 0) {
                    throw new IOException("LAME encode error " + written);
                }
                // written can be 0 while LAME holds samples back for its next frame.
                out.write(buffer, 0, written);
            }
            // Writes the frames LAME still holds. Without this the end of the audio is lost. A
            // negative result writes nothing.
            int written = lame.lame_encode_flush(gfp, buffer, 0, buffer.length);
            out.write(buffer, 0, Math.max(written, 0));
        } finally {
            // Runs after try-with-resources has closed the output, and also when encoding threw.
            lame.lame_close(gfp);
        }
    }

    /** jump3r's encoder modules, wired to one another as its own encoder wires them. */
    private static Lame newLame() {
        // Every module is created once here and wired to the others before writeMp3 calls
        // lame_init.
        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);
        return lame;
    }

    private static String readTag(DataInputStream in) throws IOException {
        byte[] tag = new byte[4];
        in.readFully(tag);
        // Chunk ids are four ASCII bytes, such as "fmt " with its trailing space.
        return new String(tag, "US-ASCII");
    }

    private static int readIntLE(DataInputStream in) throws IOException {
        // The bytes are reversed, so 10 00 00 00 in the file reads as 16.
        return Integer.reverseBytes(in.readInt());
    }

    private static int readShortLE(DataInputStream in) throws IOException {
        // Masked to unsigned, so format 0xFFFE reads as 65534 rather than -2 and matches the check
        // in encode.
        return Short.reverseBytes(in.readShort()) & 0xffff;
    }

    /** Reads up to len bytes, fewer only at the end of the file, so samples are never split. */
    private static int readFull(InputStream in, byte[] buf, int len) throws IOException {
        int total = 0;
        while (total < len) {
            // read can return fewer bytes than asked before the end, hence the loop.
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
                // A skip of 0 is treated as end of file, so a truncated chunk ends the conversion
                // with an error.
                throw new EOFException();
            }
            n -= skipped;
        }
    }
}
