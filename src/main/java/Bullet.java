/*
 * Moves a shot each update by dx to the right and dy upward (y -= dy) while state is 0. Once it
 * leaves the stage's visible window or the map's pixel area, or overlaps an area for which
 * stage.isAreaFree returns false, it sets state to 6, which the code marks as destroy. draw
 * renders the shot as a line in its color.
 */
import javax.microedition.lcdui.Graphics;

class Bullet
{
	public final GameScreen stage;
	public volatile int x,y;
	
	public final int width; // collision width
	public final int height; // collision height
	
	public int dx,dy;
	public int damage;
	
	public int state;
	
	public int color;

	public Bullet(GameScreen stage, int x, int y, int width, int height, int dx, int dy, int damage, int color)
	{
		this.stage = stage;
		this.x = x;
		this.y = y;

		this.width = width;
		this.height = height;
		
		this.dx = dx;
		this.dy = dy;
		this.damage = damage;
		
		state = 0;
		
		this.color = color;
	}

	public void update()
	{
		if (state == 0)
		{
			y -= dy;
			x += dx;
			
			// check visibility
			if (x >= stage.minVisibleX && x <= stage.maxVisibleX
					&& y >= stage.minVisibleY && y <= stage.maxVisibleY)
			{
				// check within stage bounds
				if (y >= -height && y <= (stage.map.rows * GameScreen.tileSize))
				{
					if (x >= -width && x <= (stage.map.columns * GameScreen.tileSize))
					{
						// check collision with map
						if (!stage.isAreaFree(x, y, width, height))
						{
							state = 6; // destroy
						}
					}
					else
					{
						state = 6; // destroy
					}
				}
				else
				{
					state = 6; // destroy
				}
			}
			else
			{
			// not visible, destroy instantly
				state = 6;
			}
		}
	}

	public void draw(Graphics g)
	{
		g.setColor(color);
		// The segment ends where the next update will place the shot, so its length shows the
		// distance moved per update.
		g.drawLine(x, y, x + dx, y - dy);
	}
}
