/*
 * MapScreen runs play inside one map: it loads the map and its enemies, updates them each tick,
 * draws the scene and HUD, handles input, and serves commands from the game script engine.
 * enterMap clears the previous map's state, reads enemy stats once from /enemy.xml, and builds a
 * GameMap. Each object is sorted by its "anfile" property into a static per-class enemy list or
 * into the blocker list, and then the hero and the dog companion are placed. update and paint
 * share static state with other classes: the hero, the quest list, the enemy lists, and queues of
 * popups, drops and effects. update and paint return early until enterMap has created the map and
 * it has finished loading. handleScriptCommand and onDialogResult switch to other screens, and
 * saveGame writes progress into InputManager.saveData.
 */
package game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.GameEngine;
import lhq.j2me.game.GameMap;
import lhq.j2me.game.InputManager;
import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

public final class MapScreen extends Screen
{
		/**
		 * Single shared screen, created on first use by getInstance.
		 */
		private static MapScreen instance;
		/**
		 * Fade overlay; paint renders it after everything else on every frame.
		 */
		private FadeEffect fade = new FadeEffect();
		/**
		 * Set by the "effect" script command. At the next paint, 1 starts a fade-in and 2 starts a
		 * fade-out, and the field then goes back to 0 so each request fires once.
		 */
		private int pendingEffect;
        /**
         * Small system font, set before drawing the hero level and the pickup item names.
         */
        private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        /**
         * Countdown frames set by the "backtime" script command. update decrements it, and when it
         * reaches zero it stops the hero and hands currentScreen back to GameEngine. handleKey
         * ignores input while the value is between 1 and 4.
         */
        private static int backTimer = 0;
        /**
         * Map being played. It is null between resetState and the end of map construction, and
         * update and paint do nothing while it is null.
         */
        public static GameMap map;
        
        /**
         * Map name passed to enterMap. It is used to find the map's package in the mappkg text,
         * and saveGame stores it under "map".
         */
        private static String mapName;
        
        /**
         * Contents of /mappkg.txt, loaded on the first enterMap. It becomes the empty string if
         * loading fails, so the later indexOf search always works on a non-null string and finds
         * nothing.
         */
        private static String mapPackageText;
        /**
         * Non-enemy map objects that have at least one frame. isBlocked tests sprites against
         * these, and resetState empties the list on every map change.
         */
        private static Vector blockers = new Vector();
        /**
         * Hero shared with other screens. It is created on the first enterMap and kept across map
         * changes, so level, items and equipment carry over.
         */
        public static Hero hero;
        /**
         * HUD frame sprite. The HP and MP bar sprites are copies of it, each switched to its own
         * animation and drawn through a clip rectangle sized by the current value.
         */
        public static Sprite hudSprite;
        public static Sprite hpBarSprite;
        public static Sprite mpBarSprite;
        /**
         * Glyph sprite that drawText uses; each character picks its own animation on it.
         */
        public static Sprite digitSprite;
        /**
         * Companion sprite. It is loaded once and reused, and dogState drives whether it follows
         * the hero, fetches a drop or runs back.
         */
        private Sprite dogSprite;
        /**
         * Enemy stats parsed from /enemy.xml. The key is animation file plus "_" plus level, for
         * example anim "dr_lm" with level "2" gives "dr_lm.an_2". The value is {attack, defend,
         * hp, daoju} as strings.
         */
        private static Hashtable enemyStats;
        /**
         * Frames of screen shake left. paint decrements it and moves the view each frame, and
         * while it is positive paint also draws shakeSprite over the screen.
         */
        public static int shakeTicks = 0;
        public static Sprite shakeSprite;
        /**
         * One-shot animation drawn on the hero, started on level-up or when a quest becomes ready.
         * paint clears it once the animation ends.
         */
        private static Sprite heroEffectSprite;
        /**
         * Hit sprites added to the map by spawnHitEffect. paint removes each one from both the map
         * and this list once its animation is done.
         */
        private static Vector hitEffects = new Vector();
        /**
         * Items dropped by spawnDrops that are still on the map. The dog fetches them one after
         * another in update.
         */
        private static Vector dropItems = new Vector();
        private static Vector unusedList = new Vector();
        /**
         * Accepted quests. update polls them for readiness, checkTaskKills counts kills on them,
         * the script commands query them and saveGame stores them.
         */
        public static Vector tasks = new Vector();
        /**
         * Highest combo reached on this map; resetState sets it back to 0.
         */
        private static int maxCombo;
        public static int hitsTaken;
        /**
         * Number of hit ticks in the current combo. It goes up on each update where the hero
         * reports a target and drops to 0 after more than 10 ticks without one.
         */
        public static int comboCount;
        public static int comboIdleTicks = 0;
        /**
         * Floating combo counters as int[]{count, worldX, currentWorldY, startWorldY}. paint
         * raises entry [2] each frame and removes the counter once it has risen more than 70 px
         * above [3].
         */
        private static Vector comboPopups = new Vector();
        /**
         * Screen-wide one-shot sprites, painted with the map view offset and removed when their
         * animation is done. Other classes add to it because it is public.
         */
        public static Vector effects = new Vector();
        /**
         * Pickup labels as int[]{itemIndex, screenX, screenY, framesLeft}. update creates them
         * with 10 frames left, and paint draws each label and counts it down.
         */
        private static Vector pickupPopups = new Vector();
        /**
         * Tens digit, ones digit and label sprites for combo counters. All three come from
         * "ui.an", and paint reuses them for every counter in turn.
         */
        public static Sprite comboTensSprite;
        public static Sprite comboOnesSprite;
        public static Sprite comboLabelSprite;
        /**
         * Makes sure the victory script 700 starts only once per map. resetState clears it.
         */
        private static boolean victoryTriggered = false;
        /**
         * Enemy health bar drawn at the bottom of the screen. paint hides it 5000 ms after its
         * lastHitTime.
         */
        public static HealthBar shownHealthBar;
        /**
         * Remembers which confirmation is open, "save" or "scriptConfirm", so onDialogResult knows
         * how to treat the answer.
         */
        private static String pendingAction;
        /**
         * Dog movement state. 0 means following beside the hero, placed by paint. 1 means running
         * to the first pending drop. -1 means returning to the hero after the last drop is
         * collected.
         */
        private int dogState;
        /**
         * Written by every update: true when no enemy of any type had its sprite strictly inside
         * the map bounds on that tick.
         */
        public static boolean allMonstersDead = false;
        
        /**
         * Returns the shared screen, creating it on the first call.
         */
        public static MapScreen getInstance()
        {
                if (instance == null)
                        instance = new MapScreen();
                return instance;
        }

        private MapScreen()
        {
        }

        /**
         * Frees the world-map images and the current map, and empties every per-map list,
         * including the static instance lists of all seven enemy classes. Without this, enemies
         * from the last map would still be updated and counted. The hero, the HUD sprites, the
         * quest list and the enemy stat table are kept.
         */
        public static void resetState()
        {
                Sprite.release(WorldMapScreen.mapImage);
                WorldMapScreen.mapImage = null;
                Sprite.release(WorldMapScreen.cityImage);
                WorldMapScreen.cityImage = null;
                Sprite.release(WorldMapScreen.cursorImage);
                WorldMapScreen.cursorImage = null;

                // The map is null on the first entry, so release is only called on a real map.
                if (map != null)
                {
                        map.release();
                        map = null;
                }

                // Per-map combat counters start over so combo and victory tracking do not carry
                // across maps.
                victoryTriggered = false;
                maxCombo = 0;
                hitsTaken = 0;
                comboCount = 0;
                comboPopups.removeAllElements();
                effects.removeAllElements();
                pickupPopups.removeAllElements();
                dropItems.removeAllElements();
                unusedList.removeAllElements();
                hitEffects.removeAllElements();
                blockers.removeAllElements();

                SlimeAi.instances.removeAllElements();
                Monster.instances.removeAllElements();
                EnemySprite.enemies.removeAllElements();
                EnemyAgent.instances.removeAllElements();
                Monster2.instances.removeAllElements();
                CreatureAi.instances.removeAllElements();
                GuardAi.instances.removeAllElements();
        }

