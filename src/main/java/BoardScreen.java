/*
 * Runs one board round of the game and the screens between rounds. Phase -1 is play: onTick feeds
 * a capped, pause-aware clock from elapsedSince into advanceClock, which ticks all units, sorts
 * them for drawing, scrolls the view onto the active unit and, in selection 2, closes the round
 * once its 120000 ms run out; paint then draws the status strip and the field. Phases 0 to 3 are
 * intermission screens drawn by paintActive, reached through onUnitDown or advanceStep and left
 * with a confirm key. setupBoard rebuilds the units and the 30 by 30 cell grid and leaves the
 * board paused in phase -1, while writeState and readState save and restore the same fields in one
 * fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Holds the round state (phase, clock, score, target), the unit grid and the sprites loaded by
 * loadStep; onActivate must run before initWaves or paintStatus, since it allocates the wave
 * arrays and the slot rectangles they use.
 */
final class BoardScreen extends Panel
{
	/**
	 * These sizes are in GameCanvasScreen's fixed-point form. The cell grid itself is allocated as a plain 30
	 * by 30 array.
	 */
	public static final int tileWidth = GameCanvasScreen.intToFixed(16);
	public static final int tileHeight = GameCanvasScreen.intToFixed(8);
	public static final int boardCols = GameCanvasScreen.intToFixed(30);
	public static final int boardRows = GameCanvasScreen.intToFixed(30);
	
	
	/**
	 * Set in the constructor and cleared by dispose.
	 */
	private GameEngine game;


	/**
	 * Game-clock value in ms at the last advanceClock; the difference to the next value gives that
	 * tick's delta.
	 */
	private int  lastTick;
	/**
	 * Platform millisecond reading at the last elapsedSince or resume, so time spent paused is
	 * never added to elapsed.
	 */
	private int  lastClock;
	/**
	 * Game clock in ms for the current round: starts at 0 in setPhase(-1), grows by at most 100
	 * per elapsedSince call and stands still while paused; the timed round and the status timer
	 * both read it.
	 */
	private int  elapsed;
	private boolean paused;
	
	/**
	 * True while the active unit has a direction pushed that has not yet been released with action
	 * 0; pause uses it to send that release.
	 */
	private boolean  moveQueued;
	private Image background;
	private Sprite arrowSprite;
	private Sprite blockSprite;
	private Sprite objectSprite;
	private Sprite digitSprite;
	private Sprite hintSprite;
	private Sprite moveSprite;
	private Sprite stepSprite;
	private Sprite tipSprite;
	private Rect clipRect = new Rect();
	private Rect statusRect  = new Rect();
	private Rect fieldRect = new Rect();
	/**
	 * Set when a status bar still has to move or the status needs drawing; onTick repaints the
	 * status strip only while it is set, and paintStatus parks barClock once it stays false.
	 */
	private boolean    dirty = false;
	/**
	 * View offset applied before the field is drawn: the active unit's draw position minus half
	 * the field size, plus any shake.
	 */
	private int     scrollX;
	private int scrollY;

	
	/**
	 * Unit standing in each board cell, indexed [col][row] through getCell and setCell, or null
	 * when empty; saved as unit serials.
	 */
	private Unit[][] cells = new Unit[30][30];
	
	
	/**
	 * Sub-frame of blockSprite shown on the intermission screens when there is no second unit; set
	 * to 1 plus nextRandomBelow(7) for selection 2.
	 */
	private int stage;
	/**
	 * Round score, compared with target at time-up; reset to 0 by setPhase(-1) and raised by
	 * addScore.
	 */
	private int score;
	/**
	 * Score needed in a timed round: 3000 from startGame, plus 500 for each timed round passed in
	 * advanceStep.
	 */
	private int target;
	/**
	 * -1 for the plain tiled floor; otherwise a row of the initWaves table (0 to 7) and an offset
	 * into the label strings.
	 */
	private int variant;
	/**
	 * -1 while playing; 0 to 3 are intermission screens painted by paintActive.
	 */
	private int phase;
	/**
	 * Values taken from the active unit by advanceStep and applied to the next board's active unit
	 * in setupBoard.
	 */
	private int carriedHealth;
	private int carriedCharge;
	/**
	 * Set once the timed round runs out, so the bonus and the stop move happen only once.
	 */
	private boolean timeUp;
	
	/**
	 * Drawn length of each status bar, moved toward slotTargets in paintStatus; slots 0 and 1
	 * belong to the active unit, 2 and 3 to the second.
	 */
	private int slotPos[] = new int[4];
	private int slotColors[] = new int[4];
	private int     slotTargets[] = new int[4];
	private Rect slotRects[] = new Rect[4];
	private Unit activeCell;
	private Unit secondCell;
	/**
	 * Per-line wave state, 32 entries each, allocated in onActivate: offset along the axis in
	 * fixed-point, speed, colour and length in pixels.
	 */
	private int   waveOffsets[];
	private int waveSpeeds[];
	private int   waveHues[];
	private int    waveLengths[];
	/**
	 * True when the wave lines run down the screen at fixed x rather than across it.
	 */
	private boolean vertical;
	private TextArea hud;
	/**
	 * Records which dialog this screen opened, so onDialogAnswer knows which answer leaves to
	 * level screen 1.
	 */
	private boolean leaving;


    /**
     * Adds the platform time since the previous call to the game clock, capped at 100 ms per call
     * so a long stall counts as one short step; lastClock 1000 and nowMillis 1350 add only 100.
     * While paused nothing is added but lastClock still moves on, so the pause is skipped.
     */
    private int elapsedSince(int nowMillis)
    {
        if(!paused)
        {
            int delta = nowMillis - lastClock;
            if(delta > 100)
                delta = 100;
            elapsed += delta;
        }
        lastClock = nowMillis;
        return elapsed;
    }

	/**
	 * Freezes the game clock; the board stays drawn but onTick stops advancing it.
	 */
	private void pause()
    	throws IOException
	{
        if(!paused)
        {
            // A held direction is released with action 0, so the unit does not keep moving while
            // the game is paused. tryMove drops moves once paused is set, so this comes first.
            if(moveQueued)
			{
                tryMove(getActiveCell(), 0, false);
                moveQueued = false;
            }
            paused = true;
        }
    }

    /**
     * Restarts timing from the current platform time so the paused span is never added to elapsed,
     * then redraws.
     */
    private void resume()
    {
        if(paused)
		{
            paused = false;
            lastClock = GameCanvasScreen.getElapsedMillis();
            repaint();
        }
    }

