/*
 * Runs the front-end menus as a state machine. switchState tears down the previous child panel,
 * finds the panel for the new state id, places it under a header band and activates it; onKeyDown,
 * onDialogAnswer and onTick then act on the current state. Outside states 0, 13 and 14, paint and
 * onTick also animate a backdrop of 176 falling grey particles and a scrolling banner, kept in
 * shared fixed-point arrays. The unit-pick state moves a 12x12 reveal window over locked entries,
 * and name entry inserts the score into game.highScores before showing the tables. onActivate must
 * run before switchState, since it loads the images the header layout measures.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Holds one active child panel at a time in currentScreen. The other widget fields are references
 * found inside it, and releaseScreen nulls them on every state change, so each is non-null only in
 * the states that look it up.
 */
public final class LevelScreen extends Panel {
    private GameEngine game;
    private Rect clipRect = new Rect();


    /**
     * Maps a state id to the string shown in the header band, where -1 means no header.
     * switchState indexes it directly, so ids must be 0 to 15. Example: state 2 reads entry 19.
     */
    private static final int[] stateMap = {-1, 18, 19, -1, -1, -1, -1, 22, 21, 23, 24, 29, 25, -1, -1, 12};


    /**
     * Header strings for state 11, chosen by game.getSelection(), which must then be 0, 1 or 2.
     * They replace stateMap[11].
     */
    private static final int[] labelIds = {26, 27, 28};


    /**
     * Current state id. It is -1 from onActivate until the first switchState, and switchState sets
     * it only after the new panel has been activated.
     */
    private int state;


    /**
     * Panel in state 11 over which the reveal window moves; its size bounds posX and posY.
     */
    private Panel backgroundPanel;


    /**
     * Child panel of the current state. switchState activates it and releaseScreen deactivates it.
     */
    private Panel currentScreen;


    private Image bannerImage;


    /**
     * Drawn behind the header message; its height is part of the header band height.
     */
    private Image labelBackground;


    /**
     * Drawn centred at the top; its height also counts toward the header band.
     */
    private Image iconImage;


    private LabelItem titleLabel;


    private ScrollMenu menuPanel;


    private ListBox optionList;


    /**
     * Unit drawn in state 11. refreshLabels writes the list row into its attrs, and moveSprite
     * flips its animation attributes.
     */
    private Unit previewUnit;


    private TextArea leftList;


    private TextArea rightList;


    private TextField nameField;


    /**
     * Which high score table state 7 shows, 0 or 1; the left and right keys wrap it between the
     * two.
     */
    private int selectedIndex;


    /**
     * Fixed-point offset of the 12x12 reveal window from the top-left of backgroundPanel, kept by
     * moveSprite between 0 and the panel size minus 12.
     */
    private int posX;


    private int posY;


    /**
     * Fixed-point speeds of the reveal window; moveSprite negates one when the window hits that
     * edge.
     */
    private int speedX;


    private int speedY;


    /**
     * Time moveSprite last ran, used to scale its step by the elapsed time.
     */
    private int lastUpdate;


    /**
     * Index kept from the first confirm of a two-step pick in state 11, or -1 when none is
     * pending. The state 11 header label and background colour depend on it.
     */
    private int pendingSlot;


    /**
     * Per-particle fixed-point horizontal drift. Each particle is drawn in the column equal to its
     * index plus this value.
     */
    private int[] offsetX2;


    /**
     * Per-particle fixed-point height. onTick wraps it back above the top once it passes the panel
     * height.
     */
    private int[] offsetY2;


    /**
     * Horizontal drift speed. onTick negates it when the absolute drift exceeds a limit, so
     * particles sway back and forth.
     */
    private int[] velocityX;


    private int[] velocityY;


    /**
     * Packed grey colours, one per particle.
     */
    private int[] colors;


    /**
     * Fixed-point scroll of the banner, wrapped by onTick into 0 up to the width.
     */
    private int waveOffset;


    /**
     * In the animated states this is the time of the previous tick; in states 13 and 14 it is the
     * deadline at which onTick moves on.
     */
    private int nextTick;


    /**
     * Header text drawn by paint; null hides the header and its background.
     */
    private String message;


    /**
     * Set while the exit dialog from the menu in state 1 is open, so a positive answer quits.
     */
    private boolean exitPending;


    /**
     * Set while the first dialog for menu row 0 with a resumable game is open.
     */
    private boolean confirmPending;


    /**
     * Set while the follow-up dialog, opened after a negative answer to the first one, is open. A
     * positive answer there clears resumable and enters state 2.
     */
    private boolean dialogOpen;


    public LevelScreen(GameEngine game) {
        super(game, 0);
        index = 1000;
        this.game = game;
    }


    /**
     * Deactivates the current state's children through releaseScreen, then drops the image and
     * engine references before the base disposal.
     */
    public final void dispose() throws IOException {
        releaseScreen();
        bannerImage = null;
        labelBackground = null;
        iconImage = null;
        game = null;
        super.dispose();
    }


