import javax.microedition.lcdui.Image;

/**
 * Draws either the whole image (no frame data) or frames taken from SpriteData. A sequence of -1
 * means a still frame chosen by frameOffset; any other value is a sequence played over time.
 */
public final class Sprite
{
    protected Image image;
    protected SpriteData frames;

    protected Rect workBounds = new Rect();
    protected Rect frameBounds = new Rect();
    protected Rect baseBounds = new Rect();
    protected int elapsedTime;
    protected int startTime;
    protected int endTime;
    protected int posX;
    protected int posY;
    protected int subFrame;
    protected int frameOffset;
    protected int flipFlags;
    protected int drawFlags;
    protected int sequence;

    /** Constructs a new sprite with the same data as the specified one. */
    public Sprite(Sprite sprite)
    {
	    image = sprite.image;
	    frames = sprite.frames;
	    
	    elapsedTime = sprite.elapsedTime;
	    startTime = sprite.startTime;
	    endTime = sprite.endTime;
	    posX = sprite.posX;
	    posY = sprite.posY;
	    subFrame = sprite.subFrame;
	    frameOffset = sprite.frameOffset;
	    flipFlags = sprite.flipFlags;
	    // drawFlags is not copied and starts at 0. The copy also starts with no sequence, so its
	    // bounds come from the copied frameOffset.
	    sequence = -1;
	    updateBounds();
	    updateBaseBounds();
	    updateFlips();
    }

    /** Constructs a new sprite from the specified image data and sprite data */
    public Sprite(Image image,SpriteData data)
    {
	    this.image = image;
	    this.frames = data;
	    sequence = -1;
	    updateBounds();
	    updateBaseBounds();
	    updateFlips();
    }

    /** Sets the position of the sprite */
    public final void setPosition(int x,int y)
    {
	    posX = x;
	    posY = y;
	    updateBounds();
	    updateBaseBounds();
    }
    
    final int getFrameDuration(int frame)
    {
    	// Duration in ms of a whole sequence at (flags & 0x3F) sub-frames per second, e.g. 8
    	// sub-frames at 16 gives 500. A rate of 0 throws ArithmeticException.
    	int speed = frames.sequenceFlags[frame] & 0x3F;
    	int time = frames.sequenceLengths[frame];
    	return time * 1000 / speed;
    }
    
    public final int getX() { return posX; }
    public final int getY() { return posY; }
    public final int getFrameWidth() { return frameBounds.width; }
    public final int getFrameHeight() { return frameBounds.height; }
    public final Rect getFrameBounds() { return frameBounds; }
    public final Rect getBaseBounds() { return baseBounds; }
    
    /** Computes the bounds of this sprite at the specified position */
    public final void computeBounds(Rect bounds,int nx,int ny)
    {
	    int anchorX, anchorY;
	    int width, height;
	    // Without frame data the bounds are the whole image at the given position.
	    if (frames == null)
	    {
	        bounds.set(nx,ny,image.getWidth(),image.getHeight());
	        return;
	    }
	    
	    if (sequence == -1)
	    {
	    	anchorX = this.frames.anchorX[frameOffset];
	        anchorY = this.frames.anchorY[frameOffset];
	        width = this.frames.frameWidth[frameOffset];
	        height = this.frames.frameHeight[frameOffset];
	    }
	    else
	    {
	    	anchorX = this.frames.seqAnchorX[sequence];
	        anchorY = this.frames.seqAnchorY[sequence];
	        width = this.frames.seqWidth[sequence];
	        height = this.frames.seqHeight[sequence];
	    }
	    
	    // Flag 2 mirrors horizontally and flag 1 vertically by reflecting the anchor, e.g. size 10
	    // with anchor 3 becomes 6.
	    if ((drawFlags & 2) != 0) anchorX = width - 1 - anchorX;
	    if ((drawFlags & 1) != 0) anchorY = height - 1 - anchorY;
	    bounds.set(nx - anchorX,ny - anchorY,width,height);
    }
  
    /** Computes the base bounds of this sprite at the specified position. */
    public final void computeBaseBounds(Rect bounds,int nx,int ny)
    {
	    if (frames == null)
	    {
	    	bounds.set(nx,ny,image.getWidth(),image.getHeight());
	        return;
	    }
	    
	    int anchorX = this.frames.anchorX[frameOffset] - this.frames.dstX[frameOffset];
	    int anchorY = this.frames.anchorY[frameOffset] - this.frames.dstY[frameOffset];
	    int width = this.frames.srcWidth[frameOffset];
	    int height = this.frames.srcHeight[frameOffset];
	    // In a sequence, the sub-frame's own mask flips the anchor first and its offsets shift it;
	    // drawFlags flips are applied on top of that.
	    if (sequence != -1)
	    {
	        if ((this.frames.maskData[sequence][subFrame] & 2) != 0) anchorX = width - 1 - anchorX;
	        if ((this.frames.maskData[sequence][subFrame] & 1) != 0) anchorY = height - 1 - anchorY;
	        anchorX -= this.frames.offsetX[sequence][subFrame];
	        anchorY -= this.frames.offsetY[sequence][subFrame];
	    }
	    
	    if ((drawFlags & 2) != 0) anchorX = width - 1 - anchorX;
	    if ((drawFlags & 1) != 0) anchorY = height - 1 - anchorY;
	    bounds.set(nx - anchorX,ny - anchorY,width,height);
    }

    /** Returns the last set time in the current animation sequence */
    public final int getElapsedTime() { return elapsedTime; }
    
    /** Returns the time at which the current animation sequence ends */
    public final int getEndTime() { return endTime; }
    
