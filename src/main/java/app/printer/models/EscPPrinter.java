/*
 * Builds byte command sequences for a printer and runs its start-up handshake over the inherited
 * manager. getCommand maps a numeric command code and up to four parameters onto private builders,
 * each of which copies a constant prefix and appends masked parameter bytes. initializePrinter
 * sends a start sequence, probes the printer and parses the 508-nibble reply into 254 capability
 * values through analyzeReceiveData and parseReceiveData, retrying or resetting when no reply
 * arrives. Two of those values go into maxHeight and cutMode, which isSupportById reads, so every
 * check that depends on extended support answers false until they are stored. mode and codeTable
 * are then validated, replaced by the constructor defaults if rejected, and sent; the public
 * printing and formatting overrides all throw.
 */
package app.printer.models;

import app.events.ErrorCodeException;
import app.manager.UsbSerialPort;
import app.types.Alignment;
import app.types.BarcodeSymbol;
import app.types.CloseRunTable;
import app.types.FontType;
import app.types.ImageMode;
import app.types.LayoutMode;
import app.logging.DebugLog;

import java.util.Arrays;
import java.util.Date;

/**
 * 打印机指令协议实现基类。
 *
 * <p>该类负责把上层传入的参数转换成对应的二进制控制序列，并在初始化时
 * 发送探测指令、解析打印机应答，再根据应答结果下发初始设置。</p>
 */
public abstract class EscPPrinter extends PrinterProtocol {

    /** 初始化命令。 */
    private final static byte[] initCommand = new byte[] {(byte)0x1B,(byte)0x40};

    /**
     * Followed by onFlag or offFlag in getStatusRequestCommand, and sent with onFlag inside both
     * initialization sequences.
     */
    private static final byte[] statusRequestPrefix = new byte[] {(byte)0x12,(byte)0x3D};

    private static final byte[] onFlag = new byte[] {(byte)0x01};

    private static final byte[] offFlag = new byte[] {(byte)0x00};

    /**
     * Appears twice in getSensorCommand, first with sensorFlagZero and then with sensorFlagOne,
     * and once with sensorFlagOne in initializePrinter.
     */
    private static final byte[] sensorCommandA = new byte[] {(byte)0x12,(byte)0x65};

    private static final byte[] sensorFlagOne = new byte[] {(byte)0x01};

    private static final byte[] sensorFlagZero = new byte[] {(byte)0x00};

    /** 用于读取打印机能力信息的探测指令序列。 */
    private static final byte[] probeSequence = new byte[]{(byte)0x11,(byte)0x40, (byte)0xAA, (byte)0x55, (byte)0x00, (byte)0xFF, (byte)0xAA, (byte)0x55, (byte)0x00,(byte)0xFF,
            (byte)0xAA, (byte)0x55, (byte)0x00, (byte)0xFF, (byte)0xAA, (byte)0x55,(byte)0x00,(byte)0xFF,0x44,0x41,0x52};

    /**
     * The current mode byte is appended by getInternationalCharsetCommand.
     */
    private static final byte[] internationalCharsetCommand = new byte[] {(byte)0x1B,(byte)0x52};

    /**
     * Completed by getCodePageCommand with either the raw codeTable byte or one of modeOne,
     * modeTwo or modeThree.
     */
    private static final byte[] codePageCommandPrefix = new byte[] {(byte)0x1B, (byte)0x74};

    /**
     * getCodePageCommand chooses modeOne for codeTable 1, modeTwo for 16 and modeThree for any
     * other value, but only when extended support is absent.
     */
    private static final byte[] modeOne = new byte[] {(byte)0x01};

    private static final byte[] modeTwo = new byte[] {(byte)0x02};

    private static final byte[] modeThree = new byte[] {(byte)0x03};

    /**
     * getKanjiCodeCommand appends kanjiOnFlag when codeTable is 1 and kanjiOffFlag otherwise.
     */
    private static final byte[] kanjiCodePrefix = new byte[] {(byte)0x1C, (byte)0x43};

    private static final byte[] kanjiOffFlag = new byte[] {(byte)0x00};

    private static final byte[] kanjiOnFlag = new byte[] {(byte)0x01};

    private static final byte[] panelSettingCommand = new byte[]{(byte)0x1B,(byte)0x77};

    private static final byte[] panelOn = new byte[] {(byte)0x01};

    private static final byte[] panelOff = new byte[] {(byte)0x00};

    private static final byte[] kanjiCancelCommand = new byte[] {(byte)0x1C, (byte)0x2E};

    private static final byte[] kanjiModeCommand = new byte[] {(byte)0x1C,(byte)0x21};

    private static final byte[] fontPrefixA = new byte[] {(byte)0x08};

    private static final byte[] fontPrefixB = new byte[] {(byte)0x04};

    private static final byte[] printModeCommand = new byte[] {(byte)0x1B,(byte)0x21};

    private static final byte[] printModeBit = new byte[] {(byte)0x08};

    private static final byte[] lineSpacingBit = new byte[] {(byte)0x20};

    private static final byte[] upsideDownBit = new byte[] {(byte)-128};

    private static final byte[] kanjiUnderlineCommand = new byte[] {(byte)0x1C, (byte)0x2D};

    private static final byte[] underlineOff = new byte[] {(byte)0x00};

    private static final byte[] underlineOn = new byte[] {(byte)0x01};

    private static final byte[] underlineDouble = new byte[] {(byte)0x02};

    private static final byte[] dleFormCommand = new byte[] {(byte)0x12, (byte)0x46};

    private static final byte[] boldOff = new byte[] {(byte)0x00};

    private static final byte[] boldOn = new byte[] {(byte)0x01};

    /**
     * Four-byte prefix; getRasterHeaderCommand appends the width in bytes and the height, each as
     * a low byte then a high byte.
     */
    private static final byte[] rasterInfoCommand = new byte[]{(byte)0x1D,(byte)0x76,(byte)0x30,(byte)0x00};

