/*
 * Runs the more-games scene from static state: init builds a list menu of titles and one
 * single-item page for each entry, and update moves between them by reading what the shown menu
 * returns. init must run before update, paint or handleKey. Once update has returned 1 the menus
 * are dropped, so init is needed again before the scene can be reused.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** "More games": a list of entries; each opens a page whose OK goes to the entry's address. */
public final class ExtraScene
{
	/**
	 * Each entry's address, indexed by entry, which is the page index minus 1.
	 */
	private static String[] urls;
	private static ListMenu screen;
	private static ListMenu[] screens; // 0 = list, 1 + i = page of entry i
	private static int screenIndex;

	public static void init(String[] titles, String[] addresses, String[] texts, Image[] images)
	{
		int count = titles.length;
		urls = new String[count];
		screens = new ListMenu[count + 1];
		screens[0] = GameApp.getInstance().createRenderer();
		screens[0].init(0, count, 0);
		screens[0].setTitle(GameEngine.getString(122), null);
		for (int i = 0; i < count; ++i)
		{
			// With no address array, every entry opens the manifest's Config-5 address.
			urls[i] = (addresses != null) ? addresses[i] : GameEngine.getConfig(5);
			screens[0].setItem(i, 0, titles[i], null, i);

			screens[i + 1] = GameApp.getInstance().createRenderer();
			screens[i + 1].init(1, 1, 0);
			screens[i + 1].setTitle(titles[i], null);
			screens[i + 1].setItem(0, 1, texts[i], (images[i] != null) ? new Image[] { images[i] } : null, -1);
			screens[i + 1].setKeyCode(1, 0);
			screens[i + 1].setKeyCode(5, 1);
			screens[i + 1].setSize(GameEngine.getWidth(), GameEngine.getHeight());
		}
		screens[0].setKeyCode(0, 0);
		screens[0].setKeyCode(5, 1);
		screens[0].setSize(GameEngine.getWidth(), GameEngine.getHeight());
		// With screen null, the first update swaps in the list and resets its scroll.
		screen = null;
		screenIndex = 0;
	}

	public static int update(int ms)
	{
		int result = 0;
		// An update in which the shown menu changes only swaps it in and resets its scroll. Its
		// input is read from the next update on.
		if (screen != screens[screenIndex])
		{
			screen = screens[screenIndex];
			screen.resetScroll();
		}
		else
		{
			int[] selected;

			if ((selected = screen.update(ms)) != null)
			{
				// On the list, the item's value i (set by setItem) opens page i + 1. Code 5 on a
				// page returns to the list; on the list, it ends the scene.
				if ((selected[0] == 1) && (screenIndex == 0))
					screenIndex = selected[1] + 1;
				else if (selected[1] == 5)
				{
					if (screenIndex == 0)
						result = 1;
					screenIndex = 0;
				}
				else if (selected[1] == 1)
					GameApp.openUrl(urls[screenIndex - 1]);
			}
		}
		// Clearing both makes paint and handleKey do nothing once the scene has ended.
		if (result != 0)
		{
			screen = null;
			screens = null;
		}
		return (result);
	}

	public static void paint(Graphics g)
	{
		if (screen != null)
			screen.paint(g, 0, 0);
	}

	public static void handleKey(int keyCode, int action)
	{
		if (screen != null)
			screen.handleKey(keyCode, action);
	}
}
