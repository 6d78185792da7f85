/*
 * Moves a turret over the tile map from keypad input, auto-aims at nearby enemies and adds its
 * shots to the stage as player shots. onKey only records held and released flags; update consumes
 * them through applyInput, which steps the turret via canMove and move, and then refreshes
 * targetIndex with findTarget. Releasing '5' calls fire, which spends ammo and either shoots along
 * the facing or turns toward the current target and shoots at it. The facing, held in direction,
 * is shared by input, aiming, firing and draw, which uses it and altFrame to pick the sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class HomingTurret extends Bullet
{
    /**
     * Width in pixels of the sighting band: findTarget accepts an enemy up to 40 px off the facing
     * axis, then requires the chosen one to be under 40 px away on both axes.
     */
    private final int sightRange = 40;
    private final int[] muzzleX;
    private final int[] muzzleY;
    /**
     * Indexed by direction 0 to 3: facings 0 and 1 get a horizontal 8x1 shot and facings 2 and 3 a
     * vertical 1x8 shot, each with speed 8 along its axis.
     */
    private final int[] shotWidths = {8, 8, 1, 1};
    private final int[] shotHeights = {1, 1, 8, 8};
    private final int[] shotDx = {8, -8, 0, 0};
    private final int[] shotDy = {0, 0, -8, 8};
    /**
     * Facing from 0 to 7; move maps 0 right, 1 left, 2 down, 3 up, 4 up-left, 5 down-right, 6
     * up-right and 7 down-left. The same value selects the sprite pair and the muzzle offset.
     */
    public int direction;
    private boolean altFrame;
    public int hp;
    public int ammo;
    public final int maxHp;
    public final int maxAmmo;
    /**
     * Index into stage.enemies, or -1; update and fire refresh it, and if the list shrinks before
     * the next refresh it can point past the end, so draw bounds-checks it.
     */
    private int targetIndex;
    /**
     * Cycles 0 to 9 in update; draw blinks the crosshair on it.
     */
    private int tick;
    /**
     * Per-direction count of updates spent in that direction's held branch; zeroed on release and
     * by reset.
     */
    private int leftSteps;
    private int rightSteps;
    private int upSteps;
    private int downSteps;
    private int upLeftSteps;
    private int downRightSteps;
    private int upRightSteps;
    private int downLeftSteps;
    /**
     * Set on key press; applyInput clears them only after seeing the matching release flag, so a
     * key counts as held for one more update after it is released.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;
    private boolean upLeftHeld;
    private boolean downRightHeld;
    private boolean upRightHeld;
    private boolean downLeftHeld;
    /**
     * Set by onKey on release and consumed at the end of the next applyInput.
     */
    private boolean leftReleased;
    private boolean rightReleased;
    private boolean upReleased;
    private boolean downReleased;
    private boolean upLeftReleased;
    private boolean downRightReleased;
    private boolean upRightReleased;
    private boolean downLeftReleased;
    private Image[] frames;

    /**
     * dx and dy given to Bullet serve as the step size for move and canMove. The initial hp also
     * becomes maxHp, while maxAmmo is passed separately. muzzleX and muzzleY need an entry for
     * each direction 0 to 7, because aimed shots can index them with a diagonal. frames needs two
     * images per direction.
     */
    public HomingTurret(GameScreen stage, int x, int y, int width, int height, int dx, int dy, int damage, int hp, int ammo, int maxAmmo, int direction, Image[] frames, int[] muzzleX, int[] muzzleY, int color)
    {
        super(stage, x, y, width, height, dx, dy, damage, color);
        this.hp = hp;
        this.maxHp = hp;
        this.frames = frames;
        this.ammo = ammo;
        this.maxAmmo = maxAmmo;
        this.direction = direction;
        this.muzzleX = muzzleX;
        this.muzzleY = muzzleY;
        this.altFrame = true;
        this.state = 0;
        reset();
    }

    /**
     * Forgets every held, released and counted key, so applyInput does nothing until the next
     * press; direction, hp, ammo and position are left unchanged.
     */
    public void reset()
    {
        leftSteps = 0;
        rightSteps = 0;
        upSteps = 0;
        downSteps = 0;
        upLeftSteps = 0;
        downRightSteps = 0;
        upRightSteps = 0;
        downLeftSteps = 0;
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        upLeftHeld = false;
        downRightHeld = false;
        upRightHeld = false;
        downLeftHeld = false;
        leftReleased = false;
        rightReleased = false;
        upReleased = false;
        downReleased = false;
        upLeftReleased = false;
        downRightReleased = false;
        upRightReleased = false;
        downLeftReleased = false;
    }

    // Picks the nearest enemy in front of the turret within sight range, or -1
    private int findTarget()
    {
        // With no enemies the search returns -1 at once.
        if(stage.enemies.size() > 0)
        {
            int bestIndex = -1;
            // Starting best distance; an enemy at a Manhattan distance of 9999 or more can never
            // be chosen.
            int bestDistance = 9999;
            int bestDx = 0;
            int bestDy = 0;
            for(int i = 0; i < stage.enemies.size(); i++)
            {
                boolean valid = true;
                Enemy enemy = ((Enemy)stage.enemies.elementAt(i));
                int ex = enemy.x - x;
                // ey is positive when the enemy is above the turret, since screen y grows
                // downward.
                int ey = y - enemy.y;
                // Straight facings accept only enemies strictly on the facing side and within
                // sightRange of the facing axis. Diagonal facings 4 to 7 match none of these
                // tests, so every enemy is a candidate for them.
                if(direction == 1 && (enemy.x >= x || Math.abs(ey) > sightRange))
                    valid = false;
                else if(direction == 0 && (enemy.x <= x || Math.abs(ey) > sightRange))
                    valid = false;
                else if(direction == 3 && (enemy.y >= y || Math.abs(ex) > sightRange))
                    valid = false;
                else 
                if(direction == 2 && (enemy.y <= y || Math.abs(ex) > sightRange))
                    valid = false;
                if(valid)
                {
                    // Manhattan distance; on a tie the enemy earlier in the list is kept, because
                    // the comparison is strict.
                    int dist = Math.abs(ex) + Math.abs(ey);
                    if(dist < bestDistance)
                    {
                        bestDistance = dist;
                        bestIndex = i;
                        bestDx = ex;
                        bestDy = ey;
                    }
                }
            }
            // Only the single closest candidate is checked against the strict 40-pixel box.
            if(Math.abs(bestDx) < sightRange && Math.abs(bestDy) < sightRange && bestIndex >= 0)
            {
                // Uses the same divide-by-4 steps as fire. An enemy within 3 px on both axes, such
                // as ex 3 and ey -2, gives steps of 0 and 0 and is rejected; otherwise fire would
                // build a shot with zero size and zero speed.
                int stepX = bestDx / 4;
                int stepY = bestDy / 4;
                if(stepX == 0 && stepY == 0)
                    return -1;
                else
                    return bestIndex;
            }
            else  
                return -1;
        }
        return -1;
    }

    private void fire()
    {
        // Releasing '5' with no ammo does nothing.
        if(ammo > 0)
        {
            ammo--;
            // The target is searched again at the moment of firing instead of reusing the result
            // from update.
            targetIndex = findTarget();
            if(targetIndex < 0)
            {
                // With no target, straight facings use the shot tables and muzzle offsets, while
                // each diagonal uses fixed offsets and a 6x6 shot moving 5 px on each axis.
                if(direction >= 0 && direction < 4)
                    stage.addPlayerShot(new Bullet(stage, x + muzzleX[direction], y + muzzleY[direction], shotWidths[direction], shotHeights[direction], shotDx[direction], shotDy[direction], 2, color));
                else 
                if(direction == 4)
                    stage.addPlayerShot(new Bullet(stage, x + 3, y + 1, 6, 6, -5, 5, 2, color));
                else 
                if(direction == 5)
                    stage.addPlayerShot(new Bullet(stage, x + 13, y + 7, 6, 6, 5, -5, 2, color));
                else 
                if(direction == 6)
                    stage.addPlayerShot(new Bullet(stage, x + 12, y + 1, 6, 6, 5, 5, 2, color));
                else 
                if(direction == 7)
                    stage.addPlayerShot(new Bullet(stage, x + 2, y + 7, 6, 6, -5, -5, 2, color));
            }
            else  
                if(targetIndex < stage.enemies.size())
                {
                    // Turn toward the target and shoot straight at it
                    Enemy enemy = ((Enemy)stage.enemies.elementAt(targetIndex));
                    // These are the same quarter steps as in findTarget, so at least one is
                    // nonzero. Example: an enemy 20 px right and 4 px above gives dirX 5 and dirY
                    // 1; since abs(dirY) is 2 or less, direction becomes 0. An enemy 20 px right
                    // and 20 px above gives 5 and 5, so direction becomes 6.
                    int dirX = (enemy.x - x) / 4;
                    int dirY = (y - enemy.y) / 4;
                    // A facing counts as straight only while the off-axis step is at most 2, which
                    // means less than 12 px off axis. Because one step is always nonzero, one
                    // branch always runs and direction stays within 0 to 7.
                    if(dirX < 0 && Math.abs(dirY) <= 2)
                        direction = 1;
                    else if(dirX > 0 && Math.abs(dirY) <= 2)
                        direction = 0;
                    else if(dirY < 0 && Math.abs(dirX) <= 2)
                        direction = 2;
                    else if(dirY > 0 && Math.abs(dirX) <= 2)
                        direction = 3;
                    else if(dirX < 0 && dirY > 0)
                        direction = 4;
                    else if(dirX < 0 && dirY < 0)
                        direction = 7;
                    else if(dirX > 0 && dirY > 0)
                        direction = 6;
                    else if(dirX > 0 && dirY < 0)
                        direction = 5;
                    // The aimed shot takes both its size and its speed from the steps, so a
                    // farther target gets a larger, faster shot; with the 40-pixel limit each step
                    // is at most 9.
                    stage.addPlayerShot(new Bullet(stage, x + muzzleX[direction], y + muzzleY[direction], Math.abs(dirX), Math.abs(dirY), dirX, dirY, 2, color));
                }
        }
    }

    /**
     * Vibrates on every call and clamps hp at 0. It asks the stage to fade out whenever hp ends at
     * 0, including repeat hits after death.
     */
    public void takeDamage(int amount)
    {
        stage.vibrateIfEnabled();
        hp = Math.max(0, hp - amount);
        if(hp <= 0)
            stage.startFadeOut();
    }

    /**
     * Handles at most one held direction per call, in the order left, right, up, down, up-left,
     * down-right, up-right, down-left, and then clears whatever was released. Facing and animation
     * frame change even when the move is blocked, so the turret turns in place against walls.
     */
    public void applyInput()
    {
        if(leftHeld)
        {
            altFrame = !altFrame;
            direction = 1;
            leftSteps++;
            // The counter was just incremented, so it is positive here unless it has wrapped. A
            // key that is already released therefore turns the turret but does not move it in this
            // final call.
            if((!leftReleased || leftReleased && leftSteps == 0) && canMove(1))
                move(1);
        }
        else if(rightHeld)
        {
            altFrame = !altFrame;
            direction = 0;
            rightSteps++;
            if((!rightReleased || rightReleased && rightSteps == 0) && canMove(0))
                move(0);
        }
        else if(upHeld)
        {
            altFrame = !altFrame;
            direction = 3;
            upSteps++;
            if((!upReleased || upReleased && upSteps == 0) && canMove(3))
                move(3);
        }
        else if(downHeld)
        {
            altFrame = !altFrame;
            direction = 2;
            downSteps++;
            if((!downReleased || downReleased && downSteps == 0) && canMove(2))
                move(2);
        }
        else if(upLeftHeld)
        {
            altFrame = !altFrame;
            direction = 4;
            upLeftSteps++;
            if(!upLeftReleased || upLeftReleased && upLeftSteps == 0)
            {
                // If the diagonal is blocked it tries up, then left, so the turret slides along a
                // wall instead of stopping.
                if(canMove(4))
                    move(4);
                else if(canMove(3))
                    move(3);
                else if(canMove(1))
                    move(1);
            }
        }
        else if(downRightHeld)
        {
            altFrame = !altFrame;
            direction = 5;
            downRightSteps++;
            if(!downRightReleased || downRightReleased && downRightSteps == 0)
            {
                if(canMove(5))
                    move(5);
                else if(canMove(2))
                    move(2);
                else if(canMove(0))
                    move(0);
            }
        }
        else if(upRightHeld)
        {
            altFrame = !altFrame;
            direction = 6;
            upRightSteps++;
            if(!upRightReleased || upRightReleased && upRightSteps == 0)
            {
                if(canMove(6))
                    move(6);
                else if(canMove(3))
                    move(3);
                else if(canMove(0))
                    move(0);
            }
        }
        else if(downLeftHeld)
        {
            altFrame = !altFrame;
            direction = 7;
            downLeftSteps++;
            if(!downLeftReleased || downLeftReleased && downLeftSteps == 0)
            {
                if(canMove(7))
                    move(7);
                else if(canMove(2))
                    move(2);
                else if(canMove(1))
                    move(1);
            }
        }
        // Clear movement state for keys released since the last update
        if(leftReleased || rightReleased)
        {
            // Both horizontal keys are cleared together, because onKey marks both released when
            // either one is let go.
            leftSteps = 0;
            rightSteps = 0;
            leftReleased = false;
            leftHeld = false;
            rightReleased = false;
            rightHeld = false;
        }
        if(upReleased || downReleased)
        {
            // Same pairing for the two vertical keys.
            upSteps = 0;
            downSteps = 0;
            upReleased = false;
            upHeld = false;
            downReleased = false;
            downHeld = false;
        }
        if(upLeftReleased)
        {
            upLeftSteps = 0;
            upLeftHeld = false;
            upLeftReleased = false;
        }
        if(downRightReleased)
        {
            downRightSteps = 0;
            downRightHeld = false;
            downRightReleased = false;
        }
        if(upRightReleased)
        {
            upRightSteps = 0;
            upRightHeld = false;
            upRightReleased = false;
        }
        if(downLeftReleased)
        {
            downLeftSteps = 0;
            downLeftHeld = false;
            downLeftReleased = false;
        }
    }

    /**
     * Tests the new top-left corner against 0 and the map's pixel size, then asks the stage
     * whether a tile-sized square at that spot is free. Diagonals test a half step on each axis,
     * and any dir outside 0 to 6 takes the final branch as down-left.
     */
    private boolean canMove(int dir)
    {
        if(dir == 1)
            return x - dx >= 0 && stage.isAreaFree(x - dx, y, GameScreen.tileSize, GameScreen.tileSize);
        else 
        if(dir == 0)
            return x + dx <= stage.map.pixelWidth && stage.isAreaFree(x + dx, y, GameScreen.tileSize, GameScreen.tileSize);
        else 
        if(dir == 3)
            return y - dy >= 0 && stage.isAreaFree(x, y - dy, GameScreen.tileSize, GameScreen.tileSize);
        else 
        if(dir == 2)
            return y + dy <= stage.map.pixelHeight && stage.isAreaFree(x, y + dy, GameScreen.tileSize, GameScreen.tileSize);
        else 
        if(dir == 4)
            return y - dy / 2 >= 0 && x - dx / 2 >= 0 && stage.isAreaFree(x - dx / 2, y - dy / 2, GameScreen.tileSize, GameScreen.tileSize);
        else 
        if(dir == 5)
            return y + dy / 2 <= stage.map.pixelHeight && x + dx / 2 <= stage.map.pixelWidth && stage.isAreaFree(x + dx / 2, y + dy / 2, GameScreen.tileSize, GameScreen.tileSize);
        else 
        if(dir == 6)
            return y - dy / 2 >= 0 && x + dx / 2 <= stage.map.pixelWidth && stage.isAreaFree(x + dx / 2, y - dy / 2, GameScreen.tileSize, GameScreen.tileSize);
        else 
            return y + dy / 2 <= stage.map.pixelHeight && x - dx / 2 >= 0 && stage.isAreaFree(x - dx / 2, y + dy / 2, GameScreen.tileSize, GameScreen.tileSize);
    }

    /**
     * Must use the same offsets as canMove. Diagonal steps use integer halves, so a dx of 5 moves
     * 2 px; a dir outside 0 to 7 changes nothing.
     */
    private void move(int dir)
    {
        if(dir == 1)
        {
            x -= dx;
            direction = 1;
        }
        else 
        if(dir == 0)
        {
            x += dx;
            direction = 0;
        }
        else 
        if(dir == 3)
        {
            y -= dy;
            direction = 3;
        }
        else 
        if(dir == 2)
        {
            y += dy;
            direction = 2;
        }
        else 
        if(dir == 4)
        {
            y -= dy / 2;
            x -= dx / 2;
            direction = 4;
        }
        else 
        if(dir == 5)
        {
            y += dy / 2;
            x += dx / 2;
            direction = 5;
        }
        else 
        if(dir == 6)
        {
            y -= dy / 2;
            x += dx / 2;
            direction = 6;
        }
        else
        if(dir == 7)
        {
            y += dy / 2;
            x -= dx / 2;
            direction = 7;
        }
    }

    public void update()
    {
        // Input is applied before the search, so the target reflects this update's position and
        // facing.
        applyInput();
        targetIndex = findTarget();
        // With draw's test tick % 3 == 0, the crosshair shows at ticks 0, 3, 6 and 9, so in 4 of
        // every 10 updates, and 9 and 0 come one after the other.
        tick = (tick + 1) % 10;
    }

    public void draw(Graphics graphics)
    {
        // Alternating altFrame between the two images of the current facing animates the turret
        // while a direction is held.
        Image image;
        if(altFrame)
            image = frames[direction * 2];
        else
            image = frames[direction * 2 + 1];
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        // Blinking crosshair over the current target: dark shadow, then a coloured copy offset by one pixel
        if(tick % 3 == 0 && targetIndex >= 0 && targetIndex < stage.enemies.size() && ammo > 0)
        {
            Enemy enemy = ((Enemy)stage.enemies.elementAt(targetIndex));
            // Corner brackets with 5-pixel arms around a 16-pixel square, plus a small central
            // cross made of two 2-pixel-thick bars.
            graphics.setColor(0);
            graphics.drawLine(enemy.x, enemy.y, enemy.x + 5, enemy.y);
            graphics.drawLine(enemy.x, enemy.y, enemy.x, enemy.y + 5);
            graphics.drawLine(enemy.x, enemy.y + 16, enemy.x, enemy.y + 11);
            graphics.drawLine(enemy.x, enemy.y + 16, enemy.x + 5, enemy.y + 16);
            graphics.drawLine(enemy.x + 16, enemy.y, enemy.x + 11, enemy.y);
            graphics.drawLine(enemy.x + 16, enemy.y, enemy.x + 16, enemy.y + 5);
            graphics.drawLine(enemy.x + 16, enemy.y + 16, enemy.x + 11, enemy.y + 16);
            graphics.drawLine(enemy.x + 16, enemy.y + 16, enemy.x + 16, enemy.y + 11);
            graphics.fillRect(enemy.x + 4, enemy.y + 7, 8, 2);
            graphics.fillRect(enemy.x + 7, enemy.y + 4, 2, 8);
            // The highlight colour is chosen by level: levels 0, 1 and 5 get one colour, 2, 3, 4,
            // 6 and 7 another, and any other level a third.
            if(stage.levelIndex == 0 || stage.levelIndex == 1 || stage.levelIndex == 5)
                graphics.setColor(0xfeff5c);
            else if(stage.levelIndex == 2 || stage.levelIndex == 6 || stage.levelIndex == 7 || stage.levelIndex == 3 || stage.levelIndex == 4)
                graphics.setColor(0xc55b2c);
            else
                graphics.setColor(0x449bac);
            // translate is cumulative, so the matching translate(1, 1) restores the origin for
            // later drawing.
            graphics.translate(-1, -1);
            graphics.drawLine(enemy.x, enemy.y, enemy.x + 5, enemy.y);
            graphics.drawLine(enemy.x, enemy.y, enemy.x, enemy.y + 5);
            graphics.drawLine(enemy.x, enemy.y + 16, enemy.x, enemy.y + 11);
            graphics.drawLine(enemy.x, enemy.y + 16, enemy.x + 5, enemy.y + 16);
            graphics.drawLine(enemy.x + 16, enemy.y, enemy.x + 11, enemy.y);
            graphics.drawLine(enemy.x + 16, enemy.y, enemy.x + 16, enemy.y + 5);
            graphics.drawLine(enemy.x + 16, enemy.y + 16, enemy.x + 11, enemy.y + 16);
            graphics.drawLine(enemy.x + 16, enemy.y + 16, enemy.x + 16, enemy.y + 11);
            graphics.fillRect(enemy.x + 4, enemy.y + 7, 8, 2);
            graphics.fillRect(enemy.x + 7, enemy.y + 4, 2, 8);
            graphics.translate(1, 1);
        }
    }

    /**
     * Keypad digits: 4 and 6 are left and right, 2 and 8 are up and down, and 1, 3, 7 and 9 are
     * diagonals. Pressing a straight key clears its opposite, so the later press wins; diagonal
     * presses clear nothing, which leaves applyInput's order to decide.
     */
    public void onKey(int id, int keyCode, boolean pressed)
    {
        if(pressed)
        {
            if(keyCode == '4')
            {
                rightHeld = false;
                leftHeld = true;
            }
            else if(keyCode == '6')
            {
                leftHeld = false;
                rightHeld = true;
            }
            else if(keyCode == '2')
            {
                downHeld = false;
                upHeld = true;
            }
            else if(keyCode == '8')
            {
                upHeld = false;
                downHeld = true;
            }
            else if(keyCode == '1')
                upLeftHeld = true;
            else if(keyCode == '3')
                upRightHeld = true;
            else if(keyCode == '7')
                downLeftHeld = true;
            else if(keyCode == '9')
                downRightHeld = true;
        }
        else
        {
            // Firing happens when '5' is released, not when it is pressed.
            if(keyCode == '5')
                fire();
            if(keyCode == '4')
            {
                // Releasing either horizontal key marks both as released, so all horizontal
                // movement stops after the next update.
                leftReleased = true;
                rightReleased = true;
            }
            else if(keyCode == '6')
            {
                leftReleased = true;
                rightReleased = true;
            }
            else if(keyCode == '2')
            {
                downReleased = true;
                upReleased = true;
            }
            else if(keyCode == '8')
            {
                downReleased = true;
                upReleased = true;
            }
            else if(keyCode == '1')
                upLeftReleased = true;
            else if(keyCode == '3')
                upRightReleased = true;
            else if(keyCode == '7')
                downLeftReleased = true;
            else if(keyCode == '9')
                downRightReleased = true;
        }
    }
}
