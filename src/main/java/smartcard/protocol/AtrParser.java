/*
 * Parses a smart-card Answer To Reset into an AtrParams and derives the parameter block that
 * ReaderLink sends to the reader. parseAtr walks the interface bytes grade by grade, steered by
 * presence nibbles, then sets protocol type, clock rate, historical and trailing bytes.
 * buildProtocolParams reads those fields and returns a 7-byte block for protocol type 1, a 5-byte
 * block for type 0, or null otherwise.
 */
package smartcard.protocol;

abstract class AtrParser {
    
    /**
     * Number of set bits in each 4-bit value, meaning how many interface bytes a presence nibble
     * announces; for example 0x9 maps to 2.
     */
    static byte[] indexTable = { 0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4 };
    /**
     * pickRate indexes this table by a rate byte's high nibble and multiplierTable by its low
     * nibble.
     */
    static int[] divisorTable = { 372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0 };
    static int[] multiplierTable = { 0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0 };
    static byte defaultProtocol = 0x16;
    
    static public int parseAtr(byte[] inBuff, int inLen, AtrParams atrParams) {
        
        StringBuilder buf = new StringBuilder();
        for(int i = 0; i < inLen; i++)
        {
            String tmp = new String();
            buf.append(String.format(tmp, inBuff[i]));
        }
        System.out.println("" + buf.toString());
        
        byte[] atr= new byte[inLen];
        System.arraycopy(inBuff, 0, atr, 0, inLen);

        System.arraycopy(inBuff, 0, atrParams.atrBytes=new byte[inLen], 0, inLen);
        atrParams.length = inLen;

        atrParams.firstByte = atr[0];
        atrParams.secondByte = atr[1];
        // The low nibble of the second byte gives the historical byte count.
        atrParams.historicalLength = atrParams.secondByte & 0x0F;

        int index = 1;
        // The high nibble marks which grade-0 slots follow: bits 1, 2, 4 and 8 select slots 0 to
        // 3.
        int presenceFlags = (atrParams.secondByte>>4);
        int grade = 0;
        while (index < inLen) {

            // Returns -1 when the announced bytes would reach or pass the end; with index 1 and
            // flags 0x9, inLen must be above 3.
            if (index+indexTable[presenceFlags & 0x0000000F] < inLen) {
            } else {
                return -1;
            }
            if ((presenceFlags & 0x00000001) != 0) {
                atrParams.interfaceParams[grade][0].value = atr[++index];
                atrParams.interfaceParams[grade][0].present = true;
            } else {
                atrParams.interfaceParams[grade][0].present = false;
            }
            if ((presenceFlags & 0x00000002) != 0) {
                atrParams.interfaceParams[grade][1].value = atr[++index];
                atrParams.interfaceParams[grade][1].present = true;
            } else {
                atrParams.interfaceParams[grade][1].present = false;
            }
            if ((presenceFlags & 0x00000004) != 0) {
                atrParams.interfaceParams[grade][2].value = atr[++index];
                atrParams.interfaceParams[grade][2].present = true;
            } else {
                atrParams.interfaceParams[grade][2].present = false;
            }
            if ((presenceFlags & 0x00000008) != 0) {
                atrParams.interfaceParams[grade][3].value = atr[++index];
                atrParams.interfaceParams[grade][3].present = true;
                // A present slot 3 supplies the next grade's presence nibble from its high nibble;
                // without slot 3 the walk stops.
                presenceFlags = (atrParams.interfaceParams[grade][3].value>>4);
                grade++;
            } else {
                atrParams.interfaceParams[grade][3].present = false;
                break;
            }
        }
        if (atrParams.interfaceParams[0][3].present) {
            // Protocol type is the low nibble of grade 0's slot 3, or 0 when that slot is absent.
            atrParams.protocolType = atrParams.interfaceParams[0][3].value & 0x0F;
        } else {
            atrParams.protocolType = 0;
        }
        
        // Takes slot 0 of the first grade from 1 upward that has it, unsigned; if none has it, i
        // ends above grade and clockRate falls back to 32.
        int i = 1;
        while (i <= grade) {
            if (atrParams.interfaceParams[i][0].present) {
                atrParams.clockRate = atrParams.interfaceParams[i][0].value & 0x000000FF;
                break;
            }
            i++;
        }
        if (i > grade) {
            atrParams.clockRate = 32;
        }

        // Historical bytes start right after the last interface byte. Example: ATR 3B 02 14 50 has
        // no interface bytes, so index stays 1, bytes 14 50 are copied, protocol type is 0, clock
        // rate 32 and extraBytes null.
        System.arraycopy(atr, index + 1, atrParams.historicalBytes, 0, atrParams.historicalLength);
        if (index + 1 + atrParams.historicalLength < inLen) {
            atrParams.extraBytes = new byte[inLen - (index + 1 + atrParams.historicalLength)];
            System.arraycopy(atr, index + 1 + atrParams.historicalLength, atrParams.extraBytes, 0, atrParams.extraBytes.length);
        } else {
            atrParams.extraBytes = null;
        }
        return 0;
    }

