/*
 * Models one combatant on the battle field. It keeps HP XOR-masked with GameUtil.xorKey, a 32-slot
 * stat array, a fixed table of timed status rows, the items it has used and the shells it has in
 * flight. Stats come either from an EnemyTemplate scaled by level or from a data stream, and an
 * optional balance mode rescales them toward GameUtil.avgLevel. Each frame, tick moves the unit
 * and drives its animation; on attack actions it calls equip for a slot and then releaseShots,
 * which copies the loaded weapon fields into new Shell objects, and cleanShots later ticks and
 * compacts them. calcDamage turns attacker and defender stats into a hit value, and onAttacked
 * applies it through tryShield, takeDamage and applyDamage, may add a status row, and moves the
 * unit to state 8 once HP reaches zero.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BattleUnit extends Actor {
   /**
    * Index into baseValues that getAttack reads for units whose type is not 5. selectEquip sets
    * it, and so does equip, from the item's slotIndex, for unit types 0 and 3.
    */
   private byte equipIndex;

   /**是否被攻击过的标志*/
   public boolean attacked;
   /**
    * Attack of a type-5 unit when not firing a shell (getAttack(false)). readBattleStats derives
    * it from baseAp, stats[18] and level, with a soft cap.
    */
   private int baseDamage;
   /**
    * Computed in readBattleStats the same way as baseDamage but from baseDp and stats[19], then
    * added into stats[12].
    */
   private int baseDefence;

   /**
    * Read from the stream by readBattleStats; in balance mode each one is rescaled by the level
    * ratio before it feeds HP, damage and defence.
    */
   private short baseHp;
   private short baseAp;
   private short baseDp;
   
   /**
    * Four equipment ids copied from the template; selectEquip builds an item from the one at the
    * given index, so valid indexes are 0 to 3.
    */
   private int[] equipIds;
   /**
    * Filled by initFromTemplate. Entries 0 to 3 are per-equipment attack values read by getAttack
    * through equipIndex. Entries 4 to 7 hold the template's mode values, and entries 8 to 11 hold
    * level-scaled values that are only set when the matching mode is not negative.
    */
   private short[] baseValues;

   /**
    * Stat slots as this class reads them. Slot 8 is added to weapon power as attack, 9 raises the
    * crit chance, and 10 offsets weapon power before shieldDamage and subExplosion are clamped.
    * Slots 11 and 17 to 19 feed HP, damage and defence, and 12 is defence. Slots 13 and 14 set
    * maxAp and slotLimit, and 29 is the percent chance of a tracking item shell.
    */
   public short[] stats;

   /**
    * Weapon whose launch fields are currently loaded. equip with apply true sets it, and
    * calcDamage re-equips when a shell came from another skill slot, so this can change between
    * shells of one attack.
    */
   public EquipmentItem equipped;

   public byte equipType;
   public byte slotLimit;
   /**
    * Per-slot equipment. For unit types 0 and 3, tick equips slots 0 to slotCount-1 in turn and
    * fires one row for each; a shell's ownerSlot indexes back into this array in calcDamage.
    */
   public EquipmentItem[] skillSlots;

   /**
    * Item fired in modes 2 and 9. In mode 2 its type also picks the weight factor in calcDamage,
    * and its effectCount gives the status duration in getBaseDamage.
    */
   public ItemStack weapon;

   /**
    * Upper bound for restoreHp and the divisor in updateHpRatio, so it must be non-zero before any
    * HP change is shown.
    */
   public int maxHp;
   /**
    * Position saved by releaseShots at the moment a mode-9 shell is launched.
    */
   public int recordX;
   public int recordY;

   public int itemTargetId;
   /**
    * Current AP. decayAp lowers it by 18 per call, never below zero; readBattleStats starts it at
    * maxAp.
    */
   public short apValue;
   public short maxAp;
   public short shieldValue;
   /**
    * Launch pattern chosen in releaseShots: 1 launches one shell, 2 one item shell, 3 a fan of
    * burstCount shells, 5 two shells, and 9 an item shell with an effect at the start point. Any
    * other value launches nothing but still uses up a volley. Mode 2 also switches calcDamage and
    * getBaseDamage to the item path.
    */
   public byte mode;
   /**
    * Clamped to 1..9 by equip, unless the weapon's static entry has colCount 8; in that case it is
    * copied straight from that entry's stats[10].
    */
   public byte shieldDamage;
   public boolean homing;
   public int trackRange;
   public short bulletGroup;
   public byte explosion;
   public short scatter;
   public short subBulletGroup;
   public short trailIdA;
   public short trailIdB;
   public byte trailLengthA;
   public byte trailLengthB;
   
   /**
    * Number of shells in a mode-3 fan, copied from the weapon's sizeClass by equip.
    */
   public byte burstCount;
   /**
    * Copied into the burstCount of each shell launched in modes 1, 2, 3 and 5.
    */
   public byte splitCount;
   /**
    * How many skill slots a type 0 or 3 unit fires on each firing frame of an attack.
    */
   public byte slotCount;

   public byte shellKind;

   /**
    * Speed of the current row, taken from shotSizes[row]. The velocity components are shotSize
    * times the cosine or sine of the angle, shifted right by 10.
    */
   public int shotSize;
   /**
    * Per-row speeds, indexed by the row passed to releaseShots.
    */
   public short[] shotSizes;
   /**
    * Per-row launch angles, indexed like shotSizes.
    */
   public short[] angles;
   /**
    * Per-row shell types passed to Shell.launchItem in modes 2 and 9.
    */
   public byte[] shotTypes;

   public boolean hasTrailA;
   public boolean hasTrailB;
   
   /**
    * Starts at -1 in every constructor.
    */
   byte targetIndex;

   /**
    * Length of a knockback in frames. In state 27, tick counts stepCount up and returns the unit
    * to state 3 once stepCount reaches this value.
    */
   public byte maxSteps;
   public byte stepCount;
   public byte drawIndex;

   /** 生命值，与GameUtil.xorKey异或后保存 */
   private int hpXored;

   public byte facing;
   public boolean shooting;
   /**
    * While false, entering state 2 in view mode 1 and every frame of action 2 zero velX. Entering
    * states 3 and 4 sets it back to false.
    */
   boolean hold;
   /** 上一帧攻击动画已播放完毕 */
   boolean attackDone;

   /**
    * Capability flags: applyBuffEffects clears them for status types 1 to 7 and 21, and removeBuff
    * sets them back; every constructor starts them true.
    */
   public boolean canMove;
   public boolean canAttack;
   public boolean canTurn;
   public boolean canAct;
   public boolean canSkill;
   /**
    * On the player's first type-5 shot, tick clears this and marks usedEquipment, so the equipment
    * priority is updated only once.
    */
   public boolean firstShotPending;
   public boolean canSee;

   /**
    * Launch angle of the current row, in the units GameUtil.cos and GameUtil.sin take.
    * releaseShots wraps the fixed-point fan angles at 46080, which is 360 of these units shifted
    * left by 7.
    */
   public int angle;
   /**
    * Shell slots, allocated with 120 entries on the first volley. Entries 0 to shotTotal-1 are the
    * live ones, and cleanShots drops the array once none remain and the unit is not shooting.
    */
   public Shell[] shots;
   public int shotTotal;
   /**
    * Volleys left. releaseShots uses one per call, status 15 multiplies the count, and applyDamage
    * sets it to 0 so that a hit unit stops firing.
    */
   public int shotCount;
   /**
    * Counts the frames spent in action 2 under view mode 1; entering state 2 resets it.
    */
   public int turnCounter;

   public short shownHpPercent;

   public short subExplosion;
   public int deathFrames;

   public byte escapeState = 0;

   /**
    * Number of live entries at the front of usedItems; removals move the last entry into the gap.
    */
   public short usedItemCount;
   public ItemStack[] usedItems;

   /** 效果列表: [类型, 效果ID, 数值, 回合数] */
   public int[][] buffs = new int[10][4];
   /**
    * Rows 0 to buffCount-1 of buffs are live. Every removal copies the last live row into the
    * freed row, so row order is not kept.
    */
   public int buffCount;

   /**
    * HP scaled to GameUtil.hpScale by updateHpRatio. For example, 300 of 1200 HP with a scale of
    * 100 gives 25.
    */
   public short hpPercent;

   /**
    * AP scaled by updateApRatio against GameUtil.apMax, not against maxAp.
    */
   public short apPercent;

   /** 所属队伍 0/1/2 (rosterA/B/C), -1 不属于任何队伍 */
   public byte team = -1;
   /** 服务器发来的移动路径点 (x, 定点<<7), 与 GameUtil.pathPoints 同容量 */
   public int[] path = new int[100];
   public int pathIndex;
   public int pathLength;
   public boolean showBar = true;
   /** 本回合使用过武器 (回合结算时消耗耐久) */
   public boolean usedEquipment;
   /** 自动爬升的最大格数 (GameUtil.offsetTable 最多 5) */
   public int climbHeight = 1;
   /** 各炮口 (按 ownerSlot) 对应的帧点序号, Shell.launch 用于类型 0/3/7 的单位 */
   public int[] muzzles = new int[10];
   /** 天灾单位每轮设置 (-10), 暂无读取处 */
   public int displayOffset;


   /**
    * Fires one volley for skill row `row`. First it applies any status-15 multiplier to shotCount
    * and lets status 22, 23 or 16 override the trail ids, in that priority. If volleys remain, it
    * launches shells from the muzzle according to mode, may trigger one of the equipped item's two
    * proc effects, and uses up one volley. Callers must have called equip first, because every
    * launch field read here is loaded by equip.
    */
   private void releaseShots(int row) {
       // Status 15 multiplies shotCount by its value and is removed at once, so the multiplier
       // applies to one volley burst only. For example, 1 volley with value 3 becomes 3.
       this.applyBuffEffects((byte) 15);
       if (this.hasBuff((byte)22)) {
           this.trailIdA = 2;
           this.trailIdB = 2;
       } else if (this.hasBuff((byte)23)) {
           this.trailIdA = 1;
           this.trailIdB = 1;
       } else if (this.hasBuff((byte)16)) {
           this.trailIdA = 0;
           this.trailIdB = 0;
       }

       if (this.shotCount > 0) {
           
           // Allocated lazily; cleanShots sets it back to null when nothing is in flight.
           if (this.shots == null) {
               this.shots = new Shell[120];
           }
           Shell shot;
           // getOffsets fills scratch with a frame-point offset in pixels. Positions are fixed
           // point shifted by 7, so posX >> 7 converts to pixels, and the launch arguments shift
           // back with << 7.
           getOffsets(0, 1, GameUtil.scratch);
           int muzzleX = (GameUtil.scratch[0] + (this.posX >> 7));
           int muzzleY = (GameUtil.scratch[1] + (this.posY >> 7));
           // The angle and speed are read per row, so a multi-slot unit can fire each slot in its
           // own direction and at its own speed.
           this.angle = this.angles[row];
           this.shotSize = this.shotSizes[row];
           switch (this.mode) {
               case 1: {
                   // updateTrails must run right before Shell.launch, because it fills hasTrailA
                   // and trailLengthA, which are passed in.
                   this.updateTrails();
                   shot = Shell.launch(this, this.bulletGroup, (((20 * GameUtil.cos(this.angle)) >> 7) + (muzzleX << 7)), (((20 * GameUtil.sin(this.angle)) >> 7) + (muzzleY << 7)), ((this.shotSize * GameUtil.cos(this.angle)) >> 10), ((this.shotSize * GameUtil.sin(this.angle)) >> 10), this.angle, this.hasTrailA, this.trailIdA, this.trailLengthA, 0, false, true, row);
                   this.shots[this.shotTotal] = shot;
                   shot.setState((byte) 0);
                   shot.kind = this.shellKind;
                   shot.burstCount = this.splitCount;
                   shot.tracking = this.homing;
                   ++this.shotTotal;
                   break;
               }
               case 2: {
                   // Item shells take the weapon and the row's shell type instead of the bullet
                   // group and trail settings, and they get no homing from the weapon.
                   shot = Shell.launchItem(this, GameUtil.burstSprite, (((20 * GameUtil.cos(this.angle)) >> 7) + (muzzleX << 7)), (((20 * GameUtil.sin(this.angle)) >> 7) + (muzzleY << 7)), ((this.shotSize * GameUtil.cos(this.angle)) >> 10), ((this.shotSize * GameUtil.sin(this.angle)) >> 10), this.angle, false, 10, this.weapon, true, this.shotTypes[row]);
                   this.shots[this.shotTotal] = shot;
                   shot.setState((byte) 0);
                   shot.kind = this.shellKind;
                   shot.burstCount = this.splitCount;
                   switch (shot.weaponSpec.type) {
                       case 0:
                       case 1:
                       case 2:
                       case 3:
                       case 4:
                       case 5:
                       case 6:
                       case 7:
                       case 14:
                           // For the listed weapon types, the shell tracks when the roll falls
                           // below stats[29], with the range fixed at 7680. For example, stats[29]
                           // = 25 makes about a quarter of these shells track.
                           if (GameUtil.seededRandom(0, 100) < this.stats[29]) {
                               shot.tracking = true;
                               shot.range = 7680;
                           }
                           break;
                       default:
                           break;
                   }
                   ++this.shotTotal;
                   break;
               }
               case 3: {
                   // 扇形散射
                   int i;
                   // Fan: each shell gets a bit more speed and angle than the one before, starting
                   // 3 angle units below this.angle at seven eighths of the speed.
                   int powerStep = 0;
                   int angleStep = 384;
                   int angleTemp;
                   int shotSizeTemp;
                   // Example with burstCount 4 and shotSize 80: powerStep = 20/3 = 6 and angleStep
                   // = 768/3 = 256 (2 units). The shells leave at angle-3, -1, +1 and +3, with
                   // speeds 70, 76, 82 and 88. With a single shell, only the angle-3 shell at
                   // speed 70 is sent.
                   if (this.burstCount > 1) {
                       powerStep = (this.shotSize >> 2) / (this.burstCount - 1);
                       angleStep = 768 / (this.burstCount - 1);
                   }

                   shotSizeTemp = this.shotSize - (this.shotSize >> 3);
                   // Angles are kept shifted left by 7 so that integer steps smaller than one unit
                   // add up exactly; a negative start wraps by a full turn.
                   angleTemp = (this.angle - 3) << 7;
                   if (angleTemp < 0) {
                       angleTemp += 46080;
                   }

                   this.updateTrails();
                   for (i = 0; i < this.burstCount; i++) {
                       // Every fan shell spawns at the same point along this.angle; only its
                       // velocity uses the stepped angle.
                       shot = Shell.launch(this, this.bulletGroup, (((20 * GameUtil.cos(this.angle)) >> 7) + (muzzleX << 7)), (((20 * GameUtil.sin(this.angle)) >> 7) + (muzzleY << 7)), ((shotSizeTemp * GameUtil.cos(angleTemp >> 7)) >> 10), ((shotSizeTemp * GameUtil.sin(angleTemp >> 7)) >> 10), this.angle, this.hasTrailA, this.trailIdA, this.trailLengthA, 0, false, true, row);
                       this.shots[this.shotTotal] = shot;
                       shot.setState((byte) 0);
                       shot.kind = this.shellKind;
                       shot.burstCount = this.splitCount;
                       shot.tracking = this.homing;
                       ++this.shotTotal;
                       shotSizeTemp += powerStep;
                       angleTemp += angleStep;
                       if (angleTemp >= 46080) {
                           angleTemp -= 46080;
                       }
                   }
                   break;
               }
               case 5: {
                   this.updateTrails();
                   // Two shells with the same spawn point and velocity; they differ only in the
                   // boolean argument, true for the first and false for the second.
                   shot = Shell.launch(this, this.bulletGroup, (((20 * GameUtil.cos(this.angle)) >> 7) + (muzzleX << 7)), (((20 * GameUtil.sin(this.angle)) >> 7) + (muzzleY << 7)), ((this.shotSize * GameUtil.cos(this.angle)) >> 10), ((this.shotSize * GameUtil.sin(this.angle)) >> 10), this.angle, this.hasTrailA, this.trailIdA, this.trailLengthA, 2, true, true, row);
                   this.shots[this.shotTotal] = shot;
                   shot.setState((byte) 0);
                   shot.kind = this.shellKind;
                   shot.burstCount = this.splitCount;
                   shot.tracking = this.homing;
                   ++this.shotTotal;
                   shot = Shell.launch(this, this.bulletGroup, (((20 * GameUtil.cos(this.angle)) >> 7) + (muzzleX << 7)), (((20 * GameUtil.sin(this.angle)) >> 7) + (muzzleY << 7)), ((this.shotSize * GameUtil.cos(this.angle)) >> 10), ((this.shotSize * GameUtil.sin(this.angle)) >> 10), this.angle, this.hasTrailA, this.trailIdA, this.trailLengthA, 2, false, true, row);
                   this.shots[this.shotTotal] = shot;
                   shot.setState((byte) 0);
                   shot.kind = this.shellKind;
                   shot.burstCount = this.splitCount;
                   shot.tracking = this.homing;
                   ++this.shotTotal;
                   break;
               }
               case 9:
                   // The start position is stored before launch, and a type-9 effect is placed
                   // there.
                   this.recordX = this.posX;
                   this.recordY = this.posY;
                   EffectPool.create((byte) 9, null, (byte) 0, this.posX, this.posY, null, 0, 1, (byte) 1);
                   shot = Shell.launchItem(this, GameUtil.conveySprite, (((25 * GameUtil.cos(this.angle)) >> 7) + (muzzleX << 7)), (((25 * GameUtil.sin(this.angle)) >> 7) + (muzzleY << 7)), ((this.shotSize * GameUtil.cos(this.angle)) >> 10), ((this.shotSize * GameUtil.sin(this.angle)) >> 10), this.angle, false, 10, this.weapon, true, this.shotTypes[row]);
                   this.shots[this.shotTotal] = shot;
                   shot.setState((byte) 0);
                   shot.kind = this.shellKind;
                   // Mode-9 shells never track and do not receive splitCount.
                   shot.tracking = false;
                   ++this.shotTotal;
                   break;
           }
           // The equipped item's proc runs at most until isSelected is set. Chance A (stat 15) is
           // capped at 1000, and the combined chance at A + 1000. Each non-zero part adds 1000 to
           // the roll range. Example: A = 300 and B = 200 give a range of 2000; a roll below 300
           // spawns projectile type 0, 300 to 499 spawns type 1, and anything higher spawns
           // nothing. With A = 0 and B = 400, the range is 1000 and below 400 spawns type 1.
           if (this.equipped != null && !this.equipped.isSelected) {
                int rollMax = 0;
                int shieldChanceA = this.equipped.getStatValue(15);
                shieldChanceA = shieldChanceA > 1000 ? 1000 : shieldChanceA;
                int chanceSum = shieldChanceA + this.equipped.getStatValue(16);
                int chanceMax = chanceSum > (shieldChanceA + 1000) ? (shieldChanceA + 1000) : chanceSum;

                if(chanceMax>0){
                	if (shieldChanceA > 0) {
                        rollMax = 1000;
                    }
                	if((chanceMax-shieldChanceA)>0){
                		 rollMax += 1000;
                	}
                	new StringBuffer().append("产生随机数15:").append(GameUtil.nextSeed()).toString();
                	int roll = GameUtil.seededRandom(0, rollMax);
                	if(roll<shieldChanceA){
                		// toScreen turns the unit position into screen coordinates in scratch for
                		// the projectile's start point.
                		this.toScreen(GameUtil.scratch);
                        this.equipped.isSelected = true;
                        GameUtil.addEffect(
                                new Projectile(
                                        GameUtil.defSprite, 
                                        (byte)0,
                                        (byte)1, 
                                        this, 
                                        GameUtil.scratch[0], 
                                        GameUtil.scratch[1], 
                                        1));
                	}else if(roll<chanceMax){
                		this.toScreen(GameUtil.scratch);
                        this.equipped.isSelected = true;
                        GameUtil.addEffect(
                                new Projectile(
                                        GameUtil.defSprite, 
                                        (byte)1,
                                        (byte)1, 
                                        this, 
                                        GameUtil.scratch[0], 
                                        GameUtil.scratch[1], 
                                        1));
                	}
                	
                }
            }
           --this.shotCount;
       }

       // Also runs when shotCount was already 0 on entry, so a call with no volleys left only
       // clears the shooting flag.
       if (this.shotCount == 0) {
           this.shooting = false;
       }

   }

   /**
    * Adds HP and clamps it to maxHp. A negative amount lowers HP with no floor at zero.
    */
   public final void restoreHp(int amount) {
       this.setHp(this.getHp() + amount);
       if (this.getHp() > this.maxHp) {
           this.setHp(this.maxHp);
       }

       this.updateHpRatio();
   }

   /**
    * Applies one hit of the given attack type. A crit first adds a quarter, so 80 becomes 100.
    * Types 0 to 7 deal damage unless a status-18 shield absorbs it, then add the same-numbered
    * status with a chance of effectChance out of 1000. Type 11 cleanses, types 12 and 25 heal, and
    * type 14 teleports. attacker must be non-null, since its label is read at once.
    */
   public final void onAttacked(int damage, short attackType, int effectChance, BattleUnit attacker, boolean critical) {
	   new StringBuffer().append("攻击者:").append(attacker.label).toString();
       attacked = true;
       if (critical) {
           damage += damage>>2;
       }
       switch (attackType) {
           case -1: {
               // Type -1 deals damage only. When it lands, it breaks the unit out of attack states
               // 7 and 18 to 26 into state 3.
               if (!this.tryShield(damage)) {
                   this.takeDamage(damage, critical);
                   switch (this.state) {
                       case 7:
                       case 18:
                       case 19:
                       case 20:
                       case 21:
                       case 22:
                       case 23:
                       case 24:
                       case 25:
                       case 26:
                           this.setState((byte) 3);
                           break;
                   }
               }
               break;
           }
           case 0: {
               if (!this.tryShield(damage)) {
                   this.takeDamage(damage, critical);
               }
               new StringBuffer().append("产生随机数16:").append(GameUtil.nextSeed()).toString();
               if(GameUtil.seededRandom(0, 1000) < effectChance) {
                   // The status value comes from getBuffValue (only type 0 has one), and the
                   // duration comes from getBaseDamage. A duration of 0 makes addBuff ignore the
                   // call.
                   this.addBuff((byte) 0, 1, getBuffValue(this, attackType), getBaseDamage(attacker, attackType));
               }
               break;
           }
           case 1: {
               if (!this.tryShield(damage)) {
                   this.takeDamage(damage, critical);
               }
               new StringBuffer().append("产生随机数17:").append(GameUtil.nextSeed()).toString();
               if(GameUtil.seededRandom(0, 1000) < effectChance) {
                   this.addBuff((byte) 1, 1, getBuffValue(this, attackType), getBaseDamage(attacker, attackType));
               }
               break;
           }
           case 2: {
               if (!this.tryShield(damage)) {
                   this.takeDamage(damage, critical);
               }
               new StringBuffer().append("产生随机数18:").append(GameUtil.nextSeed()).toString();
               if(GameUtil.seededRandom(0, 1000) < effectChance) {
                   this.addBuff((byte) 2, 1, getBuffValue(this, attackType), getBaseDamage(attacker, attackType));
               }
               break;
           }
           case 3: {
               if (!this.tryShield(damage)) {
                   this.takeDamage(damage, critical);
               }
               new StringBuffer().append("产生随机数19:").append(GameUtil.nextSeed()).toString();
               if(GameUtil.seededRandom(0, 1000) < effectChance) {
                   this.addBuff((byte) 3, 1, getBuffValue(this, attackType), getBaseDamage(attacker, attackType));
               }
               break;
           }
           case 4: {
               if (!this.tryShield(damage)) {
                   this.takeDamage(damage, critical);
               }
               new StringBuffer().append("产生随机数20:").append(GameUtil.nextSeed()).toString();
               if(GameUtil.seededRandom(0, 1000) < effectChance) {
                   this.addBuff((byte) 4, 1, getBuffValue(this, attackType), getBaseDamage(attacker, attackType));
                   // Status 4 is applied at once, so canSee drops on this hit instead of waiting
                   // for the next effect pass.
                   this.applyBuffEffects((byte) 4);
               }
               break;
           }
           case 5: {
               if (!this.tryShield(damage)) {
                   this.takeDamage(damage, critical);
               }
               new StringBuffer().append("产生随机数21:").append(GameUtil.nextSeed()).toString();
               if(GameUtil.seededRandom(0, 1000) < effectChance) {
                   this.addBuff((byte) 5, 1, getBuffValue(this, attackType), getBaseDamage(attacker, attackType));
               }
               break;
           }
           case 6: {
               if (!this.tryShield(damage)) {
                   this.takeDamage(damage, critical);
               }
               new StringBuffer().append("产生随机数22:").append(GameUtil.nextSeed()).toString();
               if(GameUtil.seededRandom(0, 1000) < effectChance) {
                   this.addBuff((byte) 6, 1, getBuffValue(this, attackType), getBaseDamage(attacker, attackType));
               }
               break;
           }
           case 7: {
               if (!this.tryShield(damage)) {
                   this.takeDamage(damage, critical);
               }
               new StringBuffer().append("产生随机数23:").append(GameUtil.nextSeed()).toString();
               if(GameUtil.seededRandom(0, 1000) < effectChance) {
                   this.addBuff((byte) 7, 1, getBuffValue(this, attackType), getBaseDamage(attacker, attackType));
               }
               break;
           }
           case 11: {
               this.removeBasicBuffs();
               EffectPool.create((byte) 9, this, (byte) 2, 0, 0, null, 0, 1, (byte) 0);
               break;
           }
           case 12:
           case 25: {
               this.restoreHp(damage);
               EffectPool.create((byte) 23, this, (byte) 0, 0, 0, '+' + String.valueOf(damage), damage, 1, (byte) 1);
               EffectPool.create((byte) 8, this, (byte) 0, 0, 0, null, 0, 1, (byte) 0);
               break;
           }
           case 14: {
               // Units of type 3 are not moved. Other units jump to the attacker's position, with
               // a type-9 effect at both the old and the new place.
               if (this.unitType != 3) {
                   EffectPool.create((byte) 9, null, (byte) 0, this.posX, this.posY, null, 0, 1, (byte) 1);
                   this.moveTo(attacker.posX, attacker.posY, true);
                   EffectPool.create((byte) 9, null, (byte) 0, this.posX, this.posY, null, 0, 1, (byte) 1);
               }
               break;
           }
       }
       // Checked after every type, including heals, so any hit that left HP at or below zero sends
       // the unit to state 8.
       if (this.getHp() <= 0) {
           this.setState((byte) 8);
       }
   }

   /**
    * Applies the effect of every live row of the given type. Damage-over-time (type 0) is capped
    * so it never kills: with 50 HP and a value of 80, it deals 49. Types 1 to 7 and 21 clear
    * capability flags, and type 5 slows the player's walk speed to 88.
    */
   public final void applyBuffEffects(byte buffType) {
	   for (int i = 0; i < buffCount; i++) {
           if (buffType == buffs[i][0]) {
               int damage;
               switch (buffType) {
                   case 0:
                       damage = buffs[i][2];
                       if (damage >= this.getHp()) {
                           damage = this.getHp() - 1;
                       }
                       this.takeDamage(damage, false);
                       
                       break;
                   case 1:
                       this.canSkill = false;
                       break;
                   case 2:
                       this.canMove = false;
                       break;
                   case 3:
                       this.canSkill = false;
                       this.canMove = false;
                       break;
                   case 4:
                       this.canSee = false;
                       break;
                   case 5:
                       if (this == GameUtil.player) {
                           GameUtil.walkSpeed = 88;
                       }
                       break;
                   case 6:
                       this.canAttack = false;
                       break;
                   case 7:
                       this.canTurn = false;
                       break;
                   case 15:
                       // Multiplies the remaining volleys by the row value, then removes every
                       // type-15 row, so the multiplier is spent.
                       shotCount *= buffs[i][2];
                       this.removeBuffType(15);                    
                       break;
                   case 21:{
                       this.canAct = false;
                       break;
                   }
               }
           }
       }
   }
   
   
   /**
	 * 清除绑定的所有效果
	 */
	public final void clearBuffs(){
		// Always removes row 0, because removeBuff moves the last row into it. The visual effect
		// of each type is removed along with its row.
		while(buffCount>0){
			EffectPool.removeKind(this, (byte) buffs[0][0]);
			removeBuff(0);
		}
	}
	
   
   /**
    * 移除类型0~7的效果
    */
   private void removeBasicBuffs() {
		// Removes every status of types 0 to 7 and its effect. The index steps back after each
		// removal so that the row moved into the gap is checked too.
		for (int i = 0; i < buffCount; i++) {
			if (buffs[i][0] >= 0 && buffs[i][0] <= 7) {
				EffectPool.removeKind(this, (byte) buffs[i][0]);
				this.removeBuff(i);
				i--;
			}
		}
	}

    /**
     * Records the index and builds a fresh item from equipIds[index]; index must be 0 to 3.
     */
    public final EquipmentItem selectEquip(int index) {
        this.equipIndex = (byte)index;
        Inventory.getInstance();
        EquipmentItem item = Inventory.createSimpleItem(this.equipIds[index]);
        item.slotIndex = (byte)index;
        return item;
    }

   /**
    * Swap-removes row `index`: the count drops first, so buffCount then names the last live row,
    * which is copied over the removed one. The flags for the removed type are restored regardless
    * of other live rows. Type 5 restores the player's walk speed to 176.
    */
   public final void removeBuff(int index) {
      --this.buffCount;
      switch (buffs[index][0]) {
         case 1:
            this.canSkill = true;           
            break;
         case 2:
            this.canMove = true;
            break;
         case 3:
            this.canSkill = true;
            this.canMove = true;
            break;
         case 4:
            this.canSee = true;
            break;
         case 5:
            if (this == GameUtil.player) {
               GameUtil.walkSpeed = 176;
            }
            break;
         case 6:
            this.canAttack = true;
            break;
         case 7:
            this.canTurn = true;
            break;
         case 21:
        	 this.canAct = true;
        	 break;
      }

      new StringBuffer().append("删除BUFF:").append(buffs[index][0]).toString();
      buffs[index][0] = buffs[this.buffCount][0];
      buffs[index][1] = buffs[this.buffCount][1];
      buffs[index][2] = buffs[this.buffCount][2];
      buffs[index][3] = buffs[this.buffCount][3];
   }

   /**
    * Swap-removes an entry. Entries of units other than the player are released first. index must
    * be below usedItemCount.
    */
   public final void removeUsedItem(int index) {
      if (this != GameUtil.player) {
         this.usedItems[index].release();
      }
      --this.usedItemCount;
      this.usedItems[index] = this.usedItems[this.usedItemCount];
      this.usedItems[this.usedItemCount] = null;
   }

   private void removeBuffType(int buffType) {
       for (int i = 0; i < this.buffCount; i++) {
           if (this.buffs[i][0] == buffType) {
               this.removeBuff(i);
               i--;
           }
       }
   }

   /**
    * Removes only the first entry of the given type, then returns; entries of units other than the
    * player are released.
    */
   private void removeUsedItemType(short id) {
       int i = 0;
       while (i < this.usedItemCount) {
           if (this.usedItems[i].type == id) {
               if (this != GameUtil.player) {
                   this.usedItems[i].release();
               }
               this.usedItems[i] = this.usedItems[this.usedItemCount - 1];
               this.usedItems[this.usedItemCount - 1] = null;
               --this.usedItemCount;
               return;
           } else {
               ++i;
           }
       }

   }

   /**
    * Walks the whole array rather than shotTotal, skipping empty slots.
    */
   public final void drawShots(Graphics g, int cameraX, int cameraY) {
       if (this.shots != null) {
           for (int i = 0; i < this.shots.length; i++) {
               if (this.shots[i] != null) {
                   this.shots[i].draw(g, cameraX, cameraY);
               }
           }
       }
   }

   /**
    * Returns the live row itself, so writes through it change the status; returns null when the
    * type is absent.
    */
   public final int[] findBuff(byte type) {
	   for (int i = 0; i < this.buffCount; i++) {
           if (type == this.buffs[i][0]) {
               return this.buffs[i];
           }
       }
	   return null;
   }

   /**
    * Gives the duration used when an attack adds a status: the item's effectCount in mode 2,
    * otherwise the damageTable entry for the attack type.
    */
   private static int getBaseDamage(BattleUnit attackerUnit, short attackType) {
       if (attackerUnit.mode == 2) {
           return attackerUnit.weapon.effectCount;
       } else {
           return GameUtil.damageTable[attackType];
       }
   }

   /**
    * Returns 0 against type-3 defenders, 1000 for item attacks, and otherwise the attacker's
    * equipped stat at its primary slot, or 0 with nothing equipped.
    */
   public static int getHitBonus(BattleUnit attacker, BattleUnit defender, boolean fromItem) {
	   if (defender.unitType == 3) {
           return 0;
       }
	   if (fromItem) {
           return 1000;
       }
       if (attacker.equipped != null) {
           return attacker.equipped.getStat(attacker.equipped.primaryStatSlot);
       }
	   return 0;
   }

   /**
    * Turns attack against defence into a ratio scaled by 128 and clamped to 32..512, multiplies it
    * by level+5 and hitScale, then applies random spread, weapon-type scaling, status and self-hit
    * factors. Results below 10 are replaced by a small random number. For non-item attacks it also
    * re-equips the attacker, so the attacker's loaded fields can change.
    */
   public static int calcDamage(BattleUnit attacker, BattleUnit defender, Shell shot, int hitScale) {
       int damage;
       if (attacker.mode == 2) {
           damage = attacker.getAttack(false)*GameUtil.weightTable[attacker.weapon.type]>>7;
       } else {
           new StringBuffer().append("子弹绑定武器索引:").append(shot.ownerSlot).toString();
    	  // The shell may come from another skill slot than the one loaded now, so the attack is
    	  // read after loading that slot's weapon.
    	  if (attacker.equipped != attacker.skillSlots[shot.ownerSlot]) {
    		  attacker.equip(attacker.skillSlots[shot.ownerSlot], true);
           }
          
           damage = attacker.getAttack(true);
       }
       new StringBuffer().append("damage 1:").append(damage).toString();
       BattleUnit target = defender;
       int defence = defender.stats[12];
       // Status 17 adds half the defence and status 5 removes half, in that order: 100 becomes
       // 150, then 75.
       if (target.hasBuff((byte)17)) {
           defence += defence >> 1;
       }
       if (target.hasBuff((byte)5)) {
    	   defence -= defence >> 1;
       }
       
       new StringBuffer().append("defence:").append(defence).toString();
       // Defence must be non-zero here. Example: an attack of 200 against a defence of 100 gives
       // 256, which is 2.0 in units of 128.
       int dmgRatio = (damage << 7) / defence;
       if (dmgRatio > 512) {
           dmgRatio = 512;
       } else if (dmgRatio < 32) {
           dmgRatio = 32;
       }

       new StringBuffer().append("multiple7:").append(dmgRatio).toString();

       int level = ((GameUtil.balanceMode?GameUtil.avgLevel:attacker.level) + 5);
       // Example: a ratio of 256, level 10 (giving 15) and hitScale 1000 give 4*256*15*1000 >> 14
       // = 937.
       damage = ((4 * dmgRatio * level) * hitScale) >> 14;
       new StringBuffer().append("damage 2:").append(damage).toString();

       // The spread is one sixteenth either way, so 937 varies by up to 58.
       int dmgVariance = damage >> 4;
       new StringBuffer().append("产生随机数12:").append(GameUtil.nextSeed()).toString();
       damage += GameUtil.seededRandom(-dmgVariance, dmgVariance);
       new StringBuffer().append("damage 3:").append(damage).toString();
       // Only non-item attacks get the equipped weapon's type scaling.
       if (attacker.mode != 2) {
           if (attacker.equipped != null) {
               damage = attacker.equipped.scaleByType(damage);
           }
       }
       new StringBuffer().append("damage 4:").append(damage).toString();
       if(attacker.hasBuff((byte)16)) {//攻击力上升
           damage += damage>>1;
       }
       // A type-5 attacker hitting a unit of another type gets +50%, which stacks after status
       // 16's +50%.
       if (attacker.unitType == 5 && defender.unitType != 5) {
           damage += damage>>1;
       }
       //攻击自己减少伤害
       if(attacker == defender){
    	   // Hitting oneself deals a quarter. A tracking shell deals double when it had a target
    	   // and half when it did not.
    	   damage >>= 2;
       }
       if (shot.tracking) {
           if (shot.hasTarget) {
               damage <<= 1;
           } else {
               damage >>= 1;
           }
       }
       
       // Any result below 10, including a negative one, becomes 2 to 9.
       if (damage < 10) {
           new StringBuffer().append("产生随机数13:").append(GameUtil.nextSeed()).toString();
           damage = 2 + (GameUtil.nextRandom() & 0x7);
       }
       new StringBuffer().append("damage 5:").append(damage).toString();

       return damage;
   }

   /**
    * Only type 0 has a value: one eighth of the target's maxHp, so 800 gives 100 per application.
    */
   private static int getBuffValue(BattleUnit targetUnit, short buffType) {
	   if (buffType == 0) {
           return targetUnit.maxHp>>3;
       }

       return 0;
       
   }

   /**
    * nextRandom & 0x7f gives 0 to 127, and the hit is a crit when that is at most 10 + stats[9].
    * The base therefore gives 11 chances in 128, and stats[9] = 20 gives 31 in 128.
    */
   public static boolean rollCrit(BattleUnit attackerUnit) {
       int critChance = 10 + attackerUnit.stats[9];
       new StringBuffer().append("产生随机数14:").append(GameUtil.nextSeed()).toString();
       if((GameUtil.nextRandom() & 0x7f) <= critChance){
    	   return true;
       } else {
    	   return false;
       }
   }

   /**
    * Decodes with the current GameUtil.xorKey, so HP must have been stored with the same key.
    */
   public final int getHp() {
       return this.hpXored ^ GameUtil.xorKey;
   }

   /**
    * Type-5 units attack with the equipped weapon's power (its balance damage in balance mode)
    * plus stats[8], or stats[8] alone without a weapon; a non-shell attack uses baseDamage. Other
    * types use baseValues[equipIndex], which only initFromTemplate fills.
    */
   private int getAttack(boolean shot) {
	   if (this.unitType == 5) {
           if (shot) {
               if (this.equipped == null) {
                   return this.stats[8];
               } else if (GameUtil.balanceMode) {
            	   new StringBuffer().append("Damage:").append(this.equipped.getPower()).append(" BalanceDamage:").append(this.equipped.getBalanceDamage())
            	           .append("   equipAndSkillData[s.ATTRIBUTE_TYPE_DAMAGE]:").append(stats[8]).toString();
            	   return this.equipped.getBalanceDamage() + stats[8];
               } else {
                   new StringBuffer().append("weapon.getDamage():").append(this.equipped.getPower())
                           .append("   equipAndSkillData[s.ATTRIBUTE_TYPE_DAMAGE]:").append(stats[8]).toString();
                   return this.equipped.getPower() + stats[8];
               }
           } else {
               return baseDamage;
           }
       } else if (this.unitType == 6) {
    	   return baseValues[equipIndex];
       } else {
    	   return baseValues[equipIndex];
       }
   }

   /**
	 * 根据模板和等级初始化单位属性
	 */
   public final void initFromTemplate(EnemyTemplate template, short level) {   
	   // Level-scaled values use growth * level >> 7. For example, a base HP of 100 with growth
	   // 256 at level 10 gives 100 + 20 = 120.
	   id = template.getRecordId();
       label = template.label;

       this.level = level;

       //HP
       this.setHp(template.baseHp + (template.hpGrowth * this.level>>7));   
       this.maxHp = this.getHp();
       
       stats = new short[32];
       stats[20] =  (short) (template.paddingRight * this.level >> 7);
       stats[21] =  (short) (template.paddingTop * this.level >> 7);
       stats[22] =  (short) (template.marginRight * this.level >> 7);
       stats[23] =  (short) (template.marginBottom * this.level >> 7);
       stats[24] =  (short) (template.marginLeft * this.level >> 7);
       stats[25] =  (short) (template.paddingBottom * this.level >> 7);
       stats[26] =  (short) (template.marginTop * this.level >> 7);
       stats[27] =  (short) (template.paddingLeft * this.level >> 7);
       stats[12] = (short) (template.baseDefence + (template.defenceGrowth * this.level>>7));

       // selectEquip later reads these four ids by index.
       equipIds = new int[4];
       equipIds[0] = template.soundId;
       equipIds[1] = template.timeout;
       equipIds[2] = template.repeatCount;
       equipIds[3] = template.duration;
       
      
       // Each attack value adds its own growth to the shared template baseDamage.
       baseValues = new short[12];       
       baseValues[0] = (short) (template.baseDamage + (template.scale*this.level>>7));
       baseValues[1] = (short) (template.baseDamage + (template.strokeWidth*this.level>>7));  
       baseValues[2] = (short) (template.baseDamage + (template.shapeId*this.level>>7));
       baseValues[3] = (short) (template.baseDamage + (template.extraId*this.level>>7));

       baseValues[4] = (short) template.rotation;
       // Entries 8 to 11 are only filled when the matching mode is not negative, and otherwise
       // stay 0.
       if (template.rotation >= 0) {
           baseValues[8] =  (short) (template.originX + (template.originY*this.level>>7));
       }
       baseValues[5] = (short) template.wrapMode;
       if (template.wrapMode >= 0) {
           baseValues[9] =  (short) (template.lineSpacing + (template.wrapWidth*this.level>>7));
       }
       baseValues[6] = (short) template.strokeMode;
       if (template.strokeMode >= 0) { 
           baseValues[10] =  (short) (template.strokeX + (template.strokeY*this.level>>7));
       }
       baseValues[7] = (short) template.extraMode;
       if (template.strokeMode >= 0) { 
           baseValues[11] =  (short) (template.strokeX + (template.strokeY*this.level>>7));
       }

   }

   /**
	 * 从数据流读取单位属性
	 */
   public final void readBattleStats(DataInputStream dis) {
       
	  // Reads, in order: 32 stats, an HP int, base HP, AP and DP, the level, then four bonuses
	  // added to stats 8, 12, 9 and 13. Derived values are computed between the level and the
	  // bonuses. An exception is printed and leaves the unit partly filled.
	  try{
        unitType = 5;
        
        stats = new short[32];
        for (int i = 0; i < 32; i++) {
            this.stats[i]=GameUtil.readShortCounted(dis);
        }
        // Between here and setHp below, the field holds plain HP rather than a masked value.
        hpXored = GameUtil.readIntCounted(dis);
        
        new StringBuffer().append("nowLife :").append(getHp()).toString();
        
        baseHp = GameUtil.readShortCounted(dis);
        new StringBuffer().append("unitBaseHP: ").append(this.baseHp).toString();
        baseAp = GameUtil.readShortCounted(dis);
        new StringBuffer().append("unitBaseAP: ").append(this.baseAp).toString();
        baseDp = GameUtil.readShortCounted(dis);
        new StringBuffer().append("unitBaseDP: ").append(this.baseDp).toString();

        level = GameUtil.readShortCounted(dis);
        new StringBuffer().append("level").append(level).toString();
        int param = 0;
        if(GameUtil.balanceMode){
        	 // Level ratio scaled by 256. Example: avgLevel 20 at level 10 gives 25 * 256 / 15 =
        	 // 426, so stats grow about 1.66 times.
        	 param = ((GameUtil.avgLevel + 5) << 8) / (level + 5);
        	 new StringBuffer().append("equipAndSkillData[s.ATTRIBUTE_TYPE_LIFE]").append(this.stats[11]).append("  param")
        	         .append(param).toString();
        	 this.hpXored = 200 + (GameUtil.avgLevel << 4) + (this.stats[11] * param >> GameUtil.ruleTable[0]);
        }
        
        
        if(GameUtil.balanceMode){       	
        	baseAp = (short) (baseAp * param >> 8);
        	baseDp = (short) (baseDp * param >> 8);
        	baseHp = (short) ((baseHp * param >> 8) + this.stats[17]);
        	// Operator precedence makes this (avgLevel - level) << ruleTable[2], so units below
        	// the average level gain HP.
        	this.hpXored += (baseHp >> GameUtil.ruleTable[1]) + (GameUtil.avgLevel - level << GameUtil.ruleTable[2]);        	
        }

        
        // The plain HP value is masked only at this point.
        setHp(this.hpXored);
        this.slotLimit = (byte)(this.stats[14] + 3);
        // maxAp is taken from stats[13] before the stream bonus to stats[13] is added at the end.
        this.maxAp = (short)(this.stats[13] + 500);
        this.apValue = this.maxAp;
        if(GameUtil.balanceMode){
        	maxHp = this.getHp();
        }else{
            // + binds tighter than <<, so this is stats[11] + 192 + 2*(baseHp + stats[17]) +
            // 8*level.
            this.maxHp = this.stats[11] + 192 + (baseHp  + this.stats[17] << 1) + 8 * level;
        }
        new StringBuffer().append("finalMaxLife:").append(this.maxHp).toString();
        
        // This is 48 + 2*(baseAp + stats[18]) + 2*level, with the average level used in balance
        // mode.
        this.baseDamage = 48 + (this.baseAp + this.stats[18] << 1) + 2 * (GameUtil.balanceMode?GameUtil.avgLevel:level);
        // The excess over ruleTable[5] is quartered: with a cap of 300, a raw 400 becomes 325.
        if(this.baseDamage > GameUtil.ruleTable[5]){
        	this.baseDamage = GameUtil.ruleTable[5] + (( this.baseDamage - GameUtil.ruleTable[5]) >> 2);
        }
        
        if(GameUtil.balanceMode){
        	this.stats[8] = (short)(this.baseDamage + GameUtil.ruleTable[7] + (this.stats[8] >> GameUtil.ruleTable[3]));        	
        }else{
        	this.stats[8] += this.baseDamage;
        }
        new StringBuffer().append("unitBaseDamage:").append(this.baseDamage)
                .append("   equipAndSkillData[s.ATTRIBUTE_TYPE_DAMAGE]:").append(this.stats[8]).toString();

        // Same shape and soft cap as baseDamage, using baseDp, stats[19] and ruleTable[6].
        baseDefence = 48 + ( this.baseDp + this.stats[19] << 1) + 2 * (GameUtil.balanceMode?GameUtil.avgLevel:level);
        if( baseDefence >  GameUtil.ruleTable[6]){
        	baseDefence = GameUtil.ruleTable[6] + ((baseDefence - GameUtil.ruleTable[6]) >> 2);
        }

        if(GameUtil.balanceMode){
        	int dPoliciesLevel = GameUtil.ruleTable[8] + (GameUtil.avgLevel << 3);
            this.stats[12] = (short) ((this.stats[12] >> GameUtil.ruleTable[4]) + dPoliciesLevel);
        }   
		this.stats[12] += baseDefence;
        new StringBuffer().append("unitBaseDefence:").append(baseDefence)
                .append("   equipAndSkillData[s.ATTRIBUTE_TYPE_DEFENCE]").append(this.stats[12]).toString();
        

        // The trailing bonuses are added after all derived values, so they never pass through the
        // soft caps.
        this.stats[8] += GameUtil.readShortCounted(dis);
        this.stats[12] += GameUtil.readShortCounted(dis);
        this.stats[9] += GameUtil.readShortCounted(dis);
        this.stats[13] += GameUtil.readShortCounted(dis);
        
        new StringBuffer().append("name").append(label).append("|lv:").append(level).append("|平均lv:")
                .append(GameUtil.avgLevel).append("|HP:").append(getHp()).append("|攻").append(this.stats[8]).append("|防")
                .append(this.stats[12]).toString();
        

	   }  catch(Exception ex){ex.printStackTrace();}
         
   }
   
   /**
    * The first status-18 row absorbs the hit: it heals the damage, shows a + number and uses one
    * charge, and the row and its effect go when the charges reach 0. Returns true so the caller
    * skips damage; a value of 2 absorbs two hits.
    */
   private boolean tryShield(int damage) {
       for (int i = 0; i < this.buffCount; i++) {
           if (this.buffs[i][0] == 18) {
               this.restoreHp(damage);
               EffectPool.create((byte) 23, this, (byte) 0, 0, 0, '+' + String.valueOf(damage), damage, 1, (byte) 1);
               EffectPool.create((byte) 10, this, (byte) 1, 0, 0, null, 0, 1, (byte) 0);
               --this.buffs[i][2];
               if (this.buffs[i][2] == 0) {
                   removeBuff(i);
                   EffectPool.removeKind(this, (byte)18);
               }
               
               return true;
           }
       }
       return false;
   }

   public final boolean hasBuff(byte type) {
       for (int i = 0; i < this.buffCount; i++) {
           if (type == this.buffs[i][0]) {
               return true;
           }
       }
       return false;
   }


   /**
    * 读取武器信息
    */
   public final void equip(EquipmentItem equip, boolean apply) {
       // Type-5 units change their look from the item's weight and slot. Types 0 and 3 remember
       // the item's slotIndex for getAttack. With apply false, only the selected weapon slot is
       // recorded, for a preview.
       int maxEnhanced;
       if (this.unitType == 5) {
           GameUtil.scratch[0] = equip.getWeight();
           GameUtil.scratch[1] = equip.getSlot();
           this.applyValues(4, GameUtil.scratch);
           
           new StringBuffer().append(label).append("变换武器形象(4):").append(equip.staticEntry.iconFrame).toString();
       }

       if (unitType == 3 || unitType == 0) {
           this.equipIndex = equip.slotIndex;
       }

       if (apply) {
           this.equipped = equip;
           StageData table = this.equipped.getTable();
           // The loaded fields here are all that releaseShots reads, so equip must run before each
           // volley.
           this.trackRange = table.score<<7;
           this.mode = table.mode;
           int enhanced = this.equipped.getTotalPower() + this.stats[10];
           switch (this.equipped.staticEntry.colCount) {
               case 8:
            	   this.shieldDamage = (byte) this.equipped.staticEntry.stats[10];
                   break;
               default:
            	   // Weapon power plus stats[10], clamped: 12 becomes 9 and 0 becomes 1.
            	   this.shieldDamage = (byte) (enhanced > 9 ? 9:(enhanced < 1 ? 1 : enhanced));
                   break;
           }
           
           this.burstCount = this.equipped.sizeClass;
           this.splitCount = this.equipped.rarity;
           this.shellKind = table.tier;
           this.homing = this.equipped.isRanged;
           this.bulletGroup = table.tileSize;
           this.trailIdA = table.volume;
           this.scatter = (short) table.speedA;
           this.subBulletGroup = table.extra;
           maxEnhanced = this.equipped.getMaxPower() + this.stats[10];
           this.subExplosion = (short) (maxEnhanced > 9 ? 9 : (maxEnhanced < 1 ? 1 : maxEnhanced));
           this.trailIdB = (short) table.gender;
           this.explosion = (byte) table.gravity;
           this.equipType = this.equipped.primaryStatSlot;

       } else {
           GameUtil.selectedWeaponSlot = equip.slot;
       }

   }

   /**
    * With apply true, the item is recorded as used, and the result is false only for the attack
    * item types. With apply false, it only previews: it sets the selected item slot and returns
    * false for those same types.
    */
   public final boolean useItem(ItemStack item, boolean apply) {
      boolean result = true;
      if (apply) {
          if (this.usedItems == null) {
              this.usedItems = new ItemStack[10];
          }
          // Only the player's inventory priority is updated.
          if (this == GameUtil.player) {
              Inventory.getInstance().updatePriority(item);
          }
          switch (item.type) {
              case 0:
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
              case 6:
              case 7:
              case 9:
              case 10:
              case 11:
              case 12:
              case 13:
              case 14:
              case 19:
              case 25:
                  // Attack items replace any used item of types 15, 16, 23 and 24, are appended,
                  // change the unit's look and return false.
                  this.explosion = 10;
                  this.removeUsedItemType((short) 16);
                  this.removeUsedItemType((short) 15);
                  this.removeUsedItemType((short) 23);
                  this.removeUsedItemType((short) 24);
                  this.usedItems[this.usedItemCount] = item;
                  ++this.usedItemCount;
                  result = false;
                  GameUtil.scratch[0] = 108;
                  GameUtil.scratch[1] = 15;
                  this.applyValues(4, GameUtil.scratch);
                  return result;
              case 15:
              case 16:
              case 23:
              case 24:
                  // These types replace an earlier one of the same type (at most one is removed)
                  // before being appended.
                  this.removeUsedItemType(item.type);
                  break;
              case 17:
              case 18:
              case 20:
              case 21:
              case 22:
                  break;
              // Other types are not recorded, and the call returns true.
              default:
                  return result;
          }
          // No room check here: usedItems has 10 slots.
          this.usedItems[this.usedItemCount] = item;
          ++this.usedItemCount;
      } else {
    	  GameUtil.selectedItemSlot = item.slot;
    	  switch (item.type) {
	           case 0:
	           case 1:
	           case 2:
	           case 3:
	           case 4:
	           case 5:
	           case 6:
	           case 7:
	           case 9:
	           case 10:
	           case 11:
	           case 12:
	           case 13:
	           case 14:
	           case 19:
	           case 25:
	        	    result = false;
	        	    GameUtil.scratch[0] = 108;
	                GameUtil.scratch[1] = 15;
	                this.applyValues(4, GameUtil.scratch);
	                break;
	           case 15:
	           case 16:
	        	   result = true;
	        	   break;
	           case 17:
	           case 18:
	           case 20:
	           case 22:
	        	   result = true;
	        	   break;
	           default:
	        	   break;
	       }
      }

      return result;
   }

   public final void setHp(int newHp) {
       this.hpXored = newHp ^ GameUtil.xorKey;
   }

   /**
    * Masks with the caller's key; getHp decodes with GameUtil.xorKey, so the two must match.
    */
   public final void setHpXor(int newHp, int key) {
       this.hpXored = newHp ^ key;
   }

   /**
    * Changes the animation first, then runs the entry effects for the state only when it really
    * changes.
    */
   public final void setState(byte state) {
       int sig;
       // Actions 5, 8 and 6 are not interrupted. State 8 maps to action 6, and state 27 keeps the
       // current action.
       if ((sig = this.getActionIndex()) != 5 && sig != 8 && sig != 6) {
           if (state == 8) {
               this.setAction(6);
           } else if (state != 27) {
               this.setAction(state);
           }
       }
       if (this.state != state) {
           this.state = state;
           // Every new state clears falling; only state 2 turns it back on.
           this.falling = false;
           switch (this.state) {
               case 0: {
            	   this.velX = 0;
            	   this.velY = 0;
            	   break;
               }
	           case 1:
	           {
	        	   this.velY = 0;
	        	   break;
	           }
               case 2: {
                   this.turnCounter = 0;
                   this.falling = true;
                   // While the battle scene is in, or just left, its state 4, entering states 2
                   // and 5 stops the unit shooting.
                   if(GameCanvas.getInstance().battleScene.state == 4 || GameCanvas.getInstance().battleScene.previousState ==4){
               	    this.shooting = false;
               	   }
                   new StringBuffer().append(this.posX).append(",").append(this.posY).toString();
                   if (GameUtil.targetUnit != null && GameUtil.targetUnit.owner == GameUtil.player && this == GameUtil.player) {
                       GameUtil.pendingRedraw = true;
                   }

                   if (GameUtil.viewMode == 1 && !this.hold) {
                       this.velX = 0;
                   }
                   break;
               }
               case 3:
            	   this.velX = 0;
            	   this.velY = 0;
            	   this.hold = false;
            	   break;
               
               case 4: {
            	   this.velY = 0;
            	   this.hold = false;
            	   break;
               }
               case 5: {
                   if(GameCanvas.getInstance().battleScene.state == 4 || GameCanvas.getInstance().battleScene.previousState ==4){
                       this.shooting = false;
                   }
                   break;
               }
               case 8: {
	        	   this.velX = 0;
	        	   // this.state is already 8 here, so applyDamage drains the remaining HP to 0
	        	   // without playing the hit animation.
	        	   this.applyDamage(getHp());
	        	   this.shooting = false;
	        	   this.removeBasicBuffs();
	        	   if (this.getActionIndex() != 8 && this.getActionIndex() != 5) {
	            	   this.setAction(6);
	               }
	        	   break;
	           }
              case 27: {
	        	   this.stepCount = 0;
	        	   // A knockback pushes the unit at 512 per frame in the direction it faces; tick
	        	   // ends it after maxSteps frames.
	        	   if(this.facing == 1){
	        		   new StringBuffer().append(label).append(":向右退速度为4 (").append(posX).append(",").append(posY).append(")").toString();
	        		   velX = 512;
	        	   }else{
	        		   new StringBuffer().append(label).append(":向左退速度为4 (").append(posX).append(",").append(posY).append(")").toString();
	        		   velX = -512;
	        	   }
            	   break;
           }
  
           }
       }
   }
   
   /**
    * Applies the damage, then shows the number with effect 22 for crits and effect 21 otherwise.
    */
   private void takeDamage(int damage, boolean critical) {
       this.applyDamage(damage);
       if(this.shooting){
    	   new StringBuffer().append(label).append("在位置1被打后仍然可以攻击").toString();
       }
       if (critical) {
           EffectPool.create((byte) 22, this, (byte) 0, 0, 0, '-' + String.valueOf(damage), damage, 1, (byte) 1);
       } else {
           EffectPool.create((byte) 21, this, (byte) 0, 0, 0, '-' + String.valueOf(damage), damage, 1, (byte) 1);
       }
   }

   /**
    * Clamps damage to current HP so HP never goes below zero, and cancels remaining volleys. A
    * living unit plays the hit action, and any attack in states 7 or 18 to 26 is broken off to
    * state 3.
    */
   private void applyDamage(int damage) {
	   new StringBuffer().append(label).append(":").append(damage).toString();
	   if(GameCanvas.getInstance().battleScene.state == 4 || GameCanvas.getInstance().battleScene.previousState ==4){
		   new StringBuffer().append(label).append("已经无攻击").toString();
		   this.shooting = false;
	   }
       if (damage > this.getHp()) {
           damage = this.getHp();
       }
       this.shotCount = 0;
       this.setHp(this.getHp() - damage);
       
       if (this.state != 8) {
           this.setAction(5);
           if (this.state == 7 || this.state >= 18 && this.state <= 26) {
               this.setState((byte) 3);
           }
       }
       this.updateHpRatio();
   }

   public final void updateHpRatio() {
       // Integer result; maxHp must be non-zero.
       this.hpPercent = (short) (this.getHp() * GameUtil.hpScale / this.maxHp);
   }

   public final void updateApRatio() {
       this.apPercent = (short) (this.apValue *GameUtil.apScale / GameUtil.apMax);
   }


   /**
    * 移动单位
    */
   public final void tick() {
	   // Moves the unit one frame. Only view modes 0 and 1 move it, and only view mode 1 drives
	   // attack, hit and death animations.
	   this.prevX = this.posX;
       this.prevY = this.posY;
       // During a knockback, facing does not follow velX, so the unit is pushed back without
       // turning.
       if (this.state != 27) {
           if(velX > 0) {
                this.setDirection((byte) 1);
           }
           else if( velX < 0) {
                this.setDirection((byte) 0);
           }
       }

       switch(GameUtil.viewMode){
       	case 0:
       		this.posX += this.velX;
           	this.posY += this.velY;
           	stepX = this.velX;
           	stepY = this.velY;
               // View mode 0 derives the state from velocity: moving sideways changes 0 to 1,
               // stopping changes 1 to 0, and any vertical speed means state 2.
               if(this.velX != 0) {
                   if(this.state == 0) {
                       this.setState((byte) 1);
                   }

                   if(this.velX > 0) {
                        this.setDirection((byte) 1);
                   }
                   else if(this.velX < 0) {
                        this.setDirection((byte) 0);
                   }
               } else if(this.state == 1) {
                   this.setState((byte) 0);
               }

               if(this.velY != 0 && this.state != 2) {
                   this.setState((byte) 2);
               }

               // Gravity adds to velY each frame, capped at 2048.
               if(this.falling) {
                   this.velY += GameUtil.gravity;
                   if(this.velY > 2048) {
                       this.velY = 2048;
                   }
               }

               this.nextFrame();
       		break;
       	case 1:
       		this.posX += this.velX;
           	this.posY += this.velY;
           	stepX = this.velX;
           	stepY = this.velY;
           	
       		// Statuses 3 and 2 stop the unit shooting every frame.
       		if(this.hasBuff((byte) 3) || this.hasBuff((byte) 2)) {
            	this.shooting = false;
            }
       		if(this.falling) {
                this.velY += GameUtil.gravity;
                if(this.velY > 2048) {
                    this.velY = 2048;
                }
            }

            // Status 3 freezes the animation, except for a dead unit.
            if(!this.hasBuff((byte) 3) || this.state == 8) {
            	switch( this.getActionIndex()) {
	            	case 2:
	            		 ++this.turnCounter;
	            		 if(!this.hold) {
	                         this.velX = 0;
	                     }            		
	                    this.nextFrame();
	            		break;
            		case 3:
            			this.nextFrame();
            			break;
            		case 4:
                         if(this.velX == 0) {
                             this.setState((byte)3);
                         }
                        this.nextFrame();
                 		break;
            		// When the hit animation ends, the unit returns to its state's action. A dead
            		// unit goes to action 6, and a knockback goes to action 3.
            		case 5: {
            			 switch(state){
                             case 0:
                                 if(this.advanceFrame()){                            	
                                     this.setAction(this.state);
                                 }
                                 break;
                             case 2:
                                 if(this.advanceFrame()) {
                                     this.setAction(this.state);
                                 }
                                 break;
                             case 8: {
                                 if(this.advanceFrame()) {
                                     this.setAction(6);
                                 }
                                 break;
                             }
                             case 27:{
                            	 if(this.advanceFrame()) {
                            		 this.setAction(3);
                            	 }
                            	 break;
                             }
                             default:
                                 if(this.advanceFrame()) {
                                    this.setAction(this.state);
                                 }
                             }
                             break;
            		}
            		// When action 6 ends, type-5 units return to their state's action, and other
            		// types lose canAct.
            		case 6: {
            			if(this.advanceFrame()){ 
            				if(this.unitType == 5){
            					this.setAction(state);
            				}else{
            					this.canAct = false;
                             }
            			}
                        break;
            		}                         	
            		case 7:
            		case 18:
	            	case 19:
	            	case 20:
	            	case 21:
	            	case 22:
	            	case 23:
	            	case 24:
	            	case 25:
	            	case 26: {
	             		// attackDone was set by the previous frame. If the unit is still shooting,
	             		// the animation loops to frame 0 for the next volley; otherwise the attack
	             		// ends in state 3.
	             		if(attackDone){                         
                             if(!this.shooting){
                            	 this.setState((byte) 3);
                              }else{
                                 this.setFrameIndex(0);
                              }
	                    	  
                          }else{                  
                             attackDone = false;
                             switch( this.unitType){
                                 case 0:
                                 case 3:
                                    // Types 0 and 3 fire every slot on frames with a bounds part,
                                    // equipping each slot before its row is released.
                                    if(this.getBoundsPart() > 0 && this.shooting) {
                                    	for (int i = 0; i < this.slotCount; ++i) {
       	                                     this.equip(this.skillSlots[i], true);	                                         
       	                                     this.releaseShots(i);                                        
       	                                }
                                    }
                                    break;
                                 case 5: {           	  
                                     // Type 5 fires only on frame 4, from slot 0.
                                     if(this.frameIndex == 4){
                                    	 if(this.skillSlots != null)
                                    		 {
                                    		 if( this.skillSlots[0] != null)
                                    		 this.equip(this.skillSlots[0], true);
                                    		 if(this== GameUtil.player && GameUtil.player.firstShotPending){
                                    			 GameUtil.player.firstShotPending = false;
                                    			 GameUtil.player.usedEquipment = true;
                                    			 Inventory.getInstance().updatePriority(this.equipped);   
                                    		 }
                                    		 }
                                    	 this.releaseShots(0);
                                     }
                                  	  break;
                                    }
                             }
	                    	  
	                     }
	                     // Records whether this frame finished the attack animation, for the next
	                     // call.
	                     attackDone = this.advanceFrame(); 	                 
	                     break;
	            	}
	            	case 9:
	            	case 10:
	            	case 11:
	            	case 12:
	            	case 13:
	            	case 14:
	            	case 15:
	            	case 16:
	            	case 17:{
	            		this.nextFrame();
	                    break;
	            	}
	            		
	            	default: {
	            		this.nextFrame();
	            		break;
	            	}
            	}
            }  
       		// stepCount counts knockback frames; at maxSteps the unit returns to state 3.
       		if(this.state == 27){
       			this.stepCount++;
       			new StringBuffer().append(label).append("击退状态第").append(stepCount).append("帧(").append(posX).append(",").append(posY).append(")").toString();
       			if(this.stepCount>=maxSteps){
       				new StringBuffer().append(label).append("从击退状态恢复(").append(stepCount).append("/").append(maxSteps).append(") : ").append(posX).append(",").append(posY).toString();
       				this.setState((byte) 3);
       			}
       		}
       		
       		break;
       default:break;
       }       
   }

   /**
    * Drops the array when no live shell remains and the unit is not shooting. Otherwise it ticks
    * each shell and swap-removes finished ones, stepping back so the shell moved into the gap is
    * ticked too.
    */
   public final void cleanShots() {
       int i;
       if (this.shots != null) {
           i = 0;
           for (int i2 = 0; i2 < this.shotTotal; i2++) {
               if (this.shots[i2] != null) {
                   i = 1;
                   break;
               }
           }

           if (i == 0 && !this.shooting) {
               this.shots = null;
           }
       }

       if (this.shots != null) {
           for (i = 0; i < this.shotTotal; i++) {
               if (this.shots[i] != null) {
                   this.shots[i].tick();
                   if (this.shots[i].done) {
                       this.shots[i] = this.shots[this.shotTotal - 1];
                       this.shots[this.shotTotal - 1] = null;
                       --this.shotTotal;
                       --i;
                   }
               }
           }

       }
   }

   /**
    * Lowers AP by 18 per call, never below 0, and returns false once AP was already empty. For
    * example, 30 becomes 12, then 0, then the next call returns false.
    */
   public final boolean decayAp() {
       if (this.apValue > 0) {
           this.apValue -= 18;
           if (this.apValue < 0) {
               this.apValue = 0;
           }

           this.updateApRatio();
           return true;
       }
       return false;
   }

   /**
    * Every constructor sets the same defaults: all capability flags true, mode 1, trail ids -1 (no
    * trail in updateTrails), targetIndex -1 and shieldDamage 6. This one passes a fixed 6 to
    * Actor.
    */
   public BattleUnit(byte unitType) {
       super((byte)6);
       this.weapon = null;
       this.hold = false;
       this.targetIndex = -1;
       this.stepCount = 0;
       this.maxSteps = 0;
       this.shownHpPercent = 0;
       this.hpPercent = 0;
       this.apPercent = 0;
       this.canAct = true;
       this.canSkill = true;
       this.canMove = true;
       this.canSee = true;
       this.canAttack = true;
       this.canTurn = true;
       this.equipped = null;
       this.slotLimit = 0;
       this.maxAp = 0;
       this.apValue = 0;
       this.attacked = false;
       this.facing = 0;
       this.angle = 0;
       this.shotSize = 0;
       this.shots = null;
       this.shotCount = 0;
       this.burstCount = 0;
       this.splitCount = 0;
       this.shellKind = 1;
       this.shotTotal = 0;
       this.mode = 1;
       this.shieldDamage = 6;
       this.usedItems = null;
       this.usedItemCount = 0;
       this.shooting = false;
       this.itemTargetId = 0;
       this.homing = false;
       this.trackRange = 0;
       this.bulletGroup = 0;
       this.trailIdA = -1;
       this.scatter = 30;
       this.subBulletGroup = 0;
       this.subExplosion = 0;
       this.trailIdB = -1;
       this.trailLengthB = 0;
       this.explosion = 0;
       this.recordX = 0;
       this.recordY = 0;
       this.turnCounter = 0;
       this.drawIndex = 0;
   }

   /**
    * Same defaults, with the sprite and unit type passed to Actor.
    */
   public BattleUnit(Sprite sprite, byte unitType) {
       super(sprite, unitType);
       this.weapon = null;
       this.hold = false;
       this.targetIndex = -1;
       this.stepCount = 0;
       this.maxSteps = 0;
       this.shownHpPercent = 0;
       this.hpPercent = 0;
       this.apPercent = 0;
       this.canAct = true;
       this.canSkill = true;
       this.canMove = true;
       this.canSee = true;
       this.canAttack = true;
       this.canTurn = true;
       this.equipped = null;
       this.slotLimit = 0;
       this.maxAp = 0;
       this.apValue = 0;
       this.attacked = false;
       this.facing = 0;
       this.angle = 0;
       this.shotSize = 0;
       this.shots = null;
       this.shotCount = 0;
       this.burstCount = 0;
       this.splitCount = 0;
       this.shellKind = 1;
       this.shotTotal = 0;
       this.mode = 1;
       this.shieldDamage = 6;
       this.usedItems = null;
       this.usedItemCount = 0;
       this.shooting = false;
       this.itemTargetId = 0;
       this.homing = false;
       this.trackRange = 0;
       this.bulletGroup = 0;
       this.trailIdA = -1;
       this.scatter = 30;
       this.subBulletGroup = 0;
       this.subExplosion = 0;
       this.trailIdB = -1;
       this.trailLengthB = 0;
       this.explosion = 0;
       this.recordX = 0;
       this.recordY = 0;
       this.turnCounter = 0;
       this.drawIndex = 0;
   }

   /**
    * Actor reads its own part from the stream, then the same defaults are applied.
    */
   public BattleUnit(DataInputStream ds) {
       super(ds);
       this.weapon = null;
       this.hold = false;
       this.targetIndex = -1;
       this.stepCount = 0;
       this.maxSteps = 0;
       this.shownHpPercent = 0;
       this.hpPercent = 0;
       this.apPercent = 0;
       this.canAct = true;
       this.canSkill = true;
       this.canMove = true;
       this.canSee = true;
       this.canAttack = true;
       this.canTurn = true;
       this.equipped = null;
       this.slotLimit = 0;
       this.maxAp = 0;
       this.apValue = 0;
       this.attacked = false;
       this.facing = 0;
       this.angle = 0;
       this.shotSize = 0;
       this.shots = null;
       this.shotCount = 0;
       this.burstCount = 0;
       this.splitCount = 0;
       this.shellKind = 1;
       this.shotTotal = 0;
       this.mode = 1;
       this.shieldDamage = 6;
       this.usedItems = null;
       this.usedItemCount = 0;
       this.shooting = false;
       this.itemTargetId = 0;
       this.homing = false;
       this.trackRange = 0;
       this.bulletGroup = 0;
       this.trailIdA = -1;
       this.scatter = 30;
       this.subBulletGroup = 0;
       this.subExplosion = 0;
       this.trailIdB = -1;
       this.trailLengthB = 0;
       this.explosion = 0;
       this.recordX = 0;
       this.recordY = 0;
       this.turnCounter = 0;
       this.drawIndex = 0;
   }

   /**
    * Same defaults, using Actor's no-argument constructor.
    */
   public BattleUnit() {
       this.weapon = null;
       this.hold = false;
       this.targetIndex = -1;
       this.stepCount = 0;
       this.maxSteps = 0;
       this.shownHpPercent = 0;
       this.hpPercent = 0;
       this.apPercent = 0;
       this.canAct = true;
       this.canSkill = true;
       this.canMove = true;
       this.canSee = true;
       this.canAttack = true;
       this.canTurn = true;
       this.equipped = null;
       this.slotLimit = 0;
       this.maxAp = 0;
       this.apValue = 0;
       this.attacked = false;
       this.facing = 0;
       this.angle = 0;
       this.shotSize = 0;
       this.shots = null;
       this.shotCount = 0;
       this.burstCount = 0;
       this.splitCount = 0;
       this.shellKind = 1;
       this.shotTotal = 0;
       this.mode = 1;
       this.shieldDamage = 6;
       this.usedItems = null;
       this.usedItemCount = 0;
       this.shooting = false;
       this.itemTargetId = 0;
       this.homing = false;
       this.trackRange = 0;
       this.bulletGroup = 0;
       this.trailIdA = -1;
       this.scatter = 30;
       this.subBulletGroup = 0;
       this.subExplosion = 0;
       this.trailIdB = -1;
       this.trailLengthB = 0;
       this.explosion = 0;
       this.recordX = 0;
       this.recordY = 0;
       this.turnCounter = 0;
       this.drawIndex = 0;
   }

   /**
    * A duration of 0 ignores the call. Types 0 to 7 are exclusive: adding one removes any other of
    * them, so at most one is live. Types 15 to 18 and 20 to 23 replace an earlier row of the same
    * type. Type 19 and unlisted types add nothing. There is no room check against the 10 rows.
    */
   public final void addBuff(byte buffType, int effectId, int value, int rounds) {
       if (rounds == 0) {
           return;
       }

       if (buffType >= 0 && buffType <= 7 && GameUtil.isFlagSet(GameUtil.debugFlag_BUFF)) {
           GameUtil.addYellowMessage(new StringBuffer().append(this.label).append(GameUtil.getStringById(253)).append(GameUtil.buffNames[buffType])
                   .append(GameUtil.getStringById(254)).toString());
       }

       new StringBuffer().append(this.label).append("添加BUFF:").append(buffType).toString();
       switch (buffType) {
           case 0:
           case 1:
           case 2:
           case 4:
           case 5:
           case 6:
           case 7:
               this.removeBasicBuffs();
               EffectPool.spawn(buffType, this, 0, 0, null, 0);
               this.buffs[buffCount][0] = buffType;
               this.buffs[buffCount][1] = effectId;
               this.buffs[buffCount][2] = value;
               this.buffs[buffCount++][3] = rounds;
               break;
           case 3:
               this.removeBasicBuffs();
               EffectPool.spawn(buffType, this, 0, 0, null, 0);
               this.buffs[buffCount][0] = buffType;
               this.buffs[buffCount][1] = effectId;
               this.buffs[buffCount][2] = value;
               this.buffs[buffCount++][3] = rounds;
               // Type 3 also plays the hit action and breaks off any attack in states 7 or 18 to
               // 26.
               if (this.state != 8) {
                   this.setAction(5);
                   if (this.state == 7 || this.state >= 18 && this.state <= 26) {
                       this.setState((byte) 3);
                       this.setAction(5);
                   }
               }
               break;
           case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            	  EffectPool.removeKind(this, buffType);
            	  this.removeBuffType(buffType);
                EffectPool.spawn(buffType, this, 0, 0, null, 0);               
                this.buffs[buffCount][0] = buffType;
                this.buffs[buffCount][1] = effectId;
                this.buffs[buffCount][2] = value;
                this.buffs[buffCount++][3] = rounds;
                break;
               
           case 19:
               break;
       }
       
   }
   
   
	/**
	 * 更新效果
	 */
   public final void updateTrails() {
      // A trail is active when its id is not -1. Its length is ((seed & 0xF) >> 1) + 1, so 1 to 8;
      // a seed value of 13 gives 7.
      if(this.trailIdA != -1) {
         this.hasTrailA = true;
         this.trailLengthA = (byte)(((GameUtil.nextSeedValue(this.trailIdA) & 0xF) >> 1) + 1);
      } else {
         this.hasTrailA = false;
      }

      if(this.trailIdB != -1) {
         this.hasTrailB = true;
         this.trailLengthB = (byte)(((GameUtil.nextSeedValue(this.trailIdB) & 0xF) >> 1) + 1);
      } else {
         this.hasTrailB = false;
      }

   }

}
