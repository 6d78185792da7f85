/*
 * Plays mission 1 from its level file through the emulator rule and checks loading, the briefing,
 * movement and wall sliding, the collision helpers, aiming, firing, bullets and the pause dialog,
 * including pauses that come from the phone itself. The collision helpers and the bullet's update
 * are called directly by reflection, while movement is driven with held keys and awaited.
 * Positions are pixels at 16 per tile, so the hero's start at column 2, row 4 is (32, 64).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Mission 1 (level file /0.bin): a 20x10 walled map, the hero at column 2, row 4. */
public class PlayTest {
    @Rule
    public final Phone phone = new Phone();

    private int hero(String field) {
        return Phone.getInt(phone.hero(), field);
    }

    @Test
    public void missionLoadsBriefsFadesInThenHeroMovesAndFires() {
        // 5 starts a new game and 5 again picks the first mission. This test does not use play, so
        // the briefing can be checked.
        phone.press('5', '5');
        Phone.await("briefing", () -> phone.screen() == phone.game() && phone.state() == -5);
        Object game = phone.game();
        assertEquals(7, Phone.getInt(game, "loadedCount"));
        // the briefing drifts up by itself, and 8 scrolls it back
        Phone.await("briefing scrolled", () -> Phone.getInt(game, "menuScroll") < 40);
        phone.hold('8');
        Phone.await("briefing back", () -> Phone.getInt(game, "menuScroll") >= 50);
        phone.release('8');
        // 5 ends the briefing into state 5, which comes before play (state 1).
        phone.press('5');
        assertEquals(5, phone.state());
        Phone.await("play", () -> phone.state() == 1);

        // Holding 6 walks right from x 32. One press of 5 fires, and one shot leaves 19.
        phone.hold('6');
        Phone.await("hero moved", () -> hero("x") >= 40);
        phone.release('6');
        phone.press('5');
        assertEquals(19, hero("ammo"));
    }

    @Test
    public void levelFileIsParsedIntoMapHeroEnemiesAndEvents() {
        phone.play(0);
        Object game = phone.game();
        Object map = Phone.get(game, "map");
        assertEquals(20, Phone.getInt(map, "columns"));
        assertEquals(10, Phone.getInt(map, "rows"));
        // exitPosition is in pixels: column 17 and row 4, each times 16.
        assertArrayEquals(new int[] {17 * 16, 4 * 16}, (int[]) Phone.get(map, "exitPosition"));
        assertEquals(1, Phone.getInt(map, "nextLevel"));
        assertEquals(2, Phone.getInt(map, "solidTile"));
        assertEquals(30, hero("maxHp"));
        assertEquals(40, hero("maxAmmo"));
        assertEquals(2, ((Vector<?>) Phone.get(game, "enemies")).size());
        Vector<?> events = (Vector<?>) Phone.get(game, "events");
        // Events are stored in the file's order with kinds 0 to 4: the text, the door, then the
        // pickups. The text has readCount 2, and the door's label is its code.
        for (int kind = 0; kind < 5; kind++) {
            assertEquals(kind, Phone.getInt(events.elementAt(kind), "kind"));
        }
        assertEquals(2, Phone.getInt(events.elementAt(0), "readCount"));
        assertArrayEquals(new String[] {"3167"}, (String[]) Phone.get(events.elementAt(1), "labels"));
    }

    @Test
    public void areaAndRectangleTests() {
        phone.play(0);
        Object game = phone.game();
        // (16, 16) is the first floor tile. At x 8, a 16-wide box reaches into column 0, which is
        // wall.
        assertEquals(true, Phone.call(game, "isAreaFree", 16, 16, 16, 16));
        assertEquals(false, Phone.call(game, "isAreaFree", 8, 16, 16, 16));
        // corners off the map count as free, but the right edge is clamped to the last column
        assertEquals(true, Phone.call(game, "isAreaFree", -32, 16, 16, 16));
        assertEquals(false, Phone.call(game, "isAreaFree", 320, 16, 16, 16));

        // Boxes that only share an edge (x 0 to 16 and 16 to 32) do not intersect. A 1-pixel
        // overlap does, and it is tested in both argument orders.
        assertEquals(false, Phone.call(game, "rectsIntersect", 0, 0, 16, 16, 16, 0, 16, 16));
        assertEquals(false, Phone.call(game, "rectsIntersect", 0, 16, 16, 16, 0, 0, 16, 16));
        assertEquals(true, Phone.call(game, "rectsIntersect", 0, 0, 16, 16, 15, 15, 16, 16));
        assertEquals(true, Phone.call(game, "rectsIntersect", 15, 15, 16, 16, 0, 0, 16, 16));
    }

