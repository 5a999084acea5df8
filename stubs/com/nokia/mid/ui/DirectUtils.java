// Stand-in for Nokia's UI API, which no registry serves: DirectGraphics over a MIDP Graphics,
// converting ARGB4444 pixels to ARGB8888 and drawing them with drawRGB inside the current clip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils
{
	private DirectUtils()
	{
	}

	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
			{
				if (format != TYPE_USHORT_4444_ARGB)
				{
					throw new IllegalArgumentException("format " + format);
				}
				// Only the part inside the clip is drawn.
				int left = Math.max(x, g.getClipX());
				int top = Math.max(y, g.getClipY());
				int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
				int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
				if (left >= right || top >= bottom)
				{
					return;
				}
				int[] rgb = new int[(right - left) * (bottom - top)];
				for (int row = top - y; row < bottom - y; row++)
				{
					int sourceRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
					for (int col = left - x; col < right - x; col++)
					{
						int sourceCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
						int p = pixels[offset + sourceRow * scanlength + sourceCol] & 0xFFFF;
						int a = transparency ? (p >> 12) & 0xF : 0xF;
						int r = (p >> 8) & 0xF;
						int gr = (p >> 4) & 0xF;
						int b = p & 0xF;
						rgb[(row + y - top) * (right - left) + col + x - left] = (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | b * 17;
					}
				}
				g.drawRGB(rgb, 0, right - left, left, top, right - left, bottom - top, true);
			}
		};
	}
}
