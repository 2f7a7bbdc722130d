package mobile;

import static mobile.Emulator.*;
import static org.junit.Assert.*;

/**
 * Reads the shipped board as Hud and Unit see it, and plays the player's turns with the keys:
 * records 0..15 are the pieces (side * 4 + slot), 16..31 their rest spots, 32..63 the loop of
 * tiles and 64..75 the home columns, three a side.
 */
public final class Board {

    public static final int TRACK = 32, LOOP = 32;

    private Board() {
    }

    /** Starts the game with music on and plays in the given mode on side 0, the first to move. */
    public static void startPlay(int mode) {
        startToTitle(FIRE);
        press(FIRE);
        open(0);
        playFromMainMenu(mode);
    }

    /** From the main menu (item 0 chosen): the mode menu, the side menu, then play on side 0. */
    public static void playFromMainMenu(int mode) {
        press(FIRE);
        open(1);
        if (mode == 1) {
            press(DOWN);
        }
        press(FIRE);
        open(2);
        press(FIRE);
        // Play has begun once the engine is in state 3 and Hud is in state 6.
        waitFor("play", () -> engineState() == 3 && hudState() == 6);
    }

    public static int hudState() {
        return getInt("unnamed.Hud", "state");
    }

    public static int activeSide() {
        return (Integer) call("unnamed.Hud", null, "getActiveSide");
    }

    /** The live unit made from a record, or null. */
    public static Object unit(int record) {
        Object[] sprites = (Object[]) get("mobile.GameScreen", "sprites");
        int count = getInt("mobile.GameScreen", "spriteCount");
        for (int i = 0; i < count; i++) {
            // A unit carries its source record number in team.
            if ((Integer) get("mobile.Unit", sprites[i], "team") == record) {
                return sprites[i];
            }
        }
        return null;
    }

    public static int state(Object unit, int index) {
        // States are signed bytes, so -1 reads back as -1.
        return ((byte[]) get("mobile.Unit", unit, "states"))[index];
    }

    public static int state(int record, int index) {
        return state(unit(record), index);
    }

    public static int x(Object unit) {
        return (Integer) get("mobile.Unit", unit, "x");
    }

    public static int y(Object unit) {
        return (Integer) get("mobile.Unit", unit, "y");
    }

    public static int kind(Object unit) {
        return (Integer) get("mobile.Unit", unit, "kind");
    }

    /** Whether the piece stands on the unit (tile or rest spot) of the given record. */
    public static boolean at(int piece, int record) {
        return x(unit(piece)) == x(unit(record)) && y(unit(piece)) == y(unit(record));
    }

    public static byte[] ammo() {
        return (byte[]) get("unnamed.Hud", "ammo");
    }

    public static void waitOwnTurn() {
        waitFor("the player's turn", 120000, () -> {
            // Hud states 13 and 14 end the game, so the wait fails at once instead of timing out.
            if (hudState() == 13 || hudState() == 14) {
                throw new AssertionError("the game ended: " + describe());
            }
            return activeSide() == 0 && hudState() == 6;
        });
        sleep(100);
    }

    /** Side 0's pieces and the side counts, for a failure message. */
    public static String describe() {
        StringBuilder b = new StringBuilder("sideCounts " + java.util.Arrays.toString((byte[]) get("unnamed.Hud", "sideCounts")));
        for (int piece = 0; piece < 4; piece++) {
            b.append("; piece ").append(piece).append(" at ").append(x(unit(piece))).append(',').append(y(unit(piece)))
                    .append(" states ").append(java.util.Arrays.toString((byte[]) get("mobile.Unit", unit(piece), "states")));
        }
        return b.toString();
    }

    /** Rolls the given value with item 0 (a use is put back first, so any number of rolls work). */
    public static void roll(int value) {
        waitOwnTurn();
        // Restoring item 0's uses each time lets a test roll any number of times.
        ammo()[0] = 3;
        press(RIGHT_SOFT);
        waitFor("the item menu", () -> hudState() == 16);
        press(FIRE);
        waitFor("the value choice", () -> hudState() == 9);
        // The value cursor starts at 0, so value - 1 presses of the right key select the value.
        pressAll(RIGHT, value - 1);
        assertEquals(value - 1, getInt("unnamed.Hud", "cursor"));
        press(FIRE);
        waitFor("the roll", () -> hudState() != 1 && hudState() != 2 && hudState() != 3 && hudState() != 9);
    }

    /** In state 8, moves the choice to the given piece and fires; waits until the move ends. */
    public static void move(int piece) {
        waitFor("the piece choice", () -> hudState() == 8);
        select(piece);
        press(FIRE);
        // The move is over when Hud leaves states 4 and 8 and the piece's state 0 is back to 0.
        waitFor("the move", 30000, () -> hudState() != 4 && hudState() != 8 && state(piece, 0) == 0);
    }