    public final void onActivate() throws IOException {
        super.onActivate();


        int randomValue;
        // Entries 2, 3 and 1 under 97 give the banner, the header background and the icon. paint
        // and switchState read all three without null checks.
        bannerImage = game.loadImageEntry(97, 2);
        labelBackground = game.loadImageEntry(97, 3);
        iconImage = game.loadImageEntry(97, 1);
        int height = getHeight();
        // Each particle index also fixes its column in paint, so the 176 particles spread over 176
        // columns.
        offsetY2 = new int[176];
        offsetX2 = new int[176];
        velocityX = new int[176];
        velocityY = new int[176];
        colors = new int[176];
        // Random falling particles with grey shades
        for (int i = 0; i < 176; i++) {
            offsetX2[i] = 0;
            // Starts each particle at a random height within the panel, so the field is already
            // filled on the first frame.
            offsetY2[i] = GameCanvasScreen.intToFixed(game
                    .nextRandomBelow(height));
            velocityX[i] =
                    game.nextRandomBelow(524288);
            // Vertical speed is a base of 524288 plus a random part.
            velocityY[i] = 524288 +
                    game
                            .nextRandomBelow(524288);
            // Equal red, green and blue values give a grey, and subtracting the random part from
            // 255 varies how light it is.
            randomValue = 255 -
                    game
                            .nextRandomBelow(96);
            colors[i] =
                    GameCanvasScreen.packRgb(randomValue, randomValue,
                            randomValue);
        }


        // No state is entered yet, so the caller must call switchState. paint and onTick already
        // animate the backdrop, since -1 is not 0, 13 or 14.
        this.state = -1;


        // Builds the backdrop gradient that paint draws through game.paintGradient.
        game.buildGradient(1106160, 16576, true);
        SoundEffects.playSound(0, -1);
    }


    /**
     * Handles the answer to a dialog opened through GameScreen.create. Event 7000 carries out the
     * dialog's action, while 7001 and 7002 cancel it. Which dialog is meant is read from the three
     * flags and the state. Always returns true.
     */
    public final boolean onDialogAnswer(int event, int id, Object hit) throws IOException {


        switch (event) {
            case 7000:
                switch (state) {
                    case 1:
                        // Only one of the three dialogs is open at a time, so the flags are tested
                        // in turn, starting with the exit question.
                        if (exitPending) {


                            exitPending = false;


                            game.requestQuit();
                        } else {


                            confirmPending = false;
                            // dialogOpen means this answers the follow-up dialog, so the old game
                            // is dropped and state 2 is entered. Otherwise it answers the first
                            // dialog, and screen 1001 is requested with resumable still set.
                            if (dialogOpen) {


                                game.resumable = false;


                                switchState(2);
                            } else {


                                SoundManager.instance.stopAll();
                                game.requestScreen(1001, true);
                            }
                        }
                        break;
                    // State 15 opens dialog 57 after loading a pack file while a game is
                    // resumable; a positive answer goes straight to screen 1001.
                    case 15:


                        SoundManager.instance.stopAll();
                        game.requestScreen(1001, true);
                        break;
                }
                break;


            case 7001:
            case 7002:

                switch (state) {
                    case 1:


                        if (exitPending) {
                            exitPending = false;
                        } else if (dialogOpen) {
                            dialogOpen = false;
                        } else if (confirmPending) {


                            // A negative answer to the first dialog opens follow-up dialog 58 with
                            // text 59 instead of returning to the menu. Its answer then lands in
                            // the dialogOpen branch.
                            confirmPending = false;
                            dialogOpen = true;
                            GameScreen.create(this, 58, 59, -1, -1);
                        }
                        break;
                    case 15:


                        // Declining in state 15 drops the resumable game and shows the menu in
                        // state 1.
                        game.resumable = false;


                        switchState(1);
                        break;
                }
                break;
        }
        return true;
    }


