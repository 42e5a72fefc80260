/*
 * Holds the player's stats, inventory and per-frame control. bind reads the animation indexes into
 * static fields, which Monster2 also reads, and loads the per-level stat table from /hero.xml into
 * the static levelData once. update runs each frame: it counts down cooldown, skips work while the
 * map or sprite is paused, handles the type-7 freeze, moves the hero from held direction keys,
 * returns finished animations to standing, and applies movement with rollback on collision or a
 * teleport into a GameEngine script. Monster2 drives combat through calcDamage, rollCritical and
 * hit; addExp raises the level and reloads stats from levelData. Much state is shared through
 * MapScreen statics.
 */
package game;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import lhq.j2me.game.GameEngine;
import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

/**
 * 主角控制器类。
 * <p>
 * 管理英雄的属性（等级、经验、生命、能量）、战斗逻辑、道具背包
 * 以及输入响应，是游戏核心逻辑的主要承载者。
 * </p>
 */
public final class Hero {

    // ======== 预加载的动作帧索引 ========

    /** bp ===> 移动动作*/
    public static int runAction;
    /** ydzl ===> 站立动作*/
    public static int standAction;
    /** sj ===> 受击动作*/
    private static int hurtAction;
    /** lj1 ===> 连击第二击*/
    public static int strike2Action;
    /** lj2 ===> 连击第三击*/
    public static int strike3Action;
    /** lj3 ===> 连击第四击*/
    public static int strike4Action;
    /** lj4 ===> 跑动攻击（攻击时向前移动）*/
    public static int runStrikeAction;
    /** pt ===> 连击第一击*/
    public static int strike1Action;
    /** jn1 ===> 技能动作_1*/
    public static int skill1Action;
    /** jn2 ===> 技能动作_2*/
    public static int skill2Action;

    // ======== 实例字段 ========

    /** 主角精灵 */
    public Sprite sprite;

    /** 当前生命值 */
    public int health = -1;
    /** 当前能量值 */
    public int energy = -1;
    /** 等级对应的最大生命值（从 hero.xml 读取） */
    private int maxHealth;
    /** 等级对应的最大能量值（从 hero.xml 读取） */
    private int maxEnergy;
    /** 主角等级 */
    public int level = 1;
    /** 当前经验值 */
    public int exp;
    /** 等级对应的攻击力 */
    private int attack;
    /** 等级对应的防御力 */
    private int defense;
    /** 等级对应的暴击率 */
    private int critChance;
    /** 升级获得的属性点 */
    public int bonusPoints = 0;
    public int money = 100;
    /** 道具背包列表 */
    public Vector items;
    /** 两个装备槽位 */
    public Equipment[] equipment;
    public Equipment weapon;
    /** 各等级的属性表（从 hero.xml 读取） */
    private static Hashtable levelData;
    /** 攻击状态标记（为 true 时不受伤害） */
    public boolean attacking;

    /** 硬直倒计时 */
    private int stateTimer;

    /** 攻击冷却帧数 */
    public int cooldown;
    /** 命中时记录的目标点 */
    public int[] targetPos;
    // ======== 方向键按住时长 ========

    /** 左方向键按住时长*/
    private long leftHeldTime;
    /** 右方向键按住时长 */
    private long rightHeldTime;
    /** 上方向键按住时长*/
    private long upHeldTime;
    /** 下方向键按住时长 */
    private long downHeldTime;

    /**
     * 构造主角实例。
     * <p>
     * 绑定精灵动画序列、加载等级数据、初始化生命/能量。
     * </p>
     *
     * @param hero 主角精灵对象
     */
    public Hero(Sprite hero) {
        items = new Vector();
        equipment = new Equipment[2];

        attacking = false;

        stateTimer = 0;
        cooldown = 0;
        // With a null sprite bind is skipped, so stats stay at 0 and health and energy at -1 until
        // bind is called.
        if (hero != null)
            bind(hero);

        System.out.println(attack);
    }