    /**
     * Restores a round written by writeState, field for field in the same order. initWaves is
     * rerun for a saved variant, so wave speeds and lengths are drawn afresh rather than restored,
     * and it needs the arrays made in onActivate. Grid entries are unit serials, turned back into
     * units with Unit.findById after Unit.loadState has rebuilt the units.
     */
    public final void readState(DataInputStream stream)
	    throws IOException
    {
		elapsed  = stream.readInt();
        stage  = stream.readInt();
        target = stream.readInt();
        score = stream.readInt();
		variant = stream.readInt();
        phase = stream.readInt();
        carriedHealth = stream.readInt();
        carriedCharge = stream.readInt();
        timeUp  = stream.readBoolean();
		Unit.loadState(stream);
		
		if(variant != -1)
		{
			initWaves();
		}
        int serial;
		for(int i = 0; i < 30; i++)
		{
			for(int j = 0; j < 30; j++)
			{
				// -1 marks an empty cell, matching writeState.
				if((serial = stream.readInt()) != -1)
				{
					cells[i][j] = Unit.findById(serial);
				}				
				else			
				{
					cells[i][j] = null;
				}
			}
		}							
		
		activeCell = null;
		secondCell  = null;
        // Finds the two player units among kind-0 units in list 0: the one whose owner slot value
        // is 1 becomes active, any other the second; the scan stops once both are set.
        Unit unit = Unit.firstIn(0);
        while(unit != null)
        {
            if(unit.kind == 0)
            {
                int owner = unit.attrs[22];
                if(game.getSlotValue(owner) == 1)
                {
                    activeCell = unit;
                    if(secondCell != null)
                        break;
                }
				else
				{       
                    secondCell = unit;
                    if(activeCell != null)
                        break;
                }
            }
            unit = unit.nextIn(0);
        }
		
        // setPhase runs before the timing fields below, so the clock values set here are the ones
        // that stay. Phase -1 clears the round's clock, score, variant and time-up flag, so the
        // values read above are put back after it.
        int restoredElapsed = elapsed, restoredScore = score, restoredVariant = variant;
        boolean restoredTimeUp = timeUp;
        setPhase(phase);
        elapsed = restoredElapsed; score = restoredScore; variant = restoredVariant; timeUp = restoredTimeUp;
        shakeEnd = 0;
        dirty = true;
        paused = false;
        moveQueued = false;
        slotPos[0] = slotPos[1] = slotPos[2] = slotPos[3] = 0;
        // With barClock 0 the first paintStatus steps the bars for the whole restored elapsed
        // time, so they start from zero and catch up at once.
        barClock = 0;
        lastClock = GameCanvasScreen.getElapsedMillis();
        // lastTick equals elapsed, so the first advanceClock after loading carries no leftover
        // delta.
        lastTick  = elapsed;
    }

    /**
     * Writes the round in the order readState reads it, so any change here must be mirrored there.
     * Empty cells are written as -1, others as the unit's serial.
     */
    public final void writeState(DataOutputStream stream)
	    throws IOException
    {
	    stream.writeInt(elapsed);
        stream.writeInt(stage);
        stream.writeInt(target);
        stream.writeInt(score);
        stream.writeInt(variant);
        stream.writeInt(phase);
        stream.writeInt(carriedHealth);
        stream.writeInt(carriedCharge);
        stream.writeBoolean(timeUp);
        Unit.saveState(stream);
        for(int i = 0; i < 30; i++)
        {
            for(int j = 0; j < 30; j++)
			{
                if(cells[i][j] != null)
				{
                    stream.writeInt(cells[i][j].serial);                
				}				
				else
				{
                    stream.writeInt(-1);
                }
			}			
        }
    }

    /**
     * Handles panel events: 0 resumes, 1 pauses, 3 pauses and, when this panel is on top, opens
     * the leave dialog, and 4 resumes only when this panel is on top. Every event is reported as
     * handled.
     */
    public final boolean onScreenEvent(int param, int type, Object data)
	    throws IOException
    {
	    switch(param)
		{
        case 0:
			resume();
			break;
		case 1:
			pause();
			break;
        case 3:
   			pause();
            if(super.game.getFirstWidget() == this)
			{
                leaving = true;
                GameScreen.create(this, 8, -1, 6, 7);
            }
			break;
        case 4:
  			if(this == super.game.getFirstWidget())
                resume();
			break;
        default:
        	break;
        }
        return true;
    }

    /**
     * Answers 7000 and 7001 both lead to level screen 1, but each only for one dialog: 7000 when
     * the dialog came from an intermission screen (leaving false), 7001 when it came from play or
     * event 3 (leaving true).
     */
    public final boolean onDialogAnswer(int key, int type, Object data)
	    throws IOException
    {
        switch(key)
		{
        case 7000:
            if(leaving)
                break;
            game.openLevelScreen(1);
			break;
        case 7001:
			if(leaving)
                game.openLevelScreen(1);
			break;
        default:
        	break;
		}
        return true;
    }

    public final boolean onKeyDown(int param, int type)
	    throws IOException
    {
        int action = -1;
        // This key type opens a dialog in every phase but 0: from play the leave dialog with
        // leaving set, from the other phases the second dialog with leaving cleared.
        if(type == 4194304)
		{
            if(phase != 0)
			{
                if(phase == -1)
				{
                    leaving = true;
                    GameScreen.create(this, 8, -1, 6, 7);
                }
				else
				{
                    leaving = false;
                    GameScreen.create(this, 56, -1, -1, -1);
                }
            }
        }
		else
		{
            // During play keys become unit actions: bit 2 of param gives 6, otherwise the key type
            // picks 1 to 5; unmapped types keep -1 and nothing is sent. These moves pass immediate
            // true, so attrs[5] never holds them back.
            if (phase == -1)
			{
				if ((param & 2) != 0)
					action = 6;
				else
				{
					switch(type)
					{
					case 4096:
						action = 4;
						break;
					case 8192:
						action = 2;
						break;
					case 16384:
						action = 1;
						break;
					case 32768:
						action = 3;
						break;
					case 65536:
					case 2097152:
						action = 5;
						break;
					}
				}
				if (action != -1)
					tryMove(getActiveCell(), action, true);
			}
			else
			{
				// On intermission screens the two scroll keys move the hud text and the confirm
				// keys choose what follows.
				switch(type)
				{
				case 16384:
					hud.scrollUp();
					break;
				case 32768:
					hud.scrollDown();
					break;
				case 65536:
				case 2097152:
					switch (phase)
					{
					// Phase 0 is reached when time runs out below target or the active unit goes
					// down; it goes on to the next board only in selection 2 with more than one
					// point, otherwise the turn ends.
					case 0:
						if(game.getSelection() == 2 && game.getPointCount() > 1)
						{
							setPhase(-1);
							advanceStep();
						} else
						{
							endTurn();
						}
						break;
					// Phase 1, reached by meeting the target or downing the second unit, goes on
					// for selections 0 and 2 and ends the turn otherwise.
					case 1:
						if (game.getSelection() == 0 || game.getSelection() == 2)
						{
							setPhase(-1);
							advanceStep();
						} else
						{
							endTurn();
						}
						break;
					// Phases 2 and 3 are the pre-round screens; confirming starts play, which
					// resets and restarts the clock.
					case 2:
					case 3:
						setPhase(-1);
						break;
					default:
						break;
					}
					break;
				default:
				}
			}
        }
        return true;
    }

