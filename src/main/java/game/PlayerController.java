/*
 * Drives a unit sprite that the player steers through a companion Hand. Arrow keys move the Hand,
 * other keys act, swap Hands or open a selection mode, and the unit walks toward a goal taken from
 * the Hand or its target. act() first reacts to a linked sprite when the unit is uncontrolled,
 * then handles input. move() applies acceleration, edge checks, goal seeking and, last, the
 * position step. current, previous and target are shared by the input handlers, syncState() and
 * move().
 */
package game;

public final class PlayerController extends GameSprite {
  private int idleCount;
  /**
   * Walk destination for moveTowardGoal(); set by aimAtTarget() and applyPending(), and put back
   * on the unit's position whenever a walk ends.
   */
  public int goalX;
  public int goalY;
  private int pendingX;
  private int pendingY;
  public int lockFlag;
  /**
   * 0 routes input to handleNormal(), 1 to handleSelect(); setMode() changes it and clears the key
   * that caused the change.
   */
  public int mode;
  public boolean controlled;
  public Hand target;
  /**
   * Must be set by centerOn() or switchTo() before input arrives, because handleNormal() and
   * nudge() dereference it.
   */
  private Hand current;
  private Hand previous;

  public PlayerController(int kind, SpriteData data) {
    super(kind, data);
  }

  /**
   * After the base load the unit is uncontrolled and in mode 0, with its goal on itself and no
   * current or target Hand; previous is left as it was.
   */
  protected final boolean load(byte[] data) {
    super.load(data);
    this.mode = 0;
    this.controlled = false;
    this.goalX = this.posX;
    this.goalY = this.posY;
    this.target = null;
    this.current = null;
    return true;
  }

  /**
   * With keepCurrent true, current must already be set, or place() fails.
   */
  public final void centerOn(boolean keepCurrent) {
    if (!keepCurrent) {
      this.current = (Hand)GameWorld.acquireSprite(8, -1);
    }

    int x = this.screen.scrollX + this.screen.getViewWidth() / 2;
    int y = this.screen.scrollY + this.screen.getViewHeight() / 2;
    this.current.place(0, x, y);
    this.syncState();
  }

  public final void switchBack() {
    if (this.previous != null) {
      int x = this.current.posX;
      int y = this.current.posY;
      this.current = this.previous;
      this.current.place(this.previous.codes[0], x, y);
      GameWorld.addSprite(this.current);
    }

    this.syncState();
  }

  public final void switchTo(Hand hand) {
    this.previous = this.current;
    // The outgoing Hand is cleared from its active slot but stays reachable through previous, so
    // switchBack() can restore it.
    GameWorld.activeSprites[this.previous.slot] = null;
    this.current = hand;
    this.current.place(hand.codes[0], this.previous.posX, this.previous.posY);
    this.current.setFlags(3 | this.current.mirrorBits);
    GameWorld.addSprite(this.current);
  }

  public final void act() {
    this.checkHit();
    this.handleAction();
  }

  public final void move() {
    this.advanceFrame();
    boolean done = false;
    // The step uses the velocity from before this call's acceleration, so a change made now only
    // moves the unit on the next call; e.g. velX 4096 with accelX 1024 steps 4096 now and 5120
    // next time, unless maxVelX is lower.
    this.stepX = this.velX;
    this.stepY = this.velY;
    this.velX += this.accelX;
    if (this.accelX > 0 && this.velX > this.maxVelX) {
      this.velX = this.maxVelX;
    }

    if (this.accelX < 0 && this.velX < -this.maxVelX) {
      this.velX = -this.maxVelX;
    }

    this.velY += this.accelY;
    if (this.accelY > 0 && this.velY > this.maxVelY) {
      this.velY = this.maxVelY;
    }

    if (this.accelY < 0 && this.velY < -this.maxVelY) {
      this.velY = -this.maxVelY;
    }

    // Only a walking unit, with getDirection() nonzero, checks the edge and wall on the side it
    // heads toward; a hit stops it and sets done, so goal seeking is skipped.
    if (!this.world.isReady()) {
      switch(this.getDirection()) {
        case 1:
          if (this.clampToTopEdge() || this.bumpCeiling()) {
            done = this.stop();
          }
          break;
        case 2:
          if (this.clampToBottomEdge() || this.bumpFloor()) {
            done = this.stop();
          }
          break;
        case 3:
          if (this.clampToLeftEdge() || this.bumpLeftWall()) {
            done = this.stop();
          }
          break;
        case 4:
          if (this.clampToRightEdge() || this.bumpRightWall()) {
            done = this.stop();
          }
      }
    }

    if (this.controlled && !done && this.moveTowardGoal()) {
      this.stop();
    }

    // This comes after any stop() has zeroed stepX/stepY, so a blocked or arrived unit does not
    // move this call.
    this.posX += this.stepX;
    this.posY += this.stepY;
    if (this.current != null) {
      if (this.current.kind == 8) {
        this.syncState();
      }

      this.current.clampToBounds();
    }

  }

