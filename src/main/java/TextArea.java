import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * Panel that word-wraps its text into at most 200 lines, records where each line starts in
 * lineStarts, and scrolls one line at a time. A '$' in the text forces a line break. Text sits
 * inside a 3-pixel margin, and a scrollbar takes 5 pixels on the right unless state flag 2 is set.
 */
public final class TextArea extends Panel {
  private Font font;
  private int textColor;
  private int stateFlags;
  private int fontId;
  private String text;
  private int textId;
  private int textFlags;
  private int alignment;
  /**
   * Holds the start index of each laid-out line. Unused entries stay 0, and paint treats a
   * following start of 0 as the end of the text.
   */
  private int[] lineStarts = new int[201];
  private int lineCount;
  private int lineSpacing;
  private int visibleLineCount;
  private int scrollOffset;
  private int thumbColor;
  private int trackColor;
  private int outlineColor;
  private Rect scrollBar = new Rect();
  private int wrapWidth;
  private int lineHeight;
  private int visibleLength;
  private int textLength;

  public TextArea(GameCanvasScreen canvas) {
    super(canvas, 0);
    typeId = 4;
  }

  @Override
  public final void readData(DataInputStream stream) throws IOException {
    // read base fields
    readHeader(stream);
    // reset scroll offset
    scrollOffset = 0;
    // read font id
    fontId = stream.readShort();
    // read text flags
    textFlags = stream.readInt();
    // read state flags
    stateFlags = stream.readInt();
    // read alignment
    alignment = stream.readShort();
    // read text color
    textColor = stream.readInt();
    // skip unused value
    stream.readInt();
    // read thumb color
    thumbColor = stream.readInt();
    // read track color
    trackColor = stream.readInt();
    // read outline color
    outlineColor = stream.readInt();
    // read text id
    textId = stream.readShort();
    // read line spacing
    lineSpacing = stream.readShort();
  }

  /**
   * Order matters: the font and text must be ready before layout, and visibleLineCount must be set
   * before the scrollbar check. Visible lines are (height + spacing - 6) / lineHeight because the
   * last line needs no spacing. For example, height 100 with a 14-pixel font and spacing 2 gives
   * (100 + 2 - 6) / 16 = 6. If the text overflows, it is laid out again 5 pixels narrower to make
   * room for the scrollbar. With state flag 1, the panel shrinks to fit, so 3 lines of 16 give a
   * height of 48 + 6 - 2 = 52.
   */
  @Override
  public final void onActivate() throws IOException {
    // call super
    super.onActivate();
    // get font
    font = game.getFont(fontId);
    // reset scroll offset
    scrollOffset = 0;
    // With no text, lineCount stays 0, so paint draws no lines and needsScrollBar is false.
    lineCount = 0;
    // compute wrap width
    wrapWidth = getWidth() - 6;
    // check for text id
    if (textId != -1) {
      // get string
      setTextId(textId);
    }
    // compute line height
    lineHeight = font.getHeight() + lineSpacing;
    // compute visible lines
    visibleLineCount = (getHeight() + lineSpacing - 6) / lineHeight;
    // check text
    if (text == null) {
      // With no text, the size and visibleLength are left unchanged.
      return;
    }
    // layout lines
    int maxWidth = layoutLines(text);
    // check for scrollbar
    if ((lineCount > visibleLineCount) && !hasFlag(2)) {
      // adjust wrap width
      wrapWidth -= 5;
      // layout lines again
      maxWidth = layoutLines(text);
      // restore wrap width
      wrapWidth += 5;
    }
    // check for auto-size
    if (hasFlag(1)) {
      // compute height
      int height = (lineHeight * lineCount) + 6 - lineSpacing;
      // check for auto height
      if (height < getHeight()) {
        // set count to all lines
        visibleLineCount = lineCount;
        // resize
        setSize(getWidth(), height);
      }
      // compute width
      int width = maxWidth + 6;
      // check for scrollbar
      if (needsScrollBar() && !hasFlag(2)) {
        // adjust width
        width += 5;
      }
      // check for auto-size
      if (width < getWidth()) {
        // resize width
        setSize(width, getHeight());
      }
    }
    // visibleLength caps how many characters paint draws. Setting it to the full length shows all
    // the text.
    visibleLength = textLength;
  }

  @Override
  public final void onDeactivate() throws IOException {
  }

