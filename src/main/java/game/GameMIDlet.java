/*
 * Boots the game, reads packed resources and keeps sound settings and music playback. startApp
 * runs the launch-count trial check once per process, then shows the GameScreen. Resource packs
 * begin with a 4-byte entry count and a table of 4-byte offsets, counted from the end of that
 * table. All multi-byte values are little-endian. The two settings bytes are persisted to a record
 * store by syncSettings, and three Players loaded from sound.bin are driven through currentTrack.
 */
package game;

import com.fourthpass.billing.midp.TrialOnLaunches;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameMIDlet
extends MIDlet
{
	/**
	 * Scratch buffers shared by every read helper, so each value must be used before the next read
	 * overwrites it.
	 */
	static byte[]		byteBuffer	= new byte[1];
	static byte[]		shortBuffer	= new byte[2];
	static byte[]		intBuffer	= new byte[4];

	public static Player[]	players;
	public static int		playerCount;

	public static int		currentTrack;

	/**
	 * Byte 0 is the sound on/off setting; byte 1 is the volume, default 60, stored as a signed
	 * byte and read back through getSetting.
	 */
	public static byte[]	settings	= { 0,60 };

	Display					display;

	GameScreen				screens		= new GameScreen(this);

	static Random			random;

	static
	{
		// Fixed at three tracks to match the three entries loadPlayers reads from sound.bin; track
		// 0 is current at start.
		playerCount = 3;
		players = new Player[playerCount];
		currentTrack = 0;
	}

	public GameMIDlet()
	{
		display = Display.getDisplay(this);
		random = new Random();
		// Seeded from the clock so each launch gives a different sequence.
		random.setSeed(System.currentTimeMillis());
	}

	private static boolean	isMasTrialStarted	= false;
	// ==========================================
	protected void startApp() throws MIDletStateChangeException
	//===========================================
	{
		// The static flag makes the trial check run only on the first start, so resuming after
		// pauseApp goes straight to the screens.
		if (!isMasTrialStarted)
		{
			if (TrialOnLaunches.expirationOnLaunches(this))
			{
				// Screens are never shown when the trial check reports expiry.
				return;
			}

			isMasTrialStarted = true;

			TrialOnLaunches.setIsCheckedExpiration();
		}
		startScreens();
	}

	// ===========================================================
	static final byte[] readResource(String filename, int index)
	// ===========================================================
	{
		DataInputStream is = null;
		int filePos = 0;
		int fileSize = 0;
		byte[] data = null;

		try
		{
			is = new DataInputStream(filename.getClass().getResourceAsStream(filename));
			is.readFully(intBuffer);
			int numFiles = bytesToInt(intBuffer,0,4);

			// The whole offset table is read even past index, so skipBytes() counts from the end of
			// the table.
			for ( int i = 0; i < numFiles; ++i )
			{
				is.readFully(intBuffer);
				if (i == index)
				{
					// Example: with offsets 0, 120 and 300 and index 1, filePos is 120 and
					// fileSize is 300 - 120 = 180. For the last entry there is no next offset, so
					// fileSize stays 0 and an empty array is read.
					filePos = bytesToInt(intBuffer,0,4);
				}
				else if (i == index + 1)
				{
					fileSize = bytesToInt(intBuffer,0,4) - filePos;
				}
			}
			is.skipBytes(filePos);
			data = new byte[fileSize];
			is.readFully(data);
		}
		catch ( Exception ex )
		{
			// Any read failure gives null rather than an exception.
			return null;
		}
		finally
		{
			try { is.close(); } catch ( Exception ex ) {}
		}

		return data;
	}

	// ===========================================================
	static final DataInputStream openResource(String filename, int index)
	// ===========================================================
	{
		DataInputStream is;
		int filePos = 0;

		try
		{
			is = new DataInputStream(filename.getClass().getResourceAsStream(filename));
			is.readFully(intBuffer);
			int numFiles = bytesToInt(intBuffer,0,4);

			for ( int i = 0; i < numFiles; ++i )
			{
				is.readFully(intBuffer);
				if (i == index)
				{
					filePos = bytesToInt(intBuffer,0,4);
				}
			}
			// The stream is left at the start of the entry with no length bound, and the caller
			// owns closing it.
			is.skipBytes(filePos);
		}
		catch ( Exception ex )
		{
			return null;
		}

		return is;
	}

	// ===========================================================
	public static final String readString(String filename, int resourceIndex)
	// ===========================================================
	{
		String result = null;
		byte[] data = readResource(filename, resourceIndex);

		if (data != null)
		{
			char[] chars = new char[(data.length / 2) - 1];
			// The first two bytes are skipped and each later pair is one little-endian char, so 10
			// bytes give 4 chars.
			for ( int i = 1; i < data.length / 2; ++i )
			{
				chars[i - 1] = (char) bytesToInt(data,i * 2,2);
			}

			result = new String(chars);
			System.gc();
		}

		return result;
	}

	// ===========================================================
	public static final Image loadImage(String filename, int index)
	// ===========================================================
	{
		byte[] data = readResource(filename, index);
		Image temp = Image.createImage(data, 0, data.length);
		System.gc();
		return temp;
	}

	// ==================================================
	public static final void syncSettings(int direction)
	// ==================================================
	{
		try{

			// Sound on/off, Sound volume
			if(direction == 2) 
			{
				settings[0] = 0;
				direction = 1;
			}
			RecordStore rs			= RecordStore.openRecordStore("TGSDAFENQI", true);
			RecordEnumeration re	= rs.enumerateRecords(null, null, false);
			// Only the first record in the store is used.
			if (re.hasNextElement())
			{
				int index = re.nextRecordId();

				// Load
				if ( direction == 0 ) 
				{
					// Load replaces the whole array with the stored record.
					settings = rs.getRecord(index);
				}
				// Save
				else if ( direction == 1 )
				{
					rs.setRecord(index, settings,0,2);
				}
			}
			else
			{
				// Load
				if ( direction == 0 )
				{
					// With no stored record, load keeps the current volume and only turns sound
					// off.
					settings[0] = 0; 
				}
				// Save
				else if ( direction == 1 )
				{		
					rs.addRecord(settings,0,2);
				}
			}

			re.destroy();
			rs.closeRecordStore();
		}
		catch ( Exception ex ){}
	}

	// ================================================
	public static final void setSetting(int id, int val)
	// ================================================
	{
		switch (id)
		{
		case 0:
			settings[0] = (byte) val;
			break;
		case 1:
			settings[1] = (byte) val;
			break;
		}
	}

	// ========================================
	public static final int getSetting(int id)
	// ========================================
	{
		int ret = 0;
		switch (id)
		{
		case 0:
			ret = bytesToInt(settings,0,1);
			break;
		case 1:
			ret = bytesToInt(settings,1,1);
			/*
			 * Hack for negative numbers (cause they're bytes) that get converted
			 * to int by bytesToInt
			 */
			if (ret < 0)
			{
				// Restores the unsigned range 0 to 255, e.g. a stored byte of -56 becomes 200.
				ret = 256 + ret;
			}
			break;
		default:
			ret = 0;
			break;
		}
		return ret;
	}

	// ======================================
	public static final boolean isPlaying()
	// ======================================
	{
		if (currentTrack >= 0)
		{
			return players[currentTrack].getState() == Player.STARTED;
		}

		return false;
	}

	// =======================================================
	public static final void applyVolume(final int nTrackID)
	// =======================================================
	{
		VolumeControl vc = (VolumeControl) players[nTrackID].getControl("VolumeControl");
		// VolumeControl levels run from 0 to 100, so the stored volume is passed as-is.
		if (vc != null) vc.setLevel(getSetting(1));
	}

	// ================================================
	public static final void setVolume(final int volume)
	// ================================================
	{
		setSetting(1,volume);
	}

	public static final void playLooped()
	{
		stopMusic();

		// A volume of 0 keeps the track stopped after stopMusic.
		if(getSetting(1) > 0)
		{
			applyVolume(currentTrack);

			try
			{
				// A loop count of -1 repeats until stopped.
				players[currentTrack].setLoopCount(-1);
				players[currentTrack].start();
			}
			catch ( Exception ex ) {}
		}
	}

	// ===================================
	public static final boolean stopMusic()
	// ===================================
	{
		try
		{
			// Returns true only when a track was actually playing and got stopped.
			if (isPlaying())
			{
				players[currentTrack].stop();
				return true;
			}
		}
		catch ( Exception ex ) {}

		return false;
	}

	// ========================================================
	public static final void playTrack(int trackID, int loops)
	// ========================================================
	{
		// Volume 0 mutes by never starting playback.
		if(getSetting(1) == 0)
		{
			return;
		}

		try
		{
			// An already playing track is never interrupted; currentTrack changes only after start
			// succeeds.
			if (!isPlaying())
			{
				applyVolume(trackID);
				players[trackID].setLoopCount(loops);
				players[trackID].start();
				currentTrack = trackID;
			}
		}
		catch ( MediaException ex ) {}
	}

	// =====================================
	public static final void loadPlayers()
	// =====================================
	{
		for ( int i = 0; i < playerCount; ++i )
		{
			try
			{
				InputStream is = openResource("/res/sound.bin",i);

				// Track 2 is WAV, the others are MIDI
				if( i == 2)
				{
					// A failed entry leaves players[i] null and the loop moves on to the next
					// track.
					players[i] = Manager.createPlayer(is,"audio/x-wav");
				}
				else
				{
					players[i] = Manager.createPlayer(is,"audio/midi");
				}

				players[i].realize();
				applyVolume(i);
			}
			catch ( MediaException ex ) {}
			catch ( IOException ex ) {}
		}
	}

	// =====================================================================
	public static final int bytesToInt(byte[] data, int index, int byteCount)
	// =====================================================================
	{
		int r = 0;

		// The byte at index + byteCount - 1 is the most significant, so {0x10,0,0,0} read as 4
		// bytes gives 16.
		for (int i = byteCount - 1; i >= 0; --i)
		{
			r <<= 8;

			// Convert signed byte into unsigned so bitwise OR
			// operation will work right (and let the resulting
			// int be signed)
			if (i == byteCount - 1)
			{
				// Only the top byte keeps its sign, so a 1-byte read of 200 returns -56.
				r = r | data[i + index];
			}
			else
			{
				r = r | (data[i + index] & 0xff);
			}
		}

		return r;
	}

	// ============================================================
	public static final String readUtfString(DataInputStream stFile)
	// ============================================================
	{
		String retStr = null;
		try
		{
			int strLen = readByte(stFile);

			// Hack for negative numbers (cause they're bytes)
			if (strLen < 0)
			{
				// The length byte counts bytes, so 6 gives 3 chars; 0 or 1 gives null.
				strLen = 256 + strLen;
			}

			if (strLen / 2 > 0)
			{
				char[] utfStr = new char[strLen / 2];
				for ( int i = 0; i < utfStr.length; ++i )
				{
					utfStr[i] = (char) readShort(stFile);
				}
				retStr = new String(utfStr);
			}
		}
		catch ( Exception ex ) {}

		return retStr;
	}

	// ==================================================
	public static final int readInt(DataInputStream stFile)
			throws IOException
	// ==================================================
	{
		stFile.readFully(intBuffer);
		return bytesToInt(intBuffer,0,4);
	}

	// ====================================================
	public static final short readShort(DataInputStream stFile)
			throws IOException
	// ====================================================
	{
		stFile.readFully(shortBuffer);
		// Little-endian: {0x41,0x00} gives 65, the char 'A'.
		return (short) ((shortBuffer[1] << 8) | shortBuffer[0] & 0xff);
	}

	// ====================================================
	public static final byte readByte(InputStream stFile)
			throws IOException
	// ====================================================
	{
		stFile.read(byteBuffer);
		return byteBuffer[0];
	}

	// ===========================================================
	protected final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException
	// ===========================================================
	{
		// The screen thread is stopped before notifyDestroyed ends the MIDlet.
		display.setCurrent(null);
		screens.stopThread();
		notifyDestroyed();
	}

	// ===========================================================
	protected final void startScreens() throws MIDletStateChangeException
	// ===========================================================
	{
		display.setCurrent(screens);
	}

	// ===============================
	protected final void pauseApp()
	// ===============================
	{
		// Pausing is forwarded to the screen as if it had been hidden.
		screens.hideNotify();
	}
}
