import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** From the main menu's Play, as a new player tries it: the venues, the modes, rounds of mode I, the pause menu, music, cheat. */
public class PlayTest
{
	/**
	 * 131077 is 0x20005, res/2/5, the first in-game track in MakeResources. The five tracks run to
	 * FIRST_TRACK + 4.
	 */
	private static final int FIRST_TRACK = 131077;

	private static int menuIndex()
	{
		return (Phone.get(Phone.app, "menuIndex"));
	}

	private static void assertMenu(int index)
	{
		Phone.until(() -> DCWedding.sceneId == 3 && menuIndex() == index);
	}

	private static ListMenu menu(int index)
	{
		return (Phone.<ListMenu[]>get(Phone.app, "menuScreens")[index]);
	}

	private static int scrollPos()
	{
		return (Phone.get(Phone.app, "scrollPos"));
	}

	private static Sprite kart(GameScreen round)
	{
		return (Phone.get(round, "player"));
	}

	private static int topScore()
	{
		return (Phone.<int[][][]>get(HighScores.class, "scores")[0][0][0]);
	}

	/** Holds a key down until the condition holds, then lets it go. */
	private static void hold(int key, BooleanSupplier condition)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		try
		{
			Phone.until(condition);
		}
		finally
		{
			// The key is released even when the wait times out, so no key stays down for later
			// steps.
			display.keyReleased(key);
			Phone.settle();
		}
	}

	/**
	 * Drives with the direct controls as a player would: each step, on the game's thread between frames, holds the
	 * one of 2/4/6/8 that heads for the point the aim gives (from the kart, world units), until it gives null.
	 */
	private static void drive(Supplier<int[]> aim)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		int[] held = new int[1];
		boolean[] going = { true };
		Throwable[] failed = new Throwable[1];
		long end = System.currentTimeMillis() + 120000;
		while (going[0])
		{
			assertTrue("still driving after two minutes", System.currentTimeMillis() < end);
			boolean[] done = new boolean[1];
			// aim runs on the game's thread between frames, so it reads a state that no frame is
			// halfway through.
			Display.getDisplay(Phone.app).callSerially(() -> {
				try
				{
					int[] to = aim.get();
					// The larger axis wins and a tie goes to y. y grows downward, so {-300, 100}
					// gives '4' and {0, 200} gives '8'.
					int key = (to == null) ? 0 : (Math.abs(to[0]) > Math.abs(to[1])) ? ((to[0] > 0) ? '6' : '4') : ((to[1] > 0) ? '8' : '2');
					// A key is pressed or released only when the choice changes, so it stays held
					// across steps.
					if (key != held[0])
					{
						if (held[0] != 0)
							display.keyReleased(held[0]);
						if (key != 0)
							display.keyPressed(key);
						held[0] = key;
					}
					going[0] = (to != null);
				}
				catch (Throwable ex)
				{
					// Thrown on the event thread, the error would not reach the test. It is
					// rethrown there after the key is let go.
					failed[0] = ex;
				}
				done[0] = true;
			});
			Phone.until(() -> done[0]);
			if (failed[0] != null)
			{
				display.keyReleased(held[0]);
				throw new AssertionError(failed[0]);
			}
			Phone.sleep(20);
		}
	}

	/** From the kart to the nearest other kart. */
	private static int[] toNearestKart(GameScreen round)
	{
		Sprite kart = kart(round);
		int[] best = null;
		for (Sprite other : Phone.<PhysicsWorld>get(round, "spriteManager").bodies)
			if ((other != null) && (other != kart))
			{
				int[] to = { other.getX() - kart.getX(), other.getY() - kart.getY() };
				if ((best == null) || (Math.abs(to[0]) + Math.abs(to[1]) < Math.abs(best[0]) + Math.abs(best[1])))
					best = to;
			}
		return (best);
	}

	/** From the kart to the pickup worth going for: near, of high value, not behind (value by type: multiplier, +5 s, 100, 300, 500). */
	private static int[] toBestPickup(GameScreen round)
	{
		int[] value = { 1500, 1500, 100, 300, 500 };
		Sprite kart = kart(round);
		int heading = kart.getAngle();
		int[] best = null;
		int bestCost = Integer.MAX_VALUE;
		for (int[] pickup : Phone.<int[][]>get(round, "objects"))
			if (pickup[3] >= 0)
			{
				int[] to = { pickup[0] - kart.getX(), pickup[1] - kart.getY() };
				// sinFixed(heading + 64) is the cosine, since 64 is a quarter of the 256-unit
				// turn. This is the dot product of heading and offset: below zero, the pickup is
				// behind.
				boolean behind = (long) GameScreen.sinFixed(heading + 64) * to[0] + (long) GameScreen.sinFixed(heading) * to[1] < 0;
				// The cost is distance plus a penalty, divided by value. A 300-point pickup 1000
				// ahead costs (1000 + 512) * 1000 / 300 = 5040. A 100-point one 300 behind costs
				// (300 + 1536) * 1000 / 100 = 18360.
				int cost = (Math.abs(to[0]) + Math.abs(to[1]) + (behind ? 1536 : 512)) * 1000 / value[pickup[2]];
				if (cost < bestCost)
				{
					best = to;
					bestCost = cost;
				}
			}
		return (best);
	}

	private static boolean sparks(GameScreen round)
	{
		for (int[] effect : Phone.<int[][]>get(round, "effects"))
			if ((effect[3] == 2) && (effect[4] > 0))
				return (true);
		return (false);
	}

	private static void pause()
	{
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(() -> DCWedding.sceneId == 12);
	}

	/** On the pause menu: moves to this item. */
	private static void pauseItem(int item)
	{
		ListMenu menu = Phone.<ListMenu[]>get(Phone.app, "dialogScreens")[0];
		while (menu.selectedIndex != item)
			Phone.press((menu.selectedIndex < item) ? '8' : '2');
	}

	private static void resume(GameScreen round)
	{
		pauseItem(0);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> DCWedding.sceneId == 2 && round.state == 3);
	}

	private static int activeScreen()
	{
		return (Phone.get(Phone.app, "activeScreen"));
	}

	/** Holds a key until the kart has turned this far (256 a full turn; negative: anticlockwise), summed step by step. */
	private static void turnBy(int key, Sprite kart, int by)
	{
		int[] turned = { 0, kart.getAngle() };
		hold(key, () -> {
			int angle = kart.getAngle();
			// Each step is wrapped into -128..127, so going from 250 to 4 adds ((4 - 250 + 128) &
			// 255) - 128 = 10, not -246.
			turned[0] += ((angle - turned[1] + 128) & 255) - 128;
			turned[1] = angle;
			return (by > 0) ? (turned[0] >= by) : (turned[0] <= by);
		});
	}

	/** Job 1: the first Play of a run shows the first-play page, then the venue list; up/down follow the map. */
	@Test
	public void playShowsTheVenues()
	{
		Phone.toMainMenu(Phone.RIGHT_SOFT);
		Phone.press('8');                 // past the trial's Buy item to Play
		Phone.press('5');
		assertMenu(1);
		Phone.press(Phone.LEFT_SOFT);     // OK
		assertMenu(2);
		ListMenu venues = menu(2);
		assertEquals(0, venues.selectedIndex);
		Phone.press('2');                 // up the map: the next venue, still locked
		assertEquals(1, venues.selectedIndex);
		Phone.press('5');
		Phone.press(Phone.LEFT_SOFT);
		// Neither key leaves the venue list while the venue is locked.
		assertEquals(2, menuIndex());
		Phone.press('8');                 // down the map
		assertEquals(0, venues.selectedIndex);
		Phone.press(Phone.RIGHT_SOFT);    // Menu
		assertMenu(0);
		Phone.press('5');                 // Play again: no first-play page
		assertMenu(2);
		Phone.press('5');
		assertMenu(4);
	}

	/** Job 2: mode I or II with left/right, the rival ranking scrolled with up/down held, Back to the venues. */
	@Test
	public void modeSelect()
	{
		Phone.toMainMenu(Phone.RIGHT_SOFT);
		Phone.press('8');
		Phone.press('5');
		Phone.press('5');
		Phone.press('5');
		assertMenu(4);
		ListMenu modes = menu(4);
		assertEquals(0, modes.selectedIndex);
		Phone.press('6');
		assertEquals(1, modes.selectedIndex);
		Phone.press('4');
		assertEquals(0, modes.selectedIndex);
		int end = Phone.get(Phone.app, "scrollMax");
		assertTrue(end > 0);
		// Waiting for the automatic scroll first keeps the hold of 2 from passing at once on
		// scrollPos 0.
		Phone.until(() -> scrollPos() > 0); // it first scrolls to your row by itself
		hold('2', () -> scrollPos() == 0);
		hold('8', () -> scrollPos() == end);
		Phone.press(Phone.RIGHT_SOFT);    // Back
		assertMenu(2);
	}

	/**
	 * Job 3: loading, the briefing (the rival's kart drives, the goal), OK, 3-2-1, then play: the kart always drives,
	 * 2/4/6/8 point it, a wall stops it, karts bump with sparks; with the rotate controls 4/6 turn it.
	 */
	@Test
	public void aRound()
	{
		Phone.toMainMenu(Phone.RIGHT_SOFT);
		Phone.press('8');
		Phone.press('5');
		Phone.press('5');
		Phone.press('5');
		Phone.press('5');
		GameScreen round = Phone.ready(9);
		Sprite rival = kart(round);
		int x = rival.getX(), y = rival.getY();
		Phone.until(() -> rival.getX() != x || rival.getY() != y);
		String goal = String.join(" ", Phone.<String[][]>get(round, "labels")[1]);
		assertTrue(goal, goal.contains(String.valueOf(GameTables.targetScores[0][0])));
		Phone.press(Phone.LEFT_SOFT);     // OK
		Phone.until(() -> round.state == 10);
		Phone.until(() -> round.state == 3);
		Sprite kart = kart(round);
		int x0 = kart.getX();
		Phone.until(() -> kart.getX() > x0 + 512);  // a tile on, no key pressed
		// '8' faces 64, '4' 128, '2' 192 and '6' 0: 0 is right, and angles grow clockwise on
		// screen.
		int[] angles = { 64, 128, 192, 0 };
		for (int i = 0; i < 4; ++i)
		{
			int angle = angles[i];
			hold("8426".charAt(i), () -> kart.getAngle() == angle);
		}
		hold('2', () -> {                 // up to the wall round the map, until it gets no further
			int from = kart.getY();
			Phone.sleep(250);
			// The kart has stopped when it is within the first two tile rows and moved under 64
			// units in 250 ms. The wall is row 0.
			return (from < 2 * 512) && (Math.abs(kart.getY() - from) < 64);
		});
		assertTrue(kart.getY() > 512 && kart.getY() < 2 * 512);   // in the first row inside the wall
		drive(() -> sparks(round) ? null : toNearestKart(round));
		pause();
		pauseItem(4);                     // Controls: rotate
		Phone.press('4');
		assertEquals(0, Phone.app.controlMode);
		resume(round);
		turnBy('6', kart, 32);            // clockwise
		turnBy('4', kart, -32);
	}

	/** Score, time, multiplier, its time left, the bump cooldown, then each pickup's timer (negative: taken). */
	private static int[] state(GameScreen round)
	{
		int[][] pickups = Phone.get(round, "objects");
		int[] state = { round.currentScore, round.timeRemaining, Phone.get(round, "multiplier"), Phone.get(round, "multiplierTimer"), round.cooldown };
		int[] all = new int[state.length + pickups.length];
		System.arraycopy(state, 0, all, 0, state.length);
		for (int i = 0; i < pickups.length; ++i)
			all[state.length + i] = pickups[i][3];
		return (all);
	}

	/** The pickups taken between two states. */
	private static int taken(int[] before, int[] after)
	{
		int count = 0;
		for (int i = 5; i < after.length; ++i)
			if ((after[i] < 0) && (before[i] >= 0))
				++count;
		return (count);
	}

	/**
	 * Job 4: mode I on venue 1 driven to a win by its pickups (+5 s, multiplier, 100/300/500 points), each by its rule,
	 * the score sent to the high scores; then bumping a kart scores, the time running out loses, and each other
	 * venue's round ends as won once its target is beaten (the cheat's 1 opens them, its 3 adds points).
	 */
	@Test
	public void eventRounds()
	{
		Phone.toMainMenu(Phone.RIGHT_SOFT);
		GameScreen round = Phone.playRound(0, 0);
		int[] points = { 50, 50, 100, 300, 500 };
		int[] seen = new int[5];
		int[][] last = { state(round) };
		drive(() -> {
			int[] now = state(round);
			// With 500 or less left, the multiplier might lapse between two samples and spoil the
			// score check.
			boolean steady = (last[0][2] == 1) || (last[0][3] > 500);   // the multiplier cannot run out meanwhile
			// A rising cooldown means a bump. With 100 or less left, the round may end between
			// samples.
			if ((taken(last[0], now) == 1) && steady && (now[4] <= last[0][4]) && (now[1] > 100))   // one pickup, no bump, no end
			{
				int type = 0;
				// Exactly one pickup was taken, so the first slot that turned negative is that
				// one.
				while ((now[5 + type] >= 0) || (last[0][5 + type] < 0))
					++type;
				type = Phone.<int[][]>get(round, "objects")[type][2];
				// A pickup scores its points times the multiplier held before it. Type 0 raises
				// the multiplier by one, and type 1 adds time.
				assertEquals(points[type] * last[0][2], now[0] - last[0][0]);
				assertEquals(last[0][2] + ((type == 0) ? 1 : 0), now[2]);
				assertEquals(type == 1, now[1] > last[0][1]);
				++seen[type];
			}
			last[0] = now;
			return ((round.state == 3) ? toBestPickup(round) : null);
		});
		Phone.ready(4);
		assertTrue(round.passed);
		assertTrue(round.currentScore > GameTables.targetScores[0][0]);
		assertTrue(seen[0] > 0 && seen[2] > 0 && seen[3] > 0 && seen[4] > 0);
		assertEquals(round.currentScore, topScore());

		Phone.press(Phone.LEFT_SOFT);     // OK: the ranking
		Phone.ready(8);
		Phone.press(Phone.LEFT_SOFT);     // Next: the next stage
		Phone.ready(9);
		Phone.press('5');
		Phone.until(() -> round.state == 3);
		last[0] = state(round);
		drive(() -> {
			int[] now = state(round);
			boolean bumped = (now[4] > last[0][4]) && (taken(last[0], now) == 0);
			if (bumped)
				assertTrue(now[0] > last[0][0]);
			last[0] = now;
			return (bumped ? null : toNearestKart(round));
		});
		pause();
		for (char key : "2288379".toCharArray())
			Phone.press(key);
		Phone.press(Phone.LEFT_SOFT);
		resume(round);
		// The cheat's 1, then 7, which cuts the time to 3000 or less, so this round runs out.
		Phone.press('1');
		Phone.press('7');
		Phone.ready(4);
		assertFalse(round.passed);
		assertTrue(round.timeRemaining < 0);
		for (int venue = 1; venue < 5; ++venue)
		{
			Phone.press(Phone.RIGHT_SOFT);    // Menu
			assertEquals(venue, Phone.playRound(venue, 0).levelIndex);
			// round is still watched here, which holds only while the game keeps one GameScreen
			// for every round.
			while (round.state == 3)
				Phone.press('3');
			Phone.ready(4);
			assertTrue(round.passed);
			assertTrue(round.currentScore > GameTables.targetScores[venue][0]);
			Phone.press(Phone.LEFT_SOFT);     // OK: the ranking
			Phone.ready(8);
		}
	}

	/** The round's world takes a seventeenth kart. */
	@Test
	public void worldTakesASeventeenthKart()
	{
		// The collision listener does nothing. Only the room in bodies is tested.
		PhysicsWorld world = new PhysicsWorld((first, second, firstForce, secondForce) -> { });
		int[][][] shapes = { { { -8, -8 }, { 8, -8 }, { 8, 8 }, { -8, 8 } } };
		for (int i = 0; i < 17; i++)
			world.add(Sprite.create(1, 1, 600, shapes));
		assertTrue(world.bodies[16] != null);
	}

	/** Job 7: Pause and a phone interruption open the pause menu: Resume, Restart and Menu confirmed, the sound slider, Controls. */
	@Test
	public void pauseMenu()
	{
		Phone.toMainMenu(Phone.LEFT_SOFT);
		GameScreen round = Phone.playRound(0, 0);
		MIDletAccess phone = MIDletBridge.getMIDletAccess();
		// pauseApp, then startApp, as a call does. Play must come back on the pause menu, not
		// running.
		phone.pauseApp();                 // a call
		try
		{
			phone.startApp();
		}
		catch (Exception ex)
		{
			throw new AssertionError(ex);
		}
		Phone.until(() -> DCWedding.sceneId == 12);
		int left = round.timeRemaining;
		Phone.settle();
		assertEquals(left, round.timeRemaining);
		resume(round);
		Phone.until(() -> round.timeRemaining < left);

		pause();
		pauseItem(2);                     // the sound slider
		Phone.press('4');
		assertEquals(2, (int) Phone.get(GameEngine.class, "musicVolume"));
		pauseItem(4);                     // Controls
		Phone.press('4');
		assertEquals(0, Phone.app.controlMode);
		Phone.press('6');
		assertEquals(1, Phone.app.controlMode);
		pauseItem(1);                     // Restart
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(3, activeScreen());
		Phone.press(Phone.RIGHT_SOFT);    // No
		assertEquals(0, activeScreen());
		// The first LEFT_SOFT selects Restart again, and the second is Yes.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);     // Yes: the round from its start
		Phone.ready(9);
		assertEquals(round.maxTime, round.timeRemaining);
		Phone.press('5');
		Phone.until(() -> round.state == 3);

		pause();
		Phone.press(Phone.RIGHT_SOFT);    // Menu
		assertEquals(1, activeScreen());
		Phone.press(Phone.RIGHT_SOFT);    // No
		assertEquals(0, activeScreen());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.LEFT_SOFT);     // Yes
		assertMenu(0);
	}

	/** Job 8: in play the music soft key steps through the five tracks; with the sound off it shows the notice. */
	@Test
	public void musicKey()
	{
		Phone.toMainMenu(Phone.LEFT_SOFT);
		GameScreen round = Phone.playRound(0, 0);
		Phone.until(() -> Phone.app.currentMusic == FIRST_TRACK);
		for (int track = 1; track <= 5; ++track)
		{
			Phone.press(Phone.LEFT_SOFT);
			// track % 5 wraps, so the fifth press comes back to the first track.
			assertEquals(FIRST_TRACK + track % 5, Phone.app.currentMusic);
		}
		pause();
		pauseItem(2);                     // the sound slider down to off
		while (Phone.app.musicEnabled)
			Phone.press('4');
		resume(round);
		Phone.press(Phone.LEFT_SOFT);
		Phone.ready(11);
		assertEquals(-1, Phone.app.currentMusic);
		Phone.press(Phone.LEFT_SOFT);     // OK
		Phone.until(() -> round.state == 3);
	}

	/** Job 9: 2 2 8 8 3 7 9 on the pause menu; then in play 9, 3, 7 and 1 act, and nothing is saved. */
	@Test
	public void cheat()
	{
		Phone.toMainMenu(Phone.RIGHT_SOFT);
		GameScreen round = Phone.playRound(0, 0);
		pause();
		for (char key : "2288379".toCharArray())
			Phone.press(key);
		assertEquals(2, activeScreen());  // its message
		Phone.press(Phone.LEFT_SOFT);     // OK
		assertEquals(0, activeScreen());
		resume(round);
		Phone.press('7');
		assertTrue(round.timeRemaining <= 3000);
		Phone.press('9');
		assertTrue(round.timeRemaining > 3000 + 4000);
		int score = round.currentScore;
		Phone.press('3');
		assertTrue(round.currentScore >= score + 1000);
		Phone.press('1');
		while (round.state == 3)
			Phone.press('3');
		Phone.ready(4);
		assertTrue(round.passed);
		// A cheat round is not saved: there is no top score and no "hs" record.
		assertEquals(0, topScore());
		assertNull(GameEngine.loadData("hs"));
		Phone.press(Phone.LEFT_SOFT);     // OK: the ranking
		Phone.ready(8);
		Phone.press(Phone.RIGHT_SOFT);    // Menu
		Phone.playRound(4, 1);            // the last venue, open
		int progress = round.progress;
		Phone.press('3');
		assertTrue(round.progress > progress);
		Phone.press('7');
		assertTrue(round.countdown <= 3000);
	}
}
