/*
 * Holds the parsed fields of a smart-card Answer To Reset, as filled by AtrParser.parseAtr and
 * later read by buildProtocolParams.
 */
package smartcard.protocol;

class AtrParams {


    public int length;
    public byte[] atrBytes;
    public byte firstByte;
    public byte secondByte;

    class Slot {
        public byte value;
        public boolean present;
    }

    /**
     * Seven grades of four slots each; the constructor fills every slot, so the parser never meets
     * a null Slot.
     */
    public Slot[][] interfaceParams = new Slot[7][];
    public int historicalLength;
    public byte[] historicalBytes;
    public byte[] extraBytes;
    public int protocolType;
    public int clockRate;

    public AtrParams() {
        for (int i = 0; i < 7; i++) {
            interfaceParams[i] = new Slot[4];
            for (int p = 0; p < 4; p++) {
                interfaceParams[i][p] = new Slot();
            }
        }
        // The historical count is a 4-bit value, so 15 bytes is the most it can hold.
        historicalBytes = new byte[15];
    }
}