  @Override
  public final void paint(Painter painter) {
    // paint base class
    super.paint(painter);
    // translate painter
    painter.translate(bounds.left, bounds.top);
    // compute position
    int y = 3;
    // totLen counts the characters drawn so far, without any trailing '$', and is compared against
    // visibleLength.
    int len;
    int totLen = 0;
    // compute start and end lines
    int screenStart = scrollOffset;
    // Draw from scrollOffset, but never past the last laid-out line.
    int screenEnd = scrollOffset + visibleLineCount;
    // check for overflow
    if (screenEnd > lineCount) {
      // use max lines
      screenEnd = lineCount;
    }
    // loop through lines until the end of the text
    for (int i = screenStart; i < screenEnd && text.length() != lineStarts[i]; i++) {
      // read char from text
      char c = text.charAt(lineStarts[i]);
      // check for line break
      if (c == '$') {
        // update y
        y += lineHeight;
        // A line that starts with '$' is an empty line, so only y advances.
        continue;
      }
      // compute line len
      int start = lineStarts[i];
      // lineStarts has one entry more than the 200 lines, so lineStarts[i + 1] is readable for the
      // last line too. A value of 0 means no further line exists.
      int end = lineStarts[i + 1];
      // check for eof
      if (end == 0) {
        // stop loop
        break;
      }
      // update len
      len = end - start;
      // trim trailing '$'
      while (text.charAt(lineStarts[i] + len - 1) == '$') {
        // The first character is not '$' (checked above), so len stays at least 1.
        len--;
      }
      // add line width to total
      totLen += len;
      // check for overflow
      if (totLen > visibleLength) {
        // compute diff from total and len
        len -= totLen - visibleLength;
        // check for too much
        if (len <= 0) {
          // This cuts the line where visibleLength runs out. For example, with visibleLength 10
          // and line lengths 6 and 7, the second line draws 7 - 3 = 4 characters, and the next
          // line stops the loop.
          break;
        }
      }
      // draw text
      drawLine(painter, 3, y, lineStarts[i], len);
      // update y
      y += lineHeight;
    }
    // check for scrollbar
    if (!hasFlag(2) && needsScrollBar()) {
      // compute height for track
      int trackHeight = getHeight() - 6;
      // set track
      scrollBar.set(getWidth() - 5, 3, 3, trackHeight);
      // draw track
      painter.fillRect(scrollBar, trackColor);
      // compute thumb top
      scrollBar.top = (trackHeight * scrollOffset / lineCount) + 3;
      // check for bottom
      if (scrollOffset + visibleLineCount == lineCount) {
        // At the bottom, the thumb stretches to the end of the track so that rounding leaves no
        // gap. For example, track 60, 9 lines, 4 visible, offset 5 gives top 36 and height 27,
        // where the formula below would give 26.
        scrollBar.height = (3 + trackHeight) - scrollBar.top;
      }
      else {
        // The thumb height is proportional to the visible share of the lines.
        scrollBar.height = visibleLineCount * trackHeight / lineCount;
      }
      // draw thumb
      painter.fillRect(scrollBar, thumbColor);
    }
    // translate back painter
    painter.translate(-bounds.left, -bounds.top);   
  }

  /**
   * Keeps the offset within 0..lineCount - visibleLineCount, so 10 lines with 4 visible allows
   * 0..6. It repaints only when the offset changes.
   */
  public final void setScrollOffset(int offset) {
    // compute total scroll
    int totalScroll = Math.max(0, lineCount - visibleLineCount);
    // update scroll
    int oldScroll = scrollOffset;
    scrollOffset = GameCanvasScreen.clampInt(offset, 0, totalScroll);
    // check for repaint
    if (oldScroll != scrollOffset) {
      repaint();
    }
  }

  public final void scrollDown() {
    setScrollOffset(scrollOffset + 1);
  }

  public final void scrollUp() {
    setScrollOffset(scrollOffset - 1);
  }

  /**
   * Clears textId, so a later onActivate keeps this string. Line layout only happens in
   * onActivate, so new text is not wrapped until then.
   */
  public final void setText(String text) {
    textId = -1;
    this.text = text;
    if (this.text != null) {
      textLength = this.text.length();
    }
    else {
      textLength = 0;
    }
  }

  public final void reset() throws IOException {
    deactivate();
  }

  /**
   * setText resets textId to -1 afterwards, so the id is not kept.
   */
  public final void setTextId(int id) {
    textId = id;
    setText(GameCanvasScreen.readString(textId));
  }

  /**
   * Flag 1 enables shrink-to-fit in onActivate, and flag 2 suppresses the scrollbar.
   */
  final boolean hasFlag(int f) {
    return (stateFlags & f) > 0;
  }

