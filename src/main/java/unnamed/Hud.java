/*
 * Runs the in-match interface of a four-side board game. It holds a turn state machine in the
 * static field state, reads keys for turns, items and menus, and draws the board overlays, dice,
 * battle animation and menus. Callers use updateGame for keys, tick to advance animations and
 * computer turns, and render to draw, and all three share the static fields here, so only one
 * match can exist at a time. A turn starts in state 0 and rolls the dice through states 1 to 3;
 * the human then picks units and items in states 6 to 16, while a computer side picks a unit
 * itself. Battles run in state 15 and can end the match in state 13 (won) or 14 (lost). Side s
 * owns the sprite indices 4s to 4s + 3, and each menu is a byte array of label ids ending in a
 * string id or -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import mobile.GameScreen;
import mobile.RichTextRenderer;
import mobile.TileMap;
import mobile.Unit;

public final class Hud {
    /**
     * Command id passed to GameScreen.requestLoad when the pause key is pressed during play.
     */
    private static final int PAUSE_MENU_COMMAND = 3006;

    /**
     * Selects the branch of tick that runs; only mode 0 steps the turn state machine, and any
     * other value leaves tick just refreshing the scene.
     */
    private static int mode;
    private static boolean active = false;

    private static boolean messageVisible = false;
    private static boolean tickPending = false;
    /**
     * Side of the human player, -1 until a side is chosen in the side menu; own units are the
     * sprites (playerSide << 2) + 0 to 3, so side 2 owns sprites 8 to 11.
     */
    public static byte playerSide = -1;
    /**
     * Side whose turn it is; advanceTurn moves it on, and drawHud picks banner image 37 +
     * activeSide from it.
     */
    private static int activeSide = 0;
    public static int spawnCount;
    public static int cellSize = 8;
    /**
     * Number of sides rotated through in modes other than 1; activeSide wraps to 0 when it reaches
     * this value.
     */
    public static byte gridSize = 4;
    /**
     * Steps granted by the last roll: the face value plus one, plus the second die on a bonus
     * roll, or 8 after the item used in state 11. At 5 or more, findNextUnit no longer asks for
     * state 5 on a unit.
     */
    public static int moveCount = 0;
    private static int secondDie = 0;
    /**
     * Copy of the roll's moveCount, or 5 on a bonus roll; after a battle advanceTurn receives
     * stage != 6, so a plain roll of 6 lets the same side go again.
     */
    public static int stage = 0;
    public static byte playerMode = 0;
    /**
     * Phase of the turn: 0 waits for the view, 1 to 3 animate the dice, 4 is set when a unit gets
     * the turn, 6 and 7 are the human's turn before and after the roll, 8 picks a unit, 9, 11 and
     * 12 target items, 13 and 14 end the match, 15 is a battle and 16 the item menu.
     */
    public static int state = 0;
    /**
     * Selection shared by the item menu (0 to 3) and the dice value picker (0 to 5); both wrap at
     * their ends.
     */
    private static int cursor = 0;
    /**
     * normalRange and fastRange are written into TileMap.baseRange on every updateGame call that
     * reaches the end: fastRange while key 256 is held, normalRange otherwise.
     */
    public static byte normalRange = 6;
    private static byte fastRange = 16;

    /**
     * One map corner per side, set by startGame; advanceTurn aims the view there when the side's
     * focus unit is off the board.
     */
    private static int[][] spawnPoints;

    /**
     * The two dice renderers, loaded from book 12: item 6 shows while the dice fly, and items 0 to
     * 5 show a face.
     */
    private static RichTextRenderer leftDie = null;
    private static RichTextRenderer rightDie = null;

    /**
     * Vertical motion of the left die: each advanceDice call adds leftVel to leftPos and then
     * leftAccel to leftVel.
     */
    private static int leftVel = 0;
    private static int leftAccel = 0;

    /**
     * Die heights in pixels, compared with half the screen height to end states 1 and 2.
     */
    private static int leftPos = 0;
    private static int rightVel = 0;
    private static int rightAccel = 0;

    private static int rightPos = 0;
    /**
     * State 3 shows the result until waitTicks passes waitLimit, which takes 35 ticks with the
     * value 34.
     */
    private static byte waitTicks = 0;
    private static byte waitLimit = 34;

    public static int targetX = 0;
    public static int targetY = 0;
    public static byte PROMPT_MARGIN = 50;
    /**
     * Charges per item, indexed like the item menu cursor; startGame sets each to 3. Items 0, 2
     * and 3 are charged on confirm in states 9, 11 and 12 through ammo[state - 9], while item 1 is
     * charged as soon as it is chosen.
     */
    public static byte[] ammo = new byte[4];
    /**
     * Units left per side; startGame sets 4 for each side in mode 1 and 0 otherwise, battles
     * decrement it, and drawHud shows it as a frame of image 84.
     */
    public static byte[] sideCounts = new byte[4];

    /**
     * Added to side << 2 to pick each side's focus sprite in advanceTurn; startGame resets every
     * entry to 0.
     */
    public static int[] slotOffsets = new int[4];
    /**
     * Sprite index of the current pick in states 8, 11 and 12, or -1 for none; it is filled from a
     * sprite's team field and then used to index GameScreen.sprites.
     */
    public static int selectedUnit = -1;
    /**
     * Face value 1 to 6 picked with item 0; the next roll in tick state 2 applies it and then
     * resets it to -1.
     */
    private static int pendingChoice = -1;
    /**
     * Set by item 1; the roll then adds the second die, and render draws both dice. It is cleared
     * when state 3 ends.
     */
    private static boolean bonusRoll = false;
    /**
     * Slot 0 to 3 of the own unit last picked in states 8 and 11; the left and right keys step it
     * before the search starts from it.
     */
    private static int unitCursor = 0;
    /**
     * Counts own turns, and in mode 1 also the repeat turns of a lone remaining side; checkProps
     * acts when it is a multiple of 7.
     */
    public static int tickCount = 0;
    public static boolean inputEnabled = true;
    public static RichTextRenderer overlaySprite = null;
    public static boolean paused = false;
    public static boolean selecting = false;
    public static byte fallbackStyle = 16;
    /**
     * Battle animation renderers: pathA for the first sprite's side, pathB for the second, and
     * pathC for a follow-up part; tick sets each to null when its part ends, and render skips null
     * ones.
     */
    private static RichTextRenderer pathA = null;
    private static RichTextRenderer pathB = null;
    private static RichTextRenderer pathC = null;
    /**
     * Sprite indices in the battle being resolved, -1 for an empty entry; entry 0 is handled apart
     * from entries 1 to 4.
     */
    public static byte[] unitSlots = new byte[5];
    /**
     * Next id passed to createSprite for spawned sprites; startGame sets it to 20001 and each use
     * increments it.
     */
    private static int nextId = 0;
    /**
     * One bit per prop type 0 to 3, set once checkProps has tried to place that type.
     */
    public static int flagBits = 0;
    public static int timeLimit;
    public static boolean locked = false;

    public static int lockX = 0;
    public static int lockY = 0;
    public static int mainMenuChoice = 0;

    public static byte[] sequence = {0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * Label ids 30 to 38 for the pause menu, acted on in handleMenuInput; the trailing -1 means
     * setMenu loads no string.
     */
    public static final byte[] pauseMenuItems = {
        30,
        31,
        32,
        33,
        34,
        38,
        -1
    };

    public static final byte[] modeMenuItems = {
        11,
        12,
        -1
    };

    /**
     * Label ids 40 to 43; handleMenuInput turns the highlighted one into playerSide by subtracting
     * 40.
     */
    private static byte[] sideMenuItems = {
        40,
        41,
        42,
        43,
        -1
    };

    /**
     * Menu shown by paint and read by handleMenuInput; it is compared by reference with the arrays
     * above, and null means no menu.
     */
    private static byte[] currentMenu;

    private static int menuLength;
    /**
     * Width of the text menu panel, which paint centres horizontally.
     */
    private static int panelWidth = 176;
    private static int panelHeight = 0;
    private static int menuTop;
    /**
     * Top y of each row, filled by setMenu, so a menu may hold at most 14 items.
     */
    private static int[] rowY = new int[14];
    private static int rowHeight;
    /**
     * Highlighted item, from 0 to menuLength - 1.
     */
    private static int menuIndex;
    /**
     * First row drawn; computeScroll keeps the highlight inside the visible window.
     */
    private static int firstVisible;

    private static int visibleCount;
    /**
     * Label id of the highlighted or confirmed item.
     */
    private static byte selectedItem;
    /**
     * Rows of left speed, left acceleration, right speed and right acceleration for setDiceMotion:
     * row 0 throws the dice, row 1 is a smaller bounce peaking at -75, and row 2 holds them still.
     * With row 0 the offset from mid-screen runs -50, -90, -120, -140, -150, then back, first
     * exceeding 0 at +60 on the twelfth tick.
     */
    private static int[][] diceMotion = {{-50, 10, -50, 10}, {-25, 5, -25, 5}, {0, 0, 0, 0}};

    private static int messageTimer = 0;

    /**
     * Height of the bottom message bar: room for four text lines plus 10 pixels.
     */
    private static int footerHeight;
    private static int messageY;
    private static RichTextRenderer messageSprite;

    public Hud() {
        // tick and showMessage both use messageSprite, so a Hud must be constructed before either
        // runs.
        messageSprite = new RichTextRenderer();

        footerHeight = 10 + 4 * GameScreen.getLineHeight();
    }

    /** Clears the active, message and tick flags. */
    public static void clearFlags() {
        messageVisible = false;
        active = false;
        tickPending = false;
    }

    public static void setMode(int value) {
        mode = value;
    }
    public static boolean isActive() {
        return active;
    }
    public static void activate(int style) {
        active = true;
    }

    public static boolean isMessageVisible() {
        return messageVisible;
    }
    public static void setTickPending(boolean value) {
        // While true, tick skips GameScreen.refreshScene.
        tickPending = value;
    }

    public static boolean isModeOne() {
        return mode == 1;
    }

    public static void updateGame() {
        // Handles keys for the current state. A pause request comes first, then an open menu takes
        // all input; otherwise the state decides how keys act. Pause is offered everywhere except
        // the dice picker (9), the item menu (16) and the end states.
        if (GameScreen.isPressed(1) && !paused
                && state != 9 && state != 16 && !isEndState()) {
            GameScreen.requestLoad(PAUSE_MENU_COMMAND);
            GameScreen.resetKeys();
        }
        // While paused or while GameScreen.m_bOpend is set, keys go only to the open menu, and the
        // view speed below is left as it was.
        if (isInputBlocked()) {
            handleMenuInput();
            return;
        }

        switch (state) {
            case 6: // own turn: roll or open the item menu
                // Keys 2 and 4 are tested separately; key 2 opens the item menu with its cursor on
                // the first item, and key 4 rolls.
                if (GameScreen.isPressed(2)) {
                    changeState(16);
                    cursor = 0;
                }
                if (GameScreen.isPressed(4)) {
                    beginRoll();
                }

                break;

            case 8:
            case 11:
                // choose one of the own units
                if (GameScreen.isPressed(16)) {
                    int slot;

                    if (state == 8) {
                        slot = findNextUnit(--unitCursor, false);
                    } else {
                        slot = findNextFree(--unitCursor, false);
                    }

                    if (slot != -1) {
                        unitCursor = slot;
                        // selectedUnit takes the sprite's team field, which later lines use as its
                        // sprite index, and the view then moves to that unit without the flag that
                        // setTarget gets elsewhere on a turn change.
                        selectedUnit = GameScreen.loadSprite((playerSide << 2) + slot).team;
                        Unit unit = GameScreen.loadSprite((playerSide << 2) + slot);
                        TileMap.setTarget(unit, false);
                    }
                }

                if (GameScreen.isPressed(32)) {
                    int slot;

                    if (state == 8) {
                        slot = findNextUnit(++unitCursor, true);
                    } else {
                        slot = findNextFree(++unitCursor, true);
                    }

                    if (slot != -1) {
                        unitCursor = slot;
                        selectedUnit = GameScreen.loadSprite((playerSide << 2) + slot).team;
                        Unit unit = GameScreen.loadSprite((playerSide << 2) + slot);
                        TileMap.setTarget(unit, false);
                    }
                }

                // Confirm needs a pick. In state 8 the picked unit gets the turn in state 4, and
                // the pick and move target are cleared.
                if (GameScreen.isPressed(4) && selectedUnit != -1) {
                    if (state == 8) {
                        changeState(4);
                        GameScreen.sprites[selectedUnit].setTurnActive(true);
                        Unit unit = GameScreen.sprites[selectedUnit];
                        TileMap.setTarget(unit, false);
                        targetX = -1;
                        targetY = -1;
                        selectedUnit = -1;
                    } else {
                        // State 11 belongs to item 2, so this charges ammo[2]. A kind 18 sprite is
                        // spawned on the picked unit with its facing and a copy of its states
                        // array, then gets 8 moves and the turn; the copy uses the source length,
                        // so the new sprite's array must be at least as long.
                        ammo[state - 9]--;

                        Unit unit = GameScreen.createSprite(18, 0,
                                GameScreen.sprites[selectedUnit].x,
                                GameScreen.sprites[selectedUnit].y, false, selectedUnit, 20000);

                        unit.flags[3] = true;
                        unit.setFlipped(GameScreen.sprites[selectedUnit].isFlipped());
                        targetX = -1;
                        targetY = -1;
                        changeState(4);
                        moveCount = 8;
                        System.arraycopy(GameScreen.sprites[selectedUnit].states, 0,
                                unit.states, 0, GameScreen.sprites[selectedUnit].states.length);
                        unit.setTurnActive(true);

                        TileMap.setTarget(unit, false);
                        selectedUnit = -1;
                    }
                }

                break;

            case 9: // choose the dice value
                // Picks a face 0 to 5 with wrap-around: left from 0 goes to 5, and right from 5
                // goes to 0.
                if (GameScreen.isPressed(16) && --cursor < 0) {
                    cursor = 5;
                }
                if (GameScreen.isPressed(32) && ++cursor > 5) {
                    cursor = 0;
                }
                if (GameScreen.isPressed(5)) {
                    // ammo[0] is charged here rather than when the item was chosen; the roll then
                    // uses pendingChoice = cursor + 1, so cursor 2 forces a 3.
                    ammo[state - 9]--;
                    pendingChoice = cursor + 1;
                    beginRoll();
                    cursor = 0;
                }

                break;

            case 12: // choose a target sprite
                // Left and right walk the sprite chain through cycleSelection; nothing happens
                // while item 3 has found no start sprite.
                if (GameScreen.isPressed(80) && selectedUnit != -1) {
                    cycleSelection(false);
                }
                if (GameScreen.isPressed(160) && selectedUnit != -1) {
                    cycleSelection(true);
                }
                if (GameScreen.isPressed(4) && selectedUnit != -1) {
                    // Charges ammo[3], spawns a kind 19 sprite on the chosen sprite with a fresh
                    // id, restarts the same side from state 0 with advanceTurn(false), and then
                    // records the new sprite's team in prop 11 of the chosen sprite.
                    ammo[state - 9]--;

                    Unit unit = GameScreen.createSprite(19, 0,
                            GameScreen.loadSprite(selectedUnit).x,
                            GameScreen.loadSprite(selectedUnit).y, false, 0, nextId++);

                    unit.flags[3] = true;
                    advanceTurn(false);
                    GameScreen.loadSprite(selectedUnit).writeProp(11, unit.team, 2);
                    selectedUnit = -1;
                }

                break;

            case 13: // won
            case 14: // lost
                // Confirm leaves the finished match by requesting command 3004.
                if (GameScreen.isPressed(5)) {
                    GameScreen.requestLoad(3004);
                }

                break;

            case 16: // item menu
                if (GameScreen.isPressed(16) && --cursor < 0) {
                    cursor = 3;
                }
                if (GameScreen.isPressed(32) && ++cursor > 3) {
                    cursor = 0;
                }
                if (GameScreen.isPressed(2)) {
                    changeState(6);
                }
                // Only items with charges react. Item 0 opens the dice value picker (state 9),
                // item 1 rolls at once with the bonus die, item 2 enters state 11 only if some own
                // unit has state 5 at 1, and item 3 enters state 12 and looks for a start sprite.
                if (GameScreen.isPressed(5) && ammo[cursor] > 0) {
                    Unit unit;

                    switch (cursor) {
                        case 0:
                            changeState(cursor + 9);
                            pendingChoice = -1;

                            break;

                        case 1:
                            beginRoll();

                            bonusRoll = true;
                            ammo[cursor]--;

                            break;

                        case 2:
                            // changeState can run once for each matching unit; every call sets the
                            // same state, so the result does not depend on how many units match.
                            for (int i = 0; i < 4; i++) {
                                if (GameScreen.loadSprite((playerSide << 2) + i).getState(5) == 1) {
                                    changeState(cursor + 9);
                                    pendingChoice = -1;
                                }
                            }

                            break;

                        case 3:
                            changeState(cursor + 9);
                            pendingChoice = -1;
                            selectedUnit = -1;

                            // Scans from the last sprite down and takes the first kind 7 sprite
                            // that passes the same test cycleSelection uses, then aims the view at
                            // it; with no match selectedUnit stays -1.
                            for (int i = GameScreen.spriteCount - 1; i >= 0; i--) {
                                if (GameScreen.sprites[i].kind == 7
                                        && GameScreen.sprites[i].getState(10) == 1
                                        && GameScreen.sprites[i].getState(11) == -1
                                        && GameScreen.sprites[i].readProp(8, 2) == 0) {
                                    selectedUnit = GameScreen.sprites[i].team;
                                    unit = GameScreen.sprites[i];

                                    TileMap.getRange();

                                    TileMap.setTarget(unit, true);

                                    break;
                                }
                            }

                            break;

                        default:
                            break;
                    }
                }

                break;

            default:
                break;
        }

        // Runs on every call that is not cut short by an open menu, so releasing key 256 restores
        // normalRange on the next such call.
        if (GameScreen.isHeld(256)) {
            TileMap.baseRange = fastRange;
        } else {
            TileMap.baseRange = normalRange;
        }
    }

    /** Returns the side of the active player. */
    public static int getActiveSide() {
        return activeSide;
    }

    public static void setActiveSide(byte side) {
        activeSide = side;
    }

    public static boolean isOwnTurn() {
        return playerSide == activeSide;
    }

    /** Lays out the given menu; its last entry is a string id to load, or -1. */
    public static void setMenu(byte[] menu) {
        // rowHeight and menuIndex are reset even when the early return below is taken, so
        // reopening the shown menu while paused still moves the highlight to the first item.
        rowHeight = GameScreen.getFontHeight() + 2;
        menuIndex = 0;

        if (paused && menu == currentMenu) {
            return;
        }

        // The last byte is not an item, so menuLength counts items only; pauseMenuItems has 7 bytes
        // and 6 items.
        menuLength = menu.length - 1;

        visibleCount = Math.min(0 / rowHeight - 1, menuLength);
        menuTop = (GameScreen.getScreenHeight() >> 1) - (visibleCount >> 1) * rowHeight;
        menuIndex = 0;
        // visibleCount is set to the full item count, so computeScroll below returns 0 and every
        // row is laid out. For example, six items with a 14 pixel font give rowHeight 16, and on a
        // 208 pixel screen menuTop = 104 - 3 * 16 - 10 = 46 and panelHeight = 6 * 16 + 3 = 99.
        visibleCount = menu.length - 1;
        menuTop = ((GameScreen.getScreenHeight() >> 1) - (visibleCount >> 1)
                * rowHeight) - 10;
        panelHeight = (visibleCount * rowHeight) + 3;
        firstVisible = computeScroll(menuIndex, visibleCount, menuLength);

        int rowTop = menuTop;

        // Rows are stacked from menuTop at rowHeight spacing, one rowY entry per item.
        for (int i = 0; i < menuLength; i++) {
            rowY[i] = rowTop;
            rowTop += rowHeight;
        }

        byte stringId = menu[menu.length - 1];

        if (stringId >= 0) {
            GameScreen.getString(stringId);
        }

        // Stored last, so the paused same-menu check above compares against the menu of the
        // previous call.
        currentMenu = menu;
    }

    /** Renders the current menu. */
    public static void paint(Graphics g) {
        // The pause and mode menus are drawn as image rows in a nine-patch box, other menus as
        // text rows on a filled panel, and the side menu draws nothing here.
        GraphicsUtil.resetClip(g);

        if (currentMenu == null) {
            return;
        }

        int startX = (GameScreen.getScreenWidth() - panelWidth) >> 1;
        int startY = menuTop - 2;

        if (currentMenu == pauseMenuItems || currentMenu == modeMenuItems) {
            int optionHeight = GameScreen.getImageHeight(81);
            // The height counts every byte of the menu, terminator included, so y below starts
            // half a row down. For example, the 7 byte pause menu with 20 pixel rows gives a 140
            // pixel box and a 10 pixel top margin.
            int totalHeight = currentMenu.length * optionHeight;
            int boxWidth = 168;
            int boxX = (GameScreen.getScreenWidth() - boxWidth) >> 1;
            int boxY = (GameScreen.getScreenHeight() - totalHeight) >> 1;

            GraphicsUtil.drawNinePatch(g, boxX, boxY, boxWidth, totalHeight, 73, 74, 72, 6999290);

            int y = boxY + ((totalHeight - ((currentMenu.length - 1) * optionHeight)) >> 1);

            // Each row draws image 81 with its label, and image 82 drawn on top marks the
            // highlighted row.
            for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
                GraphicsUtil.drawAlignedImage(GameScreen.getImage(81), g, GameScreen.getHalfWidth(),
                        y + i * optionHeight, Graphics.HCENTER | Graphics.TOP);
                drawLabel(g, currentMenu[i], GameScreen.getHalfWidth(),
                        y + i * optionHeight + 5);

                if (i == menuIndex - firstVisible) {
                    GraphicsUtil.drawAlignedImage(GameScreen.getImage(82), g, GameScreen.getHalfWidth(),
                            y + i * optionHeight, Graphics.HCENTER | Graphics.TOP);
                }
            }

            GraphicsUtil.drawAlignedImage(GameScreen.getImage(57), g, boxX + 5, boxY + 5, Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawAlignedImage(GameScreen.getImage(58), g, boxX + boxWidth - 5,
                    (boxY + totalHeight) - 5, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (currentMenu != sideMenuItems) {
            GraphicsUtil.fillColorRect(g, startX, startY, panelWidth, panelHeight, 1809782);

            // The highlight band starts one pixel above the row's text and is drawn only when the
            // menu has more than one item.
            if (menuLength > 1) {
                GraphicsUtil.fillColorRect(g, startX, rowY[menuIndex - firstVisible] - 1,
                        panelWidth, rowHeight, 16504590);
            }

            GraphicsUtil.resetClip(g);

            for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
                GraphicsUtil.drawAlignedString(GameScreen.getString(currentMenu[i]),
                        g, GameScreen.getScreenWidth() >> 1,
                        rowY[i], 0, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Draws label index as one horizontal band of a stacked strip image, centred on x. The ranges
     * 0-7, 8-18, 19-25, 26-29 and 30-38 map to images 66, 42, 43, 44 and 45; index 33, for
     * example, is band 3 of image 45, whose 9 bands are each a ninth of its height. Index must lie
     * in 0 to 38, otherwise totalFrames stays 0 and the height division throws
     * ArithmeticException.
     */
    public static void drawLabel(Graphics g, int index, int x, int y) {
        int banner = 0;
        int row = 0;
        int totalFrames = 0;

        if (index >= 8 && index <= 18) {
            banner = 42;
            totalFrames = 11;
            row = (index - 8) % totalFrames;
        } else if (index >= 0 && index <= 7) {
            banner = 66;
            totalFrames = 8;
            row = index % totalFrames;
        } else if (index >= 19 && index <= 25) {
            banner = 43;
            totalFrames = 7;
            row = (index - 19) % totalFrames;
        } else if (index >= 26 && index <= 29) {
            banner = 44;
            totalFrames = 4;
            row = (index - 26) % totalFrames;
        } else if (index >= 30 && index <= 38) {
            banner = 45;
            totalFrames = 9;
            row = (index - 30) % totalFrames;
        }

        int frameHeight = GameScreen.getImageHeight(banner) / totalFrames;
        int frameWidth = GameScreen.getImageWidth(banner);

        GraphicsUtil.drawImageRegion(x - (frameWidth >> 1), y, frameWidth, frameHeight, 0,
                row * frameHeight, GameScreen.getImage(banner), g, 0);
        GraphicsUtil.resetClip(g);
    }

    /**
     * Draws a corner tab (image 20) with a label for each index that is not -1: the left one at
     * the bottom-left corner, the right one mirrored at the bottom-right.
     */
    public static void drawSideIcons(Graphics g, int leftIndex, int rightIndex) {

        if (leftIndex != -1) {
            GraphicsUtil.drawImage(0, GameScreen.getScreenHeight() - GameScreen.getImageHeight(20),
                    GameScreen.getImage(20), g, 1);
            drawLabel(g, leftIndex, (GameScreen.getImageWidth(20) >> 1) - 2,
                    GameScreen.getScreenHeight() - GameScreen.getImageHeight(20) + 4);
        }

        // right slot
        if (rightIndex != -1) {
            GraphicsUtil.drawAlignedImage(GameScreen.getImage(20), g, GameScreen.getScreenWidth(),
                    GameScreen.getScreenHeight(), Graphics.RIGHT | Graphics.BOTTOM);
            drawLabel(g, rightIndex, GameScreen.getScreenWidth()
                    - (GameScreen.getImageWidth(20) >> 1) + 2,
                    GameScreen.getScreenHeight() - GameScreen.getImageHeight(20) + 4);
        }
    }

    /**
     * Draws image 49 with a label at lx when leftIndex is not -1, and image 49 with label 25
     * right-aligned at rx on every call.
     */
    private static void drawPanelItem(Graphics g, int leftIndex, int rightIndex,
            int lx, int rx, int y) {

        if (leftIndex != -1) {
            GraphicsUtil.drawImage(lx, y, GameScreen.getImage(49), g, 1);
            drawLabel(g, leftIndex, lx + (GameScreen.getImageWidth(49) >> 1), y);
        }

        // right slot
        GraphicsUtil.drawAlignedImage(GameScreen.getImage(49), g, rx, y, Graphics.TOP | Graphics.RIGHT);
        drawLabel(g, 25, rx - (GameScreen.getImageWidth(49) >> 1), y);
    }

    /** Opens the pause menu. */
    public static void showPauseMenu() {
        paused = true;
        selecting = false;
    }

    /**
     * Moves the highlight and then acts on confirm for the current menu. The side menu uses keys
     * 80 and 160, while other menus use 64 and 128 and clear the keys after a move. Movement
     * wraps, so up from the first item goes to the last.
     */
    public static void handleMenuInput() {
        if (currentMenu == null) {
            return;
        }

        if (currentMenu == sideMenuItems) {
            if (GameScreen.isPressed(80)) {
                menuIndex = menuIndex == 0 ? menuLength - 1 : menuIndex - 1;
                updateScroll();
            } else if (GameScreen.isPressed(160)) {
                menuIndex = menuIndex == menuLength - 1 ? 0 : menuIndex + 1;
                updateScroll();
            }

            // Runs on every call even without a key, so playerSide follows the highlight at all
            // times; with item 42 highlighted the side is 2.
            selectedItem = currentMenu[menuIndex];
            // option items 40 to 43 pick the player's side
            playerSide = (byte) (selectedItem - 40);
        } else if (GameScreen.isPressed(64)) {
            menuIndex = menuIndex == 0 ? menuLength - 1 : menuIndex - 1;
            updateScroll();
            GameScreen.resetKeys();
        } else if (GameScreen.isPressed(128)) {
            menuIndex = menuIndex == menuLength - 1 ? 0 : menuIndex + 1;
            updateScroll();
            GameScreen.resetKeys();
        }

        if (currentMenu == pauseMenuItems) {
            // Confirm records the item and sets selecting; every item except 30 suspends the game
            // before another screen is shown.
            if (GameScreen.isPressed(5)) {
                selectedItem = currentMenu[menuIndex];
                selecting = true;

                switch (selectedItem) {
                    // Only item 30 resumes play; the others suspend the game and open a menu
                    // page.
                    case 30:
                        paused = false;
                        selecting = false;

                        return;

                    case 31:
                        GameScreen.suspend();
                        AppController.showScreen(14);

                        return;

                    case 32:
                        GameScreen.suspend();
                        AppController.showScreen(11);

                        return;

                    case 33:
                        GameScreen.suspend();
                        AppController.showScreen(10);

                        return;

                    case 34:
                        GameScreen.suspend();
                        AppController.showScreen(12);

                        return;

                    case 38:
                        GameScreen.suspend();
                        AppController.showScreen(16);

                        break;

                    default:
                        break;
                }
            }
        } else if (currentMenu == modeMenuItems) {
            if (GameScreen.isPressed(5)) {
                // modeMenuItems has two items, so playerMode is 0 or 1; mode 1 gives each side
                // four units and skips sides that have lost them.
                playerMode = (byte) menuIndex;
                GameScreen.requestLoad(2);
                setMenu(sideMenuItems);
            }
            if (GameScreen.isPressed(2)) {
                GameScreen.requestLoad(0);
            }
        } else if (currentMenu == sideMenuItems) {
            // Confirm starts the match with command 3000; back returns to the mode menu.
            if (GameScreen.isPressed(5)) {
                GameScreen.requestLoad(3000);
            }
            if (GameScreen.isPressed(2)) {
                GameScreen.requestLoad(1);
                setMenu(modeMenuItems);
            }
        }
    }

    private static void updateScroll() {
        // Recomputes the window after menuIndex has moved.
        firstVisible = computeScroll(menuIndex, visibleCount, menuLength);
    }

    private static int computeScroll(int selected, int visibleCount,
            int totalItems) {
        // Centres the selection in a window of visibleCount rows and clamps it to the list. With 8
        // items and 3 visible, selected 5 gives 5 - 1 = 4, selected 7 clamps to 8 - 3 = 5, and
        // selected 1 clamps to 0; when all items fit, the result is 0.
        if (visibleCount >= totalItems) {
            return 0;
        }
        if ((selected - (visibleCount >> 1)) <= 0) {
            return 0;
        }
        if ((selected + (visibleCount >> 1)) >= totalItems) {
            return totalItems - visibleCount;
        }

        return selected - (visibleCount >> 1);
    }

    public static boolean isInputBlocked() {
        return paused || GameScreen.m_bOpend;
    }

    public static void startGame() {
        // Resets the match: dice renderers, spawn corners, item charges, side counts, prop bits
        // and the turn counter, then aims the view at the first sprite of activeSide. playerMode
        // must already be set, since it decides the side counts.
        nextId = 20001;

        if (leftDie == null) {
            leftDie = new RichTextRenderer();
        }

        leftDie.load(12, 0, 0, false);

        if (rightDie == null) {
            rightDie = new RichTextRenderer();
        }

        rightDie.load(12, 0, 0, false);

        // One corner per side in map pixels: side 0 at top-right, 1 at bottom-right, 2 at
        // bottom-left and 3 at top-left.
        int[][] spawn = {
            {TileMap.mapPixelWidth, 0},
            {TileMap.mapPixelWidth, TileMap.mapPixelHeight},
            {0, TileMap.mapPixelHeight},
            {0, 0}
        };

        // The overlay renderer is built and loaded only once and then kept across matches.
        if (overlaySprite == null) {
            overlaySprite = new RichTextRenderer();
            overlaySprite.load(21, 0, 0, false);
        }

        spawnPoints = spawn;
        state = 0;

        // activeSide is not reset here, so the view goes to the first sprite of whichever side is
        // active.
        Unit unit = GameScreen.sprites[activeSide << 2];

        TileMap.getRange();

        TileMap.setTarget(unit, false);

        for (int i = 0; i < ammo.length; i++) {
            ammo[i] = 3;
        }

        tickCount = 0;

        for (int i = 0; i < sideCounts.length; i++) {
            sideCounts[i] = (byte)(playerMode == 1 ? 4 : 0);
        }

        secondDie = 0;

        for (int i = 0; i < slotOffsets.length; i++) {
            slotOffsets[i] = 0;
        }

        flagBits = 0;
    }

    /** Passes the turn to the next side and targets the view on its unit. */
    public static void advanceTurn(boolean advance) {

        // Mode 1 skips sides that have no usable unit, while other modes just rotate. With advance
        // false the same side starts again from state 0.
        if (playerMode == 1) {
            if (advance) {
                // Searches the four sides after the current one, wrapping with % 4, for the first
                // side with units left and a sprite in its four slots whose state 11 is -1 and
                // state 13 is 0; from side 3 it checks 0, 1, 2 and then 3. If no side qualifies,
                // activeSide becomes -1 and the loop repeats, starting from side 0.
                do {
                    int previous = activeSide;

                    activeSide++;

                    int start = activeSide;
                    int found = -1;

                    for (int i = start; i < start + 4; i++) {
                        int side = i % 4;
                        if (sideCounts[side] > 0) {
                            int slot = side << 2;

                            for (int j = slot; j < slot + 4; j++) {
                                if (GameScreen.loadSprite(j).getState(11) == -1
                                        && GameScreen.loadSprite(j).getState(13) == 0) {
                                    found = side;

                                    break;
                                }
                            }

                            if (found != -1) {
                                break;
                            }
                        }
                    }

                    activeSide = found;

                    // The search checks the previous side last, so landing on it means no other
                    // side could move; that repeat also increments tickCount.
                    if (previous == activeSide) {
                        System.out.println("same----updataGameState()----------------" + tickCount);
                        tickCount++;
                    }
                } while (activeSide == -1);
            }

            state = 0;

            // A focus unit with state 13 at 1, which battles set on removed units while zeroing
            // their x and y, sends the view to the side's spawn corner instead.
            if (GameScreen.sprites[slotOffsets[activeSide] + (activeSide << 2)].getState(13) == 1) {
                int x = spawnPoints[activeSide][0];
                int y = spawnPoints[activeSide][1];

                TileMap.getRange();

                TileMap.setTargetPosition(x, y, true);
            } else {
                Unit unit = GameScreen.sprites[slotOffsets[activeSide] + (activeSide << 2)];

                TileMap.getRange();

                TileMap.setTarget(unit, true);
            }
        } else {
            if (advance) {
                activeSide++;
            }
            // Rotates through gridSize sides, so with 4 sides side 3 goes on to 0.
            if (activeSide >= gridSize) {
                activeSide = 0;
            }

            state = 0;

            Unit unit = GameScreen.sprites[slotOffsets[activeSide] + (activeSide << 2)];

            TileMap.getRange();

            TileMap.setTarget(unit, true);
        }

        // Only a real advance onto the human's side counts as a new own turn for the prop timer.
        if (advance && activeSide == playerSide) {
            tickCount++;
            checkProps();
        }
    }

    /** Every seventh own turn, places each prop type not placed yet on a random matching sprite. */
    private static void checkProps() {
        // tickCount is at least 1 here, so the first placement happens on the seventh own turn.
        // Each type's bit is set before any try, so a type whose tries all miss is not tried again
        // until flagBits is cleared, as startGame does.
        if (tickCount % 7 == 0) {
            for (int j = 0; j < 4; j++) {
                if (!Unit.isBitSet(flagBits, j)) {
                    System.out.println("addProp ---" + j);
                    flagBits = Unit.withBit(flagBits, j);

                    // Candidates are scene sprites from index 32 up to sceneCount - 1. A miss
                    // retries while count is at most 5, so at most six random tries are made.
                    int startIndex = 32;
                    int count = 0;
                    boolean retry;

                    do {
                        System.out.println("addprop  count ");
                        count++;

                        int index = ResourceUtil.randomInRange(startIndex, GameScreen.sceneCount - 1);
                        Unit spawn = GameScreen.loadSprite(index);

                        if (spawn.kind == 7
                                && spawn.getState(10) == 1
                                && spawn.getState(11) == -1
                                && spawn.readProp(8, 2) == 0) {
                            // Spawns a kind 11 sprite of variant j on the host sprite and links
                            // them by writing the new sprite's team into prop 11 of the host.
                            Unit unit = GameScreen.createSprite(11, j, spawn.x, spawn.y, false, 0, nextId++);
                            unit.flags[3] = true;
                            spawn.writeProp(11, unit.team, 2);

                            retry = false;
                        } else {
                            // gives up after a few misses
                            retry = count <= 5;
                        }
                    } while (retry);
                }
            }
        }
    }

    public static void changeState(boolean win) {
        // true ends the match as won (13), false as lost (14).
        state = win ? 13 : 14;
    }

    private static boolean isEndState() {
        return state == 13 || state == 14;
    }

    public static void changeState(int newState) {
        // Entering state 6, 8, 11 or 12, or any change while the match is over, re-aims the view
        // at its current target and clears the unit pick and unitCursor. The state is written
        // last, so isEndState still sees the old one.
        if (newState == 6 || newState == 8 || newState == 11
                || newState == 12 || isEndState()) {
            int x = TileMap.targetX;
            int y = TileMap.targetY;

            TileMap.getRange();

            TileMap.setTargetPosition(x, y, true);
            selectedUnit = -1;
            unitCursor = 0;
        }

        state = newState;
    }

    /** Starts the battle animation for the two given sprite indices. */
    public static void startBattle(int unitA, int unitB) {
        // Sprite index / 4 is the owning side, so sides 0 to 3 use books 13 to 16; both animations
        // start at item 1, the second with its third argument set to 1.
        state = 15;

        pathA = new RichTextRenderer();
        pathA.load(13 + unitA / 4, 1, 0, false);

        pathB = new RichTextRenderer();
        pathB.load(13 + unitB / 4, 1, 1, false);
    }

    public static int tick() {
        // Advances the message text on every call. Then, when nothing is active and no message
        // shows, it refreshes the scene unless tickPending is set and, in mode 0, steps the state
        // machine once. Every path returns 0.
        messageSprite.advance();

        if (!active && !messageVisible) {
            if (!tickPending) {
                GameScreen.refreshScene();
            }

            switch (mode) {
                case 0:
                    // While input is blocked, key 2 clears paused and the state machine waits; a
                    // menu opened through GameScreen.m_bOpend is not closed here.
                    if (isInputBlocked()) {
                        if (GameScreen.isPressed(2)) {
                            paused = false;
                        }

                        return 0;
                    }

                    switch (state) {
                        case 15: // battle
                            // pathA plays item 1, then item 2. When item 2 ends, pathB switches to
                            // item 5 and is dropped at once for book 13. Book 14 then plays item 3
                            // and starts pathC with item 12 when it ends; other books go to item 4
                            // and start pathC with item 3. In item 4, book 16 drops pathA, and
                            // other books reload item 11 when it ends.
                            if (pathA != null) {
                                pathA.advance();

                                switch (pathA.getItemIndex()) {
                                    case 4:
                                        if (pathA != null && pathA.getBookIndex() == 16) {
                                            pathA = null;
                                        }

                                        if (pathA != null && pathA.isFinished()) {
                                            pathA.load(pathA.getBookIndex(), 11, 0, false);
                                        }

                                        break;
                                    case 3:
                                        if (pathA.isFinished()) {
                                            pathA.load(pathA.getBookIndex(), 4, 0, false);
                                            pathC = new RichTextRenderer();
                                            pathC.load(pathA.getBookIndex(), 12, 0, false);
                                        }

                                        break;
                                    case 1:
                                        if (pathA.isFinished()) {
                                            pathA.load(pathA.getBookIndex(), 2, 0, false);
                                        }

                                        break;
                                    case 2:
                                        if (pathA.isFinished()) {
                                            if (pathA.getBookIndex() == 14) {
                                                pathA.load(pathA.getBookIndex(), 3, 0, false);
                                            } else {
                                                pathA.load(pathA.getBookIndex(), 4, 0, false);
                                                pathC = new RichTextRenderer();
                                                pathC.load(pathA.getBookIndex(), 3, 0, false);
                                            }

                                            pathB.load(pathB.getBookIndex(), 5, 1, false);

                                            if (pathA != null && pathA.getBookIndex() == 13) {
                                                pathB = null;
                                            }
                                        }

                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (pathB != null) {
                                pathB.advance();
                                pathB.getItemIndex();
                            }

                            // pathC drives the outcome: at set frames it drops pathB (frame 4 for
                            // book 14, frame 8 for book 16), and when it ends the battle is
                            // resolved.
                            if (pathC != null) {
                                pathC.advance();

                                if (pathC.getItemIndex() == 3 || pathC.getItemIndex() == 12) {
                                    if (pathC.getBookIndex() == 14 && pathC.frameIndex == 4) {
                                        pathB = null;
                                    }

                                    if (pathC.getBookIndex() == 16 && pathC.frameIndex == 8) {
                                        pathB = null;
                                    }

                                    if (pathC.isFinished()) {
                                        int count = 0;

                                        pathB = null;
                                        pathC = null;

                                        // In mode 1 every filled entry 1 to 4 is taken off the
                                        // board, with its states cleared, state 13 set and its
                                        // position moved to 0,0, and its side loses a unit, side =
                                        // index / 4, so sprite 9 counts against side 2. With two
                                        // or more removed and state 12 of entry 0 at -1, entry 0
                                        // is removed too.
                                        if (playerMode == 1) {
                                            int unitIndex;

                                            for (unitIndex = 1; unitIndex < unitSlots.length; unitIndex++) {
                                                if (unitSlots[unitIndex] != -1) {
                                                    GameScreen.loadSprite(unitSlots[unitIndex])
                                                            .clearStates();
                                                    GameScreen.loadSprite(unitSlots[unitIndex])
                                                            .setState(13, 1);
                                                    GameScreen.loadSprite(unitSlots[unitIndex]).x = 0;
                                                    GameScreen.loadSprite(unitSlots[unitIndex]).y = 0;
                                                    count++;
                                                    sideCounts[unitSlots[unitIndex] / 4]--;
                                                }
                                            }

                                            if (count >= 2
                                                    && GameScreen.loadSprite(unitSlots[0]).getState(12)
                                                    == -1) {
                                                GameScreen.loadSprite(unitSlots[0]).clearStates();
                                                GameScreen.loadSprite(unitSlots[0]).setState(13, 1);
                                                GameScreen.loadSprite(unitSlots[0]).x = 0;
                                                GameScreen.loadSprite(unitSlots[0]).y = 0;
                                                sideCounts[unitSlots[0] / 4]--;
                                            }

                                            // Loss is checked before win, so if the human's last
                                            // unit falls the match is lost even when every other
                                            // side is empty as well.
                                            if (sideCounts[playerSide] <= 0) {
                                                System.out.println(
                                                        "gameover   lost-------------------------------");
                                                changeState(14);

                                                TileMap.resetRange();
                                            } else {
                                                int sidesLeft = 0;

                                                for (int i = 0; i < sideCounts.length; i++) {
                                                    if (i != playerSide && sideCounts[i] > 0) {
                                                        sidesLeft++;
                                                    }
                                                }

                                                if (sidesLeft == 0) {
                                                    System.out.println(
                                                            "gameover   win-------------------------------");
                                                    changeState(13);

                                                    TileMap.resetRange();
                                                } else if (count >= 2
                                                        && GameScreen.loadSprite(unitSlots[0])
                                                        .getState(12) == -1) {
                                                    // When entry 0 was also removed, its turn ends and
                                                    // play passes on, except after a roll of 6 (stage
                                                    // 6), which keeps the same side; otherwise entry 0
                                                    // is marked ready and continues in state 4.
                                                    GameScreen.sprites[unitSlots[0]]
                                                            .setTurnActive(false);
                                                    advanceTurn(stage != 6);
                                                } else {
                                                    GameScreen.sprites[unitSlots[0]].markReady();
                                                    changeState(4);
                                                }
                                            }
                                        } else {

                                            // Outside mode 1 the entries only get state 10 set
                                            // instead of being removed; two or more also mark
                                            // entry 0 and move the view to it.
                                            for (int i = 1; i < unitSlots.length; i++) {
                                                if (unitSlots[i] != -1) {
                                                    GameScreen.loadSprite(unitSlots[i]).setState(10, 1);
                                                    count++;
                                                }
                                            }

                                            if (count >= 2) {
                                                GameScreen.loadSprite(unitSlots[0]).setState(10, 1);

                                                Unit unit = GameScreen.loadSprite(unitSlots[0]);

                                                TileMap.getRange();

                                                TileMap.setTarget(unit, true);
                                            }

                                            GameScreen.sprites[unitSlots[0]].markReady();
                                            changeState(4);
                                        }
                                    }
                                }
                            }

                            break;
                        case 0: // wait for the view to settle, then start the turn
                            if (TileMap.isStationary()) {
                                // The human waits in state 6 to roll or use items, while a
                                // computer side rolls at once.
                                if (isOwnTurn()) {
                                    changeState(6);
                                } else {
                                    beginRoll();
                                }
                            }

                            break;
                        case 1: // dice thrown up
                            advanceDice();

                            // The dice start mid-screen, and this fires when they drop back below
                            // it, on the twelfth tick for row 0; the bounce of row 1 then starts.
                            if (leftPos > GameScreen.getHalfHeight()) {
                                leftDie.load(12, 6, 0, false);
                                rightDie.load(12, 6, 0, false);
                                changeState(2);
                                setDiceMotion(1);
                            }

                            break;
                        case 2: // dice fall and show their values
                            advanceDice();

                            if (leftPos > GameScreen.getHalfHeight()) {
                                // The face 0 to 5 picks the die frame and moveCount is face + 1.
                                // A value chosen in state 9 replaces both, e.g. pendingChoice 3
                                // shows face 2 and moves 3; it is then cleared so it affects one
                                // roll only.
                                int value = ResourceUtil.randomInRange(0, 5);

                                moveCount = value + 1;

                                if (pendingChoice != -1) {
                                    value = pendingChoice - 1;
                                    moveCount = pendingChoice;
                                    pendingChoice = -1;
                                }

                                stage = moveCount;
                                leftDie.load(12, value, 0, false);
                                // The second die is rolled every time but only added on a bonus
                                // roll: value 3 gives moveCount 4, and a second die of 5 raises it
                                // to 9 with stage 5.
                                secondDie = ResourceUtil.randomInRange(1, 6);
                                rightDie.load(12, secondDie - 1, 0, false);

                                if (bonusRoll) {
                                    stage = 5;
                                    moveCount += secondDie;
                                }

                                // waitTicks restarts so that state 3 holds the result for
                                // waitLimit + 1 ticks, while row 2 keeps both dice still.
                                waitTicks = 0;
                                changeState(3);
                                setDiceMotion(2);
                            }

                            break;
                        case 3: // dice result shown
                            advanceDice();

                            // The human goes on to state 7. For a computer side, a move count of 5
                            // or 6 first looks, from the last sprite down, for a free unit of kind
                            // activeSide + 13 whose prop (5, 1) is 0; otherwise chooseUnit picks
                            // one at random.
                            if (++waitTicks > waitLimit) {
                                bonusRoll = false;

                                if (isOwnTurn()) {
                                    changeState(7);

                                    return 0;
                                }

                                targetX = -1;
                                targetY = -1;

                                if (moveCount == 6 || moveCount == 5) {
                                    boolean found = false;

                                    for (int i = GameScreen.spriteCount - 1; i >= 0; i--) {
                                        if (GameScreen.sprites[i].kind == activeSide + 13
                                                && GameScreen.sprites[i].getState(13) == 0
                                                && GameScreen.sprites[i].getState(8) == 0
                                                && GameScreen.sprites[i].getState(11) == -1
                                                && GameScreen.sprites[i].readProp(5, 1) == 0) {
                                            found = true;
                                            activateUnit(i);

                                            break;
                                        }
                                    }

                                    if (!found) {
                                        chooseUnit(false);
                                    }
                                } else {
                                    chooseUnit(false);
                                }
                            }

                            break;
                        case 7: // own turn after the roll
                            // At 5 or more the human may pick any free unit; lower rolls go
                            // through chooseUnit, which passes the turn when no unit qualifies.
                            if (moveCount >= 5) {
                                changeState(8);
                            } else {
                                chooseUnit(true);
                            }

                            break;
                        case 9:
                        case 11:
                        case 12:
                            // Back from the picker or from an item target returns to the item
                            // menu, and from the picker the cursor also restarts at 0.
                            if (GameScreen.isPressed(2)) {
                                if (state == 9) {
                                    cursor = 0;
                                }

                                changeState(16);
                            }

                            break;
                        default:
                            break;
                    }

                    break;
                default:
                    break;
            }

            return 0;
        }

        if (!tickPending) {
            GameScreen.refreshScene();
        }

        return 0;
    }

    private static void advanceDice() {
        leftDie.advance();
        rightDie.advance();
        // Moves first and accelerates afterwards, so a speed of -50 with acceleration 10 moves the
        // die by -50, -40, -30 and so on.
        leftPos += leftVel;
        leftVel += leftAccel;
        rightPos += rightVel;
        rightVel += rightAccel;
    }

    /** Starts the dice motion of the given diceMotion row from mid-screen. */
    private static void setDiceMotion(int row) {
        // Both dice start at the screen's vertical middle, the line that states 1 and 2 compare
        // against.
        leftPos = GameScreen.getHalfHeight();
        rightPos = GameScreen.getHalfHeight();
        leftVel = diceMotion[row][0];
        leftAccel = diceMotion[row][1];
        rightVel = diceMotion[row][2];
        rightAccel = diceMotion[row][3];
    }

    private static void beginRoll() {
        // Clears the previous result, shows the flying item 6 on both dice and throws them with
        // row 0, and tick then runs states 1 to 3. leftDie and rightDie must exist, which
        // startGame ensures.
        moveCount = 0;
        stage = 0;
        changeState(1);
        leftDie.load(12, 6, 0, false);
        rightDie.load(12, 6, 0, false);
        setDiceMotion(0);
    }

    private static void chooseUnit(boolean forceSelection) {
        // Collects units of the active side (kind activeSide + 13) that are on the board, free and
        // have prop (5, 1) at 1, scanning from the last sprite; at most four may match, the size
        // of available. With none the turn passes, with forceSelection the human picks in state 8,
        // and otherwise a random one gets the turn.
        int[] available = new int[4];

        for (int i = 0; i < available.length; i++) {
            available[i] = -1;
        }

        byte count = 0;

        for (int i = GameScreen.spriteCount - 1; i >= 0; i--) {
            if (GameScreen.sprites[i].kind == activeSide + 13
                    && GameScreen.sprites[i].getState(8) == 0
                    && GameScreen.sprites[i].readProp(5, 1) == 1
                    && GameScreen.sprites[i].getState(11) == -1
                    && GameScreen.sprites[i].getState(13) == 0) {
                available[count] = i;
                count++;
            }
        }

        if (count == 0) {
            advanceTurn(true);

            return;
        }

        if (forceSelection) {
            changeState(8);

            return;
        }

        int selected = available[ResourceUtil.randomInRange(0, count - 1)];

        activateUnit(selected);
    }

    /** Gives the turn to the sprite at the given index and targets the view on it. */
    private static void activateUnit(int unitIndex) {
        // State 4 is not among the states whose change re-aims the view, so only the setTarget
        // below moves it to the unit.
        changeState(4);
        GameScreen.sprites[unitIndex].setTurnActive(true);

        Unit unit = GameScreen.sprites[unitIndex];

        TileMap.getRange();

        TileMap.setTarget(unit, true);
        targetX = -1;
        targetY = -1;
    }

    /** Renders the game screen and its overlays. */
    public static int render() {
        // Paints from the bottom up: black fill, map, sprites, message bar, state overlays, corner
        // tabs and finally any open menu, so menus cover everything.
        Graphics g = GameScreen.getGraphics();

        GraphicsUtil.fillColorRect(g, 0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight(), 0);
        GameScreen.getMap().paint(g);
        GameScreen.drawSprites();

        if (messageVisible) {
            GraphicsUtil.resetClip(g);

            int bottomBarY = GameScreen.getScreenHeight() - footerHeight;

            GameScreen.getHud();

            int baseY = bottomBarY - GameScreen.getLineHeight();
            // Text starts one line above the bar plus half of the bar's spare height: with a 208
            // pixel screen and 12 pixel lines the footer is 58, the bar starts at 150 and y = 138
            // + 5 = 143.
            int y = baseY + (footerHeight - (4 * GameScreen.getLineHeight())) / 2;

            messageSprite.drawLines(g, 10, y, 0, 4, 0xffffff, true);
        }

        switch (state) {
            case 0:
                drawHud(g);

                GraphicsUtil.drawAlignedImage(GameScreen.getImage(92), g, GameScreen.getHalfWidth(),
                        GameScreen.getScreenHeight(), Graphics.HCENTER | Graphics.BOTTOM);

                break;

            case 1:
            case 2:
            case 3:
                drawHud(g);

                // Both dice show only on a bonus roll, each offset from the centre by a quarter of
                // half the width; a plain roll shows the left die in the middle.
                if (bonusRoll) {
                    leftDie.drawFrame(g, GameScreen.getHalfWidth() - (GameScreen.getHalfWidth() / 4), leftPos);
                    rightDie.drawFrame(g, GameScreen.getHalfWidth() + (GameScreen.getHalfWidth() / 4), rightPos);
                } else {
                    leftDie.drawFrame(g, GameScreen.getHalfWidth(), leftPos);
                }

                break;

            case 4:
                GraphicsUtil.drawAlignedImage(GameScreen.getImage(92), g, GameScreen.getHalfWidth(),
                        GameScreen.getScreenHeight(), Graphics.HCENTER | Graphics.BOTTOM);

                break;

            case 6:
                drawHud(g);
                GraphicsUtil.resetClip(g);
                // The roll prompt places images 51 and 67 left of centre, image 19 in a header bar
                // right of centre and image 59 on top, and the right tab shows label 23 unless
                // paused.
                GraphicsUtil.drawAlignedImage(GameScreen.getImage(51), g, GameScreen.getHalfWidth(),
                        GameScreen.getHalfHeight(), Graphics.RIGHT | Graphics.BOTTOM);
                GraphicsUtil.drawAlignedImage(GameScreen.getImage(67), g,
                        GameScreen.getHalfWidth() - (GameScreen.getImageWidth(51) >> 1),
                        GameScreen.getHalfHeight() - (GameScreen.getImageHeight(51) >> 1), Graphics.HCENTER | Graphics.VCENTER);

                GraphicsUtil.drawHeaderBar(g, GameScreen.getHalfWidth(), GameScreen.getHalfHeight(),
                        GameScreen.getImageWidth(19) + 16, GameScreen.getImageHeight(19),
                        15, 48, -1);
                GraphicsUtil.drawAlignedImage(GameScreen.getImage(19), g, GameScreen.getHalfWidth() + 8,
                        GameScreen.getHalfHeight() + 5, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawAlignedImage(GameScreen.getImage(59), g, GameScreen.getHalfWidth(),
                        GameScreen.getHalfHeight(), Graphics.HCENTER | Graphics.VCENTER);

                if (!paused) {
                    drawSideIcons(g, -1, 23);
                }

                break;

            case 8:
            case 11:
            case 12:
                drawHud(g);

                // States 11 and 12 add a right tab with label 20.
                if (state == 11 || state == 12) {
                    drawSideIcons(g, -1, 20);
                }

                break;

            case 9: { // dice value choice
                int panelWidth = GameScreen.getScreenWidth() - 30;
                int frameHeight = GameScreen.getScreenHeight() - 50;
                int panelX = 15;
                int panelY = frameHeight >> 1;

                GraphicsUtil.resetClip(g);
                GraphicsUtil.drawNinePatch(g, panelX, panelY, panelWidth, 50, 73, 74, 72, 6999290);

                int totalOptions = 6;
                int optionImageIndex = 18;
                // Image 18 is a strip of six option cells. With 20 pixel cells on a 176 pixel
                // screen, startX = 88 - 60 - 20 = 8 and the cells sit at 8, 36, 64, 92, 120 and
                // 148, each gap 8 pixels.
                int optionWidth = GameScreen.getImageWidth(optionImageIndex) / totalOptions;
                int startX = GameScreen.getHalfWidth() - (optionWidth * 3) - 16 - 4;
                int optionHeight = GameScreen.getImageHeight(optionImageIndex);

                for (int i = 0; i < totalOptions; i++) {
                    GraphicsUtil.drawImageRegion(startX + (i * (optionWidth + 8)),
                            panelY + ((50 - optionHeight) >> 1), optionWidth, optionHeight, i * optionWidth, 0,
                            GameScreen.getImage(optionImageIndex), g, 0);
                }

                // The cursor frame is 8 pixels wider and taller than a cell and starts 4 pixels
                // outside it.
                GraphicsUtil.drawNinePatch(g, startX + (cursor * (optionWidth + 8)) - 4,
                        panelY + ((50 - optionHeight) >> 1) - 4, optionWidth + 8, optionHeight + 8, 77, 78, 76, -1);
                GraphicsUtil.resetClip(g);

                int headerX = GameScreen.getHalfWidth();
                int headerY = panelY - GameScreen.getImageHeight(50) + 5;

                GraphicsUtil.drawAlignedImage(GameScreen.getImage(50), g, headerX, headerY, Graphics.HCENTER | Graphics.TOP);
                // The header label reuses optionImageIndex 18 as its label id.
                drawLabel(g, optionImageIndex, headerX, headerY + 4);
                GraphicsUtil.drawAlignedImage(GameScreen.getImage(57), g,
                        headerX - (GameScreen.getImageWidth(50) >> 1),
                        headerY, Graphics.HCENTER | Graphics.VCENTER);
                GraphicsUtil.drawAlignedImage(GameScreen.getImage(58), g,
                        headerX + (GameScreen.getImageWidth(50) >> 1),
                        headerY + GameScreen.getImageHeight(50), Graphics.HCENTER | Graphics.VCENTER);

                drawPanelItem(g, 24, 25, 23, panelWidth + 15 - 8,
                        (panelY + 50) - 8);

                break;
            }

            case 16: { // item menu
                int panelWidth = GameScreen.getScreenWidth() - 6;
                int panelY = (GameScreen.getScreenHeight() - 110) >> 1;

                GraphicsUtil.resetClip(g);
                GraphicsUtil.drawNinePatch(g, 3, panelY, panelWidth, 110, 73, 74, 72, 6999290);

                // Set to the cursor's slot when that slot is greyed, so no confirm hint shows for it.
                int disabledSlot = -1;

                // Each of the four columns is one image 70 wide, starting two widths left of
                // centre so the row is centred; a width of 40 on a 176 pixel screen puts them at
                // 8, 48, 88 and 128.
                for (int i = 0; i < 4; i++) {

                    GraphicsUtil.resetClip(g);
                    GraphicsUtil.drawAlignedImage(GameScreen.getImage(70), g,
                            GameScreen.getHalfWidth() - (2 * GameScreen.getImageWidth(70))
                            + (i * GameScreen.getImageWidth(70)), panelY + 10 + 4, Graphics.TOP | Graphics.LEFT);
                    drawLabel(g, i + 26, GameScreen.getHalfWidth()
                            + (GameScreen.getImageWidth(70) >> 1) - (2 * GameScreen.getImageWidth(70))
                            + (i * GameScreen.getImageWidth(70)), (panelY + 10 + 2) + 4);
                    GraphicsUtil.drawAlignedImage(GameScreen.getImage(51), g,
                            GameScreen.getHalfWidth() + ((GameScreen.getImageWidth(70) - GameScreen.getImageWidth(51))
                            >> 1) - (2 * GameScreen.getImageWidth(70)) + (i * GameScreen.getImageWidth(70)),
                            panelY + 20 + GameScreen.getImageHeight(70), Graphics.TOP | Graphics.LEFT);
                    GraphicsUtil.drawAlignedImage(GameScreen.getImage(i + 53), g,
                            GameScreen.getHalfWidth() + (GameScreen.getImageWidth(70) >> 1) - (2 * GameScreen.getImageWidth(70)) + (i * GameScreen.getImageWidth(70)),
                            (panelY + 20 + GameScreen.getImageHeight(70)) + (GameScreen.getImageHeight(51) >> 1),
                            Graphics.HCENTER | Graphics.VCENTER);

                    // Image 75 greys a slot with no charges, or slot 2 when no own unit has state
                    // 5 at 1, matching the checks updateGame makes before acting on confirm.
                    if (ammo[i] > 0) {
                        if (i == 2) {
                            boolean hasHandSprite = false;

                            for (int j = 0; j < 4; j++) {
                                if (GameScreen.loadSprite((playerSide << 2) + j).getState(5) == 1) {
                                    hasHandSprite = true;
                                }
                            }

                            if (hasHandSprite == false) {
                                GraphicsUtil.drawAlignedImage(GameScreen.getImage(75), g,
                                        GameScreen.getHalfWidth() + ((GameScreen.getImageWidth(70) - GameScreen.getImageWidth(51)) >> 1)
                                        - (2 * GameScreen.getImageWidth(70)) + (i * GameScreen.getImageWidth(70)),
                                        panelY + 20 + GameScreen.getImageHeight(70), Graphics.TOP | Graphics.LEFT);

                                if (i == cursor) {
                                    disabledSlot = i;
                                }
                            }

                        }
                    } else {
                        GraphicsUtil.drawAlignedImage(GameScreen.getImage(75), g,
                                GameScreen.getHalfWidth() + ((GameScreen.getImageWidth(70) - GameScreen.getImageWidth(51)) >> 1)
                                - (2 * GameScreen.getImageWidth(70)) + (i * GameScreen.getImageWidth(70)),
                                panelY + 20 + GameScreen.getImageHeight(70), Graphics.TOP | Graphics.LEFT);

                        if (i == cursor) {
                            disabledSlot = i;
                        }
                    }

                    if (i == cursor) {
                        GraphicsUtil.drawAlignedImage(GameScreen.getImage(71), g,
                                GameScreen.getHalfWidth() + ((GameScreen.getImageWidth(70) - GameScreen.getImageWidth(51)) >> 1)
                                - (2 * GameScreen.getImageWidth(70)) + (i * GameScreen.getImageWidth(70)),
                                panelY + 20 + GameScreen.getImageHeight(70), Graphics.TOP | Graphics.LEFT);
                    }

                    GraphicsUtil.drawAlignedImage(GameScreen.getImage(52), g,
                            GameScreen.getHalfWidth() + ((GameScreen.getImageWidth(70) - GameScreen.getImageWidth(51)) >> 1) + GameScreen.getImageWidth(51)
                            - (2 * GameScreen.getImageWidth(70)) + (i * GameScreen.getImageWidth(70)) - 5,
                            (panelY + 20 + 5 + GameScreen.getImageHeight(70) + GameScreen.getImageHeight(70)) + (GameScreen.getImageHeight(51) >> 1),
                            Graphics.HCENTER | Graphics.VCENTER);
                    // The remaining charges are drawn as a number beside image 52.
                    GraphicsUtil.drawNumber(g, GameScreen.getImage(41), ammo[i],
                            GameScreen.getHalfWidth() + ((GameScreen.getImageWidth(70) - GameScreen.getImageWidth(51)) >> 1) + GameScreen.getImageWidth(51)
                            - (2 * GameScreen.getImageWidth(70)) + (i * GameScreen.getImageWidth(70)) - 8,
                            (panelY + 20 - 2 + GameScreen.getImageHeight(70) + GameScreen.getImageHeight(70)) + (GameScreen.getImageHeight(51) >> 1), 0,
                            20);
                }

                GraphicsUtil.resetClip(g);

                int headerX = GameScreen.getHalfWidth();
                int headerY = panelY - GameScreen.getImageHeight(50) + 5;
                GraphicsUtil.drawAlignedImage(GameScreen.getImage(50), g, headerX, headerY, Graphics.HCENTER | Graphics.TOP);
                drawLabel(g, 17, headerX, headerY + 4);

                GraphicsUtil.drawAlignedImage(GameScreen.getImage(57), g,
                        headerX - (GameScreen.getImageWidth(50) >> 1),
                        headerY, Graphics.HCENTER | Graphics.VCENTER);
                GraphicsUtil.drawAlignedImage(GameScreen.getImage(58), g,
                        headerX + (GameScreen.getImageWidth(50) >> 1),
                        headerY + GameScreen.getImageHeight(50), Graphics.HCENTER | Graphics.VCENTER);

                if (disabledSlot == cursor) {
                    drawPanelItem(g, -1, 25, 11, panelWidth + 3 - 8, (panelY + 110) - 8);
                } else {
                    drawPanelItem(g, 24, 25, 11, panelWidth + 3 - 8, (panelY + 110) - 8);
                }

                break;
            }

            case 13: // won
                GraphicsUtil.drawAlignedImage(GameScreen.getImage(79), g, GameScreen.getHalfWidth(),
                        GameScreen.getHalfHeight(), Graphics.HCENTER | Graphics.BOTTOM);

                break;
            case 14: // lost
                GraphicsUtil.drawAlignedImage(GameScreen.getImage(80), g, GameScreen.getHalfWidth(),
                        GameScreen.getHalfHeight(), Graphics.HCENTER | Graphics.BOTTOM);

                break;

            case 15: { // battle
                GraphicsUtil.resetClip(g);
                // Image 46 is drawn twice around the screen centre. The animations are placed
                // relative to the centre and half the image size: pathA on the left, pathB on the
                // right, and pathC on the left for book 16 and on the right otherwise, each 30
                // pixels above the image's lower half plus its own offset.
                GraphicsUtil.drawAlignedImage(GameScreen.getImage(46), g, GameScreen.getHalfWidth(),
                        GameScreen.getHalfHeight(), 9);

                int leftX = GameScreen.getHalfWidth();
                int leftY = GameScreen.getHalfHeight() - (GameScreen.getImageHeight(46) >> 1);

                GraphicsUtil.drawImage(leftX, leftY, GameScreen.getImage(46), g, 1);

                int offsetRight = GameScreen.getImageWidth(46) >> 1;
                int offsetDown  = GameScreen.getImageHeight(46) >> 1;

                GraphicsUtil.resetClip(g);

                if (pathA != null) {
                    int drawX = GameScreen.getHalfWidth() - offsetRight + pathA.getOffsetX();
                    int drawY = GameScreen.getHalfHeight() + pathA.getOffsetY()
                            + offsetDown - 30;

                    pathA.drawText(g, drawX, drawY, 0xffffff);
                }

                if (pathB != null) {
                    int drawX = GameScreen.getHalfWidth() + offsetRight + pathB.getOffsetX();
                    int drawY = GameScreen.getHalfHeight() + pathB.getOffsetY()
                            + offsetDown - 30;

                    pathB.drawText(g, drawX, drawY, 0xffffff);
                }

                if (pathC != null) {
                    if (pathC.getBookIndex() == 16) {
                        int drawX = GameScreen.getHalfWidth() - offsetRight + pathC.getOffsetX();
                        int drawY = GameScreen.getHalfHeight() + pathC.getOffsetY()
                                + offsetDown - 30;

                        pathC.drawText(g, drawX, drawY, 0xffffff);
                    } else {
                        int drawX = GameScreen.getHalfWidth() + offsetRight + pathC.getOffsetX();
                        int drawY = GameScreen.getHalfHeight() + pathC.getOffsetY()
                                + offsetDown - 30;

                        pathC.drawText(g, drawX, drawY, 0xffffff);
                    }
                }

                break;
            }

            default:
                break;
        }

        // Outside the picker and item menu, and unless paused, the left tab shows label 22, or 19
        // once the match is over.
        if (state != 9 && state != 16 && !paused) {
            drawSideIcons(g, isEndState() ? 19 : 22, -1);
        }

        if (isInputBlocked()) {
            paint(g);
            // An open menu is drawn over the board together with both tabs.
            drawSideIcons(g, 19, 20);
        }

        return 0;
    }

    /** Shows a text message in the bottom bar. */
    public static void showMessage(int y, String text) {
        // Lays the text out to the screen width less 20 and sets its reveal range to 0 through 4.
        // While messageVisible is set, tick skips the state machine and render draws the bar,
        // until clearFlags resets it.
        messageTimer = 0;
        messageY = y;
        messageSprite.reset();
        messageSprite.setText(text);
        messageSprite.layout(GameScreen.getScreenWidth() - 20);
        messageSprite.setRevealRange(0, 4);
        messageVisible = true;
    }

    /** Draws the active side's banner and its remaining unit count. */
    private static void drawHud(Graphics g) {
        // The banner is image 37 + activeSide, so sides 0 to 3 use images 37 to 40.
        GraphicsUtil.drawAlignedImage(GameScreen.getImage(37 + activeSide),
                g, 0, 0, Graphics.TOP | Graphics.LEFT);

        int nameBoxX = GameScreen.getImageWidth(37 + activeSide);
        int armyNumX = nameBoxX + (GameScreen.getImageWidth(45) >> 1);
        // Image 84 is a strip of five count frames for 0 to 4 units, and sideCounts[activeSide]
        // picks the frame; three units start the source region at x = 3 * barWidth.
        int barWidth = GameScreen.getImageWidth(84) / 5;

        GraphicsUtil.drawHeaderBar(g, GameScreen.getImageWidth(37 + activeSide), 0,
                GameScreen.getImageWidth(45) + barWidth, GameScreen.getImageHeight(81),
                15, 81, -1);

        GraphicsUtil.drawHeaderBar(g, GameScreen.getImageWidth(37 + activeSide), 0,
                GameScreen.getImageWidth(45) + barWidth, GameScreen.getImageHeight(82),
                15, 82, -1);

        GraphicsUtil.resetClip(g);

        // The label shows 35 while the human picks a unit in states 8 and 11, and otherwise 36 in
        // mode 1 and 37 in other modes.
        if (playerMode == 1) {
            boolean isPlayerTurn = state == 8 || state == 11;

            drawLabel(g, isPlayerTurn ? 35 : 36, armyNumX - barWidth, 4);
        } else {
            boolean isPlayerTurn = state == 8 || state == 11;

            drawLabel(g, isPlayerTurn ? 35 : 37, armyNumX - barWidth, 4);
        }

        int armyBarX = GameScreen.getImageWidth(37 + activeSide) + GameScreen.getImageWidth(45);
        int armyBarY = 6;

        GraphicsUtil.drawImageRegion(armyBarX - GameScreen.getImageWidth(83) - 10, armyBarY,
                barWidth, GameScreen.getImageHeight(84), sideCounts[activeSide]
                * (GameScreen.getImageWidth(84) / 5), 0, GameScreen.getImage(84), g, 0);

        GraphicsUtil.resetClip(g);
        GraphicsUtil.drawAlignedImage(GameScreen.getImage(83), g, armyBarX + 5, armyBarY, Graphics.TOP | Graphics.RIGHT);
    }

    public static void drawBackground(Graphics g) {
        GraphicsUtil.fillColorRect(g, 0, 0,
                GameScreen.getScreenWidth(), GameScreen.getScreenHeight(), 0);
    }

    public static void drawHighlight(Graphics g, int direction, int x, int y,
            int width, int height) {

        // Draws a triangle in the given direction at the top centre of the box, with height - 1 as
        // its size and the next hue from GraphicsUtil as its colour.
        GraphicsUtil.fillDirectionalTriangle(g, direction, x + (width / 2), y, height - 1, GraphicsUtil.nextHue());
    }

    public static void onPause() {
    }

    public static void onResume() {
    }

    public static void drawSelection(Graphics g, int x, int y, int width, int height, boolean visible) {
        if (!visible) {
            return;
        }

        // Fills the box only when visible is true.
        GraphicsUtil.fillColorRect(g, x, y, width, height, 2856447);
    }

    public static void onShow() {
    }

    public static void onHide() {
    }

    public static int getIndicatorHeight() {
        return 6;
    }
    public static int getLineHeight() {
        return GameScreen.getLineHeight();
    }

    /** Draws a soft-key label in the bottom left (side 0) or bottom right corner. */
    public static void drawText(Graphics g, int side, String text) {
        int x = side == 0 ? 0 : GameScreen.getScreenWidth();
        int y = GameScreen.getScreenHeight();
        int anchor = side == 0 ? Graphics.LEFT | Graphics.BOTTOM : Graphics.RIGHT | Graphics.BOTTOM;

        // Null, empty and single-space labels are skipped, so a blank soft key draws nothing.
        if (text != null && !text.equals(" ") && !text.equals("")) {
            GraphicsUtil.drawAlignedString(text, g, x, y, 0xffffff, anchor);
        }
    }

    private static void cycleSelection(boolean forward) {
        boolean retry;

        // Follows a link stored in the current sprite, state 0 forward and state 13 backward,
        // moving selectedUnit along even past sprites that do not qualify, until it reaches one
        // with state 10 at 1, state 11 at -1 and prop (8, 2) at 0. The loop ends only on such a
        // sprite, so the chain must reach one.
        do {
            Unit unit = GameScreen.loadSprite(selectedUnit);
            int index = forward ? unit.getState(0) : unit.getState(13);
            unit = GameScreen.loadSprite(index);

            if (unit.getState(10) == 1 && unit.getState(11) == -1
                    && unit.readProp(8, 2) == 0) {
                selectedUnit = unit.team;
                retry = false;

                TileMap.getRange();

                TileMap.setTarget(unit, true);
            } else {
                selectedUnit = unit.team;
                retry = true;
            }
        } while (retry);
    }

    private static int findNextUnit(int startIndex, boolean forward) {
        // Returns the first slot 0 to 3 of the human's side, starting at startIndex and wrapping,
        // whose unit is on the board, free, does not have state 8 at 1, and either has state 5 set
        // or the roll is 5 or more; -1 if none. Forward reduces the start with % 4, so 5 tries 1,
        // 2, 3, 0; backward uses (i + 4) % 4, so -1 tries 3, 2, 1, 0.
        int startSlot = playerSide << 2;

        if (forward) {
            for (int i = startIndex; i < startIndex + 4; i++) {
                int index = i % 4;

                if (GameScreen.loadSprite(startSlot + index).getState(13) == 0
                        && GameScreen.loadSprite(startSlot + index).getState(8) != 1
                        && (moveCount >= 5 || GameScreen.loadSprite(startSlot + index)
                            .getState(5) != 0)
                        && GameScreen.loadSprite(startSlot + index).getState(11) == -1) {
                    return index;
                }
            }
        } else {
            for (int i = startIndex; i > startIndex - 4; i--) {
                int index = (i + 4) % 4;

                if (GameScreen.loadSprite(startSlot + index).getState(13) == 0
                        && GameScreen.loadSprite(startSlot + index).getState(8) != 1
                        && (moveCount >= 5 || GameScreen.loadSprite(startSlot + index)
                            .getState(5) != 0)
                        && GameScreen.loadSprite(startSlot + index).getState(11) == -1) {
                    return index;
                }
            }
        }

        return -1;
    }

    private static int findNextFree(int startIndex, boolean forward) {
        // Walks the slots the same way as findNextUnit, but requires state 5 set regardless of the
        // roll and does not check state 11; it serves item 2 in state 11.
        int startSlot = playerSide << 2;

        if (forward) {
            for (int i = startIndex; i < startIndex + 4; i++) {
                int index = i % 4;

                if (GameScreen.loadSprite(startSlot + index).getState(13) == 0
                        && GameScreen.loadSprite(startSlot + index).getState(8) != 1
                        && GameScreen.loadSprite(startSlot + index).getState(5) != 0) {
                    return index;
                }
            }
        } else {
            for (int i = startIndex; i > startIndex - 4; i--) {
                int index = (i + 4) % 4;

                if (GameScreen.loadSprite(startSlot + index).getState(13) == 0
                        && GameScreen.loadSprite(startSlot + index).getState(8) != 1
                        && GameScreen.loadSprite(startSlot + index).getState(5) != 0) {
                    return index;
                }
            }
        }

        return -1;
    }
}