        /**
         * Loads the map named anPackageName and puts the hero at (startX, startY) in world
         * coordinates. Steps run in a fixed order: clear old state, preload animations, load
         * tables, build the map, spawn objects, place the hero and dog, attach to the engine, run
         * script 999 through LoadingScreen, centre the view, autosave. The stat table must already
         * hold an entry for every enemy file and level that the map uses.
         */
        public final void enterMap(String anPackageName, int startX, int startY)
        {
                // Dropping the menu image references lets the garbage collector reclaim them
                // before the map assets are loaded.
                MainMenu.background = null;
                MainMenu.titleImage = null;
                resetState();

                GameMap.preload("zj.an");
                GameMap.preload("jn.an");
                GameMap.preload("jn_hq.an");
                GameMap.preload("jn_fq.an");
                GameMap.preload("jn_dh.an");
                GameMap.preload("jn_gq.an");
                GameMap.preload("ui_jiemian.an");
                GameMap.preload("ui_jiemian2.an");
                GameMap.preload("ui_diaoluowupin.an");
                GameMap.preload("ui.an");
                GameMap.preload("zdxg.an");
                GameMap.preload("guangshu1.an");
                GameMap.preload("sg.an");
                GameMap.preload("ui_diaoluowupin.an");

                mapName = anPackageName;

                // The enemy table is parsed only on the first entry. If reading fails, the
                // exception is printed and the table keeps whatever entries were read before the
                // failure.
                if (enemyStats == null)
                {
                        enemyStats = new Hashtable();
                        try
                        {
                                XmlReader xmlReader = new XmlReader("/enemy.xml");
                                while (xmlReader.findNextElement("enemy"))
                                {
                                        String animName = xmlReader.getAttribute("anim");
                                        String levelText = xmlReader.getAttribute("level");
                                        // The key appends ".an" to the anim attribute so it
                                        // matches the object's "anfile" value, which includes the
                                        // extension. Level "3" of "dr_xh" is stored under
                                        // "dr_xh.an_3".
                                        enemyStats.put(animName + ".an" + "_" + levelText,
                                                        new String[]{xmlReader.getAttribute("attack"), xmlReader.getAttribute("defend"), xmlReader.getAttribute("hp"), xmlReader.getAttribute("daoju")});
                                }
                        }
                        catch (Exception e)
                        {
                                e.printStackTrace();
                        }
                }

                // Shared data tables and the resources of other screens are loaded here, so those
                // screens can be opened from the map.
                Quest.loadAll();
                Item.loadItems();
                Equipment.loadTable();
                MainMenuScene.loadResources();
                EnhanceScreen.loadSprites();
                GameScene.loadResources();
                KeyTutorialScene.loadResources();
                StoryScreen.loadSprites();
                WorldMapScreen.loadNodes();
                TaskListScreen.loadIcons();
                DialogScreen.init();

                // The hero outlives maps; if its sprite was released, only a new sprite is bound
                // and its stats stay as they were.
                if (hero == null)
                {
                        hero = new Hero(Sprite.load("zj.an"));
                }
                else if (hero.sprite == null)
                {
                        hero.bind(Sprite.load("zj.an"));
                }

                // A hero without a weapon gets Equipment.create(0, 0) in equipment slot 0, which
                // is also marked as the equipped weapon.
                if (hero.weapon == null)
                {
                        Equipment defaultWeapon = Equipment.create(0, 0);
                        hero.equipment[0] = defaultWeapon;
                        hero.weapon = defaultWeapon;
                }

                // The three combo sprites are loaded together, so a null tens sprite means none of
                // them exist yet.
                if (comboTensSprite == null)
                {
                        comboTensSprite = Sprite.load("ui.an");
                        comboLabelSprite = Sprite.load("ui.an");
                        comboOnesSprite = Sprite.load("ui.an");
                }

                // The shake overlay is drawn at the screen origin with no view offset, so its
                // position is fixed at (0, 0).
                if (shakeSprite == null)
                {
                        shakeSprite = Sprite.load("zdxg.an");
                        shakeSprite.setAnimation("zdxg", 0);
                        shakeSprite.x = 0;
                        shakeSprite.y = 0;
                }

                if (hudSprite == null)
                {
                        hudSprite = Sprite.load("ui.an");
                        hudSprite.setAnimation("zjmui", 0);
                        hpBarSprite = hudSprite.copy();
                        hpBarSprite.setAnimation("hp", 0);
                        mpBarSprite = hudSprite.copy();
                        mpBarSprite.setAnimation("mp", 0);
                }

                if (digitSprite == null)
                {
                        digitSprite = Sprite.load("ui.an");
                }


                // The package index is loaded once; later entries reuse the cached text.
                if (mapPackageText == null)
                {
                        mapPackageText = GraphicsUtil.loadText("/mappkg.txt", null, null);
                        if (mapPackageText == null)
                        {
                                mapPackageText = "";
                        }
                }

                int foundIndex;
                // Finds the package for this map: the text between the first "pkg:" after the map
                // name and the next ">". For "town pkg:p1>" with map name "town", foundIndex is 0,
                // pkgIndex is 5 and pkgEnd is 11, so pkgName is "p1". indexOf also matches the
                // name inside a longer name, and the first match in the text wins.
                if ((foundIndex = mapPackageText.indexOf(mapName)) != -1)
                {
                        int pkgIndex = mapPackageText.indexOf("pkg:", foundIndex + 1);
                        int pkgEnd = mapPackageText.indexOf(">", pkgIndex + 1);
                        String pkgName = mapPackageText.substring(pkgIndex + 4, pkgEnd);
                        map = new GameMap(pkgName, mapName);
                }
                else
                {
                        // A map not listed in the package text is opened by its name alone.
                        map = new GameMap(mapName);
                }

                // Every map object is checked. Objects without an "anfile" property are left in
                // the map and are neither enemies nor blockers.
                int spriteCount = map.getObjectCount();

                for (int i = 0; i < spriteCount; i++)
                {
                        String anfile;
                        if ((anfile = map.getProperty(i, "anfile")) != null)
                        {
                                // Each enemy branch uses the same steps. The level defaults to 1
                                // when the object has no "level" property. Stats are looked up
                                // under anfile + "_" + level, and HP becomes the maximum of a new
                                // HealthBar. Only the list the enemy joins differs by class. A
                                // missing table entry makes stats null, and indexing it throws.
                                if (anfile.equals("dr_lm.an"))
                                {
                                        EnemySprite enemy = new EnemySprite(map.getObjectSprite(i));
                                        int level = 1;
                                        String levelStr;
                                        if ((levelStr = map.getProperty(i, "level")) != null)
                                        {
                                                level = Integer.parseInt(levelStr);
                                        }
                                        String[] stats = (String[])enemyStats.get(anfile + "_" + level);
                                        enemy.level = level;
                                        enemy.attack = Integer.parseInt(stats[0]);
                                        enemy.defense = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        enemy.dropTable = stats[3];
                                        enemy.healthBar = new HealthBar(maxHp, null);
                                        EnemySprite.enemies.addElement(enemy);
                                }
                                else if (anfile.equals("dr_lm2.an"))
                                {
                                        // Same setup as above, for "dr_lm2.an" objects, which
                                        // become EnemyAgent entries.
                                        EnemyAgent enemy = new EnemyAgent(map.getObjectSprite(i));
                                        int level = 1;
                                        String levelStr;
                                        if ((levelStr = map.getProperty(i, "level")) != null)
                                        {
                                                level = Integer.parseInt(levelStr);
                                        }
                                        String[] stats = (String[])enemyStats.get(anfile + "_" + level);
                                        enemy.level = level;
                                        enemy.attack = Integer.parseInt(stats[0]);
                                        enemy.defense = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        enemy.dropTable = stats[3];
                                        enemy.healthBar = new HealthBar(maxHp, null);
                                        EnemyAgent.instances.addElement(enemy);
                                }
                                else if (anfile.equals("dr_lm3.an"))
                                {
                                        // Same setup, for "dr_lm3.an" objects, which become
                                        // Monster2 entries.
                                        Monster2 enemy = new Monster2(map.getObjectSprite(i));
                                        int level = 1;
                                        String levelStr;
                                        if ((levelStr = map.getProperty(i, "level")) != null)
                                        {
                                                level = Integer.parseInt(levelStr);
                                        }
                                        String[] stats = (String[])enemyStats.get(anfile + "_" + level);
                                        enemy.level = level;
                                        enemy.attack = Integer.parseInt(stats[0]);
                                        enemy.defense = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        enemy.dropTable = stats[3];
                                        enemy.healthBar = new HealthBar(maxHp, null);
                                        Monster2.instances.addElement(enemy);
                                }
                                else if (anfile.equals("dr_swkl.an"))
                                {
                                        // Same setup, for "dr_swkl.an" objects, which become
                                        // CreatureAi entries.
                                        CreatureAi enemy = new CreatureAi(map.getObjectSprite(i));
                                        int level = 1;
                                        String levelStr;
                                        if ((levelStr = map.getProperty(i, "level")) != null)
                                        {
                                                level = Integer.parseInt(levelStr);
                                        }
                                        String[] stats = (String[])enemyStats.get(anfile + "_" + level);
                                        enemy.level = level;
                                        enemy.attack = Integer.parseInt(stats[0]);
                                        enemy.defense = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        enemy.dropTable = stats[3];
                                        enemy.healthBar = new HealthBar(maxHp, null);
                                        CreatureAi.instances.addElement(enemy);
                                }
                                else if (anfile.equals("dr_xh.an"))
                                {
                                        // Same setup, for "dr_xh.an" objects, which become GuardAi
                                        // entries.
                                        GuardAi enemy = new GuardAi(map.getObjectSprite(i));
                                        int level = 1;
                                        String levelStr;
                                        if ((levelStr = map.getProperty(i, "level")) != null)
                                        {
                                                level = Integer.parseInt(levelStr);
                                        }
                                        String[] stats = (String[])enemyStats.get(anfile + "_" + level);
                                        enemy.level = level;
                                        enemy.attack = Integer.parseInt(stats[0]);
                                        enemy.defense = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        enemy.dropTable = stats[3];
                                        enemy.healthBar = new HealthBar(maxHp, null);
                                        GuardAi.instances.addElement(enemy);
                                }
                                else if (anfile.equals("dr_aj.an") || anfile.equals("dr_nmg.an"))
                                {
                                        // Two animation files share the Monster class. Each is
                                        // still looked up under its own name, so they have
                                        // separate stat rows.
                                        Monster monster = new Monster(map.getObjectSprite(i));
                                        int level = 1;
                                        String levelStr;
                                        if ((levelStr = map.getProperty(i, "level")) != null)
                                        {
                                                level = Integer.parseInt(levelStr);
                                        }
                                        String[] stats = (String[])enemyStats.get(anfile + "_" + level);
                                        monster.level = level;
                                        monster.attack = Integer.parseInt(stats[0]);
                                        monster.defense = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        monster.dropTable = stats[3];
                                        monster.healthBar = new HealthBar(maxHp, null);
                                        Monster.instances.addElement(monster);
                                }
								else if (anfile.equals("dr_lmld.an") || anfile.equals("dr_xl.an"))
                                {
                                        // Two animation files also share SlimeAi, again with
                                        // separate stat rows.
                                        SlimeAi slimeAi = new SlimeAi(map.getObjectSprite(i));
                                        int level = 1;
                                        String levelStr;
                                        if ((levelStr = map.getProperty(i, "level")) != null)
                                        {
                                                level = Integer.parseInt(levelStr);
                                        }
                                        String[] stats = (String[])enemyStats.get(anfile + "_" + level);
                                        slimeAi.level = level;
                                        slimeAi.attack = Integer.parseInt(stats[0]);
                                        slimeAi.defense = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        slimeAi.dropTable = stats[3];
                                        slimeAi.healthBar = new HealthBar(maxHp, null);
                                        SlimeAi.instances.addElement(slimeAi);
                                }
                                else
                                {
                                        // Any other animated object blocks movement, but only if
                                        // it has frames. An object with no frames has nothing to
                                        // collide with and is skipped.
                                        Sprite blocker;
                                        blocker = map.getObjectSprite(i);
                                        if (blocker.frames != null && blocker.frames.length > 0)
                                        {
                                                blockers.addElement(blocker);
                                        }
                                }
                        }
                }

                // Places the hero at the requested start point. The dog is placed relative to this
                // point below.
                hero.sprite.x = startX;
                hero.sprite.y = startY;

                // The dog sprite is loaded only once and then reset for each map: standing
                // animation "zhan", not flipped, 40 px left of and 10 px below the hero start, in
                // state 0.
                if (dogSprite == null)
                {
                        dogSprite = Sprite.load("dog.an");
                }

                if (!dogSprite.currentAnimationName().equals("zhan"))
                {
                        dogSprite.setAnimation("zhan", 0);
                }

                dogSprite.x = startX - 40;
                dogSprite.y = startY + 10;

                if (dogSprite.flipped)
                {
                        dogSprite.flipped = false;
                }

                dogState = 0;

                // Stops the hero so that no movement carries over from the previous map.
                hero.stop();

                // The hero and the dog are added to the map so that map.drawSprites paints them
                // along with the map objects.
                map.addSprite(hero.sprite);
                map.addSprite(dogSprite);

                // Attaches the map and this screen to the engine, clears the key tutorial's
                // previous screen, and starts script 999 with LoadingScreen as its screen.
                GameEngine.getInstance().attachMap(map, this);
                KeyTutorialScene.getInstance().previous = null;
                GameEngine.getInstance().runScript(LoadingScreen.getInstance(), 999);

                // Centres the view on the hero: the top-left corner is placed half a screen left
                // of and above the hero's position.
                map.setView(hero.sprite.x - Screen.screenWidth / 2, hero.sprite.y - Screen.screenHeight / 2);
                map.updateView();

            // Saves on every map entry, so the save file always holds the map just entered and the
            // start position.
            saveGame();
        }