  final boolean needsScrollBar() {
    return lineCount > visibleLineCount;
  }

  /**
   * Fills lineStarts by breaking at spaces and at '$'. A word wider than wrapWidth is split by
   * characters. Returns the widest line's width, including the outline allowance. Stops after 200
   * lines, and any text beyond that is not laid out.
   */
  private int layoutLines(String text) {
    int lineStart = 0;
    int lastWordStart = 0;
    int i = 0;
    int maxWidth = 0;
    // Zeroed so that entries past the last line read as the end marker paint looks for.
    for (int n = 0; n < 200; n++) {
      lineStarts[n] = 0;
    }
    // reset lines count to 1
    lineCount = 1;
    // extra width for outlined text
    int x = 0;
    // Outline styles draw extra copies offset by 1 pixel, so lines are measured wider to match.
    if ((textFlags & 1) != 0) {
      // adjust
      x++;
    }
    if ((textFlags & 2) != 0) {
      // adjust
      x += 2;
    }
    // compute line starts
    while (true) {
      // advance to the next space, '$' or end of text
      if (i < text.length() && text.charAt(i) != ' ' && text.charAt(i) != '$') {
        i++;
        continue;
      }
      // measure the current line
      int lineWidth = font.substringWidth(text, lineStart, i - lineStart) + x;
      // A '$' breaks here only if the text before it fits. Otherwise the wrap branch breaks first
      // and the '$' is reached again on the next line.
      if (i < text.length() && text.charAt(i) == '$' && lineWidth <= wrapWidth) {
        // update start to next char
        i++;
        // start a new line after the break
        lineStarts[lineCount++] = i;
        // The next line starts after the '$', so the '$' ends the previous line.
        lineStart = i;
        lastWordStart = i;
        // update max line width
        if (lineWidth > maxWidth) {
          maxWidth = lineWidth;
        }
      }
      else if (lineWidth <= wrapWidth) {
        // update max line width
        if (lineWidth > maxWidth) {
          maxWidth = lineWidth;
        }
        // check for eof
        if (i != text.length()) {
          // remember word end and advance to next char
          lastWordStart = i++;
        }
        else {
          // update last line start
          lineStarts[lineCount] = i;
        }
      }
      else {
        // check for long word
        if (lastWordStart == lineStart) {
          // trim chars until under width
          lastWordStart = i;
          // Removes characters from the end of an overlong word until the prefix fits. The rest of
          // the word starts the next line.
          do {
            lastWordStart--;
          }
          while (font.substringWidth(text, lineStart, lastWordStart - lineStart) + x > wrapWidth);
        }
        // skip spaces at the start of the next line
        while (lastWordStart < text.length() && text.charAt(lastWordStart) == ' ') {
          // Skips spaces so the next line does not begin with a blank.
          lastWordStart++;
        }
        lineStarts[lineCount] = lastWordStart;
        lineCount++;
        // Measured only up to the break point, because the text after it moves to the new line.
        lineWidth = font.substringWidth(text, lineStart, lastWordStart - lineStart) + x;
        lineStart = lastWordStart;
        // Rewinds the scan so the words after the break are measured again on the new line.
        i = lastWordStart;
        // update max line width
        if (lineWidth > maxWidth) {
          maxWidth = lineWidth;
        }
      }
      // check for end of string or too many lines
      if (i >= text.length() || lineCount >= 200) {
        return maxWidth;
      }
    }
  }

  /**
   * Draws one laid-out line, aligned within wrapWidth. Alignment 1 centres with rounding up:
   * wrapWidth 94 and width 51 give an offset of (43 + 1) >> 1 = 22. Alignment 2 aligns right.
   */
  private void drawLine(Painter painter, int x, int y, int start, int len) {
    // measure text
    int width = font.substringWidth(text, start, len);
    // check for text
    if (text != null) {
      // adjust x based on alignment
      int tx = x;
      switch (alignment) {
        case 1:
          tx += ((wrapWidth - width) + 1) >> 1;
          break;

        case 2:
          tx += wrapWidth - width;
          break;

        default:
          break;
      }
      // get flags
      int flags = 0;
      if ((textFlags & 1) != 0) {
        // Only one outline style is passed on, and bit 1 takes precedence over bit 2.
        flags = 1;
      }
      else if ((textFlags & 2) != 0) {
        flags = 2;
      }
      // draw text
      painter.drawOutlinedSubstring(font, text, start, len, flags, textColor, outlineColor, tx - 1, y + 2);
    }
  }
}
