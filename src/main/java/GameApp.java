/*
 * Runs a MIDlet game loop in which each frame is a run callback that re-queues itself through
 * Display.callSerially until the app is paused or asked to quit. startApp and pauseApp coordinate
 * with the running frame through the synchronized flags resumePending and loopQueued, so that at
 * most one callback is scheduled and a resume cannot be lost. Frame timing comes from an
 * eight-slot ring of deltas. Subclasses supply drawing, updating, input and state changes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameApp extends MIDlet implements Runnable {
	private long lastTickTime;
	
	private int frameIndex;
	private int[] frameTimes;
	private int timeAccumulator;
	
	private boolean initialized;
	private boolean resourcesLoaded;
	
	public boolean quitRequested;
	private boolean destroyed;
	
	private boolean paused;
	private boolean resumePending;
	/**
	 * True while a run callback is scheduled; startApp checks it so it never queues a second loop.
	 */
	private boolean loopQueued;
	
	private static GameApp instance;
	private static Thread gameThread;
	
	/**
	 * Static so skipNextFrameTime can set it; for one frame it stops the last raw delta from being
	 * passed to the engine.
	 */
	private static boolean skipNextTiming;
	private boolean stopped = false;
	
	public GameApp() {
		instance = this;
		GameEngine.setApp(this);
	}

	public static GameApp getInstance() {
		return instance;
	}

	public void run() {
		try {
			if (stopped) {
				GameEngine.stopAll();
				GameEngine.release();
			} else {
				// On the first frame the buffer is allocated before resetTiming, which writes into
				// it.
				if (!resourcesLoaded) {
					frameTimes = new int[8];
					resetTiming();
					GameEngine.initialize();
					setState(2);
					resourcesLoaded = true;
				}

				if (resumePending) {
					synchronized (this) {
						// a pauseApp waits for the resume to end, or has already cancelled it
						if (resumePending) {
							setState(1);
							GameEngine.setRunState(1);
							paused = false;
							resumePending = false;
						}
					}
					GameEngine.refresh();
				}

				if (!paused && !quitRequested) {
					// Called even when the delta is skipped, so the ring buffer still advances.
					int frameTime = averageFrameTime();
					if (!skipNextTiming) {
						GameEngine.getInstance().setFrameDelta(getLastFrameTime());
					}

					skipNextTiming = false;
					update(frameTime);
					GameEngine.setRunState(2);
					GameEngine.refresh();
				}

				Thread.sleep(1L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Exceptions are caught above, so a failing frame still re-queues the loop.
			if (!quitRequested && !paused) {
				Display.getDisplay(this).callSerially(this);
			} else {
				synchronized (this) {
					// a startApp during this frame saw the loop still queued: resume now, or the game stays stopped
					loopQueued = resumePending && !quitRequested;
					if (loopQueued) {
						Display.getDisplay(this).callSerially(this);
					}
				}
			}

		}

		// destroyApp(false), as called by openUrl, leaves destroyed false, so this frame finishes
		// the shutdown and calls notifyDestroyed.
		if (quitRequested && !destroyed) {
			GameEngine.stopAll();
			GameEngine.release();
			setState(3);
			notifyDestroyed();
		}

	}

	public void destroyApp(boolean forced) throws MIDletStateChangeException {
		GameEngine.stopAll();
		GameEngine.release();
		destroyed = forced;
		quitRequested = true;
		if (forced) {
			setState(3);

			try {
				if (gameThread != null) {
					gameThread.join();
					gameThread = null;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Clearing resumePending under the lock cancels a resume that startApp queued but run has not
	 * yet applied.
	 */
	public synchronized void pauseApp() {
		resumePending = false;
		if (!paused) {
			GameEngine.suspend();
			GameEngine.stopAll();
			setState(0);
			GameEngine.setRunState(0);
			paused = true;
		}

	}

	/**
	 * The first call shows the engine and starts the loop. After a pause, lastTickTime is reset so
	 * the paused interval is not counted as a frame delta, and a new callback is queued only if
	 * none is pending.
	 */
	public void startApp() throws MIDletStateChangeException {
		if (initialized && paused) {
			lastTickTime = System.currentTimeMillis();
			resumePending = true;
			synchronized (this) {
				if (paused && !loopQueued) {
					loopQueued = true;
					Display.getDisplay(this).callSerially(this);
				}
			}

		} else {
			if (!initialized) {
				GameEngine.setVisible(true);
				synchronized (this) {
					if (!loopQueued) {
						loopQueued = true;
						Display.getDisplay(this).callSerially(this);
					}
				}

				initialized = true;
			}

		}
	}

	public abstract void paint(Graphics g);

	public abstract void update(int frameTime);

	public abstract void handleInput(int keyCode, int action);

	public abstract void setState(int state);

	public abstract String[][] getTextTable();

	public abstract String formatScore(int score);

	public ListMenu createRenderer() {
		return new ListMenu();
	}

	/**
	 * Seeds all eight slots with 40 ms, so the sum is 320 and the average is 40 ms from the first
	 * frame.
	 */
	public final void resetTiming() {
		lastTickTime = System.currentTimeMillis();
		frameIndex = 0;

		for (int i = 0; i < 8; ++i) {
			frameTimes[i] = 40;
		}

		timeAccumulator = 320;
	}

	// Keeps a running sum of the last eight frame deltas (each capped at 500 ms) and returns their average.
	public final int averageFrameTime() {
		long currentTime = System.currentTimeMillis();
		int delta = (int) (currentTime - lastTickTime);
		lastTickTime = currentTime;
		// The capped old value is subtracted because slots hold raw deltas. Example: from the
		// seeded state, a 700 ms delta gives 320 - 40 + 500 = 780, so 780 >> 3 = 97.
		timeAccumulator -= Math.min(frameTimes[frameIndex], 500);
		timeAccumulator += Math.min(delta, 500);
		frameTimes[frameIndex] = delta;
		// The & 7 wraps the index from 7 back to 0.
		frameIndex = frameIndex + 1 & 7;
		return timeAccumulator >> 3;
	}

	/**
	 * Returns the raw, uncapped delta of the most recent slot; after a wrap to index 0 it reads
	 * slot 7.
	 */
	public final int getLastFrameTime() {
		int index = frameIndex - 1;
		if (index < 0) {
			index = 7;
		}

		return frameTimes[index];
	}

	public static void setCurrent(Displayable displayable) {
		Display.getDisplay(instance).setCurrent(displayable);
	}

	/**
	 * On success it also calls destroyApp(false), which sets quitRequested. It returns false if
	 * either call throws.
	 */
	public static boolean openUrl(String url) {
		boolean success = true;

		try {
			instance.platformRequest(url);
			instance.destroyApp(false);
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	public static void skipNextFrameTime() {
		skipNextTiming = true;
	}
}
