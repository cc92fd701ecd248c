import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * After a round of venue 1's challenge (the escape; the cheat's 7 and 3 end its rounds by its own time and goal
 * rules): the result with the rival's comment; lost: Retry or Menu; won: the ranking, and after the fourth stage
 * the unlock message (venue 2 opens), then the next stage.
 */
public class AfterRoundTest
{
	/** The bottom bar shows this result title and one of the four comments from id 'first' on. */
	private static void assertResult(GameScreen round, int title, int first)
	{
		String[][] labels = Phone.get(round, "labels");
		assertEquals(GameEngine.getString(title), String.join(" ", labels[0]));
		String comment = String.join("", labels[1]).replaceAll("\\s", "");
		boolean found = false;
		// Whitespace is dropped because the bar splits the comment over lines. Any of the four
		// comments from id first matches.
		for (int id = first; id < first + 4; ++id)
			found |= GameEngine.getString(id).replaceAll("\\s", "").equals(comment);
		assertTrue(comment, found);
	}

	/** Your row on the ranking: rowOrder holds 4 for you. */
	private static int yourRow()
	{
		int[] rows = Phone.get(Phone.app, "rowOrder");
		int row = 0;
		// With no 4 in rowOrder this runs off the end and fails the test.
		while (rows[row] != 4)
			++row;
		return (row);
	}

	private static void start(GameScreen round)
	{
		Phone.press('5');
		Phone.until(() -> round.state == 3);
	}

	@Test
	public void afterARound()
	{
		GameScreen round = ChallengeTest.cheatOn();
		assertEquals(0, round.gameMode);
		ChallengeTest.loseOnTime(round);
		assertResult(round, 60, 89);          // the escape's rival (1) after your failure
		Phone.press(Phone.LEFT_SOFT);         // Retry
		// Retry shows the briefing (scene 9) of the same stage, 0.
		assertEquals(0, Phone.ready(9).stageIndex);
		for (int stage = 0; stage < 4; ++stage)
		{
			start(round);
			ChallengeTest.win(round);
			assertResult(round, 59, 93);      // ... after your win
			Phone.press(Phone.LEFT_SOFT);     // OK
			Phone.ready(8);
			// Each win moves you up one row: row 3 after the first stage, row 0 after the fourth.
			assertEquals(3 - stage, yourRow());
			assertEquals(0, Phone.app.maxProgress);
			Phone.press(Phone.LEFT_SOFT);     // Next
			if (stage == 3)
			{
				Phone.ready(7);
				assertEquals(1, Phone.app.maxProgress);
				Phone.press(Phone.LEFT_SOFT); // Next
			}
			// The stage index stops at 3.
			assertEquals(Math.min(stage + 1, 3), Phone.ready(9).stageIndex);
		}
		start(round);
		ChallengeTest.loseOnTime(round);
		Phone.press(Phone.RIGHT_SOFT);        // Menu
		assertEquals(1, Phone.playRound(1, 1).levelIndex);
	}

	/** The unlock after a fourth stage keeps the venues the cheat's 1 opened. */
	@Test
	public void unlockKeepsOpenVenues()
	{
		GameScreen round = ChallengeTest.cheatOn();
		Phone.press('1');
		// With three stages recorded, this single win counts as the fourth.
		Phone.app.scoreTable[0][1] = 3;       // three stages cleared already
		ChallengeTest.win(round);
		Phone.press(Phone.LEFT_SOFT);
		Phone.ready(8);
		Phone.press(Phone.LEFT_SOFT);
		Phone.ready(7);
		// maxProgress 5 shows the unlock did not lower the progress the cheat's 1 had set.
		assertEquals(5, Phone.app.maxProgress);
	}
}
