import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** GameCanvasScreen.openEntry holds a pack in one 28600-byte buffer and reads it with one read. */
public class DataTest
{
  @Test
  public void everyPackFitsTheBuffer()
  {
    for (String pack : new String[] {"ui", "board", "tiles", "chars1", "chars2"})
    {
      long size = new File("target/classes", pack).length();
      assertTrue(pack + ": " + size + " bytes", size > 8 && size <= 28600);
    }
  }
}
