package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * QuestBook is a class responsible for handling item and sprite
 * interaction, such as when one sprite touches another or when an
 * item is used on a sprite.
 * It uses objects located in GameScreen and GameWorld to help render
 * and process logic.
 */

public final class QuestBook {

    // ========================================================================
    // Constants
    // ========================================================================

    private static final int NEW_USE_TIME = 80; // time for text to display


    // ========================================================================
    // Attributes
    // ========================================================================

    public static int[] slots = new int[6];


    /* Keywords, indexed by a sprite's keyword state minus one */
    public static final String keywords[] =
            {"V","GOD","PHI","CODE","MARY","GRAIL"};

    // Static text box
    private static GameScreen display;
    private static GameWorld world;


    /**
     * Set while options are listed, so paint draws the highlighted option instead of the portrait.
     */
    private static boolean choosing;
    private static String message;
    private static GameSprite currentCard;

    // ===================================================
    // "Parsed" data arrays
    // ===================================================

    private static byte[] iconIds;
    private static boolean[] hasIcon;

    private static String[] names;
    private static String[] messages;

    private static byte[] groups;
    private static byte[] requiredStates;
    private static byte[] resultFlags;
    private static byte[][] optionIds;
    private static String[][] optionTexts;

    private static byte[][] codes;

    // ===================================================
    // Scrolling text parameters
    // ===================================================

    private static int recordCount;
    private static int codeCount;
    private static int timer;
    private static int scrollOffset;
    /**
     * Lines shown per page and lines skipped per scroll; passed to drawWrappedText as its line count.
     */
    private static int scrollStep = 2;
    private static boolean showing;
    private static boolean textDone;

    /**
     * Runs 0 to 3 through the current card's options; reset puts it back to 0.
     */
    public static int optionIndex;


    /**
     * Only static members are used.
     */
    protected QuestBook() { }


    // ========================================================================
    // QuestBook Methods
    // ========================================================================

    /**
     * Clears all item slots, resets various states, and signals that a
     * new item's event will be added to the list of current events.
     */
    public static final void reset() {

        // -1 marks an empty slot. State -1 is the idle case of update, and needsRefresh makes the
        // next update pull the first queued slot.
        for (int i = 0; i < 6; i++)
            slots[i] = -1;

        size = cursor = optionIndex = 0;
        needsRefresh = true;
        message = null;
        state = -1;
    }

    public static final void updateIcons() {

        // Only records flagged 1 in d.bin get an icon; the sprite is taken from the record's
        // sprite group.
        for(int i = 0; i < recordCount; i++) {

            if(!hasIcon[i]) continue;
            Hand hand = (Hand)GameWorld.
                    acquireSprite(groups[i], -1);

            if(hand != null) {
                hand.place(iconIds[i], 0, 0);
                Hand.addCard(null, hand.slot);
            }
        }
    }

    /**
     * A cursor which determines which item is to be returned from
     * the nextSlot() method.
     */
    public static int cursor = 0;

    /**
     * An integer denoting the current size of these items.
     */
    public static int size = 0;


    /**
     * Returns the next item in the QuestBook.
     * @return int denoting the item at its position in slots[].
     */
    public static final int nextSlot() 
    {
        // Slots below size are never -1 after addSlot, so cursor++ steps past the returned slot.
        // Returns -1 once the queue is used up, which update treats as idle.
        for (int i = cursor; i < size; i++) {
            if(slots[i] != -1) {
                cursor++;
                return slots[i];
            }
        }
        return -1;
    }


    /**
     * Adds an item slot to the list of items.
     *
     * @param code An integer denoting the item to be added.
     */
    public static final void addSlot(int code) {

        // No bounds check: 6 slots fit, and tryPlay queues at most 4.
        slots[size++] = code;
    }


    // ===================================================
    // QuestBook "Finite State Machine"
    // ===================================================

    /**
     * An integer used to consolidate the format of various item events.
     * It is updated by calling the nextSlot() method.
     */
    public static int state;

    /**
     * The boolean variable to signal that a new item event will be added to
     * the list of other messages occurring. Once the needsRefresh flag has
     * been set, calling the update method will clear the input and 'refresh'
     * the item's state.
     */
    public static boolean needsRefresh = false;


