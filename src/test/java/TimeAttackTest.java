import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Timed rounds: the clock runs, a reached target wins the round and raises the next target, a
 * missed one ends the game, and its score goes into the high-score table.
 */
public class TimeAttackTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.toMainMenu();
  }

  /** Skips most of a round's two minutes: the clock is put just before the end. */
  static void runOutOfTime(Object board, int expectedPhase) throws Exception
  {
    Phone.set(board, "elapsed", 119500);
    assertTrue(Phone.waitFor(() -> Phone.phase() == expectedPhase, 6000));
  }

  @Test
  public void aReachedTargetWinsAndAMissedOneEndsTheGame() throws Exception
  {
    Phone.toCharacterChoice(2);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> "BoardScreen".equals(Phone.screenName()) && Phone.phase() == 3, 8000));
    Object board = Phone.screen();
    Phone.press(Phone.FIRE);
    assertEquals(-1, Phone.phase());
    assertTrue(Phone.waitFor(() -> (Integer) Phone.get(board, "elapsed") > 500, 3000));

    Phone.set(board, "score", 3000);
    runOutOfTime(board, 1);
    Object hud = Phone.get(board, "hud");
    assertEquals("Target reached.$Well done!", Phone.get(hud, "text"));
    int score = (Integer) Phone.get(Phone.engine(), "score");
    assertTrue(score >= 5000);

    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> Phone.phase() == 3, 3000));
    assertEquals(3500, Phone.get(board, "target"));
    Phone.press(Phone.FIRE);
    runOutOfTime(board, 0);
    assertEquals("Time is up.$The target was missed.", Phone.get(hud, "text"));
    assertEquals(2, Phone.get(hud, "lineCount"));

    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitForState(12));
    Phone.press('2');
    Thread.sleep(1500);
    Phone.press(Phone.SOFT_LEFT);
    assertTrue(Phone.waitForState(7));
    String[][] names = (String[][]) Phone.get(Phone.engine(), "highScoreNames");
    int[][] scores = (int[][]) Phone.get(Phone.engine(), "highScores");
    assertEquals("A", names[1][0]);
    assertEquals(score, scores[1][0]);
    assertEquals("Time Attack", Phone.text(Phone.get(Phone.screen(), "titleLabel")));
  }
}
