package game;

import javax.microedition.lcdui.Graphics;

public class GameSprite
{
    /**
     * True once the sprite has been attached to the world with attach().
     */
    public boolean attached;

    /** Sprite type given at creation. Do not edit after creation. */
    protected int kind;

    /**
     * If > 0, the sprite blinks: it is drawn only on frames where the decremented value is odd.
     */
    protected int hideTimer;

    /** Low 16 bits select the animation; the top two bits mirror the sprite horizontally and vertically. */
    protected int flags;

    /**
     * Current animation index, taken from the low 16 bits of flags.
     */
    public int state;

    protected int mirrorBits;

    protected boolean loop;

    protected int frame;

    protected short frameCount;

    protected int boundLeft;

    protected int boundRight;

    protected int boundTop;

    protected int boundBottom;

    /**
     * Index of this sprite in the world's sprite array. Do not edit this.
     */
    public int slot;

    /**
     * x position of the sprite, in units of 1/1024 pixels. Do not edit this outside physics functions.
     */
    public int posX;

    /**
     * y position of the sprite, in units of 1/1024 pixels. Do not edit this outside physics functions.
     */
    public int posY;

    /**
     * horizontal distance moved per frame, in units of 1/1024 pixels. Do not edit this outside physics functions.
     */
    public int stepX;

    /**
     * vertical distance moved per frame, in units of 1/1024 pixels. Do not edit this outside physics functions.
     */
    public int stepY;

    /**
     * horizontal velocity, in units of 1/1024 pixels/frame. Do not edit this outside physics functions.
     */
    public int velX;

    /**
     * vertical velocity, in units of 1/1024 pixels/frame. Do not edit this outside physics functions.
     */
    public int velY;

    /**
     * Horizontal acceleration, in units of 1/1024 pixels/frame/frame. Change this at your leisure.
     */
    public int accelX;

    /**
     * Vertical acceleration, in units of 1/1024 pixels/frame/frame. Change this at your leisure.
     */
    public int accelY;

    /**
     * Maximum absolute value of horizontal velocity.
     */
    public int maxVelX;

    /**
     * Maximum absolute value of vertical velocity.
     */
    public int maxVelY;

    /**
     * Effect value passed to the sprite data when drawing.
     */
    public int effect;

    /**
     * Palette set this sprite is drawn with.
     */
    public int palette;

    public int[] codes;

    protected SpriteData spriteData;

    protected GameScreen screen;

    protected GameWorld world;

    protected TileMap tiles;

    public GameSprite(int kind, SpriteData spriteData)
    {
        this.kind = kind;
        this.spriteData = spriteData;
        attached = false;
        codes = new int[8];
    }

    public static final GameSprite create(int kind, SpriteData def)
    {
        if (kind <= 7) return new PlayerController(kind, def);
        else return new Hand(kind, def);
    }

    /**
     * Initializes a sprite's properties from the bytes of a sprite record.
     */
    protected boolean load(byte[] data)
    {
        // center point
        posX = GameMIDlet.bytesToInt(data, 1, 2) << 10;
        posY = GameMIDlet.bytesToInt(data, 3, 2) << 10;

        // image set and codes
        palette = data[6];
        codes[0] = data[7];
        codes[1] = data[8];
        codes[2] = data[9];
        codes[7] = data[14];

        // the top two bits of byte 5 become the mirror flags
        int argflags = data[5] & 0x3F;
        if ((data[5] & 0x80) != 0) argflags |= 0x80000000;
        if ((data[5] & 0x40) != 0) argflags |= 0x40000000;
        setFlags(argflags);

        stepY = stepX = velY = velX = accelX = accelY = 0;
        maxVelX = 15 * 1024;
        maxVelY = 15 * 1024;

        hideTimer = 0;
        effect = 0;
        loop = true;

        return true;
    }

    public final GameSprite attach(int argslot)
    {
        slot = argslot;
        attached = true;
        world = GameWorld.getInstance();
        screen = world.camera;
        tiles = world.map;
        return this;
    }