    private static final byte[] rotateCommand = new byte[]{(byte)0x12,(byte)0x54};

    private static final byte[] barcodeCommand = new byte[]{(byte)0x12,(byte)0x53};

    private static final byte[] barcodeTailCommand = new byte[]{(byte)0x12,(byte)0x56};

    private static final byte[] fillCommand = new byte[]{(byte)0x12,(byte)0x55};

    private static final byte[] printerLockCommand = new byte[]{(byte)0x12,(byte)0x6A};

    private static final byte[] cutStatusCommand = new byte[]{(byte)0x12,(byte)0x2A,(byte)0x32};

    private static final byte[] cutPrefixCommand = new byte[]{(byte)0x12,(byte)0x72};

    private static final byte[] movePrefixCommand = new byte[]{(byte)0x12,(byte)0x7B};

    private static final byte[] barcodePrefix = new byte[]{(byte)0x1D,(byte)0x6B};

    private static final byte[] graphicPrefix = new byte[]{(byte)0x1D,(byte)0x77};

    private static final byte[] heightPrefix = new byte[]{(byte)0x1D,(byte)0x68};

    private static final byte[] widthPrefix = new byte[]{(byte)0x1D,(byte)0x50};

    private static final byte[] fontCommandPrefix = new byte[]{(byte)0x1D,(byte)0x66};

    private static final byte[] hriPrefix = new byte[]{(byte)0x1D,(byte)(0x48)};

    private static final byte[] bitmapPrefixA = new byte[]{(byte)0x1D,(byte)0x70,(byte)0x00};

    private static final byte[] codeTablePrefix = new byte[]{(byte)0x1D,(byte)(0x6F)};

    private static final byte[] lineCountPrefix = new byte[]{(byte)0x1D,(byte)(0x6E)};

    private static final byte[] bitmapPrefixB = new byte[]{(byte)0x1D,(byte)0x70,(byte)0x01};

    private static final byte[] speedPrefix = new byte[]{(byte)0x12,(byte)0x3B};

    private static final byte[] bitmapPrefixC = new byte[]{(byte)0x1D,(byte)0x70,(byte)0x02};

    private static final byte[] bitmapPrefixD = new byte[]{(byte)0x1D,(byte)0x70,(byte)0x03};

    /**
     * Written by setLineCountLimit.
     */
    private int widthLimit;

    private int rowLimit;

    private int columnLimit;

    /**
     * Lower bound that maxHeight must reach for isSupportById to return true; written by
     * setMarginLimit.
     */
    private int limitDots;

    /** 打印机应答中读取的能力值，0xFF 表示尚未取得。 */
    protected int maxHeight = 0xFF;

    /** 打印机应答中读取的能力值，0xFF 表示尚未取得。 */
    protected int cutMode = 0xFF;

    /** 当前 mode 不受支持时使用的缺省值。 */
    private int defaultMode;

    /**
     * 创建打印机协议实例，并记录默认模式与默认代码表。
     */
    public EscPPrinter(int writeTimeout, int timeout, int retryTimeout, int mode, int defaultMode, int codeTable, int defaultCodeTable) {
        // The super constructor receives neither defaultMode nor defaultCodeTable. They are kept only as
        // fallbacks, applied by initializePrinter when mode or codeTable fails its support check.
        super(writeTimeout, timeout, retryTimeout, mode, codeTable);
        this.defaultMode = defaultMode;
        this.defaultCodeTable = defaultCodeTable;
    }

    /** 当前 codeTable 不受支持时使用的缺省值。 */
    private int defaultCodeTable;

    /** 返回探测指令序列。 */
    private byte[] getProbeCommand()
    {
        // The shared static array is returned, not a copy, so a caller that changes it changes
        // every later probe, including the ones initializePrinter sends.
        return probeSequence;
    }

    /**
     * p is cut to its low 7 bits, so 130 becomes 2; getHriCommand, getLineCountCommand,
     * getCodeTableCommand and getSpeedCommand use the same one-byte layout and mask.
     */
    private byte[] getFontCommand(int p)
    {
        byte[] mergeArray = fontCommandPrefix;
        byte[] iNewArray = new byte[mergeArray.length + 1];
        System.arraycopy(mergeArray, 0, iNewArray, 0, mergeArray.length);
        iNewArray[iNewArray.length - 1] = (byte)(p & 0x7F);
        return iNewArray;
    }

    private byte[] getHriCommand(int space)
    {
        byte[] mergeArray = hriPrefix;
        byte[] iNewArray = new byte[mergeArray.length + 1];
        System.arraycopy(mergeArray, 0, iNewArray, 0, mergeArray.length);
        iNewArray[iNewArray.length - 1] = (byte)(space & 0x7F);
        return iNewArray;
    }

    /** 以当前 mode 构造国际字符集指令。 */
    private byte[] getInternationalCharsetCommand()
    {
        byte[] mergeArray = internationalCharsetCommand;
        byte[] iNewArray = new byte[mergeArray.length + 1];
        System.arraycopy(mergeArray, 0, iNewArray, 0, mergeArray.length);
        // Reads the mode field as it is at call time; initializePrinter replaces an unsupported
        // mode with defaultMode before calling this.
        iNewArray[iNewArray.length - 1] = (byte)(mode & 0xFF);
        return iNewArray;
    }

    /** 根据当前 codeTable 是否为 1 构造汉字编码指令。 */
    private byte[] getKanjiCodeCommand()
    {
        byte[] mergeArray = kanjiCodePrefix;
        byte[] mergeArray2 = kanjiOnFlag;
        byte[] iNewArray = new byte[mergeArray.length + mergeArray2.length];
        System.arraycopy(mergeArray, 0, iNewArray, 0, mergeArray.length);
        // Both flags are one byte long, so sizing the array by kanjiOnFlag also fits the off flag.
        if (codeTable != 1) {
            byte[] offArray = kanjiOffFlag;
            System.arraycopy(offArray, 0, iNewArray, mergeArray.length, offArray.length);
        }
        else {
            System.arraycopy(mergeArray2, 0, iNewArray, mergeArray.length, mergeArray2.length);
        }
        return iNewArray;
    }

