/*
 * Runs one monster's AI each frame against the hero. The first monster built fills the static
 * action indexes that all monsters then use, and instances lists the live monsters. update handles
 * death and removal, checks the hero's hits on the monster, and runs a state machine: hurt leads
 * to death or walking, and walking or standing leads to retreat, attack, chase or random wander.
 * It then checks the monster's attack on the hero, applies movement one axis at a time with
 * rollback, and turns to face the hero. It reads and writes the hero's cooldown, targetPos and
 * energy, and shares MapScreen statics.
 */
package game;

import java.util.Vector;

import lhq.j2me.game.Sprite;

/**
 * 怪物类，持有一个精灵（Sprite）。
 * <p>
 * 管理怪物的 AI 行为状态机，包括站立、行走、攻击、受击、死亡等状态的切换，
 * 自动追踪主角并对其发起攻击。
 * </p>
 */
public final class Monster2 {

    /** 场景中所有活跃怪物 */
    public static Vector instances = new Vector();

    // ======== 动作帧索引 ========

    /** ydzl ===> 站立动作*/
    private static int stateStand;
    /** zl ===> 走路动作*/
    private static int stateWalk;
    /** pgtj_1 ===> 攻击动作*/
    private static int stateAttack;
    /** xs ===> 死亡动作*/
    private static int stateDie;
    /** bgj_1 ===> 受击动作*/
    private static int stateHurt;

    /** 首次加载标记（动作索引只加载一次） */
    private static boolean firstLoad = true;

    // ======== 实例字段 ========

    /** 怪物精灵 */
    public Sprite sprite;

    /** 是否位于主角右侧（面朝左） */
    private boolean facingLeft = false;
    /** 怪物等级（任务击杀检查与经验） */
    public int level;

    /** 怪物攻击力 */
    public int attack;

    /** 怪物防御力 */
    public int defense;
    /** 巡逻时的随机移动计时器 */
    private int stepCounter = 0;

    // ======== 移动 ========

    /** 当前移动 X 速度 */
    private int moveDx;
    /** 当前移动 Y 速度 */
    private int moveDy;

    /** 掉落表 */
    public String dropTable;
    /** 怪物血条 */
    public HealthBar healthBar;

    // ======== HitBox 临时缓冲区 ========

    /** 用于碰撞检测的临时 HitBox 数组（避免频繁 new） */
    private int[] hitBox = new int[4];

