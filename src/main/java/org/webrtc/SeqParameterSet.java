/*
 * Recovers the picture size of an H.264 stream from its SPS. read first strips emulation
 * prevention bytes, then walks the SPS fields in order with BitReader, keeping the chroma, size,
 * frame and crop fields and discarding the rest. getPicSize turns the kept fields into pixels.
 * Fields after the cropping, such as the VUI, are not read.
 */
package org.webrtc;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * H.264 sequence parameter set (ITU-T H.264 7.3.2.1.1), read from the NAL payload that follows
 * the NAL header byte. Only what the picture size needs is kept.
 */
public class SeqParameterSet {
    /**
     * 1 (4:2:0) stays for profiles whose SPS does not carry chroma_format_idc.
     */
    private int chromaFormatIdc = 1;
    private boolean separateColourPlane;
    private int picWidthInMbsMinus1;
    private int picHeightInMapUnitsMinus1;
    private boolean frameMbsOnly;
    private boolean frameCropping;
    private int cropLeft;
    private int cropRight;
    private int cropTop;
    private int cropBottom;

    private static class BitReader {
        private final byte[] data;
        private int pos;

        BitReader(byte[] data) {
            this.data = data;
        }

        int u(int bits) {
            int value = 0;
            for (int i = 0; i < bits; i++) {
                if (pos >= data.length * 8) {
                    throw new IllegalArgumentException("SPS truncated");
                }
                // Most significant bit first; pos counts bits from the start of data.
                value = (value << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
                pos++;
            }
            return value;
        }

        int ue() {
            int zeros = 0;
            while (u(1) == 0) {
                zeros++;
            }
            // Exp-Golomb: the count of leading zeros is the length of the suffix, so bits 00111
            // give zeros 2, suffix 3 and value 3 + 3 = 6.
            return (1 << zeros) - 1 + u(zeros);
        }

        int se() {
            int v = ue();
            // Code numbers 1, 2, 3, 4 map to 1, -1, 2, -2.
            return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2);
        }
    }

    /** Reads the SPS from buf's position to its limit; throws on a truncated one. */
    public static SeqParameterSet read(ByteBuffer buf) {
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        int zeros = 0;
        while (buf.hasRemaining()) {
            int b = buf.get() & 0xff;
            // In the bitstream 00 00 03 stands for 00 00; the 03 is dropped and the zero count
            // restarts, so 00 00 03 01 reads as 00 00 01.
            if (zeros == 2 && b == 3) {
                zeros = 0;
                continue;
            }
            rbsp.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        BitReader r = new BitReader(rbsp.toByteArray());
        SeqParameterSet sps = new SeqParameterSet();
        int profileIdc = r.u(8);
        // Constraint flags and level_idc, then seq_parameter_set_id below.
        r.u(16);
        r.ue();
        // High and other extended profiles put the chroma format, bit depths and scaling matrices
        // before the common fields.
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44
                || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128
                || profileIdc == 138 || profileIdc == 139 || profileIdc == 134 || profileIdc == 135) {
            sps.chromaFormatIdc = r.ue();
            if (sps.chromaFormatIdc == 3) {
                sps.separateColourPlane = r.u(1) == 1;
            }
            r.ue();
            r.ue();
            r.u(1);
            if (r.u(1) == 1) {
                // 8 scaling lists, or 12 for 4:4:4; the first six are 4x4 (16 entries), the rest
                // 8x8 (64).
                for (int i = 0; i < (sps.chromaFormatIdc != 3 ? 8 : 12); i++) {
                    if (r.u(1) == 1) {
                        skipScalingList(r, i < 6 ? 16 : 64);
                    }
                }
            }
        }
        // log2_max_frame_num_minus4, then the picture order count type and its fields.
        r.ue();
        int pocType = r.ue();
        if (pocType == 0) {
            r.ue();
        } else if (pocType == 1) {
            r.u(1);
            r.se();
            r.se();
            int n = r.ue();
            for (int i = 0; i < n; i++) {
                r.se();
            }
        }
        // max_num_ref_frames, then the gaps in frame_num flag.
        r.ue();
        r.u(1);
        sps.picWidthInMbsMinus1 = r.ue();
        sps.picHeightInMapUnitsMinus1 = r.ue();
        sps.frameMbsOnly = r.u(1) == 1;
        if (!sps.frameMbsOnly) {
            r.u(1);
        }
        r.u(1);
        sps.frameCropping = r.u(1) == 1;
        if (sps.frameCropping) {
            sps.cropLeft = r.ue();
            sps.cropRight = r.ue();
            sps.cropTop = r.ue();
            sps.cropBottom = r.ue();
        }
        return sps;
    }

    private static void skipScalingList(BitReader r, int size) {
        int last = 8;
        int next = 8;
        for (int j = 0; j < size; j++) {
            if (next != 0) {
                // Deltas are read until next becomes 0; the values are dropped, only the bits are
                // consumed.
                next = (last + r.se() + 256) % 256;
            }
            last = next == 0 ? last : next;
        }
    }

    /** {width, height} after cropping, or null when the SPS gives no size. */
    public int[] getPicSize() {
        int width = (picWidthInMbsMinus1 + 1) * 16;
        // Without frame_mbs_only, map units are field macroblock pairs, so the height doubles.
        int height = (2 - (frameMbsOnly ? 1 : 0)) * (picHeightInMapUnitsMinus1 + 1) * 16;
        if (frameCropping) {
            int chroma = separateColourPlane ? 0 : chromaFormatIdc;
            int cropUnitX = chroma == 0 || chroma == 3 ? 1 : 2;
            // Example: 1080p codes 120 by 68 macroblocks (1920x1088) with crop bottom 4; in 4:2:0
            // frames the vertical unit is 2, so 1088 - 8 = 1080.
            int cropUnitY = (chroma == 1 ? 2 : 1) * (2 - (frameMbsOnly ? 1 : 0));
            width -= (cropLeft + cropRight) * cropUnitX;
            height -= (cropTop + cropBottom) * cropUnitY;
        }
        // A crop that takes the whole picture gives null.
        return width > 0 && height > 0 ? new int[]{width, height} : null;
    }
}
