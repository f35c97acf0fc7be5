/*
 * Wraps an image stream whose width, height, bits per component, filter and color space live in
 * its dictionary. The first constructor copies raw, already encoded bytes into a new document
 * stream. The second wraps an existing stream and, for JPX data, fills missing dictionary entries
 * from the decoder's result. The color space is resolved lazily from the dictionary and stored in
 * a field. Named spaces are shared through the resource context's cache, and setColorSpace
 * discards the stored resolution.
 */
package image;

import document.ResourceContext;

import graphics.PdfImageSource;
import graphics.StreamObject;

import common.PdfStream;

import color.ColorSpace;
import color.ColorSpaceConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.List;

import objects.ObjectStream;
import objects.PdfDictionary;
import objects.PdfKeys;
import objects.PdfName;
import objects.PdfObject;
import objects.PdfWritableStream;

import decode.StreamEntry;

import io.IoUtils;

import document.DocumentContext;

/**
 * PDF Image stream.
 */
public final class PdfImage extends PdfStream implements PdfImageSource {

  private final ResourceContext resources;
  private SoftReference imageCache;
  /**
   * Resolved color space; null means it is not yet resolved and must be read from the dictionary.
   */
  private ColorSpace colorSpace;
  private int decodeLimit = Integer.MAX_VALUE;

  public PdfImage(DocumentContext documentContext, InputStream imageData, PdfObject encoding, int height, int width, int bitsPerComponent, ColorSpace colorSpace) throws IOException {
    // The stream is filled before the dictionary is set up. The encoding object is stored as-is as
    // the filter, so the incoming bytes must already be in that encoding.
    super(writeStream(documentContext, imageData), PdfKeys.IMAGE);
    getPdfObject().setItem(PdfKeys.FILTER, encoding);
    // Without resources, getColorSpace cannot use the named-space cache and resolves names with
    // null resources.
    resources = null;
    this.colorSpace = null;
    setBitsPerComponent(bitsPerComponent);
    setHeight(height);
    setWidth(width);
    setColorSpace(colorSpace);
  }

  /**
   * Save the data to a created stream.
   * 
   * @return The pdf stream
   */
  private static PdfWritableStream writeStream(DocumentContext documentContext, InputStream input) throws IOException {
    PdfWritableStream stream = documentContext.getDocument().createStream();
    OutputStream output = null;
    // The output is closed in the finally block even when the copy throws, so a partial write
    // still releases the stream.
    try {
      output = stream.createOutputStream();
      IoUtils.copy(input, output);
    } finally {
      if (output != null) {
        output.close();
      }
    }
    return stream;
  }

  /**
   * @return the bitsPerComponent
   */
  public int getBitsPerComponent() {
    // An image mask reports 1 bit per component whatever the dictionary says.
    if (isImageMask()) {
      return 1;
    }
    return getPdfObject().getInt(PdfKeys.BITS_PER_COMPONENT, PdfKeys.BPC);
  }

  /**
   * @return the colorSpace
   */
  public ColorSpace getColorSpace() throws IOException {
    // The result is kept in the field until setColorSpace clears it, so the dictionary is only
    // re-read after a change.
    if (colorSpace == null) {
      PdfObject colorSpaceObject = getPdfObject().getObject(PdfKeys.COLOR_SPACE, PdfKeys.CS);
      if (colorSpaceObject == null) {
        // A mask without a color space gets the default instead of an error.
        if (isImageMask()) {
          return ColorSpaceConstants.DEFAULT;
        }
        throw new IOException("could not determine color space");
      }

      // color spaces referenced by name are shared through the resources' cache
      PdfName resourceName = null;
      if (colorSpaceObject instanceof PdfName && resources != null && resources.getColorSpaceCache() != null) {
        resourceName = (PdfName) colorSpaceObject;
        // A cache hit is also stored in the field, so later calls skip the cache lookup.
        colorSpace = resources.getColorSpaceCache().get(resourceName);
        if (colorSpace != null) {
          return colorSpace;
        }
      }

      // Reached on a cache miss or for non-name objects; only named spaces are written back to the
      // cache below.
      colorSpace = ColorSpace.create(colorSpaceObject, resources);

      if (resourceName != null) {
        resources.getColorSpaceCache().put(resourceName, colorSpace);
      }
    }

    return colorSpace;
  }

  public boolean isImageMask() {
    return getPdfObject().getBoolean(PdfKeys.IMAGE_MASK, false);
  }

  /**
   * @param bitsPerComponent the bitsPerComponent to set
   */
  public void setBitsPerComponent(int bitsPerComponent) {
    getPdfObject().setInt(PdfKeys.BITS_PER_COMPONENT, bitsPerComponent);
  }

  /**
   * @param colorSpace the colorSpace to set
   */
  public void setColorSpace(ColorSpace colorSpace) {
    // Stores the given space's object in the dictionary; getColorSpace later rebuilds its result
    // from that object.
    getPdfObject().setItem(PdfKeys.COLOR_SPACE, colorSpace != null ? colorSpace.getPdfObject() : null);
    this.colorSpace = null;
    this.imageCache = null;
  }

  /**
   * @param width the width to set
   */
  public void setWidth(int width) {
    getPdfObject().setInt(PdfKeys.WIDTH, width);
  }

  /**
   * @param height the height to set
   */
  public void setHeight(int height) {
    getPdfObject().setInt(PdfKeys.HEIGHT, height);
  }

  public PdfImage(StreamObject streamObject, ResourceContext resources) throws IOException {
    super(streamObject, PdfKeys.IMAGE);
    this.resources = resources;
    List<PdfKeys> filters = streamObject.getFilters();
    // when the last filter is JPX_DECODE, missing size and color space entries are taken from the decoded stream
    if (filters != null && !filters.isEmpty() && PdfKeys.JPX_DECODE.equals(filters.get(filters.size() - 1))) {
      // The decoded stream is opened at most once. The first missing key triggers reading the
      // decode result, merging all its parameters into the dictionary and taking its color space,
      // after which the loop breaks.
      List<PdfKeys> list = Arrays.asList(PdfKeys.HEIGHT, PdfKeys.WIDTH, PdfKeys.COLOR_SPACE);
      PdfDictionary d = streamObject.getPdfObject();
      for (PdfKeys key : list) {
        if (!d.containsKey(key)) {
          ObjectStream stream = null;
          try {
            stream = streamObject.openStream();
            StreamEntry e = stream.getDecodeResult();
            streamObject.getPdfObject().addAll(e.getParameters());
            // Set directly, so getColorSpace returns it without consulting the dictionary or the
            // resource cache.
            colorSpace = e.getColorSpace();
          } finally {
            // Closed even if decoding throws, so a failed read does not leave the stream open.
            IoUtils.closeQuietly(stream);
          }
          break;
        }
      }
    }
  }

}
