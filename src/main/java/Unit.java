/*
 * Keeps every board object in one class: kind 0 units driven by a queued action, kind 1 blocks,
 * kind 2 objects that walk, fly and can be carried, and kind 3 timed effects, with the int array
 * attrs read differently per kind. The constructor appends each object to static intrusive lists 0
 * and 1. tickAll advances list 0 in order and then recycles what removeFromList queued on list 2,
 * while render and sortByDepth drive drawing by depthKey. Grid occupancy lives in BoardScreen
 * cells and is kept in step by occupy, isBlocked and move, and combat runs from probe through
 * fireAt into hit, splitDamage or linkTo. attach must run before anything else, and saveState and
 * loadState share one field order, saving references as serials and resolving them in a second
 * pass.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A Unit lives from its constructor, which links it into lists 0 and 1, until recycle, which
 * unlinks it and nulls attrs; after recycle it must not be advanced, rendered or saved.
 */
public final class Unit {
    // Runtime state for one game object on the board.
    // Positions are fixed point with 16 fractional bits, that is value * 0x10000.
    //
    // Every object has all fields; what they mean depends on `kind` and on the
    // kind-specific slots in `attrs`.
    private static final int[] thrownDamage = { 150, 250, 300, 200 };
    /**
     * Pixel offsets of a held object's centre from the body sprite position, indexed [unit
     * type][facing] as drawOverlay reads them; there is one row per typeStats row and one pair per
     * facing 0..3.
     */
    private static final int[][][] heldAnchors = {
        { { 45, 23 }, { 16, 22 }, { 18, 7 }, { 47, 9 } },
        { { 43, 30 }, { 20, 30 }, { 21, 24 }, { 42, 20 } },
        { { 43, 14 }, { 23, 15 }, { 20, 6 }, { 41, 4 } },
        { { 40, 40 }, { 18, 37 }, { 22, 24 }, { 46, 27 } },
        { { 47, 24 }, { 20, 26 }, { 17, 13 }, { 43, 11 } },
        { { 45, 15 }, { 21, 18 }, { 18, 5 }, { 40, 3 } },
        { { 43, 10 }, { 32, 32 }, { 20, 23 }, { 20, 8 } },
        { { 45, 40 }, { 23, 40 }, { 18, 28 }, { 44, 28 } }
    };
    /**
     * Per unit type: attack (attrs[17]), defence (attrs[18]) and the tier that sets speed. Row 0
     * deals 15 + 5*4 = 35 and takes (105 - 25) = 80 percent of incoming damage.
     */
    public static final int[][] typeStats = {
        { 4, 5, 1 },
        { 4, 2, 4 },
        { 3, 3, 4 },
        { 3, 4, 3 },
        { 5, 4, 2 },
        { 4, 4, 3 },
        { 3, 3, 5 },
        { 4, 3, 4 }
    };
    /**
     * Reach for the special per unit type in fixed-point cells: reachAlong along the facing
     * axis, reachAcross across it. 196608 is 3 cells and MAX_VALUE means any distance.
     */
    private static final int[] reachAlong = {
        196608, 262144, 262144, 163840, 131072, 131072, 262144, Integer.MAX_VALUE
    };
    private static final int[] reachAcross = {
        196608, 131072, 131072, 163840, 131072, 131072, 262144, Integer.MAX_VALUE
    };
    /**
     * Set by attach and cleared by release; spawning, scoring, slot lookups and every random roll
     * go through it.
     */
    private static GameEngine game;
    /**
     * Holds the 30 x 30 cell grid, the shared sprites and the board variant; isBlocked, occupy,
     * refreshCell and the effect constructors all dereference it.
     */
    private static BoardScreen board;
    /**
     * Shared scratch rectangles. refreshCell writes the screen position into tmpRectA, inSight
     * builds the target box in it and drawEffect reuses it for the -4 column, so its contents
     * never survive a call to any of these.
     */
    private static Rect tmpRectA = new Rect();
    /**
     * Filled by probe with the swept footprint when checkThrown is set; inSight reads it, so
     * inSight only gives meaningful answers from inside that probe call.
     */
    private static Rect tmpRectB = new Rect();
    /**
     * Current footprint that probe merges into tmpRectB with includeRect.
     */
    private static Rect tmpRectC = new Rect();
    // Three intrusive lists; list 2 queues objects for removal in tickAll.
    private static Unit[] listHead = new Unit[3];
    /**
     * Heads and tails for three lists. List 0 is the update, lookup and save order, list 1
     * receives every new object as well and is unlinked alongside list 0 in recycle, and list 2 is
     * the removal queue that tickAll empties after each walk.
     */
    private static Unit[] listTail = new Unit[3];
    /**
     * Lengths kept by appendTo and unlinkFrom; saveState writes listCounts[0] as the object count,
     * and sortByDepth stops doubling its run length once a run covers this many nodes.
     */
    private static int[] listCounts = new int[3];
    /**
     * Next serial handed out by the constructor; loadState resets it to one past the largest saved
     * serial so new objects do not reuse a restored id.
     */
    private static int nextSerial;
    /**
     * Number of kind 2 objects launched and still moving: a successful relaunch in tickMode adds
     * one, a stop removes one, and mode 3 relaunches only while it is below 12.
     */
    private static int spawnBudget;
    /**
     * Earliest time for the next relaunch. It is shared by every kind 2 object, so relaunches
     * across the whole board are at least 750 apart.
     */
    private static int nextSpawnTime;
    /**
     * Lane index cycled 0..6 by trySpawnEnemy; lane n enters at cell 1 + 4n, so lane 6 uses cell
     * 25.
     */
    private static int spawnCursor;
    /**
     * Number of -9 pickups created and not yet collected: createEffect raises it, tickScript
     * lowers it on collection, and chooseAction searches for pickups only while it is positive.
     */
    private static int pendingPickups;
    /**
     * Bits 0..3 record which of block types 3..6 spawnRandom has placed, so each special block
     * appears at most once until clearAll resets the mask.
     */
    private static int usedPowerMask;
    public Sprite sprite;
    /**
     * Meaning depends on kind. For effects it is the owner passed to createEffect, which hitCell
     * credits and never damages; a -9 pickup sets it to the unit that collected it, and -7, -5 and
     * -4 read the owner's position through it.
     */
    public Unit target;
    /**
     * Goal of a computer-controlled unit set by chooseAction: the active unit, a block, or a -9
     * pickup depending on mode attrs[38].
     */
    public Unit moveTarget;
    /**
     * Object carried by a kind 0 unit, set by linkTo and cleared by releaseLinked; attrs[16] holds
     * its serial, or -1 when nothing is held.
     */
    public Unit linkedUnit;
    /**
     * One previous and next pointer per list, so an object can be in lists 0, 1 and 2 at the same
     * time.
     */
    private Unit[] prevLinks = new Unit[3];
    private Unit[] nextLinks = new Unit[3];
    /**
     * Unique id used to save references and stored in slots that name other objects, such as
     * attrs[16] of a carrier and attrs[2] of a kind 2 object.
     */
    public int serial;
    public int kind; // selects the slot count and the per-kind update and drawing
    // Position is fixed-point in board cells (*0x10000); altitude is fixed-point too.
    public int posX;
    public int posY;
    public int altitude;
    /**
     * Footprint size in whole cells used by isBlocked, occupy, probe and move. Units and blocks
     * are 2 x 2; kind 2 objects switch between 2 x 1 and 1 x 2 in setMode as facing turns
     * horizontal or vertical.
     */
    public int widthCells;
    public int heightCells;
    /**
     * 0 moves toward smaller y, 1 toward larger x, 2 toward larger y and 3 toward smaller x, as
     * move applies it. spawnUnit starts at 4, so the setState call there sees a changed facing and
     * stores its random one.
     */
    public int facing;
    /**
     * Movement rate multiplied by delta through fixedMul in move; a bonus pickup of bit 4 adds
     * 32768 (half a cell) to it.
     */
    public int speed;
    /**
     * Draw-order key from refreshCell, or copied and tier-shifted by copyStateFrom; sortByDepth
     * places larger keys first.
     */
    public int depthKey;
    /**
     * Layer added to depthKey as 900 per tier in fixed point; effects use tiers 2..10 and a broken
     * block drops to tier 1.
     */
    public int tier;
    /**
     * Screen position from board.computeTilePos; draw, drawBlock and drawEffect apply their own
     * offsets, and the -8 digit effect edits drawY directly to rise.
     */
    public int drawX;
    public int drawY;
    /**
     * Rounded cell of the position. Units and blocks occupy the footprint starting here, and
     * probe, isTargetable and hitCell use it as the object's grid location.
     */
    public int cellX;
    public int cellY;
    /**
     * Length of attrs, chosen by kind in the constructor; saveState and loadState transfer exactly
     * this many slots for each object.
     */
    private int slotCount;
    public int[] attrs;
    /**
     * Prepares for a new board: recycles every object in list 0 and zeroes the serial, spawn,
     * pickup and power-mask counters.
     */
    public static final void clearAll() {
        clearList();
        nextSerial = 0;
        spawnBudget = 0;
        nextSpawnTime = 0;
        spawnCursor = 0;
        pendingPickups = 0;
        usedPowerMask = 0;
    }
    /**
     * Must be called before any spawn, tick or load, because nearly every method reaches the
     * engine or the screen through these static fields.
     */
    public static final void attach(GameEngine engine, BoardScreen screen) {
        game = engine;
        board = screen;
    }
    /**
     * Clears all objects and counters, then drops both references; attach is needed again before
     * further use.
     */
    public static final void release() {
        clearAll();
        game = null;
        board = null;
    }
    /**
     * Linear scan of list 0 comparing serials, returning null when nothing matches. loadState
     * calls it for each reference, so resolving a save costs time proportional to the square of
     * the object count.
     */
    public static final Unit findById(int id) {
        for (Unit unit = firstIn(0); unit != null; unit = unit.nextIn(0)) {
            if (unit.serial == id) {
                return unit;
            }
        }
        return null;
    }
    /**
     * Reads what saveState writes: the count, four counters, then each object's serial, kind,
     * thirteen int fields and slotCount slots, then three reference serials per object. Because
     * objects are rebuilt through the constructor in saved order, list 0 ends up in the writer's
     * order, and the reference block can be read against it one object at a time. Sprites are not
     * stored; only effects get one rebuilt below.
     */
    public static final void loadState(DataInputStream in) throws IOException {
        int count = in.readInt();
        // Starts at -1 so that an empty save leaves nextSerial at 0.
        int maxSerial = -1;
        spawnBudget = in.readInt();
        nextSpawnTime = in.readInt();
        spawnCursor = in.readInt();
        pendingPickups = in.readInt();
        for (int index = 0; index < count; index++) {
            int savedSerial = in.readInt();
            int savedKind = in.readInt();
            if (savedSerial > maxSerial) {
                maxSerial = savedSerial;
            }

            // The constructor takes a serial from nextSerial and appends to lists 0 and 1; the
            // serial is overwritten on the next line and nextSerial is corrected after the loop.
            Unit unit = new Unit(savedKind);
            unit.serial = savedSerial;
            unit.posX = in.readInt();
            unit.posY = in.readInt();
            unit.altitude = in.readInt();
            unit.widthCells = in.readInt();
            unit.heightCells = in.readInt();
            unit.facing = in.readInt();
            unit.speed = in.readInt();
            unit.depthKey = in.readInt();
            unit.tier = in.readInt();
            unit.drawX = in.readInt();
            unit.drawY = in.readInt();
            unit.cellX = in.readInt();
            unit.cellY = in.readInt();

            // slotCount comes from the kind just read, so the saved slot run must match the
            // constructor's count for that kind.
            for (int slot = 0; slot < unit.slotCount; slot++) {
                unit.attrs[slot] = in.readInt();
            }
        }

        nextSerial = maxSerial + 1;

        Unit unit;
        // Walks list 0 in the same order as saveState's second loop, reading target, moveTarget
        // and linked serials; -1 leaves the field null.
        for (unit = firstIn(0); unit != null; unit = unit.nextIn(0)) {
            int targetId = in.readInt();
            int moveTargetId = in.readInt();
            int linkedId = in.readInt();
            if (targetId != -1) {
                unit.target = findById(targetId);
            }

            if (moveTargetId != -1) {
                unit.moveTarget = findById(moveTargetId);
            }

            if (linkedId != -1) {
                unit.linkedUnit = findById(linkedId);
            }

            // A restored unit gets attrs[28] reset to 0, so its first walking step with now above
            // 0 toggles attrs[27] straight away instead of waiting for the saved deadline.
            if (unit.kind == 0) {
                unit.attrs[28] = 0;
            } else if (unit.kind == 3) {
                int effectType = unit.attrs[0];
                int startTime = unit.attrs[1];
                switch (effectType) {
                    // The frame is picked from the bonus bits in attrs[9], as in splitDamage.
                    // pendingPickups is not raised here; its saved value was read above.
                    case -9:
                        unit.sprite = new Sprite(board.getHintSprite());
                        int bonusFlags;
                        if (((bonusFlags = unit.attrs[9]) & 1) != 0) {
                            unit.sprite.setFrame(5, startTime);
                        } else if ((bonusFlags & 2) != 0) {
                            unit.sprite.setFrame(6, startTime);
                        } else if ((bonusFlags & 4) != 0) {
                            unit.sprite.setFrame(7, startTime);
                        } else {
                            unit.sprite.setFrame(11, startTime);
                        }
                        break;
                    case -8:
                        unit.sprite = new Sprite(board.getDigitSprite());
                        break;
                    case -7:
                        unit.sprite = new Sprite(board.getHintSprite());
                        unit.sprite.setFrame(8, startTime);
                        break;
                    case -6:
                        unit.sprite = new Sprite(board.getHintSprite());
                        unit.sprite.setFrame(3, startTime);
                        break;
                    case -5:
                        unit.sprite = new Sprite(board.getStepSprite());
                        unit.sprite.setFrame(0, startTime);
                        break;
                    // -4 effects have no sprite; drawEffect draws them as a box.
                    case -4:
                        break;
                    case -3:
                        unit.sprite = new Sprite(board.getTipSprite());
                        unit.sprite.setFrame(0, startTime);
                        break;
                    case -2:
                        unit.sprite = new Sprite(board.getMoveSprite());
                        break;
                    case -1:
                        unit.sprite = new Sprite(board.getMoveSprite());
                        break;
                    // Generic effects keep the type they were created with in attrs[10] and use it
                    // as the sprite frame.
                    default:
                        unit.sprite = new Sprite(board.getHintSprite());
                        unit.sprite.setFrame(unit.attrs[10], startTime);
                }
            }
        }
    }

