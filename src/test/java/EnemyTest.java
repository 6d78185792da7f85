import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Mission 1's enemies: the first (column 9, row 2) stands and shoots when it sees the hero and
 * walks left and right; the second (column 11, row 6) chases and walks up and down. Both see 48
 * pixels.
 */
public class EnemyTest {
    @Rule
    public final Phone phone = new Phone();

    @Before
    public void start() {
        phone.play(0);
    }

    private int enemy(int index, String field) {
        return Phone.getInt(phone.enemy(index), field);
    }

    @Test
    public void enemyOutOfSightWalksAlongItsAxisAndTurns() {
        // in view of the first enemy, but 48 pixels away on both axes
        phone.placeHero(96, 80);
        // The first enemy starts at column 9, which is 144 pixels, so an x above 144 means it has
        // walked right.
        Phone.await("walks right", () -> enemy(0, "x") > 144);
        Phone.await("turns", () -> enemy(0, "direction") == 1);
        int x = enemy(0, "x");
        Phone.await("walks left", () -> enemy(0, "x") < x);
        // Its y stays at row 2 (32 pixels), so it only walks along the x axis.
        assertEquals(32, enemy(0, "y"));
    }

    @Test
    public void standingEnemyFacesTheHeroAndShoots() {
        // 32 pixels left of the first enemy, on its row
        phone.placeHero(112, 32);
        Phone.await("hero seen", () -> (Boolean) Phone.get(phone.enemy(0), "chasing"));
        assertEquals(1, enemy(0, "direction"));
        // A standing enemy has no horizontal step.
        assertEquals(0, enemy(0, "dx"));
        Phone.await("shot hurts the hero", () -> Phone.getInt(phone.hero(), "hp") < 30);
        // It still stands at its starting column, 144 pixels.
        assertEquals(144, enemy(0, "x"));
    }

    @Test
    public void chasingEnemyComesToTheHeroAndDiesOnContact() {
        // 32 pixels left of the second enemy, on its row
        phone.placeHero(144, 96);
        // The second enemy starts at column 11 (176 pixels) and walks up and down, so a smaller x
        // shows it left its axis to chase.
        Phone.await("chases off its axis", () -> enemy(1, "x") < 176);
        Phone.await("contact hurts the hero", () -> Phone.getInt(phone.hero(), "hp") < 30);
        // The enemy count drops from 2 to 1.
        Phone.await("enemy dies", () -> ((Vector<?>) Phone.get(phone.game(), "enemies")).size() == 1);
    }
}
