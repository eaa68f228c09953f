import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Leaving the game, in a JVM of its own since the MIDlet ends. */
public class ExitTest {
	@Test
	public void exitAsksFirstThenEndsTheMidlet() throws Exception {
		Harness.start();
		Harness.menu();
		// Item 8 asks first on screen 98. -7 declines and returns to the main menu on screen 2.
		Harness.pick(8);
		assertEquals(98, Harness.status());
		Harness.key(-7);
		assertEquals(2, Harness.status());
		Harness.pick(8);
		// -6 confirms. The MIDlet ends, so the emulator's current MIDlet is a different one.
		Harness.key(-6);
		assertNotSame(Harness.midlet, MIDletBridge.getCurrentMIDlet());
		assertTrue(MIDletBridge.getCurrentMIDlet() != null);
	}
}
