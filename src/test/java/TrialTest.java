/*
 * Drives the trial notice (TrialNag) through Phone in MicroEmulator and checks which of its
 * screens opens, what its soft keys hold, when the game closes and what survives a restart. Each
 * test starts a new phone, with the shipped settings or with one Config-<n> line changed by
 * Phone.settings, chooses a language, then follows DCWedding.sceneId from scene to scene and reads
 * private fields by reflection. The emulator's reported messages are gathered in one shared list,
 * so a test can wait for a given text.
 */
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The trial (TrialNag) as a player meets it, and what is kept between starts. */
public class TrialTest
{
	private static final List<String> reported = new Vector<>();

	static
	{
		// Registered once, when the class loads; every reported message appends its text.
		Message.addListener((level, title, text, error) -> reported.add(text));
	}

	/** A first start with these settings, the language chosen, up to the trial notice. */
	private static TrialNag firstStart(String settings, int language)
	{
		Phone.start(settings);
		Phone.until(() -> DCWedding.sceneId == 16);
		// Each 8 moves one row down the language list, so language 0 takes the first row.
		for (int i = 0; i < language; ++i)
			Phone.press('8');
		Phone.press(Phone.LEFT_SOFT);
		return (notice());
	}

	private static TrialNag notice()
	{
		Phone.until(() -> DCWedding.sceneId == 9 && Phone.get(GameEngine.getTitleScene(), "screens") != null);
		return (GameEngine.getTitleScene());
	}

	private static String noticeText(TrialNag nag)
	{
		ListMenu[] screens = Phone.get(nag, "screens");
		return (String.join(" ", Phone.<String[][]>get(screens[0], "itemTexts")[1]));
	}

	/** From the notice: OK, "Enable sound?" Yes, the intro skipped, to the main menu. */
	private static void toMainMenu()
	{
		// Scene 11 is "Enable sound?", scene 10 the intro (two presses of 5 skip it), scene 3 the
		// main menu.
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> DCWedding.sceneId == 11);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> DCWedding.sceneId == 10);
		Phone.press('5');
		Phone.press('5');
		Phone.until(() -> DCWedding.sceneId == 3);
	}

	private static void assertSoftKeys(int left, int right)
	{
		assertEquals(left, (int) Phone.get(GameEngine.class, "leftCommand"));
		assertEquals(right, (int) Phone.get(GameEngine.class, "rightCommand"));
	}

	@Test
	public void noticeSaysTheStartsLeftAndOkGoesOn()
	{
		TrialNag nag = firstStart(Phone.SETTINGS, 0);
		assertTrue(noticeText(nag).contains("10"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> DCWedding.sceneId == 11);
	}

	@Test
	public void buyItemOpensTheLinkAndBuyOpensTheAddressAndCloses()
	{
		firstStart(Phone.SETTINGS, 0);
		toMainMenu();
		Phone.press(Phone.LEFT_SOFT);
		TrialNag nag = notice();
		// The main menu's first item reopens the notice on its screen 2.
		assertEquals(2, (int) Phone.get(nag, "screenIndex"));
		Phone.press(Phone.LEFT_SOFT);
		// Waits for the text of Config-10 among the reported messages before the game closes.
		Phone.until(() -> reported.toString().contains(GameEngine.getConfig(10)));
		Phone.until(Phone::closed);
	}

	@Test
	public void nolinkShowsTheTextWithoutALink()
	{
		firstStart(Phone.settings(10, "nolink"), 0);
		toMainMenu();
		Phone.press(Phone.LEFT_SOFT);
		TrialNag nag = notice();
		assertEquals(2, (int) Phone.get(nag, "screenIndex"));
		assertSoftKeys(-1, 5);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(() -> DCWedding.sceneId == 3);
	}

	@Test
	public void startsBeyondTheLimitOpenOnTheExpiredScreen()
	{
		// A first start opens the notice on screen 0; after the restart it opens on screen 1.
		assertEquals(0, (int) Phone.get(firstStart(Phone.settings(12, "1"), 0), "screenIndex"));
		Phone.restart();
		TrialNag nag = notice();
		assertEquals(1, (int) Phone.get(nag, "screenIndex"));
		assertSoftKeys(24, 6);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(Phone::closed);
		// Still 9, because leave() resets sceneId only when the next start or restart runs.
		assertEquals(9, DCWedding.sceneId);
	}

	@Test
	public void playTimeEndsTheTrialOnlyWhileARoundRuns()
	{
		firstStart(Phone.settings(11, "2"), 0);
		toMainMenu();
		// Idle time on the main menu leaves the game in scene 3.
		Phone.sleep(2500);
		assertEquals(3, DCWedding.sceneId);
		Phone.press('8');
		for (int i = 0; i < 4; ++i)
			Phone.press('5');
		Phone.until(() -> DCWedding.sceneId == 2 && ((GameScreen) Phone.get(Phone.app, "gameScene")).state == 9);
		GameScreen round = Phone.get(Phone.app, "gameScene");
		// Presses 5 only while the briefing (state 9) is up, since state 3 can come a moment
		// later.
		Phone.until(() -> {
			if (round.state == 9)
				Phone.press('5');
			return (round.state == 3);
		});
		assertEquals(2, DCWedding.sceneId);
		TrialNag nag = notice();
		assertEquals(1, (int) Phone.get(nag, "screenIndex"));
	}

	@Test
	public void optionsScoresAndStartsAreKeptButNotProgress()
	{
		firstStart(Phone.SETTINGS, 1);
		toMainMenu();
		// Written before the restart, so it can be read back after it.
		Phone.app.highScores.submitScore(0, new int[] { 12345 }, null);
		Phone.press('8');
		Phone.press('5');
		Phone.press('5');
		assertEquals(2, (int) Phone.get(Phone.app, "menuIndex"));
		Phone.restart();
		// The count fell by one since the first start, so the start was kept.
		assertTrue(noticeText(notice()).contains("9"));
		assertEquals(1, (int) Phone.get(GameEngine.class, "language"));
		toMainMenu();
		assertEquals(12345, Phone.<int[][][]>get(HighScores.class, "scores")[0][0][0]);
		assertNull(GameEngine.loadData("cartdata"));
	}
}
