/*
 * Checks the menu screen and the MIDlet's settings through the emulator rule: the states shown at
 * start, cursor movement, the settings page, the scrolling text pages, mission select and the
 * static wrapText. menuState gives the MenuScreen's screenState, where 2 is the main menu. Keys
 * are sent with press, which returns once the display has handled them, so each assert sees the
 * result. Settings storage is exercised by calling saveSettings and loadSettings by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class MenuTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * Reads the cursor field of whatever screen is current, so it only works while the MenuScreen
     * is shown.
     */
    private int cursor() {
        return Phone.getInt(phone.screen(), "cursor");
    }

    @Test
    public void startShowsSplashThenTitleThenMenuAndPlaysMusic() {
        // Phone records each screenState when it changes, so the start went splash 0, then title
        // 1, then menu 2, with nothing in between.
        assertEquals(Arrays.asList(0, 1, 2), phone.startStates);
        // the music has priority 1 and is playing
        assertEquals(1, Phone.getInt(phone.midlet, "soundPriority"));
        assertEquals(com.nokia.mid.sound.Sound.SOUND_PLAYING, Phone.getInt(phone.midlet, "soundState"));
    }

    @Test
    public void menuCursorSkipsContinueUnlessPausedAndRightSoftKeyExits() {
        // Without a paused game, 8 jumps over item 1, and 2 jumps back over it too. Once paused is
        // set, item 1 can be reached.
        phone.press('8');
        assertEquals(2, cursor());
        phone.press('2');
        assertEquals(0, cursor());
        Phone.set(phone.midlet, "paused", true);
        phone.press('8');
        assertEquals(1, cursor());
        // Four presses from item 1 would reach 5, but the cursor stops at 4, the last item.
        phone.press('8', '8', '8', '8');
        assertEquals(4, cursor());

        assertFalse(phone.ended());
        phone.press(Phone.RIGHT_SOFT);
        // The right soft key ends the MIDlet. ended checks that the emulator has dropped its
        // context.
        Phone.await("exit", phone::ended);
    }

    @Test
    public void settingsToggleSoundAndVibrationAndSaveThem() {
        // 8 lands on item 2, which opens settings (menuState 3). There 5 toggles sound, and after
        // 8 the left soft key toggles vibration, so both keys select.
        phone.press('8', '5');
        assertEquals(3, phone.menuState());
        phone.press('5');
        assertFalse((Boolean) Phone.get(phone.midlet, "soundOn"));
        phone.press('8', Phone.LEFT_SOFT);
        assertFalse((Boolean) Phone.get(phone.midlet, "vibraOn"));
        // The right soft key leaves settings with the cursor still on item 2.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.menuState());
        assertEquals(2, cursor());

        // the next start loads what was saved
        Phone.set(phone.midlet, "soundOn", true);
        Phone.set(phone.midlet, "vibraOn", true);
        // Overwriting the fields first proves that loadSettings reads them back from storage.
        Phone.call(phone.midlet, "loadSettings");
        assertFalse((Boolean) Phone.get(phone.midlet, "soundOn"));
        assertFalse((Boolean) Phone.get(phone.midlet, "vibraOn"));
    }

    @Test
    public void settingsRecordKeepsEachFieldInItsPlace() {
        // Each field gets a value unlike the one it is changed to afterwards, so a field read from
        // another's place in the record would show.
        Phone.set(phone.midlet, "soundOn", false);
        Phone.set(phone.midlet, "level", 3);
        Phone.set(phone.midlet, "checkpoint", 7);
        Phone.call(phone.midlet, "saveSettings");
        Phone.set(phone.midlet, "soundOn", true);
        Phone.set(phone.midlet, "vibraOn", false);
        Phone.set(phone.midlet, "level", 0);
        Phone.set(phone.midlet, "checkpoint", 0);
        Phone.call(phone.midlet, "loadSettings");
        assertFalse((Boolean) Phone.get(phone.midlet, "soundOn"));
        assertTrue((Boolean) Phone.get(phone.midlet, "vibraOn"));
        assertEquals(3, Phone.getInt(phone.midlet, "level"));
        assertEquals(7, Phone.getInt(phone.midlet, "checkpoint"));
    }

    @Test
    public void instructionsAndAboutScrollAndGoBack() {
        // Two presses of 8 go 0, 2, 3 over the skipped item, and 5 opens the instructions
        // (menuState 4).
        phone.press('8', '8', '5');
        assertEquals(4, phone.menuState());
        Object menu = phone.screen();
        int limit = Phone.getInt(menu, "scrollLimit");
        assertTrue(limit < 16);
        // 8 lowers scrollY and 2 raises it. Sixty presses of 8 stop it at scrollLimit and no
        // further.
        phone.press('8');
        assertEquals(8, Phone.getInt(menu, "scrollY"));
        phone.press('2', '2');
        assertEquals(16, Phone.getInt(menu, "scrollY"));
        for (int i = 0; i < 60; i++) {
            phone.press('8');
        }
        assertEquals(limit, Phone.getInt(menu, "scrollY"));
        // 4 goes back to the main menu with the cursor on item 3, so 8 and then the left soft key
        // open item 4 (menuState 5).
        phone.press('4');
        assertEquals(2, phone.menuState());

        phone.press('8', Phone.LEFT_SOFT);
        assertEquals(5, phone.menuState());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.menuState());
    }

    @Test
    public void missionSelectStartsUnlockedMissionsOnly() {
        // Checkpoint 1 unlocks missions 0 and 1. Two presses of 8 reach mission 2, where 5 is
        // refused; one press of 2 goes back to mission 1, which starts. Had the cursor stopped at
        // 1, the 2 would have given mission 0.
        Phone.set(phone.midlet, "checkpoint", 1);
        phone.press('5');
        assertEquals(6, phone.menuState());
        phone.press('8', '8', '5');
        assertEquals(6, phone.menuState());
        phone.press('2', '5');
        Phone.await("game screen", () -> phone.screen() == phone.game());
        assertEquals(1, Phone.getInt(phone.game(), "levelIndex"));
    }

    /**
     * Calls the static wrapText on the MIDlet's class and joins its trimmed lines with a bar, so
     * each line break shows as a bar. The expected outputs show that it returns upper-case text.
     */
    private String wrap(String text, int width) {
        StringBuilder lines = new StringBuilder();
        for (String line : (String[]) Phone.call(phone.midlet.getClass(), "wrapText", text, width)) {
            lines.append(lines.length() > 0 ? "|" : "").append(line.trim());
        }
        return lines.toString();
    }

    @Test
    public void wrapTextBreaksLinesByGlyphWidths() {
        // "MMMM" is 32 pixels and a space 4, so two of them need 68
        assertEquals("MMMM|MMMM", wrap("mmmm mmmm", 67));
        // "I" is 2 pixels, and "#", which has no glyph, 4 like a space
        assertEquals("#### IIII", wrap("#### iiii", 28));
        // a word wider than the line keeps a line of its own
        assertEquals("II|MMMMMMMMMMMM|II", wrap("ii MMMMMMMMMMMM ii", 30));
        // Null text gives null back.
        assertNull(Phone.call(phone.midlet.getClass(), "wrapText", null, 30));
    }
}
