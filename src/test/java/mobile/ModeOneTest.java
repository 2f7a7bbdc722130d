package mobile;

import static mobile.Board.*;
import static mobile.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 1: no home columns, a beaten piece leaves the board, the last side standing wins. */
public class ModeOneTest {

    @Test
    public void aBeatenPieceIsTakenOffAndTheLastSideStandingWins() {
        startPlay(1);
        assertEquals(1, getInt("mobile.GameScreen", "playingID"));
        // The game's own array: the writes below change the live counts.
        byte[] counts = (byte[]) get("unnamed.Hud", "sideCounts");
        assertArrayEquals(new byte[] {4, 4, 4, 4}, counts);
        // the two-way tiles of the home columns are taken off the board at once
        waitFor("the columns gone", () -> unit(64) == null && unit(75) == null);

        // fire rolls: the die rises, falls and shows its face (book 12), then the turn goes on
        press(FIRE);
        waitFor("the result", () -> hudState() == 3);
        Object die = get("unnamed.Hud", "leftDie");
        assertEquals(12, call("mobile.RichTextRenderer", die, "getBookIndex"));
        // The face is the item index plus one: a roll of 4 shows item 3.
        assertEquals(getInt("unnamed.Hud", "moveCount") - 1, call("mobile.RichTextRenderer", die, "getItemIndex"));
        waitFor("the roll's end", () -> hudState() != 3);
        if (getInt("unnamed.Hud", "moveCount") >= 5) {
            move(0);
        }

        int victim = battleTarget();
        int tile = state(victim, 7);
        for (int side = 1; side < 4; side++) {
            // Pieces go four to a side, so victim / 4 is its side. Leaving that side one piece and
            // the others none makes this battle end the game.
            counts[side] = (byte) (side == victim / 4 ? 1 : 0);
        }
        walkTo(0, tile);
        waitFor("the battle", 30000, () -> hudState() == 15);
        waitFor("the win screen", 30000, () -> hudState() == 13);
        assertEquals(1, state(victim, 13));
        // The beaten piece is put at 0, 0, off the board.
        assertEquals(0, x(unit(victim)));
        assertEquals(0, y(unit(victim)));
        assertEquals(0, counts[victim / 4]);
        press(FIRE);
        open(0);
    }
}
