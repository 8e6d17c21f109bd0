/*
 * Builds panels and widgets on a freshly started engine and checks, against hand-traced numbers,
 * where anchors, offsets, alignment and pack put them, and which match findChild returns first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.PhoneRunner;

/** Widget.layout's anchors and Panel.pack and findChild, on widgets built by hand. */
@RunWith(PhoneRunner.class)
public class LayoutTest
{
  /** Each anchor (container origin, centre, far edge; anchor widget start, centre, end) with offsets. */
  @Test
  public void anchors() throws Exception
  {
    GameEngine game = game();
    Panel parent = new Panel(game, 0);
    parent.setSize(100, 60);
    Widget sibling = widget(game, parent, 30, 5, 10, 8);
    Widget w = widget(game, parent, 7, 9, 20, 10);
    // A widget appended after another takes that earlier sibling as its default anchor; anchors 4
    // to 6 below measure against it.
    assertSame(sibling, w.getAnchor());
    w.setAnchor(0, 0);
    assertAt(7, 9, w);
    w.setAnchor(1, 1);
    assertAt(0, 0, w);
    w.setAnchor(2, 2);
    // Centre of the 100x60 parent: (100-20)/2 = 40 and (60-10)/2 = 25.
    assertAt(40, 25, w);
    w.setAnchor(3, 3);
    assertAt(80, 50, w);
    w.setAnchor(4, 4);
    // Sibling at 30,5 sized 10x8: anchor 4 ends w at the sibling's start (30-20, 5-10), 5 centres
    // it on 35,9 giving 25,4, and 6 starts it at the sibling's end, 40,13.
    assertAt(10, -5, w);
    w.setAnchor(5, 5);
    assertAt(25, 4, w);
    w.setAnchor(6, 6);
    assertAt(40, 13, w);
    w.setOffset(5, -3);
    assertAt(45, 10, w);
    w.horizontalAlignment = 3;
    w.verticalAlignment = 2;
    w.setAnchor(1, 3);
    // x = 0 - 20 + 5 and y = 60 - 5 - 3: the set alignments replace the placement each anchor gave
    // before, and the offset still applies.
    assertAt(-15, 52, w);
    Widget free = new Widget(game);
    free.setSize(20, 10);
    free.setAnchor(3, 2);
    // With no parent, the screen width and content height take the container's place.
    assertAt(game.getScreenWidth() - 20, (game.getContentHeight() >> 1) - 5, free);
  }

  /** pack moves the children to the origin (1,1 with a frame) and fits the size; findChild looks at direct children before nested panels. */
  @Test
  public void packAndFindChild() throws Exception
  {
    GameEngine game = game();
    Panel p = new Panel(game, 0);
    Panel nested = new Panel(game, 0);
    p.appendChild(nested);
    Widget a = widget(game, p, 10, 4, 20, 10);
    Widget b = widget(game, p, 15, 20, 30, 6);
    Widget deep = widget(game, nested, 0, 0, 1, 1);
    nested.setPosition(12, 8);
    p.setFlags(2);
    p.pack();
    assertAt(1, 1, a);
    // Children span 10..45 by 4..26, so pack shifts them by -9,-3 to put the corner at 1,1, and
    // the size is 35x22 plus 2 for the frame.
    assertAt(6, 17, b);
    assertAt(3, 5, nested);
    assertArrayEquals(new int[] {37, 24}, new int[] {p.getWidth(), p.getHeight()});
    p.setFlags(0);
    p.pack();
    assertAt(0, 0, a);
    assertArrayEquals(new int[] {35, 22}, new int[] {p.getWidth(), p.getHeight()});
    deep.setValue(42);
    assertSame(deep, p.findChild(42));
    b.setValue(42);
    assertSame(b, p.findChild(42));
    assertNull(p.findChild(7));
  }

  static GameEngine game() throws Exception
  {
    Phone.start();
    assertTrue(Phone.onTop(LevelScreen.class));
    return Phone.engine();
  }

  static Widget widget(GameEngine game, Panel parent, int x, int y, int w, int h)
  {
    Widget widget = new Widget(game);
    widget.setPosition(x, y);
    widget.setSize(w, h);
    parent.appendChild(widget);
    return widget;
  }

  static void assertAt(int x, int y, Widget w)
  {
    assertArrayEquals(new int[] {x, y}, new int[] {w.getX(), w.getY()});
  }
}