    /**
     * Releasing any of the four direction key types sends action 0 without the immediate flag and
     * clears moveQueued.
     */
    public final boolean onKeyUp(int param, int type)
	    throws IOException
    {
        switch(type)
		{
        case 4096:
        case 8192:
        case 16384:
        case 32768:
            tryMove(getActiveCell(), 0, false);
            moveQueued = false;
            break;
        default:
        	break;
		}
        return true;
    }

    /**
     * Sends an action to a unit unless play is paused, dir is negative, either player unit has
     * attrs[1] at or below 0, or, for a non-immediate call, the unit's attrs[5] is above 1.
     * Directions 1 to 4 on the active unit set moveQueued, so pause and key release know a move is
     * held.
     */
    private void tryMove(Unit unit, int dir, boolean immediate)
	    throws IOException
    {
        if(paused)
            return;
        if(dir < 0)
			return;
        
        if(unit.attrs[1] <= 0)
            return;
        
		Unit other;        
        if(unit == getSecondCell())
            other = getActiveCell();
        else
            other = getSecondCell();
        if(other != null && other.attrs[1] <= 0)
            return;
        if(!immediate && unit.attrs[5] > 1)
            return;
        if(unit == getActiveCell())
		{
            switch(dir)
			{
            case 1:
            case 2:
            case 3:
            case 4:
				moveQueued = true;
				break;
			default:
				break;
			}
		}
        unit.pushAction(dir);
    }

    /**
     * Ends the session: clears resumable and opens level screen 12 when game.getScore() beats the
     * fifth entry of the matching high-score row, else level screen 1. Selection 0 uses row 0;
     * selection 2 uses row 0 with exactly two points and row 1 otherwise; other selections never
     * check scores. Selection 2 with three points and score 900 against highScores[1][4] of 800
     * opens screen 12.
     */
    private void endTurn()
	    throws IOException
    {
        game.resumable = false;
        // This local is the engine's total, not the round's score field.
        int score = game.getScore();
        int slot = -1;

        if(game.getSelection() == 0)
		{
            slot = 0;
        }
		else if(game.getSelection() == 2)
		{
            if(game.getPointCount() == 2)
                slot = 0;
            else
                slot = 1;
        }
        if(slot != -1 && score > game.highScores[slot][4])
		{
            game.openLevelScreen(12);
        }
		else
		{
            game.openLevelScreen(1);
        }
    }

    /**
     * Moves on to the next board after a round: the active unit's attrs[1] and attrs[23] are kept
     * to carry over, then the selection decides what the next board is.
     */
    private void advanceStep()
		throws IOException
    {
        Unit cell = getActiveCell();
        carriedHealth = cell.attrs[1];
        carriedCharge = cell.attrs[23];
        // Timed rounds raise the target by 500; with more than one point the selection switches to
        // 0.
        if(game.getSelection() == 2)
		{
            target += 500;
            if(game.getPointCount() > 1)
                game.setSelection(0);
        }
		else
		{
            // Other selections unlock the current opponent and move to the next; reaching step 8
            // ends the turn instead of building a board, and every even step switches to the timed
            // selection 2.
            int step = game.getRound();
            int value  = game.getOpponent(step);
            if(!game.isUnlocked(value))
                game.unlock(value);
            step++;
            if(step == 8)
			{
                endTurn();
                return;
            }
            value = game.getOpponent(step);
            game.setSlotId(1, value);
            game.setRound(step);
            if((step & 1) == 0)
			{
                game.setSelection(2);
            }
        }
        // setupBoard leaves phase -1 paused; the intro phase set below then shows until the
        // confirm key starts play.
        game.updateSprites(game.getSlotId(0), game.getSlotId(1));
        setupBoard();
        advanceClock(0);
        if(game.getSelection() == 2)
		{
            stage = 1 + super.game.nextRandomBelow(7);
            setPhase(3);
        }
		else
		{
            setPhase(2);
        }
    }

    /**
     * Called with a downed unit, or with null at time-up. A unit other than the active one matters
     * only if it is the second unit and the active unit's attrs[1] is not 0: then phase 1 follows
     * and the active unit gets action 0. When the active unit itself goes down, or its attrs[1] is
     * already 0, phase 0 follows.
     */
    public final void onUnitDown(Unit unit)
	    throws IOException
    {
        Unit active = getActiveCell();
        Unit second = getSecondCell();
        // A null unit is the time-up path from advanceClock. Reaching the target leads to phase 1,
        // otherwise phase 0.
        if(unit == null)
		{
			if (score >= target) {
				setPhase(1);
			}
			else
            {            
                setPhase(0);
            }
            repaint();
            return;
        }
        if(unit != active && active.attrs[1] != 0)
		{
            if(unit == second)
			{
                setPhase(1);
                repaint();
                active.pushAction(0);
            }
            return;
        }
        setPhase(0);
        repaint();
    }

    /**
     * Play draws the status strip and the field each in its own clip and origin; any other phase
     * draws the full-screen intermission.
     */
    public final void paint(Painter ls)
    {
        ls.translate(getX(), getY());

        if(phase != -1)
		{
            paintActive(ls);
        }
		else
		{
			// Two clips are pushed: the first pop restores the full clip after the status bar, so the
			// field intersects against it, and the second pop ends the paint.
			ls.pushClip();
            ls.pushClip();
            if(ls.intersectClip(statusRect))
			{
                ls.translate(statusRect.left, statusRect.top);
                paintStatus(ls);
                ls.translate(-statusRect.left, -statusRect.top);
            }
			ls.popClip();
            if(ls.intersectClip(fieldRect))
			{
                ls.translate(fieldRect.left, fieldRect.top);
                paintField(ls);
                ls.translate(-fieldRect.left, -fieldRect.top);
            }
			ls.popClip();
        }
        ls.translate(-getX(), -getY());
    }