    /**
     * Writes list 0 in order: a header of count and four counters, each object's fields and slots,
     * then a second block of three reference serials per object, with -1 for null. The split lets
     * loadState create every object before it resolves any link.
     */
    public static final void saveState(DataOutputStream out) throws IOException {
        // The count must equal the number of objects walked below; appendTo and unlinkFrom keep
        // listCounts[0] equal to the length of list 0.
        out.writeInt(listCounts[0]);
        out.writeInt(spawnBudget);
        out.writeInt(nextSpawnTime);
        out.writeInt(spawnCursor);
        out.writeInt(pendingPickups);

        Unit unit;
        int slot;
        for (unit = firstIn(0); unit != null; unit = unit.nextIn(0)) {
            out.writeInt(unit.serial);
            out.writeInt(unit.kind);
            out.writeInt(unit.posX);
            out.writeInt(unit.posY);
            out.writeInt(unit.altitude);
            out.writeInt(unit.widthCells);
            out.writeInt(unit.heightCells);
            out.writeInt(unit.facing);
            out.writeInt(unit.speed);
            out.writeInt(unit.depthKey);
            out.writeInt(unit.tier);
            out.writeInt(unit.drawX);
            out.writeInt(unit.drawY);
            out.writeInt(unit.cellX);
            out.writeInt(unit.cellY);

            for (slot = 0; slot < unit.slotCount; slot++) {
                out.writeInt(unit.attrs[slot]);
            }
        }

        for (unit = firstIn(0); unit != null; unit = unit.nextIn(0)) {
            if (unit.target != null) {
                out.writeInt(unit.target.serial);
            } else {
                out.writeInt(-1);
            }

            if (unit.moveTarget != null) {
                out.writeInt(unit.moveTarget.serial);
            } else {
                out.writeInt(-1);
            }

            if (unit.linkedUnit != null) {
                out.writeInt(unit.linkedUnit.serial);
            } else {
                out.writeInt(-1);
            }
        }
    }

    /**
     * Chooses the attrs length per kind (41, 8, 6 or 11); any other kind leaves slotCount at 0 and
     * an empty attrs. Every new object is appended to lists 0 and 1 at once, so it is ticked and
     * saved from creation on, and callers fill position and slots afterwards.
     */
    public Unit(int kind) {
        this.kind = kind;
        this.serial = nextSerial++;
        switch (kind) {
            case 0:
                this.slotCount = 41;
                break;
            case 1:
                this.slotCount = 8;
                break;
            case 2:
                this.slotCount = 6;
                break;
            case 3:
                this.slotCount = 11;
        }

        this.attrs = new int[this.slotCount];
        appendTo(this, 0);
        appendTo(this, 1);
    }

    /**
     * Per-kind update: kind 0 runs the step state machine, kind 1 blocks have no per-tick work,
     * kind 2 runs tickMode and kind 3 runs tickScript.
     */
    public final void advance(int now, int delta) throws IOException {
        switch (this.kind) {
            case 0:
                this.step(now, delta);
                break;
            case 1:
                break;
            case 2:
                this.tickMode(now, delta);
                break;
            case 3:
                this.tickScript(now, delta);
        }
    }

    /**
     * Per-kind drawing with the same dispatch as advance; the call order, and so the visual
     * stacking, is the caller's list order.
     */
    public final void render(Painter painter) {
        switch (this.kind) {
            case 0:
                this.draw(painter);
                break;
            case 1:
                this.drawBlock(painter);
                break;
            case 2:
                this.drawSprite(painter);
                break;
            case 3:
                this.drawEffect(painter);
        }
    }

    /**
     * Advances list 0 in order, then empties list 2. Objects created during the walk are appended
     * at the tail and are advanced in the same tick; objects queued for removal stay in list 0
     * until the second loop, so they can still be advanced once more if they sit later in the
     * walk.
     */
    public static final void tickAll(int now, int delta) throws IOException {
        for (Unit unit = firstIn(0); unit != null; unit = unit.nextIn(0)) {
            unit.advance(now, delta);
        }

        Unit next;
        // next is read before unlinking because recycle clears the object's links.
        for (Unit unit = firstIn(2); unit != null; unit = next) {
            next = unit.nextIn(2);
            unlinkFrom(unit, 2);
            unit.recycle();
        }
    }

    // Bottom-up merge sort of one list, largest depthKey first.
    public static final void sortByDepth(int list) {
        // Bottom-up passes merge neighbouring runs of runLength nodes, doubling the length until
        // one run covers the list; lists of 0 or 1 nodes skip the loop. Example: 5 nodes take
        // passes with run lengths 1, 2 and 4.
        for (int runLength = 1; runLength < listCounts[list]; runLength <<= 1) {
            // The list is rebuilt from empty by appending picked nodes at the tail, while left and
            // right keep walking the old nextLinks; each pointer is read before its node is
            // appended, so the old order is still intact where it is read.
            Unit left = listHead[list];
            listHead[list] = null;
            listTail[list] = null;
            Unit right;
            for (; left != null; left = right) {
                right = left;
                int rightCount = runLength;
                int leftCount;
                // Moves right past up to runLength nodes; leftCount ends as the real size of the
                // left run, which is shorter only at the end of the list.
                for (leftCount = 0; leftCount < runLength && right != null; leftCount++, right = right.nextLinks[list]) {
                }

                // Merge until the left run is used up and the right run is either used up or cut
                // short by the end of the list.
                while (leftCount != 0 || rightCount != 0 && right != null) {
                    Unit picked;
                    if (leftCount == 0) {
                        picked = right;
                        right = right.nextLinks[list];
                        rightCount--;
                    } else if (rightCount != 0 && right != null) {
                        boolean takeLeft = false;

                        // On equal depthKey a block (kind 1) goes before a kind 2 object and a
                        // kind 2 object before a kind 0 unit; for any other pair the right node is
                        // taken first.
                        if (left.depthKey > right.depthKey) {
                            takeLeft = true;
                        } else if (left.depthKey == right.depthKey) {
                            if (left.kind == 1 && right.kind == 2) {
                                takeLeft = true;
                            } else if (left.kind == 2 && right.kind == 0) {
                                takeLeft = true;
                            }
                        }

                        if (takeLeft) {
                            picked = left;
                            left = left.nextLinks[list];
                            leftCount--;
                        } else {
                            picked = right;
                            right = right.nextLinks[list];
                            rightCount--;
                        }
                    } else {
                        picked = left;
                        left = left.nextLinks[list];
                        leftCount--;
                    }

                    if (listTail[list] != null) {
                        picked.prevLinks[list] = listTail[list];
                        listTail[list].nextLinks[list] = picked;
                    } else {
                        listHead[list] = picked;
                    }

                    listTail[list] = picked;
                }
            }

            // Terminates the rebuilt chain: the last appended node can still carry a nextLinks
            // pointer from the old order, and the head's prevLinks must be null.
            listHead[list].prevLinks[list] = null;
            listTail[list].nextLinks[list] = null;
        }
    }

    /**
     * Repeats until list 0 is empty; recycle unlinks the head each time, so each round removes one
     * object.
     */
    public static final void clearList() {
        Unit unit;
        while ((unit = firstIn(0)) != null) {
            unit.recycle();
        }
    }

    /**
     * Only queues the object on list 2. It stays in lists 0 and 1 until tickAll recycles it, so it
     * can still be drawn and found by scans in the meantime.
     */
    public final void removeFromList() {
        appendTo(this, 2);
    }

    /**
     * Unlinks from lists 0 and 1 and drops references, links and attrs. It neither touches board
     * cells, so callers release occupancy first, nor unlinks list 2, which tickAll does before
     * calling it.
     */
    public final void recycle() {
        unlinkFrom(this, 0);
        unlinkFrom(this, 1);
        this.sprite = null;
        this.linkedUnit = null;
        this.target = null;
        this.moveTarget = null;

        for (int list = 0; list < 3; list++) {
            this.prevLinks[list] = null;
            this.nextLinks[list] = null;
        }

        this.attrs = null;
    }

    /**
     * Constant-time tail insert that also sets the node's own next to null. The object must not
     * already be in that list, or the chain and count go wrong.
     */
    private static void appendTo(Unit unit, int list) {
        if (listTail[list] != null) {
            unit.nextLinks[list] = null;
            unit.prevLinks[list] = listTail[list];
            listTail[list].nextLinks[list] = unit;
            listTail[list] = unit;
        } else {
            unit.nextLinks[list] = null;
            unit.prevLinks[list] = null;
            listHead[list] = listTail[list] = unit;
        }

        listCounts[list]++;
    }

    /**
     * Patches the neighbours, or head and tail at the ends, and decrements the count. The unit's
     * own links are left as they are, and the unit must actually be in that list.
     */
    private static void unlinkFrom(Unit unit, int list) {
        Unit next = unit.nextLinks[list];
        Unit prev = unit.prevLinks[list];
        if (next != null) {
            next.prevLinks[list] = prev;
        } else {
            listTail[list] = prev;
        }

        if (prev != null) {
            prev.nextLinks[list] = next;
        } else {
            listHead[list] = next;
        }

        listCounts[list]--;
    }

    /**
     * Head of list 0, 1 or 2, or null when the list is empty.
     */
    public static final Unit firstIn(int list) {
        return listHead[list];
    }

    public static final Unit lastIn(int list) {
        return listTail[list];
    }

    public final Unit nextIn(int list) {
        return this.nextLinks[list];
    }

    public final Unit prevIn(int list) {
        return this.prevLinks[list];
    }

