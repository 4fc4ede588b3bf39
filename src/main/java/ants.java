/*
 * Runs a Processing sketch of ant colonies on a grid of cells. The world is held in three flat
 * arrays indexed by x + y*simulationWidth: pheromones, food and terrain. Each ant scans ahead for
 * food and pheromone and steps toward them, takes food home along a straight path, and leaves
 * pheromone on the way back. Anthills spend health to spawn ants and reuse the slots of dead ones.
 * After the first key press each frame runs simulationStep and then renderWorld, and any later key
 * press rebuilds the world through resetSimulation.
 */
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;

public class ants extends PApplet {

	/*	
	------- SIMULATION PARAMETERS -------
	*/
	
	// After how many simulation steps to fade pheromones by 1? 
	// The bigger the parameter is the slower the pheromones fade. 
	int PHEROMONES_FADE_RATIO = 50;
	
	// How strongly does an ant leave pheromones?
	// The higher the value the more strongly an ant leaves its pheromones.
	int PHEROMONE_SIGNAL_STRENGTH = 3;
	
	// Define simulation scale
	int simulationWidth = 600, simulationHeight = 600;
	
	/**
	 * Number of anthills; simulationStep and setupAnts loop over this count rather than the array
	 * length.
	 */
	int numAntHills = 5;
	
	/**
	 * Size of each hill's ant array; spawning stops once this many slots are used, whether their
	 * ants are alive or dead.
	 */
	int maxAntsPerHill = 500;
	
	// How many food patches are scattered when the simulation starts?
	int FOOD_AMOUNT = 20;
	
	// Chance per simulation step that an anthill with health left spawns an ant.
	float ANT_SPAWN_PROBABILITY = 1f;
	
	// What amount of health does the anthill start out with?
	int ANT_HILL_INITIAL_HEALTH = 10000;
	
	/*
	------- VISUALIZATION PARAMETERS -------
	*/
	int ANT_CARRYING_FOOD_COLOR = color(250,250,250);
	int ANT_LOOK_FOR_FOOD_COLOR = color(0,0,0);
	
	int TERRAIN_OBSTACLE_COLOR = color(64,64,64);
	int TERRAIN_BACKGROUND_COLOR = color(128,128,64);
	
	int FOOD_COLOR = color(255,255,255);
	
	int ANT_HILL_COLOR = color(255, 0, 255);
	
	int PHEROMONES_COLOR = color(108,108,44);
	
	/**
	 * Searching ants take one unit per step they walk onto a cell, and goHome adds units only
	 * while a cell is below 100, so a cell holds at most 99 + PHEROMONE_SIGNAL_STRENGTH.
	 */
	int[] pheromones; // Used for storing number of units of pheromones left at the corresponding locations in a one-dimensional array.
	boolean[] food; // Specifies whether there's food at the corresponding location in the array.
	boolean[] terrain; // Specifies whether there's an obstacle on the corresponding location in the array.
	
	AntHill[]antHills;
	
	PImage loadScreen;
	
	/**
	 * The window size must equal the array dimensions so that a pixel index and a cell index are
	 * the same. noLoop keeps the load screen showing until keyPressed calls loop.
	 */
	public void setup() {
		size(simulationWidth, simulationHeight);
		font = loadFont("Cambria-18.vlw");
		loadScreen = loadImage("loadscreen.jpg");
		// Reused every frame as the frame buffer; renderWorld overwrites every pixel.
		worldImg = createImage(simulationWidth, simulationHeight, RGB);
		resetSimulation();
		noLoop();
	}
	
	public void draw() {
		if (! started) {
			background(0);
			image(loadScreen, 0, 0, width, height);
			fill(255);
			textAlign(CENTER, CENTER);
			textFont(font);
			text("Press any key to start", width/2, height/2);
		} else {
			simulationStep();
			renderWorld(worldImg);
			image(worldImg, 0, 0);			
		}
	}
	
	/**
	 * The first key starts the animation loop. Later keys rebuild the world while it keeps
	 * running.
	 */
	public void keyPressed() {
		if (! started) {
			started = true;
			loop();
		} else {
			resetSimulation();
		}
	}
	
