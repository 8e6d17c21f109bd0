import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import phone.PhoneRunner;

/**
 * The pause dialog over a round: continue, quit with the round saved, resume or discard the
 * saved round from the main menu, and the host's interruption.
 */
@RunWith(PhoneRunner.class)
public class PauseTest
{
  /** A time-attack round in play. */
  private static BoardScreen play() throws Exception
  {
    Phone.toMainMenu();
    BoardScreen board = Phone.toRound(2);
    Phone.press(Phone.FIRE);
    assertEquals(-1, Phone.phase());
    return board;
  }

  /** From the pause dialog: quit to the main menu. */
  private static void quit() throws Exception
  {
    assertTrue(Phone.onTop(GameScreen.class));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.expectState(1, "main menu");
  }

  /**
   * Back opens the dialog and continue resumes the same round, where a direction held before
   * the pause no longer walks (2c0bbe7); quit saves the round to level.dat, and the menu's
   * particles, whose clock starts afresh (2c0bbe7), stay within twice their 16-pixel sway and
   * the screen's height after a tick.
   */
  @Test
  public void continueDropsTheHeldDirectionAndQuitSavesTheRound() throws Exception
  {
    final BoardScreen board = play();
    final Unit unit = board.getActiveCell();
    final int x = unit.posX;
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(Phone.RIGHT);
    assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return unit.posX != x; } }));
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.onTop(GameScreen.class));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.onTop(BoardScreen.class));
    assertSame(board, Phone.screen());
    assertEquals(-1, Phone.phase());
    int heldX = unit.posX, heldY = unit.posY;
    final int clock = Phone.getInt(board, "elapsed");
    assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() throws Exception {
      return Phone.getInt(board, "elapsed") > clock + 1000; } }));
    assertEquals(heldX, unit.posX);
    assertEquals(heldY, unit.posY);
    display.keyReleased(Phone.RIGHT);

    Phone.press(Phone.SOFT_RIGHT);
    quit();
    assertTrue(Phone.engine().resumable);
    RecordStore store = RecordStore.openRecordStore("level.dat", false);
    DataInputStream level = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    assertEquals(Phone.getInt(board, "elapsed"), level.readInt());

    final LevelScreen menu = (LevelScreen) Phone.screen();
    final int tick = Phone.getInt(menu, "nextTick");
    assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() throws Exception {
      return Phone.getInt(menu, "nextTick") != tick; } }));
    synchronized (Phone.lock())
    {
      int[] px = (int[]) Phone.get(menu, "offsetX2"), py = (int[]) Phone.get(menu, "offsetY2");
      int sway = GameCanvasScreen.intToFixed(32), top = GameCanvasScreen.intToFixed(-16);
      for (int i = 0; i < px.length; i++)
      {
        assertTrue("particle " + i, Math.abs(px[i]) <= sway && py[i] > top
            && py[i] <= GameCanvasScreen.intToFixed(menu.getHeight()));
      }
    }
  }

  /**
   * Play offers the saved round: yes brings back its clock, score, special (220e94c) and units;
   * no, then yes to "Start a new game?", drops it for the game modes.
   */
  @Test
  public void resumeRestoresTheRoundAndDiscardStartsANewGame() throws Exception
  {
    BoardScreen board = play();
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.onTop(GameScreen.class));
    Unit unit = board.getActiveCell();
    int x = unit.posX, y = unit.posY;
    synchronized (Phone.lock())
    {
      Phone.set(board, "elapsed", 54321);
      Phone.set(board, "score", 2345);
      board.setVariant(3);
    }
    quit();

    Phone.choose(0);
    assertTrue(Phone.onTop(GameScreen.class));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.onTop(BoardScreen.class));
    synchronized (Phone.lock())
    {
      BoardScreen resumed = (BoardScreen) Phone.screen();
      assertNotSame(board, resumed);
      assertEquals(-1, Phone.phase());
      assertTrue(Phone.getInt(resumed, "elapsed") >= 54321);
      assertEquals(2345, Phone.getInt(resumed, "score"));
      assertEquals(3, Phone.getInt(resumed, "variant"));
      assertEquals(x, resumed.getActiveCell().posX);
      assertEquals(y, resumed.getActiveCell().posY);
    }

    Phone.press(Phone.SOFT_RIGHT);
    quit();
    Phone.choose(0);
    assertTrue(Phone.onTop(GameScreen.class));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() throws Exception {
      return Phone.screen() instanceof GameScreen && "Start a new game?".equals(
          Phone.get(Phone.get(Phone.screen(), "secondField"), "text")); } }));
    Phone.press(Phone.FIRE);
    Phone.expectState(2, "game modes");
    assertEquals(false, Phone.engine().resumable);
  }

  /**
   * The host's pause and resume during play leave the round paused behind the pause dialog, and
   * the resumed game takes keys again: continue goes on with the round.
   */
  @Test
  public void interruptionPausesTheRound() throws Exception
  {
    final BoardScreen board = play();
    MIDletAccess host = MIDletBridge.getMIDletAccess();
    host.pauseApp();
    host.startApp();
    assertTrue(Phone.onTop(GameScreen.class));
    assertSame(board, Phone.get(Phone.screen(), "owner"));
    assertEquals(true, Phone.get(board, "paused"));
    assertTrue(Phone.dialogReady());
    Phone.press(Phone.FIRE);
    assertTrue(Phone.onTop(BoardScreen.class));
    final int elapsed = Phone.getInt(board, "elapsed");
    assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() throws Exception {
      return Phone.getInt(board, "elapsed") > elapsed; } }));
  }
}
