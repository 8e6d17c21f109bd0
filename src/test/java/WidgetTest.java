import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.PhoneRunner;

/**
 * Selection, scrolling, wrapping, multi-tap entry and animation of the game's widgets: the real ones
 * from the loaded layout, used under the game's update lock.
 */
@RunWith(PhoneRunner.class)
public class WidgetTest
{
  /**
   * The main menu wraps around (or clamps without wrapAround) and scrolls to keep the selection
   * shown; while all its items fit, the scroll offset stays 0.
   */
  @Test
  public void scrollMenu() throws Exception
  {
    Phone.toMainMenu();
    synchronized (Phone.lock())
    {
      ScrollMenu menu = (ScrollMenu) Phone.get(Phone.screen(), "menuPanel");
      menu.setSize(menu.getWidth(), 8 * menu.getItem(0).getHeight());
      menu.selectNext();
      menu.selectPrevious();
      assertEquals(0, Phone.getInt(menu, "scrollOffset"));
      menu.setSize(menu.getWidth(), 2 * menu.getItem(0).getHeight() + 4);
      menu.selectPrevious();
      assertShown(menu, 4, "00011");
      menu.selectNext();
      assertShown(menu, 0, "11000");
      menu.setSelected(2);
      menu.selectPrevious();
      assertShown(menu, 1, "01100");
      Phone.set(menu, "wrapAround", Boolean.FALSE);
      menu.selectPrevious();
      menu.selectPrevious();
      assertShown(menu, 0, "11000");
      menu.setSelected(4);
      menu.selectNext();
      assertShown(menu, 4, "00011");
    }
  }

  /** The character list shows only its selected item, wraps both ways and keeps its choice when activated again. */
  @Test
  public void listBox() throws Exception
  {
    Panel layout = layout();
    synchronized (Phone.lock())
    {
      ListBox list = (ListBox) layout.findChild(316926287);
      list.activate();
      list.selectPrevious();
      assertShown(list, 7, "00000001");
      list.selectNext();
      list.selectNext();
      assertShown(list, 1, "01000000");
      list.deactivate();
      list.activate();
      assertShown(list, 1, "01000000");
    }
  }

