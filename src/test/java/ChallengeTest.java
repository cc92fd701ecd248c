import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Mode II on venues 2-5 (venue 1's escape is played in AfterRoundTest): each round lost when its time runs out
 * (the race: finished behind the rival), then retried and won by reaching its goal. The pause menu's cheat
 * (2 2 8 8 3 7 9) gives the keys that end a round: 7 leaves 3 s, 3 adds progress; its 1 opens every venue.
 */
public class ChallengeTest
{
	/** A first start, venue 1's challenge and, in play, the cheat typed on the pause menu: the round in play again. */
	static GameScreen cheatOn()
	{
		Phone.toMainMenu(Phone.RIGHT_SOFT);
		GameScreen round = Phone.playRound(0, 1);
		pause();
		// The cheat must be typed on the pause menu; the round's keys 7, 3 and 1 work only after
		// it.
		for (char key : "2288379".toCharArray())
			Phone.press(key);
		assertTrue(Phone.app.cheatUnlocked);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press('5');
		// Returns only when the round is in play again (scene 2, state 3), so key presses reach
		// the round.
		Phone.until(() -> DCWedding.sceneId == 2 && round.state == 3);
		return (round);
	}

	static void pause()
	{
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(() -> DCWedding.sceneId == 12);
	}

	/** The round in play left by its time: 7, then the result. */
	static void loseOnTime(GameScreen round)
	{
		Phone.press('7');
		Phone.ready(4);
		assertFalse(round.passed);
		assertTrue(round.countdown <= 0 && round.progress < round.goal);
	}

	/** The round in play won: 3 until its goal is reached, then the result. */
	static void win(GameScreen round)
	{
		while (round.state == 3)
			Phone.press('3');
		Phone.ready(4);
		assertTrue(round.passed);
		assertTrue(round.countdown > 0 && round.progress >= round.goal);
	}

	/** The cheat on, its 1 opening every venue, the main menu, the venue's challenge. */
	private static GameScreen challenge(int venue)
	{
		cheatOn();
		// Pressed in play, 1 opens every venue.
		Phone.press('1');
		// Pause, then the two soft keys lead back to the main menu.
		pause();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		GameScreen round = Phone.playRound(venue, 1);
		// The round's gameMode equals the venue number picked.
		assertEquals(venue, round.gameMode);
		return (round);
	}

	/** Lost on time, Retry (the same stage's briefing), won. */
	private static void loseThenWin(int venue)
	{
		GameScreen round = challenge(venue);
		loseOnTime(round);
		retryAndWin(round);
	}

	private static void retryAndWin(GameScreen round)
	{
		Phone.press(Phone.LEFT_SOFT);
		Phone.ready(9);
		Phone.press('5');
		Phone.until(() -> round.state == 3);
		win(round);
	}

	@Test
	public void checkpoints()
	{
		loseThenWin(1);
	}

	@Test
	public void tag()
	{
		loseThenWin(2);
	}

	@Test
	public void hunt()
	{
		loseThenWin(4);
	}

	/** The race has no clock: left alone, your kart slides along the walls round the track and finishes behind the rival. */
	@Test
	public void race()
	{
		GameScreen round = challenge(3);
		// The 120 s bound makes a stuck race fail at the asserts instead of hanging the test.
		long end = System.currentTimeMillis() + 120000;
		while ((round.state == 3) && (System.currentTimeMillis() < end))
			Phone.sleep(100);
		Phone.ready(4);
		assertFalse(round.passed);
		// Finished means the kart got round the whole route; the loss comes from a rank behind the
		// rival.
		assertTrue(Phone.<Sprite>get(round, "player").routeIndex >= round.routeLength);
		assertTrue((int) Phone.get(round, "lastRank") > 1);
		retryAndWin(round);
	}
}
