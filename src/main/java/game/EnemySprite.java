/*
 * Drives one enemy per instance, once per frame, through update. Each call first resolves hero
 * hits against this enemy. It then picks a behaviour from the current animation: hurt, die, walk,
 * idle or attack. Last, it moves the sprite with terrain and edge checks and turns it toward the
 * player. The animation indices are looked up once, from the first sprite built, and shared by
 * every later enemy. When the death animation ends, the enemy is removed from both the static
 * enemies vector and the map's sprite list, and then its drops spawn and its kill is counted.
 */
package game;

import java.util.Vector;

import lhq.j2me.game.Sprite;

public final class EnemySprite {
	
	/**
	 * Entries are removed inside update once their death animation finishes.
	 */
	public static Vector enemies = new Vector();
	
	/**
	 * Shared animation indices, filled by the first constructor call and reused by all later
	 * instances.
	 */
	private static int idleAnim;
	private static int walkAnim;
	private static int attackAnim;
	private static int hurtAnim;
	private static int dieAnim;
	
	/**
	 * Never set back to true, so the indices always come from whichever enemy sprite is created
	 * first.
	 */
	private static boolean firstInstance = true;
	
	public Sprite sprite;
	public int level;
	public int attack;
	public int defense;
	public HealthBar healthBar;
	/**
	 * Key passed to MapScreen.spawnDrops when this enemy dies.
	 */
	public String dropTable;
	
	/**
	 * Set each frame to whether the player is to the left; the sprite's flipped flag is its
	 * negation.
	 */
	private boolean chasingLeft = false;
	/**
	 * Counts frames spent outside the close band; a new direction is chosen only after it passes
	 * 10.
	 */
	private int idleTicks = 0;
	/**
	 * The step is kept between frames, so the enemy keeps walking its last chosen direction until
	 * the next re-choice.
	 */
	private int dx;
	private int dy;
	/**
	 * Filled by Sprite.collides as x, y, width, height; its centre serves as the hit point.
	 */
	private int[] hitRect = new int[4];
	
	public EnemySprite(Sprite spr) {
		this.sprite = spr;
		
		// boxes of type 0 get a fixed small box
		if (this.sprite.boxes != null) {
			for(int i = 0; i < this.sprite.boxes.length; i++) {
				if (this.sprite.boxes[i] != null) {
					for(int j = 0; j < this.sprite.boxes[i].length; j++) {
						// Entry 4 holds the box type and entries 0 to 3 hold x, y, width, height,
						// so the box spans x -13..13 and y -6..2.
						if (this.sprite.boxes[i][j][4] == 0) {
							this.sprite.boxes[i][j][0] = -13;
							this.sprite.boxes[i][j][1] = -6;
							this.sprite.boxes[i][j][2] = 26;
							this.sprite.boxes[i][j][3] = 8;
							
							// The flipped boxes get the same values; a box spanning -13 to +13 is
							// symmetric about x = 0.
							this.sprite.flipBoxes[i][j][0] = -13;
							this.sprite.flipBoxes[i][j][1] = -6;
							this.sprite.flipBoxes[i][j][2] = 26;
							this.sprite.flipBoxes[i][j][3] = 8;
						}
					}
				}
			}
		}
		
		if (firstInstance) {
			firstInstance = false;
			idleAnim = this.sprite.findAction("ydzl");
			walkAnim = this.sprite.findAction("zl");
			attackAnim = this.sprite.findAction("ptgj_1");
			dieAnim = this.sprite.findAction("xs");
			hurtAnim = this.sprite.findAction("bgj_1");
		}
		
		this.sprite.setAnimation(idleAnim, 0);
	}
	
