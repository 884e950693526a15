package alretor.transfer.clientme.screen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import alretor.transfer.clientme.util.TransferClient;

/**
 * Splash screen showing the version. It gives way to the next screen once finish is called and
 * the shortest time has passed, at once after a key press, or by itself at the longest time.
 */
public final class SplashCanvas extends Canvas {
	private final TransferClient context;
	private final long startTime = System.currentTimeMillis();
	private final long minTime;
	private final Displayable next;
	private final Timer timer = new Timer();
	private boolean finished = false;
	private boolean aborted = false;
	private boolean shown = false;

	public SplashCanvas(TransferClient context, long minTime, long maxTime, Displayable next) {
		this.context = context;
		this.minTime = minTime;
		this.next = next;
		schedule(maxTime);
	}

	protected final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		g.setFont(context.getFont());
		g.drawString(TransferClient.getVersion(), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
	}

	/**
	 * The screens are built: show the next one when the shortest time is over, or at once on a
	 * key press. Returns once the next screen is shown, so that isAborted tells whether a key was
	 * pressed while the splash was up.
	 */
	public final synchronized void finish() {
		finished = true;
		if (aborted) {
			showNext();
		} else if (!shown) {
			schedule(minTime - (System.currentTimeMillis() - startTime));
		}
		try {
			while (!shown) {
				wait();
			}
		} catch (InterruptedException e) {
			// Stop waiting; the timer still shows the next screen.
		}
	}

	public final synchronized boolean isAborted() {
		return aborted;
	}

	protected final synchronized void keyPressed(int keyCode) {
		aborted = true;
		if (finished) {
			showNext();
		}
	}

	private void schedule(long delay) {
		timer.schedule(new TimerTask() {
			public void run() {
				showNext();
			}
		}, Math.max(0, delay));
	}

	private synchronized void showNext() {
		if (!shown) {
			shown = true;
			timer.cancel();
			context.getDisplay().setCurrent(next);
			notifyAll();
		}
	}
}