    public Monster2(Sprite sprite) {
        this.sprite = sprite;

        // 初始化判定框
        if (this.sprite.boxes != null) {
            for (int i = 0; i < this.sprite.boxes.length; i++) {
                if (this.sprite.boxes[i] == null)
                    continue;
                for (int j = 0; j < this.sprite.boxes[i].length; j++) {
                    // Type 0 boxes get the same 26x8 rectangle that Hero.bind sets (-13 = -26 / 2,
                    // -6 = -8 + 2).
                    if (this.sprite.boxes[i][j][4] == 0) { // 类型 0 的判定框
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

        // 动作索引只需加载一次
        if (firstLoad) {
            // Indexes are read from the first monster's sprite only; later monsters are assumed to
            // use the same animation order.
            firstLoad = false;
            stateStand = this.sprite.findAction("ydzl");
            stateWalk = this.sprite.findAction("zl");
            stateAttack = this.sprite.findAction("pgtj_1");
            stateDie = this.sprite.findAction("xs");
            stateHurt = this.sprite.findAction("bgj_1");
        }

        this.sprite.setAnimation(stateStand, 0);
    }

    /**
     * 每帧更新怪物 AI 行为。
     * <p>
     * 包含 AI 状态机：巡逻漫游、追踪主角、发动攻击、受击硬直、死亡流程。
     * 同时处理碰撞检测和边界裁剪。
     * </p>
     *
     * @param hero 主角控制器引用
     */
    public final void update(Hero hero) {
        int action = sprite.currentAnimationIndex();

        int dx = 0, dy = 0;
        int newX = 0, newY = 0;
        int hit = 0;

        // === 死亡状态：直接移除 ===
        if (action == stateDie) {
            // Only once the death animation has finished is the monster removed from the map and
            // the instance list, its drops spawned and task kills counted; until then every frame
            // returns here.
            if (sprite.isAnimationDone()) {
                MapScreen.map.getSprites().removeElement(sprite);
                instances.removeElement(this);

                MapScreen.spawnDrops(dropTable, sprite);
                MapScreen.checkTaskKills(sprite, level);
            }
            return;
        }

        // === 战斗判定 ===
        if (Sprite.abs(hero.sprite.y - sprite.y) < 20) {
            if (Sprite.collides(hero.sprite, 6, sprite, 2, null)) {
                MapScreen.shakeTicks = 8;
            }

            // A hit below sets the hero's cooldown to 3. While it is still 3, other monsters can
            // register the same swing; other values block hits until it reaches 0.
            if (MapScreen.hero.cooldown == 0 || MapScreen.hero.cooldown == 3) {
                // 被主角攻击命中
                if (Sprite.collides(hero.sprite, 1, sprite, 2, hitBox)) {
                    sprite.setAnimation(stateHurt, 3);
                    hit = 1;

                    int action2 = hero.sprite.currentAnimationIndex();
                    // Skill hits shake the screen and push the monster 5 px away from the hero.
                    // Ordinary hits give the hero 5 energy instead.
                    if (action2 == Hero.skill1Action || action2 == Hero.skill2Action) {
                        MapScreen.shakeTicks = 8;
                        if (sprite.x > hero.sprite.x)
                            sprite.x += 5;
                        else if (sprite.x < hero.sprite.x)
                            sprite.x -= 5;
                    } else {
                        MapScreen.hero.gainEnergy(5);
                    }
                }
            }
            if (hit != 0) {
                // The centre of the overlap is stored only if no point is recorded yet;
                // Hero.update clears it on frame 0.
                if (MapScreen.hero.targetPos == null)
                    MapScreen.hero.targetPos = new int[] { hitBox[0] + hitBox[2] / 2, hitBox[1] + hitBox[3] / 2 }; // 目标点

                MapScreen.hero.cooldown = 3;
                // The hero's sprite is paused for 2 ticks as hit stop.
                MapScreen.hero.sprite.setPauseTicks(MapScreen.hero.cooldown - 1);

                // Critical hits replace the normal damage with double damage. The critical effect
                // appears at the monster's x and the overlap's centre y.
                int damage = hero.calcDamage(defense);
                boolean critical = hero.rollCritical(sprite.x, hitBox[1] + hitBox[3] / 2);
                if (critical)
                    damage = hero.calcDoubleDamage(defense);

                int wx = hitBox[0] + hitBox[2] / 2;
                int wy = hitBox[1] + hitBox[3] / 2;
                // healthBar is not set in the constructor, so it must be assigned before the first
                // hit lands.
                healthBar.damage(damage);
                MapScreen.spawnHitEffect(wx, wy, sprite);
            }
        }

        // === 受击状态：播放完毕后根据血量决定下一动作 ===
        if (action == stateHurt) { // 受伤
            if (sprite.isAnimationDone()) {
                // When the hurt animation ends, the health bar decides between dying and going
                // back to walking.
                if (healthBar.isDead())
                    sprite.setAnimation(stateDie, 2);
                else
                    sprite.setAnimation(stateWalk, 0);
            }
        }
        // === 巡逻/待机状态：追踪主角或随机移动 ===
        else if (action == stateWalk || action == stateStand) {
            // Within 10 px vertically and 60 px horizontally, a monster closer than 40 px backs
            // away at 4 px per frame, and one from 40 to 59 px starts an attack. For example, with
            // the hero at x 100 and the monster at 130, the gap is 30, so moveDx becomes 4 and the
            // monster moves right, away from the hero.
            if (Sprite.abs(hero.sprite.y - sprite.y) < 10 && Sprite.abs(hero.sprite.x - sprite.x) < 60) {
                // 太近则后退，稍远则发动攻击
                moveDy = 0;

                if (Sprite.abs(hero.sprite.x - sprite.x) < 40) {
                    if (sprite.x < hero.sprite.x)
                        moveDx = -4;
                    else
                        moveDx = 4;
                } else {
                    sprite.setAnimation(stateAttack, 1);
                }
            } else {
                // Direction is re-chosen every 11th frame, and the chosen speed persists in
                // between. Within 120 px on both axes the monster heads diagonally toward the
                // hero. Otherwise a roll of 0 to 7 picks one of eight directions and any other
                // value stands still.
                if (++stepCounter > 10) { // 每隔一段时间重新选择移动方向

                    moveDx = moveDy = 0;
                    stepCounter = 0;

                    if (Sprite.abs(hero.sprite.y - sprite.y) < 120 && Sprite.abs(hero.sprite.x - sprite.x) < 120) {
                        // 在追踪范围内，向主角靠近
                        if (sprite.y < hero.sprite.y)
                            moveDy = 4;
                        else
                            moveDy = -4;

                        if (sprite.x < hero.sprite.x)
                            moveDx = 4;
                        else
                            moveDx = -4;

                        sprite.setAnimation(stateWalk, 0);
                    } else {
                        sprite.setAnimation(stateWalk, 0);

                        // 随机选择方向，或原地站立
                        int direction = Sprite.random(0, 20);
                        if (direction == 0)
                            moveDy = -4;
                        else if (direction == 1)
                            moveDy = 4;
                        else if (direction == 2)
                            moveDx = -4;
                        else if (direction == 3)
                            moveDx = 4;
                        else if (direction == 4) {
                            moveDx = -4;
                            moveDy = -4;
                        } else if (direction == 5) {
                            moveDx = 4;
                            moveDy = -4;
                        } else if (direction == 6) {
                            moveDx = 4;
                            moveDy = 4;
                        } else if (direction == 7) {
                            moveDx = -4;
                            moveDy = 4;
                        } else {
                            sprite.setAnimation(stateStand, 0);
                        }
                    }
                }
            }
            dx = moveDx;
            dy = moveDy;
        }

        // === 攻击状态：每帧对主角进行碰撞检测 ===
        if (action == stateAttack) { // 攻击
            if (Sprite.abs(hero.sprite.y - sprite.y) < 20) {// 距离极近
                if (Sprite.collides(hero.sprite, 2, sprite, 6, null)) {
                    MapScreen.shakeTicks = 8;
                }

                // Damage uses the same formula as calcDamage, (8 x attack - 2 x hero defense) /
                // 10, but is passed on with no lower bound. The hero is then turned to face the
                // monster.
                if (Sprite.collides(hero.sprite, 2, sprite, 1, hitBox)) {
                    // 主角受伤
                    hero.hit(((attack << 3) - (hero.getDefense() << 1)) / 10, (hitBox[0] + hitBox[2] / 2),
                            (hitBox[1] + hitBox[3] / 2));

                    if (sprite.x < hero.sprite.x) { // 怪物在主角左侧
                        if (!hero.sprite.flipped)
                            hero.sprite.flipped = true;
                    } else if (sprite.x > hero.sprite.x && hero.sprite.flipped) // 怪物在主角右侧 ===>如果已反转，则取消反转
                        hero.sprite.flipped = false;

                }

            }

            // A finished attack returns to walking, which restarts the AI choice next frame.
            if (sprite.isAnimationDone())
                sprite.setAnimation(stateWalk, 0);
        }

        // === 移动应用 + 边界与障碍碰撞裁剪 ===
        int[] rect = sprite.getMoveOffset();
        // The frame's own move offset is added to the AI speed.
        dx += rect[0];
        dy += rect[1];

        // 应用移动
        newX = sprite.x + dx;
        newY = sprite.y + dy;

        // X is applied and checked before Y, so a blocked diagonal can still slide along the free
        // axis. Monsters are always kept 30 px from each horizontal map edge.
        sprite.x = newX;
        if (dx != 0) { // 若有 X 轴移动
            newX = MapScreen.map.checkTerrain(sprite, 0, null); // 碰撞检测
            if (newX == 0 || // 碰撞到障碍
                    MapScreen.isBlocked(sprite) || // 碰撞到角色
                    sprite.x < 30 || // 越出地图左边界
                    sprite.x > MapScreen.map.getWidth() - 30) // 越出地图右边界
                sprite.x -= dx; // 回退移动
        }

        sprite.y = newY;
        if (dy != 0) { // 若有 Y 轴移动
            newY = MapScreen.map.checkTerrain(sprite, 0, null); // 碰撞检测
            if (newY == 0 || // 碰撞到障碍
                    MapScreen.isBlocked(sprite) || // 碰撞到角色
                    sprite.y < 0 || // 越出地图
                    sprite.y > MapScreen.map.getHeight()) // 越出地图
                sprite.y -= dy; // 回退
        }

        // === 按方向反转精灵 ===
        if (action != stateDie && action != stateHurt) {
            // The sprite is mirrored when the hero is to the right or at the same x, so the
            // unmirrored art faces left. Hurt and death frames keep their direction.
            facingLeft = hero.sprite.x < sprite.x;
            sprite.flipped = !facingLeft;
        }
    }
}
