/*
 * Checks kuutamo's helper methods directly. Water and scroll rules run on an unstarted instance
 * with a tiny cloud texture. Drawing helpers need a live renderer, so they run as tasks at 40 s on
 * the shared Demo window, and the boxes, spheres and vertices Demo noted are inspected. assertHsb
 * turns a noted fill colour into hue, saturation and brightness for comparison.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.Test;

import processing.core.PVector;

/** The rules that the jobs rest on: the water, the cloud scroll, the cubes, the grid, the text strip. */
class RulesTest {
	/** A sketch that is not started: the water and the cloud texture alone. */
	static kuutamo water(int texWidth) {
		kuutamo k = new kuutamo();
		// Two rows of a chosen width keep every scrolled pixel listable by hand.
		k.tex = k.createImage(texWidth, 2, kuutamo.ARGB);
		return k;
	}

	@Test
	void waveRuleWrapsAroundDampsHighWaterAndTiltsNormals() {
		kuutamo k = water(3);
		k.ARR[0][0] = 1;
		k.update();
		// A unit bump at a corner: its velocity drops by 1 and each of the four neighbours gains
		// 0.25. Indices wrap, so N − 1 counts as a neighbour.
		assertEquals(-1, k.ARRVEL[0][0], 1e-6);
		assertEquals(0.25, k.ARRVEL[1][0], 1e-6);
		assertEquals(0.25, k.ARRVEL[k.N - 1][0], 1e-6, "the grid is periodic");
		assertEquals(0.25, k.ARRVEL[0][k.N - 1], 1e-6);
		assertEquals(0, k.ARRVEL[2][0], 1e-6);
		// The new height is 1 − 1 × 0.05 = 0.95, damped to 0.9405. A neighbour's 0.0125 stays
		// under 0.2 and is kept whole.
		assertEquals((1 - 0.05) * 0.99, k.ARR[0][0], 1e-6, "beyond 0.2 loses 1%");
		assertEquals(0.25 * 0.05, k.ARR[1][0], 1e-6, "below 0.2 keeps all");
		assertTrue(k.norm[k.N - 1][0].x > 0 && k.norm[1][0].x < 0, "normals lean away from the crest");
		// Cell 50, 50 is far enough from the bump to stay flat.
		assertEquals(1, k.norm[50][50].y, 1e-6, "flat water faces up");
		assertEquals(1, k.norm[1][0].mag(), 1e-6);
	}

	@Test
	void pumpRaisesABumpPeakingAtItsPoint() {
		kuutamo k = water(3);
		k.pump(0.2f, -0.4f, 1000, 0.5f);
		// The expected cells fit index = (coord + 1) × 50, so 0.2 gives 60, −0.4 gives 30, and 0.1
		// is five cells. The expected amp/11 equals amp / (1 + 1000 × 0.1²).
		assertEquals(0.5, k.ARR[60][30], 1e-4);
		assertEquals(0.5 / 11, k.ARR[65][30], 1e-4, "0.1 away gets amp/11");
		assertEquals(0.5 / 11, k.ARR[60][35], 1e-4);
	}

	@Test
	void cloudRowsScrollLeftAndWrap() {
		kuutamo k = water(3);
		k.tex.pixels = new int[] { 1, 2, 3, 4, 5, 6 };
		k.update();
		// Each row moves left by one and its first pixel wraps to the end.
		assertArrayEquals(new int[] { 2, 3, 1, 5, 6, 4 }, k.tex.pixels);
	}

