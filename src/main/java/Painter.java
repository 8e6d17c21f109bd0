/*
 * Wraps an LCDUI Graphics to draw images, text, rectangles and lines while keeping a logical
 * translation, a clip rectangle and a dirty mask. Most draw calls shift their coordinates by the
 * translation, test them against clipRect, draw through Graphics and then grow mask over the
 * touched area. A caller can call clearMask, paint, and then read the union of everything drawn
 * from getMask. pushClip and popClip save and restore clipRect on a preallocated stack, and the
 * clip setters copy clipRect into the Graphics clip so both stay in step. scratchRect is shared by
 * nearly every method, so its contents last for one call only.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
  private Graphics graphics;
  /**
   * Clip in surface coordinates, with translation already applied; every method that changes it
   * also passes it on to graphics.setClip.
   */
  private Rect clipRect = new Rect();
  /**
   * Union of the areas drawn since the last clearMask; a width of 0 means nothing is recorded yet.
   */
  private Rect mask = new Rect();
  /**
   * Offset added to caller coordinates by the draw methods; translate accumulates it, so nested
   * translate calls add up.
   */
  private int translateX;
  private int translateY;
  private int width;
  private int height;
  /**
   * Temporary rect overwritten by most methods; never hold a reference to it across calls.
   */
  private Rect scratchRect = new Rect();
  /**
   * Saved clips for pushClip; stackDepth counts the entries in use, up to the 16 allocated here.
   */
  private Rect[] stateStack = new Rect[16];
  private int stackDepth;

  /**
   * The clip starts as the whole surface. The stack rects are created up front so that pushClip
   * and popClip only copy and never allocate.
   */
  public Painter(Graphics graphics, int width, int height) {
    // update values
    this.graphics = graphics;
    this.width = width;
    this.height = height;
    // reset clip area
    clipRect.set(0, 0, width, height);
    // create all rects
    for (int i = 0; i < 16; i++) {
      stateStack[i] = new Rect();
    }
  }

  /**
   * Returns false, drawing nothing, when the image's rect misses the clip. The image is always
   * anchored top-left; flags is not read.
   */
  public final boolean drawImage(Image image, int x, int y, int flags) {
    x += translateX;
    y += translateY;
    scratchRect.set(x, y, image.getWidth(), image.getHeight());
    if (!scratchRect.intersect(clipRect)) {
      return false;
    }
    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    includeInMask(scratchRect);
    return true;
  }

  /**
   * Shows only a width by height window of the image at (x, y), taken from image offset (ox, oy).
   * For example, with ox 16 the image is drawn at x - 16, so image column 16 lands on x. The clip
   * is narrowed to the window between pushClip and popClip, which restores the caller's clip
   * afterwards.
   */
  public final boolean drawImageAnchored(Image image, int x, int y, int width, int height, int ox, int oy, int flags) {
    // adjust for translation
    x += translateX;
    y += translateY;
    // set clip area
    scratchRect.set(x, y, width, height);
    if (!scratchRect.intersect(clipRect)) {
      return false;
    }
    // push clip
    pushClip();
    // intersect clip
    if (intersectClip(scratchRect)) {
      // include in mask
      includeInMask(scratchRect);
      graphics.drawImage(image, x - ox, y - oy, Graphics.TOP | Graphics.LEFT);
    }
    // pop clip
    popClip();
    return true;
  }

  public final boolean drawString(Font font, String text, int color, int x, int y) {
    return drawSubstring(font, text, 0, text.length(), color, x, y);
  }

  /**
   * The y coordinate also gets currentCanvas.state added. Text is drawn with no clip test, so the
   * result is always true. Only the part of the measured text box that lies inside the clip goes
   * into the mask.
   */
  public final boolean drawSubstring(Font font, String text, int offset, int len, int color, int x, int y) {
    x += translateX;
    y += (translateY + GameCanvasScreen.currentCanvas.state);
    // fix color
    int prev = graphics.getColor();
    graphics.setColor(color);
    graphics.setFont(font);
    graphics.drawString(text.substring(offset, offset + len), x, y, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(prev);
    includeClippedInMask(x, y, font.substringWidth(text, offset, len), font.getHeight());

    return true;
  }

  public final boolean drawOutlinedString(Font f, String s, int type, int color, int outlineColor, int x, int y) {
    return drawOutlinedSubstring(f, s, 0, s.length(), type, color, outlineColor, x, y);
  }

  /**
   * Bit 1 of type draws the outline colour one pixel right, below and below-right, giving a
   * shadow. Bit 2, checked only when bit 1 is clear, draws all eight neighbours. The main colour
   * is drawn last so it stays on top.
   */
  public final boolean drawOutlinedSubstring(Font font, String text, int offset, int len, int type, int color, int outlineColor, int x, int y) {
    boolean change = false;
    if ((type & 1) != 0) {
      if (drawSubstring(font, text, offset, len, outlineColor, x + 1, y)) {
        change = true;
      }
      if (drawSubstring(font, text, offset, len, outlineColor, x + 0, y + 1)) {
        change = true;
      }
      if (drawSubstring(font, text, offset, len, outlineColor, x + 1, y + 1)) {
        change = true;
      }
    }
    else if ((type & 2) != 0) {
      if (drawSubstring(font, text, offset, len, outlineColor, x + 1, y - 1)) {
        change = true;
      }
      if (drawSubstring(font, text, offset, len, outlineColor, x + 1, y + 0)) {
        change = true;
      }
      if (drawSubstring(font, text, offset, len, outlineColor, x + 1, y + 1)) {
        change = true;
      }
      if (drawSubstring(font, text, offset, len, outlineColor, x + 0, y - 1)) {
        change = true;
      }
      if (drawSubstring(font, text, offset, len, outlineColor, x + 0, y + 1)) {
        change = true;
      }
      if (drawSubstring(font, text, offset, len, outlineColor, x - 1, y - 1)) {
        change = true;
      }
      if (drawSubstring(font, text, offset, len, outlineColor, x - 1, y + 0)) {
        change = true;
      }
      if (drawSubstring(font, text, offset, len, outlineColor, x - 1, y + 1)) {
        change = true;
      }
    }
    if (drawSubstring(font, text, offset, len, color, x, y)) {
      change = true;
    }
    return change;
  }

  /**
   * A null rect means the whole surface, ignoring translation, as it does for fillRect and
   * drawFrame.
   */
  public final boolean drawBox(Rect rect, int outlineColor, int fillColor) {
    if (fillRect(rect, fillColor)) {
      drawFrame(rect, outlineColor);
      return true;
    }
    return false;
  }

  /**
   * Graphics.drawRect covers width + 1 pixels, so passing width - 1 makes a rect of width 10 span
   * exactly 10 columns. The outline is drawn before the clip test; the test only decides the mask
   * update and the result.
   */
  public final boolean drawFrame(Rect rect, int color) {
    // adjust rect to clip region
    if (rect != null) {
      scratchRect.set(rect.left + translateX, rect.top + translateY, rect.width, rect.height);
    }
    else {
      scratchRect.set(0, 0, width, height);
      scratchRect.intersect(clipRect);
      scratchRect.height--;
    }
    // fix color
    int prev = graphics.getColor();
    graphics.setColor(color);
    graphics.drawRect(scratchRect.left, scratchRect.top, scratchRect.width - 1, scratchRect.height - 1);
    graphics.setColor(prev);
    if (!scratchRect.intersect(clipRect)) {
      return false;
    }
    includeInMask(scratchRect);
    return true;
  }

  /**
   * Nothing is filled or masked when the target misses the clip. A null rect fills the whole
   * surface and ignores translation.
   */
  public final boolean fillRect(Rect rect, int color) {
    // adjust rect to clip region
    if (rect != null) {
      scratchRect.set(rect.left + translateX, rect.top + translateY, rect.width, rect.height);
    }
    else {
      scratchRect.set(0, 0, width, height);
    }
    if (!scratchRect.intersect(clipRect)) {
      return false;
    }
    includeInMask(scratchRect);
    // fix color
    int prev = graphics.getColor();
    graphics.setColor(color);
    graphics.fillRect(scratchRect.left, scratchRect.top, scratchRect.width, scratchRect.height);
    graphics.setColor(prev);
    return true;
  }

  public final boolean drawLine(int x1, int y1, int x2, int y2, int color) {
    // offset by translation
    x1 += translateX;
    y1 += translateY;
    x2 += translateX;
    y2 += translateY;
    // fix color
    int prev = graphics.getColor();
    graphics.setColor(color);
    graphics.drawLine(x1, y1, x2, y2);
    graphics.setColor(prev);
    // Both endpoints are drawn, so the box is one pixel larger than the distance; for example,
    // (2,5) to (7,5) records a 6 by 1 area.
    includeClippedInMask(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
    return true;
  }

  /**
   * A width of 0 marks the mask as empty, so the next includeInMask copies the rect instead of
   * merging it.
   */
  public final void clearMask() {
    mask.width = 0;
  }

  public final Rect getMask() {
    return mask;
  }

  public final void includeClippedInMask(int x, int y, int width, int height) {
    scratchRect.set(x, y, width, height);
    if (scratchRect.intersect(clipRect)) {
      includeInMask(scratchRect);
    }
  }

  /**
   * The first rect after clearMask is copied, because merging with the zero-width mask would
   * wrongly include its stale origin.
   */
  public final void includeInMask(Rect rect) {
    if (mask.width != 0) {
      mask.includeRect(rect);
    }
    else {
      mask.copyFrom(rect);
    }
  }

  /**
   * Replaces the clip outright, unlike resetClip, which also limits it to the surface.
   */
  public final void setClipRect(Rect rect) {
    clipRect.copyFrom(rect);
    graphics.setClip(clipRect.left, clipRect.top, clipRect.width, clipRect.height);
  }

  /**
   * Each pushClip needs a matching popClip, or later pops restore the wrong clip.
   */
  public final void pushClip() {
    stateStack[stackDepth++].copyFrom(clipRect);
  }

  public final void popClip() {
    clipRect.copyFrom(stateStack[--stackDepth]);
    graphics.setClip(clipRect.left, clipRect.top, clipRect.width, clipRect.height);
  }

  /**
   * Not a pure test: it goes through intersectClip, which also sets the Graphics clip from
   * clipRect.
   */
  final boolean isVisible(Rect rect) {
    scratchRect.set(rect.left + translateX, rect.top + translateY, rect.width, rect.height);
    return intersectClip(scratchRect);
  }

  /**
   * Coordinates are surface coordinates; translation is not applied here.
   */
  public final void setClipArea(int x, int y, int width, int height) {
    scratchRect.set(x, y, width, height);
    resetClip(scratchRect);
  }

  /**
   * A null rect resets the clip to the whole surface.
   */
  public final void resetClip(Rect rect) {
    clipRect.set(0, 0, width, height);
    if (rect != null) {
      clipRect.intersect(rect);
    }
    graphics.setClip(clipRect.left, clipRect.top, clipRect.width, clipRect.height);
  }

  public final boolean intersectClip(Rect rect) {
    boolean clipped = clipRect.intersect(rect);
    graphics.setClip(clipRect.left, clipRect.top, clipRect.width, clipRect.height);
    return clipped;
  }

  /**
   * Relative move; callers undo it with the negated values, as paint methods do around child
   * drawing.
   */
  public final void translate(int x, int y) {
    translateX += x;
    translateY += y;
  }

  public final void setTranslation(int x, int y) {
    translateX = x;
    translateY = y;
  }

  public final int getTranslateX() {
    return translateX;
  }

  public final int getTranslateY() {
    return translateY;
  }

}
