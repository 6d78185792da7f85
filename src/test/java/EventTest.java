/*
 * Walks the hero onto each of mission 1's events and checks what the game does. placeHero moves
 * the hero while the game is paused, then the tests wait on the game's state and read fields by
 * reflection. The events Vector starts with 5 entries and loses one each time an event is used up,
 * so its size shows which events are gone. Tiles are 16 pixels, so column 4, row 2 is (64, 32).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;

/**
 * Mission 1's events: text at column 4, row 2 (read twice); the password door 3167 at column 14,
 * row 4; the key, ammo and health at columns 6, 2 and 4 of row 7; the exit at column 17, row 4.
 */
public class EventTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * Counts the events still in the game: 5 at the start of mission 1.
     */
    private int events() {
        return ((Vector<?>) Phone.get(phone.game(), "events")).size();
    }

    private int hero(String field) {
        return Phone.getInt(phone.hero(), field);
    }

    @Test
    public void textEventOpensUntilItsReadCountIsUsed() {
        phone.play(0);
        // The text tile starts at x 64, and the hero is placed 12 pixels before it.
        phone.placeHero(52, 32);
        Phone.await("text", () -> phone.state() == 2);
        phone.press('5');
        assertEquals(1, phone.state());
        assertEquals(48, hero("x")); // stepped back off the event
        // The read count is 2, so the first read leaves the event in place.
        assertEquals(5, events());

        // Holding 6 walks the hero back onto the tile. The second read uses up the count, and
        // closing it with the left soft key removes the event.
        phone.hold('6');
        Phone.await("text again", () -> phone.state() == 2);
        phone.release('6');
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.state());
        assertEquals(4, events());
    }

    @Test
    public void pickupsAddAmmoAndHealthUpToTheMaximumAndKeysAreTaken() {
        phone.play(0);
        // These values are below the caps (maxAmmo 40, maxHp 30), so each pickup's effect shows.
        // Ammo at 30 ends at 40.
        phone.whilePaused(() -> {
            Phone.set(phone.hero(), "ammo", 30);
            Phone.set(phone.hero(), "hp", 15);
        });
        // Columns 2, 4 and 6 of row 7 are x 32, 64 and 96 at y 112. Each pickup removes its event,
        // taking the count from 5 to 2.
        phone.placeHero(32, 112);
        Phone.await("ammo taken", () -> events() == 4);
        assertEquals(40, hero("ammo"));
        phone.placeHero(64, 112);
        Phone.await("health taken", () -> events() == 3);
        assertEquals(25, hero("hp"));
        phone.placeHero(96, 112);
        Phone.await("key taken", () -> events() == 2);
    }

    @Test
    public void passwordDoorCertifiesTheRightCodeAndPushesBackOnAWrongOne() {
        phone.play(0);
        // The door tile starts at x 224 (column 14), and the hero stops 12 pixels before it.
        phone.placeHero(212, 64);
        Phone.await("door", () -> phone.state() == 9);
        phone.press('0');
        assertEquals(3, phone.state());
        phone.press('1', '2', '3', '4');
        assertEquals("Access Denied", Phone.get(phone.game(), "resultText"));
        Phone.await("play", () -> phone.state() == 1);
        // A wrong code pushes the hero back to x 208, the tile before the door, and keeps the
        // event.
        assertEquals(208, hero("x"));
        assertEquals(5, events());

        phone.hold('6');
        Phone.await("door again", () -> phone.state() == 9);
        phone.release('6');
        phone.press('3', '1', '6', '7');
        assertEquals("Certified", Phone.get(phone.game(), "resultText"));
        Phone.await("play", () -> phone.state() == 1);
        // The right code, 3167, removes the door event.
        assertEquals(4, events());
    }

    @Test
    public void exitShowsTheDoorNoticeWhileKeysAreLeftThenLoadsTheNextMission() {
        phone.play(0);
        phone.placeHero(260, 64);
        // The exit at x 272 only shows the notice (state 4) while the key is still on the map.
        Phone.await("door notice", () -> phone.state() == 4);
        phone.press('5');
        assertEquals(1, phone.state());

        phone.placeHero(96, 112);
        Phone.await("key taken", () -> events() == 4);
        phone.placeHero(260, 64);
        // With the key taken, the exit loads mission 2 (levelIndex 1) at its briefing.
        Phone.await("next mission", () -> Phone.getInt(phone.game(), "levelIndex") == 1 && phone.state() == -5);
        assertEquals(1, Phone.getInt(phone.midlet, "checkpoint"));
        // Clearing the checkpoint and then reloading shows that 1 was written to storage, not only
        // kept in memory.
        Phone.set(phone.midlet, "checkpoint", 0);
        Phone.call(phone.midlet, "loadSettings");
        assertEquals(1, Phone.getInt(phone.midlet, "checkpoint"));
    }

    @Test
    public void lastMissionEndsWithTheStoryThenTheMenu() {
        // Checkpoint 9 unlocks the last mission, which play reaches with nine presses of 8.
        Phone.set(phone.midlet, "checkpoint", 9);
        phone.play(9);
        // its exit is at column 8, row 4
        phone.placeHero(116, 64);
        Phone.await("ending story", () -> phone.state() == -4);
        Phone.await("main menu", () -> phone.menuState() == 2);
    }

    @Test
    public void deathOnTheExitTileFadesOutToMissionFailedThenTheMenu() {
        phone.play(0);
        // One hit point, the hero on the exit's x at its start row (y 64), and the second enemy
        // moved onto it: the contact on resume kills the hero on the exit tile.
        phone.whilePaused(() -> {
            Phone.set(phone.hero(), "hp", 1);
            Phone.set(phone.hero(), "x", 260);
            Phone.set(phone.enemy(1), "x", 260);
            Phone.set(phone.enemy(1), "y", 64);
        });
        Phone.await("hit", () -> phone.state() != 1);
        assertEquals(6, phone.state()); // the fade-out, not the exit's door notice
        // Mission failed (state -3) returns to the menu with paused cleared, so the menu cursor
        // skips item 1 again.
        Phone.await("mission failed", () -> phone.state() == -3);
        Phone.await("main menu", () -> phone.menuState() == 2);
        assertFalse((Boolean) Phone.get(phone.midlet, "paused"));
    }
}
