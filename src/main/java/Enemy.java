import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy reuses Bullet's position, vector, damage and color; dx and dy are its walking step.
 */
class Enemy extends Bullet
{
	// shot start offsets per direction
	private final int[] shotOffsetX;
	private final int[] shotOffsetY;	
	
	// shot sizes and vectors for RIGHT, LEFT, DOWN, UP
	private final int[] shotWidths =		{8, 8, 2, 2};
	private final int[] shotHeights =		{2, 2, 8, 8};
	private final int[] dirDX =				{ 8,-8, 0, 0};
	private final int[] dirDY =				{ 0, 0,-8, 8};
	
	private int direction;
	
	// toggles the walking frame
	private boolean animFlip;
	
	// health of enemy
	public int health;
	
	private int turnInterval;
	private int fireInterval;
	
	/**
	 * axis 0 turns between left and right and 1 between up and down; direction uses 0 right, 1
	 * left, 2 down and 3 up, and 4 to 7 for diagonals.
	 */
	private int axis;
	private int behavior;
	
	// hero's sight
	private int sightRange;
	
	// counter : secondary cycle inside regular cycle
	private volatile int fireCounter = 0;
	private volatile int turnCounter = 0;
	
	// memories for the charging state
	private boolean chasing = false;
	private int savedDirection;
	private int savedDx, savedDy;
	
	private Image[] frames;
	private Image dyingImage;
	private Image deadImage;

	// create a new enemy
	public Enemy(GameScreen stage,
			 int x, int y,
			 int width, int height,
			 int dx, int dy,
			 int damage, int health,
			 Image[] frames,	// animation for each direction
			 int direction,		// initial direction	
			 int turnInterval,	// how often the enemy changes direction
			 int axis,			// 0 - changes between right and left, 1 - changes up and down
			 int fireInterval,	// how often does it shoot
			 int behavior,		// 0 - faces and shoots at the hero, 1 - chases the hero
			 int sightRange,	// distance at which the hero is noticed
			 int[] shotOffsetX, // horizontal shot offsets per direction
			 int[] shotOffsetY, // vertical shot offsets per direction
			 int color // line color for shots
			)
	{
		super(stage, x, y, width, height, dx, dy, damage, color);
		
		this.behavior = behavior;
		
		this.health = health;
		
		this.direction = direction;
		this.turnInterval = turnInterval;
		this.axis = axis;
		this.fireInterval = fireInterval;
		this.frames = frames;
		this.sightRange = sightRange;
		
		this.shotOffsetX = shotOffsetX;
		this.shotOffsetY = shotOffsetY;
		
		// start with the first walking frame
		animFlip = true;

		// enemy is active
		state = 0;
		chasing = false;

		// image shown while dying
		dyingImage = stage.enemyDyingImage;
		
		// image shown in the last state before removal
		deadImage = stage.enemyDeadImage;		
						
		// determine direction vector according to axis	
		int xs = 0, ys = 0;
		if (axis == 0)
		{
			// change between right and left
			ys = 0;
			if (direction == 1)
			{
				xs = -2;
			}
			else
			{
				xs = 2;
			}
		}
		else
		{
			// change between up and down
			xs = 0;
			if (direction == 3)
			{
				ys = 2;
			}
			else
			{
				ys = -2;
			}
		}
		
		// initial direction vector
		savedDirection = direction;
		savedDx = xs;
		savedDy = ys;
	}

	public void update()
	{
		if (state == 0)
		{
			// object is alive
			steer(); // AI routines are triggered here, followed by movement
			move(); // move according to parameters
			fire(); // shoot at hero if possible
		}
		else if (state == 1 || state == 2)
		{
		// dying, advance state
			state++;
		}
		else if (state == 3)
		{
		// finished dying
			state = 6;
		}
	}
	
	public void takeDamage(int damage)
	{
		health -= damage;
		
		if (health <= 0)
		{
			state = 1;
		}
	}
	
