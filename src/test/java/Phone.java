import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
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

	static DCWedding start(String settings)
	{
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", settings, "DCWedding" });
		until(() -> GameApp.getInstance() != null);
		app = (DCWedding) GameApp.getInstance();
		return (app);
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

	/** Reads a field of the game's own state, private or not. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name)
	{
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
