import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.PhoneRunner;

/** Start: the loading screen, the two splash screens and the title; then the language menu loads the strings. */
@RunWith(PhoneRunner.class)
public class StartTest
{
  @Test
  public void splashesTitleLanguageAndMainMenu() throws Exception
  {
    // Before its first tick the game has asked for the menu screen, which loads behind the
    // progress bar; nothing is on top yet.
    synchronized (Phone.lock())
    {
      Phone.start();
      assertEquals(1000, Phone.getInt(Phone.engine(), "pendingScreenId"));
      assertEquals(null, Phone.screen());
    }
    assertTrue(Phone.waitForState(13));
    assertTrue(Phone.waitForState(14));
    assertTrue(Phone.waitForState(0));
    Phone.press(Phone.SOFT_LEFT);
    assertTrue(Phone.waitForState(15));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitForState(1));
    assertEquals("Main Menu", Phone.get(Phone.screen(), "message"));
  }
}
