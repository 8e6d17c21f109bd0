/*
 * A container widget that keeps its children in a doubly linked list, positions them, sizes itself
 * around them, paints them and forwards activation to them. Children are chained through their
 * linked (next) and anchor (previous) references, and each points back to this panel through
 * container. The list is filled by appendChild or prependChild, or from a stream by readData, and
 * each insertion runs layoutChildren. Activation fills in a missing size, activates the enabled
 * children and may call pack. Repaint requests walk up the container chain and reach the game only
 * from an attached root panel.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Panel extends Widget {
    protected Widget firstChild;
    protected Widget lastChild;
    /**
     * Fill colour, used only when flag bit 0x1 is set.
     */
    protected int backgroundColor;
    /**
     * Colour of the full frame drawn when flag bit 0x2 is set.
     */
    protected int frameColor;
    /**
     * Colour of the right and bottom edge lines drawn when flag bit 0x4 is set.
     */
    protected int borderColor;
    protected int flags;
    /**
     * 1 stacks children vertically, 2 places them in a horizontal row, and any other value leaves
     * child positions as they are.
     */
    protected int layoutMode;
    /**
     * When true, onActivate calls pack so the panel shrinks to fit its children.
     */
    protected boolean needsLayout;
    protected int childCount;
    protected int spacing;

    protected Rect dirtyArea = new Rect();

    protected Rect laidOutArea = new Rect();

    /**
     * Read by pack, repaint and redraw on the root panel of a chain, to decide whether the game is
     * told about the change.
     */
    protected boolean attached;

    /**
     * Scratch rectangle shared by paint, repaint and redraw; its contents are overwritten on each
     * call.
     */
    private Rect bounds2 = new Rect();
    private Rect scratchRect = new Rect();

    public Panel(GameCanvasScreen screen, int layoutMode) {
        super(screen);
        this.layoutMode = layoutMode;
        this.typeId = 0;
    }

    @Override
    public void dispose() throws IOException {
        // Children are deactivated first, while the list still links them, and only then unlinked.
        deactivate();
        clearChildren();
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        for (Widget child = firstChild; child != null; child = child.getLinked()) {
            // Children lay themselves out against the new size before the stacking pass below
            // places them.
            child.layout();
        }
        layoutChildren();
    }

    @Override
    public int loadStep(int step) throws IOException {
        return 100;
    }

    @Override
    public boolean onKeyDown(int key, int type) throws IOException {
        return false;
    }

    @Override
    public boolean onKeyUp(int key, int type) throws IOException {
        return false;
    }

    @Override
    public void onTick(int delta) throws IOException {
    }

    @Override
    public void paint(Painter painter) {
        painter.translate(bounds.left, bounds.top);
        // Drawing uses local coordinates, because the painter is now translated to the panel's
        // top-left corner.
        bounds2.set(0, 0, bounds.width, bounds.height);

        // Shrinking by one pixel keeps the fill and frame clear of the edge lines drawn at the
        // end.
        if ((flags & 0x4) != 0) {
            bounds2.width--;
            bounds2.height--;
        }

        if ((flags & 0x1) != 0) {
            // Fill background
            painter.fillRect(bounds2, backgroundColor);
        }

        // Children are painted after the fill and before the frame and edge lines, so those lines
        // stay visible over them.
        if (childCount > 0) {
            paintChildren(painter);
        }

        if ((flags & 0x2) != 0) {
            // Draw border
            painter.drawFrame(bounds2, frameColor);
        }

        if ((flags & 0x4) != 0) {
            // Draw right and bottom edges
            painter.drawLine(1, bounds2.height, bounds2.width, bounds2.height, borderColor);
            painter.drawLine(bounds2.width, 1, bounds2.width, bounds2.height - 1, borderColor);
        }

        // Undoes the translation above, so the caller's painter state is restored.
        painter.translate(-bounds.left, -bounds.top);
    }

    @Override
    public boolean onDialogAnswer(int answer, int arg, Object dialog) throws IOException {
        return false;
    }

    @Override
    public boolean onScreenEvent(int event, int arg, Object data) throws IOException {
        return false;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    public final void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public final void setNeedsLayout(boolean needsLayout) {
        this.needsLayout = needsLayout;
    }

    public final void prependChild(Widget child) {
        if (child == null) return;

        // The new head's next is the old head, and the old head's previous becomes the new child.
        child.linked = firstChild;
        child.anchor = null;
        if (firstChild != null) {
            firstChild.anchor = child;
        }
        firstChild = child;
        // An empty list makes the child both head and tail.
        if (lastChild == null) {
            lastChild = child;
        }
        child.container = this;
        childCount++;
        layoutChildren();
    }

    public final void appendChild(Widget child) {
        if (child == null) return;

        // The mirror of prependChild: the old tail gains the child as its next, and the child
        // becomes the tail.
        child.anchor = lastChild;
        child.linked = null;
        if (lastChild != null) {
            lastChild.linked = child;
        }
        lastChild = child;
        if (firstChild == null) {
            firstChild = child;
        }
        child.container = this;
        childCount++;
        layoutChildren();
    }

    public final void clearChildren() {
        // Each child is unlinked in both directions before moving on, and nested panels are
        // emptied recursively. Children are not deactivated here.
        while (firstChild != null) {
            Widget child = firstChild;
            firstChild = child.getLinked();
            child.container = null;
            child.linked = null;
            child.anchor = null;
            if (child instanceof Panel) {
                ((Panel) child).clearChildren();
            }
        }
        lastChild = null;
        childCount = 0;
    }

    public final void layoutChildren() {
        switch (layoutMode) {
            // With the frame flag set, stacking starts at 1 to clear the frame line. For example,
            // heights 10 and 20 with spacing 2 give y = 1 and y = 13. Only one axis changes, so
            // the other coordinate keeps its earlier value.
            case 1: {
                int pos = 0;
                if ((flags & 0x2) != 0) pos++;
                for (Widget child = firstChild; child != null; child = child.getLinked()) {
                    child.setPosition(child.getX(), pos);
                    pos += child.getHeight() + spacing;
                }
                break;
            }
            case 2: {
                int pos = 0;
                if ((flags & 0x2) != 0) pos++;
                for (Widget child = firstChild; child != null; child = child.getLinked()) {
                    child.setPosition(pos, child.getY());
                    pos += child.getWidth() + spacing;
                }
                break;
            }
        }
    }

    public final void pack() {
        // Starting values above any expected child offset, so the loop finds the smallest child x
        // and y. With no children the move loop has nothing to shift.
        int minX = 5000;
        int minY = 5000;
        for (Widget child = firstChild; child != null; child = child.getLinked()) {
            minX = Math.min(minX, child.getX());
            minY = Math.min(minY, child.getY());
        }

        // Keeps a one-pixel gap for the frame. For example, children at (5,3) and (20,3), each
        // 10×8, give a shift of (−4,−2), placing them at (1,1) and (16,1).
        if ((flags & 0x2) != 0) {
            minX--;
            minY--;
        }

        if (minX != 0 || minY != 0) {
            for (Widget child = firstChild; child != null; child = child.getLinked()) {
                child.move(-minX, -minY);
            }
        }

        int width = 0;
        int height = 0;
        for (Widget child = firstChild; child != null; child = child.getLinked()) {
            int right = child.getX() + child.getWidth();
            int bottom = child.getY() + child.getHeight();
            width = Math.max(width, right);
            height = Math.max(height, bottom);
        }

        // Continuing the example, the right-most extent 26 and bottom 9 grow to 27×10 for the
        // frame. Edge flag 0x4 adds one more pixel on each axis.
        if ((flags & 0x2) != 0) {
            width++;
            height++;
        }
        if ((flags & 0x4) != 0) {
            width++;
            height++;
        }
        setSize(width, height);
        layout();
        // An attached panel asks the game to relayout it. Otherwise redraw is called, which
        // reaches the game only if an attached root lies up the container chain.
        if (attached) {
            game.relayoutWidget(this);
        } else {
            redraw(null);
        }
    }

    public final Widget getChild(int index) {
        Widget child = firstChild;
        // Walks index links from the head. An index past the end yields null, and an index of zero
        // or less yields the first child.
        for (int i = 0; i < index && child != null; i++, child = child.getLinked()) {}
        return child;
    }

    /**
     * Searches breadth-first at this level: direct children are matched by getValue, then children
     * with type id 0 are searched recursively, depth-first in list order.
     */
    public final Widget findChild(int id) {
        Widget child = firstChild;
        while (child != null) {
            if (id == child.getValue()) {
                return child;
            }
            child = child.getLinked();
        }
        // Search nested panels
        child = firstChild;
        while (child != null) {
            if (child.getTypeId() == 0) {
                // Type id 0 is the id the Panel constructor assigns, which this cast relies on.
                Widget result = ((Panel) child).findChild(id);
                if (result != null) {
                    return result;
                }
            }
            child = child.getLinked();
        }
        // child is null here, so a failed search returns null.
        return child;
    }

    public final Widget getFirstChild() {
        return firstChild;
    }

    public final Widget getLastChild() {
        return lastChild;
    }

    /**
     * Adds this panel's own position, mapping a rectangle from its local space into its
     * container's space. toLocalRect below does the reverse.
     */
    public final void toParentRect(Rect result, Rect source) {
        result.left = source.left + this.getX();
        result.top = source.top + this.getY();
        result.width = source.width;
        result.height = source.height;
    }

    public final void toLocalRect(Rect result, Rect source) {
        result.left = source.left - this.getX();
        result.top = source.top - this.getY();
        result.width = source.width;
        result.height = source.height;
    }

    public final void repaint() {
        repaint(null);
    }

    public final void repaint(Rect region) {
        Panel current = this;
        if (region != null) {
            bounds2.copyFrom(region);
        } else {
            bounds2.set(0, 0, getWidth(), getHeight());
        }
        // Convert to the coordinates of the root panel
        while (current.container != null) {
            bounds2.left += current.getX();
            bounds2.top += current.getY();
            current = current.container;
        }
        if (current.attached) {
            // repaint and redraw differ only in the game method they call: invalidateWidgetOnly
            // here, invalidateWidget there.
            game.invalidateWidgetOnly(current, bounds2);
        }
    }

    public final void redraw(Rect region) {
        Panel current = this;
        if (region != null) {
            bounds2.copyFrom(region);
        } else {
            bounds2.set(0, 0, getWidth(), getHeight());
        }
        // Convert to the coordinates of the root panel
        while (current.container != null) {
            bounds2.left += current.getX();
            bounds2.top += current.getY();
            current = current.container;
        }
        if (current.attached) {
            game.invalidateWidget(current, bounds2);
        }
    }

    public final void repaintChild(Widget child) {
        // The child's bounds are already in this panel's local coordinates, which is the space
        // repaint expects.
        this.repaint(child.getBounds());
    }

    public final void readHeader(DataInputStream stream) throws IOException {
        // Field order and widths must match the stream layout: three colour ints, the flags int,
        // then two shorts and a boolean.
        backgroundColor = stream.readInt();
        frameColor = stream.readInt();
        borderColor = stream.readInt();
        flags = stream.readInt();
        layoutMode = stream.readShort();
        spacing = stream.readShort();
        needsLayout = stream.readBoolean();
    }

    protected void readData(DataInputStream stream) throws IOException {
        readHeader(stream);

        // Child types follow until -1
        short type = stream.readShort();
        while (type != -1) {
            Widget child = game.createWidget(type);
            child.load(stream);
            this.appendChild(child);
            type = stream.readShort();
        }
    }

    @Override
    protected void onActivate() throws IOException {
        // A width or height of zero or less is taken from the container when it has a positive
        // size, or otherwise from the screen width or content height.
        if (bounds.width <= 0) {
            if (container != null && container.getWidth() > 0) {
                bounds.width = container.getWidth();
            } else {
                bounds.width = game.getScreenWidth();
            }
        }
        if (bounds.height <= 0) {
            if (container != null && container.getHeight() > 0) {
                bounds.height = container.getHeight();
            } else {
                bounds.height = game.getContentHeight();
            }
        }

        Widget child = firstChild;
        while (child != null) {
            // Disabled children are neither activated nor laid out, which also keeps them out of
            // paintChildren through its isActive check.
            if (child.isEnabled()) {
                child.activate();
                child.layout();
            }
            child = child.getLinked();
        }

        if (needsLayout) {
            pack();
        }
    }

    @Override
    protected void onDeactivate() throws IOException {
        Widget child = firstChild;
        while (child != null) {
            // Unlike activation, every child is deactivated regardless of whether it is enabled.
            child.deactivate();
            child = child.getLinked();
        }
    }

    protected final void paintChildren(Painter painter) {
        int translateX = painter.getTranslateX();
        int translateY = painter.getTranslateY();

        Widget child = getLastChild();
        while (child != null) {
            if (child.isVisible() && child.isActive()) {
                // The clip rectangle is built in the painter's absolute space by adding the
                // current translation to the child's position.
                scratchRect.left = translateX + child.getX();
                scratchRect.top = translateY + child.getY();
                scratchRect.width = child.getWidth();
                scratchRect.height = child.getHeight();
                painter.pushClip();
                // The child is painted only if its rectangle overlaps the current clip. The clip
                // is restored whether or not it paints.
                if (painter.intersectClip(scratchRect)) {
                    child.paint(painter);
                }
                painter.popClip();
            }
            // Iteration runs tail to head, so the first child is painted last and ends up on top.
            child = child.getAnchor();
        }
    }
}
