/*
 * Runs a turn-based battle between party members and units flagged isEnemy. addUnit registers
 * fighters before the screen activates, and onActiveChanged(true) loads the map and sprites,
 * places every unit and fills the battle log. Each update either shows queued text or dialogs, or
 * picks the living unit with the most turn points. A party member then chooses through a
 * four-level MenuList, while a flagged unit follows its script in actAutomatically. chooseTargets
 * fills activeUnits, actionModes, phase and actionId, which update then plays frame by frame
 * before applying damage, skills or items. When a side has no units left, optional paid revive and
 * level-cap prompts run, then endBattle records the result, experience, level-ups, gold and loot.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends BaseScreen {
   /**
    * Item types offered in the item submenu through collectActiveItems.
    */
   private static final short[] usableItemTypes = new short[]{0, 1, 2, 3, 4, 5};
   /**
    * X/Y offset pairs for the background shake; paint reads pair animFrame, so the five pairs give
    * a five-frame shake that ends once animFrame * 2 reaches 10.
    */
   private static byte[] shakeOffsets = new byte[]{-2, -2, 2, -2, -2, 2, 2, -2, 0, 0};
   /**
    * Unit whose command is being chosen; while non-null, paint shows the active menu and update
    * routes input to handleInput. actAutomatically sets it briefly for flagged units so
    * chooseTargets has an actor, and setPhase clears it again.
    */
   private Fighter activeUnit;
   /**
    * Unit whose action is animating or applied; applyAction and applyMove use it as the source,
    * and drawUnits uses its side for hideMode.
    */
   private Fighter selectedUnit;
   private boolean fled;
   private boolean battleOver;
   /**
    * 0 waits for a command, 1 attack, 2 skill, 3 item, 4 waits for target reactions to finish;
    * actionId holds the skill or item id for phases 2 and 3.
    */
   private int phase;
   private int actionId;
   private String banner;
   private String previousMusic;
   /**
    * Per party slot (from indexOf) and list id, the last index chosen; reallocated as 4x4 on every
    * activation.
    */
   private int[][] lastChoices;
   /**
    * Records of the current effect step, five bytes each, as read by drawEffects.
    */
   private byte[] effectFrames;
   /**
    * From GameData.getFrameId; 0 places effect records relative to the target, otherwise at fixed
    * or absolute points.
    */
   private int effectMode;
   private int effectSide;
   private int bannerTimer;
   private int frame;
   private int step;
   /**
    * Set when battle music other than the battle-mode-1 track starts; update switches to 1.mid
    * once the opening lines are gone.
    */
   private boolean musicPending;
   /**
    * Toggled by screen commands 7 to 10; while true, paint skips the tile background so only the
    * fill colour shows.
    */
   private boolean flash;
   private int flashColor;
   /**
    * 0 draws every unit, 1 hides selectedUnit, 2 hides every unit on selectedUnit's side; toggled
    * by screen commands 11 and 12.
    */
   private int hideMode;
   /**
    * 0 uses the menu, 1 auto-attacks the first living flagged unit, 2 tries to flee; keys 8 and 9
    * toggle it in update, and the mode persists across turns.
    */
   private int commandMode;
   /**
    * Step counter of the party-wiped revive prompt sequence in update; 0 means idle.
    */
   private int reviveStep;
   public String mapId;
   /**
    * Step counter of the level-cap prompt sequence; endBattle sets it to 1, and update advances it
    * one step per closed dialog.
    */
   private int surrenderStep;
   /**
    * Count snapshots taken at activation; chooseTargets indexes the position tables with them, so
    * layout lookups still match the opening formation after units fall.
    */
   private int allyCountSnap;
   private int enemyCountSnap;
   /**
    * Makes drawTiles render the map into the offscreen buffer once; set on each activation.
    */
   private boolean needRedraw;
   /**
    * stepStarted marks that the current action already loaded its effect sheets; effectLoaded
    * marks that chooseTargets preloaded the attack effect, so update does not load it again.
    */
   private boolean stepStarted;
   private boolean effectLoaded;
   /**
    * Counts updates in the attack phase to hold flagged attackers back; reset when the action
    * finishes.
    */
   public int phaseTick;
   /**
    * Set from positive effect-frame values and consumed in paint; animFrame counts paint calls
    * since it was set.
    */
   private int screenCommand;
   private int animFrame;
   private byte[] mapTiles;
   private int mapWidth;
   private int mapHeight;
   /**
    * Counts of living units per side, kept by addUnit and update: allyCount counts units flagged
    * isEnemy and enemyCount counts the rest. endBattle treats enemyCount > 0 as the party still
    * standing.
    */
   private int enemyCount;
   private int allyCount;
   public RingBuffer openingLines;
   public RingBuffer closingLines;
   /**
    * Every fighter in the battle; each unit's unitIndex equals its position here.
    */
   private RingBuffer units;
   private Vector commandLabels;
   private Vector itemList;
   private Vector skillList;
   private Vector targetList;
   private final short menuTop = (short)(DeviceConfig.regionHeight - DeviceConfig.lineSpacing * 4 - 5);
   private MenuList menu;
   private int barHeight;
   /**
    * Coordinate pairs grouped by group size n, starting at index n*n - n: one pair for n = 1 at 0,
    * two for n = 2 at 2, three for n = 3 at 6, which makes 12 shorts. onActiveChanged uses this
    * table for flagged units and enemyPositions for the party.
    */
   private short[] allyPositions;
   private short[] enemyPositions;
   private RingBuffer messageLog;
   private RingBuffer battleLog;
   private Vector activeUnits;
   /**
    * Outcome per entry of activeUnits: 0 miss, 1 normal hit, 2 party critical, 3 critical by a
    * flagged unit.
    */
   private int[] actionModes;
   /**
    * Names of effect sheets loaded by loadEffects, so clearEffects can remove them and
    * loadEffectImage can check for them.
    */
   private RingBuffer loadedEffects;

   public BattleScreen(GameEngine host) {
      super(host);
      this.openingLines = new RingBuffer(20);
      this.closingLines = new RingBuffer(20);
      this.units = new RingBuffer(10);
      this.commandLabels = new Vector();
      this.itemList = new Vector();
      this.skillList = new Vector();
      this.targetList = new Vector();
      // The four vectors are list ids 0 to 3 of the menu: commands, skills, items, then targets.
      // itemList holds skills and skillList holds items, as handleInput fills them.
      this.menu = new MenuList(new Vector[]{this.commandLabels, this.itemList, this.skillList, this.targetList}, new short[][]{{34, 4, 0, 1, 1, 4, this.menuTop}, {228, 4, 0, 1, 0, 6, this.menuTop}, {228, 4, 0, 1, 0, 6, this.menuTop}, {127, 3, 0, 1, 0, 45, this.menuTop}});
      this.barHeight = 51;
      this.allyPositions = new short[]{40, 152, 46, 94, 46, 210, 46, 94, 40, 152, 46, 210};
      this.enemyPositions = new short[]{200, 152, 194, 94, 194, 210, 194, 94, 200, 152, 194, 210};
      this.messageLog = new RingBuffer(30);
      this.battleLog = new RingBuffer(20);
      this.activeUnits = new Vector(4);
      this.actionModes = new int[4];
      this.loadedEffects = new RingBuffer(12);
      // Each label pairs with the list id that handleInput fills for that choice: targets 3,
      // skills 1, items 2, and -1 for flee, which opens no list.
      GameUtil.fillMenu(this.commandLabels, new String[]{"攻击", "魔法", "物品", "逃跑"}, null, new int[]{3, 1, 2, -1});
      this.menu.padding = 2;
   }

   /**
    * Clearing activeUnit closes the menu, and resetting frame restarts the cursor bob and HUD
    * blink.
    */
   private void setPhase(int phase, int actionId) {
      this.phase = phase;
      this.actionId = actionId;
      this.activeUnit = null;
      this.frame = 0;
   }

   /**
    * Fills activeUnits and actionModes, moves the actor toward its target, then enters phase
    * action with actionId itemId. action is 1 attack, 2 skill or 3 item; target is a slot index,
    * -1 for the actor's side or -2 for the other side. defeated picks fallen or standing units.
    * Item id 0 is looked up for attacks too.
    */
   private void chooseTargets(int action, int target, boolean defeated, int itemId) {
      this.hideMode = 0;
      this.activeUnits.removeAllElements();
      Item item = GameData.getItem(itemId);
      switch(action) {
         case 2:
            // Skill and item names go to messageLog so update shows them as the banner.
            this.messageLog.push(item.name);
            break;
         case 3:
            this.messageLog.push(item.name);
            break;
         default:
            break;
      }

      // target -1 selects the actor's side, -2 the opposing side, otherwise a single slot
      for(int i = 0; i < this.units.size; ++i) {
         Fighter unit = (Fighter)this.units.peek(i);
         // Every candidate also needs the requested defeated flag and must not have escaped; the
         // side test compares against activeUnit, so an actor must be set before this call.
         if ((target == -1 && this.activeUnit.isEnemy == unit.isEnemy || target == -2 && this.activeUnit.isEnemy != unit.isEnemy || target == unit.unitIndex) && unit.defeated == defeated && !unit.escaped) {
            this.activeUnits.addElement(unit);
            int index = this.activeUnits.size() - 1;
            // Items and any other action always land with mode 1.
            if (action != 1 && action != 2) {
               this.actionModes[index] = 1;
            } else {
               // Target's stat 12 cut by the actor's stat 7 as a percentage: 30 and 20 give 30 -
               // 600 / 100 = 24, so an attack hits when the roll exceeds 24.
               int evade = unit.getStat(12) - unit.getStat(12) * this.activeUnit.getStat(7) / 100;
               if (action == 1) {
                  if (GameUtil.nextRandom(100) > evade) {
                     // A hit becomes critical when a second roll is below the actor's stat 11.
                     if (GameUtil.nextRandom(100) < this.activeUnit.getStat(11)) {
                        this.actionModes[index] = this.activeUnit.isEnemy ? 3 : 2;
                     } else {
                        this.actionModes[index] = 1;
                     }

                     // The first target's outcome picks between the normal and the critical
                     // effect: 10/11 for flagged units, fighterIndex * 2 or * 2 + 1 for the party,
                     // matching the ids update computes in phase 1.
                     boolean normalHit = this.actionModes[0] < 2;
                     int effectId;
                     if (this.activeUnit.isEnemy) {
                        effectId = normalHit ? 10 : 11;
                     } else {
                        effectId = normalHit ? this.activeUnit.fighterIndex * 2 : this.activeUnit.fighterIndex * 2 + 1;
                     }

                     // Preloads the effect once and flags it, so update's first animation step
                     // skips loading it again.
                     if (!this.effectLoaded) {
                        this.loadEffects(effectId);
                        this.effectLoaded = true;
                     }
                  } else {
                     this.actionModes[index] = 0;
                     // A miss puts the target in state 3; update later gives missed non-attack
                     // targets state 4 instead.
                     unit.setState(3);
                  }
               } else if (item.type >= 24 && GameUtil.nextRandom(100) <= evade) {
                  this.actionModes[index] = 0;
               } else {
                  this.actionModes[index] = 1;
               }
            }
         }
      }

      this.activeUnit.animType = action;
      if (action == 1) {
         int distance;
         if (this.activeUnit.isEnemy) {
            distance = 50;
         } else {
            distance = 73;
         }

         // Attacks read the first target's home spot, so at least one matching unit must be found.
         // The actor stops 50 px left of a party target or 73 px right of a flagged target.
         Fighter first = (Fighter)this.activeUnits.elementAt(0);
         int pos;
         if (this.activeUnit.isEnemy) {
            // Same index formula as in onActiveChanged: count * count - count + formationIndex *
            // 2, taken from the count snapshots.
            pos = this.enemyCountSnap * this.enemyCountSnap - this.enemyCountSnap + first.formationIndex * 2;
            this.activeUnit.offsetX = this.enemyPositions[pos] - distance;
            this.activeUnit.offsetY = this.enemyPositions[pos + 1];
         } else {
            pos = this.allyCountSnap * this.allyCountSnap - this.allyCountSnap + first.formationIndex * 2;
            this.activeUnit.offsetX = distance + this.allyPositions[pos];
            this.activeUnit.offsetY = this.allyPositions[pos + 1];
         }
      } else {
         // For skills and items the actor stays at its own home spot, flagged units shifted 8 px
         // right.
         int shift;
         if (this.activeUnit.isEnemy) {
            shift = 16;
         } else {
            shift = 0;
         }

         int pos;
         if (this.activeUnit.isEnemy) {
            pos = this.allyCountSnap * this.allyCountSnap - this.allyCountSnap + this.activeUnit.formationIndex * 2;
            this.activeUnit.offsetX = shift / 2 + this.allyPositions[pos];
            this.activeUnit.offsetY = this.allyPositions[pos + 1];
         } else {
            pos = this.enemyCountSnap * this.enemyCountSnap - this.enemyCountSnap + this.activeUnit.formationIndex * 2;
            this.activeUnit.offsetX = this.enemyPositions[pos];
            this.activeUnit.offsetY = this.enemyPositions[pos + 1];
         }
      }

      // Also stores itemId as actionId and clears activeUnit, which ends menu input for this turn.
      this.setPhase(action, itemId);
   }

   /**
    * Reads width and height, skips one byte, then width * height tile bytes stored row by row. A
    * read error is ignored and leaves whatever was read so far.
    */
   private void loadMap(DataInputStream stream) {
      try {
         this.mapWidth = stream.readInt();
         this.mapHeight = stream.readInt();
         stream.readByte();
         this.mapTiles = new byte[this.mapWidth * this.mapHeight];
         stream.readFully(this.mapTiles, 0, this.mapWidth * this.mapHeight);
      } catch (Exception e) {
      }
   }

   /**
    * Lists living, non-escaped units of one side whose defeated flag matches. It zeroes each
    * unit's type (the next list id) so the target list never gets a disabled entry.
    */
   private void collectUnits(Vector target, boolean enemies, boolean defeated) {
      target.removeAllElements();

      for(int i = 0; i < this.units.size; ++i) {
         Fighter unit = (Fighter)this.units.peek(i);
         if (unit.isEnemy == enemies && unit.defeated == defeated && !unit.escaped) {
            unit.type = 0;
            target.addElement(unit);
         }
      }

   }

   /**
    * Tiles are rendered to the offscreen buffer only when needRedraw is set. Every call blits the
    * buffer at (x, y).
    */
   private void drawTiles(Graphics graphics, int x, int y) {
      if (this.needRedraw) {
         this.needRedraw = false;
         // Redraws the whole map into graphics[0] with the sheet named by the stage's mapPicName.
         Graphics buffer = GameUtil.graphics[0];
         SpriteSheet tiles = GameData.getMedia(this.owner.stage.mapPicName);
         buffer.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
         int width = this.mapWidth;
         int height = this.mapHeight;
         int tileY = 0;

         for(int row = 0; row < height; ++row) {
            int rowStart = this.mapWidth * row;
            int tileX = 0;

            for(int col = 0; col < width; ++col) {
               byte tile = this.mapTiles[rowStart + col];
               // Tile value 0 is skipped; cells are 16 px, so row 2, column 3 lands at (48, 32).
               if (tile > 0) {
                  tiles.drawFrame(buffer, tile, tileX, tileY);
               }

               tileX += 16;
            }

            tileY += 16;
         }
      }

      graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
      graphics.drawImage(GameUtil.images[0], x, y, 0);
   }

   /**
    * Draws an outline one pixel larger than the bar, the full-width background, then filled pixels
    * of foreground; callers scale filled to the unit's HP.
    */
   private static void drawHpBar(Graphics graphics, int filled, int width, int x, int y) {
      graphics.setColor(3606022);
      graphics.drawRect(x - 1, y - 1, width + 1, 3);
      graphics.setColor(10032652);
      graphics.fillRect(x, y, width, 2);
      graphics.setColor(15255650);
      graphics.fillRect(x, y, filled, 2);
   }

   /**
    * Draws units of one draw row and one side, walking the list backwards. The hideMode rules read
    * selectedUnit, so it must be set whenever hideMode is non-zero.
    */
   private void drawUnits(Graphics graphics, int row, boolean enemies) {
      for(int i = this.units.size - 1; i >= 0; --i) {
         Fighter unit = (Fighter)this.units.peek(i);
         if (unit.drawRow == row && (this.hideMode < 2 || this.selectedUnit.isEnemy != unit.isEnemy) && (this.hideMode != 1 || unit != this.selectedUnit)) {
            if (unit.isEnemy) {
               if (enemies) {
                  unit.draw(graphics);
               }
            } else if (!enemies) {
               unit.draw(graphics);
               if (unit == this.activeUnit) {
                  SpriteSheet cursor = GameData.getMedia("cursor1");
                  int halfWidth = cursor.getFrameWidth() / 2;
                  // The cursor above the party member choosing a command cycles four frames, each
                  // held for 4 updates.
                  cursor.drawFrame(graphics, this.frame / 4 % 4, unit.baseX + unit.moveX - halfWidth, unit.baseY - cursor.getFrameHeight());
               }
            }
         }
      }

   }

   /**
    * Command bar with four icons at x = 22 + 54i. Frames 0 to 3 are the highlighted icons and 4 to
    * 7 the dim ones; inactive, every icon is dim. For example, the third icon sits at x = 130.
    */
   private void drawMenu(Graphics graphics, boolean active) {
      int width = DeviceConfig.regionWidth - 8;
      int top = DeviceConfig.regionHeight - this.barHeight - 24;
      MenuList.drawShadow(graphics, 4, top, width, DeviceConfig.padding + 5, 0);
      MenuList.drawFrame(graphics, 4, top, width, DeviceConfig.padding + 5, 0, 0);
      SpriteSheet font = GameData.getMedia("menufont");
      if (active) {
         int current = this.menu.getValue(0);

         for(int i = 0; i < 4; ++i) {
            int left = i * 54 + 22;
            if (i == current) {
               font.drawFrame(graphics, i, left, top + 2);
            } else {
               font.drawFrame(graphics, i + 4, left, top + 2);
            }
         }
      } else {
         for(int i = 0; i < 4; ++i) {
            font.drawFrame(graphics, i + 4, i * 54 + 22, top + 2);
         }
      }

   }

   /**
    * Party slot of a unit, or -1; handleInput and update use the result to index lastChoices, so
    * the unit must be in the party.
    */
   private int indexOf(Fighter unit) {
      for(int i = 0; i < this.owner.party.size(); ++i) {
         if (this.owner.party.elementAt(i) == unit) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Random living, non-escaped unit on one side, using the side's count as the roll range.
    * enemies true uses allyCount, which counts flagged units. With a count of 3 and a roll of 1,
    * it returns the second matching unit in list order. It throws if fewer matching units exist
    * than the count says.
    */
   private int pickUnitIndex(boolean enemies) {
      int remaining = GameUtil.nextRandom(enemies ? this.allyCount : this.enemyCount);

      for(int i = 0; i < this.units.size; ++i) {
         Fighter unit = (Fighter)this.units.peek(i);
         if (unit.isEnemy == enemies && !unit.escaped && !unit.defeated) {
            if (remaining == 0) {
               return unit.unitIndex;
            }

            --remaining;
         }
      }

      throw new RuntimeException();
   }

   private void endBattle() {
      // Fleeing, a party still standing, or fightHeight 0 pushes the first stage script; a win
      // also pushes the second.
      if (this.fled || this.enemyCount > 0 || this.owner.fightHeight == 0) {
         this.owner.pushScript(new String[]{"stage", String.valueOf(4), "0"}, true);
      }

      if (!this.fled && this.enemyCount == 0) {
         this.owner.pushScript(new String[]{"stage", String.valueOf(0), String.valueOf(2)}, true);
      }

      if (this.fled) {
         this.owner.battleResult = 0;
         this.battleLog.push("逃离战斗");
      } else if (this.enemyCount > 0) {
         // Victory path: battleResult 1, and experience (stat 1 column 0) and gold (stat 18)
         // summed over flagged units that did not escape, fallen ones included.
         this.owner.battleResult = 1;
         this.battleLog.push("敌人全灭，战斗胜利");
         AudioPlayer.getInstance().play("3.mid", 1);
         IntStack loot = new IntStack(20);
         int exp = 0;
         int gold = 0;

         for(int i = 0; i < this.units.size; ++i) {
            Fighter unit = (Fighter)this.units.peek(i);
            if (unit.isEnemy && !unit.escaped) {
               exp += unit.getStatAt(1, 0);

               // drops are stored as item id / chance pairs
               for(int d = 0; unit.drops != null && d < unit.drops.length; d += 2) {
                  if (GameUtil.nextRandom(100) < unit.drops[d + 1]) {
                     loot.push(unit.drops[d]);
                  }
               }

               gold += unit.getStatAt(18, 0);
            }
         }

         this.battleLog.push(new StringBuffer().append("获得经验").append(exp).toString());

         // Experience and level checks run for each party member, fallen or not.
         for(int i = 0; i < this.units.size; ++i) {
            Fighter member = (Fighter)this.units.peek(i);
            if (!member.isEnemy) {
               int nextLevel = member.getStatAt(0, 0) + 1;
               // growth table: first level, then 8 values per level
               int[] table = GameData.sequences[member.fighterIndex - 1];
               // A table with first level 1 and 40 rows (length 321) gives a cap of 1 + 40 - 1 =
               // 40. Flags 4 and 5, while unset, replace it with ids[0] or ids[1].
               int levelCap = table[0] + (table.length - 1) / 8 - 1;
               if (!GameData.getFlag(4)) {
                  levelCap = GameData.ids[0];
               } else if (!GameData.getFlag(5)) {
                  levelCap = GameData.ids[1];
               }

               // Experience is added only below the cap. At the cap, caps under 37 have a
               // one-in-four chance to start the level-cap prompt in update.
               if (nextLevel < levelCap) {
                  member.setStat(1, 4, exp, false);
               } else if (levelCap < 37 && GameUtil.nextRandom(4) == 0) {
                  this.surrenderStep = 1;
               }

               // At most one level per battle: the check runs once. Current experience in column 4
               // is compared with the need in column 0, and the remainder carries over. With first
               // level 1 and nextLevel 3, the row starts at (3 - 1) * 8 + 1 = 17.
               if (member.getStatAt(1, 4) >= member.getStatAt(1, 0)) {
                  int row = (nextLevel - table[0]) * 8 + 1;
                  member.setStat(0, 0, nextLevel, true);
                  member.setStat(1, 4, member.getStatAt(1, 4) % member.getStatAt(1, 0), true);
                  member.setStat(1, 0, table[row], true);
                  member.setStat(2, 0, table[row + 1], false);
                  member.setStat(4, 0, table[row + 2], false);
                  member.setStat(6, 0, table[row + 3], false);
                  member.setStat(7, 0, table[row + 4], false);
                  member.setStat(8, 0, table[row + 5], false);
                  member.setStat(12, 0, table[row + 6], false);
                  member.setStat(10, 0, table[row + 7], false);

                  for(int statId = 2; statId < member.stats.length; ++statId) {
                     int[] stat = member.stats[statId];
                     // Column 3 of each stat is rebuilt from columns 0 and 1 scaled by column 2 as
                     // a percent: (100 + 20) * 110 / 100 = 132.
                     stat[3] = (stat[0] + stat[1]) * stat[2] / 100;
                  }

                  // Refills stats 3 and 5, the values the HUD and skill costs read as current HP
                  // and mana, to their new maxima and clears the defeated flag.
                  member.setStat(3, 0, member.getStatAt(2, 3), true);
                  member.setStat(5, 0, member.getStatAt(4, 3), true);
                  member.defeated = false;
                  this.battleLog.push(new StringBuffer().append(member.name).append("(等级提升").toString());
                  short[] learnable = GameData.learnableSkills[member.fighterIndex];
                  int level = member.getStatAt(0, 0);

                  // learnableSkills holds level/skill id pairs; every pair matching the new level
                  // is granted.
                  for(int k = 0; k < learnable.length; k += 2) {
                     if (learnable[k] == level) {
                        Item skill = GameData.getItem(learnable[k + 1]);
                        this.owner.setPlayerSkill(member.fighterIndex, true, skill.id);
                        this.battleLog.push(new StringBuffer().append("领悟(").append(skill.name).toString());
                     }
                  }
               }
            }
         }

         this.owner.money += gold;
         this.battleLog.push(new StringBuffer().append("获得金钱").append(gold).toString());

         // Each looted item adds one to its count unless the count is already 99 or more, in which
         // case only the limit line is logged.
         for(int i = 0; i < loot.top; ++i) {
            Item item = GameData.getItem(loot.get(i));
            this.battleLog.push(new StringBuffer().append("获得(").append(item.name).toString());
            if (item.count >= 99) {
               this.battleLog.push("已达该物品上限");
            } else {
               GameData.addItemCount(item.id, 1);
            }
         }
      } else {
         this.owner.battleResult = 0;
         this.battleLog.push("我方全灭，战斗失败");
      }

   }

   /**
    * Restarting animFrame lets a new shake begin from its first offset pair.
    */
   private void setScreenCommand(int command) {
      this.screenCommand = command;
      this.animFrame = 0;
   }

   private void drawHud(Graphics graphics) {
      graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
      MenuList.drawShadow(graphics, 4, DeviceConfig.regionHeight - this.barHeight + 2, DeviceConfig.regionWidth - 8, this.barHeight - 5, 0);
      SpriteSheet digits = GameData.getMedia("fightnums");
      int top = DeviceConfig.regionHeight - this.barHeight - 3;

      for(int i = 0; i < this.owner.party.size(); ++i) {
         // Party columns are 78 px apart, starting at x = 10.
         int left = i * 78 + 10;
         Fighter member = (Fighter)this.owner.party.elementAt(i);
         int hp = member.getStatAt(3, 0);
         int maxHp = member.getStatAt(2, 3);
         FaceCache.loadFace(member.fighterId + 20).draw(graphics, left - 1, top + 4);
         GameData.getMedia("barback").draw(graphics, left - 1, top + 36);
         if (hp > 0) {
            // below 30% health the bar alternates every few frames
            if (hp * 100 / maxHp < 30 && this.frame / 4 % 2 == 1) {
               GameUtil.drawBar(member, graphics, left + 8, top + 39, 49, 2);
            } else {
               GameUtil.drawGauge(member, true, graphics, left + 8, top + 39, 49, 2);
            }
         }

         GameUtil.drawLabeledValue(member, true, true, graphics, digits, left + 43, top + 35);
         GameUtil.drawGauge(member, false, graphics, left + 13, top + 45, 49, 2);
         GameUtil.drawLabeledValue(member, false, true, graphics, digits, left + 43 + 5, top + 41);
      }

      MenuList.drawFrame(graphics, 4, DeviceConfig.regionHeight - this.barHeight + 2, DeviceConfig.regionWidth - 8, this.barHeight - 5, 0, 2);
   }

   /**
    * Draws the current effect records whose layer byte equals layer. Positions come from the first
    * target in activeUnits, shifted by the record's offsets and 6 px down.
    */
   private void drawEffects(Graphics graphics, int layer) {
      if (this.effectFrames != null) {
         // each record holds sprite, frame, x offset, y offset and layer
         for(int i = this.effectFrames.length / 5 - 1; i >= 0; --i) {
            if (this.effectFrames[i * 5 + 4] == layer) {
               Fighter target = (Fighter)this.activeUnits.elementAt(0);
               int base = i * 5;
               byte dx = this.effectFrames[base + 2];
               int dy = this.effectFrames[base + 3] + 6;
               int x;
               int y;
               // effectSide 0 with mode 0 centres the record on the target's body at base plus
               // offset; a non-zero mode uses the offsets as absolute screen positions.
               if (this.effectSide == 0) {
                  SpriteSheet body = GameData.getMedia(target.spriteName);
                  if (this.effectMode == 0) {
                     x = dx + (target.baseX + target.offsetX);
                     y = target.offsetY + target.baseY - body.getFrameHeight() / 2 + dy;
                  } else {
                     x = dx;
                     y = dy;
                  }
               } else if (this.effectMode == 0) {
                  // Other sides with mode 0 use the target's offset spot once it has been moved,
                  // otherwise its base spot; non-zero modes use a fixed point chosen by the
                  // target's side.
                  if (target.offsetX == 0 && target.offsetY == 0) {
                     x = dx + target.baseX;
                     y = target.baseY + dy;
                  } else {
                     x = dx + target.offsetX;
                     y = target.offsetY + dy;
                  }
               } else if (target.isEnemy) {
                  x = dx + 46;
                  y = dy + 152;
               } else {
                  x = dx + 194;
                  y = dy + 152;
               }

               // Records naming a sheet that loadEffects did not load get no image and are
               // skipped.
               SpriteSheet effect = this.loadEffectImage(this.effectFrames[base]);
               if (effect != null) {
                  effect.drawFrame(graphics, this.effectFrames[base + 1], x, y);
               }
            }
         }
      }

   }

   /**
    * First living, non-escaped unit of a side in list order; throws when none is left.
    */
   private int findAliveUnit(boolean enemies) {
      for(int i = 0; i < this.units.size; ++i) {
         Fighter unit = (Fighter)this.units.peek(i);
         if (unit.isEnemy == enemies && !unit.escaped && !unit.defeated) {
            return unit.unitIndex;
         }
      }

      throw new RuntimeException();
   }

   /**
    * Returns the sheet only when loadEffects recorded its name in loadedEffects.
    */
   private SpriteSheet loadEffectImage(int index) {
      String name = GameData.effectNames[index];

      for(int i = 0; i < this.loadedEffects.size; ++i) {
         if (((String)this.loadedEffects.peek(i)).equals(name)) {
            return GameData.getMedia(name);
         }
      }

      return null;
   }

   private void handleInput() {
      // Input waits until any dialog is closed.
      if (this.owner.dialog.isClosed()) {
         if (this.commandMode == 0) {
            if (this.menu.depth == 0) {
               // Left/right keys move through the command bar only at the top level; deeper lists
               // use vertical keys.
               this.menu.horizontalKeys = true;
            } else {
               this.menu.horizontalKeys = false;
            }

            int action = this.menu.handleInput();
            int level = this.menu.depth;
            int listId = this.menu.getListId(level);
            int choice = this.menu.getValue(level);
            Object selected = this.menu.getItemObject(level);
            Fighter actor = this.activeUnit;
            switch(listId) {
               case 0:
                  // Action 2 is the value every branch here treats as confirming the highlighted
                  // entry.
                  if (action == 2) {
                     switch(choice) {
                        case 0:
                           this.collectUnits(this.targetList, true, false);
                           break;
                        case 1:
                           if (this.activeUnit.skills.length < 1) {
                              // With no skills, the magic command pops straight back to the
                              // command bar.
                              this.menu.pendingPops = 1;
                           } else {
                              GameData.collectItems(this.activeUnit.skills, this.itemList, 3);

                              // skills costing more than the current mana are disabled
                              for(int i = 0; i < this.itemList.size(); ++i) {
                                 Item entry = GameData.getItem(((ItemRef)this.itemList.elementAt(i)).index);
                                 // Cost in effects[2] against current mana (stat 5 column 0);
                                 // category -1 marks the entry so the confirm branch below ignores
                                 // it.
                                 if (entry.effects[2] > this.activeUnit.getStatAt(5, 0)) {
                                    entry.category = -1;
                                 }
                              }
                           }
                           break;
                        case 2:
                           GameData.collectActiveItems(usableItemTypes, this.skillList, 3);
                           break;
                        case 3:
                           // Fleeing works only in battleMode 1, when a roll is below the actor's
                           // stat 13. Success zeroes enemyCount so update ends the battle. Either
                           // way the turn ends, and in other modes the command does nothing.
                           if (this.owner.battleMode == 1) {
                              if (GameUtil.nextRandom(100) < this.activeUnit.getStat(13)) {
                                 this.fled = true;
                                 this.enemyCount = 0;
                              } else {
                                 this.messageLog.push("逃跑失败");
                              }

                              this.activeUnit = null;
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               case 1:
               case 2:
                  if (action == 2) {
                     Item entry = (Item)selected;
                     if (entry.category != -1) {
                        int kind;
                        // kind is the skill type minus 20 or the item type. Kinds above 3 aim at
                        // flagged units, kinds 2 and 3 aim at fallen units, and an odd type
                        // selects the whole list. Skill type 25 gives kind 5: living flagged
                        // units, all at once.
                        if (listId == 1) {
                           kind = entry.type - 20;
                        } else {
                           kind = entry.type;
                        }

                        this.collectUnits(this.targetList, kind > 3, kind == 2 || kind == 3);
                        this.menu.setSelectAll(this.menu.depth + 1, entry.type % 2 > 0);
                        // No valid targets sends the menu back one level.
                        if (this.targetList.size() < 1) {
                           this.menu.pendingPops = 1;
                        }
                     }
                  }
                  break;
               case 3:
                  if (action == 2) {
                     int command = this.menu.getValue(0);
                     if (command == 0) {
                        this.chooseTargets(1, ((Fighter)selected).unitIndex, false, 0);
                     }

                     if (command > 0) {
                        Item entry = (Item)this.menu.getItemObject(level - 1);
                        int kind;
                        if (command == 1) {
                           kind = entry.type - 20;
                        } else {
                           kind = entry.type;
                        }

                        int slot = ((Fighter)selected).unitIndex;
                        // Odd kinds hit a whole side, -2 for kinds above 3 and -1 otherwise; even
                        // kinds hit the chosen slot. Item type 1 gives kind 1 and -1, so every
                        // standing member of the actor's side is hit.
                        int target = kind % 2 == 1 ? (kind > 3 ? -2 : -1) : slot;
                        // Menu command 1 becomes action 2 (skill) and command 2 becomes action 3
                        // (item).
                        ++command;
                        this.chooseTargets(command, target, kind == 2 || kind == 3, entry.id);
                     }
                  }
                  break;
               default:
                  break;
            }

            // remember the last choice per party member and list
            if (action != 0) {
               // Uses actor saved before the calls above, because chooseTargets and fleeing clear
               // activeUnit.
               int member = this.indexOf(actor);
               if (action == 2) {
                  byte nextList;
                  if (selected instanceof Item) {
                     nextList = ((Item)selected).category;
                  } else {
                     nextList = ((Fighter)selected).type;
                  }

                  if (nextList < 0) {
                     nextList = 0;
                  }

                  // Picking a different entry than last time stores it and opens the next list at
                  // 0. Picking the same one restores the next list's remembered position. Disabled
                  // skills (category -1) and targets (type 0) both map to list 0.
                  if (this.lastChoices[member][listId] != choice) {
                     this.lastChoices[member][listId] = choice;
                     this.menu.setItemValue(nextList, 0);
                  } else {
                     this.menu.setItemValue(nextList, this.lastChoices[member][nextList]);
                  }
               }

               if (action == 3) {
                  this.lastChoices[member][listId] = choice;
               }
            }
         } else if (this.commandMode == 1) {
            // Auto mode attacks the first living flagged unit in list order.
            this.chooseTargets(1, this.findAliveUnit(true), false, 0);
         } else if (this.owner.battleMode == 1) {
            if (GameUtil.nextRandom(100) < this.activeUnit.getStat(13)) {
               this.fled = true;
               this.enemyCount = 0;
            } else {
               this.messageLog.push("逃跑失败");
            }

            this.activeUnit = null;
         }
      }

   }

   /**
    * Turn of a flagged unit: a battleMode 1 flee roll against stat 13, otherwise the next entry of
    * its skills script.
    */
   private void actAutomatically(Fighter unit) {
      if (this.owner.battleMode == 1 && GameUtil.nextRandom(100) < unit.getStat(13)) {
         unit.escaped = true;
         this.messageLog.push(new StringBuffer().append(unit.name).append("逃走了").toString());
      } else {
         short move = unit.skills[unit.scriptIndex];
         // -1 flees; any other negative value picks one of the next -move entries at random
         if (move < 0) {
            if (move == -1) {
               unit.escaped = true;
               this.messageLog.push(new StringBuffer().append(unit.name).append("逃走了").toString());
               return;
            }

            // With script {0, -2, 12, 15, 7} at index 1, span is 2, so the move is entry 2 or 3 at
            // random. The index jumps to 3 and the +1 below makes the next turn read 7.
            int span = -move;
            int pick = unit.scriptIndex + GameUtil.nextRandom(span) + 1;
            unit.scriptIndex = span + unit.scriptIndex;
            move = unit.skills[pick];
         }

         int action;
         // Move 0 is a plain attack; other values are skill ids.
         if (move == 0) {
            action = 1;
         } else {
            action = 2;
         }

         int target = this.pickUnitIndex(false);
         if (action == 2) {
            Item skill = GameData.getItem(move);
            if (skill.effects[2] <= unit.getStatAt(5, 0)) {
               // Types below 22 act on the unit's own side, types from 22 on the party. An even
               // type picks a random slot and an odd type the whole side. A skill costing more
               // than current mana falls back to an attack on the random party member.
               if (skill.type < 22) {
                  target = skill.type % 2 == 0 ? this.pickUnitIndex(true) : -1;
               } else {
                  target = skill.type % 2 == 0 ? this.pickUnitIndex(false) : -2;
               }
            } else {
               action = 1;
            }
         }

         // Wraps to the start of the script after the last entry.
         unit.scriptIndex = (unit.scriptIndex + 1) % unit.skills.length;
         this.activeUnit = unit;
         this.chooseTargets(action, target, false, move);
      }
   }

   private void applyAction() {
      // Attacks resolve on the first target only, using its outcome mode.
      Fighter target = (Fighter)this.activeUnits.elementAt(0);
      target.applyDamage(this.selectedUnit, this.actionModes[0]);
      target.setState(5);
   }

   /**
    * Drops the previous effect sheets, then loads every sheet named by any frame record of
    * effectId that is not already loaded. Each name is recorded for later removal, with a
    * collection after each load.
    */
   private void loadEffects(int effectId) {
      this.clearEffects();
      int count = GameData.getFrameSubCount(effectId);

      for(int i = 0; i < count; ++i) {
         byte[] frameData = GameData.getFrameBytes(effectId, i);
         if (frameData != null) {
            for(int k = 0; k < frameData.length; k += 5) {
               String name = GameData.effectNames[frameData[k]];
               if (GameData.getMedia(name) == null) {
                  GameData.loadMediaWithColumns("/effect.bin", name, GameData.effectColumns[frameData[k]]);
                  System.gc();
                  this.loadedEffects.push(name);
               }
            }
         }
      }

   }

   private void applyMove() {
      Item skill = GameData.getItem(this.actionId);

      for(int i = 0; i < this.activeUnits.size(); ++i) {
         Fighter target = (Fighter)this.activeUnits.elementAt(i);
         // Only targets that were not evaded take the skill; the cost is still paid once in full.
         if (this.actionModes[i] > 0) {
            target.applySkill(this.selectedUnit, skill);
            target.setState(5);
         }
      }

      // Deducts the skill cost from the source's current mana.
      this.selectedUnit.setStat(5, 0, -skill.effects[2], false);
   }

   private void useItem() {
      Item item = GameData.getItem(this.actionId);

      // Every target gets the item whatever its mode, and the stock drops by one per use, not per
      // target.
      for(int i = 0; i < this.activeUnits.size(); ++i) {
         Fighter target = (Fighter)this.activeUnits.elementAt(i);
         target.useItem(item);
         target.setState(5);
      }

      GameData.addItemCount(item.id, -1);
   }

   private void clearEffects() {
      while(this.loadedEffects.size > 0) {
         GameData.removeMedia((String)this.loadedEffects.pop());
      }

      System.gc();
   }

   @Override
   public final void update() {
      // frame drives the cursor, HUD blink and flag bob.
      ++this.frame;
      // Mode keys work only once the log and opening lines are empty. Key 8 toggles 0 and 1, key 9
      // toggles 0 and 2, and from the other mode either key returns to 0.
      if (this.battleLog.size == 0 && this.openingLines.size == 0) {
         if (TouchControls.isKeyPressed(8)) {
            TouchControls.releaseAllKeys();
            this.commandMode = this.commandMode == 0 ? 1 : 0;
         }

         if (TouchControls.isKeyPressed(9)) {
            TouchControls.releaseAllKeys();
            this.commandMode = this.commandMode == 0 ? 2 : 0;
         }
      }

      // One queued message becomes the banner for 10 updates; while it shows, the rest of update
      // is skipped.
      if (this.messageLog.size > 0 && this.bannerTimer == 0) {
         this.bannerTimer = 10;
         this.banner = (String)this.messageLog.pop();
      }

      if (this.bannerTimer > 0) {
         if (--this.bannerTimer == 0) {
            this.banner = null;
         }
      } else if (this.owner.dialog.isClosed()) {
         // Level-cap prompt, one step per update after each dialog closes: announce, ask, read the
         // choice, confirm payment, then set flag 4 or 5, the flags endBattle reads for the cap.
         // Steps 1 to 4 return at once; step 5 falls through.
         if (this.surrenderStep > 0 && GameData.paymentEnabled) {
            if (this.surrenderStep == 1) {
               this.surrenderStep = 2;
               if (!GameData.getFlag(4)) {
                  if (this.owner.isTrialOver()) {
                     this.owner.showMessage(-1, 0, "角色已达等级上限。已达消费额上限，永久突破20级上限,无需付费。", null, false);
                     return;
                  }

                  SmsPayment.prePay(2, 0, false);
                  this.owner.showMessage(-1, 0, GameData.messages[2], null, false);
                  return;
               }

               if (this.owner.isTrialOver()) {
                  this.owner.showMessage(-1, 0, "角色已达等级上限。已达消费额上限，永久突破35级上限,无需付费。", null, false);
                  return;
               }

               SmsPayment.prePay(2, 0, false);
               this.owner.showMessage(-1, 0, GameData.messages[3], null, false);
               return;
            }

            if (this.surrenderStep == 2) {
               this.surrenderStep = 3;
               this.owner.showMessage(-1, 0, "是否突破？", "突破|取消", false);
               return;
            }

            if (this.surrenderStep == 3) {
               // cursorPos 0 is the first choice of the two-option dialog.
               if (this.owner.cursorPos == 0) {
                  if (this.owner.isTrialOver()) {
                     this.surrenderStep = 5;
                     return;
                  }

                  this.owner.startPay(false, GameData.idCount, 11);
                  this.surrenderStep = 4;
                  return;
               }

               this.surrenderStep = 0;
               return;
            }

            if (this.surrenderStep == 4) {
               if (SmsPayment.isPaid()) {
                  this.surrenderStep = 5;
                  this.owner.showMessage(-1, 0, new StringBuffer().append("成功缴费").append(GameData.idCount).append("元").toString(), null, true);
                  return;
               }

               this.surrenderStep = 0;
               this.owner.showMessage(-1, 0, "缴费失败", null, true);
               return;
            }

            if (this.surrenderStep == 5) {
               this.surrenderStep = 0;
               if (!GameData.getFlag(4)) {
                  GameData.getFlagData(4);
                  this.owner.showMessage(-1, 0, GameData.messages[4], null, false);
               } else {
                  GameData.getFlagData(5);
                  this.owner.showMessage(-1, 0, GameData.messages[5], null, false);
               }
            }
         }

         // Opening lines come one dialog at a time and only while the log is empty.
         if (this.battleLog.size == 0 && this.openingLines.size > 0) {
            this.owner.showMessage(-1, 0, (String)this.openingLines.pop(), null, false);
         } else {
            if (this.musicPending && this.openingLines.size == 0) {
               this.musicPending = false;
               AudioPlayer.getInstance().play("1.mid", -1);
            }

            if (this.battleLog.size > 0) {
               // Key 6 pages the log four entries at a time; nothing else advances while entries
               // remain.
               if (TouchControls.isKeyPressed(6)) {
                  TouchControls.releaseAllKeys();

                  for(int i = 0; i < 4 && this.battleLog.size > 0; ++i) {
                     this.battleLog.pop();
                  }
               }
            } else if (this.battleOver && this.battleLog.size == 0) {
               // Releases the lock taken in onActiveChanged once the battle is over and the log is
               // read.
               this.owner.lockCount--;
            } else if (this.activeUnit == null && this.phase == 0) {
               // Between turns, units that fell or escaped are deactivated and their side's count
               // drops, while revived units are reactivated and counted again, so the counts track
               // living units.
               for(int i = 0; i < this.units.size; ++i) {
                  Fighter unit = (Fighter)this.units.peek(i);
                  if (unit.active && (unit.defeated || unit.escaped)) {
                     unit.active = false;
                     if (unit.isEnemy) {
                        unit.onField = false;
                        --this.allyCount;
                     } else {
                        --this.enemyCount;
                     }
                  }

                  if (!unit.defeated && !unit.active && !unit.escaped) {
                     unit.active = true;
                     if (unit.isEnemy) {
                        unit.onField = true;
                        ++this.allyCount;
                     } else {
                        ++this.enemyCount;
                     }
                  }
               }

               if (this.enemyCount > 0 && this.allyCount > 0) {
                  // the living unit with the most turn points acts next; refill everyone when none remain
                  Fighter next;
                  while(true) {
                     // The seed is replaced by any standing unit when it has fallen or escaped.
                     // With turn points 12 and 9, the 12 acts first, then the 9, then every unit
                     // is refilled from stat 10 and its buffs tick.
                     next = (Fighter)this.units.peek(0);

                     for(int i = 1; i < this.units.size; ++i) {
                        Fighter other = (Fighter)this.units.peek(i);
                        if (!other.defeated && !other.escaped && (other.getStatAt(10, 4) > next.getStatAt(10, 4) || next.defeated || next.escaped)) {
                           next = other;
                        }
                     }

                     if (next.getStatAt(10, 4) != 0) {
                        break;
                     }

                     for(int i = 0; i < this.units.size; ++i) {
                        Fighter unit = (Fighter)this.units.peek(i);
                        unit.setStat(10, 4, unit.getStat(10), true);
                        unit.tickBuffs(false);
                     }
                  }

                  // Zeroing the actor's points keeps it from acting again until the next refill.
                  next.setStat(10, 4, 0, true);
                  if (next.isEnemy) {
                     try {
                        // Flagged units pause 300 ms before acting.
                        Thread.sleep(300L);
                     } catch (Exception e) {
                     }

                     this.actAutomatically(next);
                  } else {
                     this.activeUnit = next;
                     this.menu.reset();
                     // The command bar opens on this member's last command.
                     this.menu.setItemValue(0, this.lastChoices[this.indexOf(this.activeUnit)][0]);
                  }

                  this.selectedUnit = next;
                  return;
               }

               // Party wiped without fleeing, with payment enabled and fightHeight 1: revive
               // prompt, one step per update, mirroring the level-cap sequence.
               if (GameData.paymentEnabled && this.enemyCount == 0 && !this.fled && this.owner.fightHeight == 1) {
                  if (this.reviveStep == 0) {
                     this.reviveStep = 1;
                     if (this.owner.isTrialOver()) {
                        this.owner.showMessage(-1, 0, "队伍全灭。可就地复活，体力法力全满。已达消费额上限，无需付费。", null, false);
                        return;
                     }

                     SmsPayment.prePay(GameData.revivePrice, 11, false);
                     this.owner.showMessage(-1, 0, GameData.messages[0], null, false);
                     return;
                  }

                  if (this.reviveStep == 1) {
                     this.reviveStep = 2;
                     this.owner.showMessage(-1, 0, "是否复活？", "复活|取消", false);
                     return;
                  }

                  if (this.reviveStep == 2) {
                     if (this.owner.cursorPos == 0) {
                        if (this.owner.isTrialOver()) {
                           // With the trial over, no payment is taken, and step 4 runs in this
                           // same update.
                           this.reviveStep = 4;
                        } else {
                           this.owner.startPay(false, GameData.revivePrice, 2);
                           this.reviveStep = 3;
                           return;
                        }
                     } else {
                        // Cancelling falls through to the closing lines and endBattle in this same
                        // update.
                        this.reviveStep = 0;
                     }
                  }

                  if (this.reviveStep == 3) {
                     if (SmsPayment.isPaid()) {
                        this.reviveStep = 4;
                        return;
                     }

                     this.reviveStep = 0;
                     return;
                  }

                  if (this.reviveStep == 4) {
                     this.reviveStep = 0;
                     this.activeUnit = (Fighter)this.owner.party.elementAt(0);
                     this.commandMode = 0;
                     // The first party member acts as the user of the revive skill on every fallen
                     // member of its side, through the item path.
                     this.chooseTargets(3, -1, true, GameData.reviveSkillId);
                     return;
                  }
               }

               if (!this.battleOver) {
                  // Closing lines are shown one per closed dialog, then endBattle runs once and
                  // battleOver stops this branch.
                  if (this.closingLines.size > 0) {
                     this.owner.showMessage(-1, 0, (String)this.closingLines.pop(), null, false);
                  } else {
                     this.battleOver = true;
                     this.endBattle();
                     this.selectedUnit = null;
                  }
               }
            } else {
               int effectId;
               switch(this.phase) {
                  case 0:
                     if (this.activeUnit != null) {
                        this.handleInput();
                     }

                     effectId = 0;
                     break;
                  case 1: {
                     // On the first attack update, the source's recoil restarts.
                     if (this.phaseTick == 0) {
                        this.phaseTick = 1;
                        this.selectedUnit.recoilTick = 0;
                     }

                     boolean normalHit = this.actionModes[0] < 2;
                     if (this.selectedUnit.isEnemy) {
                        effectId = normalHit ? 10 : 11;
                     } else {
                        effectId = normalHit ? this.selectedUnit.fighterIndex * 2 : this.selectedUnit.fighterIndex * 2 + 1;
                     }
                     break;
                  }
                  case 2:
                     effectId = GameData.getItem(this.actionId).effects[1];
                     break;
                  case 3:
                     effectId = GameData.getItem(this.actionId).effects[1];
                     break;
                  default:
                     effectId = 0;
                     break;
               }

               boolean done;
               if (effectId != 0) {
                  // Flagged attackers wait until phaseTick reaches 7. It is set to 1 and then
                  // raised to 2 in the same update, so updates at 2 to 6 hold and the seventh
                  // proceeds; party attacks never wait.
                  int delay = this.selectedUnit.isEnemy ? 7 : 1;
                  if (this.phase == 1 && ++this.phaseTick < delay) {
                     done = true;
                  } else {
                     // Past the last step, the result is applied and phase 4 waits for the targets
                     // to settle.
                     if (this.step >= GameData.getFrameSubCount(effectId)) {
                        switch(this.phase) {
                           case 1:
                              if (this.actionModes[0] > 0) {
                                 this.applyAction();
                              }

                              // The source shakes even when the attack missed.
                              this.selectedUnit.shakeAmount = 5;
                              break;
                           case 2:
                              this.applyMove();
                              break;
                           case 3:
                              this.useItem();
                              break;
                           default:
                              break;
                        }

                        this.selectedUnit.animType = 0;
                        this.setPhase(4, 0);
                     } else {
                        this.effectMode = GameData.getFrameId(effectId);
                        this.effectSide = GameData.getFrameDuration(effectId);
                        this.effectFrames = GameData.getFrameBytes(effectId, this.step);
                        int value = GameData.getFrameValue(effectId, this.step);
                        // A positive value becomes a screen command that paint consumes.
                        if (value > 0) {
                           this.setScreenCommand(value);
                        }

                        // a negative value sets the reaction state of every hit target
                        if (value < 0) {
                           for(int i = 0; i < this.activeUnits.size(); ++i) {
                              Fighter target = (Fighter)this.activeUnits.elementAt(i);
                              if (this.actionModes[i] > 0) {
                                 target.setState(-value);
                              } else if (this.phase != 1) {
                                 target.setState(4);
                              }
                           }
                        }
                     }

                     ++this.step;
                     done = false;
                  }

                  // The first step of an action loads its sheets unless chooseTargets preloaded
                  // them, and clears effectLoaded for the next action.
                  if (!this.stepStarted) {
                     if (!this.effectLoaded) {
                        this.loadEffects(effectId);
                     }

                     this.effectLoaded = false;
                     this.stepStarted = true;
                  }
               } else {
                  // Phase 4 and phase 0 have no effect, so the step counter resets here.
                  this.stepStarted = false;
                  this.step = 0;
                  done = true;
               }

               for(int i = 0; i < this.activeUnits.size(); ++i) {
                  // A target whose update returns false is still animating and keeps the phase
                  // open.
                  if (!((Fighter)this.activeUnits.elementAt(i)).update()) {
                     done = false;
                  }
               }

               if (this.phase == 4 && done) {
                  for(int i = 0; i < this.activeUnits.size(); ++i) {
                     Fighter target = (Fighter)this.activeUnits.elementAt(i);
                     target.offsetY = 0;
                     target.offsetX = 0;
                     // A target at 0 HP (stat 3) is marked fallen and announced by side.
                     if (target.getStatAt(3, 0) == 0) {
                        target.defeated = true;
                        target.onField = false;
                        if (target.isEnemy) {
                           this.messageLog.push(new StringBuffer().append(target.name).append("被消灭了").toString());
                        } else {
                           this.messageLog.push(new StringBuffer().append(target.name).append("无法战斗").toString());
                        }
                     }
                  }

                  this.setScreenCommand(0);
                  this.setPhase(0, 0);
                  this.phaseTick = 0;
               }
            }
         }
      }
   }

   /**
    * Must run before the screen activates, since onActiveChanged places units and clears the list
    * on deactivation.
    */
   public final void addUnit(Fighter unit) {
      unit.unitIndex = this.units.size;
      if (unit.isEnemy) {
         ++this.allyCount;
      } else {
         ++this.enemyCount;
      }

      unit.active = true;
      unit.escaped = false;
      this.units.push(unit);
   }

   @Override
   public final void paint(Graphics graphics) {
      // Commands 7 to 10 toggle flash and pick its colour, and 11 or 12 toggle hideMode. Each is
      // cleared at once, so it acts only for one paint.
      if (this.screenCommand == 7 || this.screenCommand == 10 || this.screenCommand == 8 || this.screenCommand == 9) {
         this.flash = !this.flash;
         this.flashColor = this.screenCommand;
         this.setScreenCommand(0);
      }

      if (this.screenCommand == 11 || this.screenCommand == 12) {
         this.hideMode = this.hideMode > 0 ? 0 : (this.screenCommand == 11 ? 1 : 2);
         this.setScreenCommand(0);
      }

      graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
      // MIDP colours: 7 black, 8 white, 9 red, 10 blue.
      switch(this.flashColor) {
         case 7:
            graphics.setColor(0);
            break;
         case 8:
            graphics.setColor(16777215);
            break;
         case 9:
            graphics.setColor(16711680);
            break;
         case 10:
            graphics.setColor(255);
            break;
         default:
            break;
      }

      graphics.fillRect(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
      if (!this.flash) {
         // command 2 shakes the background through the offset table
         if (this.screenCommand == 2) {
            // Once all five offset pairs are used, the shake ends and the map is drawn unshifted
            // below.
            if (this.animFrame * 2 >= shakeOffsets.length) {
               this.setScreenCommand(0);
            } else {
               this.drawTiles(graphics, shakeOffsets[this.animFrame * 2], shakeOffsets[this.animFrame * 2 + 1]);
            }
         }

         if (this.screenCommand != 2) {
            this.drawTiles(graphics, 0, 0);
         }
      }

      // Passes 0 to 3 draw draw rows -1 to 2. In mode 0 the effect layer is relative to the
      // target's row: for a target in row 1, pass 2 draws the target's row and then layer 1
      // records, which sit in front, while layer 0 records come one pass earlier, behind it.
      for(int i = 0; i < 4; ++i) {
         this.drawUnits(graphics, i - 1, true);
         this.drawUnits(graphics, i - 1, false);
         if (this.phase != 0) {
            // Any non-zero phase expects at least one entry in activeUnits.
            Fighter target = (Fighter)this.activeUnits.elementAt(0);
            if (this.effectMode == 0) {
               this.drawEffects(graphics, i - target.drawRow);
            } else {
               this.drawEffects(graphics, i);
            }
         }
      }

      this.drawHud(graphics);
      graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
      if (this.activeUnit != null) {
         this.drawMenu(graphics, true);
      } else {
         this.drawMenu(graphics, false);
      }

      graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
      if (this.banner != null) {
         MenuList.drawShadow(graphics, 4, 2, DeviceConfig.regionWidth - 8, DeviceConfig.padding + 5, 0);
         // The banner is centred on its text width.
         GameUtil.drawText(this.banner, DeviceConfig.regionWidth - 8, 0, 1, graphics, (DeviceConfig.regionWidth - GameUtil.textWidth(this.banner)) / 2, 4);
         MenuList.drawFrame(graphics, 4, 2, DeviceConfig.regionWidth - 8, DeviceConfig.padding + 5, 0, 0);
      }

      if (this.battleLog.size > 0) {
         int width = DeviceConfig.regionWidth - 8;
         int top = DeviceConfig.regionHeight - DeviceConfig.lineSpacing * 4 - 8;
         MenuList.drawShadow(graphics, 4, top, width, DeviceConfig.lineSpacing * 4 + 5, 0);
         graphics.setColor(16777215);

         // Only the first four log entries show; update removes them four at a time.
         for(int i = 0; i < 4 && i < this.battleLog.size; ++i) {
            GameUtil.drawText((String)this.battleLog.peek(i), width, 0, 1, graphics, 10, top + 4 + DeviceConfig.lineSpacing * i);
         }

         MenuList.drawFrame(graphics, 4, top, width, DeviceConfig.lineSpacing * 4 + 5, 0, 0);
         GameData.getMedia("flag").draw(graphics, DeviceConfig.regionWidth / 2 - 5, DeviceConfig.regionHeight - 12 + this.frame % 4);
      }

      if (this.activeUnit != null) {
         this.menu.paintItems(this, graphics);
      }

      boolean fill;
      int color;
      // Commands 3 to 6 fill the area above the HUD with black, white, red or blue for a single
      // paint, then clear.
      switch(this.screenCommand) {
         case 3:
            fill = true;
            color = 0;
            break;
         case 4:
            fill = true;
            color = 16777215;
            break;
         case 5:
            fill = true;
            color = 16711680;
            break;
         case 6:
            fill = true;
            color = 255;
            break;
         default:
            fill = false;
            color = 0;
            break;
      }

      if (fill) {
         graphics.setColor(color);
         graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight - this.barHeight);
         graphics.fillRect(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
         graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
         this.setScreenCommand(0);
      }

      ++this.animFrame;
   }

   @Override
   public final void drawItemSuffix(Graphics graphics, int level, Object entry, int x, int y) {
      int listId = this.menu.getListId(level);
      // Skills show their mana cost and items their count, near the right edge of the entry.
      int offset = this.menu.itemWidth - this.menu.scrollBarWidth - 6;
      if (listId == 1) {
         GameUtil.drawSignedNumber(((Item)entry).effects[2], false, 2, graphics, x + offset, y);
      } else if (listId == 2) {
         GameUtil.drawSignedNumber(((Item)entry).count, false, 2, graphics, x + offset, y);
      }

   }

   @Override
   public final void onActiveChanged(boolean active) {
      // Activation remembers the playing track so deactivation can restore it.
      if (active) {
         this.previousMusic = AudioPlayer.getInstance().fileName;
         AudioPlayer.getInstance().release();
      }

      if (active) {
         // mapId is parsed as the resource index into mapdata.bin; a non-numeric id throws.
         GameUtil.openResource("/mapdata.bin", Integer.parseInt(this.mapId));
         this.loadMap(GameUtil.reader);
         GameUtil.closeReader();
      } else {
         this.mapTiles = null;
      }

      System.gc();
      MenuList.style = 0;

      for(int i = 0; i < this.units.size; ++i) {
         Fighter unit = (Fighter)this.units.peek(i);
         if (active) {
            // Flagged units load sprite sheets with 2 columns, party members with 3.
            if (unit.isEnemy) {
               System.out.println(unit.spriteName);
               GameData.loadMediaWithColumns("/fighter.bin", unit.spriteName, 2);
            } else {
               System.out.println(unit.spriteName);
               GameData.loadMediaWithColumns("/fighter.bin", unit.spriteName, 3);
            }
         } else {
            GameData.removeMedia(unit.spriteName);
         }

         System.gc();
      }

      if (active) {
         // Paired with the decrement in update once the battle ends.
         ++this.owner.lockCount;
         this.lastChoices = new int[4][4];
         this.setPhase(0, 0);
         this.messageLog.clear();
         this.battleLog.clear();
         this.needRedraw = true;
         int partySlot = 0;
         int enemySlot = 0;

         // each group size has its own run of coordinates in the position table
         for(int i = 0; i < this.units.size; ++i) {
            Fighter unit = (Fighter)this.units.peek(i);
            if (unit.isEnemy) {
               int pos = this.allyCount * this.allyCount - this.allyCount + enemySlot * 2;
               unit.formationIndex = enemySlot;
               // With two units, the second skips to draw row 2 while keeping formationIndex 1. So
               // two units use rows 0 and 2, three use 0, 1 and 2, and a single unit uses row 1.
               if (this.allyCount == 2 && enemySlot == 1) {
                  ++enemySlot;
               }

               int following = enemySlot + 1;
               unit.drawRow = enemySlot;
               if (this.allyCount == 1) {
                  unit.drawRow = 1;
               }

               unit.setPosition(this.allyPositions[pos], this.allyPositions[pos + 1]);
               this.battleLog.push(new StringBuffer().append(unit.name).append("出现").toString());
               enemySlot = following;
            } else {
               int pos = this.enemyCount * this.enemyCount - this.enemyCount + partySlot * 2;
               unit.formationIndex = partySlot;
               if (this.enemyCount == 2 && partySlot == 1) {
                  ++partySlot;
               }

               int following = partySlot + 1;
               unit.drawRow = partySlot;
               if (this.enemyCount == 1) {
                  unit.drawRow = 1;
               }

               unit.setPosition(this.enemyPositions[pos], this.enemyPositions[pos + 1]);
               partySlot = following;
            }

            // Buffs are set up and turn points filled from stat 10, so the first round starts
            // full.
            unit.tickBuffs(true);
            unit.setStat(10, 4, unit.getStat(10), true);
         }

         this.battleLog.push("进入战斗");
         this.flash = false;
         // Snapshots fix the counts used by chooseTargets for position lookups.
         this.allyCountSnap = this.allyCount;
         this.enemyCountSnap = this.enemyCount;
         this.commandMode = 0;
      } else {
         // Deactivation empties every list and count, so the next battle starts from addUnit
         // calls.
         this.openingLines.clear();
         this.closingLines.clear();
         this.units.clear();
         this.allyCount = 0;
         this.enemyCount = 0;
         this.fled = false;
         this.battleOver = false;
      }

      System.gc();
      if (active) {
         // battleMode 1 plays 2.mid with no later switch. Otherwise 4.mid plays during opening
         // lines and 1.mid follows in update, or 1.mid plays at once.
         if (this.owner.battleMode == 1) {
            AudioPlayer.getInstance().play("2.mid", -1);
            this.musicPending = false;
         } else {
            if (this.openingLines.size > 0) {
               AudioPlayer.getInstance().play("4.mid", -1);
            } else {
               AudioPlayer.getInstance().play("1.mid", -1);
            }

            this.musicPending = true;
         }
      } else if (this.previousMusic != null) {
         AudioPlayer.getInstance().play(this.previousMusic, -1);
      } else {
         AudioPlayer.getInstance().release();
      }

   }

   @Override
   public final boolean accepts(int level) {
      // Only the menu's current depth is accepted.
      return this.menu.depth == level;
   }

   @Override
   public final boolean drawPart(Graphics graphics, int level) {
      // Level 0 redraws the command bar. The target list draws arrows and, for flagged targets, a
      // name bar with HP bars, and returns true. Skill and item lists draw the description bar and
      // return false.
      int current = this.menu.depth;
      int listId = this.menu.getListId(current);
      boolean handled;
      if (level == 0) {
         this.drawMenu(graphics, true);
         handled = true;
      } else if (listId != 1 && listId != 2) {
         if (listId == 3) {
            Fighter target = (Fighter)this.menu.getItemObject(current);
            if (target != null) {
               SpriteSheet cursor = GameData.getMedia("cursor");
               int choice = this.menu.getValue(current);

               for(int i = 0; i < this.targetList.size(); ++i) {
                  Fighter unit = (Fighter)this.targetList.elementAt(i);
                  // Arrows mark every target when select-all is on, otherwise the highlighted one.
                  // They bob over 4 positions, right of flagged units or left of party members.
                  if (this.menu.isSelectAll(current) || i == choice) {
                     SpriteSheet body = GameData.getMedia(unit.spriteName);
                     int bob = this.frame / 2 % 4;
                     cursor.drawFrame(graphics, target.isEnemy ? 1 : 0, target.isEnemy ? bob + (unit.baseX + body.getFrameWidth() / 2) : unit.baseX - 24 - cursor.getFrameWidth() - bob, unit.baseY - body.getFrameHeight() / 2);
                  }
               }

               graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
               if (target.isEnemy) {
                  boolean all = this.menu.isSelectAll(level);
                  String title = all ? "全体法术" : target.name;
                  Vector targets = this.menu.getItems(level);
                  // Bar width comes from the text width of five characters plus 6. With 49 px, 30
                  // of 120 HP fills 30 * 48 / 120 = 12 px.
                  int barWidth = GameUtil.textWidth("一二三四五") + 6;
                  int barTop = DeviceConfig.lineSpacing + 4;
                  MenuList.drawMenuBar(graphics, 2, 1, barWidth - 3);
                  GameUtil.drawText(title, 0, 0, 0, graphics, 5, 2);
                  if (all) {
                     // In select-all mode, each listed unit gets its own bar, 5 px below the
                     // previous one.
                     for(int i = 0; i < targets.size(); ++i) {
                        Fighter unit = (Fighter)targets.elementAt(i);
                        int maxHp = unit.getStatAt(2, 3);
                        drawHpBar(graphics, unit.getStatAt(3, 0) * (barWidth - 1) / maxHp, barWidth - 1, 2, barTop + 1 + i * 5);
                     }
                  } else {
                     int maxHp = target.getStatAt(2, 3);
                     drawHpBar(graphics, target.getStatAt(3, 0) * (barWidth - 1) / maxHp, barWidth - 1, 2, barTop + 1);
                  }

                  graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
               }

               return true;
            }
         }

         handled = false;
      } else {
         Item entry = (Item)this.menu.getItemObject(level);
         if (entry != null) {
            MenuList.drawMenuBar(graphics, 2, 0, DeviceConfig.regionWidth - 6);
            GameUtil.drawText(entry.description, DeviceConfig.regionWidth - 16, 0, 1, graphics, 8, 2);
         }

         handled = false;
      }

      return handled;
   }
}