	// steering routines for moving around or hunting down the hero
	private void steer()
	{
		// determine distance to hero
		int ddx = stage.hero.x - x;
		// ddy is flipped like dy, so a positive value means the hero is higher on the screen.
		int ddy = y - stage.hero.y;
				
		// determine seek or wander routines
		if (Math.abs(ddx) < sightRange && Math.abs(ddy) < sightRange)
		{
		// seeking state, head towards hero
			if (!chasing)
			{
				chasing = true;
				
				savedDirection = direction;
				savedDx = dx;
				savedDy = dy;
			}
			
			// Once the enemy is chasing it stands still unless behavior 1 gives it a new vector
			// below.
			dx = 0;
			dy = 0;
		
			if (behavior == 0)
			{
				// face the hero along the enemy's axis
				dx = 0;
				dy = 0;
				
				if (axis == 0)
				{
				// enemy moves only left and right
					if (Math.abs(ddx) > 16)
					{
						if (ddx < 0)
						{
							direction = 1;
						}
						else if (ddx > 0)
						{
							direction = 0;
						}
					}
					else
					{
						if (ddy > 0)
						{
							direction = 3;
						}
						else if (ddy < 0)
						{
							direction =  2;
						}
						else
						{
							// just shoot at hero
							direction = stage.hero.direction;
						}
					}
				}
				else
				{
				// enemy moves only up and down
					if (Math.abs(ddy) > 16)
					{
						if (ddy > 0)
						{
							direction = 3;
						}
						else if (ddy < 0)
						{
							direction =  2;
						}
					}
					else
					{
						if (ddx < 0)
						{
							direction = 1;
						}
						else if (ddx > 0)
						{
							direction =  0;
						}
						else
						{
							direction = stage.hero.direction;
						}
					}
				}
			}
			else if (behavior == 1)
			{
				// 8 way seek routine
				if (ddx > 0)
				{
					dx = 2;
				}
				else if (ddx < 0)
				{
					dx = -2;
				}
				else
				{
					dx = 0;
				}
			
				if (ddy > 0)
				{
					dy = 2;
				}
				else if (ddy < 0)
				{
					dy = -2;
				}
				else
				{
					dy = 0;
				}
				
				// If the diagonal step is blocked, the x step is dropped when it is blocked on its
				// own, or else the y step is dropped when it is blocked; if both are free, the
				// vector stays as it is.
				if (!stage.isAreaFree(x + dx, y - dy, width, height))
				{
					// if the wanted direction is blocked, look for other possible direction
					if (!stage.isAreaFree(x + dx, y, width, height)) {
						dx = 0;
					} else if (!stage.isAreaFree(x, y - dy, width, height)) {
						dy = 0;
					}
				}
				
				// choose a walking animation from the movement vector
				if (dx == 0 && dy == 0)
				{
					// dont move, so let the enemy sprite point at hero
					direction = stage.hero.direction;
				}
				else
				{
					// animation is centered according to dx
					if (dx == 0)
					{
						if (dy > 0)
						{
							direction = 3;
						}
						else
						{
							direction = 2;
						}
					}
					else if (dy == 0)
					{
						if (dx > 0)
						{
							direction = 0;
						}
						else
						{
							direction = 1;
						}						
					}
					else if (ddx > 0 && Math.abs(ddx) > Math.abs(ddy))
					{
					// only assign animation if one direction is really drastic
						direction = 0;
					}
					else if (ddx < 0 && Math.abs(ddx) > Math.abs(ddy))
					{
						direction = 1;
					}
					else
					{
					// otherwise chose the up or down sprite
						if (ddy < 0)
						{
							direction = 2;
						}
						else if (ddy > 0)
						{
							direction = 3;
						}
						else
						{
							// probably never get here...
							direction = stage.hero.direction;
						}
					}	
				}
			}
		}
		else
		{
		// wander state, just turn around the given axis at given turn behavior
			if (chasing)
			{
			// finish charging, reset movement parameters
				chasing = false;
				
				direction = savedDirection;
				dx = savedDx;
				dy = savedDy;
			}
			
			// turn around every turnInterval cycles
			if (turnCounter == turnInterval)
			{
				if (axis == 0)
				{
				// zig zags left right
					dx *= -1;
					
					if (direction == 1)
					{
					// vector pointed west, so it turns east
						direction = 0;
					}
					else
					{
						direction = 1;
					}
				}
				else
				{
				// zigs zags up down
					dy *= -1;
					
					if (direction == 3)
					{
					// vector pointed up, so it turns down
						direction = 2;
					}
					else
					{
						direction = 3;
					}
				}
				 
				turnCounter = 0;
			}
			turnCounter++;
		}
	}

