import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Test helper: starts DCWedding in MicroEmulator (headless, records in memory) and presses the phone's keys. */
final class Phone
{
	static final String SETTINGS = "src/main/midlet/MANIFEST.MF";
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	static DCWedding app;

	/** Starts the MIDlet with the shipped settings, as the phone would. */
	static DCWedding start()
	{
		return (start(SETTINGS));
	}

	/** Starts the MIDlet on a new phone (new records) with these settings; a game still running is left first. */
	static DCWedding start(String settings)
	{
		if (app != null)
			leave();
		// --usesystemclassloader loads the MIDlet with the test's own classes, so statics read
		// here, such as DCWedding.sceneId, are the running game's, and they outlive a run.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", settings, "DCWedding" });
		return (started());
	}

	/** A first start: the language, the trial notice, "Enable sound?" answered with this soft key, the intro cut short. */
	static void toMainMenu(int soundKey)
	{
		start();
		until(() -> DCWedding.sceneId == 16);
		press(LEFT_SOFT);
		// Waiting for the notice's screens as well as the scene keeps the soft key from landing
		// before the notice is built.
		until(() -> DCWedding.sceneId == 9 && get(GameEngine.getTitleScene(), "screens") != null);
		press(LEFT_SOFT);
		until(() -> DCWedding.sceneId == 11);
		press(soundKey);
		until(() -> DCWedding.sceneId == 10);
		press('5');
		press('5');
		until(() -> DCWedding.sceneId == 3);
	}

	/** Leaves the game and starts it again on the same phone: its records stay, its memory does not. */
	static DCWedding restart()
	{
		leave();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return (started());
	}

	private static DCWedding started()
	{
		// leave() cleared the instance, so this waits for the new MIDlet and never returns the old
		// one.
		until(() -> GameApp.getInstance() != null);
		app = (DCWedding) GameApp.getInstance();
		return (app);
	}

	/** True once the phone has closed the game (it called notifyDestroyed). */
	static boolean closed()
	{
		return (MIDletBridge.getMIDletContext(app) == null);
	}

	/** Quits the game as its Exit does (if it has not closed already) and drops the statics a phone loses at exit. */
	private static void leave()
	{
		DCWedding old = app;
		if (!closed())
			Display.getDisplay(old).callSerially(() -> old.quitRequested = true);
		until(Phone::closed);
		// These statics survive in this JVM where a phone would start afresh. Left set, the next
		// run would see the old title scene, high scores and instance.
		for (String name : new String[] { "titleScene", "highScores" })
			set(GameEngine.class, name, null);
		set(GameApp.class, "instance", null);
		DCWedding.sceneId = -1;
	}

	/** Writes a settings file under target/: the shipped one with Config-<n> set to value. */
	static String settings(int n, String value)
	{
		try
		{
			Path file = Paths.get("target", "Config-" + n + "-" + value + ".jad");
			String shipped = new String(Files.readAllBytes(Paths.get(SETTINGS)), "UTF-8");
			// (?m) makes ^ and $ match at each line. value is a regex replacement, so a $ or \ in
			// it is read specially. Without a Config-n line, the file is a plain copy.
			Files.write(file, shipped.replaceAll("(?m)^Config-" + n + ":.*$", "Config-" + n + ": " + value).getBytes("UTF-8"));
			return (file.toString());
		}
		catch (IOException ex)
		{
			throw new AssertionError(ex);
		}
	}

	/** The round's screen (DCWedding's GameScreen), null before the first round. */
	static GameScreen game()
	{
		return (get(app, "gameScene"));
	}

	/** Waits for the round's screen to reach this state and take keys (each screen ignores them for its first 0.8 s). */
	static GameScreen ready(int state)
	{
		until(() -> DCWedding.sceneId == 2 && game().state == state && game().introTimer <= 0);
		return (game());
	}

	/** From the main menu: Play (and the first-play page), the venue (0-4), mode I (0) or II (1), the briefing's 5: the round in play. */
	static GameScreen playRound(int venue, int mode)
	{
		ListMenu[] menus = get(app, "menuScreens");
		until(() -> DCWedding.sceneId == 3 && (int) get(app, "menuIndex") == 0);
		while (menus[0].selectedIndex != 1)
			press(menus[0].selectedIndex < 1 ? '8' : '2');
		press('5');
		// menuIndex 1 is the first-play page, shown only on the first Play of a run.
		if ((int) get(app, "menuIndex") == 1)
			press('5');
		until(() -> (int) get(app, "menuIndex") == 2);
		while (menus[2].selectedIndex != venue)
			press(menus[2].selectedIndex < venue ? '2' : '8');
		press('5');
		until(() -> (int) get(app, "menuIndex") == 4);
		if (mode == 1)
			press('6');               // the list opens on I; 4 from I would wrap round to II
		press('5');
		ready(9);
		press('5');
		until(() -> game().state == 3);
		return (game());
	}

	/** Presses and releases a key, then lets the game run a few frames. */
	static void press(int keyCode)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		settle();
	}

	static void press(char key)
	{
		press((int) key);
	}

	/** Waits until the events queued so far have run, then some more frames. */
	static void settle()
	{
		final boolean[] done = new boolean[1];
		// callSerially runs after every event already queued, so done means the key events have
		// been handled.
		Display.getDisplay(app).callSerially(() -> done[0] = true);
		until(() -> done[0]);
		sleep(150);
	}

	static void until(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			sleep(10);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ex)
		{
		}
	}

	static void set(Class<?> owner, String name, Object value)
	{
		try
		{
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		}
		catch (ReflectiveOperationException ex)
		{
			throw new AssertionError(ex);
		}
	}

	/** Reads a field of the game's own state, private or not. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name)
	{
		// getDeclaredField sees only one class's own fields, so the walk goes up through the
		// superclasses. A Class as owner reads a static field.
		for (Class<?> type = (owner instanceof Class) ? (Class<?>) owner : owner.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return ((T) field.get(owner instanceof Class ? null : owner));
			}
			catch (NoSuchFieldException ex)
			{
			}
			catch (IllegalAccessException ex)
			{
				throw new AssertionError(ex);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
