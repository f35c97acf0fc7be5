/*
 * Declares the native printer interface, with the library chosen from the device model: cprinter
 * on X701 and GP7002, printer7003 on PT7003, and none on other models. Callers open the printer
 * and set alignment, language, zoom, width, height or boldness. They then send text, QR data or
 * bitmaps and close it. Every method returns the native int result unchanged.
 */
package android.pt;

import android.os.Build;

import app.core.AppLog;

public class Cprinter {
	private static final String TAG = "Speedy";

    static {
        // Build.MODEL is compared by exact, case-sensitive string equality, so any variant
        // spelling loads no library.
        String model = Build.MODEL;
        if (model.equals("X701")||model.equals("GP7002")) {
            try {
                System.loadLibrary("cprinter");
                AppLog.infoTagged(TAG, "Cprinter: successfully loaded cprinter lib");
            } catch (Throwable e) {
                // Throwable covers UnsatisfiedLinkError, so a missing library is logged rather
                // than failing class initialization. Calls to the native methods then throw
                // instead.
                AppLog.errorTagged(TAG, "Cprinter: error loading cprinter lib");
                e.printStackTrace();
            }
        }else if(model.equals("PT7003")){
            try {
                System.loadLibrary("printer7003");
                AppLog.infoTagged(TAG, "Cprinter: successfully loaded printer7003 lib");
            } catch (Throwable e) {
                AppLog.errorTagged(TAG, "Cprinter: error loading printer7003 lib");
                e.printStackTrace();
            }
        }
    }
	/**
	 * 打开打印机。
	 */
	public native int openPrinter();
	
	/**
	 * 关闭打印机。
	 */
	public native int closePrinter();
	
	/**
	 * 发送数据到打印机。
	 * @param byte[] caWord:打印数据
	 * @param int siLen:要打印数据的长度
	 */
	public native int sentWord(byte[] caWord,int siLen);
	
	/**
	 * 发送数据到打印机。
	 * @param String str:打印数据
	 */
	public native int printString(String str);
	
	/**
	 * 发送数据到打印机。
	 * @param byte[] caWord:打印数据
	 * @param int  siLen:要打印数据的长度
	 */
	public native int printString(byte[] caWord, int siLen);
	
	/**
	 * 发送打印指令。
	 */
	public native int print();
	
	/**
	 * 走一行纸
	 */
	public native int printLF();
	
	/**
	 * 设置对齐方式
	 */
	public native int setAlignType(int alignType);
	
	/**
	 * The QR data is passed as a byte array with its length given separately, like the other
	 * byte-array methods in this class.
	 */
	public native  int printQR(int size, byte[] qrcode, int slen);

	public native  int printPic(int scachW, byte[] bmp, int bmplen);
	
	public native  int setCountry(int eness);

    /**
	 * 设置语言解码
	 */
	public native int setLangage(int nLang);
	
	/**
	 * 设置放大的倍数
	 */
	public native int setZoonIn(int leftpra, int rigtpra);



    /**
	 * 打开打印机。
	 */
	public native int open();

    /**
	 * 关闭打印机。
	 */
	public native int close();
	

	
	/**
	 * 设置打印后宽度
	 */
	public native int setWordWide(int beishu);
	
	/**
	 * 设置打印后高度
	 */
	public native int setWordHigh(int beishu);
	
	
    /**
	 * 是否加粗字库
	 */
	public  native int setBold(int eness);
	
	public native int printImage(int scachw, byte[] bmpimage, int bmplen);
}
