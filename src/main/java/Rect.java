/**
 * Axis-aligned rectangle stored as left, top, width and height, whose right and bottom edges are
 * exclusive. intersect clips this rectangle to another in place, overlaps only tests, and
 * includeRect or includeBounds grow it to cover another area.
 */
public final class Rect
{
  public int left;
  public int top;
  public int width;
  public int height;
  
  public final void set(int x, int y, int w, int h)
  {
    left = x;
    top = y;
    width = w;
    height = h;
  }
  
  public final void copyFrom(Rect r)
  {
    left = r.left;
    top = r.top;
    width = r.width;
    height = r.height;
  }
  
  /**
   * Rectangles that only touch count as disjoint, and this rectangle then becomes all zeros.
   * Clipping (0,0,10,10) to (5,5,10,10) leaves (5,5,5,5) and returns true.
   */
  public final boolean intersect(Rect r)
  {
    if ((r.left >= (left + width)) || (r.top >= (top + height)) ||
        (left >= (r.left + r.width)) || (top >= (r.top + r.height)))
    {
      width = 0;
      height = 0;
      left = 0;
      top = 0;
      
      return false;
    }
    
    if (left < r.left)
    {
      width -= (r.left - left);
      left = r.left;
    }
    
    if (top < r.top)
    {
      height -= (r.top - top);
      top = r.top;
    }
    
    if ((left + width) > (r.left + r.width))
      width = (r.left + r.width) - left;
    
    if ((top + height) > (r.top + r.height))
      height = (r.top + r.height) - top;
    
    if ((width <= 0) || (height <= 0))
      return false;
    
    return true;
  }
  
  public final boolean overlaps(Rect r)
  {
    if ((r.left >= (left + width)) || (r.top >= (top + height)) ||
        (left >= (r.left + r.width)) || (top >= (r.top + r.height)))
      return false;
    
    return true;
  }
  
  public final void includeRect(Rect r)
  {
    includeBounds(r.left, r.top, r.width, r.height);
  }
  
  /**
   * Grows to the union, for example (0,0,4,4) with (2,6,4,4) becomes (0,0,6,10).
   */
  public final void includeBounds(int x, int y, int w, int h)
  {
    int right = left + width;
    int newright = x + w;
    
    if (x < left)
      left = x;
    
    if (right > newright)
      width = right - left;
    else
      width = newright - left;
    
    int bottom = top + height;
    int newbottom = y + h;
    
    if (y < top)
      top = y;
    
    if (bottom > newbottom)
      height = bottom - top;
    else
      height = newbottom - top;
  }
}
