/*
 * Keeps the player's hand as a static list of up to 20 cards, shows three of them at a time
 * through a scroll offset and a cursor, and lets up to three be moved into a selection whose codes
 * are looked up with QuestBook.findCode. addCard appends to slots, and removeCurrent takes the
 * card under the cursor and closes the gap. renderAndInput draws the hand screen and handles one
 * polled key per call. When a lookup matches, a newly acquired Hand sprite is shown for about a
 * dozen calls, then joins the hand through addCard before reset clears the selection. Instances
 * are also world sprites, and kinds 8, 11 and 12 behave differently in place, act, onCollide and
 * getPickup.
 */
package game;

import javax.microedition.lcdui.Graphics;

// 玩家手牌管理器，也继承自 GameSprite
public final class Hand extends GameSprite {
    // 手牌数据池（卡组）
    private static GameSprite[] slots;
    // 选中的3张卡牌
    private static GameSprite[] selected;
    /**
     * Codes of the three selected cards in selection order, with 0 for an empty position. This is
     * the key passed to QuestBook.findCode.
     */
    private static byte[] selectedKinds;
    /**
     * Number of cards in slots. Entries 0 to count-1 stay filled without gaps because
     * removeCurrent shifts the later cards down.
     */
    private static int count;
    /**
     * Index of the first visible card. The scroll methods move it in steps of 3, and moveLeft and
     * removeCurrent clamp it at 0.
     */
    private static int scrollOffset;
    /**
     * Position within the visible page, from 0 to 2. The card it points at is slots[scrollOffset +
     * cursor].
     */
    private static int cursor;
    /**
     * Number of cards taken into selected so far. The next pick goes to selected[selectedCount].
     */
    private static int selectedCount;
    /**
     * reset sets this to -1. While it is 0 or more, renderAndInput draws matchedCard and counts
     * matchTimer.
     */
    private static int matchId;
    private static Hand matchedCard;
    /**
     * Counts renderAndInput calls while matchedCard is shown.
     */
    private static int matchTimer;

    /**
     * Adds a card at the end of the hand and returns its index. A null sprite means take it from
     * GameWorld.activeSprites[idx] and clear that entry. slots holds 20, so count must be below 20
     * on entry. Bit 0x2 is added while the existing mirrorBits are kept.
     */
    public static final int addCard(GameSprite sprite, final int idx) {
        if (sprite == null) {
            final GameSprite[] activeSprites = GameWorld.activeSprites;
            Hand.slots[Hand.count++] = activeSprites[idx];
            activeSprites[idx].setFlags(activeSprites[idx].mirrorBits | 0x2);
            sprite = activeSprites[idx];
            activeSprites[idx] = null;
        }
        else {
            Hand.slots[Hand.count++] = sprite;
            sprite.setFlags(sprite.mirrorBits | 0x2);
        }
        // Cards within the limit mark their world slot in GameWorld.slotLocked, indexed by
        // sprite.slot.
        if (!sprite.isBeyondLimit()) {
            GameWorld.slotLocked[sprite.slot] = true;
        }
        return Hand.count - 1;
    }

    /**
     * Only clears attached. The caller must null the selected entry itself.
     */
    public static final void deselect(final GameSprite sprite) {
        sprite.attached = false;
    }

    // 坐标以 1/1024 像素为单位
    public static final void layout() {
        final GameScreen camera = GameWorld.getInstance().camera;
        // 67584 is 66 px in 1/1024 units, so the first visible card sits 66 px right of the camera
        // and 192 px below it.
        final int left = camera.scrollX + 67584;
        final int top = camera.scrollY + (192 << 10);
        for (int i = Hand.scrollOffset; i < Hand.count && i < Hand.scrollOffset + 3; ++i) {
            if (Hand.slots[i] == null) {
                // Stops at the first null, since filled entries form a prefix.
                return;
            }
            // Cards are 22 px apart. With scrollOffset 3, card 4 gets left + (22 << 10) = left +
            // 22528.
            Hand.slots[i].posX = left + (22 * (i - Hand.scrollOffset) << 10);
            Hand.slots[i].posY = top + (Hand.slots[i].getSize() << 10) / 2;
        }
    }

    public static final boolean hasCards() {
        return Hand.count > 0;
    }