    /**
     * Tests the widthCells x heightCells footprint starting at (x, y) on the 30 x 30 grid. Any
     * part off the grid counts as blocked, and cells holding this object or ignored count as free.
     * Example: a 2 x 2 footprint at x 28 ends at 30 and is checked; at x 29 it ends at 31 and is
     * blocked.
     */
    public final boolean isBlocked(int x, int y, Unit ignored) {
        if (x >= 0 && y >= 0) {
            int endX = x + this.widthCells;
            int endY = y + this.heightCells;
            if (endX <= 30 && endY <= 30) {
                for (int cx = x; cx < endX; cx++) {
                    for (int cy = y; cy < endY; cy++) {
                        Unit occupant;
                        if ((occupant = board.getCell(cx, cy)) != null && occupant != this && occupant != ignored) {
                            return true;
                        }
                    }
                }

                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Writes this object, or null when place is false, into every footprint cell. Clearing writes
     * null whoever holds the cell, so callers must pass the same origin they placed at.
     */
    public final void occupy(int x, int y, boolean place) {
        if (this.widthCells == 1 && this.heightCells == 1) {
            if (place) {
                board.setCell(x, y, this);
            } else {
                board.setCell(x, y, null);
            }
        } else {
            int endX = x + this.widthCells;
            int endY = y + this.heightCells;
            if (place) {
                for (int cx = x; cx < endX; cx++) {
                    for (int cy = y; cy < endY; cy++) {
                        board.setCell(cx, cy, this);
                    }
                }
            } else {
                for (int cx = x; cx < endX; cx++) {
                    for (int cy = y; cy < endY; cy++) {
                        board.setCell(cx, cy, null);
                    }
                }
            }
        }
    }

    /**
     * Puts this object exactly where other is on screen and grid. depthKey keeps this object's own
     * layer: a tier 4 effect copying a tier 3 unit gets the unit's key plus 900 in fixed point.
     */
    public final void copyStateFrom(Unit other) {
        this.posX = other.posX;
        this.posY = other.posY;
        this.altitude = other.altitude;
        this.drawX = other.drawX;
        this.drawY = other.drawY;
        this.cellX = other.cellX;
        this.cellY = other.cellY;
        this.depthKey = other.depthKey;
        if (other.tier != this.tier) {
            this.depthKey += GameCanvasScreen.intToFixed(900 * (this.tier - other.tier));
        }
    }

    /**
     * Must follow every change of position, altitude or tier. The cell comes from rounding posX
     * and posY, and depthKey is 900 per tier plus posX weighted by boardRows and posY weighted by
     * boardCols, all in fixed point.
     */
    public final void refreshCell() {
        board.computeTilePos(this.posX, this.posY, this.altitude, tmpRectA);
        this.drawX = tmpRectA.left;
        this.drawY = tmpRectA.top;
        this.cellX = GameCanvasScreen.fixedToInt(GameCanvasScreen.fixedRound(this.posX));
        this.cellY = GameCanvasScreen.fixedToInt(GameCanvasScreen.fixedRound(this.posY));
        int depthX = GameCanvasScreen.fixedMul(this.posX, BoardScreen.boardRows);
        int depthY = GameCanvasScreen.fixedMul(this.posY, BoardScreen.boardCols);
        this.depthKey = GameCanvasScreen.intToFixed(900 * this.tier) + depthX + depthY;
    }

    /**
     * Moves distance along facing, with negative distances moving backwards as knockback and drift
     * use. With checkCells the target is clamped to the board and, when the rounded cell changes,
     * the new footprint must be free, after which occupancy moves with the unit. Returns false
     * only when blocked, leaving the position unchanged; a facing outside 0..3 moves nowhere and
     * still returns true.
     */
    private boolean move(int distance, boolean checkCells) {
        int dx = 0;
        int dy = 0;
        switch (this.facing) {
            case 0:
                dy = -distance;
                break;
            case 1:
                dx = distance;
                break;
            case 2:
                dy = distance;
                break;
            case 3:
                dx = -distance;
        }

        if (checkCells) {
            // Clamps so the position stays between 0 and one cell short of the board size on each
            // axis.
            int newX = GameCanvasScreen.clampInt(this.posX + dx, 0, BoardScreen.boardCols - 65536);
            int newY = GameCanvasScreen.clampInt(this.posY + dy, 0, BoardScreen.boardRows - 65536);
            // Adding 32768, half a cell, rounds to the nearest cell: posX 98304 (1.5 cells)
            // becomes 131072 and maps to cell 2.
            int newCellX = GameCanvasScreen.fixedToInt(newX + 32768);
            int newCellY = GameCanvasScreen.fixedToInt(newY + 32768);
            if (this.cellX == newCellX && this.cellY == newCellY) {
                this.posX = newX;
                this.posY = newY;
            } else {
                if (this.isBlocked(newCellX, newCellY, null)) {
                    return false;
                }

                this.occupy(this.cellX, this.cellY, false);
                this.occupy(newCellX, newCellY, true);
                this.posX = newX;
                this.posY = newY;
            }
        } else {
            this.posX += dx;
            this.posY += dy;
        }

        this.refreshCell();
        return true;
    }

    /**
     * Accepts other only when its cell is within one cell of (x, y) on both axes. A kind 0 unit
     * must be alive, outside states 8 and 9, and within 137625 (about 2.1 cells) of this object on
     * both axes; a block must have health; a kind 2 object qualifies only when the prober is not
     * kind 2 and it is in neither mode 1 nor mode 2.
     */
    private boolean isTargetable(int x, int y, Unit other) {
        int cellDistX = Math.abs(x - other.cellX);
        int cellDistY = Math.abs(y - other.cellY);
        if (cellDistX <= 1 && cellDistY <= 1) {
            switch (other.kind) {
                case 0:
                    if (other.attrs[1] > 0 && other.attrs[15] != 9 && other.attrs[15] != 8) {
                        int dx = this.posX - other.posX;
                        int dy = this.posY - other.posY;
                        int range = 137625;
                        if (Math.abs(dx) < range && Math.abs(dy) < range) {
                            return true;
                        }
                    }
                    break;
                case 1:
                    if (other.attrs[1] > 0) {
                        return true;
                    }
                    break;
                case 2:
                    if (this.kind != 2 && other.attrs[1] != 2 && other.attrs[1] != 1) {
                        return true;
                    }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Kind 0 deals 15 + 5 * attack, so attack 4 gives 35. A thrown object deals thrownDamage
     * indexed by its type 0..3. A thrown target is not damaged but picked up by this unit.
     */
    private void fireAt(Unit other, int now) {
        // Damage comes from the attacker's kind: a unit's attack stat, or the thrown table by the
        // object's type.
        int damage;
        if (this.kind == 0) {
            damage = 15 + 5 * this.attrs[17];
        } else {
            damage = thrownDamage[this.attrs[0]];
        }

        // A kind 2 target goes to linkTo, which ignores the damage value.
        switch (other.kind) {
            case 0:
                other.hit(this, damage, now);
                break;
            case 1:
                other.splitDamage(this, damage, now);
                break;
            case 2:
                other.linkTo(this, damage, now);
        }
    }

    // Looks at the cells in front of this object and returns the first thing it can reach.
    private Unit probe(int now, boolean fire, boolean checkThrown, boolean hitBlocks) {
        // The front line is one cell past the footprint along facing, clamped to the board; at an
        // edge the probe scans the edge line itself, which the footprint may share.
        int frontX = this.cellX;
        int frontY = this.cellY;
        switch (this.facing) {
            case 0:
                if (--frontY < 0) {
                    frontY = 0;
                }
                break;
            case 1:
                if ((frontX += this.widthCells) >= 30) {
                    frontX = 29;
                }
                break;
            case 2:
                if ((frontY += this.heightCells) >= 30) {
                    frontY = 29;
                }
                break;
            case 3:
                if (--frontX < 0) {
                    frontX = 0;
                }
        }

        // Builds in tmpRectB the union of the front-shifted footprint and the current one; inSight
        // tests flying objects against it, since they are never on the grid.
        if (checkThrown) {
            tmpRectB.left = frontX;
            tmpRectB.top = frontY;
            tmpRectB.width = this.widthCells;
            tmpRectB.height = this.heightCells;
            tmpRectC.left = this.cellX;
            tmpRectC.top = this.cellY;
            tmpRectC.width = this.widthCells;
            tmpRectC.height = this.heightCells;
            tmpRectB.includeRect(tmpRectC);
        }

        // Horizontal facings scan one column, x = frontX, over the footprint height; vertical ones
        // scan one row, y = frontY, over its width. The first acceptable object along that line is
        // returned, and fired at when fire is set.
        if (this.facing != 0 && this.facing != 2) {
            int endY = frontY + this.heightCells;
            int x = frontX;

            for (int y = frontY; y < endY; y++) {
                Unit found = null;
                Unit occupant;
                if ((occupant = board.getCell(x, y)) != null) {
                    if (occupant != this) {
                        found = occupant;
                        // Blocks are skipped unless hitBlocks is set, and a kind 2 prober skips
                        // the unit whose serial it holds in attrs[2], so it cannot hit its own
                        // thrower.
                        if (occupant.kind == 1 && !hitBlocks || this.kind == 2 && this.attrs[2] == found.serial) {
                            found = null;
                        }
                    }
                } else if (checkThrown) {
                    for (Unit other = firstIn(0); other != null; other = other.nextIn(0)) {
                        if (other.kind == 2 && this.inSight(other)) {
                            found = other;
                            break;
                        }
                    }
                }

                // The distance rule in isTargetable is applied from the scanned cell, not from
                // this object's cell.
                if (found != null && this.isTargetable(x, y, found)) {
                    if (fire) {
                        this.fireAt(found, now);
                    }

                    return found;
                }
            }
        } else {
            // Same scan for facings 0 and 2, along the row in front.
            int endX = frontX + this.widthCells;
            int y = frontY;

            for (int x = frontX; x < endX; x++) {
                Unit found = null;
                Unit occupant;
                if ((occupant = board.getCell(x, y)) != null) {
                    if (occupant != this) {
                        found = occupant;
                        if (occupant.kind == 1 && !hitBlocks || this.kind == 2 && this.attrs[2] == found.serial) {
                            found = null;
                        }
                    }
                } else if (checkThrown) {
                    for (Unit other = firstIn(0); other != null; other = other.nextIn(0)) {
                        if (other.kind == 2 && this.inSight(other)) {
                            found = other;
                            break;
                        }
                    }
                }

                if (found != null && this.isTargetable(x, y, found)) {
                    if (fire) {
                        this.fireAt(found, now);
                    }

                    return found;
                }
            }
        }

        return null;
    }

    /**
     * Gives other a two-cell box laid across its facing, vertical when it moves horizontally and
     * horizontal otherwise. The box must overlap probe's tmpRectB, and the centres must be less
     * than 163840 (2.5 cells) apart on both axes.
     */
    private boolean inSight(Unit other) {
        tmpRectA.left = other.cellX;
        tmpRectA.top = other.cellY;
        tmpRectA.width = 1;
        tmpRectA.height = 1;
        if (other.facing != 0 && other.facing != 2) {
            tmpRectA.top--;
            tmpRectA.height = 2;
        } else {
            tmpRectA.left--;
            tmpRectA.width = 2;
        }

        if (tmpRectB.overlaps(tmpRectA)) {
            int dx = this.posX - other.posX;
            int dy = this.posY - other.posY;
            if (Math.abs(dx) < 163840 && Math.abs(dy) < 163840) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds whom damage is credited to: a unit credits itself, any other object the unit whose
     * serial is in attrs[2], such as the thrower of a kind 2 object. Returns null when no object
     * in list 0 has that serial.
     */
    private Unit resolveLeader() {
        if (this.kind == 0) {
            return this;
        } else {
            for (Unit unit = firstIn(0); unit != null; unit = unit.nextIn(0)) {
                if (unit.serial == this.attrs[2]) {
                    return unit;
                }
            }

            return null;
        }
    }

    /**
     * Picks the dominant axis toward other, with ties going to the horizontal axis and zero
     * offsets giving 1. Example: dx of -3 cells and dy of 2 cells gives 3.
     */
    private int directionTo(Unit other) {
        int dx = other.posX - this.posX;
        int dy = other.posY - this.posY;
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx >= 0) {
                return 1;
            } else {
                return 3;
            }
        } else if (dy >= 0) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Builds a kind 0 unit from engine slot data: type from getSlotId, control from getSlotValue
     * (0 lets chooseAction drive it). It starts with health 1000 and a full ratio, no charge, an
     * empty action queue, nothing held, and attack and defence from typeStats. A unit is placed on
     * the grid, given a screen position and a -7 marker only when x and y are both non-negative;
     * otherwise the caller must place it.
     */
    public static final Unit spawnUnit(int slot, int x, int y) {
        int unitType = game.getSlotId(slot);
        int control = game.getSlotValue(slot);
        Unit unit = new Unit(0);
        game.setSlotObject(slot, unit);
        unit.posX = GameCanvasScreen.intToFixed(x);
        unit.posY = GameCanvasScreen.intToFixed(y);
        unit.altitude = 0;
        unit.widthCells = 2;
        unit.heightCells = 2;
        unit.facing = 4;
        unit.tier = 3;
        unit.attrs[0] = unitType;
        unit.attrs[1] = 1000;
        unit.attrs[2] = 65536;
        unit.attrs[3] = control;
        unit.attrs[5] = 0;
        unit.attrs[4] = 0;
        unit.attrs[14] = 0;
        unit.attrs[15] = 0;
        unit.attrs[16] = -1;
        unit.attrs[22] = slot;
        unit.attrs[23] = 0;
        unit.attrs[24] = 0;
        unit.attrs[27] = 1;
        unit.attrs[28] = 0;
        unit.attrs[29] = 0;
        unit.attrs[30] = 0;
        unit.attrs[31] = 0;
        unit.attrs[32] = 0;
        unit.attrs[33] = 0;
        unit.attrs[34] = 0;
        unit.attrs[35] = 0;
        unit.attrs[17] = typeStats[unitType][0];
        unit.attrs[18] = typeStats[unitType][1];
        unit.attrs[36] = 0;
        unit.attrs[37] = 0;
        // Starting chooseAction mode; 2 makes a computer unit first look for a block to attack.
        unit.attrs[38] = 2;
        unit.attrs[39] = 0;
        unit.attrs[40] = 0;
        // For a type whose third typeStats entry is 1, the factor is 1400 + 120 = 1520 before the
        // fixedMul scaling, and each further step adds 120.
        unit.speed = GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(1400 + 120 * typeStats[unitType][2]), 66);
        // Random facing; the state is already 0, so only the facing differs from the initial 4 and
        // is stored.
        unit.setState(0, game.nextBoundedMersenne(4), 0);
        if (x >= 0 && y >= 0) {
            unit.occupy(x, y, true);
            unit.refreshCell();
            createEffect(unit, -7, 0);
        }

        return unit;
    }

    // Queues an action in the 8-entry ring buffer at attrs[6..13].
    public final void pushAction(int action) {
        // attrs[4] is the read index and attrs[5] the count; a full queue of 8 drops the new
        // action. Example: index 6 with count 3 writes at 6 + 3 - 8 = 1.
        if (this.attrs[5] < 8) {
            int index;
            if ((index = this.attrs[4] + this.attrs[5]) >= 8) {
                index -= 8;
            }

            this.attrs[6 + index] = action;
            this.attrs[5]++;
        }
    }

    /**
     * The caller must first check attrs[5] > 0, as step does; the read index wraps from 8 to 0.
     */
    private int popAction() {
        int index = this.attrs[4];
        int action = this.attrs[6 + index];
        this.attrs[5]--;
        this.attrs[4]++;
        if (this.attrs[4] == 8) {
            this.attrs[4] = 0;
        }

        return action;
    }

    /**
     * Always clears attrs[29], the flag that makes draw use frame 28. Only a change of state or
     * facing records the state, its start time attrs[26] and the facing, then runs entry work:
     * state 2 sets its end time 450 later and clears the strike flag attrs[25], state 3 frees the
     * unit's grid cells, and state 7 computes a stop cell two cells against the facing and lifts
     * the unit to one cell.
     */
    private void setState(int state, int newFacing, int now) {
        this.attrs[29] = 0;
        if (this.attrs[15] != state || this.facing != newFacing) {
            this.attrs[15] = state;
            this.attrs[26] = now;
            this.facing = newFacing;
            switch (state) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                default:
                    break;
                case 2:
                    this.attrs[19] = now + 450;
                    this.attrs[25] = 0;
                    break;
                case 3:
                    this.occupy(this.cellX, this.cellY, false);
                    break;
                case 7: {
                    int targetX = this.cellX;
                    int targetY = this.cellY;
                    switch (this.facing) {
                        case 0:
                            targetY += 2;
                            break;
                        case 1:
                            targetX -= 2;
                            break;
                        case 2:
                            targetY -= 2;
                            break;
                        case 3:
                            targetX += 2;
                    }

                    // Stored clamped to 0..29; state 7 in step compares the reached cell with this
                    // pair to end the knockback.
                    this.attrs[20] = GameCanvasScreen.clampInt(targetX, 0, 29);
                    this.attrs[21] = GameCanvasScreen.clampInt(targetY, 0, 29);
                    this.altitude = 65536;
                }
            }

        }
    }

    /**
     * With nothing held, acting is an attack: probe fires at the first thing in front, flying
     * objects and blocks included. Otherwise the held object is thrown: placed at this unit, given
     * a velocity of 393216 (6 cells) along facing in its attrs[4] and attrs[5], and switched to
     * mode 1 so tickMode flies it.
     */
    private void releaseLinked(int now) {
        if (this.attrs[16] == -1) {
            this.probe(now, true, true, true);
        } else {
            Unit held = this.linkedUnit;
            this.attrs[16] = -1;
            this.linkedUnit = null;
            held.posX = this.posX;
            held.posY = this.posY;
            held.attrs[4] = 0;
            held.attrs[5] = 0;
            switch (this.facing) {
                case 0:
                    held.attrs[5] = -393216;
                    break;
                case 1:
                    held.attrs[4] = 393216;
                    break;
                case 2:
                    held.attrs[5] = 393216;
                    break;
                case 3:
                    held.attrs[4] = -393216;
            }

            held.setMode(1, this.facing, now);
            SoundEffects.playSound(4, 1);
        }
    }

    /**
     * Kind 0 update. Pops at most one queued action, runs the state machine on attrs[15], then
     * steps the bar-clock countdown in attrs[36] and attrs[37].
     */
    private void step(int now, int delta) throws IOException {
        int action = -1;
        if (this.attrs[5] > 0) {
            action = this.popAction();
        }

        switch (this.attrs[15]) {
            case 0:
            case 1:
                // Computer-controlled units queue their next choice here; it is only popped on a
                // later tick, because this tick's action was taken above.
                if (!board.hasVariant() && this.attrs[3] == 0) {
                    this.chooseAction(now, delta);
                }

                if (action != -1) {
                    // Actions are dropped while attrs[32] is set by explode, or while any unit's
                    // special is running (board variant set).
                    if (this.attrs[32] != 0 || board.hasVariant()) {
                        action = -1;
                    }

                    if (action != -1) {
                        // Action codes: 0 stops, 1..4 walk with facing action - 1, 5 enters state
                        // 2 to attack or throw, 6 starts the special when charge attrs[23] is
                        // full.
                        switch (action) {
                            case 0:
                                this.setState(0, this.facing, now);
                                break;
                            case 1:
                                this.setState(1, 0, now);
                                break;
                            case 2:
                                this.setState(1, 1, now);
                                break;
                            case 3:
                                this.setState(1, 2, now);
                                break;
                            case 4:
                                this.setState(1, 3, now);
                                break;
                            case 5:
                                this.setState(2, this.facing, now);
                                break;
                            case 6:
                                // The special spends all charge, stores this unit's type as the
                                // board variant, which blocks actions for everyone, and enters
                                // state 9. The other main unit, if alive, is forced back to state
                                // 0, cancelling whatever it was doing.
                                if (this.attrs[23] == 1000 && !board.hasVariant()) {
                                    this.attrs[23] = 0;
                                    this.attrs[24] = 0;
                                    board.setBarClock(now);
                                    board.setVariant(this.attrs[0]);
                                    this.setState(9, this.facing, now);
                                    Unit active = board.getActiveCell();
                                    Unit second = board.getSecondCell();
                                    if (this == active) {
                                        if (second != null && second.attrs[1] > 0) {
                                            second.setState(0, second.facing, now);
                                        }
                                    } else if (active.attrs[1] > 0) {
                                        active.setState(0, active.facing, now);
                                    }
                                }
                        }
                    }
                }

                if (this.attrs[15] == 1) {
                    // A blocked move by a unit with attrs[3] set to 1 tries to slide into a
                    // neighbouring free lane; computer-controlled units just stay blocked.
                    if (!this.move(GameCanvasScreen.fixedMul(this.speed, delta), true) && this.attrs[3] == 1) {
                        // Blocked: try to slide sideways onto a neighbouring free cell line.
                        int offset = -32768;
                        this.occupy(this.cellX, this.cellY, false);

                        // Two attempts snap the cross-axis position after shifting it by -0.5 and
                        // then +0.5 cell; the unit's cells are cleared for the test and re-marked
                        // at the final cell after the loop.
                        for (int attempt = 0; attempt < 2; attempt++) {
                            if (this.facing != 3 && this.facing != 1) {
                                int snappedX = GameCanvasScreen.fixedRound(this.posX + offset);
                                // A snap is only tried when it moves less than the offset plus
                                // 25000, about 0.88 cells.
                                if (Math.abs(snappedX - this.posX) < Math.abs(offset) + 25000) {
                                    int oldX = this.posX;
                                    this.posX = snappedX;
                                    this.refreshCell();
                                    if (!this.isBlocked(this.cellX, this.cellY, this)) {
                                        if (this.posX > oldX) {
                                            // Once a free lane is found, the position is set 32766
                                            // from the cell centre on the side it came from, the
                                            // nearest point that still rounds into that cell.
                                            this.posX = GameCanvasScreen.intToFixed(this.cellX) - 32766;
                                        } else {
                                            this.posX = GameCanvasScreen.intToFixed(this.cellX) + 32766;
                                        }

                                        this.refreshCell();
                                        break;
                                    }

                                    this.posX = oldX;
                                    this.refreshCell();
                                }
                            } else {
                                int snappedY = GameCanvasScreen.fixedRound(this.posY + offset);
                                if (Math.abs(snappedY - this.posY) < Math.abs(offset) + 25000) {
                                    int oldY = this.posY;
                                    this.posY = snappedY;
                                    this.refreshCell();
                                    if (!this.isBlocked(this.cellX, this.cellY, this)) {
                                        if (this.posY > oldY) {
                                            this.posY = GameCanvasScreen.intToFixed(this.cellY) - 32766;
                                        } else {
                                            this.posY = GameCanvasScreen.intToFixed(this.cellY) + 32766;
                                        }

                                        this.refreshCell();
                                        break;
                                    }

                                    this.posY = oldY;
                                    this.refreshCell();
                                }
                            }

                            offset += 65536;
                        }

                        this.occupy(this.cellX, this.cellY, true);
                    }

                    // While walking, attrs[27] flips every 200 and attrs[34], the offset
                    // drawBounce uses, follows it: 2 when flipping to 1, 0 when flipping to 0, and
                    // 1 during the last 100 before each flip.
                    if (now > this.attrs[28]) {
                        this.attrs[28] = now + 200;
                        if (this.attrs[27] != 0) {
                            this.attrs[27] = 0;
                            this.attrs[34] = 0;
                        } else {
                            this.attrs[27] = 1;
                            this.attrs[34] = 2;
                        }
                    } else if (now > this.attrs[28] - 100) {
                        this.attrs[34] = 1;
                    }
                }
                break;
            case 2:
                // The state 2 strike happens once: immediately when holding something, otherwise
                // after 225 of wind-up. attrs[25] marks it done, and the unit returns to state 0
                // at attrs[19], 450 after entry.
                if (this.attrs[25] == 0) {
                    if (this.attrs[16] != -1 || now - this.attrs[26] > 225) {
                        this.attrs[34] = 2;
                        this.attrs[25] = 1;
                        this.releaseLinked(now);
                    } else {
                        this.attrs[34] = 0;
                    }
                }

                if (now >= this.attrs[19]) {
                    this.setState(0, this.facing, now);
                }
                break;
            case 3:
                // State 3 is a downed unit, reported to the board each tick; nothing in this class
                // leaves it.
                board.onUnitDown(this);
                break;
            case 4: {
                int elapsed = now - this.attrs[26];
                // State 4 rises linearly with elapsed time until above 4 cells (262144), then
                // falls in state 5, drifting against its facing by half a cell per delta unit all
                // the while.
                this.altitude = GameCanvasScreen.fixedMul(131072, GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(elapsed), 66));
                if (this.altitude > 262144) {
                    this.setState(5, this.facing, now);
                }

                this.refreshCell();
                this.move(-GameCanvasScreen.fixedMul(32768, delta), true);
                break;
            }
            case 5: {
                int elapsed = now - this.attrs[26];
                int seconds = GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(elapsed), 66);
                // State 5 falls from 4 cells by a quadratic in the scaled time; on reaching 0 it
                // is clamped and enters state 6.
                this.altitude = 262144 - GameCanvasScreen.fixedMul(131072, GameCanvasScreen.fixedMul(seconds, seconds));
                if (this.altitude < 0) {
                    this.altitude = 0;
                    this.setState(6, this.facing, now);
                }

                this.refreshCell();
                this.move(-GameCanvasScreen.fixedMul(32768, delta), true);
                break;
            }
            case 6: {
                int elapsed;
                // State 6 bounces until 1300 has passed, then enters state 3. elapsed >> 9 counts
                // bounces 512 long, the amplitude shrinks by one 10240 step per bounce from 8
                // steps, and odd bounces descend from the peak while even ones rise.
                if ((elapsed = now - this.attrs[26]) > 1300) {
                    this.setState(3, this.facing, now);
                } else {
                    this.move(-GameCanvasScreen.fixedMul(32768, delta), true);
                    int bounce = elapsed >> 9;
                    int phase = GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(elapsed & 511), 66);
                    int amplitude = GameCanvasScreen.fixedMul(10240, GameCanvasScreen.intToFixed(8 - bounce));
                    int height = GameCanvasScreen.fixedMul(amplitude, phase);
                    if ((bounce & 1) != 0) {
                        this.altitude = GameCanvasScreen.fixedMul(amplitude, GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(512), 66)) - height;
                    } else {
                        this.altitude = height;
                    }
                }
                break;
            }
            case 7: {
                // State 7 slides back 2 cells per delta unit while the altitude falls from one
                // cell. It ends on reaching the stop cell set on entry, or when the slide is
                // blocked and blockedByPeer returns true; a broken block lets it continue.
                int knockback = GameCanvasScreen.fixedMul(131072, delta);
                if (this.altitude > 0) {
                    int elapsed = now - this.attrs[26];
                    int seconds = GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(elapsed), 66);
                    this.altitude = 65536 - GameCanvasScreen.fixedMul(131072, GameCanvasScreen.fixedMul(seconds, seconds));
                    if (this.altitude < 0) {
                        this.altitude = 0;
                    }

                    this.refreshCell();
                }

                if (!this.move(-knockback, true)) {
                    if (this.blockedByPeer(now)) {
                        this.altitude = 0;
                        this.refreshCell();
                        this.setState(0, this.facing, now);
                    }
                } else if (this.cellX == this.attrs[20] && this.cellY == this.attrs[21]) {
                    this.altitude = 0;
                    this.refreshCell();
                    this.setState(0, this.facing, now);
                }
                break;
            }
            case 8: {
                boolean finished = false;
                int elapsed = now - this.attrs[26];
                switch (this.attrs[0]) {
                    // Type 0 rises by 2048 per elapsed unit for 1000, then descends with attrs[29]
                    // set until 2000. Between 2000 and 3000 areaAttack runs once, guarded by
                    // attrs[31], and the special ends after 3000.
                    case 0:
                        if (elapsed < 2000) {
                            if (elapsed < 1000) {
                                this.altitude = elapsed * 2048;
                            } else {
                                this.attrs[29] = 1;
                                this.altitude = (2000 - elapsed) * 2048;
                            }

                            this.refreshCell();
                        } else if (elapsed < 3000) {
                            if (this.attrs[31] == 0) {
                                this.attrs[31] = 1;
                                this.areaAttack(now);
                                this.altitude = 0;
                                this.refreshCell();
                            }
                        } else {
                            this.attrs[29] = 0;
                            finished = true;
                            this.altitude = 0;
                            this.refreshCell();
                        }
                        break;
                    // Type 1 launches 12 missiles, one each time elapsed passes attrs[30], which
                    // grows by 250 per launch; attrs[31] is the missile index.
                    case 1:
                        if (this.attrs[31] < 12) {
                            if (elapsed > this.attrs[30]) {
                                this.attrs[30] += 250;
                                this.launchMissile(now, this.attrs[31]++);
                            }
                        } else {
                            finished = true;
                        }
                        break;
                    // Type 2 fires pairs of shots with indexes 0..9, each pair at least 500 after
                    // the previous one.
                    case 2:
                        if (this.attrs[31] < 10) {
                            if (elapsed > this.attrs[30]) {
                                this.attrs[30] = elapsed + 500;
                                this.spawnVolley(now, this.attrs[31]++);
                                this.spawnVolley(now, this.attrs[31]++);
                            }
                        } else {
                            finished = true;
                        }
                        break;
                    // Type 3 drops 8 shards at least 250 apart.
                    case 3:
                        if (this.attrs[31] < 8) {
                            if (elapsed > this.attrs[30]) {
                                this.attrs[30] = elapsed + 250;
                                this.spawnShards(now, this.attrs[31]++);
                            }
                        } else {
                            finished = true;
                        }
                        break;
                    case 4:
                        // Type 4: 8 strikes 100 apart, each probing with attack raised by 2 (10
                        // more damage). A kind 0 it hits and leaves standing is stunned (state 10),
                        // replacing the knockback hit() set; a fatal strike keeps the fall (state
                        // 4). attrs[25] shows the strike frame for the first 50 after each strike.
                        if (this.attrs[31] < 8) {
                            if (elapsed > this.attrs[30]) {
                                this.attrs[25] = 1;
                                this.attrs[31]++;
                                this.attrs[30] = elapsed + 100;
                                this.attrs[17] += 2;
                                Unit struck = this.probe(now, true, false, true);
                                this.attrs[17] -= 2;
                                if (struck != null && struck.kind == 0 && struck.attrs[1] > 0) {
                                    struck.setState(10, struck.facing, now);
                                }

                                Unit effect = createEffect(this, 4, now);
                                effect.posX = this.posX;
                                effect.posY = this.posY;
                                effect.altitude = this.altitude;
                                switch (this.facing) {
                                    case 0:
                                        effect.posY -= 65536;
                                        break;
                                    case 1:
                                        effect.posX += 65536;
                                        break;
                                    case 2:
                                        effect.posY += 65536;
                                        break;
                                    case 3:
                                        effect.posX -= 65536;
                                }

                                effect.refreshCell();
                                board.extendShake(now, 250);
                            } else if (elapsed > this.attrs[30] - 50) {
                                this.attrs[25] = 0;
                            }
                        } else {
                            finished = true;
                        }
                        break;
                    // Types 5 and 6 did their work on entry in state 9 and only wait here, 3000
                    // and 5000.
                    case 5:
                        if (elapsed > 3000) {
                            finished = true;
                        }
                        break;
                    case 6:
                        if (elapsed > 5000) {
                            finished = true;
                        }
                        break;
                    // Type 7 climbs during the first 750, holds, descends after 1750 and lands at
                    // 2500.
                    case 7:
                        if (elapsed < 2500) {
                            if (elapsed < 750) {
                                this.altitude += GameCanvasScreen.fixedMul(131072, delta);
                                this.refreshCell();
                            } else if (elapsed > 1750) {
                                this.altitude -= GameCanvasScreen.fixedMul(131072, delta);
                                this.refreshCell();
                            }
                        } else {
                            this.altitude = 0;
                            this.refreshCell();
                            finished = true;
                        }
                }

                // Ending clears the board variant so every unit accepts actions again.
                if (finished) {
                    board.setVariant(-1);
                    this.setState(0, this.facing, now);
                }
                break;
            }
            // State 9 lasts one tick: it resets the special counters, performs the instant part
            // for types 5, 6 and 7, and hands the timed part to state 8.
            case 9:
                this.attrs[31] = 0;
                this.attrs[30] = 0;
                switch (this.attrs[0]) {
                    case 5:
                        this.spawnRing(now);
                        break;
                    case 6:
                        this.explode(now);
                        break;
                    case 7:
                        this.commandNearby(now);
                }

                this.setState(8, this.facing, now);
                break;
            case 10:
                if (now - this.attrs[26] > 1500) {
                    this.setState(0, this.facing, now);
                }
        }

        // After a hit on a live unit, attrs[36] is 2: the bar clock is refreshed 500 later and
        // again 1000 after that. A hit on a downed unit sets attrs[37] to MAX_VALUE, so its
        // countdown never runs.
        if (this.attrs[36] != 0 && now > this.attrs[37]) {
            board.setBarClock(now);
            if (this.attrs[36] == 2) {
                this.attrs[36] = 1;
                this.attrs[37] = now + 1000;
            } else {
                this.attrs[36] = 0;
            }
        }

    }

