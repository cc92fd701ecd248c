/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * It holds only what Sprite2 uses, and does the work with MIDP 2.0 Graphics.drawRegion;
 * a phone that has the real API supplies its own.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	/**
	 * Draws the image at (x, y) by the anchor, mirrored as the manipulation says:
	 * 0x2000 mirrors it horizontally, 0x4000 vertically, both turn it by 180 degrees.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		int transform = Sprite.TRANS_NONE;
		// Only the flip bits are read here. The Nokia API also applies rotations of 90, 180 and
		// 270.
		switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL))
		{
			case FLIP_HORIZONTAL:
				transform = Sprite.TRANS_MIRROR;
				break;
			case FLIP_VERTICAL:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case FLIP_HORIZONTAL | FLIP_VERTICAL:
				transform = Sprite.TRANS_ROT180;
				break;
		}
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