    /**
     * Draws an intermission: the active unit at a quarter of the width and the second unit, or a
     * block frame, at three quarters, each with its name. Draw position and facing are swapped in
     * only for the draw and then put back, so positions on the field are kept.
     */
    private void paintActive(Painter ls)
    {    	
        game.paintGradient(ls, true);
        // Time since lastClock, which only play updates; its 512 ms bit makes the phase 2 text
        // blink, shown for 512 ms and hidden for the next 512.
        int delta = GameCanvasScreen.getElapsedMillis() - lastClock;
        Unit cell = getActiveCell();
        int tempDrawX = cell.drawX;
        int tempDrawY = cell.drawY;
        int tempDrawA = cell.facing;
        int centerX = getWidth() >> 2;
        int centerY = getHeight() >> 1;
        cell.drawX = centerX;
        cell.drawY = centerY;
        cell.facing = 1;
        cell.draw(ls);
        cell.drawX = tempDrawX;
        cell.drawY = tempDrawY;
        cell.facing = tempDrawA;
        String s = GameCanvasScreen.readString(31 + cell.attrs[0]);
        Font font; 
        int width = (font = super.game.getFont(1)).stringWidth(s);
        centerX -= width >> 1;
		centerY += 32;
        ls.drawString(font, s, 0xf5322c, centerX, centerY);

		Unit second = getSecondCell();
		centerX  = (getWidth() >> 1) + (getWidth() >> 2);
        centerY  = getHeight() >> 1;
		if (second != null)
		{
			tempDrawX = second.drawX;
			tempDrawY = second.drawY;
			tempDrawA = second.facing;
			second.drawX = centerX;
			second.drawY = centerY;
			second.facing = 2;
			second.draw(ls);
			second.drawX = tempDrawX;
			second.drawY = tempDrawY;
			second.facing = tempDrawA;
		} else
		{
			if (phase == 3)
			{
				// Phase 1 shows frame 0; other phases show the random stage frame.
				blockSprite.setSubFrame(stage);
			} else if (phase == 1)
			{
				blockSprite.setSubFrame(0);				
			} else
			{
				blockSprite.setSubFrame(stage);
			}
			Rect bounds = blockSprite.getFrameBounds();
			// Centred on centerX, with the frame's bottom edge 48 pixels below centerY.
			blockSprite.drawAt(ls, centerX - (bounds.width >> 1), centerY - (bounds.height - 48));
		}		
		
		String name;
		font = super.game.getFont(1);
		if (second != null)
		{
			name = GameCanvasScreen.readString(31 + second.attrs[0]);
		} else
		{
			name = GameCanvasScreen.readString(64);
		}
        centerX -= font.stringWidth(name) >> 1;
		centerY += 32;        
        ls.drawString(font, name, 0x3822ff, centerX, centerY);
		
        s = GameCanvasScreen.readString(27);
        width = (font = super.game.getFont(1)).stringWidth(s);
        // Subtraction binds tighter than the shift, so this is half of width minus text width; a
        // 240-pixel panel and 100-pixel text give x 70.
        centerX = getWidth() - width >> 1;
        centerY = getHeight() - font.getHeight() >> 1;
        ls.drawString(font, s, 0xffffff, centerX, centerY);
        if(phase == 1 || phase == 0)
            hud.paint(ls);
		else
        {        
            boolean flag = true;
            font = super.game.getFont(1);
            s = GameCanvasScreen.readString(60 + phase);
            if(phase == 2)
                flag = (delta >> 9 & 1) == 0;
            width = font.stringWidth(s);
            centerX = getWidth() - width >> 1;
            centerY = getHeight() - (font.getHeight() << 1);
			if(flag)
				ls.drawString(font, s, 0xffffff, centerX, centerY);
			// Selection 0 also shows the round number counted from 1.
			if(game.getSelection() == 0)
			{
				s = new StringBuffer().append(GameCanvasScreen.readString(91)).append(game.getRound() + 1).toString();
				width = font.stringWidth(s);
				centerX = getWidth() - width >> 1;
				centerY += font.getHeight();
				ls.drawString(font, s, 0xffffff, centerX, centerY);
			}
        }
    }


    private void paintStatus(Painter ls)
    {
        int delta = 0;

        // the bars catch up with their values by 1312 for every 32 ms passed
        int now;
        // Advances barClock in 32 ms steps up to the clock, adding 1312 per step. For example,
        // with elapsed 100 and barClock 0 the loop runs at 0, 32, 64 and 96, giving delta 5248
        // and leaving barClock at 128.
        for(now = elapsed; now > barClock; barClock += 32)
            delta += 1312;

        Unit activeCell = getActiveCell();
        Unit secondCell;
        // With no second unit the right half is filled with a solid colour and the background is
        // drawn between pushClip and popClip after isVisible on the left half, leaving the right
        // half for the timer and steps text.
        if((secondCell = getSecondCell()) == null)
        {
            clipRect.set(statusRect.width >> 1, 0, statusRect.width >> 1, statusRect.height);
            ls.fillRect(clipRect, 0x3822ff);
            clipRect.left = 0;
            ls.pushClip();
            ls.isVisible(clipRect);
        }
        ls.drawImage(background, 0, 0, 0);
        if(secondCell == null)
            ls.popClip();
        // Bar values come from attrs[2] and attrs[24] of each player unit; -1 for a missing second
        // unit skips its two bars.
        slotTargets[0] = activeCell.attrs[2];
        slotTargets[1] = activeCell.attrs[24];
        if(secondCell != null)
        {
            slotTargets[2] = secondCell.attrs[2];
            slotTargets[3] = secondCell.attrs[24];
        }
		else
		{
            slotTargets[2] = -1;
            slotTargets[3] = -1;
        }

		int targetValue;
        for(int i = 0; i < 4; i++)
        {
            if((targetValue = slotTargets[i]) < 0)
                continue;
            // Each bar steps toward its value by delta without overshooting: slotPos 1000 heading
            // for 3000 with delta 2624 stops at 3000.
            if(targetValue != slotPos[i])
            {
                if(delta > 0)
				{
                    if(slotPos[i] < targetValue)
					{
                        slotPos[i] += delta;
                        if(slotPos[i] > targetValue)
                            slotPos[i] = targetValue;
                    }
					else
					{
                        slotPos[i] -= delta;
                        if(slotPos[i] < targetValue)
                            slotPos[i] = targetValue;
                    }
                }
                // A bar that differs from its value, even when this pass gave no delta, keeps
                // dirty set so the strip is drawn again on later ticks.
                dirty = true;
            }
            paintSlot(ls, slotRects[i], slotColors[i], slotPos[i]);
        }

        // Once no bar moved, barClock is parked at Integer.MAX_VALUE so the loop above stops
        // adding. setBarClock, setPhase(-1) or readState must reset it before the bars can
        // move again.
        if(!dirty)
            barClock = Integer.MAX_VALUE;
        Sprite avatarSprite;
        (avatarSprite = game.getSprite(activeCell.attrs[22])).setSubFrame(29 + activeCell.attrs[36]);
        avatarSprite.drawAt(ls, 0, 0);
        if(secondCell != null)
        {
            Sprite sprite;
            (sprite = game.getSprite(secondCell.attrs[22])).setSubFrame(29 + secondCell.attrs[36]);
            sprite.drawAt(ls, getWidth() - sprite.getFrameBounds().width, 0);
        }
        else
        {
            int minutes;
            int seconds;               
            String lblTime;
            // Time left in the 120000 ms round, never below 0, shown as minutes:seconds with
            // seconds zero-padded; elapsed 55000 leaves 65000, shown as 1:05.
            int timeDelta = 120000 - elapsed;
            timeDelta = Math.max(0, timeDelta);
            minutes = timeDelta / 60000;
            seconds = timeDelta % 60000 / 1000;            
            lblTime = new StringBuffer().append(GameCanvasScreen.readString(94)).append(minutes).append(":").toString();
            if(seconds < 10)
                lblTime = new StringBuffer().append(lblTime).append("0").toString();
            lblTime = new StringBuffer().append(lblTime).append(seconds).toString();
            Font font = game.getFont(0);
            int centerX = (statusRect.width >> 1) + (statusRect.width >> 2);
            int centerY = statusRect.height >> 1;            
            centerY += 2;
            centerX -= font.stringWidth(lblTime) >> 1;
            centerY -= font.getHeight();
            ls.drawString(font, lblTime, 0xe2e2e2, centerX, centerY);
            // Points still missing to the target, floored at 0.
            int stepsLeft = Math.max(0, target - score);            
            lblTime = new StringBuffer().append(GameCanvasScreen.readString(95)).append(stepsLeft).toString();
            centerX = (statusRect.width >> 1) + (statusRect.width >> 2);
            centerX -= font.stringWidth(lblTime) >> 1;
            centerY += font.getHeight();
            ls.drawString(font, lblTime, 0xe2e2e2, centerX, centerY);
        }
    }


