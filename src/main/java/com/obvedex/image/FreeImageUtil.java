/*
 * Single shared instance exposing a native image-to-BMP conversion from the "free_image" library,
 * loaded at class initialisation.
 */
package com.obvedex.image;

public final class FreeImageUtil
{
    public final native boolean imageToBmp(String input, String output,
            int maxWidth, int maxHeigth);

    public final static FreeImageUtil instance = new FreeImageUtil();

    private FreeImageUtil()
    {
    }

    static
    {
        System.loadLibrary("free_image");
    }
}
