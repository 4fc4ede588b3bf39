/*
 * Exercises a live Processing ant-colony sketch in a real window. Each test launches the sketch
 * and waits until it has drawn more than one frame. It then reads or changes the sketch's fields
 * and calls its simulation and rendering methods directly, and the window is disposed afterwards.
 * Some tests start the colony with a posted space key and poll for its effect. Others move the
 * first hill to the world centre and step it by hand, reading the private ant count by reflection.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;

// Runs the real sketch in a window (needs a display: run under xvfb-run -a).
class AntsTest {
	ants sketch;

	@BeforeEach
	void launch() throws Exception {
		sketch = new ants();
		// runSketch() waits forever when setup() fails
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> PApplet.runSketch(new String[] {"ants"}, sketch));
		// Waiting past the first frame means setup has finished and something has been drawn
		// before any test reads the sketch's state.
		waitFor(() -> sketch.frameCount > 1);
	}

	@AfterEach
	void close() {
		sketch.dispose();
		sketch.frame.dispose();
	}

	@Test
	void launchLoadsDataAndShowsLoadScreenOverANewWorld() {
		assertNotNull(sketch.font);
		assertEquals(600, sketch.loadScreen.width);
		assertEquals(600 * 600, sketch.food.length);
		assertEquals(600 * 600, sketch.pheromones.length);
		assertEquals(600 * 600, sketch.terrain.length);
		assertEquals(5, sketch.antHills.length);
		for (ants.AntHill hill : sketch.antHills) {
			// Cells are indexed row-major as x + y * 600, so no hill may start on a food cell.
			assertFalse(sketch.food[hill.posX + hill.posY * 600]);
		}
		assertFalse(sketch.started);
		sketch.loadPixels();
		// Scans rows 280 to 319, a band through the vertical middle of the screen, for a bright
		// pixel from the load-screen text.
		assertTrue(Arrays.stream(sketch.pixels, 280 * 600, 320 * 600).anyMatch(p -> sketch.brightness(p) > 200), "load screen text drawn");
	}

	@Test
	void keyStartsTheColony() throws Exception {
		startWithFoodBesideFirstHill();
		assertTrue(numAnts(sketch.antHills[0]) > 0);
		PImage world = sketch.worldImg;
		assertTrue(contains(world.pixels, sketch.TERRAIN_BACKGROUND_COLOR));
		assertTrue(contains(world.pixels, sketch.FOOD_COLOR));
	}

	@Test
	void keyWhileRunningResetsTheWorld() throws Exception {
		startWithFoodBesideFirstHill();
		// At one frame per second, little simulation can run between the reset and the
		// pheromone-sum check.
		sketch.frameRate(1);
		Thread.sleep(100);
		ants.AntHill[] oldHills = sketch.antHills;
		boolean[] oldFood = sketch.food;
		pressKey();
		// A reset is detected by the hill array being replaced, not by its contents changing.
		waitFor(() -> sketch.antHills != oldHills);
		assertEquals(0, Arrays.stream(sketch.pheromones).sum());
		assertFalse(Arrays.equals(oldFood, sketch.food));
		boolean moved = false;
		for (int i = 0; i < 5; i++) {
			// Only one of the five hills has to land somewhere new, since any single hill may be
			// placed where it was before.
			moved |= oldHills[i].posX != sketch.antHills[i].posX || oldHills[i].posY != sketch.antHills[i].posY;
		}
		assertTrue(moved);
	}

	@Test
	void pheromonesFadeByOneEveryFadeRatioStepsDownToZero() {
		// With no health, no hill spawns ants, so only fading changes the grid.
		for (ants.AntHill hill : sketch.antHills) hill.antHillHealth = 0;
		sketch.pheromones[0] = 2;
		for (int step = 1; step <= 3 * sketch.PHEROMONES_FADE_RATIO; step++) {
			sketch.simulationStep();
			// With fade ratio R, the cell holds 2 until step R, holds 1 until step 2R, then stays
			// 0 through step 3R. The neighbouring cell 1 must never gain any value.
			assertEquals(Math.max(0, 2 - step / sketch.PHEROMONES_FADE_RATIO), sketch.pheromones[0]);
			assertEquals(0, sketch.pheromones[1]);
		}
	}

	@Test
	void antTakesFoodCarriesItHomeLayingPheromoneThenSearchesAgain() {
		ants.AntHill hill = hillAtCentre();
		// These are the four diagonal neighbours of the centre hill at (300, 300).
		int[] diagonals = {299 + 299 * 600, 301 + 299 * 600, 299 + 301 * 600, 301 + 301 * 600};
		for (int i : diagonals) sketch.food[i] = true;
		int health = hill.antHillHealth;

		hill.simulate(); // spawns an ant that steps onto a diagonal
		// Exactly one diagonal was eaten.
		assertEquals(3, Arrays.stream(diagonals).filter(i -> sketch.food[i]).count());
		assertEquals(health - 1 + 1, hill.antHillHealth); // one spent on the spawn, one gained from the food

		// Stopping spawns leaves the single ant as the only mover.
		sketch.ANT_SPAWN_PROBABILITY = 0;
		hill.simulate();
		hill.simulate(); // back home in two steps
		int home = 300 + 300 * 600;
		assertEquals(sketch.PHEROMONE_SIGNAL_STRENGTH, sketch.pheromones[home]);
		// Both return steps each lay the full signal strength, and the last deposit lands on the
		// home cell.
		assertEquals(2 * sketch.PHEROMONE_SIGNAL_STRENGTH, Arrays.stream(sketch.pheromones).sum());
		assertEquals(sketch.ANT_CARRYING_FOOD_COLOR, render().pixels[home]);

		hill.simulate();
		assertEquals(sketch.ANT_LOOK_FOR_FOOD_COLOR, render().pixels[home]);
	}

	@Test
	void deadAntIsSkippedAndItsSlotReusedAndHillWithoutHealthSpawnsNone() throws Exception {
		ants.AntHill hill = hillAtCentre();
		hill.antHillHealth = 0;
		hill.simulate();
		assertEquals(0, numAnts(hill));

		hill.antHillHealth = 2;
		hill.simulate(); // the ant is born with health 1 and spends it on its first step
		hill.antHillHealth = 0;

		// With food everywhere, any living ant would eat, so an unchanged grid shows the ant is
		// dead.
		Arrays.fill(sketch.food, true);
		boolean[] food = sketch.food.clone();
		hill.simulate();
		assertArrayEquals(food, sketch.food, "no ant moved or ate");
		assertFalse(contains(render().pixels, sketch.ANT_LOOK_FOR_FOOD_COLOR), "dead ant not drawn");
		assertEquals(1, numAnts(hill));

		Arrays.fill(sketch.food, false);
		hill.antHillHealth = 100;
		hill.simulate();
		// The count stays at 1 because the new ant takes the dead ant's slot instead of adding
		// one.
		assertEquals(1, numAnts(hill));
		assertTrue(contains(render().pixels, sketch.ANT_LOOK_FOR_FOOD_COLOR), "new ant in the old slot");
	}

	ants.AntHill hillAtCentre() {
		Arrays.fill(sketch.food, false);
		ants.AntHill hill = sketch.antHills[0];
		hill.posX = 300;
		hill.posY = 300;
		return hill;
	}

	PImage render() {
		PImage img = sketch.createImage(600, 600, PApplet.RGB);
		sketch.renderWorld(img);
		return img;
	}

	/**
	 * Clamping lets edge neighbours fold onto the hill's own cell, but that cell is always written
	 * false, so only true neighbours hold food.
	 */
	void startWithFoodBesideFirstHill() throws Exception {
		ants.AntHill hill = sketch.antHills[0];
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				int x = PApplet.constrain(hill.posX + dx, 0, 599), y = PApplet.constrain(hill.posY + dy, 0, 599);
				sketch.food[x + y * 600] = x != hill.posX || y != hill.posY;
			}
		}
		pressKey();
		waitFor(() -> Arrays.stream(sketch.pheromones).anyMatch(p -> p > 0));
	}

	void pressKey() {
		// The key event is queued on the sketch rather than handled here, so callers wait for its
		// effect.
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, ' ', 32));
	}

	static int numAnts(ants.AntHill hill) throws Exception {
		Field field = hill.getClass().getDeclaredField("numAnts");
		field.setAccessible(true);
		return field.getInt(hill);
	}

	static boolean contains(int[] values, int value) {
		return Arrays.stream(values).anyMatch(v -> v == value);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms and fails the test after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}
}
