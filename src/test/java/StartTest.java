import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The first start: language list, trial notice, "Enable sound?", intro, main menu. */
public class StartTest
{
	@Test
	public void firstStartReachesTheMainMenu()
	{
		Phone.toMainMenu(Phone.LEFT_SOFT);
		assertEquals(0, (int) Phone.get(Phone.app, "menuIndex"));
	}
}
