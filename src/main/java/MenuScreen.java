/*
 * Runs a menu canvas as a set of integer screen states: 0 and 1 are timed splash images, 2 the
 * main menu, 3 settings, 4 instructions, 5 about and 6 mission selection. The constructor loads
 * the logo and starts the splash timer, whose task advances the state to the main menu. From then
 * on keyPressed changes screenState, cursor and scrollY and forces a repaint, and paint draws what
 * the current state needs. Menus list their items from the cursor downward inside a clipped
 * window, while the two text screens scroll by moving scrollY between 16 and a limit that paint
 * derives from the text height.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends FullCanvas {
	// game reference
	private GameMIDlet midlet;
	
	// timer for splash screens
	private Timer timer;
	
	// logo images
	private Image logoImage;
	
	// font for info screens
	private Image textFont[];
	
	// font for menus
	private Image menuFont[];
	
	// game screen state
	private int screenState;
	
	// menu cursor
	private int cursor;
	
	// scroll position and its lower limit
	private int scrollY;
	/**
	 * Set in paint the first time an info screen is drawn at scrollY 16, then read by drawHeader
	 * and the down key; it never exceeds 16.
	 */
	private int scrollLimit;
	
	// mission selection menu
	public static String [] missionNames = {
		"1. Rocky Zone",
		"2. Contact",
		"3. Alien Base",
		"4. Arrest",
		"5. Spacecraft",
		"6. Ancient City",
		"7. Escape",
		"8. HQ",
		"9. Pyramid",
		"X. The Crystal" };
	
	// menu captions
	private String menuItems[] = {
		"New game",
		"Continue game",
		"Settings",
		"Instructions",
		"About" };
	
	// setting captions
	private String settingItems[] = {
		"Sound",
		"Vibration" };
	
	// split long text into rows
	private String[] instructionLines = null;
	
	/**
	 * Screen state 0 starts on the first splash image and any other value loads the title image,
	 * but startSplash runs in every case so the timer later opens the main menu. The help text is
	 * wrapped with 86, the same value as the width of the clip the instructions screen draws into.
	 */
	public MenuScreen(GameMIDlet midlet, int screenState) {
		this.midlet = midlet;
		this.textFont = midlet.fontImages;
		this.menuFont = midlet.smallFontImages;
		this.screenState = screenState;
		
		// load logo according to screen state
		if (screenState == 0)
		{
			logoImage = GameMIDlet.loadImage("/funmobile.png");
		}
		else
		{
			logoImage = GameMIDlet.loadImage("/title.png");
		}
		
		// format help text
		instructionLines = GameMIDlet.wrapText("In the role of Space Warrior 3167, your mission is to exterminate the evil invaders and bring peace to the earth. Make good use of your laser gun to proceed in different adventures. ", 86);
		
		startSplash();
	}
	
	// refresh screen
	public void paint(Graphics g)
	{
		// clear background
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// draw logo
		g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		
		if (screenState == 2)
		{
			// draw main menu
			int dy = 0;
			
			// Menu states draw in a space shifted by (-15,-22) so that drawFrame's fixed
			// coordinates, the clip and the text positions line up together. The shift is undone
			// before the softkey bars, which use screen coordinates.
			g.translate(-15,-22);
			
			// draw menu frame
			drawFrame(g);
			
			// draw title
			GameMIDlet.drawText("Main Menu", 38, 29, menuFont, g);
			
			// draw menu items
			g.setClip(24, 40, 80, 28);
			// Listing starts at the cursor, so the selected item always sits on the first row at y
			// 49, inside the highlight box that drawFrame draws at y 45. Rows are 15 apart and the
			// clip ends at y 68, so little beyond that row shows.
			for (int i = cursor;i <= 4; i++)
			{
				// continue is only shown while a game is paused
				if (i != 1)
				{
					GameMIDlet.drawText(menuItems[i], 24, 49 + dy, menuFont, g);
					dy += 15;
				}
				else if (midlet.paused)
				{
					// Continue (index 1) takes a row only while the midlet is paused; otherwise
					// the later items move up by one row.
					GameMIDlet.drawText(menuItems[i], 24, 49 + dy, menuFont, g);
					dy += 15;
				}
			}
			
			g.translate(15,22);
			
			g.setClip(0, 0, 128, 128);
			
			g.setColor(0);
			g.fillRect(2, 54, 38, 10);
			g.fillRect(71, 54, 24, 10);
			
			g.setColor(0xbeff);
			g.drawRect(2, 54, 38, 10);
			g.drawRect(71, 54, 23, 10);
			g.drawLine(2, 64, 94, 64);
			
			GameMIDlet.drawText("SELECT", 4, 56, menuFont, g);
			GameMIDlet.drawText("EXIT", 73, 56, menuFont, g);
		}
		else if (screenState == 6)
		{
			// draw mission selection
			g.translate(-15,-22);
			
			// draw menu frame
			drawFrame(g);
			
			// draw title
			GameMIDlet.drawText("Select Mission", 28, 29, menuFont, g);
			
			// draw menu items
			int dy = 0;
			
			g.setClip(24, 40, 80, 28);
			for (int i = cursor;i <= 9; i++)
			{
				// Missions up to midlet.checkpoint show their names. Later ones show a locked
				// label numbered i+1, except index 9, which uses X like its name.
				if (i <= midlet.checkpoint)
				{
					GameMIDlet.drawText(missionNames[i], 24, 49 + dy, menuFont, g);
				}
				else
				{
					if (i <= 8)
					{
						GameMIDlet.drawText("" + (i + 1) + ". - Locked -", 24, 49 + dy, menuFont, g);
					}
					else
					{
						GameMIDlet.drawText("X. - Locked -", 24, 49 + dy, menuFont, g);
					}
				}
				dy += 15;
			}
			
			g.translate(15,22);
			
			g.setClip(0, 0, 128, 128);
			
			g.setColor(0);
			g.fillRect(2, 54, 38, 10);
			g.fillRect(67, 54, 28, 10);
			
			g.setColor(0xbeff);
			g.drawRect(2, 54, 38, 10);
			g.drawRect(67, 54, 27, 10);
			g.drawLine(2, 64, 94, 64);
			
			GameMIDlet.drawText("SELECT", 4, 56, menuFont, g);
			GameMIDlet.drawText("BACK", 70, 56, menuFont, g);
		}
		else if (screenState == 3)
		{
			// draw option setting screen
			g.translate(-15,-22);
			
			// draw menu frame
			drawFrame(g);
			
			// draw title
			GameMIDlet.drawText("Settings", 43, 29, menuFont, g);
			
			// draw menu items
			int dy = 0;
			
			// draw options
			String str = "";
			g.setClip(24, 40, 80, 28);
			// Only two settings exist, so with the cursor at 1 just the Vibration row is drawn.
			// Each row appends on or off from the midlet's current flag.
			for (int i = cursor;i < 2; i++)
			{
				str = settingItems[i];
				if (i == 0)
				{
					if (midlet.soundOn) {
						str += " on";
					}
					else {
						str += " off";
					}
				}
				else
				{
					if (midlet.vibraOn) {
						str += " on";
					}
					else {
						str += " off";
					}
				}
				GameMIDlet.drawText(str, 24, 49 + dy, menuFont, g);
				dy += 15;
			}
			
			// draw softkeys
			g.setClip(0, 0, 128, 128);
			g.translate(15,22);
			
			g.setColor(0);
			g.fillRect(2, 54, 38, 10);
			g.fillRect(67, 54, 28, 10);
			
			g.setColor(0xbeff);
			g.drawRect(2, 54, 38, 10);
			g.drawRect(67, 54, 27, 10);
			g.drawLine(2, 64, 94, 64);
			
			GameMIDlet.drawText("SELECT", 4, 56, menuFont, g);
			GameMIDlet.drawText("BACK", 70, 56, menuFont, g);
		}
		else if (screenState == 4)
		{
			// draw instruction screen
			drawHeader(g);
			// scrollY is the y of the first text row. It is 16 at the top and falls in steps of 8
			// as the user scrolls down, moving the whole text upward through the clip window that
			// spans y 16 to 60.
			int dy = this.scrollY;
			
			g.setClip(4, 16, 86, 44);
			
			GameMIDlet.drawText("Instructions:", 6, dy, textFont, g);
			dy += 20;
			
			for (int i = 0; i < instructionLines.length; i++)
			{
				GameMIDlet.drawText(instructionLines[i], 6, dy, textFont, g);
				dy += 10;
			}
			
			dy+=10;
			
			GameMIDlet.drawText("2 - up", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("8 - down", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("4 - left", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("6 - right", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("1 - up left", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("3 - up right", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("7 - down left", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("9 - down right", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("5 - fire", 6, dy, textFont, g);
			dy += 10;
			
			// Because dy started at scrollY, at the top it ends as 16 plus the text height, giving
			// a limit of 16 - (dy - 44). While dy stays at or below 44, the min keeps the limit at
			// 16 and the down key does nothing.
			if (scrollY == 16)
			{
				// determine last scroll position
				scrollLimit = Math.min(16, 16 - (dy - 44));
			}
			
			g.setClip(0, 0, 128, 128);
		}
		else if (screenState == 5)
		{
			drawHeader(g);
			int dy = this.scrollY;
			
			g.setClip(4, 16, 86, 44);
			
			GameMIDlet.drawText("Examplesoft", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("Space Warrior", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("v. 1.00", 6, dy, textFont, g);
			dy += 20;
			GameMIDlet.drawText("Program by", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("Examplesoft", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("(c) Examplesoft", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("2004.", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("All rights", 6, dy, textFont, g);
			dy += 10;
			GameMIDlet.drawText("reserved.", 6, dy, textFont, g);
			dy += 10;
			
			// Worked case: starting from 16, dy ends at 116, so the limit is 16 - (116 - 44) =
			// -56. Reaching the bottom takes nine presses of down, from 16 to -56 in steps of 8.
			if (scrollY == 16)
			{
				// determine last scroll position
				scrollLimit = Math.min(16, 16 - (dy - 44));			
			}
		}
	}
	
	// frame for menu
	private void drawFrame(Graphics g)
	{	
		// Draws the menu panel in the translated coordinates that paint sets up. This includes the
		// highlight rectangle from y 45 to 58 that frames the first listed row, and an arrow at
		// its right end.
		g.setColor(0x0);
		g.fillRect(17, 22, 93, 70);
		
		g.setColor(0xbeff);
		g.drawRect(17, 22, 93, 70);
		g.drawLine(18, 23, 26, 23);
		g.drawLine(18, 24, 27, 24);
		g.drawLine(18, 25, 109, 25);
		
		g.drawLine(18, 89, 109, 89);
		g.fillRect(18, 85, 11, 8);
		g.fillRect(101, 85, 9, 8);
		
		g.setColor(0xbeff);
		g.drawLine(18, 39, 109, 39);
		g.drawRect(22, 45, 88, 13);
		
		// draw arrow
		g.drawLine(107, 49, 107, 55);
		g.drawLine(106, 50, 106, 54);
		g.drawLine(105, 51, 105, 53);
		g.drawLine(104, 52, 104, 52);
		
		// draw details
		g.setColor(0x0);
		g.fillRect(18, 87, 10, 2);
		g.fillRect(102, 86, 8, 3);
		
		g.fillRect(21, 90, 2, 2);
		
		g.drawLine(24, 90, 24, 91);
		g.drawLine(26, 90, 26, 91);
	}
	
	// header for info screens, draw both background and scrollbar
	private void drawHeader(Graphics g)
	{
		g.setColor(0x0);
		g.fillRect(0, 0, 128, 128);
		
		g.setColor(0xfffa00);
		g.fillRect(1, 1, 126, 7);
		g.fillRect(1, 121, 126, 6);
		
		g.fillRect(2, 11, 31, 2);
		g.drawLine(1, 8, 1, 120);
		g.drawLine(126, 8, 126, 120);
		
		g.setColor(0x0);
		g.drawLine(24, 11, 23, 12);
		g.drawLine(27, 11, 26, 12);
		g.drawLine(30, 11, 29, 12);
		g.drawLine(32, 12, 32, 12);
		
		g.fillRect(19, 2, 56, 5);
		g.fillRect(77, 2, 49, 2);
		g.fillRect(2, 122, 99, 4);
		
		g.drawLine(15, 2, 18, 2);
		g.drawLine(16, 3, 18, 3);
		g.drawLine(17, 4, 18, 4);
		g.drawLine(18, 5, 18, 5);
		
		g.drawLine(75, 2, 75, 5);
		g.drawLine(76, 2, 76, 4);
		
		g.drawLine(101, 122, 103, 122);
		g.drawLine(101, 123, 102, 123);
		g.drawLine(101, 124, 101, 124);
		
		g.setColor(0xfffa00);
		g.drawLine(5, 123, 5, 124);
		g.drawLine(7, 123, 7, 124);
		g.drawLine(9, 123, 9, 124);
	
		// draw scrollbar
		if (scrollLimit < 16)
		{
			// The track is drawn only when scrollLimit is below 16, meaning the text needs
			// scrolling. The top arrow shows once scrollY has left 16, and the bottom arrow shows
			// until scrollY reaches the limit.
			g.drawLine(90, 13, 90, 58);
			if (scrollY != 16)
			{
				g.drawLine(90, 9, 90, 9);
				g.drawLine(89, 10, 91, 10);
				g.drawLine(88, 11, 92, 11);
			}
			if (scrollY != scrollLimit)
			{
				g.drawLine(88, 57, 92, 57);
				g.drawLine(89, 58, 91, 58);
				g.drawLine(90, 59, 90, 59);
			}
		}
		
		// draw border
		g.setColor(0xfffa00);
		g.drawRect(0, 0, 95, 64);
		
		g.setColor(0x0);
		g.fillRect(100, 117, 28, 10);
		g.setColor(0xfffa00);
		g.drawRect(100, 117, 27, 10);
		
		// draw softkey
		GameMIDlet.drawText("BACK", 103, 119, textFont, g);
	}

	/**
	 * Key -6 acts like 5 as select, and -7 as exit or back, matching the softkey labels drawn at
	 * the bottom. States 0 and 1 ignore keys but still repaint.
	 */
	public void keyPressed(int keyCode) {
		if (screenState == 2)
		{
			int ga = getGameAction(keyCode);
			
			if (keyCode == Canvas.KEY_NUM5 || keyCode == -6)
			{
				if (cursor == 0)
				{
					// new game
					screenState = 6;
					cursor = 0;
				}
				else if (cursor == 1)
				{
					// continue
					midlet.resumeGame();
				}
				else if (cursor == 2)
				{
					// settings
					screenState = 3;
					cursor = 0;
				}
				else if (cursor == 3)
				{
					// instructions
					scrollY = 16;
					// Starting at 16 makes paint measure the text and set scrollLimit on the first
					// frame of this screen.
					screenState = 4;
					
					repaint();
					serviceRepaints();
				}
				else if (cursor == 4)
				{
					// about
					scrollY = 16;
					screenState = 5;
					
					repaint();
					serviceRepaints();
				}
			}
			else if (keyCode == -7)
			{
				// exit
				midlet.exitGame();
			}
			else if (keyCode == Canvas.KEY_NUM2 || ga == Canvas.UP)
			{
				// up
				cursor = Math.max(cursor - 1, 0);
				
				// if game is not in progress, skip continue
				if (!midlet.paused && cursor == 1)
				{
					// Continue is hidden when no game is paused, so moving up from 2 lands on 0
					// and moving down from 0 lands on 2.
					cursor = 0;
				}				
			}
			else if (keyCode == Canvas.KEY_NUM8 || ga == Canvas.DOWN)
			{
				// down
				cursor = Math.min(cursor + 1, 4);
				
				if (!midlet.paused && cursor == 1)
				{
					cursor = 2;
				}
			}
		}
		else if (screenState == 4 || screenState == 5)
		{
		// instructions or about screen is displayed, check keys
			if (keyCode == -6 || keyCode == -7)
			{
				// leave instructions on either one of the softkeys
				screenState = 2;
			}
			else
			{
				// Up moves toward 16 and down toward scrollLimit, both clamped and in steps of 8.
				// Any other key returns to the main menu with the cursor left as it was.
				int ga = getGameAction(keyCode);
				
				if (keyCode == Canvas.KEY_NUM2 || ga == Canvas.UP)
				{
					// up
					scrollY = Math.min(scrollY + 8, 16);
				}
				else if (keyCode == Canvas.KEY_NUM8 || ga == Canvas.DOWN)
				{
					// down
					scrollY = Math.max(scrollY - 8, scrollLimit);
				}
				else
				{
					// all other keys leave the screen
					screenState = 2;
				}
			}
		}
		else if (screenState == 3)
		{
			int ga = getGameAction(keyCode);
			
			// settings screen is active
			if (keyCode == Canvas.KEY_NUM5 || keyCode == -6)
			{
				boolean oldSound = midlet.soundOn;
				
				if (cursor == 0)
				{
					// toggle sound
					midlet.soundOn = !midlet.soundOn;
					// Sound is enabled and music started only on a change from off to on, and
					// turning it off stops sound. Both settings are saved after every toggle.
					if (!oldSound && midlet.soundOn) {
						midlet.enableSound();
						midlet.playMusic();
					}
					if (!midlet.soundOn) {
						midlet.stopSound();
					}
					midlet.saveSettings();
				}
				else if (cursor == 1)
				{
					midlet.vibraOn = !midlet.vibraOn;
					if (midlet.vibraOn) midlet.vibrate();
					midlet.saveSettings();
				}
			}
			else if (keyCode == -7)
			{
				// exit settings
				screenState = 2;
				// Cursor 2 puts Settings back on the first row of the main menu.
				cursor = 2;
			}
			else if (keyCode == Canvas.KEY_NUM2 || ga == Canvas.UP)
			{
				// up
				cursor = Math.max(cursor - 1, 0);				
			}
			else if (keyCode == Canvas.KEY_NUM8 || ga == Canvas.DOWN)
			{
				// down
				cursor = Math.min(cursor + 1, 1);
			}
		}
		else if (screenState == 6)
		{
			int ga = getGameAction(keyCode);
			
			// mission selection screen is active
			if (keyCode == Canvas.KEY_NUM5 || keyCode == -6)
			{
				// Locked missions ignore the select key, though the cursor can still move over
				// them up to index 9.
				if (cursor <= midlet.checkpoint)
				{
					midlet.startLevel(cursor);
				}
			}
			else if (keyCode == -7)
			{
				// back to main menu
				screenState = 2;
				cursor = 0;
			}
			else if (keyCode == Canvas.KEY_NUM2 || ga == Canvas.UP)
			{
				// up
				cursor = Math.max(cursor - 1, 0);				
			}
			else if (keyCode == Canvas.KEY_NUM8 || ga == Canvas.DOWN)
			{
				// down
				cursor = Math.min(cursor + 1, 9);
			}
		}
		
		// Every key press, in any state, repaints at once and requests garbage collection.
		repaint();
		serviceRepaints();
		System.gc();
	}
	
	// start splash screen timer
	public void startSplash()
	{
		// Each call makes a new Timer that runs once after 2500 ms and then cancels it. The first
		// run moves from splash 0 to the title and calls this method again; the second run opens
		// the main menu.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run()
			{
				timer.cancel();
				// The task runs on the Timer's own thread and sets screenState and cursor
				// directly. Only the state-0 splash chains a second timer; from any other state
				// this single run opens the main menu.
				if (screenState == 0)
				{
					// first splash is done, show the title screen next
					screenState = 1;
					
					// title image
					logoImage = GameMIDlet.loadImage("/title.png");
					
					startSplash();
				}
				else
				{
					screenState = 2;
					cursor = 0;
				}
				repaint();
				serviceRepaints();
				System.gc();
			}
		}, 2500);
	}
}
