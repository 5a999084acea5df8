/*
 * Loads a tiny map from bytes and checks TileMap's tile, collision and area lookups against it.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

public class TileMapTest {
	private TileMap map;

	/** A 2 x 1 map: tile 5 then tile 9; the right tile's top-left 8-pixel cell is solid. */
	@Before
	public void load() throws Exception {
		// Sheet 19, then 2 columns and 1 row as little-endian shorts, the two tile frames, eight
		// collision bytes in two rows of four 8-pixel cells, and 2 areas of four shorts each.
		byte[] data = {
				19, 2, 0, 1, 0,
				5, 9,
				0, 0, 1, 0,
				0, 0, 0, 0,
				2,
				0, 0, 0, 0, 32, 0, 16, 0,
				16, 0, 4, 0, 30, 0, 12, 0 };
		GameWorld.resourceStream = new DataInputStream(new ByteArrayInputStream(data));
		map = new TileMap(176, 176);
		map.load((byte) 5, (byte) 0, 0);
	}

	@Test
	public void collisionIsPerEightPixelCellAndSolidOutsideTheMap() {
		// A cell row is cols * 2 = 4 bytes wide: 16, 0 is cell 2 of row 0, solid, and 16, 8 is
		// index 4 + 2 = 6, open.
		assertEquals(0, map.getCollision(7, 7));
		assertEquals(1, map.getCollision(16, 0));
		assertEquals(1, map.getCollision(23, 7));
		assertEquals(0, map.getCollision(24, 7));
		assertEquals(0, map.getCollision(16, 8));
		assertEquals(1, map.getCollision(-1, 0));
		assertEquals(1, map.getCollision(32, 0));
	}

	@Test
	public void edgesFollowTheChosenArea() {
		// Area 0 spans 0, 0 to 32, 16 and area 1 spans 16, 4 to 30, 12.
		assertEquals(32, map.getWidth());
		assertEquals(16, map.getHeight());
		assertEquals(32, map.getRightEdge());
		map.setArea(1);
		assertEquals(16, map.getLeftEdge());
		assertEquals(4, map.getTopEdge());
		assertEquals(30, map.getRightEdge());
		assertEquals(12, map.getBottomEdge());
	}

	@Test
	public void onlyTheFloorTileIsTheBaseTile() {
		// Tile 0 has frame 5, the base tile passed to load; 0, 16 lies below the 16-pixel-high
		// map, so -1.
		assertEquals(map.getBaseTile(), map.getTile(15, 15));
		assertEquals(9, map.getTile(16, 0));
		assertEquals(-1, map.getTile(0, 16));
	}
}
