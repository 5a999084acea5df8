/*
 * Holds one loaded stage: its sprites, its trigger zones and its dialog lines, shared through a
 * single static instance. load() builds the world over steps 0 to 7. Each frame, update() checks
 * the triggers of the current map cell, moves and then runs every active sprite, and advances the
 * quest, dialog or event mode, while render() draws the map, the depth-sorted sprites and then the
 * HUD. The map is split into a grid of cellWidth by cellHeight cells, and each cell lists trigger
 * records and unit ids. moveView() removes and spawns sprites when the view crosses into another
 * cell. Sprites come from pre-built pools for each group: acquireSprite() attaches a free pooled
 * sprite to a slot in activeSprites, where the first slotCount slots are tied to unit records.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {
    public static final String[] labels = {"兰登", "索菲", "法希", "科莱", "韦尔内", "塞拉斯", "提弩", "雷米"};

    /**
     * Sizes both spriteGroups and groupRanges, so group ids read from the stage must stay below
     * 90.
     */
    private static final int GROUP_SPRITE_SLOTS = 90;
    /**
     * Trigger record layout as read here: byte 0 is the event type, and bytes 10 to 17 are the
     * zone x, y, width and height as 2-byte values.
     */
    private static final byte TRIGGER_RECORD_SIZE = 18;
    private static final int PENDING_SPAWN_CAP = 20;
    /**
     * renderSprites packs the non-null active sprites into renderList before sorting them.
     */
    private static final int RENDER_BUFFER_SIZE = 30;

    /**
     * Step by which textOffset grows when the current line is not fully shown yet.
     */
    private static final int SCROLL_STEP = 3;
    /**
     * A dialog line advances on its own after this many idle frames plus two: from 80, timer
     * reaches -1 after 81 frames, and the 82nd frame advances.
     */
    private static final int FRAME_TIME = 80;
    /**
     * A targetId of this value makes the event advance the stage instead of moving the player to a
     * tile.
     */
    private static final int TARGET_TILE = 0x7F;
    /**
     * Positions are fixed point with 10 fraction bits, so pixel = value >> 10; for example 160 px
     * is stored as 163840.
     */
    private static final int SHIFT = 10;
    private static final int BOX_WIDTH = 166;
    private static final int BOX_HEIGHT = 56;
    private static final int BOX_X = 5;
    private static final int TILE = 16;
    private static final int CLEAR = 0;

    /**
     * Index of the state byte inside each unit record; saveUnitState changes only its low six
     * bits.
     */
    private static final int UNIT_STATE_BYTE = 5;
    private static final boolean BOX_CLEAR = false;

    /**
     * Values of state; update and renderHud switch on them to pick the per-frame logic and the
     * overlay.
     */
    private static final int STATE_PLAY = 0;
    private static final int STATE_QUEST = 1;
    private static final int STATE_DIALOG = 2;
    private static final int STATE_EVENT = 4;

    private static final int TRIGGER_DIALOG = 0;

    // HUD layout
    static final int HUD_WIDTH = 176;
    /**
     * The HUD strip starts right below the 176x176 play area that renderSprites clips to.
     */
    static final int HUD_STRIP_Y = 176;
    static final int HUD_STRIP_HEIGHT = 32;
    static final int HUD_ICON_X = 8;
    static final int HUD_ICON_Y = 181;

    /**
     * Pool of pre-built sprites for each group id; a pooled sprite is in use while its attached
     * flag is set.
     */
    private static GameSprite[][] spriteGroups = new GameSprite[GROUP_SPRITE_SLOTS][];
    /**
     * Entry i holds {group id, pool size} for the i-th group the stage lists; step 2 of load
     * stores the size as the sum of two bytes.
     */
    private static int[][] groupRanges = new int[GROUP_SPRITE_SLOTS][2];
    public static GameSprite[] renderList = new GameSprite[RENDER_BUFFER_SIZE];
    public static SpriteSheet spriteSheet;
    /**
     * Cell size in pixels, read from the stage header; a cell index is row * (mapWidth /
     * cellWidth) + column.
     */
    private int cellWidth;
    private int cellHeight;

    // Draw-order layer per sprite kind; lower values are drawn first.
    private static int[] drawLayers = {10, 10, 10, 10, 10, 10, 10, 10, 20, 8, 10, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private int cellCount;
    private int groupCount = 0;
    /**
     * Indexed by cell: indexes into triggerRecords that update checks while that cell is current;
     * null for a cell with none.
     */
    private static byte[][] cellTriggers;
    /**
     * Indexed by cell: the unit ids to keep alive while the view is in that cell. moveView needs
     * each list in ascending order.
     */
    private static byte[][] cellIds;
    /**
     * Raw record for each unit slot: byte 0 is the group id, and UNIT_STATE_BYTE is the state. For
     * unit 0, bytes 1 to 4 also give the start position.
     */
    private static byte[][] unitData;
    /**
     * Copy of each unit's state byte as loaded, written back by restoreUnitDefaults.
     */
    private static byte[] unitDefaults;

    private static byte[][] triggerRecords;
    /**
     * Set by runEvent, so each trigger fires at most once until resetLevel clears the flags.
     */
    private static boolean[] triggered;
    /**
     * Unit ids spawned on every resetLevel, whatever cell the view is in.
     */
    private static byte[] startIds;
    /**
     * Number of unit records; activeSprites slots below it map one-to-one to units, and slots from
     * it onward are free slots.
     */
    public static int slotCount;

    /**
     * While true, acquireSprite will not fill the slot and removeSprite will not clear it.
     */
    public static boolean[] slotLocked;

    public static GameSprite[] activeSprites;

    /**
     * Stays -1 until load reaches step 7.
     */
    public static int levelId = -1;

    /**
     * Index of the cell that holds the view's top-left corner, as computed by resetLevel and
     * moveView.
     */
    private int currentCell;

    GameScreen camera;
    TileMap map;

    private static GameWorld instance;

    public PlayerController player;

    private int state;

    /**
     * Either an area id passed to map.setArea or TARGET_TILE; targetCol and targetRow are in
     * tiles, not pixels.
     */
    private int targetId;
    private int targetCol;
    private int targetRow;
    /**
     * Written by renderHud from the camera fade and read by the next update, which then leaves
     * event mode.
     */
    private boolean pendingExit;

    /**
     * Dialog progress: current line, characters revealed, idle countdown, and whether the last
     * draw showed the whole line.
     */
    private static int lineIndex;
    private static int textOffset;
    private static int timer;
    private static boolean textFinished;
    static DataInputStream resourceStream = null;
    public int frame;
    private int startIdCount;

    /**
     * Unit ids entering view, queued by moveView and spawned once all leaving ids are removed.
     */
    private static byte[] pendingIds = new byte[PENDING_SPAWN_CAP];

    public static String[] speakerNames;
    public static String[] dialogLines;

    private GameWorld() {
    }

    /**
     * Returns the world built by step 0 of load; it is null before the first load.
     */
    public static final GameWorld getInstance() {
        return instance;
    }

    /**
     * Kinds at or past the table's length are ignored, so the call has no effect for them.
     */
    public final void setDrawLayer(int kind, int layer) {
        if (kind >= drawLayers.length) {
            return;
        }
        drawLayers[kind] = layer;
    }

    /**
     * Only one sprite has controlled set at a time: the old player's flag is cleared before the
     * new one's is set.
     */
    public final void setPlayer(PlayerController player) {
        if (this.player != null) {
            this.player.controlled = false;
        }
        player.controlled = true;
        this.player = player;
        player.centerOn(false);
    }

    /**
     * Compares by identity and gives false when either side is null.
     */
    public final boolean isPlayer(GameSprite sprite) {
        if (player != null && sprite != null) {
            return player == sprite;
        } else {
            return false;
        }
    }

    /**
     * Triggers are checked against the current cell before any sprite moves this frame.
     */
    public final void update() {
        if (cellTriggers.length > 0 && cellTriggers[currentCell] != null) {
            for (int i = 0; i < cellTriggers[currentCell].length; i++) {
                checkTrigger(cellTriggers[currentCell][i]);
            }
        }

        frame++;

        // All sprites move before any act call, so each act sees every sprite's new
        // position this frame.
        for (int i = 0; i < activeSprites.length; i++) {
            if (activeSprites[i] != null) {
                activeSprites[i].move();
            }
        }

        for (int i = 0; i < activeSprites.length; i++) {
            if (activeSprites[i] != null) {
                activeSprites[i].act();
            }
        }

        camera.updateCamera();

        switch (state) {
            case STATE_QUEST:
                QuestBook.update();
                break;
            case STATE_DIALOG:
                updateText();
                break;
            case STATE_EVENT:
                // pendingExit comes from the fade drawn in the previous render; leaving resets the
                // layer of kind 10 to 10, its value in the initial table.
                if (pendingExit) {
                    setState(STATE_PLAY);
                    setDrawLayer(10, 10);
                } else if (camera.fadeState == 1) {
                    if (targetId == TARGET_TILE)
                        camera.nextStage();
                    else
                        moveToTarget();
                }
                break;
        }

        checkAudio();
    }

    /**
     * True while the player has a target or an event transition is running.
     */
    public final boolean isReady() {
        return player.target != null || state == STATE_EVENT;
    }

    private void resetTimer() {
        timer = FRAME_TIME;
        textOffset = 0;
        lineIndex = 0;
    }

    /**
     * A key state of 16 skips the wait and is cleared so it is used only once. Without it, the
     * line waits until timer drops below zero.
     */
    private void updateText() {
        int key = camera.getKeyState();
        boolean advance = key == 16;
        if (advance) {
            camera.clearKeyState();
        }

        if (!advance && timer >= 0) {
            timer--;
        } else {
            // textFinished comes from the last renderDialog, so a line ends only after it has been
            // drawn in full.
            if (textFinished) {
                lineIndex++;
                if (lineIndex >= speakerNames.length) {
                    setState(STATE_PLAY);
                    camera.clearTarget();
                    // Leaving the dialog on stage 5 or 7 also moves the camera on to the next
                    // stage.
                    if (camera.stageIndex == 5 || camera.stageIndex == 7)
                        camera.nextStage();
                } else {
                    timer = FRAME_TIME;
                    textOffset = 0;
                }
            } else {
                // Reveals three more characters and restarts the wait; the next draw reports
                // whether the line is now complete.
                textOffset += SCROLL_STEP;
                timer = FRAME_TIME;
            }
        }

        // Cleared every update so that only a draw after this point can mark the line as finished.
        textFinished = false;
    }

    public final boolean isState(int flag) {
        return state == flag;
    }

    public final void setState(int flag) {
        state = flag;
    }

    /**
     * The map is drawn first, then the sprites and then the HUD, so later layers cover earlier
     * ones.
     */
    public final void render(Graphics g) {
        map.render(g);

        renderSprites(g);
        renderHud(g);
    }

    private void renderSprites(Graphics g) {
        // Converts the fixed-point scroll to the whole pixels that paint offsets use.
        int camX = camera.scrollX >> SHIFT;
        int camY = camera.scrollY >> SHIFT;

        int count = 0;
        for (int i = 0; i < activeSprites.length; i++) {
            if (activeSprites[i] != null)
                renderList[count++] = activeSprites[i];
        }

        sortSprites(renderList, count);

        // Limits sprite drawing to the 176x176 play area, above the HUD strip.
        g.setClip(0, 0, HUD_WIDTH, HUD_WIDTH);
        for (int i = 0; i < count; i++) {
            renderList[i].paint(g, camX, camY);
        }
    }

    /**
     * The clip grows by the 32-pixel strip so the HUD and overlays can use the whole 176x208 area.
     */
    private void renderHud(Graphics g) {
        g.setClip(0, 0, HUD_WIDTH, HUD_WIDTH + HUD_STRIP_HEIGHT);

        // When QuestBook.paint returns true, the strip, icons and hand are skipped.
        boolean fullScreen = QuestBook.paint(g);

        if (!fullScreen) {
            SpriteSheet toolArt = SpriteSheet.getCached(7);

            spriteSheet.draw(g, 0, HUD_STRIP_Y, 7, CLEAR, CLEAR);

            spriteSheet.draw(g, HUD_ICON_X - 4, HUD_STRIP_Y - 2, 14, CLEAR, CLEAR);

            int toolX = HUD_WIDTH - spriteSheet.getFrameWidth(15) - 2;
            spriteSheet.draw(g, toolX, HUD_STRIP_Y - 4, 15, CLEAR, CLEAR);

            // The portrait comes from the player's kind; see getIconId for the frame ids.
            int iconFrameId = getIconId(player.kind);
            spriteSheet.draw(g, HUD_ICON_X, HUD_ICON_Y, iconFrameId, CLEAR, CLEAR);

            toolArt.draw(g, HUD_WIDTH - 22, HUD_STRIP_Y + 6, 11, CLEAR, CLEAR);

            Hand.render(camera, g);
        }

        switch (state) {
            case STATE_QUEST:
                if (QuestBook.state == 4)
                    camera.drawSelector(g);
                break;
            case STATE_DIALOG:
                renderDialog(g);
                break;
            case STATE_EVENT:
                pendingExit = camera.updateFade(g);
                break;
        }
    }

    /**
     * The name tab at (5,10) returns 29, so the box starts at y 29; the speaker name is centred at
     * x 33, the middle of the 56-wide tab starting at 5.
     */
    private void renderDialog(Graphics g) {
        int boxY = renderNameTab(g, BOX_X, 10);
        camera.drawBox(g, BOX_X, boxY, BOX_WIDTH, BOX_HEIGHT, BOX_CLEAR);

        g.setColor(0x877053);
        g.drawString(speakerNames[lineIndex], 33, 13, Graphics.HCENTER | Graphics.TOP);

        // Passes textOffset and keeps the result, which tells updateText whether the line is
        // complete.
        textFinished = camera.drawWrappedText(g, dialogLines[lineIndex], textOffset, 3, 22, boxY + 7, 120, 14);
    }

    // Draws the small framed name tab and returns the y just below it.
    public final int renderNameTab(Graphics g, int x, int y) {
        // Fills a 56x18 rectangle, outlines it, and places frames 18 to 21 at its four corners;
        // from y 10 it returns 29.
        SpriteSheet art = spriteSheet;
        int cornerW = art.getFrameWidth(18);
        int cornerH = art.getFrameHeight(18);
        int w = 56;
        int h = 18;
        int clear = 0;
        int lineOffset = 1;
        g.setColor(0x311000);
        g.fillRect(x, y, w, h);

        g.setColor(0x877053);
        g.drawRect(x, y, w - lineOffset, h - lineOffset);

        art.draw(g, x, y, 18, clear, clear);
        art.draw(g, x, y + h - cornerH, 19, clear, clear);

        art.draw(g, x + w - cornerW, y, 20, clear, clear);
        art.draw(g, x + w - cornerW, y + h - cornerH, 21, clear, clear);
        return y + h + lineOffset;
    }

    /**
     * Draws three centred frames and two boxes, then a 10x15 filled rectangle with a triangle
     * above it; Hand.renderAndInput draws and also handles input.
     */
    public final void renderTitle(Graphics g) {
        camera.drawFrame(g, true, true, false);

        spriteSheet.draw(g, (HUD_WIDTH - spriteSheet.getFrameWidth(60)) / 2, TILE * 8 + 1, 60, CLEAR, CLEAR);

        spriteSheet.draw(g, (HUD_WIDTH - spriteSheet.getFrameWidth(61)) / 2, TILE * 4 + 13, 61, CLEAR, CLEAR);
        spriteSheet.draw(g, (HUD_WIDTH - spriteSheet.getFrameWidth(62)) / 2, TILE, 62, CLEAR, CLEAR);

        camera.drawBox(g, 46, 127, 84, 37, true);
        camera.drawBox(g, 53, 75, 71, 27, true);

        g.setColor(0x9C8569);
        g.fillRect(83, 54, 10, 15);

        // Each pass draws a shorter line one pixel higher: 20 px wide at y 53, down to 2 px wide
        // at y 44.
        for (int i = 0; i < 10; i++) {
            g.drawLine(78 + i, 53 - i, 98 - i, 53 - i);
        }

        Hand.renderAndInput(camera, g);
    }

    /**
     * Returns every pooled sprite, unlocks all slots, re-arms all triggers and empties
     * activeSprites before spawning start units.
     */
    public final void resetLevel() {
        for (int g = 0; g < spriteGroups.length; g++) {
            if (spriteGroups[g] != null)
                for (int i = 0; i < spriteGroups[g].length; i++) {
                    spriteGroups[g][i].attached = false;
                }
        }

        for (int i = 0; i < slotLocked.length; i++) {
            slotLocked[i] = false;
        }

        for (int i = 0; i < triggered.length; i++) {
            triggered[i] = false;
        }

        for (int i = 0; i < activeSprites.length; i++) {
            activeSprites[i] = null;
        }

        for (int i = 0; i < startIds.length; i++) {
            acquireSprite(-1, startIds[i]);
        }

        map.setArea(0);

        // The start position is 2-byte pixel x and y at bytes 1 and 3 of unit 0; slot 0 must hold
        // a PlayerController after the start spawns above.
        int startX = GameMIDlet.bytesToInt(getUnitData(0), 1, 2);
        int startY = GameMIDlet.bytesToInt(getUnitData(0), 3, 2);
        // Slot 0 must hold a PlayerController after the start ids spawn, or this cast fails.
        setPlayer((PlayerController) activeSprites[0]);

        this.player.posX = startX << SHIFT;
        this.player.posY = startY << SHIFT;
        camera.centerCamera();

        int camX = camera.scrollX >> SHIFT;
        int camY = camera.scrollY >> SHIFT;
        // Row-major cell index; for example, with 176x176 cells on a 352-wide map and the view at
        // (200,190), it is 1 * 2 + 1 = 3.
        int bucket = camY / cellHeight * (map.getWidth() / cellWidth) + camX / cellWidth;

        // Spawns the starting cell's units; a null list for the cell spawns nothing.
        for (int i = 0; cellIds[bucket] != null && i < cellIds[bucket].length; i++) {
            acquireSprite(-1, cellIds[bucket][i]);
        }

        map.scrollTo(camX, camY);
        currentCell = bucket;
        frame = 0;
        setState(STATE_PLAY);

        Hand.clearAll();
        QuestBook.updateIcons();
    }

    /**
     * The bucket uses the same formula as resetLevel; staying in the same cell changes no sprites.
     */
    public final void moveView(int destX, int destY) {
        map.scrollTo(destX, destY);
        int bucket = destY / cellHeight * (map.getWidth() / cellWidth) + destX / cellWidth;

        if (bucket == currentCell) {
            return;
        }
        // Both id lists are sorted; walk them together to find ids leaving and entering view.
        int oldPos = 0;
        int newPos = 0;
        int spawnCount = 0;
        // Example: old {2,5,7} and new {5,8}. Unit 2 is removed, unit 5 is kept, unit 7 is
        // removed, and the tail loop queues unit 8.
        while (cellIds.length > 0 && cellIds[currentCell] != null && cellIds[bucket] != null &&
                oldPos < cellIds[currentCell].length && newPos < cellIds[bucket].length) {
            byte left = cellIds[currentCell][oldPos];
            byte right = cellIds[bucket][newPos];
            if (left < right) {
                if (activeSprites[left] != null)
                    activeSprites[left].removeSelf();
                oldPos++;
            } else if (left > right) {
                // pendingIds holds at most PENDING_SPAWN_CAP (20) entries, so one move may bring
                // in at most 20 new ids. Id 0 is never queued, as in the tail loop below.
                if (right != 0)
                    pendingIds[spawnCount++] = right;
                newPos++;
            } else {
                oldPos++;
                newPos++;
            }
        }

        // Once one list runs out, the rest of the old list is removed and the rest of the new list
        // is queued.
        if (cellIds.length > 0) {
            while (cellIds[currentCell] != null && oldPos < cellIds[currentCell].length) {
                if (activeSprites[cellIds[currentCell][oldPos]] != null)
                    activeSprites[cellIds[currentCell][oldPos]].removeSelf();
                oldPos++;
            }
            while (cellIds[bucket] != null && newPos < cellIds[bucket].length) {
                if (cellIds[bucket][newPos] != 0)
                    pendingIds[spawnCount++] = cellIds[bucket][newPos];
                newPos++;
            }
        }

        // Spawning waits until every leaving unit has been removed.
        for (int i = 0; i < spawnCount; i++) {
            acquireSprite(-1, pendingIds[i]);
        }

        currentCell = bucket;
    }

    /**
     * Reads the zone rectangle from bytes 10 to 17 as 2-byte values and fires only if the player
     * overlaps it and it has not fired yet.
     */
    private void checkTrigger(byte recIdx) {
        int sX = GameMIDlet.bytesToInt(triggerRecords[recIdx], 10, 2);
        int sY = GameMIDlet.bytesToInt(triggerRecords[recIdx], 12, 2);

        int w = GameMIDlet.bytesToInt(triggerRecords[recIdx], 14, 2);
        int h = GameMIDlet.bytesToInt(triggerRecords[recIdx], 16, 2);

        if (player.overlaps(sX, sY, w, h) && !triggered[recIdx])
            runEvent(recIdx);
    }

    /**
     * Uses the sprite's own slot, unless it is beyond the unit range; then it takes the first
     * empty slot from slotCount on, or keeps its own slot if none is empty.
     */
    public static final GameSprite addSprite(GameSprite sprite) {
        int slot = sprite.slot;
        if (sprite.isBeyondLimit()) {
            for (int i = slotCount; i < activeSprites.length; i++) {
                if (activeSprites[i] == null) {
                    slot = i;
                    break;
                }
            }
        }
        activeSprites[slot] = sprite.attach(slot);
        return activeSprites[slot];
    }

    /**
     * A negative group takes the group from byte 0 of the unit record, so slot must then be a
     * valid unit index.
     */
    public static final GameSprite acquireSprite(int groupIdx, int slot) {
        GameSprite sprite = null;
        if (groupIdx < 0)
            groupIdx = unitData[slot][0];

        int i;
        for (i = 0; i < spriteGroups[groupIdx].length; i++) {
            sprite = spriteGroups[groupIdx][i];
            if (!sprite.attached)
                break;
        }

        // If every pooled sprite is attached, the loop ends at the pool length and the result is
        // null.
        if (i < spriteGroups[groupIdx].length) {
            // A negative slot fills the first free slot past the unit range, without loading a
            // unit record; if none is free, the result is null.
            if (slot < 0) {
                // Find empty active sprite slot.
                for (i = slotCount; i < activeSprites.length; i++) {
                    if (activeSprites[i] == null) {
                        activeSprites[i] = sprite.attach(i);
                        return sprite;
                    }
                }
                return null;
            }

            // A unit slot is filled, and its record loaded into the sprite, only when the slot is
            // unlocked.
            if (!slotLocked[slot]) {
                activeSprites[slot] = sprite.attach(slot);
                sprite.load(unitData[slot]);
                return sprite;
            }
        }

        return null;
    }

    /**
     * Clearing attached returns the sprite to its group pool for later acquireSprite calls.
     */
    public final void removeSprite(int slot) {
        if (activeSprites[slot] != null && !slotLocked[slot]) {
            activeSprites[slot].attached = false;
            activeSprites[slot] = null;
        }
    }

    /**
     * The trigger is marked before it is handled, so even event types without a case fire only
     * once.
     */
    public final void runEvent(int recIdx) {
        int evType = GameMIDlet.bytesToInt(triggerRecords[recIdx], 0, 1);

        triggered[recIdx] = true;

        switch (evType) {
            case TRIGGER_DIALOG:
                resetTimer();
                setState(STATE_DIALOG);

                // Byte 19 is a tile column; for example, column 5 gives 80 px, stored as 81920 in
                // fixed point, while scrollY is kept.
                int column = GameMIDlet.bytesToInt(triggerRecords[recIdx], 19, 1);
                int targetX = column * TILE;
                camera.setCameraPosition(targetX << SHIFT, camera.scrollY);
                camera.updateCamera();
                map.clear();
                camera.setTarget(camera.scrollX, camera.scrollY);
                player.centerOn(true);
                break;
        }
    }

    /**
     * Only unit-backed sprites are saved. For example, byte 0xC3 with state 5 becomes 0xC5. The
     * state is expected to fit in six bits, since it is ORed in unmasked.
     */
    public final void saveUnitState(GameSprite sprite) {
        if (!sprite.isBeyondLimit()) {
            // Keep the upper two bits and merge in the sprite state.
            byte state = (byte) sprite.state;
            unitData[sprite.slot][UNIT_STATE_BYTE] &= 0xC0;
            unitData[sprite.slot][UNIT_STATE_BYTE] |= state;
        }
    }

    /**
     * Restores the whole state byte, upper two bits included, to its loaded value.
     */
    public final void restoreUnitDefaults() {
        for (int i = 0; i < unitData.length; i++)
            unitData[i][UNIT_STATE_BYTE] = unitDefaults[i];
    }

    /**
     * Enters event mode and starts the fade; update then does the move or stage change once
     * fadeState reaches 1.
     */
    public final void beginTargetMove(int eventType, int destX, int destY) {
        targetId = eventType;
        targetCol = destX;
        targetRow = destY;

        state = STATE_EVENT;
        pendingExit = false;
        player.applyPending();

        camera.startFadeIn();
    }

    /**
     * Tile to pixel to fixed point: column 3, row 4 gives 48,64 px, stored as 49152,65536. Goals
     * and velocity are reset so no earlier motion continues.
     */
    public final void moveToTarget() {
        int destX = targetCol * TILE;
        int destY = targetRow * TILE;
        player.posX = destX << SHIFT;
        player.posY = destY << SHIFT;
        player.goalX = player.posX;
        player.goalY = player.posY;
        player.velY = player.velX = 0;

        player.setFlags(player.lockFlag);

        // Place the camera so the player is centred horizontally and three quarters down.
        destX = player.posX - camera.getViewWidth() / 2;
        destY = player.posY - camera.getViewHeight() * 3 / 4;
        camera.setCameraPosition(destX, destY);
        map.setArea(targetId);
        camera.updateCamera();
        player.centerOn(true);
    }

    /**
     * When track 2 is current and has stopped, track 1 starts with -1 as its second argument.
     */
    private void checkAudio() {
        if (GameMIDlet.currentTrack == 2 && !GameMIDlet.isPlaying())
            GameMIDlet.playTrack(1, -1);
    }

    /**
     * Kind 0 and any kind outside 1 to 6 map to frame 55.
     */
    public final int getIconId(int kind) {
        switch (kind) {
            case 0:
            default:
                return 55;
            case 1:
                return 56;
            case 2:
                return 65;
            case 3:
                return 58;
            case 4:
                return 63;
            case 5:
                return 57;
            case 6:
                return 66;
        }
    }

    /**
     * Selection sort using compareSprites as "draw earlier"; order among equal sprites is not
     * kept.
     */
    private void sortSprites(GameSprite[] list, int count) {
        for (int i = 0; i < count - 1; i++) {
            int min = i;
            for (int j = i + 1; j < count; j++) {
                if (compareSprites(list[j], list[min])) {
                    min = j;
                }
            }
            if (i != min) {
                GameSprite temp = list[i];
                list[i] = list[min];
                list[min] = temp;
            }
        }
    }

    /**
     * Returns true when a should be drawn before b; the sprite the player controls always sorts
     * last so it is drawn on top, then lower draw layers first, then smaller posY first.
     */
    private boolean compareSprites(GameSprite a, GameSprite b) {
        // A null sprite is never ordered before another one.
        if (a == null || b == null)
            return false;

        if (player.isControlling(b))
            return true;
        if (player.isControlling(a))
            return false;

        if (drawLayers[a.kind] < drawLayers[b.kind])
            return true;
        if (drawLayers[a.kind] > drawLayers[b.kind])
            return false;

        return a.posY < b.posY;
    }

    /**
     * Returns the stored array itself, so a caller's writes change the unit record.
     */
    public final byte[] getUnitData(int slot) {
        return unitData[slot];
    }

    /**
     * Needs a loaded instance. Pools from group 1 upward are dropped, but group 0's pool and the
     * spriteGroups array remain, so a later load rebuilds only the dropped groups.
     */
    public static final void dispose() {
        instance.map.release();
        instance.map = null;

        for (int i = 0; i < activeSprites.length; i++) {
            activeSprites[i] = null;
        }

        for (int i = 0; i < renderList.length; i++) {
            renderList[i] = null;
        }

        activeSprites = null;

        for (int i = 1; i < spriteGroups.length; i++) {
            if (spriteGroups[i] != null) {
                for (int j = 0; j < spriteGroups[i].length; j++) {
                    spriteGroups[i][j] = null;
                }
                spriteGroups[i] = null;
            }
        }

        for (int i = 0; i < cellIds.length; i++) {
            cellIds[i] = null;
        }

        cellIds = null;

        for (int i = 0; i < unitData.length; i++) {
            unitData[i] = null;
        }

        unitData = null;
        unitDefaults = null;

        for (int i = 0; i < triggerRecords.length; i++) {
            triggerRecords[i] = null;
        }

        triggerRecords = null;
        triggered = null;
        slotLocked = null;
        startIds = null;
        System.gc();
    }

    /**
     * A group that already has a pool is left as it is, even if count differs.
     */
    private static void loadSpriteGroup(int groupIdx, int count) {
        if (spriteGroups[groupIdx] != null)
            return;

        spriteGroups[groupIdx] = new GameSprite[count];
        for (int i = 0; i < count; i++) {
            spriteGroups[groupIdx][i] = GameSprite.create(groupIdx, SpriteData.get(groupIdx));
        }
    }

    /**
     * Sheet 6 is kept as spriteSheet; sheet 7 is fetched later through getCached(7).
     */
    public static final void loadAssets() {
        SpriteData.load(8, 1);
        SpriteData.load(34, 1);
        spriteSheet = SpriteSheet.load(6, 1);
        SpriteSheet.load(7, 1);
    }

    /**
     * Call with stepIdx 0 to 7 in order: steps 1 to 5 read one stream in sequence, opened in step
     * 1 and closed in step 5. Only step 7 returns the world, so null means either "not finished"
     * or "failed".
     */
    public static final GameWorld load(GameScreen screen, int stageId, int stepIdx) {
        try {
            int count = 0;

            switch (stepIdx) {
                case 0:
                    instance = new GameWorld();
                    instance.map = new TileMap(HUD_WIDTH, HUD_WIDTH);
                    instance.camera = screen;
                    screen.scene = instance;
                    break;
                case 1:
                    byte mapCols = 0;
                    resourceStream = GameMIDlet.openResource("/res/s.bin", stageId);

                    instance.cellWidth = GameMIDlet.readShort(resourceStream);
                    instance.cellHeight = GameMIDlet.readShort(resourceStream);
                    // Header: cell width and height as shorts, a palette byte, two more bytes when
                    // the palette is 2 (the second one is the column count), a skipped byte and
                    // the map base.
                    int palette = resourceStream.read();

                    if (palette == 2) {
                        GameMIDlet.readByte(resourceStream);
                        mapCols = GameMIDlet.readByte(resourceStream);
                    }

                    GameMIDlet.readByte(resourceStream);
                    byte mapBase = GameMIDlet.readByte(resourceStream);
                    instance.map.load(mapBase, mapCols, palette);
                    break;
                case 2:
                    instance.groupCount = resourceStream.read();

                    for (int i = 0; i < instance.groupCount; i++) {
                        groupRanges[i][0] = GameMIDlet.readByte(resourceStream); // group
                        int groupStart = GameMIDlet.readByte(resourceStream);
                        groupRanges[i][1] = GameMIDlet.readByte(resourceStream) + groupStart; // count
                    }
                    break;
                case 3:
                    int triggerCount = GameMIDlet.readByte(resourceStream);
                    triggerRecords = new byte[triggerCount][];
                    triggered = new boolean[triggerCount];

                    for (int i = 0; i < triggerRecords.length; i++) {
                        count = GameMIDlet.readByte(resourceStream);
                        // Each record is a length byte plus TRIGGER_RECORD_SIZE (18) base bytes.
                        count += TRIGGER_RECORD_SIZE;
                        triggerRecords[i] = new byte[count];
                        resourceStream.readFully(triggerRecords[i]);
                    }
                    break;
                case 4:
                    slotCount = resourceStream.read();
                    // Twenty slots beyond the unit records are kept for free sprites.
                    activeSprites = new GameSprite[slotCount + 20];
                    unitData = new byte[slotCount][];
                    unitDefaults = new byte[slotCount];
                    slotLocked = new boolean[slotCount];

                    for (int i = 0; i < slotCount; i++) {
                        count = GameMIDlet.readByte(resourceStream);
                        count += 7;
                        unitData[i] = new byte[count];
                        resourceStream.readFully(unitData[i]);
                        unitDefaults[i] = unitData[i][UNIT_STATE_BYTE];
                    }

                    // For example, a 352x352 map with 176x176 cells gives 2 * 2 = 4 cells. One
                    // count byte is read per cell, and a count of zero leaves the entry null.
                    instance.cellCount = instance.map.getHeight() / instance.cellHeight *
                            (instance.map.getWidth() / instance.cellWidth);
                    cellTriggers = new byte[instance.cellCount][];

                    for (int i = 0; i < instance.cellCount; i++) {
                        count = GameMIDlet.readByte(resourceStream);
                        if (count > 0) {
                            cellTriggers[i] = new byte[count];
                            resourceStream.readFully(cellTriggers[i]);
                        }
                    }
                    break;
                case 5:
                    instance.startIdCount = GameMIDlet.readByte(resourceStream);
                    startIds = new byte[instance.startIdCount];
                    resourceStream.readFully(startIds);
                    cellIds = new byte[instance.cellCount][];

                    for (int i = 0; i < instance.cellCount; i++) {
                        // Uses read(), unlike the readByte calls elsewhere, so a count past the
                        // end of the stream comes back as -1 and leaves the entry null.
                        count = resourceStream.read();
                        if (count > 0) {
                            cellIds[i] = new byte[count];
                            resourceStream.readFully(cellIds[i]);
                        }
                    }

                    resourceStream.close();
                    break;
                case 6:
                    for (int i = 0; i < instance.groupCount; i++) {
                        SpriteData.load(groupRanges[i][0], 2);
                        loadSpriteGroup(groupRanges[i][0], groupRanges[i][1]);
                    }
                    break;
                case 7:
                    loadDialog(stageId);
                    QuestBook.load(screen, stageId);
                    resourceStream = null;
                    levelId = stageId;
                    return instance;
            }
        } catch (Exception e) {
            try {
                resourceStream.close();
            } catch (Exception ex) {
            }
            resourceStream = null;
        }

        return null;
    }

    /**
     * Skips the first 2-byte unit and reads each next pair as one char; for example, 10 bytes give
     * 4 chars from offsets 2, 4, 6 and 8.
     */
    private static void loadDialog(int stage) {
        String msgs = null;

        byte[] bytes = GameMIDlet.readResource("/res/converseText.bin", stage);
        if (bytes == null)
            return;

        char[] txtChars = new char[bytes.length / 2 - 1];

        for (int i = 1; i < bytes.length / 2; i++) {
            txtChars[i - 1] = (char) GameMIDlet.bytesToInt(bytes, i * 2, 2);
        }

        msgs = new String(txtChars);

        int sep = 0;
        int count = -1;
        // Counts separators found from index 1 onward; each one starts one speaker-and-line entry.
        do {
            sep = msgs.indexOf("：", sep + 1);
            count++;
        } while (sep >= 0);

        try {
            if (count > 0) {
                speakerNames = new String[count];
                dialogLines = new String[count];
                int offset = 0;
                // The name runs up to the separator and the line up to char 13; offset then skips
                // two chars to start the next entry.
                for (int i = 0; i < count; i++) {
                    sep = msgs.indexOf("：", offset) + 1;
                    speakerNames[i] = msgs.substring(offset, sep - 1);
                    offset = msgs.indexOf(13, sep);
                    if (offset < 0)
                        dialogLines[i] = msgs.substring(sep);
                    else
                        dialogLines[i] = msgs.substring(sep, offset);
                    offset += 2;
                }
            }
        } catch (Exception e) {
            // Keep partial dialog data if a line fails to parse.
        }

        System.gc();
    }
}