    /**
     * Queues the events for using one sprite on another.
     * 
     * @param attempt The sprite which was used.
     * @param trigger The sprite which is being played on.
     * @return whether any event was queued.
     */
    public static final boolean tryPlay(GameSprite attempt, GameSprite trigger ) {

    	// codes[0] is the sprite type, codes[7] its keyword state
    	int triggerId = trigger.codes[0];
    	// Slot codes are 0 show message, 1 place card, 2 give result, 3 options and 4 wheel input.
    	// update runs them in the order queued.
    	int attemptId = attempt.codes[0];

    	// If no message exists, no sense in trying the item
    	if(messages[triggerId] == null) return false;

        boolean combined = false;

        reset();

        // An attempt of type 0 on an idle trigger shows the trigger's message first.
        if(attemptId == 0 && trigger.isIdle()) {

            addSlot(0);
            combined = true;
        }

        // A matching attempt places the card, then gives the result when resultFlags is
        // nonzero and shows the options when the first option id is not negative.
        if(requiredStates[triggerId] == attemptId) {

            addSlot(1);
            combined = true;

            if(resultFlags[triggerId] != 0)
                addSlot(2);

            if(optionIds[triggerId][0] >= 0)
                addSlot(3);

        } else if(requiredStates[triggerId] == -1 && trigger.codes[7] > 0) {

            // A required state of -1 means the trigger takes a keyword instead. codes[7] runs 1 to
            // 6 into keywords, and the answer is set before wheel input starts.
            display.setAnswer(keywords[trigger.codes[7] - 1]);

            addSlot(4);
            combined = true;

            if(resultFlags[triggerId] != 0)
                addSlot(2);

            if(optionIds[triggerId][0] >= 0)
                addSlot(3);
        }

        // The scene is put in state 1 only when something was queued; update's idle case ends it.
        if(combined) {

            currentCard = trigger;
            QuestBook.needsRefresh = true;
            world.setState(1);
        }

        return combined;
    }


    /**
     * Selects a card for use with items and keywords.
     * 
     * @param card The card selected.
     */
    public static final void select(GameSprite card) {

        int code = card.codes[0];

        // Select queues only the message, with no placing or options.
        if(messages[code] == null) return;

        reset();
        addSlot(0);

        currentCard = card;
        QuestBook.needsRefresh = true;
        world.setState(1);
    }


    /**
     * Shows a preset message.
     * 
     * @param message The message to display.
     */
    public static final void showMessage(String message) {

    	QuestBook.message = message;
        showing = true;
        timer = NEW_USE_TIME;
        scrollOffset = 0;
    }


    /**
     * The update method as it would be a call from the main game loop.
     */
    public static final void update() {

        if (needsRefresh) {
            state = nextSlot();
            needsRefresh = false;
            display.clearInput();
        }

        // currentCard is read before the switch, so update must not run before tryPlay or select
        // has set it.
        int c = currentCard.codes[0];

        switch (state) {

            // ===============
            // Default
            // ===============

            case -1:

                // Reaching -1 while the scene is still in state 1 means the queue just finished:
                // the event ends and stage progress is checked.
                if(world.isState(1)) {

                    world.setState(0);
                    display.clearInput();
                    if(currentCard.isActive()) {

                        // Advance the stage when the expected card is active
                        switch(display.stageIndex) {

                            // Stage 1 advances on card type 14. Stages 2, 3, 4 and 6 advance on
                            // the card's slot 15, 16, 1 and 20, and other stages never advance
                            // here.
                            case 1:
                                if(c == 14) {

                                    display.nextStage();
                                    return;
                                }
                                break;
                            case 2:
                                if(currentCard.slot == 15)
                                    display.nextStage();
                                else
                                    return;
                                break;
                            case 3:
                                if(currentCard.slot == 16)
                                    display.nextStage();
                                else
                                    return;
                                break;
                            case 4:
                                if(currentCard.slot == 1)
                                    display.nextStage();
                                else
                                    return;
                                break;
                            case 6:
                                if(currentCard.slot == 20)
                                    display.nextStage();
                                break;
                            default:
                                return;
                        }
                    }
                }

                return;

            // ===============
            // Show Message
            // ===============

            case 0:

                // The message is started once. When it closes, message is cleared and the next
                // slot is pulled.
                if(message == null)
                    showMessage(messages[c]);

                if(showing) advanceTimer();
                else {

                    needsRefresh = true;
                    message = null;
                }

                return;

            // ===============
            // Place Card
            // ===============

            case 1:

                currentCard.activate();
                QuestBook.needsRefresh = true;
                return;

            // ===============
            // Give Result
            // ===============

            case 2:

                currentCard.giveResult();
                needsRefresh = true;
                return;

            // ===============
            // Show Options
            // ===============

            case 3:

                choosing = true;

                // Up to 4 options; the first negative id ends the list.
                if(optionIndex >= 4 || optionIds[c][optionIndex] < 0) {

                    choosing = false;
                    needsRefresh = true;
                    return;
                }

                if(message != null) {

                    advanceTimer();

                    if(!showing) {

                        // Each option shows until its text closes, then the next one starts.
                        optionIndex++;

                        if (optionIndex < 4 && optionIds[c][optionIndex] >= 0)
                            showMessage(optionTexts[c][optionIndex]);
                        else {
                            choosing = false;
                            QuestBook.needsRefresh = true;
                        }
                    }

                } else
                    showMessage(optionTexts[c][optionIndex]);

                display.clearInput();

                return;

            // ===============
            // Wheel Input Card
            // ===============

            case 4:

        		display.handleWheelInput();
        		return;
        }
    }