  /** Word wrap at the width, '$' line breaks, and scrolling clamped to the lines not shown. */
  @Test
  public void textArea() throws Exception
  {
    layout();
    GameEngine game = Phone.engine();
    Font font = game.getFont(0);
    TextArea area = new TextArea(game);
    area.setSize(font.stringWidth("AAAA BBBB") + 5, 200);
    area.setText("AAAA BBBB$CC");
    area.activate();
    assertEquals(3, Phone.getInt(area, "lineCount"));
    int[] starts = (int[]) Phone.get(area, "lineStarts");
    assertArrayEquals(new int[] {0, 5, 10, 12, 0}, new int[] {starts[0], starts[1], starts[2], starts[3], starts[4]});
    area.deactivate();
    area.setText("1$2$3$4$5");
    area.setSize(100, 6 + 2 * font.getHeight());
    area.activate();
    assertEquals(5, Phone.getInt(area, "lineCount"));
    for (int i = 0; i < 5; i++) {
      area.scrollDown();
    }
    assertEquals(3, Phone.getInt(area, "scrollOffset"));
    for (int i = 0; i < 5; i++) {
      area.scrollUp();
    }
    assertEquals(0, Phone.getInt(area, "scrollOffset"));

    // Layout stops at 200 lines, and the last of them paints.
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < 250; i++) {
      text.append("1$");
    }
    area.deactivate();
    area.setText(text.toString());
    area.activate();
    assertEquals(200, Phone.getInt(area, "lineCount"));
    for (int i = 0; i < 200; i++) {
      area.scrollDown();
    }
    area.paint(painter(Image.createImage(100, 100)));
  }

  /**
   * The name field: taps cycle a key's letters, a second without input or another key commits,
   * the last slot is overwritten, and clear removes the last letter typed, pending or in a full field.
   * In numeric mode a digit typed over the text commits at once, and the next goes after it.
   */
  @Test
  public void textField() throws Exception
  {
    Panel layout = layout();
    synchronized (Phone.lock())
    {
      TextField field = (TextField) layout.findChild(-2146921549);
      field.activate();
      type(field, "C", 4, 4, 4);
      field.onTick(GameCanvasScreen.getElapsedMillis());
      type(field, "A", 4, 4);
      field.onTick(GameCanvasScreen.getElapsedMillis() + 1001);
      type(field, "AA", 4);
      type(field, "AAD", 8);
      type(field, "AA", -1);
      type(field, "AAGJMPTW", 16, 32, 64, 128, 256, 512);
      type(field, "AAGJMPTA", 4);
      field.onTick(GameCanvasScreen.getElapsedMillis() + 1001);
      type(field, "AAGJMPT", -1);
      Phone.set(field, "numericMode", Boolean.TRUE);
      field.handleKey(0, 4096);
      field.handleKey(0, 4096);
      type(field, "AAGJM2T", 4);
      field.onTick(GameCanvasScreen.getElapsedMillis() + 1001);
      type(field, "AAGJM23", 8);
    }
  }

  /**
   * A label sized by layout, not by its text, fills its background in that size; drawBox without
   * a rect covers the whole surface whatever the translation.
   */
  @Test
  public void labelAndBox() throws Exception
  {
    layout();
    Image image = Image.createImage(40, 20);
    synchronized (Phone.lock())
    {
      LabelItem label = new LabelItem(Phone.engine(), new int[] {0, 0x00ff00, 0xff0000, 4, 1, -1, 0, 0});
      label.activate();
      label.setText("I", false);
      label.setSize(40, 20);
      label.paint(painter(image));
    }
    int[] row = new int[40];
    image.getRGB(row, 0, 40, 0, 10, 40, 1);
    assertEquals(0x00ff00, row[1] & 0xffffff);
    assertEquals(0x00ff00, row[38] & 0xffffff);

    Painter painter = painter(image);
    painter.translate(30, 10);
    painter.drawBox(null, 0x0000ff, 0xffff00);
    image.getRGB(row, 0, 40, 0, 10, 40, 1);
    assertEquals(0xffff00, row[10] & 0xffffff);
  }

  /** A sequence steps through its frames at its rate and holds the last one; a looping one wraps. */
  @Test
  public void spriteSequence() throws Exception
  {
    layout();
    synchronized (Phone.lock())
    {
      Sprite sprite = Phone.engine().createSprite(99, 0, -1, -1, 99, 1);
      sprite.setFrame(0, 1000);
      assertFalse(sprite.setTime(1124));
      assertEquals(3, sprite.frameOffset);
      assertTrue(sprite.setTime(1125));
      assertEquals(4, sprite.frameOffset);
      sprite.setTime(1250);
      assertEquals(5, sprite.frameOffset);
      sprite.setTime(9000);
      assertEquals(3, sprite.getSubFrame());
      sprite.setFrame(5, 0);
      sprite.setTime(250);
      assertEquals(1, sprite.getSubFrame());
      sprite.setTime(500);
      assertEquals(0, sprite.getSubFrame());
      sprite.setTime(1250);
      assertEquals(1, sprite.getSubFrame());
    }
  }


  /** Starts the game and returns the loaded LevelScreen, whose children are every menu state's widgets. */
  static Panel layout() throws Exception
  {
    Phone.start();
    assertTrue(Phone.onTop(LevelScreen.class));
    return Phone.screen();
  }

  static Painter painter(Image image)
  {
    return new Painter(image.getGraphics(), image.getWidth(), image.getHeight());
  }

  /** Presses the key masks (-1 clears) and checks the text. */
  static void type(TextField field, String text, int... masks) throws Exception
  {
    for (int mask : masks) {
      field.handleKey(mask < 0 ? 0 : mask, mask < 0 ? 4194304 : 0);
    }
    assertEquals(text, field.getText());
  }

  /** Checks the selection and which items are visible ('1'). */
  static void assertShown(Panel list, int selected, String shown) throws Exception
  {
    String visible = "";
    for (Widget w = ((Panel) (list instanceof ScrollMenu ? Phone.get(list, "items") : list)).getFirstChild(); w != null; w = w.getLinked()) {
      visible += w.isVisible() ? "1" : "0";
    }
    assertEquals(selected, list instanceof ScrollMenu ? ((ScrollMenu) list).getSelected() : ((ListBox) list).getSelectedIndex());
    assertEquals(shown, visible);
  }
}