    /**
     * Type 7 special: every kind 2 object in mode 0 whose cell lies in the 9 x 9 box around this
     * unit is relaunched toward an aim point at 4 cells of speed, credited to this unit. The aim
     * is the other main unit; alone, it is the nearest live block, or the active unit itself when
     * no block is alive. With a second unit present the objects fly in mode 4, which has lighter
     * gravity and passes over blocks, otherwise in mode 1.
     */
    private void commandNearby(int now) {
        int centerX = this.cellX;
        int centerY = this.cellY;
        int minX = centerX - 4;
        int maxX = centerX + 5;
        int minY = centerY - 4;
        int maxY = centerY + 5;
        if (minX < 0) {
            minX = 0;
        }

        if (maxX > 30) {
            maxX = 30;
        }

        if (minY < 0) {
            minY = 0;
        }

        if (maxY > 30) {
            maxY = 30;
        }

        Unit active = board.getActiveCell();
        Unit second = board.getSecondCell();
        int aimX;
        int aimY;
        if (active != this) {
            aimX = active.posX;
            aimY = active.posY;
        } else if (second != null) {
            aimX = second.posX;
            aimY = second.posY;
        } else {
            aimX = active.posX;
            aimY = active.posY;
            int bestDistSq = Integer.MAX_VALUE;

            for (Unit block = firstIn(0); block != null; block = block.nextIn(0)) {
                if (block.kind == 1 && block.attrs[1] > 0) {
                    int dx = block.posX - this.posX;
                    int dy = block.posY - this.posY;
                    int distSq;
                    if ((distSq = GameCanvasScreen.fixedMul(dx, dx) + GameCanvasScreen.fixedMul(dy, dy)) < bestDistSq) {
                        bestDistSq = distSq;
                        aimX = block.posX;
                        aimY = block.posY;
                    }
                }
            }
        }

        int[] direction = new int[2];

        for (Unit thrown = firstIn(0); thrown != null; thrown = thrown.nextIn(0)) {
            if (thrown.kind == 2 && thrown.attrs[1] == 0) {
                int thrownCellX = thrown.cellX;
                int thrownCellY = thrown.cellY;
                if (minX <= thrownCellX && thrownCellX < maxX && minY <= thrownCellY && thrownCellY < maxY) {
                    // normalizeVector fills direction, which is scaled by 262144 (4 cells) into
                    // the object's velocity slots.
                    GameCanvasScreen.normalizeVector(aimX - thrown.posX, aimY - thrown.posY, direction);
                    thrown.attrs[4] = GameCanvasScreen.fixedMul(direction[0], 262144);
                    thrown.attrs[5] = GameCanvasScreen.fixedMul(direction[1], 262144);
                    thrown.attrs[2] = this.serial;
                    thrown.setMode(second != null ? 4 : 1, this.facing, now);
                }
            }
        }

    }

