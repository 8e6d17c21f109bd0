/*
 * Runs the game's canvas: it builds the widget types the layout loader asks for, keeps settings, a
 * game header and the board state in three record stores, and changes screens in steps driven by
 * onUpdate(2). A change is queued by requestScreen or openLevelScreen and carried out on the next
 * update. When asked, the old panel is disposed first, and a resumable board is saved before that.
 * The new panel is then loaded one loadStep per update, with its percentage passed to setProgress,
 * until it is added. The saveStage field is shared by readState and writeState and chooses which
 * record a load or save touches, so it must be set before each record-store call. The class also
 * computes the menu highlight colours, a full-screen gradient table and the two slot sprites.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

public final class GameEngine extends GameCanvasScreen
{
  /**
   * Shared by all instances: index 0 holds the small proportional font and index 1 the large one.
   * Both are filled in the constructor.
   */
  private static Font[] fonts = new Font[2];
  
  /**
   * Two tables of five names each, kept parallel by index with highScores and saved in the
   * settings record.
   */
  public String[][] highScoreNames = new String[2][5];

  public int[][] highScores = new int[2][5];
  
  /**
   * Panel handed in by setOverlay. The next onUpdate(2) removes, disposes and clears it before
   * handling any screen request.
   */
  private Panel overlay = null;
  
  /**
   * Panel being loaded step by step. It returns to null once loading reaches 100 and the panel has
   * been added, which is what hasCurrentScreen reports.
   */
  private Panel currentScreen = null;
  
  /**
   * Step number passed to currentScreen.loadStep; it restarts at 0 for each new screen.
   */
  private int screenState = 0;
  
  /**
   * Parallel arrays filled by addSlot at position pointCount. Only two entries exist, so a third
   * addSlot without resetPointCount throws ArrayIndexOutOfBoundsException.
   */
  private int[] slotIds = new int[2];
  private int[] slotValues = new int[2];
  private Unit[] slotObjects = new Unit[2];
  private int pointCount;
  private int selection;
  /**
   * One entry per round, saved in the header record.
   */
  private int[] opponents = new int[8];
  private int round;
  private int score;
  
  /**
   * Colour tables filled by buildGradient and read by paintGradient, with one entry per screen row
   * or column. Their lengths are fixed by the screen size at construction.
   */
  private int[] rowColors;
  private int[] columnColors;
  
  // 0 = settings (game.dat), 1 = game header (header.dat), 2 = level state (level.dat)
  private int saveStage;
  /**
   * Read first from game.dat. onInit discards the loaded settings if this differs from the value
   * that resetGame sets.
   */
  private int saveVersion;
  
  public boolean musicOn;
  
  /**
   * Screen request consumed by onUpdate. pendingScreenId is -1 when nothing waits. pendingArg is
   * -1, or the state given to LevelScreen.switchState once loading finishes. removeOld says
   * whether the first widget is torn down first.
   */
  private int pendingScreenId = -1;
  private int pendingArg = -1;
  private boolean removeOld = false;
  
  /**
   * When true, leaving the board writes header.dat and level.dat and entering it reads them back.
   * It is cleared if either save fails.
   */
  public boolean resumable;
  
  private Sprite[] sprites = new Sprite[2];
  /**
   * Icon index last built into each sprite slot, or -1 for none, so updateSprites skips rebuilding
   * a sprite whose index is unchanged.
   */
  private int[] currentIcons = new int[2];
  
  /**
   * Eight flags; resetGame opens the first four.
   */
  private boolean[] unlocked = new boolean[8];
  
  /**
   * Fills rowColors (vertical) or columnColors using 16.16 fixed point. Entry idx weighs colorA by
   * idx/size and colorB by the rest, so entry 0 is pure colorB and the far end comes close to
   * colorA without reaching it. With a height of 200, row 100 gets a percent of about 32768, which
   * gives a near even mix.
   */
  public final void buildGradient(int colorA, int colorB, boolean vertical)
  {
    int[] channelsA = new int[ 3 ];
    int[] channelsB = new int[ 3 ];
    
    channelsA[ 0 ] = intToFixed((colorA & 0xff0000) >> 16);
    channelsA[ 1 ] = intToFixed((colorA & 0xff00) >> 8);
    channelsA[ 2 ] = intToFixed((colorA & 0xff) >> 0);
      
  
    channelsB[ 0 ] = intToFixed((colorB & 0xff0000) >> 16);
    channelsB[ 1 ] = intToFixed((colorB & 0xff00) >> 8);
    channelsB[ 2 ] = intToFixed((colorB & 0xff) >> 0);

    int size, delta;

    // 65536 is 1.0 in 16.16 fixed point
    if (vertical)
    {
      size = getHeight();
      delta = fixedDiv(65536, intToFixed(size));

      for (int idx = 0; idx < size; idx++)
      {
        int percent = fixedMul(intToFixed(idx), delta);
        int rd = 65536 - percent;
	
        int red = fixedToInt(fixedMul(percent, channelsA[0]) + fixedMul(rd, channelsB[0]));
        int green = fixedToInt(fixedMul(percent, channelsA[1]) + fixedMul(rd, channelsB[1]));
        int blue = fixedToInt(fixedMul(percent, channelsA[2]) + fixedMul(rd, channelsB[2]));
      
        {
          rowColors[ idx ] = packRgbClamped(red, green, blue);
        }
      }
    }
    else
    {
      size = getWidth();
      delta = fixedDiv(65536, intToFixed(size));

      for (int idx = 0; idx < size; idx++)
      {
        int percent = fixedMul(intToFixed(idx), delta);
        int rd = 65536 - percent;
	
        int red = fixedToInt(fixedMul(percent, channelsA[0]) + fixedMul(rd, channelsB[0]));
        int green = fixedToInt(fixedMul(percent, channelsA[1]) + fixedMul(rd, channelsB[1]));
        int blue = fixedToInt(fixedMul(percent, channelsA[2]) + fixedMul(rd, channelsB[2]));

        {
          columnColors[ idx ] = packRgbClamped(red, green, blue);
        }
      }
    }
  }

  
  public final Font getFont(int id) { return fonts[id]; }
  
  /**
   * Fonts and the draw colours are set here, before any painting. The gradient tables take their
   * length from the screen size at this moment.
   */
  GameEngine(RampageMIDlet midlet, Display display)
  {
    super(midlet, display, "/s.v");
    
    fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    
    messageColor = 0x0cff00;
    colorBlack = 0x000000;
    colorBlank = 0x80d0f0;
    barEmptyColor = 0x2b5a3b;
    barFillColor = 0xfafa00;
    barFillFrameColor = 0xe3c000;
    barFrameColor = 0x000000;
    
    int height = getHeight();
    int width = getWidth();
    
    rowColors = new int[height];
    columnColors = new int[width];
  }
  
  /**
   * Loads the settings record with saveStage 0; a missing record or a different saveVersion falls
   * back to the resetGame defaults. Both icon markers start at -1 so the first updateSprites
   * builds both sprites. The first screen is only queued here and appears on later updates.
   */
  protected final void onInit() throws IOException
  {
    initWidgets();
    
    saveStage = 0;
    
    if (!loadFromRecordStore("game.dat") ||
        (saveVersion != 0xc2740003))
    {
      resetGame();
    }
    
    setActive(musicOn);
    
    currentIcons[ 0 ] = -1;
    currentIcons[ 1 ] = -1;
    
    openLevelScreen(13);
  }
  
  /**
   * Saves only the settings record. The header and board records are written when the board is
   * left, inside onUpdate.
   */
  protected final void onDestroy() throws IOException
  {
    saveStage = 0;
    
    saveToRecordStore("game.dat", true);
  }
  
  /**
   * Sets the values a fresh start gets, including saveVersion, so the next settings save carries
   * the value that onInit checks.
   */
  protected final void resetGame()
  {
    saveVersion = 0xc2740003;
    
    musicOn = true;
    resumable = false;
    
    for (int idx = 0; idx < unlocked.length; idx++)
    {
      if (idx < 4)
      {
        unlocked[ idx ] = true;
      }
      else
        unlocked[ idx ] = false;
    }

    for (int idx = 0; idx < highScoreNames.length; idx++)
    {
      for (int jdx = 0; jdx < highScoreNames[idx].length; jdx++)
      {
        highScoreNames[ idx ][ jdx ] = "---";
        highScores[ idx ][ jdx ] = 0;
      }
    }
  }

  /**
   * Maps a widget type to a new widget. Types without a case, such as 5 and 6, return null.
   */
  public final Widget createWidget(int type)
  {
    switch (type)
    {
      case 0x00:
        return new Panel(this, 0);
        
      case 0x01:
        return new LabelItem(this);
        
      case 0x02:
        return new AnimatedWidget(this);
        
      case 0x03:
        return new ScrollMenu(this);
        
      case 0x04:
        return new TextArea(this);
        
      case 0x07:
        return new ListBox(this);
        
      case 0x08:
        return new TextField(this);
        
      // Types 1000 to 1002 match the screen ids 0x3e8 to 0x3ea that requestScreen and onUpdate
      // use.
      case 1000:
        return new LevelScreen(this);
      
      case 1001:
        return new BoardScreen(this);
      
      case 1002:
        return new GameScreen(this);
      
      
    }
    
    return null;
  }

  /**
   * Reads the record chosen by saveStage, in exactly the field order writeState uses, so a change
   * to one side needs the same change to the other. The only stage-2 load in this class runs while
   * currentScreen is the board being loaded, which is why that stage casts currentScreen.
   */
  protected final void readState(DataInputStream input) throws IOException
  {
    if (saveStage == 0)
    {
      saveVersion = input.readInt();
      musicOn = input.readBoolean();
      resumable = input.readBoolean();
      
      for (int idx = 0; idx < unlocked.length; idx++)
        unlocked[ idx ] = input.readBoolean();
      
      for (int idx = 0; idx < highScoreNames.length; idx++)
      {
        for (int jdx = 0; jdx < highScoreNames[idx].length; jdx++)
        {
          highScoreNames[ idx ][ jdx ] = input.readUTF();
          highScores[ idx ][ jdx ] = input.readInt();
        }
      }
    }
    else if (saveStage == 1)
    {
      selection = input.readInt();
      pointCount = input.readInt();
      
      for (int idx = 0; idx < slotIds.length; idx++)
        slotIds[ idx ] = input.readInt();
      for (int idx = 0; idx < slotValues.length; idx++)
        slotValues[ idx ] = input.readInt();
      
      for (int idx = 0; idx < opponents.length; idx++)
        opponents[ idx ] = input.readInt();
      
      round = input.readInt();
      score = input.readInt();
    }
    else
    {
      ((BoardScreen) currentScreen).readState(input);
    }
  }

  /**
   * Stage 2 looks the board up among the added widgets by id 0x3e9, because currentScreen is set
   * back to null once a screen has been added.
   */
  protected final void writeState(DataOutputStream output) throws IOException
  {
    if (saveStage == 0)
    {
      output.writeInt(saveVersion);
      output.writeBoolean(musicOn);
      output.writeBoolean(resumable);
      
      for (int idx = 0; idx < unlocked.length; idx++)
        output.writeBoolean(unlocked[ idx ]);
      
      for (int idx = 0; idx < highScoreNames.length; idx++)
      {
        for (int jdx = 0; jdx < highScoreNames[idx].length; jdx++)
        {
          output.writeUTF(highScoreNames[ idx ][ jdx ]);
          output.writeInt(highScores[ idx ][ jdx ]);
        }
      }
    }
    else if (saveStage == 1)
    {
      output.writeInt(selection);
      output.writeInt(pointCount);
      
      for (int idx = 0; idx < slotIds.length; idx++)
        output.writeInt(slotIds[ idx ]);
      for (int idx = 0; idx < slotValues.length; idx++)
        output.writeInt(slotValues[ idx ]);
      
      for (int idx = 0; idx < opponents.length; idx++)
        output.writeInt(opponents[ idx ]);
      
      output.writeInt(round);
      output.writeInt(score);
    }
    else
    {
      ((BoardScreen) findWidgetById(0x3e9)).writeState(output);
    }
  }
  
  /**
   * Only type 2 has an effect. Each call does at most one of three jobs, in this priority: drop
   * the overlay, start a pending screen change, or run one loading step of the current screen.
   */
  public final void onUpdate(int type) throws IOException
  {
    switch (type)
    {
      case 2:
        if (overlay != null)
        {
          removeWidget(overlay);
          
          overlay.dispose();
          overlay = null;
          
          clearImageCache();
        }
        else if (pendingScreenId != -1)
        {
          Panel panel = null;
          
          // The board's resources are released before its records are written. header.dat goes
          // first and level.dat only if that succeeded. A failure at either step shows one alert
          // and clears resumable, so the next board entry starts a new game.
          if (removeOld && (panel = getFirstWidget()) != null)
          {
            if (panel.getIndex() == 0x3e9)
            {
              BoardScreen boardScreen = (BoardScreen) panel;
              
              boardScreen.releaseResources();
              
              if (resumable)
              {
                saveStage = 1;
                
                boolean success = saveToRecordStore("header.dat", true);
                
                System.gc();
                
                if (success)
                {
                  saveStage = 2;
                  
                  success = saveToRecordStore("level.dat", true);
                }
                
                if (!success)
                {
                  showAlert(AlertType.ERROR, "Save Error", "Disk Full :: You will not be able to resume this game.", 5000);
                  
                  resumable = false;
                }
              }
            }
            
            removeWidget(panel);
            panel.dispose();
            
            clearImageCache();
          }
          
          int uid = 0;
          int index = 0;
          
          // Each screen id maps to a layout entry (uid, index) for loadWidgetEntry; an id without
          // a case keeps 0, 0.
          switch (pendingScreenId)
          {
            case 0x3e8:
              
              uid = 97;
              index = 0;
              break;
              
              
            case 0x3e9:
              
              uid = 98;
              index = 0;
              
              // On a resumed game the header is read before updateSprites, so slotIds holds the
              // saved icons when both slot sprites are rebuilt. The board record itself waits
              // until the panel has finished loading.
              if (resumable)
              {
                System.gc();
                System.gc();
                
                saveStage = 1;
                
                loadFromRecordStore("header.dat");
                
                System.gc();
                System.gc();
                
                updateSprites(getSlotId( 0 ), getSlotId( 1 ));
                
                System.gc();
                System.gc();
              }
              break;
              
              
            case 0x3ea:
              
              uid = 97;
              index = 6;
              break;
              
          }

          // The request is cleared before loading, so if loadWidgetEntry returns null no screen
          // stays pending and currentScreen is left as it was.
          pendingScreenId = -1;
          
          removeOld = false;
          
          if ((panel = loadWidgetEntry(uid, index)) != null)
          {
            panel.activate();
              
            currentScreen = panel;
              
            screenState = 0;

            showMessage(readString(10));
          }
        }
        else if (currentScreen != null)
        {
          // loadStep returns a percentage. A panel that returns 40, 80 and then 100 is added on
          // the third update, with screenState passing 0, 1 and 2.
          int val = currentScreen.loadStep(screenState++);
          
          setProgress(val);
          
          if (val == 100)
          {
            // pendingArg is set only by openLevelScreen, which requests screen 1000, so the cast
            // matches the panel that was asked for.
            if (pendingArg != -1)
            {
              int arg = pendingArg;
          
              pendingArg = -1;
              
              ((LevelScreen)currentScreen).switchState(arg);
            }
            else if (currentScreen.getIndex() == 0x3e9)
            {
              // A resumed board reads level.dat into the loaded panel. Otherwise the score
              // restarts at 0 and the board starts a new game.
              if (resumable)
              {
                System.gc();
                System.gc();
                
                saveStage = 2;
                
                loadFromRecordStore("level.dat");
                
                System.gc();
                System.gc();
              }
              else
              {
                score = 0;
                
                ((BoardScreen)currentScreen).startGame();
              }
            }
            
            addWidget(currentScreen);
            
            currentScreen = null;
            
            clearImageCache();
          }
        }
        break;
    }
  }

  public final void setOverlay(Panel panel)
  {
    overlay = panel;
  }
  
  /**
   * requestScreen resets pendingArg to -1, so the state must be stored after that call or it would
   * be lost.
   */
  public final void openLevelScreen(int state)
  {
    requestScreen(1000, true);
    
    pendingArg = state;
  }
  
  /**
   * Only records the request; nothing changes until the next onUpdate(2). A second call before
   * then replaces the first.
   */
  public final void requestScreen(int id, boolean stopOld)
  {
    pendingScreenId = id;
    pendingArg = -1;
    
    removeOld = stopOld;
  }

  public final boolean hasCurrentScreen() { return (currentScreen != null); }
  
  /**
   * The ScrollMenu and ListBox overloads both restyle only the selected item, and do nothing when
   * the getter returns null.
   */
  public final void drawItem(ScrollMenu menu, int phase)
  {
    LabelItem option = null;
    
    if ((option = menu.getItem(menu.getSelected())) != null)
      drawButton(option, phase);
  }
  
  public final void drawItem(ListBox list, int phase)
  {
    LabelItem option = null;
    
    if ((option = list.getItem(list.getSelectedIndex())) != null)
      drawButton(option, phase);
  }
  
  /**
   * The text takes darkColor and the outline takes lightColor of the same phase, so the two cycle
   * together.
   */
  public final void drawButton(LabelItem choice, int phase)
  {
    choice.setTextColor(darkColor(phase));
    choice.setOutlineColor(lightColor(phase));
    
    choice.repaint();
  }
  
  // Blends between two fixed colours; bit 9 of the phase picks the direction
  public final int lightColor(int phase)
  {
    // shade is taken from bits 1 to 8, so it moves once every two phase steps. Because bit 9 flips
    // direction, the blend runs forward and then back every 1024 steps. With phase 0x100,
    // fromWeight is 127 and toWeight is 128.
    int shade = (phase >> 1) & 0xff;
    
    int fromWeight;
    int toWeight;
    
    if ((phase & 0x200) != 0)
    {
      fromWeight = shade;
      toWeight = (255 - shade);
    }
    else
    {
      fromWeight = (255 - shade);
      toWeight = shade;
    }
    
    return packRgbClamped(((fromWeight * 30) + (toWeight * 0)) >> 8,
                          ((fromWeight * 68) + (toWeight * 255)) >> 8,
                          ((fromWeight * 74) + (toWeight * 0)) >> 8);
  }
  
  /**
   * Uses the same weighting as lightColor but blends between 186,244,252 and 23,53,58. The weights
   * add to 255 and the sum is shifted right by 8, so the end colours fall just short: at phase 0,
   * red is (255 * 186) >> 8 = 185.
   */
  public final int darkColor(int phase)
  {
    int shade = (phase >> 1) & 0xff;
    
    int fromWeight;
    int toWeight;
    
    if ((phase & 0x200) != 0)
    {
      fromWeight = shade;
      toWeight = (255 - shade);
    }
    else
    {
      fromWeight = (255 - shade);
      toWeight = shade;
    }
    
    return packRgbClamped(((fromWeight * 186) + (toWeight * 23)) >> 8,
                          ((fromWeight * 244) + (toWeight * 53)) >> 8,
                          ((fromWeight * 252) + (toWeight * 58)) >> 8);
  }

  /**
   * Draws one line per row (flag true, from rowColors) or per column (from columnColors). The
   * matching buildGradient call must come first, or the table still holds its initial 0 entries.
   */
  final void paintGradient(Painter g, boolean flag)
  {
    int w = getWidth();
    int h = getHeight();

    if (flag)
    {
      for (int idx = 0; idx < h; idx++)
        g.drawLine(0, idx, w, idx, rowColors[ idx ]);
    }
    else
    {
      for (int idx = 0; idx < w; idx++)
        g.drawLine(idx, 0, idx, h, columnColors[ idx ]);
    }
  }

  public final void setSelection(int s) { selection = s; }
  public final int getSelection() { return selection; }
  public final void resetPointCount(int s) { pointCount = 0; }
  public final int getPointCount() { return pointCount; }
  
  /**
   * Appends at pointCount and then increments it, so the first call after resetPointCount fills
   * slot 0.
   */
  public final void addSlot(int s0, int s1) 
  {
    slotIds[ pointCount ] = s0;
    slotValues[ pointCount ] = s1;
    pointCount++;
  }
  
  public final void setSlotId(int idx, int s) { slotIds[ idx ] = s; }
  public final int getSlotId(int idx) { return slotIds[ idx ]; }
  public final int getSlotValue(int idx) { return slotValues[ idx ]; }
  public final void setSlotObject(int idx, Unit b) { slotObjects[ idx ] = b; }
  
  /**
   * round indexes opponents directly, so it must be 0 to 7.
   */
  public final int getOpponent(int round) { return opponents[ round ]; }
  public final void setOpponent(int round, int type) { opponents[ round ] = type; }
  
  public final int getRound() { return round; }
  public final void setRound(int val) { round = val; }
  
  /**
   * index must be 0 to 7, the length of unlocked.
   */
  public final boolean isUnlocked(int index) { return unlocked[ index ]; }
  public final void unlock(int index) { unlocked[ index ] = true; }
  
  public final void addScore(int count) { score += count; }
  public final int getScore() { return score; }
  
  public final Sprite getSprite(int index) { return sprites[ index ]; }
  
  /**
   * Keeps both sprite slots in step with two icon indices. An index of -1, or a slot at or past
   * pointCount, clears the slot; an unchanged index keeps the existing sprite; any other index
   * builds a new one. For index 5 the offset is 1, so the sprite uses frame 1 and alternate frame
   * 5 of image 101.
   */
  public final void updateSprites(int index0, int index1) throws IOException
  {
    int count = getPointCount();
    
    for (int idx = 0; idx < 2; idx++)
    {
      // Slots at or beyond the point count are cleared, unless index1 is -1. Forgetting the icon
      // makes a later call with the same index build the sprite again.
      if (idx >= count && index1 != -1)
      {
        sprites[ idx ] = null;
        currentIcons[ idx ] = -1;
      }
      else
      {
        int index = (idx == 0) ? index0 : index1;
        
        if (index == -1)
        {
          sprites[ idx ] = null;
          currentIcons[ idx ] = -1;
        }
        else if (index != currentIcons[ idx ])
        {
          int imageId;
          int frame;
          int altFrame;
          
          // indices 0-3 come from image 100, 4 and up from image 101
          if (index < 4)
          {
            int offset = index;
            imageId = 100;
            frame = 0 + offset;
            altFrame = 4 + offset;
          }
          else
          {
            int offset = index - 4;
            imageId = 101;
            frame = 0 + offset;
            altFrame = 4 + offset;
          }
          
          sprites[ idx ] = createSprite(imageId, frame, -1, -1, imageId, altFrame);
          currentIcons[ idx ] = index;
        }
      }
      
      System.gc();
    }
  }
}
