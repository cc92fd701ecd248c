/*
 * Supplies the game's framework on a full-screen canvas. setApp must run first, since sizes,
 * painting and keys all go through the canvas it creates, and initialize must run before any text
 * is read. Each repaint draws the app into an off-screen frame, copies it out and then overlays
 * the two shown soft-key commands. Key presses reach the app as key codes or, for the soft keys,
 * as command ids. Resources come from the class path, settings and scores from single-record
 * stores, and music and sounds from MIDI players.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/** The game's framework: the full-screen canvas, soft keys, resources, text, settings, records and sound. */
public final class GameEngine
{
	private static final Font softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	private static GameEngine instance = new GameEngine();
	private static Screen screen;
	private static GameApp app;
	private static Image frame;
	private static int runState;

	/**
	 * Maps a command id to {label, icon, type}; leftCommand and rightCommand hold the ids shown,
	 * or -1 for none.
	 */
	private static Hashtable commands = new Hashtable();
	private static int leftCommand = -1;
	private static int rightCommand = -1;

	private static String[][] texts;
	private static int language;

	private static TrialNag titleScene;
	private static HighScores highScores;

	/**
	 * Each is null when nothing is playing.
	 */
	private static Player music;
	private static Player sound;
	private static int musicVolume = 3;
	private static int soundVolume = 3;

	public static GameEngine getInstance()
	{
		return (instance);
	}

	public static void setApp(GameApp gameApp)
	{
		app = gameApp;
		screen = new Screen();
	}

	public static void setVisible(boolean visible)
	{
		if (visible)
			GameApp.setCurrent(screen);
	}

	/** Loads the text of every language shipped as /text/<n>.txt; the first is selected. */
	public static void initialize()
	{
		Vector languages = new Vector();
		byte[] data;
		// Reads /text/0.txt, /text/1.txt and so on, stopping at the first missing number, so a gap
		// hides every later language.
		while ((data = readResource("/text/" + languages.size() + ".txt")) != null)
			languages.addElement(parseText(data));
		texts = new String[languages.size()][];
		languages.copyInto(texts);
		language = 0;
	}

	private static String[] parseText(byte[] data)
	{
		String text;
		try
		{
			// Falls back to the platform's default encoding if UTF-8 can't be used.
			text = new String(data, "UTF-8");
		}
		catch (Exception ex)
		{
			text = new String(data);
		}
		Hashtable lines = new Hashtable();
		int last = 0;
		for (int start = 0, end; start < text.length(); start = end + 1)
		{
			if ((end = text.indexOf('\n', start)) < 0)
				end = text.length();
			String line = text.substring(start, end);
			int equals = line.indexOf('=');
			// Only lines with a key before '=' count. A later line with the same id replaces an
			// earlier one, and trim also drops a trailing carriage return.
			if (equals > 0)
			{
				int id = Integer.parseInt(line.substring(0, equals).trim());
				lines.put(new Integer(id), line.substring(equals + 1).trim());
				last = Math.max(last, id);
			}
		}
		// Ids may be sparse: "3=Play" and "1=Menu" give an array of length 4, with nulls at 0 and
		// 2 that getString turns into "".
		String[] strings = new String[last + 1];
		for (int id = 0; id <= last; ++id)
			strings[id] = (String) lines.get(new Integer(id));
		return (strings);
	}

	// ---- run state, painting ----

	public static void setRunState(int state)
	{
		runState = state;
	}

	public void setFrameDelta(int milliseconds)
	{
		// Ticks the title scene only once getTitleScene has created it.
		if (titleScene != null)
			titleScene.tick(milliseconds);
	}

	public static void refresh()
	{
		// Run state 0 skips painting. serviceRepaints waits for the paint to finish, so refresh
		// has drawn the frame before it returns.
		if (runState == 0)
			return;
		screen.repaint();
		screen.serviceRepaints();
	}

	/** '0'..'9', '*' and '#' as they are, else the game action as the key of its digit (UP 50, LEFT 52, FIRE 53, RIGHT 54, DOWN 56), else 0. */
	public static int getKeyChar(int keyCode)
	{
		if (((keyCode >= '0') && (keyCode <= '9')) || (keyCode == '*') || (keyCode == '#'))
			return (keyCode);
		int action;
		try
		{
			// getGameAction throws for a code that is no key, and that gives 0 like an unmapped
			// key.
			action = screen.getGameAction(keyCode);
		}
		catch (Exception ex)
		{
			return (0);
		}
		switch (action)
		{
			case Canvas.UP:
				return ('2');
			case Canvas.LEFT:
				return ('4');
			case Canvas.FIRE:
				return ('5');
			case Canvas.RIGHT:
				return ('6');
			case Canvas.DOWN:
				return ('8');
		}
		return (0);
	}

