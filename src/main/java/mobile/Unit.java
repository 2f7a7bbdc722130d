/*
 * Models one animated object on the game screen, whether a unit, tile, prop or marker, told apart
 * only by kind. Each object is loaded from or saved into a byte record, stepped once per tick by
 * update and painted by draw. setAnimation pulls velocity, acceleration and the follow-on
 * animation from the kind's motion table, and update applies that motion, advances timed frames
 * and, for kinds 13 to 16 and 18, runs a tile-by-tile move. That move coordinates with Hud,
 * TileMap and GameScreen through shared static fields such as Hud.targetX, Hud.moveCount and
 * Hud.inputEnabled. The sixteen state bytes double as a property store: other objects are reached
 * by index through GameScreen.loadSprite, and tiles keep two-byte values at fixed offsets handled
 * by readProp and writeProp.
 */
package mobile;

import javax.microedition.lcdui.Graphics;
import unnamed.GraphicsUtil;
import unnamed.Hud;
import unnamed.ResourceUtil;

/**
 * Instances are reused: reset wipes flags, states, motion and animation, while load or spawn later
 * supplies a new kind, position and bounds, and finishMove hands an object back to
 * GameScreen.releaseSprite.
 */
public final class Unit {

    /**
     * Selects the animation set through GameScreen.getAnimation, so it must hold a valid kind
     * before setAnimation, update or draw run; it stays -1 until load or spawn.
     */
    public int kind = -1;
    /**
     * Frame index returned by getFrameEntry for the current animation and subFrame; a negative
     * value skips the box copies in update and setAnimation.
     */
    private int frame;
    private int animation;
    /**
     * Animation to switch to when the current one finishes, read from the fifth motion entry; when
     * it equals frameEntries.length the object is marked finished instead.
     */
    private int lastAnimation;
    /**
     * Position inside the animation's frame entries; each entry takes two slots in frameEntries,
     * with the slot at subFrame*2+1 holding how many updates the frame lasts.
     */
    private int subFrame;
    private byte frameTimer;
    /**
     * Used as a bit position in a tile's occupancy mask and as the sprite index other objects pass
     * to GameScreen.loadSprite; team/4 groups indices into fours that never fight each other.
     */
    public int team = 0;
    public short index = 0;
    /**
     * Once set, the next update calls finishMove(true), which releases the object as hidden.
     */
    public boolean finished = false;

    public int x = 0;
    public int y = 0;

    public int velocityX = 0;
    public int velocityY = 0;

    public int accelX = 0;
    public int accelY = 0;

    /**
     * Bit 0 mirrors the frame boxes and the x motion horizontally, bit 1 does the same vertically,
     * bit 3 keeps the object alive off screen and bit 4 enables the bounds check in update.
     */
    public boolean[] flags = null;
    /**
     * Per-object byte slots. On moving units: 0 is the action flag, 1 the destination index, 5 the
     * bonus flag, 6 and 7 the next and current tile, 8 to 13 move modes and timers. On tiles: 8-9
     * and 11-12 hold two-byte props.
     */
    public byte[] states = null;

    /**
     * Anchor box copied from frameAnchors when an animation starts, mirrored the same way as
     * frameData.
     */
    private byte[] rotatedFrame = {0, 0, 0, 0};
    /**
     * Frame box copied from frameMasks each update; draw uses entry 3 minus entry 1 as the frame
     * height when placing markers above the sprite.
     */
    private byte[] frameData = {0, 0, 0, 0};

    /**
     * Left, top, right and bottom in world coordinates, checked with GameScreen.isInside while
     * flags bit 4 is set.
     */
    private short[] bounds = {0, 0, 0, 0};

    /**
     * One id per part image of the kind, passed to drawFrame; load and spawn fill only as many as
     * the kind has parts.
     */
    public short[] spriteIds = null;

    /**
     * When true, update skips motion, movement logic and frame stepping, but still culls and
     * releases the object.
     */
    private boolean idle = false;

    /**
     * Shared by every Unit; draw writes them from Hud.lockX and Hud.lockY just before the same
     * call draws the cursor markers, so no value carries between objects.
     */
    private static int cursorX;
    private static int cursorY;

    /**
     * Array sizes are fixed: five flags to match setFlagBits and the save loop, sixteen states to
     * match reset, and two sprite ids, which caps the part images a kind may have.
     */
    public Unit() {
        flags = new boolean[5];
        states = new byte[16];
        spriteIds = new short[2];
    }

    /**
     * Record layout: two skipped bytes, kind, animation, flag bits, state count, x and y as
     * shorts, four bound shorts, the state bytes, one short per part image, then a string. The
     * state count must not exceed 16.
     */
    public final void load(byte[] data, int offset) {
        offset += 2;
        this.kind = data[offset++];
        this.animation = data[offset++];
        // Flags are decoded before setAnimation runs at the end, so mirroring applies to the
        // loaded motion.
        this.setFlagBits(data[offset++]);
        byte stateCount = data[offset++];
        this.x = ResourceUtil.readShortAt(data, offset);
        offset += 2;
        this.y = ResourceUtil.readShortAt(data, offset);
        offset += 2;
        this.bounds[0] = (short) ResourceUtil.readShortAt(data, offset);
        this.bounds[1] = (short) ResourceUtil.readShortAt(data, offset + 2);
        this.bounds[2] = (short) ResourceUtil.readShortAt(data, offset + 4);
        this.bounds[3] = (short) ResourceUtil.readShortAt(data, offset + 6);
        offset += 8;
        if (stateCount > 0) {
            System.arraycopy(data, offset, this.states, 0, stateCount);
        }
        // Zeroes the slots past the stored count so a reused object keeps nothing from its
        // previous life.
        for (int i = stateCount; i < this.states.length; i++) {
            this.states[i] = 0;
        }
        int position = offset + stateCount;
        // Reads one sprite id per part image of the kind; a kind with more than two parts would
        // overrun spriteIds.
        for (int i = 0; i < GameScreen.getAnimation(this.kind).partImages.length; i++) {
            this.spriteIds[i] = (short) ResourceUtil.readShortAt(data, position);
            position += 2;
        }
        ResourceUtil.readStringAt(data, position);
        // A kind 7 object whose type slot is 3 has its mode slot cleared, and in player mode 1 it
        // is released on the first update.
        switch (this.kind) {
            case 7:
                if (this.states[4] == 3) {
                    this.setState(10, 0);
                    if (Hud.playerMode == 1) {
                        this.finished = true;
                    }
                }
                break;
            default:
                break;
        }
        // Forced because this.animation already holds the loaded value, so an unforced call would
        // return early and leave frame, velocity and next animation stale.
        this.setAnimation(this.animation, true);
        this.idle = false;
    }