    /**
     * Fills one status bar: a length of 0x10000 or more fills the whole rectangle, 0 draws
     * nothing, and values between scale the width with fixedMul.
     */
    private void paintSlot(Painter ls, Rect rect, int color, int length)
    {
        Rect crect;
        int boxHeight = rect.height;
        int boxWidth;
        if(length < 0x10000)
        {
            if(length == 0)
                return;
            int fixedWidth = GameCanvasScreen.intToFixed(rect.width);
            int fixedResult = GameCanvasScreen.fixedMul(fixedWidth, length);
            boxWidth = GameCanvasScreen.fixedToInt(fixedResult);
        }
		else
		{
            boxWidth = rect.width;
        }
        crect = clipRect;
        clipRect.set(rect.left, rect.top, boxWidth, boxHeight);
        // Slots 2 and 3 have width -52, so their fill is flipped to grow leftward: a full bar at
        // left 144 becomes left 92, width 52. clipRect is shared scratch space, overwritten on
        // each call.
        if(crect.width < 0)
        {
            crect.left += crect.width;
            crect.width = -crect.width;
        }
        ls.fillRect(crect, color);
    }

	
    /**
     * Sets up the wave background for the current variant, which must be 0 to 7: builds the
     * gradient and gives each of the 32 lines offset 0, colour param[5], a speed of param[3] plus
     * nextRandomBelow(param[4] - param[3]) and a length of param[7] plus nextRandomBelow(64 -
     * param[7]).
     */
    private void initWaves()
	{
        int params[][] = 
		{
            // {vertical, gradient color 1, gradient color 2, min speed, max speed, line color, unused, min length, max length}
			{1, 4219008, 1110016, 262144, 67108864, 15790080, 15790080, 8, 64},
			{0, 15761408, 15790080, 262144, 33554432, 15790080, 15790080, 7, 64},
			{0, 15790080, 8392912, 262144, 16777216, 15790080, 15790080, 6, 64},
			{1, 0, 15757312, 262144, 8388608, 15790080, 15790080, 5, 64},
			{1, 5242880, 15728640, 262144, 8388608, 4194304, 4194304, 4, 64},
			{0, 6303760, 13680736, 262144, 16777216, 13614943, 13614943, 3, 64},
			{0, 0, 16777215, 262144, 33554432, 10855845, 10855845, 2, 64},
			{0, 8388848, 16777215, 262144, 67108864, 11583728, 11583728, 1, 64}
		};
		
        int param[] = params[variant];
        vertical = param[0] == 1;
        game.buildGradient(param[1], param[2], vertical);
		int minSpeed;
		int speedRange;
		int minLength;
		int lengthRange;
        int length;
        
		int extraSpeed;
		int hue;
		int speed;
		minSpeed = param[3];
        speedRange = param[4] - param[3];
        minLength = param[7];
        lengthRange = param[8] - param[7];
        for(int i = 0; i < 32; i++)
        {
            waveOffsets[i] = 0;            
			extraSpeed = game.nextRandomBelow(speedRange);
            speed = minSpeed + extraSpeed;
            waveSpeeds[i] = speed; 		
            hue       = param[5];
            length    = minLength + game.nextRandomBelow(lengthRange);
            waveHues[i] = hue;
            waveLengths[i] = length;
        }
    }
		

    /**
     * Moves each line by speed times dt; once past the panel height (vertical) or width, it is set
     * back by that size plus its own length, so it starts again just off the near edge. With width
     * 240 and length 10 a line just past 240 restarts near -10, its end near 0.
     */
    private void updateWaves(int nowMillis, int dt)
	{
        int spacing;

		
		if (vertical)
		{
			spacing = GameCanvasScreen.intToFixed(getHeight());
		} else
		{
			spacing = GameCanvasScreen.intToFixed(getWidth());
		}

		int boundsH;
        
        for(int i = 0; i < 32; i++)
        {
            waveOffsets[i] += GameCanvasScreen.fixedMul(waveSpeeds[i], dt);
            if(waveOffsets[i] > spacing)
			{
                boundsH = GameCanvasScreen.intToFixed(waveLengths[i]);
                waveOffsets[i] -= spacing + boundsH;
            }
        }
    }
	
	
    private void paintWaves(Painter ls)
	{
        game.paintGradient(ls, vertical);
        int linePos;
		int lineEnd;
		int lineStart;
        if(vertical)
		{
            linePos = 24;
            for(int i = 0; i < 32; i++)
			{
                lineStart = GameCanvasScreen.fixedToInt(waveOffsets[i]);
                lineEnd = lineStart + waveLengths[i];
                ls.drawLine(linePos, lineStart, linePos, lineEnd, waveHues[i]);
                linePos += 4;
            }

        } else
		{
            linePos = 40;
            for(int i = 0; i < 32; i++)
			{             
                lineStart = GameCanvasScreen.fixedToInt(waveOffsets[i]);
                lineEnd = lineStart + waveLengths[i];
                ls.drawLine(lineStart, linePos, lineEnd, linePos, waveHues[i]);
                linePos += 4;
            }
        }
    }

