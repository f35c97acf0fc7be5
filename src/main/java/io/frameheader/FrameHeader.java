/*
 * Builds a fixed 13-byte frame header from a one-byte type code. The constructor fills constant
 * magic, version and size fields, zeroes both counters and picks a two-byte flag pair by type.
 * toBytes then joins the fields in a set order. Unknown type codes get no flags, so their last two
 * output bytes stay zero.
 */
package io.frameheader;

/**
 * Frame header: magic "SII", version tag, size tag, type code,
 * two two-byte counters and type-specific flags.
 */
public class FrameHeader {

    private byte[] magic = new byte[3];
    private byte[] versionTag = new byte[2];
    private byte[] sizeTag = new byte[1];
    private byte[] offsetA = new byte[2];
    private byte[] offsetB = new byte[2];

    private byte[] typeCode = new byte[1];
    /**
     * Points at one of the shared static flag arrays rather than a copy, so those arrays must
     * never be modified through an instance.
     */
    private byte[] flags;

    public FrameHeader(byte type) {
        magic[0] = 83;
        magic[1] = 73;
        magic[2] = 73;
        versionTag[0] = versionTag[1] = 0;
        sizeTag[0] = (byte)192;
        offsetA[0] = offsetA[1] = 0;
        offsetB[0] = offsetB[1] = 0;
        typeCode[0] = type;
        // These are signed byte comparisons: an unsigned type 128 arrives as (byte)-128 and 136 as
        // (byte)-120, matching the array names.
        if (type == 0) {
            flags = flagsType0;
        } else if (type == 64) {
            flags = flagsType64;
        } else if (type == (byte)-128) {
            flags = flagsType128;
        } else if (type == (byte)-120) {
            flags = flagsType136;
        } else {
            flags = new byte[0];
        }
    }

    private static final byte[] flagsType0 = {8, 0};
    private static final byte[] flagsType64 = {8, 0};
    private static final byte[] flagsType128 = {0, 0};
    private static final byte[] flagsType136 = {(byte)128, 0};

    public byte[] toBytes() {
        // The size is 11 fixed bytes plus 2 flag bytes; with an empty flags array the tail keeps
        // its zero initial values.
        byte[] out = new byte[13];
        int offset = 0;
        System.arraycopy(magic, 0, out, offset, magic.length);
        offset += magic.length;
        System.arraycopy(versionTag, 0, out, offset, versionTag.length);
        offset += versionTag.length;
        System.arraycopy(sizeTag, 0, out, offset, sizeTag.length);
        offset += sizeTag.length;
        // The type code goes right after the size tag and before both counters, which differs from
        // the field declaration order.
        System.arraycopy(typeCode, 0, out, offset, typeCode.length);
        offset += typeCode.length;
        System.arraycopy(offsetA, 0, out, offset, offsetA.length);
        offset += offsetA.length;
        System.arraycopy(offsetB, 0, out, offset, offsetB.length);
        offset += offsetB.length;
        System.arraycopy(flags, 0, out, offset, flags.length);
        offset += flags.length;

        return out;
    }
}