    private byte[] getLineCountCommand(int line)
    {
        byte[] mergeArray = lineCountPrefix;
        byte[] iNewArray = new byte[mergeArray.length + 1];
        System.arraycopy(mergeArray, 0, iNewArray, 0, mergeArray.length);
        iNewArray[iNewArray.length - 1] = (byte)(line & 0x7F);
        return iNewArray;
    }

    private byte[] getCodeTableCommand(int code)
    {
        byte[] mergeArray = codeTablePrefix;
        byte[] iNewArray = new byte[mergeArray.length + 1];
        System.arraycopy(mergeArray, 0, iNewArray, 0, mergeArray.length);
        iNewArray[iNewArray.length - 1] = (byte)(code & 0x7F);
        return iNewArray;
    }

    /** 构造条码种类指令，CODE128 固定写入 7。 */
    private byte[] getBarcodeTypeCommand(int Type)
    {
        byte[] mergeArray = barcodePrefix;
        byte[] iNewArray = new byte[mergeArray.length + 1];
        System.arraycopy(mergeArray, 0, iNewArray, 0, mergeArray.length);
        if (Type == BarcodeSymbol.BARCODE_SYMBOL_CODE128.getValue()) {
            iNewArray[iNewArray.length - 1] = (byte)0x07;
        }
        else {
            // Other symbol values are masked to 7 bits after the two-byte prefix.
            iNewArray[iNewArray.length - 1] = (byte)(Type & 0x7F);
        }
        return iNewArray;
    }

    private byte[] getBitmapPrefixDCommand(int width)
    {
        byte[] mergeArray = bitmapPrefixD;
        byte[] iNewArray = new byte[mergeArray.length + 1];
        System.arraycopy(mergeArray, 0, iNewArray, 0, mergeArray.length);
        // Uses the full low byte, so 300 is written as 44, unlike the 7-bit builders.
        iNewArray[iNewArray.length - 1] = (byte)(width & 0xFF);
        return iNewArray;
    }

    /**
     * Three-byte prefix followed by comp, width, height and type, each masked to 7 bits; a width
     * of 200 is written as 72.
     */
    private byte[] getBitmapPrefixACommand(int comp, int width, int height,int type)
    {
        byte[] mergeArray = bitmapPrefixA;
        byte[] iNewArray = new byte[mergeArray.length + 4];
        System.arraycopy(mergeArray, 0, iNewArray, 0, mergeArray.length);
        iNewArray[mergeArray.length] = (byte)((comp) & 0x7F);
        iNewArray[mergeArray.length + 1] = (byte)((width) & 0x7F);
        iNewArray[mergeArray.length + 2] = (byte)((height) & 0x7F);
        iNewArray[mergeArray.length + 3] = (byte)((type) & 0x7F);
        return iNewArray;
    }

    private byte[] getBitmapPrefixBCommand(int width, int height,int encoding)
    {
        byte[] mergeArray = bitmapPrefixB;
        byte[] iNewArray = new byte[mergeArray.length + 4];
        System.arraycopy(mergeArray, 0, iNewArray, 0, mergeArray.length);
        // Width and height are masked to 7 bits; the last two bytes are constant for every call.
        iNewArray[mergeArray.length] = (byte)((width) & 0x7F);
        iNewArray[mergeArray.length + 1] = (byte)((height) & 0x7F);
        iNewArray[mergeArray.length + 2] = (byte)(0);
        iNewArray[mergeArray.length + 3] = (byte)(0x4D);
        return iNewArray;
    }

    /** 构造栅格位图头部，宽度按 8 点向上取整为字节数，宽高均以低字节在前写入。 */
    private byte[] getRasterHeaderCommand(int width, int height)
    {
        byte[] mergeArray = rasterInfoCommand;
        byte[] iNewArray = new byte[mergeArray.length + 4];

        System.arraycopy(mergeArray, 0, iNewArray, 0, mergeArray.length);
        // Rounds the dot width up to whole bytes: width 100 gives 100 / 8 = 12 remainder 4, so 13
        // bytes, written as 13, 0; height 300 is written as 44, 1.
        int ww = width / 8;
        if (width % 8 != 0) {
            ww++;
        }
        int mh = ww % 256;
        int dh = ww / 256;
        int mh1 = (height % 256);
        int dh1 = (height / 256);
        iNewArray[mergeArray.length] = (byte)(mh & 0xFF);
        iNewArray[mergeArray.length + 1] = (byte)(dh & 0xFF);
        iNewArray[mergeArray.length + 2] = (byte)(mh1 & 0xFF);
        iNewArray[mergeArray.length + 3] = (byte)(dh1 & 0xFF);
        return iNewArray;
    }

    /** 由 barcodeCommand、参数、0 与 barcodeTailCommand 组成的指令。 */
    private byte[] getBarcodeCommand(int gct)
    {
        byte[] mergeArray1 = barcodeCommand;
        byte[] mergeArray2 = barcodeTailCommand;
        byte[] iNewArray = new byte[mergeArray1.length + 2 + mergeArray2.length];
        System.arraycopy(mergeArray1, 0, iNewArray, 0, mergeArray1.length);
        // The layout is barcodeCommand, gct masked to 7 bits, a zero byte, then
        // barcodeTailCommand, six bytes in all; gct 200 is written as 72.
        iNewArray[iNewArray.length - mergeArray2.length - 2] = (byte)(gct & 0x7F);
        iNewArray[iNewArray.length - mergeArray2.length - 1] = (byte)(0x00);
        System.arraycopy(mergeArray2, 0, iNewArray, mergeArray1.length + 2, mergeArray2.length);
        return iNewArray;
    }

