/*
 * Drives the game with the phone's keys and checks menus, text, sound, options, scores and the
 * more-games list, each test starting with Phone.start. Helpers walk the start-up steps (language
 * list, trial notice, sound question, intro) to the main menu, scene 3. From there they open jobs
 * by item action and return with the right soft key. State is read straight from fields by name.
 * Phone.restart keeps the records, so later starts skip the language list and are checked to keep
 * settings and scores.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The jobs the menus offer, from the start, with the phone's keys and soft keys. */
public class MenuTest
{
	private static final int MENU_MUSIC = 131075;
	/**
	 * Collects the text of each message the emulator reports. It is filled by the listener
	 * registered below and lasts for the whole class.
	 */
	private static final List<String> reported = new Vector<>();

	static
	{
		Message.addListener((level, title, text, error) -> reported.add(text));
	}

	/** A start up to the intro: language n of the list (-1: a later start, no list), the trial notice's OK, "Enable sound?". */
	private static void toIntro(int language, int soundKey)
	{
		// -1 skips the language list, for starts after one was chosen; each '8' moves the
		// highlight down one language.
		if (language >= 0)
		{
			Phone.until(() -> DCWedding.sceneId == 16);
			for (int i = 0; i < language; ++i)
				Phone.press('8');
			Phone.press(Phone.LEFT_SOFT);
		}
		// Waits until the notice has built its screen, so that OK lands on it.
		Phone.until(() -> DCWedding.sceneId == 9 && Phone.get(GameEngine.getTitleScene(), "screen") != null);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> DCWedding.sceneId == 11);
		// The left soft key answers yes to sound, the right no.
		Phone.press(soundKey);
		Phone.until(() -> DCWedding.sceneId == 10);
	}

	/** The intro cut short with 5, then Skip, to the main menu. */
	private static void toMenu(int language, int soundKey)
	{
		toIntro(language, soundKey);
		Phone.press('5');
		// Once 5 has cut the intro short, it offers command 14 (Skip) on the left soft key.
		Phone.until(() -> softKey(true) == 14);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> DCWedding.sceneId == 3);
		Phone.settle();
	}

	private static int softKey(boolean left)
	{
		return (Phone.get(GameEngine.class, left ? "leftCommand" : "rightCommand"));
	}

	private static String label(int command)
	{
		return ((String) ((Object[]) Phone.<Hashtable<?, ?>>get(GameEngine.class, "commands").get(command))[0]);
	}

	private static String text(int language, int id)
	{
		return (Phone.<String[][]>get(GameEngine.class, "texts")[language][id]);
	}

	/** An item's text: its label, or once laid out, its lines. */
	private static String item(ListMenu menu, int index)
	{
		String label = Phone.<String[]>get(menu, "itemLabels")[index];
		// A laid-out item has no label any more, so its lines are joined with line breaks.
		return ((label != null) ? label : String.join("\n", Phone.<String[][]>get(menu, "itemTexts")[index]));
	}

	private static void assertShows(int language, int id, ListMenu menu, int index)
	{
		assertEquals(flat(text(language, id)), flat(item(menu, index)));
	}

	private static String flat(String text)
	{
		// Removes written "\n" escapes and all whitespace, so text from the file compares equal
		// with its laid-out lines.
		return (text.replace("\\n", "").replaceAll("\\s", ""));
	}

	private static void assertMusic(int music)
	{
		Phone.until(() -> Phone.app.currentMusic == music);
	}

	private static int value(ListMenu menu)
	{
		return (Phone.<int[]>get(menu, "itemValues")[menu.selectedIndex]);
	}

	private static ListMenu menu(int index)
	{
		return (Phone.<ListMenu[]>get(Phone.app, "menuScreens")[index]);
	}

	private static ListMenu options(int index)
	{
		return (Phone.<ListMenu[]>get(Phone.app, "optionScreens")[index]);
	}

	private static int menuIndex()
	{
		return (Phone.get(Phone.app, "menuIndex"));
	}

	private static int volume()
	{
		// The two volumes are expected to move together, and this checks that before returning
		// one.
		assertEquals((int) Phone.get(GameEngine.class, "musicVolume"), (int) Phone.get(GameEngine.class, "soundVolume"));
		return (Phone.get(GameEngine.class, "musicVolume"));
	}

	/** Moves the highlight down the list to the item with this action, then presses 5. */
	private static void pick(ListMenu menu, int action)
	{
		// Gives up after 12 moves; the assert then reports the item reached instead.
		for (int i = 0; i < 12 && value(menu) != action; ++i)
			Phone.press('8');
		assertEquals(action, value(menu));
		Phone.press('5');
	}

	private static void open(int action, int scene)
	{
		pick(menu(0), action);
		Phone.until(() -> DCWedding.sceneId == scene);
		Phone.settle();
	}

	private static void back(int scene)
	{
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(() -> DCWedding.sceneId == scene);
		Phone.settle();
	}

	private static void onGame(Runnable job)
	{
		// callSerially runs the job in turn with the game's display events, so it does not race
		// them.
		Display.getDisplay(Phone.app).callSerially(job);
		Phone.settle();
	}

	private static void assertMenusIn(int language)
	{
		assertEquals(language, (int) Phone.get(GameEngine.class, "language"));
		assertShows(language, 3, menu(0), 1);
		assertShows(language, 51, menu(1), 0);
		assertTrue(item(menu(2), 0).endsWith(text(language, 37)));
		assertShows(language, 6, menu(3), 0);
		// Pairs of command id and text id: each soft-key label must be in that language.
		for (int[] command : new int[][] { { 0, 108 }, { 1, 107 }, { 2, 109 }, { 5, 110 }, { 6, 111 }, { 7, 112 } })
			assertEquals(text(language, command[1]), label(command[0]));
		// The options menu is checked only once it has been built.
		if (Phone.get(Phone.app, "optionScreens") != null)
			assertShows(language, 10, options(0), 2);
	}

	@Test
	public void languageIsAskedOnTheFirstStartAndChangedInOptions()
	{
		Phone.start();
		Phone.until(() -> DCWedding.sceneId == 16);
		String[][] languages = GameEngine.getLanguages();
		assertTrue(languages.length > 1);
		// Each language's own Select label shows on the left soft key while that language is
		// highlighted, here 0 then 1.
		assertEquals(languages[0][1], label(softKey(true)));
		Phone.press('8');
		assertEquals(languages[1][1], label(softKey(true)));
		Phone.press(Phone.LEFT_SOFT);
		toMenu(-1, Phone.LEFT_SOFT);
		assertMenusIn(1);

		// Options > Language, Back: nothing changes, and the venues (whose sprites the list let go) still show
		open(114, 13);
		// Option 116 opens the language list; backing out of it leaves language 1.
		pick(options(0), 116);
		Phone.until(() -> DCWedding.sceneId == 16);
		back(13);
		back(3);
		open(1, 3);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, menuIndex());
		Phone.until(() -> Phone.get(Phone.app, "headerText") != null);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, (int) Phone.get(GameEngine.class, "language"));

		open(114, 13);
		pick(options(0), 116);
		Phone.until(() -> DCWedding.sceneId == 16);
		// 5 picks the highlighted first language, so the menus switch to language 0.
		Phone.press('5');
		Phone.until(() -> DCWedding.sceneId == 13);
		assertMenusIn(0);
	}

	@Test
	public void enableSoundYesTurnsItOnAndNoOff()
	{
		Phone.start();
		toMenu(0, Phone.LEFT_SOFT);
		// Answering yes leaves both volumes at 3 and starts the menu music.
		assertEquals(3, volume());
		assertMusic(MENU_MUSIC);

		Phone.restart();
		toMenu(-1, Phone.RIGHT_SOFT);
		// After a restart, answering no sets both volumes to 0 and plays no music.
		assertEquals(0, volume());
		assertTrue(!Phone.app.musicEnabled);
		assertEquals(-1, Phone.app.currentMusic);
	}

	private static void step(int story)
	{
		Phone.until(() -> (int) Phone.get(Phone.app, "storyIndex") == story);
	}

	/** The splash, then caption, animation, caption... (watched up to the second caption), Skip; on the next start 5, 5. */
	@Test
	public void introShowsSplashCaptionsAnimationsAndIsCutShort()
	{
		Phone.start();
		toIntro(0, Phone.LEFT_SOFT);
		// The splash must not have run 4000 ms by the time the intro is reached.
		assertTrue((int) Phone.get(Phone.app, "animTimer") < 4000);
		// storyIndex 0 shows the first caption (text 68), 2 a running animation and 4, once it has
		// finished, the second caption (text 69).
		step(0);
		ListMenu caption = Phone.get(Phone.app, "storyScreen");
		assertShows(0, 68, caption, 0);
		step(2);
		Sprite2 animation = Phone.<Sprite2[]>get(Phone.app, "frames")[0];
		assertTrue(!animation.isFinished());
		step(4);
		assertTrue(animation.isFinished());
		assertShows(0, 69, caption, 0);
		assertEquals(14, softKey(true));
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> DCWedding.sceneId == 3);

		Phone.restart();
		toIntro(-1, Phone.LEFT_SOFT);
		// Two presses of 5 reach the main menu without the Skip soft key.
		Phone.press('5');
		Phone.press('5');
		Phone.until(() -> DCWedding.sceneId == 3);
	}

	@Test
	public void mainMenuOffersEachJobAndExitAsks()
	{
		Phone.start();
		toMenu(0, Phone.LEFT_SOFT);
		List<Integer> offered = new ArrayList<>();
		int[] types = Phone.get(menu(0), "itemTypes");
		int[] actions = Phone.get(menu(0), "itemValues");
		for (int i = 0; i < types.length; ++i)
			if (types[i] == 0 && actions[i] != 110)
				offered.add(actions[i]);
		assertEquals(Arrays.asList(1, 111, 104, 114, 113, 105), offered);
		// Each pair holds an item action and the scene it opens.
		for (int[] job : new int[][] { { 111, 6 }, { 104, 4 }, { 114, 13 }, { 113, 8 }, { 105, 5 } })
		{
			open(job[0], job[1]);
			back(3);
		}
		open(1, 3);
		assertEquals(1, menuIndex());

		// From menu 1, left then right ends on main menu 0. There the right soft key asks to exit
		// (menu 3) and stops the music. Right again returns with the menu music, and left on the
		// question closes the game.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, menuIndex());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, menuIndex());
		assertEquals(-1, Phone.app.currentMusic);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, menuIndex());
		assertMusic(MENU_MUSIC);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(Phone::closed);
	}

	@Test
	public void helpShowsBothTopicsAndBackReturns()
	{
		Phone.start();
		toMenu(0, Phone.LEFT_SOFT);
		open(104, 4);
		// Topics 1 and 2 show texts 34 and 35. The right soft key returns to the topic list with
		// the same topic still highlighted.
		for (int topic = 1; topic <= 2; ++topic)
		{
			pick(Phone.get(Phone.app, "activeMenu"), topic);
			assertEquals(topic, (int) Phone.get(Phone.app, "helpTopic"));
			assertShows(0, 33 + topic, Phone.get(Phone.app, "activeMenu"), 0);
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(0, (int) Phone.get(Phone.app, "helpTopic"));
			assertEquals(topic, value(Phone.get(Phone.app, "activeMenu")));
		}
		back(3);
	}

	@Test
	public void aboutShowsTheTrialTextAndCredits()
	{
		Phone.start();
		toMenu(0, Phone.LEFT_SOFT);
		open(105, 5);
		ListMenu about = Phone.get(Phone.app, "activeMenu");
		assertShows(0, 29, about, 0);
		assertShows(0, 28, about, 2);
		back(3);
	}

	private static int[] shownScores()
	{
		ListMenu table = Phone.<ListMenu[]>get(Phone.app.highScores, "screens")[1];
		// Each row reads "rank. score", and the first five must be ranks 1 to 5 in order.
		Matcher row = Pattern.compile("(\\d+)\\. (\\d+)").matcher(item(table, 0));
		int[] scores = new int[5];
		for (int i = 0; i < 5; ++i)
		{
			assertTrue(row.find());
			assertEquals(i + 1, Integer.parseInt(row.group(1)));
			scores[i] = Integer.parseInt(row.group(2));
		}
		return (scores);
	}

	@Test
	public void highScoresShowTheBestFiveFromTheRecord()
	{
		Phone.start();
		toMenu(0, Phone.LEFT_SOFT);
		// Six scores go in on the event thread; after a restart, the best five come back in
		// descending order with the tie kept.
		for (int score : new int[] { 50, 300, 120, 300, 10, 70 })
			onGame(() -> Phone.app.highScores.submitScore(0, new int[] { score }, null));
		int[] best = { 300, 300, 120, 70, 50 };
		Phone.restart();
		toMenu(-1, Phone.LEFT_SOFT);
		open(111, 6);
		assertArrayEquals(best, shownScores());
		back(3);
	}

	@Test
	public void optionsSetSoundControlsResetAndAreKept()
	{
		Phone.start();
		toMenu(1, Phone.LEFT_SOFT);
		open(114, 13);
		// Item 4 of the options starts with type -1.
		assertEquals(-1, Phone.<int[]>get(options(0), "itemTypes")[4]);
		back(3);
		open(1, 3);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);

		open(114, 13);
		assertNull(Phone.get(GameEngine.class, "sound"));
		// Each 6 raises both volumes by one and plays a sound: 3 goes to 4, then 5, and a third
		// press stays at 5.
		Phone.press('6');
		Phone.until(() -> Phone.get(GameEngine.class, "sound") != null);
		Phone.press('6');
		assertEquals(5, volume());
		Phone.press('6');
		assertEquals(5, options(0).getItemSelection(0));
		pick(options(0), 119);
		// Option 119 sets control mode 0.
		assertEquals(0, Phone.app.controlMode);
		back(3);
		// Backing out saves the options to the "cartopt" record, which must match these bytes
		// exactly.
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, GameEngine.loadData("cartopt"));

		Phone.restart();
		toMenu(-1, Phone.LEFT_SOFT);
		// After a restart, the volume, control mode and language 1 are read back.
		assertEquals(5, volume());
		assertEquals(0, Phone.app.controlMode);
		assertEquals(1, (int) Phone.get(GameEngine.class, "language"));

		onGame(() -> {
			Phone.app.highScores.submitScore(0, new int[] { 500 }, null);
			Phone.app.scoreTable[0][0] = 4;
			Phone.app.bestScores[0] = 500;
		});
		open(114, 13);
		// Option 115 asks first (optionIndex 1). The right soft key declines and keeps progress;
		// the left clears the score table, best score and progress and writes "hs" as 20 zero
		// bytes.
		pick(options(0), 115);
		assertEquals(1, (int) Phone.get(Phone.app, "optionIndex"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, (int) Phone.get(Phone.app, "optionIndex"));
		assertEquals(4, Phone.app.scoreTable[0][0]);
		pick(options(0), 115);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, (int) Phone.get(Phone.app, "optionIndex"));
		assertEquals(0, Phone.app.scoreTable[0][0] + Phone.app.bestScores[0] + Phone.app.maxProgress);
		assertArrayEquals(new byte[20], GameEngine.loadData("hs"));
	}

	@Test
	public void moreGamesShowsEachEntryAndOpensItsAddress()
	{
		Phone.start();
		toMenu(0, Phone.LEFT_SOFT);
		open(113, 8);
		// Text ids of each entry's title and page text, in list order.
		int[][] entries = { { 126, 127 }, { 130, 131 }, { 128, 129 }, { 122, 123 } };
		for (int i = 0; i < entries.length; ++i)
		{
			ListMenu list = Phone.<ListMenu[]>get(ExtraScene.class, "screens")[0];
			pick(list, i);
			assertShows(0, entries[i][0], list, i);
			assertShows(0, entries[i][1], Phone.get(ExtraScene.class, "screen"), 0);
			Phone.press(Phone.RIGHT_SOFT);
		}
		back(3);
		open(113, 8);
		// 5 opens the first entry's page and OK asks the phone to open its address, here Config-5.
		// The emulator reports the request and the game closes.
		Phone.press('5');
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> reported.contains("MIDlet requests that the device handle the following URL: " + GameEngine.getConfig(5)));
		Phone.until(Phone::closed);
	}
}
