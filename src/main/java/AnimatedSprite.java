import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A two-frame animation with an optional overlay drawn one tile higher.
 */
class AnimatedSprite
{
	public int readCount;
	public int x, y;       // position
	public int kind;
	
	public String[] labels;

	public Image[] frames;   // two animation frames
	public Image[] overlayFrames;
	
	private int frameIndex; // animation pointer

	/**
	 * Only this constructor creates overlayFrames, so kind may be 1 only for sprites built with
	 * it.
	 */
	public AnimatedSprite(int readCount, int x, int y, int kind, String[] labels, Image frame1, Image frame2, Image overlay1, Image overlay2)
	{
		this(readCount, x, y, kind, labels, frame1, frame2);
		
		overlayFrames = new Image[2];
		overlayFrames[0] = overlay1;
		overlayFrames[1] = overlay2;
	}

	public AnimatedSprite(int readCount, int x, int y, int kind, String[] labels, Image frame1, Image frame2)
	{
		this.readCount = readCount;
		
		this.x = x;
		this.y = y;

		this.kind = kind;
		
		this.labels = labels;

		frames = new Image[2];
		frames[0] = frame1;
		frames[1] = frame2;
	}

	public void draw(Graphics g)
	{
		// draw back layer
		Image img;
		// frameIndex counts from 0 to 9; the values 0 to 4 show frames[1] and 5 to 9 show
		// frames[0], so each image stays up for five calls to advance.
		if (frameIndex > 4) {
			img = frames[0];
		} else {
			img = frames[1];
		}
		
		// A null frame is skipped, so either image may be missing.
		if (img != null) g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		
		if (kind == 1)
		{
		// draw one tile up layer
			if (frameIndex > 4) {
				img = overlayFrames[0];
			} else {
				img = overlayFrames[1];
			}
			
			if (img != null) g.drawImage(img, x, y - GameScreen.tileSize, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void advance()
	{
		// switch between the two frames
		frameIndex = (frameIndex + 1) % 10;
	}
}
