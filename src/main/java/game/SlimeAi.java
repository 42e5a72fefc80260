package game;

import java.util.Vector;
import lhq.j2me.game.Sprite;

public final class SlimeAi {
    public lhq.j2me.game.Sprite entity;
    public HealthBar controller;

    private boolean facingLeft = false;
    private int idleTicks = 0;
    private int moveX, moveY;

    public int speed;
    private static int idleAnim, walkAnim, chaseAnim, attackAnim, deadAnim;
    private static boolean _fi = true;
    private int[] bounds = new int[4];
    public int kind;
    public int layer;
    public String name;
    public static Vector instances = new Vector();

    public SlimeAi(lhq.j2me.game.Sprite sp) {
        entity = sp;
        if (entity.boxes != null) {
            for (int ai = 0; ai < entity.boxes.length; ai++) {
                if (entity.boxes[ai] == null) continue;
                for (int sj = 0; sj < entity.boxes[ai].length; sj++) {
                    if (entity.boxes[ai][sj][4] != 0) continue;
                    entity.boxes[ai][sj][0] = -13;
                    entity.boxes[ai][sj][1] = -6;
                    entity.boxes[ai][sj][2] = 26;
                    entity.boxes[ai][sj][3] = 8;
                    entity.flipBoxes[ai][sj][0] = -13;
                    entity.flipBoxes[ai][sj][1] = -6;
                    entity.flipBoxes[ai][sj][2] = 26;
                    entity.flipBoxes[ai][sj][3] = 8;
                }
            }
        }
        if (_fi) {
            _fi = false;
            idleAnim = entity.findAction("ydzl");
            walkAnim = entity.findAction("zl");
            chaseAnim = entity.findAction("ptgj_1");
            deadAnim = entity.findAction("xs");
            attackAnim = entity.findAction("bgj_1");
        }
        entity.setAnimation(idleAnim, 0);
    }

    public final void update(Hero hr) {
        int cur = entity.currentAnimationIndex();
        int vx = 0, vy = 0;
        if (cur == deadAnim) {
            if (entity.isAnimationDone()) {
                MapScreen.map.getSprites().removeElement(entity);
                instances.removeElement(this);
                MapScreen.spawnDrops(name, entity);
                MapScreen.checkTaskKills(entity, layer);
            }
            return;
        }
        if (Sprite.abs(hr.sprite.y - entity.y) < 20) {
            boolean hitNow = Sprite.collides(hr.sprite, 6, entity, 2, null);
            if (hitNow) MapScreen.shakeTicks = 8;
            boolean canHit = false;
            if (MapScreen.hero.cooldown == 0 || MapScreen.hero.cooldown == 3) {
                if (Sprite.collides(hr.sprite, 1, entity, 2, bounds)) {
                    entity.setAnimation(attackAnim, 3);
                    canHit = true;
                    if (hr.sprite.currentAnimationIndex() == Hero.jn1Sprite || hr.sprite.currentAnimationIndex() == Hero.jn2Sprite) {
                        MapScreen.shakeTicks = 8;
                        if (entity.x > hr.sprite.x) entity.x += 5;
                        else if (entity.x < hr.sprite.x) entity.x -= 5;
                    } else MapScreen.hero.gainEnergy(5);
                }
            }
            if (canHit) {
                long nowMs = System.currentTimeMillis();
                if (MapScreen.hero.targetPos == null) {
                    MapScreen.hero.targetPos = new int[]{bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2};
                }
                MapScreen.hero.cooldown = 3;
                MapScreen.hero.sprite.setPauseTicks(MapScreen.hero.cooldown - 1);
                int dmg = hr.calcDamage(kind);
                if (hr.rollCritical(entity.x, bounds[1] + bounds[3] / 2)) dmg = hr.calcDoubleDamage(kind);
                controller.damage(dmg);
                MapScreen.spawnProjectile(bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2, entity);
            }
        }
        if (cur == attackAnim) {
            if (entity.isAnimationDone()) {
                if (controller.isDead()) entity.setAnimation(deadAnim, 2);
                else entity.setAnimation(walkAnim, 0);
            }
        } else if (cur == walkAnim || cur == idleAnim) {
            if (Sprite.abs(hr.sprite.y - entity.y) < 10 && Sprite.abs(hr.sprite.x - entity.x) < 60) {
                moveY = 0;
                if (Sprite.abs(hr.sprite.x - entity.x) < 40) {
                    if (entity.x < hr.sprite.x) moveX = -4; else moveX = 4;
                } else entity.setAnimation(chaseAnim, 1);
            } else {
                idleTicks++;
                if (idleTicks > 10) {
                    moveY = 0; moveX = 0; idleTicks = 0;
                    if (Sprite.abs(hr.sprite.y - entity.y) < 120 && Sprite.abs(hr.sprite.x - entity.x) < 120) {
                        if (entity.y < hr.sprite.y) moveY = 4; else moveY = -4;
                        if (entity.x < hr.sprite.x) moveX = 4; else moveX = -4;
                        entity.setAnimation(walkAnim, 0);
                    } else {
                        entity.setAnimation(walkAnim, 0);
                        int dir = lhq.j2me.game.Sprite.random(0, 20);
                        if (dir == 0) moveY = -4;
                        else if (dir == 1) moveY = 4;
                        else if (dir == 2) moveX = -4;
                        else if (dir == 3) moveX = 4;
                        else if (dir == 4) { moveX = -4; moveY = -4; }
                        else if (dir == 5) { moveX = 4; moveY = -4; }
                        else if (dir == 6) { moveX = 4; moveY = 4; }
                        else if (dir == 7) { moveX = -4; moveY = 4; }
                        else entity.setAnimation(idleAnim, 0);
                    }
                }
            }
            vy = moveY;
            vx = moveX;
        }
        if (cur == chaseAnim) {
            if (Sprite.abs(hr.sprite.y - entity.y) < 20) {
                boolean hitNow = Sprite.collides(hr.sprite, 2, entity, 6, null);
                if (hitNow) MapScreen.shakeTicks = 8;
                boolean canHit = Sprite.collides(hr.sprite, 2, entity, 1, bounds);
                if (canHit) {
                    hr.hit(((speed << 3) - (hr.getDefense() << 1)) / 10, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2);
                    if (entity.x < hr.sprite.x) { if (!hr.sprite.flipped) hr.sprite.flipped = true; }
                    else if (entity.x > hr.sprite.x && hr.sprite.flipped) hr.sprite.flipped = false;
                }
            }
            if (entity.isAnimationDone()) entity.setAnimation(walkAnim, 0);
        }
        int[] off = entity.getMoveOffset();
        vx += off[0]; vy += off[1];
        entity.x += vx;
        int mv = 0;
        if (vx != 0 && ((mv = MapScreen.map.checkTerrain(entity, 0, null)) == 0 || MapScreen.isBlocked(entity) || entity.x < 30 || entity.x > MapScreen.map.getWidth() - 30)) entity.x -= vx;
        entity.y += vy;
        if (vy != 0 && ((mv = MapScreen.map.checkTerrain(entity, 0, null)) == 0 || MapScreen.isBlocked(entity) || entity.y < 0 || entity.y > MapScreen.map.getHeight())) entity.y -= vy;
        if (cur != deadAnim && cur != attackAnim) {
            facingLeft = hr.sprite.x < entity.x;
            entity.flipped = !facingLeft;
        }
    }
}