  private void checkHit() {
    // For an uncontrolled unit with a positive codes[1], once the sprite in that slot reaches
    // state 1 this unit switches to state codes[2]; the inequality test keeps this from repeating
    // on later calls.
    if (!this.controlled && this.codes[1] > 0) {
      GameSprite other = GameWorld.activeSprites[this.codes[1]];
      if (other != null && other.state == 1 && this.state != this.codes[2]) {
        this.setFlags(this.codes[2] | this.mirrorBits);
        if (this.state == 1) {
          this.world.saveUnitState(this);
        }

        if (QuestBook.getFlags(this.codes[0]) != 0) {
          this.giveResult();
        }
      }
    }

  }

  private boolean acceptsInput() {
    return this.controlled && this.world.isState(0);
  }

  private void handleAction() {
    if (this.acceptsInput()) {
      if (this.mode == 0) {
        this.handleNormal();
      } else if (this.mode == 1) {
        this.handleSelect();
      }
    }

  }

  public final boolean isSelecting() {
    return this.mode == 1;
  }

  public final boolean isControlling(GameSprite spr) {
    return this.current == spr;
  }

  private void handleNormal() {
    // Key states are matched as exact values, so combined keys fall to the default branch; only
    // branches that call clearInput() or setMode() consume the key.
    switch(this.screen.getKeyState()) {
      case 1:
        this.nudge(-8192, 0);
        return;
      case 2:
        this.nudge(8192, 0);
        return;
      case 4:
        this.nudge(0, -8192);
        return;
      case 8:
        this.nudge(0, 8192);
        return;
      case 16:
        this.screen.clearInput();
        if (!this.world.isState(0)) {
          return;
        }

        // With the kind-8 Hand in state 1, which syncState() sets when the way is clear, the unit
        // walks; otherwise the Hand's collision stops it. Any other Hand tries its collision first
        // and walks only if none was reported.
        if (this.current.kind == 8) {
          if (this.current.state == 1) {
            this.aimAtTarget();
          } else if (this.current.collideAndNotify()) {
            this.stop();
          }
        } else if (this.current.collideAndNotify()) {
          this.stop();
        } else {
          this.aimAtTarget();
        }
        break;
      case 64:
        if (this.current.kind != 8) {
          Hand.addCard(null, this.current.slot);
          this.switchBack();
        } else if (Hand.hasCards()) {
          this.setMode(1);
        }
        break;
      case 128:
        this.screen.clearInput();
        GameScreen.screenState = 15;
        Hand.reset();
        break;
      case 262144:
        this.screen.showMenu();
        break;
      case 524288:
        this.screen.showStory();
        break;
      default:
        this.idleCount++;
        this.current.loop = true;
    }

  }

  private void handleSelect() {
    Hand hand;
    switch(this.screen.getKeyState()) {
      case 1:
        Hand.moveLeft();
        break;
      case 2:
        Hand.moveRight();
        break;
      case 4:
        Hand.scrollBack();
        break;
      case 8:
        Hand.scrollForward();
        break;
      case 16:
        hand = Hand.removeCurrent();
        if (hand != null) {
          this.switchTo(hand);
        }

        this.setMode(0);
        break;
      case 64:
        this.setMode(0);
        break;
      case 256:
        Hand.useCurrent();
        break;
      case 262144:
        this.screen.showMenu();
        break;
      case 524288:
        this.screen.showStory();
    }

    this.screen.clearInput();
  }

