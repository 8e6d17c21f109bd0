import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.PhoneRunner;

/** High-score entry: a time-attack score that beats the table asks for a name and keeps it. */
@RunWith(PhoneRunner.class)
public class HighScoreEntryTest
{
  /**
   * A lost round with 4321 points opens the name entry; multi-tap '2' '2' gives B, clear
   * (SOFT_RIGHT) drops the pending D (2c0bbe7), '6' three times gives O, and confirm puts "BO"
   * and 4321 third in table 1, the lower entries moved down; a restart loads them again.
   */
  @Test
  public void typedNameGoesInPlaceAndSurvivesARestart() throws Exception
  {
    Phone.toMainMenu();
    String[] names = { "AA", "BB", "BO", "CC", "DD" };
    int[] scores = { 9000, 5000, 4321, 4000, 100 };
    Object lock = Phone.lock();
    synchronized (lock)
    {
      Phone.engine().highScoreNames[1] = new String[] { "AA", "BB", "CC", "DD", "EE" };
      Phone.engine().highScores[1] = new int[] { 9000, 5000, 4000, 100, 50 };
    }
    BoardScreen board = Phone.toRound(2);
    Phone.press(Phone.FIRE);
    synchronized (lock)
    {
      Phone.set(board, "elapsed", 119500);
    }
    assertTrue(Phone.waitForPhase(0));
    synchronized (lock)
    {
      Phone.set(Phone.engine(), "score", 4321);
    }
    Phone.press(Phone.FIRE);
    Phone.expectState(12, "name entry");
    final TextField field = (TextField) Phone.get(Phone.screen(), "nameField");
    Phone.press('2', 2);
    assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() throws Exception {
      return Phone.getInt(field, "cursor") == 1; } }));
    Phone.press('3');
    assertEquals("BD", field.getText());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press('6', 3);
    Phone.press(Phone.FIRE);
    Phone.expectState(7, "high scores");
    assertArrayEquals(names, Phone.engine().highScoreNames[1]);
    assertArrayEquals(scores, Phone.engine().highScores[1]);

    Phone.restart();
    Phone.expectState(0, "title screen");
    assertArrayEquals(names, Phone.engine().highScoreNames[1]);
    assertArrayEquals(scores, Phone.engine().highScores[1]);
  }
}
