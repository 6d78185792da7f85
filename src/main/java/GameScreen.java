/*
 * Runs the game as a state machine on a full-screen canvas, with a background thread as the frame
 * loop. run() repaints about every 150 ms, and paint() first calls updateGame() for one logic
 * step, except in the loading state -1, where run() calls it. loadLevel() builds the map, hero,
 * enemies and events by reading underscore-separated tokens from the level resource. The integer
 * state chooses both the logic and the drawing: -1 loading, -5 briefing, 1 play, 2 and 4 text
 * dialogs, 9, 3 and -2 password entry, 5 to 8 fades, -3 failure, -4 ending, 10 pause and 11
 * settings. Key handlers move between states, and pauseGame() keeps the interrupted state in
 * savedState.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that run() serves as the frame loop; a loop keeps going only while the field thread
 * still refers to the thread running it.
 */
class GameScreen extends FullCanvas implements Runnable {

    /**
     * Each constant names the way pushHeroBack moves a hero whose direction has that value: the
     * opposite of its facing, so LEFT is 0, the direction of a hero facing right.
     */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int UP = 2;
    private static final int DOWN = 3;
    private static final int LEFTUP = 5;
    private static final int LEFTDOWN = 6;
    private static final int RIGHTUP = 7;
    /**
     * RIGHTDOWN is 4, so the diagonal values run from 4 to 7; any direction outside these eight
     * values leaves the hero where it is in pushHeroBack.
     */
    private static final int RIGHTDOWN = 4;

    private final GameMIDlet midlet;
    /**
     * Volatile because key handlers and stopThread() clear it from other threads; run() compares
     * it with its own thread on each pass and stops once they differ.
     */
    private volatile Thread thread;

//states     
    private int state;
    /**
     * State to return to after the pause and settings dialogs (10 and 11); pauseGame() never
     * stores 10 or 11 here, so pausing from the settings dialog keeps the real game state.
     */
    private int savedState;
    /**
     * Frames the loading screen stays up before loadLevel() runs; startLevel() sets it to 3.
     */
    private int stateTimer;
    /**
     * Frames the Mission Failed screen (state -3) stays up before the menu returns; set to 6 when
     * a fade toward failure or the ending starts.
     */
    private int deathTimer;
    /**
     * Loading stages finished so far; the loading bar grows 10 pixels per stage, and loadLevel()
     * completes 7 stages, which gives a 70-pixel bar inside the 72-pixel frame.
     */
    private int loadedCount;
    /**
     * Counts down from 8 to 0 during the fades in states 5 to 8; paint() derives the shrinking or
     * growing clip rectangle from it.
     */
    private int transitionTimer;
    /**
     * Toggled between 0 and 1 on each frame of the ending state.
     */
    private int blinkFrame;
    /**
     * Frames left in state 12; while it counts down, the exit marker is drawn on every third
     * value, so it blinks.
     */
    private int frameTimer;

//game objects    
    public int levelIndex;
    public TileMap map;
    public HomingTurret hero;
    /**
     * Bullets fired by the hero; each play frame updates them, hit-tests them against enemies and
     * removes those whose state is 6.
     */
    public Vector playerShots = new Vector();
    /**
     * Bullets fired by enemies; handled like playerShots but hit-tested against the hero.
     */
    public Vector enemyShots = new Vector();
    /**
     * Only enemies inside the visible tile window are updated or hit-tested, so off-screen enemies
     * stay frozen.
     */
    public Vector enemies = new Vector();
    /**
     * Pickups, text signs, password doors and keys, all stored as AnimatedSprite; while any entry
     * of kind 2 remains, the exit stays locked.
     */
    public Vector events = new Vector();

//frame offsets and images 
    private int[][] frameOffsetX;
    private int[][] frameOffsetY;
    private int[][] alienOffsetX;
    private int[][] alienOffsetY;

    private Image[] fontImages;
    /**
     * Smaller font used by the loading screen and the pause and settings dialogs.
     */
    private Image[] menuFont;
    private Image[] tileImages;
    private Image[] heroImages;
    /**
     * One 12-frame strip per alien kind in the current level; the ending state refills it with 7
     * strips.
     */
    private Image[][] alienImages;

    /**
     * Frames 16 and 17 of the hero strip, exposed through public fields for use outside this
     * class.
     */
    public Image enemyDyingImage;
    public Image enemyDeadImage;
    private Image hudFrameImage;
    private Image hudIconImage;
    private Image hudAlertImage;
    private Image ammoImageOne;
    private Image ammoImageTwo;
    private Image healthImageOne;
    private Image healthImageTwo;

    public static int screenWidth;
    public static int screenHeight;
    public static int tileSize;
    /**
     * Offset added to world coordinates when drawing; recomputed on each painted frame from the
     * hero position and clamped to the map edges.
     */
    public volatile int cameraX;
    public volatile int cameraY;
    /**
     * Pixel bounds of the tiles currently on screen, computed in paint(). updateGame() runs before
     * them in the same paint, so it culls enemies and events with the bounds of the previous
     * frame.
     */
    public volatile int minVisibleX;
    public volatile int maxVisibleX;
    public volatile int minVisibleY;
    public volatile int maxVisibleY;

    /**
     * Wrapped briefing text of the level; set to null when it is blank or once the fade-in after
     * it ends.
     */
    private String[] briefingLines;
    private String[] answerLines;
    private String[] creditsLines;
    /**
     * Ending story, wrapped into creditsLines when the ending state -4 begins.
     */
    private final String storyText = "After 3167 back to the earth, he places the crystal at the center of the great pyramid in Egypt. Suddenly, a strong beam of light emits from the top of the pyramid and shoots to the moon. The verification of Hubble Space Telescope reports that the alien base on the moon has been destroyed. 3167...You are the HERO of our home planet!";
    private String enteredPassword;

    /**
     * Event the hero last touched; read again when its text dialog or password check ends.
     */
    private AnimatedSprite currentEvent;

    /**
     * Y position of the first line in the scrolling text panels; lowering it moves the text up.
     */
    private int menuScroll;
    /**
     * Lowest menuScroll the text dialogs allow; drawPanel() draws scroll arrows only while it is
     * below 16.
     */
    private int menuScrollLimit;
    /**
     * Wrapped text shown in state 4, when the hero reaches the exit while keys remain.
     */
    private String[] errorStrings;
    /**
     * Result of the password check, shown in state -2.
     */
    private String resultText;
    /**
     * Frames the password result stays on screen before play resumes.
     */
    private int resultTimer;
    /**
     * Unparsed rest of the text being read; nextToken() takes tokens from its front.
     */
    private String dataString;

    /**
     * Set while key 2 or key 8 is held in a scrolling panel, and cleared on release or when the
     * panel closes.
     */
    private boolean scrollUp = false;
    private boolean scrollDown = false;
    /**
     * Index of the highlighted pause option, 0 to 2; it is also the first option drawn, so the
     * list scrolls with it.
     */
    private int menuSelection = 0;
    private final String[] pauseOptions = new String[]{"Resume game", "Settings", "Back to title"};
    /**
     * Index of the highlighted settings option, 0 or 1.
     */
    private int settingsSelection = 0;
    private final String[] settingsOptions = new String[]{"Sound", "Vibration"};

    /**
     * Copies both font strips from the midlet. Start state 0 matches no branch in updateGame() or
     * paint(), so nothing updates or draws until startLevel() runs.
     */
    public GameScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        fontImages = midlet.fontImages;
        menuFont = midlet.smallFontImages;
        thread = null;