	/**
	 * The order matters because setupAnts picks hill sites by reading the terrain and food arrays,
	 * so those must be built first.
	 */
	public void resetSimulation() {
		clearPheromones();
		setupTerrain();
		scatterFood();
		setupAnts();
	}
	
	public void clearPheromones() {
		pheromones = new int[simulationWidth*simulationHeight];
		for(int i = 0; i < pheromones.length; i++) {
			pheromones[i] = 0;
		}
	}
	
	public void setupTerrain() {
		terrain = new boolean[simulationWidth*simulationHeight];
		
		for(int i = 0; i < terrain.length; i++) {
			terrain[i] = false;
		} // TODO: Terrain generation function
	}
	
	/**
	 * Draws FOOD_AMOUNT white discs on a black offscreen canvas and marks every non-black pixel as
	 * food. At width 600 the diameters range from 5 to 30, and discs near the edge are clipped.
	 */
	public void scatterFood() {
		PGraphics foodCanvas = createGraphics(simulationWidth, simulationHeight, JAVA2D);
		foodCanvas.beginDraw();
		foodCanvas.background(0);
		foodCanvas.ellipseMode(CENTER);
		foodCanvas.fill(255);
		foodCanvas.noStroke();
		for(int i = 0; i < FOOD_AMOUNT; i++) {
			int foodX = (int)random(0, simulationWidth-1);
			int foodY = (int)random(0, simulationHeight-1);
			int foodSize = (int)random(5, simulationWidth/20);
			foodCanvas.ellipse(foodX, foodY, foodSize, foodSize);
		}
		foodCanvas.endDraw();
		
		// The copied image has the same width*height row-major layout, so pixels[i] maps straight
		// to food[i].
		PImage foodMap = foodCanvas.get(0,0,foodCanvas.width, foodCanvas.height);
		foodMap.loadPixels();
		
		food = new boolean[simulationWidth*simulationHeight];
		for(int i = 0; i < foodMap.pixels.length; i++) {
			if(foodMap.pixels[i] != color(0,0,0)) {
				food[i] = true;
			}
			else {
				food[i] = false;
			}
		}
	}
	
	/**
	 * Retries random spots until one has neither terrain nor food. If no such cell exists, the
	 * loop does not end.
	 */
	public void setupAnts() {
		curSimStep = 0;
		pheromonesLastFade = 0;
		antHills = new AntHill[numAntHills];
		for(int i = 0; i < numAntHills; i++) {
			int spawnX, spawnY; 
			while (true) {
				spawnX = (int)random(0, simulationWidth-1);
				spawnY = (int)random(0, simulationHeight-1);
			    if (!(terrain[spawnX+spawnY*simulationWidth]) && !(food[spawnX+spawnY*simulationWidth])) break;
			}
			antHills[i] = new AntHill(spawnX, spawnY);
		}
	}
	
	/**
	 * Both counters are reset by setupAnts, which keeps the fade interval aligned with the new
	 * run.
	 */
	int curSimStep = 0, pheromonesLastFade = 0;
	PImage worldImg;
	
	public void simulationStep() {
		curSimStep++;
		fadePheromones();
		for(int i = 0; i < numAntHills; i++) {
			antHills[i].simulate();
		}
		// The chance is 3 in 1000 per step, so new food arrives about once every 333 steps.
		if(random(1000) < 3)
			addFood();
	}
	
	/**
	 * Paints in layers: background or obstacle first, then food, then pheromone over food on
	 * shared cells, then hills and ants on top.
	 */
	public void renderWorld(PImage img) {
		img.loadPixels();
		for(int i = 0; i < terrain.length; i++) {
			if (terrain[i]) {
				img.pixels[i] = TERRAIN_OBSTACLE_COLOR;
			} else {
				img.pixels[i] = TERRAIN_BACKGROUND_COLOR;
			}
		}
		for(int i = 0; i < food.length; i++) {
			if (food[i]) {
				img.pixels[i] = FOOD_COLOR;
			}
		}
		for(int i = 0; i < pheromones.length; i++) {
			if (pheromones[i] > 0) {
				img.pixels[i] = PHEROMONES_COLOR;
			}
		}
		for(int i = 0; i < antHills.length; i++) {
			antHills[i].draw(img);
		}
		img.updatePixels();
	}
	