  private void setMode(int mode) {
    this.mode = mode;
    this.screen.clearInput();
  }

  private void nudge(int dx, int dy) {
    this.current.posX += dx;
    this.current.posY += dy;
    if (this.current.kind == 8) {
      this.current.loop = false;
    }

    // While the world is not ready, pushing the Hand behind the unit turns the unit to face it and
    // cancels its walk in place: facing 0 with the Hand left of posX sets Integer.MIN_VALUE, and
    // the reverse sets 0.
    if (!this.world.isReady()) {
      if (this.mirrorBits == 0 && this.current.posX < this.posX) {
        this.setFlags(Integer.MIN_VALUE);
        this.velX = 0;
        this.velY = 0;
        this.goalX = this.posX;
        this.goalY = this.posY;
      } else if (this.mirrorBits != 0 && this.current.posX > this.posX) {
        this.setFlags(0);
        this.velX = 0;
        this.velY = 0;
        this.goalX = this.posX;
        this.goalY = this.posY;
      }
    }

  }

  /**
   * A non-kind-8 Hand is held in state 3 with its own facing. For the kind-8 Hand a pickup index
   * wins, then state 1 if the way is clear, else 3, all with the unit's facing. setFlags() runs
   * only when the state changes, and target is cleared even when nothing changes.
   */
  private void syncState() {
    if (this.current.kind != 8) {
      if (this.current.state != 3) {
        this.current.setFlags(3 | this.current.mirrorBits);
      }

    } else {
      this.target = null;
      int pick = this.current.findPickup();
      if (this.current.state == pick) {
        return;
      }

      if (pick >= 0) {
        this.current.setFlags(pick | this.mirrorBits);
      } else if (this.current.isClearAhead()) {
        if (this.current.state != 1) {
          this.current.setFlags(1 | this.mirrorBits);
        }
      } else if (this.current.state != 3) {
        this.current.setFlags(3 | this.mirrorBits);
      }

    }
  }

  protected final int getPickup() {
    // -1 unless the code has a QuestBook description, the kind is 0..7 and the unit is not player controlled.
    return QuestBook.getDescription(this.getCode()) == null || this.kind < 0 || this.kind > 7 || this.controlled ? -1 : 0;
  }

  private void aimAtTarget() {
    if (this.target != null) {
      this.goalX = this.target.posX;
      this.goalY = this.target.posY - 6144;
    } else {
      this.goalX = this.current.posX;
      this.goalY = this.current.posY;
    }

    if (this.goalX < this.posX) {
      if (this.state != 2 || this.mirrorBits != Integer.MIN_VALUE) {
        this.setFlags(2 | Integer.MIN_VALUE);
      }
    } else if (this.state != 2 || this.mirrorBits != 0) {
      this.setFlags(2);
    }

  }

  /**
   * The larger axis moves at a fixed speed, 4096 on x or 2048 on y, and the other axis is scaled
   * to keep the direction: dx 20480 and dy 10240 give velX 4096 and velY 2048*10240/20480 = 1024.
   * Equal distances take the y branch, so two zero distances snap to the goal without dividing.
   */
  private boolean moveTowardGoal() {
    int dist = Math.abs(this.goalX - this.posX);
    int distY = Math.abs(this.goalY - this.posY);
    if (dist > distY) {
      if (dist < 4096) {
        this.posX = this.goalX;
        this.posY = this.goalY;
        this.velY = 0;
        this.velX = 0;
        this.stepY = 0;
        this.stepX = 0;
        return true;
      }

      this.velX = this.goalX > this.posX ? 4096 : -4096;
      this.velY = 2048 * distY / dist;
      if (this.goalY < this.posY) {
        this.velY = -this.velY;
      }
    } else {
      if (distY < 2048) {
        this.posX = this.goalX;
        this.posY = this.goalY;
        this.velY = 0;
        this.velX = 0;
        this.stepY = 0;
        this.stepX = 0;
        return true;
      }

      this.velY = this.goalY > this.posY ? 2048 : -2048;
      this.velX = 2048 * dist / distY;
      if (this.goalX < this.posX) {
        this.velX = -this.velX;
      }
    }

    this.slideMove();
    return false;
  }

