/*
 * Single-line text entry driven by phone keypad masks. readData reads colours, cursor style,
 * capacity, blink period and input options, then creates the label that shows the text; onActivate
 * clears the state. In letter mode, handleKey lets repeated presses of one digit key cycle through
 * its letters at the cursor. Such a letter stays pending until another key or onTick commits it
 * after a second without input. In numeric mode each digit is committed at once. onTick also
 * drives the cursor blink, and paint draws the cursor over the label.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/** This class represents a TextCtrl item */
public final class TextField extends Panel
{
    private String text;
    
    private LabelItem textLabel;
    /**
     * Pixel width of the text before the cursor; paint and the horizontal scroll use it to place
     * the cursor.
     */
    private int cursorOffset;
    private int textColor;
    private int bgColor;
    private int outlineColor;
    private int cursorFlags;
    private int blinkPeriod;
    private int lastKeyTime;
    private int repeatCount;
    private Font font;
    
    /**
     * Mask of the key whose letter is pending at the cursor; 65535 means nothing is pending.
     */
    private int lastKey;
    private int charWidth;
    private int fontId;
    private int cursor;
    private int capacity;
    private int length;
    /**
     * Mode 0 resizes the field around its text after each edit; mode 1 keeps the size and shifts
     * the label so the cursor stays in view.
     */
    private int mode;
    
    private boolean showCursor;
    private boolean cursorHidden;
    private boolean blinkOn;
    private boolean numericMode;
    private boolean allowStar;
    private boolean multiTap;
    
    private Rect cursorRect = new Rect();
	
    /** Constructs a new text field widget. */
    public TextField(GameCanvasScreen display)
    {
    	super(display,0);
        
        this.text = new String();
        this.textLabel = new LabelItem(display);
        
        this.allowStar = true;
        this.lastKeyTime = -1;
        
        super.typeId = 8;
        
        this.showCursor = true;
    }
    
    protected final int measureCursorOffset()
    {
    	// Measures text[0, cursor) with the label's font, so cursor 0 gives 0.
    	return textLabel.getFont().substringWidth(text,0,cursor);
    }
    
    /** Returns the current text in the field. */
    public final String getText()
    {
        return text;
    }
    
    public final int getLength()
    {
    	return length;
    }
    
    /** Updates the current text field view. */
    public final void onTick(int time) throws IOException
    {
    	repaint(null);
    	
    	// The cursor phase flips every half blink period. With blinkPeriod 500, time 600 gives
    	// 600/250 = 2 (even, off) and time 800 gives 3 (on); the old phase is kept so that a flip
    	// triggers a repaint.
    	boolean wasBlinkOn = blinkOn;
    	int oldCursor = cursor;
    	
    	// Update the cursor blink state
    	blinkOn = (time / (blinkPeriod >> 1) & 1) > 0;

    	// Commit the pending multi-tap character after a second without input
    	if ((time - lastKeyTime) > 1000)
    	{
    		if (lastKey != 65535)
    		{
		        // Committing steps past the pending letter, except in the last slot (capacity-1),
		        // where the letter stays at the cursor and the next key overwrites it.
		        if (cursor < capacity-1 && cursor < length)
		        	cursor++;
		        lastKey = 65535;
			    
    			if (text != null)
    				cursorOffset = measureCursorOffset();
    			else
    				cursorOffset = 0;
    	    
    			if (mode == 1)
    			{
    				// Offset the text field
    				int x = textLabel.getX() + cursorOffset;
    				// Keeps the cursor between a 2-pixel left margin and width - 4 - charWidth.
    				// For example, width 100 and charWidth 8 bring a cursor at x 95 back to 88.
    				// The right shift happens only when the whole text is wider than the field
    				// minus 4.
    				if(x < 2)
    					textLabel.setPosition(2 - cursorOffset,textLabel.getY());
    				if(x > getWidth()- charWidth - 4 && font.stringWidth(text.substring(0,length)) + 4 > getWidth())
    					textLabel.setPosition(2 - cursorOffset + (getWidth() - 4 - charWidth) - 2,textLabel.getY());
    			}
    		}
    	}
    	if (oldCursor != cursor) repaint(null);
    	
    	// Update the cursor if required
    	if (cursorHidden != showCursor || blinkOn != wasBlinkOn)
    	{
    		// cursorHidden holds showCursor as seen on the previous tick, so switching the cursor
    		// on or off repaints once.
    		if (showCursor || cursorHidden)
    			repaint(null);
    		cursorHidden = showCursor;
    	}
    }  
    