	@Test
	void cubesColourByTheme() throws InterruptedException {
		Demo demo = Demo.started();
		synchronized (demo) {
			PVector moon = new PVector(22, -14, 80);
			// Indexed by theme number (0, 8 or 9), so ten rows are allocated.
			int[][] byDepth = new int[10][];
			for (int theme : new int[] { 0, 8, 9 }) {
				demo.at(40, () -> demo.cube(theme, moon, 0, 1, 1, 0));
				assertEquals(1555, demo.cubes.size());
				byDepth[theme] = new int[5];
				for (Demo.Box box : demo.cubes) {
					// Sizes shrink by 0.7 per level from 1, so log base 0.7 gives the depth; for
					// example, 0.49 gives 2.
					int depth = Math.round((float) (Math.log(box.size()) / Math.log(0.7)));
					byDepth[theme][depth] = box.fill();
				}
			}
			assertArrayEquals(new int[] { 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000 }, byDepth[0]);
			assertArrayEquals(new int[] { 0xFFC8FFFF, 0xFFC8FFFF, 0xFF000000, 0xFF414141, 0xFFFFFFC8 }, byDepth[8]);
			assertArrayEquals(new int[] { 0xFF370037, 0xFF370037, 0xFF000000, 0xFF370000, 0xFF003737 }, byDepth[9]);

			demo.at(40, () -> demo.cube(3, moon, 3, 1, 1, 0));
			assertHsb(0.55f, 1, 1, demo.cubes.get(0).fill()); // 22 x 0.025
			demo.at(40, () -> demo.cube(4, moon, 3, 1, 1, 0));
			assertHsb(0.79f, 0.8f, 1, demo.cubes.get(0).fill()); // -14 x 0.015, less its floor
			assertEquals(7, demo.cubes.size(), "depth 3 has one level of six children below it");
		}
	}

	@Test
	void gridTypesAndTheHueOfColourBlocks() throws InterruptedException {
		Demo demo = Demo.started();
		synchronized (demo) {
			float far = 100 + 17 * 17 + 7 * 7; // the top left block lies 17 columns and 7 rows off the centre
			demo.at(40, () -> demo.drawGrid(40, 0, 0));
			assertEquals(48 * 27, demo.blocks.size());
			// far is 438, so the block size is 1500 / 438 ≈ 3.42.
			assertEquals(1500 / far, demo.blocks.get(0).size(), 1e-4);
			demo.at(40, () -> demo.drawGrid(40, 0, 2));
			assertEquals(48 * 27, demo.spheres.size());
			// Grid type 2 draws spheres instead of boxes, with radius 1 + 1000 / 438 ≈ 3.28.
			assertEquals(1 + 1000 / far, demo.spheres.get(0), 1e-4);
			demo.at(40, () -> demo.drawGrid(40, 0, 3));
			assertEquals(5 + 1000 / far, demo.blocks.get(0).size(), 1e-4);

			demo.at(40, () -> demo.colorBlocks(0, 1, 0, 0, 0, 3.1f));
			// With t = 3.1, the expected hue is 0.1 + π/2 − 1 ≈ 0.671.
			assertHsb(0.1f + (float) Math.PI / 2 - 1, 0.8f, 1, demo.blocks.get(0).fill());
			assertEquals(kuutamo.RGB, demo.g.colorMode);
			assertEquals(255, demo.g.colorModeX, "colours after the grid read as before it");
		}
	}

	@Test
	void textStripRipplesAcrossTheImage() throws InterruptedException {
		Demo demo = Demo.started();
		synchronized (demo) {
			demo.at(40, () -> demo.drawText(100, 50, 10, demo.text[1]));
			List<float[]> v = demo.vertices;
			int w = demo.text[1].width, h = demo.text[1].height;
			// Each of the 21 x positions gives a bottom vertex and then a top vertex.
			assertEquals(2 * (20 + 1), v.size(), "20 steps and the right edge");
			for (int k = 0; k <= 20; ++k) {
				float x = k * w / 20f;
				// At k = 0, x is 0 and y is 50 + 10·sin 5.
				float y = 50 + 10 * (float) Math.sin((100 + x) / 20);
				// The texture coordinates are in pixels: u equals x, and v is h at the bottom and
				// 0 at the top.
				assertArrayEquals(new float[] { 100 + x, y + h, x, h }, v.get(2 * k), 1e-3f);
				assertArrayEquals(new float[] { 100 + x, y, x, 0 }, v.get(2 * k + 1), 1e-3f);
			}
		}
	}

	static void assertHsb(float hue, float saturation, float brightness, int rgb) {
		// RGBtoHSB gives all three values as fractions from 0 to 1, compared within 0.01.
		float[] hsb = Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, null);
		assertArrayEquals(new float[] { hue, saturation, brightness }, hsb, 0.01f);
	}
}