    /**
     * Type 0 landing: shakes the board for 1000, then damages every other occupant in the box from
     * two cells before to three cells after this unit's cell, 125 within one cell and 75 beyond.
     */
    private void areaAttack(int now) {
        board.extendShake(now, 1000);
        int centerX = this.cellX;
        int centerY = this.cellY;
        int minX = centerX - 2;
        int maxX = centerX + 4;
        int minY = centerY - 2;
        int maxY = centerY + 4;
        if (minX < 0) {
            minX = 0;
        }

        if (maxX > 30) {
            maxX = 30;
        }

        if (minY < 0) {
            minY = 0;
        }

        if (maxY > 30) {
            maxY = 30;
        }

        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                Unit occupant;
                if ((occupant = board.getCell(x, y)) != null && occupant != this) {
                    int distX = Math.abs(centerX - x);
                    int distY = Math.abs(centerY - y);
                    int damage;
                    if (distX <= 1 && distY <= 1) {
                        damage = 125;
                    } else {
                        damage = 75;
                    }

                    switch (occupant.kind) {
                        case 0:
                            occupant.hit(this, damage, now);
                            break;
                        case 1:
                            occupant.splitDamage(this, damage, now);
                    }
                }
            }
        }

    }

    // Angles are fixed-point radians (102944 = pi/2, 205887 = pi, 308831 = 3pi/2).
    private void launchMissile(int now, int index) {
        // Creates a -6 effect starting at this unit, 2 cells up, flying along an angle fanned
        // around the facing in steps of 12867 (pi/16). Indexes 0..2 step 0, -1 and -2; 3..6 step
        // -1 to +2; 7..11 step +1 down to -3. The y velocity uses minus the sine, since facing 0
        // (pi/2) moves toward smaller y.
        Unit missile;
        (missile = createEffect(this, -6, now)).attrs[5] = this.posX;
        missile.attrs[6] = this.posY;
        missile.attrs[7] = 131072;
        missile.posX = missile.attrs[5];
        missile.posY = missile.attrs[6];
        missile.altitude = missile.attrs[7];
        missile.attrs[3] = 0;
        missile.attrs[4] = 0;
        int baseAngle = 0;
        switch (this.facing) {
            case 0:
                baseAngle = 102944;
                break;
            case 1:
                baseAngle = 0;
                break;
            case 2:
                baseAngle = 308831;
                break;
            case 3:
                baseAngle = 205887;
        }

        int angle;
        if (index <= 2) {
            angle = baseAngle + -GameCanvasScreen.fixedMul(12867, GameCanvasScreen.intToFixed(index));
        } else if (index <= 6) {
            angle = baseAngle + (-25735 + GameCanvasScreen.fixedMul(12867, GameCanvasScreen.intToFixed(index - 2)));
        } else {
            angle = baseAngle + (25735 - GameCanvasScreen.fixedMul(12867, GameCanvasScreen.intToFixed(index - 6)));
        }

        missile.attrs[3] = GameCanvasScreen.fixedCos(angle) << 2;
        missile.attrs[4] = -GameCanvasScreen.fixedSin(angle) << 2;
        missile.refreshCell();
    }

    /**
     * Type 6: creates a -5 effect that orbits carrying this unit; the unit leaves the grid, is
     * hidden from drawing and actions through attrs[32], and is put back by that effect.
     */
    private void explode(int now) {
        Unit blast;
        (blast = createEffect(this, -5, now)).attrs[5] = this.posX;
        blast.attrs[6] = this.posY;
        blast.attrs[7] = this.altitude;
        blast.refreshCell();
        this.drawX -= 32;
        this.drawY -= 32;
        this.attrs[32] = 1;
        this.occupy(this.cellX, this.cellY, false);
        board.extendShake(now, 5000);
    }

    /**
     * Creates a -4 shard 32 cells above this unit's altitude and 3 cells away at index eighths of
     * 411775 (2 pi), so indexes 0..7 form a ring.
     */
    private void spawnShards(int now, int index) {
        Unit shard;
        (shard = createEffect(this, -4, now)).attrs[5] = this.posX;
        shard.attrs[6] = this.posY;
        shard.attrs[7] = this.altitude + GameCanvasScreen.intToFixed(32);
        int radius = 196608;
        int angle = GameCanvasScreen.fixedMul(411775, GameCanvasScreen.intToFixed(index)) >> 3;
        int offsetY = GameCanvasScreen.fixedMul(GameCanvasScreen.fixedSin(angle), radius);
        int offsetX = GameCanvasScreen.fixedMul(GameCanvasScreen.fixedCos(angle), radius);
        shard.attrs[5] += offsetX;
        shard.attrs[6] += offsetY;
        shard.posX = shard.attrs[5];
        shard.posY = shard.attrs[6];
        shard.altitude = shard.attrs[7];
    }

    /**
     * Type 5: places one -3 effect on each of the 8 neighbouring cell offsets; each hits its cell
     * for 100 every 500 until 5000.
     */
    private void spawnRing(int now) {
        int[][] offsets = new int[][]{{-65536, 0}, {-65536, -65536}, {0, -65536}, {65536, -65536}, {65536, 0}, {65536, 65536}, {0, 65536}, {-65536, 65536}};

        for (int index = 0; index < 8; index++) {
            Unit piece;
            (piece = createEffect(this, -3, now)).attrs[5] = this.posX + offsets[index][0];
            piece.attrs[6] = this.posY + offsets[index][1];
            piece.attrs[7] = this.altitude;
            piece.posX = piece.attrs[5];
            piece.posY = piece.attrs[6];
            piece.altitude = piece.attrs[7];
            piece.refreshCell();
        }

    }

    /**
     * Creates a -1 shot from 2 cells up, offset a quarter cell to alternate sides by index parity.
     * The spread is 2400, 7200, 12000, 7200, 2400 for index pairs 0..9, with odd indexes turning
     * one way and even ones the other, at 4 cells of speed.
     */
    private void spawnVolley(int now, int index) {
        Unit shot;
        (shot = createEffect(this, -1, now)).attrs[5] = this.posX;
        shot.attrs[6] = this.posY;
        shot.attrs[7] = 131072;
        shot.sprite.setSubFrame(this.facing);
        int baseAngle = 0;
        switch (this.facing) {
            case 0:
                baseAngle = 102944;
                if ((index & 1) != 0) {
                    shot.attrs[5] += 16384;
                } else {
                    shot.attrs[5] -= 16384;
                }
                break;
            case 1:
                baseAngle = 0;
                if ((index & 1) != 0) {
                    shot.attrs[6] += 16384;
                } else {
                    shot.attrs[6] -= 16384;
                }
                break;
            case 2:
                baseAngle = 308831;
                if ((index & 1) != 0) {
                    shot.attrs[5] -= 16384;
                } else {
                    shot.attrs[5] += 16384;
                }
                break;
            case 3:
                baseAngle = 205887;
                if ((index & 1) != 0) {
                    shot.attrs[6] -= 16384;
                } else {
                    shot.attrs[6] += 16384;
                }
        }

        int spread = 0;
        if (index < 2) {
            spread = 2400;
        } else if (index < 4) {
            spread = 7200;
        } else if (index < 6) {
            spread = 12000;
        } else if (index < 8) {
            spread = 7200;
        } else {
            spread = 2400;
        }

        int angle;
        if ((index & 1) != 0) {
            angle = baseAngle - spread;
        } else {
            angle = baseAngle + spread;
        }

        shot.attrs[3] = GameCanvasScreen.fixedMul(262144, GameCanvasScreen.fixedCos(angle));
        shot.attrs[4] = GameCanvasScreen.fixedMul(262144, -GameCanvasScreen.fixedSin(angle));
        shot.posX = shot.attrs[5];
        shot.posY = shot.attrs[6];
        shot.altitude = shot.attrs[7];
        shot.refreshCell();
    }

    // Computer control: picks the next action and queues it.
    private void chooseAction(int now, int delta) {
        // Not holding anything: if a kind 2 object within two cells is what probe reaches in
        // front, queue action 5, which picks it up through releaseLinked, probe and linkTo.
        int action = 0;
        Unit active = board.getActiveCell();
        Unit other;
        if (this.linkedUnit == null) {
            for (other = firstIn(0); other != null; other = other.nextIn(0)) {
                if (other.kind == 2 && Math.abs(other.cellX - this.cellX) <= 2 && Math.abs(other.cellY - this.cellY) <= 2 && this.probe(now, false, true, false) == other) {
                    this.pushAction(5);
                    return;
                }
            }
        }

        // attrs[38] is the mode: 0 chases the active unit, 2 attacks blocks, 3 walks to a pickup.
        // attrs[39] counts recent hits from others, and attrs[40] is when that count lapses.
        if (this.attrs[23] != 1000) {
            if (this.attrs[38] != 3) {
                boolean foundPickup = false;
                // Without full charge, a free -9 pickup within 7 cells (squared distance 49) takes
                // over as the goal.
                if (pendingPickups > 0 && this.attrs[39] == 0) {
                    for (other = firstIn(0); other != null; other = other.nextIn(0)) {
                        if (other.kind == 3 && other.attrs[0] == -9 && other.target == null) {
                            int dx = other.cellX - this.cellX;
                            int dy = other.cellY - this.cellY;
                            int distSq = dx * dx + dy * dy;
                            if (distSq <= 49) {
                                this.moveTarget = other;
                                this.attrs[38] = 3;
                                foundPickup = true;
                                break;
                            }
                        }
                    }
                }

                // With no pickup chosen, a live active unit within 5 cells makes the unit chase
                // it, unless it was hit recently.
                if (!foundPickup && this.attrs[38] != 0 && this.attrs[39] == 0 && active.attrs[1] > 0) {
                    int dx = active.cellX - this.cellX;
                    int dy = active.cellY - this.cellY;
                    int distSq = dx * dx + dy * dy;
                    if (distSq <= 25) {
                        this.attrs[38] = 0;
                    }
                }
            }
        } else if (this.attrs[38] != 0 && active.attrs[1] > 0) {
            this.attrs[39] = 0;
            this.attrs[38] = 0;
        }

        // The hit count resets when its 4500 window has passed or when the active unit is more
        // than 5 cells away.
        if (this.attrs[39] > 0) {
            if (now > this.attrs[40]) {
                this.attrs[39] = 0;
            } else {
                int dx = active.cellX - this.cellX;
                int dy = active.cellY - this.cellY;
                int distSq = dx * dx + dy * dy;
                if (distSq > 25) {
                    this.attrs[39] = 0;
                }
            }
        }

        switch (this.attrs[38]) {
            case 0:
                // More than three recent hits switches to block attack.
                if (this.attrs[39] > 3) {
                    this.moveTarget = null;
                    this.attrs[38] = 2;
                    break;
                }

                if (this.moveTarget == null || this.moveTarget.kind != 0) {
                    this.moveTarget = active;
                }

                action = this.pickDirection(now, true);
                break;
            case 2:
                // With no target set, the first live block is taken; later blocks must be more
                // than 5 cells from the active unit and closer to this one than the best so far.
                // No live block at all sends the mode back to 0, and this tick only selects,
                // queueing action 0.
                if (this.moveTarget == null || this.moveTarget.kind != 1) {
                    int bestOwnDistSq = Integer.MAX_VALUE;
                    int bestActiveDistSq = Integer.MAX_VALUE;
                    int ownX = this.cellX;
                    int ownY = this.cellY;

                    for (other = firstIn(0); other != null; other = other.nextIn(0)) {
                        if (other.kind == 1 && other.attrs[1] > 0) {
                            int activeDx = active.cellX - other.cellX;
                            int activeDy = active.cellY - other.cellY;
                            int activeDistSq = activeDx * activeDx + activeDy * activeDy;
                            if (this.moveTarget == null || activeDistSq > 25 && activeDistSq < bestActiveDistSq) {
                                int ownDx = other.cellX - ownX;
                                int ownDy = other.cellY - ownY;
                                int ownDistSq;
                                if ((ownDistSq = ownDx * ownDx + ownDy * ownDy) < bestOwnDistSq) {
                                    bestOwnDistSq = ownDistSq;
                                    bestActiveDistSq = activeDistSq;
                                    this.moveTarget = other;
                                }
                            }
                        }
                    }

                    if (this.moveTarget == null) {
                        this.attrs[38] = 0;
                    }
                    break;
                }

                action = this.pickDirection(now, false);
                break;
            case 3:
                // A pickup that someone already collected sends the unit back to block mode.
                if (this.moveTarget.target != null) {
                    this.moveTarget = null;
                    this.attrs[38] = 2;
                } else {
                    action = this.turnToward(now);
                }
                break;
            default:
                break;
        }

        // Something is always queued, 0 (stop) when nothing else applied.
        this.pushAction(action);
    }

    /**
     * Tests the footprint shifted one cell in direction, treating moveTarget's cells as free so
     * the unit can walk up to its target.
     */
    private boolean canStep(int direction) {
        int x = this.cellX;
        int y = this.cellY;
        switch (direction) {
            case 0:
                y--;
                break;
            case 1:
                x++;
                break;
            case 2:
                y++;
                break;
            case 3:
                x--;
        }

        return !this.isBlocked(x, y, this.moveTarget);
    }

    /**
     * Returns a walk action, 1 + direction. It keeps the current heading while the way is free and
     * the target still lies ahead on that axis; otherwise it turns toward the target on the other
     * axis, unless the current way is free and the turn is blocked. Example: facing 0 with the
     * target below and to the right turns to 1. Facing 4 picks the dominant axis directly.
     */
    private int turnToward(int now) {
        int direction = this.facing;
        int dx = this.moveTarget.cellX - this.cellX;
        int dy = this.moveTarget.cellY - this.cellY;
        boolean canGo;
        switch (direction) {
            case 0:
                canGo = this.canStep(0);
                if (dy >= 0 || !canGo) {
                    if (dx >= 0) {
                        direction = 1;
                    } else {
                        direction = 3;
                    }

                    if (canGo && !this.canStep(direction)) {
                        direction = 0;
                    }
                }
                break;
            case 1:
                canGo = this.canStep(1);
                if (dx <= 0 || !canGo) {
                    if (dy >= 0) {
                        direction = 2;
                    } else {
                        direction = 0;
                    }

                    if (canGo && !this.canStep(direction)) {
                        direction = 1;
                    }
                }
                break;
            case 2:
                canGo = this.canStep(2);
                if (dy <= 0 || !canGo) {
                    if (dx >= 0) {
                        direction = 1;
                    } else {
                        direction = 3;
                    }

                    if (canGo && !this.canStep(direction)) {
                        direction = 2;
                    }
                }
                break;
            case 3:
                canGo = this.canStep(3);
                if (dx >= 0 || !canGo) {
                    if (dy >= 0) {
                        direction = 2;
                    } else {
                        direction = 0;
                    }

                    if (canGo && !this.canStep(direction)) {
                        direction = 3;
                    }
                }
        }

        if (direction == 4) {
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx < 0) {
                    direction = 3;
                } else {
                    direction = 1;
                }
            } else if (dy < 0) {
                direction = 0;
            } else {
                direction = 2;
            }
        }

        return 1 + direction;
    }

    /**
     * Returns an action: 5 when the target is directly in front; 0, clearing it, when it is a
     * broken block or a downed unit (switching to block mode); then a special or a turn toward the
     * target when charged and in reach; then, while holding something, a throw or turn within 4
     * cells along and 2 across the facing; otherwise a walk from turnToward. Blocks are probed
     * only when the target is not a unit.
     */
    private int pickDirection(int now, boolean targetIsCharacter) {
        int action = 0;
        if (this.probe(now, false, false, !targetIsCharacter) == this.moveTarget) {
            action = 5;
        } else {
            if (this.moveTarget.kind == 1) {
                if (this.moveTarget.attrs[1] == 0) {
                    this.moveTarget = null;
                    return 0;
                }
            } else if (this.moveTarget.kind == 0 && this.moveTarget.attrs[1] == 0 && this.attrs[38] != 2) {
                this.attrs[38] = 2;
                this.moveTarget = null;
                return 0;
            }

            if (targetIsCharacter && this.attrs[23] == 1000 && !board.hasVariant()) {
                int dx = this.moveTarget.posX - this.posX;
                int dy = this.moveTarget.posY - this.posY;
                int absDx = Math.abs(dx);
                int absDy = Math.abs(dy);
                int rangeX;
                int rangeY;
                // reachAlong bounds the distance along the facing axis and reachAcross the distance
                // across it, per unit type; type 7 reaches any distance. For example, type 1 facing
                // up reaches 4 cells vertically and 2 horizontally.
                if (this.facing == 0 || this.facing == 2) {
                    rangeY = reachAlong[this.attrs[0]];
                    rangeX = reachAcross[this.attrs[0]];
                } else {
                    rangeY = reachAcross[this.attrs[0]];
                    rangeX = reachAlong[this.attrs[0]];
                }

                if (absDy < rangeY && absDx < rangeX) {
                    int direction = this.directionTo(this.moveTarget);
                    if (this.facing != direction) {
                        action = 1 + direction;
                    } else {
                        action = 6;
                    }
                }
            }

            if (action == 0 && this.linkedUnit != null) {
                int dx = this.moveTarget.posX - this.posX;
                int dy = this.moveTarget.posY - this.posY;
                int absDx = Math.abs(dx);
                int absDy = Math.abs(dy);
                int rangeX;
                int rangeY;
                if (this.facing == 0 || this.facing == 2) {
                    rangeY = 262144;
                    rangeX = 131072;
                } else {
                    rangeY = 131072;
                    rangeX = 262144;
                }

                if (absDy < rangeY && absDx < rangeX) {
                    int direction = this.directionTo(this.moveTarget);
                    if (this.facing != direction) {
                        action = 1 + direction;
                    } else {
                        action = 5;
                    }
                }
            }

            if (action == 0) {
                action = this.turnToward(now);
            }
        }

        return action;
    }

    /**
     * Caps charge at 1000. attrs[24] is the bar fraction: exactly 65536 when full, otherwise the
     * charge times 66 in fixed point, so 500 gives about half (33000).
     */
    public final void addCharge(int amount, int now) {
        this.attrs[23] += amount;
        if (this.attrs[23] >= 1000) {
            this.attrs[23] = 1000;
            this.attrs[24] = 65536;
        } else {
            this.attrs[24] = GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(this.attrs[23]), 66);
        }

        board.setBarClock(now);
    }

    /**
     * Clamps health to 0..1000, with negative amounts dealing damage; attrs[2] follows as the bar
     * fraction, 0 at empty and 65536 at full.
     */
    public final void addHealth(int amount, int now) {
        this.attrs[1] += amount;
        if (this.attrs[1] >= 1000) {
            this.attrs[1] = 1000;
            this.attrs[2] = 65536;
        } else if (this.attrs[1] <= 0) {
            this.attrs[1] = 0;
            this.attrs[2] = 0;
        } else {
            this.attrs[2] = GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(this.attrs[1]), 66);
        }

        board.setBarClock(now);
    }

    /**
     * Ignored in states 8 and 9. A live unit takes (105 - 5 * defence) percent of damage, e.g.
     * defence 5 and damage 35 give 80 * 35 / 100 = 28, and is knocked back away from the credited
     * unit (state 7) or falls (state 4). Knocking out the second main unit awards 5000; damage
     * credited to the active unit is added to the score.
     */
    private void hit(Unit attacker, int damage, int now) {
        if (this.attrs[15] != 9 && this.attrs[15] != 8) {
            SoundEffects.playSound(3, 1);
            Unit spark = createEffect(null, damage > 50 ? 2 : 1, now);
            spark.posX = this.posX - 100;
            spark.posY = this.posY - 100;
            spark.altitude = this.altitude;
            spark.refreshCell();
            if (this.attrs[1] > 0) {
                int dealt = (105 - this.attrs[18] * 5) * damage / 100;
                Unit leader = attacker.resolveLeader();
                this.addHealth(-dealt, now);
                if (this.attrs[1] > 0) {
                    this.setState(7, this.directionTo(leader), now);
                } else {
                    this.setState(4, this.directionTo(leader), now);
                    if (this == board.getSecondCell()) {
                        Unit bonus = createEffect(this, -8, now);
                        bonus.copyStateFrom(this);
                        bonus.attrs[8] = 5000;
                        game.addScore(5000);
                    }
                }

                // A computer-controlled unit hit by another unit counts the hit; a hit that
                // interrupts a non-zero mode restarts the count at 1 in chase mode.
                if (this.attrs[3] == 0 && leader != this) {
                    if (this.attrs[38] != 0) {
                        this.attrs[39] = 1;
                        this.attrs[38] = 0;
                    } else {
                        this.attrs[39]++;
                    }

                    this.attrs[40] = now + 4500;
                }

                this.attrs[36] = 2;
                this.attrs[37] = now + 500;
                if (leader == board.getActiveCell()) {
                    game.addScore(dealt);
                }
            } else {
                this.attrs[36] = 2;
                this.attrs[37] = Integer.MAX_VALUE;
            }

            board.setBarClock(now);
        }
    }

    /**
     * Adds the damage to the block's per-unit tally in attrs[2 + credited unit's attrs[22]]. A hit
     * below current health chips the block, spawning one debris effect for each quarter mark of
     * maximum health attrs[7] crossed. A hit of at least the remaining health breaks it.
     */
    private void splitDamage(Unit attacker, int damage, int now) {
        Unit leader = attacker.resolveLeader();
        int oldHealth;
        this.attrs[2 + leader.attrs[22]] += damage;
        if ((oldHealth = this.attrs[1]) > damage) {
            SoundEffects.playSound(3, 1);
            this.attrs[1] -= damage;
            Unit spark = createEffect(null, damage > 50 ? 2 : 1, now);
            spark.posX = this.posX - 100;
            spark.posY = this.posY - 100;
            spark.altitude = this.altitude;
            spark.refreshCell();
            int newRatio;
            // 49152, 32768 and 16384 are 0.75, 0.5 and 0.25 in fixed point. Example: maximum 250
            // and health 200 taking 100 goes from 0.8 to 0.4, crossing two marks, so chips 0 and 1
            // appear.
            if ((newRatio = GameCanvasScreen.fixedDiv(GameCanvasScreen.intToFixed(this.attrs[1]), GameCanvasScreen.intToFixed(this.attrs[7]))) <= 49152) {
                int oldRatio = GameCanvasScreen.fixedDiv(GameCanvasScreen.intToFixed(oldHealth), GameCanvasScreen.intToFixed(this.attrs[7]));
                int chipCount = 0;
                int firstChip = 0;
                if (newRatio <= 16384) {
                    if (oldRatio > 49152) {
                        chipCount = 3;
                    } else if (oldRatio > 32768) {
                        chipCount = 2;
                        firstChip = 1;
                    } else if (oldRatio > 16384) {
                        chipCount = 1;
                        firstChip = 2;
                    }
                } else if (newRatio <= 32768) {
                    if (oldRatio > 49152) {
                        chipCount = 2;
                    } else if (oldRatio > 32768) {
                        chipCount = 1;
                        firstChip = 1;
                    }
                } else if (oldRatio > 49152) {
                    chipCount = 1;
                }

                for (int chipIndex = 0; chipIndex < chipCount; chipIndex++) {
                    Unit chip;
                    (chip = createEffect(this, 3, now)).posX = this.posX;
                    chip.posY = this.posY;
                    chip.altitude = this.altitude;
                    switch (firstChip + chipIndex) {
                        case 0:
                            chip.posX += 65536 - 1000 + game.nextRandomBelow(2000);
                            break;
                        case 1:
                            chip.posY += 65536 - 1000 + game.nextRandomBelow(2000);
                            break;
                        case 2:
                            chip.posX += 65536 - 3000 + game.nextRandomBelow(6000);
                            chip.posY += 65536 - 3000 + game.nextRandomBelow(6000);
                    }

                    chip.refreshCell();
                }
            }
        } else {
            // Breaking: health 0, tier 1, off the grid, effects targeting the block are queued for
            // removal, and a -9 pickup drops when attrs[6] holds bonus bits.
            SoundEffects.playSound(2, 1);
            this.attrs[1] = 0;
            this.tier = 1;
            this.occupy(this.cellX, this.cellY, false);
            this.refreshCell();

            for (Unit other = firstIn(0); other != null; other = other.nextIn(0)) {
                if (other.kind == 3 && other.target == this) {
                    other.removeFromList();
                }
            }

            if (this.attrs[6] != 0) {
                Unit pickup = createEffect(null, -9, now);
                int bonusFlags = this.attrs[6];
                pickup.copyStateFrom(this);
                pickup.attrs[9] = bonusFlags;
                if ((bonusFlags & 1) != 0) {
                    pickup.sprite.setFrame(5, now);
                } else if ((bonusFlags & 2) != 0) {
                    pickup.sprite.setFrame(6, now);
                } else if ((bonusFlags & 4) != 0) {
                    pickup.sprite.setFrame(7, now);
                } else {
                    pickup.sprite.setFrame(11, now);
                }
            }

            // The reward is the damage the credited unit dealt. Type 2 adds half and breaks
            // explosively; types 3..6 double it and fall through to a plain break; others keep it
            // as is.
            int reward = this.attrs[2 + leader.attrs[22]];
            boolean plainBreak;
            switch (this.attrs[0]) {
                case 2:
                    reward += reward >> 1;
                    plainBreak = false;
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    reward += reward;
                default:
                    plainBreak = true;
            }

            // Charge always goes to the credited unit; score and a digit effect only when it is
            // the active unit.
            leader.addCharge(reward, now);
            if (leader == board.getActiveCell()) {
                Unit bonus = createEffect(this, -8, now);
                bonus.copyStateFrom(this);
                bonus.attrs[8] = reward;
                game.addScore(reward);
                board.addScore(reward);
                board.setBarClock(now);
            }

            if (plainBreak) {
                Unit debris = createEffect(null, 0, now);
                debris.copyStateFrom(this);
            } else {
                // Explosive break: 75 damage to every other occupant within two cells of the
                // footprint, which can break further blocks in turn, a random chip on about a
                // third of the cells, and a 1000 shake.
                int minX = this.cellX - 2;
                int maxX = this.cellX + this.widthCells + 2;
                int minY = this.cellY - 2;
                int maxY = this.cellY + this.heightCells + 2;
                if (minX < 0) {
                    minX = 0;
                }

                if (maxX > 30) {
                    maxX = 30;
                }

                if (minY < 0) {
                    minY = 0;
                }

                if (maxY > 30) {
                    maxY = 30;
                }

                for (int x = minX; x < maxX; x++) {
                    for (int y = minY; y < maxY; y++) {
                        Unit occupant;
                        if ((occupant = board.getCell(x, y)) != null && occupant != this) {
                            switch (occupant.kind) {
                                case 0:
                                    occupant.hit(leader, 75, now);
                                    break;
                                case 1:
                                    occupant.splitDamage(leader, 75, now);
                            }
                        }

                        if (game.nextRandomBelow(3) == 0) {
                            Unit chip;
                            (chip = createEffect(null, 1 + game.nextRandomBelow(3), now)).posX = GameCanvasScreen.intToFixed(x);
                            chip.posY = GameCanvasScreen.intToFixed(y);
                            chip.altitude = 0;
                            chip.refreshCell();
                        }
                    }
                }

                board.extendShake(now, 1000);
            }
        }

    }

    /**
     * Only a carrier with nothing held picks this object up. It stores the serial and reference,
     * moves the object off the board to -10000, records the carrier in attrs[2] and switches to
     * mode 2, which tickMode leaves alone.
     */
    private void linkTo(Unit carrier, int damage, int now) {
        if (carrier.attrs[16] == -1) {
            carrier.attrs[16] = this.serial;
            carrier.linkedUnit = this;
            this.posX = -10000;
            this.posY = -10000;
            this.attrs[2] = carrier.serial;
            this.setMode(2, carrier.facing, now);
        }

    }

    /**
     * Per-type effect update; finished effects queue themselves for removal, which tickAll
     * performs after the walk. attrs[1] is the creation time and attrs[2] a per-type timer.
     */
    public final void tickScript(int now, int delta) {
        boolean finished = false;
        switch (this.attrs[0]) {
            // Pickup: it attaches to a live unit standing in its cell and applies the bonus once
            // per unit: bit 1 adds 3 attack, bit 2 adds 3 defence, bit 4 adds half a cell of
            // speed, and bit 8 heals 500 and clears its bit so it can apply again. It then rides 3
            // cells above the unit for 1500 and finishes.
            case -9: {
                this.sprite.setTime(now);
                if (this.target == null) {
                    this.target = board.getCell(this.cellX, this.cellY);
                    if (this.target != null && (this.target.kind != 0 || this.target.attrs[1] <= 0)) {
                        this.target = null;
                    }

                    if (this.target != null) {
                        pendingPickups--;
                        this.attrs[2] = now;
                        int bonus = this.attrs[9];
                        if ((this.target.attrs[33] & bonus) == 0) {
                            this.target.attrs[33] |= bonus;
                            switch (bonus) {
                                case 1:
                                    this.target.attrs[17] += 3;
                                    break;
                                case 2:
                                    this.target.attrs[18] += 3;
                                    break;
                                case 4:
                                    this.target.speed += 32768;
                                    break;
                                case 8:
                                    this.target.addHealth(500, now);
                                    this.target.attrs[33] &= ~8;
                                    board.setBarClock(now);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else if (now - this.attrs[2] > 1500) {
                    finished = true;
                } else {
                    this.posX = this.target.posX + 512;
                    this.posY = this.target.posY + 512;
                    this.altitude = this.target.altitude + 196608;
                    this.refreshCell();
                }
                break;
            }
            // Digit effect: moves up one pixel whenever now passes attrs[2], then waits 75; it
            // ends 2200 after creation.
            case -8:
                while (now > this.attrs[2]) {
                    this.attrs[2] = now + 75;
                    this.drawY--;
                }

                if (now - this.attrs[1] > 2200) {
                    finished = true;
                }
                break;
            // Marker: follows its owner on the ground every tick and does not finish here.
            case -7:
                this.posX = this.target.posX;
                this.posY = this.target.posY;
                this.altitude = 0;
                this.refreshCell();
                break;
            // Missile: moves from attrs[5..7] with velocity attrs[3..4] while the altitude drops
            // by the squared scaled time. Airborne, it hits its cell for 30 every 150; on landing
            // it leaves impact effect 1 and finishes.
            case -6: {
                int elapsed = now - this.attrs[1];
                int seconds = GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(elapsed), 66);
                int offsetX = GameCanvasScreen.fixedMul(this.attrs[3], seconds);
                int offsetY = GameCanvasScreen.fixedMul(this.attrs[4], seconds);
                this.posX = this.attrs[5] + offsetX;
                this.posY = this.attrs[6] + offsetY;
                this.altitude = this.attrs[7] - GameCanvasScreen.fixedMul(seconds, seconds);
                this.refreshCell();
                if (this.altitude > 0) {
                    if (!this.sprite.setTime(now)) {
                        if (this.sprite.isVisible(now)) {
                            this.sprite.setFrame(3, now);
                        }
                    }

                    while (elapsed > this.attrs[2]) {
                        this.attrs[2] += 150;
                        this.hitCell(30, now);
                    }
                } else {
                    createEffect(this.target, 1, now).copyStateFrom(this);
                    finished = true;
                }
                break;
            }
            // Orbit: progress is the scaled time times 13107 (one fifth), the radius grows from 1
            // to 4 cells and the angle to 823550 (two turns) as progress reaches 1. It hits its
            // cell for 50 every 100 and carries the owner. After 5000, once the owner's cell is
            // free, the owner is put back on the grid and shown again.
            case -5: {
                this.sprite.setTime(now);
                int elapsed = now - this.attrs[1];
                int seconds = GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(elapsed), 66);
                int progress = GameCanvasScreen.fixedMul(seconds, 13107);
                int radius = 65536 + GameCanvasScreen.fixedMul(196608, progress);
                int angle = GameCanvasScreen.fixedMul(823550, progress);
                this.posX = this.attrs[5] + GameCanvasScreen.fixedMul(GameCanvasScreen.fixedCos(angle), radius);
                this.posY = this.attrs[6] + GameCanvasScreen.fixedMul(-GameCanvasScreen.fixedSin(angle), radius);
                this.refreshCell();

                while (elapsed > this.attrs[2]) {
                    this.attrs[2] += 100;
                    this.hitCell(50, now);
                }

                this.target.copyStateFrom(this);
                this.drawX -= 32;
                this.drawY -= 32;
                if (elapsed > 5000 && !this.target.isBlocked(this.target.cellX, this.target.cellY, null)) {
                    this.target.attrs[32] = 0;
                    this.target.occupy(this.target.cellX, this.target.cellY, true);
                    finished = true;
                }
                break;
            }
            // Shard: falls from attrs[7] by 1310720 (20 cells) times the squared scaled time. On
            // landing it shakes the board, hits for 250 (leaving effect 3 if nothing was there)
            // and adds effect 4.
            case -4: {
                int elapsed = now - this.attrs[1];
                int seconds = GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(elapsed), 66);
                int drop = GameCanvasScreen.fixedMul(1310720, GameCanvasScreen.fixedMul(seconds, seconds));
                this.altitude = this.attrs[7] - drop;
                this.refreshCell();
                if (this.altitude <= 0) {
                    board.extendShake(now, 500);
                    if (!this.hitCell(250, now)) {
                        createEffect(this.target, 3, now).copyStateFrom(this);
                    }

                    createEffect(this.target, 4, now).copyStateFrom(this);
                    finished = true;
                }
                break;
            }
            // Ring piece: hits its cell for 100 every 500 until 5000 has passed.
            case -3: {
                this.sprite.setTime(now);
                int elapsed;
                if ((elapsed = now - this.attrs[1]) > 5000) {
                    finished = true;
                } else {
                    while (elapsed > this.attrs[2]) {
                        this.attrs[2] += 500;
                        this.hitCell(100, now);
                    }
                }
                break;
            }
            // Trail: animates for 700, then finishes.
            case -2:
                if (now - this.attrs[1] > 700) {
                    finished = true;
                } else {
                    this.sprite.setTime(now);
                }
                break;
            // Volley shot: flies with gravity 49152 (0.75) and ends on the first hit or on
            // reaching the ground, which adds impact effect 3. Either way it adds effect 4 and a
            // shake; while flying it leaves a -2 trail every 75 showing its own subframe.
            case -1: {
                int elapsed = now - this.attrs[1];
                int seconds = GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(elapsed), 66);
                int offsetX = GameCanvasScreen.fixedMul(this.attrs[3], seconds);
                int offsetY = GameCanvasScreen.fixedMul(this.attrs[4], seconds);
                int drop = GameCanvasScreen.fixedMul(49152, GameCanvasScreen.fixedMul(seconds, seconds));
                this.posX = this.attrs[5] + offsetX;
                this.posY = this.attrs[6] + offsetY;
                this.altitude = this.attrs[7] - drop;
                this.refreshCell();
                if (this.hitCell(50, now)) {
                    finished = true;
                } else if (this.altitude <= 0) {
                    createEffect(this.target, 3, now).copyStateFrom(this);
                    finished = true;
                }

                if (finished) {
                    createEffect(this.target, 4, now).copyStateFrom(this);
                    board.extendShake(now, 500);
                } else if (now > this.attrs[2]) {
                    this.attrs[2] = now + 75;
                    Unit trail = createEffect(this.target, -2, now);
                    trail.copyStateFrom(this);
                    trail.sprite.setFrame(this.sprite.getSubFrame(), now);
                }
                break;
            }
            // Generic effect: finishes once sprite.setTime returns false while the sprite reports
            // itself visible.
            case 0:
                if (!this.sprite.setTime(now)) {
                    if (this.sprite.isVisible(now)) {
                        finished = true;
                    }
                }
        }

        if (finished) {
            this.removeFromList();
        }

    }

    /**
     * -8 prints attrs[8] right to left, starting two widths of subframe 2 to the right of drawX;
     * 5000 draws its four digits from drawX + width down to drawX - 2 * width, and zero prints
     * nothing.
     */
    public final void drawEffect(Painter painter) {
        if (this.attrs[0] == -8) {
            int value = this.attrs[8];
            int y = this.drawY;
            this.sprite.setSubFrame(2);
            int x = this.drawX + (this.sprite.getFrameWidth() << 1);

            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                this.sprite.setSubFrame(digit);
                x -= this.sprite.getFrameWidth();
                this.sprite.drawAt(painter, x, y);
            }
        } else if (this.attrs[0] == -7) {
            if (this.target.attrs[32] == 0) {
                if (this.target.kind == 0) {
                    switch (this.target.attrs[0]) {
                        case 0:
                        case 2:
                        case 4:
                        case 6:
                            if (this.target.altitude < 65536) {
                                this.sprite.setFrame(8, 0);
                            } else if (this.target.altitude < 131072) {
                                this.sprite.setFrame(9, 0);
                            } else {
                                this.sprite.setFrame(10, 0);
                            }
                            break;
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                            this.sprite.setFrame(9, 0);
                        default:
                            break;
                    }
                } else {
                    this.sprite.setFrame(10, 0);
                }

                this.sprite.drawAt(painter, this.drawX, this.drawY);
            }
        } else if (this.attrs[0] == -4) {
            tmpRectA.left = this.drawX - 3;
            tmpRectA.top = 0;
            tmpRectA.width = 6;
            tmpRectA.height = this.drawY;
            painter.drawBox(tmpRectA, 8355711, 16777215);
        } else {
            this.sprite.drawAt(painter, this.drawX, this.drawY);
        }

    }

    /**
     * Nothing is drawn while attrs[32] hides the unit. A live unit without the attrs[29] flag is
     * composed from five layers whose order depends on facing and, for facings 0 and 3, on types
     * 3, 5 and 6; otherwise subframe 28 is drawn alone.
     */
    public final void draw(Painter painter) {
        if (this.attrs[32] == 0) {
            Sprite body = game.getSprite(this.attrs[22]);
            body.setPosition(this.drawX - 32, this.drawY - 32);
            if (this.attrs[1] > 0 && this.attrs[29] == 0) {
                if (this.facing == 1) {
                    this.drawBack(painter, body);
                    this.drawFront(painter, body);
                    this.drawBounce(painter, body);
                    this.drawOverlay(painter, body);
                    this.drawBadge(painter, body);
                } else if (this.facing == 2) {
                    this.drawBack(painter, body);
                    this.drawFront(painter, body);
                    this.drawBadge(painter, body);
                    this.drawOverlay(painter, body);
                    this.drawBounce(painter, body);
                } else if (this.facing == 0) {
                    boolean bounceLast = false;
                    if (this.attrs[0] != 6 && this.attrs[0] != 5) {
                        this.drawBounce(painter, body);
                        if (this.attrs[0] != 3) {
                            this.drawOverlay(painter, body);
                            this.drawBadge(painter, body);
                        }
                    } else {
                        bounceLast = true;
                    }

                    this.drawFront(painter, body);
                    this.drawBack(painter, body);
                    if (this.attrs[0] == 3) {
                        this.drawOverlay(painter, body);
                        this.drawBadge(painter, body);
                    }

                    if (bounceLast) {
                        this.drawBounce(painter, body);
                        this.drawOverlay(painter, body);
                        this.drawBadge(painter, body);
                    }
                } else {
                    this.drawBadge(painter, body);
                    this.drawOverlay(painter, body);
                    boolean bounceLast = false;
                    if (this.attrs[0] != 6 && this.attrs[0] != 5) {
                        this.drawBounce(painter, body);
                    } else {
                        bounceLast = true;
                    }

                    this.drawFront(painter, body);
                    this.drawBack(painter, body);
                    if (bounceLast) {
                        this.drawBounce(painter, body);
                    }
                }
            } else {
                body.setSubFrame(28);
                body.draw(painter);
            }

        }
    }

    /**
     * Subframe 20 + facing or 24 + facing, switching with the walking toggle attrs[27].
     */
    private void drawFront(Painter painter, Sprite body) {
        int frame;
        if (this.attrs[27] == 0) {
            frame = 20;
        } else {
            frame = 24;
        }

        body.setSubFrame(frame + this.facing);
        body.draw(painter);
    }

    private void drawBack(Painter painter, Sprite body) {
        body.setSubFrame(0 + this.facing);
        body.draw(painter);
    }

    /**
     * Subframe 8 + facing while holding, or in state 2 or type 4's state 8 before the strike flag
     * is set; 16 + facing once attrs[25] is set; 12 + facing otherwise.
     */
    private void drawBadge(Painter painter, Sprite body) {
        int frame;
        if (this.attrs[16] == -1) {
            if (this.attrs[15] != 2 && (this.attrs[15] != 8 || this.attrs[0] != 4)) {
                frame = 12;
            } else if (this.attrs[25] == 0) {
                frame = 8;
            } else {
                frame = 16;
            }
        } else {
            frame = 8;
        }

        body.setSubFrame(frame + this.facing);
        body.draw(painter);
    }

    /**
     * Draws the held object centred on the anchor heldAnchors[type][facing], measured from the
     * body's position.
     */
    private void drawOverlay(Painter painter, Sprite body) {
        if (this.attrs[16] != -1) {
            Unit held = this.linkedUnit;
            int baseX = body.getX();
            int baseY = body.getY();
            int[] offset = heldAnchors[this.attrs[0]][this.facing];
            int anchorX = baseX + offset[0];
            int anchorY = baseY + offset[1];
            Sprite heldSprite = board.getObjectSprite();
            // Frame of the held object: its type times four plus the carrier's facing.
            heldSprite.setSubFrame((held.attrs[0] << 2) + this.facing);
            Rect bounds = heldSprite.getBaseBounds();
            int left = anchorX - (bounds.width >> 1);
            int top = anchorY - (bounds.height >> 1);
            heldSprite.drawAt(painter, left - bounds.left, top - bounds.top);
        }

    }

    /**
     * Draws subframe 4 + facing shifted down by attrs[34] pixels, then restores the position for
     * the layers drawn after it.
     */
    private void drawBounce(Painter painter, Sprite body) {
        int lift = this.attrs[34];
        body.setPosition(body.getX(), body.getY() + lift);
        body.setSubFrame(4 + this.facing);
        body.draw(painter);
        body.setPosition(body.getX(), body.getY() - lift);
    }

    /**
     * Frame 1 + type while standing, 0 once broken; centred on drawX with the bottom edge 48
     * pixels below drawY.
     */
    private void drawBlock(Painter painter) {
        Sprite image = board.getBlockSprite();
        if (this.attrs[1] > 0) {
            image.setSubFrame(1 + this.attrs[0]);
        } else {
            image.setSubFrame(0);
        }

        Rect bounds = image.getFrameBounds();
        int x = this.drawX;
        int y = this.drawY;
        int height = bounds.height;
        image.drawAt(painter, x - (bounds.width >> 1), y - (height - 48));
    }

    /**
     * Kind 2 objects are not drawn in mode 2, where the carrier's drawOverlay shows them, or in
     * mode 3.
     */
    private void drawSprite(Painter painter) {
        if (this.attrs[1] != 2 && this.attrs[1] != 3) {
            Sprite image = board.getObjectSprite();
            image.setSubFrame((this.attrs[0] << 2) + this.facing);
            image.drawAt(painter, this.drawX, this.drawY);
        }

    }

    /**
     * Places a 2 x 2 block at cell (column * 4 + 2, row * 4 + 2). Rolls: 50% type 0, 30% type 1,
     * 10% type 2 when allowed, and 10% split among specials 3..6, each placed at most once per
     * usedPowerMask; a disallowed or used result rolls again. Specials always get one bonus bit of
     * 1, 2 or 4, types 0 and 1 one 10% of the time, and blocks still without one get 8 at 20%.
     */
    public static final Unit spawnRandom(int column, int row, boolean allowExplosive) {
        int x = (column << 2) + 2;
        int y = (row << 2) + 2;
        int blockType = 7;

        do {
            int roll;
            if ((roll = game.nextBoundedMersenne(1000)) < 500) {
                blockType = 0;
            } else if (roll < 800) {
                blockType = 1;
            } else if (roll < 900) {
                if (allowExplosive) {
                    blockType = 2;
                }
            } else {
                int special;
                if (roll < 925) {
                    special = 0;
                } else if (roll < 950) {
                    special = 1;
                } else if (roll < 975) {
                    special = 2;
                } else {
                    special = 3;
                }

                int bit = 1 << special;
                if ((usedPowerMask & bit) == 0) {
                    usedPowerMask |= bit;
                    blockType = 3 + special;
                }
            }
        } while (blockType == 7);

        Unit block;
        (block = new Unit(1)).posX = GameCanvasScreen.intToFixed(x);
        block.posY = GameCanvasScreen.intToFixed(y);
        block.altitude = 0;
        block.widthCells = 2;
        block.heightCells = 2;
        block.speed = 0;
        block.tier = 3;
        block.attrs[0] = blockType;
        switch (blockType) {
            case 0:
                block.attrs[1] = 250;
                break;
            case 1:
                block.attrs[1] = 250;
                break;
            case 2:
                block.attrs[1] = 250;
                break;
            case 3:
                block.attrs[1] = 500;
                break;
            case 4:
                block.attrs[1] = 500;
                break;
            case 5:
                block.attrs[1] = 350;
                break;
            case 6:
                block.attrs[1] = 500;
        }

        // attrs[7] keeps the starting health as the maximum splitDamage measures quarter marks
        // against.
        block.attrs[7] = block.attrs[1];
        block.attrs[2] = 0;
        block.attrs[3] = 0;
        block.attrs[4] = 0;
        block.attrs[5] = 0;
        block.attrs[6] = 0;
        if (blockType >= 3) {
            block.attrs[6] = 1 << game.nextBoundedMersenne(3);
        } else if (blockType != 2 && game.nextBoundedMersenne(100) < 10) {
            block.attrs[6] = 1 << game.nextBoundedMersenne(3);
        }

        if (block.attrs[6] == 0 && game.nextBoundedMersenne(100) < 20) {
            block.attrs[6] = 8;
        }

        block.occupy(x, y, true);
        block.refreshCell();
        return block;
    }

    /**
     * Kind 2 object starting off the board in mode 3, where tickMode waits to launch it; attrs[2]
     * of -1 means no unit is credited. The tier is set here because setMode is bypassed.
     */
    public static final Unit createBase() {
        Unit base;
        (base = new Unit(2)).posX = -10000;
        base.posY = -10000;
        base.altitude = 0;
        base.widthCells = 1;
        base.heightCells = 1;
        base.facing = game.nextBoundedMersenne(4);
        base.tier = 2;
        base.speed = 98304;
        base.attrs[0] = 0;
        base.attrs[1] = 3;
        base.attrs[2] = -1;
        base.refreshCell();
        return base;
    }

    /**
     * Negative types are scripted effects. Any other type becomes generic: attrs[0] is set to 0
     * and the type kept in attrs[10] as the sprite frame. Every -9 raises pendingPickups until it
     * is picked up.
     */
    public static final Unit createEffect(Unit owner, int type, int now) {
        Unit effect;
        (effect = new Unit(3)).tier = 3;
        effect.target = owner;
        effect.attrs[0] = type;
        effect.attrs[1] = now;
        // MAX_VALUE keeps the time-driven loops of types that do not reset it from ever firing;
        // types that hit or spawn trails set it to 0.
        effect.attrs[2] = Integer.MAX_VALUE;
        switch (type) {
            case -9:
                effect.sprite = new Sprite(board.getHintSprite());
                pendingPickups++;
                break;
            case -4:
                break;
            case -8:
                effect.sprite = new Sprite(board.getDigitSprite());
                effect.attrs[2] = 0;
                // Digit effects use tier 10, above every other tier set in this class.
                effect.tier = 10;
                break;
            case -7:
                effect.tier = 2;
                effect.sprite = new Sprite(board.getHintSprite());
                effect.sprite.setFrame(8, now);
                break;
            case -6:
                effect.sprite = new Sprite(board.getHintSprite());
                effect.sprite.setFrame(3, now);
                effect.attrs[2] = 0;
                break;
            case -5:
                effect.sprite = new Sprite(board.getStepSprite());
                effect.sprite.setFrame(0, now);
                effect.tier = 5;
                effect.attrs[2] = 0;
                break;
            case -3:
                effect.sprite = new Sprite(board.getTipSprite());
                effect.sprite.setFrame(0, now);
                effect.attrs[2] = 0;
                break;
            case -2:
                effect.sprite = new Sprite(board.getMoveSprite());
                break;
            case -1:
                effect.sprite = new Sprite(board.getMoveSprite());
                effect.attrs[2] = 0;
                break;
            default:
                // Generic effects sit on tier 3 for type 3 and tier 4 otherwise.
                effect.tier = type == 3 ? 3 : 4;
                effect.attrs[0] = 0;
                effect.attrs[10] = type;
                effect.sprite = new Sprite(board.getHintSprite());
                effect.sprite.setFrame(type, now);
        }

        return effect;
    }

    /**
     * Changes only on a new mode or facing: records the mode, its start time attrs[3] and the
     * facing. Tier is 3 in flight mode 1 and 2 in modes 0, 2, 3 and 4, and the footprint is 2 x 1
     * for horizontal facings and 1 x 2 for vertical ones.
     */
    private void setMode(int mode, int newFacing, int now) {
        if (this.attrs[1] != mode || this.facing != newFacing) {
            this.attrs[1] = mode;
            this.attrs[3] = now;
            this.facing = newFacing;
            switch (mode) {
                case 0:
                case 2:
                case 3:
                case 4:
                    this.tier = 2;
                    break;
                case 1:
                    this.tier = 3;
            }

            if (newFacing != 0 && newFacing != 2) {
                this.widthCells = 2;
                this.heightCells = 1;
            } else {
                this.widthCells = 1;
                this.heightCells = 2;
            }

            this.refreshCell();
        }
    }

    /**
     * Mode 0 walks along facing without grid checks. Modes 1 and 4 fly from 4 cells up with
     * velocity attrs[4] and attrs[5] and gravity of 3 or 0.5 cells. Leaving the board past the
     * facing edge, leaving the grid in flight, landing (impact effect 1) or hitting something
     * through probe stops the object in mode 3. Mode 2 does nothing; mode 3 relaunches when fewer
     * than 12 are out and the shared 750 cooldown has passed.
     */
    private void tickMode(int now, int delta) {
        switch (this.attrs[1]) {
            case 0:
            case 1:
            case 4:
                if (this.attrs[1] != 0) {
                    int seconds = GameCanvasScreen.fixedMul(GameCanvasScreen.intToFixed(now - this.attrs[3]), 66);
                    this.posX += GameCanvasScreen.fixedMul(this.attrs[4], delta);
                    this.posY += GameCanvasScreen.fixedMul(this.attrs[5], delta);
                    this.altitude = 262144;
                    int gravity = this.attrs[1] == 4 ? 32768 : 196608;
                    this.altitude -= GameCanvasScreen.fixedMul(gravity, GameCanvasScreen.fixedMul(seconds, seconds));
                    this.refreshCell();
                } else {
                    this.move(GameCanvasScreen.fixedMul(this.speed, delta), false);
                }

                boolean stopped = false;
                switch (this.facing) {
                    case 0:
                        if (this.posY < 0) {
                            stopped = true;
                        }
                        break;
                    case 1:
                        if (this.posX >= BoardScreen.boardCols) {
                            stopped = true;
                        }
                        break;
                    case 2:
                        if (this.posY >= BoardScreen.boardRows) {
                            stopped = true;
                        }
                        break;
                    case 3:
                        if (this.posX < 0) {
                            stopped = true;
                        }
                }

                if (!stopped && this.attrs[1] != 0) {
                    if (this.altitude > 0) {
                        if (this.cellX >= 0 && this.cellX < 30) {
                            if (this.cellY >= 0 && this.cellY < 30) {
                                // A flier damages blocks only in mode 1; in mode 4 probe passes
                                // over them.
                                if (this.probe(now, true, false, this.attrs[1] != 4) != null) {
                                    stopped = true;
                                }
                            } else {
                                stopped = true;
                            }
                        } else {
                            stopped = true;
                        }
                    } else {
                        Unit landing;
                        (landing = createEffect(null, 1, now)).copyStateFrom(this);
                        landing.tier--;
                        landing.refreshCell();
                        stopped = true;
                    }
                }

                if (stopped) {
                    spawnBudget--;
                    this.setMode(3, this.facing, now);
                }
                break;
            case 2:
                return;
            case 3:
                if (spawnBudget < 12 && now > nextSpawnTime) {
                    nextSpawnTime = now + 750;
                    if (this.trySpawnEnemy(now)) {
                        spawnBudget++;
                    }
                }
        }
    }

    /**
     * Rolls a type (55% 0, 15% 3, 15% 1, 15% 2) and enters from the next of 7 lanes at cell 1 + 4
     * * lane. Even lanes enter at random from the top or left edge and odd lanes from the bottom
     * or right edge, facing inward in mode 0. It always returns true.
     */
    private boolean trySpawnEnemy(int now) {
        int type = 0;
        this.attrs[2] = -1;

        do {
            int roll;
            if ((roll = game.nextBoundedMersenne(100)) < 55) {
                type = 0;
            } else if (roll < 70) {
                type = 3;
            } else if (roll < 85) {
                type = 1;
            } else {
                type = 2;
            }
        } while (type == 4);

        this.attrs[0] = type;
        int lane = spawnCursor;
        int laneCell = 1 + (lane << 2);
        if (++spawnCursor >= 7) {
            spawnCursor = 0;
        }

        int lanePos = GameCanvasScreen.intToFixed(laneCell);
        int newFacing;
        if ((lane & 1) == 0) {
            if (game.nextBoundedMersenne(2) == 0) {
                newFacing = 2;
                this.posX = lanePos;
                this.posY = 0;
            } else {
                newFacing = 1;
                this.posX = 0;
                this.posY = lanePos;
            }
        } else if (game.nextBoundedMersenne(2) == 0) {
            newFacing = 0;
            this.posX = lanePos;
            this.posY = BoardScreen.boardRows;
        } else {
            newFacing = 3;
            this.posX = BoardScreen.boardCols;
            this.posY = lanePos;
        }

        this.altitude = 0;
        this.setMode(0, newFacing, now);
        return true;
    }

    /**
     * Damages whatever occupies this effect's cell, crediting the owner, who is never hit. Returns
     * true when a unit or block is there, even a unit that took nothing because it was down or
     * running a special; false off the grid, on empty cells or for other kinds.
     */
    private boolean hitCell(int damage, int now) {
        int x = this.cellX;
        int y = this.cellY;
        if (x >= 0 && x < 30 && y >= 0 && y < 30) {
            Unit occupant;
            if ((occupant = board.getCell(x, y)) == null || occupant == this.target) {
                return false;
            }

            switch (occupant.kind) {
                case 0:
                    if (occupant.attrs[1] > 0 && occupant.attrs[15] != 9 && occupant.attrs[15] != 8) {
                        occupant.hit(this.target, damage, now);
                    }

                    return true;
                case 1:
                    occupant.splitDamage(this.target, damage, now);
                    return true;
            }
        }

        return false;
    }

    /**
     * Checks the footprint one cell behind the facing, which is the knockback direction. The first
     * block found takes 100, credited to the other main unit, or to this one when it is alone.
     * Returns false only when that block broke, letting the slide continue. Nothing there, or a
     * footprint past the board's far edge, counts as blocked.
     */
    private boolean blockedByPeer(int now) {
        int startX = this.cellX;
        int startY = this.cellY;
        switch (this.facing) {
            case 0:
                startY++;
                break;
            case 1:
                startX--;
                break;
            case 2:
                startY--;
                break;
            case 3:
                startX++;
        }

        // Only the far edges are checked here; when the footprint passes them, the method returns
        // true without looking at any cell.
        int endX = startX + this.widthCells;
        int endY = startY + this.heightCells;
        if (endX <= 30 && endY <= 30) {
            for (int x = startX; x < endX; x++) {
                for (int y = startY; y < endY; y++) {
                    Unit occupant;
                    if ((occupant = board.getCell(x, y)) != null && occupant != this && occupant.kind == 1) {
                        Unit credited;
                        // Credit goes to the second unit when this is the active one and a second
                        // exists, otherwise to the active unit.
                        if (this == board.getActiveCell() && board.getSecondCell() != null) {
                            credited = board.getSecondCell();
                        } else {
                            credited = board.getActiveCell();
                        }

                        occupant.splitDamage(credited, 100, now);
                        if (occupant.attrs[1] == 0) {
                            return false;
                        }

                        return true;
                    }
                }
            }
        }

        return true;
    }
}
