import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as a phone user has it: MicroEmulator's headless device runs the MIDlet from
 * target/classes through its own class loader, and the tests press the phone's keys. The game's
 * classes live in that loader, so their state is read by reflection.
 */
final class Phone
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  private static Object midlet;

  /** Starts the game once per test JVM (surefire forks one per test class). */
  static synchronized void start() throws Exception
  {
    if (midlet == null)
    {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--appclasspath", "target/classes", "RampageMIDlet"});
      midlet = MIDletBridge.getCurrentMIDlet();
    }
  }

  static Object engine() throws Exception
  {
    return get(midlet, "display");
  }

  /** The screen on top: LevelScreen (menus), BoardScreen (a round) or GameScreen (a dialog). */
  static Object screen() throws Exception
  {
    Object engine = engine();
    return engine == null ? null : get(engine, "firstWidget");
  }

  static String screenName() throws Exception
  {
    Object screen = screen();
    return screen == null ? null : screen.getClass().getName();
  }

  /** Waits until the screen on top is of the named class. */
  static boolean onTop(final String screen, long millis) throws Exception
  {
    return waitFor(() -> screen.equals(screenName()), millis);
  }

  /** BoardScreen's phase: -1 during play, 0 lost, 1 won, 2 and 3 before a round. */
  static int phase() throws Exception
  {
    return (Integer) get(screen(), "phase");
  }

  /** LevelScreen's state id, or null while another screen is up. */
  static Integer menuState() throws Exception
  {
    Object screen = screen();
    return screen != null && screen.getClass().getName().equals("LevelScreen") ? (Integer) get(screen, "state") : null;
  }

  static void press(int keyCode) throws Exception
  {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    Thread.sleep(80);
    display.keyReleased(keyCode);
    Thread.sleep(250);
  }

  static void press(int keyCode, int times) throws Exception
  {
    for (int i = 0; i < times; i++) {
      press(keyCode);
    }
  }

  interface Condition { boolean holds() throws Exception; }

  static boolean waitFor(Condition condition, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end)
    {
      if (condition.holds()) {
        return true;
      }
      Thread.sleep(50);
    }
    return condition.holds();
  }

  static boolean waitForState(final int state) throws Exception
  {
    return waitFor(new Condition() { public boolean holds() throws Exception { return Integer.valueOf(state).equals(menuState()); } }, 8000);
  }

  /** Starts the game and goes from the title screen through the language menu to the main menu. */
  static void toMainMenu() throws Exception
  {
    start();
    expectState(0, "title screen");
    press(SOFT_LEFT);
    expectState(15, "language menu");
    press(FIRE);
    expectState(1, "main menu");
  }

  /** From the main menu: Play, then game mode `mode` (0 tournament, 1 versus, 2 time attack). */
  static void toCharacterChoice(int mode) throws Exception
  {
    choose(0);
    expectState(2, "game modes");
    choose(mode);
    expectState(11, "character choice");
  }

  private static void expectState(int state, String screen) throws Exception
  {
    if (!waitForState(state)) {
      throw new AssertionError("no " + screen);
    }
  }

  /** Moves the current menu screen's selection to item i and confirms it. */
  static void choose(int i) throws Exception
  {
    Object menu = get(screen(), "menuPanel");
    for (int tries = 0; tries < 10 && ((Integer) get(menu, "selectedIndex")).intValue() != i; tries++) {
      press(DOWN);
    }
    press(FIRE);
  }

  static void set(Object target, String name, Object value) throws Exception
  {
    field(target, name).set(target, value);
  }

  /** The text that a LabelItem shows. */
  static String text(Object label) throws Exception
  {
    return (String) get(label, "text");
  }

  /** The i-th item of a ScrollMenu, a LabelItem. */
  static Object menuItem(Object menu, int i) throws Exception
  {
    Object item = get(get(menu, "items"), "firstChild");
    for (; i > 0; i--) {
      item = get(item, "linked");
    }
    return item;
  }

  static Object get(Object target, String name) throws Exception
  {
    return field(target, name).get(target);
  }

  private static Field field(Object target, String name) throws NoSuchFieldException
  {
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
    {
      try
      {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      }
      catch (NoSuchFieldException ex) {}
    }
    throw new NoSuchFieldException(name);
  }
}