    /**
     * Places the current card or resets the events.
     *
     * @param summon whether the current card is placed.
     */
    public static final void dismiss(boolean summon) {
        // Declining resets the queue to idle. Either way the next update pulls a fresh slot, and
        // any open message is dropped.
        if(summon)
            currentCard.activate();
        else
            reset();

        needsRefresh = true;
        message = null;
    }


    private static void advanceTimer() {

        // Key state 16 fast-forwards: it closes or scrolls the text at once, and is cleared so it
        // acts only once.
        boolean fast = display.getKeyState() == 16;
        if(fast)
            display.clearKeyState();

        // Without the key, the timer set to 80 by showMessage counts down to -1, so the 82nd call
        // scrolls or closes.
        if(fast || timer < 0) {

            if(textDone) showing = false;
            else {

                scrollOffset += scrollStep;
                timer = NEW_USE_TIME;
            }

        } else timer--;

        // paint sets textDone from drawWrappedText and each tick clears it, so text closes only
        // if paint ran since the previous call.
        textDone = false;
    }




    /**
     * Draws the windows to signify a new item has been played and updates the message state.
     *
     * @param g The Graphics object the task is to be performed on.
     * @return The boolean representing the current status of the item's event.
     */
    public static final boolean paint(final Graphics g) {

        // Returns true while a message box is drawn.
        if(showing) {

            GameWorld.spriteSheet.draw(g,0,176,64,0,0);

            // Display the backing for the text
            display.drawBox(g, 32, 176, 144, 32, false);

            // Display portrait icon
            int spriteIndex = 0;
            if(choosing) {

                int code = currentCard.codes[0];

                world.renderNameTab(g,0,158);

                g.setColor(135,112,83);

                // Display highlighted option
                g.drawString(GameWorld.labels[optionIds[code][optionIndex]],28,161, 17);

                // Icon of the highlighted option
                spriteIndex = world.getIconId(optionIds[code][optionIndex]);
            }
            else
                spriteIndex = world.getIconId(world.player.kind);

            GameWorld.spriteSheet.draw(g,8,181,
                    spriteIndex, 0, 0);


            g.setColor(135,112,83);

            // Display the message
            textDone = display.drawWrappedText(g, message, scrollOffset, scrollStep,
                    47, 179, 90, 14);

            return true;

        }

        return false;
    }

    public static final String getDescription(int code) { return messages[code]; }
    public static final int getFlags(int code) { return resultFlags[code]; }
    public static final int getGroup(int code) { return groups[code]; }

    /**
     * Searches for a card for inventory of sprite used.
     * 
     * @param key Key for querying items held, etc.
     * @return int ID code for card needed.
     */
    public static final int findCode(byte[] key) {

        // Sorts the first three bytes of key in place, so the caller's array is reordered and item
        // order does not matter. Each recipe is sorted the same way on load, so an element-wise
        // compare finds it.
        sortBytes(key, 3);

        for(int i = 0; i < codes.length; i++) {

            int j = 0;

            for(; j < codes[i].length-1; j++) {

                if(codes[i][j] != key[j]) break;
            }

            // All three bytes matched and byte 3 is the result: key {5,2,9} sorts to {2,5,9},
            // matches recipe {2,5,9,r} and returns r. Returns -1 when none match.
            if(j == codes[i].length-1) return codes[i][3];
        }

        return -1;
    }