    public static final void useCurrent() {
        // With an empty hand this reads slots[0], which is null, so nothing is selected.
        if (Hand.slots[Hand.cursor + Hand.scrollOffset] != null) {
            QuestBook.select(Hand.slots[Hand.cursor + Hand.scrollOffset]);
        }
    }

    public static final void render(final GameScreen gameScreen, final Graphics graphics) {
        layout();
        // Converts the camera scroll to whole pixels for paint.
        final int camX = gameScreen.scrollX >> 10;
        final int camY = gameScreen.scrollY >> 10;
        final GameWorld scene = gameScreen.scene;
        for (int i = Hand.scrollOffset; i < Hand.count && i < Hand.scrollOffset + 3; ++i) {
            if (Hand.slots[i] == null) {
                break;
            }
            // The cursor frame blinks two frames on and two off (frame % 4 equal to 2 or 3), and
            // only while the player is selecting.
            if (scene.player.isSelecting() && i == Hand.cursor + Hand.scrollOffset && scene.frame % 4 > 1) {
                GameWorld.spriteSheet.draw(graphics, 56 + Hand.cursor * 22, 182, 59, 0, 0);
            }
            Hand.slots[i].paint(graphics, camX, camY);
        }
    }

    public static final void reset() {
        Hand.selectedCount = 0;
        Hand.matchTimer = 0;
        Hand.matchId = -1;
        Hand.matchedCard = null;
        // Only clears the selection. Selected cards are lost unless the caller has already put
        // them back with addCard.
        Hand.selected[2] = Hand.selected[1] = Hand.selected[0] = null;
        Hand.selectedKinds[2] = Hand.selectedKinds[1] = Hand.selectedKinds[0] = 0;
    }

