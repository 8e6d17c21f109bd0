import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A versus round: two picks, play with the keys, the pause dialog, quitting, resuming and dropping the save. */
public class VersusTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.toMainMenu();
  }

  @Test
  public void playPauseQuitResumeAndDropTheSave() throws Exception
  {
    Phone.toCharacterChoice(1);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.onTop("BoardScreen", 8000));
    Object board = Phone.screen();
    assertTrue(Phone.waitFor(() -> Phone.phase() == 2, 5000));

    Phone.press(Phone.FIRE);
    assertEquals(-1, Phone.phase());
    Object unit = Phone.get(board, "activeCell");
    int x = (Integer) Phone.get(unit, "posX"), y = (Integer) Phone.get(unit, "posY");
    Phone.press(Phone.DOWN, 3);
    Phone.press(Phone.RIGHT, 3);
    assertTrue(x != (Integer) Phone.get(unit, "posX") || y != (Integer) Phone.get(unit, "posY"));

    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.onTop("GameScreen", 8000));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.onTop("BoardScreen", 8000));
    assertEquals(-1, Phone.phase());

    int elapsed = (Integer) Phone.get(board, "elapsed");
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.onTop("GameScreen", 8000));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitForState(1));
    assertEquals(true, Phone.get(Phone.engine(), "resumable"));

    Phone.choose(0);
    assertTrue(Phone.onTop("GameScreen", 8000));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.onTop("BoardScreen", 8000));
    assertNotEquals(board, Phone.screen());
    assertEquals(-1, Phone.phase());
    assertTrue((Integer) Phone.get(Phone.screen(), "elapsed") >= elapsed);

    // Declining the saved game asks whether to drop it; yes starts a new game.
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.onTop("GameScreen", 8000));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitForState(1));
    Phone.choose(0);
    assertTrue(Phone.onTop("GameScreen", 8000));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> "GameScreen".equals(Phone.screenName())
        && "Start a new game?".equals(Phone.text(Phone.get(Phone.screen(), "secondField"))), 3000));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitForState(2));
    assertEquals(false, Phone.get(Phone.engine(), "resumable"));
  }
}