    /**
     * Sorts the first bytes of an array in ascending order.
     * 
     * @param codeArray What to sort.
     * @param length How much to sort.
     */
    private static void sortBytes(byte[] codeArray, int length) {

        // Selection sort over the first length bytes; length must not exceed the array.
        for(int i = 0; i < length - 1; i++) {

            int k = i;

            for(int j = i + 1; j < length; j++) {

                // Adding 256 to both sides leaves the comparison signed, so negative bytes sort
                // first. load and findCode share this order.
                if(codeArray[j]+256 >= codeArray[k]+256) continue;

                k = j;
            }
            if(i != k) {

                byte temp = codeArray[i];
                codeArray[i] = codeArray[k];
                codeArray[k] = temp;
            }
        }
    }


    public static final void load(GameScreen display, int stageId)
    {
        DataInputStream stFile = null;
    	try{

    		// d.bin holds one entry per stage. Any read error is swallowed and leaves the
    		// tables part-filled.
    		unload();

            stFile =
                    GameMIDlet.openResource("/res/d.bin", stageId);

            // Load items
            recordCount = GameMIDlet.readByte(stFile);

            // The record count is one signed byte, so at most 127 records.
            iconIds = new byte[recordCount];
            hasIcon = new boolean[recordCount];
            names = new String[recordCount];
            messages = new String[recordCount];
            groups = new byte[recordCount];
            requiredStates = new byte[recordCount];
            resultFlags = new byte[recordCount];

            optionIds = new byte[recordCount][4];
            optionTexts = new String[recordCount][4];

            // Per record: icon id, icon flag (1 means present), name, message, sprite group, required
            // state, result flags, then 4 option ids, each followed by its text only when the id
            // is not negative.
            for (int i = 0; i < recordCount; ++i)
            {
                iconIds[i] = GameMIDlet.readByte(stFile);
                byte flag = GameMIDlet.readByte(stFile);

            	hasIcon[i] = flag == 1;
            	
            	names[i] = GameMIDlet.readUtfString(stFile);
            	messages[i] = GameMIDlet.readUtfString(stFile);
            	groups[i] = GameMIDlet.readByte(stFile);
            	requiredStates[i] = GameMIDlet.readByte(stFile);
            	resultFlags[i] = GameMIDlet.readByte(stFile);
            	
            	for(int j = 0; j < 4; j++) {
            		
            		optionIds[i][j] = GameMIDlet.readByte(stFile);
            		
            		if(optionIds[i][j] >= 0)
            			optionTexts[i][j] = GameMIDlet.readUtfString(stFile);
            	}
            }

            // Recipes: a 4-byte count, then 6 bytes each: three item bytes, two ignored bytes and
            // the result.
            codeCount = GameMIDlet.readInt(stFile);

            codes = new byte[codeCount][4];

            for (int i = 0; i < codeCount; ++i)
            {
	        	codes[i][0] = GameMIDlet.readByte(stFile);
	        	codes[i][1] = GameMIDlet.readByte(stFile);
            	codes[i][2] = GameMIDlet.readByte(stFile);
            	// two bytes skipped
            	GameMIDlet.readByte(stFile);
            	GameMIDlet.readByte(stFile);
            	codes[i][3] = GameMIDlet.readByte(stFile);

            	// Sorted so findCode can compare element-wise.
            	sortBytes(codes[i], 3);
            }

            // These are set only after a full read, so a failed load keeps the previous ones.
            QuestBook.display = display;
            QuestBook.world = display.scene;
    	}
        catch ( Exception ex ) {}
        finally
        {
            try { stFile.close(); } catch ( Exception ex ) {}
        }
    }

    public static final void unload()
    {
        // Drops the tables so they can be collected before the next load.
        iconIds = null;
        hasIcon = null;
        names = null;
        messages = null;
        groups = null;
        requiredStates = null;
        resultFlags = null;
    	if ( optionIds != null )
    	{
    		optionIds[0] = null;
    		optionIds[1] = null;
    		optionIds[2] = null;
    		optionIds[3] = null;
    		optionIds = null;
    	}
    	if ( optionTexts != null )
    	{
    		optionTexts[0] = null;
    		optionTexts[1] = null;
    		optionTexts[2] = null;
    		optionTexts[3] = null;
    		optionTexts = null;
    	}
        if(codes != null){
        	for ( int i = 0; i < codes.length; ++i )
        	{
        		codes[i] = null;
        	}
        	codes = null;
        }
        System.gc();
    }
}