    public static final void renderAndInput(final GameScreen gameScreen, final Graphics graphics) {
        final int left = 67584;
        // Screen-space view: everything below is painted with origin 0,0 instead of camera
        // offsets.
        graphics.setClip(0, 0, 176, 208);
        for (int i = Hand.scrollOffset; i < Hand.count && i < Hand.scrollOffset + 3 && Hand.slots[i] != null; ++i) {
            // Here the cards are 23 px apart, while layout and the selection row use 22 px.
            Hand.slots[i].posX = left + (23 * (i - Hand.scrollOffset) << 10);
            // The shift binds last, so this is (145 + size/2) << 10 with size/2 truncated to whole
            // pixels. A size of 15 gives (145 + 7) << 10 = 155648.
            Hand.slots[i].posY = 145 + Hand.slots[i].getSize() / 2 << 10;
        }
        for (int j = Hand.scrollOffset; j < Hand.count && j < Hand.scrollOffset + 3 && Hand.slots[j] != null; ++j) {
            if (j == Hand.cursor + Hand.scrollOffset && gameScreen.frameCount % 4 > 1) {
                GameWorld.spriteSheet.draw(graphics, 56 + Hand.cursor * 22, 135, 59, 0, 0);
            }
            Hand.slots[j].paint(graphics, 0, 0);
        }
        boolean selectionMode = false;
        for (int k = 0; k < 3; ++k) {
            if (Hand.selected[k] != null) {
                Hand.selected[k].posX = left + (22 * k << 10);
                Hand.selected[k].posY = 89 + Hand.selected[k].getSize() / 2 << 10;
                Hand.selected[k].paint(graphics, 0, 0);
                selectionMode = true;
            }
        }
        // The hint blinks in the same two-on, two-off rhythm as the cursor, and only while some
        // selection entry is filled.
        if (selectionMode && gameScreen.frameCount % 4 > 1) {
            graphics.setColor(135, 112, 83);
            graphics.drawString("\u63091\u952e\u91cd\u7f6e", 88, 106, 17);
        }
        if (Hand.matchId >= 0) {
            // 90112 is 88 px, so the matched card is drawn at x 88, y 27 plus half its size.
            Hand.matchedCard.posX = 90112;
            Hand.matchedCard.posY = 27 + Hand.matchedCard.getSize() / 2 << 10;
            Hand.matchedCard.paint(graphics, 0, 0);
            // matchTimer is 0 after a match, so calls that see values 0 to 10 return before key
            // polling. On the twelfth call the card joins the hand.
            if (Hand.matchTimer++ <= 10) {
                return;
            }
            // Takes the card through addCard's activeSprites path by its slot, then clears the
            // selection. This call then continues to the key switch.
            addCard(null, Hand.matchedCard.slot);
            reset();
            gameScreen.clearInput();
        }
        // Each handled key clears input and returns, except 524288, which breaks out. Unlisted
        // codes do nothing.
        switch (gameScreen.pollKey()) {
            case 262144: {
                if (Hand.matchId > 0) {
                    return;
                }
                for (int l = 0; l < 3; ++l) {
                    if (Hand.selected[l] != null) {
                        // The cast keeps only the low 8 bits of the code.
                        Hand.selectedKinds[l] = (byte)Hand.selected[l].getCode();
                    }
                    else {
                        Hand.selectedKinds[l] = 0;
                    }
                }
                // Empty positions contribute 0, so one or two selected cards are also looked up.
                Hand.matchId = QuestBook.findCode(Hand.selectedKinds);
                // On a match the three used cards are dropped from the selection and do not return
                // to the hand. With no match, or no free sprite for the new card, reset follows, and
                // the cards go back to the end of the hand.
                if (Hand.matchId > 0 && (Hand.matchedCard = (Hand)GameWorld.acquireSprite(QuestBook.getGroup(Hand.matchId), -1)) != null) {
                    Hand.matchedCard.place(Hand.matchId, 0, 0);
                    // Sets the flags to exactly 2, so the new sprite's mirrorBits are dropped.
                    Hand.matchedCard.setFlags(2);
                    Hand.matchTimer = 0;
                    for (int i = 0; i < 3; ++i) {
                        if (Hand.selected[i] != null) {
                            deselect(Hand.selected[i]);
                            Hand.selected[i] = null;
                        }
                    }
                }
                else {
                    for (int i = 0; i < Hand.selected.length; ++i) {
                        if (Hand.selected[i] != null) {
                            // These cards came out of the hand, so count stays within the 20 slots
                            // when they go back.
                            addCard(Hand.selected[i], -1);
                        }
                    }
                    reset();
                }
                gameScreen.clearInput();
                return;
            }
            case 64: {
                // Cancels the selection: the selected cards return to the end of the hand in
                // selection order, then reset runs.
                for (int i = 0; i < Hand.selected.length; ++i) {
                    if (Hand.selected[i] != null) {
                        addCard(Hand.selected[i], -1);
                    }
                }
                reset();
                gameScreen.clearInput();
                return;
            }
            case 16: {
                if (Hand.selectedCount < 3) {
                    // Moves the card under the cursor into the next selection position. A fourth
                    // pick is ignored.
                    Hand.selected[Hand.selectedCount++] = removeCurrent();
                }
                gameScreen.clearInput();
                return;
            }
            case 8: {
                scrollForward();
                gameScreen.clearInput();
                return;
            }
            case 4: {
                scrollBack();
                gameScreen.clearInput();
                return;
            }
            case 1: {
                moveLeft();
                gameScreen.clearInput();
                return;
            }
            case 2: {
                moveRight();
                gameScreen.clearInput();
                return;
            }
            case 524288: {
                // Switches GameScreen.screenState to 4. If no match is pending, the selected cards
                // go back to the end of the hand.
                GameScreen.screenState = 4;
                gameScreen.clearInput();
                if (Hand.matchId < 0) {
                    for (int i = 0; i < Hand.selected.length; ++i) {
                        if (Hand.selected[i] != null) {
                            addCard(Hand.selected[i], -1);
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    public static final void scrollBack() {
        // Goes back a page only if a whole page fits before it, and puts the cursor on the first
        // card. At offset 0 nothing changes.
        if (Hand.scrollOffset - 3 >= 0) {
            Hand.scrollOffset -= 3;
            Hand.cursor = 0;
        }
    }

    public static final void scrollForward() {
        // Advances only if the next page starts at an existing card. With offset 3 and count 6, 6
        // < 6 fails, so the view stays.
        if (Hand.scrollOffset + 3 < Hand.count) {
            Hand.scrollOffset += 3;
            Hand.cursor = 0;
        }
    }

    /**
     * Moving left from position 0 goes to the last position of the previous page. For example,
     * offset 3 and cursor 0 become offset 0 and cursor 2. On the first page the cursor stays at 0.
     */
    public static final void moveLeft() {
        --Hand.cursor;
        if (Hand.cursor < 0) {
            if (Hand.scrollOffset > 0) {
                Hand.scrollOffset -= 3;
                Hand.scrollOffset = Math.max(Hand.scrollOffset, 0);
                Hand.cursor = 2;
            }
            else {
                Hand.cursor = 0;
            }
        }
    }

    public static final void moveRight() {
        ++Hand.cursor;
        // Refuses to move past the last card. With count 5, offset 3 and cursor 1, the new 2 + 3 =
        // 5 is not below 5, so the cursor returns to 1.
        if (Hand.cursor + Hand.scrollOffset >= Hand.count) {
            --Hand.cursor;
            return;
        }
        if (Hand.cursor >= 3) {
            if (Hand.scrollOffset + 3 < Hand.count) {
                // Moving right past position 2 turns the page, and scrollForward puts the cursor
                // back at 0.
                scrollForward();
            }
            else {
                --Hand.cursor;
            }
        }
    }

    public static final Hand removeCurrent() {
        // The cast holds because slots is created as a Hand array.
        final Hand hand = (Hand)Hand.slots[Hand.cursor + Hand.scrollOffset];
        Hand.slots[Hand.cursor + Hand.scrollOffset] = null;
        // Shifts every later card down one place to keep the filled prefix.
        for (int i = Hand.cursor + Hand.scrollOffset; i < Hand.count - 1; ++i) {
            Hand.slots[i] = Hand.slots[i + 1];
        }
        // Decrements count with a floor of 0.
        Hand.count = Math.max(0, --Hand.count);
        // After removing the card at position 0, the view goes a page back. For example, count 5,
        // offset 3 and cursor 0 end with count 4, offset 0 and cursor 0.
        --Hand.cursor;
        if (Hand.cursor < 0) {
            Hand.cursor = 0;
            Hand.scrollOffset -= 3;
            if (Hand.scrollOffset < 0) {
                Hand.scrollOffset = 0;
            }
        }
        return hand;
    }

    /**
     * Empties the hand and resets the view. The selection is left to reset.
     */
    public static final void clearAll() {
        for (int i = 0; i < Hand.slots.length; ++i) {
            Hand.slots[i] = null;
        }
        Hand.count = 0;
        Hand.cursor = 0;
        Hand.scrollOffset = 0;
    }

    public Hand(final int kind, final SpriteData spriteData) {
        super(kind, spriteData);
    }

    /**
     * Kinds 11 and 12 take four extra bytes (array indices 10 to 13) into codes[3..6]. act
     * reads them as the move target and the pending value.
     */
    protected final boolean load(final byte[] data) {
        super.load(data);
        if (this.kind == 11 || this.kind == 12) {
            this.codes[3] = data[10];
            this.codes[4] = data[11];
            this.codes[5] = data[12];
            this.codes[6] = data[13];
        }
        return true;
    }

    /**
     * Stores the code in codes[0], stops all motion and caps speed at 15360 on both axes. Kind 8
     * gets caps of 0.
     */
    public final void place(final int code, final int posX, final int posY) {
        this.codes[0] = code;
        this.posX = posX;
        this.posY = posY;
        this.velY = 0;
        this.velX = 0;
        this.accelY = 0;
        this.accelX = 0;
        this.maxVelX = 15360;
        this.maxVelY = 15360;
        if (this.kind == 8) {
            this.maxVelY = 0;
            this.maxVelX = 0;
        }
        this.setFlags(0);
        // A card not under player control starts moving down (velY 2048, accelY 5120) when
        // isClearAhead is false.
        if (!this.world.player.isControlling(this) && !this.isClearAhead()) {
            this.velY = 2048;
            this.accelY = 5120;
        }
    }

    public final void move() {
        super.move();
        // Ends the downward motion started in place once isClearAhead turns true.
        if (!this.world.player.isControlling(this) && this.velY > 0 && this.isClearAhead()) {
            this.velY = 0;
            this.accelY = 0;
        }
    }

    public final void act() {
        if (this.kind == 11 || this.kind == 12) {
            // Reacts only while the card contains the player and the world is in state 0.
            if (this.containsActor(this.world.player) && this.world.isState(0)) {
                if (this.state == 0) {
                    this.world.player.bump(this);
                }
                else if (this.state == 1 && this.world.player.mirrorBits != this.mirrorBits) {
                    // Kind 11 sends the player 50 px (51200) to the side chosen by mirrorBits and
                    // 6 px up. Kind 12 sends them 50 px straight up.
                    final int destX;
                    final int destY;
                    if (this.kind == 11) {
                        destX = this.posX + ((this.mirrorBits == 0) ? -51200 : 51200);
                        destY = this.posY - 6144;
                    }
                    else {
                        destX = this.posX;
                        destY = this.posY - 51200;
                    }
                    // The destination, codes[6] and the card's mirrorBits go to the player.
                    // beginTargetMove then gets codes[3] to codes[5], which come from load.
                    this.world.player.setPending(destX, destY, this.codes[6], this.mirrorBits);
                    this.world.beginTargetMove(this.codes[3], this.codes[4], this.codes[5]);
                }
            }
        }
        // A positive codes[1] is an index into activeSprites. Once that sprite reaches state 1,
        // this card takes the flags in codes[2] together with its mirrorBits.
        if (this.codes[1] > 0) {
            // Index 0 cannot be linked, because the test above needs codes[1] above 0.
            final GameSprite other = GameWorld.activeSprites[this.codes[1]];
            // Skipped while state already equals codes[2], so the change is not applied again each
            // frame.
            if (other != null && other.state == 1 && this.state != this.codes[2]) {
                this.setFlags(this.codes[2] | this.mirrorBits);
                if (this.state == 1) {
                    // The unit state is saved only when the new state is 1.
                    this.world.saveUnitState(this);
                }
                // giveResult runs only for codes with nonzero QuestBook flags.
                if (QuestBook.getFlags(this.codes[0]) != 0) {
                    this.giveResult();
                }
            }
        }
    }

    protected final void clampToBounds() {
        // Pins the position inside the screen's view rectangle, starting at its scroll position,
        // with both edges inclusive.
        final int minX = this.screen.scrollX;
        final int minY = this.screen.scrollY;
        final int maxX = minX + this.screen.getViewWidth();
        final int maxY = minY + this.screen.getViewHeight();
        this.posX = Math.max(minX, this.posX);
        this.posX = Math.min(maxX, this.posX);
        this.posY = Math.max(minY, this.posY);
        this.posY = Math.min(maxY, this.posY);
    }

    protected final boolean onCollide(final GameSprite other) {
        // A card under player control, of any kind but 8, returns to the hand on any collision.
        // The player switches back, and the card leaves activeSprites by its slot. The method
        // always returns false.
        if (this.kind != 8 && this.world.player.isControlling(this)) {
            this.world.player.switchBack();
            addCard(null, this.slot);
        }
        return false;
    }

    protected final void onPlace() {
        // Placing kind 11 or 12 stops the music and plays track 2.
        if (this.kind == 11 || this.kind == 12) {
            GameMIDlet.stopMusic();
            GameMIDlet.playTrack(2, 1);
        }
    }

    protected final int getPickup() {
        // Returns -1 for a code without a description. Otherwise other kinds give 0 in state 0,
        // and kinds 11 and 12 give 2 in state 0, or 1 in state 1 while also becoming the player's
        // target. Every other case gives -1.
        if (QuestBook.getDescription(this.getCode()) == null) {
            return -1;
        }
        if (this.kind != 11 && this.kind != 12) {
            if (this.state == 0) {
                return 0;
            }
        }
        else if (this.state == 0) {
            return 2;
        }
        else if (this.state == 1) {
            this.world.player.target = this;
            return 1;
        }
        return -1;
    }

    public final void paint(final Graphics graphics, final int originX, final int originY) {
        // Hidden while the player controls it and the world is not in state 0.
        if (this.world.player.isControlling(this) && !this.world.isState(0)) {
            return;
        }
        super.paint(graphics, originX, originY);
    }

    static {
        // slots is a Hand array, so storing any other GameSprite subclass in it throws
        // ArrayStoreException. matchId starts at 0 here but is -1 after reset.
        Hand.slots = new Hand[20];
        Hand.selected = new GameSprite[3];
        Hand.selectedKinds = new byte[3];
        Hand.count = 0;
        Hand.scrollOffset = 0;
        Hand.cursor = 0;
        Hand.selectedCount = 0;
        Hand.matchId = 0;
        Hand.matchedCard = null;
        Hand.matchTimer = 0;
    }
}
