/*
 * Gives each guard sprite a per-tick state machine driven by its current animation: death cleanup,
 * hurt, walk or idle, and attack. The hero's strike on the guard is resolved first. The state
 * logic then picks a step, and movement applies it one axis at a time with terrain and map-edge
 * checks. This class keeps its own static animation indices and its own instance list, separate
 * from the other AI classes here that run the same logic.
 */
package game;

import java.util.Vector;
import lhq.j2me.game.Sprite;

public final class GuardAi {
    public Sprite sprite;
    public HealthBar healthBar;

    private boolean facingLeft = false;
    private int idleTicks = 0;
    /**
     * Persistent step, so a direction chosen on a decision tick is repeated until the next one.
     */
    private int moveX, moveY;

    public int attack;
    /**
     * Looked up once from the first guard's sprite and reused by every later guard.
     */
    private static int idleAnim, walkAnim, attackAnim, hurtAnim, deadAnim;
    private static boolean firstInstance = true;
    /**
     * Out-array for Sprite.collides, read as x, y, width, height; centres derived from it position
     * hit effects and the hero's target.
     */
    private int[] bounds = new int[4];
    public int defense;
    public int level;
    public String dropTable;
    public static Vector instances = new Vector();

    public GuardAi(Sprite spr) {
        sprite = spr;
        // Box entries with fifth value 0 are overwritten with (-13, -6, 26, 8) in both the normal
        // and the flipped table; all other entries keep their loaded values.
        if (sprite.boxes != null) {
            for (int i = 0; i < sprite.boxes.length; i++) {
                if (sprite.boxes[i] == null) continue;
                for (int j = 0; j < sprite.boxes[i].length; j++) {
                    if (sprite.boxes[i][j][4] != 0) continue;
                    sprite.boxes[i][j][0] = -13;
                    sprite.boxes[i][j][1] = -6;
                    sprite.boxes[i][j][2] = 26;
                    sprite.boxes[i][j][3] = 8;
                    sprite.flipBoxes[i][j][0] = -13;
                    sprite.flipBoxes[i][j][1] = -6;
                    sprite.flipBoxes[i][j][2] = 26;
                    sprite.flipBoxes[i][j][3] = 8;
                }
            }
        }
        if (firstInstance) {
            firstInstance = false;
            idleAnim = sprite.findAction("ydzl");
            walkAnim = sprite.findAction("zl");
            attackAnim = sprite.findAction("ptgj_1");
            deadAnim = sprite.findAction("xs");
            hurtAnim = sprite.findAction("bgj_1");
        }
        sprite.setAnimation(idleAnim, 0);
    }