    /**
     * Dispatches a key by the current state. In this method 4194304 backs out or quits, 2097152
     * and 65536 confirm, 16384 and 32768 move up and down, and 4096 and 8192 move left and right.
     * Every path returns true.
     */
    public final boolean onKeyDown(int id, int keys) throws IOException {


        switch (this.state) {
            case 0:
                // States 0, 13 and 14 show fixed panels: the confirm key moves on and the back key
                // quits.
                if (keys == 4194304) {


                    game.requestQuit();
                } else if (keys == 2097152) {


                    switchState(15);
                }
                break;


            case 1:
                switch (keys) {
                    case 16384:


                        menuPanel.selectPrevious();
                        break;


                    case 32768:


                        menuPanel.selectNext();
                        break;


                    case 65536:
                    case 2097152:
                        // Rows 0 to 4 lead to states 2, 8, 7, 9 and 10; row 0 may first open a
                        // dialog, and other rows do nothing.
                        switch (menuPanel.getSelected()) {
                            case 0:
                                // The break inside the if leaves the switch. So state 2 is entered
                                // here only when no game can be resumed. Otherwise a dialog is
                                // shown and onDialogAnswer handles the answer.
                                if (game.resumable) {


                                    confirmPending = true;
                                    GameScreen.create(this, 57, -1, -1, -1);
                                    break;
                                }


                                switchState(2);
                                break;
                            case 1:
                                switchState(8);
                                break;
                            case 2:
                                switchState(7);
                                break;


                            case 3:
                                switchState(9);
                                break;
                            case 4:
                                switchState(10);
                                break;
                        }
                        break;
                    case 4194304:


                        // Remembered so that onDialogAnswer treats the answer as the exit
                        // question.
                        exitPending = true;
                        GameScreen.create(this, 55, -1, -1, -1);
                        break;
                }


                break;
            case 2:
                switch (keys) {
                    case 16384:
                        menuPanel.selectPrevious();
                        break;
                    case 32768:
                        menuPanel.selectNext();
                        break;
                    case 65536:
                    case 2097152:
                        // The menu row becomes game.getSelection(), which state 11 uses for its
                        // header and its pick rules. pendingSlot is cleared so that the pick
                        // starts at its first step.
                        game.setSelection(menuPanel.getSelected());
                        pendingSlot = -1;


                        switchState(11);
                        break;
                    case 4194304:
                        switchState(1);
                        break;
                }


                break;
            case 7:
                switch (keys) {
                    case 4096:
                        // Only two tables exist, so the index wraps: left from 0 gives 1, and
                        // right from 1 gives 0.
                        selectedIndex--;
                        if (selectedIndex < 0) {


                            selectedIndex = 1;
                        }
                        refreshListTexts();
                        break;
                    case 8192:
                        selectedIndex++;
                        if (selectedIndex >= 2) {


                            selectedIndex = 0;
                        }
                        refreshListTexts();
                        break;
                    case 16384:


                        // Both columns scroll together so each name stays level with its score.
                        leftList.scrollUp();
                        rightList.scrollUp();
                        break;


                    case 32768:
                        leftList.scrollDown();
                        rightList.scrollDown();
                        break;
                    case 4194304:
                        switchState(1);
                        break;
                }
                break;
            case 8:
                switch (keys) {
                    case 65536:
                    case 2097152:
                        game.musicOn = !game.musicOn;
                        game.setActive(game.musicOn);
                        if (game.musicOn) {
                            menuPanel.setItemText(GameCanvasScreen.readString(44), 0);
                            SoundEffects.playSound(0, -1);
                        } else {
                            menuPanel.setItemText(GameCanvasScreen.readString(45), 0);
                        }
                        menuPanel.repaint();
                        break;


                    case 4194304:
                        switchState(1);
                        break;
                }


                break;
            case 9:
            case 10:
                switch (keys) {
                    case 4096:
                    case 8192:
                        for (int i = 0; i < 8; i++) {
                            game.unlock(i);
                        }
                        break;
                    case 16384:
                        leftList.scrollUp();
                        break;
                    case 32768:
                        leftList.scrollDown();
                        break;
                    case 4194304:
                        switchState(1);
                        break;
                }


                break;
            case 11:
                switch (keys) {
                    case 4096:
                        // Moving the selection updates the preview unit and the stat labels to the
                        // new row.
                        this.optionList.selectPrevious();
                        refreshLabels();
                        break;
                    case 8192:
                        this.optionList.selectNext();
                        refreshLabels();
                        break;
                    case 16384:
                        if (leftList != null) {


                            leftList.scrollUp();
                            break;
                        }
                        break;
                    case 32768:


                        if (leftList != null) {
                            leftList.scrollDown();
                            break;
                        }
                        break;


                    case 65536:
                    case 2097152:
                        // Confirm acts only on an unlocked index; a locked one is ignored.
                        int index = optionList.getSelectedIndex();
                        if (game.isUnlocked(index)) {


                            if (game.getSelection() == 1) {
                                // Two-step pick when the selection is 1. The first confirm stores
                                // the index in pendingSlot and re-enters state 11, which switches
                                // the label and fill colour. The second confirm adds both slots
                                // and leaves the screen.
                                if (pendingSlot != -1) {


                                    // On the second confirm, the first pick goes into slot 1 and
                                    // this one into slot 0, with point count 2.
                                    game.resetPointCount(2);


                                    game.addSlot(pendingSlot, 1);


                                    game.addSlot(index, 0);


                                    SoundManager.instance.stopAll();
                                    game.requestScreen(1001, true);
                                    break;
                                }
                                pendingSlot = index;
                                switchState(11);
                                break;
                            }
                            if (game.getSelection() == 0) {
                                int nextIndex;
                                // Tracks the values not yet handed out; each one is replaced by -1
                                // once used.
                                int[] indices = {


                                        0, 1, 2, 3};


                                // Assign the first four opponents in random order
                                for (int i = 0; i < 4; i++) {
                                    // Rejection sampling over the unused values. Each pass leaves
                                    // 4 - i values unused, so the loop always ends. Together with
                                    // the next lines this puts a random permutation of 0 to 3 into
                                    // opponents 0 to 3.
                                    do {
                                        nextIndex = game.nextRandomBelow(4);
                                    } while (indices[nextIndex] == -1);


                                    game.setOpponent(i, indices[nextIndex]);


                                    indices[nextIndex] = -1;
                                }


                                // Opponents 4 to 7 are fixed to 6, 4, 5 and 7.
                                game.setOpponent(4, 6);


                                game.setOpponent(5, 4);


                                game.setOpponent(6, 5);


                                game.setOpponent(7, 7);


                                game.setRound(0);


                                game.resetPointCount(2);


                                game.addSlot(index, 1);


                                // Uses the value shuffled into opponent 0, not the chosen index,
                                // for slot 0.
                                game.addSlot(game.getOpponent(0), 0);


                                SoundManager.instance.stopAll();
                                game.requestScreen(1001, true);
                                break;
                            }


                            // For any other selection, point count is 1 and the chosen index alone
                            // goes into slot 1.
                            game.resetPointCount(1);


                            game.addSlot(index, 1);


                            SoundManager.instance.stopAll();
                            game.requestScreen(1001, true);
                            break;
                        }
                        break;
                    case 4194304:
                        // Back first cancels a pending first pick, re-entering state 11 with its
                        // first-step label and colour. With nothing pending it returns to state 2.
                        if (pendingSlot != -1) {
                            pendingSlot = -1;
                            switchState(11);
                            break;
                        }
                        switchState(2);
                        break;
                }
                break;
            case 12:
                // Set when the key went to the text field, so the soft keys are relabelled for an
                // empty or non-empty name.
                boolean updateSoftkeys = false;
                switch (keys) {
                    case 2097152:
                        // Confirm only works with a non-empty name.
                        if (nameField.getLength() > 0) {
                            int score = game.getScore();


                            // Chooses the table: selection 0 or a point count of 2 use table 0,
                            // and anything else uses table 1. Example: selection 1 with point
                            // count 2 gives 0, and selection 2 with point count 1 gives 1.
                            int kind = 0;
                            if (game.getSelection() == 0) {
                                kind = 0;
                            } else if (game.getPointCount() == 2) {
                                kind = 0;
                            } else {
                                kind = 1;
                            }


                            // Insert the score into the sorted high score table
                            for (int i = 0; i < 5; i++) {
                                // The score goes at the first entry it strictly beats. A tie is
                                // therefore placed below the existing entry, and a score no higher
                                // than all five is not stored.
                                if (score > game.highScores[kind][i]) {


                                    // Shifts entries i to 3 down by one, working from the bottom
                                    // up so no entry is overwritten before it is copied. The old
                                    // fifth entry is dropped. Example: inserting at i = 1 copies
                                    // 3 to 4, then 2 to 3, then 1 to 2.
                                    for (int j = 4; j > i; j--) {
                                        game.highScoreNames[kind][j] = game.highScoreNames[kind][j - 1];


                                        game.highScores[kind][j] = game.highScores[kind][j - 1];
                                    }


                                    game.highScoreNames[kind][i] = nameField.getText();


                                    game.highScores[kind][i] = score;
                                    break;
                                }
                            }


                            // switchState(7) resets selectedIndex to 0 and refreshes the rows, so
                            // the table is chosen and refreshed again afterwards to show the one
                            // just written.
                            switchState(7);


                            selectedIndex = kind;
                            refreshListTexts();


                            SoundEffects.playSound(0, -1);
                        }
                        break;
                    case 4194304:
                        // Back leaves name entry only when the field is empty; otherwise the key
                        // goes to the field.
                        if (nameField.getLength() == 0) {


                            SoundEffects.playSound(0, -1);
                            switchState(1);
                        } else {
                            nameField.handleKey(id, keys);
                            updateSoftkeys = true;
                        }
                        break;
                    default:
                        nameField.handleKey(id, keys);
                        updateSoftkeys = true;
                        break;
                }
                if (updateSoftkeys) {
                    // Soft key label 4 when there is a name to confirm, 3 when the field is empty.
                    if (nameField.getLength() > 0) {
                        game.setSoftKeyLabels(0, 4);
                        break;
                    }
                    game.setSoftKeyLabels(0, 3);
                }
                break;
            case 13:
                if (keys == 4194304) {
                    game.requestQuit();
                } else if (keys == 2097152) {
                    switchState(14);
                }
                break;
            case 14:
                if (keys == 4194304) {
                    game.requestQuit();
                } else if (keys == 2097152) {
                    switchState(0);
                }
                break;


            case 15:
                switch (keys) {
                    case 16384:
                        menuPanel.selectPrevious();
                        break;
                    case 32768:
                        menuPanel.selectNext();
                        break;
                    case 65536:
                    case 2097152:
                        // Loads the pack file whose name is string 102 plus the selected row. It
                        // then asks about the resumable game through dialog 57, or goes to state
                        // 1.
                        GameCanvasScreen.loadPackFile(
                                GameCanvasScreen.readString(102 +
                                        menuPanel
                                                .getSelected()));


                        if (game.resumable) {
                            GameScreen.create(this, 57, -1, -1, -1);
                        } else {
                            switchState(1);
                        }
                        break;
                    case 4194304:
                        game.requestQuit();
                        break;
                }


                break;
        }


        return true;
    }