    /**
     * Unpacks the low five bits into flags; for example, 25 (16+8+1) sets flags 0, 3 and 4 and
     * clears 1 and 2.
     */
    public final void setFlagBits(int bits) {
        this.flags[0] = (bits & 1) != 0;
        this.flags[1] = (bits & 2) != 0;
        this.flags[2] = (bits & 4) != 0;
        this.flags[3] = (bits & 8) != 0;
        this.flags[4] = (bits & 16) != 0;
    }

    /**
     * Creates a fresh object at a position. Kind and the mirror flag are set before setAnimation,
     * because that call looks up the kind's tables and negates the x motion when mirrored.
     */
    public final void spawn(int kind, int animation, int x, int y, boolean flipped) {
        this.kind = kind;
        this.animation = animation;
        this.flags[0] = flipped;
        this.setAnimation(this.animation, true);
        this.x = x;
        this.y = y;
        // Copies the kind's default part images into spriteIds, which load otherwise reads from
        // the record.
        System.arraycopy(GameScreen.getAnimation(this.kind).partImages, 0,
                this.spriteIds, 0,
                GameScreen.getAnimation(this.kind).partImages.length);
        // Bounds are the position plus the frame box of the starting animation; a frame at left -8
        // and width 16 spawned at x 100 gives left 92 and right 108.
        this.bounds[0] = (short) (x + GameScreen.getAnimation(this.kind).getFrameLeft(this.animation));
        this.bounds[1] = (short) (y + GameScreen.getAnimation(this.kind).getFrameTop(this.animation));
        this.bounds[2] = (short) (this.bounds[0] + GameScreen.getAnimation(this.kind).getFrameWidth(this.animation));
        this.bounds[3] = (short) (this.bounds[1] + GameScreen.getAnimation(this.kind).getFrameHeight(this.animation));
        // Turns on the on-screen check, so the spawned object is released once its bounds leave
        // the visible area, unless flags bit 3 is set.
        this.flags[4] = true;
    }

