/*
 * Limits a trial by launch count and play time, using config entries 10 (link, or "nolink"), 11
 * (timeout in seconds) and 12 (launch limit). The constructor raises a launch counter saved under
 * "pc" and starts on the expire screen once the limit is passed. tick adds up play time and
 * switches to that screen on timeout. update builds three ListMenu screens lazily and turns
 * selections into results, opening the link or quitting. Without entry 10, update returns 2, and
 * paint, input and getLabel do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Shareware nag. */
public final class TrialNag implements Runnable
{
	private static final int SCREEN_NAG = 0;
	private static final int SCREEN_EXPIRE = 1;
	private static final int SCREEN_LINK = 2;

	private String url;
	private boolean linkEnabled;
	private ListMenu screen;
	private ListMenu[] screens;
	private int screenIndex = SCREEN_NAG;
	private int elapsedMs;
	private int timeoutMs;
	private boolean timing;
	private int launchCount;
	private int launchLimit;
	private boolean hasUrl;
	private boolean exitRequested;

	/** Creates nag. */
	public TrialNag()
	{
		url = GameEngine.getConfig(10);
		hasUrl = (url != null);
		linkEnabled = !"nolink".equals(url);

		String timeoutText;
		String launchText;
		if ((timeoutText = GameEngine.getConfig(11)) != null)
			timeoutMs = (Integer.parseInt(timeoutText) * 1000);
		if ((launchText = GameEngine.getConfig(12)) != null)
		{
			launchLimit = Integer.parseInt(launchText);
			// A limit of 0 turns counting off. Example: limit 3 with a saved count of 3 becomes 4,
			// is saved, and opens the expire screen.
			if (launchLimit != 0)
			{
				byte[] launchCountData;
				if ((launchCountData = GameEngine.loadData("pc")) != null)
					launchCount = launchCountData[0];
				else
				{
					launchCountData = new byte[1];
				}
				++launchCount;
				launchCountData[0] = (byte) launchCount;
				GameEngine.saveData("pc", launchCountData, 1);
				if (launchCount > launchLimit)
					screenIndex = SCREEN_EXPIRE;
			}
		}
	}

	public boolean onCommand(int commandId)
	{
		if (!hasUrl)
			return (false);
		// Command 2 disables back and picks the expire or nag screen by launch count. Command 4
		// pauses the timer and shows the link screen.
		if (commandId == 2)
		{
			GameEngine.setBackEnabled(false);
			if (launchCount > launchLimit)
				screenIndex = SCREEN_EXPIRE;
			else
				screenIndex = SCREEN_NAG;
			return (true);
		}
		else if (commandId == 4)
		{
			timing = false;
			screenIndex = SCREEN_LINK;
			return (true);
		}
		return (false);
	}

	public int update(int commands)
	{
		if (!hasUrl)
			return (2);
		if (exitRequested)
			return (0);

		int result = 0;
		if (screens == null)
			initScreens();
		// A screen change is applied on its own call. Selections are read only from a screen that
		// was already current.
		if ((screen == null) || (screen != screens[screenIndex]))
		{
			screen = screens[screenIndex];
			screen.resetScroll();
		}
		else
		{
			int[] selected;

			if ((selected = screen.update(commands)) != null)
			{
				// Codes 1 and 5 resume timing and return 4. Code 24 opens the link and exits. Code
				// 6 exits.
				if (selected[1] == 1)
				{
					timing = true;
					result += 4;
				}
				else if (selected[1] == 24)
				{
					GameApp.openUrl(url);
					exitRequested = true;
				}
				else if (selected[1] == 5)
				{
					timing = true;
					result += 4;
				}
				else if (selected[1] == 6)
					exitRequested = true;
			}
		}
		// A nonzero result goes back to the nag screen and drops the screens, so the next update
		// rebuilds them with fresh texts.
		if (result != 0)
		{
			screenIndex = SCREEN_NAG;
			GameEngine.resetState();
			screen = null;
			screens = null;
		}
		// destroyApp failures are ignored. Later update calls return 0 at once.
		if (exitRequested)
		{
			try
			{
				GameApp.getInstance().destroyApp(false);
			}
			catch (Exception ex)
			{
			}
		}
		return (result);
	}

