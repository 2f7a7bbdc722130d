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
        assertEquals(76, getInt("mobile.GameScreen", "m_playingMax"));
        assertEquals(1, call("mobile.MusicPlayer", null, "getLoopCount"));
        assertEquals(20001, getInt("unnamed.Hud", "nextId"));
        // the view is centred on the active side's first piece
        assertEquals(x(unit(0)), getInt("mobile.TileMap", "targetX"));
        assertEquals(y(unit(0)), getInt("mobile.TileMap", "targetY"));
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
            int slot = ((int[]) get("unnamed.Hud", "slotOffsets"))[side];
            assertSame(unit(side * 4 + slot), get("mobile.TileMap", "target"));
        }
        waitOwnTurn();
    }

    @Test
    public void c_aSixLaunchesAWaitingPieceAndRollsAgain() {
        roll(6);
        assertEquals(6, getInt("unnamed.Hud", "stage"));
        assertEquals("face 6 of book 12", 5, item("leftGauge"));
        waitFor("the piece choice", () -> hudState() == 8);
        press(FIRE);
        assertEquals("fire with nothing chosen", 8, hudState());
        press(RIGHT);
        assertEquals(1, getInt("unnamed.Hud", "selectedUnit"));
        press(LEFT);
        assertEquals(0, getInt("unnamed.Hud", "selectedUnit"));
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

    static int item(String renderer) {
        return (Integer) call("mobile.RichTextRenderer", get("unnamed.Hud", renderer), "getItemIndex");
    }

    @Test
    public void e_landingOnAnotherSidesPieceStartsABattleAndSendsItHome() {
        int target = -1;
        for (int turn = 0; target == -1; turn++) {
            assertTrue("no piece of another side came out", turn < 30);
            for (int piece = 4; piece < 16 && target == -1; piece++) {
                int tile = state(piece, 7);
                if (state(piece, 5) == 1 && tile >= TRACK + 14 && tile < TRACK + LOOP && at(piece, tile)
                        && (state(tile, 8) << 8 | state(tile, 9) & 0xFF) == 1 << piece) {
                    target = piece;
                }
            }
            if (target == -1) {
                rollAndMove(0, 1);
                waitOwnTurn();
            }
        }
        int victim = target;
        int tile = state(victim, 7);
        walkTo(0, tile);
        waitFor("the battle", 30000, () -> hudState() == 15);
        assertEquals(13, call("mobile.RichTextRenderer", get("unnamed.Hud", "pathA"), "getBookIndex"));
        assertEquals(13 + victim / 4, call("mobile.RichTextRenderer", get("unnamed.Hud", "pathB"), "getBookIndex"));
        waitFor("the beaten piece at home", 60000, () -> at(victim, 16 + victim) && state(victim, 5) == 0);
        assertTrue(at(0, tile));
    }
}
