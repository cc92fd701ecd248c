/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * It holds only what Sprite2 calls, and does the work with MIDP 2.0; a phone that has
 * the real API supplies its own.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils
{
	private DirectUtils()
	{
	}

	/** Returns a DirectGraphics that draws on the given Graphics. */
	public static DirectGraphics getDirectGraphics(Graphics graphics)
	{
		return (new DirectGraphics(graphics));
	}
}
