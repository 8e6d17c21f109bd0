import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quitting from the main menu ends the MIDlet and saves the settings, music off among them. */
public class ExitTest
{
  @Test
  public void quittingSavesTheSettings() throws Exception
  {
    Phone.toMainMenu();
    Phone.choose(1);
    assertTrue(Phone.waitForState(8));
    Phone.press(Phone.FIRE);
    assertEquals(false, Phone.get(Phone.engine(), "musicOn"));
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.waitForState(1));

    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.onTop("GameScreen", 3000));
    Object midlet = Phone.get(Phone.engine(), "host");
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> Phone.get(midlet, "gameCanvas") == null, 5000));

    byte[] settings = MIDletBridge.getRecordStoreManager().openRecordStore("game.dat", false).getRecord(1);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(settings));
    assertEquals(0xc2740003, in.readInt());
    assertEquals(false, in.readBoolean());
  }
}
