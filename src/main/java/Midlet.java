import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It makes the one game canvas on the first start and shows it again
 * when the game is resumed.
 */
public final class Midlet extends MIDlet {
	private ChessCanvas canvas;

	protected void startApp() {
		// startApp runs again on every resume. Reusing the canvas keeps the game in progress.
		if (canvas == null) {
			canvas = new ChessCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
