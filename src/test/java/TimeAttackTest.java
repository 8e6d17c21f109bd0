import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A timed round: the clock runs, time runs out, the round-end text shows and a high score is entered. */
public class TimeAttackTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.toMainMenu();
  }

  @Test
  public void timeRunsOutAndTheScoreIsEntered() throws Exception
  {
    Phone.toCharacterChoice(2);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> "BoardScreen".equals(Phone.screenName()) && Phone.phase() == 3, 8000));
    Object board = Phone.screen();
    Phone.press(Phone.FIRE);
    assertEquals(-1, Phone.phase());
    assertTrue(Phone.waitFor(() -> (Integer) Phone.get(board, "elapsed") > 500, 3000));

    // Two minutes of play are skipped: the clock is put just before the end.
    Phone.set(board, "elapsed", 119500);
    assertTrue(Phone.waitFor(() -> Phone.phase() == 0, 6000));
    Object hud = Phone.get(board, "hud");
    assertEquals("Time is up.$The target was missed.", Phone.get(hud, "text"));
    assertEquals(2, Phone.get(hud, "lineCount"));

    Phone.set(Phone.engine(), "score", 700);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitForState(12));
    Phone.press('2');
    Thread.sleep(1500);
    Phone.press(Phone.SOFT_LEFT);
    assertTrue(Phone.waitForState(7));
    String[][] names = (String[][]) Phone.get(Phone.engine(), "highScoreNames");
    int[][] scores = (int[][]) Phone.get(Phone.engine(), "highScores");
    assertEquals("A", names[1][0]);
    assertEquals(700, scores[1][0]);
    assertEquals("Time Attack", Phone.text(Phone.get(Phone.screen(), "titleLabel")));
  }
}
