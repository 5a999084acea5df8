// Stand-in for Nokia's UI API, which no registry serves: the pixel drawing its callers use.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int TYPE_USHORT_4444_ARGB = 4444;

	/**
	 * Draws width x height pixels of the given format from pixels[offset], scanlength apart,
	 * at x, y, mirrored as manipulation says. Without transparency every pixel is opaque.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
