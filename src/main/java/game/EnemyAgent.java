/*
 * Drives one enemy per instance, using the sprite's current animation as its state. Idle and move
 * wander or close in on the hero, strike damages the hero, hurt follows a hero hit, and death
 * removes the enemy once its animation ends. The five animation indices are static and come from
 * the first enemy built, so every enemy sprite is expected to share the same action layout. Each
 * update reads the state once, checks whether the hero hit it, runs that state's logic, then moves
 * the sprite and turns it to face the hero.
 */
package game;

import java.util.Vector;

import lhq.j2me.game.Sprite;

public final class EnemyAgent
{
    /**
     * Shared list of live enemies; update removes an enemy from it when its death animation
     * finishes.
     */
    public static Vector instances = new Vector();
    private static int idleAnim;
    private static int moveAnim;
    private static int strikeAnim;
    private static int hurtAnim;
    private static int deathAnim;
    /**
     * Cleared by the first constructor call, so the animation indices below are taken from that
     * first sprite only.
     */
    private static boolean firstInit = true;
    public int level;
    public Sprite sprite;
    public int attack;
    public int defense;
    private boolean facingLeft = false;
    /**
     * Counts idle and move frames spent out of close range; once past 10, a new direction is
     * picked and the count restarts at 0.
     */
    private int idleCounter = 0;
    /**
     * Step chosen by the wander logic; it persists between frames, so the enemy keeps walking the
     * same way until the next pick.
     */
    private int deltaX;
    private int deltaY;
    public String dropTable;
    public HealthBar healthBar;
    /**
     * Filled by Sprite.collides on contact and read as x, y, width, height; its centre places the
     * hit effect, the hero's target and the critical roll.
     */
    private int[] hitBox = new int[4];

    /**
     * flipBoxes is written with the same i and j as boxes, so it must have at least the same
     * shape; the fixed box spans x from -13 to +13, centred on the sprite origin.
     */
    public EnemyAgent(final Sprite sprite) {
        super();
        this.sprite = sprite;
        // give every frame's type-0 box the same fixed size
        if (this.sprite.boxes != null) {
            for (int i = 0; i < this.sprite.boxes.length; ++i) {
                if (this.sprite.boxes[i] != null) {
                    for (int j = 0; j < this.sprite.boxes[i].length; ++j) {
                        if (this.sprite.boxes[i][j][4] == 0) {
                            this.sprite.boxes[i][j][0] = -13;
                            this.sprite.boxes[i][j][1] = -6;
                            this.sprite.boxes[i][j][2] = 26;
                            this.sprite.boxes[i][j][3] = 8;
                            this.sprite.flipBoxes[i][j][0] = -13;
                            this.sprite.flipBoxes[i][j][1] = -6;
                            this.sprite.flipBoxes[i][j][2] = 26;
                            this.sprite.flipBoxes[i][j][3] = 8;
                        }
                    }
                }
            }
        }
        // the animation indices are looked up once and shared by all enemies
        if (EnemyAgent.firstInit) {
            EnemyAgent.firstInit = false;
            EnemyAgent.idleAnim = this.sprite.findAction("ydzl");
            EnemyAgent.moveAnim = this.sprite.findAction("zl");
            EnemyAgent.strikeAnim = this.sprite.findAction("ptgj_1");
            EnemyAgent.deathAnim = this.sprite.findAction("xs");
            EnemyAgent.hurtAnim = this.sprite.findAction("bgj_1");
        }
        // Every new enemy starts in the idle state.
        this.sprite.setAnimation(EnemyAgent.idleAnim, 0);
    }

