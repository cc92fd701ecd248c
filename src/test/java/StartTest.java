import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The first start: language list, trial notice, "Enable sound?", intro, main menu. */
public class StartTest
{
	@Test
	public void firstStartReachesTheMainMenu()
	{
		Phone.start();
		Phone.until(() -> DCWedding.sceneId == 16);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> DCWedding.sceneId == 9);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> DCWedding.sceneId == 11);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> DCWedding.sceneId == 10);
		Phone.press('5');
		Phone.press('5');
		Phone.until(() -> DCWedding.sceneId == 3);
		assertEquals(0, (int) Phone.get(Phone.app, "menuIndex"));
	}
}
