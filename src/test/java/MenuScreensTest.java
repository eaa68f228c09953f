/*
 * Checks how the main menu wraps and which screens its items open, each test starting from the
 * ready menu that atMenu waits for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The menu's own screens: start, records, help and about and pause. */
public class MenuScreensTest {
	@Before
	public void atMenu() throws Exception {
		Harness.start();
		Harness.menu();
	}

	@Test
	public void logosThenMenuWhoseNineItemsWrap() throws Exception {
		// The canvas first showed screen 0, before the menu.
		assertEquals(0, Harness.firstStatus);
		while (Harness.getInt("mainMenuIndex") != 0) {
			Harness.key(-2);
		}
		// Up from item 0 wraps to 8; key codes 56 and 50, the characters '8' and '2', also move
		// down and up.
		Harness.key(-1);
		assertEquals(8, Harness.getInt("mainMenuIndex"));
		Harness.key(-2);
		Harness.key(56);
		assertEquals(1, Harness.getInt("mainMenuIndex"));
		Harness.key(50);
		assertEquals(0, Harness.getInt("mainMenuIndex"));
	}

	@Test
	public void recordsPageOpensAndClosesToTheMenu() throws Exception {
		Harness.pick(4);
		assertEquals(53, Harness.status());
		Harness.waitUntil("panelOpen");
		Harness.key(-5);
		assertEquals(2, Harness.status());
	}

	@Test
	public void helpAndAboutScrollAndReturn() throws Exception {
		for (int item = 6; item <= 7; item++) {
			Harness.pick(item);
			assertEquals(24, Harness.status());
			// Items 6 and 7 both open screen 24 at scrollPos -50.
			assertEquals(-50, Harness.getInt("scrollPos"));
			Harness.key(-2);
			assertEquals(16, Harness.getInt("scrollSpeed"));
			Harness.key(-7);
			Harness.menu();
		}
	}

	@Test
	public void hidingPausesAndTheRightSoftKeyResumes() throws Exception {
		Harness.pick(5);
		assertEquals(23, Harness.status());
		// hideNotify turns screen 23 into -56, where select does nothing and -7 restores 23.
		Harness.canvas.hideNotify();
		Harness.frame();
		assertEquals(-56, Harness.status());
		Harness.key(-5);
		assertEquals(-56, Harness.status());
		Harness.key(-7);
		assertEquals(23, Harness.status());
		Harness.key(-7);
	}
}