    /**
     * Draws the backdrop, header and icon in panel coordinates, then the child panels through
     * super.paint, then in state 11 the preview unit with the reveal window. States 0, 13 and 14
     * skip the backdrop and show only their child panel.
     */
    public final void paint(Painter painter) {


        if (state != 0 && state != 13 && state != 14) {


            painter.translate(getX(), getY());


            game.paintGradient(painter, true);


            int width = getWidth();
            int height = getHeight();


            int y = 0;


            // Particle j sits in column j plus its drift, drawn as a short vertical line in its
            // grey.
            for (int j = 0; j < 176; j++) {


                int x = 0;
                x += j << 0;


                x += GameCanvasScreen.fixedToInt(offsetX2[j]);


                y = GameCanvasScreen.fixedToInt(offsetY2[j]);


                painter.drawLine(x, y, x, y + 1, colors[j]);
            }


            // The banner is drawn at the scroll offset and one width to each side. When waveOffset
            // wraps from the width to 0, copies at 0 and at the width are drawn both before and
            // after, so the scroll shows no jump.
            int bannerX = GameCanvasScreen.fixedToInt(waveOffset);


            // Bottom-aligned in the panel.
            y = height - bannerImage.getHeight();


            painter.drawImage(bannerImage, bannerX - width, y, 0);


            painter.drawImage(bannerImage, bannerX, y, 0);


            painter.drawImage(bannerImage, bannerX + width, y, 0);


            if (message != null) {


                Font font = game.getFont(0);


                // The header starts 2 pixels below the icon, which is drawn at y 2.
                y = 4 + iconImage.getHeight();


                painter.drawImage(labelBackground, 0, y, 0);


                painter.drawOutlinedString(font, message, 2, 16777215, 0,
                        16, 47);
            }


            // Subtraction binds tighter than the shift, so this is half of the panel width minus
            // the icon width. Example: width 176 and icon width 60 give x 58.
            painter.drawImage(iconImage,
                    getWidth() - iconImage.getWidth() >> 1, 2, 0);


            // Restores the translation so that the later drawing uses the coordinates it had on
            // entry.
            painter.translate(-getX(), -getY());
        }


        super.paint(painter);


        if (state == 11) {


            int index = this.optionList.getSelectedIndex();


            boolean unlocked = game.isUnlocked(index);


            // A locked pick blacks out the whole panel, then draws the unit only inside a 12x12
            // window moving at posX/posY. pushClip must pair with the popClip below, which runs
            // under the same condition.
            if (!unlocked) {


                // Absolute coordinates are used because this part is drawn without the panel
                // translation.
                this.clipRect.left = backgroundPanel.getAbsoluteX();


                this.clipRect.top = backgroundPanel.getAbsoluteY();


                this.clipRect.width = backgroundPanel.getWidth();


                this.clipRect.height = backgroundPanel.getHeight();


                // Blacks out the whole panel, so the unit shows only through the window.
                painter.fillRect(this.clipRect, 0);


                this.clipRect.left +=
                        GameCanvasScreen.fixedToInt(this.posX);


                this.clipRect.top +=
                        GameCanvasScreen.fixedToInt(this.posY);


                this.clipRect.width = 12;


                this.clipRect.height = 12;


                // Limits drawing to the window, which is then filled with the panel's own colour
                // so the unit shows against its usual background.
                painter.pushClip();


                painter.intersectClip(this.clipRect);


                painter.fillRect(this.clipRect,
                        backgroundPanel.getBackgroundColor());
            }


            painter.translate(getX(), getY());


            previewUnit.draw(painter);


            painter.translate(-getX(), -getY());


            if (!unlocked) {


                int elapsed = GameCanvasScreen.getElapsedMillis();


                // The frame colour comes from the elapsed time, so it changes while the window
                // moves.
                int color = game.darkColor(elapsed);


                painter.drawFrame(this.clipRect, color);


                painter.popClip();
            }
        }
    }