    @Test
    public void heroMovesDiagonallySlidesAlongWallsAndIsBlocked() {
        phone.play(0);
        // 9 moves down and right by the same amount, so x and y grow equally from (32, 64).
        phone.hold('9');
        Phone.await("diagonal move", () -> hero("x") >= 40);
        phone.release('9');
        assertEquals(hero("x") - 32, hero("y") - 64);

        // under the top wall, up-left slides left until the corner blocks it
        phone.placeHero(32, 16);
        // Row 1 is just under the top wall, so up is blocked and only left remains. At x 16, wall
        // column 0 stops the hero, and three more frames show it stays there.
        phone.hold('1');
        Phone.await("slide", () -> hero("x") == 16);
        phone.frames(3);
        phone.release('1');
        assertEquals(16, hero("x"));
        assertEquals(16, hero("y"));
    }

    @Test
    public void heroAimsAtTheNearestEnemyInFrontAndSpendsAmmo() {
        phone.play(0);
        // the first enemy stands at column 9, row 2: the hero is 32 pixels left and 16 below it
        phone.placeHero(112, 48);
        // targetIndex becomes 0, the first enemy in the Vector.
        Phone.await("target", () -> hero("targetIndex") == 0);
        phone.press('5');
        assertEquals(19, hero("ammo"));
        assertEquals(6, hero("direction")); // turned up-right, toward the target
        Phone.await("enemy hit", () -> Phone.getInt(phone.enemy(0), "health") < 4);

        // With no ammo, firing leaves the count at 0 and does not go below.
        phone.whilePaused(() -> Phone.set(phone.hero(), "ammo", 0));
        phone.press('5');
        assertEquals(0, hero("ammo"));
    }

    @Test
    public void bulletsAreRemovedOnWallsAndOffScreen() throws Exception {
        phone.play(0);
        Object game = phone.game();
        // The bullet class is the hero's superclass. Its first public constructor builds shots
        // directly, and update is called by hand so each step can be checked.
        Class<?> bulletClass = phone.hero().getClass().getSuperclass();
        Constructor<?> newBullet = bulletClass.getConstructors()[0];
        newBullet.setAccessible(true);
        Object wallShot = newBullet.newInstance(game, 32, 64, 8, 1, -8, 0, 2, 0);
        Phone.call(wallShot, "update");
        Phone.call(wallShot, "update");
        // The wall shot starts at x 32 and changes to state 6 on its third update. The far shot
        // starts 8 pixels short of maxVisibleX and changes on its second.
        assertEquals(0, Phone.getInt(wallShot, "state"));
        Phone.call(wallShot, "update");
        assertEquals(6, Phone.getInt(wallShot, "state"));

        int edge = Phone.getInt(game, "maxVisibleX");
        Object farShot = newBullet.newInstance(game, edge - 8, 64, 8, 1, 8, 0, 2, 0);
        Phone.call(farShot, "update");
        assertEquals(0, Phone.getInt(farShot, "state"));
        Phone.call(farShot, "update");
        assertEquals(6, Phone.getInt(farShot, "state"));
    }

    @Test
    public void pauseDialogResumesChangesSettingsAndGoesBackToTitle() {
        phone.play(0);
        // In play, the left soft key opens the pause dialog (state 10) and sets the MIDlet's
        // paused flag. Pressed again, it resumes.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(10, phone.state());
        assertTrue((Boolean) Phone.get(phone.midlet, "paused"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.state());

        // From the dialog, 8 and the left soft key open state 11. There, left soft, 8 and left
        // soft toggle sound and then vibration, and the right soft key goes back to play.
        phone.press(Phone.RIGHT_SOFT, '8', Phone.LEFT_SOFT);
        assertEquals(11, phone.state());
        phone.press(Phone.LEFT_SOFT, '8', Phone.LEFT_SOFT);
        assertFalse((Boolean) Phone.get(phone.midlet, "soundOn"));
        assertFalse((Boolean) Phone.get(phone.midlet, "vibraOn"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.state());

        // Two presses of 8 pick the dialog's third item, the main menu. paused stays set, so 8 can
        // reach item 1, and 5 returns to the game in play.
        phone.press(Phone.RIGHT_SOFT, '8', '8', Phone.LEFT_SOFT);
        Phone.await("main menu", () -> phone.menuState() == 2);
        phone.press('8');
        assertEquals(1, Phone.getInt(phone.screen(), "cursor"));
        phone.press('5');
        Phone.await("game again", () -> phone.screen() == phone.game());
        assertEquals(1, phone.state());
    }

    @Test
    public void phonePausingTheMidletShowsThePauseDialogAndResumeShowsTheGame() throws Exception {
        phone.play(0);
        // pauseApp from the phone shows the pause dialog at once, and startApp shows the game
        // canvas again.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(10, phone.state());
        MIDletBridge.getMIDletAccess().startApp();
        Phone.await("game shown", () -> phone.screen() == phone.game());
        phone.press('8', Phone.LEFT_SOFT);
        assertEquals(11, phone.state());
        // hideNotify in state 11 drops back to the pause dialog. The left soft key then resumes
        // play, shown by the hero moving right.
        Phone.call(phone.game(), "hideNotify");
        assertEquals(10, phone.state());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.state());
        phone.hold('6');
        Phone.await("hero moves", () -> hero("x") > 32);
    }
}