    /**
     * 绑定精灵动画并加载等级配置数据。
     * <p>
     * 预加载各动作帧索引，并从 hero.xml 读取等级对应的属性值。
     * 同时校正生命/能量至最大值。
     * </p>
     *
     * @param hero 主角精灵
     */
    public final void bind(Sprite hero) {
        this.sprite = hero;

        // 初始化判定框
        if (this.sprite.boxes != null) { // 判定框数组
            for (int i = 0; i < this.sprite.boxes.length; i++) { // 遍历所有序列
                if (this.sprite.boxes[i] == null) // 若序列为null
                    continue;
                for (int j = 0; j < this.sprite.boxes[i].length; j++) { // 遍历组
                    // Each box is {x, y, width, height, type}. Type 0 boxes are reset to a 26x8
                    // rectangle centred on x = 0, spanning y = -6 to 2. The same values go into
                    // flipBoxes because the rectangle is symmetric about x = 0.
                    if (this.sprite.boxes[i][j][4] == 0) { // 类型 0 的判定框 ===>长度= 26，高度= 8

                        this.sprite.boxes[i][j][0] = -26 / 2;
                        this.sprite.boxes[i][j][1] = -8 + 2;
                        this.sprite.boxes[i][j][2] = 26;
                        this.sprite.boxes[i][j][3] = 8;

                        this.sprite.flipBoxes[i][j][0] = -26 / 2;
                        this.sprite.flipBoxes[i][j][1] = -8 + 2;
                        this.sprite.flipBoxes[i][j][2] = 26;
                        this.sprite.flipBoxes[i][j][3] = 8;

                    }
                }
            }

        }

        // These indexes are static, so the most recently bound sprite sets them for all code that
        // reads them, including Monster2's skill checks.
        runAction = this.sprite.findAction("bp");
        standAction = this.sprite.findAction("ydzl");
        hurtAction = this.sprite.findAction("sj");

        strike2Action = this.sprite.findAction("lj1");
        strike3Action = this.sprite.findAction("lj2");
        strike4Action = this.sprite.findAction("lj3");
        runStrikeAction = this.sprite.findAction("lj4");
        strike1Action = this.sprite.findAction("pt");
        skill1Action = this.sprite.findAction("jn1");
        skill2Action = this.sprite.findAction("jn2");

        // 读取xml中的数据
        try {

            // The table is built only once per run. It reads level1, level2 and so on until an
            // element is missing. Each value is split on commas into maxHealth, maxEnergy, attack,
            // defense and critChance, in that order.
            if (levelData == null) {
                levelData = new Hashtable();

                /* 读取英雄的基本属性 */
                XmlReader r = new XmlReader("/hero.xml");
                int i = 1;
                while (true) {

                    if (!r.findElement("level" + i)) // 没有更多等级
                        break;

                    String[] s = Sprite.split(r.getAttribute("value"), ',');

                    levelData.put("level" + i, s);

                    i++;

                }

            }

            // A level with no entry makes s null; the exception is caught below and the previous
            // stats stay.
            String[] s = (String[]) levelData.get("level" + level);
            maxHealth = Integer.parseInt(s[0]);
            maxEnergy = Integer.parseInt(s[1]);
            attack = Integer.parseInt(s[2]);
            defense = Integer.parseInt(s[3]);
            critChance = Integer.parseInt(s[4]);

            // 校正大小
            if (health < 0)
                health = maxHealth;
            if (energy < 0)
                energy = maxEnergy;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // ======== 属性查询方法 ========

    /**
     * 获取当前生命上限。
     *
     * @return 最大生命值
     */
    public final int getMaxHealth() {
        return maxHealth;
    }

    public final int getMaxEnergy() {
        return maxEnergy;
    }

    public final int getAttack() {
        return attack;
    }

    public final int getDefense() {
        return defense;
    }

    public final boolean rollCritical(int x, int y) {
        // Critical when the roll is at or below critChance. The "baoji" animation is then spawned
        // at (x, y) in MapScreen.effects.
        int r = Sprite.random(0, 100);
        boolean critical = r <= critChance;
        if (critical) {
            Sprite critSprite = Sprite.load("ui.an");
            critSprite.x = x;
            critSprite.y = y;
            critSprite.setAnimation("baoji", 1);
            MapScreen.effects.addElement(critSprite);
        }
        return critical;
    }

    public final int calcDamage(int targetDefense) {
        // Damage is (8 x attack - 2 x defense) / 10 with a floor of 1. For attack 20 and defense
        // 10: (160 - 20) / 10 = 14. For attack 5 and defense 30 the result is -2, which becomes 1.
        int damage = ((attack << 3) - (targetDefense << 1)) / 10;
        if (damage <= 0)
            damage = 1;
        return damage;
    }

    public final int calcDoubleDamage(int targetDefense) {
        int damage = calcDamage(targetDefense);
        if (damage <= 0)
            damage = 1;
        // calcDamage already returns at least 1, so a critical hit deals at least 2.
        return damage << 1;
    }

    /**
     * 消耗能量（约 10% 概率不消耗）。
     *
     * @param amount 消耗量
     */
    public final void loseEnergy(int amount) {
        int r = Sprite.random(0, 100);
        // A roll of 10 or less skips the cost entirely.
        boolean dodge = r <= 10;

        // 本次不消耗能量
        if (dodge)
            return;

        energy -= amount;
        if (energy < 0)
            energy = 0;
    }

    /**
     * 恢复能量。
     *
     * @param amount 恢复量
     */
    public final void gainEnergy(int amount) {
        energy += amount;
        if (energy > maxEnergy)
            energy = maxEnergy;
    }

    /**
     * 计算下一级所需经验值。
     *
     * @return 升级所需 exp 数量
     */

    public final int expForNextLevel() {
        // For example, level 3 needs 390 exp.
        return level * 130;
    }

    /**
     * 增加经验值并处理升级逻辑。
     * <p>
     * 若达到最大等级（20）则拒绝加经验。
     * 升级时自动重新加载该等级的属性数据。
     * </p>
     *
     * @param arg 经验来源的等级
     * @return true=发生了升级，false=未升级
     */
    public final boolean addExp(int arg) {

        // 判断是否达到最大等级
        if (level >= 20)
            return false;

        // Each source level is worth 5 exp, so a level 6 source gives 30. A source 5 or more
        // levels below the hero gives only 1; at hero level 8, a level 3 source gives 1.
        int gained = arg * 5;

        int diff = level - arg;

        if (diff >= 5)
            gained = 1;

        exp += gained;

        // 当经验值达到130 * 等级时就升级
        if (exp >= expForNextLevel()) {
            exp = 0;
            level++;

            bonusPoints += 2; // 加点

            // 从levelData中取出该等级对应的属性数据，重新设置血量，能量，攻击，防御，暴击率
            String[] s = (String[]) levelData.get("level" + level);
            maxHealth = Integer.parseInt(s[0]);
            maxEnergy = Integer.parseInt(s[1]);
            attack = Integer.parseInt(s[2]);
            defense = Integer.parseInt(s[3]);
            critChance = Integer.parseInt(s[4]);

            return true;
        }

        return false;
    }

    /**
     * 每帧更新主角状态。
     * <p>
     * 包含硬直控制、方向键长按逻辑、移动/反转处理、地图碰撞检测，
     * 以及传送口触发的场景切换逻辑。
     * </p>
     */
    public final void update() {
        int actionID;
        int heroX, heroY;
        int[][] frameBoxes;
        int[] frameOffset;

        // The cooldown ticks before the pause check, so it keeps counting down while the hero is
        // paused. Monster2 accepts hits only when it is 0 or 3.
        if (cooldown > 0)
            cooldown--;

        if (MapScreen.map.getPauseTicks() > 0 || sprite.getPauseTicks() > 0)
            return;

        // === 当前帧含类型 7 的判定框时开启硬直 ===
        if (stateTimer == 0) {
            // 获取当前帧的判定框数据
            frameBoxes = sprite.getFrameBoxes();
            if (frameBoxes != null) {
                for (int d = 0; d < frameBoxes.length; d++) {
                    if ((frameBoxes[d] != null) && (frameBoxes[d][4] == 7)) {
                        stateTimer = 7;
                        MapScreen.map.setPauseTicks(stateTimer - 2);
                        break;
                    }
                }
            }
        } else
            stateTimer--;

        // 动画回到第 0 帧时清除目标点
        if (sprite.getFrameIndex() == 0) {
            // Monster2 records a hit point only while targetPos is null, so clearing it on frame 0
            // lets each new animation record its own first hit point.
            targetPos = null;
        }

        // === 站立/移动动作时响应方向键 ===
        actionID = sprite.currentAnimationIndex();
        heroX = heroY = 0;
        // Keys are read only while standing or running. Left wins only if held longer than right,
        // and equal times move neither way. Down overrides up when both are held. Steps are 10 px
        // in x and 6 px in y per frame, and a standing hero switches to the run animation.
        if (actionID == standAction || actionID == runAction) {
            leftHeldTime = Screen.canvas.getKeyHoldTime(Screen.canvas.getKeyCode(Canvas.LEFT));
            rightHeldTime = Screen.canvas.getKeyHoldTime(Screen.canvas.getKeyCode(Canvas.RIGHT));
            upHeldTime = Screen.canvas.getKeyHoldTime(Screen.canvas.getKeyCode(Canvas.UP));
            downHeldTime = Screen.canvas.getKeyHoldTime(Screen.canvas.getKeyCode(Canvas.DOWN));

            if (leftHeldTime > 0 && leftHeldTime > rightHeldTime) {
                this.sprite.flipped = true;
                if (actionID == standAction) {
                    moveLeft();
                }
                heroX = -10;
            }
            if (rightHeldTime > 0 && rightHeldTime > leftHeldTime) {
                sprite.flipped = false;
                if (actionID == standAction) {
                    moveRight();
                }
                heroX = 10;
            }
            if (upHeldTime > 0) {
                if (actionID == standAction) {
                    moveUp();
                }
                heroY = -6;
            }
            if (downHeldTime > 0) {
                if (actionID == standAction) {
                    moveDown();
                }
                heroY = 6;
            }
            // Releasing every direction key returns the hero to standing.
            if (downHeldTime == 0 && upHeldTime == 0 && rightHeldTime == 0 && leftHeldTime == 0) {
                stop();
            }

        }

        // 动作播放完毕后恢复站立
        if (actionID == strike3Action) { // 攻击动作
            if (sprite.isAnimationDone()) {
                stop();
            }
        } else if (actionID == strike4Action) { // 攻击动作
            if (sprite.getFrameIndex() == 0 && weapon != null) {
                Sprite.random(0, 100);
            }
            if (sprite.isAnimationDone()) {
                stop();
            }
        } else if (actionID == runStrikeAction) { // 攻击
            // 设置水平移动速度（面向左侧时向左移动，否则向右）
            if (sprite.flipped) {
                // The running strike adds 8 px per frame in the facing direction, on top of the
                // frame's own offset.
                heroX = -8;
            } else {
                heroX = 8;
            }
            if (sprite.isAnimationDone()) {
                stop();
            }
        } else {
            if (sprite.isAnimationDone()) {
                stop();
            }
        }

        // === 应用移动 + 边界裁剪 ===
        // 获取当前帧的位移
        frameOffset = sprite.getMoveOffset();
        // The animation frame's built-in offset is added to the key-driven movement.
        heroX += frameOffset[0];
        heroY += frameOffset[1];

        // 应用移动
        sprite.x += heroX;
        sprite.y += heroY;

        if (heroX != 0 || heroY != 0) {
            // While any monster is alive the hero is kept 30 px from each horizontal map edge.
            // Both axes are rolled back, so vertical movement is also lost that frame.
            if (!MapScreen.allMonstersDead
                    && (sprite.x < 30 /* 设置左边界 */ || sprite.x > MapScreen.map.getWidth() - 30)) {
                sprite.x -= heroX;
                sprite.y -= heroY; // 回退Y坐标
            }

            int collisionResult = MapScreen.map.checkTerrain(sprite, 0, null);

            // Terrain results from 10 to 800 are treated as script ids for a teleport. The move is
            // undone and the hero stops before the script runs, and the early return skips the
            // other collision checks.
            if ((collisionResult >= 10) && (collisionResult <= 800)) {
                // 碰触到传送口
                sprite.x -= heroX;
                sprite.y -= heroY;
                stop();
                KeyTutorialScene.getInstance().previous = null;

                GameEngine.getInstance().runScript(MapScreen.getInstance(), collisionResult);
                return;
            }
            // A terrain result of 0, a blocking sprite, or a position outside the map undoes the
            // whole move.
            if (collisionResult == 0 // 与地图产生碰撞
                    || MapScreen.isBlocked(sprite) || sprite.x < 0 // 越出地图左边界
                    || sprite.x > MapScreen.map.getWidth() || sprite.y < 0 // 越出地图
                    || sprite.y > MapScreen.map.getHeight()) {
                sprite.x -= heroX; // 回退
                sprite.y -= heroY;
            }
        }

    }

    /**
     * 将主角设置为空闲/站立状态，清除攻击标志。
     */
    public final void stop() {
        sprite.setAnimation(standAction, 0x0);
        // Clearing attacking ends the immunity that hit checks for.
        attacking = false;
    }

    /**
     * 向左移动。
     */
    public final void moveLeft() {
        sprite.flipped = true;
        sprite.setAnimation(runAction, 0x0);
    }

    /**
     * 向右移动。
     */
    public final void moveRight() {
        sprite.flipped = false;
        sprite.setAnimation(runAction, 0x0);
    }

    /**
     * 向上移动。
     */
    public final void moveUp() {
        sprite.setAnimation(runAction, 0x0);
    }

    /**
     * 向下移动。
     */
    public final void moveDown() {
        sprite.setAnimation(runAction, 0x0);
    }

    /**
     * 被攻击受击处理。
     * <p>
     * 处于攻击状态时不受影响；否则播放受击动画，约 10% 概率不扣血。
     * </p>
     *
     * @param damage 伤害值
     * @param hitX   命中点 X 坐标
     * @param hitY   命中点 Y 坐标
     */
    public final void hit(int damage, int hitX, int hitY) {

        // While attacking, hits are ignored completely, with no animation or combo reset.
        if (attacking) {
            return;
        }

        sprite.setAnimation(hurtAction, 1);

        // check for miss
        int r = Sprite.random(0, 100);
        // On a roll of 10 or less no health is lost, but the hurt animation, hit counter and combo
        // reset still happen. Health is not clamped and can go below 0.
        boolean miss = r <= 10;

        if (!miss) {
            health -= damage;
            MapScreen.hero.gainEnergy(1);
        }
        MapScreen.hitsTaken++;
        targetPos = null;
        MapScreen.comboCount = 0;
        MapScreen.comboIdleTicks = 0;

        // The hurt animation is set again when health runs out, so it starts over from that point.
        if (health <= 0) // 血量耗尽时再次播放受击动作
            sprite.setAnimation(hurtAction, 1);

    }

    /**
     * 将道具添加到背包。
     * <p>
     * 若背包中已有同 ID 道具则增加数量，否则新增条目。
     * </p>
     *
     * @param item 道具对象
     */
    public final void addItem(Item item) {
        // 判断该道具是否已存在,只增加数量
        for (int i = 0; i < items.size(); i++) {
            Item owned = (Item) items.elementAt(i);
            // Items match by index. A new item object is stored as given, so later stacks add
            // their count into that same object.
            if (owned.index == item.index) {
                // 若已存在,则累加数量
                owned.count += item.count;
                return;
            }
        }

        items.addElement(item);
    }

}
