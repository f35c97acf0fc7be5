package app.currency;

import android.graphics.Bitmap;

import app.util.ImageHelper;
import app.util.Utility;

import app.devices.printing.ContextManager;

/**
 * Coin or banknote of a specific value that appears at runtime in the cash box.
 * 
 */
public class CurrencyDenomination {
	private int count = 0;
	private double totalLength = 0;
	private double value;
	private double length;
	private int maxHeight;
	private CashCount owner;
	private String imagePath;

	/**
	 * @param owner
	 *            the cash count container to which this denomination belongs
	 * @param value
	 *            the value of the coin or banknote
	 * @param length
	 *            the length of the coin or banknote if they are lined up
	 * @param maxHeight
	 *            the max height of the coin or banknote
	 * @param imagePath
	 *            the path to the image to draw for the denomination
	 */
	public CurrencyDenomination(CashCount owner, double value, double length, int maxHeight, String imagePath) {
		this.owner = owner;
		this.value = value;
		this.length = length;
		this.maxHeight = maxHeight;
		this.imagePath = imagePath;
	}

	public int getCount() {
		return count;
	}

	public Bitmap loadImage() {
		return ImageHelper.loadImage(ContextManager.getContext(), imagePath, -1, -1);
	}

	public double getTotalLength() {
		return totalLength;
	}

	public double getValue() {
		return value;
	}

	public double getLength() {
		return length;
	}

	public double getTotal() {
		return value * count;
	}

	/**
	 * count and totalLength are always kept in step, and the owner is notified on every change.
	 * owner must therefore not be null.
	 */
	public void setCount(int count) {
		this.count = count;
		totalLength = length * count;
		owner.notifyListener();
	}

	public void setTotalLength(double totalLength) {
		this.totalLength = totalLength;
		// The count is rounded to the nearest whole piece. For example, a total length of 23.0
		// with a length of 2.3 gives 10.
		this.count = (int) Utility.roundDouble(totalLength / length, 0);
		owner.notifyListener();
	}

}
