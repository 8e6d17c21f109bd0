import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.PhoneRunner;

/** Save and load round trips: the engine's records and the board's state with its units. */
@RunWith(PhoneRunner.class)
public class SaveTest
{
  /**
   * onDestroy writes game.dat and the next start reads it back; a record with another version
   * word is dropped for the defaults. The progress record header.dat keeps what it writes.
   */
  @Test
  public void settingsAndProgressRecords() throws Exception
  {
    Phone.start();
    Phone.expectState(13, "splash");
    GameEngine engine = Phone.engine();
    synchronized (Phone.lock())
    {
      engine.musicOn = false;
      engine.resumable = true;
      ((boolean[]) Phone.get(engine, "unlocked"))[6] = true;
      engine.highScoreNames[1][4] = "ZED";
      engine.highScores[1][4] = 777;
      engine.onDestroy();
    }
    engine = restart();
    assertSettings(engine, false, true, true, "ZED", 777);

    synchronized (Phone.lock())
    {
      Phone.set(engine, "saveVersion", Integer.valueOf(0xc2740002));
      engine.onDestroy();
    }
    engine = restart();
    assertEquals(0xc2740003, Phone.getInt(engine, "saveVersion"));
    assertSettings(engine, true, false, false, "---", 0);

    synchronized (Phone.lock())
    {
      Phone.set(engine, "saveStage", Integer.valueOf(1));
      engine.setSelection(2);
      Phone.set(engine, "score", Integer.valueOf(4321));
      ((int[]) Phone.get(engine, "slotIds"))[1] = 5;
      ((int[]) Phone.get(engine, "opponents"))[7] = 9;
      assertTrue(engine.saveToRecordStore("header.dat", true));
      engine.setSelection(0);
      Phone.set(engine, "score", Integer.valueOf(0));
      ((int[]) Phone.get(engine, "slotIds"))[1] = 0;
      ((int[]) Phone.get(engine, "opponents"))[7] = 0;
      assertTrue(engine.loadFromRecordStore("header.dat"));
      Phone.set(engine, "saveStage", Integer.valueOf(0));
    }
    assertEquals(2, engine.getSelection());
    assertEquals(4321, Phone.getInt(engine, "score"));
    assertEquals(5, engine.getSlotId(1));
    assertEquals(9, ((int[]) Phone.get(engine, "opponents"))[7]);
  }

  /**
   * A board in play written with writeState and read into emptied unit lists with readState
   * comes back as it was: clock, score, variant, time-up flag and phase (which setPhase(-1)
   * must not wipe), the units with their positions and health, and the grid.
   */
  @Test
  public void boardStateRoundTrip() throws Exception
  {
    Phone.toMainMenu();
    BoardScreen board = Phone.toRound(1);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitForPhase(-1));
    synchronized (Phone.lock())
    {
      Phone.set(board, "elapsed", Integer.valueOf(54321));
      Phone.set(board, "score", Integer.valueOf(1234));
      Phone.set(board, "timeUp", Boolean.TRUE);
      board.setVariant(5);
      Unit active = board.getActiveCell();
      active.addHealth(-300, 0);
      int x = active.posX, y = active.posY, health = active.attrs[1];
      for (Unit unit = Unit.firstIn(0); unit != null; unit = unit.nextIn(0)) {
        if (unit.kind == 0) {
          unit.attrs[28] = 0; // readState restarts this walk deadline
        }
      }
      byte[] saved = write(board);

      Unit.clearAll();
      board.readState(new DataInputStream(new ByteArrayInputStream(saved)));
      assertEquals(54321, Phone.getInt(board, "elapsed"));
      assertEquals(1234, Phone.getInt(board, "score"));
      assertEquals(5, Phone.getInt(board, "variant"));
      assertEquals(Boolean.TRUE, Phone.get(board, "timeUp"));
      assertEquals(-1, Phone.getInt(board, "phase"));
      assertTrue(board.getActiveCell() != active && board.getSecondCell() != null);
      assertEquals(x, board.getActiveCell().posX);
      assertEquals(y, board.getActiveCell().posY);
      assertEquals(health, board.getActiveCell().attrs[1]);
      assertArrayEquals(saved, write(board));
    }
  }


  /** The settings that game.dat holds: music, resumable, character 6 unlocked, and the last entry of table 1. */
  private static void assertSettings(GameEngine engine, boolean music, boolean resumable, boolean unlocked,
      String name, int score) throws Exception
  {
    assertEquals(music, engine.musicOn);
    assertEquals(resumable, engine.resumable);
    assertEquals(unlocked, ((boolean[]) Phone.get(engine, "unlocked"))[6]);
    assertEquals(name, engine.highScoreNames[1][4]);
    assertEquals(score, engine.highScores[1][4]);
  }

  /** Starts the game again on the kept record stores; its engine once the first splash is up. */
  private static GameEngine restart() throws Exception
  {
    Phone.restart();
    Phone.expectState(13, "splash");
    return Phone.engine();
  }

  private static byte[] write(BoardScreen board) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    board.writeState(new DataOutputStream(bytes));
    return bytes.toByteArray();
  }
}