    /**
     * Runs one tick in a fixed order: release if finished or culled, apply motion, run the kind's
     * move logic, then advance the animation frame. Nothing moves while Hud reports blocked input,
     * a visible message or an active state.
     */
    public final void update() {
        if (this.finished) {
            this.finishMove(true);
            return;
        }
        // Culling applies only without flags bit 3. Without bit 4 the object is released as
        // hidden; with bit 4 it is released as visible once its bounds fail GameScreen.isInside.
        if (!this.flags[3] && (!this.flags[4] || !GameScreen.isInside(this.bounds[0],
                this.bounds[1],
                this.bounds[2],
                this.bounds[3]))) {
            this.finishMove(!this.flags[4]);
            return;
        }
        // Motion and frames freeze both while idle and while Hud blocks input; the move logic also
        // waits for any message or active Hud state.
        if (!this.idle && !Hud.isInputBlocked()) {
            if (!Hud.isMessageVisible() && !Hud.isActive()) {
                // Position takes the old velocity before acceleration is added: with velocityX 3
                // and accelX -1, x grows by 3 and velocityX becomes 2.
                this.y += this.velocityY;
                this.x += this.velocityX;
                this.velocityX += this.accelX;
                this.velocityY += this.accelY;
                if (!Hud.isModeOne()) {
                    // Refreshes frameData for the current frame, mirrored by flag. For example,
                    // left -5 and right 7 become left -7 and right 5 when flags 0 is set.
                    if (this.frame >= 0) {
                        System.arraycopy(GameScreen.getAnimation(this.kind).frameMasks,
                                this.frame << 2, this.frameData, 0, 4);
                        byte swap;
                        if (this.flags[0]) {
                            swap = this.frameData[0];
                            this.frameData[0] = (byte) (-this.frameData[2]);
                            this.frameData[2] = (byte) (-swap);
                        }
                        if (this.flags[1]) {
                            swap = this.frameData[1];
                            this.frameData[1] = (byte) (-this.frameData[3]);
                            this.frameData[3] = (byte) (-swap);
                        }
                    }

                    // Labelled so the collect-effect branch can leave the whole switch at once,
                    // which also skips the timer expiry at the end of this case.
                    kindSwitch:
                    switch (this.kind) {
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 18:
                            // A zero mode slot is the normal tile-to-tile walk; any other value
                            // runs the direct approach to the destination in the else branch.
                            if (this.states[10] == 0) {
                                if (this.hasAction()) {
                                    // While Hud.locked, the lock point follows this unit each
                                    // tick, except for kind 18.
                                    if (this.kind != 18
                                            && Hud.locked) {
                                        Hud.lockX = this.x;
                                        Hud.lockY = this.y;
                                    }

                                    // Each step waits for TileMap to report it is stationary.
                                    if (TileMap.isStationary()) {
                                        // Slot 8 at zero means walking along tiles; otherwise the
                                        // unit is heading back to the position already stored in
                                        // Hud.targetX and Hud.targetY.
                                        if (this.states[8] == 0) {
                                            // With no drag target yet, the next tile is picked.
                                            // The unit named by states[6] (states[3] before
                                            // states[5] is set) becomes the target, and its
                                            // position goes into targetX and targetY.
                                            if (Hud.targetX == -1
                                                    && Hud.targetY == -1) {
                                                // The tile the unit starts from: the tile in slot 6
                                                // once the bonus slot is set, otherwise the start
                                                // tile in slot 3.
                                                Unit origin = GameScreen.loadSprite(this.states[this.hasBonus() ? 6 : 3]);
                                                Hud.targetX = origin.x;
                                                Hud.targetY = origin.y;
                                                if (this.kind != 18) {
                                                    this.setAnimation(1, false);
                                                }

                                                // Leaving the current tile removes this team's bit
                                                // from its occupancy mask: mask 0b0101 for team 2
                                                // becomes 0b0001. Kind 18 never touches the mask.
                                                Unit tile = GameScreen.loadSprite(this.states[7]);
                                                int mask;
                                                if (this.kind != 18
                                                        && (mask = tile.readProp(8, 2)) != 0
                                                        && isBitSet(mask, this.team)) {
                                                    tile.writeProp(8, mask
                                                            & ~(1 << this.team),
                                                            2);
                                                }

                                                // The chosen tile becomes the current tile; slot 6
                                                // is then refilled with the tile after it.
                                                this.setState(7, this.states[6]);
                                                // Picks the next tile from the origin's links. A
                                                // type 2 origin on the active side uses its link in
                                                // slot 2, a type 3 origin alternates by slot 9, and
                                                // every other case uses the link in slot 0.
                                                if (Hud.playerMode != 1) {
                                                    if (origin.states[4] == 2
                                                            && origin.animation
                                                            / Hud.cellSize
                                                            == Hud.getActiveSide()) {
                                                        this.setState(6,
                                                                origin.states[2]);
                                                    } else if (origin.states[4] == 3
                                                            && origin.animation
                                                            / Hud.cellSize
                                                            == Hud.getActiveSide()) {
                                                        // Slot 9 is a direction toggle: at 0 the unit
                                                        // follows link 0 until it reads -1, then switches to
                                                        // link 2; at 1 it follows link 2 and switches back
                                                        // when that reads -1.
                                                        if (this.states[9] == 0) {
                                                            this.setState(6,
                                                                    origin.states[0]);
                                                            if (origin.states[0] == -1) {
                                                                // For kind 18, running out of link-0 tiles ends it:
                                                                // the object is released and the turn passes.
                                                                if (this.kind == 18) {
                                                                    this.finished = true;
                                                                    this.setTurnActive(false);
                                                                    Hud.advanceTurn(false);
                                                                } else {
                                                                    this.setState(9, 1);
                                                                    this.setState(6,
                                                                            origin.states[2]);
                                                                }
                                                            }
                                                        } else if (this.states[9] == 1) {
                                                            this.setState(6,
                                                                    origin.states[2]);
                                                            if (origin.states[2] == -1) {
                                                                this.setState(9, 0);
                                                                this.setState(6,
                                                                        origin.states[0]);
                                                            }
                                                        }
                                                    } else {
                                                        this.setState(6,
                                                                origin.states[0]);
                                                    }
                                                } else {
                                                    this.setState(6, origin.states[0]);
                                                }
                                            } else {
                                                // Steps both coordinates toward the target through
                                                // ResourceUtil.approach using TileMap's range;
                                                // arrival is recognised only when both equal the
                                                // target exactly.
                                                this.x = ResourceUtil.approach(this.x, Hud.targetX, 2,
                                                        TileMap.getRange(), TileMap.getRange());
                                                this.y = ResourceUtil.approach(this.y, Hud.targetY, 2,
                                                        TileMap.getRange(), TileMap.getRange());
                                                if (this.x == Hud.targetX
                                                        && this.y == Hud.targetY) {
                                                    // The first arrival without a bonus ends the turn
                                                    // and sets the bonus slot, so later picks start from
                                                    // the tile in slot 6 instead of slot 3.
                                                    if (!this.hasBonus()) {
                                                        this.setTurnActive(false);
                                                        this.setState(5, 1);
                                                        Hud.advanceTurn(Hud.stage == 5);
                                                    } else {
                                                        // A tile's prop slot holds a sprite index, with -1
                                                        // meaning empty; writing -1 removes the prop from
                                                        // the tile.
                                                        Unit tile = GameScreen.loadSprite(this.states[7]);
                                                        int propIndex = tile.readProp(11, 2);
                                                        Unit prop = null;
                                                        if (propIndex != -1) {
                                                            // A kind 19 prop is always taken off the tile. A
                                                            // non-18 unit without a running slot-12 timer is
                                                            // stopped: it joins the tile's occupancy, moveCount
                                                            // drops to zero and the turn ends.
                                                            if ((prop = GameScreen.getSprite(propIndex)).kind == 19) {
                                                                tile.writeProp(11, -1, 2);
                                                                if (this.kind != 18 && this.states[12] == -1) {
                                                                    prop.finished = true;
                                                                    int occupants = tile.readProp(8, 2);
                                                                    tile.writeProp(8, occupants | 1 << this.team, 2);
                                                                    Hud.moveCount = 0;
                                                                    Hud.inputEnabled = false;
                                                                    if (Hud.stage == 6) {
                                                                        this.setTurnActive(false);
                                                                        Hud.advanceTurn(false);
                                                                        break;
                                                                    }
                                                                    this.setTurnActive(false);
                                                                    Hud.advanceTurn(true);
                                                                    break;
                                                                }
                                                                // In every other kind 19 case the prop moves to its
                                                                // next animation and gets a random velocity from -10
                                                                // to 10 on each axis.
                                                                prop.setAnimation(prop.animation + 1, false);
                                                                prop.velocityX = ResourceUtil.randomInRange(-10, 10);
                                                                prop.velocityY = ResourceUtil.randomInRange(-10, 10);
                                                            } else if (prop.kind == 11 && this.kind == 18) {
                                                                prop.setAnimation(prop.animation + 4, false);
                                                                prop.velocityX = ResourceUtil.randomInRange(-10, 10);
                                                                prop.velocityY = ResourceUtil.randomInRange(-10, 10);
                                                                tile.writeProp(11, -1, 2);
                                                                System.out.println(new StringBuffer()
                                                                        .append("clearProp-----------------  ")
                                                                        .append(prop.animation).toString());
                                                                Hud.flagBits = Hud.flagBits & ~(1 << (prop.animation - 4));
                                                            }
                                                        }
                                                        // One hop is used up. The target is copied into
                                                        // locals before being reset to -1, so a battle can
                                                        // restore it and the next tick picks a new tile.
                                                        Hud.moveCount--;
                                                        int targetX = Hud.targetX;
                                                        int targetY = Hud.targetY;
                                                        Hud.targetX = -1;
                                                        Hud.targetY = -1;
                                                        byte facing;
                                                        // A tile's slot 7 sets facing: 1 mirrors the unit,
                                                        // any other non-zero value unmirrors it, and 0
                                                        // leaves facing as it was.
                                                        if ((facing = tile.states[7]) != 0) {
                                                            this.flags[0] = facing == 1;
                                                        }
                                                        // Landing: the remaining logic runs only once the
                                                        // hop count reaches zero.
                                                        if (Hud.moveCount <= 0) {
                                                            if (this.kind == 18) {
                                                                this.finished = true;
                                                                this.setTurnActive(false);
                                                                Hud.advanceTurn(false);
                                                                break;
                                                            }
                                                            // Landing on a kind 11 prop collects it. Its bit in
                                                            // Hud.flagBits is cleared, the prop is released and
                                                            // removed from the tile, and its animation picks the
                                                            // effect.
                                                            if (propIndex != -1 && prop.kind == 11) {
                                                                System.out.println(new StringBuffer()
                                                                        .append("clearProp-----------------  ")
                                                                        .append(prop.animation).toString());
                                                                Hud.flagBits = Hud.flagBits & ~(1 << prop.animation);
                                                                prop.finished = true;
                                                                tile.writeProp(11, -1, 2);
                                                                switch (prop.animation) {
                                                                    case 0:
                                                                        // Effect 0, when no slot-12 timer is running, puts
                                                                        // the unit in direct-move mode toward its
                                                                        // destination, marks it ready and moves Hud to state
                                                                        // 4, leaving the switch.
                                                                        if (this.states[12] == -1) {
                                                                            this.setState(10, 1);
                                                                            TileMap.getRange();
                                                                            TileMap.setTarget(this, true);
                                                                            this.markReady();
                                                                            Hud.changeState(4);
                                                                            break kindSwitch;
                                                                        }
                                                                        break;
                                                                    case 1:
                                                                        if (Hud.isOwnTurn()) {
                                                                            // Effect 1 adds one to a random ammo slot from
                                                                            // randomInRange(0, 3), and only on the unit's own
                                                                            // turn.
                                                                            Hud.ammo[ResourceUtil.randomInRange(0, 3)]++;
                                                                        }
                                                                        break;
                                                                    case 2:
                                                                        // Effects 2 and 3 stamp Hud.tickCount into slot 12
                                                                        // or 11; the countdown at the end of this case
                                                                        // clears them after 5 and 2 ticks.
                                                                        this.setState(12, Hud.tickCount);
                                                                        break;
                                                                    case 3:
                                                                        if (this.states[12] == -1) {
                                                                            this.setState(11, Hud.tickCount);
                                                                            Hud.inputEnabled = false;
                                                                        }
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                            // Adds this team's bit to the tile's occupancy
                                                            // before checking whether any rival shares the tile.
                                                            int occupants = tile.readProp(8, 2);
                                                            tile.writeProp(8, occupants | 1 << this.team, 2);
                                                            if (tile.readProp(8, 2) != 0) {
                                                                // Builds the battle list in Hud.unitSlots: all -1,
                                                                // then this team first, then each rival found on the
                                                                // tile.
                                                                for (int i = 0; i < Hud.unitSlots.length; i++) {
                                                                    Hud.unitSlots[i] = -1;
                                                                }
                                                                Hud.unitSlots[0] = (byte) this.team;
                                                                byte linkedCount = 1;
                                                                // Treats every index below gridSize squared as both
                                                                // a mask bit and a sprite index. A rival counts when
                                                                // it is in a different group of four and has no
                                                                // slot-12 timer running.
                                                                for (int other = 0; other < Hud.gridSize * Hud.gridSize; other++) {
                                                                    int current;
                                                                    // The mask is read again on every pass because each
                                                                    // rival found is cleared from it inside the loop.
                                                                    if (isBitSet(current = tile.readProp(8, 2), other)
                                                                            && this.team / 4 != other / 4) {
                                                                        Unit otherUnit = GameScreen.loadSprite(other);
                                                                        if (otherUnit.states[12] == -1) {
                                                                            tile.writeProp(8, current & ~(1 << other), 2);
                                                                            Hud.unitSlots[linkedCount] = (byte) other;
                                                                            linkedCount++;
                                                                        }
                                                                    }
                                                                }
                                                                // With at least one rival, the target is restored
                                                                // and a battle starts between this unit and the
                                                                // first rival found. With two or more rivals, an
                                                                // untimed unit also removes itself from the tile.
                                                                if (linkedCount > 1) {
                                                                    Hud.targetX = targetX;
                                                                    Hud.targetY = targetY;
                                                                    this.setTurnActive(false);
                                                                    Hud.startBattle(Hud.unitSlots[0], Hud.unitSlots[1]);
                                                                    if (linkedCount > 2 && this.states[12] == -1) {
                                                                        int current = tile.readProp(8, 2);
                                                                        tile.writeProp(8, current & ~(1 << this.team), 2);
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                            // Tile effects apply only when the tile's animation
                                                            // divided by Hud.cellSize equals the active side;
                                                            // for example, animation 7 with cellSize 4 belongs
                                                            // to side 1.
                                                            if (tile.animation / Hud.cellSize == Hud.getActiveSide()) {
                                                                byte tileType = tile.states[4];
                                                                // Type 0 grants four more hops while input is still
                                                                // enabled, consuming the input and locking the
                                                                // cursor here; the turn does not pass.
                                                                if (tileType == 0) {
                                                                    if (Hud.inputEnabled) {
                                                                        Hud.moveCount = 4;
                                                                        Hud.inputEnabled = false;
                                                                        this.aimCursorHere();
                                                                        break;
                                                                    }
                                                                } else if (tileType == 1) {
                                                                    if (Hud.inputEnabled) {
                                                                        Hud.moveCount = 1;
                                                                        Hud.targetX = -1;
                                                                        Hud.targetY = -1;
                                                                        // Type 1 grants one hop straight to the tile named
                                                                        // in this tile's slot 5, clearing the target so the
                                                                        // next tick loads it.
                                                                        this.setState(6, tile.states[5]);
                                                                        Hud.inputEnabled = false;
                                                                        this.aimCursorHere();
                                                                        break;
                                                                    }
                                                                } else if (tileType == 2) {
                                                                    // Type 2 grants four hops only in player mode 1.
                                                                    if (Hud.playerMode == 1 && Hud.inputEnabled) {
                                                                        Hud.moveCount = 4;
                                                                        Hud.inputEnabled = false;
                                                                        this.aimCursorHere();
                                                                        break;
                                                                    }
                                                                } else {
                                                                    // Any other type continues along the tile's link 0.
                                                                    // At a dead end (-1) the unit switches to return
                                                                    // mode, aimed at its destination object, and the
                                                                    // turn stays open.
                                                                    if (tile.states[0] == -1) {
                                                                        this.setState(8, 1);
                                                                        Unit destination = GameScreen.loadSprite(this.states[1]);
                                                                        Hud.targetX = destination.x;
                                                                        Hud.targetY = destination.y;
                                                                        break;
                                                                    }
                                                                    this.setState(6, tile.states[0]);
                                                                }
                                                            }
                                                            // Normal end of a landing: the cursor lock and extra
                                                            // range are dropped, the action flag is cleared and
                                                            // the turn passes, with stage 6 calling advanceTurn
                                                            // with false.
                                                            Hud.locked = false;
                                                            TileMap.extraRange = 0;
                                                            if (Hud.stage == 6) {
                                                                this.setTurnActive(false);
                                                                Hud.advanceTurn(false);
                                                                break;
                                                            }
                                                            this.setTurnActive(false);
                                                            Hud.advanceTurn(true);
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // Return mode: walk to the stored target, then reset
                                            // to animation 0 with the default facing (mirrored for
                                            // kinds 13 and 14).
                                            this.x = ResourceUtil.approach(this.x, Hud.targetX, 2,
                                                    TileMap.getRange(), TileMap.getRange());
                                            this.y = ResourceUtil.approach(this.y, Hud.targetY, 2,
                                                    TileMap.getRange(), TileMap.getRange());
                                            if (this.x == Hud.targetX
                                                    && this.y == Hud.targetY) {
                                                this.setAnimation(0, false);
                                                this.flags[0] = this.kind == 13
                                                        || this.kind == 14;
                                                // Counts units of the active side that have reached
                                                // the end. When the count equals Hud.gridSize, the
                                                // turn passes, Hud changes state and the range
                                                // resets.
                                                Hud.sideCounts[Hud.getActiveSide()]++;
                                                if (Hud.sideCounts[Hud.getActiveSide()]
                                                        == Hud.gridSize) {
                                                    this.setTurnActive(false);
                                                    Hud.advanceTurn(false);
                                                    Hud.changeState(Hud.getActiveSide()
                                                            == Hud.playerSide);
                                                    TileMap.resetRange();
                                                    break;
                                                }

                                                if (Hud.stage == 6) {
                                                    this.setTurnActive(false);
                                                    Hud.advanceTurn(false);
                                                    TileMap.resetRange();
                                                    break;
                                                }

                                                this.setTurnActive(false);
                                                Hud.advanceTurn(true);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Direct mode heads for the destination object in slot 1, twice as
                                // fast when the unit holds no action. On arrival, clearStates
                                // returns it to walking, and a unit with an action also ends its
                                // turn.
                                Unit destination = GameScreen.loadSprite(this.states[1]);
                                int destinationX = destination.x;
                                int destinationY = destination.y;
                                int speed = this.hasAction() ? TileMap.getRange()
                                        : 2 * TileMap.getRange();
                                this.x = ResourceUtil.approach(this.x, destinationX, 2,
                                        speed, speed);
                                this.y = ResourceUtil.approach(this.y, destinationY, 2,
                                        speed, speed);
                                if (this.x == destinationX
                                        && this.y == destinationY) {
                                    if (this.hasAction()) {
                                        if (TileMap.isStationary()) {
                                            this.clearStates();
                                            if (Hud.stage == 6) {
                                                this.setTurnActive(false);
                                                Hud.advanceTurn(false);
                                                break;
                                            }

                                            this.setTurnActive(false);
                                            Hud.advanceTurn(true);
                                        }
                                    } else {
                                        this.clearStates();
                                    }
                                }
                            }

                            // Expires the two tick stamps: slot 11 once Hud.tickCount is 2 or more
                            // past it, slot 12 once it is 5 or more past; -1 means no timer.
                            if (this.kind != 18) {
                                byte since;
                                if ((since = this.states[11]) != -1
                                        && Hud.tickCount - since >= 2) {
                                    this.setState(11, -1);
                                }

                                if ((since = this.states[12]) != -1
                                        && Hud.tickCount - since >= 5) {
                                    this.setState(12, -1);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // advance to the next frame once the current one has been shown long enough
            ++this.frameTimer;
            // A frame lasts the number of updates stored beside it; with frameEntries[a] = {f0, 3,
            // f1, 5}, frame f0 shows for 3 updates and f1 for 5.
            if (this.animation >= 0
                    && this.subFrame >= 0
                    && this.frameTimer
                    >= GameScreen.getAnimation(this.kind).frameEntries[this.animation][(this.subFrame << 1) + 1]) {
                ++this.subFrame;
                // Past the last entry the animation ends and control moves to the follow-on
                // animation taken from motions.
                if (this.subFrame
                        > GameScreen.getAnimation(this.kind).frameEntryCounts[this.animation]
                        - 1) {
                    // In mode one the current animation repeats instead of moving on to the one
                    // stored from motions.
                    this.lastAnimation = Hud.isModeOne()
                            ? this.animation
                            : this.lastAnimation;
                    // A follow-on equal to the animation count marks the end of the object's life;
                    // it is released on the next update.
                    if (this.lastAnimation
                            == GameScreen.getAnimation(this.kind).frameEntries.length) {
                        this.finished = true;
                        return;
                    }
                    // Kind 11 animations 4 and 5, and kind 19 animation 1, are one-shot: the
                    // object is marked finished after playing them once.
                    switch (this.kind) {
                        case 11:
                            if (this.animation >= 4 && this.animation <= 5) {
                                this.finished = true;
                            }
                            break;
                        case 19:
                            if (this.animation == 1) {
                                this.finished = true;
                            }
                            break;
                        default:
                            break;
                    }

                    this.setAnimation(this.lastAnimation, false);
                    this.subFrame = 0;
                }

                // Loads the frame for the new subFrame and restarts its timer; after a switch to
                // the follow-on animation this is its first frame.
                this.frame = GameScreen.getAnimation(this.kind).getFrameEntry(this.animation,
                        this.subFrame);
                this.frameTimer = 0;
            }
        }
    }

    /**
     * Locks the Hud cursor on this unit and widens TileMap's range by 2 until the landing logic
     * clears both.
     */
    private void aimCursorHere() {
        Hud.locked = true;
        TileMap.extraRange = 2;
        Hud.lockX = this.x;
        Hud.lockY = this.y;
    }

    /**
     * Tests a single bit: isBitSet(6, 1) is true because 6 is 0b110, and isBitSet(6, 0) is false.
     */
    public static boolean isBitSet(int value, int bit) {
        return (value & 1 << bit) != 0;
    }

    /**
     * Returns value with one more bit set, for example withBit(4, 0) gives 5.
     */
    public static int withBit(int value, int bit) {
        return value | 1 << bit;
    }

    /**
     * Returns a unit to plain walking: modes, toggle, tile links and bonus are cleared, the
     * animation goes back to 0 with the default facing, and both tick timers are set to -1.
     */
    public final void clearStates() {
        this.setState(8, 0);
        this.setState(9, 0);
        this.setState(7, 0);
        this.setState(6, 0);
        this.setState(10, 0);
        this.setAnimation(0, false);
        this.flags[0] = this.kind == 13 || this.kind == 14;
        this.setState(5, 0);
        this.setState(11, -1);
        this.setState(12, -1);
    }

    /**
     * A non-zero slot 0 means the unit currently holds the action; setTurnActive and markReady are
     * the only methods here that set it.
     */
    private boolean hasAction() {
        return this.states[0] != 0;
    }

    /**
     * Activating also enables Hud input and, except for kind 18, records team % 4 as the active
     * side's slot offset. Both directions reset the direction toggle.
     */
    public final void setTurnActive(boolean active) {
        if (active) {
            Hud.inputEnabled = true;
            if (this.kind != 18) {
                Hud.slotOffsets[Hud.getActiveSide()] = this.team % 4;
            }
        }

        this.setState(9, 0);
        this.setState(0, active ? 1 : 0);
    }

    /**
     * Sets the same two slots as setTurnActive(true) but leaves Hud input and slot offsets
     * untouched.
     */
    public final void markReady() {
        this.setState(9, 0);
        this.setState(0, 1);
    }

    /**
     * A non-zero slot 5 switches the tile pick from the start tile to the next tile and turns
     * arrivals into landings.
     */
    private boolean hasBonus() {
        return this.states[5] != 0;
    }

    /**
     * Releases the object; hidden leaves flags bit 4 clear, otherwise bit 4 stays set, and the
     * idle and keep-alive flags are always dropped.
     */
    private void finishMove(boolean hidden) {
        this.idle = false;
        this.flags[3] = false;
        this.flags[4] = !hidden;
        GameScreen.releaseSprite(this);
    }

    /**
     * Writes back into an existing record with the layout load reads, skipping the kind byte. The
     * state count is read from the record rather than written, so only that many state bytes are
     * saved.
     */
    public final void save(byte[] data, int offset) {
        offset += 3;
        data[offset++] = (byte) this.animation;
        byte flagBits = 0;

        // Packs flags into bits, the reverse of setFlagBits: flags 0 and 4 set give 17.
        for (int i = 0; i < this.flags.length; ++i) {
            if (this.flags[i]) {
                flagBits |= 1 << i;
            }
        }

        data[offset++] = flagBits;
        byte stateCount = data[offset++];
        // Each 16-bit value is stored high byte first; x = 300 (0x012C) is written as 1 then 44.
        data[offset++] = (byte) (this.x >> 8);
        data[offset++] = (byte) this.x;
        data[offset++] = (byte) (this.y >> 8);
        data[offset++] = (byte) this.y;
        data[offset++] = (byte) (this.bounds[0] >> 8);
        data[offset++] = (byte) this.bounds[0];
        data[offset++] = (byte) (this.bounds[1] >> 8);
        data[offset++] = (byte) this.bounds[1];
        data[offset++] = (byte) (this.bounds[2] >> 8);
        data[offset++] = (byte) this.bounds[2];
        data[offset++] = (byte) (this.bounds[3] >> 8);
        data[offset++] = (byte) this.bounds[3];
        if (stateCount > 0) {
            for (int i = 0; i < stateCount; ++i) {
                data[offset++] = this.states[i];
            }
        }
    }

    /**
     * Returns the object to an empty state for reuse; position, kind, team and bounds are kept
     * until the next load or spawn.
     */
    public final void reset() {
        for (int i = 0; i < 5; ++i) {
            this.flags[i] = false;
        }
        for (int i = 0; i < 16; ++i) {
            this.states[i] = 0;
        }
        this.velocityX = 0;
        this.velocityY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.animation = -1;
        this.lastAnimation = -1;
        this.index = -1;
        this.finished = false;
    }

    /**
     * Starts an animation from its first frame and loads its motion. It returns true, doing
     * nothing, when the animation is already running and force is false, and false after a
     * restart.
     */
    public final boolean setAnimation(int newAnimation, boolean force) {
        if (newAnimation == this.animation && !force) {
            return true;
        }
        this.animation = newAnimation;
        this.subFrame = 0;
        this.frameTimer = 0;
        this.frame = GameScreen.getAnimation(this.kind).getFrameEntry(this.animation,
                this.subFrame);
        if (this.frame >= 0) {
            System.arraycopy(GameScreen.getAnimation(this.kind).frameAnchors,
                    this.frame << 2, this.rotatedFrame, 0, 4);
            byte swap;
            if (this.flags[0]) {
                swap = this.rotatedFrame[0];
                this.rotatedFrame[0] = (byte) (-this.rotatedFrame[2]);
                this.rotatedFrame[2] = (byte) (-swap);
            }

            if (this.flags[1]) {
                swap = this.rotatedFrame[1];
                this.rotatedFrame[1] = (byte) (-this.rotatedFrame[3]);
                this.rotatedFrame[3] = (byte) (-swap);
            }
        }

        // each animation has 7 entries: velocity x/y, acceleration x/y, next animation, ...
        int base = this.animation * 7;
        // For animation 3 the five values read are motions[21] through motions[25].
        this.velocityX = GameScreen.getAnimation(this.kind).motions[base];
        this.velocityY = GameScreen.getAnimation(this.kind).motions[base + 1];
        this.accelX = GameScreen.getAnimation(this.kind).motions[base + 2];
        this.accelY = GameScreen.getAnimation(this.kind).motions[base + 3];
        this.lastAnimation = GameScreen.getAnimation(this.kind).motions[base + 4];
        // Mirroring negates both motion terms on that axis, so a velocityX of 4 becomes -4 when
        // flags 0 is set.
        if (this.flags[0]) {
            this.velocityX = -this.velocityX;
            this.accelX = -this.accelX;
        }

        if (this.flags[1]) {
            this.velocityY = -this.velocityY;
            this.accelY = -this.accelY;
        }

        return false;
    }

    public final void setFlipped(boolean flipped) {
        this.flags[0] = flipped;
    }

    public final boolean isFlipped() {
        return this.flags[0];
    }

    public final void setIdle(boolean idle) {
        this.idle = idle;
    }

    /**
     * Draws the object relative to the camera offset. Depending on kind and state it adds the
     * overlay text, the cursor markers, the frame, a selection marker and one status icon, in that
     * order.
     */
    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        // Caches the cursor in screen coordinates for the unit holding the action while the lock
        // is on.
        if (this.isPlayerType() && this.hasAction() && Hud.locked) {
            cursorX = Hud.lockX - offsetX;
            cursorY = Hud.lockY - offsetY;
        }

        int drawX = this.x - offsetX;
        int drawY = this.y - offsetY;
        // Draws the overlay text in white (16777215 is 0xFFFFFF) just above the player's own kind
        // (playerSide plus 13), hidden while returning or while slot 13 is set; it advances only
        // while input is not blocked.
        if (this.kind == Hud.playerSide + 13
                && this.states[8] == 0
                && this.states[13] == 0) {
            GraphicsUtil.resetClip(graphics);
            Hud.overlaySprite.drawText(graphics,
                    drawX + Hud.overlaySprite.getOffsetX(),
                    drawY + Hud.overlaySprite.getOffsetY() - 2,
                    16777215);
            if (!Hud.isInputBlocked()) {
                Hud.overlaySprite.advance();
            }
        }

        if (this.isPlayerType()) {
            if (this.hasAction() && Hud.locked) {
                GraphicsUtil.resetClip(graphics);
                // Draws the marker image for the active side twice, 10 pixels left and right of
                // the cursor with its bottom 10 pixels below it; the mirrored case computes the
                // top-left corner itself.
                if (this.flags[0]) {
                    int width = GameScreen.getImageWidth(93 + Hud.getActiveSide());
                    int height = GameScreen.getImageHeight(93 + Hud.getActiveSide());
                    GraphicsUtil.drawImageRegion(
                            cursorX + 10 - width / 2,
                            cursorY + 10 - height,
                            width,
                            height,
                            0,
                            0,
                            GameScreen.getImage(93 + Hud.getActiveSide()),
                            graphics,
                            1);
                    GraphicsUtil.drawImageRegion(
                            cursorX - 10 - width / 2,
                            cursorY + 10 - height,
                            width,
                            height,
                            0,
                            0,
                            GameScreen.getImage(93 + Hud.getActiveSide()),
                            graphics,
                            1);
                } else {
                    GraphicsUtil.drawAlignedImage(
                            GameScreen.getImage(93 + Hud.getActiveSide()),
                            graphics,
                            cursorX + 10,
                            cursorY + 10,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    GraphicsUtil.drawAlignedImage(
                            GameScreen.getImage(93 + Hud.getActiveSide()),
                            graphics,
                            cursorX - 10,
                            cursorY + 10,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
            }

            // Player kinds skip their body while slot 13 is non-zero; other kinds always draw,
            // after resetting the clip.
            if (this.states[13] == 0) {
                GameScreen.getAnimation(this.kind).drawFrame(
                        graphics,
                        drawX,
                        drawY,
                        this.flags[0],
                        this.flags[1],
                        false,
                        this.frame,
                        this.spriteIds);
            }
        } else {
            GraphicsUtil.resetClip(graphics);
            GameScreen.getAnimation(this.kind).drawFrame(
                    graphics,
                    drawX,
                    drawY,
                    this.flags[0],
                    this.flags[1],
                    false,
                    this.frame,
                    this.spriteIds);
        }

        // In Hud states 6, 8, 11 and 12 the selected team gets a marker: kind 7 uses image 56 at
        // its base, and others use image 47 above the sprite.
        if ((Hud.state == 6
                || Hud.state == 8
                || Hud.state == 11
                || Hud.state == 12)
                && this.team == Hud.selectedUnit) {
            GraphicsUtil.resetClip(graphics);
            if (this.kind == 7) {
                GraphicsUtil.drawAlignedImage(
                        GameScreen.getImage(56),
                        graphics,
                        drawX,
                        drawY,
                        Graphics.HCENTER | Graphics.BOTTOM);
            } else if (drawY - (this.frameData[3] - this.frameData[1])
                    < GameScreen.getImageHeight(47) + 10) {
                // The marker drops to the base when the sprite top is within image 47's height
                // plus 10 pixels of the screen top; with drawY 40, frame height 20 and image
                // height 12, 20 < 22 so it goes at the base.
                GraphicsUtil.drawAlignedImage(
                        GameScreen.getImage(47),
                        graphics,
                        drawX,
                        drawY,
                        Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                GraphicsUtil.drawAlignedImage(
                        GameScreen.getImage(47),
                        graphics,
                        drawX,
                        drawY - (this.frameData[3] - this.frameData[1]),
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
        }

        if (this.isPlayerType()) {
            GraphicsUtil.resetClip(graphics);
            // Only one status icon is shown: image 68 while the slot-11 timer runs, and image 69
            // for the slot-12 timer only when slot 11 is clear.
            if (this.states[11] != -1) {
                GraphicsUtil.drawAlignedImage(
                        GameScreen.getImage(68),
                        graphics,
                        drawX,
                        drawY - (this.frameData[3] - this.frameData[1]),
                        Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            if (this.states[12] != -1) {
                GraphicsUtil.drawAlignedImage(
                        GameScreen.getImage(69),
                        graphics,
                        drawX,
                        drawY - (this.frameData[3] - this.frameData[1]),
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Kinds 13 to 16; kind 18 shares their movement logic but is drawn and treated like other
     * kinds here.
     */
    private boolean isPlayerType() {
        return this.kind >= 13 && this.kind <= 16;
    }

    public final int getState(int index) {
        return this.states[index];
    }

    /**
     * Stores only the low byte, so 200 reads back as -56.
     */
    public final void setState(int index, int value) {
        this.states[index] = (byte) value;
    }

    /**
     * Size 2 reads a two-byte value starting at index and size 4 a four-byte one; any other size
     * returns the single byte.
     */
    public final int readProp(int index, int size) {
        switch (size) {
            case 2:
                return ResourceUtil.readShortAt(this.states, index);
            case 4:
                return ResourceUtil.readIntAt(this.states, index);
            default:
                return this.states[index];
        }
    }

    /**
     * Stores the value high byte first in states[index] and states[index+1]; -1, used to empty a
     * prop slot, becomes two 0xFF bytes.
     */
    public final void writeProp(int index, int value, int size) {
        this.states[index] = (byte) (value >> 8);
        this.states[index + 1] = (byte) value;
    }
}