    /**
     * Advances the backdrop by the time since the last tick and runs the per-state timers and
     * animations. It then has the engine draw the menu or list widget of the state.
     */
    public final void onTick(int currentTime) throws IOException {


        if (state != 0 && state != 13 && state != 14) {


            // nextTick holds the previous tick time here. switchState resets it, so the first step
            // after a state change covers only the time since that change.
            int deltaTime = currentTime - nextTick;


            int deltaSeconds =
                    GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(deltaTime),
                            66);


            nextTick = currentTime;


            int width = getWidth();
            int height = getHeight();


            int widthFixed = GameCanvasScreen.intToFixed(width);


            int heightFixed = GameCanvasScreen.intToFixed(height);


            int randomValue = 0;


            // Move the particles; those below the bottom restart above the top
            for (int i = 0; i < 176; i++) {


                offsetX2[i] += GameCanvasScreen.fixedMul(velocityX[i], deltaSeconds);


                offsetY2[i] += GameCanvasScreen.fixedMul(velocityY[i], deltaSeconds);


                // Subtracting the height plus a few random pixels keeps the overshoot, so the
                // particle reappears at or above the top and the particles do not line up.
                // Example: height 160, particle at 163 and a random 5 give -2.
                if (offsetY2[i] > heightFixed) {


                    randomValue = game.nextRandomBelow(16);
                    offsetY2[i] -=
                            heightFixed + GameCanvasScreen
                                    .intToFixed(randomValue);
                }


                // Past the drift limit on either side, the drift speed is reversed so the particle
                // sways back.
                if (Math.abs(offsetX2[i]) > 1048576) {
                    velocityX[i] = -velocityX[i];
                }
            }


            waveOffset += GameCanvasScreen.fixedMul(524288, deltaSeconds);


            // A single subtraction wraps it as long as one step is smaller than the width.
            if (waveOffset >= widthFixed) {
                waveOffset -= widthFixed;
            }


            repaint();
        }