        /**
         * Runs one game tick. In order, it counts down the back timer, waits for the map to load,
         * updates the hero and enemies, tracks combos, moves the dog to drops, checks quests,
         * moves the camera and triggers victory. The hero's death or the back timer reaching zero
         * ends the tick early.
         */
        public final void update()
        {
                int i;
                // When the back timer reaches zero, the hero is stopped and control returns to
                // GameEngine, and the rest of the tick is skipped.
                if (backTimer > 0)
                {
                        if (--backTimer <= 0)
                        {
                                backTimer = 0;
                                hero.stop();
                                currentScreen = GameEngine.getInstance();
                                return;
                        }
                }

                if (map == null)
                {
                        return;
                }

                // While map assets are still loading, nothing moves; paint shows a black screen
                // during this time.
                if (map.getLoadingCount() > 0)
                {
                        return;
                }

                // targetPos is cleared before hero.update, so a non-null value below can only come
                // from this tick's update and counts as one combo hit.
                hero.targetPos = null;
                hero.update();

                // A dead hero opens the game-over scene on this screen and skips enemy updates.
                if (hero.health <= 0)
                {
                        GameOverScene.getInstance().show(this);
                        return;
                }

                // Each of the seven enemy lists is scanned in the same way. An enemy whose sprite
                // lies on or beyond any map edge (x or y at most 0, or at least the map width or
                // height) is neither updated nor counted as alive. A map with no enemies at all
                // therefore counts as cleared.
                boolean allDead = true;

                for (i = 0; i < EnemySprite.enemies.size(); i++)
                {
                        EnemySprite enemy;
                        if (((enemy = (EnemySprite)EnemySprite.enemies.elementAt(i)).sprite.x > 0) && (enemy.sprite.x < map.getWidth()) && (enemy.sprite.y > 0) && (enemy.sprite.y < map.getHeight()))
                        {
                                enemy.update(hero);
                                allDead = false;
                        }
                }

                for (i = 0; i < EnemyAgent.instances.size(); i++)
                {
                        EnemyAgent enemy;
                        if (((enemy = (EnemyAgent)EnemyAgent.instances.elementAt(i)).sprite.x > 0) && (enemy.sprite.x < map.getWidth()) && (enemy.sprite.y > 0) && (enemy.sprite.y < map.getHeight()))
                        {
                                enemy.update(hero);
                                allDead = false;
                        }
                }

                for (i = 0; i < Monster2.instances.size(); i++)
                {
                        Monster2 enemy;
                        if (((enemy = (Monster2)Monster2.instances.elementAt(i)).sprite.x > 0) && (enemy.sprite.x < map.getWidth()) && (enemy.sprite.y > 0) && (enemy.sprite.y < map.getHeight()))
                        {
                                enemy.update(hero);
                                allDead = false;
                        }
                }

                for (i = 0; i < CreatureAi.instances.size(); i++)
                {
                        CreatureAi enemy;
                        if (((enemy = (CreatureAi)CreatureAi.instances.elementAt(i)).sprite.x > 0) && (enemy.sprite.x < map.getWidth()) && (enemy.sprite.y > 0) && (enemy.sprite.y < map.getHeight()))
                        {
                                enemy.update(hero);
                                allDead = false;
                        }
                }

                for (i = 0; i < GuardAi.instances.size(); i++)
                {
                        GuardAi enemy;
                        if (((enemy = (GuardAi)GuardAi.instances.elementAt(i)).sprite.x > 0) && (enemy.sprite.x < map.getWidth()) && (enemy.sprite.y > 0) && (enemy.sprite.y < map.getHeight()))
                        {
                                enemy.update(hero);
                                allDead = false;
                        }
                }

                for (i = 0; i < SlimeAi.instances.size(); i++)
                {
                        SlimeAi slimeAi;
                        if (((slimeAi = (SlimeAi)SlimeAi.instances.elementAt(i)).sprite.x > 0) && (slimeAi.sprite.x < map.getWidth()) && (slimeAi.sprite.y > 0) && (slimeAi.sprite.y < map.getHeight()))
                        {
                                slimeAi.update(hero);
                                allDead = false;
                        }
                }

                for (i = 0; i < Monster.instances.size(); i++)
                {
                        Monster monster;
                        if (((monster = (Monster)Monster.instances.elementAt(i)).sprite.x > 0) && (monster.sprite.x < map.getWidth()) && (monster.sprite.y > 0) && (monster.sprite.y < map.getHeight()))
                        {
                                monster.update(hero);
                                allDead = false;
                        }
                }

                allMonstersDead = allDead;

                // Combo tracking. With hits on ticks 1, 4 and 8, comboCount goes 1, 2, 3, and
                // counters are added at 2 and 3 because a single hit shows none. After the last
                // hit, the 11th tick without one pushes comboIdleTicks past 10 and resets the
                // combo.
                if (hero.targetPos != null)
                {
                        if (++comboCount > maxCombo)
                        {
                                maxCombo = comboCount;
                        }
                        if (comboCount > 1)
                        {
                                // The start y is stored twice: paint raises entry [2] and compares
                                // it with [3] to decide when to remove the counter.
                                comboPopups.addElement(new int[]{
                                                        comboCount,
                                                        hero.targetPos[0],
                                                        hero.targetPos[1],
                                                        hero.targetPos[1]});
                        }
                        comboIdleTicks = 0;
                } else if (++comboIdleTicks > 10)
                {
                        comboIdleTicks = 0;
                        comboCount = 0;
                }

                Item drop;
                int targetX;
                int targetY;
                int dogX;
                int dogY;
                int yThresh;
                int xThresh;
                // the companion runs to each drop and collects it, then returns beside the hero
                for (i = 0; i < dropItems.size(); i++)
                {
                        // Only the first pending drop is chased. After it is collected it is
                        // removed from the list, so the loop index moves on to the next remaining
                        // item, if there is one.
                        drop = (Item)dropItems.elementAt(i);

                        if (dogState == 0)
                        {
                                dogState = 1;
                        }

                        if (dogState == 1)
                        {
                                // A drop at least half a screen width away from the hero is pulled
                                // to half a width plus 5 px from it. With a 240 px screen, a drop
                                // 200 px to the right moves to 125 px right of the hero.
                                if (drop.sprite.x - hero.sprite.x >= Screen.screenWidth / 2)
                                {
                                        drop.sprite.x = hero.sprite.x + Screen.screenWidth / 2 + 5;
                                } else if (hero.sprite.x - drop.sprite.x >= Screen.screenWidth / 2)
                                {
                                        drop.sprite.x = hero.sprite.x - Screen.screenWidth / 2 - 5;
                                }

                                targetX = drop.sprite.x;
                                targetY = drop.sprite.y;
                                dogX = dogSprite.x;
                                dogY = dogSprite.y;
                                // Each tolerance is the distance left over after whole steps: mod
                                // 10 for 10 px x steps, and mod 2 for y. With the drop at x 37 and
                                // the dog at 0, the tolerance is 7. The dog steps to 10, 20 and
                                // 30, then stops, and the arrival test sees the remaining 7 ≤ 7.
                                yThresh = Math.abs((drop.sprite.y - dogSprite.y) % 2);
                                xThresh = Math.abs((drop.sprite.x - dogSprite.x) % 10);

                                if (!dogSprite.currentAnimationName().equals("pao"))
                                {
                                        dogSprite.setAnimation("pao", 0);
                                }

                                
                                if (targetX - xThresh > dogX)
                                {
                                        if (dogSprite.flipped)
                                        {
                                                dogSprite.flipped = false;
                                        }
                                        dogSprite.x += 10;
                                }
                                else if (targetX < dogX - xThresh)
                                {
                                        if (!dogSprite.flipped)
                                        {
                                                dogSprite.flipped = true;
                                        }
                                        dogSprite.x -= 10;
                                }

                                // Vertically the dog moves 2 px down or 5 px up per tick. The
                                // arrival test uses the position from before this tick's move.
                                if (targetY - yThresh >= dogY)
                                {
                                        dogSprite.y += 2;
                                }
                                else if (targetY < dogY - yThresh)
                                {
                                        dogSprite.y -= 5;
                                }

                                // On arrival the drop leaves the map. Index 0 goes into the hero's
                                // items and shows a name label for 10 frames. Index 1 adds 30% of
                                // max health, so a maximum of 200 adds 60. Other indexes are
                                // removed with no effect.
                                if (Math.abs(targetX - dogX) <= xThresh && Math.abs(targetY - dogY) <= yThresh)
                                {
                                        map.removeSprite(drop.sprite);
                                        if (drop.index == 0)
                                        {
                                                hero.addItem(drop);
                                                pickupPopups.addElement(new int[]{drop.index, drop.sprite.x - map.viewX, drop.sprite.y - map.viewY, 10});
                                        }
                                        else if (drop.index == 1)
                                        {
                                                hero.health += (hero.getMaxHealth() * 3) / 10;
                                        }
                                        dropItems.removeElement(drop);
                                        // With no drops left the dog switches to returning;
                                        // otherwise it goes after the next drop.
                                        if (dropItems.size() == 0)
                                        {
                                            dogState = -1;
                                        }
                                        else
                                        {
                                            dogState = 1;
                                        }
                                }
                        }

                        // The return runs inside this same tick until the dog reaches a spot
                        // beside the hero. It moves 15 px per x step toward the point 40 px left
                        // of the hero, with the same remainder-based tolerance, and 2 px per y
                        // step toward the point 10 px below the hero.
                        while (dogState == -1)
                        {
                                targetX = hero.sprite.x;
                                targetY = hero.sprite.y;
                                dogX = dogSprite.x;
                                dogY = dogSprite.y;
                                xThresh = Math.abs((hero.sprite.x - 40 - dogSprite.x) % 15);
                                yThresh = Math.abs((hero.sprite.y + 10 - dogSprite.y) % 2);
                                if (targetX - 40 - xThresh > dogX)
                                {
                                        if (dogSprite.flipped)
                                        {
                                                dogSprite.flipped = false;
                                        }
                                        dogSprite.x += 15;
                                }
                                else if (targetX < dogX - xThresh - 40)
                                {
                                        if (!dogSprite.flipped)
                                        {
                                                dogSprite.flipped = true;
                                        }
                                        dogSprite.x -= 15;
                                }
                                else if (dogX >= targetX - 40 && dogX <= targetX + 40)
                                {
                                        // When the dog is already within 40 px of the hero, only
                                        // the local copy of its x is set to the left slot. The
                                        // sprite does not move, but the arrival tests below can
                                        // then succeed.
                                        dogX = targetX - 40;
                                }

                                if (targetY + 10 - yThresh >= dogY)
                                {
                                        dogSprite.y += 2;
                                }
                                else if (targetY + 10 < dogY - yThresh)
                                {
                                        dogSprite.y -= 2;
                                }

                                // Any one of three arrival spots returns the dog to following: on
                                // the hero, 40 px left, or 40 px right, each within the
                                // tolerances. Once dogState is 0, paint places the dog beside the
                                // hero.
                                if (Math.abs(targetX - dogX) <= xThresh && Math.abs(targetY - dogY) <= yThresh)
                                {
                                        dogState = 0;
                                        continue;
                                } else if (Math.abs(targetX - 40 - dogX) <= xThresh && Math.abs(targetY + 10 - dogY) <= yThresh)
                                {
                                        dogState = 0;
                                }
                                else if (Math.abs(targetX - dogX + 40) <= xThresh && Math.abs(targetY + 10 - dogY) <= yThresh)
                                {
                                        dogState = 0;
                                }
                        }
                }

                Quest task;
                for (i = 0; i < tasks.size(); i++)
                {
                        // Checks the accepted quests in list order. The first one that is neither
                        // ready nor finished but passes Quest.checkReady starts the "sj" animation
                        // on the hero, and the loop stops there.
                        if (!(task = (Quest)tasks.elementAt(i)).ready && !task.finished && Quest.checkReady(task))
                        {
                                heroEffectSprite = Sprite.load("sj.an");
                                heroEffectSprite.setAnimation("sj", 1);
                                break;
                        }
                }

                // Only stores the camera target; paint applies it with updateView after adding any
                // shake offset.
                map.setView(hero.sprite.x - Screen.screenWidth / 2, hero.sprite.y - Screen.screenHeight / 2);

                // Once every enemy is gone, the hero is stopped and script 700 runs once for this
                // map.
                if (!victoryTriggered && allMonstersDead) {
                        victoryTriggered = true;
                        hero.stop();
                        KeyTutorialScene.getInstance().previous = null;
                        GameEngine.getInstance().runScript(getInstance(), 700);
                }
        }

