/*
 * Calls GameCanvasScreen's static fixed-point helpers and Rect's clipping and growing methods with
 * hand-picked values, checking exact results or, for sine and cosine, closeness to Math within a
 * tolerance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.PhoneRunner;

/** GameCanvasScreen's 16.16 fixed-point arithmetic and trigonometry, and the Rect clipping rules. */
@RunWith(PhoneRunner.class)
public class MathTest
{
  /**
   * One in 16.16 fixed point: the integer part sits in the high 16 bits.
   */
  static final int ONE = 65536;

  /** Products, quotients, rounding, lengths and sin/cos in every quadrant, signs included. */
  @Test
  public void fixedPoint()
  {
    assertEquals(3 * ONE, GameCanvasScreen.intToFixed(3));
    assertEquals(-3 * ONE, GameCanvasScreen.fixedMul(-3 * ONE / 2, 2 * ONE));
    assertEquals(50000 * ONE, GameCanvasScreen.fixedMul(1000 * ONE, 50 * ONE));
    assertEquals(-3 * ONE / 2, GameCanvasScreen.fixedDiv(-3 * ONE, 2 * ONE));
    assertEquals(ONE / 4, GameCanvasScreen.fixedDiv(ONE, 4 * ONE));
    assertEquals(1, GameCanvasScreen.fixedToInt(3 * ONE / 2));
    // -1.5 gives -1, so fixedToInt truncates toward zero; -2 is already whole.
    assertEquals(-1, GameCanvasScreen.fixedToInt(-3 * ONE / 2));
    assertEquals(-2, GameCanvasScreen.fixedToInt(-2 * ONE));
    assertEquals(3 * ONE, GameCanvasScreen.fixedRound(5 * ONE / 2));
    // Halves round away from zero, 2.5 to 3 and -2.5 to -3, while 2.25 rounds down to 2.
    assertEquals(-3 * ONE, GameCanvasScreen.fixedRound(-5 * ONE / 2));
    assertEquals(2 * ONE, GameCanvasScreen.fixedRound(9 * ONE / 4));
    assertEquals(5 * ONE, GameCanvasScreen.fixedHypot(3 * ONE, 4 * ONE));
    int[] v = new int[2];
    assertEquals(50 * ONE, GameCanvasScreen.normalizeVector(-30 * ONE, 40 * ONE, v));
    // Length 50; the unit vector -0.6, 0.8 is -39321.6 and 52428.8 in fixed point, truncated
    // toward zero.
    assertArrayEquals(new int[] {-39321, 52428}, v);
    for (int i = -3; i <= 15; i++)
    {
      // 411775 is about 2π times ONE, so the steps are 30 degrees from -90 to 450, covering every
      // quadrant and past a full turn; 80 allows about 0.12% error.
      int angle = i * 411775 / 12;
      double rad = angle / (double) ONE;
      assertEquals("sin " + i, Math.sin(rad) * ONE, GameCanvasScreen.fixedSin(angle), 80);
      assertEquals("cos " + i, Math.cos(rad) * ONE, GameCanvasScreen.fixedCos(angle), 80);
    }
  }

  /** intersect clips in place (shared edges are no overlap and zero it); includeBounds grows to the union. */
  @Test
  public void rect()
  {
    Rect r = rect(0, 0, 10, 10);
    assertTrue(r.intersect(rect(-5, 5, 10, 10)));
    assertRect(0, 5, 5, 5, r);
    Rect big = rect(0, 0, 10, 10);
    assertTrue(big.intersect(rect(2, 2, 3, 3)));
    assertRect(2, 2, 3, 3, big);
    assertFalse(r.intersect(rect(10, 0, 5, 5)));
    // r is 0,5,5,5 here and disjoint from the argument, so intersect returns false and zeroes r.
    assertRect(0, 0, 0, 0, r);
    r = rect(0, 0, 10, 10);
    r.includeRect(rect(5, 5, 10, 10));
    assertRect(0, 0, 15, 15, r);
    r.includeBounds(-5, 2, 2, 2);
    assertRect(-5, 0, 20, 15, r);
    r = rect(0, 0, 0, 0);
    r.includeBounds(10, 10, 5, 5);
    // An empty rect still keeps its own origin in the union rather than being replaced by the new
    // bounds.
    assertRect(0, 0, 15, 15, r);
  }

  static Rect rect(int x, int y, int w, int h)
  {
    Rect r = new Rect();
    r.set(x, y, w, h);
    return r;
  }

  static void assertRect(int x, int y, int w, int h, Rect r)
  {
    assertArrayEquals(new int[] {x, y, w, h}, new int[] {r.left, r.top, r.width, r.height});
  }
}