	public void fadePheromones() {
		// Fades only when exactly PHEROMONES_FADE_RATIO steps have passed since the last fade.
		// With 50, that is steps 50, 100 and so on, and every cell loses one unit but never drops
		// below 0.
		if(curSimStep - pheromonesLastFade != PHEROMONES_FADE_RATIO) return;
		pheromonesLastFade = curSimStep;
		for(int i = 0; i < pheromones.length; i++) {
			pheromones[i] = max(0, pheromones[i] - 1);
		}
	}
	
	// Drops two small food patches on top of the existing food.
	public void addFood() {
		// Works like scatterFood, but diameters go up to 20 at width 600, and cells are only ever
		// set to true, so existing food stays.
		PGraphics foodCanvas = createGraphics(simulationWidth, simulationHeight, JAVA2D);
		foodCanvas.beginDraw();
		foodCanvas.background(0);
		foodCanvas.ellipseMode(CENTER);
		foodCanvas.fill(255);
		foodCanvas.noStroke();
		for(int i = 0; i < 2; i++) {
			int foodX = (int)random(0, simulationWidth-1);
			int foodY = (int)random(0, simulationHeight-1);
			int foodSize = (int)random(5, simulationWidth/30);
			foodCanvas.ellipse(foodX, foodY, foodSize, foodSize);
		}
		foodCanvas.endDraw();
		
		PImage foodMap = foodCanvas.get(0,0,foodCanvas.width, foodCanvas.height);
		foodMap.loadPixels();
		
		for(int i = 0; i < foodMap.pixels.length; i++) {
			if(foodMap.pixels[i] != color(0,0,0)) {
				food[i] = true;
			}
		}
	}
	
	PFont font;
	boolean started = false;
	
	class Ant {
		/**
		 * Holds one encoded step for each pheromone cell seen in a single scan. Its size of 21*41
		 * = 861 covers every scanned cell.
		 */
		private int[] movementChoices;
		static final int pheromoneSearchRadius = 20;
		private boolean carryingFood;
		private int posX, posY;
		private int lookingAtX, lookingAtY;
		private AntHill home;
		/**
		 * 0 means searching for food and 1 means returning home.
		 */
		private int state;
		private boolean wasFollowingPheromone;
		/**
		 * Drops by one each searching step without food. At 0 the ant stops acting and its slot
		 * can be reused.
		 */
		int health;
		
		public Ant(AntHill home) {
			this.home = home;
			reset();
		}
		
		public void simulate() {
			switch(state) {
				case 0:
					lookForFood();
					break;
				case 1:
					goHome();
					break;
			}
		}
		
		public void draw(PImage img) {
			int antColor;
			if (state == 1) {
				antColor = ANT_CARRYING_FOOD_COLOR;
			} else {
				antColor = ANT_LOOK_FOR_FOOD_COLOR;
			}
			img.pixels[posX+posY*simulationWidth] = antColor;
		}
		
		/**
		 * The heading starts at (0,0), so the first scan in move tests only the ant's own cell.
		 */
		public void reset() {
			posX = home.posX;
			posY = home.posY;
			state = 0;
			wasFollowingPheromone = false;
			lookingAtX = 0;
			lookingAtY = 0;
			health = home.antHillHealth;
			movementChoices = new int[(pheromoneSearchRadius+1)*(2*pheromoneSearchRadius+1)];
		}
		
		public boolean isAlive() {
			if(health > 0) return true;
			return false;
		}
		
		private void lookForFood() {
			move();
			if(food[posX+posY*simulationWidth]) {
				consumeFood();
			} else {
				health--;
			}
		}
		
		/**
		 * Refreshes the ant's health from the hill's health after the hill gains one unit.
		 */
		private void consumeFood() {
			food[posX+posY*simulationWidth] = false;
			state = 1;
			home.antHillHealth += 1;
			health = home.antHillHealth;
		}
		
