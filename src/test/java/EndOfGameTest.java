/*
 * Wins a game with one mating move, then checks the experience it earns. After the MIDlet
 * restarts, the records screen must still show the game, the win, the level and the points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A won game, its experience, and the records kept across a new start. */
public class EndOfGameTest {
	@Test
	public void winRaisesTheLevelAndTheRecordsKeepIt() throws Exception {
		Harness.start();
		Harness.newGame(2);
		Harness.position(new Object[] {"d0", new Integer(9), "a8", new Integer(13), "i0", new Integer(13),
				"e9", new Integer(17)});
		Harness.select("i0");
		Harness.select("i9");
		Harness.waitForReply();
		assertEquals(-1, Harness.getInt("aiState"));
		assertTrue(((Boolean) Harness.get("lastWon")).booleanValue());
		Harness.confirmResult();
		assertEquals(52, Harness.status());
		int points = Harness.getInt("pendingExp");
		// The award is 10 to 19 points, and 10 of them are spent reaching level 2, whose next step
		// needs 14, so 15 points would leave 5.
		assertTrue(points >= 10 && points < 20);
		Harness.waitUntil("panelOpen");
		Harness.waitUntil("expDone");
		int[] levels = (int[]) Harness.get("playerLevels");
		int[] needed = (int[]) Harness.get("expNeeded");
		int[] have = (int[]) Harness.get("expPoints");
		assertEquals(2, levels[1]);
		assertEquals(14, needed[1]);
		assertEquals(points - 10, have[1]);
		// Leaves the page and ends the MIDlet through item 8, as ExitTest does; restart then opens
		// the same record stores.
		Harness.key(-5);
		Harness.menu();
		Harness.pick(8);
		Harness.key(-6);
		Harness.restart();
		Harness.menu();
		Harness.pick(4);
		assertEquals(53, Harness.status());
		assertEquals(1, Harness.getInt("sessionGames"));
		assertEquals(1, Harness.getInt("wins"));
		assertEquals(2, ((int[]) Harness.get("playerLevels"))[1]);
		assertEquals(14, ((int[]) Harness.get("expNeeded"))[1]);
		assertEquals(points - 10, ((int[]) Harness.get("expPoints"))[1]);
	}
}
