/*
 * Turns two settings switches off, then checks after `Harness.restart()` that both still read
 * false and the settings page still opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The settings page, and its switches kept across a new start. */
public class SettingsTest {
	private static boolean on(String name) throws Exception {
		return ((Boolean) Harness.get(name)).booleanValue();
	}

	@Test
	public void switchesOffStayOffAfterANewStart() throws Exception {
		Harness.start();
		Harness.menu();
		Harness.pick(5);
		assertEquals(23, Harness.status());
		Harness.key(-5);
		assertFalse(on("animationOn"));
		Harness.key(-1);
		// `settingCursor` moves from 0 to 1 and then back to 0, so each key press acts on a
		// different switch.
		assertEquals(1, Harness.getInt("settingCursor"));
		Harness.key(-5);
		assertFalse(on("soundOn"));
		Harness.key(-2);
		assertEquals(0, Harness.getInt("settingCursor"));
		Harness.key(-7);
		Harness.menu();
		Harness.pick(8);
		Harness.key(-6);
		// The switch values must come back from what was kept before the restart, not from the
		// defaults.
		Harness.restart();
		assertFalse(on("animationOn"));
		assertFalse(on("soundOn"));
		Harness.menu();
		Harness.pick(5);
		assertEquals(23, Harness.status());
	}
}