		/**
		 * Scans a grid in the ant's own frame: 0 to 20 steps along its heading and -20 to 20 along
		 * the perpendicular (-lookingAtY, lookingAtX). For heading (1,1) the side axis is (-1,1).
		 * The first food found wins and the ant steps one cell toward it. Pheromone cells only
		 * record the sign of their direction.
		 */
		private void move() {
			int sideX = -lookingAtY;
			int forwardX = lookingAtX;
			int sideY = lookingAtX;
			int forwardY = lookingAtY;
			int offsetsFound = 0;
			for(int i = 0; i <= pheromoneSearchRadius; i++) {
				for(int j = -pheromoneSearchRadius; j <= pheromoneSearchRadius; j++) {
					if((j == 0) && (i == 0)) continue;
					int lookAtX = sideX*j+forwardX*i;
					int lookAtY = sideY*j+forwardY*i; 
					if(foodAt(lookAtX, lookAtY)) {
						applyMove(constrain(lookAtX, -1, 1), constrain(lookAtY, -1, 1));
						if(abs(lookAtX) <= 1 && abs(lookAtY) <= 1) {
							consumeFood();
						}
						return;
					}
					if(pheromonesAt(lookAtX, lookAtY)) {
						wasFollowingPheromone = true;
						// A zero component becomes -1, so a recorded choice is never (0,0). For
						// example, offset (0,5) is stored as (-1,1).
						int offsetX = ((lookAtX > 0)?1:-1);
						int offsetY = ((lookAtY > 0)?1:-1);
						movementChoices[offsetsFound] = encodeOffsets(offsetX, offsetY);
						offsetsFound += 1;
					}
				}
			}
			int offsetX = 0;
			int offsetY = 0;
			if(offsetsFound > 0) {
				// Processing's random(0) returns 0, so a single choice gives idx 0.
				int idx = (int)random(offsetsFound-1);
				int[] offsets = new int[2];
				decodeOffsets(movementChoices[idx], offsets);
				offsetX = offsets[0];
				offsetY = offsets[1];
			}
			// If there is no pheromone this step right after following a trail, the ant keeps its
			// last heading for one more step.
			if((wasFollowingPheromone) && (offsetX == 0) && (offsetY == 0)) {
				offsetX = lookingAtX;
				offsetY = lookingAtY;
				wasFollowingPheromone = false;
			}
			if((offsetX==0) && (offsetY==0)) {
				wasFollowingPheromone = false;
				// A random walk moves only diagonally.
				offsetX = ((random(1) < 0.5f)?1:-1);
				offsetY = ((random(1) < 0.5f)?1:-1);
			}
			applyMove(offsetX, offsetY);
		}
		
		/**
		 * A zero move stores heading (1,1) so that the scan frame in move never collapses. Walking
		 * onto a pheromone cell uses up one unit.
		 */
		public void applyMove(int dx, int dy) {
			if((dx == 0) && (dy == 0)) {
				lookingAtX = 1;
				lookingAtY = 1;
			} else {
				lookingAtX = dx;
				lookingAtY = dy;
			}
			// At the border the position is clamped, but the heading still points outward.
			posX = constrain(posX + dx, 0, simulationWidth-1);
			posY = constrain(posY + dy, 0, simulationHeight-1);
			if(pheromones[posX+posY*simulationWidth] > 0) {
				pheromones[posX+posY*simulationWidth]--;
			}
		}
		