    public final boolean handleKey(int mask,int action) throws IOException
    {
        // Multi-tap letter lookup table
        String[] chars =
        {
            "0",
            "1.@?!-_,&:'",
            "ABC2",
            "DEF3",
            "GHI4",
            "JKL5",
            "MNO6",
            "PQRS7",
            "TUV8",
            "WXYZ9",
            " "
        };
        
        repaint();
        // Every key restarts the one-second wait after which onTick commits a pending letter.
        lastKeyTime = GameCanvasScreen.getElapsedMillis();
        
        switch (action)
        {
            // Clear last character if there is one. A pending letter, or the last one of a full
            // field, sits at the cursor rather than before it.
            case 4194304:
                if (cursor < length && (lastKey != 65535 || cursor == capacity-1))
                    cursor++;
                lastKey = 65535;
                if (length > 0)
                {
                    if (cursor > 0)
                    {
                        text = text.substring(0,cursor-1) + text.substring(cursor,text.length());
                        cursor--;
                        cursorOffset = measureCursorOffset();
                    }
                    else
                    {
                        text = text.substring(1,text.length());                        
                    }
                    length--;
                    textLabel.setText(text,true);
                    if (mode == 0)
                    {
                    	// In mode 0 the field is packed around the new text and widened by one
                    	// pixel, and the label is moved 2 pixels right of where it then stands.
                    	pack();
                        setSize(getWidth()+1,getHeight());
                        textLabel.setPosition(textLabel.getX()+2,textLabel.getY());
                    }
                }
                break;
            
            // Numeric keys
            default:
                int index = -1;
                
                // Masks 1 to 512 pick key groups 0 to 9 of chars. 2048 picks the space group, but
                // only in letter mode with allowStar set. Any other mask leaves index -1 and is
                // treated as cursor movement.
                switch (mask)
                {
                	case 1: index = 0; break;
                	case 2: index = 1; break;
                	case 4: index = 2; break;
                	case 8: index = 3; break;
                	case 16: index = 4; break;
                	case 32: index = 5; break;
                	case 64: index = 6; break;
                	case 128: index = 7; break;
                	case 256: index = 8; break;
                	case 512: index = 9; break;
                	case 2048: if (!numericMode && allowStar) index = chars.length-1; break;
                }
                
                if (index == -1)
                {
                    // Actions 4096 and 8192 move the cursor left and right within 0..length,
                    // leaving any pending letter in place as committed text.
                    switch (action)
                    {
                        case 4096:
                        	lastKey = 65535;
                            if (cursor > 0)
                            {
                                cursor--;
                                cursorOffset = measureCursorOffset();
                            }
                            break;
                        case 8192:
                            lastKey = 65535;
                            if (cursor < length)
                            {
                                cursor++;
                                cursorOffset = measureCursorOffset();
                            }                                
                    }
                    break;
                }
                
                if (cursor < capacity)
                {
                    if (!numericMode)
                    {
                    	// A different key while a letter is pending commits it by stepping past
                    	// it, except in the last slot, where the new letter replaces it. The same
                    	// key again raises repeatCount to cycle through the group.
                    	if (cursor != (capacity-1) && lastKey != 65535 && lastKey != mask)
                    	{
                            repeatCount = 0;
                            cursor++;
                    	}
                        else if (mask != lastKey)
                            repeatCount = 0;
                        else
                            repeatCount++;
                    }
                    
                    if (numericMode)
                    {
                		// The character at the cursor is replaced, or appended when the cursor
                		// equals length. For example, "AB" with cursor 1 and digit 5 gives "A" +
                		// "5" + "" = "A5".
                		String result = "";
                		if (text.length() > 0 && cursor <= text.length())
            				result = new String(text.substring(0,cursor));
                        result = result + Integer.toString(index);
                		if (text.length() > 0 && cursor+1 <= text.length())
            				result = result + new String(text.substring(cursor+1,text.length()));
                        text = new String(result);
                        length = text.length();
                        
                        // In the last slot the cursor stays put, so further digits overwrite the
                        // final character.
                        if (cursor < capacity-1)
                        {
                            cursor++;
                            repeatCount = 0;
                        }
                    }
                    else
                    {
                        // For example, mask 4 ("ABC2") pressed five times gives repeatCount 0 to 4
                        // and the letters A, B, C, 2, A. Mask 2 without multiTap always gives its
                        // first character.
                        int tapOffset = repeatCount % (chars[index].length());
                        if(mask == 2 && !multiTap)
                            tapOffset = 0;
                		String result = "";
                		if (text.length() > 0 && cursor <= text.length())
            				result = new String(text.substring(0,cursor));
                        result = result + chars[index].charAt(tapOffset);
                		if (text.length() > 0 && cursor+1 <= text.length())
            				result = result + new String(text.substring(cursor+1,text.length()));
                        text = new String(result);
                        length = text.length();
                    }
                    
                    // Remembers the key so that a repeat tap cycles in place; onTick commits the
                    // letter after 1 s without input. A digit is already committed.
                    lastKey = numericMode ? 65535 : mask;
                    textLabel.setText(text,true);
                    if (mode == 0)
                    {
                    	pack();
                    	setSize(getWidth()+1,getHeight());
                        textLabel.setPosition(textLabel.getX()+2,textLabel.getY());
                    }
                    cursorOffset = measureCursorOffset();
                }
                break;
        }
        
        // Same cursor-in-view shift as in onTick, applied after every key in mode 1.
        if (mode == 1)
        {
			int x = textLabel.getX() + cursorOffset;
			if(x < 2)
				textLabel.setPosition(2 - cursorOffset,textLabel.getY());
			if(x > getWidth()- charWidth - 4 && textLabel.getFont().substringWidth(text,0,length) + 4 > getWidth())
				textLabel.setPosition(2 - cursorOffset + (getWidth() - 4 - charWidth) - 2,textLabel.getY());
        }
        
        repaint();
        return true;
    }  
    