    private byte[] getSpeedCommand(int line)
    {
        byte[] mergeArray = speedPrefix;
        byte[] iNewArray = new byte[mergeArray.length + 1];
        System.arraycopy(mergeArray, 0, iNewArray, 0, mergeArray.length);
        iNewArray[iNewArray.length - 1] = (byte)(line & 0x7F);
        return iNewArray;
    }

    /** arg 按 8 点向上取整为字节数，dis 以低字节在前写入。 */
    private byte[] getRotateCommand(int mag, int arg, int dis)
    {
        byte[] m1 = rotateCommand;
        byte[] iNewArray = new byte[m1.length + 4];
        System.arraycopy(m1, 0, iNewArray, 0, m1.length);
        iNewArray[m1.length] = (byte)(mag & 0xFF);
        // Rounds arg up to bytes: 20 dots gives 3 and 16 gives 2; dis 600 is then written as 88,
        // 2.
        if (arg % 8 != 0) {
            arg /= 8;
            arg += 1;
        }
        else {
            arg /= 8;
        }
        iNewArray[m1.length + 1] = (byte)((arg) & 0xFF);
        int mh = (dis % 256);
        int dh = (dis / 256);
        iNewArray[m1.length + 2] = (byte)((mh) & 0xFF);
        iNewArray[m1.length + 3] = (byte)((dh) & 0xFF);
        return iNewArray;
    }

    /** 返回 cutStatusCommand 指令。 */
    private byte[] getDefaultStatusCommand() {
        // Returns the shared static array itself, so callers must not modify it.
        return cutStatusCommand;
    }

    /**
     * 构造 statusRequestPrefix 指令。
     *
     * @param isOpen 为 true 时附加 onFlag，否则附加 offFlag。
     * @return 拼接后的二进制指令。
     */
    private byte[] getStatusRequestCommand(Boolean isOpen)
    {
        byte[] m1 = statusRequestPrefix;
        // isOpen is unboxed here, so passing null throws NullPointerException; the only shown
        // caller passes Boolean.TRUE.
        byte[] iNewArray = new byte[m1.length + (isOpen?onFlag.length:offFlag.length)];
        System.arraycopy(m1, 0, iNewArray, 0, m1.length);
        System.arraycopy(isOpen?onFlag:offFlag, 0, iNewArray, m1.length, isOpen?onFlag.length:offFlag.length);
        return iNewArray;
    }

    /** 根据打印机应答的能力值判断是否支持扩展参数。 */
    private boolean isSupportById() {
        // maxHeight still holding 0xFF means no capability value has been stored yet; it must also
        // reach limitDots.
        if (maxHeight == 0xFF || maxHeight < limitDots) {
            return false;
        }
        // Only a cutMode of exactly 0x08 passes; the zero test is already covered by the second
        // condition.
        if (cutMode == 0 || cutMode != 0x08) {
            return false;
        }
        else {
            return true;
        }
    }

    private byte[] getStatusRequestOnCommand() {
        return getStatusRequestCommand(Boolean.TRUE);
    }

    private byte[] getUnderlineCommand(int type)
    {
        byte[] m = fillCommand;
        byte[] iNewArray = new byte[m.length + 1];
        System.arraycopy(m, 0, iNewArray, 0, m.length);
        iNewArray[iNewArray.length - 1] = (byte)(type & 0xFF);
        return iNewArray;
    }

    @Override
    protected boolean isFlagSet(int m, int t)
    {
        // Returns false only when m & t is exactly 0x80: m 0x81 with t 0x80 gives false, with t
        // 0x01 gives true, and a result of 0 also gives true.
        return ((m & t) != 0x80);
    }

    /**
     * 构造 movePrefixCommand 指令。
     *
     * @param x 取低 3 位。
     * @param y 取低 7 位。
     * @param s 取最低位。
     * @return 拼接后的二进制指令。
     */
    private byte[] getMoveCommand(int x, int y, int s)
    {
        byte[] m = movePrefixCommand;
        byte[] iNewArray = new byte[m.length + 3];
        System.arraycopy(m, 0, iNewArray, 0, m.length);
        // Values beyond the masks wrap, so x 9 is written as 1 and s 2 as 0.
        iNewArray[m.length] = (byte)(x & 0x07);
        iNewArray[m.length + 1] = (byte)(y & 0x7F);
        iNewArray[m.length + 2] = (byte)(s & 0x01);
        return iNewArray;
    }

    /**
     * Used by initializePrinter to validate codeTable: 0x01 and 0x10 are always accepted, 0x25 and
     * 0x2D to 0x30 only with extended support.
     */
    private boolean isSupportParamType(int t) {
        switch (t) {
            case 0x01:
            case 0x10:
                return true;
            case 0x25:
            case 0x2D:
            case 0x2E:
            case 0x2F:
            case 0x30:
            {
                if (isSupportById()) {
                    return true;
                }
                else {
                    return false;
                }
            }
            default:
                return false;
        }
    }

    /**
     * Used by initializePrinter to validate mode: 0 to 12 are always accepted and 0x11 only with
     * extended support.
     */
    private boolean isSupportByCodeTable(int t) {
        switch (t) {
            case 0xC:
            case 0xB:
            case 0xA:
            case 0x09:
            case 0x08:
            case 0x07:
            case 0x06:
            case 0x05:
            case 0x04:
            case 0x03:
            case 0x02:
            case 0x01:
            case 0x00:
                return true;
            case 0x11:
            {
                if (isSupportById()) {
                    return true;
                }
                else {
                    return false;
                }
            }
            default:
                return false;
        }
    }

