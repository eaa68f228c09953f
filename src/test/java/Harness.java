import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Starts the real Midlet in MicroEmulator's headless mode and drives its ChessCanvas as the
 * emulator does: keys through keyPressed, while the emulator paints every frame the game asks for.
 */
final class Harness {
	static Midlet midlet;
	static ChessCanvas canvas;
	// the screen the canvas showed when it was first seen
	static int firstStatus;

	static synchronized void start() throws Exception {
		if (canvas != null) {
			return;
		}
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Midlet"});
		for (int wait = 0; wait < 200 && canvas == null; wait++) {
			Thread.sleep(50);
			midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
			if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof ChessCanvas) {
				canvas = (ChessCanvas) Display.getDisplay(midlet).getCurrent();
				firstStatus = status();
			}
		}
	}

	/** Gives the game loop and the emulator's painting about one frame. */
	static void frame() throws Exception {
		Thread.sleep(120);
	}

	static void key(int key) throws Exception {
		canvas.keyPressed(key);
		frame();
	}

	/** Waits for the main menu, skipping its intro, until it takes keys. */
	static void menu() throws Exception {
		waitFor(2);
		if (!((Boolean) get("menuReady")).booleanValue()) {
			canvas.keyPressed(-5);
		}
		for (int wait = 0; wait < 50 && !((Boolean) get("menuReady")).booleanValue(); wait++) {
			frame();
		}
	}

	/** From the ready main menu, moves down to the item and selects it. */
	static void pick(int item) throws Exception {
		while (getInt("mainMenuIndex") != item) {
			key(-2);
		}
		key(-5);
	}

	static int status() throws Exception {
		return getInt("status");
	}

	/** Paints frames until the canvas shows the screen, or fails after about ten seconds. */
	static void waitFor(int status) throws Exception {
		for (int wait = 0; wait < 100; wait++) {
			if (status() == status) {
				return;
			}
			frame();
		}
		throw new AssertionError("screen " + status + " never came; still on " + status());
	}

	/** Waits for a boolean field of the canvas to turn true. */
	static void waitUntil(String name) throws Exception {
		for (int wait = 0; wait < 100 && !((Boolean) get(name)).booleanValue(); wait++) {
			frame();
		}
		if (!((Boolean) get(name)).booleanValue()) {
			throw new AssertionError(name + " never came");
		}
	}

	static Object get(String name) throws Exception {
		Field field = field(name);
		return field.get(field.getDeclaringClass() == ChessCanvas.class && !java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? canvas : null);
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Field field = field(name);
		field.set(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas, value);
	}

	private static Field field(String name) throws Exception {
		Field field = ChessCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
