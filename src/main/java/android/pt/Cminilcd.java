package android.pt;

public class Cminilcd 
{
	/**
	 * The library is loaded once, when the class is first initialised. Every native method below
	 * depends on it.
	 */
	static
	{
		try {
			System.loadLibrary("minilcd7003");
			} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	};
	
	/**
	 * MiniLcdDisplay calls this only after open() has returned a non-negative result.
	 */
	public native int close();
	/**
	 * 在小液晶屏上显示字符。
	 *
	 * @param
	 * 
	 *x             : 屏幕x轴坐标
	 
	 *y             : 屏幕y轴坐标
	 
	 *dFrontColor   : 字体颜色   
	 *dBackColor    : 字体背景色
	 
	 *pbuff         : 要显示的字符
	 
	 *uslen         : 要显示的字符数据的字节数
	 */  
	public native int displayString(int x,int y,int  dFrontColor,  int  dBackColor,byte[] pbuff, int uslen );
	
    /**
	 * 初始化小液晶模块。
	 */ 

	public native int open() ;
	
    /**
	 * 全屏显示,指定色调，显示整个屏幕。
	 *
	 * @param :  color
	 */ 
	public native int fullScreen(int color);
	
    /**
	 * 设置显示字体大小。
	 *
	 * @param :  size：字体大小，有效值：1-8
	 */ 
	public native int setFontSize(int size);
	
	public native int setLangage(int langage);
}
