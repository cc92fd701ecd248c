/*
 * Runs one game session as a state machine: update advances the current state, paint draws it and
 * handleKey reacts to input, each branching on the int field state. A session goes from image
 * measuring (-1) and level setup (0) through chunked sprite loading (1) and world building (5) to
 * an intro panel (9), a start countdown (10), play (3), results (4), ranking (8) and unlock news
 * (7), with 11 a one-item menu that returns to play. beginTransition parks the screen in state 12
 * for one update, and enterState then applies the pending state. World coordinates use 512 units
 * per map tile and are drawn at 36 pixels per tile, while angles run 0 to 255 per turn, with 0
 * facing right and 64 facing down. Each play frame runs physics, wrap-around, mode rules, pickups,
 * wall correction and opponent steering in that order before moving the camera, and
 * handleCollision is the listener entry for the physics world built in state 5.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements CollisionListener so this screen can be handed to the PhysicsWorld created in state
 * 5; handleCollision is the listener method.
 */
public final class GameScreen implements CollisionListener
{
	/**
	 * Screen size in pixels, read from GameEngine in initLevel; every layout, clip and centring
	 * calculation below reads these two.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Widths of two images measured once in state -1; drawOffscreenIndicator keeps indicators at
	 * least this far from the left and right edges when they fall into the soft-key row.
	 */
	private int leftPadding;
	private int rightPadding;

	/**
	 * Set to true by the command whose keyCode is 9 in handleKey.
	 */
	public boolean quitRequested = false;

	/** Time remaining (ms) of the start countdown. */
	public int countdownTicks;

	/**
	 * Row index into the per-level GameTables arrays and the level-dependent sprite ids; -1 until
	 * setLevel runs. Outside event play it is also copied into gameMode.
	 */
	public int levelIndex = -1;

	/**
	 * Stage within the level, 0-based; results raise it to at most 4 in event play and at most 3
	 * in the other modes. It selects entries such as targetScores, pickupCounts and the per-stage
	 * mode tables.
	 */
	public int stageIndex = 0;

	/**
	 * Copy of app.chosenMode taken by setLevel; enterState uses it as the column of app.scoreTable
	 * when it computes difficulty.
	 */
	public int mode = 0;

	/** True for a won level; false for a lost level. */
	public boolean passed = false;

	/** Set once all sprites have been loaded in this session. */
	private boolean introShown = false;

	/** Has the level map been loaded? */
	private boolean dataLoaded = false;

	/**
	 * Milliseconds left of the time-bar flash started by a time pickup; while it is positive,
	 * drawHud alternates bar steps 0 and 3.
	 */
	private int flashTimer;
	private int elapsedTime;
	/**
	 * Milliseconds left to show popupLines; while it is positive the multiplier text is not drawn.
	 */
	private int messageTimer;
	/**
	 * Two prepared texts: [0] heads the multiplier pickup popup, [1] is the time pickup text
	 * formatted with 5.
	 */
	private String[] messages;
	/**
	 * Wrapped lines of the current popup, drawn while messageTimer is positive.
	 */
	private String[] popupLines;
	/**
	 * Score multiplier, at least 1; each type 0 pickup adds one and restarts multiplierTimer at
	 * 6000 ms, and updateObjects drops it back to 1 when that timer runs out.
	 */
	private int multiplier;
	private int multiplierTimer;
	/**
	 * Text such as x3, drawn during play while the multiplier is above 1 and no popup is showing.
	 */
	private String multiplierText;

	/** Time remaining in event mode. */
	public int timeRemaining = 0;

	/** Time limit in event mode. */
	public int maxTime = 0;

	/**
	 * 5 is event play; other values are copied from levelIndex and select the rules in updateMode,
	 * the HUD layout in drawHud and the steering branches in steerSprite.
	 */
	public int gameMode = 5;

	/**
	 * Target for progress in non-event modes; updateMode ends the round once progress reaches it.
	 */
	public int goal = 0;

	/**
	 * Mode score: milliseconds in modes 0 and 2, targets reached in modes 1 and 4, and set equal
	 * to goal on a first-place finish in mode 3.
	 */
	public int progress = 0;

	/**
	 * Milliseconds before another bump can score in event play; handleCollision sets it to 1000
	 * after each scoring bump.
	 */
	public int cooldown = 0;

	/**
	 * Milliseconds since a chaser was last moved near the player in mode 0; after 30000 the first
	 * far-off chaser found is relocated and this resets.
	 */
	public int idleTicks = 0;

	/**
	 * Milliseconds left in non-event modes; mode 3 keeps topping it up and sets -1 when the route
	 * is finished, which ends the round.
	 */
	public int countdown = 0;

	/**
	 * Starting countdown of the current mode; most modes use their table time plus 500 ms.
	 */
	public int targetTime = 0;

	/**
	 * Holds entries 88 to 135 of the load table, stored at index minus 88, so 48 slots.
	 */
	public Sprite2[] uiSprites;
	/**
	 * Progress counter for the chunked states: load position in state 1 and build step in state 5;
	 * enterState resets it to 0.
	 */
	private int stepIndex = 0;
	/**
	 * Maps levelIndex to the tile sprite drawn under every tile above 4.
	 */
	public final static int[] tileOrder;

	public int state = -1;
	/**
	 * State applied by the next update while state is 12; -1 when nothing is waiting.
	 */
	private int pendingState = -1;
	private DCWedding app;

	public boolean initialized = false;
	/**
	 * Generator state, seeded from the clock in initLevel and reseeded from the clock by
	 * placeObjects after each rejected tile.
	 */
	private int randomSeed;
	/**
	 * Direction picked on the keypad in controlMode 1 (0 right, 64 down, 128 left, 192 up), -1
	 * when none is held; update turns the player toward it while steering is true.
	 */
	private int steerAngle = -1;
	private boolean steering = false;
	/**
	 * Player start in world units, read from a type 0 record; pickups are kept at least two tiles
	 * away from it on some axis.
	 */
	private int startX;
	private int startY;
	/**
	 * Milliseconds until emitDust adds the next trail effect.
	 */
	private int dustTimer;
	/**
	 * Ring of 32 effect slots: [0] x and [1] y in world units, [2] heading or score value, [3]
	 * mode, [4] remaining milliseconds, [5] speed in world units per second.
	 */
	private int[][] effects;
	/**
	 * Next slot addEffect overwrites; when all 32 are live, the oldest one is reused.
	 */
	private int effectIndex;
	/**
	 * Bottom-bar text: [0] holds the wrapped title lines, [1] the wrapped body lines that
	 * drawBottomBar pages two at a time.
	 */
	private String[][] labels;
	/**
	 * Milliseconds spent in the intro or result screen; drives the face animation, the title
	 * scroll and the paging in drawBottomBar.
	 */
	private int stateTicks;
	/**
	 * Ranges -1 to 3; picks the face sprite 44 + difficulty and the message row in setMessages.
	 */
	private int difficulty = 0;
	/**
	 * Set true for each level; cleared when a result is not a record, and while still true on the
	 * result screen the scores are saved.
	 */
	public boolean newRecord = false;
	/**
	 * currentScore is the real score; displayedScore is the value shown, which updateScoreDisplay
	 * moves toward it.
	 */
	public int currentScore;
	public int displayedScore;

	/** Camera centre in screen pixels ([0] = x, [1] = y). */
	private int[] cameraTarget = new int[2];
	/**
	 * Smoothed look-ahead offset with 16 fraction bits; its integer part shifts the camera ahead
	 * of the player.
	 */
	private int cameraDx;
	private int cameraDy;
	/**
	 * Pickups: [0] x and [1] y in world units at a tile centre, [2] type (index into spriteIds),
	 * [3] milliseconds since it became visible, negative while hidden after collection.
	 */
	private int[][] objects;

	/**
	 * Maps an object type 0 to 4 to its uiSprites index.
	 */
	private final int[] spriteIds = {8, 7, 9, 10, 11};

	/**
	 * initialCount counts objects whose positions come from the level file; totalObjects counts
	 * random pickups from the stage's three pickupCounts bands.
	 */
	public int initialCount = 0;
	public int totalObjects = 0;
	/**
	 * Offscreen tile cache; setTile draws into it only when it is non-null.
	 */
	private Image mapBuffer;
	/**
	 * Tiles needed to cover the view plus a one-tile border on each side.
	 */
	private int tileCols;
	private int tileRows;
	/**
	 * Map size in tiles; mapWidth*512 by mapHeight*512 world units is the area that positions wrap
	 * around.
	 */
	public int mapWidth;
	public int mapHeight;
	/**
	 * Map size in pixels, 36 per tile; bounds where the camera centre may go.
	 */
	private int worldWidth;
	private int worldHeight;
	/**
	 * Row-major tiles at index y*mapWidth+x, filled with -1 before loading and read as 0 to 255
	 * through getTile and isOpen.
	 */
	public byte[] tileGrid;
	public Sprite2[] tileSprites;
	/**
	 * Top-left tile of the cached window used by setTile.
	 */
	private int cacheOriginX;
	private int cacheOriginY;
	/**
	 * On-screen rectangle of the playfield in pixels, set by layoutView.
	 */
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Requested view size; parseLevel passes the screen size here through initMap.
	 */
	private int viewWorldWidth;
	private int viewWorldHeight;
	private ListMenu menu;
	/**
	 * In mode 3 holds waypoint indices; in mode 1 holds tile indices x + y*mapWidth.
	 */
	public int[] targetRoute;
	/**
	 * Number of targetRoute entries a racer passes: laps times waypoints plus one in mode 3, 10 in
	 * mode 1.
	 */
	public int routeLength = 10;
	/**
	 * Opponent count in mode 3; the rank is shown over rankTotal + 1.
	 */
	private int rankTotal;
	private int lastRank;
	private String rankText;
	/**
	 * Body carrying the mode's marker: the target in mode 4, the current holder in mode 2, and the
	 * player right after startMode.
	 */
	public Sprite focus;
	/**
	 * Body that last passed focus on; it cannot take focus straight back until focusTimer reaches
	 * 0.
	 */
	public Sprite focusPartner;
	public int focusTimer = 0;
	/**
	 * World position where the last mode 4 target was hit; uiSprites[41] plays there.
	 */
	private int markerX;
	private int markerY;
	/**
	 * Per waypoint: [0] x and [1] y tile, then linked waypoint indices up, right, down and left,
	 * -1 where there is none.
	 */
	public int[][] waypoints;
	private PhysicsWorld spriteManager;
	private Sprite player;
	/**
	 * Scratch list of the non-player bodies that startMode removes.
	 */
	private Sprite[] sortedSprites;
	private int sortedCount;
	/**
	 * Height of the score digit row and the time bar plus 6 pixels; the top of the playfield in
	 * HUD layout.
	 */
	private int hudHeight = 0;
	/**
	 * 256-entry sine table, one entry per angle unit with a peak near 65536; built once.
	 */
	private static int[] sinTable;
	/**
	 * Load order: sortOrder[k] is the table index loaded at position k, sorted by resource id.
	 */
	private int[] sortOrder;
	/**
	 * Milliseconds left of the 800 ms input block started on each state entry.
	 */
	public int introTimer = 0;

	static
	{
		Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Entry levelIndex gives the floor tile: level 0 uses tile 1, level 1 uses tile 0, and
		// levels 2 to 4 use tiles 2 to 4.
		tileOrder = (new int[]
		{
			1, 0, 2, 3, 4
		});
	}

	/**
	 * Keeps the owning app for music, scores, fonts and shared screens; the level itself is chosen
	 * later through setLevel.
	 */
	public GameScreen(final DCWedding app)
	{
		this.app = app;
		initialized = true;
	}

	/**
	 * Advances whichever state is current by timeElapsed milliseconds. A change requested with
	 * beginTransition is applied at the start of the next call, so every state entry gets a frame
	 * of its own.
	 */
	public final void update(final int timeElapsed)
	{
		if (state == 12) {
			// enterState resets stepIndex and introTimer, and the return keeps the new state's
			// work for the following call.
			enterState(pendingState);
			return;
		}

		// Counts down the input block set by enterState; handleKey ignores most input while it is
		// positive.
		if (introTimer > 0) {
			introTimer -= timeElapsed;
		}

		if (state == -1) {
			// Measures two images once so drawOffscreenIndicator can keep clear of the soft-key
			// corners.
			rightPadding = Sprite2.loadImage(196664, 0, 1).getWidth();
			leftPadding = Sprite2.loadImage(196662, 0, 1).getWidth();
			beginTransition(0);
			return;
		} else if (state == 0) {
			// Reads screen size, time limit and texts and builds the sine table before any world
			// work.
			initLevel();
			beginTransition(1);
			return;
		} else if (state == 1) {
			// Sprites already loaded in this session: only reload the level-specific ones.
			if (introShown == true) {
				// Shows 40 percent and reloads only table entries 97 to 99, the ones chosen by
				// levelIndex (uiSprites[9] to [11]); they are passed unsorted, so the indices are
				// table indices.
				DCWedding.showLoading(40);
				loadSpriteSet(97, false);
				loadSpriteSet(98, false);
				loadSpriteSet(99, false);
				// Pushes the counter to the end so the check below finishes loading in this same
				// call.
				stepIndex = 136;
			}

			// 136 is the length of the load table in loadSpriteSet.
			if (stepIndex >= 136) {
				//All sprites loaded.
				beginTransition(5);
				stepIndex = 0;
				introShown = true;
				return;
			}

			// Loads one entry, then four more while fewer than 132 are done: five per call, so
			// positions 0 to 134 take 27 calls, the 28th loads only position 135 and falls
			// through, and the 29th leaves the state.
			loadSpriteSet(stepIndex, true);
			stepIndex++;

			if (stepIndex < 132) {
				loadSpriteSet(stepIndex, true);
				stepIndex++;
				loadSpriteSet(stepIndex, true);
				stepIndex++;
				loadSpriteSet(stepIndex, true);
				stepIndex++;
				loadSpriteSet(stepIndex, true);
				stepIndex++;
				return;
			}
		} else if (state == 5) {
			// Builds the world one step per call over seven calls, so the progress bar (70 plus 5
			// per step) keeps moving.
			if (stepIndex == 0) {
				// A new physics world for each build, handed this screen.
				spriteManager = (new PhysicsWorld(this));

				spriteManager.reset();

				// Skips the file read unless setLevel asked for a reload; dataLoaded is set at
				// step 1.
				if (dataLoaded == false) {
					try {
						final DataInputStream dataInputStream = GameEngine.openResource(0x10003);
						// An IOException from opening or reading is swallowed here and the build
						// goes on.
						loadLevel(dataInputStream, levelIndex);
						dataInputStream.close();
					} catch (IOException _ex) {
					}
				}

				System.gc();
			} else if (stepIndex == 1) {
				dataLoaded = true;
				// Creates the player and the level's opponents; needs the waypoints read from the
				// file.
				spawnSprites();
			} else if (stepIndex == 2) {
				// Gives the objects placed by the level file random types 0 or 1.
				placeObjects(true, 0, initialCount);
			} else if (stepIndex == 3) {
				// Steps 3 to 5 place the three random bands; each starts after initialCount plus
				// the earlier bands, so counts 4, 2 and 1 with initialCount 3 give ranges 3 to 7,
				// 7 to 9 and 9 to 10.
				placeObjects(false, initialCount, initialCount + GameTables.pickupCounts[levelIndex][stageIndex * 3]);
			} else if (stepIndex == 4) {
				placeObjects(false, initialCount + GameTables.pickupCounts[levelIndex][stageIndex * 3], initialCount + GameTables.pickupCounts[levelIndex][stageIndex * 3] + GameTables.pickupCounts[levelIndex][stageIndex * 3 + 1]);
			} else if (stepIndex == 5) {
				placeObjects(false, initialCount + GameTables.pickupCounts[levelIndex][stageIndex * 3] + GameTables.pickupCounts[levelIndex][stageIndex * 3 + 1], (objects.length));
			} else if (stepIndex == 6) {
				// The next update enters the intro screen.
				beginTransition(9);
			}

			stepIndex++;
		} else if ((state == 2) || (state == 4) || (state == 11)) {
			// Menu states keep the camera and score roll-up moving behind the menu.
			updateCamera(player, timeElapsed);
			updateScoreDisplay(timeElapsed);
			menu.update(timeElapsed);
			if (state == 4) {
				// Only the result screen counts stateTicks, for the bottom-bar animation.
				stateTicks += timeElapsed;
			}
		} else if (state == 10) {
			updateCamera(player, timeElapsed);
			// Play starts once countdownTicks, set to 3100 by enterState, drops below zero.
			countdownTicks -= timeElapsed;
			if (countdownTicks < 0) {
				beginTransition(3);
				return;
			}
		} else if (state == 8) {
			updateCamera(player, timeElapsed);

			// The ranking screen's scrolling and animation clock are kept by the app object.
			app.updateScroll(timeElapsed);

			app.animTime += timeElapsed;

			menu.update(timeElapsed);
			return;
		} else if (state == 7) {
			updateCamera(player, timeElapsed);
			menu.update(timeElapsed);
			return;
		} else if (state == 3) {
			// controlMode 1: the player holds a direction and the kart turns toward it the shorter
			// way round.
			if ((app.controlMode == 1) && (steering == true)) {
				int workAngle;
				// The difference is folded into 0 to 128: steering to 192 from angle 10 gives 182,
				// then 256 - 182 = 74.
				int diffAngle = steerAngle - player.getAngle();

				workAngle = diffAngle;

				if (diffAngle < 0) {
					diffAngle = -diffAngle;
				}

				if (diffAngle > 128) {
					diffAngle = 256 - diffAngle;
				}

				// Within 5 units the heading is set exactly and turning stops.
				if (diffAngle <= 5) {
					player.setAngle(steerAngle);
					player.setTurn(0);
				} else if (workAngle > 0) {
					if (workAngle > 128) {
						// While the multiplier is active, turns use 8846 instead of 6553, about
						// 1.35 times as fast.
						if ((multiplier > 1) && (multiplierTimer > 0)) {
							player.setTurn(-8846);
						} else {
							player.setTurn(-6553);
						}
					} else if ((multiplier > 1) && (multiplierTimer > 0)) {
						player.setTurn(8846);
					} else {
						player.setTurn(6553);
					}
				} else if (workAngle > -128) {
					if ((multiplier > 1) && (multiplierTimer > 0)) {
						player.setTurn(-8846);
					} else {
						player.setTurn(-6553);
					}
				} else if ((multiplier > 1) && (multiplierTimer > 0)) {
					player.setTurn(8846);
				} else {
					player.setTurn(6553);
				}
			}

			//thrust
			if (player.stunTimer > 0) {
				// Stunned players get half of the normal thrust 1677721; an active multiplier
				// raises it about 1.35 times.
				player.thrust = 838860;
			} else if ((multiplier > 1) && (multiplierTimer > 0)) {
				player.thrust = 2264923;
			} else {
				player.thrust = 1677721;
			}

			// In event play only bodies near the view are active: the screen position must lie
			// within one view width and height of the view centre, so a 240-pixel view at x 0
			// keeps x from -120 up to 360.
			final Sprite[] allBodies = spriteManager.allBodies;
			int iterator = 0;

			do {
				if ((allBodies.length <= iterator) || (allBodies[iterator] == null)) {
					break;
				}

				final Sprite sprite = allBodies[iterator];
				if (gameMode == 5) {
					final int spriteTileX = toTileCoord(sprite.getX());
					final int spriteTileY = toTileCoord(sprite.getY());
					final int posX = (viewWidth >> 1) + (spriteTileX - cameraTarget[0]) + viewX;
					final int posY = (viewHeight >> 1) + (spriteTileY - cameraTarget[1]) + viewY;
					final int centerX = viewX + (viewWidth / 2);
					final int centerY = viewY + (viewHeight / 2);
					final int halfWidth = viewWidth;
					final int halfHeight = viewHeight;
					sprite.active = (posX >= (centerX - halfWidth)) && (posX < (centerX + halfWidth)) && (posY >= (centerY - halfHeight)) && (posY < (centerY + halfHeight));
				} else {
					sprite.active = true;
				}
				iterator++;
			} while (true);

			// Physics moves the bodies; wall correction happens afterwards in moveAlongPath.
			spriteManager.step(timeElapsed);

			final Sprite[] bodies = spriteManager.bodies;
			iterator = 0;

			do {
				if ((bodies.length <= iterator) || (bodies[iterator] == null)) {
					break;
				}

				final Sprite sprite = bodies[iterator];
				// Wraps positions into the map; adding the size first keeps a small negative
				// coordinate positive, so with mapWidth 20, x -100 becomes 10140 % 10240 = 10140.
				final int spriteWidth = mapWidth * 512;
				final int spriteHeight = mapHeight * 512;
				final int spriteX = (sprite.getX() + spriteWidth) % spriteWidth;
				final int spriteY = (sprite.getY() + spriteHeight) % spriteHeight;
				sprite.setPosition(spriteX, spriteY);
				iterator++;
			} while (true);

			// Mode rules and pickups run after the wrap, so they see this frame's positions.
			updateMode(timeElapsed);
			updateObjects(timeElapsed);

			iterator = 0;

			do {
				if ((bodies.length <= iterator) || (bodies[iterator] == null)) {
					break;
				}

				final Sprite sprite = bodies[iterator];

				// Repeats wall correction until a pass moves nothing; inactive bodies are not
				// corrected.
				if (sprite.active) {
					while (moveAlongPath(sprite)) {
						;
					}
				}

				// Type 1 bodies are the computer-driven karts.
				if (sprite.type == 1) {
					if (sprite.stunTimer > 0) {
						// Stunned karts crawl and turn at random: -13106 + (r % 4) * 6553 is one
						// of -13106, -6553, 0 or 6553.
						sprite.thrust = 637534;
						sprite.setTurn(-13106 + ((nextRandom() % 4) * 6553));
					} else {
						if (gameMode == 3) {
							// Racers other than the player that have passed their whole route drop
							// to a tenth of race thrust.
							if ((sprite != player) && (sprite.routeIndex >= routeLength)) {
								sprite.thrust = 184549;
							} else {
								sprite.thrust = 1845493;
							}
						} else if (gameMode == 2) {
							sprite.thrust = 1677721;
						} else if (gameMode == 0) {
							sprite.thrust = 2013265;
						} else if (gameMode == 4) {
							sprite.thrust = 1677721;
						} else {
							sprite.thrust = 1275068;
						}

						// Sets each kart's turn rate toward its current target.
						steerSprite(sprite, timeElapsed);
					}
				}

				iterator++;
			} while (true);

			// Animation, camera and score roll-up follow the simulation so they show this frame's
			// positions.
			advanceFrames(timeElapsed);

			updateCamera(player, timeElapsed);

			updateScoreDisplay(timeElapsed);

			timeRemaining -= timeElapsed;
			// Once the stage target is beaten, at most 100 ms of play remain, so the round ends
			// almost at once; the final stage 4 plays out its full time.
			if ((gameMode == 5) && (stageIndex < 4) && (currentScore > GameTables.targetScores[levelIndex][stageIndex]) && (timeRemaining > 100)) {
				timeRemaining = 100;
			}

			// Only event play ends on time here; other modes end through updateMode.
			if ((gameMode == 5) && (timeRemaining < 0)) {
				beginTransition(4);
			}

			elapsedTime += timeElapsed;

			if (flashTimer > 0) {
				flashTimer -= timeElapsed;
			}

			if (messageTimer > 0) {
				messageTimer -= timeElapsed;
			}

			emitDust(timeElapsed);
			updateEffects(timeElapsed);
		} else if (state == 9) {
			// The intro runs the play simulation without pickups and with every body steered at
			// one fixed thrust.
			stateTicks += timeElapsed;

			final Sprite[] allBodies = spriteManager.allBodies;

			int iterator = 0;

			do {
				if ((allBodies.length <= iterator) || (allBodies[iterator] == null)) {
					break;
				}

				final Sprite sprite = allBodies[iterator];
				if (gameMode == 5) {
					final int spriteTileX = toTileCoord(sprite.getX());
					final int spriteTileY = toTileCoord(sprite.getY());
					final int posX = (viewWidth >> 1) + (spriteTileX - cameraTarget[0]) + viewX;
					final int posY = (viewHeight >> 1) + (spriteTileY - cameraTarget[1]) + viewY;
					final int centerX = viewX + (viewWidth / 2);
					final int centerY = viewY + (viewHeight / 2);
					final int halfWidth = viewWidth;
					final int halfHeight = viewHeight;
					sprite.active = (posX >= (centerX - halfWidth)) && (posX < (centerX + halfWidth)) && (posY >= (centerY - halfHeight)) && (posY < (centerY + halfHeight));
				} else {
					sprite.active = true;
				}

				iterator++;
			} while (true);

			spriteManager.step(timeElapsed);

			final Sprite[] bodies = spriteManager.bodies;
			iterator = 0;

			do {
				if ((bodies.length <= iterator) || (bodies[iterator] == null)) {
					break;
				}

				final Sprite sprite = bodies[iterator];

				final int spriteWidth = mapWidth * 512;
				final int spriteHeight = mapHeight * 512;
				final int spriteX = (sprite.getX() + spriteWidth) % spriteWidth;
				final int spriteY = (sprite.getY() + spriteHeight) % spriteHeight;
				sprite.setPosition(spriteX, spriteY);

				iterator++;
			} while (true);

			updateMode(timeElapsed);

			iterator = 0;

			do {
				if ((bodies.length <= iterator) || (bodies[iterator] == null)) {
					break;
				}

				final Sprite sprite = bodies[iterator];

				if (sprite.active) {
					while (moveAlongPath(sprite)) {
						;
					}
				}

				// All bodies, the intro kart created in enterState included, are driven by
				// steerSprite here.
				sprite.thrust = 1275068;

				steerSprite(sprite, timeElapsed);

				iterator++;
			} while (true);

			advanceFrames(timeElapsed);
			updateCamera(player, timeElapsed);
			emitDust(timeElapsed);
			updateEffects(timeElapsed);
		}
	}