	public static int getKeyDigit(int keyCode)
	{
		// '7' gives 7; any other code gives -1.
		return (((keyCode >= '0') && (keyCode <= '9')) ? (keyCode - '0') : -1);
	}

	/** The full-screen canvas: keeps the last frame, paints the app and the shown soft keys, hands keys on. */
	private static final class Screen extends Canvas
	{
		Screen()
		{
			setFullScreenMode(true);
		}

		protected void paint(Graphics g)
		{
			int width = getWidth();
			int height = getHeight();
			// The frame is rebuilt whenever the canvas size changes, so the app always draws at
			// the current size.
			if ((frame == null) || (frame.getWidth() != width) || (frame.getHeight() != height))
				frame = Image.createImage(width, height);
			Graphics frameGraphics = frame.getGraphics();
			app.paint(frameGraphics);
			g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setFont(softKeyFont);
			// The soft keys are drawn after the frame is copied, so the app's drawing never covers
			// them.
			paintSoftKey(g, leftCommand, 2, Graphics.LEFT | Graphics.BOTTOM);
			paintSoftKey(g, rightCommand, width - 2, Graphics.RIGHT | Graphics.BOTTOM);
		}

		private void paintSoftKey(Graphics g, int commandId, int x, int anchor)
		{
			Object[] command = (Object[]) commands.get(new Integer(commandId));
			if (command == null)
				return;
			int y = getHeight() - 1;
			// An icon replaces the label. Otherwise the label is drawn black one pixel down and
			// right, then white on top, as a shadow.
			if (command[1] != null)
			{
				g.drawImage((Image) command[1], x, y, anchor);
				return;
			}
			g.setColor(0x000000);
			g.drawString((String) command[0], x + 1, y + 1, anchor);
			g.setColor(0xFFFFFF);
			g.drawString((String) command[0], x, y, anchor);
		}

		protected void keyPressed(int keyCode)
		{
			// -6 and -7 are the left and right soft keys, and -2 marks any other key, which goes
			// to the app as a press (action 0). A soft key with no shown command (-1) is dropped;
			// one with a command is sent as its id with action 3.
			int commandId = (keyCode == -6) ? leftCommand : (keyCode == -7) ? rightCommand : -2;
			if (commandId == -2)
				app.handleInput(keyCode, 0);
			else if (commandId != -1)
				app.handleInput(commandId, 3);
		}

		protected void keyReleased(int keyCode)
		{
			// Soft-key releases are swallowed, since their presses were sent as commands.
			if ((keyCode != -6) && (keyCode != -7))
				app.handleInput(keyCode, 1);
		}
	}

	// ---- soft keys ----

	/** type 0 shows on the left soft key, 2 and 3 on the right; textId -2 gives no label. */
	public static void setCommand(int commandId, int textId, Image icon, int type)
	{
		// The label is looked up in the current language at registration. A language change
		// therefore needs the command set again or relabelled through setCommandLabel. Registering
		// an id again replaces it.
		commands.put(new Integer(commandId), new Object[] { getString(textId), icon, new Integer(type) });
	}

	public static void setCommandLabel(int commandId, String label)
	{
		Object[] command = (Object[]) commands.get(new Integer(commandId));
		if (command != null)
			command[0] = label;
	}

	/** Shows a registered command: position 0 by its type, 1 left, 3 right. */
	public static void addCommand(int commandId, int position)
	{
		Object[] command = (Object[]) commands.get(new Integer(commandId));
		if (command == null)
			return;
		// Type 0 resolves to the left key and any other type to the right; any position other than
		// 1 sets the right key.
		if (position == 0)
			position = (((Integer) command[2]).intValue() == 0) ? 1 : 3;
		if (position == 1)
			leftCommand = commandId;
		else
			rightCommand = commandId;
	}

	public static void clearCommands()
	{
		leftCommand = -1;
		rightCommand = -1;
	}

	public static void resetState()
	{
		clearCommands();
	}

	/** MicroEmulator's default device has no Back key of its own: nothing to switch. */
	public static void setBackEnabled(boolean enabled)
	{
	}

	public static int getSoftKeyHeight()
	{
		return (softKeyFont.getHeight() + 2);
	}

	// ---- sizes ----

	public static int getWidth()
	{
		return (screen.getWidth());
	}

	public static int getHeight()
	{
		return (screen.getHeight());
	}

	// ---- resources ----

