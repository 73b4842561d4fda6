/*
 * Checks that the private map loader fills the canvas's layer, size, tile and collision fields
 * from a small test map. It also checks that the cursor and camera stop at the map's edges when
 * keys drive them past.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map file's reading and the camera's clamping at the map's edges. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

	@Test
	public void a_loadMapReadsNamesSizePlanesRowByRowAndCollision() throws Exception {
		Host.toMainMenu();
		// loadMap is private, so it is called by reflection on the live canvas, which then holds
		// the test map's values.
		Method load = GameCanvas.class.getDeclaredMethod("loadMap", String.class);
		load.setAccessible(true);
		load.invoke(Host.canvas(), "/map/test.map");
		assertEquals(3, (int) Host.<Integer>get("layerCount"));
		assertEquals(3, (int) Host.<Integer>get("mapColumns"));
		assertEquals(2, (int) Host.<Integer>get("mapHeight"));
		assertEquals(24, (int) Host.<Integer>get("tileHeight"));
		byte[][][] base = Host.get("tileLayers");
		byte[][][] over = Host.get("flipLayers");
		int[][] collision = Host.get("collisionMap");
		assertEquals(5, base[0][2][1]);
		assertEquals(13, base[1][0][1]);
		assertEquals(21, over[0][1][0]);
		assertEquals(35, over[1][2][1]);
		assertEquals(-1, collision[0][0]);
		assertEquals(0, collision[0][1]);
		assertEquals(2, Host.<Object[]>get("mapImages").length);
	}

	@Test
	public void b_theCameraStopsAtEachEdgeOfTheMap() {
		Host.toPlayerTurn();
		for (int i = 0; i < 35; i++) {
			Host.tap(-2);
			Host.tap(-4);
		}
		// Thirty-five taps overshoot the 30 by 29 tile map's far corner, so the camera stops at
		// screen size minus map size: 240 - 720 = -480 and 320 - 696 = -376. The cursor stops on
		// the last column and row, 29 and 28.
		assertEquals(320 - 29 * 24, (int) Host.<Integer>get("cameraY"));
		assertEquals(240 - 30 * 24, (int) Host.<Integer>get("cameraX"));
		Unit cursor = Host.get("cursor");
		assertEquals(28 * 24, cursor.offsetY);
		assertEquals(29 * 24, cursor.offsetX);
		for (int i = 0; i < 35; i++) {
			Host.tap(-1);
			Host.tap(-3);
		}
		assertEquals(0, (int) Host.<Integer>get("cameraY"));
		assertEquals(0, (int) Host.<Integer>get("cameraX"));
		assertEquals(0, cursor.offsetY);
		assertEquals(0, cursor.offsetX);
	}
}