    /**
     * Draws the scrolled world, then unscrolled overlays: hint icons, the variant label and the
     * six-digit score.
     */
    private void paintField(Painter ls)
    {
		
        if(variant != -1) 
			paintWaves(ls);
		ls.translate(-scrollX, -scrollY);
		
        int x;
        int y;
		// Without waves the floor is a white fill and a diamond of arrow tiles placed from
		// isometric cell (1,1): seven rows of 3, 5, 7, 9, 7, 5 and 3 tiles, 128 pixels apart
		// within a row and 64 between rows, each row centred on the same x; the two ends of the
		// middle row are not drawn.
		if(variant == -1)
        {
            int rowLength = 3;
			ls.fillRect(null, 0xffffff);
            computeIsoPos(1, 1, clipRect);
            x = clipRect.left - 64;
            y = clipRect.top;
            final int boxWidth = (clipRect.width = 64);
            final int boxHeight = (clipRect.height = 32);
			
            for(int i = 0; i < 7; i++)
            {
                int x1 = x - (boxWidth << 1) * (rowLength >> 1);
                int y1 = y;

                for(int j = 0; j < rowLength; j++)
                {
                    // End tiles of the other rows draw the plain tile inside a pushed clip only
                    // when isVisible passes, then two edge frames offset by the box size to close
                    // the diamond's outline.
                    if(j == 0)
                    {
                        if(i != 3)
                        {
                            clipRect.left = x1 + boxWidth;
                            clipRect.top  = y1;
                            if(i < 3)
                                clipRect.top += boxHeight;
                            ls.pushClip();
                            if (ls.isVisible(clipRect))
                            {
                                arrowSprite.setSubFrame(4);
                                arrowSprite.drawAt(ls, x1, y1);
                            }
							ls.popClip();                         
                            if(i < 3)
                            {
                                clipRect.top -= boxHeight;
                                arrowSprite.setSubFrame(3);
                            }
							else
                            {
                                clipRect.left -= boxWidth;
                                clipRect.top--;
                                arrowSprite.setSubFrame(2);
                            }
							arrowSprite.drawAt(ls, clipRect.left, clipRect.top);                            
                            clipRect.top += boxHeight;
                            if(i < 3)
                                clipRect.left -= boxWidth;
                            else
                                clipRect.left += boxWidth;
                            arrowSprite.drawAt(ls, clipRect.left, clipRect.top);
                        }
                    }
					else
					{                    	
                        if(j == rowLength - 1)
                        {
                           if(i != 3)
                            {
                                clipRect.left = x1;
                                clipRect.top  = y1;
                                if(i < 3)
                                     clipRect.top += boxHeight;
                                ls.pushClip();
                                if (ls.isVisible(clipRect))
								{
                                    arrowSprite.setSubFrame(4);
                                    arrowSprite.drawAt(ls, x1, y1);
                                }
								ls.popClip();
                                if(i < 3)
								{
                                    clipRect.top -= boxHeight;
                                    arrowSprite.setSubFrame(0);
                                }
								else
								{
                                    clipRect.left += boxWidth;
                                    clipRect.top--;
                                    arrowSprite.setSubFrame(1);
                                }
                                arrowSprite.drawAt(ls, clipRect.left, clipRect.top);                                
                                clipRect.top += boxHeight;
                                if(i < 3)
								{
                                    clipRect.left += boxWidth;
                                }
								else
                                {
                                    clipRect.left -= boxWidth;
                                }
                                arrowSprite.drawAt(ls, clipRect.left, clipRect.top);
                            }
                        }
						else
                        {
                            arrowSprite.setSubFrame(4);
                            arrowSprite.drawAt(ls, x1, y1);                        
                        }
                    }
					x1 += boxWidth << 1;
                }
				if(i < 3)
				{
                    rowLength += 2;
                }
				else
				{
                    rowLength -= 2;
                }
                y += boxHeight << 1;
            }
        }
		
		// Units in list 1 are drawn back to front, relying on the depth sort made in advanceClock.
		for(Unit unit = Unit.lastIn(1); unit != null; unit = unit.prevIn(1))
		{
			unit.render(ls);
        }
		ls.translate(scrollX, scrollY);
		Unit cell = getActiveCell();
		int xpos = 1;
		x = 0;
		y = cell.attrs[33];

		
		int ypos = 1;
        
        // Bits 0 to 2 of the active unit's attrs[33] each show a hint frame (5, 6 or 7), laid left
        // to right 2 pixels apart; bit 3 draws nothing.
        for(int i = 0; i < 4; i++)
        {
            int flag;
            
			if((y & (flag = 1 << i)) == 0)
			{
            	continue;
            }
			switch(flag)
			{
			case 1:
				hintSprite.setFrame(5, 0);
				break;
			case 2:
				hintSprite.setFrame(6, 0);
				break;
			case 4:
				hintSprite.setFrame(7, 0);
				break;
			case 8:
				continue;
			default:
				break;
			}
			Rect rect = hintSprite.getBaseBounds();
			hintSprite.drawAt(ls, xpos - rect.left, ypos - rect.top);
			xpos += rect.width + 2;
        }
        if(variant != -1)
        {
            String s = GameCanvasScreen.readString(83 + variant);
            Font font; 
			int height = (font = super.game.getFont(1)).getHeight();
            int width = font.stringWidth(s);
            x = fieldRect.width - width >> 1;
            y = fieldRect.height - height >> 1;
            ls.drawOutlinedString(font, s, 2, 0xffffff, 0, x, y);
        }
        int num = game.getScore();
        // Draws exactly six digits leftward from the right edge, lowest first, so 1234 shows as
        // 001234 and a larger score shows only its low six digits.
        for(xpos = getWidth() - 1, y = 0; y < 6; y++)
        {
            int digit = num % 10;
            num /= 10;
            digitSprite.setSubFrame(digit);
            xpos -= digitSprite.getFrameWidth();            
            digitSprite.drawAt(ls, xpos, 1);
        }
    }


    /**
     * Integer isometric position of a cell with no fixed-point: 16 pixels across and 8 down per
     * step, x offset 240, so cell (1,1) gives left 240, top 16. The rect's width and height are
     * left as they are.
     */
    public final void computeIsoPos(int cx, int cy, Rect rect)
    {
        int left = cx - cy;
        int top = cx + cy;
		
		int xOffset = 240;
        rect.left = xOffset + left * 16;
        rect.top  = top * 8;
    }