    /**
     * Called once per frame with the hero. A dying enemy returns early; otherwise the hero's hit
     * is checked first, then the state logic, then movement and facing.
     */
    public final void update(final Hero hero) {
        // State is read once here and all branches compare against this value, so a hit that
        // switches to hurt this frame still lets the move or idle logic run until the next call.
        final int action = this.sprite.currentAnimationIndex();
        // These stay zero except in the move and idle states, so hurt and strike frames move only
        // by the sprite's move offset.
        int deltaX = 0;
        int deltaY = 0;
        if (action == EnemyAgent.deathAnim) {
            // Cleanup waits for the death animation to end; spawnDrops and checkTaskKills still
            // receive the sprite after it has left the map.
            if (this.sprite.isAnimationDone()) {
                MapScreen.map.getSprites().removeElement(this.sprite);
                EnemyAgent.instances.removeElement(this);
                MapScreen.spawnDrops(this.dropTable, this.sprite);
                MapScreen.checkTaskKills(this.sprite, this.level);
            }
            return;
        }
        // Hit tests run only while the sprites are less than 20 pixels apart vertically, e.g. a
        // gap of 19 is tested and 20 is not.
        if (Sprite.abs(hero.sprite.y - this.sprite.y) < 20) {
            if (Sprite.collides(hero.sprite, 6, this.sprite, 2, null)) {
                MapScreen.shakeTicks = 8;
            }
            boolean hit = false;
            // A hit counts only at hero cooldown 0 or 3; each hit sets it to 3, so other enemies
            // tested while it is still 3 can be hit too.
            if ((MapScreen.hero.cooldown == 0 || MapScreen.hero.cooldown == 3) && Sprite.collides(hero.sprite, 1, this.sprite, 2, this.hitBox)) {
                this.sprite.setAnimation(EnemyAgent.hurtAnim, 3);
                hit = true;
                // Either skill action pushes the enemy 5 pixels away from the hero and shakes the
                // screen, with no push at equal x; other attacks give the hero 5 energy instead.
                if (hero.sprite.currentAnimationIndex() == Hero.skill1Action || hero.sprite.currentAnimationIndex() == Hero.skill2Action) {
                    MapScreen.shakeTicks = 8;
                    if (this.sprite.x > hero.sprite.x) {
                        this.sprite.x += 5;
                    }
                    else if (this.sprite.x < hero.sprite.x) {
                        this.sprite.x -= 5;
                    }
                }
                else {
                    MapScreen.hero.gainEnergy(5);
                }
            }
            if (hit) {
                // Only the first hit point is stored; an existing target is kept.
                if (MapScreen.hero.targetPos == null) {
                    MapScreen.hero.targetPos = new int[] { this.hitBox[0] + this.hitBox[2] / 2, this.hitBox[1] + this.hitBox[3] / 2 };
                }
                MapScreen.hero.cooldown = 3;
                // With cooldown 3, this pauses the hero's sprite for 2 ticks.
                MapScreen.hero.sprite.setPauseTicks(MapScreen.hero.cooldown - 1);
                int damage = hero.calcDamage(this.defense);
                // A critical roll replaces the normal damage instead of adding to it.
                if (hero.rollCritical(this.sprite.x, this.hitBox[1] + this.hitBox[3] / 2)) {
                    damage = hero.calcDoubleDamage(this.defense);
                }
                // healthBar must be assigned before the first hit; the constructor does not create
                // it.
                this.healthBar.damage(damage);
                MapScreen.spawnHitEffect(this.hitBox[0] + this.hitBox[2] / 2, this.hitBox[1] + this.hitBox[3] / 2, this.sprite);
            }
        }
        // This is the only way into death: when the hurt animation ends, an emptied health bar
        // leads to death and anything else leads back to moving.
        if (action == EnemyAgent.hurtAnim) {
            if (this.sprite.isAnimationDone()) {
                if (this.healthBar.isDead()) {
                    this.sprite.setAnimation(EnemyAgent.deathAnim, 2);
                }
                else {
                    this.sprite.setAnimation(EnemyAgent.moveAnim, 0);
                }
            }
        }
        else if (action == EnemyAgent.moveAnim || action == EnemyAgent.idleAnim) {
            // Inside 10 pixels vertically and 60 horizontally, an x gap under 40 (e.g. 30) makes
            // the enemy step 4 pixels away from the hero, and a gap of 40 to 59 (e.g. 50) starts a
            // strike.
            if (Sprite.abs(hero.sprite.y - this.sprite.y) < 10 && Sprite.abs(hero.sprite.x - this.sprite.x) < 60) {
                this.deltaY = 0;
                if (Sprite.abs(hero.sprite.x - this.sprite.x) < 40) {
                    if (this.sprite.x < hero.sprite.x) {
                        this.deltaX = -4;
                    }
                    else {
                        this.deltaX = 4;
                    }
                }
                else {
                    // deltaX is not reset here, so the previously chosen step is still applied
                    // this frame.
                    this.sprite.setAnimation(EnemyAgent.strikeAnim, 1);
                }
            }
            else if (++this.idleCounter > 10) {
                this.deltaX = (this.deltaY = 0);
                this.idleCounter = 0;
                // Within 120 pixels on both axes, the enemy walks diagonally toward the hero at 4
                // pixels per axis; on an equal coordinate it moves in the negative direction.
                if (Sprite.abs(hero.sprite.y - this.sprite.y) < 120 && Sprite.abs(hero.sprite.x - this.sprite.x) < 120) {
                    if (this.sprite.y < hero.sprite.y) {
                        this.deltaY = 4;
                    }
                    else {
                        this.deltaY = -4;
                    }
                    if (this.sprite.x < hero.sprite.x) {
                        this.deltaX = 4;
                    }
                    else {
                        this.deltaX = -4;
                    }
                    this.sprite.setAnimation(EnemyAgent.moveAnim, 0);
                }
                else {
                    // Farther away it wanders: rolls 0 to 7 pick one of eight directions, and any
                    // other roll leaves both steps at zero and switches to idle.
                    this.sprite.setAnimation(EnemyAgent.moveAnim, 0);
                    final int roll;
                    if ((roll = Sprite.random(0, 20)) == 0) {
                        this.deltaY = -4;
                    }
                    else if (roll == 1) {
                        this.deltaY = 4;
                    }
                    else if (roll == 2) {
                        this.deltaX = -4;
                    }
                    else if (roll == 3) {
                        this.deltaX = 4;
                    }
                    else if (roll == 4) {
                        this.deltaX = (this.deltaY = -4);
                    }
                    else if (roll == 5) {
                        this.deltaX = 4;
                        this.deltaY = -4;
                    }
                    else if (roll == 6) {
                        this.deltaX = (this.deltaY = 4);
                    }
                    else if (roll == 7) {
                        this.deltaX = -4;
                        this.deltaY = 4;
                    }
                    else {
                        this.sprite.setAnimation(EnemyAgent.idleAnim, 0);
                    }
                }
            }
            // Only this branch copies the chosen step into the locals used for movement.
            deltaY = this.deltaY;
            deltaX = this.deltaX;
        }
        if (action == EnemyAgent.strikeAnim) {
            if (Sprite.abs(hero.sprite.y - this.sprite.y) < 20) {
                if (Sprite.collides(hero.sprite, 2, this.sprite, 6, null)) {
                    MapScreen.shakeTicks = 8;
                }
                // Contact deals (attack * 8 - hero defense * 2) / 10; e.g. attack 20 and defense
                // 10 give (160 - 20) / 10 = 14, and a defense above four times the attack gives a
                // negative value, which is passed on as it is.
                if (Sprite.collides(hero.sprite, 2, this.sprite, 1, this.hitBox)) {
                    hero.hit(((this.attack << 3) - (hero.getDefense() << 1)) / 10, this.hitBox[0] + this.hitBox[2] / 2, this.hitBox[1] + this.hitBox[3] / 2);
                    // The hero's flipped flag is set from the side the enemy is on; at equal x it
                    // is left unchanged.
                    if (this.sprite.x < hero.sprite.x) {
                        if (!hero.sprite.flipped) {
                            hero.sprite.flipped = true;
                        }
                    }
                    else if (this.sprite.x > hero.sprite.x && hero.sprite.flipped) {
                        hero.sprite.flipped = false;
                    }
                }
            }
            if (this.sprite.isAnimationDone()) {
                this.sprite.setAnimation(EnemyAgent.moveAnim, 0);
            }
        }
        // Index 0 of the sprite's move offset is added to x and index 1 to y, so the enemy can
        // move even when its own step is zero.
        final int[] motion = this.sprite.getMoveOffset();
        final int moveX = deltaX + motion[0];
        final int moveY = deltaY + motion[1];
        // undo each axis of the move if it ends up blocked or outside the map
        this.sprite.x += moveX;
        // x is tried and undone before y is tried, so a move blocked on one axis can still slide
        // along the other. x must stay 30 pixels inside the map: with width 480, a move to 455 is
        // undone because it is past 450.
        if (moveX != 0 && (MapScreen.map.checkTerrain(this.sprite, 0, null) == 0 || MapScreen.isBlocked(this.sprite) || this.sprite.x < 30 || this.sprite.x > MapScreen.map.getWidth() - 30)) {
            this.sprite.x -= moveX;
        }
        this.sprite.y += moveY;
        // y may range from 0 to the map height inclusive, with no margin.
        if (moveY != 0 && (MapScreen.map.checkTerrain(this.sprite, 0, null) == 0 || MapScreen.isBlocked(this.sprite) || this.sprite.y < 0 || this.sprite.y > MapScreen.map.getHeight())) {
            this.sprite.y -= moveY;
        }
        // Facing is not updated while hurt; flipped ends up true when the hero is to the right or
        // at the same x.
        if (action != EnemyAgent.deathAnim && action != EnemyAgent.hurtAnim) {
            this.facingLeft = (hero.sprite.x < this.sprite.x);
            this.sprite.flipped = !this.facingLeft;
        }
    }
}