    public final void removeSelf()
    {
        world.removeSprite(slot);
    }

    public final void setFlags(int value)
    {
        flags = value;
        value &= 0xffff;
        if (value < 0 || value > spriteData.getFrameCount()) return;

        // calculate bounding box
        if ((flags & 0x80000000) == 0)
        {
            // not flipped horizontally
            boundLeft = spriteData.frameLeft[value];
            boundRight = spriteData.frameRight[value];
        }
        else
        {
            boundLeft = -spriteData.frameRight[value];
            boundRight = -spriteData.frameLeft[value];
        }

        if ((flags & 0x40000000) == 0)
        {
            // not flipped vertically
            boundTop = spriteData.frameTop[value];
            boundBottom = spriteData.frameBottom[value];
        }
        else
        {
            boundTop = -spriteData.frameBottom[value];
            boundBottom = -spriteData.frameTop[value];
        }

        // now do animation
        frameCount = spriteData.getPartCount(value);
        frame = 0;
        state = value;
        mirrorBits = flags & 0xf0000000;
    }

    public final void advanceFrame()
    {
        frame++;
        if (frame >= frameCount)
        {
            if (loop) frame = 0;
            else     frame--;
        }
    }

    /**
     * Advances the animation, moves the sprite according to its x and y velocities,
     * and adjusts those according to the x and y accelerations. Call this once per
     * frame if you use the default physics properties of the sprite class.
     */
    public void move()
    {
        advanceFrame();
        stepX = velX;
        stepY = velY;

        velX += accelX;
        if (accelX > 0 && velX > maxVelX) velX = maxVelX;
        if (accelX < 0 && velX < -maxVelX) velX = -maxVelX;

        velY += accelY;
        if (accelY > 0 && velY > maxVelY) velY = maxVelY;
        if (accelY < 0 && velY < -maxVelY) velY = -maxVelY;

        posX += stepX;
        posY += stepY;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void act()
    {
    }

    /**
     * Draws the sprite relative to the given origin, skipping it when it lies off screen.
     * While hideTimer runs, the sprite blinks.
     *
     * @param g       The graphics object with which the sprite will be drawn
     * @param paintOx The x-coordinate of the origin, used for scrolling
     * @param paintOy The y-coordinate of the origin, used for scrolling
     */
    public void paint(Graphics g, int paintOx, int paintOy)
    {
        if (hideTimer == 0 || --hideTimer > 0 && (hideTimer & 1) != 0)
        {
            paintOx = (posX >> 10) - paintOx;
            paintOy = (posY >> 10) - paintOy;

            // check that the sprite's box, in its current orientation, reaches the screen
            {
                int minEdge;
                int maxEdge;
                int flipX = flags & 0x80000000;
                int flipY = flags & 0x40000000;

                if (flipX != 0)
                {
                    minEdge = -spriteData.boxRight;
                    maxEdge = -spriteData.boxLeft;
                }
                else
                {
                    minEdge = spriteData.boxLeft;
                    maxEdge = spriteData.boxRight;
                }

                if (paintOx + maxEdge < 0 || paintOx + minEdge > 176) return;

                if (flipY != 0)
                {
                    minEdge = -spriteData.boxBottom;
                    maxEdge = -spriteData.boxTop;
                }
                else
                {
                    minEdge = spriteData.boxTop;
                    maxEdge = spriteData.boxBottom;
                }

                if (paintOy + maxEdge < 0 || paintOy + minEdge > 208) return;
            }

            spriteData.draw(g, paintOx, paintOy, flags, frame, palette, effect);
        }
    }

    public final int getSize()
    {
        return Math.abs(spriteData.boxTop) + Math.abs(spriteData.boxBottom);
    }

    public final int getCode()
    {
        return codes[0];
    }

    // collision detection methods!
    public final boolean overlaps(int x1, int y1, int x2, int y2)
    {
        if (boundRight == boundLeft || boundTop == boundBottom || x1 == x2 || y1 == y2)
        {
            // an empty box never overlaps
            return false;
        }

        int left = (posX >> 10) + boundLeft;
        int right = (posX >> 10) + boundRight;
        int top = (posY >> 10) + boundTop;
        int bottom = (posY >> 10) + boundBottom;

        if (right >= x1 && left <= x2 && bottom >= y1 && top <= y2)
        {
            return true;
        }

        return false;
    }

    protected final boolean overlapsActor(GameSprite other)
    {
        int left = (posX >> 10) + boundLeft;
        int right = (posX >> 10) + boundRight;
        int top = (posY >> 10) + boundTop;
        int bottom = (posY >> 10) + boundBottom;

        return other.overlaps(left, top, right, bottom);
    }

    // ************************************************************************
    // Resident functions available to subclasses
    // ************************************************************************

    /**
     * Returns true if the sprite's slot is at or beyond the world's slot count.
     */
    protected final boolean isBeyondLimit()
    {
        return slot >= GameWorld.slotCount;
    }

// ***********************************************************************************************************************
// override methods included here. Calling these does nothing.

    /**
     * Event callback method which is called when this sprite has collided with another.
     *
     * @return false by default
     */
    protected boolean onCollide(GameSprite other)
    {
        return false;
    }

    /**
     * @return the pickup value of this sprite, or -1 if it has none
     */
    protected int getPickup()
    {
        return -1;
    }

    // ************************************************************************
    // Default properties offered by sprite types
    // ************************************************************************

    protected final void giveResult()
    {
        int code;
        switch (code = QuestBook.getFlags(codes[0]))
        {
            case -1:
                Hand.addCard(null, slot);
                break;

            case 0:
                break;

            default:
                Hand sprite;
                if ((sprite = (Hand) GameWorld.acquireSprite(QuestBook.getGroup(code), -1)) != null)
                {
                    sprite.place(code, posX, posY + 8192);
                    if (QuestBook.getFlags(code) == -2)
                    {
                        Hand.addCard(null, sprite.slot);
                    }
                }
                break;
        }
    }

    protected final void activate()
    {
        setFlags(1 | mirrorBits);
        world.addSprite(this);
        onPlace();
    }

    protected void onPlace()
    {
    }

    protected final boolean isIdle()
    {
        return state == 0;
    }

    protected final boolean isActive()
    {
        return state == 1;
    }

    protected final boolean collideAndNotify()
    {
        GameSprite other[] = GameWorld.activeSprites;
        GameSprite es2;
        for (int n = 0; n < other.length; n++)
        {
            if ((es2 = other[n]) != null && es2 != this)
            {
                // only sprites in state 0 are checked
                if (es2.state != 0) continue;

                if (!world.isPlayer(es2) && overlapsActor(es2))
                {
                    if (QuestBook.tryPlay(this, es2))
                    {
                        onCollide(es2);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected final int findPickup()
    {
        GameSprite other[] = GameWorld.activeSprites;
        GameSprite es2;
        for (int n = 0, val = -1; n < other.length; n++)
        {
            if ((es2 = other[n]) != null && es2 != this)
            {
                if (world.isPlayer(es2)) continue;

                if ((es2.kind == 11 || es2.kind == 12 || es2.state == 0) && overlapsActor(es2))
                {
                    if ((val = es2.getPickup()) >= 0)
                    {
                        return val;
                    }
                }
            }
        }

        return -1;
    }

    public final boolean containsActor(GameSprite other)
    {
        int left = posX + (boundLeft << 10);
        int top = posY + (boundTop << 10);
        int right = posX + (boundRight << 10);
        int bottom = posY + (boundBottom << 10);

        return !(other.posX <= left || other.posX >= right || other.posY <= top || other.posY >= bottom);
    }

    protected final boolean clampToLeftEdge()
    {
        if (!isOnTileType()) return false;
        int i;
        if ((i = tiles.getLeftEdge()) > (posX >> 10) + (stepX >> 10) + boundLeft)
        {
            posX = (i - boundLeft) << 10;
            stepX = velX = 0;
            return true;
        }
        return false;
    }

    protected final boolean clampToRightEdge()
    {
        if (!isOnTileType()) return false;
        int i;
        if ((i = tiles.getRightEdge()) < (posX >> 10) + (stepX >> 10) + boundRight)
        {
            posX = (i - boundRight) << 10;
            stepX = velX = 0;
            return true;
        }
        return false;
    }

    protected final boolean clampToTopEdge()
    {
        if (!isOnTileType()) return false;
        int i;
        if ((i = tiles.getTopEdge()) > (posY >> 10) + (stepY >> 10) + boundTop)
        {
            posY = (i - boundTop) << 10;
            stepY = velY = 0;
            return true;
        }
        return false;
    }

    protected final boolean clampToBottomEdge()
    {
        if (!isOnTileType()) return false;
        int i;
        if ((i = tiles.getBottomEdge()) < (posY >> 10) + (stepY >> 10) + boundBottom)
        {
            posY = (i - boundBottom) << 10;
            stepY = velY = 0;
            return true;
        }
        return false;
    }

    protected final boolean isOnTileType()
    {
        int x = posX >> 10;
        int y = posY >> 10;

        return tiles.getBaseTile() == tiles.getTile(x, y);
    }

    protected final boolean isClearAhead()
    {
        int dx = (posX + stepX) >> 10;
        int dy = (posY) >> 10;
        return tiles.getCollision(dx, dy) == 0;
    }

    protected final boolean bumpLeftWall()
    {
        if (stepX >= 0) return false;
        int i1 = ((posX + stepX) >> 10) + boundLeft;
        int i2 = ((posY + stepY) >> 10) + boundBottom;

        if (tiles.getCollision(i1, i2) == 1)
        {
            int cellx = i1 >> 3;
            cellx <<= 3;
            cellx += 8 + 1;
            stepX = (cellx << 10) - (boundLeft << 10) - posX;
            return true;
        }
        return false;
    }

    protected final boolean bumpRightWall()
    {
        if (stepX <= 0) return false;
        int i1 = ((posX + stepX) >> 10) + boundRight;
        int i2 = ((posY + stepY) >> 10) + boundBottom;

        if (tiles.getCollision(i1, i2) == 1)
        {
            int cellx = i1 >> 3;
            cellx <<= 3;
            cellx -= 1;
            stepX = (cellx << 10) - (boundRight << 10) - posX;
            return true;
        }
        return false;
    }

    protected final boolean bumpCeiling()
    {
        if (stepY >= 0) return false;

        int minX = ((posX + stepX) >> 10) + boundLeft;
        int maxX = ((posX + stepX) >> 10) + boundRight;
        int maxY = ((posY + stepY) >> 10) + boundBottom;

        for (int i = minX; i <= maxX; i += 8)
        {
            if (tiles.getCollision(i, maxY) == 1)
            {
                // collided with a tile. Adjust step so that we only move as far as it's safe
                int celly = maxY >> 3;
                celly <<= 3;
                celly += 8 + 1;
                stepY = (celly << 10) - (boundBottom << 10) - posY;
                return true;
            }
        }
        return false;
    }

    protected final boolean bumpFloor()
    {
        if (stepY <= 0) return false;

        int minX = ((posX + stepX) >> 10) + boundLeft;
        int maxX = ((posX + stepX) >> 10) + boundRight;
        int maxY = ((posY + stepY) >> 10) + boundBottom;

        for (int i = minX; i <= maxX; i += 8)
        {
            if (tiles.getCollision(i, maxY) == 1)
            {
                // collided with a tile. Adjust step so that we only move as far as it's safe
                int celly = maxY >> 3;
                celly <<= 3;
                celly -= 1;
                stepY = (celly << 10) - (boundBottom << 10) - posY;
                return true;
            }
        }
        return false;
    }
}