	public void paint(Graphics g)
	{
		if (!hasUrl)
			return;
		if (screen != null)
			screen.paint(g, 0, 0);
	}

	public void pointerPressed(int x, int y)
	{
		if ((!hasUrl) || exitRequested)
			return;
		if (screen != null)
			screen.handleKey(x, y);
	}

	/** @see Runnable */
	public void run()
	{
	}

	private void initScreens()
	{
		String bodyText;
		String statusText;
		String nextText = GameEngine.getString(134);
		if (launchLimit > 0)
		{
			nextText += "\\n";
			// The remaining count includes the current launch. Example: limit 5 on the second
			// launch shows 4.
			nextText += GameEngine.format(GameEngine.getString(137),
					new String[] { ((launchLimit - launchCount + 1) + "") });
			if (launchCount > launchLimit)
				statusText = GameEngine.getString(136);
			else
				statusText = GameEngine.getString(135);
		}
		else
		{
			statusText = GameEngine.getString(135);
		}
		String nextStatus;
		if (linkEnabled)
		{
			// Command 24 is registered, and offered on the expire and link screens, only when the
			// link is enabled.
			GameEngine.setCommand(24, 116, null, 0);
			bodyText = statusText + "\\n" + GameEngine.getString(138);
			nextStatus = GameEngine.getString(141);
		}
		else
		{
			nextStatus = GameEngine.getString(139);
			bodyText = statusText + "\\n" + nextStatus;
		}
		screens = new ListMenu[3];

		String titleText = GameEngine.getString(133);
		screens[0] = GameApp.getInstance().createRenderer();
		screens[0].init(1,2,0);
		screens[0].setTitle(titleText, null);
		screens[0].setItem(1,1, nextText, (Image[]) null, 0);
		screens[0].setKeyCode(1,0);
		screens[0].setSize(GameEngine.getWidth(),GameEngine.getHeight());

		screens[1] = GameApp.getInstance().createRenderer();
		screens[1].init(1,2,0);
		screens[1].setTitle(titleText, null);
		screens[1].setItem(1,1, bodyText, (Image[]) null, 0);
		if(linkEnabled)
			screens[1].setKeyCode(24, 0);
		screens[1].setKeyCode(6,1);
		screens[1].setSize(GameEngine.getWidth(),GameEngine.getHeight());

		screens[2] = GameApp.getInstance().createRenderer();
		screens[2].init(1,2,0);
		screens[2].setTitle(titleText, null);
		screens[2].setItem(1,1, nextStatus, (Image[]) null, 0);
		if(linkEnabled)
			screens[2].setKeyCode(24, 0);
		// Past the limit, the link screen offers exit (6) instead of continue (5).
		if(launchCount>launchLimit)
			screens[2].setKeyCode(6,1);
		else
			screens[2].setKeyCode(5,1);
		screens[2].setSize(GameEngine.getWidth(),GameEngine.getHeight());
	}

	/** Counts play time and switches to the expire screen after the configured timeout. */
	public void tick(int milliseconds)
	{
		if (timing && (timeoutMs != 0))
		{
			elapsedMs += milliseconds;
			// Example: a timeout of 60000 with 50 ms ticks switches after 1201 ticks, when
			// elapsedMs reaches 60050.
			if (elapsedMs > timeoutMs)
			{
				screenIndex = SCREEN_EXPIRE;
				timing = false;
				GameApp.getInstance().setState(5);
			}
		}
	}

	public String getLabel()
	{
		if (!hasUrl)
			return (null);
		return (GameEngine.getString(140));
	}
}