    /** 以当前 codeTable 构造代码页指令，支持扩展参数时直接写入其值。 */
    private byte[] getCodePageCommand()
    {
        byte[] ma = codePageCommandPrefix;
        byte[] iNewArray = new byte[ma.length + modeOne.length];
        System.arraycopy(ma, 0, iNewArray, 0, ma.length);
        byte[] mt = null;
        int size = 0;
        // With extended support the codeTable low byte is written directly, so codeTable 0x2D
        // produces prefix plus 0x2D; otherwise it is reduced to one of three mode bytes.
        if (isSupportById()) {
            iNewArray[ma.length] = (byte)(codeTable & 0xFF);
            return iNewArray;
        }
        size = ma.length;
        // Without extended support codeTable 16 gives modeTwo, 1 gives modeOne and every other
        // value, including 0x10 treated as 16, falls to modeThree.
        switch (codeTable) {
            case 16:
                mt = modeTwo;
                break;
            case 1:
                mt = modeOne;
                break;
            default:
                mt = modeThree;
        }
        System.arraycopy(mt, 0, iNewArray, size, mt.length);
        return iNewArray;
    }

    /** 构造 bitmapPrefixC 指令，按尺寸编号写入行数与列数。 */
    private byte[] getSymbolSizeCommand(int size)
    {
        byte[] mergeArray = bitmapPrefixC;
        byte[] iNewArray = new byte[mergeArray.length + 3];
        System.arraycopy(mergeArray, 0, iNewArray, 0, mergeArray.length);
        int rows = 0;
        int columns;
        // Sizes 1 to 24 are square, from 10 to 144; sizes 25 to 30 are rectangular with 8 to 16
        // rows, so size 27 writes 0, 12, 26.
        switch (size) {
            case 1:
                rows = 10;
                columns = 10;
                break;
            case 2:
                rows = 12;
                columns = 12;
                break;
            case 3:
                rows = 14;
                columns = 14;
                break;
            case 4:
                rows = 16;
                columns = 16;
                break;
            case 5:
                rows = 18;
                columns = 18;
                break;
            case 6:
                rows = 20;
                columns = 20;
                break;
            case 7:
                rows = 22;
                columns = 22;
                break;
            case 8:
                rows = 24;
                columns = 24;
                break;
            case 9:
                rows = 26;
                columns = 26;
                break;
            case 10:
                rows = 32;
                columns = 32;
                break;
            case 11:
                rows = 36;
                columns = 36;
                break;
            case 12:
                rows = 40;
                columns = 40;
                break;
            case 13:
                rows = 44;
                columns = 44;
                break;
            case 14:
                rows = 48;
                columns = 48;
                break;
            case 15:
                rows = 52;
                columns = 52;
                break;
            case 16:
                rows = 64;
                columns = 64;
                break;
            case 17:
                rows = 72;
                columns = 72;
                break;
            case 18:
                rows = 80;
                columns = 80;
                break;
            case 19:
                rows = 88;
                columns = 88;
                break;
            case 20:
                rows = 96;
                columns = 96;
                break;
            case 21:
                rows = 104;
                columns = 104;
                break;
            case 22:
                rows = 120;
                columns = 120;
                break;
            case 23:
                rows = 132;
                columns = 132;
                break;
            case 24:
                rows = 144;
                columns = 144;
                break;
            case 25:
                columns = 18;
                rows = 8;
                break;
            case 26:
                columns = 32;
                rows = 8;
                break;
            case 27:
                columns = 26;
                rows = 12;
                break;
            case 28:
                columns = 36;
                rows = 12;
                break;
            case 29:
                columns = 36;
                rows = 16;
                break;
            case 30:
                columns = 48;
                rows = 16;
                break;
            // Unknown sizes, including 0 and negatives, leave rows at 0 and write 0, 0 for the
            // size bytes.
            default:
                columns = 0;
                break;
        }
        iNewArray[mergeArray.length] = 0;
        // Values above 127 such as 144 keep their bit pattern through the byte cast, written as
        // 0x90.
        iNewArray[mergeArray.length + 1] = (byte)rows;
        iNewArray[mergeArray.length + 2] = (byte)columns;
        return iNewArray;
    }

    /** 依次拼接 sensorCommandA、sensorFlagZero、sensorCommandA、sensorFlagOne。 */
    private byte[] getSensorCommand()
    {
        // Six bytes in total: sensorCommandA with 0, then sensorCommandA with 1.
        byte[] iNewArray = new byte[sensorCommandA.length + sensorFlagZero.length + sensorCommandA.length + sensorFlagOne.length];
        int pos = 0;
        System.arraycopy(sensorCommandA, 0, iNewArray, pos, sensorCommandA.length);
        pos += sensorCommandA.length;
        System.arraycopy(sensorFlagZero, 0, iNewArray, pos, sensorFlagZero.length);
        pos += sensorFlagZero.length;
        System.arraycopy(sensorCommandA, 0, iNewArray, pos, sensorCommandA.length);
        pos += sensorCommandA.length;
        System.arraycopy(sensorFlagOne, 0, iNewArray, pos, sensorFlagOne.length);
        return iNewArray;
    }

    private byte[] getHeightCommand(int height)
    {
        byte[] m = heightPrefix;
        byte[] iNewArray = new byte[m.length + 1];
        System.arraycopy(m, 0, iNewArray, 0, m.length);
        // Full low byte, so a height of 260 is written as 4; getWidthCommand and
        // getPrinterLockCommand mask the same way.
        iNewArray[iNewArray.length - 1] = (byte)(height & 0xFF);
        return iNewArray;
    }

