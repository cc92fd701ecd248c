import javax.microedition.lcdui.Image;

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

	/** A texture id read from a picture or a sprite keeps its middle bytes, 0x80 and above too (test data: res/127/1, 127/2, 4/32769). */
	@Test
	public void texturesPastEntry32767()
	{
		Phone.toMainMenu(Phone.LEFT_SOFT);
		// 0x7F0001 names res/127/1, as id = (file << 16) | entry.
		Image picture = Sprite2.loadImage(0x7F0001, 0, 1);
		assertEquals(2, picture.getWidth());
		assertEquals(3, picture.getHeight());
		Image screen = Image.createImage(4, 4);
		new Sprite2(Sprite2.loadFrames(0x7F0002), true).draw(screen.getGraphics(), 1, 1);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 2, 3, 1, 1);
		// Only the low 24 bits are compared, so the pixel's alpha does not matter.
		assertEquals(0x123456, pixel[0] & 0xFFFFFF);
	}
}