        /**
         * Draws one frame in this order: shake offset, background, dog placement, sprites,
         * foreground, HUD bars, level text, enemy health bar, combo counters, effects, pickup
         * labels, hero effect, shake overlay, fade. Several of these steps also advance or remove
         * their own animations, so paint moves the animations on as well as drawing them.
         */
        public final void paint(Graphics graphics)
        {
                if (map == null)
                {
                        return;
                }


                graphics.setFont(font);

                // Shake is applied to the view that update set. Counting down from 4, the
                // remainders 3, 2, 1, 0 move the view by x -3, then y +4, then x +3, then x -3 and
                // y -4. The y steps cancel over the cycle.
                if (shakeTicks > 0) {
                        shakeTicks = shakeTicks - 1;
                        int shakeNum = shakeTicks % 4;
                        if (shakeNum == 0) {
                                map.viewY -= 4;
                                map.viewX -= 3;
                        } else if (shakeNum == 1) {
                                map.viewX += 3;
                        } else if (shakeNum == 2) {
                                map.viewY += 4;
                        } else if (shakeNum == 3) {
                                map.viewX -= 3;
                        }
                }

                map.updateView();

                // While assets load, the whole screen is filled with black instead of the
                // background.
                if (map.getLoadingCount() > 0)
                {
                    graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                }
                else
                {
                        map.drawBackground(graphics);
                }                if (dogState == 0)
                {
                    // While following, the dog is placed 40 px behind the hero on the side it
                    // faces and 10 px lower, and faces the same way as the hero. The first move to
                    // (-100, -100) is always overwritten right after.
                    dogSprite.x = -100;
                    dogSprite.y = -100;

                    if (!hero.sprite.flipped)
                    {
                        dogSprite.x = hero.sprite.x - 40;
                        dogSprite.flipped = false;
                    }
                    else
                    {
                        dogSprite.x = hero.sprite.x + 40;
                        dogSprite.flipped = true;
                    }

                    dogSprite.y = hero.sprite.y + 10;

                    // The dog's animation follows the hero's: running plays "pao", standing plays
                    // "zhan", and any strike or skill plays "zhan1". Checking the current index
                    // first keeps the animation from restarting every frame.
                    if (hero.sprite.currentAnimationIndex() == Hero.runAction)
                    {
                        if (dogSprite.currentAnimationIndex() != dogSprite.findAction("pao"))
                        {
                            dogSprite.setAnimation("pao", 0);
                        }
                    }
                    else if (hero.sprite.currentAnimationIndex() == Hero.standAction)
                    {
                        if (dogSprite.currentAnimationIndex() != dogSprite.findAction("zhan"))
                        {
                            dogSprite.setAnimation("zhan", 0);
                        }
                    }
                    else if (((hero.sprite.currentAnimationIndex() == Hero.strike1Action) || (hero.sprite.currentAnimationIndex() == Hero.strike2Action)) || 
                            (hero.sprite.currentAnimationIndex() == Hero.strike3Action) || (hero.sprite.currentAnimationIndex() == Hero.strike4Action) || 
                            (hero.sprite.currentAnimationIndex() == Hero.runStrikeAction) || (hero.sprite.currentAnimationIndex() == Hero.skill1Action) || 
                            (hero.sprite.currentAnimationIndex() == Hero.skill2Action))
                    {
                        if (dogSprite.currentAnimationIndex() != dogSprite.findAction("zhan1"))
                        {
                            dogSprite.setAnimation("zhan1", 0);
                        }
                    }
                }

                map.drawSprites(graphics);
                map.drawForeground(graphics);


                hudSprite.paint(graphics, 0, 0);
                // The HP bar clip is 60 px at full health and always ends at x 91. At 150 of 200
                // health it is 45 px wide, starting at 46.
                int hp = hero.health * 60 / hero.getMaxHealth();
                Sprite.setClipRect(91 - hp, 287, hp, 9);

                hpBarSprite.paint(graphics, -31, -287);
                // The MP clip always starts at x 150 and is 61 px at full energy. At 100 of 200
                // energy it is 30 px wide.
                Sprite.setClipRect(150, 287, hero.energy * 61 / hero.getMaxEnergy(), 9);

                mpBarSprite.paint(graphics, -150, -287);
                Sprite.clearClipRect();
                graphics.setClip(0, 53, 53, 15);

                // hero level as outlined text
                String levelText = String.valueOf(hero.level);
                // The level number is drawn centred 43 px from the right edge and 20 px from the
                // bottom.
                int textX = screenWidth - 43;
                int textY = screenHeight - 20;
                graphics.setFont(font);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The text is drawn in the first colour at all eight one-pixel offsets, then in
                // the second colour at the centre, which gives a one-pixel border.
                graphics.setColor(14511975);
                graphics.drawString(levelText, textX - 1, textY - 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(levelText, textX - 1, textY, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(levelText, textX - 1, textY + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(levelText, textX, textY - 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(levelText, textX, textY + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(levelText, textX + 1, textY - 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(levelText, textX + 1, textY, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(levelText, textX + 1, textY + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(15707751);
                graphics.drawString(levelText, textX, textY, Graphics.TOP | Graphics.HCENTER);


                // The health bar stays visible while hits keep renewing lastHitTime. It disappears
                // 5 s after the last hit.
                if (shownHealthBar != null) {
                        shownHealthBar.draw(graphics, 50, Screen.screenHeight - 10);
                        if (System.currentTimeMillis() - shownHealthBar.lastHitTime > 5000L) {
                                shownHealthBar = null;
                        }
                }
                int count;
                int popupX;
                int popupY;
                int[] popup;
                int i;
                for (i = 0; i < comboPopups.size(); i++)
                {
                    popup = (int[])comboPopups.elementAt(i);
                    popupX = popup[1] - map.viewX;
                    popupY = popup[2] - map.viewY;

                    // Counts are capped at 99 and always shown as two digits. A count of 7 uses
                    // animations "0" and "7", and 23 uses "2" and "3". The ones digit sits 10 px
                    // right of the tens digit and the label 20 px right of it.
                    count = popup[0];
                    if (count >= 99)
                    {
                        count = 99;
                    }

                    if (count < 10)
                    {
                        comboTensSprite.setAnimation("0", 0);
                        comboOnesSprite.setAnimation(String.valueOf(count), 0);
                    }
                    else
                    {
                        comboTensSprite.setAnimation(String.valueOf(count / 10), 0);
                        comboOnesSprite.setAnimation(String.valueOf(count % 10), 0);
                    }

                    comboTensSprite.x = popupX;
                    comboTensSprite.y = popupY;

                    comboOnesSprite.x = (popupX + 10);
                    comboOnesSprite.y = popupY;

                    comboLabelSprite.setAnimation("lianji", 0);
                    comboLabelSprite.x = (popupX + 20);
                    comboLabelSprite.y = popupY;

                    comboTensSprite.paint(graphics, 0, 0);
                    comboOnesSprite.paint(graphics, 0, 0);
                    comboLabelSprite.paint(graphics, 0, 0);

                    // Counters rise 8 px per frame. After 9 frames they have risen 72 px, which is
                    // over 70, so they are removed. The index is moved back so the next counter is
                    // not skipped.
                    popup[2] -= 8;

                    if (popup[3] - popup[2] > 70) {
                        comboPopups.removeElementAt(i);
                        i--;
                    }
                }

                // Each effect advances one frame after it is painted and is removed once its
                // animation is done. The decrement keeps the next element from being skipped.
                for (i = 0; i < effects.size(); i++) {
                        Sprite effect = (Sprite)effects.elementAt(i);
                        effect.paint(graphics, map.viewX, map.viewY);
                        effect.nextFrame();
                        if (effect.isAnimationDone()) {
                                effects.removeElementAt(i);
                                i--;
                        }
                }

                Sprite hitEffect;
                // Finished hit sprites are removed from both the map and the list so the map stops
                // drawing them.
                for (i = 0; i < hitEffects.size(); i++)
                {
                        hitEffect = (Sprite)hitEffects.elementAt(i);
                        if (hitEffect.isAnimationDone())
                        {
                                map.removeSprite(hitEffect);
                                hitEffects.removeElement(hitEffect);
                                i--;
                        }
                }

                graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                int[] pickup;
                for (i = 0; i < pickupPopups.size(); i++)
                {
                        // The item is built again each frame only to read its name. Labels rise 2
                        // px per frame and are removed when their frame count reaches 0.
                        Item item = Item.createItem((pickup = (int[])pickupPopups.elementAt(i))[0], 1);
                        graphics.setColor(0);
                        graphics.drawString(item.name, pickup[1], pickup[2], 0);
                        pickup[2] -= 2;
                        if (--pickup[3] <= 0)
                        {
                                pickupPopups.removeElementAt(i);
                                i--;
                        }
                }

                // The hero effect is placed on the hero every frame, so it follows the hero until
                // its animation ends.
                if (heroEffectSprite != null)
                {
                        heroEffectSprite.x = hero.sprite.x;
                        heroEffectSprite.y = hero.sprite.y;
                        heroEffectSprite.paint(graphics, map.viewX, map.viewY);

                        heroEffectSprite.nextFrame();
                        if (heroEffectSprite.isAnimationDone())
                        {
                                heroEffectSprite = null;
                        }
                }

                if (shakeTicks > 0)
                        shakeSprite.paint(graphics, 0, 0);

                // A pending fade request is started once and then cleared, and the fade is
                // rendered on top of the finished frame.
                if (pendingEffect == 1)
                {
                        fade.startFadeIn();
                        pendingEffect = 0;
                }
                else if (pendingEffect == 2)
                {
                        fade.startFadeOut();
                        pendingEffect = 0;
                }
                fade.render(graphics);
        }

        /**
         * Draws text with glyphs from the digit sprite, starting at (x, y) in screen coordinates.
         * '/' and '-' use animation "gang", drawn 2 px in and followed by a further 10 px, so they
         * take 12 px. Every other character uses animation "s" plus that character and takes 8 px.
         * For "12/30", the glyphs land at x, x+8, x+18, x+28 and x+36.
         */
        public static void drawText(Graphics g, String text, int x, int y)
        {
                digitSprite.x = x;
                digitSprite.y = y;

                char c;
                for (int i = 0; i < text.length(); i++)
                {
                    if (((c = text.charAt(i)) == '/') || (c == '-'))
                        {
                                digitSprite.x += 2;
                                digitSprite.setAnimation("gang", 0);
                                digitSprite.paint(g, 0, 0);
                                digitSprite.x += 10;
                        }
                        else
                        {
                                digitSprite.setAnimation(new StringBuffer().append("s").append(String.valueOf(c)).toString(), 0);
                                digitSprite.paint(g, 0, 0);
                                digitSprite.x += 8;
                        }
                }
        }

        /**
         * Adds a one-shot hit sprite at targetX, chosen by the hero's current strike: strikes 1 to
         * 3 use "ptgj_1" to "ptgj_3", strike 4 uses "bhgj", and anything else uses "ptgj_2".
         */
        public static void spawnHitEffect(int targetX, int targetY, Sprite source)
        {
                Sprite hitEffect = Sprite.load("jn.an");

                if (hero.sprite.currentAnimationIndex() == Hero.strike1Action)
                {
                        hitEffect.setAnimation("ptgj_1", 1);
                }
                else if (hero.sprite.currentAnimationIndex() == Hero.strike2Action)
                {
                        hitEffect.setAnimation("ptgj_2", 1);
                }
                else if (hero.sprite.currentAnimationIndex() == Hero.strike3Action)
                {
                        hitEffect.setAnimation("ptgj_3", 1);
                }
                else if (hero.sprite.currentAnimationIndex() == Hero.strike4Action)
                {
                        hitEffect.setAnimation("bhgj", 1);
                }
                else
                {
                        hitEffect.setAnimation("ptgj_2", 1);
                }

                hitEffect.x = targetX;

                // The sprite's y is placed 1 px below whichever of the source and the hero has the
                // larger y. offsetY then moves the drawing back up to targetY. For targetY 100,
                // hero y 120 and source y 110, y is 121 and offsetY is -21.
                if (source.y > hero.sprite.y)
                {
                        hitEffect.y = source.y + 1;
                }
                else
                {
                        hitEffect.y = hero.sprite.y + 1;
                }

                hitEffect.offsetY = targetY - hitEffect.y;
                hitEffect.flipped = hero.sprite.flipped;

                map.addSprite(hitEffect);
                hitEffects.addElement(hitEffect);
        }

        /**
         * Returns true if the sprite collides with any blocker, and false when the blocker list is
         * empty.
         */
        public static boolean isBlocked(Sprite sprite)
        {
                for (int i = 0; i < blockers.size(); i++)
                {
                        if (Sprite.collides(sprite, 0, (Sprite)blockers.elementAt(i), 0, null))
                        {
                                return true;
                        }
                }
                return false;
        }

        /**
         * dropString holds comma-separated triples: item index, chance and a third value passed to
         * Item.createItem. One roll picks the first triple whose running total of chances reaches
         * it. For "3,20,1,5,30,2" and a roll of 35, 20 is too low and 50 is enough, so item 5
         * drops. A roll above the total drops nothing.
         */
        public static void spawnDrops(String dropString, Sprite source)
        {
                String[] parts;
                if ((parts = Sprite.split(dropString, ',')) != null)
                {
                        int roll = Sprite.random(0, 100);
                        int cumulativeRate = 0;

                        for (int i = 0; i < parts.length; i += 3)
                        {
                                cumulativeRate += Integer.parseInt(parts[i + 1]);

                                if (roll <= cumulativeRate)
                                {
                                        Item item;
                                        if ((item = Item.createItem(
                                                        Integer.parseInt(parts[i]),
                                                        Integer.parseInt(parts[i + 2]))) != null)
                                        {
                                                item.sprite.x = source.x;
                                                item.sprite.y = source.y;
                                                map.addSprite(item.sprite);
                                                dropItems.addElement(item);
                                        }
                                        // The method returns after the first matching triple even
                                        // if createItem gave null, so at most one item drops per
                                        // call.
                                        return;
                                }
                        }
                }
        }

        /**
         * Records a kill of an enemy at the given level. Each quest that targets this enemy's name
         * and level, on this map or on any map when enemy[0] is empty, has its kill counter in
         * enemy[4] raised by one, stored as a string. Experience equal to the level is then added.
         */
        public static void checkTaskKills(Sprite entity, int level)
        {
                int i = 0;

                for (i = 0; i < tasks.size(); i++)
                {
                        Quest task = (Quest)tasks.elementAt(i);
                        if (task.enemy != null && task.enemy[1].equals(entity.getName()) && Integer.parseInt(task.enemy[2]) == level && (task.enemy[0].length() <= 0 || task.enemy[0].equals(map.getName())))
                        {
                                task.enemy[4] = String.valueOf(Integer.parseInt(task.enemy[4]) + 1);
                        }
                }

                // When addExp reports a level-up, the "sj" animation plays on the hero and health
                // and energy are refilled to their new maximums.
                if (hero.addExp(level)) {
                        heroEffectSprite = Sprite.load("sj.an");
                        heroEffectSprite.setAnimation("sj", 1);
                        hero.health = hero.getMaxHealth();
                        hero.energy = hero.getMaxEnergy();
                }
        }

        /**
         * Handles one key press. While the back timer is between 1 and 4, keys only stop the hero.
         * The left soft key opens the main menu unless the back timer is running. Other keys are
         * ignored during an attack and otherwise move, strike or cast skills.
         */
        public final void handleKey(int keyCode)
        {
                if (backTimer > 0 && backTimer < 5)
                {
                        hero.stop();
                        return;
                }


                if (keyCode == InputManager.leftSoftKey)
                {
                        if (backTimer > 0)
                        {
                                return;
                        }

                        MainMenuScene.getInstance().show(this);
                }
                else
                {
                        if (hero.attacking)
                        {
                                return;
                        }

                        int gameAction;
                        if ((gameAction = canvas.getGameAction(keyCode)) == Canvas.UP)
                        {
                                hero.moveUp();
                        }
                        else if (gameAction == Canvas.DOWN)
                        {
                                hero.moveDown();
                        }
                        else if (gameAction == Canvas.LEFT)
                        {
                                hero.moveLeft();
                        }
                        else if (gameAction == Canvas.RIGHT)
                        {
                                hero.moveRight();
                        }
                        else if (gameAction == Canvas.FIRE)
                        {
                                int sceneId;
                                // FIRE first asks the map for a terrain value under the hero. A
                                // value above 800 is a script ID, and it only runs if this screen
                                // is the current one; in that case no strike happens.
                                if ((sceneId = map.checkTerrain(hero.sprite, 0, null)) > 800 && currentScreen == this)
                                {
                                        hero.stop();
                                        KeyTutorialScene.getInstance().previous = null;
                                        GameEngine.getInstance().runScript(getInstance(), sceneId);
                                        return;
                                }

                                // Strike chain: running starts the running strike, strikes 1 to 3
                                // queue the next one and strike 4 queues strike 1 again. Any other
                                // state starts strike 1 at once. Queuing lets the current swing
                                // finish first.
                                int curState = hero.sprite.currentAnimationIndex();

                                if (curState == Hero.runAction)
                                {
                                        hero.sprite.setAnimation(Hero.runStrikeAction, 1);
                                }
                                else if (curState == Hero.strike1Action)
                                {
                                        hero.sprite.resetQueue();
                                        hero.sprite.queueAnimation(Hero.strike2Action, 1);
                                }
                                else if (curState == Hero.strike2Action)
                                {
                                        hero.sprite.resetQueue();
                                        hero.sprite.queueAnimation(Hero.strike3Action, 1);
                                }
                                else if (curState == Hero.strike3Action)
                                {
                                        hero.sprite.resetQueue();
                                        hero.sprite.queueAnimation(Hero.strike4Action, 1);
                                }
                                else if (curState == Hero.strike4Action)
                                {
                                        hero.sprite.resetQueue();
                                        hero.sprite.queueAnimation(Hero.strike1Action, 1);
                                }
                                else
                                {
                                        hero.sprite.setAnimation(Hero.strike1Action, 1);
                                }
                        }
                        else if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3)
                        {
                        }
                        else if (keyCode == Canvas.KEY_NUM7)
                        {
                                castSkill(7);
                        }
                        else if (keyCode == Canvas.KEY_NUM9)
                        {
                                castSkill(9);
                        }
                        return;
                }
        }

        /**
         * Skill 7 costs 100 energy and skill 9 costs 150. With less energy than that, nothing
         * happens. The skill animation is set before the energy is taken.
         */
        private static void castSkill(int type)
        {
                if (hero.attacking)
                {
                        return;
                }

                int prevEnergy = hero.energy;

                if (type == 7)
                {
                        if (hero.energy < 100)
                        {
                                return;
                        }

                        if (prevEnergy >= hero.energy)
                        {
                                hero.sprite.setAnimation(Hero.skill1Action, 1);
                        }
                        hero.loseEnergy(100);
                }
                else if (type == 9)
                {
                        if (hero.energy < 150)
                        {
                                return;
                        }

                        if (prevEnergy >= hero.energy)
                        {
                                hero.sprite.setAnimation(Hero.skill2Action, 1);
                        }
                        hero.loseEnergy(150);
                }

                // attacking becomes true only if loseEnergy actually lowered the hero's energy
                // below its value at entry.
                hero.attacking = hero.energy < prevEnergy;
        }

        /**
         * Receives the answer from ConfirmScreen. For a script confirmation, the result is stored
         * in the script variable "confirm" and control goes back to GameEngine, with this screen
         * as its previous screen. For the save prompt, result 0 saves and shows a success or
         * failure message.
         */
        public final void onDialogResult(int result)
        {
                if ("scriptConfirm".equals(pendingAction))
                {
                        GameEngine.scriptVars.put("confirm", String.valueOf(result));
                        GameEngine.getInstance().previous = this;
                        currentScreen = GameEngine.getInstance();
                        return;
                }

                if ("save".equals(pendingAction))
                {
                        currentScreen = this;
                        if (result == 0)
                        {
                                MessageScreen.getInstance().show(Screen.currentScreen, saveGame() ? "\u5b58\u6863\u6210\u529f\uff01" : "\u5b58\u6863\u5931\u8d25\uff01");
                        }
                }
        }

        /**
         * Writes the whole game state to InputManager.saveData and returns what commit returns.
         * Keys: "map"; "heromsg" as eight ints, in order level, exp, health, energy, bonus points,
         * money, x, y; "curzb"; "zhuangbei" plus the slot number; "daoju"; "okmaps"; "task";
         * "scriptv". Clearing first removes keys that no longer apply.
         */
        public static boolean saveGame()
        {
                InputManager.saveData.clear();
                InputManager.saveData.put("map", mapName);
                InputManager.saveData.putInts("heromsg", new int[]{hero.level, hero.exp, hero.health, hero.energy, hero.bonusPoints, hero.money, hero.sprite.x, hero.sprite.y});

                if (hero.weapon != null)
                {
                        for (int i = 0; i < hero.equipment.length; i++)
                        {
                                // The equipped weapon is found by reference in the equipment
                                // array, and its slot index is saved.
                                if (hero.weapon == hero.equipment[i])
                                {
                                        InputManager.saveData.put("curzb", String.valueOf(i));
                                        break;
                                }
                        }
                }

                for (int i = 0; i < hero.equipment.length; i++)
                {
                        if (hero.equipment[i] != null)
                        {
                                // Each filled slot stores type, level, the shared static
                                // Equipment.enhanceLevel and attack. Every slot therefore gets the
                                // same enhance value.
                                InputManager.saveData.putInts(new StringBuffer().append("zhuangbei").append(i).toString(),
                                                new int[]{hero.equipment[i].type, hero.equipment[i].level, Equipment.enhanceLevel, hero.equipment[i].attack});
                        }
                }

                // Items are saved as flat index and count pairs, so two items give four ints.
                int[] itemData = new int[hero.items.size() << 1];
                int idx = 0;

                for (int i = 0; i < hero.items.size(); i++)
                {
                        Item item = (Item)hero.items.elementAt(i);
                        itemData[idx++] = item.index;
                        itemData[idx++] = item.count;
                }

                InputManager.saveData.putInts("daoju", itemData);

                // Only map cells marked done are saved, by their key.
                if (MapCell.cellsByKey != null)
                {
                        Vector completedMaps = new Vector();
                        Enumeration en = MapCell.cellsByKey.keys();

                        while (en.hasMoreElements())
                        {
                                String key = (String)en.nextElement();
                                MapCell mc;
                                if ((mc = (MapCell)MapCell.cellsByKey.get(key)).done)
                                {
                                        completedMaps.addElement(key);
                                }
                        }

                        String[] completedArray = new String[completedMaps.size()];
                        for (int i = 0; i < completedArray.length; i++)
                        {
                                completedArray[i] = (String)completedMaps.elementAt(i);
                        }

                        InputManager.saveData.putStrings("okmaps", completedArray);
                }

                if (tasks.size() > 0)
                {
                        // Each quest takes four strings: ID, finished flag, ready flag, and its
                        // enemy array joined with commas, or an empty string if it has none. Three
                        // quests give twelve strings.
                        String[] taskData = new String[tasks.size() << 2];
                        idx = 0;

                        for (int i = 0; i < tasks.size(); i++)
                        {
                                Quest task = (Quest)tasks.elementAt(i);
                                taskData[idx++] = task.taskId;
                                taskData[idx++] = task.finished ? "1" : "0";
                                taskData[idx++] = task.ready ? "1" : "0";

                                if (task.enemy != null)
                                {
                                        taskData[idx++] = new StringBuffer().append(task.enemy[0])
                                                        .append(",").append(task.enemy[1])
                                                        .append(",").append(task.enemy[2])
                                                        .append(",").append(task.enemy[3])
                                                        .append(",").append(task.enemy[4]).toString();
                                }
                                else
                                {
                                        taskData[idx++] = "";
                                }
                        }

                        InputManager.saveData.putStrings("task", taskData);
                }

                if (GameEngine.scriptVars.size() > 0)
                {
                        // Script variables are saved as flat key and value pairs in the
                        // Hashtable's enumeration order.
                        String[] scriptData = new String[GameEngine.scriptVars.size() << 1];
                        Enumeration en = GameEngine.scriptVars.keys();
                        idx = 0;

                        while (en.hasMoreElements())
                        {
                                String key = (String)en.nextElement();
                                String val = (String)GameEngine.scriptVars.get(key);
                                scriptData[idx++] = key;
                                scriptData[idx++] = val;
                        }

                        InputManager.saveData.putStrings("scriptv", scriptData);
                }

                return InputManager.saveData.commit();
        }

        /**
         * Runs one script function by name with string parameters. Commands that show another
         * screen, start loading or take over input return true. Commands that only change state,
         * and unknown names, end by returning false.
         */
        public final boolean handleScriptCommand(String funcName, String[] params)
        {
                Sprite avatar;
                String msg;


                if ("alert".equals(funcName))
                {
                        msg = params[0];
                        MessageScreen.getInstance().show(GameEngine.getInstance(), msg);
                        return true;
                }
                else if ("dialog".equals(funcName))
                {
                        msg = params[0];
                        avatar = null;

                        String avatarFile;
                        // An avatar is loaded only when there are at least three parameters and
                        // the file name is not empty. Any extension is cut off and ".an" added,
                        // then the animation named by params[2] is selected. params[3], if
                        // present, is the speaker.
                        if (params.length > 2 && (avatarFile = params[1]).length() > 0)
                        {
                                int dotIdx;
                                if ((dotIdx = avatarFile.indexOf(".")) != -1)
                                {
                                        avatarFile = avatarFile.substring(0, dotIdx);
                                }
                                String frame = params[2];
                                (avatar = Sprite.load(new StringBuffer().append(avatarFile).append(".an").toString())).setAnimation(frame, 0);
                        }

                        String speaker = null;
                        if (params.length > 3)
                        {
                                speaker = params[3];
                        }

                        DialogScreen.getInstance().show(GameEngine.getInstance(), msg, avatar, speaker);
                        return true;
                }
                else if ("loadmap".equals(funcName))
                {
                        int dotIdx;
                        // Any extension on the map name is removed and ".m" added, so "cave.x"
                        // loads "cave.m". Loading only starts when params[3] is "nopj"; params[1]
                        // and params[2] give the start position.
                        if ((dotIdx = params[0].indexOf(".")) != -1)
                        {
                                params[0] = params[0].substring(0, dotIdx);
                        }

                        if (params.length > 3 && "nopj".equals(params[3]))
                        {
                                int warpX = Integer.parseInt(params[1]);
                                int warpY = Integer.parseInt(params[2]);
                                LoadingScreen.getInstance().startWithResource(getInstance(), new StringBuffer().append(params[0]).append(".m").toString(), warpX, warpY);
                        }
                        return true;
                }
                else if ("shop".equals(funcName))
                {
                        EnhanceScreen.getInstance().show(getInstance());
                        return true;
                }
                else if ("isKillAll".equals(funcName))
                {
                        // Stores "1" or "0" in the script variable named by params[0], based on
                        // the last update's allMonstersDead.
                        GameEngine.scriptVars.put(params[0], allMonstersDead ? "1" : "0");
                }
                else if ("acceptTask".equals(funcName))
                {
                        tasks.addElement(Quest.findById(params[0]));
                }
                else if ("getTaskStatus".equals(funcName))
                {
                        // Stores the quest state in the variable named by params[1]: 0 not
                        // accepted, 1 accepted, 2 ready to hand in, 3 finished. "0" is written
                        // first so a quest that is not found keeps it.
                        GameEngine.scriptVars.put(params[1], "0");
                        for (int i = 0; i < tasks.size(); i++)
                        {
                                Quest task;
                                if ((task = (Quest)tasks.elementAt(i)).taskId.equals(params[0]))
                                {
                                        if (task.finished)
                                        {
                                                GameEngine.scriptVars.put(params[1], "3");
                                        }
                                        else if (Quest.checkReady(task))
                                        {
                                                GameEngine.scriptVars.put(params[1], "2");
                                        }
                                        else
                                        {
                                                GameEngine.scriptVars.put(params[1], "1");
                                        }
                                        return false;
                                }
                        }
                }
                else if ("completeTask".equals(funcName))
                {
                        for (int i = 0; i < tasks.size(); i++)
                        {
                                Quest task;
                                if ((task = (Quest)tasks.elementAt(i)).taskId.equals(params[0]))
                                {
                                        // Marks the matching quest ready; the search stops at the
                                        // first matching ID.
                                        task.ready = true;
                                        return false;
                                }
                        }
                }
                else if ("endTask".equals(funcName))
                {
                        for (int i = 0; i < tasks.size(); i++)
                        {
                                Quest task;
                                if ((task = (Quest)tasks.elementAt(i)).taskId.equals(params[0]))
                                {
                                        // Hands the first quest with a matching ID to
                                        // Quest.complete.
                                        Quest.complete(task);
                                        return false;
                                }
                        }
                }
                else if ("bigmap".equals(funcName))
                {
                        // Starts loading a world-map cell from two parameters: params[0] is the
                        // cell index and params[1] is passed on as x.
                        int cellIndex = Integer.parseInt(params[0]);
                        int x = Integer.parseInt(params[1]);
                        LoadingScreen.getInstance().startAt(this, cellIndex, x);
                        return true;
                }
                else if ("endmap".equals(funcName))
                {
                        // Marks the map cell found by the two parameters as done, so saveGame
                        // lists it under "okmaps".
                        MapCell mapCell = MapCell.getByIndex(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
                        mapCell.done = true;
                }
                else
                {
                        if ("save".equals(funcName))
                        {
                                // Opens the save confirmation panel. The answer arrives in
                                // onDialogResult, where pendingAction "save" selects the saving
                                // branch.
                                avatar = Sprite.load("ui_zi4.an");
                                avatar.setAnimation("yxcd", 0);
                                pendingAction = "save";
                                ConfirmScreen.getInstance().openPanel(this, avatar);
                                return true;
                        }
                        if ("loadSound".equals(funcName))
                        {
                                MusicPlayer.playTrack(params[0]);
                        }
                        else if ("addhp".equals(funcName))
                        {
                                hero.health = hero.getMaxHealth();
                        }
                        else if ("keydown".equals(funcName))
                        {
                                msg = null;
                                if (params.length > 1)
                                {
                                        msg = params[1];
                                }
                                KeyTutorialScene.getInstance().showPrompt(params[0], msg);
                                return true;
                        }
                        else if ("backtime".equals(funcName))
                        {
                                // Starts the back timer with params[0] frames and makes this
                                // screen current so update can count it down.
                                backTimer = Integer.parseInt(params[0]);
                                currentScreen = this;
                                return true;
                        }
                        else if ("confirm".equals(funcName))
                        {
                                // Opens a two-choice dialog with the text in params[0]. The chosen
                                // index is later written to the script variable "confirm".
                                pendingAction = "scriptConfirm";
                                ConfirmScreen.getInstance().openDialog(this, params[0], new String[]{"\u662f", "\u5426"});
                                return true;
                        } else if ("loadEndCG".equals(funcName))
                        {
                                LoadingScreen.getInstance().startMode(this, 3);
                                return true;
                        } else if ("EndGame".equals(funcName))
                        {
                                System.out.println("EndGame");
                                LoadingScreen.getInstance().startScene(this);
                                return true;
                        }
                        else if ("xiaojingling".equals(funcName))
                        {
                                Integer.parseInt(params[0]);
                                return true;
                        }
                        else if ("effect".equals(funcName))
                        {
                                // Stores the effect code; paint starts the matching fade on the
                                // next frame.
                                pendingEffect = Integer.parseInt(params[0]);
                                return true;
                        }
                }

                return false;
        }
}