    private byte[] getGraphicCommand(int width, int height)
    {
        byte[] m = graphicPrefix;
        byte[] iNewArray = new byte[m.length + 2];
        System.arraycopy(m, 0, iNewArray, 0, m.length);
        // Subtraction binds tighter than the mask, so the bytes are (width - 2) & 0x7F and (height
        // - 1) & 0x7F: width 10 and height 5 give 8 and 4, and width 1 gives 127.
        iNewArray[m.length] = (byte)(width - 2 & 0x7F);
        iNewArray[m.length + 1] = (byte)(height - 1 & 0x7F);
        return iNewArray;
    }

    private byte[] getWidthCommand(int width)
    {
        byte[] m = widthPrefix;
        byte[] iNewArray = new byte[m.length + 1];
        System.arraycopy(m, 0, iNewArray, 0, m.length);
        iNewArray[iNewArray.length - 1] = (byte)(width & 0xFF);
        return iNewArray;
    }

    @Override
    public int setMode(int pt) {
        // 0x11 is accepted only with extended support, 0 to 12 always; any other value leaves mode
        // unchanged, so setMode(0x20) just returns the previous mode.
        switch (pt) {
            case 0x11:
            {
                if (isSupportById()) {
                    mode = pt;
                }
            }
            break;
            case 0x1:
            case 0x2:
            case 0x3:
            case 0x4:
            case 0x5:
            case 0x6:
            case 0x7:
            case 0x8:
            case 0x9:
            case 0xA:
            case 0xB:
            case 0xC:
            case 0x0:
            {
                mode = pt;
            }
            default:;
        }
        return mode;
    }

    /**
     * Stores into widthLimit, which has no other setter.
     */
    protected void setLineCountLimit(int i) {
        widthLimit = i;
    }

    protected void setRowLimit(int i) {
        rowLimit = i;
    }

    protected void setColumnLimit(int limit) {
        columnLimit = limit;
    }

    protected void setMarginLimit(int i) {
        limitDots = i;
    }

    /**
     * initializePrinter calls this with the probe value at index 253 of the parsed reply.
     */
    protected void setHeightLimit(int limit) {
        maxHeight = limit;
    }

    /**
     * initializePrinter calls this with the probe value at index 248; isSupportById requires 0x08.
     */
    protected void setCutMode(int i) {
        cutMode = i;
    }

    /** 返回 cutPrefixCommand 指令。 */
    private byte[] getCutPrefixCommand()
    {
        // Shared static array; callers must not modify it.
        return cutPrefixCommand;
    }

    /** 返回 kanjiCancelCommand 指令。 */
    private byte[] getKanjiCancelCommand()
    {
        return kanjiCancelCommand;
    }

    private byte[] getPrinterLockCommand(int speed)
    {
        byte[] m = printerLockCommand;
        byte[] iNewArray = new byte[m.length + 1];
        System.arraycopy(m, 0, iNewArray, 0, m.length);
        iNewArray[iNewArray.length - 1] = (byte)(speed & 0xFF);
        return iNewArray;
    }

    @Override
    public byte[] getCommand(int cmd, int p1, int p2, int p3, int p4) {
        byte[] mergeArray = null;
        // p2 to p4 are read only by codes 10, 200, 201, 501, 600 and 700; the rest ignore them or
        // take none.
        switch (cmd) {
            case 1:
            {
                mergeArray = getSensorCommand();
            }
            break;
            case 2:
            {
                mergeArray = getPrinterLockCommand(p1);
            }
            break;
            case 3:
            {
                mergeArray = getDefaultStatusCommand();
            }
            break;
            case 7:
            {
                mergeArray = getCutPrefixCommand();
            }
            break;
            case 8:
            {
                mergeArray = getProbeCommand();
            }
            break;
            case 10:
            {
                mergeArray = getRotateCommand(p1, p2, p3);
            }
            break;
            case 11:
            {
                mergeArray = getUnderlineCommand(p1);
            }
            break;
            case 12:
            {
                mergeArray = getBarcodeCommand(p1);
            }
            break;
            case 100:
            {
                mergeArray = getInternationalCharsetCommand();
            }
            break;
            case 101:
            {
                mergeArray = getCodePageCommand();
            }
            break;
            case 102:
            {
                mergeArray = getKanjiCodeCommand();
            }
            break;
            case 103:
            {
                mergeArray = getKanjiCancelCommand();
            }
            break;
            case 200:
            {
                mergeArray = getRasterHeaderCommand(p1, p2);
            }
            break;
            case 201:
            {
                mergeArray = getMoveCommand(p1, p2, p3);
            }
            break;
            case 400:
            {
                mergeArray = getStatusRequestOnCommand();
            }
            break;
            case 500:
            {
                mergeArray = getBarcodeTypeCommand(p1);
            }
            break;
            case 501:
            {
                mergeArray = getGraphicCommand(p1, p2);
            }
            break;
            case 502:
            {
                mergeArray = getHeightCommand(p1);
            }
            break;
            case 503:
            {
                mergeArray = getWidthCommand(p1);
            }
            break;
            case 505:
            {
                mergeArray = getFontCommand(p1);
            }
            break;
            case 506:
            {
                mergeArray = getHriCommand(p1);
            }
            break;
            case 600:
            {
                mergeArray = getBitmapPrefixACommand(p1, p2, p3, p4);
            }
            break;
            case 601:
            {
                mergeArray = getCodeTableCommand(p1);
            }
            break;
            case 602:
            {
                mergeArray = getLineCountCommand(p1);
            }
            break;
            case 700:
            {
                mergeArray = getBitmapPrefixBCommand(p1, p2, p3);
            }
            break;
            case 701:
            {
                mergeArray = getSpeedCommand(p1);
            }
            break;
            case 900:
            {
                mergeArray = getSymbolSizeCommand(p1);
            }
            break;
            case 1000:
            {
                mergeArray = getBitmapPrefixDCommand(p1);
            }
            break;
            // Unknown codes yield an empty array rather than null, so callers can write or
            // concatenate the result without a null check.
            default:
                mergeArray = new byte[]{ };
                break;
        }
        return mergeArray;
    }