	public void update(Hero player) {
		int curAnim = sprite.currentAnimationIndex();
		int moveX = 0;
		int moveY = 0;
		
		// A dying enemy does nothing but wait, and the return skips all movement and facing.
		if (curAnim == dieAnim) {
			if (this.sprite.isAnimationDone()) {
				MapScreen.map.getSprites().removeElement(this.sprite);
				enemies.removeElement(this);
				MapScreen.spawnDrops(dropTable, this.sprite);
				MapScreen.checkTaskKills(this.sprite, this.level);
			}
			return;
		}
		
		// Hits count only when the vertical gap is under 20: a hero at y 100 hits an enemy at y
		// 115 but not one at y 125.
		if (Sprite.abs(player.sprite.y - this.sprite.y) < 20) {
			// Overlap of these boxes only shakes the screen and deals no damage.
			if (Sprite.collides(player.sprite, 6, this.sprite, 2, null)) {
				MapScreen.shakeTicks = 8;
			}
			boolean collided = false;
			
			// A hit sets cooldown to 3, so other enemies checked later in the same frame still
			// pass this test and can be hit by the same attack frame.
			if (MapScreen.hero.cooldown == 0 || MapScreen.hero.cooldown == 3) {
				if (Sprite.collides(player.sprite, 1, this.sprite, 2, hitRect)) {
					this.sprite.setAnimation(hurtAnim, 3);
					collided = true;
					
					// Ordinary attacks build hero energy. The two skill actions instead shake the
					// screen and push the enemy 5 pixels away from the hero, with no push when
					// their x values are equal.
					if (player.sprite.currentAnimationIndex() != Hero.skill1Action && player.sprite.currentAnimationIndex() != Hero.skill2Action) {
						MapScreen.hero.gainEnergy(5);
					} else {
						MapScreen.shakeTicks = 8;
						if (this.sprite.x > player.sprite.x) {
							this.sprite.x += 5;
						} else if (this.sprite.x < player.sprite.x) {
							this.sprite.x -= 5;
						}
					}
				}
			}
			
			if (collided) {
				// Only the first hit stores a target position; later hits leave it until something
				// clears targetPos.
				if (MapScreen.hero.targetPos == null) {
					MapScreen.hero.targetPos = new int[] {
						hitRect[0] + (hitRect[2] / 2), hitRect[1] + (hitRect[3] / 2)
					};
				}
				
				MapScreen.hero.cooldown = 3;
				// With cooldown 3, the hero's animation pauses for 2 ticks.
				MapScreen.hero.sprite.setPauseTicks(MapScreen.hero.cooldown - 1);
				
				int hitY = hitRect[1] + (hitRect[3] / 2);
				// A critical roll replaces the base damage with calcDoubleDamage rather than
				// scaling it.
				int dmg = player.calcDamage(this.defense);
				boolean crit = player.rollCritical(this.sprite.x, hitY);
				if (crit) {
					dmg = player.calcDoubleDamage(this.defense);
				}
				this.healthBar.damage(dmg);
				MapScreen.spawnHitEffect(hitRect[0] + (hitRect[2] / 2), hitRect[1] + (hitRect[3] / 2), this.sprite);
			}
		}
		
		// Health was reduced earlier in this or a past frame. When the hurt animation ends, an
		// empty bar switches to dying and otherwise the enemy resumes walking.
		if (curAnim == hurtAnim) {
			if (this.sprite.isAnimationDone()) {
				if (this.healthBar.isDead()) {
					this.sprite.setAnimation(dieAnim, 2);
				} else {
					this.sprite.setAnimation(walkAnim, 0);
				}
			}
		} else if (curAnim == walkAnim || curAnim == idleAnim) {
			// The close band is a vertical gap under 10 and a horizontal gap under 60. Within it
			// the enemy backs off when nearer than 40 and otherwise attacks. For example, a gap of
			// 30 with the player to the right gives dx = -4, and a gap of 50 starts the attack
			// animation.
			if (Sprite.abs(player.sprite.y - this.sprite.y) < 10 && Sprite.abs(player.sprite.x - this.sprite.x) < 60) {
				dy = 0;
				if (Sprite.abs(player.sprite.x - this.sprite.x) < 40) {
					if (this.sprite.x < player.sprite.x) {
						dx = -4;
					} else {
						dx = 4;
					}
				} else {
					this.sprite.setAnimation(attackAnim, 1);
				}
				moveX = dx;
				moveY = dy;
			} else {
				// Outside the band, the direction is re-chosen only on every 11th frame; in
				// between, the last dx and dy keep being applied.
				idleTicks++;
				if (idleTicks > 10) {
					dx = 0;
					dy = 0;
					idleTicks = 0;
					// Within 120 on both axes the enemy walks diagonally toward the player;
					// farther away it wanders at random.
					if (Sprite.abs(player.sprite.y - this.sprite.y) < 120 && Sprite.abs(player.sprite.x - this.sprite.x) < 120) {
						if (this.sprite.y < player.sprite.y) {
							dy = 4;
						} else {
							dy = -4;
						}
						
						if (this.sprite.x < player.sprite.x) {
							dx = 4;
						} else {
							dx = -4;
						}
						
						this.sprite.setAnimation(walkAnim, 0);
					} else {
						this.sprite.setAnimation(walkAnim, 0);
						// Values 0 to 7 pick one of eight directions; any other value switches to
						// idle with dx and dy left at 0.
						int dir = Sprite.random(0, 20);
						if (dir == 0) {
							dy = -4;
						} else if (dir == 1) {
							dy = 4;
						} else if (dir == 2) {
							dx = -4;
						} else if (dir == 3) {
							dx = 4;
						} else if (dir == 4) {
							dx = -4;
							dy = -4;
						} else if (dir == 5) {
							dx = 4;
							dy = -4;
						} else if (dir == 6) {
							dx = 4;
							dy = 4;
						} else if (dir == 7) {
							dx = -4;
							dy = 4;
						} else {
							this.sprite.setAnimation(idleAnim, 0);
						}
					}
				}
				moveX = dx;
				moveY = dy;
			}
		}
		
		// curAnim was read at the start of the frame, so an attack started above is first checked
		// on the next frame.
		if (curAnim == attackAnim) {
			if (Sprite.abs(player.sprite.y - this.sprite.y) < 20) {
				if (Sprite.collides(player.sprite, 2, this.sprite, 6, null)) {
					MapScreen.shakeTicks = 8;
				}
				if (Sprite.collides(player.sprite, 2, this.sprite, 1, hitRect)) {
					int playerX = hitRect[0] + (hitRect[2] / 2);
					int playerY = hitRect[1] + (hitRect[3] / 2);
					// Damage is (attack*8 - defense*2)/10 in integer math: attack 20 and defense
					// 15 give (160 - 30)/10 = 13.
					player.hit(((this.attack << 3) - (player.getDefense() << 1)) / 10, playerX, playerY);
					
					// Sets the player's flipped flag from the side the enemy is on; equal x values
					// leave it unchanged.
					if (this.sprite.x < player.sprite.x) {
						if (!player.sprite.flipped) {
							player.sprite.flipped = true;
						}
					} else if (this.sprite.x > player.sprite.x) {
						if (player.sprite.flipped) {
							player.sprite.flipped = false;
						}
					}
				}
			}
			
			if (this.sprite.isAnimationDone()) {
				this.sprite.setAnimation(walkAnim, 0);
			}
		}
		
		// Offsets from the current animation frame are added to the AI step, so both pass through
		// the checks below.
		int[] offset = this.sprite.getMoveOffset();
		moveX += offset[0];
		moveY += offset[1];
		
		// Each axis is moved and tested separately, so a blocked x step still lets the y step
		// through and the enemy slides along obstacles.
		this.sprite.x += moveX;
		if (moveX != 0) {
			int col = MapScreen.map.checkTerrain(this.sprite, 0, null);
			// A checkTerrain result of 0 counts as blocked. x also stays 30 away from both map
			// edges, so on a 480-wide map it is kept within 30..450.
			if (col == 0 || MapScreen.isBlocked(this.sprite) || this.sprite.x < 30 || this.sprite.x > MapScreen.map.getWidth() - 30) {
				this.sprite.x -= moveX;
			}
		}
		
		this.sprite.y += moveY;
		if (moveY != 0) {
			int col = MapScreen.map.checkTerrain(this.sprite, 0, null);
			// The y step is undone when blocked or when it leaves the range 0 to the map height.
			if (col == 0 || MapScreen.isBlocked(this.sprite) || this.sprite.y < 0 || this.sprite.y > MapScreen.map.getHeight()) {
				this.sprite.y -= moveY;
			}
		}

		// Only the hurt case really reaches here, since dying returned earlier; a hurt enemy keeps
		// the facing it had when hit.
		if (curAnim == dieAnim || curAnim == hurtAnim) {
			return;
		}

		if (player.sprite.x < this.sprite.x) {
			this.chasingLeft = true;
		} else {
			this.chasingLeft = false;
		}
		this.sprite.flipped = !this.chasingLeft;
	}
}
