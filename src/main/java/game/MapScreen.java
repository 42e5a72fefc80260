package game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.GameEngine;
import lhq.j2me.game.GameMap;
import lhq.j2me.game.InputManager;
import lhq.j2me.game.SaveStore;
import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

public final class MapScreen extends Screen
{
		private static MapScreen instance;
		private FadeEffect effects = new FadeEffect();
		private int pendingEffect;
        private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        private static int backTimer = 0;
        public static GameMap map;
        
        private static String mapName;
        
        private static String mapPackageText;
        private static Vector blockers = new Vector();
        public static Hero hero;
        public static Sprite hpBarSprite;
        public static Sprite mpBarSprite;
        public static Sprite goldBarSprite;
        public static Sprite digitSprite;
        private Sprite heroSprite;
        private static Hashtable enemyStats;
        public static int shakeTicks = 0;
        public static Sprite shakeSprite;
        private static Sprite bossSprite;
        private static Vector projectiles = new Vector();
        private static Vector dropItems = new Vector();
        private static Vector unusedList = new Vector();
        public static Vector tasks = new Vector();
        private static int maxCombo;
        public static int combo;
        public static int comboCount;
        public static int comboIdleTicks = 0;
        private static Vector comboPopups = new Vector();
        public static Vector monsters = new Vector();
        private static Vector damagePopups = new Vector();
        public static Sprite comboTensSprite;
        public static Sprite comboOnesSprite;
        public static Sprite comboLabelSprite;
        private static boolean victoryTriggered = false;
        public static HealthBar speechBubble;
        private static String pendingAction;
        private int heroAiState;
        public static boolean allMonstersDead = false;
        
        public static MapScreen getInstance()
        {
                if (instance == null)
                        instance = new MapScreen();
                return instance;
        }

        private MapScreen()
        {
        }

        public static void resetState()
        {
                Sprite.release(WorldMapScreen.mapImage);
                WorldMapScreen.mapImage = null;
                Sprite.release(WorldMapScreen.cityImage);
                WorldMapScreen.cityImage = null;
                Sprite.release(WorldMapScreen.cursorImage);
                WorldMapScreen.cursorImage = null;

                if (map != null)
                {
                        map.release();
                        map = null;
                }

                victoryTriggered = false;

                System.currentTimeMillis();
                maxCombo = 0;
                combo = 0;
                comboCount = 0;
                comboPopups.removeAllElements();
                monsters.removeAllElements();
                damagePopups.removeAllElements();
                dropItems.removeAllElements();
                unusedList.removeAllElements();
                projectiles.removeAllElements();
                blockers.removeAllElements();

                SlimeAi.instances.removeAllElements();
                Monster.instances.removeAllElements();
                EnemySprite.enemies.removeAllElements();
                EnemyAgent.instances.removeAllElements();
                Monster2.monsters.removeAllElements();
                CreatureAi.instances.removeAllElements();
                GuardAi.instances.removeAllElements();
        }

