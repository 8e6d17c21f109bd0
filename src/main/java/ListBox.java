/*
 * A list widget that builds one LabelItem child per text index read from the stream and shows only
 * the selected child, keeping the rest hidden. readData creates the children with their style.
 * onActivate reapplies that style, hides every child and then makes the saved selection visible.
 * setSelectedIndex, selectNext and selectPrevious move the selection, and setItemText replaces one
 * child's text and resizes it.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ListBox extends Panel {

    private int itemAnchor;
    private int itemTextColor;
    private int itemBgColor;
    private int itemOutlineColor;
    private int itemFlags;
    private int itemAlign;
    private int itemFontId;
    private int selectedIndex;

    public ListBox(GameCanvasScreen g) {
        super(g, 0);
        typeId = 7;
    }

    protected final void readData(DataInputStream dis)
        throws IOException
    {
        readHeader(dis);
        itemAnchor = dis.readShort();
        itemTextColor = dis.readInt();
        itemBgColor = dis.readInt();
        itemOutlineColor = dis.readInt();
        itemFlags = dis.readInt();
        itemAlign = dis.readShort();
        itemFontId = dis.readShort();
        // One scratch array serves every item, which relies on the LabelItem constructor copying
        // the values out. a[7] = 1 turns autoSize on, and a[5] is overwritten for each item.
        int [] a = GameCanvasScreen.getScratchInts();
        a[0] = itemTextColor;
        a[1] = itemBgColor;
        a[2] = itemOutlineColor;
        a[3] = itemFlags;
        a[4] = itemAlign;
        a[6] = itemFontId;
        a[7] = 1;
        int index = 0;
        // a list of text indices terminated by -1, one item per entry
        a[5] = dis.readShort();
        while(a[5] != -1){
        	LabelItem l = new LabelItem(game, a);
            // Each item's value is its position in the list, starting at 0.
            l.setValue(index++);
            l.setEnabled(true);
            appendChild(l);
            a[5] = dis.readShort();
        }
    }

    protected final void onActivate()
        throws IOException
    {
        LabelItem l;
        for(Widget w = getFirstChild(); w != null; w = w.getLinked()) {
            l = (LabelItem)w;
            l.setAnchor(itemAnchor, 2);
            l.setTextColor(itemTextColor);
            l.setBgColor(itemBgColor);
            l.setOutlineColor(itemOutlineColor);
            l.setFlags(itemFlags);
            l.setVisible(false);
        }
        super.onActivate();
        int oldSelected;
        // A saved selection out of range, such as the initial 0 with no children or a stale index,
        // falls back to item 0. selectedIndex is then set to -1 so setSelectedIndex does not
        // return early and the chosen item is made visible.
        if(selectedIndex >= 0 && selectedIndex < childCount){
        	oldSelected = selectedIndex;
        } else {
        	oldSelected = 0;
        }
        selectedIndex = -1;
        setSelectedIndex(oldSelected);
    }
    
    protected final void onDeactivate() throws IOException {
    }

    public final void setSelectedIndex(int i) {
        if(i == selectedIndex){
        	return;
        }
        
        // Both children are looked up before selectedIndex changes, so the old one can be hidden
        // and the new one shown.
        LabelItem l = (LabelItem)getChild(selectedIndex);
        LabelItem l2 = (LabelItem)getChild(i);
        selectedIndex = i;
        if(l != null) {
            l.setVisible(false);
            l.repaint();
        }
        if(l2 != null) {
            l2.setVisible(true);
            l2.repaint();
        }
    }

    public final void selectNext() {
    	int next;
        // Wraps around: with 3 items, index 2 moves to 0, and selectPrevious likewise moves 0 to
        // 2.
        next = selectedIndex == childCount - 1 ? 0 : selectedIndex + 1;
        setSelectedIndex(next);
    }

    public final void selectPrevious() {
    	int prev;
        prev = selectedIndex == 0 ? childCount - 1 : selectedIndex - 1;
        setSelectedIndex(prev);
    }

    public final void setItemText(String s, int i) 
    	throws IOException
    {
        LabelItem item;
        item = (LabelItem)getChild(i);
        item.setText(s, true);
    }
    
    public final LabelItem getItem(int i) {
    	return (LabelItem)getChild(i);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }
}
