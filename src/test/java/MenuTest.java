import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's screens, each left again with the right soft key. */
public class MenuTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.toMainMenu();
  }

  @After
  public void backToMainMenu() throws Exception
  {
    if (!Integer.valueOf(1).equals(Phone.menuState())) {
      Phone.press(Phone.SOFT_RIGHT);
    }
    assertTrue(Phone.waitForState(1));
  }

  @Test
  public void optionsToggleTheMusicAndItsText() throws Exception
  {
    Phone.choose(1);
    assertTrue(Phone.waitForState(8));
    Object item = Phone.menuItem(Phone.get(Phone.screen(), "menuPanel"), 0);
    boolean on = (Boolean) Phone.get(Phone.engine(), "musicOn");
    assertEquals(on ? "Music: On" : "Music: Off", Phone.text(item));
    Phone.press(Phone.FIRE);
    assertEquals(!on, Phone.get(Phone.engine(), "musicOn"));
    assertEquals(on ? "Music: Off" : "Music: On", Phone.text(item));
  }

  @Test
  public void highScoresSwitchBetweenTheTwoTables() throws Exception
  {
    Phone.choose(2);
    assertTrue(Phone.waitForState(7));
    Object title = Phone.get(Phone.screen(), "titleLabel");
    assertEquals("Tournament", Phone.text(title));
    Phone.press(Phone.RIGHT);
    assertEquals("Time Attack", Phone.text(title));
    Phone.press(Phone.LEFT);
    assertEquals("Tournament", Phone.text(title));
  }

  @Test
  public void helpAndAboutScrollAndTheirSideKeysUnlockEveryCharacter() throws Exception
  {
    for (int item = 3; item <= 4; item++)
    {
      Phone.choose(item);
      assertTrue(Phone.waitForState(6 + item));
      Object page = Phone.get(Phone.screen(), "leftList");
      Phone.press(Phone.DOWN);
      assertNotEquals(0, Phone.get(page, "scrollOffset"));
      Phone.press(Phone.LEFT);
      for (boolean unlocked : (boolean[]) Phone.get(Phone.engine(), "unlocked")) {
        assertTrue(unlocked);
      }
      Phone.press(Phone.SOFT_RIGHT);
      assertTrue(Phone.waitForState(1));
    }
  }

  @Test
  public void theExitDialogCanBeDeclined() throws Exception
  {
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.onTop("GameScreen", 3000));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.onTop("LevelScreen", 3000));
  }
}
