/*
 * Models one battle participant, player or enemy. It holds a 19-row stat table, timed stat
 * modifiers, skills, equipped item ids and a small animation state machine. The constructor seeds
 * stats from FighterData. Battle code then calls applyDamage, applySkill or useItem, which change
 * the current HP value (row 3 column 0, bounded by row 2 column 3) and the current MP value (row 5
 * column 0, bounded by row 4 column 3), and record the change in hpDelta and mpDelta. After that,
 * update advances the state each tick and draw renders the sprite and those deltas. save and load
 * must stay in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;

public final class Fighter {
	/**
	 * Per-tick offset tables indexed by stateTick or recoilTick. Their lengths decide how many
	 * ticks states 1, 2 and 5 and the recoil last before returning to idle.
	 */
	private static byte[] bounceOffsets = new byte[] { 3, -2, 2, -1, 1, 0, 0, 0,
			0 };
	private static byte[] swayOffsets = new byte[] { 1, -1, 1, -1, 1, -1, 0 };
	private static byte[] hitOffsets = new byte[] { 0, -7, -12, -13, -10, 0, -3,
			-5, -3, 0, 0, 0, 0, 0 };
	private static byte[] recoilOffsets = new byte[] { 0, -4, -2, -1, 0, 0, 0,
			0, 4, 2, 0, 0, 0, 0 };

	public int level;
	public String name;
	public String spriteName;
	public int animType;
	public int fighterIndex;
	public int fighterId;
	public boolean defeated;
	public boolean isEnemy;
	/**
	 * Each row is {base, bonus, percent, effective, extra}. Column 3 is kept as (base + bonus) *
	 * percent / 100 whenever items or equipment change a row.
	 */
	public int[][] stats = new int[19][];
	/**
	 * Per stat row: {mode, amount, turnsLeft}. getStat applies a row only while turnsLeft > 0, and
	 * tickBuffs counts it down.
	 */
	public int[][] statModifiers = new int[19][3];
	/**
	 * 0 idle, 1 and 2 play the offset tables, 3 steps forward, 4 shows "miss", 5 floats the HP
	 * then MP change; only update and setState change it.
	 */
	private int state;
	private int stateTick;
	public int moveX;
	public int moveY;
	public int offsetX;
	public int offsetY;
	public int baseX;
	public int baseY;
	public int shakeAmount;
	public int hitOffsetY;
	private boolean effectShown;
	public boolean escaped;
	/**
	 * Signed change actually applied by the last damage, skill or item, taken after clamping; draw
	 * shows it during state 5.
	 */
	public int hpDelta;
	public int mpDelta;
	public int blinkCount;
	public int recoilTick;
	public short[] skills;
	public short[] equippedIds;
	public byte type;
	public int unitIndex;
	public int formationIndex;
	public int drawRow;
	public int scriptIndex;
	public boolean onField;
	public boolean active;
	public short[] drops;

	private Fighter() {
		this.equippedIds = new short[5];
		this.onField = true;
		this.active = true;
		this.animType = 0;
	}

	/**
	 * Copies the id and level from data.stats[0] and data.stats[1], then each later entry into its
	 * own stat row with bonus 0, percent 100 and effective equal to base.
	 */
	public Fighter(int dataId, boolean isEnemy) {
		this.equippedIds = new short[5];
		this.onField = true;
		this.active = true;
		this.animType = 0;

		FighterData data = GameData.getFighterData(dataId);
		this.fighterId = data.stats[0];
		this.spriteName = new StringBuffer().append("fighter_").append(
				this.fighterId).toString();
		this.isEnemy = isEnemy;
		this.level = data.stats[1];
		this.fighterIndex = dataId;
		this.name = data.name;

		this.stats = new int[19][];
		int statIdx = 2;
		while (statIdx < data.stats.length) {
			this.stats[statIdx - 2] = new int[] { data.stats[statIdx], 0, 100,
					data.stats[statIdx], 0 };
			statIdx++;
		}

		// Players take row 1 column 0 from the growth table row for their row-0 level.
		if (!isEnemy) {
			int level = this.getStatAt(0, 0);
			int[] growthTable = GameData.sequences[this.fighterIndex - 1];
			// Eight entries per level after a leading start level. Level 5 with growthTable[0] = 3
			// reads index 17.
			int rowIndex = (level - growthTable[0]) * 8 + 1;
			this.setStat(1, 0, growthTable[rowIndex], true);
		}

		// Enemies get exactly their listed skills; players get 24 slots, with unused slots left 0.
		if (data.skills != null) {
			if (isEnemy) {
				this.skills = new short[data.skills.length];
			} else {
				this.skills = new short[24];
			}
			int i = 0;
			while (i < data.skills.length) {
				this.skills[i] = data.skills[i];
				i++;
			}
		} else {
			this.skills = new short[24];
		}
		this.drops = data.drops;
	}

	private static void drawSprite(SpriteSheet sprite, Graphics g, int frame,
			int x, int y) {
		sprite.drawFrame(g, frame, x, y);
	}

	/**
	 * Adds a flat amount for mode 1, otherwise scales by percent. Effective 50 with mode 2 and
	 * amount 20 gives 50 * 120 / 100 = 60.
	 */
	public final int getStat(int statIdx) {
		int totalValue = this.stats[statIdx][3];
		if (this.statModifiers[statIdx][2] > 0) {
			if (this.statModifiers[statIdx][0] == 1) {
				totalValue += this.statModifiers[statIdx][1];
			} else {
				totalValue = totalValue * (this.statModifiers[statIdx][1] + 100)
						/ 100;
			}
		}
		return totalValue;
	}

	public final int getStatAt(int row, int column) {
		return this.stats[row][column];
	}

	public final void setStat(int row, int column, int value, boolean replace) {
		if (replace) {
			this.stats[row][column] = value;
		} else {
			this.stats[row][column] += value;
		}
	}

	public final void applyDamage(Fighter attacker, int hitMultiplier) {
		int baseDamage;
		if (!this.isEnemy) {
			int attackPower = attacker.getStat(6);
			int defensePower = this.getStat(8);
			// Player targets multiply the attack-minus-defense gap by hitMultiplier, while enemy
			// targets multiply only attack. Attack 20, defense 10 and hitMultiplier 1 give -12
			// either way.
			baseDamage = -((attackPower - defensePower) * 12 * hitMultiplier / 10);
		} else {
			int attackPower = attacker.getStat(6);
			int defensePower = this.getStat(8);
			baseDamage = -((attackPower * hitMultiplier - defensePower) * 12 / 10);
		}

		// A hit never heals, because the gap is capped at 0 before a random extra of nextRandom(3)
		// + 1 is subtracted.
		baseDamage = Math.min(0, baseDamage);
		baseDamage = baseDamage - (GameUtil.nextRandom(3) + 1);

		// For each of rows 14–17 whose attacker column 4 is nonzero, adds the target's column-3
		// percent of baseDamage. baseDamage -10 with 50 in row 15 gives -15.
		int finalDamage = baseDamage;
		int bonusIdx = 14;
		while (bonusIdx <= 17) {
			if (attacker.getStatAt(bonusIdx, 4) != 0) {
				finalDamage += baseDamage * this.getStatAt(bonusIdx, 3) / 100;
			}
			bonusIdx++;
		}

		int currentHp = this.getStatAt(3, 0);
		int maxHp = this.getStatAt(2, 3);
		currentHp = GameUtil.clamp(currentHp + finalDamage, maxHp);

		// The delta is taken before the store, so it reflects what clamp allowed rather than the
		// raw damage.
		this.hpDelta = currentHp - this.getStatAt(3, 0);
		this.setStat(3, 0, currentHp, true);
		this.mpDelta = 0;
	}

	/**
	 * Applies a skill's HP part (effects[4] mode, effects[5] amount), then its MP part (effects[6]
	 * mode, effects[7] amount), then its buffs. Same-side targets gain, opposing ones lose.
	 */
	public final void applySkill(Fighter caster, Item skill) {
		if (skill.effects[5] != 0) {
			int baseEffect = skill.effects[5];
			if (caster.isEnemy == this.isEnemy) {
				if (skill.effects[4] != 1) {
					// Non-flat healing is a percent of max HP: 30 on a max of 200 gives +60.
					baseEffect = baseEffect * this.getStatAt(2, 3) / 100;
				}
				if ((skill.type - 20) % 4 > 1) {
					this.defeated = false;
				}
			} else {
				if (skill.effects[4] == 1) {
					baseEffect = -baseEffect;
				} else {
					// Amount 100, attack 20, defense 10: (100*20*120/100 - 1440)/100 = 9, so -9.
					// At least 1 is always lost. A scale row of 50 then adds 50 * -9 / 100 = -4,
					// giving -13.
					baseEffect = -((baseEffect * caster.getStat(6) * 120 / 100 - this
							.getStat(8) * 144) / 100);
					baseEffect = Math.min(-1, baseEffect);
					int scaleStatIdx = skill.effects[3];
					if (scaleStatIdx != 0) {
						baseEffect += this.getStatAt(scaleStatIdx, 3)
								* baseEffect / 100;
					}
				}
			}

			int currentHp = this.getStatAt(3, 0);
			int maxHp = this.getStatAt(2, 3);
			currentHp = GameUtil.clamp(currentHp + baseEffect, maxHp);
			this.hpDelta = currentHp - this.getStatAt(3, 0);
			this.setStat(3, 0, currentHp, true);
		} else {
			this.hpDelta = 0;
		}

		// MP is flat when effects[6] is 1; otherwise it is a percent of max MP. It is negated
		// against an opponent.
		if (skill.effects[7] != 0) {
			int baseEffect = skill.effects[7];
			if (caster.isEnemy != this.isEnemy) {
				baseEffect = -baseEffect;
			}

			int finalMp;
			int currentMp;
			if (skill.effects[6] == 1) {
				currentMp = this.getStatAt(5, 0);
				finalMp = this.getStatAt(4, 3);
				finalMp = GameUtil.clamp(currentMp + baseEffect, finalMp);
			} else {
				currentMp = this.getStatAt(4, 3);
				finalMp = this.getStatAt(5, 0);
				finalMp = GameUtil.clamp(finalMp + baseEffect * currentMp / 100,
						currentMp);
			}
			this.mpDelta = finalMp - this.getStatAt(5, 0);
			this.setStat(5, 0, finalMp, true);
		} else {
			this.mpDelta = 0;
		}

		int i = 0;
		// buffs is read in groups of four, {row, mode, amount, turns}, each overwriting that row's
		// modifier.
		while (skill.buffs != null && i < skill.buffs.length) {
			int column = 0;
			while (column < 3) {
				this.statModifiers[skill.buffs[i]][column] = skill.buffs[i + column
						+ 1];
				column++;
			}
			i += 4;
		}

		// A nonzero column 4 in row 10 is refreshed with the buffed value of row 10.
		if (this.getStatAt(10, 4) != 0) {
			this.setStat(10, 4, this.getStat(10), true);
		}
	}

	/**
	 * Read order must match save: 19 int arrays, skills, equippedIds, then defeated. Any failure
	 * becomes a RuntimeException with no cause.
	 */
	public final void load(DataInputStream dis) {
		try {
			int i = 0;
			while (i < this.stats.length) {
				this.stats[i] = GameUtil.readIntArray(dis);
				i++;
			}
			this.skills = GameUtil.readShortArray(dis);
			this.equippedIds = GameUtil.readShortArray(dis);
			this.defeated = dis.readBoolean();
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Writes exactly what load reads, in the same order; any failure becomes a RuntimeException
	 * with no cause.
	 */
	public final void save(DataOutputStream dos) {
		try {
			int i = 0;
			while (i < this.stats.length) {
				GameUtil.writeIntArray(dos, this.stats[i]);
				i++;
			}
			GameUtil.writeShortArray(dos, this.skills);
			GameUtil.writeShortArray(dos, this.equippedIds);
			dos.writeBoolean(this.defeated);
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	public final void draw(Graphics g) {
		// An enemy taken off the field flickers out. blinkCount runs 1 to 8, frames 3 and 6 are
		// skipped, and after 8 nothing is drawn.
		if (!this.onField && this.isEnemy) {
			if (this.blinkCount > 7) {
				return;
			}
			++this.blinkCount;
			if (this.blinkCount % 3 == 0) {
				return;
			}
		}
		// Sprites are centered on x and sit with their bottom footOffset below the anchor y.
		int footOffset = this.isEnemy ? 3 : 8;
		SpriteSheet sprite = GameData.getMedia(this.spriteName);
		int spriteFrame = 0;
		int width = sprite.getFrameWidth();
		int height = sprite.getFrameHeight();

		if (this.animType != 0) {
			byte offset;
			if (this.animType == 1) {
				// offsetX accumulates one table step per draw. Frame 1 shows for ticks 4–7,
				// enemies mirror the direction, and players stay still on frame 0.
				offset = (byte) (this.recoilTick < recoilOffsets.length ? recoilOffsets[this.recoilTick]
						: 0);
				if (this.recoilTick <= 7 && this.recoilTick > 3) {
					spriteFrame = 1;
				}
				if (this.isEnemy) {
					offset = (byte) (-offset);
				} else {
					spriteFrame = 0;
					offset = 0;
				}
				this.offsetX += offset;
				++this.recoilTick;
			}

			drawSprite(sprite, g, spriteFrame, this.offsetX + this.moveX
					- width / 2, this.offsetY + footOffset + this.moveY - height);
		} else {
			// Defeated players draw frame 2 with no shake.
			this.offsetX = this.offsetY = 0;
			if (!this.isEnemy && this.defeated) {
				drawSprite(sprite, g, 2, this.baseX + this.moveX - width / 2,
						this.baseY + footOffset + this.moveY - height);
				return;
			}

			// shakeAmount decays by 2 per draw down to 0, pushing enemies right and players left.
			this.shakeAmount -= 2;
			if (this.shakeAmount < 0) {
				this.shakeAmount = 0;
			}

			if (this.isEnemy) {
				drawSprite(sprite, g, 0, this.baseX + this.moveX - width / 2
						+ this.shakeAmount, this.baseY + footOffset + this.moveY
						- height);
			} else {
				spriteFrame = this.state == 1 || this.state == 2 ? 1 : 0;
				drawSprite(sprite, g, spriteFrame, this.baseX + this.moveX
						- width / 2 - this.shakeAmount, this.baseY + footOffset
						+ this.moveY - height);
			}
		}

		g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
		if (this.state == 4) {
			SpriteSheet missSprite = GameData.getMedia("miss");
			missSprite.draw(g, this.baseX - missSprite.getFrameWidth() / 2, this.baseY
					+ this.hitOffsetY - 7 - missSprite.getFrameHeight());
		}

		// Shows the HP number first. Once update sets effectShown, the MP number replaces it.
		if (this.state == 5 && (this.hpDelta != 0 || this.mpDelta != 0)) {
			if (!this.effectShown) {
				sprite = GameData.getMedia(this.hpDelta > 0 ? "addhp"
						: "subhp");
				GameUtil.drawNumber(this.hpDelta, 1, sprite, g, this.baseX,
						this.baseY + this.hitOffsetY - 7);
			} else {
				sprite = GameData.getMedia(this.mpDelta > 0 ? "addmp"
						: "submp");
				GameUtil.drawNumber(this.mpDelta, 1, sprite, g, this.baseX,
						this.baseY + this.hitOffsetY - 7);
			}
		}
	}

	/**
	 * Restores HP and MP, flat when the mode entry is 1. Otherwise it is a percent of max: 50 on a
	 * max of 200 adds 100.
	 */
	public final void useItem(Item item) {
		// Types whose value mod 4 is 2 or 3 clear defeated.
		if (item.type % 4 > 1) {
			this.defeated = false;
		}

		if (item.effects[3] != 0) {
			int newHp;
			int currentHp;

			if (item.effects[2] == 1) {
				newHp = this.getStatAt(3, 0);
				currentHp = this.getStatAt(2, 3);
				newHp = GameUtil.clamp(newHp + item.effects[3], currentHp);
			} else {
				newHp = this.getStatAt(2, 3);
				currentHp = this.getStatAt(3, 0);
				newHp = GameUtil.clamp(currentHp + item.effects[3] * newHp / 100,
						newHp);
			}

			this.hpDelta = newHp - this.getStatAt(3, 0);
			this.setStat(3, 0, newHp, true);
		} else {
			this.hpDelta = 0;
		}

		if (item.effects[5] != 0) {
			int newMp;
			int currentMp;

			if (item.effects[4] == 1) {
				newMp = this.getStatAt(5, 0);
				currentMp = this.getStatAt(4, 3);
				newMp = GameUtil.clamp(newMp + item.effects[5], currentMp);
			} else {
				newMp = this.getStatAt(4, 3);
				currentMp = this.getStatAt(5, 0);
				newMp = GameUtil.clamp(currentMp + item.effects[5] * newMp / 100,
						newMp);
			}

			this.mpDelta = newMp - this.getStatAt(5, 0);
			this.setStat(5, 0, newMp, true);
		} else {
			this.mpDelta = 0;
		}

		// From index 6, pairs {row, amount} permanently add to base and recompute effective. Base
		// 10, bonus 2, percent 100, plus 3 gives 15.
		int i = 6;
		while (i < item.effects.length) {
			this.setStat(item.effects[i], 0, item.effects[i + 1], false);
			this.setStat(item.effects[i], 3, (this.getStatAt(item.effects[i], 0) + this
					.getStatAt(item.effects[i], 1))
					* this.getStatAt(item.effects[i], 2) / 100, true);
			i += 2;
		}

		i = 0;
		while (item.buffs != null && i < item.buffs.length) {
			int column = 0;
			while (column < 3) {
				this.statModifiers[item.buffs[i]][column] = item.buffs[i + column
						+ 1];
				column++;
			}
			i += 4;
		}

		if (this.getStatAt(10, 4) != 0) {
			this.setStat(10, 4, this.getStat(10), true);
		}
	}

	/**
	 * multiplier is -1 to unequip and +1 to equip. The slot id and all stat changes are added or
	 * removed with that sign, so unequipping exactly reverses equipping.
	 */
	public final void setEquipped(Item item, boolean equipping) {
		int multiplier = -1;
		if (equipping) {
			// equippedIds holds the equipped item id per slot, where slot = type - 10. Equipping
			// first unequips the current item, so the slot is 0 before the new id is added.
			if (this.equippedIds[item.type - 10] > 0) {
				this.setEquipped(GameData.getItem(this.equippedIds[item.type - 10]),
						false);
			}
			multiplier = 1;
		}

		// equippedCount counts copies worn across fighters; the shop subtracts it from count when
		// selling.
		item.equippedCount += multiplier;
		this.equippedIds[item.type - 10] = (short) (this.equippedIds[item.type - 10] + item.id
				* multiplier);

		// From index 3, triples {row, column, amount} shift a stat column and recompute effective.
		int i = 3;
		while (item.effects != null && i < item.effects.length) {
			this.setStat(item.effects[i], item.effects[i + 1], item.effects[i + 2] * multiplier,
					false);
			this.setStat(item.effects[i], 3, (this.getStatAt(item.effects[i], 0) + this
					.getStatAt(item.effects[i], 1))
					* this.getStatAt(item.effects[i], 2) / 100, true);
			i += 3;
		}

		// Lowering a max through unequipping pulls current HP and MP down to the new caps.
		if (this.getStatAt(3, 0) > this.getStatAt(2, 3)) {
			this.setStat(3, 0, this.getStatAt(2, 3), true);
		}
		if (this.getStatAt(5, 0) > this.getStatAt(4, 3)) {
			this.setStat(5, 0, this.getStatAt(4, 3), true);
		}
	}

	/**
	 * forceReset zeroes every turnsLeft at once; otherwise each active modifier loses one turn.
	 */
	public final void tickBuffs(boolean forceReset) {
		int i = 0;
		while (i < this.statModifiers.length) {
			if (forceReset) {
				this.statModifiers[i][2] = 0;
			} else if (this.statModifiers[i][2] > 0) {
				--this.statModifiers[i][2];
			}
			i++;
		}
	}

	/**
	 * Advances the current state one tick and returns true once idle. Enemies mirror moveX.
	 * stateTick is incremented after the switch, so a state set or restarted here reads index 1 on
	 * the next call.
	 */
	public final boolean update() {
		switch (this.state) {
		case 5:
			if (this.stateTick < hitOffsets.length) {
				// With no HP change, the MP number is shown from the start.
				if (this.hpDelta == 0 && this.stateTick == 0) {
					this.effectShown = true;
				}
				this.hitOffsetY = hitOffsets[this.stateTick];
			} else if (!this.effectShown && this.mpDelta != 0) {
				this.effectShown = true;
				this.stateTick = 0;
			} else {
				this.setState(0);
			}
			break;
		case 3:
			if (this.stateTick >= 12) {
				this.setState(0);
			} else {
				// Ticks 4–11 hold the fighter 26 pixels forward, then it returns to idle at 12.
				if (this.stateTick > 3) {
					this.moveX = 26;
					if (this.isEnemy) {
						this.moveX = -this.moveX;
					}
				} else {
					this.moveX = 0;
				}
				this.moveY = 0;
			}
			break;
		case 2:
			if (this.stateTick >= swayOffsets.length) {
				this.setState(0);
			} else {
				this.moveX = swayOffsets[this.stateTick];
				if (this.isEnemy) {
					this.moveX = -this.moveX;
				}
				this.moveY = 0;
			}
			break;
		case 1:
			if (this.stateTick >= bounceOffsets.length) {
				this.setState(0);
			} else {
				this.moveX = bounceOffsets[this.stateTick];
				if (this.isEnemy) {
					this.moveX = -this.moveX;
				}
				this.moveY = 0;
			}
			break;
		case 4:
			if (this.stateTick >= 7) {
				this.setState(0);
			} else {
				this.moveX = 0;
				this.moveY = 0;
			}
			break;
		case 0:
			this.moveX = this.moveY = 0;
			break;
		}
		++this.stateTick;
		return this.state == 0;
	}

	/**
	 * Clearing effectShown makes every new state 5 begin with the HP number.
	 */
	public final void setState(int newState) {
		this.state = newState;
		this.stateTick = 0;
		this.moveX = 0;
		this.moveY = 0;
		this.effectShown = false;
	}

	/**
	 * Sets the anchor that draw centers on and drops any leftover movement or float offset.
	 */
	public final void setPosition(int x, int y) {
		this.baseX = x;
		this.baseY = y;
		this.moveX = 0;
		this.moveY = 0;
		this.hitOffsetY = 0;
	}
}