    /**
     * Returns the byte whose multiplier-to-divisor ratio is smaller, preferring the suggested one
     * on a tie. Example: 0x11 gives 1/372; card value 0x10 gives 0/372, so 0x10 wins.
     */
    static private byte pickRate(byte tA1Suggested, byte tA1Default) {
        if (((float) multiplierTable[tA1Suggested & 0x0F] / divisorTable[(tA1Suggested >> 4) & 0x0F])
                <= ((float) multiplierTable[tA1Default & 0x0F] / divisorTable[(tA1Default >> 4) & 0x0F]))
            {
            return tA1Suggested;
        } else {
            return tA1Default;
        }
    }
    
    
    static public byte[] buildProtocolParams(AtrParams atrParams)
    {       
        // Type 1 starts from fixed defaults and replaces byte 0 via pickRate, plus bytes 2, 3 and
        // 5, each from its ATR slot only when that slot is present.
        if(getProtocolType(atrParams) == 1) {

            System.out.println("--------- getProtocol: T1 ");

            byte[] protocolParms = new byte[7];

            protocolParms[0x00] = 0x11;
            protocolParms[0x01] = 0x10;
            protocolParms[0x02] = 0x00;
            protocolParms[0x03] = 0x4D;
            protocolParms[0x04] = 0x00;
            protocolParms[0x05] = 0x20;
            protocolParms[0x06] = 0x00;

            if (atrParams.interfaceParams[0][0].present) {
                protocolParms[0] = pickRate((byte) 0x11, atrParams.interfaceParams[0][0].value);
                System.out.println(String.format("--------- baud_rate : 0x%02X", protocolParms[0]));
            } 

            for (int i = 2; i < 7; i++) {
              if (atrParams.interfaceParams[2][0].present) {
                protocolParms[5] = atrParams.interfaceParams[2][0].value;
                break;
              }
            }  

           for (int i = 2; i < 7; i++) {
             if (atrParams.interfaceParams[2][1].present) {
                protocolParms[3] = atrParams.interfaceParams[2][1].value;
                break;
             }
            }

            if (atrParams.interfaceParams[0][2].present) {
                protocolParms[2] = atrParams.interfaceParams[0][2].value;
            } 

            // Compared unsigned, so a value such as 0xA0 is lowered to 0x96.
            if((protocolParms[0] & 0xFF) > 0x96)
            {
                protocolParms[0] = (byte)0x96;
                System.out.println("--------- beyond 0x96 speed rate");
            }   

            return protocolParms;
        }
        else if(getProtocolType(atrParams) == 0) {

            System.out.println("--------- getProtocol: T0");

            // In the type 0 block only byte 0 can change, through pickRate.
            byte[] protocolParms = new byte[5];

            protocolParms[0x00] = 0x11;
            protocolParms[0x01] = 0x00;
            protocolParms[0x02] = 0x00;
            protocolParms[0x03] = 0x0A;
            protocolParms[0x04] = 0x00;

         if (atrParams.interfaceParams[0][0].present) {
                protocolParms[0] = pickRate((byte) 0x11, atrParams.interfaceParams[0][0].value);
                System.out.println(String.format("--------- baud_rate : 0x%02X", protocolParms[0]));
            } 

            return protocolParms;
        }

        return null;
    }
    
    /**
     * Returns the value parseAtr stored; before any parse the int field reads 0.
     */
    static public int getProtocolType(AtrParams atrParams){
        return atrParams.protocolType;
    }


}
