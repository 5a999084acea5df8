package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Image bank loaded from /res/t.bin: frame rectangles, palettes and 4-bit pixel data.
 * Loaded sheets are cached by index.
 */
public final class SpriteSheet
{
	public static int pixelBufferSize = 5632;

	private int paletteCount;
	private int bytesPerRow;
	private int rows;
	
	/**
	 * Number of frames in the sheet.
	 */
	private short count;

	/**
	 * X position of each frame in the pixel data, in pixels.
	 */
	private short sourceX[];
	
	/**
	 * Y position of each frame in the pixel data, in pixels.
	 */
	private short sourceY[];
	
	private short width[];
	
	private short height[];

	/**
	 * Palette block of each frame; each block holds 16 colors.
	 */
	private byte paletteBase[];

	private byte pixelData[];

	/**
	 * Colors in 4444 ARGB format, one array per palette set.
	 */
	private short palettes[][];

	private static SpriteSheet[] cache = new SpriteSheet[20];
	private static short pixelBuffer[] = new short[pixelBufferSize];
	/** Usage mark of each cached sheet; 1 keeps the sheet from being released. */
	private static int[] cacheTime = new int[20];
	
	// ************************************************************************
	// Instance methods
	// ************************************************************************

	private SpriteSheet()
	{
	}
	
	
	/**
	 * Draws a frame on the graphics double-buffer.
	 * 
	 * @param g
	 *            The graphics object used to draw the sprite.
	 * @param paintOx
	 *            The x - coordinate that will be the left-hand side of the
	 *            image.
	 * @param paintOy
	 *            The y - coordinate that will be the top side of the image.
	 * @param flags
	 *            The low 12 bits select the frame; the top two bits mirror
	 *            the image horizontally and vertically.
	 * @param palette
	 *            Which palette set to draw with
	 * @param mode
	 *            Not used
	 */
	public final void draw(Graphics g, int paintOx, int paintOy, int flags, int palette, int mode)
	{
		final DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		int transform = 0;

		// The flip is applied when exactly one of the two bits is set, so setting both a top bit
		// and its bit 15/14 partner cancels the mirror.
		if (((flags >> 31 & 0x01) ^ (flags >> 15 & 0x01)) != 0) transform  = DirectGraphics.FLIP_HORIZONTAL;
		if (((flags >> 30 & 0x01) ^ (flags >> 14 & 0x01)) != 0) transform |= DirectGraphics.FLIP_VERTICAL;
		
		int frame = flags & 0xfff;
		short wd = width[frame];
		short ht = height[frame];

		// Only the top two bits shift the origin, so a mirrored frame extends left of and above
		// the given point instead of right and below.
		if ((flags & 0x80000000) != 0) paintOx -= wd;
		if ((flags & 0x40000000) != 0) paintOy -= ht;
		// Frames wholly outside the 176x208 screen are skipped before any unpacking.
		if ((paintOx + wd) < 0 || paintOx > 176 || (paintOy + ht) < 0 || paintOy > 208) return;

		// unpack all pixels of the frame into this buffer
		int wp = 0;

		// Each palette block holds 16 colors, so block 2 starts at color 32.
		int o  = paletteBase[frame] << 4;
		// With an odd source x the first pixel sits in the low nibble. Example: sourceX 3, width 5
		// gives fo 1, lo 0, mo 3: one low nibble plus two full bytes makes 5 pixels.
		int fo = sourceX[frame] % 2 == 1 ? 1 : 0;
		// Set when the pixels left after an odd start are odd in number, so the last pixel sits
		// alone in a high nibble.
		int lo = (wd - sourceX[frame] % 2) % 2 == 1 ? 1 : 0;
		int mo = wd / 2;
		int x = sourceX[frame] / 2;
		if (fo != 0 && lo == 0) mo++;
		
		for (int y = sourceY[frame]; y < sourceY[frame] + height[frame]; y++)
		{
			// notice: pixelData is a byte array, not a nibble array. one element holds two pixels
			int lf;
			if (fo != 0) // the frame starts on the low four bits
			{
				pixelBuffer[wp++] = palettes[palette][o + (pixelData[y * bytesPerRow + x] & 0xF)];
				lf = 1;
			}
			else
				lf = 0;

			// two pixels per byte
			for (; lf < mo; lf++)
			{
				byte b = pixelData[y * bytesPerRow + lf + x];
				pixelBuffer[wp++] = palettes[palette][o + ((b >> 4) & 0xF)];
				pixelBuffer[wp++] = palettes[palette][o + (b & 0xF)];
			}
			
			if (lo != 0) // the frame ends on the high four bits
			{
				pixelBuffer[wp++] = palettes[palette][o + ((pixelData[y * bytesPerRow + lf + x] >> 4) & 0xF)];
			}
		}

		// The frame's width times height must not exceed pixelBufferSize, or the unpacking above
		// runs past the buffer.
		dg.drawPixels(pixelBuffer, true, 0, width[frame], paintOx, paintOy, width[frame], height[frame], transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}


	
	// ****************************************************************

	
	/**
	 * Clears the usage mark of every sheet that is not locked (mark 1).
	 */
	public static final void releaseUnlocked()
	{
		for (int n = 0; n < cacheTime.length; n++)
		{
			if (cacheTime[n] != 1) cacheTime[n] = 0;
		}
	}


	/**
	 * Disposes of every cached sheet that is not locked (mark 1).
	 */
	public static final void releaseAll()
	{
		for (int n = 0; n < cacheTime.length; n++)
		{
			if (cacheTime[n] != 1 && cache[n] != null)
			{
				cache[n].dispose();
				cache[n] = null;
				cacheTime[n] = 0;
			}
		}
	}


	public final void dispose()
	{
		sourceX = null;
		sourceY = null;
		width = null;
		height = null;
		paletteBase = null;
		pixelData = null;
		for (int n = 0; n < paletteCount; n++)
			palettes[n] = null;
		palettes = null;
	}


	public final int getFrameWidth(int i)
	{
		return width[i];
	}


	public final int getFrameHeight(int i)
	{
		return height[i];
	}


	public static final SpriteSheet getCached(int i)
	{
		return cache[i];
	}


	public static final void touch(int img, int time)
	{
		// A mark of 1 is never overwritten here, so passing time 1 locks the sheet.
		if (cacheTime[img] != 1) cacheTime[img] = time;
	}


	// **************************************************************

	public static final SpriteSheet load(int i, int mark)
	{
		if (cache[i] != null)
		{
			touch(i, mark);
			return cache[i];
		}
		else
		{
			final SpriteSheet result = new SpriteSheet();
	
			try
			{
				final DataInputStream is = GameMIDlet.openResource("/res/t.bin", i);
				// the first byte is skipped
				GameMIDlet.readByte(is);
				result.count = GameMIDlet.readShort(is);
				result.sourceX = new short[result.count];
				result.sourceY = new short[result.count];
				result.width = new short[result.count];
				result.height = new short[result.count];
				result.paletteBase = new byte[result.count];
		
				for (int n = 0; n < result.count; n++)
				{
					result.paletteBase[n] = GameMIDlet.readByte(is);
					result.sourceX[n] = GameMIDlet.readShort(is);
					result.sourceY[n] = GameMIDlet.readShort(is);
		
					// sizes are stored as unsigned bytes
					result.width[n] = GameMIDlet.readByte(is);
					// readByte yields signed bytes, so sizes from 128 to 255 arrive negative and
					// are corrected by adding 256.
					if (result.width[n] < 0) {
						result.width[n] += 256;
					}
					result.height[n] = GameMIDlet.readByte(is);
					if (result.height[n] < 0) {
						result.height[n] += 256;
					}
				}
		
				// palette sets, each with b blocks of 16 colors
				result.paletteCount = GameMIDlet.readByte(is);
				byte b = GameMIDlet.readByte(is);
				result.palettes = new short[result.paletteCount][b << 4];
				for (int q = 0; q < result.paletteCount; q++)
				{
					for (int m = 0; m < (b << 4); m++)
					{
						result.palettes[q][m] = GameMIDlet.readShort(is);
					}
				}
		
				// pixel data: two pixels per byte, so the row width is halved
				result.bytesPerRow = GameMIDlet.readShort(is);
				result.rows = GameMIDlet.readShort(is);
				// The stored row width counts pixels, and two pixels share each byte.
				result.bytesPerRow /= 2;
				result.pixelData = new byte[result.bytesPerRow * result.rows];
		
				is.readFully(result.pixelData);
		
				// The sheet is cached only after all of it has been read. On any exception, null
				// is returned and the slot stays empty.
				cache[i] = result;
				cacheTime[i] = mark;
		
				is.close();
			}
			catch (Exception ex)
			{
				return null;
			}
	
			return result;
		}
	}
}
