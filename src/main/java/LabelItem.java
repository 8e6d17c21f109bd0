/*
 * A text label widget that gets its style from an int array, from readData or from the setters,
 * and its string from setText or from a text index resolved by GameCanvasScreen.readString.
 * onActivate must run before sizing or painting, because it fetches the font for fontId, and
 * setText computes a size only when a font is present. paint draws the text aligned by align, with
 * an outline chosen by flag bits 1 and 2; onDeactivate drops the font again.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class LabelItem extends Widget {

	private int textColor;
	private int bgColor;
	private int outlineColor;
	private int flags;
	private int align;
	private String text;
	
	private int textLength;
	private int width;
	private int height;
	private int xOffset;
	private int textIndex;
	private Font font;
	private int fontId;
	private boolean autoSize;
	
	/**
	 * One rectangle shared by every label and refilled on each paint, so painting allocates
	 * nothing.
	 */
	private static Rect clipRect = new Rect();
    
	public LabelItem(GameCanvasScreen g) {
		super(g);
		// -1 means no text index, so onActivate falls back to the stored string.
		textIndex = -1;
		autoSize = true;
		bgColor = 0x00FFFFFF;
		outlineColor = 0x00FF0000;
		typeId = 1;
	}

	/**
	 * Array layout: text colour, background, outline colour, flags, align, text index, font id, then
	 * autoSize (any nonzero value means true). The values are copied out, so the caller may reuse
	 * the array.
	 */
	public LabelItem(GameCanvasScreen g, int [] a) {
		super(g);
		this.textColor = a[0];
		this.bgColor = a[1];
		this.outlineColor = a[2];
		this.flags = a[3];
		this.align = a[4];
		this.textIndex = a[5];
		this.fontId = a[6];
		this.autoSize = a[7] != 0;
		this.text = null;
		typeId = 1;
	}
	
	public final void setText(String s, boolean resize) throws IOException {
		if(s == null) {
			return;
		}
		// The check is by reference, so passing the stored string keeps textIndex. Any other
		// string is copied and clears the index, so a string read in setTextIndex keeps its index
		// only when readString returns the very object already stored.
		if(s != text) {
			text = new String(s);
			textLength = s.length();
			textIndex = -1;
		}
		if(resize) {
			if(font != null) {
				// Pads the text by two pixels, plus one more when centred: a 40-pixel string gives
				// width 42, or 43 with align 1, and height is the font height plus 2.
				width = font.stringWidth(s) + 2;
				if(align == 1){
					width++;
				}
				if((flags & 1) != 0) {
					xOffset++;
				} else if((flags & 2) != 0){
					xOffset = xOffset + 2;
				}
				height = font.getHeight() + 2;
				setSize(width, height);
			}
		}
	}

	public final void setTextIndex(int index, boolean resize) throws IOException {
		textIndex = index;
		if(index == -1){
			setText("", resize);
		} else {
			setText(GameCanvasScreen.readString(index), resize);
		}
	}
	
	public final Font getFont() {
		return font;
	}

	public final void setTextColor(int i) {
		textColor = i;
	}

	public final void setBgColor(int i) {
		bgColor = i;
	}

	public final void setOutlineColor(int i) {
		outlineColor = i;
	}

	public final void setFlags(int i) {
		flags = i;
	}

    public final void paint(Painter g) {
    	int tx = getX();
    	int ty = getY();
    	int outlineType;
    	g.translate(tx, ty);

        if((flags & 4) != 0) {
        	clipRect.set(0, 0, getWidth(), getHeight());
            g.fillRect(clipRect, bgColor);
        }
        
        String s = text;
        int textWidth;
        
        // With no stored string, the indexed string is read on every paint. The text is measured
        // here, because the label's size need not come from setText.
        if(s == null && textIndex >= 0){
        	s = GameCanvasScreen.readString(textIndex);
        	textLength = s.length();
        	textWidth = font.substringWidth(s, 0, textLength);
        } else {
        	textWidth = s != null ? font.stringWidth(s) : 0;
        }
        if(s != null) {
            int textX = 1;
            // Left alignment (0) keeps x at 1. Centring rounds up: width 43 and text 40 give (43 -
            // 40 + 1) >> 1 = 2. Right alignment (2) puts the text flush with the right edge.
            switch(align) {
            case 0:
                break;

            case 1:
                textX = getWidth() - textWidth + 1 >> 1;
                break;
                
            case 2:
                textX = getWidth() - textWidth;
                break;
            }
            // Bit 1 wins over bit 2 when both are set.
            outlineType = 0;
            if((flags & 1) != 0){
            	outlineType = 1;
            } else if((flags & 2) != 0){
            	outlineType = 2;
            }
            g.drawOutlinedString(font, s, outlineType, textColor, outlineColor, textX, 1);
        }
        g.translate(-tx, -ty);
    }

    protected final void readData(DataInputStream dis) throws IOException {
        textColor = dis.readInt();
        bgColor = dis.readInt();
        outlineColor = dis.readInt();
        flags = dis.readInt();
        align = dis.readShort();
        textIndex = dis.readShort();
        fontId = dis.readShort();
        autoSize = dis.readBoolean();
    }
    
    /**
     * The size is recomputed only when autoSize is set. A label with no index and no stored text
     * keeps its size, because setText returns at once on null.
     */
    protected final void onActivate() throws IOException {
    	font = game.getFont(fontId);
    	if(textIndex >= 0){
    		setTextIndex(textIndex, autoSize);
    	} else {
    		setText(text, autoSize);
    	}
    }
    
    protected final void onDeactivate() {
    	font = null;
    	textLength = 0;
    }
}
