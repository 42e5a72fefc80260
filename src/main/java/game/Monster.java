/*
 * Runs one enemy per game tick: a static list holds the live monsters, and each one owns a sprite,
 * a health bar and at most one projectile. The constructor resets the collision boxes and, for the
 * first monster only, looks up the shared animation indices. update(Hero) then runs in order:
 * removal after the death animation, taking hits from the hero, state-based AI, firing a
 * projectile at the end of an attack, moving the projectile, moving the monster with terrain
 * checks, and finally turning to face the hero.
 */
package game;

import java.util.Vector;

import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

/**
 * 怪物
 *
 */
public final class Monster {

	public static Vector instances = new Vector();
	private static boolean needsInit = true;

	public Sprite sprite;
	public HealthBar healthBar;// 血条
	public String dropTable;
	public int attack;// 攻击力
	public int level;
	public int defense;

	private Sprite projectile;
	private boolean facingLeft = false;
	private int thinkTimer = 0;
	private int vX;
	private int vY;
	private int[] hitBox = new int[4];

	private static int idleState;
	private static int walkState;
	private static int attackState;
	private static int hurtState;
	private static int deadState;

	public Monster(Sprite sprite) {
		this.sprite = sprite;
		// Each box whose field 4 is 0 is overwritten, in both the normal and flipped arrays, with
		// a fixed 26 by 8 box at offset (-13, -6).
		if (this.sprite.boxes != null) {
			for (int frame = 0; frame < this.sprite.boxes.length; frame++) {
				if (this.sprite.boxes[frame] == null)
					continue;
				for (int part = 0; part < this.sprite.boxes[frame].length; part++) {
					if (this.sprite.boxes[frame][part][4] != 0)
						continue;

					this.sprite.boxes[frame][part][0] = -13;
					this.sprite.boxes[frame][part][1] = -6;
					this.sprite.boxes[frame][part][2] = 26;
					this.sprite.boxes[frame][part][3] = 8;
					this.sprite.flipBoxes[frame][part][0] = -13;
					this.sprite.flipBoxes[frame][part][1] = -6;
					this.sprite.flipBoxes[frame][part][2] = 26;
					this.sprite.flipBoxes[frame][part][3] = 8;
				}
			}
		}
		// The animation indices are static and come from the first monster's sprite only, so all
		// monster sprites are expected to share that action order.
		if (needsInit) {
			needsInit = false;
			attackState = this.sprite.findAction("ptgj_1");
			hurtState = this.sprite.findAction("bgj_1");
			idleState = this.sprite.findAction("ydzl");
			walkState = this.sprite.findAction("zl");
			deadState = this.sprite.findAction("xs");
		}
		this.sprite.setAnimation(idleState, 0);
	}

