import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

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

  /** From the main menu into a round of the mode, past its start screen. */
  private static BoardScreen inPlay(int mode) throws Exception
  {
    Phone.toMainMenu();
    BoardScreen board = Phone.toRound(mode);
    Phone.press(Phone.FIRE);
    assertEquals(-1, Phone.phase());
    return board;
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
    int[] opponents = (int[]) Phone.get(engine, "opponents");
    assertEquals(opponents[0], engine.getSlotId(1));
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
    assertEquals(GameCanvasScreen.readString(75 + opponents[0]), hud(board));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitForPhase(2));
    assertEquals(1, Phone.getInt(engine, "round"));
    assertEquals(opponents[1], engine.getSlotId(1));
    assertEquals(opponents[1], board.getSecondCell().attrs[0]);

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
    assertEquals(opponents[2], board.getSecondCell().attrs[0]);
  }

  @Test
  public void aLostTournamentRoundWithoutAHighScoreEndsAtTheMainMenu() throws Exception
  {
    BoardScreen board = inPlay(0);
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

  /**
   * Alone on the board, the type 7 special sends a thrown object at the nearest live block (1.5
   * cells away, not the one 2 cells away on the other side), and a knockback into a block damages
   * it, credited to the unit itself.
   */
  @Test
  public void aloneOnTheBoardTheSpecialAimsAtTheNearestBlockAndAKnockbackBreaksIntoABlock() throws Exception
  {
    BoardScreen board = inPlay(2);
    synchronized (Phone.lock())
    {
      Unit active = board.getActiveCell();
      Unit thrown = null, near = null, far = null;
      for (Unit unit = Unit.firstIn(0); unit != null; unit = unit.nextIn(0)) {
        if (unit.kind == 2 && unit.attrs[1] == 0 && thrown == null) {
          thrown = unit;
        } else if (unit.kind == 1 && unit.attrs[1] > 0) {
          if (near == null) {
            near = unit;
          } else if (far == null) {
            far = unit;
          } else {
            unit.attrs[1] = 0;
          }
        }
      }
      thrown.cellX = active.cellX;
      thrown.cellY = active.cellY;
      thrown.posX = active.posX;
      thrown.posY = active.posY;
      near.posX = active.posX + 98304;
      near.posY = far.posY = active.posY;
      far.posX = active.posX - 131072;
      call(active, "commandNearby");
      assertEquals(active.serial, thrown.attrs[2]);
      assertTrue(thrown.attrs[4] > 0);

      active.cellX = near.cellX;
      active.cellY = near.cellY - 1;
      active.facing = 0;
      int health = near.attrs[1];
      call(active, "blockedByPeer");
      assertTrue(near.attrs[1] < health);
    }
  }

  /** A fatal strike of the type 4 special lets the rival fall, and the round is won. */
  @Test
  public void aFatalSpecialStrikeWinsTheRound() throws Exception
  {
    BoardScreen board = inPlay(1);
    synchronized (Phone.lock())
    {
      Unit active = board.getActiveCell(), rival = board.getSecondCell();
      rival.occupy(rival.cellX, rival.cellY, false);
      rival.posX = active.posX + active.widthCells * 65536;
      rival.posY = active.posY;
      rival.refreshCell();
      rival.occupy(rival.cellX, rival.cellY, true);
      rival.attrs[1] = 1;
      active.facing = 1;
      active.attrs[0] = 4;
      active.attrs[15] = 9;
    }
    assertTrue(Phone.waitForPhase(1));
  }

  /** Calls a private method of the unit with the game's clock. */
  private static void call(Unit unit, String name) throws Exception
  {
    Method method = Unit.class.getDeclaredMethod(name, int.class);
    method.setAccessible(true);
    method.invoke(unit, Integer.valueOf(GameCanvasScreen.getElapsedMillis()));
  }
}
