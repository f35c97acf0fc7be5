/*
 * Collects finger strokes on an offscreen bitmap and tracks the bounding box of the touched points
 * and the total drawing time. onTouchEvent sends each gesture through startStroke, addPoint and
 * endStroke. The current stroke lives in a Path until ACTION_UP, when it is painted onto the
 * bitmap. onDraw layers the bitmap, the live stroke and a cursor circle. onSizeChanged must run
 * before the first touch, because it creates the bitmap and canvas. exportBitmap crops the drawing
 * to the bounding box, scales it, and then clears the view.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FingerPaintView extends View {
  /**
   * Threshold in milliseconds for hasMinimumDrawTime, which requires the accumulated total to be
   * strictly greater than this.
   */
  private static final Long minDrawTime = 200L;
  private Paint bitmapPaint;

  /**
   * Wraps the bitmap, so drawing on it commits strokes permanently. It is null until onSizeChanged
   * has run.
   */
  private Canvas canvas;
  private Path path;
  /**
   * Holds one circle of radius 30 around the last accepted point while a stroke is in progress.
   * endStroke empties it.
   */
  private Path cursorPath;
  private Paint cursorPaint;
  private Bitmap bitmap;
  private float lastX;
  private float lastY;
  private Paint strokePaint;
  private Long strokeStartTime;
  private Long strokeEndTime;
  /**
   * Sums the duration of every stroke since the last clear.
   */
  private Long totalDrawTime;

  public FingerPaintView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    path = new Path();
    bitmapPaint = new Paint(Paint.DITHER_FLAG);

    cursorPaint = new Paint();
    cursorPath = new Path();
    cursorPaint.setAntiAlias(true);
    cursorPaint.setColor(Color.BLUE);
    cursorPaint.setStyle(Paint.Style.STROKE);
    cursorPaint.setStrokeJoin(Paint.Join.MITER);
    cursorPaint.setStrokeWidth(2);

    // The drawing cache must be enabled so that exportBitmap can read the rendered view through
    // getDrawingCache.
    setDrawingCacheEnabled(true);

    strokePaint = new Paint();
    strokePaint.setAntiAlias(true);
    strokePaint.setDither(true);
    strokePaint.setColor(Color.BLACK);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeJoin(Paint.Join.ROUND);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    strokePaint.setStrokeWidth(12);

    totalDrawTime = 0L;
    // onSizeChanged overwrites these with the view size for the minimums and zero for the
    // maximums, so that the first point inside the view sets both.
    this.minY = 256;
    this.maxY = 0;
    this.minX = 256;
    this.maxX = 0;
  }

  private int viewWidth;
  private int viewHeight;

  /**
   * Points on or beyond any edge are ignored, so the box never leaves the view. For example, in a
   * 400x300 view the points (50,60) and (120,30) give minX 50, maxX 120, minY 30 and maxY 60.
   */
  private void updateBounds(float x, float y) {
    if (x >= viewWidth || y >= viewHeight || x <= 0 || y <= 0) {
      return;
    }
    // explicitly check minimum and maximum
    if (x <= minX) {
      minX = x;
    }
    if (x > maxX) {
      maxX = x;
    }
    if (y <= minY) {
      minY = y;
    }
    if (y > maxY) {
      maxY = y;
    }
  }

  private float minY;
  private float maxY;
  private float minX;
  private float maxX;

  /**
   * Bounds are updated for every move, even one that adds no curve.
   */
  private void addPoint(float x, float y) {
    float dx = Math.abs(x - lastX);
    float dy = Math.abs(y - lastY);
    updateBounds(x, y);
    // Moves shorter than 4 px on both axes are dropped. Otherwise a quadratic curve ends at the
    // midpoint and uses the previous point as its control, which smooths the line. From (10,10) to
    // (20,12) the call is quadTo(10,10,15,11).
    if (dx >= 4 || dy >= 4) {
      path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
      lastX = x;
      lastY = y;
      cursorPath.reset();
      cursorPath.addCircle(lastX, lastY, 30, Path.Direction.CW);
    }
  }

  private void startStroke(float x, float y) {
    strokeStartTime = System.currentTimeMillis();
    path.reset();
    path.moveTo(x, y);
    // This tiny segment gives the path some length, so a tap with no movement still leaves a
    // visible mark.
    path.quadTo(x, y, x + 0.1f, y + 0.1f);
    lastX = x;
    lastY = y;
    updateBounds(x, y);
  }

  private void endStroke() {
    strokeEndTime = System.currentTimeMillis();
    // Relies on startStroke having set strokeStartTime for this gesture.
    totalDrawTime = totalDrawTime + (strokeEndTime - strokeStartTime);
    // Extends the path from the last midpoint to the last accepted point, which the curves only
    // reach halfway.
    path.lineTo(lastX, lastY);
    cursorPath.reset();
    // commit the path to the offscreen bitmap

    canvas.drawPath(path, strokePaint);
    // Reset after committing, because onDraw would otherwise paint the same stroke on top of the
    // bitmap copy.
    path.reset();
  }

  public void clear() {
    // Turning the cache off and on again drops the cached image, so the next getDrawingCache
    // renders the blank view.
    setDrawingCacheEnabled(false);
    totalDrawTime = 0L;
    minX = viewWidth;
    maxX = 0f;
    minY = viewHeight;
    maxY = 0f;
    // Calling onSizeChanged with the unchanged size allocates a fresh empty bitmap and canvas.
    onSizeChanged(viewWidth, viewHeight, viewWidth, viewHeight);
    invalidate();
    setDrawingCacheEnabled(true);
  }

  public Bitmap exportBitmap(float maxDimension) {
    // DST_OVER paints white only behind the existing strokes, so the export has an opaque
    // background.
    canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
    Bitmap bmp = this.getDrawingCache();
    // The padding is 1.2 times the stroke width, which is 14 px for width 12. Each side is widened
    // only if it stays inside the view.
    int padding = (int) (strokePaint.getStrokeWidth() * 1.2);

    if (minX - padding > 0) {
      minX -= padding;
    }
    if (minY - padding > 0) {
      minY -= padding;
    }
    if (maxX + padding < viewWidth) {
      maxX += padding;
    }
    if (maxY + padding < viewHeight) {
      maxY += padding;
    }
    Bitmap cropped = Bitmap.createBitmap(bmp, (int) minX, (int) minY, (int) (maxX - minX), (int) (maxY - minY));
    // scale the bitmap to the required image dimensions
    double dX;
    // The longer side becomes maxDimension and the aspect ratio is kept. A 200x100 crop with
    // maxDimension 300 has dX 2 and becomes 300x150.
    if ((dX = (double) cropped.getWidth() / (double) cropped.getHeight()) <= 1) {
      cropped = Bitmap.createScaledBitmap(cropped, (int) (maxDimension * dX), (int) maxDimension, true);
    }
    else {
      cropped = Bitmap.createScaledBitmap(cropped, (int) maxDimension, (int) (maxDimension / dX), true);
    }
    // Clears the drawing and resets the time and bounds, so each export consumes the signature.
    this.clear();
    return cropped;
  }

  public Boolean hasMinimumDrawTime() {
    if (totalDrawTime > FingerPaintView.minDrawTime) {
      return Boolean.TRUE;
    }
    else {
      return Boolean.FALSE;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The order matters: committed strokes first, then the live stroke, then the cursor on top.
    canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
    canvas.drawPath(path, strokePaint);
    canvas.drawPath(cursorPath, cursorPaint);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    viewWidth = w;
    viewHeight = h;
    minX = viewWidth;
    minY = viewHeight;
    maxX = 0f;
    maxY = 0f;
    // Any size change replaces the bitmap, which discards everything drawn so far.
    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);
  }

  static float lastTouchX;
  static float lastTouchY;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        startStroke(x, y);
        lastTouchX = x;
        lastTouchY = y;
        invalidate();
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        addPoint(x, y);
        invalidate();
        break;
      }
      case MotionEvent.ACTION_UP: {
        endStroke();
        invalidate();
        break;
      }
    }
    // Returns true for every event, including ACTION_DOWN. Without this, the view would receive no
    // MOVE or UP events for the gesture.
    return true;
  }
}
