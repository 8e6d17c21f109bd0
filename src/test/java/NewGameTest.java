import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.PhoneRunner;

/** A new game: Play, a mode, the character choice (locked fighters refused, versus asks twice), the board. */
@RunWith(PhoneRunner.class)
public class NewGameTest
{
  /** The prompt above the fighters: "Choose a fighter", then "Choose the second fighter". */
  private static Object prompt() throws Exception
  {
    return Phone.get(((Panel) Phone.get(Phone.screen(), "currentScreen")).findChild(860290091), "text");
  }

  @Test
  public void versusRefusesALockedFighterAsksTwiceAndOpensTheBoard() throws Exception
  {
    Phone.toMainMenu();
    Phone.toCharacterChoice(1);
    LevelScreen menu = (LevelScreen) Phone.screen();
    ListBox list = (ListBox) Phone.get(menu, "optionList");
    assertEquals("Choose a fighter", prompt());
    // A fresh game has fighters 0 to 3 unlocked; 4 to 7 show "Locked" and FIRE ignores them.
    Phone.press(Phone.RIGHT, 4);
    assertEquals(4, list.getSelectedIndex());
    assertEquals("Locked", Phone.get(list.getItem(4), "text"));
    Phone.press(Phone.FIRE);
    assertEquals(11, Phone.menuState());
    assertEquals(-1, Phone.getInt(menu, "pendingSlot"));
    assertEquals("Choose a fighter", prompt());
    assertTrue(!Phone.engine().hasCurrentScreen());

    Phone.press(Phone.LEFT, 2);
    Phone.press(Phone.FIRE);
    assertEquals(11, Phone.menuState());
    assertEquals(2, Phone.getInt(menu, "pendingSlot"));
    assertEquals("Choose the second fighter", prompt());
    Phone.press(Phone.RIGHT);
    assertEquals(3, list.getSelectedIndex());
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitForPhase(2));
    // The first pick is the player (slot value 1), the second the rival.
    GameEngine engine = Phone.engine();
    assertEquals(1, engine.getSelection());
    assertEquals(2, engine.getPointCount());
    assertEquals(2, engine.getSlotId(0));
    assertEquals(1, engine.getSlotValue(0));
    assertEquals(3, engine.getSlotId(1));
    assertEquals(0, engine.getSlotValue(1));
    BoardScreen board = (BoardScreen) Phone.screen();
    assertEquals(2, board.getActiveCell().attrs[0]);
    assertEquals(3, board.getSecondCell().attrs[0]);

    // A one-player round clears the rival's sprite; the same rival afterwards gets it built again.
    synchronized (Phone.lock())
    {
      engine.resetPointCount(0);
      engine.addSlot(2, 1);
      engine.updateSprites(2, 3);
      assertEquals(null, engine.getSprite(1));
      engine.addSlot(3, 0);
      engine.updateSprites(2, 3);
      assertTrue(engine.getSprite(1) != null);
    }
  }
}