  /**
   * Tentatively shifts by the velocity plus the bound on the facing side, shifted 10 bits into
   * position units, and every path restores posX/posY. If moving only in y is free the x velocity
   * is dropped; otherwise, if only x is free, the y velocity is dropped. If neither is free, or
   * what remains is zero, the unit stops.
   */
  private void slideMove() {
    int adjust = (this.mirrorBits == 0 ? this.boundRight : this.boundLeft) << 10;
    this.posX += this.velX + adjust;
    this.posY += this.velY;
    GameSprite blocker = this.findBlocker();
    if (blocker != null) {
      this.posX -= this.velX + adjust;
      if (blocker.containsActor(this)) {
        this.posX += this.velX + adjust;
        this.posY -= this.velY;
        if (blocker.containsActor(this)) {
          this.posX -= this.velX + adjust;
          this.stop();
          return;
        }

        this.velY = 0;
        this.posX -= this.velX + adjust;
        if (this.velX == 0) {
          this.stop();
          return;
        }
      } else {
        this.velX = 0;
        this.posY -= this.velY;
        if (this.velY == 0) {
          this.stop();
          return;
        }
      }
    } else {
      this.posX -= this.velX + adjust;
      this.posY -= this.velY;
    }

  }

  /**
   * Returns the first active sprite in slot order whose kind is above 8 and not 10, 11, 12, 21 or
   * 22, and that contains this unit; kinds 8 and below never block.
   */
  private GameSprite findBlocker() {
    for(int i = 0; i < GameWorld.activeSprites.length; ++i) {
      GameSprite spr = GameWorld.activeSprites[i];
      if (spr != null && spr != this && spr.kind > 8 && spr.kind != 22 && spr.kind != 11 && spr.kind != 12 && spr.kind != 10 && spr.kind != 21 && spr.containsActor(this)) {
        return spr;
      }
    }

    return null;
  }

  /**
   * Codes match move()'s switch. In state 2, zero velX gives 2 when velY is positive and 1
   * otherwise; nonzero velX gives 4 when positive and 3 when negative. Any other state gives 0.
   */
  private int getDirection() {
    if (this.state == 2) {
      if (this.velX == 0) {
        return this.velY > 0 ? 2 : 1;
      } else {
        return this.velX > 0 ? 4 : 3;
      }
    } else {
      return 0;
    }
  }

  /**
   * When dir equals mirrorBits, the facing is flipped by XOR with the sign bit and the state is
   * kept; e.g. mirrorBits 0 and dir 0 give state | Integer.MIN_VALUE.
   */
  public final void setPending(int pendX, int pendY, int flag, int dir) {
    this.pendingX = pendX;
    this.pendingY = pendY;
    this.lockFlag = flag != 0 ? Integer.MIN_VALUE : 0;
    this.world.setDrawLayer(10, 11);
    if (this.mirrorBits == dir) {
      this.setFlags(this.state | this.mirrorBits ^ Integer.MIN_VALUE);
    }

  }

  public final void applyPending() {
    this.goalX = this.pendingX;
    this.goalY = this.pendingY;
    if (this.state != 2) {
      this.setFlags(2 | this.mirrorBits);
    }

  }

  /**
   * Returns whether a walk was actually ended, which move() uses as its done flag; the idle state
   * set is 0 with the facing bits kept.
   */
  public final boolean stop() {
    if (this.state == 2) {
      this.goalX = this.posX;
      this.goalY = this.posY;
      this.velY = 0;
      this.velX = 0;
      this.stepY = 0;
      this.stepX = 0;
      this.setFlags(this.mirrorBits);
      return true;
    } else {
      return false;
    }
  }

  public final void bump(Hand hand) {
    if (hand.kind == 11) {
      // Kind 11 pushes 4096 toward the Hand's facing side, positive when unmirrored; kind 12
      // pushes 2048 in y.
      this.posX += hand.mirrorBits == 0 ? 4096 : -4096;
    } else if (hand.kind == 12) {
      this.posY += 2048;
    }

    this.stop();
  }
}