    /** Moves the choice of states 8 and 11 on with the right key until it is the given piece. */
    public static void select(int piece) {
        // At most eight presses, so a piece that cannot be chosen fails the assertion instead of
        // looping.
        for (int i = 0; i < 8 && getInt("unnamed.Hud", "selectedUnit") != piece; i++) {
            press(RIGHT);
        }
        assertEquals(piece, getInt("unnamed.Hud", "selectedUnit"));
    }

    /** Rolls and moves one piece, the whole way through. */
    public static void rollAndMove(int piece, int value) {
        roll(value);
        move(piece);
    }

    /** The loop position of a track record. */
    public static int loop(int record) {
        return record - TRACK;
    }

    /** The tiles side 0's piece walks from the loop tile it stands on: round the loop, then home. */
    public static int[] path(int from) {
        int[] path = new int[40];
        int n = 0;
        // Loop position 5 is side 0's branch tile. From a loop tile the path runs round to it,
        // then into the columns. From TRACK + 6 that is 31 loop tiles plus 3 column tiles; from
        // TRACK + 5 it is only 64, 65 and 66.
        int idx = from < TRACK + LOOP ? loop(from) : 5;
        while (idx != 5) {
            idx = (idx + 1) % LOOP;
            path[n++] = TRACK + idx;
        }
        // From a column tile the path starts after it: from 64 it is 65 and 66.
        for (int k = Math.max(0, from - 63); k < 3; k++) {
            path[n++] = 64 + k;
        }
        int[] exact = new int[n];
        System.arraycopy(path, 0, exact, 0, n);
        return exact;
    }

    /** A tile where a move may end as planned: no prop or obstacle, and none of side 0's bonuses. */
    public static boolean clean(int tile) {
        Object t = unit(tile);
        // Tiles 37, 40 and 42 are side 0's branch, four-more and jump tiles, where a move would
        // not end as planned.
        return t != null && state(t, 11) == -1 && state(t, 12) == -1 && tile != TRACK + 5 && tile != TRACK + 8 && tile != TRACK + 10;
    }

    /** The loop or column tile a piece stands on, or -1 (a relaunched piece's states do not name it). */
    public static int tileOf(int piece) {
        for (int tile = TRACK; tile < 76; tile++) {
            if (unit(tile) != null && at(piece, tile)) {
                return tile;
            }
        }
        return -1;
    }

    /**
     * Walks side 0's piece to the target tile over the player's turns, ending each move on clean
     * tiles until the target is in reach, then landing on it. Relaunches the piece if it is sent
     * home on the way. Returns when the move that lands on the target has begun.
     */
    public static void walkTo(int piece, int target) {
        for (int turn = 0; turn < 40; turn++) {
            waitOwnTurn();
            // State 5 of 0 means the piece is not out, so a 6 is rolled to launch it.
            if (state(piece, 5) == 0) {
                roll(6);
                move(piece);
                continue;
            }
            assertTrue(describe(), tileOf(piece) != -1);
            int[] path = path(tileOf(piece));
            int distance = -1;
            for (int i = 0; i < path.length; i++) {
                if (path[i] == target) {
                    distance = i + 1;
                }
            }
            assertTrue("target " + target + " is behind piece " + piece, distance > 0);
            if (distance <= 6) {
                roll(distance);
                waitFor("the piece choice", () -> hudState() == 8);
                select(piece);
                press(FIRE);
                return;
            }
            int value = 6;
            // Take the largest value up to 6 whose landing tile is clean.
            while (value > 1 && !clean(path[value - 1])) {
                value--;
            }
            rollAndMove(piece, value);
        }
        fail("piece " + piece + " did not reach " + target);
    }

    /**
     * Plays the player's turns, one move at a time, until a piece of another side stands on a
     * loop tile ahead of piece 0 and holds that tile; returns that piece.
     */
    public static int battleTarget() {
        for (int turn = 0; turn < 30; turn++) {
            if (state(0, 5) == 0) {
                roll(6);
                move(0);
            }
            int[] ahead = path(tileOf(0));
            for (int piece = 4; piece < 16; piece++) {
                int tile = state(piece, 7);
                boolean inReach = false;
                // The last four path entries, the branch tile and the home column, are left out.
                for (int i = 0; i < ahead.length - 4; i++) {
                    inReach |= ahead[i] == tile;
                }
                if (state(piece, 5) == 1 && inReach && at(piece, tile)
                        && (state(tile, 8) << 8 | state(tile, 9) & 0xFF) == 1 << piece) {
                    return piece;
                }
            }
            // One step at a time, so a target is not overtaken before it is checked.
            rollAndMove(0, 1);
            waitOwnTurn();
        }
        throw new AssertionError("no piece of another side came out");
    }
}
