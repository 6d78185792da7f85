import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class represents the game map, which is just a big grid of
 * tiles.
 */
class TileMap
{
  /**
   * Reference to game object.
   */
  private GameScreen game;
   
  /**
   * A 2-dimensional array of characters used
   * as indices into the {@link #tileImages
   * tileImages} structure to get individual tile images.
   * @see #draw
   */
  public char[][] tiles;

  /**
   * The position of the exit tile in pixel coordinates.
   */
  public int[] exitPosition;

  /**
   * The index of the level after this one; negative on the last level.
   */
  public int nextLevel;
  
  //tileSet
  private Image[] tileImages;
  
   /**
    * The number of columns in the map.
    */
  public final int columns;
  
  public final int rows;
  
  public final int pixelWidth;
  public final int pixelHeight;
  
  public final int solidTile;

  /**
  * constructor
  */
  public TileMap(GameScreen g, int x, int y, int c, int r, int s, int f, char[][] t, Image[] tis)
  {
  	this.game = g;
  	this.tileImages = tis;
    this.tiles = t;
    exitPosition = new int[2];
    this.exitPosition[0] = x; 
    this.exitPosition[1] = y;
    this.solidTile = s;
    this.nextLevel = f;
    
    this.columns = c;
    this.rows = r;
    
    // Example: 20 columns of 16-pixel tiles give 19 * 16 = 304.
    pixelWidth = (columns - 1) * GameScreen.tileSize;
    pixelHeight = (rows - 1) * GameScreen.tileSize;
  }
  
  /**
   * Render the visible tiles of this map in the specified
   * Graphics context.
   *
   * @param g  Graphics where map should be drawn.
   */
  public void draw(Graphics g)
  {
    // The end column and end row are exclusive. Tiles are indexed as [row][column], and each char
    // is used directly as an index into tileImages.
    int startX = (game.minVisibleX / GameScreen.tileSize);
    int endX = (game.maxVisibleX / GameScreen.tileSize);
    int startY = (game.minVisibleY / GameScreen.tileSize);
    int endY = (game.maxVisibleY / GameScreen.tileSize);
    for (int j = startX; j < endX; j++)
    {
      for (int i = startY; i < endY; i++)
      {
        
        int index = tiles[i][j];
        g.drawImage(tileImages[index], j * GameScreen.tileSize, i * GameScreen.tileSize, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Check if the specified tile is passable by an enemy
   * or the player.
   * @param tx   horizontal coordinate of tile in map tile coordinates
   * @param ty   vertical coordinate of tile in map tile coordinates
   * @return true iff tile is passable by player and enemies
   */
  public boolean isPassable(int tx, int ty)
  {
    int index = tiles[ty][tx];
    // Tiles with an index below solidTile are passable, so solid tiles must come after all
    // passable ones in the tile set.
    return(index < solidTile);
  }
}