    /**
     * Fixed-point form of computeIsoPos that also lifts the point by 7 pixels for each unit of cz.
     */
    public final void computeTilePos(int cx, int cy, int cz, Rect rect)
    {
        int colX = cx - cy;
        int colY = cx + cy;
        int hZ = GameCanvasScreen.intToFixed(7);
		        
		int xOffset = 240;
        // The products go through fixedToInt, so cx, cy and cz are taken in the same
        // fixed-point form as tileWidth, tileHeight and hZ.
        rect.left = xOffset + GameCanvasScreen.fixedToInt(GameCanvasScreen.fixedMul(colX, tileWidth));
        rect.top  = GameCanvasScreen.fixedToInt(GameCanvasScreen.fixedMul(colY, tileHeight) - GameCanvasScreen.fixedMul(cz, hZ));
    }

    /**
     * Rebuilds the board: clears all units and the grid, lays a 7 by 7 block of random tiles row
     * by row, adds 12 bases, then spawns the player units, one per point or just one in selection
     * 2.
     */
    private void setupBoard()
	    throws IOException
    {
        Unit.clearAll();
        int count = game.getPointCount();
        if(game.getSelection() == 2)
            count = 1;
        int i;
        int j;
        int tileX;
        int tileY;
        for(i = 0; i < 30; i++)
        {
            for(j = 0; j < 30; j++)
                cells[i][j] = null; 
            
        }
		
		tileX = 0;
        tileY = 0;
		int tileCount = 49;
		
        for(i = 0; i < tileCount; i++)
        {
            Unit.spawnRandom(tileX, tileY, game.getSelection() != 2);
            tileX++;
            if(tileX < 7)
                continue;
            tileX = 0;
            tileY++;
        }

		tileCount = 12;
        for(i = 0; i < tileCount; i++)
            Unit.createBase();

        activeCell = null;
        secondCell = null;
        int cols;
		int rows;
		
		for(i = 0; i < count; i++)
        {
            // Unit 0 spawns at 4,4 and any other at 20,20; the unit whose slot value is 1 becomes
            // active, any other the second, the last one winning.
            if(i == 0)
            {
                cols = 4;
                rows = 4;
            }
			else
            {                
                rows = cols = 20;
            }
            Unit unit = Unit.spawnUnit(i, rows, cols);
            if(game.getSlotValue(i) == 1)
            {
                activeCell = unit;
                // The active unit's attrs[1] and attrs[23] are zeroed and then raised to the
                // carriedHealth and carriedCharge.
                unit.attrs[1] = 0;
                unit.attrs[23] = 0;
                unit.addHealth(carriedHealth, 0);
                unit.addCharge(carriedCharge, 0);
            }
			else
            {                
                secondCell = unit;
            }			
        }

        // The board is left in the play phase but paused, so no tick advances it until resume.
        setPhase(-1);
        pause();
    }

    /**
     * Outside play the screen is just redrawn each tick; in play, and only while not paused, the
     * field repaints every tick and the status strip only when dirty.
     */
    public final void onTick(int nowMillis)
	    throws IOException
    {
        if(phase == -1)
		{
            if(!paused)
			{
                advanceClock(elapsedSince(nowMillis));
                repaint(fieldRect);
                if(dirty)
				{
                    dirty = false;
                    repaint(statusRect);
                }
            }
        }
		else
        {
            repaint();
        }
    }