	private static byte[] readResource(String name)
	{
		try
		{
			InputStream in = GameEngine.class.getResourceAsStream(name);
			if (in == null)
				return (null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reads until read returns 0 or -1; a missing resource or any failure gives null.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return (out.toByteArray());
		}
		catch (Exception ex)
		{
			return (null);
		}
	}

	/** The bytes of resource (file << 16) | entry, stored at /res/<file>/<entry>; null if absent. */
	public static byte[] loadData(int resourceId)
	{
		// The unsigned shift keeps the file number non-negative; for example, 0x00020005 reads
		// /res/2/5.
		return (readResource("/res/" + (resourceId >>> 16) + "/" + (resourceId & 0xFFFF)));
	}

	public static DataInputStream openResource(int resourceId)
	{
		byte[] data = loadData(resourceId);
		return ((data == null) ? null : new DataInputStream(new ByteArrayInputStream(data)));
	}

	public static Image getImage(int resourceId)
	{
		// -1 means no image; data that fails to decode also gives null.
		byte[] data = (resourceId == -1) ? null : loadData(resourceId);
		if (data == null)
			return (null);
		try
		{
			return (Image.createImage(data, 0, data.length));
		}
		catch (Exception ex)
		{
			return (null);
		}
	}

	// ---- text and settings ----

	public static String getString(int textId)
	{
		String[] strings = texts[language];
		// Negative, out-of-range and missing ids all give "", never null.
		if ((textId < 0) || (textId >= strings.length) || (strings[textId] == null))
			return ("");
		return (strings[textId]);
	}

	/** Fills {0}, {1}, ... with the arguments. */
	public static String format(String text, String[] arguments)
	{
		for (int i = 0; i < arguments.length; ++i)
		{
			String key = "{" + i + "}";
			int at;
			// Replaces every occurrence, arguments in order: format("{0} of {1}", {"3", "5"})
			// gives "3 of 5". An argument that itself contains "{1}" gets filled by the later
			// pass.
			while ((at = text.indexOf(key)) >= 0)
				text = text.substring(0, at) + arguments[i] + text.substring(at + key.length());
		}
		return (text);
	}

	/** Per language: its name (text 0) and its Select label (text 108). */
	public static String[][] getLanguages()
	{
		String[][] languages = new String[texts.length][];
		for (int i = 0; i < texts.length; ++i)
			languages[i] = new String[] { texts[i][0], texts[i][108] };
		return (languages);
	}

	public static void selectLanguage(int index)
	{
		language = index;
	}

	public static int getDefaultLanguage()
	{
		// Throws if Config-7 is missing or not a number.
		return (Integer.parseInt(getConfig(7)));
	}

	/** The manifest setting Config-<n>, or null. */
	public static String getConfig(int n)
	{
		return (app.getAppProperty("Config-" + n));
	}

	// ---- records: one record store a name, holding one record ----

	public static byte[] loadData(String name)
	{
		try
		{
			// With false, a missing store throws, which gives null. Record 1 is the first record a
			// store gets.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return (data);
		}
		catch (Exception ex)
		{
			return (null);
		}
	}

	public static void saveData(String name, byte[] data)
	{
		saveData(name, data, data.length);
	}

	public static void saveData(String name, byte[] data, int length)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The first save adds record 1 and later saves overwrite it. length allows saving just
			// the front of a larger buffer, and failures are dropped silently.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, length);
			else
				store.setRecord(1, data, 0, length);
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	// ---- scenes made once ----

	public static TrialNag getTitleScene()
	{
		if (titleScene == null)
			titleScene = new TrialNag();
		return (titleScene);
	}

	public static HighScores getHighScores()
	{
		if (highScores == null)
			highScores = new HighScores();
		return (highScores);
	}

	// ---- sound: volume 0..5, 0 = off ----

	private static Player play(int resourceId, int loops, int volume)
	{
		byte[] data;
		// Volume 0 returns before loading anything, so a muted sound costs nothing.
		if ((volume == 0) || ((data = loadData(resourceId)) == null))
			return (null);
		try
		{
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			// Realizing first makes the player's controls available before the loop count and
			// volume are set.
			player.realize();
			player.setLoopCount(loops);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume * 20);
			player.start();
			return (player);
		}
		catch (Exception ex)
		{
			return (null);
		}
	}

	private static void close(Player player)
	{
		if (player != null)
			player.close();
	}

	public static void playMusic(int resourceId, int loops)
	{
		stopMusic();
		music = play(resourceId, loops, musicVolume);
	}

	public static void playSound(int resourceId, int loops)
	{
		// Only one sound plays at a time: a new one closes the last.
		close(sound);
		sound = play(resourceId, loops, soundVolume);
	}

	public static void stopMusic()
	{
		close(music);
		music = null;
	}

	public static void setMusicVolume(int volume)
	{
		musicVolume = volume;
		// Music set to 0 stops at once. Any other new volume, for music or sound, reaches only
		// players started afterwards.
		if (volume == 0)
			stopMusic();
	}

	public static void setSoundVolume(int volume)
	{
		soundVolume = volume;
	}

	public static void suspend()
	{
		stopAll();
	}

	public static void stopAll()
	{
		stopMusic();
		close(sound);
		sound = null;
	}

	public static void release()
	{
		stopAll();
	}
}
