import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import phone.PhoneRunner;

/** Back on the main menu asks before quitting; quitting ends the MIDlet and saves the settings. */
@RunWith(PhoneRunner.class)
public class ExitTest
{
  /** "No" keeps the menu; "Yes" ends the MIDlet and writes game.dat: version word, then music. */
  @Test
  public void theExitDialogDeclinesOrQuitsAndSaves() throws Exception
  {
    Phone.toMainMenu();
    exitDialog();
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.expectState(1, "main menu");
    assertTrue(Phone.onTop(LevelScreen.class));
    assertTrue(Phone.get(Phone.midlet, "gameCanvas") != null);

    quit();
    byte[] settings = MIDletBridge.getRecordStoreManager().openRecordStore("game.dat", false).getRecord(1);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(settings));
    assertEquals(0xc2740003, in.readInt());
    assertEquals(true, in.readBoolean());
  }

  /** Quits through the exit dialog and waits until the MIDlet has ended. */
  static void quit() throws Exception
  {
    exitDialog();
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() throws Exception {
      return Phone.get(Phone.midlet, "gameCanvas") == null; } }));
  }

  /** Opens the exit dialog and waits until it takes keys. */
  static void exitDialog() throws Exception
  {
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.onTop(GameScreen.class));
    assertTrue(Phone.dialogReady());
  }
}