        initScreenSize();
        state = 0;
    }

    /**
     * Fixed sizes that do not depend on the device; on displays wider than 128 pixels, paint()
     * also clips to a 128 by 128 area.
     */
    private void initScreenSize() {
        screenWidth = 96;
        screenHeight = 65;
        tileSize = 16;
    }

    /**
     * Parses, in a fixed order, the offset tables, then the level file's tile set and map, texts,
     * hero, alien kinds, enemies and events, reading each value with nextToken() or nextInt(). A
     * wrong token count shifts every later field, so the file layout and this order must match
     * exactly.
     */
    private void loadLevel() {
        // Empties the previous level's lists and images first, so objects from two levels never
        // mix.
        clearLevel();
        // Scratch slots reused by every record; 15 is the size of an enemy record, the largest
        // one.
        int[] values = new int[15];
        // Kept across loop passes, so an event whose text is "#" can take the lines of the event
        // parsed just before it.
        String[] labels = null;

        // frame offset tables for the hero and the aliens
        dataString = "1_14_3_1_3_5_14_5_1_3_1_13_7_12_"
                + "1_2_7_7_11_2_4_2_8_1_8_1_7_1_"
                + "11_3_8_1_4_3_13_3_2_3_8_5_9_"
                + "1_2_2_12_9_13_2_3_9_13_5_2_5_"
                + "8_9_9_1_1_1_13_10_14_1_2_10_13_"
                + "4_2_4_8_5_10_1_1_1_13_11_14_1_"
                + "2_11_14_6_1_6_11_6_5_1_2_1_11_"
                + "9_14_1_3_9_9_4_5_4_8_4_8_3_"
                + "5_3_9_6_8_3_7_6_13_9_2_9_8_"
                + "12_8_2_3_4_12_12_12_4_3_12";
        // First token is the row count of the hero offset table; each row then holds 8 x and y
        // pairs, with x before y.
        values[0] = nextInt();
        frameOffsetX = new int[values[0]][8];
        frameOffsetY = new int[values[0]][8];
        for (int i = 0; i < values[0]; i++) {
            for (int j = 0; j < 8; j++) {
                frameOffsetX[i][j] = nextInt();
                frameOffsetY[i][j] = nextInt();
            }
        }
        // The alien offset table follows with the same layout.
        values[0] = nextInt();
        alienOffsetX = new int[values[0]][8];
        alienOffsetY = new int[values[0]][8];
        for (int i = 0; i < values[0]; i++) {
            for (int j = 0; j < 8; j++) {
                alienOffsetX[i][j] = nextInt();
                alienOffsetY[i][j] = nextInt();
            }
        }
        // Releases the table text before the level file is read.
        dataString = null;
        System.gc();

        // The level file is named after the level index, so level 2 reads "/2.bin", and it is
        // parsed with the same underscore tokenizer.
        dataString = GameMIDlet.readUtfResource("/" + levelIndex + ".bin");
        System.out.println("Parsing Map...");
        // Tile count comes first and is read before the strip path; loadImageStrip takes values[0]
        // before the next loop reuses that slot.
        values[0] = nextInt();
        tileImages = GameMIDlet.loadImageStrip(nextToken(), tileSize, tileSize, values[0]);
        // Six map header values: slots 0 and 1 are tile coordinates scaled to pixels for TileMap,
        // and slots 3 and 4 size the grid.
        for (int i = 0; i < 6; i++) {
            values[i] = nextInt();
        }
        // Each loading stage ends with tickLoading(), so the bar visibly moves while parsing goes
        // on.
        tickLoading();
        // Indexed as [values[4]][values[3]] and filled row by row, one token per cell.
        char[][] mapData = new char[values[4]][values[3]];
        for (int i = 0; i < values[4]; i++) {
            int j;
            for (j = 0; j < values[3] - 1; j++) {
                mapData[i][j] = (char) nextInt();
            }
            mapData[i][j] = (char) nextInt();
        }
        map = new TileMap(this,
                values[0] * tileSize, values[1] * tileSize,
                values[3], values[4], values[5], values[2], mapData, tileImages);
        System.out.println("Finish");
        tickLoading();

        System.out.println("Parsing Error String...");
        // Briefing and locked-exit text are one token each, wrapped to 86 pixels, the width of the
        // text clip used when they are shown.
        briefingLines = GameMIDlet.wrapText(nextToken(), 86);
        errorStrings = GameMIDlet.wrapText(nextToken(), 86);
        System.out.println("Finish");
        tickLoading();

        System.out.println("Parsing Warrior ...");
        values[0] = nextInt();
        values[1] = nextInt();
        values[2] = nextInt();
        // Packs the three colour channels into one RGB int, so 255, 0, 0 gives 0xFF0000.
        int heroColor = values[0] * 256 * 256 + values[1] * 256 + values[2];
        // The hero strip has 25 frames; frames 16 to 24 are shared images for dying and dead
        // enemies, the HUD, and the ammo and health pickups.
        heroImages = GameMIDlet.loadImageStrip("/w0.png", tileSize, tileSize, 25);
        enemyDyingImage = heroImages[16];
        enemyDeadImage = heroImages[17];
        hudFrameImage = heroImages[18];
        hudIconImage = heroImages[19];
        hudAlertImage = heroImages[20];
        ammoImageOne = heroImages[21];
        ammoImageTwo = heroImages[22];
        healthImageOne = heroImages[23];
        healthImageTwo = heroImages[24];
        for (int i = 0; i < 11; i++) {
            values[i] = nextInt();
        }
        // The first two hero values are tile coordinates, scaled here to pixels.
        hero = new HomingTurret(this,
                values[0] * tileSize, values[1] * tileSize,
                values[2], values[3], values[4], values[5], values[6],
                values[7], values[8], values[9], values[10],
                heroImages, frameOffsetX[values[14]], frameOffsetY[values[14]], heroColor);
        System.out.println("Finish");
        tickLoading();

        System.out.println("Parsing Aliens ...");
        // Each alien kind gives an image id, which picks "/a<id>.png" and its offset row, and then
        // an RGB colour.
        int alienKindCount = nextInt();
        alienImages = new Image[alienKindCount][];
        int[] alienImageIds = new int[alienKindCount];
        int[] alienColors = new int[alienKindCount];
        for (int i = 0; i < alienKindCount; i++) {
            alienImageIds[i] = nextInt();
            alienImages[i] = GameMIDlet.loadImageStrip("/a" + alienImageIds[i] + ".png", tileSize, tileSize, 12);
            values[0] = nextInt();
            values[1] = nextInt();
            values[2] = nextInt();
            alienColors[i] = values[0] * 256 * 256 + values[1] * 256 + values[2];
        }
        tickLoading();
        // Each enemy record has 15 ints; values[8] selects the kind, which gives the image strip
        // and colour directly and the offset row through that kind's image id.
        int enemyCount = nextInt();
        for (int i = 0; i < enemyCount; i++) {
            for (int j = 0; j < 15; j++) {
                values[j] = nextInt();
            }
            enemies.addElement(new Enemy(this,
                    values[0] * tileSize, values[1] * tileSize,
                    values[2], values[3], values[4], values[5],
                    values[6], values[7], alienImages[values[8]],
                    values[9], values[10], values[11],
                    values[12], values[13], values[14],
                    alienOffsetX[alienImageIds[values[8]]],
                    alienOffsetY[alienImageIds[values[8]]],
                    alienColors[values[8]]));
        }
        System.out.println("Finish");
        tickLoading();

        System.out.println("Parsing Events ...");
        // Every event starts with five ints: kind, tile x, tile y and two tile indices. Kind 0
        // then adds one int and a text, kind 1 adds two tile indices and a text, and kinds 2 and
        // above add nothing.
        int eventCount = nextInt();
        for (int i = 0; i < eventCount; i++) {
            for (int j = 0; j < 5; j++) {
                values[j] = nextInt();
            }
            String eventText;
            if (values[0] == 0) {
                values[5] = nextInt();
                eventText = nextToken();
            } else if (values[0] >= 2) {
                // Kinds other than 0 pass 9999 as the first AnimatedSprite argument.
                values[5] = 9999;
                eventText = null;
                // Clears the carried-over lines, so keys and pickups have no text.
                labels = null;
            } else {
                values[5] = 9999;
                values[6] = nextInt();
                values[7] = nextInt();
                eventText = nextToken();
            }
            if (eventText != null) {
                // "#" reuses the text of the previous event
                if (eventText.trim().equals("#")) {
                    labels = ((AnimatedSprite) events.elementAt(events.size() - 1)).labels;
                } else {
                    labels = GameMIDlet.wrapText(eventText, 86);
                }
            }
            if (values[0] == 1) {
                // Kind 1 uses four tile images, kind 3 the two ammo frames, kind 4 the two health
                // frames, and every other kind two map tiles.
                events.addElement(new AnimatedSprite(values[5],
                        values[1] * tileSize, values[2] * tileSize, values[0],
                        labels, tileImages[values[3]], tileImages[values[4]],
                        tileImages[values[6]], tileImages[values[7]]));
            } else if (values[0] == 3) {
                events.addElement(new AnimatedSprite(values[5],
                        values[1] * tileSize, values[2] * tileSize, values[0],
                        labels, ammoImageOne, ammoImageTwo));
            } else if (values[0] == 4) {
                events.addElement(new AnimatedSprite(values[5],
                        values[1] * tileSize, values[2] * tileSize, values[0],
                        labels, healthImageOne, healthImageTwo));
            } else {
                events.addElement(new AnimatedSprite(values[5],
                        values[1] * tileSize, values[2] * tileSize, values[0],
                        labels, tileImages[values[3]], tileImages[values[4]]));
            }
        }
        System.out.println("Finish");
        tickLoading();
        // Frees the parsed level text once every record has been read.
        dataString = null;
        System.out.println("LoadedCount = " + loadedCount);
        System.gc();
    }

    /**
     * repaint() followed by serviceRepaints() makes paint() run at once during loading, so the bar
     * updates between stages. paint() skips updateGame() in state -1, so this cannot start
     * loadLevel() again from inside itself.
     */
    private void tickLoading() {
        loadedCount++;
        repaint();
        serviceRepaints();
    }

    /**
     * Returns the text before the first underscore and drops that text and the underscore. When no
     * underscore remains, it returns the rest without consuming it, so "7_ab" yields "7", then
     * "ab", then "ab" again.
     */
    private String nextToken() {
        int index = dataString.indexOf("_");
        if (index == -1) {
            return dataString;
        } else {
            String token = dataString.substring(0, index);
            dataString = dataString.substring(index + 1);
            return token;
        }
    }

    /**
     * A token that is not a decimal integer throws NumberFormatException, which is unchecked and
     * leaves loadLevel().
     */
    private int nextInt() {
        return Integer.parseInt(nextToken());
    }

    /**
     * Drops the level's map, hero, lists and image arrays; fonts, offset tables and text arrays
     * stay set.
     */
    private void clearLevel() {
        map = null;
        hero = null;
        playerShots.removeAllElements();
        enemyShots.removeAllElements();
        enemies.removeAllElements();
        events.removeAllElements();
        tileImages = null;
        heroImages = null;
        alienImages = null;
    }

    /**
     * Stops the current loop, shows the loading screen for stateTimer frames and starts a new loop
     * thread. That thread's run() calls updateGame() in state -1 and, after 3 frames, loads the
     * level on that thread.
     */
    public void startLevel(int i) {
        stopThread();
        levelIndex = i;
        state = -1;
        stateTimer = 3;
        loadedCount = 0;
        startThread();
    }

    /**
     * A briefing that is null, has no lines or has a blank first line goes straight to the fade-in
     * (state 5). Otherwise the briefing state -5 starts with the text at y 60, the bottom of the
     * panel, and scrolls it up.
     */
    private void startLevelAfterLoad() {
        loadLevel();
        if (briefingLines == null || briefingLines.length == 0 || briefingLines[0].trim().equals("")) {
            briefingLines = null;
            state = 5;
            transitionTimer = 8;
        } else {
            menuScroll = 60;
            state = -5;
            scrollUp = false;
            scrollDown = false;
        }
    }

    /**
     * Restores the state saved by pauseGame() and starts a new loop thread.
     */
    public void resumeGame() {
        state = savedState;
        startThread();
    }

    /**
     * Mission failure: 8 fade-out frames in state 6, then state -3 shows Mission Failed for
     * deathTimer frames before the menu.
     */
    public void startFadeOut() {
        state = 6;
        transitionTimer = 8;
        deathTimer = 6;
    }

    /**
     * Tests the tiles under the four corners of a pixel rectangle. Corners outside the grid count
     * as free, and the right and bottom corners are clamped to the last column and row. For x 20,
     * y 5 and a 16 by 16 box, columns 1 and 2 and rows 0 and 1 are tested.
     */
    public boolean isAreaFree(int x, int y, int width, int height) {
        int cornerCols[] = new int[4];
        int cornerRows[] = new int[4];
        // Java division truncates toward zero, so x values from -15 to -1 still give column 0.
        cornerCols[0] = cornerCols[2] = x / tileSize;
        cornerRows[0] = cornerRows[1] = y / tileSize;
        cornerCols[1] = cornerCols[3] = Math.min((x + width - 1) / tileSize, map.columns - 1);
        cornerRows[2] = cornerRows[3] = Math.min((y + height - 1) / tileSize, map.rows - 1);
        for (int corner = 0; corner < 4; corner++) {
            if (cornerCols[corner] < 0 || cornerCols[corner] >= map.columns || cornerRows[corner] < 0 || cornerRows[corner] >= map.rows || map.isPassable(cornerCols[corner], cornerRows[corner])) {
                continue;
            }
            return false;
        }

        return true;
    }

    /**
     * True when the hero overlaps the tile-sized square at the given pixel position.
     */
    private boolean heroTouches(int x, int y) {
        return rectsIntersect(hero.x, hero.y, hero.width, hero.height, x, y, tileSize, tileSize);
    }

    /**
     * Acts on the touched event by kind: 0 opens a text dialog, 1 waits for a key release before
     * password entry, 2 is a key picked up, 3 adds 15 ammo and 4 adds 10 health. Kinds 2 to 4 are
     * removed at once; other kinds do nothing here.
     */
    private void triggerEvent(AnimatedSprite mySprite) {
        currentEvent = mySprite;
        if(currentEvent.kind==0){
            state=2;
            scrollUp = false;
            scrollDown = false;
            menuScroll = 16;        
            answerLines = currentEvent.labels;
        }else if(currentEvent.kind==1){
            state=9;
            answerLines=currentEvent.labels;
            enteredPassword="";
        }else if(currentEvent.kind==2){
            // Removing a key lowers the count of kind 2 events that the exit check needs to reach
            // zero.
            events.removeElement(currentEvent);
        }else if(currentEvent.kind==3){
            events.removeElement(currentEvent);
            // Ammo is capped at hero.maxAmmo, which the HUD also uses as the ammo bar's full
            // value.
            hero.ammo=Math.min(hero.ammo+15,hero.maxAmmo);
        }else if(currentEvent.kind==4){
            events.removeElement(currentEvent);
            // Capped like ammo: with hp 95 and maxHp 100, the hero ends at 100.
            hero.hp=Math.min(hero.hp+10,hero.maxHp);            
        }
    }

    /**
     * Plays the shot effect when sound is on, then queues the bullet for the next update.
     */
    public void addPlayerShot(Bullet bullet) {
        playSoundEffects();
        playerShots.addElement(bullet);
    }

    public void addEnemyShot(Bullet bullet) {
        playSoundEffects();
        enemyShots.addElement(bullet);
    }

    /**
     * Moves the hero one step against its facing direction; used to push the hero off an event or
     * exit it has just touched so it does not retrigger at once.
     */
    private void pushHeroBack() {
        if (hero.direction == RIGHT) {
            hero.x += hero.dx;
        } else if (hero.direction == LEFT) {
            hero.x -= hero.dx;
        } else if (hero.direction == DOWN) {
            hero.y += hero.dy;
        } else if (hero.direction == UP) {
            hero.y -= hero.dy;
        } else if (hero.direction == RIGHTDOWN) {
            hero.y += hero.dy;
            hero.x += hero.dx;
        } else if (hero.direction == LEFTDOWN) {
            hero.y += hero.dy;
            hero.x -= hero.dx;
        } else if (hero.direction == RIGHTUP) {
            hero.y -= hero.dy;
            hero.x += hero.dx;
        } else if (hero.direction == LEFTUP) {
            hero.y -= hero.dy;
            hero.x -= hero.dx;
        }
    }

    /**
     * Overlap test for rectangles with their right and bottom edges excluded, so shapes that only
     * touch do not intersect: x 0 with width 16 against x 16 gives 0 + 16 > 16, which is false.
     * When both start at the same x, the else branch holds whenever the width is positive.
     */
    public boolean rectsIntersect(int rect1x1, int rect1y1, int rect1Width, int rect1Height, int rect2x1, int rect2y1, int rect2Width, int rect2Height) {
        boolean intersectX = false;
        if (rect1x1 < rect2x1) {
            if (rect1x1 + rect1Width > rect2x1) {
                intersectX = true;
            }
        } else {
            if (rect2x1 + rect2Width > rect1x1) {
                intersectX = true;
            }
        }

        boolean intersectY = false;

        if (rect1y1 < rect2y1) {
            if (rect1y1 + rect1Height > rect2y1) {
                intersectY = true;
            }
        } else {
            if (rect2y1 + rect2Height > rect1y1) {
                intersectY = true;
            }
        }

        return intersectX && intersectY;
    }

    /**
     * Advances the game by one frame in the current state; paint() calls it before drawing, and
     * run() calls it in the loading state.
     */
    public void updateGame() {
        if (state == 1) {

            // Order within a play frame: move everything, remove spent objects, resolve hits, then
            // check the exit and events, so collisions use positions after movement.
            hero.update();
            for (int i = 0; i < playerShots.size(); i++) {
                Bullet bullet = (Bullet) playerShots.elementAt(i);
                bullet.update();
            }
            // Removal runs in its own pass; i-- rechecks the index after removeElement, which
            // shifts the next bullet into it.
            for (int i = 0; i < playerShots.size(); i++) {
                Bullet bullet = (Bullet) playerShots.elementAt(i);
                if (bullet.state == 6) {
                    playerShots.removeElement(bullet);
                    i--;
                }
            }
            int i;
            for (i = 0; i < events.size(); i++) {
                AnimatedSprite sprite = (AnimatedSprite) events.elementAt(i);
                // Only events in the visible window animate; the y test allows one extra tile
                // above the window.
                if (sprite.x >= minVisibleX && sprite.x <= maxVisibleX && sprite.y >= minVisibleY - tileSize && sprite.y <= maxVisibleY) {
                    sprite.advance();
                }
            }

            for (i = 0; i < enemyShots.size(); i++) {
                Bullet bullet = (Bullet) enemyShots.elementAt(i);
                bullet.update();
            }
            for (i = 0; i < enemyShots.size(); i++) {
                Bullet bullet = (Bullet) enemyShots.elementAt(i);
                if (bullet.state == 6) {
                    enemyShots.removeElement(bullet);
                    i--;
                }
            }

            for (i = 0; i < enemies.size(); i++) {
                Enemy enemy = (Enemy) enemies.elementAt(i);
                if (enemy.x >= minVisibleX && enemy.x <= maxVisibleX && enemy.y >= minVisibleY - tileSize && enemy.y <= maxVisibleY) {
                    enemy.update();
                }
            }

            for (i = 0; i < enemies.size(); i++) {
                Enemy enemy = (Enemy) enemies.elementAt(i);
                if (enemy.state == 6) {
                    enemies.removeElement(enemy);
                    i--;
                }
            }
            // Hits count only while hero.state is 0. The box is centred on the 16-pixel tile, so
            // for a hero 10 pixels wide it starts at hero.x + 3.
            if (hero.state == 0) {
                for (i = 0; i < enemyShots.size(); i++) {
                    Bullet bullet = (Bullet) enemyShots.elementAt(i);
                    if (rectsIntersect(bullet.x, bullet.y, bullet.width, bullet.height,
                            hero.x + 8 - (hero.width / 2), hero.y + 8 - (hero.height / 2),
                            hero.width, hero.height)) {
                        hero.takeDamage(bullet.damage);
                        bullet.state = 6;
                        // takeDamage may end the mission and start the fade-out (state 6);
                        // returning stops the frame there.
                        if (state == 6) {
                            return;
                        }
                    }
                }

            }
            for (i = 0; i < enemies.size(); i++) {
                Enemy enemy = (Enemy) enemies.elementAt(i);
                // A bullet marked 6 here stays in playerShots until the next frame's removal pass,
                // so enemies later in this loop still test it in the same frame.
                if (enemy.x >= minVisibleX && enemy.x <= maxVisibleX && enemy.y >= minVisibleY - tileSize && enemy.y <= maxVisibleY && enemy.state == 0) {
                    for (int j = 0; j < playerShots.size(); j++) {
                        Bullet bullet = (Bullet) playerShots.elementAt(j);
                        if (rectsIntersect(bullet.x, bullet.y, bullet.width, bullet.height, enemy.x + 8 - (enemy.width / 2), enemy.y + 8 - (enemy.height / 2), enemy.width, enemy.height)) {
                            enemy.takeDamage(bullet.damage);
                            bullet.state = 6;
                        }
                    }

                    // Body contact damages both sides, each with the other's damage value.
                    if (hero.state == 0 && rectsIntersect(enemy.x + 8 - (enemy.width / 2), enemy.y + 8 - (enemy.height / 2), enemy.width, enemy.height, hero.x + 8 - (hero.width / 2), hero.y + 8 - (hero.height / 2), hero.width, hero.height)) {
                        enemy.takeDamage(hero.damage);
                        hero.takeDamage(enemy.damage);
                        if (state == 6) {
                            return;
                        }
                    }
                }
            }

            // Reaching the exit counts the keys that remain; with none left the level ends,
            // otherwise the locked-exit text appears.
            if (heroTouches(map.exitPosition[0], map.exitPosition[1])) {
                int keyCount = 0;
                for (i = 0; i < events.size(); i++) {
                    if (((AnimatedSprite) events.elementAt(i)).kind == 2) {
                        keyCount++;
                    }
                }
                if (keyCount == 0) {
                    // A non-negative map.nextLevel is saved as progress when it is higher than the
                    // stored checkpoint. A negative value marks the last level and leads to the
                    // ending story.
                    if (map.nextLevel >= 0) {
                        midlet.checkpoint = Math.max(midlet.checkpoint, map.nextLevel);
                        midlet.saveSettings();
                        state = 8;
                    } else {
                        state = 7;
                        deathTimer = 6;
                    }
                    transitionTimer = 8;

                } else {
                    // Opens the locked-exit dialog (state 4) with errorStrings at the top of the
                    // panel.
                    menuScroll = 16;
                    state = 4;
                }
                // Returning here skips the event checks for this frame.
                return;
            }
            // At most one event triggers per frame, the first touched one in list order.
            for (i = 0; i < events.size(); i++) {
                AnimatedSprite mySprite = (AnimatedSprite) events.elementAt(i);

                if (heroTouches(mySprite.x, mySprite.y)) {
                    triggerEvent(mySprite);
                    return;
                }
            }

            return;
        }
        // The briefing scrolls up 2 pixels per frame. Holding 2 adds 2 more, with a floor of 16 -
        // 10 × lines; holding 8 nets 2 back down, capped at 60. paint() ends the briefing once
        // menuScroll passes below that floor, which is -34 for 5 lines.
        if (state == -5) {
            if (scrollUp) {
                menuScroll = Math.max(menuScroll - 2, 16 - 10 * briefingLines.length);
            } else if (scrollDown) {
                menuScroll = Math.min(menuScroll + 4, 60);
            }
            menuScroll -= 2;
            return;
        }
        // The result stays for resultTimer frames. A correct code then removes the door event, and
        // a wrong one moves the hero back off it, before play resumes.
        if (state == -2) {
            if (resultTimer > 0) {
                resultTimer--;
                return;
            }
            if (enteredPassword.equals(answerLines[0])) {
                events.removeElement(currentEvent);
            } else {
                pushHeroBack();
            }
            hero.reset();
            state = 1;
            return;
        }
        // After deathTimer frames the loop stops, music resumes if sound is on and the menu
        // returns.
        if (state == -3) {
            if (deathTimer > 0) {
                deathTimer--;
                return;
            }
            stopThread();
            if (midlet.soundOn) {
                midlet.enableSound();
                midlet.playMusic();
            }
            midlet.showMenu();
            return;
        }
        // Waits stateTimer frames so the loading screen is drawn before the long load runs on this
        // loop thread.
        if (state == -1) {
            if (stateTimer > 0) {
                stateTimer--;
                return;
            }
            startLevelAfterLoad();
            return;
        }
        if (state == 12) {
            if (frameTimer > 0) {
                frameTimer--;
                return;
            }
            state = 1;
            return;
        }
        // One countdown serves all four fades; when it reaches 0, each state moves to its own next
        // state.
        if (state == 5 || state == 6 || state == 7 || state == 8) {
            if (transitionTimer > 0) {
                transitionTimer--;
                return;
            }
            // End of the fade-in: play starts and the briefing text is freed.
            if (state == 5) {
                state = 1;
                briefingLines = null;
            } else if (state == 6) {
                state = -3;
            } else if (state == 7) {
                // Ending: the level is cleared, the story is wrapped for scrolling from y 60, and
                // 7 strips are loaded, the hero strip first and then alien strips 0 to 5.
                state = -4;
                if (midlet.soundOn) {
                    midlet.enableSound();
                    midlet.playMusic();
                }
                clearLevel();
                creditsLines = GameMIDlet.wrapText(storyText, 86);
                blinkFrame = 0;
                menuScroll = 60;
                menuScrollLimit = 100;
                alienImages = new Image[7][];
                alienImages[0] = GameMIDlet.loadImageStrip("/w0.png", tileSize, tileSize, 12);
                for (int i = 0; i < 6; i++) {
                    alienImages[i + 1] = GameMIDlet.loadImageStrip("/a" + i + ".png", tileSize, tileSize, 12);
                }
            } else {
                // state 8 is only entered from the exit of a level whose map.nextLevel is not
                // negative.
                startLevel(map.nextLevel);
            }
            return;
        }
        // Ending frame: the credits scroll up 2 pixels per frame; paint() returns to the menu once
        // they have passed the top.
        if (state == -4) {
            blinkFrame = (blinkFrame + 1) % 2;
            menuScroll -= 2;
        }
    }

    /**
     * Runs one logic step and then draws the current state: the world with the HUD and overlays
     * for positive states, full-screen panels for negative ones, and the pause or settings dialog
     * on top.
     */
    public void paint(Graphics g) {
        if (getWidth() > 128) {
            g.setClip(0, 0, 128, 128);
        }
        // In state -1, run() updates instead. The repaints forced by tickLoading() during loading
        // therefore never call updateGame() from here.
        if (state != -1) {
            updateGame();
        }
        // the pause and settings dialogs draw over the state they interrupted
        int shownState = state == 10 || state == 11 ? savedState : state;
        // Every positive state draws the world, including dialogs, fades and the blinking exit
        // marker.
        if (shownState > 0) {
            if (shownState == 5) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Fade-in clip grows from the centre. With a 96 by 65 screen, each step moves the
                // corner 6 and 4 pixels and adds 12 by 8 to the size: a timer of 8 gives an empty
                // clip at (48, 32), 4 gives 48 by 32 at (24, 16), and 0 gives 96 by 64.
                g.setClip(transitionTimer * (screenWidth / 16),
                        transitionTimer * (screenHeight / 16),
                        (8 - transitionTimer) * (screenWidth / 8),
                        (8 - transitionTimer) * (screenHeight / 8));
            } else if (shownState == 7 || shownState == 6 || shownState == 8) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Fade-out uses the same steps in reverse, shrinking the clip toward the centre as
                // the timer falls.
                g.setClip((8 - transitionTimer) * (screenWidth / 16),
                        (8 - transitionTimer) * (screenHeight / 16),
                        transitionTimer * (screenWidth / 8),
                        transitionTimer * (screenHeight / 8));
            }
            
            // Centres the hero in the area right of the 16-pixel HUD column: cameraX is 32 -
            // hero.x, so a hero at x 100 gives -68. It is then clamped so the view never goes past
            // the map edges.
            cameraX = (screenWidth - tileSize) / 2 - hero.x - tileSize / 2;
            cameraY = screenHeight / 2 - hero.y - tileSize / 2;
            if (cameraX > 0) {
                cameraX = 0;
            } else if (cameraX < screenWidth - map.columns * tileSize - tileSize) {
                cameraX = screenWidth - map.columns * tileSize - tileSize;
            }
            if (cameraY > 0) {
                cameraY = 0;
            } else if (cameraY < screenHeight - map.rows * tileSize) {
                cameraY = screenHeight - map.rows * tileSize;
            }
            // Tile-aligned window of visible pixels with one extra column on the left. With
            // cameraX -68, minVisibleX is 3 × 16 = 48 and maxVisibleX is at most 11 × 16 = 176.
            minVisibleX = Math.max(0, (-tileSize - cameraX) / tileSize) * tileSize;
            maxVisibleX = Math.min(map.columns, (screenWidth - cameraX) / tileSize + 1) * tileSize;
            minVisibleY = Math.max(0, -cameraY / tileSize) * tileSize;
            maxVisibleY = Math.min(map.rows, (screenHeight - cameraY) / tileSize + 1) * tileSize;

            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // Shifts the world right by one tile so it starts beyond the HUD column.
            cameraX += tileSize;
            g.translate(cameraX, cameraY);
            // Draw order sets layering: map, events, bullets, enemies, then the hero on top.
            map.draw(g);
            int k;
            for (k = 0; k < events.size(); k++) {
                AnimatedSprite mySprite = (AnimatedSprite) events.elementAt(k);
                if (mySprite.x >= minVisibleX - tileSize && mySprite.x <= maxVisibleX && mySprite.y >= minVisibleY - tileSize && mySprite.y <= maxVisibleY) {
                    mySprite.draw(g);
                }
            }

            for (k = 0; k < playerShots.size(); k++) {
                Bullet bullet = (Bullet) playerShots.elementAt(k);
                bullet.draw(g);
            }

            for (k = 0; k < enemyShots.size(); k++) {
                Bullet bullet = (Bullet) enemyShots.elementAt(k);
                bullet.draw(g);
            }

            for (k = 0; k < enemies.size(); k++) {
                Enemy enemy = (Enemy) enemies.elementAt(k);
                if (enemy.x >= minVisibleX - tileSize && enemy.x <= maxVisibleX && enemy.y >= minVisibleY - tileSize && enemy.y <= maxVisibleY) {
                    enemy.draw(g);
                }
            }

            hero.draw(g);
            // Undoes the world translation before the HUD is drawn over the left 16 pixels.
            g.translate(-cameraX, -cameraY);
            g.setClip(0, 0, tileSize, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, tileSize, screenHeight);
            
            // side HUD: health and ammo bars
            g.drawImage(hudFrameImage, -2, -1, Graphics.TOP | Graphics.LEFT);
            // The alert icon and the ammo frame appear only for a hero with ammo capacity.
            if (hero.maxAmmo > 0) {
                g.drawImage(hudAlertImage, 0, screenHeight / 2, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0xe4ff);
            g.drawRect(1, 1, tileSize - 3, screenHeight - 3);
            g.drawLine(1, screenHeight / 2, tileSize - 2, screenHeight / 2);
            g.drawRect(4, 13, 7, 16);
            if (hero.maxAmmo > 0) {
                g.drawRect(4, 45, 7, 16);
            }
            // Each bar is a fixed 13-pixel stack of green, yellow and orange bands; black is then
            // painted over it from the top to show what is missing.
            g.setColor(0x1beb09);
            g.fillRect(6, 15, 4, 4);
            g.fillRect(6, 47, 4, 4);
            g.setColor(0xf5f403);
            g.fillRect(6, 19, 4, 4);
            g.fillRect(6, 51, 4, 4);
            g.setColor(0xd34c01);
            g.fillRect(6, 23, 4, 5);
            g.fillRect(6, 55, 4, 5);
            g.setColor(0);
            // Covered height is the missing share of 13 pixels: maxHp 40 and hp 10 give 30 × 13 /
            // 40 = 9 pixels. Math.max keeps it at 0 when hp is above max.
            g.fillRect(6, 15, 4, Math.max(0, (hero.maxHp - hero.hp) * 13 / hero.maxHp));
            if (hero.maxAmmo > 0) {
                // Same cover for ammo, scaled by maxAmmo; when maxAmmo is 0 the whole bar is
                // blacked out so there is no division by zero.
                g.fillRect(6, 47, 4, Math.max(0, (hero.maxAmmo - hero.ammo) * 13 / hero.maxAmmo));
            } else {
                g.setColor(0);
                g.fillRect(6, 47, 4, 13);
            }
            g.setClip(0, 0, screenWidth, screenHeight);

            // Text dialogs scroll 8 pixels per frame while 2 or 8 is held, staying between
            // menuScrollLimit and 16.
            if (shownState == 2 || shownState == 4) {
                if (scrollUp) {
                    menuScroll = Math.min(menuScroll + 8, 16);
                } else if (scrollDown) {
                    menuScroll = Math.max(menuScroll - 8, menuScrollLimit);
                }
                drawBackdrop(g);
                String[] lines = shownState == 2 ? answerLines : errorStrings;
                g.setClip(4, 16, 86, 44);
                int lineY = menuScroll;
                for (k = 0; k < lines.length; k++) {
                    GameMIDlet.drawText(lines[k], 4, lineY, fontImages, g);
                    lineY += 10;
                }

                // The limit is set while at the top, from how far the text exceeds the 44-pixel
                // view: 6 lines give 16 - 16 = 0, and 3 lines give 30, which Math.min caps at 16,
                // so they cannot scroll.
                if (menuScroll == 16) {
                    menuScrollLimit = Math.min(16, 16 - (10 * lines.length - 44));
                }
                g.setClip(0, 0, screenWidth, screenHeight);
            } else if (shownState == 3) {
                // Password entry shows the digits typed so far between brackets.
                drawBackdrop(g);
                GameMIDlet.drawText("Enter Password:", 5, 20, fontImages, g);
                GameMIDlet.drawText(enteredPassword, 36, 36, fontImages, g);
                GameMIDlet.drawText("[", 31, 36, fontImages, g);
                GameMIDlet.drawText("]", 64, 36, fontImages, g);
            } else if (shownState == 12) {
                if (frameTimer % 3 == 0) {
                    drawTargetMarker(g);
                }
            } else if (shownState == 5 || shownState == 7 || shownState == 6 || shownState == 8) {
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        } else if (shownState == -5) {

            // Briefing panel. Reaching the floor ends it here, in paint(), and starts the same
            // fade-in as skipping it.
            drawPanel(g);

            g.setClip(4, 16, 86, 44);
            int lineY = menuScroll;
            if (briefingLines != null) {
                for (int j = 0; j < briefingLines.length; j++) {
                    GameMIDlet.drawText(briefingLines[j], 4, lineY, fontImages, g);
                    lineY += 10;
                }

                if (menuScroll == 16) {
                    menuScrollLimit = Math.min(16, 16 - (10 * briefingLines.length - 44));
                }
            }
            if (menuScroll < 16 - 10 * briefingLines.length) {
                scrollUp = false;
                scrollDown = false;
                state = 5;
                transitionTimer = 8;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        } else if (shownState == -2) {
            if (resultText.equals("Certified")) {
                GameMIDlet.drawText(resultText, 25, 50, fontImages, g);
            } else {
                GameMIDlet.drawText(resultText, 13, 50, fontImages, g);
            }
        } else if (shownState == -3) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.translate(-17, -30);
            drawMissionFrame(g, 0xfffa00);
            GameMIDlet.drawText("Mission Failed", 30, 56, fontImages, g);
            g.translate(17, 30);
        } else if (shownState == -1) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.translate(-17, -20);
            drawMissionFrame(g, 0xbeff);
            g.setColor(0xbeff);
            GameMIDlet.drawText(MenuScreen.missionNames[levelIndex], 20, 24, menuFont, g);
            g.drawRect(28, 51, 72, 4);
            g.fillRect(29, 52, 10 * loadedCount, 3);
            GameMIDlet.drawText("Loading...", 43, 61, menuFont, g);
            g.translate(17, 20);
        }
        // Pause dialog over the frozen scene: the selected option and up to two options after it.
        // The index tests stop at 2, the last option.
        if (state == 10) {
            g.translate(-15, -22);
            drawDialogBox(g);
            GameMIDlet.drawText("Paused", 46, 30, menuFont, g);
            g.setClip(24, 40, 80, 28);
            GameMIDlet.drawText(pauseOptions[menuSelection], 24, 49, menuFont, g);
            if (menuSelection + 1 <= 2) {
                GameMIDlet.drawText(pauseOptions[menuSelection + 1], 24, 64, menuFont, g);
            }
            if (menuSelection + 2 <= 2) {
                GameMIDlet.drawText(pauseOptions[menuSelection + 2], 24, 79, menuFont, g);
            }
            g.translate(15, 22);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(2, 54, 38, 10);
            g.setColor(0xbeff);
            g.drawRect(2, 54, 38, 10);
            g.drawLine(2, 64, 94, 64);
            GameMIDlet.drawText("SELECT", 4, 56, menuFont, g);
            return;
        }
        // Settings dialog: lists the options from the selected one down, each with its current on
        // or off value read from the midlet.
        if (state == 11) {
            g.translate(-15, -22);
            drawDialogBox(g);
            GameMIDlet.drawText("Settings", 43, 30, menuFont, g);
            g.setClip(24, 40, 80, 28);
            int j = 0;
            for (int k = settingsSelection; k <= 1; k++) {
                String s = settingsOptions[k];
                String text;
                if (k == 0) {
                    text = midlet.soundOn ? s + " on" : s + " off";
                } else {
                    text = midlet.vibraOn ? s + " on" : s + " off";
                }
                GameMIDlet.drawText(text, 24, 49 + j, menuFont, g);
                j += 15;
            }
            g.translate(15, 22);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(2, 54, 38, 10);
            g.fillRect(67, 54, 28, 10);
            g.setColor(0xbeff);
            g.drawRect(2, 54, 38, 10);
            g.drawRect(67, 54, 27, 10);
            g.drawLine(2, 64, 94, 64);
            GameMIDlet.drawText("SELECT", 4, 56, menuFont, g);
            GameMIDlet.drawText("BACK", 70, 56, menuFont, g);
            return;
        }
        // Ending credits. Once the last line has scrolled above the top (lineY < 0), paint()
        // itself stops the loop, frees the ending data and returns to the menu.
        if (shownState == -4) {
            drawPanel(g);

            g.setClip(4, 16, 86, 44);
            int lineY = menuScroll;
            for (int j = 0; j < creditsLines.length; j++) {
                GameMIDlet.drawText(creditsLines[j], 4, lineY, fontImages, g);
                lineY += 10;
            }
            lineY += 10;
            GameMIDlet.drawText("Powered By:", 4, lineY, fontImages, g);
            lineY += 10;
            GameMIDlet.drawText("     Orbit Soft", 4, lineY, fontImages, g);
            lineY += 30;
            GameMIDlet.drawText("     Thank You!", 0, lineY, fontImages, g);
            lineY += 10;
            g.setClip(0, 0, 128, 128);
            if (lineY < 0) {
                stopThread();
                if (midlet.soundOn) {
                    midlet.enableSound();
                    midlet.playMusic();
                }
                alienImages = null;
                creditsLines = null;
                System.gc();
                midlet.showMenu();
            }
        }
    }

    /**
     * Frame for the pause and settings dialogs in fixed coordinates; callers translate by (-15,
     * -22) before calling it.
     */
    private void drawDialogBox(Graphics g) {
        g.setColor(0);
        g.fillRect(17, 22, 93, 70);
        g.setColor(0xbeff);
        g.drawRect(17, 22, 93, 70);
        g.drawLine(18, 23, 26, 23);
        g.drawLine(18, 24, 27, 24);
        g.drawLine(18, 25, 109, 25);
        g.drawLine(18, 89, 109, 89);
        g.fillRect(18, 85, 11, 8);
        g.drawLine(18, 39, 109, 39);
        g.drawRect(22, 45, 88, 13);
        g.setColor(0);
        g.fillRect(18, 87, 10, 2);
        g.fillRect(21, 90, 2, 2);
        g.drawLine(24, 90, 24, 91);
        g.drawLine(26, 90, 26, 91);
    }

    /**
     * Boxed frame shared by the loading screen (blue) and the failure screen (yellow); it also
     * sets the small font.
     */
    private void drawMissionFrame(Graphics g, int boxColor) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(GameMIDlet.smallFont);
        g.setColor(boxColor);
        g.drawRect(18, 43, 93, 35);
        g.drawLine(19, 44, 27, 44);
        g.drawLine(19, 45, 28, 45);
        g.drawLine(19, 46, 110, 46);
        g.drawLine(30, 74, 101, 74);
        g.fillRect(19, 70, 11, 8);
        g.fillRect(102, 70, 9, 8);
        g.setColor(0);
        g.fillRect(19, 72, 10, 2);
        g.fillRect(103, 71, 8, 3);
        g.fillRect(23, 75, 2, 3);
        g.drawLine(26, 75, 26, 77);
        g.drawLine(28, 75, 28, 77);
    }

    /**
     * Yellow-bordered panel behind the scrolling text screens.
     */
    private void drawPanel(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xfffa00);
        g.fillRect(1, 1, 126, 7);
        g.fillRect(1, 121, 126, 6);
        g.fillRect(2, 11, 31, 2);
        g.drawLine(1, 8, 1, 120);
        g.drawLine(126, 8, 126, 120);
        
        g.setColor(0);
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

        // Scroll arrows appear only when the text is taller than the view: the up arrow unless at
        // the top, and the down arrow unless at the limit.
        if (menuScrollLimit < 16) {
            g.drawLine(90, 13, 90, 58);
            if (menuScroll != 16) {
                g.drawLine(90, 9, 90, 9);
                g.drawLine(89, 10, 91, 10);
                g.drawLine(88, 11, 92, 11);
            }
            if (menuScroll != menuScrollLimit) {
                g.drawLine(88, 57, 92, 57);
                g.drawLine(89, 58, 91, 58);
                g.drawLine(90, 59, 90, 59);
            }
        }
        g.setColor(0xfffa00);
        g.drawRect(0, 0, 95, 64);
    }

    /**
     * Text dialogs and briefing share one panel.
     */
    private void drawBackdrop(Graphics g) {
        drawPanel(g);
    }

    /**
     * Arrow pointing from the hero toward the exit. xx > 0 means the exit is to the right, and yy
     * > 0 means it is above, since screen y grows downward. Within 32 pixels on the other axis a
     * straight arrow is drawn, otherwise a diagonal one, and nothing is drawn when both are 0.
     */
    private void drawTargetMarker(Graphics g) {
        int xx = map.exitPosition[0] - hero.x;
        int yy = hero.y - map.exitPosition[1];
        g.translate(0, 16);
        if (xx < 0 && Math.abs(yy) <= 32) {
            g.setColor(0xff0000);
            g.drawLine(3, 56, 3, 56);
            g.drawLine(4, 55, 4, 57);
            g.drawLine(5, 54, 5, 58);
            g.drawLine(6, 53, 6, 59);
            g.setColor(0);
            g.drawLine(2, 56, 7, 52);
            g.drawLine(2, 56, 7, 60);
            g.drawLine(7, 52, 7, 60);
        } else if (xx > 0 && Math.abs(yy) <= 32) {
            g.setColor(0xff0000);
            g.drawLine(121, 53, 121, 59);
            g.drawLine(122, 54, 122, 58);
            g.drawLine(123, 55, 123, 57);
            g.drawLine(124, 56, 124, 56);
            g.setColor(0);
            g.drawLine(125, 56, 120, 52);
            g.drawLine(125, 56, 120, 60);
            g.drawLine(120, 52, 120, 60);
        } else if (yy < 0 && Math.abs(xx) <= 32) {
            g.setColor(0xff0000);
            g.drawLine(64, 109, 64, 109);
            g.drawLine(63, 108, 65, 108);
            g.drawLine(62, 107, 66, 107);
            g.drawLine(61, 106, 67, 106);
            g.setColor(0);
            g.drawLine(64, 110, 60, 105);
            g.drawLine(64, 110, 68, 105);
            g.drawLine(60, 105, 68, 105);
        } else if (yy > 0 && Math.abs(xx) <= 32) {
            g.setColor(0xff0000);
            g.drawLine(64, 3, 64, 3);
            g.drawLine(63, 4, 65, 4);
            g.drawLine(62, 5, 66, 5);
            g.drawLine(61, 6, 67, 6);
            g.setColor(0);
            g.drawLine(64, 2, 60, 7);
            g.drawLine(64, 2, 68, 7);
            g.drawLine(60, 7, 68, 7);
        } else if (xx < 0 && yy > 0) {
            g.setColor(0xff0000);
            g.drawLine(3, 3, 3, 6);
            g.drawLine(4, 3, 4, 5);
            g.drawLine(5, 3, 5, 4);
            g.drawLine(6, 3, 6, 3);
            g.setColor(0);
            g.drawLine(2, 2, 7, 2);
            g.drawLine(2, 2, 2, 7);
            g.drawLine(3, 7, 7, 3);
        } else if (xx < 0 && yy < 0) {
            g.setColor(0xff0000);
            g.drawLine(3, 109, 3, 106);
            g.drawLine(4, 109, 4, 107);
            g.drawLine(5, 109, 5, 108);
            g.drawLine(6, 109, 6, 109);
            g.setColor(0);
            g.drawLine(2, 110, 2, 105);
            g.drawLine(2, 110, 7, 110);
            g.drawLine(3, 105, 7, 109);
        } else if (xx > 0 && yy > 0) {
            g.setColor(0xff0000);
            g.drawLine(125, 3, 125, 6);
            g.drawLine(124, 3, 124, 5);
            g.drawLine(123, 3, 123, 4);
            g.drawLine(122, 3, 122, 3);
            g.setColor(0);
            g.drawLine(126, 2, 121, 2);
            g.drawLine(126, 2, 126, 7);
            g.drawLine(121, 3, 125, 7);
        } else if (xx > 0 && yy < 0) {
            g.setColor(0xff0000);
            g.drawLine(125, 109, 125, 106);
            g.drawLine(124, 109, 124, 107);
            g.drawLine(123, 109, 123, 108);
            g.drawLine(122, 109, 122, 109);
            g.setColor(0);
            g.drawLine(126, 110, 126, 105);
            g.drawLine(126, 110, 121, 110);
            g.drawLine(121, 109, 125, 105);
        }
        g.translate(0, -16);
    }

    /**
     * Key -6 confirms (the key labelled SELECT) in every state. Key -7 pauses in every state
     * except pause and settings, where it is handled inside.
     */
    public void keyPressed(int key) {
        if (state == 11 || state == 10 || key != -7) {
            if (state == 1) {
                if (key == -6) {
                    midlet.pauseGame();
                } else {
                    // In play, every other key goes to the hero with pressed set to true, as both
                    // the game action and the raw code.
                    hero.onKey(getGameAction(key), key, true);
                }
            } else if (state == 2 || state == 4) {
                if (key == -6) {
                    if (state == 2) {
                        answerLines = null;
                        // readCount counts how many more times this text event can be read; at 0
                        // it is removed.
                        currentEvent.readCount--;
                        if (currentEvent.readCount <= 0) {
                            events.removeElement(currentEvent);
                        }
                    }
                    // The hero steps back and is reset before play resumes, so it no longer
                    // touches the event.
                    pushHeroBack();
                    hero.reset();
                    state = 1;
                    return;
                }

                getGameAction(key);
                if (key == Canvas.KEY_NUM2) {
                    scrollUp = true;
                } else if (key == Canvas.KEY_NUM8) {
                    scrollDown = true;
                }
            } else if (state == -5) {
                // Skips the rest of the briefing and starts the fade-in.
                if (key == -6) {
                    scrollUp = false;
                    scrollDown = false;
                    state = 5;
                    transitionTimer = 8;
                } else {
                    getGameAction(key);
                    if (key == Canvas.KEY_NUM2) {
                        scrollUp = true;
                    } else if (key == Canvas.KEY_NUM8) {
                        scrollDown = true;
                    }
                }
            } else if (state == 10) {
                if (key == -6) {
                    // Resume returns to the interrupted state; the loop kept running while paused,
                    // so no thread is restarted.
                    if (menuSelection == 0) {
                        state = savedState;
                        if (midlet.soundOn) {
                            midlet.enableSound();
                        }
                    } else if (menuSelection == 1) {
                        state = 11;
                        settingsSelection = 0;
                    } else {
                        // Back to title: clearing thread makes run() end after its current wait.
                        thread = null;
                        if (midlet.soundOn) {
                            midlet.enableSound();
                            midlet.playMusic();
                        }
                        midlet.showScreen();
                    }
                } else {
                    int gameAction = getGameAction(key);

                    if (key == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                        menuSelection = Math.max(menuSelection - 1, 0);

                    } else if (key == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                        menuSelection = Math.min(menuSelection + 1, 2);

                    }
                }
            } else if (state == 11) {
                if (key == -6) {
                    // Each toggle is saved at once; turning vibration on gives a test vibration.
                    if (settingsSelection == 0) {
                        midlet.soundOn = !midlet.soundOn;
                        if (midlet.soundOn) {
                            midlet.enableSound();
                        }
                        midlet.saveSettings();
                    } else if (settingsSelection == 1) {
                        midlet.vibraOn = !midlet.vibraOn;
                        if (midlet.vibraOn) {
                            midlet.vibrate();
                        }
                        midlet.saveSettings();
                    }
                } else if (key == -7) {
                    // BACK returns straight to the game state, not to the pause dialog.
                    state = savedState;
                } else {
                    int gameAction = getGameAction(key);
                    if (key == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                        settingsSelection = Math.max(settingsSelection - 1, 0);
                    } else if (key == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                        settingsSelection = Math.min(settingsSelection + 1, 1);
                    }
                }
            }
        } else {
            midlet.pauseGame();
        }
    }

    /**
     * Mirrors keyPressed() for release: key 5 also closes dialogs and the briefing, releasing 2 or
     * 8 stops scrolling, and digits feed the password.
     */
    public void keyReleased(int key) {
        if (state == 11 || state == 10 || key != -7) {
            if (state == 1) {
                if (key == -6) {
                    return;
                }
                // In play, releases go to the hero with pressed set to false; the release of -6 is
                // ignored.
                hero.onKey(getGameAction(key), key, false);
            } else if (state == 2 || state == 4) {
                if (key == Canvas.KEY_NUM5) {

                    if (state == 2) {
                        answerLines = null;
                        currentEvent.readCount--;
                        if (currentEvent.readCount <= 0) {
                            events.removeElement(currentEvent);
                        }
                    }
                    pushHeroBack();
                    hero.reset();
                    state = 1;
                    return;
                }
                getGameAction(key);
                if (key == Canvas.KEY_NUM2) {
                    scrollUp = false;
                } else if (key == Canvas.KEY_NUM8) {
                    scrollDown = false;
                }
            } else if (state == -5) {
                if (key == Canvas.KEY_NUM5) {
                    scrollUp = false;
                    scrollDown = false;
                    state = 5;
                    transitionTimer = 8;
                } else {
                    getGameAction(key);
                    if (key == Canvas.KEY_NUM2) {
                        scrollUp = false;
                    } else if (key == Canvas.KEY_NUM8) {
                        scrollDown = false;
                    }
                }
            } else if (state == 3) {
                // Digits are read on release; a digit key's code is its character, so key 53
                // appends '5'.
                if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                    enteredPassword = enteredPassword + (char) key;
                    if (enteredPassword.length() == 4) {
                        if (enteredPassword.equals(answerLines[0])) {
                            resultText = "Certified";
                        } else {
                            resultText = "Access Denied";
                        }
                        repaint();
                        serviceRepaints();
                        state = -2;
                        resultTimer = 6;
                    }
                }
            } else if (state == 9) {
                state = 3;
            }
        }
    }

    /**
     * Pauses when the canvas is hidden, unless it is already paused or on the failure or ending
     * screen.
     */
    protected void hideNotify() {
        if (state != -3 && state != -4 && state != 10) {
            midlet.pauseGame();
        }
    }

    /**
     * Synchronized on this canvas, the same monitor run() waits on; sound is stopped while the new
     * loop thread starts and enabled again after.
     */
    synchronized void startThread() {
        midlet.stopSound();
        thread = new Thread(this);
        thread.start();
        midlet.enableSound();
    }

    /**
     * Keeps the real state in savedState only when the dialogs are not already showing, then opens
     * the pause dialog with the first option selected.
     */
    synchronized void pauseGame() {
        if (state != 10 && state != 11) {
            savedState = state;
        }
        state = 10;
        menuSelection = 0;
        midlet.stopSound();
    }

    /**
     * The old loop is not woken, so it ends at its next check, after at most one frame's wait.
     */
    synchronized void stopThread() {
        thread = null;
        midlet.stopSound();
    }

    /**
     * Fixed-rate loop aiming at 150 ms per frame: optional update, synchronous repaint, lights,
     * then waiting out the rest of the frame.
     */
    public void run() {
        int delay = 150;
        Thread t = Thread.currentThread();
        try {
            long l;
            while (t == thread) {
                l = System.currentTimeMillis();
                // Only the loading state is updated here, because paint() skips updateGame() in
                // that state.
                if (state == -1) {
                    updateGame();
                }
                repaint();
                serviceRepaints();

                midlet.flashLights();
                // Requests garbage collection only on frames whose start time in milliseconds is a
                // multiple of 5000.
                if (l % 5000 == 0) {
                    System.gc();
                }
                l = System.currentTimeMillis() - l;
                // A frame that took 40 ms waits 110 ms; a frame of 150 ms or more goes on without
                // waiting.
                if (l < delay) {
                    synchronized (this) {
                        this.wait(delay - l);
                    }
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Plays the sound effect only when sound is enabled in the midlet.
     */
    public void playSoundEffects() {
        if (midlet.soundOn) {
            midlet.playEffect();
        }
    }

    /**
     * Vibrates only when vibration is enabled in the midlet.
     */
    public void vibrateIfEnabled() {
        if (midlet.vibraOn) {
            midlet.vibrate();
        }
    }
}