    /**
     * 发送探测指令读取打印机能力信息，必要时重试或复位，再下发初始设置。
     *
     * @throws ErrorCodeException 发送失败或在限定时间内收不到应答时抛出。
     */
    @Override
    public void initializePrinter(int model, int param) throws ErrorCodeException {
        long iNow;
        DebugLog.log("EscPPrinter","initializePrinter",2,"initialize Start");
        // The release deadline below counts from here, so time already spent on the first send and
        // probe is part of retryTimeout.
        iNow = (new Date()).getTime();
        byte[] iNewArray = null;
        // This five-part start sequence is sent before probing and again, rebuilt, ahead of the
        // settings at the end.
        iNewArray = concat(iNewArray, initCommand);
        iNewArray = concat(iNewArray, statusRequestPrefix);
        iNewArray = concat(iNewArray, onFlag);
        iNewArray = concat(iNewArray, sensorCommandA);
        iNewArray = concat(iNewArray, sensorFlagOne);
        DebugLog.log("EscPPrinter", "initializePrinter", 2, "send Start");
        manager.writeData(1, iNewArray, timeout);
        DebugLog.log("EscPPrinter","initializePrinter",2,"send End");
        byte[] getMachineCommand = probeSequence;
        byte pcr = (byte) 0xF0;
        // The type-8 parse pairs 508 nibbles into 254 values, one per entry; entries stay 0 if no
        // complete reply is parsed.
        int tempLength = 254;
        int[] canSupportParam = new int[tempLength];
        boolean getStatusFlag;
        try {
            DebugLog.log("EscPPrinter","initializePrinter",2,"analyzeReceiveData Start");
            // A thrown ErrorCodeException leaves getStatusFlag false and triggers the recovery
            // path below; the reply is parsed as type 8 into canSupportParam.
            analyzeReceiveData(canSupportParam, writeAndWaitResponse(getMachineCommand, pcr, (byte) 0, 508, 500, 500), 8);
            getStatusFlag = true;
        }
        catch(ErrorCodeException e) {
            getStatusFlag = false;
        }
        finally {
            DebugLog.log("EscPPrinter","initializePrinter",2,"analyzeReceiveData End");
        }
        boolean isUsb = manager instanceof UsbSerialPort;
        if (!getStatusFlag) {
            // Non-USB ports retry until the deadline; USB ports get one reset and a single further
            // probe.
            if (!isUsb) {
                // 先发送填充数据再重发探测指令，直到收到应答或超时
                byte[] releaseArray = new byte[10240];
                Arrays.fill(releaseArray,(byte)0);
                long iNowTemp = (new Date()).getTime();
                long limitTime = iNow + retryTimeout;
                while (iNowTemp < limitTime) {
                    // Each retry sends the 10240 zero bytes followed by the probe, then probes
                    // again through writeAndWaitResponse.
                    iNewArray = concat(releaseArray, getMachineCommand);
                    long sendLongPrev = (new Date()).getTime();
                    DebugLog.log("EscPPrinter","initializePrinter",2,"sendForRelease Start");
                    // The write timeout is whatever remains until the deadline, so later retries
                    // get shorter write timeouts.
                    manager.writeData(1, iNewArray, (int)(limitTime - sendLongPrev));
                    DebugLog.log("EscPPrinter","initializePrinter",2,"sendForRelease End");
                    try {
                        DebugLog.log("EscPPrinter","initializePrinter",2,"analyzeAfterRelease Start");
                        analyzeReceiveData(canSupportParam, writeAndWaitResponse(getMachineCommand, pcr, (byte) 0, 508, 500, 500), 8);
                        DebugLog.log("EscPPrinter", "initializePrinter", 2, "analyzeSucceeded! End");
                    } catch (ErrorCodeException ex) {
                        // The clock is re-read only after a failure; once the deadline has passed
                        // the loop ends by throwing code -201.
                        iNowTemp = (new Date()).getTime();
                        if (iNowTemp >= limitTime) {
                            throw new ErrorCodeException(-201, "Receive timeout.");
                        }
                        continue;
                    } finally {
                        DebugLog.log("EscPPrinter","initializePrinter",2,"analyzeAfterRelease End");
                    }
                    // Reached only when the probe reply was parsed without an exception.
                    break;
                }
            }
            else {
                DebugLog.log("EscPPrinter","initializePrinter",2,"resetPrinter Start");
                // No loop here: a failed probe after the reset is ignored and the capability
                // entries stay 0.
                resetPrinter(false);
                DebugLog.log("EscPPrinter","initializePrinter",2,"resetPrinter End");
                try {
                    analyzeReceiveData(canSupportParam, writeAndWaitResponse(getMachineCommand, pcr, (byte) 0, 508, 500, 500), 8);
                }
                catch(ErrorCodeException e) {
                    // 复位后仍无应答时沿用默认能力值
                }
            }
        }
        // Entries were stored through a byte cast and can be negative, so & 0xFF restores 0 to
        // 255; with no reply both become 0, and isSupportById then returns false.
        setHeightLimit(canSupportParam[253] & 0xFF);
        setCutMode(canSupportParam[248] & 0xFF);
        byte [] getInitCommand = concat(concat(concat(concat(concat(null, initCommand), statusRequestPrefix), onFlag), sensorCommandA), sensorFlagOne);
        // Must follow setHeightLimit and setCutMode because the 0x11 case reads isSupportById, and
        // must precede the next line, which writes mode; mode 0x11 with cutMode 0 is replaced by
        // defaultMode.
        if (!isSupportByCodeTable(mode)) {
            mode = defaultMode;
        }
        getInitCommand = concat(getInitCommand, getInternationalCharsetCommand());
        // The fallback defaultCodeTable is used without being checked again; codeTable 0x2D
        // survives only with extended support.
        if (!isSupportParamType(codeTable)) {
            codeTable = defaultCodeTable;
        }
        // Both this and the kanji builder read codeTable, so they must come after the fallback
        // above.
        getInitCommand = concat(getInitCommand, getCodePageCommand());
        getInitCommand = concat(getInitCommand, getKanjiCodeCommand());
        getInitCommand = concat(getInitCommand, kanjiCancelCommand);
        // The start sequence and all settings go out in a single write.
        manager.writeData(1, getInitCommand, this.timeout);
    }