	public void update(Hero h) {
		int state = this.sprite.currentAnimationIndex();
		int moveX = 0;
		int moveY = 0;
		// A dead monster waits for its animation to end, then removes its projectile and sprite
		// from the map, leaves the list, drops loot and counts toward task kills; it never moves
		// in this state.
		if (state == deadState) {
			if (this.sprite.isAnimationDone()) {
				MapScreen.map.getSprites().removeElement(this.projectile);
				MapScreen.map.getSprites().removeElement(this.sprite);
				instances.removeElement(this);
				MapScreen.spawnDrops(this.dropTable, this.sprite);
				MapScreen.checkTaskKills(this.sprite, level);
			}
			return;
		}

		// Hits from the hero count only within 20 pixels vertically.
		if (Sprite.abs(h.sprite.y - this.sprite.y) < 20) {// 范围内检测玩家攻击
			if (Sprite.collides(h.sprite, 6, this.sprite, 2, null)) {
				MapScreen.shakeTicks = 8;
			}

			boolean hurt = false;
			// A hit sets the hero's cooldown to 3, so the check for 3 lets other monsters updated
			// in the same tick take the same swing.
			if ((MapScreen.hero.cooldown == 0)
					|| (MapScreen.hero.cooldown == 3)) {
				if (Sprite.collides(h.sprite, 1, this.sprite, 2, this.hitBox)) {
					this.sprite.setAnimation(hurtState, 3);
					hurt = true;
					// Ordinary attacks give the hero 5 energy; the two skill actions shake the
					// screen and push the monster 5 pixels away from the hero instead.
					if (h.sprite.currentAnimationIndex() != Hero.skill1Action
							&& h.sprite.currentAnimationIndex() != Hero.skill2Action) {
						MapScreen.hero.gainEnergy(5);
					} else {
						MapScreen.shakeTicks = 8;
						if (this.sprite.x > h.sprite.x)
							this.sprite.x += 5;
						else if (this.sprite.x < h.sprite.x) {
							this.sprite.x -= 5;
						}
					}

				}
			}
			if (hurt) {
				// targetPos is set only when empty, to the centre of the collision box from this
				// hit.
				if (MapScreen.hero.targetPos == null) {
					MapScreen.hero.targetPos = new int[] {
							this.hitBox[0] + this.hitBox[2] / 2,
							this.hitBox[1] + this.hitBox[3] / 2 };
				}
				MapScreen.hero.cooldown = 3;
				MapScreen.hero.sprite.setPauseTicks(MapScreen.hero.cooldown - 1);
				int damage = h.calcDamage(this.defense);
				// A critical replaces the normal damage with calcDoubleDamage and shakes the
				// screen.
				if (h.rollCritical(this.sprite.x, this.hitBox[1] + this.hitBox[3]
						/ 2)) {
					damage = h.calcDoubleDamage(this.defense);
					MapScreen.shakeTicks = 8;
				}
				this.healthBar.damage(damage);
				MapScreen.spawnHitEffect(this.hitBox[0] + this.hitBox[2] / 2,
						this.hitBox[1] + this.hitBox[3] / 2, this.sprite);
			}
		}

		if (state == hurtState) {// 受击
			if (this.sprite.isAnimationDone()) {
				// After the hurt animation the monster dies if its bar is empty, and otherwise
				// goes back to walking.
				if (this.healthBar.isDead())
					this.sprite.setAnimation(deadState, 2);
				else
					this.sprite.setAnimation(walkState, 0);
			}
		} else if ((state == walkState) || (state == idleState)) {// 移动
			boolean constrained = false;

			// Within 10 pixels vertically and 40 horizontally, the monster steps 4 pixels away
			// from the hero; between 40 and 60, a roll below 80 out of random(0, 100) starts an
			// attack.
			if (Sprite.abs(h.sprite.y - this.sprite.y) < 10) {// 靠近玩家
				this.vY = 0;

				if (Sprite.abs(h.sprite.x - this.sprite.x) < 40) {
					if (this.sprite.x < h.sprite.x) {
						this.vX = -4;
					} else {
						this.vX = 4;
					}
					constrained = true;
				} else {
					if (Sprite.abs(h.sprite.x - this.sprite.x) < 60) {
						int choice = Sprite.random(0, 100);
						if (choice < 80) {
							this.sprite.setAnimation(attackState, 1);
							constrained = true;
						}
					}
				}

			}

			if (!constrained) {
				// Without a close-range action, the monster rethinks only when thinkTimer passes
				// 10, every 11th tick, and otherwise keeps its last velocity.
				this.thinkTimer += 1;
				if (this.thinkTimer > 10) {
					this.vY = 0;
					this.vX = 0;

					this.thinkTimer = 0;
					// Within 120 pixels on both axes it always moves toward the hero vertically,
					// and horizontally only when the roll is below 60.
					if (Sprite.abs(h.sprite.y - this.sprite.y) < 120) {
						if (Sprite.abs(h.sprite.x - this.sprite.x) < 120) {
							if (this.sprite.y < h.sprite.y) {
								this.vY = 4;
							} else {
								this.vY = -4;
							}

							int choice = Sprite.random(0, 100);

							if (choice < 60) {
								if (this.sprite.x < h.sprite.x) {
									this.vX = 4;
								} else {
									this.vX = -4;
								}
							}

							this.sprite.setAnimation(walkState, 0);

							constrained = true;
						}
					}
					if (!constrained) {
						this.sprite.setAnimation(walkState, 0);
						// Rolls 0 to 7 pick one of eight 4-pixel directions; any other roll leaves
						// the velocity at zero and shows the idle animation.
						int choice = Sprite.random(0, 20);
						if (choice == 0) {
							this.vY = -4;
						} else if (choice == 1) {
							this.vY = 4;
						} else if (choice == 2) {
							this.vX = -4;
						} else if (choice == 3) {
							this.vX = 4;
						} else if (choice == 4) {
							this.vX = -4;
							this.vY = -4;
						} else if (choice == 5) {
							this.vX = 4;
							this.vY = -4;
						} else if (choice == 6) {
							this.vX = 4;
							this.vY = 4;
						} else if (choice == 7) {
							this.vX = -4;
							this.vY = 4;
						} else {
							this.sprite.setAnimation(idleState, 0);
						}
					}
				}
			}
			moveY = this.vY;
			moveX = this.vX;
		}
		// At the end of the attack animation, a copy of the sprite becomes the projectile, 70
		// pixels out on the side the monster faces and flipped the other way.
		if ((state == attackState) && (this.sprite.isAnimationDone())) {// 攻击
			this.projectile = this.sprite.copy();
			this.projectile.setAnimation("wqdz", 0);
			this.projectile.y = this.sprite.y;

			if (this.facingLeft) {
				this.projectile.x = (this.sprite.x - 70);
				this.projectile.flipped = false;
			} else {
				this.projectile.x = (this.sprite.x + 70);
				this.projectile.flipped = true;
			}

			MapScreen.map.getSprites().addElement(this.projectile);

			this.sprite.setAnimation(walkState, 0);
		}

		// The projectile is removed when its animation ends, when it hits a hero within 10 pixels
		// vertically, or when it leaves the view horizontally.
		if (this.projectile != null) {// 敌人投射物
			if (this.projectile.isAnimationDone()) {
				MapScreen.map.getSprites().removeElement(this.projectile);
				this.projectile = null;
			} else if ((Sprite.abs(h.sprite.y - this.sprite.y) < 10)
					&& (Sprite
							.collides(h.sprite, 2, this.projectile, 1, this.hitBox))) {
				MapScreen.map.getSprites().removeElement(this.projectile);
				this.projectile = null;
				int hitX = this.hitBox[0] + this.hitBox[2] / 2;
				int hitY = this.hitBox[1] + this.hitBox[3] / 2;
				// Damage is (attack * 8 - defense * 2) / 10, for example attack 20 and defense 10
				// give (160 - 20) / 10 = 14.
				h.hit(((this.attack << 3) - (h.getDefense() << 1)) / 10, hitX,
						hitY);
			} else if ((this.projectile.x < MapScreen.map.viewX)
					|| (this.projectile.x > MapScreen.map.viewX + Screen.screenWidth)) {
				MapScreen.map.getSprites().removeElement(this.projectile);
				this.projectile = null;
			}
		}

		// 地图边界，阻挡

		int[] offset = this.sprite.getMoveOffset();

		// Movement adds the animation's own offset to the AI velocity.
		int dx = moveX + offset[0];
		int dy = moveY + offset[1];
		this.sprite.x += dx;

		// X is applied and undone if the terrain check returns 0, the spot is blocked, or the
		// sprite is within 30 pixels of a side edge. Y is checked on its own, so a monster blocked
		// on one axis can still move along the other.
		if ((dx != 0)
				&& (MapScreen.map.checkTerrain(this.sprite, 0, null) == 0
						|| MapScreen.isBlocked(this.sprite)
						|| this.sprite.x < 30 || this.sprite.x > MapScreen.map
						.getWidth() - 30))
			this.sprite.x -= dx;

		this.sprite.y += dy;
		if ((dy != 0)
				&& (MapScreen.map.checkTerrain(this.sprite, 0, null) == 0
						|| MapScreen.isBlocked(this.sprite)
						|| this.sprite.y < 0 || this.sprite.y > MapScreen.map
						.getHeight()))
			this.sprite.y -= dy;
		// Facing is left alone while dead or hurt; flipped is true when the hero is not to the
		// left, so true means facing right.
		if (state != deadState && state != hurtState) {
			this.facingLeft = (h.sprite.x < this.sprite.x);
			this.sprite.flipped = !this.facingLeft;
		}

	}

}
