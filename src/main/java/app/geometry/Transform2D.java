/*
 * Holds a 2D affine matrix as six doubles plus a transient type code, and maps arrays of float
 * points through it. An instance starts as the identity or is built from six floats.
 * setTranslation overwrites the whole matrix with a pure shift. getMatrix, the getters and
 * toString expose the entries in column order m00, m10, m01, m11, m02, m12.
 */
package app.geometry;

import java.io.Serializable;

public class Transform2D implements Cloneable, Serializable {
	/**
	 * Not serialized, so a deserialized instance reads 0 here; setTranslation sets 0 for a zero
	 * shift and 1 otherwise.
	 */
	transient int type;
	double scaleY;
	double scaleX;
	double translateY;
	double translateX;
	double shearX;
	double shearY;

	public Transform2D() {
		type = 0;
		scaleY = 1;
		scaleX = 1;
		translateY = 0;
		translateX = 0;
		shearX = 0;
		shearY = 0;
	}

	public static Transform2D createTranslation(double tx, double ty) {
		Transform2D transform = new Transform2D();
		transform.setTranslation(tx, ty);
		return transform;
	}

	/**
	 * Writes the four linear entries; when the array is longer than four it also writes indices 4
	 * and 5, so the array must then hold at least six.
	 */
	public void getMatrix(double matrix[]) {
		matrix[0] = scaleX;
		matrix[1] = shearY;
		matrix[2] = shearX;
		matrix[3] = scaleY;
		if (matrix.length > 4) {
			matrix[4] = translateX;
			matrix[5] = translateY;
		}
	}

	public double getScaleX() {
		return scaleX;
	}

	public double getScaleY() {
		return scaleY;
	}

	/**
	 * The class implements Cloneable, so super.clone does not throw here and gives a
	 * field-by-field copy.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	public double getShearX() {
		return shearX;
	}

	public double getShearY() {
		return shearY;
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof Transform2D) {
			Transform2D t = (Transform2D) obj;

			return ((scaleX == t.scaleX) && (shearX == t.shearX)
					&& (translateX == t.translateX) && (shearY == t.shearY)
					&& (scaleY == t.scaleY) && (translateY == t.translateY));
		}

		return false;
	}

	/**
	 * Adding 0.0 maps -0.0 to 0.0 so values that equals accepts hash alike.
	 */
	public int hashCode() {
		long bits = Double.doubleToLongBits(scaleX + 0.0);
		bits = bits * 31 + Double.doubleToLongBits(shearX + 0.0);
		bits = bits * 31 + Double.doubleToLongBits(translateX + 0.0);
		bits = bits * 31 + Double.doubleToLongBits(shearY + 0.0);
		bits = bits * 31 + Double.doubleToLongBits(scaleY + 0.0);
		bits = bits * 31 + Double.doubleToLongBits(translateY + 0.0);
		return (int) (bits ^ (bits >>> 32));
	}

	/**
	 * Arguments are in column order, so (2,0,0,3,5,7) scales x by 2 and y by 3 and then shifts by
	 * (5,7); type is set to -1 for a matrix built this way.
	 */
	public Transform2D(float m00, float m10, float m01, float m11, float m02,
			float m12) {
		type = -1;
		scaleX = m00;
		shearY = m10;
		shearX = m01;
		scaleY = m11;
		translateX = m02;
		translateY = m12;
	}

	public double getTranslateX() {
		return translateX;
	}

	public double getTranslateY() {
		return translateY;
	}

	public void setTranslation(double tx, double ty) {
		scaleY = 1;
		shearY = shearX = 0;
		scaleX = 1;
		translateX = tx;
		translateY = ty;
		if ((translateX != 0) || (translateY != 0)) {
			type = 1;
		} else {
			type = 0;
		}
	}

	public void transform(float[] srcPts, int srcOff, float[] dstPts,
			int dstOff, int numPts) {
		double mx = scaleX;
		double my = scaleY;
		double mxy = shearX;
		double myx = shearY;

		int step = 2;
		// walk backwards when source and destination overlap in the same array
		if (srcPts == dstPts && srcOff < dstOff && (numPts * 2) > (dstOff - srcOff)) {
			step = -2;
			srcOff = srcOff + (numPts * 2) - 2;
			dstOff = dstOff + (numPts * 2) - 2;
		}

		
		while (--numPts >= 0) {
			float srcX = srcPts[srcOff];
			float srcY = srcPts[srcOff + 1];
			
			// x' = x*scaleX + y*shearX + tx and y' = x*shearY + y*scaleY + ty, computed in double
			// and narrowed to float; both source values are read first, so a call with the same
			// array and offset still works.
			dstPts[dstOff] = (float) (srcX * mx + srcY * mxy + translateX);
			dstPts[dstOff + 1] = (float) (srcX * myx + srcY * my + translateY);
			srcOff += step;
			dstOff += step;
		}
	}
	public String toString(){
		return (getClass().getName() + "[["+ scaleX +", "+ shearX +", "+ translateX +"], [" + shearY +", "+ scaleY + ", "+ translateY +"]]");
	}
}
