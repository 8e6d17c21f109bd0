import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.PhoneRunner;

/** Start: loading, the two splash screens and the title; then the language menu loads the strings. */
@RunWith(PhoneRunner.class)
public class StartTest
{
  @Test
  public void splashesTitleLanguageAndMainMenu() throws Exception
  {
    Phone.start();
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
