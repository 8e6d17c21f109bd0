import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvasScreen extends GameCanvas implements Runnable
{
  /**
   * Set by the constructor together with currentCanvas; the static pack loaders and the
   * record-store methods reach the screen through it, so they use the most recently built screen.
   */
  public static GameCanvasScreen instance;
  
  public final GameMidlet host;
  
  private final Display display;
  
  private Painter offscreen;
  
  /**
   * Static, so every screen shares it; pause and resume hold it so that the paused flag and the
   * widget notifications change as one step.
   */
  private static Object pauseLock = new Object();
  
  /**
   * Held by each loop step in run and by renderFrame. Because run calls renderFrame while it holds
   * this lock, the same thread enters it a second time.
   */
  private static Object updateLock = new Object();
  
  private boolean paused = false;
  
  /**
   * When set, each loop step sleeps 30 ms after painting.
   */
  private boolean throttled = false;
  
  /**
   * Checked only at the top of a running loop step, so a quit request waits until the screen is
   * shown and not paused.
   */
  private boolean quitting = false;
  
  /**
   * Ring buffer of 32 encoded key events, shared by the platform's key callbacks and the loop
   * thread and guarded by its own monitor. Zero means the queue is empty, so no key is ever stored
   * as zero.
   */
  private int[] keyQueue = new int[0x20];
  
  /**
   * Index of the oldest queued key; keyCount keys follow it, wrapping at 32.
   */
  private int keyHead = 0;
  
  private int keyCount = 0;
  
  /**
   * One array that getScratchInts hands to every caller, so its contents last only until the next
   * caller fills it.
   */
  private static int[] scratch = new int[8];
  
  /**
   * Clock reading taken by the constructor; getElapsedMillis measures from it, and the loop passes
   * that value to onTick.
   */
  private static int startTime;
  
  boolean active = true;
  
  protected int state = 0;
  
  public static GameCanvasScreen currentCanvas;
  
  private LabelItem softKeyLeft;
  
  private LabelItem softKeyRight;
  
  private Panel commandBar;
  
  /**
   * Set when the command bar needs repainting; renderFrame paints the bar and clears the flag.
   */
  private boolean dirty = true;
  
  /**
   * Below 100, renderFrame draws the loading overlay in place of the widgets; at 100 or more it
   * paints normally.
   */
  public int progress = 100;
  
 
  
  private Rect progressRect = new Rect();
  
  private LabelItem messageLabel;
  
  protected static int messageColor = 0xFFFFFF;
  
  protected static int colorBlack = 0;
  
  protected static int colorBlank = 0;
  
  protected static int barEmptyColor = 0x808080;
  
  protected static int barFillColor = 0xFF0000;
  
  protected static int barFillFrameColor = 0x3F0000;
  
  protected static int barFrameColor = 0xFFFF00;
  
  private static byte[] packedData;
  
  /**
   * Cursor for beginTopDown, beginBottomUp, nextInIteration and previousInIteration; clearCursor
   * drops it after each pass.
   */
  private Panel iterator;
  
  /**
   * Topmost widget: painted last and offered keys first. Its anchor is null.
   */
  private Panel firstWidget;
  
  /**
   * Bottom widget: ticked and painted first. Its linked field is null.
   */
  private Panel lastWidget;
  
  private boolean iteratingBottomUp;
  
  /**
   * Set by any invalidation. The loop repaints only while it is set and clears it before painting,
   * so an invalidation made during the paint asks for another frame.
   */
  private boolean needsPaint = false;
  
  private boolean showFps = false;
  
  /**
   * Frames painted since the current one-second window began; updateFps divides the window length
   * by this count.
   */
  private int framesCounted = 0;
  
  private int millisPerFrame = 0;
  
  private int fpsWindowEnd = 0;
  
  private int fpsColor = 0xFFFFFF;
  
  private Rect fpsRect = new Rect();
  
  private String fpsText;
  
  private Font font;
  
  /**
   * Receives the flushed area after each frame; relayoutWidget also borrows it to hold the
   * content-area bounds.
   */
  private Rect dirtyRegion = new Rect();
  
  /**
   * tmpRect, clipRect and invalidRect are scratch rectangles reused by invalidate, removeWidget,
   * relayoutWidget and paintWidgets; a value in them holds only within one call.
   */
  private Rect tmpRect = new Rect();
  
  private Rect clipRect = new Rect();
  
  private Rect invalidRect = new Rect();
  
  private Random random = new Random();
  
  /**
   * Position of the next word to hand out from mtState; 624 or more makes nextMersenne regenerate
   * the whole state.
   */
  protected int mtIndex;
  
  /**
   * Indexed by the low bit of y during regeneration: 0 adds nothing and 1 XORs in the twist
   * constant.
   */
  protected int[] mtMag = new int[2];
  
  protected int[] mtState = new int[624];
  
  /**
   * Shared cache of decoded Images and SpriteData, keyed by an Integer built from the pack and
   * entry numbers.
   */
  private static Hashtable imageCache = new Hashtable();
  
  /**
   * Holds the whole of the currently loaded pack; a pack longer than this is read only up to the
   * buffer's capacity.
   */
  private static byte[] resourceBuffer = new byte[28600];
  
  /**
   * Number of the pack now held in resourceBuffer; -1 means none is loaded, so the first openEntry
   * for any pack numbered zero or above reads the file.
   */
  private static int loadedPack = -1;
  
  /**
   * Byte size of the entry most recently located by openEntry; each call overwrites it.
   */
  private static int lastEntrySize = 0;
  
  private static int imagesLoaded = 0;
  
  
  public GameCanvasScreen(GameMidlet host, Display display, String packResource) {
    // false keeps the platform's key callbacks active, and keyPressed and keyReleased depend on
    // them.
    super(false);
    setFullScreenMode(true);
    currentCanvas = this;
    // instance must be set before loadPackFile runs, because loadPackFile calls
    // instance.getClass().
    instance = this;
    this.display = display;
    this.host = host;
    initMersenne();
    active = true;
    SoundEffects.initSounds(); 
    startTime = getTimeMillis();
    // Both generators start from the same clock value, so two runs started in the same millisecond
    // repeat the same sequences.
    seedMersenne(startTime);
    setSeed(startTime);
    try {
    	// The string table must exist before any openEntry, since pack names are looked up in it.
    	// If loading throws, the exception is swallowed and the Painter below is not created.
    	if(packResource != "")  loadPackFile(packResource);
	     
	     offscreen = new Painter(super.getGraphics(), getWidth(), getHeight());
			
		} catch (IOException e) {
		}
  }
  
  public final void hideNotify()
  {
    pause();
  }
  
  public final void showNotify()
  {
    resume();
  }
  
  /**
   * Does nothing but notify if the screen is already paused. Otherwise it pauses all sound and
   * sends screen event 3 to each widget, from bottom to top. An IOException from a widget is
   * treated as memory exhaustion and ends the application.
   */
  public final void pause()
  {
    synchronized (pauseLock)
    {
      if (!paused)
      {
        paused = true;
        SoundManager.instance.pauseAll();
        try
        {
          Panel widget = getLastWidget();
          while (widget != null)
          {
            widget.onScreenEvent(3, 0, null);
            widget = getNextWidget(widget);
          }
        }
        catch (IOException e)
        {
          host.memoryError = true;
          host.exit();
        }
      }
      pauseLock.notify();
    }
  }
  
  /**
   * Works as the reverse of pause: widgets receive event 4, and the whole content area is
   * invalidated without widget notifications. Setting dirty makes the command bar repaint as well.
   */
  public final void resume()
  {
    synchronized (pauseLock)
    {
      if (paused)
      {
        paused = false;
        if (getFirstWidget() != null) {
          invalidateWidgetOnly(null, null);
        }
        dirty = true;
        SoundManager.instance.resumeAll();
        try
        {
          Panel widget = getLastWidget();
          while (widget != null)
          {
            widget.onScreenEvent(4, 0, null);
            widget = getNextWidget(widget);
          }
        }
        catch (IOException e)
        {
          host.memoryError = true;
          host.exit();
        }
      }
      pauseLock.notify();
    }
  }
  
  /**
   * Shows the alert in place of this canvas and blocks the calling thread for the same timeout, so
   * a call from the loop thread stalls the game for that long.
   */
  public final void showAlert(AlertType type, String title, String text, int timeout)
  {
    Alert alert = new Alert(title);
    alert.setTimeout(timeout);
    alert.setString(text);
    alert.setType(type);
    this.display.setCurrent(alert);
    sleepMillis(timeout);
  }
  
  public final int getScreenWidth()
  {
    return getWidth();
  }
  
  /**
   * Once initWidgets has built the command bar, its height is taken off the screen height.
   * Widgets, the overlay and invalidation all use this as the drawable area.
   */
  public final int getContentHeight()
  {
    if (this.commandBar != null) {
      return getHeight() - this.commandBar.getHeight();
    }
    return getHeight();
  }
  
  /**
   * The long clock is cut to an int, so absolute readings wrap; differences such as
   * getElapsedMillis stay correct in two's-complement arithmetic for spans under about 24 days.
   */
  public static final int getTimeMillis()
  {
    return (int)System.currentTimeMillis();
  }
  
  public static final int getElapsedMillis()
  {
    return getTimeMillis() - startTime;
  }
  
  	/**
  	 * Hook for subclasses: loadWidgetEntry passes it the type number read from a pack entry and
  	 * loads the rest of the entry into whatever it returns; null skips the load.
  	 */
  	public Widget createWidget(int type) {return null; };
	
	/**
	 * Called with 1 after a key press, 0 after a key release and 2 once per loop step, after the
	 * widgets have ticked.
	 */
	protected void onUpdate(int type) throws IOException {};
	
	protected void onInit() throws IOException {};
	
  protected void onDestroy() throws IOException 
  { 
	 };
  
 
  
  public final void startLoop()
  {
    new Thread(this).start();
  }
  
  public final void requestQuit()
  {
    this.quitting = true;
  }
  
  public final void run()
  {
    while (true)
    {
      // A paused or hidden screen only sleeps 10 ms per turn, so it neither ticks nor quits until
      // it is shown again.
      if ((!this.paused) && (isShown()))
      {
        if (this.quitting) 
        {
          this.host.exit();
          return;
        }
        synchronized (updateLock)
        {
          try
          {
            // Keys queued by the platform thread are handled first, so widgets tick with this
            // step's input already applied.
            drainKeys();
            int elapsed = getElapsedMillis();
            setIteratingBottomUp(true);
            Panel widget = beginBottomUp();
            while (widget != null)
            {
              // Ticks run from bottom to top, and every widget in the step gets the same elapsed
              // value.
              widget.onTick(elapsed);
              widget = nextInIteration();
            }
            
            // Drops the cursor once the pass is over.
            clearCursor();
            onUpdate(2);
            if (this.showFps) {
              updateFps(elapsed);
            }
            if (this.needsPaint)
            {
              this.needsPaint = false;
              renderFrame();
            }
            if (this.throttled) {
              sleepMillis(30);
            }
            Thread.yield();
          }
          catch (Throwable e)
          {
            this.host.memoryError = true;
            this.host.exit();
          }
        }
        continue;
      }
      sleepMillis(10);
    }
  }
  
  /**
   * Builds the command bar along the bottom edge with a left and a right soft-key label. It must
   * run before setSoftKeyLabels.
   */
  public final void initWidgets() throws IOException
  {
    this.commandBar = new Panel(this, 0);
    this.commandBar.setFlags(1);
    this.commandBar.setBackgroundColor(-1);
    this.commandBar.activate();
    this.softKeyLeft = new LabelItem(this);
    this.softKeyLeft.setAnchor(1, 2);
    this.softKeyLeft.setText("", true);
    this.softKeyLeft.activate();
    this.commandBar.prependChild(this.softKeyLeft);
    this.softKeyRight = new LabelItem(this);
    this.softKeyRight.setAnchor(3, 2);
    this.softKeyRight.setText("", true);
    this.softKeyRight.activate();
    this.commandBar.prependChild(this.softKeyRight);
    // The bar spans the full screen width, is one label high and is moved to the bottom edge;
    // getContentHeight subtracts its height.
    this.commandBar.setSize(getWidth(), this.softKeyLeft.getHeight());
    this.commandBar.setPosition(0, getHeight() - this.commandBar.getHeight());
  }
  
  /**
   * Before initWidgets the labels are null; the resulting exception is swallowed, and only dirty
   * changes.
   */
  public final void setSoftKeyLabels(int leftIndex, int rightIndex)
  {
    this.dirty = true;
    try
    {
      this.softKeyLeft.setTextIndex(leftIndex, true);
      this.softKeyRight.setTextIndex(rightIndex, true);
    }
    catch (Exception e) {}
  }
  
  /**
   * When 32 keys are already waiting, the new key is dropped. Example: with head 30 and count 5,
   * the key goes to slot 35 - 32 = 3.
   */
  private void enqueueKey(int key)
  {
    synchronized (this.keyQueue)
    {
      if (this.keyCount < 0x20)
      {
        int index = this.keyHead + this.keyCount;
        if (index >= 0x20) {
          index -= 0x20;
        }
        this.keyQueue[index] = key;
        System.out.println(new StringBuffer().append("Key ").append(key).toString());
        this.keyCount += 1;
      }
    }
  }
  
  /**
   * Returns 0 when the queue is empty, and drainKeys stops on that value.
   */
  private int dequeueKey()
  {
    synchronized (this.keyQueue)
    {
      int key = 0;
      if (this.keyCount > 0)
      {
        key = this.keyQueue[this.keyHead];
        this.keyCount -= 1;
        this.keyHead += 1;
        if (this.keyHead == 0x20) {
          this.keyHead = 0;
        }
      }
      return key;
    }
  }
  
  private void drainKeys()
    throws IOException
  {
    for (int key = dequeueKey(); key != 0; key = dequeueKey()) {
      dispatchKey(key);
    }
  }
  
  /**
   * Runs on the platform's event thread and only queues the key; the loop thread handles it later.
   * Keys pressed during a pause are dropped.
   */
  protected final void keyPressed(int keyCode)
  {
    if (this.paused) {
      return;
    }
    int button = mapKeyToButton(keyCode);
    if (button != 0) {
      enqueueKey(button);
    }
  }
  
  protected final void keyReleased(int keyCode)
  {
    if (this.paused) {
      return;
    }
    int button = mapKeyToButton(keyCode);
    if (button != 0) {
      // Bit 0x1000000 marks a release, and dispatchKey tests and clears it. Every mapped value is
      // below that bit, so press and release codes never overlap.
      enqueueKey(0x1000000 | button);
    }
  }
  
  /**
   * Turns a raw key code into a button code: first from the game action, then the fixed table
   * below overrides it for numeric keys, star, pound and the two negative codes. A key that
   * matches neither stays 0, which the callers do not queue.
   */
  private final int mapKeyToButton(int keyCode)
  {
    int mapped = 0;
    try
    {
      int action = getGameAction(keyCode);
      switch (action)
      {
      case Canvas.UP: 
        mapped = 16384;
        break;
      case Canvas.RIGHT: 
        mapped = 8192;
        break;
      case Canvas.DOWN: 
        mapped = 32768;
        break;
      case Canvas.LEFT: 
        mapped = 4096;
        break;
      case Canvas.FIRE: 
        mapped = 65536;
      }
    }
    catch (Exception ex) {}
    // This switch runs after the game-action switch, so a key that matches both gets the value
    // from this table.
    switch (keyCode)
    {
    case Canvas.KEY_NUM0: 
      mapped = 1;
      break;
    case Canvas.KEY_NUM1: 
      mapped = 524290;
      break;
    case Canvas.KEY_NUM2: 
      mapped = 16388;
      break;
    case Canvas.KEY_NUM3: 
      mapped = 1048584;
      break;
    case Canvas.KEY_NUM4: 
      mapped = 4112;
      break;
    case Canvas.KEY_NUM5: 
      mapped = 65568;
      break;
    case Canvas.KEY_NUM6: 
      mapped = 8256;
      break;
    case Canvas.KEY_NUM7: 
      mapped = 131200;
      break;
    case Canvas.KEY_NUM8: 
      mapped = 33024;
      break;
    case Canvas.KEY_NUM9: 
      mapped = 262656;
      break;
    case Canvas.KEY_STAR: 
      mapped = 1024;
      break;
    case Canvas.KEY_POUND: 
      mapped = 2048;
      break;
    case -7: 
      mapped = 4194304;
      break;
    case -6: 
      mapped = 2097152;
    }
    // A key still holding the FIRE action's value is reported with the same code as key -6.
    // Example: a fire key with no numeric code ends as 2097152.
    if (mapped == 65536) {
      mapped = 2097152;
    }
    return mapped;
  }
  
  /**
   * Offers the key from the top, starting at firstWidget, until a widget returns true. Each widget
   * receives the low 12 bits and the remaining high bits as two arguments; for 16388 these are 4
   * and 16384.
   */
  private boolean dispatchKey(int key) throws IOException
  {
    boolean handled = false;
    boolean released = (key & 0x1000000) != 0;
    // Clears only the release bit.
    key &= -16777217;
    setIteratingBottomUp(false);
    Panel widget = beginTopDown();
    while (widget != null)
    {
      if (released) {
        handled = widget.onKeyUp(key & 0xFFF, key & 0xFFFFF000);
      } else {
        handled = widget.onKeyDown(key & 0xFFF, key & 0xFFFFF000);
      }
      if (handled) {
        break;
      }
      widget = previousInIteration();
    }
    clearCursor();
    onUpdate(!released ? 1 : 0);
    return handled;
  }
  
  /**
   * Paints into the offscreen Painter while holding updateLock, so painting cannot interleave with
   * a loop step. It then copies to the screen the rectangle from the origin to the far corner of
   * the painted mask.
   */
  public final void renderFrame()
  {
    SoundManager.instance.updateLoops();
    synchronized (updateLock)
    {
      // Widgets are clipped to the area above the command bar; the bar gets its own clip below.
      offscreen.setClipArea(0, 0, getScreenWidth(), getContentHeight());
      if (this.progress < 100)
      {
        paintOverlay(offscreen);
      }
      else
      {
        paintWidgets(offscreen);
        // The bar repaints only when flagged, not on every frame.
        if ((this.commandBar != null) && (this.dirty))
        {
          this.dirty = false;
          offscreen.setClipArea(0, getHeight() - this.commandBar.getHeight(),
            getWidth(), this.commandBar.getHeight());
          this.commandBar.paint(offscreen);
        }
      }
      Rect mask = offscreen.getMask();
      if ((mask.width > 0) && (mask.height > 0)) {
        this.dirtyRegion.copyFrom(mask);
        // Flushing from 0,0 covers any painted area. Example: a mask at 10,20 sized 30 by 40
        // flushes from 0,0 to 40,60.
        flushGraphics(0, 0, mask.left + mask.width, mask.top + mask.height);
        // Resets the mask so the next frame flushes only what that frame paints.
        this.offscreen.clearMask();
      }
      updateLock.notify();
    }
  }
  
  /**
   * Creates the label once and reuses it until setProgress reaches 100 and drops it. The label is
   * centred horizontally, 12 pixels below the middle of the content area. With a screen width of
   * 240 and a label 100 wide, x is (240 - 100) >> 1 = 70, because the shift binds after the
   * subtraction.
   */
  public final void showMessage(String text)
  {
    try
    {
      if (this.messageLabel == null)
      {
       // label style parameters
       int[] colors = getScratchInts();
       colors[0] = messageColor;
       colors[1] = 0;
       colors[2] = colorBlack;
       colors[3] = 2;
       colors[4] = 1;
       colors[5] = -1;
       colors[6] = 0;
       colors[7] = 1;
        this.messageLabel = new LabelItem(this, colors);
        this.messageLabel.activate();
      }
      this.messageLabel.setText(text, true);
      this.messageLabel.setPosition(
        getScreenWidth() - this.messageLabel.getWidth() >> 1, 
        (getContentHeight() >> 1) + 12);
    }
    catch (Exception ex) {}
  }
  
  /**
   * Reaching 100 or more drops the message label and marks the command bar dirty; every value
   * schedules a repaint.
   */
  public final void setProgress(int v)
  {
    this.progress = v;
    if (this.progress >= 100)
    {
      this.messageLabel = null;
      this.dirty = true;
    }
    this.needsPaint = true;
  }
  
 
  
  /**
   * Clears the content area and draws a 102 by 12 frame centred in it, holding an inner bar of 100
   * pixels. Example: on a content area of 240 by 300, the frame sits at x (240 - 102) >> 1 = 69
   * and y ((300 - 12) >> 1) - 1 = 143.
   */
  public final void paintOverlay(Painter painter)
  {
    painter.fillRect(null, colorBlank);
    if (this.messageLabel != null) {
      this.messageLabel.paint(painter);
    }
    this.progressRect.set(getScreenWidth() - 102 >> 1, 
      (getContentHeight() - 12 >> 1) - 1, 102, 12);
    painter.drawFrame(this.progressRect, barFrameColor);
    // Insets the bar by one pixel at the left, top and bottom; the width is set from progress just
    // below.
    this.progressRect.left += 1;
    this.progressRect.top += 1;
    this.progressRect.height -= 2;
    // At progress 40, 40 pixels are filled and the remaining 60 empty.
    this.progressRect.width = this.progress;
    if (this.progressRect.width > 0)
    {
      painter.fillRect(this.progressRect, barFillColor);
      painter.drawFrame(this.progressRect, barFillFrameColor);
    }
    // The empty part starts where the filled part ends and takes the rest of the 100 pixels.
    this.progressRect.left += this.progressRect.width;
    this.progressRect.width = (100 - this.progressRect.width);
    if (this.progressRect.width > 0) {
      painter.fillRect(this.progressRect, barEmptyColor);
    }
  }
  
 
  
  /**
   * packedData starts with a table of big-endian 16-bit offsets, and string i runs from offset i
   * to offset i + 1. Example: index 3 reads its offsets from bytes 6-7 and 8-9. The bytes are
   * decoded with the platform's default character encoding.
   */
  public static final String readString(int index)
  {
    index <<= 1;
    int start = packedData[(index + 0)] << 8 & 0xFF00 | packedData[(index + 1)] & 0xFF;
    int end = packedData[(index + 2)] << 8 & 0xFF00 | packedData[(index + 3)] & 0xFF;
    return new String(packedData, start, end - start);
  }
  
  public Font getFont(int index)
  {
    return null;
  }
  
  /**
   * Keeps the list ordered by tag, highest at firstWidget, and places the new widget above
   * existing widgets that have the same tag. Example: tags 5, 3, 1 plus a new 3 become 5, new 3,
   * 3, 1.
   */
  public final synchronized void addWidget(Panel widget)
  {
    Panel last = null;
    Panel first = last = getFirstWidget();
    
    widget.linked = null;
    widget.anchor = null;
    if (last != null)
    {
      // Walks down from the top past widgets with a larger tag and stops at the first widget whose
      // tag is not larger.
      for (; (last != null) && (last.getTag() > widget.getTag()); last = getPreviousWidget(last)) {}
      if (last != null)
      {
        if (this.firstWidget == last)
        {
          this.firstWidget = widget;
          this.firstWidget.anchor = null;
        }
        else
        {
          last.getAnchor().linked = widget;
        }
        widget.anchor = last.getAnchor();
        widget.linked = last;
        last.anchor = widget;
      }
      else
      {
        // Every existing tag is larger, so the widget becomes the new bottom.
        this.lastWidget.linked = widget;
        widget.anchor = this.lastWidget;
        this.lastWidget = widget;
      }
    }
    else
    {
      this.firstWidget = widget;
      this.lastWidget = widget;
    }
    widget.attached = true;
    // A zero dirtyArea width marks a widget as having nothing to repaint. It is cleared first so
    // the following invalidate does not merge into a stale area. laidOutArea is reset to the full
    // widget bounds.
    widget.dirtyArea.width = 0;
    widget.laidOutArea.set(0, 0, widget.getWidth(), widget.getHeight());
    // Marks the widget's whole area, and any widget above it that overlaps, for repainting; each
    // affected widget receives event 2.
    invalidateWidget(widget, null);
    try
    {
      // A widget that loses the top position receives event 1, and the new top widget receives
      // event 0.
      if ((first != null) && (first != getFirstWidget())) {
        first.onScreenEvent(1, 0, null);
      }
      if (widget == getFirstWidget()) {
        widget.onScreenEvent(0, 0, null);
      }
    }
    catch (IOException ex) {}
  }
  
  public final void removeWidget(Panel widget)
  {
    Panel first = getFirstWidget();
    
    // The area is taken before unlinking, because it is needed to repaint what the widget covered.
    widget.toParentRect(this.clipRect, widget.laidOutArea);
    widget.attached = false;
    if (this.firstWidget == widget)
    {
      this.firstWidget = ((Panel)widget.getLinked());
      if (this.firstWidget != null) {
        this.firstWidget.anchor = null;
      }
    }
    else
    {
      widget.getAnchor().linked = widget.getLinked();
    }
    if (this.lastWidget == widget)
    {
      this.lastWidget = ((Panel)widget.getAnchor());
      if (this.lastWidget != null) {
        this.lastWidget.linked = null;
      }
    }
    else
    {
      widget.getLinked().anchor = widget.getAnchor();
    }
    widget.anchor = null;
    widget.linked = null;
    // Repaints whatever the removed widget covered; clipRect is both the argument and the scratch
    // target, and invalidate copies it onto itself.
    invalidateWidget(null, this.clipRect);
    Panel next = getFirstWidget();
    // Only a change of top widget sends event 0, to the widget now on top.
    if ((next != null) && (next != first)) {
      try
      {
        next.onScreenEvent(0, 0, null);
      }
      catch (IOException ex) {}
    }
    if ((this.iterator != null) && (this.iterator == widget)) {
      if (this.iteratingBottomUp) {
        this.iterator = getNextWidget(widget);
      }else {
        this.iterator = getPreviousWidget(widget);
      }
    }
  }
  
  public final void relayoutWidget(Panel widget)
  {
    widget.toParentRect(this.clipRect, widget.laidOutArea);
    // laidOutArea holds the area last laid out. Only a change of position or size triggers
    // repainting the old area and then the new one, clipped to the content area.
    if ((this.clipRect.left != widget.getX()) || (this.clipRect.top != widget.getY()) || (this.clipRect.width != widget.getWidth()) || (this.clipRect.height != widget.getHeight()))
    {
      invalidateWidget(null, this.clipRect);
      // dirtyRegion is borrowed here to hold the content-area bounds; renderFrame overwrites it
      // after each flush.
      this.dirtyRegion.set(0, 0, getScreenWidth(), getContentHeight());
      this.invalidRect.set(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
      this.invalidRect.intersect(this.dirtyRegion);
      // The new bounds, clipped to the content area, become laidOutArea in the widget's own
      // coordinates.
      widget.toLocalRect(widget.laidOutArea, this.invalidRect);
      // The new area is then marked without widget notifications.
      invalidateWidgetOnly(widget, null);
    }
  }
  
  /**
   * Builds the area to repaint, in screen coordinates, in clipRect. It is a widget's rect limited
   * to its laid-out area, a whole widget, a screen rect, or the whole content area when both
   * arguments are null. A widget rect that misses its laid-out area is ignored.
   */
  private void invalidate(Panel widget, Rect rect, boolean forceRepaint)
  {
    if (widget != null)
    {
      if (rect != null)
      {
        this.tmpRect.copyFrom(rect);
        if (!this.tmpRect.intersect(widget.laidOutArea)) {
          return;
        }
        widget.toParentRect(this.clipRect, this.tmpRect);
      }
      else
      {
        widget.toParentRect(this.clipRect, widget.laidOutArea);
      }
    }
    else if (rect != null) {
      this.clipRect.copyFrom(rect);
    } else {
      this.clipRect.set(0, 0, getScreenWidth(), getContentHeight());
    }
    // With forceRepaint, each widget overlapping the area receives event 2, with the overlap in
    // its own coordinates, before any dirty areas are merged.
    if (forceRepaint) {
      for (Panel w = getLastWidget(); w != null; w = getNextWidget(w))
      {
        w.toLocalRect(this.tmpRect, this.clipRect);
        if (this.tmpRect.intersect(w.laidOutArea)) {
          try
          {
            w.onScreenEvent(2, 0, this.tmpRect);
          }
          catch (IOException ex) {}
        }
      }
    }
    // Going from bottom to top, each overlapped widget adds the overlap to its dirtyArea, and
    // clipRect grows by that widget's whole dirty area. Widgets above it that overlap the larger
    // area are then marked too, so covering layers repaint after the layer below them.
    for (Panel w = getLastWidget(); w != null; w = getNextWidget(w))
    {
      w.toLocalRect(this.tmpRect, this.clipRect);
      if (this.tmpRect.intersect(w.laidOutArea))
      {
        if (w.dirtyArea.width == 0) {
          w.dirtyArea.copyFrom(this.tmpRect);
        } else {
          w.dirtyArea.includeRect(this.tmpRect);
        }
        w.toParentRect(this.invalidRect, w.dirtyArea);
        this.clipRect.includeRect(this.invalidRect);
      }
    }
    this.needsPaint = true;
  }
  
  private void updateFps(int elapsed)
  {
    // millisPerFrame averages over a window. If the window ended at 5000 and now is 5040 with
    // 20 frames, the value is 1040 / 20 = 52. With no frames it is 1000.
    if (elapsed > this.fpsWindowEnd)
    {
      int windowLength = 1000 + elapsed - this.fpsWindowEnd;
      if (this.framesCounted > 0) {
        this.millisPerFrame = (windowLength / this.framesCounted);
      } else {
        this.millisPerFrame = 1000;
      }
      this.framesCounted = 0;
      this.fpsWindowEnd = (elapsed + 1000);
    }
    // The text is rebuilt and its area invalidated on every step while showFps is on, which keeps
    // a frame painting on every step.
    this.fpsText = new StringBuffer().append(this.millisPerFrame).append(
      " milli per").toString();
    this.fpsRect.width = this.font.stringWidth(this.fpsText);
    invalidateWidgetOnly(null, this.fpsRect);
  }
  
  /**
   * Paints from bottom to top, clipping each widget to its own dirty area and skipping widgets
   * with nothing dirty. Translation and clip are saved and restored, so callers see the Painter
   * unchanged.
   */
  private void paintWidgets(Painter painter)
  {
    int tx = painter.getTranslateX();
    int ty = painter.getTranslateY();
    
    painter.pushClip();
    painter.setTranslation(0, 0);
    for (Panel w = getLastWidget(); w != null; w = getNextWidget(w)) {
      if (w.dirtyArea.width > 0)
      {
        w.toParentRect(this.clipRect, w.dirtyArea);
        painter.setClipRect(this.clipRect);
        // Cleared before painting, so an invalidation raised during the paint is kept for the next
        // frame.
        w.dirtyArea.width = 0;
        w.paint(painter);
      }
    }
    if ((this.showFps) && (this.fpsText != null)) {
      painter.drawString(this.font, this.fpsText, this.fpsColor, this.fpsRect.left, this.fpsRect.top);
    }
    // Counted once for each renderFrame call that paints widgets, whether or not any widget was
    // dirty.
    this.framesCounted += 1;
    
    painter.setTranslation(tx, ty);
    painter.popClip();
  }
  
  /**
   * Turning sound off stops everything that is playing before the manager is disabled; turning it
   * on only re-enables the manager.
   */
  public final void setActive(boolean active)
  {
    if (!active) {
      SoundManager.instance.stopAll();
    }
    this.active = active;
    SoundManager.setEnabled(this.active);
  }
  
  public final void clearCursor()
  {
    this.iterator = null;
  }
  
  public final Panel beginTopDown()
  {
    this.iterator = getFirstWidget();
    return this.iterator;
  }
  
  public final Panel beginBottomUp()
  {
    this.iterator = getLastWidget();
    return this.iterator;
  }
  
  public final Panel nextInIteration()
  {
    if (this.iterator != null) {
      this.iterator = getNextWidget(this.iterator);
    }
    return this.iterator;
  }
  
  public final Panel previousInIteration()
  {
    if (this.iterator != null) {
      this.iterator = getPreviousWidget(this.iterator);
    }
    return this.iterator;
  }
  
  public final Panel getFirstWidget()
  {
    return this.firstWidget;
  }
  
  public final Panel getLastWidget()
  {
    return this.lastWidget;
  }
  
  /**
   * Next means one step toward firstWidget, through the anchor field; previous means one step
   * toward lastWidget, through linked.
   */
  public final Panel getNextWidget(Panel widget)
  {
    return (Panel)widget.getAnchor();
  }
  
  public final Panel getPreviousWidget(Panel widget)
  {
    return (Panel)widget.getLinked();
  }
  
  /**
   * Also sends event 2 to overlapped widgets; invalidateWidgetOnly only marks areas.
   */
  public final void invalidateWidget(Panel widget, Rect rect)
  {
    invalidate(widget, rect, true);
  }
  
  public final void invalidateWidgetOnly(Panel widget, Rect rect)
  {
    invalidate(widget, rect, false);
  }
  
  /**
   * Searches from top to bottom and returns the first match, or null.
   */
  public final Panel findWidgetById(int id)
  {
    for (Panel widget = getFirstWidget(); widget != null; widget = getPreviousWidget(widget)) {
      if (widget.getIndex() == id) {
        return widget;
      }
    }
    return null;
  }
  
  /**
   * An index of 625 marks the state as unseeded; the second table value is the twist constant used
   * when regenerating.
   */
  private void initMersenne()
  {
    this.mtIndex = 625;
    this.mtMag[0] = 0;
    this.mtMag[1] = -1727483681;
  }
  
  /**
   * Fills all 624 words from the seed, using the multiplier 1812433253 and the word index. It
   * leaves mtIndex at 624, so the first nextMersenne regenerates the state.
   */
  public final void seedMersenne(int seed)
  {
    this.mtState[0] = seed;
    this.mtIndex = 1;
    while (this.mtIndex < 624)
    {
      this.mtState[this.mtIndex] = (1812433253 * (this.mtState[(this.mtIndex - 1)] ^ this.mtState[(this.mtIndex - 1)] >> 30) + this.mtIndex);
      this.mtIndex += 1;
    }
  }
  
  /**
   * Once every word has been used, all 624 words are regenerated in three parts: words 0-226 mix
   * with word kk + 397, words 227-622 mix with word kk - 227, and word 623 mixes with word 396 and
   * word 0. Each output word is then tempered by the shifts and masks below.
   */
  public final int nextMersenne()
  {
    if (this.mtIndex >= 624)
    {
      int kk = 0;
      for (; kk < 227; kk++)
      {
        int y = this.mtState[kk] & 0x80000000 | this.mtState[(kk + 1)] & 0x7FFFFFFF;
        this.mtState[kk] = (this.mtState[(kk + 397)] ^ y >> 1 ^ this.mtMag[(y & 0x1)]);
      }
      for (; kk < 623; kk++)
      {
        int y = this.mtState[kk] & 0x80000000 | this.mtState[(kk + 1)] & 0x7FFFFFFF;
        this.mtState[kk] = (this.mtState[(kk - 227)] ^ y >> 1 ^ this.mtMag[(y & 0x1)]);
      }
      int y = this.mtState[623] & 0x80000000 | this.mtState[0] & 0x7FFFFFFF;
      this.mtState[623] = (this.mtState[396] ^ y >> 1 ^ this.mtMag[(y & 0x1)]);
      
      this.mtIndex = 0;
    }
    int y = this.mtState[(this.mtIndex++)];
    y ^= y >> 11;
    y ^= (y << 7) & 0x9D2C5680;
    y ^= (y << 15) & 0xEFC60000;
    y ^= y >> 18;
    
    return y;
  }
  
  /**
   * The remainder keeps the sign of the raw value, so results range from -(bound - 1) to bound -
   * 1; a bound of 0 throws ArithmeticException.
   */
  public final int nextBoundedMersenne(int bound)
  {
    int result = nextMersenne();
    result %= bound;
    return result;
  }
  
  public final void setSeed(int seed)
  {
    this.random.setSeed(seed);
  }
  
  /**
   * Negative values from java.util.Random are negated.
   */
  public final int nextPositiveRandom()
  {
    int r = this.random.nextInt();
    if (r < 0) {
      return -r;
    }
    return r;
  }
  
  public final int nextRandomBelow(int bound)
  {
    int result = nextPositiveRandom();
    result %= bound;
    return result;
  }
  
  protected void readState(DataInputStream in) throws IOException
  {
  }
  
  protected void writeState(DataOutputStream out)
    throws IOException
  {
  }
  
  /**
   * Opens an existing store without creating one and hands record 1 to readState on the static
   * instance, which need not be this screen. A missing store, a missing record or any read failure
   * returns false; the store is closed whenever it was opened.
   */
  public final boolean loadFromRecordStore(String name)
  {
    boolean loaded = false;
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore(name, false);
      if (rs != null)
      {
        byte[] bytes = rs.getRecord(1);
        bais = new ByteArrayInputStream(bytes);
        dis = new DataInputStream(bais);
        instance.readState(dis);
        loaded = true;
      }
    }
    catch (Exception ex) {}finally
    {
      try
      {
        if (rs != null) {
          rs.closeRecordStore();
        }
      }
      catch (RecordStoreException rsex) {}
      closeQuietly(dis);
      closeQuietly(bais);
    }
    return loaded;
  }
  
  /**
   * Serialises through writeState on the static instance into memory. It then overwrites record 1,
   * or adds a record when record 1 does not exist. create decides whether a missing store is made,
   * and failures return false.
   */
  public final boolean saveToRecordStore(String name, boolean create)
  {
    boolean saved = false;
    RecordStore rs = null; 
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    try
    {
      rs = RecordStore.openRecordStore(name, create);
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      instance.writeState(dos);
      byte[] bytes = baos.toByteArray();
      try
      {
        rs.setRecord(1, bytes, 0, bytes.length);
        saved = true;
      }
      catch (InvalidRecordIDException iridex)
      {
        rs.addRecord(bytes, 0, bytes.length);
        saved = true;
      }
    }
    catch (RecordStoreException rsex) {}
    catch (IOException ioex) {}finally
    {
      try
      {
        if (rs != null) {
          rs.closeRecordStore(); 
        }
      }
      catch (RecordStoreException rsex) {}
      closeQuietly(dos);
      closeQuietly(baos);
    }
    return saved;
  }
  
  public static final int getLastEntrySize()
  {
    return lastEntrySize;
  }
  
  /**
   * Drops every cached image and sprite table at once; the old table is released before collection
   * so its entries can be reclaimed.
   */
  public static final void clearImageCache()
  {
    imageCache = null;
    System.gc();
    System.gc();
    imageCache = new Hashtable();
  }
  
  /**
   * The entry stream starts at the entry's first byte, and getLastEntrySize gives its length,
   * which SpriteData receives.
   */
  protected final SpriteData loadSpriteData(int pack, int entry)
    throws IOException
  {
    DataInputStream dis = null;
    SpriteData result = null;
    try
    {
      dis = openEntry(pack, entry);
      result = new SpriteData(dis, 0, getLastEntrySize());
    }
    finally
    {
      closeQuietly(dis);
    }
    return result;
  }
  
  public final SpriteData getCachedSpriteData(int pack, int entry)
    throws IOException
  {
    // The key pack * 256 + entry + 1 is the same one loadImageEntry uses in the shared cache, so
    // each pack and entry should be used as only one of the two kinds. Keys stay distinct only for
    // entries below 256. Example: pack 2, entry 5 gives 518.
    Integer key = new Integer((pack << 8) + entry + 1);
    SpriteData spriteData = (SpriteData)imageCache.get(key);
    if (spriteData == null)
    {
      spriteData = loadSpriteData(pack, entry);
      if (spriteData != null) {
        imageCache.put(key, spriteData);
      }
    }
    return spriteData;
  }
  
  /**
   * A negative map pack or entry loads the colour image alone; otherwise the colour and map
   * entries are combined. A negative aniPack gives a sprite with no animation data. Returns null
   * when the image or the sprite data cannot be produced.
   */
  public final Sprite createSprite(int colorPack, int colorEntry, int mapPack, int mapEntry, int aniPack, int aniEntry)
    throws IOException
  {
    Image image = null;
    if ((mapPack < 0) || (mapEntry < 0)) {
      image = loadImageEntry(colorPack, colorEntry);
    } else {
      image = loadImageWithMask(colorPack, colorEntry, mapPack, mapEntry);
    }
    if (image != null)
    {
      if (aniPack < 0) {
        return new Sprite(image, null);
      }
      SpriteData spriteData = getCachedSpriteData(aniPack, aniEntry);
      if (spriteData != null) {
        return new Sprite(image, spriteData);
      }
    }
    return null;
  }
  
  /**
   * Decodes only on a cache miss; a failing decode throws, and nothing is cached.
   */
  public final Image loadImageEntry(int pack, int entry)
    throws IOException
  {
    Integer key = new Integer((pack << 8) + entry + 1);
    Image image = (Image)imageCache.get(key);
    if (image == null)
    {
      image = decodeImageEntry(pack, entry);
      if (image != null) {
        imageCache.put(key, image);
      }
    }
    return image;
  }
  
  public final Image loadImageWithMask(int colorPack, int colorEntry, int mapPack, int mapEntry)
    throws IOException
  {
    // Four byte-sized fields plus one. Example: map 1, 2 with colour 3, 4 gives 16777216 + 131072
    // + 768 + 4 + 1 = 16909061.
    Integer key = new Integer((mapPack << 24) + (mapEntry << 16) + (colorPack << 8) + colorEntry + 1);
    Image image = (Image)imageCache.get(key);
    if (image == null)
    {
      image = loadImageWithAlpha(colorPack, colorEntry, mapPack, mapEntry);
      if (image != null) {
        imageCache.put(key, image);
      }
    }
    return image;
  }
  
  /**
   * Copies the entry out of the shared pack buffer into a new array of the entry's size, so the
   * bytes stay valid after another pack is loaded.
   */
  public static final byte[] readEntryBytes(int pack, int entry)
    throws IOException
  {
    DataInputStream dis = null;
    byte[] result = null;
    try
    {
      dis = openEntry(pack, entry);
      result = new byte[getLastEntrySize()];
      dis.read(result);
    }
    finally
    {
      closeQuietly(dis);
    }
    return result;
  }
  
  /**
   * Returns a stream over the shared pack buffer, positioned at the start of the requested entry,
   * and records the entry's size in lastEntrySize. The pack file is read only when a different
   * pack was loaded last, and its name is string number pack in the string table. Because the
   * buffer is shared, the returned stream sees new data once another pack is loaded.
   */
  public static final DataInputStream openEntry(int pack, int entry)
    throws IOException
  {
    InputStream resourceStream = null;
    DataInputStream headerStream = null;
    ByteArrayInputStream headerBytes = null;
    try
    {
      if (pack != loadedPack)
      {
        String packName = readString(pack);
        resourceStream = packName.getClass().getResourceAsStream(packName);
        // A resource stream may deliver the pack in several chunks, so reading goes on to its end.
        int read = 0, n;
        while (read < resourceBuffer.length && (n = resourceStream.read(resourceBuffer, read, resourceBuffer.length - read)) > 0)
          read += n;
        loadedPack = pack;
      }
      headerBytes = new ByteArrayInputStream(resourceBuffer);
      headerStream = new DataInputStream(headerBytes);
      
      // Pack layout: the entry count, the total size, then one start offset per entry, all
      // big-endian ints counted from the start of the pack.
      int entryCount = headerStream.readInt();
      if (entry >= entryCount) {
        throw new IOException("PackRat: Index > NumFiles");
      }
      int streamSize = headerStream.readInt();
      
      int entryStart = 0;
      int nextEntryStart = 0;
      for (int i = 0; i < entryCount; i++)
      {
        int offset = headerStream.readInt();
        if (i == entry) {
          entryStart = offset;
        } else if (i == entry + 1) {
          nextEntryStart = offset;
        }
      } if (nextEntryStart == 0) {
        // The last entry has no following offset, so it runs to the total size. Example: count 3,
        // size 500 and offsets 20, 120, 300 give entry 1 a size of 180 and entry 2 a size of 200.
        nextEntryStart = streamSize;
      }
      lastEntrySize = nextEntryStart - entryStart;
      
      // The header is 8 + 4 * count bytes and has already been read, so only the gap up to the
      // entry start is skipped; in the example, entry 1 skips 120 - 20 = 100 bytes.
      int bytesToSkip = 8 + 4 * entryCount;
      bytesToSkip = entryStart - bytesToSkip;
      if (bytesToSkip > 0) {
        headerStream.skipBytes(bytesToSkip);
      }
    }
    finally
    {
      closeQuietly(headerStream);
      closeQuietly(headerBytes);
      closeQuietly(resourceStream);
    }
    return headerStream;
  }
  
  /**
   * Decodes a complete image file stored as one entry and counts it in imagesLoaded; any failure
   * becomes an IOException that names the entry and the number of bytes read.
   */
  private static final Image decodeImageEntry(int pack, int entry)
    throws IOException
  {
    byte[] bytes = null;
    try
    {
      bytes = readEntryBytes(pack, entry);
      imagesLoaded += 1;
      return Image.createImage(bytes, 0, bytes.length);
    }
    catch (Exception e)
    {
      throw new IOException(new StringBuffer().append("index").append(
      	entry).append("data len").append(
        bytes != null ? bytes.length : 0).append("e ").append(e.toString()).toString());
    }
  }
  
  private static final Image loadImageWithAlpha(int colorPack, int colorEntry, int mapPack, int mapEntry)
    throws IOException
  {
    Image image = null;
    DataInputStream colorIn = null;DataInputStream alphaIn = null;
    try
    {
      // The colour entry is copied out of the shared pack buffer, which the second openEntry
      // reloads when mapPack differs. The size is taken straight after each read, because the
      // second call overwrites lastEntrySize.
      colorIn = new DataInputStream(new ByteArrayInputStream(readEntryBytes(colorPack, colorEntry)));
      int colorSize = getLastEntrySize();
      alphaIn = openEntry(mapPack, mapEntry);
      int alphaSize = getLastEntrySize();
      image = assemblePng(colorIn, colorSize, alphaIn, alphaSize);
    }
    finally
    {
      closeQuietly(colorIn);
      closeQuietly(alphaIn);
    }
    return image;
  }
  
  /**
   * Builds one image file from two entries: the first 33 bytes of the colour entry, then the whole
   * map entry as it is, then the colour entry's remaining chunks copied one at a time. Each chunk
   * is copied unchanged as length, type, data and checksum, so the map entry must itself consist
   * of complete chunks.
   */
  private static final Image assemblePng(DataInputStream colorIn, int colorSize, DataInputStream alphaIn, int alphaSize)
    throws IOException
  {
    ByteArrayOutputStream pngOut = null;
    ByteArrayOutputStream chunkData = null;
    DataOutputStream chunkOut = null;
    byte[] imageData = null;
    try
    {
      pngOut = new ByteArrayOutputStream();
      
      byte[] header = new byte[33];
      colorIn.read(header);
      pngOut.write(header);
      
      byte[] alphaChunk = new byte[alphaSize];
      alphaIn.read(alphaChunk);
      pngOut.write(alphaChunk);
      
      // copy the remaining chunks except PLTE, up to and including IEND
      int chunkType;
      do
      {
        int chunkLength = colorIn.readInt();
        chunkType = colorIn.readInt();
        chunkData = new ByteArrayOutputStream(chunkLength + 12);
        chunkOut = new DataOutputStream(chunkData);
        chunkOut.writeInt(chunkLength);
        chunkOut.writeInt(chunkType);
        if (chunkLength > 0)
        {
          byte[] data = new byte[chunkLength];
          colorIn.read(data);
          chunkData.write(data);
        }
        int crc = colorIn.readInt();
        chunkOut.writeInt(crc);
        if (chunkType != 1347179589) {
          pngOut.write(chunkData.toByteArray());
        }
      } while (chunkType != 1229278788);
      imageData = pngOut.toByteArray();
    }
    finally
    {
      closeQuietly(chunkOut);
      closeQuietly(chunkData);
      closeQuietly(pngOut);
    }
    // Counted before decoding, so the count includes images whose decoding then fails.
    imagesLoaded += 1;
    return Image.createImage(imageData, 0, imageData.length);
  }
  
  /**
   * Accepts null, and any failure on close is ignored.
   */
  public static final void closeQuietly(InputStream stream)
  {
    try
    {
      if (stream != null) {
        stream.close();
      }
    }
    catch (Exception ex) {}
  }
  
  public static final void closeQuietly(OutputStream stream)
  {
    try
    {
      if (stream != null) {
        stream.close();
      }
    }
    catch (Exception ex) {}
  }
  
  /**
   * Loads the string table. A leading int gives the file's total size, including that int, and the
   * remaining size - 4 bytes are read into packedData. Example: 1004 loads 1000 bytes. A file
   * shorter than that makes readFully throw EOFException.
   */
  public static final void loadPackFile(String resource)
    throws IOException
  {
    DataInputStream dis = null;
    InputStream is = null;
    try
    {
      is = instance.getClass().getResourceAsStream(resource);
      dis = new DataInputStream(is);
      int size = dis.readInt();
      packedData = new byte[size - 4];
      dis.readFully(packedData);
    }
    finally
    {
      closeQuietly(dis);
      closeQuietly(is);
    }
  }
  
  /**
   * Reads a 16-bit type number from the entry, lets createWidget build the widget, then lets the
   * widget load the rest of the entry. The result must be a Panel; a null from createWidget
   * returns null.
   */
  public final Panel loadWidgetEntry(int pack, int entry)
    throws IOException
  {
    DataInputStream dataInput = null;
    Panel result = null;
    try
    {
      dataInput = openEntry(pack, entry);
      result = (Panel)createWidget(dataInput.readShort());
      if (result != null) {
        result.load(dataInput);
      }
    }
    finally
    {
      closeQuietly(dataInput);
    }
    return result;
  }
  
  public final void setIteratingBottomUp(boolean bottomUp)
  {
    this.iteratingBottomUp = bottomUp;
  }
  
  /**
   * Drops the fraction toward zero: 1.5 gives 1, -1.5 gives -1 and -2.0 gives -2.
   */
  public static final int fixedToInt(int fixed)
  {
    if (fixed >= 0) {
      return fixed >> 16;
    }
    return -(-fixed >> 16);
  }
  
  /**
   * Converts to 16.16 fixed point: 3 becomes 196608. Values outside -32768..32767 overflow.
   */
  public static final int intToFixed(int integer)
  {
    return integer << 16;
  }
  
  /**
   * The 64-bit product keeps full precision before the shift: 1.5 * 2.0 is 98304 * 131072 >> 16 =
   * 196608, which is 3.0. Negative products shift toward minus infinity.
   */
  public static final int fixedMul(int left, int right)
  {
    long result = (long)left * right;
    result >>= 16;
    return (int)result;
  }
  
  /**
   * left is widened before the shift so it cannot overflow: 3.0 / 2.0 is (196608 << 16) / 131072 =
   * 98304. A zero divisor throws ArithmeticException.
   */
  public static final int fixedDiv(int left, int right)
  {
    long result = left;
    result <<= 16;
    result /= right;
    return (int)result;
  }
  
  /**
   * Computes the square root of a² + b² in 16.16 by Newton's method. s is the squared length in
   * 16.16, and t is that value times 65536, so its root is already in 16.16. Eight steps of s = (s
   * + t / s) / 2 run from the start value (s + 1.0) / 2. Example: for 3.0 and 4.0, t = 25 * 2^32,
   * the start is 851968, and the steps reach 327680 (5.0) within the eight.
   */
  public static final int fixedHypot(int a, int b)
  {
    long s = ((long)a) * ((long)a) + ((long)b * (long)b);
    s >>= 16;
    long t = s << 16;
    
    s += 65536L;
    s >>= 1;
    for (int i = 0; i < 8; i++) {
      s = (s + t / s >> 1);
    }
    return (int)s;
  }
  
  /**
   * Writes the unit vector in 16.16 to v[0] and v[1] and returns the original length. The inputs
   * are first scaled by powers of two until the larger magnitude lies between 1.0 and 2.0, which
   * keeps fixedHypot's squares in range; the length is then scaled back by the same power.
   * Example: (0, 10.0) is shifted right three times to 1.25, giving v = (0, 1.0) and a return of
   * 81920 << 3 = 655360.
   */
  public static final int normalizeVector(int a, int b, int[] v)
  {
    if ((a == 0) && (b == 0))
    {
      v[0] = 0;
      v[1] = 0;
      return 0;
    }
    int signA = a < 0 ? -1 : 1;
    int signB = b < 0 ? -1 : 1;
    
    int ca = a * signA;int cb = b * signB;
    int log2 = 0;
    for (; (ca > 131072) || (cb > 131072); log2++)
    {
      ca >>= 1;
      cb >>= 1;
    }
    while ((ca < 65536) && (cb < 65536))
    {
      ca <<= 1;
      cb <<= 1;
      log2--;
    }
    ca *= signA;
    cb *= signB;
    int len = fixedHypot(ca, cb);
    
    ca = fixedDiv(ca, len);
    cb = fixedDiv(cb, len);
    v[0] = ca;
    v[1] = cb;
    if (log2 < 0) {
      return len >> -log2;
    }
    return len << log2;
  }
  
  /**
   * Rounds to the nearest whole value, still in 16.16, with halves going away from zero: 1.5
   * (98304) gives 131072, and -1.25 gives -65536. Zero goes through the negative branch and stays
   * zero.
   */
  public static final int fixedRound(int v)
  {
    int result = 0;
    if (v > 0)
    {
      if ((v & 0x8000) != 0) {
        result = ((v + 65536 >> 16) << 16);
      } else {
        result = (v >> 16 << 16);
      }
      return result;
    }
    v = -v;
    if ((v & 0x8000) != 0) {
      result = ((v + 65536 >> 16) << 16);
    } else {
      result = (v >> 16 << 16);
    }
    return -result;
  }
  
  /**
   * Wraps the angle into 0..411775 and folds it into the first quarter, 0..102944, keeping the
   * sign. The second quarter is mirrored around 205887, and the third and fourth quarters map back
   * with a negative sign. The folded angle x goes through an odd polynomial, evaluated in powers
   * of x² by nested fixedMul steps, whose leading coefficient is 65536.
   */
  public static final int fixedSin(int angle)
  {
    while (angle < 0) {
      angle += 411775;
    }
    while (angle >= 411775) {
      angle -= 411775;
    }
    int sign = 1;
    
    if ((angle >= 102944) && (angle < 205887))
    {
      angle = 205887 - angle;
    }
    else if ((angle >= 205887) && (angle < 308831))
    {
      angle -= 205887;
      sign = -1;
    }
    else if (angle >= 308831)
    {
      angle = 411775 - angle;
      sign = -1;
    }
    int p1 = 0;
    
    int a2 = fixedMul(angle, angle);
    

    p1 = fixedMul(-13, a2);
    p1 += 546;
    p1 = fixedMul(p1, a2);
    p1 -= 10923;
    p1 = fixedMul(p1, a2);
    p1 += 65536;
    
    p1 = fixedMul(p1, angle);
    
    return p1 * sign;
  }
  
  /**
   * Wraps and folds like fixedSin, but negates the second and third quarters and mirrors the
   * fourth without a sign change; the even polynomial gives 65536 at angle 0. The second test
   * repeats the lower bound, but the first branch has already taken those angles, so it covers
   * only the third quarter.
   */
  public static final int fixedCos(int angle)
  {
    while (angle < 0) {
      angle += 411775;
    }
    while (angle >= 411775) {
      angle -= 411775;
    }
    int sign = 1;
    
    if ((angle >= 102944) && (angle < 205887))
    {
      sign = -1;
      angle = 205887 - angle;
    }
    else if ((angle >= 102944) && (angle < 308831))
    {
      sign = -1;
      angle -= 205887;
    }
    else if (angle >= 308831)
    {
      angle = 411775 - angle;
    }
    int p1 = 0;
    
    int a2 = fixedMul(angle, angle);
    
    p1 = fixedMul(-91, a2);
    p1 += 2731;
    p1 = fixedMul(p1, a2);
    p1 -= 32768;
    p1 = fixedMul(p1, a2);
    p1 += 65536;
    
    return p1 * sign;
  }
  
  /**
   * An interruption ends the sleep early without an error.
   */
  public static final void sleepMillis(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException ex) {}
  }
  
  /**
   * Example: (300, -5, 128) clamps to 255, 0, 128 and packs to 0xFF0080.
   */
  public static final int packRgbClamped(int r, int g, int b)
  {
    r = clampInt(r, 0, 255);
    g = clampInt(g, 0, 255);
    b = clampInt(b, 0, 255);
    
    return r << 16 | g << 8 | b << 0;
  }
  
  /**
   * Does no clamping, so components outside 0..255 spill into the neighbouring bytes.
   */
  public static final int packRgb(int r, int g, int b)
  {
    return r << 16 | g << 8 | b << 0;
  }
  
  public static final int[] getScratchInts()
  {
    return scratch;
  }
  
  /**
   * Both bounds are inclusive; a value equal to min or max returns that bound.
   */
  public static final int clampInt(int a, int min, int max)
  {
    if (a <= min) {
      return min;
    }
    if (a >= max) {
      return max;
    }
    return a;
  }
  
  /**
   * 0x1234 becomes 0x3412; masking the high byte drops the sign extension of a negative short.
   */
  public static final short swapShortBytes(short a)
  {
    int result = (a & 0xFF) << 8;
    result |= (a & 0xFF00) >> 8;
    
    return (short)result;
  }
}