        public final void enterMap(String anPackageName, int startX, int startY)
        {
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
                                        enemyStats.put(animName + ".an" + "_" + levelText,
                                                        new String[]{xmlReader.getAttribute("attack"), xmlReader.getAttribute("defend"), xmlReader.getAttribute("hp"), xmlReader.getAttribute("daoju")});
                                }
                        }
                        catch (Exception e)
                        {
                                e.printStackTrace();
                        }
                }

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

                if (hero == null)
                {
                        hero = new Hero(Sprite.load("zj.an"));
                }
                else if (hero.sprite == null)
                {
                        hero.bind(Sprite.load("zj.an"));
                }

                if (hero.weapon == null)
                {
                        Equipment defaultWeapon = Equipment.create(0, 0);
                        hero.equipment[0] = defaultWeapon;
                        hero.weapon = defaultWeapon;
                }

                if (comboTensSprite == null)
                {
                        comboTensSprite = Sprite.load("ui.an");
                        comboLabelSprite = Sprite.load("ui.an");
                        comboOnesSprite = Sprite.load("ui.an");
                }

                if (shakeSprite == null)
                {
                        shakeSprite = Sprite.load("zdxg.an");
                        shakeSprite.setAnimation("zdxg", 0);
                        shakeSprite.x = 0;
                        shakeSprite.y = 0;
                }

                if (hpBarSprite == null)
                {
                        hpBarSprite = Sprite.load("ui.an");
                        hpBarSprite.setAnimation("zjmui", 0);
                        mpBarSprite = hpBarSprite.copy();
                        mpBarSprite.setAnimation("hp", 0);
                        goldBarSprite = hpBarSprite.copy();
                        goldBarSprite.setAnimation("mp", 0);
                }

                if (digitSprite == null)
                {
                        digitSprite = Sprite.load("ui.an");
                }


                if (mapPackageText == null)
                {
                        mapPackageText = GraphicsUtil.loadText("/mappkg.txt", null, null);
                        if (mapPackageText == null)
                        {
                                mapPackageText = "";
                        }
                }

                int foundIndex;
                if ((foundIndex = mapPackageText.indexOf(mapName)) != -1)
                {
                        int pkgIndex = mapPackageText.indexOf("pkg:", foundIndex + 1);
                        int pkgEnd = mapPackageText.indexOf(">", pkgIndex + 1);
                        String pkgName = mapPackageText.substring(pkgIndex + 4, pkgEnd);
                        map = new GameMap(pkgName, mapName);
                }
                else
                {
                        map = new GameMap(mapName);
                }

                int spriteCount = map.getObjectCount();

                for (int i = 0; i < spriteCount; i++)
                {
                        String anfile;
                        if ((anfile = map.getProperty(i, "anfile")) != null)
                        {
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
                                        enemy.spawnIndex = level;
                                        enemy.facing = Integer.parseInt(stats[0]);
                                        enemy.damage = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        enemy.label = stats[3];
                                        enemy.weapon = new HealthBar(maxHp, null);
                                        EnemySprite.enemies.addElement(enemy);
                                }
                                else if (anfile.equals("dr_lm2.an"))
                                {
                                        EnemyAgent enemy = new EnemyAgent(map.getObjectSprite(i));
                                        int level = 1;
                                        String levelStr;
                                        if ((levelStr = map.getProperty(i, "level")) != null)
                                        {
                                                level = Integer.parseInt(levelStr);
                                        }
                                        String[] stats = (String[])enemyStats.get(anfile + "_" + level);
                                        enemy.group = level;
                                        enemy.speed = Integer.parseInt(stats[0]);
                                        enemy.direction = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        enemy.name = stats[3];
                                        enemy.brain = new HealthBar(maxHp, null);
                                        EnemyAgent.instances.addElement(enemy);
                                }
                                else if (anfile.equals("dr_lm3.an"))
                                {
                                        Monster2 enemy = new Monster2(map.getObjectSprite(i));
                                        int level = 1;
                                        String levelStr;
                                        if ((levelStr = map.getProperty(i, "level")) != null)
                                        {
                                                level = Integer.parseInt(levelStr);
                                        }
                                        String[] stats = (String[])enemyStats.get(anfile + "_" + level);
                                        enemy.scoreValue = level;
                                        enemy.attackPower = Integer.parseInt(stats[0]);
                                        enemy.defense = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        enemy.name = stats[3];
                                        enemy.behavior = new HealthBar(maxHp, null);
                                        Monster2.monsters.addElement(enemy);
                                }
                                else if (anfile.equals("dr_swkl.an"))
                                {
                                        CreatureAi enemy = new CreatureAi(map.getObjectSprite(i));
                                        int level = 1;
                                        String levelStr;
                                        if ((levelStr = map.getProperty(i, "level")) != null)
                                        {
                                                level = Integer.parseInt(levelStr);
                                        }
                                        String[] stats = (String[])enemyStats.get(anfile + "_" + level);
                                        enemy.layer = level;
                                        enemy.speed = Integer.parseInt(stats[0]);
                                        enemy.kind = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        enemy.name = stats[3];
                                        enemy.controller = new HealthBar(maxHp, null);
                                        CreatureAi.instances.addElement(enemy);
                                }
                                else if (anfile.equals("dr_xh.an"))
                                {
                                        GuardAi enemy = new GuardAi(map.getObjectSprite(i));
                                        int level = 1;
                                        String levelStr;
                                        if ((levelStr = map.getProperty(i, "level")) != null)
                                        {
                                                level = Integer.parseInt(levelStr);
                                        }
                                        String[] stats = (String[])enemyStats.get(anfile + "_" + level);
                                        enemy.layer = level;
                                        enemy.speed = Integer.parseInt(stats[0]);
                                        enemy.kind = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        enemy.name = stats[3];
                                        enemy.controller = new HealthBar(maxHp, null);
                                        GuardAi.instances.addElement(enemy);
                                }
                                else if (anfile.equals("dr_aj.an") || anfile.equals("dr_nmg.an"))
                                {
                                        Monster monster = new Monster(map.getObjectSprite(i));
                                        int level = 1;
                                        String levelStr;
                                        if ((levelStr = map.getProperty(i, "level")) != null)
                                        {
                                                level = Integer.parseInt(levelStr);
                                        }
                                        String[] stats = (String[])enemyStats.get(anfile + "_" + level);
                                        monster.reward = level;
                                        monster.attack = Integer.parseInt(stats[0]);
                                        monster.range = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        monster.label = stats[3];
                                        monster.healthBar = new HealthBar(maxHp, null);
                                        Monster.instances.addElement(monster);
                                }
								else if (anfile.equals("dr_lmld.an") || anfile.equals("dr_xl.an"))
                                {
                                        SlimeAi slimeAi = new SlimeAi(map.getObjectSprite(i));
                                        int level = 1;
                                        String levelStr;
                                        if ((levelStr = map.getProperty(i, "level")) != null)
                                        {
                                                level = Integer.parseInt(levelStr);
                                        }
                                        String[] stats = (String[])enemyStats.get(anfile + "_" + level);
                                        slimeAi.layer = level;
                                        slimeAi.speed = Integer.parseInt(stats[0]);
                                        slimeAi.kind = Integer.parseInt(stats[1]);
                                        int maxHp = Integer.parseInt(stats[2]);
                                        slimeAi.name = stats[3];
                                        slimeAi.controller = new HealthBar(maxHp, null);
                                        SlimeAi.instances.addElement(slimeAi);
                                }
                                else
                                {
                                        Sprite blocker;
                                        blocker = map.getObjectSprite(i);
                                        if (blocker.frames != null && blocker.frames.length > 0)
                                        {
                                                blockers.addElement(blocker);
                                        }
                                }
                        }
                }

                hero.sprite.x = startX;
                hero.sprite.y = startY;

                int x = startX;
                int y = startY;

                MapScreen self = this;

                if (self.heroSprite == null)
                {
                        self.heroSprite = Sprite.load("dog.an");
                }

                if (!self.heroSprite.currentAnimationName().equals("zhan"))
                {
                        self.heroSprite.setAnimation("zhan", 0);
                }

                self.heroSprite.x = x - 40;
                self.heroSprite.y = y + 10;

                if (self.heroSprite.flipped)
                {
                        self.heroSprite.flipped = false;
                }

                self.heroAiState = 0;

                hero.stop();

                map.addSprite(hero.sprite);
                map.addSprite(self.heroSprite);

                GameEngine.getInstance().attachMap(map, this);
                KeyTutorialScene.getInstance().previous = null;
                GameEngine.getInstance().runScript(LoadingScreen.getInstance(), 999);

                map.setView(hero.sprite.x - Screen.screenWidth / 2, hero.sprite.y - Screen.screenHeight / 2);
                map.updateView();

            saveGame();
        }

        public final void update()
        {
                int i;
                if (backTimer > 0)
                {
                        backTimer = i = backTimer - 1;
                        if (i <= 0)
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

                if (map.getLoadingCount() > 0)
                {
                        return;
                }

                hero.targetPos = null;
                hero.update();

                if (hero.health <= 0)
                {
                        GameOverScene.getInstance().show(this);
                        return;
                }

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
                        EnemyAgent lmEnemy2;
                        if (((lmEnemy2 = (EnemyAgent)EnemyAgent.instances.elementAt(i)).sprite.x > 0) && (lmEnemy2.sprite.x < map.getWidth()) && (lmEnemy2.sprite.y > 0) && (lmEnemy2.sprite.y < map.getHeight()))
                        {
                                lmEnemy2.update(hero);
                                allDead = false;
                        }
                }

                for (i = 0; i < Monster2.monsters.size(); i++)
                {
                        Monster2 lmEnemy3;
                        if (((lmEnemy3 = (Monster2)Monster2.monsters.elementAt(i)).sprite.x > 0) && (lmEnemy3.sprite.x < map.getWidth()) && (lmEnemy3.sprite.y > 0) && (lmEnemy3.sprite.y < map.getHeight()))
                        {
                                lmEnemy3.update(hero);
                                allDead = false;
                        }
                }

                for (i = 0; i < CreatureAi.instances.size(); i++)
                {
                        CreatureAi swklEnemy;
                        if (((swklEnemy = (CreatureAi)CreatureAi.instances.elementAt(i)).entity.x > 0) && (swklEnemy.entity.x < map.getWidth()) && (swklEnemy.entity.y > 0) && (swklEnemy.entity.y < map.getHeight()))
                        {
                                swklEnemy.update(hero);
                                allDead = false;
                        }
                }

                for (i = 0; i < GuardAi.instances.size(); i++)
                {
                        GuardAi xhEnemy;
                        if (((xhEnemy = (GuardAi)GuardAi.instances.elementAt(i)).entity.x > 0) && (xhEnemy.entity.x < map.getWidth()) && (xhEnemy.entity.y > 0) && (xhEnemy.entity.y < map.getHeight()))
                        {
                                xhEnemy.update(hero);
                                allDead = false;
                        }
                }

                for (i = 0; i < SlimeAi.instances.size(); i++)
                {
                        SlimeAi slimeAi;
                        if (((slimeAi = (SlimeAi)SlimeAi.instances.elementAt(i)).entity.x > 0) && (slimeAi.entity.x < map.getWidth()) && (slimeAi.entity.y > 0) && (slimeAi.entity.y < map.getHeight()))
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

                if (hero.targetPos != null)
                {
                        comboCount = i = comboCount + 1;
                        if (i > maxCombo)
                        {
                                maxCombo = comboCount;
                        }
                        if (comboCount > 1)
                        {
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
                int dropX;
                int dropY;
                int heroX;
                int heroY;
                int yThresh;
                int xThresh;
                MapScreen self;
                // the companion runs to each drop and collects it, then returns beside the hero
                for (i = 0; i < dropItems.size(); i++)
                {
                        drop = (Item)dropItems.elementAt(i);
                        self = this;

                        if (self.heroAiState == 0)
                        {
                                self.heroAiState = 1;
                        }

                        if (self.heroAiState == 1)
                        {
                                if (drop.sprite.x - hero.sprite.x >= Screen.screenWidth / 2)
                                {
                                        drop.sprite.x = hero.sprite.x + Screen.screenWidth / 2 + 5;
                                } else if (hero.sprite.x - drop.sprite.x >= Screen.screenWidth / 2)
                                {
                                        drop.sprite.x = hero.sprite.x - Screen.screenWidth / 2 - 5;
                                }

                                dropX = drop.sprite.x;
                                dropY = drop.sprite.y;
                                heroX = self.heroSprite.x;
                                heroY = self.heroSprite.y;
                                yThresh = Math.abs((drop.sprite.y - self.heroSprite.y) % 2);
                                xThresh = Math.abs((drop.sprite.x - self.heroSprite.x) % 10);

                                if (!self.heroSprite.currentAnimationName().equals("pao"))
                                {
                                        self.heroSprite.setAnimation("pao", 0);
                                }

                                
                                if (dropX - xThresh > heroX)
                                {
                                        if (self.heroSprite.flipped)
                                        {
                                                self.heroSprite.flipped = false;
                                        }
                                        self.heroSprite.x += 10;
                                }
                                else if (dropX < heroX - xThresh)
                                {
                                        if (!self.heroSprite.flipped)
                                        {
                                                self.heroSprite.flipped = true;
                                        }
                                        self.heroSprite.x -= 10;
                                }

                                if (dropY - yThresh >= heroY)
                                {
                                        self.heroSprite.y += 2;
                                }
                                else if (dropY < heroY - yThresh)
                                {
                                        self.heroSprite.y -= 5;
                                }

                                if (Math.abs(dropX - heroX) <= xThresh && Math.abs(dropY - heroY) <= yThresh)
                                {
                                        map.removeSprite(drop.sprite);
                                        if (drop.index == 0)
                                        {
                                                hero.addItem(drop);
                                                damagePopups.addElement(new int[]{drop.index, drop.sprite.x - map.viewX, drop.sprite.y - map.viewY, 10});
                                        }
                                        else if (drop.index == 1)
                                        {
                                                hero.health += (hero.getMaxHealth() * 3) / 10;
                                        }
                                        dropItems.removeElement(drop);
                                        if (dropItems.size() == 0)
                                        {
                                            self.heroAiState = -1;
                                        }
                                        else
                                        {
                                            self.heroAiState = 1;
                                        }
                                }
                        }

                        while (self.heroAiState == -1)
                        {
                                dropX = hero.sprite.x;
                                dropY = hero.sprite.y;
                                heroX = self.heroSprite.x;
                                heroY = self.heroSprite.y;
                                xThresh = Math.abs((hero.sprite.x - 40 - self.heroSprite.x) % 15);
                                yThresh = Math.abs((hero.sprite.y + 10 - self.heroSprite.y) % 2);
                                if (dropX - 40 - xThresh > heroX)
                                {
                                        if (self.heroSprite.flipped)
                                        {
                                                self.heroSprite.flipped = false;
                                        }
                                        self.heroSprite.x += 15;
                                }
                                else if (dropX < heroX - xThresh - 40)
                                {
                                        if (!self.heroSprite.flipped)
                                        {
                                                self.heroSprite.flipped = true;
                                        }
                                        self.heroSprite.x -= 15;
                                }
                                else if (heroX >= dropX - 40 && heroX <= dropX + 40)
                                {
                                        heroX = dropX - 40;
                                }

                                if (dropY + 10 - yThresh >= heroY)
                                {
                                        self.heroSprite.y += 2;
                                }
                                else if (dropY + 10 < heroY - yThresh)
                                {
                                        self.heroSprite.y -= 2;
                                }

                                if (Math.abs(dropX - heroX) <= xThresh && Math.abs(dropY - heroY) <= yThresh)
                                {
                                        self.heroAiState = 0;
                                        continue;
                                } else if (Math.abs(dropX - 40 - heroX) <= xThresh && Math.abs(dropY + 10 - heroY) <= yThresh)
                                {
                                        self.heroAiState = 0;
                                }
                                else if (Math.abs(dropX - heroX + 40) <= xThresh && Math.abs(dropY + 10 - heroY) <= yThresh)
                                {
                                        self.heroAiState = 0;
                                }
                        }
                }

                Quest task;
                for (i = 0; i < tasks.size(); i++)
                {
                        if (!(task = (Quest)tasks.elementAt(i)).ready && !task.finished && Quest.checkReady(task))
                        {
                                bossSprite = Sprite.load("sj.an");
                                bossSprite.setAnimation("sj", 1);
                                break;
                        }
                }

                map.setView(hero.sprite.x - Screen.screenWidth / 2, hero.sprite.y - Screen.screenHeight / 2);

                if (!victoryTriggered && allMonstersDead) {
                        victoryTriggered = true;
                        hero.stop();
                        KeyTutorialScene.getInstance().previous = null;
                        GameEngine.getInstance().runScript(getInstance(), 700);
                }
        }

        public final void paint(Graphics graphics)
        {
                if (map == null)
                {
                        return;
                }


                graphics.setFont(font);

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

                if (map.getLoadingCount() > 0)
                {
                    graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                }
                else
                {
                        map.drawBackground(graphics);
                }

                MapScreen self = this;
                if (heroAiState == 0)
                {
                    self.heroSprite.x = -100;
                    heroSprite.y = -100;

                    if (!hero.sprite.flipped)
                    {
                        self.heroSprite.x = hero.sprite.x - 40;
                        self.heroSprite.flipped = false;
                    }
                    else
                    {
                        self.heroSprite.x = hero.sprite.x + 40;
                        self.heroSprite.flipped = true;
                    }

                    self.heroSprite.y = hero.sprite.y + 10;

                    if (hero.sprite.currentAnimationIndex() == Hero.moveSprite)
                    {
                        if (self.heroSprite.currentAnimationIndex() != self.heroSprite.findAction("pao"))
                        {
                            self.heroSprite.setAnimation("pao", 0);
                        }
                    }
                    else if (hero.sprite.currentAnimationIndex() == Hero.idleSprite)
                    {
                        if (self.heroSprite.currentAnimationIndex() != self.heroSprite.findAction("zhan"))
                        {
                            self.heroSprite.setAnimation("zhan", 0);
                        }
                    }
                    else if (((hero.sprite.currentAnimationIndex() == Hero.ptSprite) || (hero.sprite.currentAnimationIndex() == Hero.lj1Sprite)) || 
                            (hero.sprite.currentAnimationIndex() == Hero.lj2Sprite) || (hero.sprite.currentAnimationIndex() == Hero.lj1AltSprite) || 
                            (hero.sprite.currentAnimationIndex() == Hero.lj2AltSprite) || (hero.sprite.currentAnimationIndex() == Hero.jn1Sprite) || 
                            (hero.sprite.currentAnimationIndex() == Hero.jn2Sprite))
                    {
                        if (self.heroSprite.currentAnimationIndex() != self.heroSprite.findAction("zhan1"))
                        {
                            self.heroSprite.setAnimation("zhan1", 0);
                        }
                    }
                }

                map.drawSprites(graphics);
                map.drawForeground(graphics);


                hpBarSprite.paint(graphics, 0, 0);
                int hp = hero.health * 60 / hero.getMaxHealth();
                Sprite.setClipRect(91 - hp, 287, hp, 9);

                mpBarSprite.paint(graphics, -31, -287);
                Sprite.setClipRect(150, 287, hero.energy * 61 / hero.getMaxEnergy(), 9);

                goldBarSprite.paint(graphics, -150, -287);
                Sprite.clearClipRect();
                graphics.setClip(0, 53, 53, 15);

                // hero level as outlined text
                String levelText = new StringBuffer().append("").append(hero.level).toString();
                int textX = screenWidth - 43;
                int textY = screenHeight - 20;
                graphics.setFont(font);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(14511975);
                graphics.drawString(levelText, textX - 1, textY - 1, 17);
                graphics.drawString(levelText, textX - 1, textY, 17);
                graphics.drawString(levelText, textX - 1, textY + 1, 17);
                graphics.drawString(levelText, textX, textY - 1, 17);
                graphics.drawString(levelText, textX, textY + 1, 17);
                graphics.drawString(levelText, textX + 1, textY - 1, 17);
                graphics.drawString(levelText, textX + 1, textY, 17);
                graphics.drawString(levelText, textX + 1, textY + 1, 17);
                graphics.setColor(15707751);
                graphics.drawString(levelText, textX, textY, 17);


                if (speechBubble != null) {
                        speechBubble.draw(graphics, 50, Screen.screenHeight - 10);
                        if (System.currentTimeMillis() - speechBubble.lastHitTime > 5000L) {
                                speechBubble = null;
                        }
                }

                Graphics g;
                int countY;
                int popupX;
                int popupY;
                int[] popup;
                int combo;
                int i;
                for (i = 0; i < comboPopups.size(); i++)
                {
                    popup = (int[])comboPopups.elementAt(i);
                    combo = popup[0];
                    popupX = popup[1] - map.viewX;
                    popupY = popup[2] - map.viewY;
                    g = graphics;

                    countY = combo;
                    if (countY >= 99)
                    {
                        countY = 99;
                    }

                    if (countY < 10)
                    {
                        comboTensSprite.setAnimation("0", 0);
                        comboOnesSprite.setAnimation(new StringBuffer().append("").append(countY).toString(), 0);
                    }
                    else
                    {
                        comboTensSprite.setAnimation(new StringBuffer().append("").append(countY / 10).toString(), 0);
                        comboOnesSprite.setAnimation(new StringBuffer().append("").append(countY % 10).toString(), 0);
                    }

                    comboTensSprite.x = popupX;
                    comboTensSprite.y = popupY;

                    comboOnesSprite.x = (popupX + 10);
                    comboOnesSprite.y = popupY;

                    comboLabelSprite.setAnimation("lianji", 0);
                    comboLabelSprite.x = (popupX + 20);
                    comboLabelSprite.y = popupY;

                    comboTensSprite.paint(g, 0, 0);
                    comboOnesSprite.paint(g, 0, 0);
                    comboLabelSprite.paint(g, 0, 0);

                    popup[2] -= 8;

                    if (popup[3] - popup[2] > 70) {
                        comboPopups.removeElementAt(i);
                        i--;
                    }
                }

                for (i = 0; i < monsters.size(); i++) {
                        Sprite monsterSprite = (Sprite)monsters.elementAt(i);
                        monsterSprite.paint(graphics, map.viewX, map.viewY);
                        monsterSprite.nextFrame();
                        if (monsterSprite.isAnimationDone()) {
                                monsters.removeElementAt(i);
                                i--;
                        }
                }

                Sprite projectile;
                for (i = 0; i < projectiles.size(); i++)
                {
                        projectile = (Sprite)projectiles.elementAt(i);
                        if (projectile.isAnimationDone())
                        {
                                map.removeSprite(projectile);
                                projectiles.removeElement(projectile);
                                i--;
                        }
                }

                graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                int[] damage;
                for (i = 0; i < damagePopups.size(); i++)
                {
                        Item item = Item.createItem((damage = (int[])damagePopups.elementAt(i))[0], 1);
                        graphics.setColor(0);
                        graphics.drawString(item.name, damage[1], damage[2], 0);
                        damage[2] -= 2;
                        if (--damage[3] <= 0)
                        {
                                damagePopups.removeElementAt(i);
                                i--;
                        }
                }

                if (bossSprite != null)
                {
                        bossSprite.x = hero.sprite.x;
                        bossSprite.y = hero.sprite.y;
                        bossSprite.paint(graphics, map.viewX, map.viewY);

                        bossSprite.nextFrame();
                        if (bossSprite.isAnimationDone())
                        {
                                bossSprite = null;
                        }
                }

                if (shakeTicks > 0)
                        shakeSprite.paint(graphics, 0, 0);

                if (pendingEffect == 1)
                {
                        effects.startFadeIn();
                        pendingEffect = 0;
                }
                else if (pendingEffect == 2)
                {
                        effects.startFadeOut();
                        pendingEffect = 0;
                }
                effects.render(graphics);
        }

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

        public static void spawnProjectile(int targetX, int targetY, Sprite source)
        {
                Sprite projectile = Sprite.load("jn.an");

                if (hero.sprite.currentAnimationIndex() == Hero.ptSprite)
                {
                        projectile.setAnimation("ptgj_1", 1);
                }
                else if (hero.sprite.currentAnimationIndex() == Hero.lj1Sprite)
                {
                        projectile.setAnimation("ptgj_2", 1);
                }
                else if (hero.sprite.currentAnimationIndex() == Hero.lj2Sprite)
                {
                        projectile.setAnimation("ptgj_3", 1);
                }
                else if (hero.sprite.currentAnimationIndex() == Hero.lj1AltSprite)
                {
                        projectile.setAnimation("bhgj", 1);
                }
                else
                {
                        projectile.setAnimation("ptgj_2", 1);
                }

                projectile.x = targetX;

                if (source.y > hero.sprite.y)
                {
                        projectile.y = source.y + 1;
                }
                else
                {
                        projectile.y = hero.sprite.y + 1;
                }

                projectile.offsetY = targetY - projectile.y;
                projectile.flipped = hero.sprite.flipped;

                map.addSprite(projectile);
                projectiles.addElement(projectile);
        }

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
                                        return;
                                }
                        }
                }
        }

        public static void checkTaskKills(Sprite entity, int expReward)
        {
                int i = 0;

                for (i = 0; i < tasks.size(); i++)
                {
                        Quest task = (Quest)tasks.elementAt(i);
                        if (task.enemy != null && task.enemy[1].equals(entity.getName()) && Integer.parseInt(task.enemy[2]) == expReward && (task.enemy[0].length() <= 0 || task.enemy[0].equals(map.getName())))
                        {
                                task.enemy[4] = String.valueOf(Integer.parseInt(task.enemy[4]) + 1);
                        }
                }

                boolean leveledUp;
                if (leveledUp = hero.addExp(expReward)) {
                        bossSprite = Sprite.load("sj.an");
                        bossSprite.setAnimation("sj", 1);
                        hero.health = hero.getMaxHealth();
                        hero.energy = hero.getMaxEnergy();
                }
        }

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
                        if ((gameAction = canvas.getGameAction(keyCode)) == 1)
                        {
                                hero.moveUp();
                        }
                        else if (gameAction == 6)
                        {
                                hero.moveDown();
                        }
                        else if (gameAction == 2)
                        {
                                hero.moveLeft();
                        }
                        else if (gameAction == 5)
                        {
                                hero.moveRight();
                        }
                        else if (gameAction == 8)
                        {
                                int sceneId;
                                if ((sceneId = map.checkTerrain(hero.sprite, 0, null)) > 800 && currentScreen == this)
                                {
                                        hero.stop();
                                        KeyTutorialScene.getInstance().previous = null;
                                        GameEngine.getInstance().runScript(getInstance(), sceneId);
                                        return;
                                }

                                Hero hero2 = hero;
                                int curState = hero2.sprite.currentAnimationIndex();

                                if (hero2.sprite.currentAnimationIndex() == Hero.moveSprite)
                                {
                                        hero2.sprite.setAnimation(Hero.lj2AltSprite, 1);
                                }
                                else if (curState == Hero.ptSprite)
                                {
                                        hero2.sprite.resetQueue();
                                        hero2.sprite.queueAnimation(Hero.lj1Sprite, 1);
                                }
                                else if (curState == Hero.lj1Sprite)
                                {
                                        hero2.sprite.resetQueue();
                                        hero2.sprite.queueAnimation(Hero.lj2Sprite, 1);
                                }
                                else if (curState == Hero.lj2Sprite)
                                {
                                        hero2.sprite.resetQueue();
                                        hero2.sprite.queueAnimation(Hero.lj1AltSprite, 1);
                                }
                                else if (curState == Hero.lj1AltSprite)
                                {
                                        hero2.sprite.resetQueue();
                                        hero2.sprite.queueAnimation(Hero.ptSprite, 1);
                                }
                                else
                                {
                                        hero2.sprite.setAnimation(Hero.ptSprite, 1);
                                }
                        }
                        else if (keyCode == 49 || keyCode == 51)
                        {
                        }
                        else if (keyCode == 55)
                        {
                                castSkill(7);
                        }
                        else if (keyCode == 57)
                        {
                                castSkill(9);
                        }
                        return;
                }
        }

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
                                hero.sprite.setAnimation(Hero.jn1Sprite, 1);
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
                                hero.sprite.setAnimation(Hero.jn2Sprite, 1);
                        }
                        hero.loseEnergy(150);
                }

                hero.attacking = hero.energy < prevEnergy;
        }

        public final void onDialogResult(int dialogType)
        {
                if ("scriptConfirm".equals(pendingAction))
                {
                        GameEngine.scriptVars.put("confirm", String.valueOf(dialogType));
                        GameEngine.getInstance().previous = this;
                        currentScreen = GameEngine.getInstance();
                        return;
                }

                if ("save".equals(pendingAction))
                {
                        currentScreen = this;
                        if (dialogType == 0)
                        {
                                MessageScreen.getInstance().show(Screen.currentScreen, saveGame() ? "\u5b58\u6863\u6210\u529f\uff01" : "\u5b58\u6863\u5931\u8d25\uff01");
                        }
                }
        }

        public static boolean saveGame()
        {
                InputManager.saveData.clear();
                InputManager.saveData.put("map", mapName);
                InputManager.saveData.putInts("heromsg", new int[]{hero.level, hero.exp, hero.health, hero.energy, hero.bonusPoints, hero.money, hero.sprite.x, hero.sprite.y});

                if (hero.weapon != null)
                {
                        for (int i = 0; i < hero.equipment.length; i++)
                        {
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
                                InputManager.saveData.putInts(new StringBuffer().append("zhuangbei").append(i).toString(),
                                                new int[]{hero.equipment[i].type, hero.equipment[i].level, Equipment.enhanceLevel, hero.equipment[i].attack});
                        }
                }

                int[] itemData = new int[hero.items.size() << 1];
                int idx = 0;

                for (int i = 0; i < hero.items.size(); i++)
                {
                        Item item = (Item)hero.items.elementAt(i);
                        itemData[idx++] = item.index;
                        itemData[idx++] = item.count;
                }

                InputManager.saveData.putInts("daoju", itemData);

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

                SaveStore store = InputManager.saveData;
                return store.commit();
        }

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

                        String tmp;
                        if (params.length > 2 && (tmp = params[1]).length() > 0)
                        {
                                int dotIdx;
                                if ((dotIdx = tmp.indexOf(".")) != -1)
                                {
                                        tmp = tmp.substring(0, dotIdx);
                                }
                                String frame = params[2];
                                (avatar = Sprite.load(new StringBuffer().append(tmp).append(".an").toString())).setAnimation(frame, 0);
                        }

                        String dialogType = null;
                        if (params.length > 3)
                        {
                                dialogType = params[3];
                        }

                        DialogScreen.getInstance().show(GameEngine.getInstance(), msg, avatar, dialogType);
                        return true;
                }
                else if ("loadmap".equals(funcName))
                {
                        int dotIdx;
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
                        GameEngine.scriptVars.put(params[0], allMonstersDead ? "1" : "0");
                }
                else if ("acceptTask".equals(funcName))
                {
                        tasks.addElement(Quest.findById(params[0]));
                }
                else if ("getTaskStatus".equals(funcName))
                {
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
                                        Quest.complete(task);
                                        return false;
                                }
                        }
                }
                else if ("bigmap".equals(funcName))
                {
                        int cellIndex = Integer.parseInt(params[0]);
                        int x = Integer.parseInt(params[1]);
                        LoadingScreen.getInstance().startAt(this, cellIndex, x);
                        return true;
                }
                else if ("endmap".equals(funcName))
                {
                        MapCell mapCell = MapCell.getByCoords(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
                        mapCell.done = true;
                }
                else
                {
                        if ("save".equals(funcName))
                        {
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
                                backTimer = Integer.parseInt(params[0]);
                                currentScreen = this;
                                return true;
                        }
                        else if ("confirm".equals(funcName))
                        {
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
                                pendingEffect = Integer.parseInt(params[0]);
                                return true;
                        }
                }

                return false;
        }
}
