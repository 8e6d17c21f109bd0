import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import phone.PhoneRunner;

/** The main menu's options, high scores, help and about screens, each left again with back. */
@RunWith(PhoneRunner.class)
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
    if (Phone.menuState() != 1) {
      Phone.press(Phone.SOFT_RIGHT);
    }
    Phone.expectState(1, "main menu");
  }

  /** FIRE toggles the music item's text, musicOn and the sound; quitting keeps it for the next start. */
  @Test
  public void optionsToggleTheMusicAndKeepItAfterARestart() throws Exception
  {
    Phone.choose(1);
    Phone.expectState(8, "options");
    expectMusic(true);
    Phone.press(Phone.FIRE);
    expectMusic(false);
    Phone.press(Phone.FIRE);
    expectMusic(true);
    Phone.press(Phone.FIRE);
    expectMusic(false);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.expectState(1, "main menu");

    ExitTest.quit();
    SoundManager.enabled = true; // as in a fresh VM: the restart must load the setting
    Phone.restart();
    Phone.expectState(0, "title screen");
    Phone.press(Phone.SOFT_LEFT);
    Phone.expectState(15, "language menu");
    Phone.press(Phone.FIRE);
    Phone.expectState(1, "main menu");
    Phone.choose(1);
    Phone.expectState(8, "options");
    expectMusic(false);
  }

  /** Side keys switch, both ways round, between the two tables; up and down scroll names and scores together. */
  @Test
  public void highScoresSwitchTablesAndScroll() throws Exception
  {
    Phone.choose(2);
    Phone.expectState(7, "high scores");
    LevelScreen menu = (LevelScreen) Phone.screen();
    expectTitle(menu, "Tournament");
    Phone.press(Phone.RIGHT);
    expectTitle(menu, "Time Attack");
    Phone.press(Phone.RIGHT);
    expectTitle(menu, "Tournament");
    Phone.press(Phone.LEFT);
    expectTitle(menu, "Time Attack");
    expectScroll(menu, "leftList", "rightList");
  }

  /** Help and about scroll with up and down; their side keys unlock every character (a cheat in LevelScreen). */
  @Test
  public void helpAndAboutScrollAndUnlockEveryCharacter() throws Exception
  {
    assertFalse(Phone.engine().isUnlocked(7));
    for (int item = 3; item <= 4; item++)
    {
      Phone.choose(item);
      Phone.expectState(6 + item, "page " + item);
      expectScroll((LevelScreen) Phone.screen(), "leftList", "leftList");
      Phone.press(Phone.SOFT_RIGHT);
      Phone.expectState(1, "main menu");
    }
    Phone.choose(3);
    Phone.expectState(9, "help");
    Phone.press(Phone.LEFT);
    for (int i = 0; i < 8; i++) {
      assertTrue("character " + i, Phone.engine().isUnlocked(i));
    }
  }

  /** The music item's text, the engine's musicOn and SoundManager.enabled all say `on`. */
  private static void expectMusic(final boolean on) throws Exception
  {
    final LabelItem item = Phone.menuItem((ScrollMenu) Phone.get(Phone.screen(), "menuPanel"), 0);
    final String text = on ? "Music: On" : "Music: Off";
    Phone.waitFor(new Phone.Condition() { public boolean holds() throws Exception {
      return Phone.engine().musicOn == on && SoundManager.enabled == on && text.equals(Phone.get(item, "text")); } });
    assertEquals(on, Phone.engine().musicOn);
    assertEquals(on, SoundManager.enabled);
    assertEquals(text, Phone.get(item, "text"));
  }

  private static void expectTitle(LevelScreen menu, final String text) throws Exception
  {
    final Object title = Phone.get(menu, "titleLabel");
    Phone.waitFor(new Phone.Condition() { public boolean holds() throws Exception {
      return text.equals(Phone.get(title, "text")); } });
    assertEquals(text, Phone.get(title, "text"));
  }

  /** DOWN scrolls the lists one line, UP back to the top. */
  private static void expectScroll(LevelScreen menu, String list1, String list2) throws Exception
  {
    TextArea a = (TextArea) Phone.get(menu, list1), b = (TextArea) Phone.get(menu, list2);
    Phone.press(Phone.DOWN);
    assertEquals(1, Phone.getInt(a, "scrollOffset"));
    assertEquals(1, Phone.getInt(b, "scrollOffset"));
    Phone.press(Phone.UP);
    assertEquals(0, Phone.getInt(a, "scrollOffset"));
    assertEquals(0, Phone.getInt(b, "scrollOffset"));
  }
}
