import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The game as a phone user has it, for tests run by phone.PhoneRunner: MicroEmulator starts the
 * MIDlet as its launchers do, and the tests press the phone's keys through the host's display
 * access. Private game state is read by reflection. No lambdas: the host rewrites these classes
 * with ASM 3.
 */
final class Phone
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static RampageMIDlet midlet;

  /** Starts the game on a phone with no record stores. */
  static void start() throws Exception
  {
    end();
    MIDletBridge.getRecordStoreManager().deleteStores();
    launch();
  }

  /** Ends the running game and starts it again; the record stores stay. */
  static void restart() throws Exception
  {
    end();
    launch();
  }

  /**
   * Ends the running game as the host does; it saves on its way out. It is hidden first: in this
   * JVM a destroyed game's loop goes on and would otherwise keep ticking under the shared lock.
   */
  private static void end() throws Exception
  {
    if (midlet != null)
    {
      engine().hideNotify();
      synchronized (lock()) {}
    }
    MIDletBridge.getMIDletAccess().destroyApp(true);
  }

  /** Starts the MIDlet as the host's launchers do. */
  private static void launch() throws Exception
  {
    Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
    start.setAccessible(true);
    start.invoke(MIDletBridge.getMicroEmulator(), RampageMIDlet.class, MIDletBridge.getMIDletAccess());
    midlet = (RampageMIDlet) MIDletBridge.getCurrentMIDlet();
  }

  /** The lock a game tick holds; a test holds it while it changes the game's state. */
  static Object lock() throws Exception
  {
    return get(GameCanvasScreen.class, "updateLock");
  }

  static GameEngine engine() throws Exception
  {
    return (GameEngine) get(midlet, "display");
  }

  /** The screen on top: LevelScreen (menus), BoardScreen (a round) or GameScreen (a dialog). */
  static Panel screen() throws Exception
  {
    GameEngine engine = engine();
    return engine == null ? null : engine.getFirstWidget();
  }

  /** Waits until the screen on top is of the given class. */
  static boolean onTop(final Class<?> screen) throws Exception
  {
    return waitFor(new Condition() { public boolean holds() throws Exception { return screen.isInstance(screen()); } });
  }

  /** Waits until the dialog on top takes keys: a GameScreen ignores them for a moment after it opens. */
  static boolean dialogReady() throws Exception
  {
    return waitFor(new Condition() { public boolean holds() throws Exception {
      return screen() instanceof GameScreen && GameCanvasScreen.getElapsedMillis() > ((GameScreen) screen()).readyTime; } });
  }

  /** BoardScreen's phase: -1 during play, 0 lost, 1 won, 2 and 3 before a round. */
  static int phase() throws Exception
  {
    return ((Integer) get(screen(), "phase")).intValue();
  }

  static boolean waitForPhase(final int phase) throws Exception
  {
    return waitFor(new Condition() { public boolean holds() throws Exception {
      return screen() instanceof BoardScreen && phase() == phase; } });
  }

  /** LevelScreen's state id, or -1 while another screen is up. */
  static int menuState() throws Exception
  {
    Panel screen = screen();
    return screen instanceof LevelScreen ? ((Integer) get(screen, "state")).intValue() : -1;
  }

  static boolean waitForState(final int state) throws Exception
  {
    return waitFor(new Condition() { public boolean holds() throws Exception { return menuState() == state; } });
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

  /** Polls the condition for up to 8 seconds. */
  static boolean waitFor(Condition condition) throws Exception
  {
    long end = System.currentTimeMillis() + 8000;
    while (System.currentTimeMillis() < end)
    {
      if (condition.holds()) {
        return true;
      }
      Thread.sleep(50);
    }
    return condition.holds();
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

  /** From the main menu, a round of the mode with the first character (twice in versus), paused before its start. */
  static BoardScreen toRound(int mode) throws Exception
  {
    toCharacterChoice(mode);
    press(FIRE);
    if (mode == 1)
    {
      press(RIGHT);
      press(FIRE);
    }
    if (!waitFor(new Condition() { public boolean holds() throws Exception {
      return screen() instanceof BoardScreen && phase() >= 2; } })) {
      throw new AssertionError("no round");
    }
    return (BoardScreen) screen();
  }

  static void expectState(int state, String screen) throws Exception
  {
    if (!waitForState(state)) {
      throw new AssertionError("no " + screen);
    }
  }

  /** Moves the current menu screen's selection to item i and confirms it. */
  static void choose(int i) throws Exception
  {
    ScrollMenu menu = (ScrollMenu) get(screen(), "menuPanel");
    for (int tries = 0; tries < 10 && menu.getSelected() != i; tries++) {
      press(DOWN);
    }
    press(FIRE);
  }

  /** The i-th item of a ScrollMenu. */
  static LabelItem menuItem(ScrollMenu menu, int i) throws Exception
  {
    Widget item = ((Panel) get(menu, "items")).firstChild;
    for (; i > 0; i--) {
      item = item.getLinked();
    }
    return (LabelItem) item;
  }

  static Object get(Object target, String name) throws Exception
  {
    return field(target, name).get(target);
  }

  static int getInt(Object target, String name) throws Exception
  {
    return ((Integer) get(target, name)).intValue();
  }

  static void set(Object target, String name, Object value) throws Exception
  {
    field(target, name).set(target, value);
  }

  private static Field field(Object target, String name) throws NoSuchFieldException
  {
    Class type = target instanceof Class ? (Class) target : target.getClass();
    for (; type != null; type = type.getSuperclass())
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