    /**
     * Paints the controller and, when shown, its cursor.
     *
     * @param painter Painter to paint in
     */
    public final void paint(Painter painter)
    {
        // In mode 1 the label scrolls, so the cursor x adds the label's position; mode 0 uses the
        // text offset alone.
        int x = cursorOffset;
        if (mode == 1) x += textLabel.getX();
        super.paint(painter);
        
        // Draw the cursor
        if (showCursor && blinkOn)
        {
            // The painter is moved to the field's origin plus one pixel and moved back afterwards,
            // so later painting is unaffected.
            painter.translate(getX()+1,getY());
            // cursorFlags bit 2 draws a 3-pixel box, bit 1 a two-line cursor, and otherwise a
            // single line is drawn.
            if ((cursorFlags & 2) != 0)
            {
            	cursorRect.set(x,0,3,textLabel.getHeight()-2);
                painter.drawBox(cursorRect,outlineColor,textColor);
            }
            else if ((cursorFlags & 1) != 0)
            {
            	painter.drawLine(x,0,x,textLabel.getHeight()-3,textColor);
            	painter.drawLine(x+1,1,x+1,textLabel.getHeight()-2,outlineColor);
            }
            else
            {
            	painter.drawLine(x,0,x,textLabel.getHeight()-2,textColor);
            }
            painter.translate(-(getX()+1),-getY());
        }
    }
    
    /**
     * Reads the textctrl data from the data file.
     *
     * @param in Input stream containing the widget data
     * @throws IOException when there is a problem reading the file
     */
    protected final void readData(DataInputStream in) throws IOException
    {
        // Read the parent widget data
        readHeader(in);
        
        // Start as deactivated & initialize the main label item
        active = false;
        
        textColor = in.readInt();
        bgColor = in.readInt();
        outlineColor = in.readInt();
        cursorFlags = in.readInt();
        
        fontId = in.readShort();
        capacity = in.readShort();
        blinkPeriod = in.readInt();
        
        showCursor = in.readBoolean();
        numericMode = in.readBoolean();
        allowStar = in.readBoolean();
        multiTap = in.readBoolean();
        
        mode = in.readShort();
        
        // Starting opposite to showCursor makes the first onTick see a difference and repaint.
        cursorHidden = !showCursor;
        
        // Initialize the text label
        int[] scrapData = GameCanvasScreen.getScratchInts();
        // The scratch slots follow the layout ScrollMenu uses for its items, with -1 in slot 5
        // where an item's text id would go; the text is set later with setText.
        scrapData[0] = textColor;
        scrapData[1] = bgColor;
        scrapData[2] = outlineColor;
        scrapData[3] = cursorFlags;
        scrapData[4] = 1;
        scrapData[5] = -1;
        scrapData[6] = fontId;
        scrapData[7] = 1;
        
        textLabel = new LabelItem(game,scrapData);
        appendChild(textLabel);
    }

    /** When activating the text field menu, initialize its data */
    protected final void onActivate() throws IOException
    {
        super.onActivate();
        
        textLabel.setText("",true);
        font = textLabel.getFont();

        // Set the default state of the control
        text = "";
        cursor = 0;
        cursorOffset = 0;
        repeatCount = 0;
        lastKeyTime = -1;
        lastKey = 65535;
        length = 0;
        // Width of "W" reserves room for one character at the right edge in the mode-1 scroll
        // checks.
        charWidth = textLabel.getFont().substringWidth("W",0,1);
        
        // Mode 0 packs around the empty text; mode 1 keeps the width plus 2 and takes the label's
        // height. The label starts at x 2, the left margin the scroll checks keep.
        if (mode == 0)
        {
        	pack();
            setSize(getWidth() + 1,getHeight());
        }
        else
        {
        	setSize(getWidth() + 2,textLabel.getHeight());
        }
        textLabel.setPosition(2,textLabel.getY());
    }

    /** Nothing to do on deactivation */
    protected final void onDeactivate()
    {
    }
}