		/**
		 * Steps one cell along the axis with the larger distance, and stays put if terrain blocks
		 * it. For example, with home at (10,10) and the ant at (14,12), dx is 4 and dy is 2, so
		 * posX becomes 13. Health is not spent on the way home.
		 */
		private void goHome() {
			if(posX == home.posX && posY == home.posY) {
				carryingFood = false;
				state = 0;
			} else {
				// TODO: Replace dumb scripted movement with smarter ant pathfinding
				if(abs(home.posX - posX) >= abs(home.posY - posY)) {
					if(home.posX < posX) {
						if((posX > 0) && (!terrain[posX-1+posY*simulationWidth]))
							posX--;
					} else if (home.posX > posX) {
						if((posX < simulationWidth-1) && (!terrain[posX+1+posY*simulationWidth])) 
							posX++;
					}
					
				} else {
					if(home.posY < posY) {
						if((posY > 0) && (!terrain[posX+(posY-1)*simulationWidth])) 
							posY--;
					} else if (home.posY > posY) {
						if((posY < simulationHeight-1) && (!terrain[posX+(posY+1)*simulationWidth])) 
							posY++;
					}
				}
				if(pheromones[posX+posY*simulationWidth] < 100) pheromones[posX+posY*simulationWidth] += PHEROMONE_SIGNAL_STRENGTH;
			}
		}
		
		/**
		 * Offsets are relative to the ant, and any cell outside the grid counts as empty.
		 */
		private boolean pheromonesAt(int dx, int dy) {
			if(posX+dx < 0) return false;
			if(posX+dx > simulationWidth-1) return false;
			if(posY+dy < 0) return false;
			if(posY+dy > simulationHeight-1) return false;
			if(pheromones[posX+dx+(posY+dy)*simulationWidth] > 0) return true;
			return false;
		}
		
		private boolean foodAt(int dx, int dy) {
			if(posX+dx < 0) return false;
			if(posX+dx > simulationWidth-1) return false;
			if(posY+dy < 0) return false;
			if(posY+dy > simulationHeight-1) return false;
			if(food[posX+dx+(posY+dy)*simulationWidth]) return true;
			return false;
		}
		
		private void decodeOffsets(int val, int[] offsets) {
			offsets[0] = ((val & 12) >> 2) - 1;
			offsets[1] = (val & 3) - 1;
		}
		
		/**
		 * Shifts each offset from -1..1 to 0..2 and packs x into bits 2-3 and y into bits 0-1. For
		 * example, (-1,1) becomes (0<<2)|2 = 2, which decodes to (0-1, 2-1) = (-1,1).
		 */
		private int encodeOffsets(int offsetX, int offsetY) {
			return (((offsetX+1)&3) << 2) | ((offsetY+1)&3);
		}
	}
	
	class AntHill {
		public int posX;
		public int posY;
		private int numAnts;
		private Ant[]ants;
		/**
		 * Paid one unit per spawn and raised by one for each food pick-up; new ants copy it as
		 * their health.
		 */
		public int antHillHealth;
		
		public AntHill(int posX, int posY) {
			this.posX = posX;
			this.posY = posY;
			ants = new Ant[maxAntsPerHill];
			numAnts = 0;
			antHillHealth = ANT_HILL_INITIAL_HEALTH;
		}
		
		public void simulate() {
			if(antHillHealth > 0) {
				// With a probability of 1, a hill spawns every step while it has health and free
				// capacity.
				if(numAnts < maxAntsPerHill && random(1) < ANT_SPAWN_PROBABILITY) {
					spawnAnt();
				}
			}
			for(int i = 0; i < numAnts; i++) {
				if(ants[i].isAlive()) {
					ants[i].simulate();
				}
			}
		}
		
		public void draw(PImage img) {
			img.pixels[posX+posY*simulationWidth] = ANT_HILL_COLOR;
			for(int i = 0; i < numAnts; i++) {
				if(ants[i].isAlive()) {
					ants[i].draw(img);
				}
			}
		}
		
		/**
		 * Reuses the first dead slot before growing the array. The numAnts < maxAntsPerHill check
		 * in simulate keeps ants[numAnts] in range.
		 */
		private void spawnAnt() {
			antHillHealth--;
			for(int i = 0; i < numAnts; i++) {
				if(!ants[i].isAlive()) {
					ants[i].reset();
					return;
				}
			}
			ants[numAnts] = new Ant(this);
			numAnts++;
		}
	}
	
    /**
     * Starts the sketch class named ants in present mode.
     */
    static public void main(String args[]) {
        PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--stop-color=#cccccc", "ants" });
    }

}