    public final boolean isVisible(int time)
    {
	    // A still sprite is always visible. A sequence with flag 0x40 never is; any other sequence
	    // is visible only after elapsedTime passes endTime.
	    if (frames == null || sequence == -1) return true;
	    if ((frames.sequenceFlags[sequence] & 0x40) != 0) return false;
	    if (getElapsedTime() > getEndTime()) return true;
	    return false;
    }
    
    /** Returns the current sub-frame in the sequence */
    public final int getSubFrame() { return subFrame; }

    /** Starts the given sequence at the given time; -1 selects the still frame. */
    public final void setFrame(int sequence,int time)
    {
	    if (sequence == -1)
	    {
	        // -1 selects a still frame; subFrame takes frameOffset so that updateFrameIndex keeps
	        // the same frame.
	        this.sequence = sequence;
	        subFrame = frameOffset;
	        startTime = time;
	        endTime = time;
	        updateBounds();
	        updateBaseBounds();
	        updateFlips();
	        return;
	    }
	    
	    subFrame = 0;
	    startTime = time;
	    // The new sequence starts at time, but setTime recomputes the sub-frame from the last
	    // elapsed time, not from the time passed in.
	    endTime = startTime + getFrameDuration(sequence);
	    this.sequence = sequence;

	    setTime(this.elapsedTime);
	    updateFrameIndex();
	    updateBounds();
	    updateBaseBounds();
	    updateFlips();
    }

    public final void setSubFrame(int index)
    {
	    // Without frame data there are no sub-frames to select.
	    if (frames == null) return;
	    
	    subFrame = index;
	    updateFrameIndex();
	    updateBounds();
	    updateBaseBounds();
	    updateFlips();
    }

    /**
     * Sets the current animation sequence to the specified time.
     * @return true if the sub-frame changed, false otherwise.
     */
    public final boolean setTime(int time)
    {
	    if (sequence == -1) return false;
	    
	    int startFrame = subFrame;
	    elapsedTime = time;
	    
	    // Converts elapsed ms into a sub-frame number at (flags & 0x3F) per second, e.g. 250 ms at
	    // 16 gives 4.
	    time = ((elapsedTime - startTime) *
	        (frames.sequenceFlags[sequence] & 0x3F) / 1000);
	    
	    // Flag 4 plays the sequence backwards: t becomes length - t - 1.
	    if ((drawFlags & 4) != 0)
	        time = frames.sequenceLengths[sequence] - time - 1;
	    
	    // Sequences with flag 0x40 wrap and all others clamp to their first or last sub-frame.
	    if ((frames.sequenceFlags[sequence] & 0x40) != 0)
	    {
	        byte count = frames.sequenceLengths[sequence];
	        // Keeps negative times in range: with count 4, time -1 gives 0 + 3 = 3 and time -4
	        // gives -3 + 3 = 0.
	        if (time < 0) subFrame = ((time + 1) % count) + count - 1;
	        else          subFrame = time % count;
	    }
	    else if (time < 0)
	        subFrame = 0;
	    else if (time >= frames.sequenceLengths[sequence])
	        subFrame = frames.sequenceLengths[sequence] - 1;
	    else
	        subFrame = time;
	    // Offset, bounds and flips are refreshed only when the sub-frame changes, and only then
	    // does this return true.
	    if (startFrame != subFrame)
	    {
	        updateFrameIndex();
	        updateBounds();
	        updateBaseBounds();
	        updateFlips();
	        return true;        
	    }
	    
	    return false;
    }

    /** Draws sprite at its position in the painter */
    public final boolean draw(Painter painter)
    {
	    return drawAt(painter,posX,posY);
    }

    /**
     * Draws the sprite in the specified painter at the specified location.
     * @return false if the sprite is hidden, otherwise the result of the painter's draw call
     */
    public final boolean drawAt(Painter painter, int x, int y)
    {
	    // Flag 8 hides the sprite.
	    if ((drawFlags & 8) != 0) return false;
	    // baseBounds is kept for posX/posY; any other position is computed into workBounds so that
	    // the cached bounds stay unchanged.
	    workBounds.copyFrom(baseBounds);
	    if (x != posX || y != posY) computeBaseBounds(workBounds,x,y);
	    if (frames == null)
	        return painter.drawImage(image,workBounds.left,workBounds.top,flipFlags);
	    else
	        return (painter.drawImageAnchored(image,workBounds.left,workBounds.top,workBounds.width,workBounds.height,
	        	frames.srcX[frameOffset],frames.srcY[frameOffset],flipFlags));
    }
    
    public final void updateBounds()
    {
	    computeBounds(frameBounds,posX,posY);
    }
      
    public final void updateBaseBounds()
    {
	    computeBaseBounds(baseBounds,posX,posY);
    }
    
    /** Updates the sub-frame offset of the sprite */
    public final void updateFrameIndex()
    {
	    if (sequence == -1)
	    {
	        frameOffset = subFrame;
	        return;
	    }
	    
	    // Maps the sequence's sub-frame to an index into the frame tables.
	    frameOffset = frames.indexData[sequence][subFrame];
    }
    
    public final void updateFlips()
    {
	    flipFlags = 0;
	    if (frames == null || sequence == -1)
	    {
	        // Painter flip bits: 0x80000000 for drawFlags 2 and 0x40000000 for drawFlags 1.
	        if ((drawFlags & 2) != 0) flipFlags |= 0x80000000;
	        if ((drawFlags & 1) != 0) flipFlags |= 0x40000000;
	        return;
	    }
	    
	    byte flags = frames.maskData[sequence][subFrame];
	    // The frame's own mirror and the sprite's mirror cancel each other out, hence XOR.
	    if (((drawFlags & 2) != 0) ^ ((flags & 2) != 0))
	        flipFlags |= 0x80000000;
	    if (((drawFlags & 1) != 0) ^ ((flags & 1) != 0))
	        flipFlags |= 0x40000000;
    }
}