    public final void update(Hero hero) {
        int action = sprite.currentAnimationIndex();
        int vx = 0, vy = 0;
        // Death waits for its animation to end before the guard is removed from both lists and its
        // drops and kill are reported; the early return stops every other step meanwhile.
        if (action == deadAnim) {
            if (sprite.isAnimationDone()) {
                MapScreen.map.getSprites().removeElement(sprite);
                instances.removeElement(this);
                MapScreen.spawnDrops(dropTable, sprite);
                MapScreen.checkTaskKills(sprite, level);
            }
            return;
        }
        // Hero's attack landing on this creature
        if (Sprite.abs(hero.sprite.y - sprite.y) < 20) {
            // This type 6 against type 2 contact only triggers shake; the type 1 test below
            // decides the hit.
            boolean hitNow = Sprite.collides(hero.sprite, 6, sprite, 2, null);
            if (hitNow) MapScreen.shakeTicks = 8;

            boolean hit = false;
            // A hit sets cooldown to 3, and 3 is accepted here, so other guards updated later in
            // the same tick can also be struck.
            if (MapScreen.hero.cooldown == 0 || MapScreen.hero.cooldown == 3) {
                if (Sprite.collides(hero.sprite, 1, sprite, 2, bounds)) {
                    sprite.setAnimation(hurtAnim, 3);
                    hit = true;
                    // Skill strikes push the guard 5 pixels away from the hero and shake the
                    // screen; plain strikes give the hero 5 energy.
                    if (hero.sprite.currentAnimationIndex() == Hero.skill1Action || hero.sprite.currentAnimationIndex() == Hero.skill2Action) {
                        MapScreen.shakeTicks = 8;
                        if (sprite.x > hero.sprite.x) sprite.x += 5;
                        else if (sprite.x < hero.sprite.x) sprite.x -= 5;
                    } else MapScreen.hero.gainEnergy(5);
                }
            }
            if (hit) {
                if (MapScreen.hero.targetPos == null) {
                    MapScreen.hero.targetPos = new int[]{bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2};
                }
                MapScreen.hero.cooldown = 3;
                // The hero's sprite pauses for cooldown − 1 = 2 ticks.
                MapScreen.hero.sprite.setPauseTicks(MapScreen.hero.cooldown - 1);
                int dmg = hero.calcDamage(defense);
                // On a critical roll, double damage is used in place of the normal value.
                if (hero.rollCritical(sprite.x, bounds[1] + bounds[3] / 2)) dmg = hero.calcDoubleDamage(defense);
                healthBar.damage(dmg);
                MapScreen.spawnHitEffect(bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2, sprite);
            }
        }

        if (action == hurtAnim) {
            if (sprite.isAnimationDone()) {
                // The choice between death and walking is made only after the hurt animation
                // completes.
                if (healthBar.isDead()) sprite.setAnimation(deadAnim, 2);
                else sprite.setAnimation(walkAnim, 0);
            }
        } else if (action == walkAnim || action == idleAnim) {
            // Near the hero's row (under 10 pixels vertically), a horizontal gap under 40 makes
            // the guard back off by 4 pixels, and a gap of 40 to 59 starts an attack.
            if (Sprite.abs(hero.sprite.y - sprite.y) < 10 && Sprite.abs(hero.sprite.x - sprite.x) < 60) {
                moveY = 0;
                if (Sprite.abs(hero.sprite.x - sprite.x) < 40) {
                    if (sprite.x < hero.sprite.x) moveX = -4; else moveX = 4;
                } else {
                    sprite.setAnimation(attackAnim, 1);
                }
            } else {
                idleTicks++;
                // Counts ticks spent away from the hero; on the 11th tick the step is cleared and
                // chosen again.
                if (idleTicks > 10) {
                    moveY = 0; moveX = 0; idleTicks = 0;
                    // Within 120 pixels on both axes, it heads diagonally toward the hero;
                    // otherwise it wanders or idles at random.
                    if (Sprite.abs(hero.sprite.y - sprite.y) < 120 && Sprite.abs(hero.sprite.x - sprite.x) < 120) {
                        if (sprite.y < hero.sprite.y) moveY = 4; else moveY = -4;
                        if (sprite.x < hero.sprite.x) moveX = 4; else moveX = -4;
                        sprite.setAnimation(walkAnim, 0);
                    } else {
                        sprite.setAnimation(walkAnim, 0);
                        // Results 0 to 7 map to the eight directions; anything else idles with a
                        // zero step.
                        int dir = Sprite.random(0, 20);
                        if (dir == 0) moveY = -4;
                        else if (dir == 1) moveY = 4;
                        else if (dir == 2) moveX = -4;
                        else if (dir == 3) moveX = 4;
                        else if (dir == 4) { moveX = -4; moveY = -4; }
                        else if (dir == 5) { moveX = 4; moveY = -4; }
                        else if (dir == 6) { moveX = 4; moveY = 4; }
                        else if (dir == 7) { moveX = -4; moveY = 4; }
                        else sprite.setAnimation(idleAnim, 0);
                    }
                }
            }
            // Hurt and attack states skip these assignments and move only by the animation offset.
            vy = moveY;
            vx = moveX;
        }
        // Checked against the action read at the start of the tick, so an attack begun above this
        // tick starts running next tick.
        if (action == attackAnim) {
            if (Sprite.abs(hero.sprite.y - sprite.y) < 20) {
                boolean hitNow = Sprite.collides(hero.sprite, 2, sprite, 6, null);
                if (hitNow) MapScreen.shakeTicks = 8;
                boolean hit = Sprite.collides(hero.sprite, 2, sprite, 1, bounds);
                if (hit) {
                    // For example, attack 30 and hero defense 10 give (240 − 20) / 10 = 22 after
                    // integer division.
                    hero.hit(((attack << 3) - (hero.getDefense() << 1)) / 10, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2);
                    if (sprite.x < hero.sprite.x) { if (!hero.sprite.flipped) hero.sprite.flipped = true; }
                    else if (sprite.x > hero.sprite.x && hero.sprite.flipped) hero.sprite.flipped = false;
                }
            }
            if (sprite.isAnimationDone()) sprite.setAnimation(walkAnim, 0);
        }

        int[] off = sprite.getMoveOffset();
        vx += off[0]; vy += off[1];
        sprite.x += vx;
        // Undone on terrain code 0, on a blocked spot, or within 30 pixels of either side edge.
        if (vx != 0 && (MapScreen.map.checkTerrain(sprite, 0, null) == 0 || MapScreen.isBlocked(sprite) || sprite.x < 30 || sprite.x > MapScreen.map.getWidth() - 30)) sprite.x -= vx;
        sprite.y += vy;
        // The vertical limits are 0 and the map height.
        if (vy != 0 && (MapScreen.map.checkTerrain(sprite, 0, null) == 0 || MapScreen.isBlocked(sprite) || sprite.y < 0 || sprite.y > MapScreen.map.getHeight())) sprite.y -= vy;

        // Facing tracks the hero except during hurt, so a knocked-back guard keeps its
        // orientation.
        if (action != deadAnim && action != hurtAnim) {
            facingLeft = hero.sprite.x < sprite.x;
            sprite.flipped = !facingLeft;
        }
    }
}