    @Override
    public void setUpsideDown(boolean flag) throws ErrorCodeException {
        // Each override from here through printImage throws code -1 unconditionally; output from
        // this class comes only from getCommand and initializePrinter.
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void setAlignment(Alignment alignment) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void setFontType(FontType fontType) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void setWidthMultiplier(int widthMulti) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void setHeightMultiplier(int heightMulti) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void setLayoutMode(LayoutMode layoutMode) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void setSpacing(int space) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void setPrintWidth(int width) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void printText(String s) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void setBarcodeHeight(int symbology, int height) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void printColorText(int color, String text) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void sendRawCommand(int command, byte[] data) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void setPrintQuality(int qualityLevel) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void printSymbol(int symbology, String data, String option) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void printBarcode(int symbology, String data, String option) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void printTwoDimensionalCode(int symbology, String data, String option) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void printRuledLine(int colorIndex, int len) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public void printImage(ImageMode imageMode, CloseRunTable closeRunTable) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    /** 按解析类型准备接收缓冲区后解析应答数据。 */
    @Override
    protected void analyzeReceiveData(int[] paramType, byte[] receiveData, int type) {
        // Types 3 and 7 get a fresh 6-byte buffer and type 8 a fresh 508-byte one, so each call
        // starts counting from zero; types 1 and 2 leave the buffer untouched.
        if (type == 3 || type == 7) {
            this.buffer = new byte[6];
            bufferLength = 0;
        }
        else if (type == 8) {
            this.buffer = new byte[508];
            bufferLength = 0;
        }
        // The boolean result is discarded; callers see results only through paramType.
        parseReceiveData(paramType, receiveData, type);
    }

    /**
     * 解析应答数据：类型 1、2 取符合条件的状态字节；类型 3、7 累积 6 位十六进制字符；
     * 类型 8 累积 508 个半字节并两两合成为字节。
     */
    private boolean parseReceiveData(int[] paramType, byte[] receiveData, int type) {
        boolean getStatus = false;
        // Empty or null data returns false and leaves paramType unchanged.
        if (receiveData == null || receiveData.length == 0) {
            return getStatus;
        }
        int i = 0;
        int temp = 0;
        switch (type) {
            case 3:
            case 7:
            {
                for (int j = 0;j < receiveData.length;j++) {
                    byte data = receiveData[j];
                    // Accepts the ASCII digits 0 to 9 and the letters A to F in either case.
                    boolean isHex = (data >= 0x30 && data <= 0x39)
                            || (data >= 65 && data <= 70)
                            || (data >= 0x61 && data <= 102);
                    if (isHex) {
                        this.buffer[bufferLength] = data;
                        bufferLength++;
                        // Six digits in a row are parsed as one base-16 number, so "00A1F3" stores
                        // 41459 in paramType[0]; a parse failure stores 0.
                        if (bufferLength == 6) {
                            String dataTemp = new String(this.buffer);
                            try {
                                paramType[0] = Integer.parseInt(dataTemp,16);
                            }
                            catch(NumberFormatException ex) {
                                paramType[0] = 0;
                            }
                            return true;
                        }
                        continue;
                    }
                    // Any byte that is not a hex digit discards the digits gathered so far.
                    bufferLength = 0;
                }
            }
            break;
            case 1:
            {
                for (int j = 0;j < receiveData.length;j++) {
                    // Every byte with bit 7 set overwrites paramType[0], so the last one wins:
                    // 0x12, 0x85, 0x90 leaves 144.
                    if ((receiveData[j] & 0x80) > 0) {
                        paramType[0] = receiveData[j] & 0xFF;
                        getStatus = true;
                    }
                }
            }
            break;
            case 2:
            {
                for (int j = 0;j < receiveData.length;j++) {
                    // Only bytes from 80 to 95 decimal, 0x50 to 0x5F, are considered; paramType[0]
                    // must already hold a value whose low nibble is compared.
                    if (((receiveData[j] & 0xFF) < 80) || ((receiveData[j] & 0xFF) > 95)) {
                    }
                    else {
                        // With paramType[0] 0x23, a byte 0x53 matches on nibble 3 and 0x53
                        // replaces the stored value.
                        if ((paramType[0] & 0xF) == (receiveData[j] & 0xF)) {
                            paramType[0] = receiveData[j] & 0xFF;
                            getStatus = true;
                        }
                    }
                }
            }
            break;
            case 8:
            {
                for (int j = 0;j < receiveData.length;j++) {
                    // Any byte above 0x0F restarts the count, so a reply counts only as 508
                    // consecutive bytes from 0x00 to 0x0F.
                    if ((receiveData[j] & 0xF0) != 0) {
                        bufferLength = 0;
                    }
                    else {
                        buffer[bufferLength] = (byte)(receiveData[j] & 0xF);
                        bufferLength++;
                        // 0x1FC is 508, matching the buffer allocated in analyzeReceiveData.
                        if (bufferLength == 0x1FC) {
                            temp = 0;
                            for (i = 0;i < bufferLength;i += 2) {
                                // Each pair is low nibble first: 0x5 then 0xA gives 0xA5, which
                                // the byte cast stores as -91, so readers mask with 0xFF to get
                                // 165.
                                paramType[temp] = (byte)((buffer[i + 1] << 4) + buffer[i]);
                                temp++;
                            }
                            return true;
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
        return getStatus;
    }
}