        switch (state) {


            case 11:


                moveSprite(currentTime);
                break;


            case 12:


                nameField.onTick(currentTime);
                break;
            // Each splash state moves on once the 2000 ms deadline set in switchState passes: 13
            // goes to 14, then 14 goes to 0.
            case 13:
                if (currentTime > nextTick) {
                    switchState(14);
                }
                break;
            case 14:
                if (currentTime > nextTick) {
                    switchState(0);
                }
                break;
        }


        // When another widget is in front, time 0 is passed to the draw calls below instead of the
        // real time.
        if (game.getFirstWidget() != this) {


            currentTime = 0;
        }


        // menuPanel is set only in states 1, 2, 8 and 15. Otherwise state 7 draws its title and
        // state 11 its option list.
        if (menuPanel != null) {
            game.drawItem(menuPanel, currentTime);
        } else {


            ListBox visual = null;
            switch (state) {


                case 7:


                    game.drawButton(titleLabel, currentTime);


                    break;
                case 11:


                    visual = optionList;
                    break;
            }


            if (visual != null) {
                game.drawItem(visual, currentTime);
            }
        }
    }


    /**
     * Deactivates and drops every widget reference the last state looked up; the null checks skip
     * fields that state did not set. The unit system is released only if a preview unit was
     * spawned.
     */
    private void releaseScreen() throws IOException {


        if (backgroundPanel != null) {
            backgroundPanel.deactivate();


            backgroundPanel = null;
        }


        if (previewUnit != null) {


            previewUnit = null;


            Unit.release();
        }


        if (optionList != null) {


            optionList.deactivate();


            optionList = null;
        }


        if (titleLabel != null) {
            titleLabel.deactivate();


            titleLabel = null;
        }


        if (menuPanel != null) {
            menuPanel.deactivate();


            menuPanel = null;
        }


        if (leftList != null) {
            leftList.deactivate();


            leftList = null;
        }


        if (rightList != null) {
            rightList.deactivate();


            rightList = null;
        }


        if (nameField != null) {
            nameField.deactivate();


            nameField = null;
        }


        if (currentScreen != null) {


            // Repaints the area of the outgoing panel before it is deactivated.
            repaintChild(currentScreen);


            currentScreen.deactivate();


            currentScreen = null;
        }
    }


    /**
     * Enters state id, which must be 0 to 15 since stateMap is indexed directly. The old children
     * are released and the image cache cleared before the new panel is found. The panel is sized
     * and placed under the header before activate, and the state field and the setup that reads
     * the placed panel come only after activate.
     */
    public final void switchState(int id) throws IOException {


        repaint();
        releaseScreen();


        GameCanvasScreen.clearImageCache();
        // The animated states measure their first tick from here; 13 and 14 set a deadline below.
        nextTick = GameCanvasScreen.getElapsedMillis();


        int stringId = stateMap[id];


        // Default soft keys are 3 for states 0, 1, 13, 14 and 15 and 1 for the rest; states 7, 8,
        // 9, 10 and 12 override them below.
        if (id == 13 || id == 14 || id == 0 || id == 1 || id == 15) {
            game.setSoftKeyLabels(0, 3);
        } else {
            game.setSoftKeyLabels(0, 1);
        }
        switch (id) {


            case 0:
                this.currentScreen = (Panel) findChild(-1062836490);
                break;


            case 1:
                this.currentScreen = (Panel) findChild(1824786460);
                // Each menu state keeps its ScrollMenu under the same id, so onKeyDown and onTick
                // treat menuPanel alike.
                menuPanel = (ScrollMenu) currentScreen.findChild(948629543);


                break;
            case 2:
                this.currentScreen = (Panel) findChild(-1591402189);
                menuPanel = (ScrollMenu) currentScreen.findChild(948629543);


                break;


            case 7:
                game.setSoftKeyLabels(-1, 1);
                this.currentScreen = (Panel) findChild(348659300);


                this.leftList = (TextArea) this.currentScreen
                        .findChild(-1221420922);


                this.rightList = (TextArea) this.currentScreen
                        .findChild(-1972971088);


                this.titleLabel =
                        (LabelItem) this.currentScreen.findChild(-1275935133);


                selectedIndex = 0;
                break;


            case 8:
                game.setSoftKeyLabels(9, 1);
                this.currentScreen = (Panel) findChild(-1982482259);
                menuPanel = (ScrollMenu) currentScreen.findChild(948629543);


                break;


            case 9:
                game.setSoftKeyLabels(-1, 1);
                this.currentScreen = (Panel) findChild(-1853889323);
                // This list is looked up from this panel rather than from currentScreen. It is
                // sized to the screen width less 16 and to the content height below the header
                // less 16.
                this.leftList = (TextArea) findChild(-1387054053);
                int listY = 4 + labelBackground.getHeight() + iconImage.getHeight();


                this.leftList.setSize(this.game.getScreenWidth() - 16, this.game.getContentHeight() - listY - 16);
                break;


            case 10:
                game.setSoftKeyLabels(-1, 1);
                this.currentScreen = (Panel) findChild(1320614990);
                this.leftList = (TextArea) findChild(-348154876);
                listY = 4 + labelBackground.getHeight() + iconImage.getHeight();
                this.leftList.setSize(this.game.getScreenWidth() - 16, this.game.getContentHeight() - listY - 16);


                break;


            case 11:
                this.currentScreen = (Panel) findChild(-1040481403);
                this.optionList = (ListBox) this.currentScreen.findChild(316926287);
                this.backgroundPanel = (Panel) this.currentScreen.findChild(-537673006);


                LabelItem label = (LabelItem) this.currentScreen.findChild(860290091);
                // Text 29 is used for the first step of a pick and 30 while a first pick is
                // pending; the background colour changes the same way.
                label.setTextIndex((pendingSlot == -1) ? 29 : 30, true);


                if (pendingSlot == -1) {
                    backgroundPanel.setBackgroundColor(8442096);
                } else {
                    backgroundPanel.setBackgroundColor(16544);
                }


                // The header string here comes from labelIds by game selection instead of from
                // stateMap.
                stringId = labelIds[game.getSelection()];
                // Locked rows show string 39 in place of their names.
                for (int j = 0; j < 8; j++) {
                    if (!game.isUnlocked(j)) {
                        optionList.setItemText(GameCanvasScreen.readString(39), j);
                    }
                }


                // The unit system is attached before a unit is spawned, and releaseScreen releases
                // it again.
                Unit.attach(game, null);


                previewUnit = Unit.spawnUnit(0, -1, -1);


                previewUnit.facing = 1;


                // previewUnit must exist before this call, because moveSprite writes its attrs
                // while it moves and clamps the window.
                moveSprite(0);


                // Shows the stats for the current list row.
                refreshLabels();


                break;


            case 12:
                game.setSoftKeyLabels(0, 3);
                this.currentScreen = (Panel) findChild(2021988933);
                this.nameField = (TextField) this.currentScreen.findChild(-2146921549);
                SoundEffects.playSound(1, 1);


                break;


            case 13:
                this.currentScreen = (Panel) findChild(-119581864);
                // Here nextTick becomes a deadline 2000 ms ahead, overwriting the reset above.
                nextTick = GameCanvasScreen.getElapsedMillis() + 2000;
                break;


            case 14:
                this.currentScreen = (Panel) findChild(318985640);
                nextTick = GameCanvasScreen.getElapsedMillis() + 2000;
                break;


            case 15:
                this.currentScreen = (Panel) findChild(-1645326376);
                menuPanel = (ScrollMenu) currentScreen.findChild(948629543);
                break;
        }


        if (stringId != -1) {
            // The header band is 4 plus the label background height plus the icon height. Example:
            // a 20-pixel icon and a 16-pixel label give listY 40, and the screen then gets height
            // - 40 below it.
            int listY = 4 + labelBackground.getHeight() + iconImage.getHeight();


            this.currentScreen.setSize(getWidth(), getHeight() -
                    listY);


            this.currentScreen.setPosition(0, listY);


            this.message = GameCanvasScreen.readString(stringId);
        } else {
            message = null;
        }


        this.currentScreen.activate();


        this.state = id;


        switch (id) {


            // The high score rows are filled in after activation; name entry then overrides
            // selectedIndex and fills them again.
            case 7:
                refreshListTexts();
                break;


            // Row 0 shows string 44 when music is on and 45 when it is off, the same texts the
            // confirm key toggles.
            case 8:
                if (game.musicOn) {
                    menuPanel.setItemText(GameCanvasScreen.readString(44), 0);
                    break;
                }


                menuPanel.setItemText(GameCanvasScreen.readString(45), 0);
                break;


            case 11:
                // Centres the unit on the background panel: its absolute position plus half its
                // width and height.
                previewUnit.drawX = this.backgroundPanel.getAbsoluteX() +
                        (this.backgroundPanel.getWidth() >> 1);


                previewUnit.drawY = this.backgroundPanel.getAbsoluteY() +
                        (this.backgroundPanel
                                .getHeight() >> 1);


                // Resets the movement clock, so the first tick moves the window only by the time
                // since now.
                lastUpdate = GameCanvasScreen.getElapsedMillis();


                // Each speed is 16 plus a random part in pixels, converted to fixed point.
                speedX = GameCanvasScreen.intToFixed(16 +
                        game.nextRandomBelow(48));
                speedY = GameCanvasScreen.intToFixed(16 +
                        game.nextRandomBelow(48));


                break;
        }


        repaintChild(this.currentScreen);
    }


    /**
     * Only valid in state 11. index must be a valid row of Unit.typeStats; the three labels show
     * its first three values after their prefix strings.
     */
    private void refreshLabels() throws IOException {


        int index = this.optionList.getSelectedIndex();


        // The list row is written into the unit's attrs[0] and used as the row of Unit.typeStats
        // and the index given to game.updateSprites.
        this.previewUnit.attrs[0] = index;


        LabelItem attackLabel = (LabelItem) this.currentScreen.findChild(-1397310501);


        LabelItem defenceLabel = (LabelItem) this.currentScreen.findChild(2046017614);


        LabelItem speedLabel = (LabelItem) this.currentScreen.findChild(2028753173);


        attackLabel.setText(GameCanvasScreen.readString(49) +
                Unit.typeStats[index][0], true);


        defenceLabel.setText(GameCanvasScreen.readString(50) +
                Unit.typeStats[index][1], true);


        speedLabel.setText(GameCanvasScreen.readString(51) +
                Unit.typeStats[index][2], true);


        attackLabel.repaint();
        defenceLabel.repaint();
        speedLabel.repaint();


        game.updateSprites(index, -1);
    }


    /**
     * Moves the reveal window by speed times elapsed time and bounces it inside backgroundPanel,
     * then runs the unit's 200 ms frame timer.
     */
    private void moveSprite(int currentTime) {
        int deltaTime = GameCanvasScreen.fixedMul(66,
                GameCanvasScreen.intToFixed(currentTime - lastUpdate));
        lastUpdate = currentTime;


        posX += GameCanvasScreen.fixedMul(speedX, deltaTime);


        posY += GameCanvasScreen.fixedMul(speedY, deltaTime);


        // The limits are the panel size less the 12-pixel window, so the window stays inside.
        // Example: a panel 100 pixels wide lets posX reach 88 pixels.
        int width = GameCanvasScreen.intToFixed(backgroundPanel.getWidth() - 12);


        int height = GameCanvasScreen.intToFixed(backgroundPanel.getHeight() - 12);
        // Bounce off the edges of the background panel
        if (posX < 0) {
            posX = 0;


            // Clamping to the edge before negating means the next step starts inside, so the sign
            // does not flip again on the following tick.
            speedX = -speedX;
        } else if (this.posX > width) {
            posX = width;


            speedX = -speedX;
        }


        if (posY < 0) {
            posY = 0;


            speedY = -speedY;
        } else if (this.posY > height) {
            posY = height;


            speedY = -speedY;
        }


        // attrs[28] is the next toggle time. Each toggle, 200 ms apart, flips attrs[27] between 0
        // and 1 and sets attrs[34] to 0 or 2; in the last 100 ms before the next toggle attrs[34]
        // is 1. Example: a toggle at 1000 sets attrs[28] to 1200, attrs[34] becomes 1 after 1100,
        // and the next toggle comes after 1200.
        if (currentTime > previewUnit.attrs[28]) {


            previewUnit.attrs[28] = currentTime + 200;


            if (previewUnit.attrs[27] != 0) {


                previewUnit.attrs[27] = 0;


                previewUnit.attrs[34] = 0;
            } else {


                previewUnit.attrs[27] = 1;


                previewUnit.attrs[34] = 2;
            }
        } else if (currentTime > previewUnit.attrs[28] -
                100) {


            previewUnit.attrs[34] = 1;
        }
    }


    /**
     * Fills the two text areas of state 7 with the five names and five scores of table
     * selectedIndex and sets the title. It needs the state 7 panel as currentScreen, with
     * leftList, rightList and titleLabel set.
     */
    final void refreshListTexts() throws IOException {


        Panel scoreNamePanel = (Panel) this.currentScreen
                .findChild(2084453953);


        Panel scorePanel = (Panel) this.currentScreen
                .findChild(1391319502);


        Panel titlePanel = (Panel) this.currentScreen
                .findChild(-1332502632);


        // The containers first get the full panel size, then pack shrinks them to their content
        // once the texts are set.
        scoreNamePanel.setSize(getWidth(), getHeight());


        scorePanel.setSize(getWidth(), getHeight());


        titlePanel.setSize(getWidth(), getHeight());


        // Table 0 uses title 26 and table 1 uses title 28.
        switch (selectedIndex) {
            case 0:
                this.titleLabel.setTextIndex(26, true);
                break;
            case 1:
                this.titleLabel.setTextIndex(28, true);
                break;
        }


        String nameRows = "";
        String scoreRows = "";


        // Each name row is numbered from 1, and every row of either column ends with $. Example:
        // row 0 reads 1) followed by the name and $.
        for (int i = 0; i < 5; i++) {
            nameRows = nameRows + (i + 1) + ") " +
                    game.highScoreNames[selectedIndex][i] + "$";


            scoreRows = scoreRows +
                    game.highScores[selectedIndex][i] + "$";
        }


        // Each text area is deactivated while it is resized and given new text, then activated
        // again.
        this.leftList.deactivate();


        this.leftList.setSize(getWidth(), 80);


        this.leftList.setText(nameRows);


        this.leftList.activate();


        this.rightList.deactivate();


        this.rightList.setSize(getWidth(), 80);


        this.rightList.setText(scoreRows);


        this.rightList.activate();


        titlePanel.pack();


        scorePanel.pack();


        scoreNamePanel.pack();


        repaint();
    }
}