	/**
	 * Drops a stationary trail effect (mode 5, 500 ms) behind the player every 50 ms. The point
	 * lies half the width of uiSprites[0], in world units, opposite the heading (angle + 128), and
	 * a third of that radius lower.
	 */
	private void emitDust(int elapsed) {
		final int heading = player.getAngle() + 128;
		final int radius = toWorldCoord(uiSprites[0].getWidth() >> 1);
		final int x = player.getX();
		final int y = player.getY();

		if (dustTimer > 0) {
			dustTimer -= elapsed;
			return;
		}

		// sinFixed(a + 64) is the cosine; multiplying by radius and shifting 16 bits scales the
		// unit vector to world units.
		int dx = (sinFixed(heading + 64) * radius) >> 16;
		int dy = (sinFixed(heading) * radius) >> 16;
		addEffect(x + dx, y + dy + (radius / 3), 0, 500, 5);
		dustTimer = 50;
	}

	private void setScreenSize(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	/**
	 * Rounds the view up to whole 36-pixel tiles and adds 2 so a partly visible tile fits at each
	 * edge: a 240-pixel view needs 7 tiles, so tileCols is 9.
	 */
	private void computeTileCounts() {
		int cols = viewWidth / 36;
		int rows = viewHeight / 36;

		if ((viewWidth % 36) != 0) {
			cols++;
		}

		if ((viewHeight % 36) != 0) {
			rows++;
		}

		cols += 2;
		rows += 2;
		tileCols = cols;
		tileRows = rows;
	}

	/**
	 * Sets map and view sizes, lays out the view without HUD, and fills the grid with -1 so each
	 * cell reads 255 until setTile writes it.
	 */
	private void initMap(int mapWidth, int mapHeight, int viewWorldW, int viewWorldH) {
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		worldWidth = this.mapWidth * 36;
		worldHeight = this.mapHeight * 36;
		viewWorldWidth = viewWorldW;
		viewWorldHeight = viewWorldH;

		layoutView(false);
		computeTileCounts();

		tileGrid = new byte[this.mapWidth * this.mapHeight];

		for (int idx = 0; idx < this.mapWidth * this.mapHeight; idx++) {
			tileGrid[idx] = -1;
		}
	}

	/**
	 * With hasHud the playfield starts below the HUD rows and loses their height; without it the
	 * view is centred on the screen.
	 */
	private void layoutView(boolean hasHud) {
		// Height of uiSprites[32] (the score digits) and [33] (the time bar frame) plus margins,
		// matching the rows drawHud uses.
		hudHeight = uiSprites[32].getHeight() + uiSprites[33].getHeight();
		hudHeight += 6;

		if (hasHud) {
			viewWidth = viewWorldWidth;
			viewHeight = viewWorldHeight - hudHeight;
			viewX = (screenWidth - viewWidth) >> 1;
			viewY = hudHeight;
		} else {
			viewWidth = viewWorldWidth;
			viewHeight = viewWorldHeight;
			viewX = (screenWidth - viewWidth) >> 1;
			viewY = (screenHeight - viewHeight) >> 1;
		}
	}

	private void releaseMapBuffers() {
		tileGrid = null;
		mapBuffer = null;
	}

	/**
	 * Masks the signed byte so tile values 128 to 255 come back positive.
	 */
	private int getTile(int x, int y) {
		return tileGrid[y * mapWidth + x] & 0xff;
	}

	/**
	 * Stores a tile and, when a cache exists and the cell lies in the cached window one tile
	 * beyond tileCols by tileRows, draws it into mapBuffer at its wrapped cell (x % tileCols, y %
	 * tileRows).
	 */
	private void setTile(int x, int y, int tile) {
		if (getTile(x, y) == tile) {
			return;
		}

		if ((x < 0) || (x >= mapWidth) || (y < 0) || (y >= mapHeight)) {
			return;
		}

		tileGrid[y * mapWidth + x] = (byte)tile;

		final Sprite2 floorSprite = tileSprites[tileOrder[levelIndex]];
		if ((x >= cacheOriginX - 1) && (x < cacheOriginX + tileCols + 1) && (y >= cacheOriginY - 1) && (y < cacheOriginY + tileRows + 1) && (mapBuffer != null)) {
			final Graphics mapGraphics = mapBuffer.getGraphics();

			int cellX = x % tileCols;
			int cellY = y % tileRows;

			// Tiles above 4 are drawn over the level's floor tile; tile 87 draws only that floor.
			if (isWallTile(tile)) {
				floorSprite.draw(mapGraphics, (cellX * 36) + 18, (cellY * 36) + 18);
			}

			if (tile != 87) {
				tileSprites[tile].draw(mapGraphics, (cellX * 36) + 18, (cellY * 36) + 18);
			}
		}
	}

	private void paintWorld(Graphics graphics) {
		drawWorld(graphics);
	}

	/**
	 * Draws the visible tiles around the camera with drawing clipped to the view; when the view is
	 * smaller than the screen, the margins are filled first.
	 */
	private void drawWorld(Graphics graphics) {
		final int saveWidth = viewWidth;
		final int saveHeight = viewHeight;
		final int saveX = viewX;
		final int saveY = viewY;

		// Fill backgrounds in cases where the panning area is smaller than the screen.
		if ((viewWidth < screenWidth) || (viewHeight < screenHeight)) {
			graphics.setClip(0, 0, screenWidth, screenHeight);

			graphics.setColor(0xffffff);

			if (viewY > 0) {
				graphics.fillRect(0, 0, screenWidth, viewY);
			}

			if ((viewY + viewHeight) < screenHeight) {
				graphics.fillRect(0, viewY + viewHeight, screenWidth, screenHeight - (viewY + viewHeight));
			}

			if (viewX > 0) {
				graphics.fillRect(0, viewY, viewX, viewHeight);
			}

			if ((viewX + viewWidth) < screenWidth) {
				graphics.fillRect(viewX + viewWidth, viewY, screenWidth - (viewX + viewWidth), viewHeight);
			}

			final int topColor;
			final int bottomColor;

			// Event play uses flat grey margins; other modes split them into two greens at half of
			// viewY, with a dark line just above the view.
			if (gameMode == 5) {
				topColor = 0x7f7f7f;
				bottomColor = 0x7f7f7f;
			} else {
				topColor = 0x6da400;
				bottomColor = 0x83bb00;
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(topColor);
			graphics.fillRect(0, 0, screenWidth, viewY >> 1);
			graphics.setColor(bottomColor);
			graphics.fillRect(0, viewY >> 1, screenWidth, screenHeight - (viewY >> 1));
			graphics.setColor(0x31c);
			graphics.fillRect(0, viewY - 1, screenWidth, 1);
		}

		graphics.setClip(saveX, saveY, saveWidth, saveHeight);

		// Camera centre back in world units, then the tile-aligned world range covering half a
		// view plus a pixel on each side, rounded out to 512-unit boundaries.
		int camX = toWorldCoord(cameraTarget[0]);
		int camY = toWorldCoord(cameraTarget[1]);
		int view_x1 = (camX - toWorldCoord((1 + (viewWidth / 2)))) / 512 * 512;
		int view_x2 = ((camX + toWorldCoord((1 + (viewWidth / 2)))) / 512 + 1) * 512;
		int view_y1 = (camY - toWorldCoord((1 + (viewHeight / 2)))) / 512 * 512;
		int view_y2 = ((camY + toWorldCoord((1 + (viewHeight / 2)))) / 512 + 1) * 512;

		int yofs;
		// Screen x of the first column: screen centre minus the camera's pixel distance from that
		// column.
		int xofs = ((screenWidth / 2) - toTileCoord(camX - view_x1)) - 1;

		// draw the map
		Sprite2 folliage = tileSprites[tileOrder[levelIndex]];
		for (int x = view_x1; x < view_x2; xofs += 36, x += 512) {
			yofs = ((screenHeight / 2) - toTileCoord(camY - view_y1)) - 1;
			for (int y = view_y1; y < view_y2; yofs += 36, y += 512) {
				// Each tile is looked up at its centre, 256 units in.
				int x1 = x + 256;
				int y1 = y + 256;
				int dispx = xofs + 18;
				int dispy = yofs + 18;
				int dispx_off = dispx + (saveX >> 1);
				int dispy_off = dispy + (saveY >> 1);
				int mapx = x1 / 512;
				int mapy = y1 / 512;
				int map_off = mapy * mapWidth + mapx;
				int tile = 0;

				// Cells outside the grid, such as above row 0, are skipped.
				if ((map_off >= 0) && (map_off < mapWidth * mapHeight)) {
					if (isWallTile(tile = tileGrid[map_off])) {
						folliage.draw(graphics, dispx_off, dispy_off);
					}
					if (tile != 87) {
						tileSprites[tile].draw(graphics, dispx_off, dispy_off);
					}
				}
			}
		}
	}

	/**
	 * Masks the angle to 0 to 255, so any int, negative ones included, wraps to one turn: -64
	 * reads entry 192.
	 */
	public static int sinFixed(int angle) {
		return sinTable[angle & 255];
	}

	/**
	 * Builds the table once by stepping a rotation: velocity and position are updated with the
	 * factor 804/32768, about 2π/256, so each entry advances one angle unit. The stored value is
	 * doubled, which puts the peak at entry 64 near 65536.
	 */
	private static void initSinTable() {
		if (sinTable == null) {
			int position = 0;
			int velocity = 32768;

			sinTable = new int[256];

			int i;

			// Incremental rotation over the first half of the circle.
			for (i = 0; i < 128; i++) {
				// Entries 0 to 127 hold the rising and falling half of the wave.
				sinTable[i] = position << 1;
				velocity -= (position * 804) >> 15;
				position += (velocity * 804) >> 15;
			}

			// With i starting at 128, each entry 128 to 255 is the negation of the one 128
			// earlier, since sin(a + 128) = -sin(a).
			for (; i < 256; i++) {
				if (i < 128) {
					sinTable[i] = sinTable[63 - (i - 64)];
				} else {
					sinTable[i] = -sinTable[i - 128];
				}
			}
		}
	}

	// Linear Congruential Generator.
	private int nextRandom() {
		// Returns the top 16 bits of the new seed, 0 to 65535, so callers' modulo results are
		// never negative.
		randomSeed = randomSeed * 1664525 + 1013904223;

		return (randomSeed >> 16) & 0xffff;
	}

	/**
	 * World units to pixels: 512 units per 36-pixel tile, so 256 becomes 18.
	 */
	private static int toTileCoord(int world) {
		return (world * 36) / 512;
	}

	/**
	 * Pixels to world units: 18 becomes 256; integer division rounds down, so 1 becomes 14.
	 */
	private static int toWorldCoord(int tile) {
		return (tile * 512) / 36;
	}

	/**
	 * Runs only when chosenMode is 0. With typesOnly it gives each file-placed object a random
	 * type, 0 or 1, allowing at most maxTimePickups[levelIndex] of type 1; otherwise it puts
	 * objects start to end-1 on random open tiles and types them by band.
	 */
	private void placeObjects(boolean typesOnly, int start, int end) {
		if (app.chosenMode != 0) {
			return;
		}

		if (typesOnly == true) {
			int alt = 0;

			for (int i = 0; i < initialCount; i++) {
				int type;
				// A 1 beyond the limit becomes 0, so surplus objects become multiplier pickups.
				if ((type = nextRandom() % 2) == 1) {
					if (alt < GameTables.maxTimePickups[levelIndex]) {
						alt++;
					} else {
						type = 0;
					}
				}

				objects[i][2] = type;		// type
				objects[i][3] = 0;
			}
		} else {
			for (int i = start; i < end; i++) {
				int tileX = 0;
				int tileY = 0;
				boolean retry = true;

				while (retry == true) {
					tileX = nextRandom() % mapWidth;
					tileY = nextRandom() % mapHeight;

					retry = false;
					// A tile is accepted if it is open, at least two tiles from the start on some
					// axis and free of earlier objects; a start at tile (5,5) rejects every tile
					// from (4,4) to (6,6).
					if (isOpen(tileX, tileY) && ((Math.abs(tileX - (startX / 512)) >= 2) || (Math.abs(tileY - (startY / 512)) >= 2))) {
						for (int other = 0; other < i; other++) {
							final int objX = objects[other][0] / 512;
							final int objY = objects[other][1] / 512;
							if ((tileX == objX) && (tileY == objY)) {
								retry = true;
								// Setting other to i ends the scan at the first clash.
								other = i;
							}
						}
					} else {
						retry = true;
					}

					if (retry == true) {
						randomSeed = (int)System.currentTimeMillis();
					}
				}

				int worldX = tileX * 512;
				int worldY = tileY * 512;

				int type = 2;

				// Type by band: the last band gives 4, the middle band 3 and the first band 2.
				if (i >= initialCount + GameTables.pickupCounts[levelIndex][stageIndex * 3] + GameTables.pickupCounts[levelIndex][(stageIndex * 3) + 1]) {
					type = 4;
				} else if (i >= initialCount + GameTables.pickupCounts[levelIndex][stageIndex * 3]) {
					type = 3;
				}

				// Stored at the tile centre.
				objects[i][0] = worldX + 256;
				objects[i][1] = worldY + 256;
				objects[i][2] = type;
				objects[i][3] = 0;
			}
		}
	}

	/**
	 * Event play only. Advances each object's visibility clock, expires the multiplier, then
	 * collects each visible object whose sprite box, converted to world units and centred on it,
	 * overlaps the player.
	 */
	private void updateObjects(int elapsed) {
		if (gameMode != 5) // Event (Singleplayer)
		{
			return;
		}

		for (int idx = 0; idx < objects.length; idx++) {
			// Type 1 clocks are not advanced, so a collected time pickup stays hidden at -120000
			// for the rest of the round; other types return when their clock climbs back to 0, 120
			// seconds later.
			if (objects[idx][2] != 1) {
				objects[idx][3] += elapsed;
			}
		}

		if (multiplier > 1) {
			multiplierTimer -= elapsed;
			if (multiplierTimer <= 0) {
				multiplierTimer = 0;
				multiplier = 1;
			}
		}

		for (int idx = 0; idx < objects.length; idx++) {
			int objectType;
			if (((objectType = objects[idx][2]) == -1) || (objects[idx][3] < 0)) {
				continue;
			}

			int spriteId = spriteIds[objectType];
			// The sprite's pixel size in world units: an 18-pixel sprite gives a 256-unit box.
			int objW = toWorldCoord(uiSprites[spriteId].getWidth());
			int objH = toWorldCoord(uiSprites[spriteId].getHeight());
			int objX = objects[idx][0] - (objW >> 1);
			int objY = objects[idx][1] - (objH >> 1);

			if (player.overlaps(objX, objY, objW, objH)) {
				switch(objectType) {
				case 0:
					awardPoints(50);
					multiplier++;
					multiplierTimer = 6000;
					// Shows the pickup text with the new multiplier for 1500 ms.
					popupLines = ListMenu.wrapText(new StringBuffer().append(messages[0]).append("\\nx").append(multiplier).toString(), DCWedding.fontLarge, screenWidth - 4);
					messageTimer = 1500;
					multiplierText = new StringBuffer().append("x").append(multiplier).toString();
					break;
				case 1:
					// Adds 5 seconds, capped at maxTime.
					timeRemaining += 5000;

					awardPoints(50);

					if (timeRemaining > maxTime) {
						timeRemaining = maxTime;
					}

					flashTimer = 1000;
					popupLines = ListMenu.wrapText(messages[1], DCWedding.fontLarge, screenWidth - 4);
					messageTimer = 1500;
					break;
				case 2:
					awardPoints(100);
					break;
				case 3:
					awardPoints(300);
					break;
				case 4:
					awardPoints(500);
					break;
				default:
					break;
				}
				// Hides the object; its clock must climb through 120000 ms before it can be seen
				// or collected again.
				objects[idx][3] = -120000;
			}
		}
	}

	/**
	 * Draws each visible object lying within half a sprite of the view: backdrop sprite 12, a band
	 * marker 13 to 15 for types 2 to 4, then the object's own sprite.
	 */
	private void drawObjects(final Graphics graphics)
	{
		if (gameMode != 5) // Event (Singleplayer)
		{
			return;
		}

		// Map-pixel position of the view's top-left corner.
		final int left = cameraTarget[0] - (viewWidth >> 1);
		final int top = cameraTarget[1] - (viewHeight >> 1);
		for (int idx = 0; idx < objects.length; idx++) {
			int objectType;
			if (((objectType = objects[idx][2]) == -1) || (objects[idx][3] < 0)) {
				continue;
			}

			final int spriteId = spriteIds[objectType];
			final int objW = uiSprites[spriteId].getWidth();
			final int objH = uiSprites[spriteId].getHeight();
			final int objX = toTileCoord(objects[idx][0]);
			final int objY = toTileCoord(objects[idx][1]);
			if ((objX < (left - (objW >> 1))) || (objX >= (left + viewWidth + (objW >> 1))) || (objY < (top - (objH >> 1))) || (objY >= (top + viewHeight + (objH >> 1)))) {
				continue;
			}

			final int drawX = (viewWidth >> 1) + (objX - cameraTarget[0]) + viewX;
			final int drawY = (viewHeight >> 1) + (objY - cameraTarget[1]) + viewY;

			uiSprites[12].draw(graphics, drawX, drawY);

			if (objectType == 2) {
				uiSprites[13].draw(graphics, drawX, drawY);
			} else if (objectType == 3) {
				uiSprites[14].draw(graphics, drawX, drawY);
			} else if (objectType == 4) {
				uiSprites[15].draw(graphics, drawX, drawY);
			}

			uiSprites[spriteId].draw(graphics, drawX, drawY);
		}
	}

	/**
	 * Defers a state change to the next update; meanwhile paint draws nothing and isInGame returns
	 * false.
	 */
	private void beginTransition(int next)
	{
		state = 12;
		pendingState = next;
	}

	/**
	 * Applies a pending state: registers its commands, rebuilds the menu, restarts music and
	 * resets stepIndex. Entering 9 also clears the world and builds the intro kart and texts.
	 */
	private void enterState(int newState) {
		pendingState = -1;
		int nextState = newState;

		// A request for 2 becomes the 3100 ms countdown state 10, which then moves on to play.
		if (newState == 2) {
			nextState = 10;
			countdownTicks = 3100;
		}

		// Blocks most input for 800 ms after every state change.
		introTimer = 800;
		state = nextState;

		app.stopMusic();
		// Called after state is assigned, because updateSoftKeysScreen and playStateMusic branch
		// on the new state.
		updateSoftKeysScreen();
		playStateMusic();

		//Proceed forward.
		stepIndex = 0;
		app.playSceneMusic();

		if (state == 9) {
			stateTicks = 0;
			Sprite[] spritePtrs = spriteManager.bodies;
			// idx-- checks the same slot again after each removal.
			for (int idx = 0; (idx < spritePtrs.length); idx++) {
				Sprite sprite;
				if ((sprite = spritePtrs[idx]) != null) {
					spriteManager.remove(sprite);
					idx--;
				}
			}
			// 3 minus the mode's rating count, with the count capped at 4: a count of 0 gives 3,
			// and 4 or more gives -1.
			difficulty = 3 - Math.min(4, app.scoreTable[levelIndex][mode]);
			if ((levelIndex == 0) && (mode == 1)) {
				difficulty = 1;
			}

			int[][][] shapes = getShapes(0);

			// The intro kart uses difficulty as its level and starts at a random waypoint other
			// than 0, heading for a random linked neighbour.
			player = Sprite.create(0, difficulty, 550, shapes);
			spriteManager.add(player);

			int npoint = 1 + (nextRandom() % (waypoints.length - 1));
			int[] point = waypoints[npoint];
			placeSprite(player, point[0], point[1]);
			player.setAngle(0);
			player.currentWaypoint = npoint;

			assignWaypoint(player, -1);

			// labels[0] holds text 58, labels[1] the goal text filled with price and score.
			labels = new String[2][];

			labels[0] = ListMenu.wrapText(GameEngine.getString(58), DCWedding.fontLarge, 10 * screenWidth);

			String values = "Do nothing";
			String price = "0";
			String score = "0";
			// Goal figures: event play shows the stage target, or the best score from stage 4 on;
			// other levels show their table values, with times in whole seconds.
			if(app.chosenMode == 0) {
				values = GameEngine.getString(52);
				price = GameTables.targetScores[levelIndex][stageIndex] + "";
				if(stageIndex >= 4) {
					price = app.bestScores[levelIndex] + "";
				}
			} else if(levelIndex == 1) {
				values = GameEngine.getString(53);
				price = (GameTables.routeTimes[stageIndex] / 1000) + "";
				if(app.scoreTable[levelIndex][1] >= 4) {
					score = app.bestScores[5] + "";
				} else {
					score = (GameTables.checkpointGoals[stageIndex] - 1) + "";
				}
			} else if(levelIndex == 0) {
				values = GameEngine.getString(54);
				price = (GameTables.escapeTimes[stageIndex] / 1000) + "";
			} else if(levelIndex == 2) {
				values = GameEngine.getString(55);
				price = (GameTables.holdTimes[stageIndex] / 1000) + "";
			} else if(levelIndex == 4) {
				values = GameEngine.getString(57);
				if(app.scoreTable[levelIndex][1] >= 4) {
					price = app.bestScores[6] + "";
				} else {
					price = (GameTables.bumpGoals[stageIndex] - 1) + "";
				}
			} else if(levelIndex == 3) {
				values = GameEngine.getString(56);
				price = GameTables.opponentCounts[stageIndex] + "";
			}

			// Wrapped to the space right of the portrait: screen width minus 4/3 of the portrait
			// width, minus 2.
			labels[1] = ListMenu.wrapText(GameEngine.format(values, new String[] {
				price, score
			}), DCWedding.fontSmall, screenWidth - ((4 * uiSprites[42].getWidth()) / 3) - 2);
		}

		// Stops any turn carried over from the previous state.
		if (player != null) {
			player.setTurn(0);
		}
	}

	/**
	 * Applies the current gameMode's rules for one frame and then, outside event play, ends the
	 * round through checkLevelEnd once countdown runs out or progress reaches goal.
	 */
	private void updateMode(final int timeElapsed)
	{
		int idx;
		final Sprite[] sprites = spriteManager.bodies;

		if (gameMode == 3) {
			int pointId = targetRoute[player.routeIndex];
			int alignX;
			int alignY;

			// relation is 0 at the first waypoint, otherwise 1 when [1] differs from the previous
			// waypoint's and 2 when it does not; it pads the waypoint's box by 256 on both axes at
			// the start, or by 1024 on one axis.
			int relation = (player.routeIndex == 0) ? 0 : ((waypoints[pointId][1] != waypoints[targetRoute[player.routeIndex - 1]][1]) ? 1 : 2);

			alignY = (relation == 0) ? 256 : ((relation == 1) ? 1024 : 0);
			alignX = (relation == 0) ? 256 : ((relation == 2) ? 1024 : 0);

			// Refreshes rankText and lastRank before the finish check reads lastRank.
			computeRank(player);

			if (overlapsRect(player, (waypoints[pointId][1] * 512) - alignX, (waypoints[pointId][0] * 512) - alignY, ((waypoints[pointId][1] + 1) * 512) + alignX, ((waypoints[pointId][0] + 1) * 512) + alignY)) {
				player.routeIndex = player.routeIndex + 1;
			}

			// At the finish the player wins only in first place; countdown -1 ends the round
			// within this same call.
			if (player.routeIndex >= this.routeLength) {
				if (lastRank <= 1) {
					progress = goal;
				}
				countdown = -1;
			} else {
				// Before the finish, a countdown below 10 seconds is raised by 50 seconds, so this
				// mode does not run out of time: 9990 becomes 59990.
				if (countdown < 10000) {
					countdown += 50000;
				}
			}
		} else if (gameMode == 0) {
			// Progress counts milliseconds survived.
			progress += timeElapsed;

			Sprite sprite;
			final int playerTileX = player.getX() / 512;
			final int playerTileY = player.getY() / 512;

			idleTicks += timeElapsed;

			for (idx = 0; (idx < sprites.length) && (sprites[idx] != null); idx++) {
				if ((sprite = sprites[idx]) != player) {
					// After 30 seconds without a relocation, a chaser far outside a window ahead
					// of the player is moved a few tiles ahead; quadrant sorts the heading into
					// four sectors, so angle 70 gives (102 % 256) / 64 = 1, facing down.
					if (idleTicks > 30000) {
						final int spriteTileX = sprite.getX() / 512;
						final int spriteTileY = sprite.getY() / 512;
						final int quadrant = ((player.getAngle() + 32) % 256) / 64;
						if (quadrant == 0) {
							if ((spriteTileX + 7 < playerTileX) || (spriteTileX > playerTileX + 28) || (Math.abs(spriteTileY - playerTileY) > 14)) {
								// Facing right, the window spans 7 tiles behind to 28 ahead and 14
								// to either side; the chaser goes 5 tiles ahead and 3 to the side,
								// capped at the map's last column and row.
								placeSprite(sprite, Math.min(playerTileX + 5, mapWidth - 1), Math.min(playerTileY + 3, mapHeight - 1));
								idleTicks = 0;
							}
						} else if (quadrant == 1) {
							if ((spriteTileY + 7 < playerTileY) || (spriteTileY > playerTileY + 28) || (Math.abs(spriteTileX - playerTileX) > 14)) {
								placeSprite(sprite, Math.min(playerTileX + 3, mapWidth - 1), Math.min(playerTileY + 5, mapHeight - 1));
								idleTicks = 0;
							}
						} else if (quadrant == 2) {
							if ((spriteTileX + 28 < playerTileX) || (spriteTileX > playerTileX + 7) || (Math.abs(spriteTileY - playerTileY) > 14)) {
								placeSprite(sprite, Math.min(playerTileX - 5, mapWidth - 1), Math.min(playerTileY + 3, mapHeight - 1));
								idleTicks = 0;
							}
						} else if (quadrant == 3) {
							if ((spriteTileY + 28 < playerTileY) || (spriteTileY > playerTileY + 7) || (Math.abs(spriteTileX - playerTileX) > 14)) {
								placeSprite(sprite, Math.min(playerTileX + 3, mapWidth - 1), Math.min(playerTileY - 5, mapHeight - 1));
								idleTicks = 0;
							}
						}
					}
				}
			}
		} else if (gameMode == 1) {
			// targetRoute holds tile indices here; the box is that tile padded by half a tile on
			// each side.
			final int target = targetRoute[player.routeIndex];

			if (overlapsRect(player, (target / mapWidth * 512) - 256, (target % mapWidth * 512) - 256, ((target / mapWidth) + 1) * 512 + 256, ((target % mapWidth) + 1) * 512 + 256) == true) {
				// Each checkpoint reached scores one.
				progress++;

				player.routeIndex = player.routeIndex + 1;

				// Before the chain runs out, a new one is built from the checkpoint just reached
				// and the index restarts at 0, so the route is endless.
				if (player.routeIndex > targetRoute.length - 2) {
					targetRoute[0] = targetRoute[player.routeIndex];

					for (idx = 1; idx < targetRoute.length; idx++) {
						targetRoute[idx] = pickNextWaypoint(targetRoute[idx - 1] % mapWidth, targetRoute[idx - 1] / mapWidth);
					}

					player.routeIndex = 0;
				}
			}
		} else if (gameMode == 2) {
			// focusTimer counts down the tag-back lock; progress counts time while the player
			// holds focus.
			if (focusTimer >= 0) {
				focusTimer -= timeElapsed;
			}
			if (focus == player) {
				progress += timeElapsed;
			}
		} else if ((gameMode == 5) && (cooldown > 0)) {
			// Event play only cools down the bump score here.
			cooldown -= timeElapsed;
		}

		if (gameMode != 5) {
			countdown -= timeElapsed;
			if ((countdown <= 0) || (progress >= goal)) {
				checkLevelEnd();
			}
		}
	}

	/**
	 * Tiles below 15 can be driven on.
	 */
	private static boolean isFloorTile(int t) {
		return t < 15;
	}

	/**
	 * Tiles outside the map count as closed, so searches and wall tests treat the map border as
	 * solid.
	 */
	private boolean isOpen(int x, int y) {
		if ((x < 0) || (x >= mapWidth) || (y < 0) || (y >= mapHeight)) {
			return false;
		}

		x = Math.max(0, Math.min(mapWidth - 1, x));
		y = Math.max(0, Math.min(mapHeight - 1, y));

		int tile = tileGrid[y * mapWidth + x] & 0xff;

		return isFloorTile(tile);
	}

	/**
	 * Tiles above 4 are drawn over the level's floor tile (see tileOrder).
	 */
	private static boolean isWallTile(int t) {
		return t > 4;
	}

	/**
	 * Makes at most one wall correction per call and returns true if it moved the body, so the
	 * caller repeats until a call reports none. A body inside a closed tile is pushed out first;
	 * otherwise the four diagonal neighbours are tested, then the four edges, and the first that
	 * overlaps wins.
	 */
	private boolean moveAlongPath(Sprite sprite) {
		boolean changed = false;
		int tileX = sprite.getX() / 512;
		int tileY = sprite.getY() / 512;

		if (isOpen(tileX, tileY) == false) {
			boolean moved = false;

			// Push the sprite out of a blocked tile towards the nearest open one.
			for (int i = 1; moved == false; i++) {
				// Searches rings 1, 2, ... around the tile, moving 128*i units (a quarter tile per
				// ring); a horizontal and a vertical move can both apply in one ring, and diagonal
				// openings are tried only when no straight one exists.
				if (isOpen(tileX - i, tileY) == true) {
					sprite.setPosition(sprite.getX() - (128 * i), sprite.getY());
					moved = true;
				} else if (isOpen(tileX + i, tileY) == true) {
					sprite.setPosition(sprite.getX() + (128 * i), sprite.getY());
					moved = true;
				}

				if (isOpen(tileX, tileY + i) == true) {
					sprite.setPosition(sprite.getX(), sprite.getY() + (128 * i));
					moved = true;
				} else if (isOpen(tileX, tileY - i) == true) {
					sprite.setPosition(sprite.getX(), sprite.getY() - (128 * i));
					moved = true;
				}

				if (moved == false) {
					if (isOpen(tileX - i, tileY - i) || isOpen(tileX - i, tileY + i)) {
						sprite.setPosition(sprite.getX() - (128 * i), sprite.getY());
						moved = true;
					} else if (isOpen(tileX + i, tileY - i) || isOpen(tileX + i, tileY + i)) {
						sprite.setPosition(sprite.getX() + (128 * i), sprite.getY());
						moved = true;
					}

					if (isOpen(tileX + i, tileY + i) || isOpen(tileX - i, tileY + i)) {
						sprite.setPosition(sprite.getX(), sprite.getY() + (128 * i));
						moved = true;
					} else if (isOpen(tileX + i, tileY - i) || isOpen(tileX - i, tileY - i)) {
						sprite.setPosition(sprite.getX(), sprite.getY() - (128 * i));
						moved = true;
					}
				}
			}
			changed = true;
		} else if (slideAround(sprite, tileX, tileY, -1, -1, 32, 0, 64) ||
				   slideAround(sprite, tileX, tileY, 1, -1, 96, 128, 64) ||
				   slideAround(sprite, tileX, tileY, -1, 1, 224, 0, 192) ||
				   slideAround(sprite, tileX, tileY, 1, 1, 160, 128, 192) ||
				   slideToEdge(sprite, tileX, tileY, 0, -1, 64) ||
				   slideToEdge(sprite, tileX, tileY, 0, 1, 192) ||
				   slideToEdge(sprite, tileX, tileY, -1, 0, 0) ||
				   slideToEdge(sprite, tileX, tileY, 1, 0, 128)) {
			changed = true;
		}
		return changed;
	}

	/**
	 * Handles contact with the diagonal neighbour (tileX+dx, tileY+dy). If both tiles beside it
	 * are open it is an outside corner: bounce with rotate1 and step back 32 units on both axes
	 * until clear. Otherwise each closed side bounces with rotate2 or rotate3 and snaps the body
	 * so its extreme shape point lies on that tile edge.
	 */
	private boolean slideAround(Sprite sprite, int tileX, int tileY, int dx, int dy, int rotate1, int rotate2, int rotate3) {
		boolean changed = false;
		int checkX = tileX + dx;
		int checkY = tileY + dy;
		boolean open = isOpen(checkX, checkY);

		if (!open && (overlapsCell(sprite, checkX, checkY) == true)) {
			changed = true;
			int px = sprite.getX();
			int py = sprite.getY();
			int[][] shapePoints = sprite.getShape();

			boolean free1 = isOpen(checkX, tileY);
			boolean free2 = isOpen(tileX, checkY);

			if (free1 && free2) {
				sprite.bounceOff(rotate1);
				while (!isOpen(checkX, checkY) && (overlapsCell(sprite, checkX, checkY) == true)) {
					px -= (dx * 512) >> 4;
					py -= (dy * 512) >> 4;
					sprite.setPosition(px, py);
					// The cell to test is taken again from the new position, so the loop stops
					// once the body has moved out.
					checkX = px / 512;
					checkY = py / 512;
					checkX += dx;
					checkY += dy;
				}
			} else {
				if (!free1) {
					sprite.bounceOff(rotate2);

					if (dx == -1) {
						// Shape point 3 is used as the leftmost, 1 as the rightmost, 0 as the top
						// and 2 as the bottom.
						px = ((checkX + 1) * 512) - shapePoints[3][0];
					} else if (dx == 1) {
						px = (checkX * 512) - shapePoints[1][0];
					}
				}

				if (!free2) {
					sprite.bounceOff(rotate3);

					if (dy == -1) {
						py = ((checkY + 1) * 512) - shapePoints[0][1];
					} else if (dy == 1) {
						py = (checkY * 512) - shapePoints[2][1];
					}
				}

				sprite.setPosition(px, py);
			}
		}
		return changed;
	}

	/**
	 * The same snap for a straight neighbour: if the closed tile at (tileX+dx, tileY+dy) overlaps
	 * the body, bounce with rotate and place the facing shape point on the shared edge.
	 * overlapsRect is strict, so a point lying exactly on the edge no longer counts, which lets
	 * the loop end.
	 */
	private boolean slideToEdge(Sprite sprite, int tileX, int tileY, int dx, int dy, int rotate) {
		boolean changed = false;
		int checkX = tileX + dx;
		int checkY = tileY + dy;

		if (isOpen(checkX, checkY)) {
			return false;
		}

		if (overlapsCell(sprite, checkX, checkY) == true) {
			changed = true;
			int px = sprite.getX();
			int py = sprite.getY();
			sprite.bounceOff(rotate);
			int[][] pts = sprite.getShape();
			while (overlapsCell(sprite, checkX, checkY) == true) {

				if (dy == -1) {
					py = ((checkY + 1) * 512) - pts[0][1];
				} else if (dy == 1) {
					py = (checkY * 512) - pts[2][1];
				} else if (dx == -1) {
					px = ((checkX + 1) * 512) - pts[3][0];
				} else if (dx == 1) {
					px = (checkX * 512) - pts[1][0];
				}

				sprite.setPosition(px, py);
			}
		}

		return changed;
	}

	/**
	 * True if any vertex of the body's shape, offset by its position, lies strictly inside the
	 * rectangle; note the argument order top, left, bottom, right. A vertex on an edge does not
	 * count.
	 */
	private static boolean overlapsRect(final Sprite sprite, final int top, final int left, final int bottom, final int right)
	{
		boolean hit = false;
		int px = sprite.getX();
		int py = sprite.getY();
		final int[][] shape = sprite.getShape();

		for (int idx = 0; idx < shape.length; idx++) {
			final int x = px + shape[idx][0];
			final int y = py + shape[idx][1];

			hit |= (x > left) && (x < right) && (y > top) && (y < bottom);
		}
		return hit;
	}

	/**
	 * Rectangle of one tile in world units.
	 */
	private boolean overlapsCell(Sprite sprite, int tileX, int tileY) {
		return overlapsRect(sprite, tileY * 512, tileX * 512, (tileY + 1) * 512, (tileX + 1) * 512);
	}

	/**
	 * Sets cameraTarget, in map pixels, to the body plus a smoothed look-ahead of 30 percent of
	 * the view toward its heading, then clamps it so the view stays inside the map; the intro
	 * state follows the body directly.
	 */
	private void updateCamera(final Sprite sprite, final int timeElapsed) {
		int px;
		int py;

		if (state != 9) {
			px = sprite.getX();
			py = sprite.getY();

			final int angle = sprite.getAngle();
			final int cosAngle = sinFixed(angle + 64);
			final int sinAngle = sinFixed(angle);
			// Sine values peak near 65536, so fixRight >> 16 reaches 30 percent of viewWidth:
			// facing right in a 240-pixel view, 65536*240*30/100 >> 16 = 72 pixels.
			final int fixRight = cosAngle * viewWidth * 30 / 100;
			final int fixDown = sinAngle * viewHeight * 30 / 100;
			// lookStrength moves linearly from 1310 at a 5 ms frame to 9830 at a 100 ms frame, so
			// longer frames catch up faster; at 50 ms, lookFactor is 31043 and lookStrength about
			// 5345.
			final int lookFactor = ((timeElapsed - 5) << 16) / 95;
			final int lookStrength = Sprite.mulFixed(1310, 65536 - lookFactor) + Sprite.mulFixed(9830, lookFactor);

			// Each offset is mixed toward its target with weight lookStrength and keeps the rest
			// of its old value.
			cameraDx = Sprite.mulFixed(fixRight, lookStrength) + Sprite.mulFixed(cameraDx, 65536 - lookStrength);
			cameraDy = Sprite.mulFixed(fixDown, lookStrength) + Sprite.mulFixed(cameraDy, 65536 - lookStrength);

			cameraTarget[0] = toTileCoord(px) + (cameraDx >> 16);
			cameraTarget[1] = toTileCoord(py) + (cameraDy >> 16);
		} else {
			cameraTarget[0] = toTileCoord(sprite.getX());
			cameraTarget[1] = toTileCoord(sprite.getY());
		}

		// Clamping keeps the centre at least half a view from every map edge, for example at least
		// 120 pixels in a 240-pixel view.
		if (cameraTarget[0] < viewWidth >> 1) {
			cameraTarget[0] = viewWidth >> 1;
		}

		if (cameraTarget[1] < viewHeight >> 1) {
			cameraTarget[1] = viewHeight >> 1;
		}

		if (cameraTarget[0] > worldWidth - (viewWidth >> 1)) {
			cameraTarget[0] = worldWidth - (viewWidth >> 1);
		}

		if (cameraTarget[1] > worldHeight - (viewHeight >> 1)) {
			cameraTarget[1] = worldHeight - (viewHeight >> 1);
		}
	}

	/**
	 * Advances frame animations of the pickup sprites, the object backdrops 12 to 15, arrows 24 to
	 * 27, indicators 37 and 38, route arrows 19 to 23 in modes 1 and 3, sprite 36, and the hit
	 * marker 41 until it finishes.
	 */
	private void advanceFrames(final int timeElapsed)
	{
		Sprite2 sprite;

		for (int idx = 0; idx < spriteIds.length; idx++) {
			if ((sprite = uiSprites[spriteIds[idx]]) != null) {
				sprite.advance(timeElapsed);
			}
		}

		for (int idx = 12; idx <= 15; idx++) {
			if (uiSprites[idx] != null) {
				uiSprites[idx].advance(timeElapsed);
			}
		}

		uiSprites[24].advance(timeElapsed);
		uiSprites[25].advance(timeElapsed);
		uiSprites[26].advance(timeElapsed);
		uiSprites[27].advance(timeElapsed);

		uiSprites[37].advance(timeElapsed);
		uiSprites[38].advance(timeElapsed);

		if ((gameMode == 3) || (gameMode == 1)) {
			uiSprites[19].advance(timeElapsed);
			uiSprites[20].advance(timeElapsed);
			uiSprites[21].advance(timeElapsed);
			uiSprites[22].advance(timeElapsed);
			uiSprites[23].advance(timeElapsed);
		}

		if (uiSprites[36] != null) {
			uiSprites[36].advance(timeElapsed);
		}

		if ((uiSprites[41] != null) && (uiSprites[41].isFinished() == false)) {
			uiSprites[41].advance(timeElapsed);
		}
	}

	/**
	 * Loads one entry of the 136-entry resource table into tileSprites (entries below 88) or
	 * uiSprites (entry minus 88). With sorted, spriteIndex is a load position mapped through
	 * sortOrder so resources are read in ascending id order; without it, it is a table index.
	 */
	private void loadSpriteSet(int spriteIndex, boolean sorted) {
		System.gc();

		// Entries 97 to 99 depend on levelIndex; entry 106 is -1 and loads nothing, leaving
		// uiSprites[18] empty.
		final int[] idTable = (new int[]
		{
			327716, 327717, 327719, 327721, 327723, 327725, 327726, 327728, 327730, 327732, 327735, 327737,
			327739, 327741, 327743, 327746, 327748, 327750, 327752, 327754, 327755, 327757, 327758, 327761, 327763,
			327764, 327767, 327768, 327769, 327770, 327772, 327774, 327776, 327778, 327780, 327782, 327784, 327786,
			327788, 327789, 327791, 327792, 327794, 327796, 327799, 327801, 327803, 327805, 327807, 327809, 327811,
			327813, 327815, 327818, 327820, 327822, 393217, 393219, 393221, 393223, 393225, 393227, 393229, 393231,
			393233, 393235, 393238, 393240, 393242, 393244, 393245, 393247, 393249, 393251, 393253, 393255, 393257,
			393259, 393261, 393263, 393265, 393268, 393270, 393272, 393274, 393276, 393277, 327716, 196768, 262157,
			262158, 262187, 262216, 262247, 262266, 262451, 262449,
			levelIndex == 0 ? 262410 : levelIndex == 1 ? 262416 : levelIndex == 2 ? 262422 : levelIndex == 3 ? 262428 : 262435,
			levelIndex == 0 ? 262412 : levelIndex == 1 ? 262418 : levelIndex == 2 ? 262424 : levelIndex == 3 ? 262430 : 262437,
			levelIndex == 0 ? 262414 : levelIndex == 1 ? 262420 : levelIndex == 2 ? 262426 : levelIndex == 3 ? 262433 : 262439, 262441, 262442,
			262447, 262448, 327688, 262385, -1, 262387, 262408, 262406, 262404, 262399, 262372, 262360, 262364,
			262368, 262381, 262377, 262460, 327682, 262462, 262475, 262477, 262453, 262459, 262329, 262334, 262339,
			262346, 262351, 262295, 262304, 262309, 262314, 262319, 262324
		});
		// Built once: an exchange sort that steps back one place after each swap, ordering indices
		// by id.
		if (sortOrder == null) {
			sortOrder = new int[136];

			for (int idx = 0; idx < sortOrder.length; idx++) {
				sortOrder[idx] = idx;
			}

			// Order the loading by resource id.
			for (int i = 0; i < sortOrder.length - 1; i++) {
				// The i >= 0 test skips position -1, which a swap at position 0 reaches after i -=
				// 2 and the loop's i++.
				if ((i >= 0) && (idTable[sortOrder[i]] > idTable[sortOrder[i + 1]])) {
					final int j = sortOrder[i + 1];
					sortOrder[i + 1] = sortOrder[i];
					sortOrder[i] = j;
					i -= 2;
				}
			}

		}
		if (sorted == true) {
			spriteIndex = sortOrder[spriteIndex];
		}

		// Entries 0 to 87 are tiles; 88 and above go to uiSprites.
		final int sizeClass = (spriteIndex < 88) ? 1 : 0;

		if (uiSprites == null) {
			uiSprites = (new Sprite2[48]);
		}

		if (tileSprites == null) {
			tileSprites = (new Sprite2[88]);
		}

		if (idTable[spriteIndex] != -1) {
			boolean animated = false;

			// The listed ids are built as animated and set to their first frame.
			if ((idTable[spriteIndex] == 262459) || (idTable[spriteIndex] == 262410) || (idTable[spriteIndex] == 262412) || (idTable[spriteIndex] == 262414) || (idTable[spriteIndex] == 262416)
					|| (idTable[spriteIndex] == 262418) || (idTable[spriteIndex] == 262420) || (idTable[spriteIndex] == 262422) || (idTable[spriteIndex] == 262424) || (idTable[spriteIndex] == 262426)
					|| (idTable[spriteIndex] == 262428) || (idTable[spriteIndex] == 262430) || (idTable[spriteIndex] == 262433) || (idTable[spriteIndex] == 262435) || (idTable[spriteIndex] == 262437)
					|| (idTable[spriteIndex] == 262439) || (idTable[spriteIndex] == 262441) || (idTable[spriteIndex] == 262442) || (idTable[spriteIndex] == 262447) || (idTable[spriteIndex] == 262448)
					|| (idTable[spriteIndex] == 262449) || (idTable[spriteIndex] == 262451) || (idTable[spriteIndex] == 262372) || (idTable[spriteIndex] == 262360) || (idTable[spriteIndex] == 262364)
					|| (idTable[spriteIndex] == 262368) || (idTable[spriteIndex] == 262334) || (idTable[spriteIndex] == 262329) || (idTable[spriteIndex] == 262387) || (idTable[spriteIndex] == 262408)
					|| (idTable[spriteIndex] == 262406) || (idTable[spriteIndex] == 262404) || (idTable[spriteIndex] == 262399)) {
				animated = true;
			}

			if (sizeClass == 0) {
				uiSprites[spriteIndex - 88] = (new Sprite2(Sprite2.loadFrames(idTable[spriteIndex]), animated));
			} else if (sizeClass == 1) {
				tileSprites[spriteIndex] = (new Sprite2(Sprite2.loadFrames(idTable[spriteIndex]), animated));
			}

			if (animated == true) {
				if (sizeClass == 0) {
					uiSprites[spriteIndex - 88].setFrame(0, -1, false);
					return;
				}
				if (sizeClass == 1) {
					tileSprites[spriteIndex].setFrame(0, -1, false);
				}
			}
		}
	}

	/**
	 * Builds the collision polygons of a sprite's current frame: frame[4] gives the shape count,
	 * and each shape, selected with setStep, starts at getDataOffset with a point count followed
	 * by five shorts per point, the second and third being x and y in pixels. Points are converted
	 * to world units, so 9 pixels becomes 128.
	 */
	private int[][][] getShapes(int spriteIndex)
	{
		final Sprite2 sprite = uiSprites[spriteIndex];
		final short[] frame = sprite.getCurrentFrame();
		final short shapeCount = frame[4];
		int[][][] shapes = new int[shapeCount][][];

		for (int idx = 0; idx < shapeCount; idx++) {
			sprite.setStep(idx);
			int dataPos = sprite.getDataOffset();

			final short pointCount = frame[dataPos++];
			int[][] polys = new int[pointCount][];
			for (int j = 0; j < pointCount; j++) {
				dataPos++;
				int pointX = frame[dataPos++];
				int pointY = frame[dataPos++];
				dataPos += 2;

				int[] point = new int[2];
				point[0] = (pointX * 512) / 36;
				point[1] = (pointY * 512) / 36;
				polys[j] = point;
			}
			shapes[idx] = polys;
		}
		return shapes;
	}

	/**
	 * Parses, then closes the stream; an IOException ends the load, keeping whatever parseLevel
	 * had already set.
	 */
	private void loadLevel(final DataInputStream dataInputStream, int level)
	{
		try {
			parseLevel(dataInputStream, level);

			dataInputStream.close();
		} catch (final IOException _ex) {
			return;
		}
	}

	/**
	 * Scales points by the multiplier, adds them to currentScore and spawns one to five rising
	 * number effects at the player, one per 100 points: 300 at multiplier 2 gives 600 and 5
	 * effects.
	 */
	private void awardPoints(int points) {
		points = points * multiplier;

		for (int i = 0, n = Math.max(1, Math.min(5, points / 100)); i < n; i++) {
			addEffect(player.getX(), player.getY(), points, 700, 0);
		}

		currentScore += points;
	}

	// Spawns particles around a point with headings spread around the given angle.
	private void scatterEffects(int angle, int count, int srcX, int srcY) {
		// Each heading differs from the previous one by -64 to 63, so the spread is a random walk
		// from the given angle.
		for (int iterator = 0; iterator < count; iterator++) {
			angle += (nextRandom() % 128) - 64;
			addEffect(srcX, srcY, angle, 700, 2);
		}
	}

	/**
	 * Replaces the engine's command list for the current state. The ids are the keyCode values
	 * handleKey tests with command 3: 9 in states 2, 3, 10, 11 and 12; 1 in 2, 9 and 11 and on a
	 * passed result; 13 and 23 on a failed result; 13 and 15 in 7 and 8; 103 in play.
	 */
	private void playStateMusic() {
		GameEngine.clearCommands();

		if ((state != -1) && (state != 0) && (state != 1) && (state != 5) && (state != 9) && (state != 6) && (state != 8) && (state != 4) && (state != 7)) {
			GameEngine.addCommand(9, 0);
		}

		if ((state == 2) || (state == 9) || (state == 11)) {
			GameEngine.addCommand(1, 0);
		} else if (state == 4) {
			if (passed == true) {
				GameEngine.addCommand(1, 0);
			} else {
				GameEngine.addCommand(13, 0);
				GameEngine.addCommand(23, 0);
			}
		} else if ((state == 8) || (state == 7)) {
			GameEngine.addCommand(13, 0);
			GameEngine.addCommand(15, 0);
		} else if (state == 3) {
			GameEngine.addCommand(103, 0);
		}
	}

	/**
	 * Builds the menu for the new state, then sizes and opens it. For the result state 4 it also
	 * settles the round: decides passed, raises ratings, stageIndex and best scores, sets the
	 * bottom-bar text and saves scores while newRecord holds.
	 */
	private void updateSoftKeysScreen() {
		if (menu == null) {
			menu = new ListMenu();
			menu.initWithBack(1, 2, 0, -1);
		}
		// Goal text like enterState's, with text 58 appended after a blank line.
		if (state == 2) {
			menu.clearItems();

			String values = "Do nothing";
			String price = "0";
			String score = "0";
			if(app.chosenMode == 0) {
				values = GameEngine.getString(52);
				price = GameTables.targetScores[levelIndex][stageIndex] + "";
				if(stageIndex >= 4) {
					price = app.bestScores[levelIndex]+"";
				}
			} else if(levelIndex == 1) {
				values = GameEngine.getString(53);
				price = (GameTables.routeTimes[stageIndex] / 1000)+ "";
				if(app.scoreTable[levelIndex][1] >= 4) {
					score = ((app.bestScores[5] + 1))+ "";
				} else {
					score = ((GameTables.checkpointGoals[stageIndex])) + "";
				}
			} else if(levelIndex == 0) {
				values = GameEngine.getString(54);
				price = (GameTables.escapeTimes[stageIndex] / 1000) + "";
			} else if(levelIndex == 2) {
				values = GameEngine.getString(55);
				price = (GameTables.holdTimes[stageIndex] / 1000)+ "";
			} else if(levelIndex == 4) {
				values = GameEngine.getString(57);
				if(app.scoreTable[levelIndex][1] >= 4) {
					price = (app.bestScores[6] + 1) + "";
				} else {
					price = (GameTables.bumpGoals[stageIndex])+ "";
				}
			} else if(levelIndex == 3) {
				values = GameEngine.getString(56);
				price = (GameTables.opponentCounts[stageIndex])+ "";
			}

			String goalText = GameEngine.format(values, new String[] {
				price, score
			});
			String note = new StringBuffer().append(goalText).append("\\n\\n").append(GameEngine.getString(58)).toString();
			menu.setItem(1, 1, note, null, -1);
		} else if (state == 11) {
			menu.clearItems();
			menu.setItem(0, 1, GameEngine.getString(20), null, -1);
		} else if (state == 7) {
			int trophies = 0;
			menu.clearItems();

			// scoreTable[levelIndex][2] holds the sum checkUnlock stored: 4 announces the next
			// level opening, 8 shows text 64.
			if (app.scoreTable[levelIndex][2] == 4) {
				int[] trophy = {
					37, 38, 39, 40, 41
				};
				// trophy[levelIndex + 1] names the level that opens next; level 3 adds text 63.
				String openedText = GameEngine.format(GameEngine.getString(62), new String[] {
					GameEngine.getString(trophy[levelIndex + 1])
				});
				if (levelIndex == 3) {
					String note = new StringBuffer().append(openedText).append("\\n\\n").append(GameEngine.getString(63)).toString();
					menu.setItem(0, 1, note, null, -1);
				} else {
					menu.setItem(0, 1, openedText, null, -1);
				}
			}
			if (app.scoreTable[levelIndex][2] == 8) {
				menu.setItem(0, 1, GameEngine.getString(64), null, -1);
			}
		} else if (state == 4) {
			menu.clearItems();

			passed = false;

			// Event stages 0 to 3 pass by beating targetScores; stage 4 and on pass only by
			// beating bestScores, which is then replaced.
			if (gameMode == 5) {
				if ((stageIndex < 4) && (currentScore > GameTables.targetScores[levelIndex][stageIndex])) {
					menu.setItem(0, 1, GameEngine.getString(59), null, -1);
					app.bestScores[levelIndex] = currentScore;

					// Counts passed event stages; checkUnlock adds this to the [1] count.
					app.scoreTable[levelIndex][0]++;
					stageIndex = Math.min(stageIndex + 1, 4);

					passed = true;
					setMessages(true);
				} else if ((stageIndex < 4) && (currentScore <= GameTables.targetScores[levelIndex][stageIndex])) {
					menu.setItem(0, 1, GameEngine.getString(60), null, -1);
					newRecord = false;
					setMessages(false);
				} else if ((stageIndex >= 4) && (currentScore > app.bestScores[levelIndex])) {
					menu.setItem(0, 1, GameEngine.getString(59), null, -1);
					app.bestScores[levelIndex] = currentScore;

					passed = true;
					setMessages(true);
				} else if ((stageIndex >= 4) && (currentScore <= app.bestScores[levelIndex])) {
					menu.setItem(0, 1, GameEngine.getString(60), null, -1);
					newRecord = false;
					setMessages(false);
				}
			} else if (progress >= goal) {
				menu.setItem(0, 1, GameEngine.getString(59), null, -1);

				// Non-event passes raise the [1] rating up to 4; beyond that only a new best in
				// mode 1 or 4 keeps newRecord true.
				if (app.scoreTable[levelIndex][1] < 4) {
					app.scoreTable[levelIndex][1]++;
				} else {
					newRecord = false;
				}

				if ((gameMode == 1) && (app.bestScores[5] < progress)) {
					app.bestScores[5] = progress;
					newRecord = true;
				}

				if ((gameMode == 4) && (app.bestScores[6] < progress)) {
					app.bestScores[6] = progress;
					newRecord = true;
				}

				// Non-event stages stop at 3.
				stageIndex = Math.min(stageIndex + 1, 3);

				passed = true;
				setMessages(true);
			} else {
				int messageId = gameMode == 3 ? 61 : 60;
				menu.setItem(0, 1, GameEngine.getString(messageId), null, -1);
				newRecord = false;
				setMessages(false);
			}

			// Saves scores once per result and, in event play without cheatUnlocked, submits the
			// score; newRecord is then cleared so nothing is sent twice.
			if (newRecord == true) {
				app.saveScores();

				if ((app.cheatUnlocked == false) && (gameMode == 5)) {
					app.highScores.submitScore(0, ( (new int[] {
						currentScore
					})), null);
				}

				newRecord = false;
			}
		} else if (state == 8) {
			menu.clearItems();
			menu.setItem(0, 1, "", null, -1);

			app.initRanking((19 * screenWidth) / 20, (3 * screenHeight) / 4);
			app.refreshRows();
			app.updateRowLayout();
		}

		// Ranking and unlock menus take 19/20 of the width; the others 4/5 of the width and 2/3 of
		// the height.
		if (state == 8) {
			menu.setSize((19 * screenWidth) / 20, (3 * screenHeight) / 4);
		} else if (state == 7) {
			menu.setSize((19 * screenWidth) / 20, (5 * (screenHeight - GameEngine.getSoftKeyHeight())) / 6);
		} else {
			menu.setSize((4 * screenWidth) / 5, (2 * screenHeight) / 3);
		}

		menu.startOpening();
	}

	/**
	 * Resets per-level play state: event mode with the level's full time, score, multiplier,
	 * texts, effects and a clock seed; builds the sine table on first use.
	 */
	private void initLevel() {
		setScreenSize(GameEngine.getWidth(), GameEngine.getHeight());

		maxTime = GameTables.timeLimits[levelIndex];
		timeRemaining = maxTime;
		gameMode = 5;  //Set gamemode

		currentScore = 0;
		multiplierTimer = 0;
		multiplier = 1;
		messages = new String[2];
		messages[0] = GameEngine.getString(66);
		messages[1] = GameEngine.format(GameEngine.getString(67), new String[] {
			"5"
		});
		newRecord = true;
		steering = false;
		displayedScore = 0;
		new StringBuffer().append(displayedScore).append("").toString();
		flashTimer = 0;
		messageTimer = 0;
		initEffects();
		initSinTable();
		randomSeed = (int)System.currentTimeMillis();
	}

	/**
	 * Chooses level and stage and restarts the session from state -1 on the next update. The map
	 * is read again; the short reload path in state 1 is kept only while sprites are already held.
	 */
	public final void setLevel(int levelIndex, int stageIndex)
	{
		this.stageIndex = stageIndex;
		mode = app.chosenMode;
		this.levelIndex = levelIndex;
		dataLoaded = false;
		if (uiSprites == null) introShown = false;
		beginTransition(-1);
	}

	/**
	 * True for play, menu and result states; false while loading, during a transition (12) and for
	 * 6.
	 */
	public final boolean isInGame()
	{
		return (state == 2) || (state == 3) || (state == 4) || (state == 7) || (state == 8) || (state == 9) || (state == 10) || (state == 11);
	}

	// Draws the countdown digit (1, 2 or 3) inside the given box.
	private static void drawBorderShape(final Graphics graphics, int digit,
			int left, int top, int right, int bottom, boolean outline) {
		// The stroke is a seventh of the box height. The outline pass grows every bar and arc by
		// bord = 2 pixels each way, so the fill pass drawn next leaves a 2-pixel border. Digits
		// other than 1 to 3 draw nothing.
		int centerX = (left + right) >> 1;
		int centerY = (top + bottom) >> 1;
		int stroke = (bottom - top) / 7;
		int bord;

		if (outline) {
			bord = 2;
			graphics.setColor(0x31c);
		} else {
			bord = 0;
			graphics.setColor(0xfff6e0);
		}

		if (digit == 1) {
			// Digit 1: base bar, centre stem, and a flag left of the stem's top.
			graphics.fillRect(left + stroke - bord, bottom - stroke - bord, right - left - (stroke << 1) + (bord << 1), stroke + (bord << 1));
			graphics.fillRect(centerX - (stroke >> 1) - bord, top - bord, stroke + (bord << 1), bottom - top + (bord << 1));
			graphics.fillRect(centerX - (stroke >> 1) - stroke - bord, top - bord, stroke + (bord << 1), stroke + (bord << 1));
			return;
		}

		if (digit == 2) {
			graphics.fillRect(left - bord, top - bord, right - left - stroke + (bord << 1) + 1, stroke + (bord << 1));
			graphics.fillArc(right - (stroke << 1) - bord, top - bord, (stroke << 1) + (bord << 1), (stroke << 1) + (bord << 1), 0, 90);
			graphics.fillRect(right - stroke - bord, top + stroke - bord, stroke + (bord << 1), centerY - top - stroke - (stroke >> 1) + (bord << 1) + 1);
			graphics.fillArc(right - (stroke << 1) - bord, centerY - (stroke >> 1) - stroke - bord, (stroke << 1) + (bord << 1), (stroke << 1) + (bord << 1), 270, 90);
			graphics.fillRect(left + stroke - bord, centerY - (stroke >> 1) - bord, right - left - (stroke << 1) + (bord << 1) + 1, stroke + (bord << 1));
			graphics.fillArc(left - bord, centerY - (stroke >> 1) - bord, (stroke << 1) + (bord << 1), (stroke << 1) + (bord << 1), 90, 90);
			graphics.fillRect(left - bord, centerY + (stroke >> 1) - bord, stroke + (bord << 1), bottom - centerY - (stroke >> 1) + (bord << 1));
			graphics.fillRect(left - bord, bottom - stroke - bord, right - left + (bord << 1), stroke + (bord << 1));
			return;
		}

		if (digit == 3) {
			graphics.fillRect(left - bord, top - bord, right - left - stroke + (bord << 1) + 1, stroke + (bord << 1));
			graphics.fillArc(right - (stroke << 1) - bord, top - bord, (stroke << 1) + (bord << 1), (stroke << 1) + (bord << 1), 0, 90);
			graphics.fillRect(right - stroke - bord, top + stroke - bord, stroke + (bord << 1), centerY - top - stroke - (stroke >> 1) + (bord << 1) + 1);
			graphics.fillRect(left - bord, centerY - (stroke >> 1) - bord, right - left + (bord << 1), stroke + (bord << 1));
			graphics.fillRect(right - stroke - bord, centerY - bord, stroke + (bord << 1), bottom - centerY - stroke + (bord << 1) + 1);
			graphics.fillRect(left - bord, bottom - stroke - bord, right - left - stroke + (bord << 1) + 1, stroke + (bord << 1));
			graphics.fillArc(right - (stroke << 1) - bord, bottom - (stroke << 1) - bord, (stroke << 1) + (bord << 1), (stroke << 1) + (bord << 1), 270, 90);
		}
	}

	/**
	 * Draws the current state; loading states show only a progress percentage, and the transition
	 * state 12 draws nothing.
	 */
	public final void paint(final Graphics graphics) {
		if (state == 12) {
			return;
		}

		if (state == -1) {
			app.paintProgress(graphics, 0);
			return;
		}

		if (state == 0) {
			app.paintProgress(graphics, 5);
			return;
		}

		if (state == 1) {
			// Loading runs from 10 to 69 percent over the 136 entries, then from 70 to 100 over
			// the six build steps of state 5.
			app.paintProgress(graphics, (10 + ((stepIndex * 60) / 137)));
			return;
		}

		if (state == 5) {
			app.paintProgress(graphics, (70 + ((stepIndex * 30) / 6)));
			return;
		}

		// Play draws back to front: tiles, route marker, pickups, trail effects, karts, other
		// effects, then the HUD unclipped.
		if (state == 3) {
			paintWorld(graphics);
			drawTargetMarker(graphics);
			drawObjects(graphics);
			drawEffects(graphics, 0);
			drawSprites(graphics, true);
			drawEffects(graphics, 1);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawHud(graphics);
			return;
		}

		if (state == 10) {
			paintWorld(graphics);
			drawTargetMarker(graphics);
			drawSprites(graphics, false);
			drawObjects(graphics);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawHud(graphics);

			// cnt is the digit shown: 3100 ms gives 4, which drawBorderShape ignores, so the first
			// 100 ms show nothing; 2500 gives 3.
			final int milis = countdownTicks % 1000;
			final int cnt = (countdownTicks / 1000) + 1;

			int width;
			int height;

			if (screenWidth > screenHeight) {
				width = screenHeight / 4;
				height = (width * 3) >> 1;
			} else {
				width = screenWidth / 4;
				height = (width * 3) >> 1;
			}

			// Each digit grows from half to full size over its second, as milis falls from 999 to
			// 0.
			width = (width >> 1) + (width >> 1) * (1000 - milis) / 1000;
			height = (height >> 1) + (height >> 1) * (1000 - milis) / 1000;

			int centerX = screenWidth >> 1;
			int centerY = screenHeight >> 1;
			int x1 = centerX - (width >> 1);
			int y1 = centerY - (height >> 1);
			int x2 = centerX + (width >> 1);
			int y2 = centerY + (height >> 1);

			GameScreen.drawBorderShape(graphics, cnt, x1, y1, x2, y2, true);
			GameScreen.drawBorderShape(graphics, cnt, x1, y1, x2, y2, false);
			return;
		}
		if (state == 9)
		{
			paintWorld(graphics);
			drawEffects(graphics, 0);
			drawSprites(graphics, true);
			drawEffects(graphics, 1);
			drawBottomBar(graphics);
		} else if (state == 8) {
			paintWorld(graphics);
			app.paintRanking(graphics, (screenWidth - app.menuWidth) / 2, (screenHeight - app.menuHeight) / 2);
		} else if (state == 7) {
			paintWorld(graphics);

			if (menu != null) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				final int y = ((screenHeight - GameEngine.getSoftKeyHeight()) - menu.getHeight()) / 2;
				menu.paint(graphics, (screenWidth - menu.getWidth()) / 2, y);
			}
		} else if ((state == 2) || (state == 4) || (state == 11)) {
			paintWorld(graphics);
			drawTargetMarker(graphics);
			drawObjects(graphics);
			drawSprites(graphics, true);
			graphics.setClip(0, 0, screenWidth, screenHeight);

			if (state == 4) {
				drawBottomBar(graphics);
				drawHud(graphics);
			} else {
				if (menu != null) {
					// Menus are kept below the HUD rows.
					int y = Math.max(hudHeight, (screenHeight - menu.getHeight()) / 2);
					menu.paint(graphics, (screenWidth - menu.getWidth()) / 2, y);
				}
				if (state != 2)
				{
					drawHud(graphics);
				}
			}
		}
	}

	/**
	 * Sorts the manager's list in place by compareDepth, stepping back after each swap so one call
	 * leaves it ordered, then draws type 0 bodies always and type 1 bodies only when active.
	 */
	private void drawSprites(Graphics graphics, boolean activeOnly) {
		Sprite sr2;
		Sprite sr1;
		final Sprite[] sortList = activeOnly ? spriteManager.colliders : spriteManager.allBodies;

		for (int idx = 0; (idx < sortList.length - 1) && (sortList[idx + 1] != null); idx++) {
			sr1 = sortList[idx];
			sr2 = sortList[idx + 1];

			if (sr1.compareDepth(sr2) > 0) {
				sortList[idx] = sr2;
				sortList[idx + 1] = sr1;
				if (idx > 0) {
					idx -= 2;
				}
			}
		}

		int i = 0;
		do {
			if ((i >= sortList.length) || (sortList[i] == null)) {
				break;
			}
			final Sprite sprite = sortList[i];
			switch (sprite.type) {
			case 0:
				drawSpriteObject(graphics, sprite);
				break;
			case 1:
				if (sprite.active) {
					drawSpriteObject(graphics, sprite);
				}
				break;
			default:
				break;
			}
			i++;
		} while (true);

		// The mode 4 hit marker is drawn over the karts until its animation ends; a position of 0
		// on either axis is treated as unset.
		if ((uiSprites[41] != null) && (uiSprites[41].isFinished() == false) && (markerX > 0) && (markerY > 0)) {
			int spriteTileX = toTileCoord(markerX);
			int spriteTileY = toTileCoord(markerY);
			int posX = (viewWidth >> 1) + (spriteTileX - cameraTarget[0]) + viewX;
			int posY = (viewHeight >> 1) + (spriteTileY - cameraTarget[1]) + viewY;
			uiSprites[41].draw(graphics, posX, posY);
		}
	}

	/**
	 * In modes 1 and 3 during play, draws a marker at the current target pointing along the larger
	 * axis toward the next one (19 up, 20 right, 21 down, 22 left), or sprite 23 when no next
	 * target remains; nothing is drawn when it is off the view.
	 */
	private void drawTargetMarker(Graphics graphics) {
		final int left = cameraTarget[0] - (viewWidth >> 1);
		final int top = cameraTarget[1] - (viewHeight >> 1);

		if (((gameMode == 3) || (gameMode == 1)) && (state == 3)) {
			int curX = 0;
			int curY = 0;
			int sprIndex;

			if (gameMode == 1) {
				int target = targetRoute[player.routeIndex];
				curX = (target % mapWidth * 512) + 256;
				curY = (target / mapWidth * 512) + 256;
			} else if (gameMode == 3) {
				int target = targetRoute[player.routeIndex];
				curX = (waypoints[target][0] * 512) + 256;
				curY = (waypoints[target][1] * 512) + 256;
			}

			// if there is a second target then point towards it
			int nIdx = player.routeIndex + 1;

			// Mode 1 has a next checkpoint while progress is below goal - 1.
			if (((gameMode == 3) && (nIdx < targetRoute.length)) || ((gameMode == 1) && (progress < (goal - 1)))) {
				int next = targetRoute[nIdx];
				int nextX = 0;
				int nextY = 0;

				if (gameMode == 1) {
					nextX = (next % mapWidth * 512) + 256;
					nextY = ((next / mapWidth) * 512) + 256;
				} else if (gameMode == 3) {
					nextX = (waypoints[next][0] * 512) + 256;
					nextY = (waypoints[next][1] * 512) + 256;
				}
				if (Math.abs(nextX - curX) > Math.abs(nextY - curY)) {
					if ((nextX - curX) < 0) {
						sprIndex = 22;
					} else {
						sprIndex = 20;
					}
				} else if ((nextY - curY) < 0) {
					sprIndex = 19;
				} else {
					sprIndex = 21;
				}
			} else {
				// only one target left: show the goal marker
				sprIndex = 23;
			}

			final int spriteW = uiSprites[sprIndex].getWidth();
			final int spriteH = uiSprites[sprIndex].getHeight();
			final int spriteX = toTileCoord(curX);
			final int spriteY = toTileCoord(curY);

			if ((spriteX < (left - (spriteW >> 1))) || (spriteX >= (left + viewWidth + (spriteW >> 1))) || (spriteY < (top - (spriteH >> 1))) || (spriteY >= (top + viewHeight + (spriteH >> 1)))) {
				return;
			}
			final int posX = (viewWidth >> 1) + (spriteX - cameraTarget[0]) + viewX;
			final int posY = (viewHeight >> 1) + (spriteY - cameraTarget[1]) + viewY;

			uiSprites[sprIndex].draw(graphics, posX, posY);
		}
	}

	/**
	 * Draws a kart at its screen position: an optional mode indicator, a base sprite (uiSprites[1]
	 * for the player while the multiplier is active, else [0]) and an overlay (2 for the player, 3
	 * plus level for others, 2 if that slot is empty) whose step is the kart's frame plus a blink
	 * offset.
	 */
	private void drawSpriteObject(final Graphics graphics, final Sprite sprite) {
		final int spriteTileX = toTileCoord(sprite.getX());
		final int spriteTileY = toTileCoord(sprite.getY());

		final int posX = (viewWidth >> 1) + (spriteTileX - cameraTarget[0]) + viewX;
		final int posY = (viewHeight >> 1) + (spriteTileY - cameraTarget[1]) + viewY;

		int indicatorId;
		int baseId = 0;
		int overlayId = 0;
		int frame = sprite.frameIndex;

		indicatorId = -1;
		if (gameMode != 5) {
			// Other modes
			if (sprite.type == 1) {
				if (sprite.gameMode == 3) {
					indicatorId = 0x26;
				} else if (sprite.gameMode == 2) {
					// In mode 2, while the player holds focus every kart shows 37; otherwise only
					// the focus kart shows 38.
					indicatorId = focus.type != 0 ? (focus != sprite ? -1 : 0x26) : 0x25;
				} else if (sprite.gameMode == 4) {
					indicatorId = focus != sprite ? -1 : 0x26;
				} else if (sprite.gameMode == 0) {
					indicatorId = 0x25;
				} else {
					indicatorId = -1;
				}

				if (indicatorId != -1) {
					uiSprites[indicatorId].draw(graphics, posX, posY);
				}
			}
		}

		if ((sprite.type == 0) && (state != 9)) {
			//If it was a player.
			if ((uiSprites[1] != null) && (multiplierTimer > 0) && (multiplier > 1)) {
				baseId = 0x1;
			} else {
				baseId = 0;
			}
			overlayId = 2;
		} else {
			baseId = 0;
			overlayId = 3 + sprite.getLevel();
		}

		uiSprites[baseId].setStep(frame);
		uiSprites[baseId].draw(graphics, posX, posY);

		if (uiSprites[overlayId] == null) {
			overlayId = 2;
		}

		uiSprites[overlayId].setStep(frame);

		if (sprite.flashTimer > 0) {
			uiSprites[overlayId].setStep(frame + 48);
		} else {
			// Blink clock: 125 ms phases 0, 1, 2, 3 map to offsets 0, 1, 0, 2 times 16; with
			// timeRemaining 1400, 1400/125 = 11 is phase 3, step frame + 32. Flashing kart use
			// frame + 48 instead.
			int blink = (state == 9) ? stateTicks : ((gameMode == 5) ? timeRemaining : countdown);
			blink = ((blink / 125) % 4);
			if (blink == 2) {
				blink = 0;
			} else if (blink == 3) {
				blink = 2;
			}
			uiSprites[overlayId].setStep(frame + (blink * 16));
		}

		uiSprites[overlayId].draw(graphics, posX, posY);

		// Mode 2 marks the kart holding focus with sprite 17.
		if ((sprite.gameMode == 2) && (focus == sprite)) {
			uiSprites[17].draw(graphics, posX, posY);
		}
	}

	/**
	 * For a world point outside the view, draws an edge indicator clamped inside the view (below
	 * the HUD rows when the view fills the screen height) and kept clear of the soft-key corners.
	 * Mode 0 draws a direction arrow; modes 1 and 2 draw a distance badge from sprite 28 or 29.
	 */
	private void drawOffscreenIndicator(Graphics graphics, int x, int y, int mode) {
		int spriteTileX = toTileCoord(x);
		int spriteTileY = toTileCoord(y);
		int posX = (viewWidth >> 1) + (spriteTileX - cameraTarget[0]) + viewX;
		int posY = (viewHeight >> 1) + (spriteTileY - cameraTarget[1]) + viewY;

		if ((posX < viewX) || (posX > (viewX + viewWidth)) || (posY < viewY) || (posY > (viewY + viewHeight))) {
			int hudBottom = 2 + uiSprites[32].getHeight() + uiSprites[33].getHeight() + 2;
			int boxleft;
			int boxtop;
			int boxright;
			int boxbottom;

			if (viewHeight < screenHeight) {
				boxleft = viewX;
				boxtop = viewY;
				boxright = viewX + viewWidth;
				boxbottom = viewY + viewHeight;
			} else {
				boxleft = viewX;
				boxtop = viewY + hudBottom;
				boxright = viewX + viewWidth;
				boxbottom = viewY + viewHeight;
			}

			int drawX = posX;
			int drawY = posY;
			int imgW;
			int imgH;

			if (mode == 0) {
				imgW = uiSprites[24].getWidth();
				imgH = uiSprites[24].getHeight();
			} else {
				uiSprites[28].setStep(2);

				imgW = uiSprites[28].getWidth();
				imgH = uiSprites[28].getHeight();
			}

			// clamp location to near screen edge if off screen
			int edgeDistH = 0;
			int edgeDistV = 0;

			if (posX < (boxleft + (imgW >> 1))) {
				drawX = boxleft + (imgW >> 1);
				edgeDistH = posX - (boxleft + (imgW >> 1));
			} else if (posX > (boxright - (imgW >> 1))) {
				drawX = boxright - (imgW >> 1);
				edgeDistH = posX - (boxright - (imgW >> 1));
			}

			if (posY < (boxtop + (imgH >> 1))) {
				drawY = boxtop + (imgH >> 1);
				edgeDistV = posY - (boxtop + (imgH >> 1));
			} else if (posY > (boxbottom - (imgH >> 1))) {
				drawY = boxbottom - (imgH >> 1);
				edgeDistV = posY - (boxbottom - (imgH >> 1));
			}

			// keep clear of the soft key labels
			if (drawY >= ((screenHeight - GameEngine.getSoftKeyHeight()) - (imgH >> 1))) {
				if (drawX < (leftPadding + (imgW >> 1))) {
					drawX = leftPadding + (imgW >> 1);
				} else if (drawX >= ((screenWidth - rightPadding) - (imgW >> 1))) {
					drawX = (screenWidth - rightPadding) - (imgW >> 1);
				}
			}

			if (mode == 0) {
				// draw arrow sprite
				int arrowSymbol;

				// The arrow follows the larger clamping distance: 24 up, 26 down, 27 left, 25
				// right; edgeDistH -30 with edgeDistV 10 gives 27.
				if (edgeDistH < 0) {
					if (Math.abs(edgeDistH) < Math.abs(edgeDistV)) {
						if (edgeDistV < 0) {
							arrowSymbol = 24;
						} else {
							arrowSymbol = 26;
						}
					} else {
						arrowSymbol = 27;
					}
				} else if (Math.abs(edgeDistH) < Math.abs(edgeDistV)) {
					if (edgeDistV < 0) {
						arrowSymbol = 24;
					} else {
						arrowSymbol = 26;
					}
				} else {
					arrowSymbol = 25;
				}

				uiSprites[arrowSymbol].draw(graphics, drawX, drawY);
			} else {
				// select graphic based on distance from the view centre
				int halfSize;
				if (screenWidth > screenHeight) {
					halfSize = screenWidth >> 1;
				} else {
					halfSize = screenHeight >> 1;
				}
				int bandSq = halfSize * halfSize;

				int offX = posX - (viewX + (viewWidth >> 1));
				int offY = posY - (viewY + (viewHeight >> 1));

				int iDistanceSq = offX * offX + offY * offY;
				int iDistance;

				// Three bands of squared distance from the view centre against (half the larger
				// screen side) squared: with halfSize 120, a point 300 pixels away gives 90000 >
				// 5*14400 = 72000, step 0.
				if (iDistanceSq > (bandSq * 5)) {
					iDistance = 0;
				} else if (iDistanceSq > (bandSq * 3)) {
					iDistance = 1;
				} else {
					iDistance = 2;
				}

				final int iSymbol = mode == 1 ? 28 : 29;

				uiSprites[iSymbol].setStep(iDistance);
				uiSprites[iSymbol].draw(graphics, drawX, drawY);
			}
		}
	}

	/**
	 * Draws the mode's HUD: event play shows a seven-digit score and a clipped time bar, modes 1
	 * and 4 goal pips, modes 0 and 2 a progress bar and mode 3 the rank. Non-event modes add a
	 * level icon and two-digit seconds, and play adds popups and offscreen indicators.
	 */
	private void drawHud(Graphics graphics) {
		if (gameMode == 5) {
			final int digitW = uiSprites[32].getWidth();
			final int digitH = uiSprites[32].getHeight();
			final int scoreX = this.screenWidth - (digitW * 7) - 2;
			int score = displayedScore;

			// Digits go right to left from the least significant, so only the lowest seven digits
			// show.
			for (int idx = 0; idx < 7; idx++) {
				int digit = score % 10;
				score /= 10;
				int digitX = scoreX + (digitW * (6 - idx));

				uiSprites[32].setStep(digit);
				uiSprites[32].draw(graphics, digitX + (digitW >> 1), 2 + (digitH >> 1));
			}

			// Bar thresholds, e.g. with maxTime 60000: step 1 below 30000, step 2 below 12000, and
			// the bar blinks every 100 ms below 6000 during play.
			int lowTime = maxTime >> 1;
			int criticalTime = maxTime / 5;
			int blinkTime = maxTime / 10;
			int barX = this.screenWidth - 2;
			int barY = 2 + digitH + 2;
			int barW = uiSprites[34].getWidth();
			int barH = uiSprites[34].getHeight();
			int clipX = barX - uiSprites[34].getOriginX();
			int clipY = barY - uiSprites[34].getOriginY();
			// Width of the filled part; kept at 2 pixels or more while any time remains so it does
			// not vanish early.
			int fillW = (barW * timeRemaining) / maxTime;

			boolean visible = true;
			if ((timeRemaining < blinkTime) && ((timeRemaining % 200) > 100) && (state == 3)) {
				visible = false;
			}

			if (visible == true) {
				uiSprites[33].draw(graphics, barX, barY);
			}

			if ((fillW < 2) && (timeRemaining > 0)) {
				fillW = 2;
			}

			int barStep;

			if (timeRemaining < criticalTime) {
				barStep = 2;
			} else if (timeRemaining < lowTime) {
				barStep = 1;
			} else {
				barStep = 0;
			}

			if (flashTimer > 0) {
				barStep = (timeRemaining % 200) > 100 ? 0 : 3;
			}

			if (visible == true) {
				graphics.setClip(clipX, clipY, fillW, barH);
				uiSprites[34].setStep(barStep);
				uiSprites[34].draw(graphics, barX, barY);
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
		} else if ((gameMode == 1) || (gameMode == 4)) {
			boolean twoRows;
			int width;
			int height;
			int count;
			int base;
			int rowY;

			// More than five pips go in two rows: goal 7 gives 4 columns, with even indices on the
			// first row.
			if ((twoRows = (goal > 5))) {
				count = (goal + 1) / 2;
			} else {
				count = goal;
			}

			width = uiSprites[30].getWidth();
			height = uiSprites[30].getHeight();
			base = (this.screenWidth - 2) - ((width + 1) * count);

			rowY = 4 + (height >> 1);
			for (int idx = 0; idx < goal; idx++) {
				if (idx < progress) {
					uiSprites[30].setStep(2);
				} else {
					uiSprites[30].setStep(1);
				}

				if (twoRows == true) {
					uiSprites[30].draw(graphics, base + ((width + 1) * (idx / 2)) + (width >> 1), ((1 + (idx % 2)) * (1 + uiSprites[30].getHeight())) - (uiSprites[30].getHeight() / 2));
				} else {
					uiSprites[30].draw(graphics, base + ((width + 1) * idx) + (width >> 1), rowY);
				}
			}
		} else if ((gameMode == 0) || (gameMode == 2)) {
			// draw progress bar
			uiSprites[30].setStep(0);
			uiSprites[30].draw(graphics, (this.screenWidth - 2) - (uiSprites[30].getWidth() / 2), 2 + (uiSprites[30].getHeight() / 2));
			int barW = this.screenWidth / 5;
			int barH = (2 * uiSprites[30].getHeight()) / 3;
			graphics.setColor(0);
			graphics.fillRect((this.screenWidth - 4 - uiSprites[30].getWidth()) - barW, 2 + (uiSprites[30].getHeight() / 2) - (barH / 2), barW, barH);
			// Fill width scales progress over goal across the bar's inner width and grows leftward
			// from the bar's right end.
			int fillW = ((barW - 2) * this.progress) / this.goal;
			barH -= 2;
			graphics.setColor(0xFFFFFF);
			graphics.fillRect((this.screenWidth - 4 - uiSprites[30].getWidth()) - fillW - 1, 2 + (uiSprites[30].getHeight() / 2) - (barH / 2), fillW, barH);
		} else if (gameMode == 3) {
			DCWedding.fontLarge.drawString(graphics, rankText, (this.screenWidth - 2), 2, Graphics.TOP | Graphics.RIGHT);
		}

		if (gameMode != 5) {
			final int iconW = uiSprites[36].getWidth();
			uiSprites[36].draw(graphics, 2, 2);
			uiSprites[35].setStep(levelIndex);
			uiSprites[35].draw(graphics, 2, 2);

			// seconds left
			if(gameMode != 3) {
				final int digitW = uiSprites[31].getWidth();
				final int destX = (2 + iconW + 2) - uiSprites[35].getOriginX();
				final int destY = 2 + (uiSprites[35].getHeight() / 2) - uiSprites[35].getOriginY();
				// Shows the seconds left modulo 100 as two digits.
				int seconds = countdown / 1000;
				for (int idx = 0; idx < 2; idx++) {
					int digit = seconds % 10;
					seconds /= 10;
					int digitX = destX + (digitW * (1 - idx));

					uiSprites[31].setStep(digit);
					uiSprites[31].draw(graphics, digitX + (digitW >> 1), destY);
				}
			}
		}

		if ((messageTimer > 0) && (state == 3)) {
			for (int i = 0; i < popupLines.length; i++) {
				DCWedding.fontLarge.drawString(graphics, popupLines[i], (screenWidth / 2), ((screenHeight / 4) + (i * (2 + DCWedding.fontLarge.getHeight()))), (Graphics.HCENTER | Graphics.TOP));
			}
		}

		if ((this.state == 3) && (multiplier > 1) && (messageTimer <= 0)) {
			DCWedding.fontLarge.drawString(graphics, multiplierText, (screenWidth / 2), (screenHeight / 4), (Graphics.HCENTER | Graphics.TOP));
		}

		if (this.state == 3) {
			// The current target gets an edge arrow when off the view.
			if (((this.gameMode == 3) || (this.gameMode == 1)) && (this.player.routeIndex < this.targetRoute.length)) {
				int targetX = 0;
				int targetY = 0;

				if (this.gameMode == 1) {
					int target = this.targetRoute[this.player.routeIndex];

					targetX = (target % this.mapWidth * 512) + 256;
					targetY = (target / this.mapWidth * 512) + 256;
				} else if (this.gameMode == 3) {
					int target = this.targetRoute[this.player.routeIndex];

					targetX = (this.waypoints[target][0] * 512) + 256;
					targetY = (this.waypoints[target][1] * 512) + 256;
				}
				drawOffscreenIndicator(graphics, targetX, targetY, 0);
			}

			Sprite[] sprites = this.spriteManager.bodies;

			if ((this.gameMode == 2) || (this.gameMode == 0)) {
				// In modes 0 and 2, while the player holds focus each kart in the same mode gets a
				// distance badge; otherwise only the focus body does.
				if (this.focus == this.player) {
					for (int idx = 0; (idx < sprites.length) && (sprites[idx] != null); idx++) {
						Sprite other = sprites[idx];

						if ((other.type == 1) && (other.gameMode == this.gameMode)) {
							drawOffscreenIndicator(graphics, other.getX(), other.getY(), 1);
						}
					}
				} else {
					drawOffscreenIndicator(graphics, this.focus.getX(), this.focus.getY(), 2);
				}
			}

			if (this.gameMode == 4) {
				drawOffscreenIndicator(graphics, this.focus.getX(), this.focus.getY(), 2);
			}
		}
	}

	/**
	 * Counts the shown score toward currentScore at a rate set by the gap: 5 per ms above 1000, 1
	 * per ms above 100, 1 per 5 ms below that, at least 1 per call; a 50 ms frame with a gap of
	 * 500 adds 50.
	 */
	private void updateScoreDisplay(final int timeElapsed)
	{
		if (displayedScore < currentScore) {
			final int diff;
			int increment;

			if ((diff = currentScore - displayedScore) > 1000) {
				increment = timeElapsed * 5;
			} else if (diff > 100) {
				increment = timeElapsed;
			} else {
				increment = timeElapsed / 5;
			}

			if (increment < 1) {
				increment = 1;
			}

			displayedScore += increment;

			if (displayedScore > currentScore) {
				displayedScore = currentScore;
			}

			new StringBuffer().append(displayedScore).append("").toString();
		}
	}

	/**
	 * Routes input by state. In play, command 0 starts a turn or steer direction and command 1
	 * ends it; command 3 delivers in keyCode the ids registered by playStateMusic.
	 */
	public final void handleKey(int keyCode, final int command) {
		// During the 800 ms after a state change, only play input and the command with keyCode 9
		// get through.
		if ((introTimer > 0) && (state != 3) && ((command != 3) || (keyCode != 9))) {
			return;
		}

		final int virtual = GameEngine.getKeyChar(keyCode);
		final int keypress = GameEngine.getKeyDigit(keyCode);

		if ((command == 3) && (keyCode == 9)) {
			quitRequested = true;
			return;
		}
		// Command 103 cycles among five music tracks when music is on; otherwise it opens state
		// 11.
		if ((command == 3) && (keyCode == 103)) {
			if (app.musicEnabled == true) {
				app.musicTrack = (app.musicTrack + 1) % 5;
				app.stopMusic();
				app.playSceneMusic();
			} else {
				beginTransition(11);
			}
			return;
		}
		if (state == 11) {
			if (((menu.isReady() && (command == 0) && (virtual == Canvas.KEY_NUM5)) || ((command == 3) && (keyCode == 1)))) {
				beginTransition(3);
			} else {
				menu.handleKey(keyCode, command);
			}
			return;
		}
		if (state == 9) {
			// Select in the intro rebuilds the world for play: clears the intro bodies, picks
			// gameMode 5 or levelIndex, respawns, sets up the mode and goes to the countdown.
			if ((((command == 0) && (virtual == Canvas.KEY_NUM5)) || ((command == 3) && (keyCode == 1)))) {
				final Sprite[] spritePtrs = this.spriteManager.bodies;

				for (int idx = 0; idx < spritePtrs.length; idx++) {
					Sprite sprite;
					if ((sprite = spritePtrs[idx]) != null) {
						this.spriteManager.remove(sprite);
						idx--;
					}
				}

				if(app.chosenMode == 0) {
					gameMode = 5;
					if(progress != 0) {
						progress = 0;
					}
				} else {
					gameMode = levelIndex;
					if(progress != 0) {
						progress = 0;
					}
				}
				if (gameMode == 5) {
					spawnSprites();
				} else {
					spawnSprites();
					startMode(gameMode);
				}
				beginTransition(2);
				return;
			}
		} else if (state == 2) {
			// Select in state 2 sets the mode again and, outside event play, runs startMode before
			// play.
			if (((menu.isReady() && (command == 0) && (virtual == Canvas.KEY_NUM5)) || ((command == 3) && (keyCode == 1)))) {
				beginTransition(3);
				if(app.chosenMode == 0) {
					gameMode = 5;
				} else {
					gameMode = levelIndex;
				}

				if (gameMode == 5) {
					return;
				} else {
					startMode(gameMode);
				}

			} else {
				menu.handleKey(keyCode, command);
			}
		} else if (state == 4) {
			// On a result, select or command 23 or 1 restores the full-screen view; a pass goes on
			// to ranking, a fail restarts the level.
			if (((menu.isReady() && (command == 0) && (virtual == Canvas.KEY_NUM5)) || ((command == 3) && ((keyCode == 23) || (keyCode == 1))))) {
				layoutView(false);
				if (passed == true) {
					beginTransition(8);
				} else {
					restartLevel();
				}
			} else if ((command == 3) && (keyCode == 13)) {
				beginTransition(6);
			} else {
				menu.handleKey(keyCode, command);
			}
		} else if (state == 8) {
			if (((menu.isReady() && (command == 0) && (virtual == Canvas.KEY_NUM5)) || ((command == 3) && (keyCode == 15)))) {
				// After ranking, checkUnlock decides whether the unlock notice comes before the
				// restart.
				if (checkUnlock() == true) {
					beginTransition(7);
				} else {
					restartLevel();
				}
			} else if ((command == 3) && (keyCode == 13)) {
				beginTransition(6);
			} else {
				app.handleKeyHeld(command, virtual);
			}
		} else if (state == 7) {
			if (((menu.isReady() && (command == 0) && (virtual == Canvas.KEY_NUM5)) || ((command == 3) && (keyCode == 15)))) {
				restartLevel();
			} else if ((command == 3) && (keyCode == 13)) {
				beginTransition(6);
			} else {
				menu.handleKey(keyCode, command);
			}
		} else if (state == 3) {
			// controlMode 1 holds a direction; releasing a key other than the one steering is
			// ignored.
			if (app.controlMode == 1) {
				if (command == 0) {
					switch (virtual) {
					case Canvas.KEY_NUM6: // right
						steerAngle = 0;
						steering = true;
						break;
					case Canvas.KEY_NUM4: // left
						steerAngle = 128;
						steering = true;
						break;
					case Canvas.KEY_NUM2: // up
						steerAngle = 192;
						steering = true;
						break;
					case Canvas.KEY_NUM8: // down
						steerAngle = 64;
						steering = true;
						break;
					default:
						break;
					}
				} else if ((steering == true) && (command == 1)) {
					switch (virtual) {
					case Canvas.KEY_NUM6: // right
						if (steerAngle == 0) {
							steering = false;
						}
						break;
					case Canvas.KEY_NUM4: // left
						if (steerAngle == 128) {
							steering = false;
						}
						break;
					case Canvas.KEY_NUM2: // up
						if (steerAngle == 192) {
							steering = false;
						}
						break;
					case Canvas.KEY_NUM8: // down
						if (steerAngle == 64) {
							steering = false;
						}
						break;
					default:
						break;
					}

					if (steering == false) {
						player.setTurn(0);
						steerAngle = -1;
					}
				}
			} else {
				// Otherwise keys 4 and 6 turn while held, faster with an active multiplier.
				if (command == 0) {
					switch (virtual) {
					case Canvas.KEY_NUM4: // left
						if ((multiplier > 1) && (multiplierTimer > 0)) {
							player.setTurn(-8846);
						} else {
							player.setTurn(-6553);
						}
						break;
					case Canvas.KEY_NUM6: // right
						if ((multiplier > 1) && (multiplierTimer > 0)) {
							player.setTurn(8846);
						} else {
							player.setTurn(6553);
						}
						break;
					default:
						break;
					}
				} else if ((command == 1)) {
					switch (virtual) {
					case Canvas.KEY_NUM4: // left
					case Canvas.KEY_NUM6: // right
						player.setTurn(0);
						break;
					default:
						break;
					}
				}
			}

			// With cheatUnlocked, digit keys change the round: 7 sets 3 seconds left, 9 adds 5
			// seconds, 3 adds 1000 points or a quarter of the goal (at least 1), and 1 sets
			// app.maxProgress to 5.
			if ((app.cheatUnlocked == true) && (command == 0)) {
				if (keypress == 7) {
					if (gameMode == 5) {
						timeRemaining = 3000;
					} else {
						countdown = 3000;
					}
				}
				if (keypress == 9) {
					if (gameMode == 5) {
						timeRemaining += 5000;
					} else {
						countdown += 5000;
					}
				}

				if (keypress == 3) {
					if (gameMode == 5) {
						currentScore += 1000;
					} else {
						progress += Math.max(goal / 4, 1);
					}
				}
				if (keypress == 1) {
					app.maxProgress = 5;
				}
			}
		}
	}

	/**
	 * Reads one level from a file holding several: after a skipped first byte comes a table of
	 * 4-byte offsets, one per level, each counted from the end of its own entry. The level then
	 * has width and height bytes, width*height tile bytes row by row, waypoint and object counts,
	 * and a short count of typed records. Waypoint links are finally reduced to the farthest
	 * neighbour in each of four directions.
	 */
	private void parseLevel(final DataInputStream stream, final int level) throws IOException {
		stream.read();
		// After skip(level*4), the next int is this level's offset; level 2 reads the third entry.
		stream.skip(level * 4);
		stream.skip(stream.readInt());

		int mapWidth = stream.read();
		int mapHeight = stream.read();

		releaseMapBuffers();
		System.gc();

		initMap(mapWidth, mapHeight, screenWidth, screenHeight);

		for (int row = 0; row < mapHeight; row++) {
			for (int column = 0; column < mapWidth; column++) {
				// setTile writes each signed byte; readers mask it to 0 to 255.
				setTile(column, row, stream.readByte());
			}
		}

		int waypointCount = stream.read();
		initialCount = stream.read();
		// Sum of the stage's three band counts in pickupCounts.
		totalObjects = GameTables.pickupCounts[levelIndex][stageIndex * 3] + GameTables.pickupCounts[levelIndex][(stageIndex * 3) + 1] + GameTables.pickupCounts[levelIndex][(stageIndex * 3) + 2];

		if (waypointCount > 0) {
			waypoints = new int[waypointCount][6];
		}

		int objectIdx = 0;

		objects = new int[(initialCount + totalObjects)][4];

		// Record types: 0 is the start position after a skipped block, 2 to 20 carry four ignored
		// bytes, 21 is a waypoint and 22 an object position; any other type throws
		// IllegalArgumentException, which loadLevel does not catch.
		for (int remaining = stream.readShort(); remaining > 0; remaining--) {
			final int type = stream.read();

			switch (type) {
			case 0:
			{
				for (int skip = stream.read(); skip > 0; skip--) {
					stream.read();
				}

				startX = (stream.read()) * 512;
				startY = (stream.read()) * 512;

				break;
			}
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			{
				stream.skip(4L);
				break;
			}
			case 21: // waypoints
			{
				final int tileX = (stream.read());
				final int tileY = (stream.read());
				// The waypoint index and links are 1-based in the file; a missing link (0) repeats
				// link0, and subtracting 1 turns 0 into -1.
				final int wpIdx = (stream.read()) - 1;
				int link0 = (stream.read());
				int link1 = (stream.read());
				int link2 = (stream.read());
				int link3 = (stream.read());
				if (link1 == 0) {
					link1 = link0;
				}

				if (link2 == 0) {
					link2 = link0;
				}

				if (link3 == 0) {
					link3 = link0;
				}

				waypoints[wpIdx][0] = tileX; // x
				waypoints[wpIdx][1] = tileY; // y
				waypoints[wpIdx][2] = link0 - 1;
				waypoints[wpIdx][3] = link1 - 1;
				waypoints[wpIdx][4] = link2 - 1;
				waypoints[wpIdx][5] = link3 - 1;
				break;
			}
			case 22: // object position
			{
				final int objX = (stream.read()) * 512;
				final int objY = (stream.read()) * 512;

				final int posX = objX + 256;
				final int posY = objY + 256;

				// Objects fill from index 0 in file order; the random bands follow from
				// initialCount.
				objects[objectIdx][0] = posX; // x
				objects[objectIdx][1] = posY; // y
				objectIdx++;
				break;
			}
			default:
				throw new IllegalArgumentException(new StringBuffer().append("objectType == ").append(type).append(" not supported").toString());
			}
		}

		int[] routes;

		// Sort each waypoint's links by direction.
		for (int idx5 = 0; idx5 < waypoints.length; idx5++) {
			(routes = new int[4])[0] = -1;
			routes[1] = -1;
			routes[2] = -1;
			routes[3] = -1;

			for (int idx6 = 0; idx6 < 4; idx6++) {
				if (waypoints[idx5][2 + idx6] == -1) {
					continue;
				}

				int t = waypoints[idx5][2 + idx6];

				// A neighbour above competes for the up slot and one below for down, keeping the
				// smallest or largest y, and likewise left and right by x; a diagonal link can
				// fill both a vertical and a horizontal slot, and a link on the same tile fills
				// none.
				int relationX = waypoints[t][0] - waypoints[idx5][0];
				int relationY = waypoints[t][1] - waypoints[idx5][1];

				if (relationY < 0) {
					if (routes[0] == -1) {
						routes[0] = t;
					} else if (waypoints[routes[0]][1] > waypoints[t][1]) {
						routes[0] = t;
					}
				} else if (relationY > 0) {
					if (routes[2] == -1) {
						routes[2] = t;
					} else if (waypoints[routes[2]][1] < waypoints[t][1]) {
						routes[2] = t;
					}
				}

				if (relationX < 0) {
					if (routes[3] == -1) {
						routes[3] = t;
					} else if (waypoints[routes[3]][0] > waypoints[t][0]) {
						routes[3] = t;
					}
				} else if (relationX > 0) {
					if (routes[1] == -1) {
						routes[1] = t;
					} else if (waypoints[routes[1]][0] < waypoints[t][0]) {
						routes[1] = t;
					}
				}
			}

			waypoints[idx5][2] = routes[0]; // up
			waypoints[idx5][3] = routes[1]; // right
			waypoints[idx5][4] = routes[2]; // down
			waypoints[idx5][5] = routes[3]; // left
		}
	}

	/**
	 * Registers the state's commands again, stops turning and cancels any pending menu action,
	 * then restarts the scene music.
	 */
	public final void resume()
	{
		playStateMusic();

		if (player != null) {
			player.setTurn(0);
		}

		if (menu != null) {
			menu.cancelAction();
		}

		app.stopMusic();
		app.playSceneMusic();
	}

	/**
	 * During loading it only resumes; otherwise it lets the app prepare, restarts through setLevel
	 * and drops the HUD layout.
	 */
	public final void restartLevel() {
		if ((state == -1) || (state == 0) || (state == 1) || (state == 5)) {
			resume();
		} else {
			app.prepareRestart();
			setLevel(levelIndex, stageIndex);
			layoutView(false);
		}
	}

	/**
	 * 32 empty slots; a slot is live while its [4] time is above 0.
	 */
	private void initEffects() {
		effects = new int[32][6];
		for (int idx = 0; idx < 32; idx++) {
			effects[idx][4] = 0; // stay
		}
	}

	/**
	 * Writes the next ring slot and advances effectIndex modulo 32. Speed by mode: 0 rises at 1024
	 * units per second, 1 moves at 256, 2 at a random 1536 to 2559, and 3 to 5 stand still.
	 */
	private void addEffect(int x, int y, int type, int stay, int mode) {
		int id = effectIndex;

		effects[id][0] = x; // x
		effects[id][1] = y; // y
		effects[id][2] = type; // heading or value
		effects[id][3] = mode; // mode
		effects[id][4] = stay; // stay

		int speed = 0;

		if (mode == 1) {
			speed = 256;
		} else if (mode == 0) {
			speed = 1024;
		} else if (mode == 2) {
			speed = (nextRandom() % 1024) + 1536;
		} else if ((mode == 3) || (mode == 4) || (mode == 5)) {
			speed = 0;
		}

		effects[id][5] = speed; // speed

		effectIndex++;
		effectIndex %= 32;
	}

	/**
	 * Counts each live slot down; mode 0 moves up, others move along their heading, so speed 1024
	 * over 50 ms moves 51 units.
	 */
	private void updateEffects(int elapsed) {
		for (int idx = 0; idx < 32; idx++) {
			if (effects[idx][4] > 0) {
				effects[idx][4] -= elapsed;
				if (effects[idx][3] == 0) {
					int dy = (effects[idx][5] * elapsed) / 1000;
					effects[idx][1] -= dy;
				} else {
					int heading = effects[idx][2];
					int travelDistance = (effects[idx][5] * elapsed) / 1000;
					int dx = sinFixed(heading + 64) * travelDistance;
					int dy = sinFixed(heading) * travelDistance;
					effects[idx][0] += dx >> 16;
					effects[idx][1] += dy >> 16;
				}
			}
		}
	}

	/**
	 * Layer 0 draws only the mode 5 trail effects and layer 1 all others; mode 0 draws its value
	 * as digits, in event play only.
	 */
	private void drawEffects(final Graphics graphics, final int layer) {
		int x = 0;
		int y = 0;
		int id = 0;
		int type = 0;
		int alive = 0;
		int age = 0;

		for (int curEffect = 0; curEffect < 32; curEffect++) {
			alive = effects[curEffect][4];
			type = effects[curEffect][3];

			if (((type == 5) && (layer != 0)) || ((type != 5) && (layer != 1)) || (alive <= 0)) {
				continue;
			}

			x = toTileCoord(effects[curEffect][0]);
			y = toTileCoord(effects[curEffect][1]);

			final int cxx = (viewWidth >> 1) - cameraTarget[0];
			final int cyy = (viewHeight >> 1) - cameraTarget[1];
			final int px = cxx + x + viewX;
			final int py = cyy + y + viewY;

			id = 0;
			age = 0;

			if (type == 2) {
				id = 39;
				// age is the time since creation, from the 700 and 500 ms lifetimes set by
				// scatterEffects and emitDust; it is passed to advance after the sprite is set
				// back to step 0.
				age = 700 - alive;
			} else if (type == 5) {
				id = 40;
				age = 500 - alive;
			}

			final int w = uiSprites[id].getWidth();
			final int h = uiSprites[id].getHeight();

			if (((px + (w >> 1)) >= viewX) && ((px - (w >> 1)) <= (viewX + viewWidth)) && ((py + (h >> 1)) >= viewY) && ((py - (h >> 1)) <= (viewY + viewHeight))) {
				if (type == 0) {
					final int value = effects[curEffect][2];

					// Display score
					if (gameMode != 5) {
						continue;
					}

					drawNumber(graphics, px, py, value);
				} else {
					uiSprites[id].setFrame(0, 1, false);
					uiSprites[id].setStep(0);
					uiSprites[id].advance(age);
					uiSprites[id].draw(graphics, px, py);
				}
			}
		}
	}

	/**
	 * Draws up to four digits centred on x, least significant on the right: 150 with 8-pixel
	 * digits puts 0 at x+8, 5 at x and 1 at x-8. A value of 0 has no digits and draws nothing.
	 */
	private void drawNumber(final Graphics graphics, final int x, int y, int number) {
		int digits = 0;

		if (number > 0) {
			digits++;
		}

		if (number >= 10) {
			digits++;
		}

		if (number >= 100) {
			digits++;
		}

		if (number >= 1000) {
			digits++;
		}

		uiSprites[16].setStep(0);
		final int digitW = uiSprites[16].getWidth();
		int drawX = x + ((digitW * digits) >> 1) - (digitW >> 1);

		for (int idx = 0; idx < digits; idx++) {
			int digit = number % 10;
			number /= 10;
			uiSprites[16].setStep(digit);
			uiSprites[16].draw(graphics, drawX, y);
			drawX -= digitW;
		}
	}

	/**
	 * Sets up a non-event mode around the existing player: removes every other body, builds the
	 * mode's opponents and goal, tags bodies with the mode and moves the view below the HUD.
	 */
	private void startMode(int mode) {
		gameMode = mode;

		focus = player;
		focusPartner = null;
		focusTimer = 1500;
		progress = 0;

		Sprite[] copy = spriteManager.bodies;
		sortedSprites = new Sprite[copy.length];
		sortedCount = 0;

		// remove all but the player from the manager
		for (int idx = 0; (idx < copy.length) && (copy[idx] != null); idx++) {
			Sprite sprite;
			// Collected first and removed in a second loop, so removal does not disturb the walk
			// over the bodies.
			if ((sprite = copy[idx]) != player) {
				sortedSprites[sortedCount] = sprite;
				sortedCount++;
			}
		}

		for (int idx = 0; idx < sortedCount; idx++) {
			spriteManager.remove(sortedSprites[idx]);
		}

		if (gameMode == 3) {
			initRaceLevel();
		} else if (gameMode == 1) {
			initCheckpointLevel();
		} else if (gameMode == 4) {
			initHuntLevel();
		} else if (gameMode == 2) {
			initTagLevel();
		} else if (gameMode == 0) {
			initEscapeLevel();
		}

		for (int idx = 0; (idx < copy.length) && (copy[idx] != null); idx++) {
			Sprite sprite;
			(sprite = copy[idx]).gameMode = gameMode;
		}

		layoutView(true);
	}

	/**
	 * Event play ends only through the time check in update.
	 */
	private void checkLevelEnd() {
		if (gameMode == 5) // Event (Singleplayer)
		{
			return;
		}

		beginTransition(4);
	}

	/**
	 * Builds a race over all waypoints in index order: routeLength is laps times waypoints plus
	 * one, so 3 laps over 8 waypoints give 25 entries ending back at waypoint 0. Bodies start at
	 * consecutive waypoints facing the next one, with routeIndex one ahead.
	 */
	private void initRaceLevel() {
		routeLength = (GameTables.lapCounts[stageIndex] * waypoints.length) + 1;
		rankTotal = GameTables.opponentCounts[stageIndex];

		targetRoute = new int[routeLength];
		for (int idx = 0; idx < routeLength; idx++) {
			targetRoute[idx] = idx % (waypoints.length);
		}

		int[][][] shapes = getShapes(0);

		for (int idx = 0; idx < rankTotal; idx++) {
			// Opponent levels cycle 3, 2, 1, 0.
			Sprite sprite = Sprite.create(1, (3 - (idx % 4)), 600, shapes);
			spriteManager.add(sprite);
		}

		Sprite[] spriteList = spriteManager.bodies;

		for (int idx = 0; (idx < spriteList.length) && (spriteList[idx] != null); idx++) {
			int[] waypoint = waypoints[targetRoute[idx]];
			Sprite sprite = spriteList[idx];
			placeSprite(sprite, waypoint[0], waypoint[1]);

			if (waypoints[targetRoute[idx]][0] < waypoints[targetRoute[idx + 1]][0]) {
				sprite.setAngle(0); // right
			} else if (waypoints[targetRoute[idx]][0] > waypoints[targetRoute[idx + 1]][0]) {
				sprite.setAngle(128); // left
			} else if (waypoints[targetRoute[idx]][1] < waypoints[targetRoute[idx + 1]][1]) {
				sprite.setAngle(64); // down
			} else if (waypoints[targetRoute[idx]][1] > waypoints[targetRoute[idx + 1]][1]) {
				sprite.setAngle(192); // up
			}

			sprite.routeIndex = idx + 1;
			assignWaypoint(sprite, targetRoute[sprite.routeIndex]);

			sprite.routeAngle = sprite.getAngle();
			sprite.reset();
		}

		// goal 1: progress is set to it only on a first-place finish.
		goal = 1;
		targetTime = GameTables.raceTimes[stageIndex];
		countdown = targetTime;
		lastRank = -1;
		computeRank(player);
	}

	/**
	 * Counts bodies ahead of the given one: further along the route, or on the same entry and
	 * further along the leg's direction (routeAngle 0 right, 64 down, 128 left, 192 up). When
	 * ranking the player, finished opponents count as ahead and the other body's routeAngle is
	 * used.
	 */
	private int computeRank(final Sprite sprite) {
		final int round = sprite.routeIndex;
		final Sprite[] rankList = spriteManager.bodies;
		int rank = 1;

		for (int idx = 0; (idx < rankList.length) && (rankList[idx] != null); idx++) {
			if ((sprite == player) && (sprite != rankList[idx]) && (rankList[idx].routeIndex >= targetRoute.length)) {
				rank++;
			} else if ((sprite != rankList[idx]) && (rankList[idx].routeIndex > round)) {
				rank++;
			} else if ((sprite != rankList[idx]) && (rankList[idx].routeIndex == round)) {
				Sprite sprite1 = sprite;

				if (sprite == player) {
					sprite1 = rankList[idx];
				}

				if (sprite1.routeAngle == 0) {
					if (rankList[idx].getX() > sprite.getX()) {
						rank++;
					}
				} else if (sprite1.routeAngle == 128) {
					if (rankList[idx].getX() < sprite.getX()) {
						rank++;
					}
				} else if (sprite1.routeAngle == 192) {
					if (rankList[idx].getY() < sprite.getY()) {
						rank++;
					}
				} else if ((sprite1.routeAngle == 64) && (rankList[idx].getY() > sprite.getY())) {
					rank++;
				}
			}
		}

		// rankText is rebuilt only when the player's rank changes, such as 2/5 with four
		// opponents.
		if ((sprite == player) && (lastRank != rank)) {
			rankText = new StringBuffer().append(rank).append("/").append(rankTotal + 1).toString();
			lastRank = rank;
		}
		return rank;
	}

	/**
	 * Scatters the karts within four tiles of the map centre and puts the player at the centre;
	 * the kart whose index equals stageIndex takes focus, and without one focus stays with the
	 * player as startMode set it.
	 */
	private void initTagLevel() {
		int posX;
		int posY;
		int[][][] shapes = getShapes(0);

		for (int idx2 = 0; idx2 < GameTables.tagKartCounts[stageIndex]; idx2++) {
			Sprite sprite = Sprite.create(1, (3 - (idx2 % 4)), 600, shapes);
			posX = mapWidth / 2 - 4 + (nextRandom() % 8);
			posY = (mapHeight / 2 - 4) + (nextRandom() % 8);
			placeSprite(sprite, posX, posY);

			if (idx2 == stageIndex) {
				focus = sprite;
			}

			spriteManager.add(sprite);
		}

		placeSprite(player, mapWidth / 2, mapHeight / 2);

		goal = GameTables.holdTimes[stageIndex];
		targetTime = GameTables.tagTimes[stageIndex] + 500;
		countdown = targetTime;
	}

	/**
	 * Chains ten checkpoints from the player's tile; once the rating reaches 4, the goal becomes
	 * one more than the best count.
	 */
	private void initCheckpointLevel() {
		targetTime = GameTables.routeTimes[stageIndex] + 500;
		countdown = targetTime;
		routeLength = 10;
		targetRoute = new int[routeLength];
		targetRoute[0] = pickNextWaypoint((player.getX() / 512), (player.getY() / 512));

		for (int idx = 1; idx < targetRoute.length; idx++) {
			targetRoute[idx] = pickNextWaypoint(targetRoute[idx - 1] % mapWidth, targetRoute[idx - 1] / mapWidth);
		}

		player.routeIndex = 0;

		if(app.scoreTable[levelIndex][1] >= 4) {
			goal = (app.bestScores[5] + 1);
		} else {
			goal = GameTables.checkpointGoals[stageIndex];
		}
	}

	/**
	 * Picks a random open tile 4 to iGridRadius tiles from the start on both axes, widening the
	 * radius by one every 20 failed tries, and returns it as x + y*mapWidth. Candidates span base
	 * - r to base + r - 1, since the random term runs 0 to 2r - 1.
	 */
	private int pickNextWaypoint(int startTileX, int startTileY) {
		int baseX = startTileX;
		int baseY = startTileY;
		int iGridRadius = 10;
		int posX = (baseX - 10) + (nextRandom() % 20);
		int posY = (baseY - 10) + (nextRandom() % 20);
		int temp = (posX + (posY * mapWidth));
		int idx = 0;

		while ((isOpen(posX, posY) == false) || (Math.abs(baseX - posX) < 4) || (Math.abs(baseY - posY) < 4) || (Math.abs(baseX - posX) > iGridRadius) || (Math.abs(baseY - posY) > iGridRadius) || (posX < 0) || (posY < 0) || (posX >= mapWidth) || (posY >= mapHeight)) {
			posX = (baseX - iGridRadius) + (nextRandom() % (2 * iGridRadius));
			posY = (baseY - iGridRadius) + (nextRandom() % (2 * iGridRadius));
			temp = (posX + (posY * mapWidth));

			idx++;
			if ((idx % 20) == 19) {
				iGridRadius++;
			}
		}
		return temp;
	}

	private void initHuntLevel() {
		targetTime = GameTables.huntTimes[stageIndex] + 500;
		countdown = targetTime;
		if(app.scoreTable[levelIndex][1] >= 4) {
			goal = (app.bestScores[6] + 1);
		} else {
			goal = GameTables.bumpGoals[stageIndex];
		}
		spawnTarget();
	}

	/**
	 * Adds one target 2 to 4 tiles from the player on both axes (the radius widening every 20
	 * tries), with its level cycling by progress, and makes it the focus.
	 */
	private void spawnTarget() {
		int[][][] shapes = getShapes(0);
		Sprite sprite = Sprite.create(1, (3 - (progress % 4)), 600, shapes);
		int startX = player.getX() / 512;
		int startY = player.getY() / 512;
		int iGridRadius = 4;
		int posX = (startX - 4) + (nextRandom() % 8);
		int posY = (startY - 4) + (nextRandom() % 8);
		int idx = 0;

		while ((isOpen(posX, posY) == false) || (Math.abs(startX - posX) < 2) || (Math.abs(startY - posY) < 2) || (Math.abs(startX - posX) > iGridRadius) || (Math.abs(startY - posY) > iGridRadius) || (posX < 0) || (posY < 0) || (posX >= mapWidth) || (posY >= mapHeight)) {
			posX = (startX - iGridRadius) + (nextRandom() % (2 * iGridRadius));
			posY = (startY - iGridRadius) + (nextRandom() % (2 * iGridRadius));

			idx++;
			if ((idx % 20) == 19) {
				iGridRadius++;
			}
		}

		placeSprite(sprite, posX, posY);
		sprite.gameMode = 4;
		focus = sprite;
		spriteManager.add(sprite);
	}

	/**
	 * Places chasers at random tiles, each moved to a free open tile by placeSprite; wanderTimer
	 * 2000 makes them head for the player on their first steer.
	 */
	private void initEscapeLevel() {
		int tileX;
		int tileY;

		int[][][] shapes = getShapes(0);

		for (int idx = 0; idx < GameTables.chaserCounts[stageIndex]; idx++) {
			Sprite sprite = Sprite.create(1, 1, 600, shapes);
			tileX = nextRandom() % mapWidth;
			tileY = nextRandom() % mapHeight;
			placeSprite(sprite, tileX, tileY);
			sprite.wanderTimer = 2000;
			spriteManager.add(sprite);
		}

		goal = GameTables.escapeTimes[stageIndex];
		targetTime = GameTables.chaseTimes[stageIndex] + 500;
		countdown = targetTime;
	}

	/**
	 * Sets the next waypoint (a random linked neighbour for -1) and the steering target: the
	 * waypoint's tile centre, moved half a tile away from each closed side, then offset by along
	 * and across (512 each, or 256 and 128 near walls) by direction of travel. Race bodies keep
	 * the plain tile centre and take only the new routeAngle.
	 */
	private void assignWaypoint(final Sprite sprite, final int waypoint) {
		boolean hit = false;

		if (waypoint == -1) {
			do {
				// Retries random direction slots until one holds a link.
				sprite.nextWaypoint = waypoints[sprite.currentWaypoint][2 + (nextRandom() % 4)];
			} while (sprite.nextWaypoint == -1);
		} else {
			sprite.nextWaypoint = waypoint;
		}

		sprite.setTarget(waypoints[sprite.nextWaypoint][0] * 512, waypoints[sprite.nextWaypoint][1] * 512);
		sprite.setTarget(sprite.targetX + 256, sprite.targetY + 256);

		int savedX = sprite.targetX;
		int savedY = sprite.targetY;

		int tileX = waypoints[sprite.nextWaypoint][0];
		int tileY = waypoints[sprite.nextWaypoint][1];

		// Move the target away from neighbouring walls.
		if (!isOpen(tileX - 1, tileY - 1) || !isOpen(tileX, tileY - 1) || !isOpen(tileX + 1, tileY - 1)) {
			hit = true;
			sprite.setTarget(sprite.targetX, sprite.targetY + 256);
		}

		if (!isOpen(tileX - 1, tileY + 1) || !isOpen(tileX, tileY + 1) || !isOpen(tileX + 1, tileY + 1)) {
			hit = true;
			sprite.setTarget(sprite.targetX, sprite.targetY - 256);
		}

		if (!isOpen(tileX - 1, tileY - 1) || !isOpen(tileX - 1, tileY) || !isOpen(tileX - 1, tileY + 1)) {
			hit = true;
			sprite.setTarget(sprite.targetX + 256, sprite.targetY);
		}

		if (!isOpen(tileX + 1, tileY - 1) || !isOpen(tileX + 1, tileY) || !isOpen(tileX + 1, tileY + 1)) {
			hit = true;
			sprite.setTarget(sprite.targetX - 256, sprite.targetY);
		}

		tileX = waypoints[sprite.currentWaypoint][0];
		tileY = waypoints[sprite.currentWaypoint][1];

		int along = 512;
		int across = 512;
		for (int oy = -1; oy <= 1; oy++) {
			for (int ox = -1; ox <= 1; ox++) {
				hit |= !isOpen(tileX + ox, tileY + oy);
			}
		}

		if (hit == true) {
			along = 256;
			across = 128;
		}

		// A leg straight down from a waypoint in open space moves the target 512 left and 512 up.
		if (waypoints[sprite.nextWaypoint][1] > waypoints[sprite.currentWaypoint][1]) {
			sprite.routeAngle = 64;
			sprite.setTarget(sprite.targetX - along, sprite.targetY - across);
		} else if (waypoints[sprite.nextWaypoint][1] < waypoints[sprite.currentWaypoint][1]) {
			sprite.routeAngle = 192;
			sprite.setTarget(sprite.targetX + along, sprite.targetY + across);
		} else if (waypoints[sprite.nextWaypoint][0] > waypoints[sprite.currentWaypoint][0]) {
			sprite.routeAngle = 0;
			sprite.setTarget(sprite.targetX - across, sprite.targetY + along);
		} else if (waypoints[sprite.nextWaypoint][0] < waypoints[sprite.currentWaypoint][0]) {
			sprite.routeAngle = 128;
			sprite.setTarget(sprite.targetX + across, sprite.targetY - along);
		}

		if (sprite.gameMode == 3) {
			sprite.setTarget(savedX, savedY);
		}
		sprite.biasTarget = -1;
		sprite.biasDirection = -1;
	}

	/**
	 * Searches squares of growing size around tile (x, y): first the tile itself, then a random
	 * tile within radius 1, 2, and so on, accepting the first open tile no other body overlaps,
	 * and centres the body on it.
	 */
	private void placeSprite(final Sprite sprite, final int x, final int y) {
		int iGridRadius = 0;
		int iGridSize = 1;
		int posX = 0;
		int posY = 0;
		boolean hit = false;
		Sprite sr2 = null;

		do {
			posX = (x - iGridRadius) + (nextRandom() % iGridSize);
			posY = (y - iGridRadius) + (nextRandom() % iGridSize);

			hit = false;
			Sprite[] sprList = spriteManager.bodies;

			for (int idx = 0; (idx < sprList.length) && (sprList[idx] != null); idx++) {
				if ((sr2 = sprList[idx]) != sprite) {
					hit |= overlapsCell(sr2, posX, posY);
				}
			}

			hit |= !isOpen(posX, posY);
			iGridRadius++;
			iGridSize = 2 * iGridRadius + 1;
		} while (hit == true);

		sprite.setPosition((posX * 512) + 256, (posY * 512) + 256);

		sprite.biasTarget = -1;
		sprite.biasDirection = -1;
	}

	/**
	 * Steers a computer body by setting its turn rate. It advances the waypoint when the target is
	 * within reach, lets the mode retarget, then picks a heading: a wall-following detour while
	 * biasDirection and biasTarget are set, otherwise a diagonal or straight heading toward the
	 * target, starting a detour when walls block it.
	 */
	private void steerSprite(final Sprite sprite, final int timeElapsed)
	{
		if (sprite.stunTimer > 0) {
			return;
		}

		// Race bodies accept a waypoint from farther out: 384 units instead of 256.
		int reach = (sprite.gameMode == 3 ? 384 : 256);

		if (sprite.currentWaypoint == -1) {
			sprite.currentWaypoint = 0;
			assignWaypoint(sprite, -1);
		}

		// waypoint reached
		if ((Math.abs(sprite.targetX - sprite.getX()) < reach) && (Math.abs(sprite.targetY - sprite.getY()) < reach)) {
			if (sprite.gameMode == 3) {
				sprite.routeIndex++;
				sprite.currentWaypoint = sprite.nextWaypoint;

				if (sprite.routeIndex >= routeLength) {
					assignWaypoint(sprite, -1);
				} else {
					assignWaypoint(sprite, targetRoute[sprite.routeIndex]);
				}
			} else {
				// pick a new waypoint, avoiding going straight back
				int oldTarget = sprite.currentWaypoint;
				sprite.currentWaypoint = sprite.nextWaypoint;
				assignWaypoint(sprite, -1);

				// Up to ten retries avoid turning straight back to the waypoint just left.
				for (int idx = 0; (idx < 10) && (sprite.nextWaypoint == oldTarget); idx++) {
					assignWaypoint(sprite, -1);
				}

				if (sprite.gameMode != 5) {
					sprite.wanderTimer = 2000;
				}
			}

			sprite.biasTarget = -1;
			sprite.biasDirection = -1;
		}

		int heading = sprite.routeAngle;
		int spGameX = sprite.getX();
		int spGameY = sprite.getY();
		int tileX = (spGameX / 512);
		int tileY = (spGameY / 512);

		if (sprite.gameMode == 2) {
			sprite.wanderTimer += timeElapsed;

			// In mode 2 a kart without focus chases the player while the player holds focus and
			// either 2 s have passed or it is within 1536 units on both axes; otherwise it wanders
			// to a random tile every 2 s, and the focus kart runs for a far corner.
			if ((sprite != focus) && (focus == player) && ((sprite.wanderTimer >= 2000) || ((Math.abs(sprite.getX() - player.getX()) < 1536) && (Math.abs(sprite.getY() - player.getY()) < 1536)))) {
				followPlayer(sprite);
			} else if (sprite != focus) {
				if (sprite.wanderTimer >= 2000) {
					headForRandomTile(sprite);
				}
			} else if (sprite.wanderTimer >= 2000) {
				headForFarEdge(sprite);
			}
		} else if (sprite.gameMode == 4) {
			sprite.wanderTimer += timeElapsed;

			if (sprite.wanderTimer >= 2000) {
				headForFarEdge(sprite);
			}
		} else if (sprite.gameMode == 0) {
			// Chasers retarget at half speed: every 4 s of play, or at once when near the player.
			sprite.wanderTimer += timeElapsed / 2;

			if ((sprite.wanderTimer >= 2000) || ((Math.abs(sprite.getX() - player.getX()) < 1536) && (Math.abs(sprite.getY() - player.getY()) < 1536))) {
				followPlayer(sprite);
			}
		}

		// keep following a wall in the chosen direction until the bias target is reached
		if ((sprite.biasDirection != -1) && (sprite.biasTarget != -1)) {
			// Detour state: directions 0 and 2 track a tile column in biasTarget, 1 and 3 a row;
			// the body slides along walls until it reaches that column or row, then the detour
			// ends and the current angle is kept.
			if (sprite.biasDirection == 0) {
				if (tileX == sprite.biasTarget) {
					heading = sprite.getAngle();
					sprite.biasDirection = -1; // no bias
					sprite.biasTarget = -1;
				} else if (tileX == sprite.biasTarget - 1 && isOpen(tileX + 1, tileY)) {
					heading = 0; // E
				} else if (tileX < sprite.biasTarget - 1 && isOpen(tileX + 1, tileY)) {
					heading = 0; // E
				} else if (tileX < sprite.biasTarget && isOpen(tileX, tileY - 1)) {
					heading = 192; // N
				} else if (tileX < sprite.biasTarget && isOpen(tileX, tileY + 1)) {
					heading = 64; // S
					sprite.biasDirection = 2;
				} else if (tileX == sprite.biasTarget + 1 && isOpen(tileX - 1, tileY)) {
					heading = 128; // W
				} else if (tileX > sprite.biasTarget + 1 && isOpen(tileX - 1, tileY)) {
					heading = 128; // W
				} else if (tileX > sprite.biasTarget && isOpen(tileX, tileY - 1)) {
					heading = 192; // N
				} else if (tileX > sprite.biasTarget && isOpen(tileX, tileY + 1)) {
					heading = 64; // S
					sprite.biasDirection = 2;
				}
			} else if (sprite.biasDirection == 2) {
				if (tileX == sprite.biasTarget) {
					heading = sprite.getAngle();
					sprite.biasDirection = -1; // no bias
					sprite.biasTarget = -1;
				} else if (tileX == sprite.biasTarget - 1 && isOpen(tileX + 1, tileY)) {
					heading = 0; // E
				} else if (tileX < sprite.biasTarget - 1 && isOpen(tileX + 1, tileY)) {
					heading = 0; // E
				} else if (tileX < sprite.biasTarget && isOpen(tileX, tileY + 1)) {
					heading = 64; // S
				} else if (tileX < sprite.biasTarget && isOpen(tileX - 1, tileY)) {
					heading = 128; // W
					sprite.biasDirection = 3;
					sprite.biasTarget = tileY + 2;
				} else if (tileX == sprite.biasTarget + 1 && isOpen(tileX - 1, tileY)) {
					heading = 128; // W
				} else if (tileX > sprite.biasTarget + 1 && isOpen(tileX - 1, tileY)) {
					heading = 128; // W
				} else if (tileX > sprite.biasTarget && isOpen(tileX, tileY + 1)) {
					heading = 64; // S
				} else if (tileX > sprite.biasTarget && isOpen(tileX + 1, tileY)) {
					heading = 0; // E
					sprite.biasDirection = 1;
					sprite.biasTarget = tileY + 2;
				}
			} else if (sprite.biasDirection == 1) {
				if (tileY == sprite.biasTarget) {
					heading = sprite.getAngle();
					sprite.biasDirection = -1; // no bias
					sprite.biasTarget = -1;
				} else if (tileY == sprite.biasTarget - 1 && isOpen(tileX, tileY + 1)) {
					heading = 64; // S
				} else if (tileY < sprite.biasTarget - 1 && isOpen(tileX, tileY + 1)) {
					heading = 64; // S
				} else if (tileY < sprite.biasTarget && isOpen(tileX + 1, tileY)) {
					heading = 0; // E
				} else if (tileY < sprite.biasTarget && isOpen(tileX - 1, tileY)) {
					heading = 128; // W
					sprite.biasDirection = 3;
				} else if (tileY == sprite.biasTarget + 1 && isOpen(tileX, tileY - 1)) {
					heading = 192; // N
				} else if (tileY > sprite.biasTarget + 1 && isOpen(tileX, tileY - 1)) {
					heading = 192; // N
				} else if (tileY > sprite.biasTarget && isOpen(tileX + 1, tileY)) {
					heading = 0; // E
				} else if (tileY > sprite.biasTarget && isOpen(tileX - 1, tileY)) {
					heading = 128; // W
					sprite.biasDirection = 3;
				}
			} else if (sprite.biasDirection == 3) {
				if (tileY == sprite.biasTarget) {
					heading = sprite.getAngle();
					sprite.biasDirection = -1; // no bias
					sprite.biasTarget = -1;
				} else if (tileY == sprite.biasTarget - 1 && isOpen(tileX, tileY + 1)) {
					heading = 64; // S
				} else if (tileY < sprite.biasTarget - 1 && isOpen(tileX, tileY + 1)) {
					heading = 64; // S
				} else if (tileY < sprite.biasTarget && isOpen(tileX - 1, tileY)) {
					heading = 128; // W
				} else if (tileY < sprite.biasTarget && isOpen(tileX, tileY - 1)) {
					heading = 192; // N
					sprite.biasDirection = 0;
					sprite.biasTarget = tileX - 2;
				} else if (tileY == sprite.biasTarget + 1 && isOpen(tileX, tileY - 1)) {
					heading = 192; // N
				} else if (tileY > sprite.biasTarget + 1 && isOpen(tileX, tileY - 1)) {
					heading = 192; // N
				} else if (tileY > sprite.biasTarget && isOpen(tileX - 1, tileY)) {
					heading = 128; // W
				} else if (tileY > sprite.biasTarget && isOpen(tileX, tileY + 1)) {
					heading = 0; // E
					sprite.biasDirection = 2;
					sprite.biasTarget = tileX - 2;
				}
			}
		} else if (spGameX > (sprite.targetX) + reach && spGameY > (sprite.targetY) + reach) {
			if (isOpen(tileX, tileY - 1) && isOpen(tileX - 1, tileY) && isOpen(tileX - 1, tileY - 1)) {
				heading = 160;
			} else if (!isOpen(tileX, tileY - 1) && isOpen(tileX - 1, tileY)) {
				heading = 128; // W
			} else if (isOpen(tileX, tileY - 1) && !isOpen(tileX - 1, tileY)) {
				heading = 192; // N
			} else if (sprite.biasToggle == 0) {
				sprite.biasTarget = tileX - 2;
				sprite.biasDirection = 2;
				sprite.biasToggle = 1;
			} else {
				sprite.biasDirection = 1;
				sprite.biasTarget = tileY - 2;
				sprite.biasToggle = 0;
			}
		} else if (spGameX > (sprite.targetX) + reach && spGameY < (sprite.targetY) - reach) {
			if (isOpen(tileX, tileY + 1) && isOpen(tileX - 1, tileY) && isOpen(tileX - 1, tileY + 1)) {
				heading = 96;
			} else if (!isOpen(tileX, tileY + 1) && isOpen(tileX - 1, tileY)) {
				heading = 128; // W
			} else if (isOpen(tileX, tileY + 1) && !isOpen(tileX - 1, tileY)) {
				heading = 64; // S
			} else if (sprite.biasToggle == 0) {
				sprite.biasTarget = tileX - 2;
				sprite.biasDirection = 0;
				sprite.biasToggle = 1;
			} else {
				sprite.biasDirection = 1;
				sprite.biasTarget = tileY + 2;
				sprite.biasToggle = 0;
			}
		} else if (spGameX < (sprite.targetX) - reach && spGameY > (sprite.targetY) + reach) {
			if (isOpen(tileX, tileY - 1) && isOpen(tileX + 1, tileY) && isOpen(tileX + 1, tileY - 1)) {
				heading = 224;
			} else if (!isOpen(tileX, tileY - 1) && isOpen(tileX + 1, tileY)) {
				heading = 0; // E
			} else if (isOpen(tileX, tileY - 1) && !isOpen(tileX + 1, tileY)) {
				heading = 192; // N
			} else {
				sprite.biasTarget = tileY - 2;
				sprite.biasDirection = 3;
				if (sprite.biasToggle == 0) {
					sprite.biasTarget = tileX + 2;
					sprite.biasDirection = 2;
					sprite.biasToggle = 1;
				} else {
					sprite.biasDirection = 3;
					sprite.biasTarget = tileY - 2;
					sprite.biasToggle = 0;
				}
			}
		} else if (spGameX < (sprite.targetX) - reach && spGameY < (sprite.targetY) - reach) {
			if (isOpen(tileX, tileY + 1) && isOpen(tileX + 1, tileY) && isOpen(tileX + 1, tileY + 1)) {
				heading = 32;
			} else if (!isOpen(tileX, tileY + 1) && isOpen(tileX + 1, tileY)) {
				heading = 0; // E
			} else if (isOpen(tileX, tileY + 1) && !isOpen(tileX + 1, tileY)) {
				heading = 64; // S
			} else if (sprite.biasToggle == 0) {
				sprite.biasTarget = tileX + 2;
				sprite.biasDirection = 0;
				sprite.biasToggle = 1;
			} else {
				sprite.biasDirection = 3;
				sprite.biasTarget = tileY + 2;
				sprite.biasToggle = 0;
			}
		} else if (spGameX > (sprite.targetX) + reach) {
			if (!isOpen(tileX - 1, tileY)) {
				if (isOpen(tileX, tileY - 1) && isOpen(tileX, tileY - 2)) {
					sprite.biasTarget = tileX - 1;
					sprite.biasDirection = 0;
				} else if (isOpen(tileX, tileY + 1) && isOpen(tileX, tileY + 2)) {
					sprite.biasTarget = tileX - 1;
					sprite.biasDirection = 2;
				} else {
					sprite.biasTarget = tileY + 2;
					sprite.biasDirection = 3;
				}
			} else {
				heading = 128; // W
			}
		} else if (spGameX < (sprite.targetX) - reach) {
			if (!isOpen(tileX + 1, tileY)) {
				if (isOpen(tileX, tileY - 1) && isOpen(tileX, tileY - 2)) {
					sprite.biasTarget = tileX + 1;
					sprite.biasDirection = 0;
				} else if (isOpen(tileX, tileY + 1) && isOpen(tileX, tileY + 2)) {
					sprite.biasTarget = tileX + 1;
					sprite.biasDirection = 2;
				} else {
					sprite.biasTarget = tileY - 2;
					sprite.biasDirection = 3;
				}
			} else {
				heading = 0; // E
			}
		} else if (spGameY < (sprite.targetY) - reach) {
			if (!isOpen(tileX, tileY + 1)) {
				if (isOpen(tileX + 1, tileY) && isOpen(tileX + 2, tileY)) {
					sprite.biasTarget = tileY + 1;
					sprite.biasDirection = 1;
				} else if (isOpen(tileX - 1, tileY) && isOpen(tileX - 2, tileY)) {
					sprite.biasTarget = tileY + 1;
					sprite.biasDirection = 3;
				} else {
					sprite.biasTarget = tileX + 2;
					sprite.biasDirection = 0;
				}
			} else {
				heading = 64; // S
			}
		} else if (spGameY > (sprite.targetY) + reach) {
			if (!isOpen(tileX, tileY - 1)) {
				if (isOpen(tileX + 1, tileY) && isOpen(tileX + 2, tileY)) {
					sprite.biasTarget = tileY - 1;
					sprite.biasDirection = 1;
				} else if (isOpen(tileX - 1, tileY) && isOpen(tileX - 2, tileY)) {
					sprite.biasTarget = tileY - 1;
					sprite.biasDirection = 3;
				} else {
					sprite.biasTarget = tileX + 2;
					sprite.biasDirection = 2;
				}
			} else {
				heading = 192; // N
			}
		}

		// stop turning when already facing the right way
		if (gameMode == 5) { // Event (Singleplayer)
			// Event play stops turning within 4 units of the heading, or beyond 252 across the
			// wrap.
			if ((Math.abs(heading - sprite.getAngle()) < 4) || (Math.abs(heading - sprite.getAngle()) > 252)) {
				sprite.setTurn(0);
				return;
			}
		}

		// turn the shorter way round
		if (((heading > sprite.getAngle()) && ((heading - sprite.getAngle()) < 128)) || ((heading < sprite.getAngle()) && ((sprite.getAngle() - heading) > 128))) {
			// Positive is the shorter way: heading 10 with angle 250 is 240 down but only 16 up,
			// so the turn goes through 255 to 10.
			sprite.setTurn(6553);
			return;
		}

		sprite.setTurn(-6553);
	}

	/**
	 * Targets a tile one in from the map edge on the far side of the player on each axis, choosing
	 * the near edge instead when the player is within 3 tiles of the far one, and resets
	 * wanderTimer.
	 */
	private void headForFarEdge(final Sprite sprite)
	{
		int posX = 0;
		int posY = 0;

		sprite.wanderTimer = 0;
		int srcX = sprite.getX();
		int srcY = sprite.getY();

		srcX = srcX / 512;
		srcY = srcY / 512;

		int playerX = player.getX();
		int playerY = player.getY();

		playerX = playerX / 512;
		playerY = playerY / 512;

		// head for a map edge on the far side from the player
		if (srcX > playerX) {
			if (playerX >= (mapWidth - 3)) {
				posX = 1;
			} else {
				posX = mapWidth - 2;
			}
		} else if (srcX <= playerX) {
			if (playerX > 3) {
				posX = 1;
			} else {
				posX = mapWidth - 2;
			}
		}

		if (srcY > playerY) {
			if (playerY >= (mapHeight - 3)) {
				posY = 1;
			} else {
				posY = mapHeight - 2;
			}
		} else if (srcY <= playerY) {
			if (playerY > 3) {
				posY = 1;
			} else {
				posY = mapHeight - 2;
			}
		}

		sprite.setTarget((posX * 512) + 256, (posY * 512) + 256);

		sprite.biasTarget = -1;
		sprite.biasDirection = -1;
	}

	/**
	 * Picks a random open tile in a square about the map centre, half the map width minus one on
	 * each side, and targets its centre; iRange comes from mapWidth for both axes, so mapWidth 20
	 * gives tiles 1 to 18.
	 */
	private void headForRandomTile(final Sprite sprite) {
		int centerX = mapWidth >> 1;
		int centerY = mapHeight >> 1;

		int iRange = (2 * mapWidth / 4) - 1;

		int tileX = centerX - iRange + (nextRandom() % (2 * iRange));
		int tileY = centerY - iRange + (nextRandom() % (2 * iRange));

		while (isOpen(tileX, tileY) == false) {
			tileX = centerX - iRange + (nextRandom() % (2 * iRange));
			tileY = centerY - iRange + (nextRandom() % (2 * iRange));
		}

		sprite.setTarget((tileX * 512) + 256, (tileY * 512) + 256);

		sprite.biasTarget = -1;
		sprite.biasDirection = -1;
		sprite.wanderTimer = 0;
	}

	/**
	 * Aims at the player's position led by (dx*200) >> 16 and (dy*200) >> 16, and resets the
	 * detour and the wander timer.
	 */
	private void followPlayer(final Sprite sprite) {
		sprite.setTarget(player.getX() + ((player.dx * 200) >> 16), player.getY() + ((player.dy * 200) >> 16));

		sprite.biasTarget = -1;
		sprite.biasDirection = -1;
		sprite.wanderTimer = 0;
	}

	/**
	 * A kart whose force beats the player's in a player contact is stunned for 1000 ms plus 10 per
	 * unit of force. Player contacts scatter particles and flash the body with more force; the
	 * intro stops there. Then mode 4 scores a target hit above force 10 and spawns the next, mode
	 * 2 passes focus above 25, mode 0 rounds progress down to whole 5 s, and event play pays 2
	 * points per force unit above 25, once per second.
	 */
	public final void handleCollision(final Sprite first, final Sprite second, final int firstForce, final int secondForce)
	{
		if ((first == player) && (second.type == 1) && (secondForce > firstForce)) {
			second.stunTimer = 1000 + (secondForce * 10);
			second.setTurn(0);
		}

		if (state == 9) {
			if (first.type == 0) {
				int x1 = first.getX();
				int y1 = first.getY();

				scatterEffects(first.getAngle(), (secondForce * 20) / 100, x1, y1);

				if (firstForce > secondForce) {
					first.flashTimer = 1000;
					return;
				}
				second.flashTimer = 1000;
			}
			return;
		}

		if (first.type == 0) {
			int x1 = first.getX();
			int y1 = first.getY();

			scatterEffects(first.getAngle(), (secondForce * 20) / 100, x1, y1);

			if (firstForce > secondForce) {
				first.flashTimer = 1000;
			} else {
				second.flashTimer = 1000;
			}
		}

		if (gameMode == 4) {
			if ((first == player) && (second == focus) && (secondForce > 10)) {
				progress++;

				markerX = second.getX();
				markerY = second.getY();
				uiSprites[41].setStep(0);

				spriteManager.remove(second);

				spawnTarget();
				return;
			}
		} else if (gameMode == 2) {
			if ((second.type == 0) || (second.type == 1)) {
				// The lock keeps the kart that just passed focus from taking it straight back for
				// 1500 ms.
				if ((first == focus) && (firstForce > 25) && ((focusTimer <= 0) || (second != focusPartner))) {
					focus = second;
					focusPartner = first;

					first.wanderTimer = 2000;
					second.wanderTimer = 2000;
					focusTimer = 1500;
					return;
				}

				if ((second == focus) && (secondForce > 25) && ((focusTimer <= 0) || (first != focusPartner))) {
					focus = first;
					focusPartner = second;

					first.wanderTimer = 2000;
					second.wanderTimer = 2000;
					focusTimer = 1500;
					return;
				}
			}
		} else if (gameMode == 0) {
			if (first == player) {
				// 12345 ms survived becomes 10000.
				progress = (progress / 5000) * 5000;
				return;
			}
		} else if (gameMode == 5) { // Event (Singleplayer)
			if ((first == player) && (cooldown <= 0) && (secondForce > 25)) {
				cooldown = 1000;
				awardPoints((200 * secondForce) / 100);
			}
		}
	}

	/**
	 * Creates the player at the file's start facing right, then enemyCounts[levelIndex] karts at
	 * random waypoints other than 0, each heading for a random linked neighbour.
	 */
	private void spawnSprites() {
		final int[][][] shapes = getShapes(0);

		player = Sprite.create(0, 0, 550, shapes);
		spriteManager.add(player);

		player.setPosition(startX, startY);
		player.setAngle(0);

		int count = GameTables.enemyCounts[levelIndex];
		for (int i = 0; i < count; i++) {
			Sprite sr1 = Sprite.create(1, (3 - (i % 4)), 600, shapes);
			int idx = 1 + (nextRandom() % (waypoints.length - 1));
			int[] ptr = waypoints[idx];
			placeSprite(sr1, ptr[0], ptr[1]);
			sr1.currentWaypoint = idx;

			assignWaypoint(sr1, -1);

			spriteManager.add(sr1);
		}
	}

	/**
	 * Draws the intro and result panel: the bar fits the portrait or two small-font lines plus the
	 * soft-key row, and the title is centred or, when too wide, scrolls after 2 s at one pixel per
	 * 40 ms. Body text pages two lines every 3 s after 2 s.
	 */
	private void drawBottomBar(final Graphics graphics) {
		graphics.setColor(0xd0e7c6);

		int barH = Math.max(uiSprites[42].getHeight(), (2 * (DCWedding.fontSmall.getHeight() + 1)));
		barH += Math.max(2, GameEngine.getSoftKeyHeight());

		graphics.fillRect(0, screenHeight - barH, screenWidth, barH);

		for (int tileX = 0; tileX < screenWidth; tileX += ListMenu.frameSprites[6].getWidth()) {
			ListMenu.frameSprites[4].draw(graphics, tileX, screenHeight - barH);
		}

		uiSprites[42].setStep(0);
		uiSprites[42].draw(graphics, (3 * uiSprites[42].getWidth()) / 4, (screenHeight - barH + 1) + (uiSprites[42].getHeight() / 2));

		int faceStep = 2;

		// Face steps 0 to 2 cycle every 150 ms in the first half of each 8 s; on the result screen
		// the rest of the cycle shows step 3 or 2 by passed and difficulty.
		if ((stateTicks % 8000) < 4000) {
			faceStep = (stateTicks / 150) % 3;
		} else if (state != 9) {
			if (state == 4) {
				if (passed == true) {
					faceStep = difficulty != -1 ? 3 : 2;
				} else {
					faceStep = difficulty == -1 ? 3 : 2;
				}
			}
		} else {
			faceStep = 2;
		}

		uiSprites[44 + difficulty].setStep(faceStep);
		uiSprites[44 + difficulty].draw(graphics, (3 * uiSprites[42].getWidth()) / 4, (screenHeight - barH + 1) + (uiSprites[42].getHeight() / 2));

		int titleW = DCWedding.fontLarge.stringWidth(labels[0][0]);
		if (titleW > screenWidth - 4) {
			// scroll the title when it does not fit
			int textX = 2;

			if (stateTicks > 2000) {
				textX = -(stateTicks - 2000) / 40;
				while ((textX + titleW < 0)) {
					textX += titleW;
				}
			}
			while (textX < screenWidth) {
				DCWedding.fontLarge.drawString(graphics, labels[0][0], textX, (1 * screenHeight) / 3, Graphics.TOP | Graphics.LEFT);
				textX += (titleW + 4);
			}
		} else {
			DCWedding.fontLarge.drawString(graphics, labels[0][0], (screenWidth / 2), (1 * screenHeight) / 3, Graphics.HCENTER | Graphics.TOP);
		}

		int lineY = (screenHeight - barH) + 1;

		int firstLine = 0;

		if (stateTicks > 2000) {
			int pages = (1 + ((labels[1].length - 1) / 2));
			firstLine = 2 * (((stateTicks - 2000) / 3000) % pages);
		}

		for (int idx = firstLine; idx < firstLine + 2; idx++) {
			if (idx < labels[1].length) {
				DCWedding.fontSmall.drawString(graphics, labels[1][idx], (4 * uiSprites[42].getWidth()) / 3, lineY, Graphics.TOP | Graphics.LEFT);
			}
			lineY += (1 + DCWedding.fontSmall.getHeight());
		}
	}

	// Picks the result title and a random comment for the bottom bar.
	private void setMessages(boolean status)
	{
		// Rows of eight string ids; row difficulty + 1 is used, its last four for a pass, so
		// difficulty 3 passing reads indices 36 to 39.
		int[] msgs = new int[] {
			105, 105, 105, 105, 106, 106, 106, 106, 97, 98, 99, 100, 101, 102, 103, 104, 89, 90, 91, 92, 93, 94,
			95, 96, 81, 82, 83, 84, 85, 86, 87, 88, 73, 74, 75, 76, 77, 78, 79, 80
		};

		int base = status ? 59 : (gameMode == 3 ? 61 : 60);

		labels[0] = ListMenu.wrapText(GameEngine.getString(base), DCWedding.fontLarge, 10 * screenWidth);
		labels[1] = ListMenu.wrapText(GameEngine.getString(msgs[8 + (difficulty * 8) + (status == true ? 4 : 0) + (nextRandom() % 4)]), DCWedding.fontSmall, screenWidth - ((4 * uiSprites[42].getWidth()) / 3) - 2);
		stateTicks = 0;
	}

	/**
	 * Stores the level's two rating counts, summed, in scoreTable[levelIndex][2] and returns
	 * whether this result crosses a threshold: the sum reaching 4 for levels 0 to 3 (also raising
	 * app.maxProgress to the next level), or, once at 4 and below 8, all five levels holding 4 or
	 * more in both counts. Counts 3 and 1 with a stored 2 give true and store 4.
	 */
	private boolean checkUnlock()
	{
		boolean result = false;

		if (app.scoreTable[levelIndex][2] < 4) {
			if (levelIndex < 4) {
				if ((app.scoreTable[levelIndex][0] + app.scoreTable[levelIndex][1]) >= 4) {
					result = true;
					app.maxProgress = Math.max(app.maxProgress, levelIndex + 1); // keep venues already open (cheat)
				}
			}
		} else if (app.scoreTable[levelIndex][2] < 8) {
			// true only when every level has both ratings completed
			result = true;

			for (int idx = 0; idx < 5; idx++) {
				if ((app.scoreTable[idx][0] < 4) || (app.scoreTable[idx][1] < 4)) {
					result = false;
				}
			}
		}

		app.scoreTable[levelIndex][2] = app.scoreTable[levelIndex][0] + app.scoreTable[levelIndex][1];
		return result;
	}
}