    /**
     * nowMillis here is the game clock from elapsedSince, not platform time, and a zero delta does
     * nothing. dt is delta in fixed-point scaled with fixedMul by 66, and it drives both the units
     * and the waves.
     */
    private void advanceClock(int nowMillis)
	    throws IOException
    {
        int delta = nowMillis - lastTick;
        if(delta == 0)
            return;
        int dt = GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(delta), 66);
        lastTick = nowMillis;
        Unit.tickAll(nowMillis, dt);
        Unit.sortByDepth(1);
        updateScroll(getActiveCell(), nowMillis);		
        if (variant != -1)
        {
			updateWaves(nowMillis, dt);
		}
        if(game.getSelection() == 2)
        {
            // The timed round lasts 120000 ms. The target bonus and the stop move happen once,
            // guarded by timeUp. 1500 ms later the round ends through onUnitDown(null), which
            // leaves phase -1 and so stops these ticks.
            int timeLeft = 120000 - nowMillis;
            dirty = true;
            if(timeLeft < 0)
            {
                Unit effect;
                if(!timeUp)
                {
                    timeUp = true;
                    if(score >= target)
					{
                        effect = Unit.createEffect(null, -8, nowMillis);
                        effect.copyStateFrom(getActiveCell());
                        effect.attrs[8] = 5000;
                        game.addScore(5000);
                    }
                    tryMove(getActiveCell(), 0, false);
                }
                if(timeLeft <= -1500)
                    onUnitDown(null);
            }
        }
    }

    /**
     * Adds to the round score that is compared with target; game.getScore reads a separate total.
     */
    public final void addScore(int score)
    {
        this.score +=  score;
    }	

    /**
     * No bounds check: col and row must be 0 to 29.
     */
    public final Unit getCell(int col, int row)
    {
        return cells[col][row];
    }

    public final void setCell(int col, int row, Unit unit)
    {
        cells[col][row] = unit;
    }

    public final Sprite getDigitSprite()
    {
        return digitSprite;
    }

    public final Sprite getBlockSprite()
    {
        return blockSprite;
    }

    public final Sprite getObjectSprite()
    {
        return objectSprite;
    }

    public final Sprite getMoveSprite()
    {
        return moveSprite;
    }
	
    public final Sprite getStepSprite()
    {
        return stepSprite;
    }
	
    public final Sprite getTipSprite()
    {
        return tipSprite;
    }

    public final Sprite getHintSprite()
    {
        return hintSprite;
    }
	
    public final Unit getActiveCell()
    {
        return activeCell;
    }
		
    public final Unit getSecondCell()
    {
        return secondCell;
    }	

    private int  shakeEnd;
    /**
     * Keeps the latest end time, so a shorter shake never cuts one already running: a shake ending
     * at 1300 stays after extendShake(1100, 100).
     */
    public final void extendShake(int start, int length)
    {
        int end;
        if((end = start + length) > shakeEnd)
            shakeEnd  = end;
    }

	
    /**
     * Centres the field on the unit: drawX 300 with a 240-pixel field gives scrollX 180 before
     * shake.
     */
    private void updateScroll(Unit unit, int nowMillis)
    {
        int left = 0;
        int top = 0;
        // Shakes the view by -2 to 1 pixels on each axis while the clock value passed in is below
        // shakeEnd.
        if(shakeEnd > nowMillis)
		{            
            // shake the view while an effect is running
            left = super.game.nextRandomBelow(4) - 2;
            top    = super.game.nextRandomBelow(4) - 2;
        }
        left = unit.drawX - left - (fieldRect.width >> 1);
        top = unit.drawY - top - (fieldRect.height >> 1);
        scrollX = left;
        scrollY = top;
    }

    public final void setBarClock(int barClock)
    {
        dirty = true;
        // Restarts the bar catch-up stopped by the MAX_VALUE park in paintStatus.
        this.barClock = barClock;
    }

    /**
     * -1 turns the waves off; any other value must index the initWaves table and needs the wave
     * arrays from onActivate.
     */
    public final void setVariant(int startGradient)
    {
		
		variant = startGradient;
		if (startGradient != -1)
			initWaves();
    }

    public final boolean hasVariant()
    {
    	return variant != -1;
    }

    private int barClock;

    /**
     * Changes the screen phase after clearing the hud. Entering play resets the round's clock,
     * score, variant, shake and bars and shows soft keys 2 and 5. Any other phase rebuilds the
     * standard gradient; phase 0 has no right soft key, and phases 0 and 1 fill the hud with a
     * result text chosen by the second unit's attrs[0], or a fixed text without one.
     */
    private void setPhase(int newPhase)
	    throws IOException
    {
        hud.reset();
        if(newPhase == -1)
        {
            timeUp = false;
            score = 0;
            variant = -1;
            shakeEnd = 0;
            dirty = true;
            paused = false;
            slotPos[0] = 0;
            slotPos[1] = 0;
            slotPos[2] = 0;
            slotPos[3] = 0;
            barClock = 0;
            elapsed = 0;
            lastTick = 0;
            lastClock = GameCanvasScreen.getElapsedMillis();
            resume();
            game.setSoftKeyLabels(2, 5);
        }
        else
        {
            game.buildGradient(1106160, 16576, true);
            if(newPhase == 0)
                game.setSoftKeyLabels(0, -1);
            else
                game.setSoftKeyLabels(0, 1);
            if(newPhase == 1 || newPhase == 0)
            {
                Unit second = getSecondCell();
                String text;
                if(newPhase == 1)
                {
                    if(second != null)
                        text = GameCanvasScreen.readString(75 + second.attrs[0]);
                    else
                        text = GameCanvasScreen.readString(74);
                }
                else if(second != null)
                {
                    text = GameCanvasScreen.readString(65 + second.attrs[0]);
                }
                else
                {
                    text = GameCanvasScreen.readString(73);
                }
                // The hud is laid out at the panel's width and 64 pixels high, then centred along
                // the bottom edge.
                hud.setSize(getWidth(), 64);
                hud.setText(text);
                hud.activate();
                hud.layout();
                hud.setPosition(getWidth() - hud.getWidth() >> 1, getHeight() - hud.getHeight());
            }
        }
        phase = newPhase;
    }

    /**
     * Drops the images, sprites and layout rectangles; painting and activation read them, so this
     * belongs after the panel is finished with.
     */
    public final void releaseResources()
	    throws IOException
    {
		this.background = null;
		this.arrowSprite = null;
		this.blockSprite = null;
		this.objectSprite = null;
		this.digitSprite = null;
		this.hintSprite = null;
        this.stepSprite = null;		
        this.tipSprite = null;
		this.moveSprite = null;
		this.clipRect = null;
		this.statusRect  = null;
		this.fieldRect = null;
    }

    /**
     * Drops the engine and the grid and releases Unit's shared state before the panel's own
     * disposal.
     */
    public final void dispose()
	    throws IOException
    {
		this.game = null;
		this.cells = null;
        Unit.release();
        super.dispose();
    }

    /**
     * Lays out a 35-pixel status strip at the bottom and the field above it, sets the four
     * 52-pixel bars, two growing right from x 32 and two growing left from x 144, and allocates
     * the 32-entry wave arrays; the hud is the child with the given id.
     */
    public final void onActivate()
	    throws IOException
    {
        super.onActivate();
        statusRect.set(0, getHeight() - 35, getWidth(), 35);
        fieldRect.set(0, 0, getWidth(), getHeight() - 35);
		slotRects[0] = new Rect();
		slotRects[1] = new Rect();
		slotRects[2] = new Rect();
		slotRects[3] = new Rect();
		
		slotRects[0].set(32, 3, 52, 16);
		slotRects[1].set(32, 22, 52, 11);
		slotRects[2].set(144, 3, -52, 16);
		slotRects[3].set(144, 22, -52, 11);
        slotColors[0] = 0x54ff00;            
        slotColors[1] = 0xffff00;        
        slotColors[2] = 0x54ff00;            
        slotColors[3] = 0xffff00;        
        
		
        int len = 32;
        waveOffsets = new int[len];
        waveSpeeds = new int[len];
        waveHues = new int[len];
        waveLengths = new int[len];
		hud = (TextArea) findChild(-899348299);   
    }

    /**
     * Loads one resource group per progress step and returns the percentage reached; steps above 7
     * report 100. Step 7 hooks Unit to the engine and this panel, and step 0 refreshes the player
     * sprites only when the game is not resumable.
     */
    public final int loadStep(int progress)   
	    throws IOException
    {
        switch(progress)
		{
		default:
			return 100;
        case 7:
            System.gc();
            Unit.attach(game, this);
            return 99;
        case 6:
 			moveSprite = super.game.createSprite(99, 2, -1, -1, 99, 3);
            digitSprite = super.game.createSprite(99, 9, -1, -1, 99, 10);
            return 95;
        
        case 5:
            background = super.game.loadImageEntry(99, 4);
            return 83;
        
        case 4:
            hintSprite = super.game.createSprite(99, 0, -1, -1, 99, 1);
 			stepSprite = super.game.createSprite(99, 5, -1, -1, 99, 6);
           tipSprite = super.game.createSprite(99, 7, -1, -1, 99, 8);
           return 80;
        
        case 3:
            objectSprite = super.game.createSprite(99, 15, -1, -1, 99, 16);
            return 70;
       
        case 2:
            return 50;
        
        case 1:            
            arrowSprite = super.game.createSprite(99, 11, -1, -1, 99, 12);
            blockSprite = super.game.createSprite(99, 13, -1, -1, 99, 14);
			return 32;
            
        case 0:
            if(!game.resumable)
                game.updateSprites(game.getSlotId(0), game.getSlotId(1));
			return 16;
        }
    }

    /**
     * Starts a session: marks it resumable, sets carried health 1000, charge 0 and target 3000,
     * builds the board, then shows intro phase 3 with a random stage for selection 2, or phase 2
     * otherwise.
     */
    public final void startGame()
	    throws IOException
    {
        game.resumable = true;
        carriedHealth = 1000;
        carriedCharge = 0;
        target = 3000;
        setupBoard();
        if(game.getSelection() == 2)
		{
            stage = 1 + super.game.nextRandomBelow(7);
            setPhase(3);
            return;
        }
        setPhase(2);
    }

    /**
     * Registers as panel index 1001 and keeps its own engine reference.
     */
    public BoardScreen(GameEngine game)
    {
        super(game, 0);
        super.index = 1001;
        this.game = game;
    }
	
}