	private void fire()
	{
		// shooting can only happen if the enemy is charging at the hero
		if (behavior == 0 && chasing)
		{
			if (fireCounter == fireInterval)
			{
				// determine distance to hero
				int ddx = stage.hero.x - x;
				int ddy = y - stage.hero.y;
				
				if (Math.abs(ddx) < sightRange && Math.abs(ddy) < sightRange)
				{
				// still see the hero, chase him with the bullet
					// calculate direction vector that is somewhat approximately pointed at the hero, so that shots are more chaotic than normal bullets
					int sdx = (ddx / 4 + (GameMIDlet.random.nextInt() % 2));
					int sdy = (ddy / 4 + (GameMIDlet.random.nextInt() % 2));
					
					// easy and cheap assignment of direction for graphics
					if (sdx == 0) {
						sdx++;
					}
					if (sdy == 0) {
						sdy++;
					}
					
					// pick the direction from the shot vector
					if (sdx < 0 && Math.abs(sdy) <= 2) {
						direction = 1; // shots to left, so enemy is aiming
					} else if (sdx > 0 && Math.abs(sdy) <= 2) {
						direction = 0; // shots to right
					} else if (sdy < 0 && Math.abs(sdx) <= 2) {
						direction = 2; // shots down
					} else if (sdy > 0 && Math.abs(sdx) <= 2) {
						direction = 3; // shots to up
					} else if (sdx < 0 && sdy > 0) {
						direction = 4; // shots to upleft 
					} else if (sdx < 0 && sdy < 0) {
						direction = 7; // shots to downleft 
					} else if (sdx > 0 && sdy > 0) {
						direction = 6; // shots to upright 
					} else if (sdx > 0 && sdy < 0) {
						direction = 5; // shots to downright 
					}
										
					// Diagonal directions index shotOffsetX and shotOffsetY up to 7, so those
					// arrays need 8 entries.
					stage.addEnemyShot(
					  new Bullet(stage,
					  	x + shotOffsetX[direction],
					  	y + shotOffsetY[direction],
					  	Math.abs(sdx), Math.abs(sdy),
						sdx, sdy,
						damage, color));
				}
				else if (direction >= 0 && direction < 4)
				{
					// otherwise fire straight along one of the 4 main directions
					stage.addEnemyShot(
					  new Bullet(stage,
					  	x + shotOffsetX[direction],
					  	y + shotOffsetY[direction],
					  	shotWidths[direction], shotHeights[direction],
						dirDX[direction], dirDY[direction],
						damage, color));
				}
				
				// reset counter
				fireCounter = 0;
			}
			fireCounter++;
	   }
	}

	public void move()
	{
		// first obtain a new position based on the current direction vector
		if (state==0)
		{
			int oldx = x;
			int oldy = y;
		
			y -= dy;
			x += dx;

			// check if enemy is still on stage
			if (x<0 || x>stage.map.pixelWidth || y<0 ||
				y>stage.map.pixelHeight)
			{
				x = oldx;
				y = oldy;
			}
			else if (!stage.isAreaFree(x, y, width, height))
			{
			// if new position falls within the blockmap, restore the old position
				x = oldx;
				y = oldy;
			}

			// if the position changed, switch the walking frame
			if (oldx!=x || oldy!=y) {
				animFlip = !animFlip;
			}
		}
	}

	public void draw(Graphics g)
	{
		Image img = null;
		
		if (state == 0)
		{
			// frames holds two walking images for each of the four main directions (0 to 7), then
			// one image for each diagonal (8 to 11).
			if (direction >= 4)
			{
				img = frames[8 + (direction - 4)]; // diagonal directions have one frame each
			}
			else
			{
				// regular directions are pairs
				if (animFlip)
				{
					img = frames[direction * 2];
				}
				else
				{
					img = frames[direction * 2 + 1];
				}
			}
		}
		else if (state == 1 || state == 2)
		{
			img = dyingImage;
		}
		else if (state == 3)
		{
			img = deadImage;
		}
		
		if (img != null) g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
