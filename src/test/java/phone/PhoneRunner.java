package phone;

import java.io.File;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator, the game's host. The class is loaded again, with the
 * game, by a MIDletClassLoader over target/classes and target/test-classes, so it uses the
 * game's classes directly and every test class has fresh game statics. Only the classes of the
 * unnamed package are the loader's own (and instrumented); JUnit, MicroEmulator and this
 * package stay with the parent. MicroEmulator boots once per JVM, as its Headless launcher
 * boots it: record stores in memory, the default device.
 */
public class PhoneRunner extends BlockJUnit4ClassRunner
{
  private static boolean booted;

  private final ClassLoader loader;

  public PhoneRunner(Class<?> test) throws Exception
  {
    this(test, loader());
  }

  private PhoneRunner(Class<?> test, MIDletClassLoader loader) throws Exception
  {
    super(loader.loadClass(test.getName()));
    this.loader = loader;
  }

  private static MIDletClassLoader loader() throws Exception
  {
    synchronized (PhoneRunner.class)
    {
      if (!booted)
      {
        Headless.main(new String[0]);
        booted = MIDletBridge.getMicroEmulator() != null;
      }
    }
    MIDletClassLoader loader = new MIDletClassLoader(PhoneRunner.class.getClassLoader())
    {
      public boolean classLoadByParent(String name)
      {
        return name.indexOf('.') >= 0;
      }
    };
    loader.addURL(new File("target/classes").toURI().toURL());
    loader.addURL(new File("target/test-classes").toURI().toURL());
    return loader;
  }

  public void run(RunNotifier notifier)
  {
    // The host's getResourceAsStream serves the game's resources through this loader.
    MIDletResourceLoader.classLoader = loader;
    super.run(notifier);
  }
}
