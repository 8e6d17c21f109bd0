import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tournament: locked characters can't be picked, and a won round leads to the next opponent. */
public class TournamentTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.toMainMenu();
  }

  @Test
  public void aWonRoundBringsTheNextOpponent() throws Exception
  {
    Phone.toCharacterChoice(0);
    Object list = Phone.get(Phone.screen(), "optionList");
    Phone.press(Phone.RIGHT, 4);
    assertEquals(4, Phone.get(list, "selectedIndex"));
    Phone.press(Phone.FIRE);
    assertEquals(Integer.valueOf(11), Phone.menuState());

    Phone.press(Phone.LEFT, 4);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> "BoardScreen".equals(Phone.screenName()) && Phone.phase() == 2, 8000));
    Object engine = Phone.engine();
    int[] stats = (int[]) Phone.get(engine, "stats");
    assertEquals(stats[0], ((int[]) Phone.get(engine, "slotIds"))[1]);
    Phone.press(Phone.FIRE);
    assertEquals(-1, Phone.phase());

    // The opponent goes down: the unit reports it to the board as it does when its health runs out.
    Object board = Phone.screen();
    Object opponent = Phone.get(board, "secondCell");
    Method down = board.getClass().getMethod("onTileSelected", opponent.getClass());
    down.setAccessible(true);
    synchronized (Phone.get(engine, "updateLock"))
    {
      down.invoke(board, opponent);
    }
    assertEquals(1, Phone.phase());
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> Phone.phase() == 2, 3000));
    assertEquals(1, Phone.get(engine, "props1"));
    assertEquals(stats[1], ((int[]) Phone.get(engine, "slotIds"))[1]);
  }
}
