/*
 * Runs the MIDlet life cycle and serves as a shared helper for the game and menu screens. It
 * switches the display between a MenuScreen and the single GameScreen, draws text from bitmap
 * fonts cut out of a strip image, and wraps text to a pixel width. It also plays tone sequences
 * and vibration, and keeps settings in a record store. The constructor loads fonts and settings
 * before any screen is shown, and the sound flag read from storage gates every later playEffect
 * and playMusic call. Settings are kept as four ints in one record, which loadSettings and
 * saveSettings read and write in the same order.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements SoundListener so it learns when its own tone sequence stops and can lower the sound
 * priority again.
 */
public class GameMIDlet extends MIDlet implements SoundListener {
	
	/**
	 * Saved and restored as the fourth int of the settings record.
	 */
	public int checkpoint = 0;
	
	//SAVE SETTINGS
	public boolean soundOn;
	public boolean vibraOn;
	public int level;
	
   /**
   * is paused
   */
   public boolean paused = false;
   public GameScreen game = null;
   
   /**
    * Glyph images indexed the same way as charWidths and charIndex; passed as the font argument of
    * drawText.
    */
   public Image fontImages[];
   public Image smallFontImages[];
   
   public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
      Font.SIZE_MEDIUM);

   // Shared random number generator.
   public static final Random random = new Random(System.currentTimeMillis());
   
   //width for each character
   private static int charWidths[] = {
      6,6,6,6,6,6,6,6,2,        //ABCDEFGHI
      6,6,6,8,6,6,6,6,          //JKLMNOPQ
      6,6,6,6,6,10,6,6,         //RSTUVWXY
      6,6,6,6,6,6,6,6,6,6,6,    //Z0123456789
      2,2,3,8,3,5,3,2,2,4,4,5   //:.[/]?,'!()-
   };
   
	/**
	* if sound is muted
	*/
	private volatile boolean soundMuted = true;
	/**
	* sound state (playing or stopped)
	*/
	private volatile int soundState = Sound.SOUND_STOPPED;
	/**
	* sound
	*/
	private Sound sound = null;
	/**
	* sound priority
	*/
	private volatile int soundPriority = 0;
   
   private static final byte effectData[] = {2,74,58,-128,64,1,18,-52,-88,-126,16,57,2,49,43,0,0};
   
   private static final byte musicData[] = {2,74,58,64,4,0,-61,30,-126,-48,33,2,-52,39,2,12,45,2,16,39,2,16,39,2,-48,32,-62,16,43,2,16,42,-62,48,32,-62,-80,33,2,48,33,2,48,32,-62,-48,32,-62,16,44,-62,16,45,2,12,33,2,112,45,2,112,32,-62,-80,32,-62,16,42,-62,16,43,2,12,33,2,48,43,2,48,32,-126,-48,33,2,-52,39,2,12,45,2,16,39,2,16,39,2,-48,32,-62,16,43,2,16,42,-62,48,32,-62,-80,33,2,48,33,2,48,32,-62,-48,32,-62,16,44,-62,16,45,2,12,33,2,112,45,2,112,32,-62,-80,32,-62,16,42,-62,16,43,2,12,33,2,48,43,2,48,0};
   /**
   * constructor
   */
   public GameMIDlet()
   {
      super();
      
      // Fonts are cut before the game screen is built; if a strip image cannot be read, the array
      // still has 48 slots but they stay null.
      fontImages = loadFontImages("/font.png");
      smallFontImages = loadFontImages("/mfont.png");
      
      game = new GameScreen(this);
      
      // Settings must be loaded before playMusic, because soundOn starts false and playMusic does
      // nothing while it is false.
      loadSettings();
      
      // soundMuted starts true, so without this call playSound would return at once.
      enableSound();
      playMusic();
   }

   /**
   * begin startApp
   */
   public void startApp()
   {
      paused = false;
      // Set the content pane.
      
      Displayable current = Display.getDisplay(this).getCurrent();
      // A null current screen means a first start, which shows the menu in mode 0. After a pause
      // the previous screen is shown again and, if it is the game, its thread is restarted.
      if(current == null)
      {
         Display.getDisplay(this).
            setCurrent(new MenuScreen(this,0));
      }
      else
      {
		   Display.getDisplay(this).
			   setCurrent(current);
		   if((game != null) && (current == game))
		   {
				game.startThread();
		   }
      }
   }

	/**
	* Pauses the MIDlet. Tells the MIDlet that it
	* has entered the Paused state.
	* Pauses the game.
	*/
	public void pauseApp()
	{
		pauseGame();
	}
	
	/**
	* begin pauseGame
	*/
   public void pauseGame()
   {
      // Before a game screen exists there is nothing to pause, so the paused flag is left
      // untouched.
      if(game != null)
      {
         paused = true;
         game.pauseGame();
      }
   }

	/**
	* Called by AMS to terminate the MIDlet. Tells the
	* MIDlet that it is entering the Destroyed state
	* and is about to be disabled/unloaded.
	* Signals the game thread to stop.
	*/
	public void destroyApp(boolean unconditional)
	{
		if(game != null)
		{
			game.stopThread();
		}
	}

   /**
   * begin exitGame
   */
   public void exitGame()
   {
      System.gc();
      // notifyDestroyed does not call destroyApp itself, so the game thread is stopped here first.
      destroyApp(false);
      notifyDestroyed();
   }

   /**
   * begin resumeGame
   */
   public void resumeGame()
   {
      System.gc();
      paused = false;
      game.resumeGame();
      
      Display.getDisplay(this).
         setCurrent(game);
   }
   
   /**
   * begin startLevel
   */
   public void startLevel(int levelNum)
   {
      System.gc();
      paused = false;
      game.startLevel(levelNum);
      Display.getDisplay(this).
         setCurrent(game);
   }
   
   /**
    * Unlike showScreen, this also clears the paused flag.
    */
   public void showMenu() {
   		Display.getDisplay(this).
         setCurrent(new MenuScreen(this,1));
			paused = false;
   }
   
   /**
   * begin showScreen
   */
   public void showScreen()
   {
      Display.getDisplay(this).
         setCurrent(new MenuScreen(this,1));
   }
   
   /**
   * begin
   * @returns Image
   * @param path String
   */
   public static Image loadImage(String path)
   {
      Image im = null;
      try
      {
         im = Image.createImage(path);
      }
      catch(IOException e)
      {
         System.out.println(path + " not found!");
      }
      return im;
   }
   
   //Font functions
   public static Image[] loadFontImages(String path)
   {
      // The strip holds the 48 glyphs side by side in charWidths order. Glyph i is copied by
      // drawing the strip shifted left by the summed widths of the glyphs before it, so with
      // widths 6, 6, ... glyph 2 starts at x = 12.
      int len = charWidths.length;
      Image[] charImages = new Image[len];
      try
      {
         Image image = Image.createImage(path);
         
         int x = 0;
         int h = image.getHeight();
         
         for (int i = 0; i < len; ++i)
         {
            // Each glyph image starts fully transparent (ARGB 0), so only the strip's opaque
            // pixels show.
            charImages[i] = DirectUtils.createImage(charWidths[i],h,0);
            DirectGraphics dg = DirectUtils.getDirectGraphics(charImages[i].getGraphics());
            dg.drawImage(image,-x,0,Graphics.TOP | Graphics.LEFT,0);
            x += charWidths[i];
         }
      } catch (java.io.IOException e) { }
      return charImages;
   }

   /**
    * Frame i is cut from x = frameWidth * i at the top of the strip, so three 16-pixel frames come
    * from x = 0, 16 and 32. On IOException the returned array keeps null entries.
    */
   public static Image[] loadImageStrip(String path, int frameWidth, int frameHeight, int frames)
   {
      Image[] snip = new Image[frames];
      try
      {
         Image image = Image.createImage(path);

         for (int i = 0; i < frames; ++i)
         {
            snip[i] = DirectUtils.createImage(frameWidth,frameHeight,0);
            DirectGraphics dg = DirectUtils.getDirectGraphics(snip[i].getGraphics());
            dg.drawImage(image,-frameWidth*i,0,Graphics.TOP | Graphics.LEFT,0);
         }
      } catch (java.io.IOException e) { }
      return snip;
   }

   public static void drawText(String text, int x, int y, Image[] font, Graphics g)
   {
      char c;
      // Only upper-case glyphs exist, so lower-case input is mapped to them first.
      text = text.toUpperCase();

      int nextX = 0; //keeps the next char offset

      // Draw all the chars:
      for (int i = 0; i < text.length();)
      {
         c = text.charAt(i++);

         //ascii characters to indices in table
         int charIndex = charIndex(c);
         // Indices 0 to 47 have a glyph. Index 48, used for space and any unknown character, only
         // advances the pen by 4 pixels. Example: "Hi!" draws H (6), I (2) and ! (2), ending 10
         // pixels right of x.
         if(charIndex <= 47)
         {
            g.drawImage(font[charIndex],x + nextX,y,Graphics.TOP | Graphics.LEFT);
            nextX += charWidths[charIndex];
         }
         else
         {
           nextX += 4;
         }
      }
   }

   /**
    * Maps a character to a position in charWidths and the font arrays. Letters 'A' to 'Z' map by
    * subtracting 65, digits go to 26 to 35, and the twelve punctuation marks go to 36 to 47 in the
    * order of the width table. Everything else, including lower case, maps to 48.
    */
   private static int charIndex(char c)
   {
      // A-Z = 0-25
      // 0-9 = 26-35
      int charIndex;
      int index = c - 65;
      
      if (index >= 0 && index < 26)
      {
         charIndex = index;
      }
      else if (Character.isDigit(c))
      {
         charIndex = c - 48 + 26;
      }
      else if (c == ':')
      {
         charIndex = 36;
      }
      else if (c == '.')
      {
         charIndex = 37;
      }
      else if (c == '[')
      {
         charIndex = 38;
      }
      else if (c == '/')
      {
         charIndex = 39;
      }
      else if (c == ']')
      {
         charIndex = 40;
      }
      else if (c == '?')
      {
         charIndex = 41;
      }
      else if (c == ',')
      {
         charIndex = 42;
      }
      else if (c == '\'')
      {
         charIndex = 43;
      }
      else if (c == '!')
      {
         charIndex = 44;
      }
      else if (c == '(')
      {
         charIndex = 45;
      }
      else if (c == ')')
      {
         charIndex = 46;
      }
      else if (c == '-')
      {
         charIndex = 47;
      }
      else
      {
         //some unknown character is drawn as a space
         charIndex = 48;
      }
      return charIndex;
   }

   /**
    * Splits on single spaces, then greedily packs upper-cased words into lines. Each line's width
    * is measured with the same glyph widths and 4 pixels per space, and must stay within maxWidth.
    * Words are never broken, so a word wider than maxWidth gets a line of its own. Returns null
    * for null input and an empty array for empty text.
    */
   public static String[] wrapText(String text, int maxWidth)
   {
      if(text == null) { return null; }
      
      String wrappedString = "";
      String parsedString = "";
      String preceedingText = "";

      Vector words = new Vector();
      Vector lines = new Vector();

      //put the words in a vector
      int firstSpaceIndex = text.indexOf(" ");
      while(firstSpaceIndex != -1)
      {
         parsedString = text.substring(0, firstSpaceIndex);
         text = text.substring(firstSpaceIndex + 1);
         words.addElement(parsedString.toUpperCase());
         firstSpaceIndex = text.indexOf(" ");
      }

      if(!text.trim().equals(""))
      {
         //This is the last word
         words.addElement(text.trim().toUpperCase());
      }

      parsedString = "";

      int index = 0;
      
      while (index < words.size())
      {
         // preceedingText keeps the line as it was before this word, so when the word overflows,
         // that earlier text is emitted. Example with maxWidth 20 and "ab cd": "AB" measures 12
         // and fits, "AB CD" measures 28, so "AB " is emitted with its trailing space and "CD"
         // starts the next line.
         preceedingText = parsedString;
         parsedString += (String)words.elementAt(index); //next word

         int charIndex;
         int stringLength = 0;

         for(int i = 0; i < parsedString.length(); i++)
         {
            charIndex = charIndex(parsedString.charAt(i));
            if(charIndex <= 47)
            {
               stringLength += charWidths[charIndex];
            }
            else
            {
               stringLength += 4;
            }
         }

         // The index > 0 test keeps the first word from emitting an empty line ahead of it.
         if (stringLength > maxWidth && index > 0)
         {
            lines.addElement(preceedingText);
            parsedString = (String)words.elementAt(index); // start new line with this word
         }

         //add space
         parsedString += " ";

         index++;
      }

      //add the last line if it is not empty
      if(!parsedString.trim().equals(""))
      {
         lines.addElement(parsedString.trim());
      }

      words.removeAllElements();
      words = null;

      String[] stringRows = new String[lines.size()];
      lines.copyInto(stringRows);

      lines.removeAllElements();
      lines = null;

      return stringRows;
   }

   /**
    * Reads a single string stored in modified UTF-8 with a two-byte length prefix. Any exception,
    * including a missing resource, leaves the result empty.
    */
   public static String readUtfResource(String resource)
   {
      StringBuffer buffer = new StringBuffer();
      DataInputStream dis = new DataInputStream(
         Runtime.getRuntime().getClass().getResourceAsStream(resource));
      try
      {
         buffer.append(dis.readUTF());
         dis.close();
         dis = null;
      }
      catch (Exception e) {}
      return buffer.toString();
   }
   
   /**
    * Only the stop of this MIDlet's own Sound resets the state. Clearing the priority lets
    * lower-priority sounds such as music play again.
    */
   public void soundStateChanged(Sound s, int event) {
        if (s == sound && event == Sound.SOUND_STOPPED) {
            setSoundState(Sound.SOUND_STOPPED);
            soundPriority = 0;
        }
    }
    
    private synchronized void setSoundState(int state)
    {
        soundState = state;
    }

    
    private synchronized void setSoundMuted(boolean new_mute)
    {
        soundMuted = new_mute;
    }
    
    void stopSound()
    {
        // Muting first makes later playSound calls return early until enableSound is called;
        // vibration is stopped as well.
        setSoundMuted(true);
        if (sound != null) {
            sound.stop();
        }
        DeviceControl.stopVibra();
    }

    void enableSound() {
        setSoundMuted(false);
    }
    
    /**
     * Priorities order the sounds. Effects use 2 and music 1, so music cannot cut in over a
     * playing effect, while an effect does replace music. The stored priority falls back to 0 when
     * the sound stops or fails.
     */
    private void playSound(int priority, byte[] data, int loop)
    {
        if (soundMuted || priority < soundPriority) return;
        
        try
        {
            // Create the Sound object on first use.
            if (sound == null)
            {
                // One Sound object is reused for all sequences; the data passed here is replaced
                // by the init call below in any case.
                sound = new Sound(data, Sound.FORMAT_TONE);
                sound.setSoundListener(this);
            }

            // If the sound is currently playing, stop it.
            if (soundState == Sound.SOUND_PLAYING)
            {
                // The current sequence is stopped before the shared Sound is re-initialised with
                // new data.
                sound.stop();
            }

            // Initialize the sound for playing the new note sequence.
            sound.init(data,Sound.FORMAT_TONE);

            // Play the new note sequence.
            sound.play(loop);

            // Now the sound is playing.
            setSoundState(Sound.SOUND_PLAYING);
            // Recorded only after play returns, so a failed play leaves the priority at 0 from the
            // catch block.
            soundPriority = priority;
        
        }catch(Exception ex){
            //error playing sound reset
            setSoundState(Sound.SOUND_STOPPED);
            soundPriority = 0;
        }
    }
    
    public void playEffect() {
      if(soundOn) {
        playSound(2,effectData,1);
      }
    }
    
    public void playMusic() {
      if(soundOn) {
        // Music passes a loop count of 0 to Sound.play, while the effect passes 1.
        playSound(1,musicData,0);
      }
    }
   
   
   public void vibrate() {
      if(vibraOn) {
        try {
           // Starts vibration with frequency 100 for 200 milliseconds; any exception is ignored so
           // the game carries on.
           DeviceControl.startVibra(100,200);
        } catch(Exception e) {}
      }
   }
   
   public void flashLights() {
      DeviceControl.setLights(0,100);   
   }
   
   /**
    * Reads the record with the highest ID as the save. On a first run the store is created empty,
    * then defaults are set and saved so the next load finds a record.
    */
   public void loadSettings() {
   	try {
			String storename = "SpaceWarrior3167";

			RecordStore recordStore = RecordStore.openRecordStore(storename, true);

			if (recordStore.getNumRecords() > 0) {

				// getNextRecordID minus one is the ID of the last record added: after the first
				// save adds record 1 the next ID is 2, giving 1.
				int lastSaveIndex = recordStore.getNextRecordID() - 1;
								
				ByteArrayInputStream inputByteStream = new ByteArrayInputStream(recordStore.getRecord(lastSaveIndex));
				
				DataInputStream saveStream = new DataInputStream(inputByteStream);


				//load sound
				if(saveStream.readInt() == 1) {
					soundOn = true;
				} else {
					soundOn = false;
				}
				
				//load vibra
				if(saveStream.readInt() == 1) {
					vibraOn = true;
				} else {
					vibraOn = false;
				}
				
				//load level
				level = saveStream.readInt();
				
				//load checkpoint
				checkpoint = saveStream.readInt();

				recordStore.closeRecordStore();
			} else {
         	System.out.println("Load Default");
				recordStore.closeRecordStore();
				
				soundOn =true;
				vibraOn = true;
				level = 0;
				checkpoint = 0;
				
				// Writing defaults now means later saveSettings calls, which open the store
				// without creating it, find a record to overwrite.
				saveSettings();
			}
		} catch (Exception rex) {}
   }
   
   /**
    * Writes four ints, 16 bytes in all: sound flag (1 or 0), vibration flag, level and checkpoint.
    * This is the same order loadSettings reads them in. Any failure is swallowed and nothing is
    * stored.
    */
   public void saveSettings() {
   	ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();
      DataOutputStream saveStream = new DataOutputStream(outputByteStream);

		//serialize data
		try {
			
			//save sound on
			if(soundOn) {
				saveStream.writeInt(1);	
			} else {
				saveStream.writeInt(0);	
			}
			
         //save vibra on
         if(vibraOn) {
         	saveStream.writeInt(1);	
         } else {
         	saveStream.writeInt(0);	
         }
         
			//save level
			saveStream.writeInt(level);
         
         //checkpoint
			saveStream.writeInt(checkpoint);

			
			byte[] b = outputByteStream.toByteArray();

			String storename = "SpaceWarrior3167";

			RecordStore recordStore = RecordStore.openRecordStore(storename, false);

			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(b, 0, b.length);
			} else {
				// Overwrites the last record in place instead of adding one, so the store does not
				// grow with each save.
				recordStore.setRecord(recordStore.getNextRecordID() - 1, b, 0,
						b.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception rex) {}
   }

}
