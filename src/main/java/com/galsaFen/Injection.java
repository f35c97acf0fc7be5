/*
 * Java entry point to the native serial port library "PTSerialPort", which is loaded when the
 * class is first initialised. Each instance method forwards its arguments to a static native and
 * returns its int result unchanged; the natives take no port handle, so instances hold no port
 * state of their own.
 */
package com.galsaFen;

public final  class Injection {
	static {
		System.loadLibrary("PTSerialPort");
	}
	public int close() {
		return SerialPortclose();
	}
		
	public   int open(String dev, int baudrate, int datab, int parity,int stopb,int echo,int timeout)
	{
		return SerialPortopen(dev, baudrate, datab, parity,  stopb, echo, timeout);
	}
	
	public  int read(byte readed[], int len, int timeout) {
		return SerialPortread( readed, len, timeout);
	}
	
	public  int write(byte[] str) {
		return SerialPortwrite(str);
	}
	
	public  int writeLength(byte[] buf, int len) {
		return SerialPortwriteLength( buf, len);
	}
	public static native int SerialPortwrite(byte[] str);
	public static native int SerialPortopen(String dev, int baudrate, int datab, int parity, int stopb,int echo,int timeout);
	public static native int SerialPortclose();
	public static native int SerialPortread(byte readed[], int len, int timeout);
	public static native int SerialPortwriteLength(byte[] buf, int len);
}
