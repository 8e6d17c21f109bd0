import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import phone.PhoneRunner;

/**
 * A round on the board: keys move and attack, the round ends won or lost with its text, and the
 * next step follows (next rival, bonus round, next target, high-score entry or main menu).
 */
@RunWith(PhoneRunner.class)
public class RoundTest
{
  /** Holds a key down until the condition holds (or 8 s pass), then releases it. */
  private static boolean hold(int key, Phone.Condition condition) throws Exception
  {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(key);
    boolean held = Phone.waitFor(condition);
    display.keyReleased(key);
    return held;
  }


  /** The unit goes down (state 3, no health), as after a fatal hit; its next step tells the board. */
  private static void down(Unit unit) throws Exception
  {
    synchronized (Phone.lock())
    {
      unit.attrs[1] = 0;
      unit.attrs[15] = 3;
    }
  }

  /** Skips a timed round's two minutes: the clock is put half a second before the end. */
  private static void runOutOfTime(BoardScreen board) throws Exception
  {
    synchronized (Phone.lock())
    {
      Phone.set(board, "elapsed", Integer.valueOf(119500));
      Phone.set(board, "lastTick", Integer.valueOf(119500));
    }
  }

  private static String hud(BoardScreen board) throws Exception
  {
    return (String) Phone.get(Phone.get(board, "hud"), "text");
  }

  private static int pos(Unit unit, boolean y)
  {
    return y ? unit.posY : unit.posX;
  }

  @Test
  public void tournamentKeysMoveAndHitAndWinsBringTheNextRivalAndTheBonusRound() throws Exception
  {
    Phone.toMainMenu();
    final BoardScreen board = Phone.toRound(0);
    GameEngine engine = Phone.engine();
    int[] stats = (int[]) Phone.get(engine, "stats");
    assertEquals(stats[0], engine.getSlotId(1));
    Phone.press(Phone.FIRE);
    assertEquals(-1, Phone.phase());

    // RIGHT +x, LEFT -x, DOWN +y, UP -y: each moves the player's unit that way, less than a pixel across.
    final Unit unit = board.getActiveCell();
    int[] keys = { Phone.RIGHT, Phone.LEFT, Phone.DOWN, Phone.UP };
    for (int i = 0; i < 4; i++)
    {
      final boolean y = i >= 2;
      final int sign = (i & 1) == 0 ? 1 : -1, start = pos(unit, y), other = pos(unit, !y);
      assertTrue("key " + i, hold(keys[i], new Phone.Condition() { public boolean holds() {
        return (pos(unit, y) - start) * sign > 65536; } }));
      assertTrue("key " + i + " across", Math.abs(pos(unit, !y) - other) < 65536);
    }
    // FIRE attacks: state 2, the blow lands (attrs[25]), then back to idle.
    assertTrue(hold(Phone.FIRE, new Phone.Condition() { public boolean holds() {
      return unit.attrs[15] == 2 && unit.attrs[25] == 1; } }));
    assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return unit.attrs[15] == 0; } }));

    down(board.getSecondCell());
    assertTrue(Phone.waitForPhase(1));
    assertEquals(GameCanvasScreen.readString(75 + stats[0]), hud(board));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitForPhase(2));
    assertEquals(1, Phone.getInt(engine, "props1"));
    assertEquals(stats[1], engine.getSlotId(1));
    assertEquals(stats[1], board.getSecondCell().attrs[0]);

    // The second win leads to a timed bonus round alone; missing its target still goes on.
    Phone.press(Phone.FIRE);
    down(board.getSecondCell());
    assertTrue(Phone.waitForPhase(1));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitForPhase(3));
    assertEquals(2, engine.getSelection());
    assertEquals(null, board.getSecondCell());
    Phone.press(Phone.FIRE);
    runOutOfTime(board);
    assertTrue(Phone.waitForPhase(0));
    assertEquals("Time is up.$The target was missed.", hud(board));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitForPhase(2));
    assertEquals(0, engine.getSelection());
    assertEquals(stats[2], board.getSecondCell().attrs[0]);
  }

  @Test
  public void aLostTournamentRoundWithoutAHighScoreEndsAtTheMainMenu() throws Exception
  {
    Phone.toMainMenu();
    BoardScreen board = Phone.toRound(0);
    Phone.press(Phone.FIRE);
    down(board.getActiveCell());
    assertTrue(Phone.waitForPhase(0));
    assertEquals(GameCanvasScreen.readString(65 + Phone.engine().getSlotId(1)), hud(board));
    Phone.press(Phone.FIRE);
    Phone.expectState(1, "main menu");
    assertFalse(Phone.engine().resumable);
  }

  @Test
  public void timeAttackReachedTargetRaisesItAndAMissedOneEndsInTheHighScoreEntry() throws Exception
  {
    Phone.toMainMenu();
    BoardScreen board = Phone.toRound(2);
    assertEquals(3, Phone.phase());
    Phone.press(Phone.FIRE);
    assertEquals(-1, Phone.phase());
    synchronized (Phone.lock())
    {
      Phone.set(board, "score", Integer.valueOf(3000));
    }
    runOutOfTime(board);
    assertTrue(Phone.waitForPhase(1));
    assertEquals("Target reached.$Well done!", hud(board));
    assertTrue(Phone.engine().getScore() >= 5000);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitForPhase(3));
    assertEquals(3500, Phone.getInt(board, "target"));

    Phone.press(Phone.FIRE);
    runOutOfTime(board);
    assertTrue(Phone.waitForPhase(0));
    assertEquals("Time is up.$The target was missed.", hud(board));
    Phone.press(Phone.FIRE);
    Phone.expectState(12, "high-score name entry");
    assertFalse(Phone.engine().resumable);
  }
}
