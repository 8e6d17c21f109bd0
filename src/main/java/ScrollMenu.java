/*
 * Scrollable vertical list of label items read from a data stream. readData reads the colours,
 * flags, spacing and wrap setting, then builds a private items panel with one LabelItem per id
 * until -1. onActivate styles every item as normal and selects the first. The selection calls
 * restyle the old and new item and call updateScroll. updateScroll keeps the selected item inside
 * a window of visibleCount items starting at scrollOffset, and hides all the others.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ScrollMenu extends Panel
{
    private Panel items;
    private int itemAnchor;

    private int normalColorA;
    private int normalColorB;
    private int normalColorC;
    private int selectedColorA;
    private int selectedColorB;
    private int selectedColorC;

    private int normalFlags;
    private int selectedFlags;
    private int itemAlign;
    /**
     * Index of the highlighted item. onActivate sets it to -1 first, so that setSelected's
     * equality check does not skip the selection of item 0.
     */
    private int selectedIndex;
    private int firstVisible;
    private int maxScroll;
    private int scrollOffset;
    private int visibleCount;
    private int itemSpacing;
    private int itemFontId;

    /**
     * When set, selectNext past the last item goes to 0 and selectPrevious before the first goes
     * to the last; otherwise the selection stays where it is.
     */
    private boolean wrapAround;

	public ScrollMenu(GameCanvasScreen display)
	{
		super(display,0);
		typeId = 3;
	}

	public final void setSize(int width, int height)
	{
		super.setSize(width,height);
		// A new height changes how many items fit, so the window is recomputed, but only once the
		// menu is active.
		if (isActive()) updateScroll(0);
	}

	public final void setSelected(int index)
	{
	    if (index == selectedIndex) return;
	    
	    // Reset the old selected item and set the new
	    LabelItem oldItem = (LabelItem)items.getChild(selectedIndex);
	    LabelItem newItem = (LabelItem)items.getChild(index);
	    // Each side is restyled only when the item exists, so the -1 index used by onActivate
	    // restyles just the new item.
	    if (oldItem != null)
	    {
	        oldItem.setTextColor(normalColorA);
	        oldItem.setBgColor(normalColorB);
	        oldItem.setOutlineColor(normalColorC);
	        oldItem.setFlags(normalFlags);
	        repaintChild(oldItem);
	    }
	    if (newItem != null)
	    {
	        newItem.setTextColor(selectedColorA);
	        newItem.setBgColor(selectedColorB);
	        newItem.setOutlineColor(selectedColorC);
	        newItem.setFlags(selectedFlags);
	        repaintChild(newItem);
	    }
	    selectedIndex = index;
		
	    updateScroll(0);
	}
	
	public final void selectNext()
	{
		int index = selectedIndex;
	    // At the last item without wrapping, index stays equal to selectedIndex and setSelected
	    // returns without any change.
	    if (selectedIndex == childCount-1)
	    {
	        if (wrapAround) index = 0;
	    }
	    else
	        index = selectedIndex + 1;
	    setSelected(index);
	    
	    updateScroll(0);
	}

	public final void selectPrevious()
	{
		int index = selectedIndex;
	    if (selectedIndex == 0)
	    {
	        if (wrapAround) index = childCount-1;
	    }
	    else
	        index = selectedIndex - 1;
	    setSelected(index);
	    
	    updateScroll(0);
	}

	public final int getSelected()
	{
		return selectedIndex;
	}

	public final void setItemText(String text,int index) throws IOException
	{
	    LabelItem item = (LabelItem)items.getChild(index);
	    item.setText(text,true);
	    
	    // Readjust the scroll
	    updateScroll(0);
	}

	public final LabelItem getItem(int index)
	{
		return (LabelItem)items.getChild(index);
	}
	
	protected final void readData(DataInputStream in) throws IOException
	{
	    // Read the parent widget data
	    readHeader(in);
	    
		active = false;
		
	    // Read the scroll menu settings & initialize the items panel
	    itemAnchor = in.readShort();
	    
	    normalColorA = in.readInt();
	    normalColorB = in.readInt();
	    normalColorC = in.readInt();
	    
	    selectedColorA = in.readInt();
	    selectedColorB = in.readInt();
	    selectedColorC = in.readInt();
	    
	    normalFlags = in.readInt();
	    selectedFlags = in.readInt();
	    
	    itemAlign = in.readShort();
	    
	    itemFontId = in.readShort();
	    itemSpacing = in.readShort();
	    
	    wrapAround = in.readBoolean();
	    
	    // One short and two ints follow the wrap flag; they are read only to keep the stream
	    // position and nothing stores them.
	    in.readShort();
	    in.readInt();
	    in.readInt();
	    
	    // Create the items sub-panel
	    items = new Panel(game,0);
	    items.setNeedsLayout(true);
	    items.setAnchor(itemAnchor,0);
	    prependChild(items);
	    
	    // Initialize the shared scrap data
	    int[] scrapData = GameCanvasScreen.getScratchInts();
	    
	    // The same scratch array is reused for every item, so only slot 5, the item's text id,
	    // changes inside the loop.
	    scrapData[0] = normalColorA;
	    scrapData[1] = normalColorB;
	    scrapData[2] = normalColorC;
	    scrapData[3] = normalFlags;
	    scrapData[4] = itemAlign;
	    scrapData[6] = itemFontId;
	    scrapData[7] = 1;
	    
	    // Initialize the items 
	    int index = 0;
	    // Ids are read until -1. For example, ids 12, 13, -1 give two items with values 0 and 1
	    // and a childCount of 2.
	    scrapData[5] = in.readShort();
	    while (scrapData[5] != -1)
	    {
	    	LabelItem item = new LabelItem(game,scrapData);
	    	item.setValue(index);
	    	item.setEnabled(true);
	        items.appendChild(item);
	        scrapData[5] = in.readShort();
	        index++;
	    }
	    childCount = index;
	}
	
	protected final void onActivate() throws IOException
	{
	    // Resize and place the items 
	    Widget item = items.getFirstChild();
	    while (item != null)
	    {
	    	LabelItem l = (LabelItem)item;
	        if (l != items.getFirstChild()) l.setOffset(0,itemSpacing);
	        else                            l.setOffset(0,0);
	        l.setAnchor(itemAnchor,6);
	        l.setTextColor(normalColorA);
	        l.setBgColor(normalColorB);
	        l.setOutlineColor(normalColorC);
	        l.setFlags(normalFlags);
	            
	        item = item.getLinked();
	    }
	    
	    super.onActivate();
	    
	    // Select the first item
	    selectedIndex = -1;
	    scrollOffset = 0;
	    setSelected(0);
	}
	
	protected final void updateScroll(int offset)
	{
		// visibleCount is how many equal-height items fit, counting a gap after each. For example,
		// height 50, item height 10 and spacing 5 give (50+5)/(10+5) = 3. An empty list counts as
		// 1.
		if (items.getFirstChild() == null)
			visibleCount = 1;
		else
			visibleCount = (getHeight() + itemSpacing) / (items.getFirstChild().getHeight() + itemSpacing);
	    firstVisible = 0;
	    // Zero when all items fit, so the clamps below agree on offset 0.
	    maxScroll = Math.max(childCount - visibleCount, 0);

	    int oldScrollOffset = scrollOffset;
	    scrollOffset += offset;
	    
	    // The selection takes priority: the window moves just far enough to include it, and the
	    // bound clamps apply only when it is already visible. For example, visibleCount 3,
	    // scrollOffset 0 and selectedIndex 4 give 4 - 3 + 1 = 2, which shows items 2 to 4.
	    if (selectedIndex < scrollOffset)
	    	scrollOffset = selectedIndex;
	    else if (selectedIndex >= scrollOffset + visibleCount)
	    	scrollOffset = selectedIndex - visibleCount + 1;
	    else if (scrollOffset < firstVisible)
	    	scrollOffset = firstVisible;
	    else if (scrollOffset > maxScroll)
	    	scrollOffset = maxScroll;
	    
	    // Visibility, anchors and layout are redone only when the window actually moved.
	    if (scrollOffset != oldScrollOffset)
	    {
	        // Hide the widgets before the offset, and show the following visible count
	    	Widget widget = items.getFirstChild();
	    	int count = 0;
	    	while (widget != null && count < scrollOffset)
	    	{
	    		widget.setVisible(false);
	    		widget = widget.getLinked();
	    		count++;
	    	}
	    	  
	    	count = 0;
	    	while (widget != null && count < visibleCount)
	    	{
	    		widget.setVisible(true);
	    		widget = widget.getLinked();
	    		count++;
	    	}
	    	  
	    	while (widget != null)
	    	{
	    		widget.setVisible(false);
	    		widget = widget.getLinked();
	    	}
	    	
	    	// Change the anchors of the old and new scroll offset widgets & resize them
	    	widget = items.getChild(oldScrollOffset);
	    	// The window's first item gets anchor mode 1, and the previous first item goes back to
	    	// 6, the mode onActivate gives every item. Offsets are then reset and every item is
	    	// laid out again.
	    	Widget newWidget = items.getChild(scrollOffset);
	        if (widget != null)    widget.setAnchor(itemAnchor,6);
	        if (newWidget != null) newWidget.setAnchor(itemAnchor,1);
	        widget = items.getFirstChild();
	        while (widget != null)
	        {
	            if (widget != items.getFirstChild()) widget.setOffset(0,itemSpacing);
	            else                   				 widget.setOffset(0,0);
	            widget.layout();
	            widget = widget.getLinked();
	        }
	        
	        repaint();
	    }
	}	
}
