import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	// keys currently held and keys pressed this frame
	public static int keysDown;
	public static int keysPressed;
	public static Graphics g;
	public static int frame;
	// screen id of the asteroids game
	public static int gameId = 0;
	public static boolean running;
	public static boolean suspended;
	public static boolean shown;
	public static boolean soundOn;
	public static boolean vibrationOn;
	public static boolean gameWon;
	public static boolean paused;
	public static boolean busy;
	public static boolean exitRequested;
	public static int difficulty;
	// screens to go to after the results, depending on the outcome
	public static int winScreen;
	public static int loseScreen;
	public static int width;
	public static int height;
	public static int lastKey;
	public static int keyRepeat;
	public static int sleepTime;
	// target scores for easy, normal, and hard (0 means no target)
	public static int[] difficultyTimes = {7200, 10000, 0};
	// points for destroying an asteroid of each level
	public static int[] scoreBonus = {400, 300, 200};
	public static Hud hud;

	// game mode: 0 title, 1 playing, 2 ship exploding, 3 results, 4 target reached menu
	public static int mode;
	public static int score;
	public static int highScore;
	// frames until the HUD switches between the target and the high score
	public static int blinkTimer;
	public static boolean showTarget;
	public static boolean newHighScore;
	public static boolean loaded;
	public static boolean hudDirty;
	public static boolean targetReached;

	// the asteroids and their attributes
	public static int[] asteroidX;
	public static int[] asteroidY;
	public static int[] asteroidSize;
	public static int[] asteroidAngle;
	public static int[] asteroidVX;
	public static int[] asteroidVY;
	public static int[] asteroidFrame;
	public static int asteroidCount;
	public static int waveSize;
	public static byte[] asteroidLevel;
	// the shape of each asteroid as a list of angles
	public static int[][] asteroidShape;
	public static int[] asteroidShapeCount;

	// the ship's bullets
	public static int[] bulletX;
	public static int[] bulletY;
	public static int[] bulletA;
	public static boolean[] bulletEnabled;
	public static int bulletReload;
	public static boolean fireHeld;

	// the ship's x, y, angle, velocity, and explosion frame
	public static int shipX = 262144;
	public static int shipY = 327680;
	public static int shipA = 0;
	public static int shipVX = 0;
	public static int shipVY = 0;
	public static int shipFrame = 0;

	// these define the key buttons currently down
	public static boolean shipLeft = false;
	public static boolean shipRight = false;
	public static boolean shipForward = false;

	public static int[] playMenuYStack = new int[8];
	public static String gameMessage;
	public static String[] gameTipString;
	public static boolean exitAfterScore = false;

	private static void asteroidEvent(int event, int screen) {
		if (event == 0) {
			// update
			if (App.isPaused()) {
				return;
			}
			if (screen == gameId) {
				if (!loaded) {
					changeScreen(16);
					return;
				}
				if (mode == 0) {
					if ((keysPressed & 0x400020) != 0) {
						setMode(1);
					}
					if ((keysPressed & 0x4000) != 0) {
						changeScreen(27);
					}
				} else if (mode == 1) {
					shipForward = (keysDown & 0x40004) != 0;
					shipLeft = (keysDown & 0x80010) != 0;
					shipRight = (keysDown & 0x100040) != 0;
					fireHeld = (keysDown & 0x400020) != 0;
					if ((keysPressed & 0x4000) != 0) {
						changeScreen(27);
					}
					if (App.debugMode && (keysPressed & 0x400) != 0) {
						gameWon = true;
						showResults();
					}
					// the target score has been reached, ask whether to go on
					if (score >= difficultyTimes[difficulty] && difficulty != 2 && !targetReached) {
						playMenuYStack[gameId] = 0;
						gameMessage = Text.get(0, 90);
						gameTipString = Engine.menuOptions;
						setMode(4);
						targetReached = true;
					}
				} else if (mode == 2) {
					if (shipFrame >= 20) {
						finishGame();
					}
				} else if (mode == 3) {
					// recordResult runs before the exit branches, so it happens on every path out
					// of the results.
					if ((keysPressed & 0x408020) != 0) {
						recordResult(3, gameWon);
						if (exitAfterScore) {
							App.fullRepaint = true;
							changeScreen(75);
							return;
						}
						saveRecords();
						if (gameWon) {
							exitToScreen(winScreen);
							return;
						}
						exitToScreen(loseScreen);
						return;
					}
				} else if (mode == 4) {
					int choice;
					// 0 resumes play and 1 ends the game as won. Other results keep the menu open.
					if ((choice = updateMenuSelection(gameTipString.length, screen, 262148, 2097408, -1)) == 0) {
						setMode(1);
					} else if (choice == 1) {
						gameWon = true;
						showResults();
					}
				}
				// The ship and bullets keep updating while exploding, so shipFrame can still reach
				// 20 in mode 2.
				if (mode == 1 || mode == 2) {
					updateShip();
					updateBullets();
				}
				// Asteroids are frozen on the title screen and while the target menu is open.
				if (mode != 0 && mode != 4) {
					moveAsteroids();
				}
				if (mode == 1) {
					checkBulletHits();
					checkShipCollisions();
				}
				if (difficulty != 2) {
					blinkTimer--;
					// The HUD alternates between target and high score every 51 updates. It does
					// not alternate in hard mode, which has no target.
					if (blinkTimer < 0) {
						showTarget = !showTarget;
						hudDirty = true;
						blinkTimer = 50;
					}
				}
				App.fullRepaint = true;
				return;
			}
		} else {
			if (event == 4) {
				App.fullRepaint = true;
				return;
			}
			if (event == 1) {
				// paint
				if (!loaded) {
					return;
				}
				if (App.fullRepaint) {
					hud.paint(g);
					if (screen == gameId) {
						switch (mode) {
							case 0:
							case 1:
								drawSoftkeys(3, -1);
								break;
							case 3:
								drawSoftkeys(-1, 2);
								break;
							default:
								break;
						}
					}
				}
				if (App.fullRepaint || hudDirty) {
					g.setColor(0);
					// Only the score strip is cleared and redrawn when the HUD is dirty. The full
					// HUD is repainted only on a full repaint.
					g.fillRect(7, 9, 113, 9);
					App.font.drawString(g, "" + score, 8, 10, 0, 0);
					if (showTarget) {
						String text = Text.get(0, 86) + difficultyTimes[difficulty];
						App.font.drawString(g, text, 120, 10, 0, 8);
					} else {
						String text = Text.get(0, 81) + highScore;
						App.font.drawString(g, text, 120, 10, 0, 8);
					}
				}
				hudDirty = false;
				App.fullRepaint = false;

				// the play field
				g.setClip(7, 18, 113, 132);
				g.setColor(0);
				g.fillRect(7, 18, 113, 132);
				g.translate(7, 18);
				if (mode != 0) {
					drawAsteroids(g);
					drawBullets(g);
				}
				if (mode == 1 || mode == 2) {
					drawShip(g);
				}
				// Subtracting the current translation restores the origin whatever offset the
				// drawing code left.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.setClip(0, 0, 128, 160);
				if (mode == 0) {
					App.font.drawWrapped(g, Text.get(0, 84), 64, 62, 93, 0, 0, 33);
					if (difficulty != 2) {
						String label = Text.get(0, 85);
						String target = "" + difficultyTimes[difficulty];
						int labelWidth = App.font.stringWidth(label);
						// The label and number are drawn in two fonts, so their combined width is
						// centred around x = 64.
						int x = 64 - (labelWidth + App.smallFont.stringWidth(target) >> 1);
						App.font.drawString(g, label, x, 90, 0, 0);
						App.smallFont.drawString(g, target, x + labelWidth, 90, 0, 0);
					}
					App.font.drawString(g, Text.get(0, 70), 64, 106, 0, 1);
					return;
				}
				if (mode == 3) {
					App.font.drawString(g, Text.get(0, 82), 64, 98, 0, 1);
					if (difficulty != 2) {
						String result = Text.get(0, gameWon ? 62 : 63);
						App.font.drawString(g, result, 64, 62, 0, 1);
					}
					if (newHighScore) {
						App.font.drawString(g, Text.get(0, 83), 64, 74, 0, 1);
						return;
					}
				} else if (mode == 4) {
					drawMenuFrame();
					drawMenuOptions(-1, 2, 0);
					return;
				}
			} else {
				if (event == 2) {
					// init
					loaded = false;
					// All asteroid and bullet arrays are reallocated here. Drawing or updating
					// after unload (event 3) and before init would use null arrays.
					resetGame2();
					Engine.reset();
					return;
				}
				if (event == 3) {
					// unload
					if (hud != null) {
						hud.dispose();
						hud = null;
					}
					asteroidX = null;
					asteroidY = null;
					asteroidSize = null;
					asteroidAngle = null;
					asteroidVX = null;
					asteroidVY = null;
					asteroidFrame = null;
					asteroidLevel = null;
					asteroidShape = null;
					asteroidShapeCount = null;
					bulletX = null;
					bulletY = null;
					bulletA = null;
					bulletEnabled = null;
				}
			}
		}
	}

	public static void resetGame2() {
		// set the variables to their initial values
		paused = false;
		busy = false;

		// 262144 is 64 << 12 and 327680 is 80 << 12, the starting pixel position in fixed point.
		shipX = 262144;
		shipY = 327680;
		shipA = 0;
		shipVX = 0;
		shipVY = 0;
		shipFrame = 0;
		shipLeft = false;
		shipRight = false;
		shipForward = false;
		targetReached = false;
		gameWon = false;

		// clear the asteroids
		asteroidCount = 0;
		// waveSize grows by one each cleared wave, capped at the 20 slots.
		waveSize = 3;
		asteroidX = new int[20];
		asteroidY = new int[20];
		asteroidSize = new int[20];
		asteroidAngle = new int[20];
		asteroidVX = new int[20];
		asteroidVY = new int[20];
		asteroidFrame = new int[20];
		asteroidLevel = new byte[20];
		asteroidShape = new int[20][];
		asteroidShapeCount = new int[20];

		// clear the bullets
		bulletX = new int[15];
		bulletY = new int[15];
		bulletA = new int[15];
		bulletEnabled = new boolean[15];

		// spawn the first wave
		spawnWave(3);

		for(int bullet = 0; bullet < bulletEnabled.length; ++bullet)
			bulletEnabled[bullet] = false;

		bulletReload = 4;

		// reset the scores
		score = 0;

		newHighScore = false;

		// reset timer stuff
		blinkTimer = 50;
		showTarget = false;
		App.fullRepaint = true;
		hudDirty = true;

		setMode(0);
	}

	private static void spawnAsteroid(int x, int y, int size, int vx, int vy, int level) {
		// find a free asteroid slot
		for(int i = 0; i < 20; ++i)
			if(asteroidSize[i] == 0) {
				// increase the number of asteroids
				++asteroidCount;

				// set the new asteroid's variables
				asteroidX[i] = x;
				asteroidY[i] = y;
				asteroidSize[i] = size;

				// 0x100000 is 1024 squared, and 1024 is a quarter pixel in 12-bit fixed point. A
				// slower asteroid gets its slower axis raised to a quarter pixel per frame,
				// keeping the sign.
				if((vx*vx)+(vy*vy) < 0x100000) {
					// speed is too low, set the x or y vel to 1/4 of a pixel
					if(Math.abs(vx) < Math.abs(vy)) {
						// x is slower
						if(vx == 0)
							vx = 1024;
						else
							vx = 1024 * (vx / Math.abs(vx));
					} else {
						// y is slower
						if(vy == 0)
							vy = 1024;
						else
							vy = 1024 * (vy / Math.abs(vy));
					}
				}

				asteroidVX[i] = vx;
				asteroidVY[i] = vy;
				asteroidFrame[i] = 0;

				asteroidLevel[i] = (byte)level;

				// generate a shape for the asteroid
				// 0 <= angle <= 360
				asteroidShape[i] = new int[8];
				asteroidShape[i][0] = 0;
				asteroidShapeCount[i] = 0;
				// Each step is random(30, 90) degrees added to the previous angle. The loop stops
				// once the angle passes 330, so fewer than 8 points may be used.
				for(int point = 1; point < 8; ++point) {
					// the steps must be 360 when added together
					// 30 <= step <= 90
					int step = random(30, 90);
					asteroidShape[i][point] = asteroidShape[i][point - 1] + step;

					// Past 330 another step of at least 30 would go beyond 360. If this point
					// already reached 360 it stands in for the closing point, because drawing
					// wraps back to point 0. Otherwise this point is kept as the last one.
					if(asteroidShape[i][point] > 330) {
						// the next step will bring the angle above 360
						if(asteroidShape[i][point] >= 360) {
							// the next point should be at 360
							asteroidShapeCount[i] = point;
						} else {
							// the next point should be > 360
							asteroidShapeCount[i] = point + 1;
						}
						break;
					}
				}

				// make sure that the point has been set
				if(asteroidShapeCount[i] == 0)
					asteroidShapeCount[i] = 8;

				break;
			}
	}

	private static void drawAsteroids(Graphics g) {

		for(int asteroid = 0; asteroid < 20; ++asteroid) {
			if(asteroidSize[asteroid] > 0) {
				if(asteroidFrame[asteroid] == 0) {
					g.setColor(0xffffff);
					// size has to be in pixels to make drawing easier
					int size = asteroidSize[asteroid] >> 12;
					int count = asteroidShapeCount[asteroid];

					for(int line = 0; line < count; ++line) {
						// draw a line going from the current shape point to the next one
						g.drawLine(
								((asteroidX[asteroid] + MidletGame.getSin(asteroidShape[asteroid][line]) * size) >> 12),
								((asteroidY[asteroid] + MidletGame.getSin(90 - asteroidShape[asteroid][line]) * size) >> 12),
								((asteroidX[asteroid] + MidletGame.getSin(asteroidShape[asteroid][(line + 1) % count]) * size) >> 12),
								((asteroidY[asteroid] + MidletGame.getSin(90 - asteroidShape[asteroid][(line + 1) % count]) * size) >> 12));
					}
				} else {
					// split asteroid shrapnel, the color depends on its size and
					// how long it has been out of play
					int level = 255 - (asteroidFrame[asteroid] * ((2040 << 8) / asteroidSize[asteroid]));
					if(level < 0)
						level = 0;
					if(level > 255)
						level = 255;

					g.setColor(level, level, level);

					int angle = asteroidAngle[asteroid];
					// The shrapnel drifts one pixel further out per animation frame, starting at
					// the asteroid's edge.
					int distance = (asteroidSize[asteroid] >> 12) + asteroidFrame[asteroid];
					// rotation of the shrapnel, it spins a full turn every 12 frames
					int shape = asteroidFrame[asteroid] * 360 / 12;
					// repeat 4 times for the 4 shrapnel particles
					for(int i = 0; i < 4; ++i) {


						int x = (asteroidX[asteroid] + distance * MidletGame.getSin(angle) >> 12);
						int y = (asteroidY[asteroid] + distance * MidletGame.getSin(90 - angle) >> 12);

						int x1 = (4 * MidletGame.getSin(shape) >> 12);
						int y1 = (4 * MidletGame.getSin(90 - shape) >> 12);
						int x2 = (4 * MidletGame.getSin(120 + shape) >> 12);
						int y2 = (4 * MidletGame.getSin(210 - shape) >> 12);
						int x3 = (4 * MidletGame.getSin(240 + shape) >> 12);
						int y3 = (4 * MidletGame.getSin(330 - shape) >> 12);

						// each particle is a triangle, the particles are 90 degrees apart
						g.drawLine(x + x1, y + y1, x + x2, y + y2);
						g.drawLine(x + x2, y + y2, x + x3, y + y3);
						g.drawLine(x + x3, y + y3, x + x1, y + y1);

						angle += 90;
						shape += 90;
					}
				}
			}
		}
	}

	private static void moveAsteroids() {
		// move the asteroids
		for(int asteroid = 0; asteroid < 20; ++asteroid) {
			if(asteroidSize[asteroid] > 0) {
				asteroidX[asteroid] += asteroidVX[asteroid];
				asteroidY[asteroid] += asteroidVY[asteroid];
				// wrap around the 113x132 play field
				asteroidX[asteroid] = (asteroidX[asteroid] + 462848) % 462848;
				asteroidY[asteroid] = (asteroidY[asteroid] + 540672) % 540672;

				if(asteroidFrame[asteroid] > 0) {
					// The frames run 1, 3, 5 and so on. A slot is freed after about size-in-pixels
					// frames, so larger asteroids show their shrapnel longer. asteroidCount
					// includes shrapnel until then.
					if(asteroidFrame[asteroid] >= ((asteroidSize[asteroid] >> 12) << 1)) {
						// removed after shrapnel animation has been completed
						asteroidSize[asteroid] = 0;
						--asteroidCount;
					} else {
						// increase animation frame
						asteroidFrame[asteroid] += 2;
					}
				}
			}
		}
	}

	private static void checkBulletHits() {
		// update the bullets and asteroids
		for(int asteroid = 0; asteroid < 20; ++asteroid) {
			if(asteroidSize[asteroid] > 0 && asteroidFrame[asteroid] == 0) {
				// check to see if any bullets hit it
				for(int bullet = 0; bullet < 15; ++bullet) {
					long dx = asteroidX[asteroid] - bulletX[bullet];
					long dy = asteroidY[asteroid] - bulletY[bullet];
					long asteroidRadius = asteroidSize[asteroid];
					// The squares are taken in long because an int would overflow. A 16-pixel
					// radius is 65536, and its square is 2^32.
					if(bulletEnabled[bullet] && (asteroidRadius * asteroidRadius) > (dx * dx) + (dy * dy)) {
						// hit the asteroid
						asteroidFrame[asteroid] = 1;

						// Level 0 asteroids only burst into shrapnel. Higher levels also split
						// into two children one level lower.
						if(asteroidLevel[asteroid] > 0) {
							// spawn two asteroids half the size
							long newAsteroidSize = asteroidRadius >> 1;
							int asteroidCopyX = asteroidX[asteroid];
							int asteroidCopyY = asteroidY[asteroid];

							// slow down the randomly spawned asteroid if it is a super fast one
							int speedDampener = (int)(((newAsteroidSize >> 12) * 5L) / 2L);
							spawnAsteroid(asteroidCopyX, asteroidCopyY, (int)newAsteroidSize, (((random(0, 12) - 6) << 12) / speedDampener), (((random(0, 12) - 6) << 12) / speedDampener), asteroidLevel[asteroid] - 1);
							spawnAsteroid(asteroidCopyX, asteroidCopyY, (int)newAsteroidSize, (((random(0, 12) - 6) << 12) / speedDampener), (((random(0, 12) - 6) << 12) / speedDampener), asteroidLevel[asteroid] - 1);
						}

						// remove the bullet
						bulletEnabled[bullet] = false;

						// add to the score
						byte level = asteroidLevel[asteroid];
						// scoreBonus is indexed by level, so levels must stay in 0..2. setScore
						// ignores the points unless the game is in mode 1.
						setScore(score + scoreBonus[level]);
						Engine.playSound(19, false);
					}
				}
			}
		}

		// every player must pop the last asteroid at some point
		if(asteroidCount == 0) {
			// spawn a new group that is bigger than the last group
			++waveSize;
			if(waveSize > 20)
				waveSize = 20;
			spawnWave(waveSize);
		}
	}

	private static void updateBullets() {
		--bulletReload;

		// check to see if a bullet should be fired
		if(fireHeld && bulletReload < 0) {
			// find a free bullet
			for(int i = 0; i < 15; ++i) {
				if(!bulletEnabled[i]) {
					// this bullet is not active, so use it
					bulletX[i] = shipX + (MidletGame.getSin(shipA) * 8);
					bulletY[i] = shipY + (MidletGame.getSin(90 - shipA) * 8);
					bulletA[i] = shipA;
					bulletEnabled[i] = true;
					// fireHeld is read from keysDown again every frame in mode 1, so this only
					// stops a second bullet in the same update.
					fireHeld = false;

					break;
				}
			}

			// reload the bullet
			bulletReload = 4;
		}

		// update the bullets
		for(int bullet = 0; bullet < 15; ++bullet) {
			if(bulletEnabled[bullet]) {
				// move the bullets
				bulletX[bullet] = bulletX[bullet] + MidletGame.getSin(bulletA[bullet]) * 3;
				bulletY[bullet] = bulletY[bullet] + MidletGame.getSin(90 - bulletA[bullet]) * 3;

				// if the bullet goes off-screen, then remove it
				int x = bulletX[bullet] >> 12;
				int y = bulletY[bullet] >> 12;
				// Bullets do not wrap. They are removed outside 0..128 by 0..160, measured from
				// the play field origin, so they can travel past the 113x132 field before being
				// removed.
				if(x < 0 || x > 128 || y < 0 || y > 160)
					bulletEnabled[bullet] = false;
			}
		}
	}

	private static void drawBullets(Graphics g) {

		// draw the bullets
		for(int bullet = 0; bullet < 15; ++bullet) {
			if(bulletEnabled[bullet]) {
				int x = (bulletX[bullet] >> 12);
				int y = (bulletY[bullet] >> 12);
				// draw green dot for bullet
				g.setColor(0xff << 8);
				g.drawLine(x - 1, y, x + 1, y);
				g.drawLine(x, y - 1, x, y + 1);
			}
		}
	}

	private static void updateShip() {
		// check button presses
		if (shipRight) {
			// Holding both turn keys cancels out: +10, then -10 kept in 0..359.
			shipA = (shipA + 10) % 360;
		}
		if (shipLeft) {
			shipA = (shipA + 360 - 10) % 360;
		}

		if(shipForward) {
			// accelerate in the direction the ship is facing
			shipVX += (MidletGame.getSin(shipA) * 22) / 100;
			shipVY += (MidletGame.getSin(90 - shipA) * 22) / 100;

			// limit the velocity to 5 pixels per frame
			if(shipVX > (5 << 12))
				shipVX = 5 << 12;
			else if(shipVX < -(5 << 12))
				shipVX = -(5 << 12);
			if(shipVY > (5 << 12))
				shipVY = 5 << 12;
			else if(shipVY < -(5 << 12))
				shipVY = -(5 << 12);
		} else {
			// deccelerate the ship
			if(shipVX > 0) {
				// 655 is about 0.16 pixels per frame. The velocity is clamped to 0 so it never
				// changes sign.
				shipVX -= 655;
				if(shipVX < 0)
					shipVX = 0;
			} else if(shipVX < 0) {
				shipVX += 655;
				if(shipVX > 0)
					shipVX = 0;
			}

			if(shipVY > 0) {
				shipVY -= 655;
				if(shipVY < 0)
					shipVY = 0;
			} else if(shipVY < 0) {
				shipVY += 655;
				if(shipVY > 0)
					shipVY = 0;
			}
		}

		// move the ship and wrap it around the play field
		shipX = (shipX + shipVX + 462848) % 462848;
		shipY = (shipY + shipVY + 540672) % 540672;
	}

	private static void drawShip(Graphics g) {

		// draw the ship
		int ship1X = shipX + MidletGame.getSin(shipA) * 8 >> 12;
		int ship1Y = shipY + MidletGame.getSin(90 - shipA) * 8 >> 12;
		int ship2X = shipX + MidletGame.getSin(shipA + 150) * 8 >> 12;
		int ship2Y = shipY + MidletGame.getSin(90 - (shipA + 150)) * 8 >> 12;
		int ship3X = shipX + MidletGame.getSin(shipA + 210) * 8 >> 12;
		int ship3Y = shipY + MidletGame.getSin(90 - (shipA + 210)) * 8 >> 12;

		if(shipFrame == 0) {
			// draw the ship as a green triangle
			g.setColor(0xff00ff00);

			g.drawLine(ship1X, ship1Y, ship2X, ship2Y);
			g.drawLine(ship2X, ship2Y, ship3X, ship3Y);
			g.drawLine(ship3X, ship3Y, ship1X, ship1Y);
		} else if(shipFrame < 20) {
			// draw the ship expanding and dissipating
			g.setColor(((255 * (20 - shipFrame)) / 20) << 8);

			g.drawLine(ship1X + random(0, shipFrame) - (shipFrame / 2), ship1Y + random(0, shipFrame) - (shipFrame / 2), ship2X + random(0, shipFrame) - (shipFrame / 2), ship2Y + random(0, shipFrame) - (shipFrame / 2));
			g.drawLine(ship2X + random(0, shipFrame) - (shipFrame / 2), ship2Y + random(0, shipFrame) - (shipFrame / 2), ship3X + random(0, shipFrame) - (shipFrame / 2), ship3Y + random(0, shipFrame) - (shipFrame / 2));
			g.drawLine(ship3X + random(0, shipFrame) - (shipFrame / 2), ship3Y + random(0, shipFrame) - (shipFrame / 2), ship1X + random(0, shipFrame) - (shipFrame / 2), ship1Y + random(0, shipFrame) - (shipFrame / 2));

			// The explosion frame advances during painting, not during update. Mode 2 ends through
			// finishGame only when shipFrame reaches 20, so the explosion advances only as fast as
			// frames are painted.
			++shipFrame;
		}

		if(shipFrame == 0 && shipForward) {
			// draw the boosters coming from the ship
			g.setColor(0xff00ff00);

			g.drawLine((shipX + MidletGame.getSin(shipA + 170) * 8) >> 12, (shipY + MidletGame.getSin(90 - (shipA + 170)) * 8) >> 12, (shipX + MidletGame.getSin(shipA + 170) * 8 * 5 / 4) >> 12, (shipY + MidletGame.getSin(90 - (shipA + 170)) * 8 * 5 / 4) >> 12);
			g.drawLine((shipX + MidletGame.getSin(shipA + 190) * 8) >> 12, (shipY + MidletGame.getSin(90 - (shipA + 190)) * 8) >> 12, (shipX + MidletGame.getSin(shipA + 190) * 8 * 5 / 4) >> 12, (shipY + MidletGame.getSin(90 - (shipA + 190)) * 8 * 5 / 4) >> 12);
		}
	}

	private static void checkShipCollisions() {

		// check to see if the ship has hit any asteroids
		for(int asteroid = 0; asteroid < 20; ++asteroid) {

			if(asteroidSize[asteroid] > 0 && asteroidFrame[asteroid] == 0) {

				long dx = asteroidX[asteroid] - shipX;
				long dy = asteroidY[asteroid] - shipY;
				// for better collision detection, make the asteroid 4 pixels bigger
				long asteroidRadius = asteroidSize[asteroid] + 16384;
				if(shipFrame == 0 && (asteroidRadius * asteroidRadius) > (dx * dx) + (dy * dy)) {
					// the ship has hit an asteroid, start shrapnel
					asteroidFrame[asteroid] = 1;
					asteroidAngle[asteroid] = random(0, 360);
					long newAsteroidSize = asteroidSize[asteroid];

					if(shipFrame == 0 && asteroidLevel[asteroid] > 0) {
						// the asteroid will break apart into 2 chunks half the size
						newAsteroidSize >>= 1;

						int asteroidCopyX = asteroidX[asteroid];
						int asteroidCopyY = asteroidY[asteroid];

						// slow down the randomly spawned asteroid if it is a super fast one
						int speedDampener = (int)(((newAsteroidSize >> 12) * 3L) / 2L);
						spawnAsteroid(asteroidCopyX, asteroidCopyY, (int)newAsteroidSize, (((random(0, 12) - 6) << 12) / speedDampener), (((random(0, 12) - 6) << 12) / speedDampener), asteroidLevel[asteroid] - 1);
						spawnAsteroid(asteroidCopyX, asteroidCopyY, (int)newAsteroidSize, (((random(0, 12) - 6) << 12) / speedDampener), (((random(0, 12) - 6) << 12) / speedDampener), asteroidLevel[asteroid] - 1);
					}

					// destroy the ship
					++shipFrame;
					setMode(2);
				}
			}
		}
	}

	/**
	 * Scoring happens only during play, so hits during the explosion or on the results screen add
	 * nothing. A new high score marks the HUD for redraw.
	 */
	private static void setScore(int newScore) {
		if(mode == 1) {
			score = newScore;
			if(score > highScore) {
				highScore = score;
				newHighScore = true;
				hudDirty = true;
			}
		}
	}

	private static void setMode(int newMode) {
		mode = newMode;
		App.fullRepaint = true;
	}

	private static void showResults() {
		setMode(3);
		// without a target score the outcome depends on beating the high score
		if (difficulty != 2) {
			if (gameWon) {
				Engine.playSound(9, false);
			} else {
				Engine.playSound(14, false);
			}
		} else if (newHighScore) {
			Engine.playSound(9, false);
		} else {
			Engine.playSound(14, false);
		}
		// Bullets are removed so none are drawn on the results screen.
		for (int bullet = 0; bullet < 15; bullet++) {
			bulletEnabled[bullet] = false;
		}
	}
}
