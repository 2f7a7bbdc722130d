/*
 * Plays one game in mode 0 on side 0, started once before all tests; the tests run in name order
 * and share it, each picking up the pieces, items and turn the previous one left, and most end on
 * waitOwnTurn so the next begins on the player's turn. Pieces 0 to 15 have home tile 16 plus their
 * index, and loop tiles start at TRACK.
 */
package mobile;

import static mobile.Board.*;
import static mobile.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game in mode 0 on side 0, played with the keys on the shipped board, one rule a step. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void play() {
        startPlay(0);
    }

    @Test
    public void a_fireOnTheSideMenuStartsPlayOnTheBoard() {
        assertEquals(0, getInt("mobile.GameScreen", "playingID"));
        assertEquals(76, getInt("mobile.GameScreen", "sceneCount"));
        assertEquals(1, call("mobile.MusicPlayer", null, "getLoopingSong"));
        assertEquals(20001, getInt("unnamed.Hud", "nextId"));
        // the view is centred on the active side's first piece
        assertEquals(x(unit(0)), getInt("mobile.TileMap", "targetX"));
        assertEquals(y(unit(0)), getInt("mobile.TileMap", "targetY"));
        // Pieces come in fours per side, so piece 9 has kind 13 + 9 / 4 = 15 and starts on tile
        // 25.
        for (int piece = 0; piece < 16; piece++) {
            assertEquals(13 + piece / 4, kind(unit(piece)));
            assertTrue(at(piece, 16 + piece));
        }
    }

    @Test
    public void b_theComputerSidesPlayInTurnAndTheViewFollowsThem() {
        roll(1);
        for (int side = 1; side < 4; side++) {
            int s = side;
            waitFor("side " + side, 30000, () -> activeSide() == s && hudState() == 1);
            // The view follows the side's piece at its slot offset: with offset 1, side 2 is
            // followed through unit 2 * 4 + 1 = 9.
            int slot = ((int[]) get("unnamed.Hud", "slotOffsets"))[side];
            assertSame(unit(side * 4 + slot), get("mobile.TileMap", "target"));
        }
        waitOwnTurn();
    }

    @Test
    public void c_aSixLaunchesAWaitingPieceAndRollsAgain() {
        roll(6);
        assertEquals(6, getInt("unnamed.Hud", "stage"));
        assertEquals("face 6 of book 12", 5, item("leftDie"));
        waitFor("the piece choice", () -> hudState() == 8);
        // Fire before any piece is picked must leave the piece choice open at state 8.
        press(FIRE);
        assertEquals("fire with nothing chosen", 8, hudState());
        press(RIGHT);
        assertEquals(1, getInt("unnamed.Hud", "selectedUnit"));
        press(LEFT);
        assertEquals(0, getInt("unnamed.Hud", "selectedUnit"));
        // Piece 0 leaves home for the first loop tile, TRACK + 6, and its state 5 goes from 0 to
        // 1; the six gives another roll, hence the wait.
        move(0);
        assertTrue(at(0, TRACK + 6));
        assertEquals(1, state(0, 5));
        waitOwnTurn();
    }

    @Test
    public void d_ownTilesGiveFourMoreMovesOrAJump() {
        // from the first tile (loop 6) two moves end on loop 8, four more moves on to loop 12
        rollAndMove(0, 2);
        assertTrue(at(0, TRACK + 12));
        waitOwnTurn();
        roll(6);
        move(1);
        assertTrue(at(1, TRACK + 6));
        // four moves end on loop 10, whose jump goes on to loop 13
        rollAndMove(1, 4);
        assertTrue(at(1, TRACK + 13));
        waitOwnTurn();
    }

    /**
     * Item indexes count from 0, so a die face is its item plus one: face 6 reads 5.
     */
    static int item(String renderer) {
        return (Integer) call("mobile.RichTextRenderer", get("unnamed.Hud", renderer), "getItemIndex");
    }

    @Test
    public void e_landingOnAnotherSidesPieceStartsABattleAndSendsItHome() {
        int victim = battleTarget();
        int tile = tileOf(victim);
        // Piece 0 is walked onto the victim's tile; hud state 15 is the battle, drawn with book 13
        // for side 0 and book 13 + victim / 4 for the victim, 15 for piece 9.
        walkTo(0, tile);
        waitFor("the battle", 30000, () -> hudState() == 15);
        assertEquals(13, call("mobile.RichTextRenderer", get("unnamed.Hud", "pathA"), "getBookIndex"));
        assertEquals(13 + victim / 4, call("mobile.RichTextRenderer", get("unnamed.Hud", "pathB"), "getBookIndex"));
        // The loser ends on its home tile with state 5 back to 0, while piece 0 keeps the tile.
        waitFor("the beaten piece at home", 60000, () -> at(victim, 16 + victim) && state(victim, 5) == 0);
        assertTrue(at(0, tile));
    }

    /**
     * Sums the remaining uses over all item slots.
     */
    static int ammoTotal() {
        int total = 0;
        for (byte uses : ammo()) {
            total += uses;
        }
        return total;
    }

    @Test
    public void f_propsAppearEverySeventhOwnTurnAndLandingOnOneAppliesIt() {
        waitOwnTurn();
        set("unnamed.Hud", "tickCount", 6);
        // tickCount was set to 6 just before, so this own turn takes it to 7, the turn on which
        // props appear.
        rollAndMove(0, 1);
        waitOwnTurn();
        assertEquals(7, getInt("unnamed.Hud", "tickCount"));
        // each prop lies on a free loop tile from record 32 on, which names it
        int best = -1, bestDistance = 99, bestPiece = -1;
        // Free loop tiles read -1 in field 11; for every prop, the nearest one along the path of
        // piece 0 or 1, if on the track, is kept, with 99 as the starting distance.
        for (int tile = TRACK; tile < TRACK + LOOP; tile++) {
            if (state(tile, 11) == -1) {
                continue;
            }
            assertEquals(11, kind(unit(prop(tile))));
            for (int piece : new int[] {0, 1}) {
                if (state(piece, 5) == 1 && tileOf(piece) >= TRACK) {
                    int[] path = path(tileOf(piece));
                    for (int i = 0; i < path.length; i++) {
                        if (path[i] == tile && i < bestDistance) {
                            best = tile;
                            bestDistance = i;
                            bestPiece = piece;
                        }
                    }
                }
            }
        }
        assertTrue("no prop ahead of a piece", best != -1);
        int tile = best, piece = bestPiece;
        // The prop's animation selects the effect checked in the switch below: 0 sends the piece
        // home, 1 adds one item use, 2 sets a shield of 7 in field 12, and any other value freezes
        // the piece with 7 in field 11.
        int effect = (Integer) get("mobile.Unit", unit(prop(tile)), "animation");
        // every roll of walkTo leaves item 0 with two uses
        int before = 2 + ammo()[1] + ammo()[2] + ammo()[3];
        walkTo(piece, tile);
        waitFor("the prop taken", 30000, () -> state(tile, 11) == -1);
        switch (effect) {
            case 0:
                waitFor("the walk home", 30000, () -> at(piece, 16 + piece) && state(piece, 5) == 0);
                break;
            case 1:
                waitFor("an extra item use", () -> ammoTotal() == before + 1);
                break;
            case 2:
                waitFor("the shield", () -> state(piece, 12) == 7);
                break;
            default:
                waitFor("the frozen turn", () -> state(piece, 11) == 7);
        }
    }

    @Test
    public void g_itemsTwoDiceCopyAndObstacleEachUseOneUse() {
        waitOwnTurn();
        // With item 1 at zero uses, right soft, right and fire leave the hud in state 16 instead
        // of rolling; with three uses the same fire sets a bonus roll and spends one.
        ammo()[1] = 0;
        press(RIGHT_SOFT);
        press(RIGHT);
        press(FIRE);
        assertEquals("an item with no uses", 16, hudState());
        ammo()[1] = 3;
        press(FIRE);
        assertTrue((Boolean) get("unnamed.Hud", "bonusRoll"));
        assertEquals(2, ammo()[1]);
        waitFor("the two dice", () -> hudState() != 1 && hudState() != 2 && hudState() != 3);
        assertEquals(5, getInt("unnamed.Hud", "stage"));
        // Two dice move by the sum of their faces: items 2 and 4 give 3 + 5 = 8.
        int total = getInt("unnamed.Hud", "moveCount");
        assertEquals(item("leftDie") + 1 + item("rightDie") + 1, total);
        waitFor("a piece to move", () -> hudState() == 8);
        press(RIGHT);
        press(FIRE);

        // a piece walks up behind a prop; its copy walks over the prop and takes it
        waitOwnTurn();
        int piece = -1, propTile = -1, behind = -1;
        // A waiting piece is first launched with a six, then the first kind-11 prop within the
        // loop along its path is sought, with a clean start tile at most seven steps before it; j
        // of -1 means the piece's own tile, so a prop at index 2 tries path[1], path[0], then the
        // piece's tile.
        for (int p = 0; p < 4 && piece == -1; p++) {
            if (state(p, 5) == 0) {
                // a piece on its first tile has every loop tile ahead
                roll(6);
                move(p);
            }
            int from = tileOf(p);
            if (from >= TRACK && from < TRACK + LOOP) {
                int[] path = path(from);
                for (int i = 0; i < path.length && piece == -1; i++) {
                    if (path[i] < TRACK + LOOP && state(path[i], 11) != -1 && kind(unit(prop(path[i]))) == 11) {
                        // the copy walks eight tiles: start it from at most seven tiles before the prop
                        for (int j = i - 1; j >= Math.max(-1, i - 7) && piece == -1; j--) {
                            if (j == -1 || clean(path[j])) {
                                piece = p;
                                propTile = path[i];
                                behind = j == -1 ? from : path[j];
                            }
                        }
                    }
                }
            }
        }
        assertTrue("no prop ahead of a piece: " + describe(), piece != -1);
        int type = (Integer) get("mobile.Unit", unit(prop(propTile)), "animation");
        if (behind != tileOf(piece)) {
            walkTo(piece, behind);
        }
        int walker = piece;
        waitFor("the walk", 30000, () -> hudState() != 4 && state(walker, 0) == 0);
        waitOwnTurn();
        Object original = unit(piece);
        int x = x(original), y = y(original);
        // Item 2, two places right, is the copy: it needs a piece chosen in state 11 and spends
        // one use.
        press(RIGHT_SOFT);
        pressAll(RIGHT, 2);
        press(FIRE);
        waitFor("the piece choice", () -> hudState() == 11);
        select(piece);
        int copies = ammo()[2];
        press(FIRE);
        assertEquals(copies - 1, ammo()[2]);
        // The copy appears as unit 20000 of kind 18, walks on from the piece and is removed,
        // leaving the original where it stood.
        Object copy = unit(20000);
        assertEquals(18, kind(copy));
        waitFor("the copy's walk", 30000, () -> unit(20000) == null);
        waitOwnTurn();
        assertEquals(x, x(original));
        assertEquals(y, y(original));
        assertEquals("the prop taken by the copy", -1, state(propTile, 11));
        assertEquals("its type can come again", 0, getInt("unnamed.Hud", "flagBits") & 1 << type);

        int obstacles = ammo()[3];
        // Item 3, the obstacle, asks for a tile in state 12; right must move the choice to another
        // tile before fire places an obstacle of kind 19 on it.
        press(RIGHT_SOFT);
        pressAll(RIGHT, 3);
        press(FIRE);
        waitFor("the tile choice", () -> hudState() == 12);
        int first = getInt("unnamed.Hud", "selectedUnit");
        press(RIGHT);
        int tile = getInt("unnamed.Hud", "selectedUnit");
        assertNotEquals(first, tile);
        press(FIRE);
        assertEquals(obstacles - 1, ammo()[3]);
        int obstacle = prop(tile);
        assertEquals(19, kind(unit(obstacle)));
        assertEquals(x(unit(tile)), x(unit(obstacle)));
        waitOwnTurn();
    }

    @Test
    public void h_aPieceAtTheEndOfItsHomeColumnWalksHomeAndTheLastOneWins() {
        ((byte[]) get("unnamed.Hud", "sideCounts"))[0] = 3;
        int piece = 0;
        // Piece 0 is the default; a loop piece from 1 to 3 with field 8 at 0 replaces it when the
        // current pick is waiting or its path is longer.
        for (int p = 1; p < 4; p++) {
            if (state(p, 5) == 1 && state(p, 8) == 0 && tileOf(p) >= TRACK && tileOf(p) < TRACK + LOOP
                    && (state(piece, 5) == 0 || path(tileOf(p)).length < path(tileOf(piece)).length)) {
                piece = p;
            }
        }
        walkTo(piece, 66);
        int finisher = piece;
        // Reaching tile 66 leads the piece home, which raises the count to 4 and shows the win
        // screen, state 13.
        waitFor("the finish", 60000, () -> at(finisher, 16 + finisher));
        assertEquals(4, ((byte[]) get("unnamed.Hud", "sideCounts"))[0]);
        waitFor("the win screen", () -> hudState() == 13);
        waitFor("the win banner", () -> count(0xF0D020, 40, 90, 160, 70) > 5000);
        press(FIRE);
        open(0);
        assertEquals(2, engineState());
        assertEquals(0, call("mobile.MusicPlayer", null, "getLoopingSong"));
    }

    /** The id of the prop or obstacle on a tile. */
    static int prop(int tile) {
        // Field 11 gives the high byte and field 12 the low byte: 78 and 32 give 78 << 8 | 32 =
        // 20000.
        return state(tile, 11) << 8 | state(tile, 12) & 0xFF;
    }
}
