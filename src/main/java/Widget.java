/*
 * Base UI element: it holds bounds relative to its container Panel, a stored value, a tag,
 * visibility and enabled flags, and anchor settings that layout turns into a position. load reads
 * a fixed header from the stream and then hands the rest of the record to readData, which
 * subclasses override for their own fields. activate and deactivate wrap the onActivate and
 * onDeactivate hooks and set active only after the hook returns without throwing. layout places
 * the widget against its container, the screen or another widget, then asks the container to lay
 * out its children. repaint also goes through the container.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Widget {

  // game object
  protected GameCanvasScreen game;
  // widget type
  protected int typeId;
  // identifier
  protected int index;
  // stored value
  protected int value;
  // position and size
  protected Rect bounds;
  // tag
  protected int tag;
  // visibility flag
  protected boolean visible;
  /**
   * Horizontal anchor kind: 0 leaves left untouched; 2 and 3 mean the centre and far edge of the
   * container or screen; 4, 5 and 6 mean the start, centre and end of the anchor widget.
   */
  protected int horizontalAnchor;
  protected int verticalAnchor;
  /**
   * Which point of this widget sits on the anchor: 2 is the centre, 3 the right edge, 0 a point
   * chosen from the anchor kind, and other values the left edge.
   */
  protected int horizontalAlignment;
  protected int verticalAlignment;
  /**
   * Added to the aligned position in layout, so it survives every relayout.
   */
  protected int offsetX;
  protected int offsetY;
  // linked widgets
  protected Widget anchor;
  protected Widget linked;
  // parent
  protected Panel container;
  // enabled flag 
  protected boolean enabled;
  // active flag
  protected boolean active;

  /**
   * typeId and index stay -1 until a subclass or loader sets them.
   */
  public Widget(GameCanvasScreen game) {
    bounds = new Rect();
    this.game = game;
    typeId = -1;
    index = -1;
    enabled = true;
    visible = true;
  }

  public final int getTypeId() {
    return typeId;
  }

  public final int getIndex() {
    return index;
  }

  /**
   * The read order here is the record layout and must match the data. readData runs last, so
   * subclass fields follow this header in the stream.
   */
  public final void load(DataInputStream stream) throws IOException {
    value = stream.readInt();
    bounds.left = stream.readShort();
    bounds.top = stream.readShort();
    bounds.width = stream.readShort();
    bounds.height = stream.readShort();
    tag = stream.readInt();
    visible = stream.readBoolean();
    horizontalAnchor = stream.readShort();
    verticalAnchor = stream.readShort();
    horizontalAlignment = stream.readShort();
    verticalAlignment = stream.readShort();
    offsetX = stream.readShort();
    offsetY = stream.readShort();
    enabled = stream.readBoolean();
    readData(stream);
  }

  protected void readData(DataInputStream stream) throws IOException {
  }

  public void paint(Painter painter) {
  }

  /**
   * If onActivate throws, active is not set; the same applies to deactivate.
   */
  public final void activate() throws IOException {
    onActivate();
    active = true;
  }

  protected void onActivate() throws IOException {
  }

  public final void deactivate() throws IOException {
    onDeactivate();
    active = false;
  }

  protected void onDeactivate() throws IOException {
  }

  public void dispose() throws IOException {
  }

  public int loadStep(int step) throws IOException {
    return 100;
  }

  public boolean onKeyDown(int key, int type) throws IOException {
    return false;
  }

  public boolean onKeyUp(int key, int type) throws IOException {
    return false;
  }

  public void onTick(int delta) throws IOException {
  }

  public boolean onDialogAnswer(int answer, int arg, Object dialog) throws IOException {
    return false;
  }

  public boolean onScreenEvent(int event, int arg, Object data) throws IOException {
    return false;
  }

  public final int getValue() {
    return value;
  }

  public final void setValue(int value) {
    this.value = value;
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Positions depend on size when a widget is centred or right or bottom aligned, so the size
   * change is followed by a relayout.
   */
  public void setSize(int width, int height) {
    bounds.width = width;
    bounds.height = height;
    layout();
  }

  public final void setOffset(int x, int y) {
    offsetX = x;
    offsetY = y;
    layout();
  }

  public final void setAnchor(int horizontal, int vertical) {
    horizontalAnchor = horizontal;
    verticalAnchor = vertical;
    layout();
  }

  /**
   * Neither move nor setPosition calls layout, so the next layout overwrites left or top on any
   * axis whose anchor is nonzero.
   */
  public final void move(int x, int y) {
    bounds.left += x;
    bounds.top += y;
  }

  public final void setPosition(int x, int y) {
    bounds.left = x;
    bounds.top = y;
  }

  public final Rect getBounds() {
    return bounds;
  }

  public final int getX() {
    return bounds.left;
  }

  public final int getY() {
    return bounds.top;
  }

  public final int getWidth() {
    return bounds.width;
  }

  public final int getHeight() {
    return bounds.height;
  }

  /**
   * Adds the left of every container up the chain to give a screen coordinate.
   */
  public final int getAbsoluteX() {
    int x = bounds.left;
    Panel c = getContainer();
    while (c != null) {
      x += c.bounds.left;
      c = c.getContainer();
    }
    return x;
  }

  public final int getAbsoluteY() {
    int y = bounds.top;
    Panel c = getContainer();
    while (c != null) {
      y += c.bounds.top;
      c = c.getContainer();
    }
    return y;
  }

  public final int getTag() {
    return tag;
  }

  public final boolean isVisible() {
    return visible;
  }

  public final void setVisible(boolean visible) {
    this.visible = visible;
  }

  public final Widget getAnchor() {
    return anchor;
  }

  public final Widget getLinked() {
    return linked;
  }

  public final Panel getContainer() {
    return container;
  }

  public final GameCanvasScreen getGame() {
    return game;
  }

  /**
   * Example: anchor 2 with alignment 0, width 40, offsetX 5 and container width 200 gives x = 20,
   * so left = -20 + 5 + 100 = 85 and the widget is centred. Without a container the horizontal
   * pass uses the screen width, while the vertical pass uses getContentHeight.
   */
  public final void layout() {
    // horizontal layout
    if (horizontalAnchor != 0) {
      // compute offset
      int x = 0;
      switch (horizontalAlignment) {

        case 0:
          switch (horizontalAnchor) {

            case 2:
            case 5:
              x = bounds.width >> 1;
              break;

            case 3:
            case 4:
              x = bounds.width;
              break;

          }
          break;

        case 2:
          x = bounds.width >> 1;
          break;

        case 3:
          x = bounds.width;
          break;

      }
      bounds.left = -x + offsetX;
      // anchor
      switch (horizontalAnchor) {

        case 2:
          if (container != null) {
            bounds.left += container.getWidth() >> 1;
          }
          else {
            bounds.left += game.getScreenWidth() >> 1;
          }
          break;

        case 3:
          if (container != null) {
            bounds.left += container.getWidth();
          }
          else {
            bounds.left += game.getScreenWidth();
          }
          break;

        case 4:
          if (anchor != null) {
            bounds.left += anchor.getX();
          }
          break;

        case 5:
          if (anchor != null) {
            bounds.left += anchor.getX() + (anchor.getWidth() >> 1);
          }
          break;

        case 6:
          if (anchor != null) {
            bounds.left += anchor.getX() + anchor.getWidth();
          }
          break;

      }
    }

    // vertical layout
    if (verticalAnchor != 0) {
      // compute offset
      int y = 0;
      switch (verticalAlignment) {

        case 0:
          switch (verticalAnchor) {

            case 2:
            case 5:
              y = bounds.height >> 1;
              break;

            case 3:
            case 4:
              y = bounds.height;
              break;

          }
          break;

        case 2:
          y = bounds.height >> 1;
          break;

        case 3:
          y = bounds.height;
          break;

      }
      bounds.top = -y + offsetY;
      // anchor
      switch (verticalAnchor) {

        case 2:
          if (container != null) {
            bounds.top += container.getHeight() >> 1;
          }
          else {
            bounds.top += game.getContentHeight() >> 1;
          }
          break;

        case 3:
          if (container != null) {
            bounds.top += container.getHeight();
          }
          else {
            bounds.top += game.getContentHeight();
          }
          break;

        case 4:
          if (anchor != null) {
            bounds.top += anchor.getY();
          }
          break;

        case 5:
          if (anchor != null) {
            bounds.top += anchor.getY() + (anchor.getHeight() >> 1);
          }
          break;

        case 6:
          if (anchor != null) {
            bounds.top += anchor.getY() + anchor.getHeight();
          }
          break;

      }
    }
    // check for parent
    if (container != null) {
      // Every layout call, including the ones from setSize, setOffset and setAnchor, ends with
      // this pass over the container's children.
      container.layoutChildren();
    }
  }

  public final boolean isActive() {
    return active;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * A widget with no container is cast to Panel, so a widget that is not a Panel must have a
   * container before repaint is called, or a ClassCastException follows.
   */
  public void repaint() {
    if (container != null) {
      container.repaintChild(this);
    }
    else {
      ((Panel) this).repaint();
    }
  }
}
