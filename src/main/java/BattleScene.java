/*
 * Runs the turn-based battle screen. It turns the server's setup and per-round packets into three
 * squads of units, advances a byte-coded state machine once per frame in drawContent, and paints
 * the map, units, shells, HUD, menus and soft keys. A round runs the walk (states 7 and 5; endWalk
 * sends 513), the replay of server paths (3), the action phase (8, 0 and 1; submitTurn sends 514),
 * the resolution of the server's actions (12 and 4), settling (11, which sends the 516 report) and
 * the report replay (10). Units, squad counts, scroll, turn number and seeds sit in GameUtil
 * statics that these steps share.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * State codes held in state: -1 before setup, 9 intro pan, 7 walk cut-in, 5 walking, 3 replaying
 * walks, 8 war cut-in, 0 action panel, 1 aiming and charging, 2 free map view, 12 escape effects,
 * 4 shells in flight, 11 settling, 10 report. previousState holds the state that setState left.
 * The field view (2) reads it to choose its soft keys, its way back, and whether it is only
 * waiting (-1 or 10).
 */
public final class BattleScene extends GameState {
    /**
     * Frames the up or down key has been held while aiming. It is reset when the key is released
     * and sets how fast the angle turns.
     */
    private int aimHoldFrames;
    /**
     * Degrees the aim turns this frame: (aimHoldFrames >> 1) + 1, capped at 7.
     */
    private int aimStep;
    /**
     * Frames waited in the settle state while a disaster is active. It is reset to 0 when the
     * round is settled and when a round starts.
     */
    private int settleCounter;
    /**
     * Set once a result has arrived and the report or waiting view allows leaving. drawContent
     * then calls endBattle(true) and drawBattle paints nothing. Only the setup packet clears it.
     */
    private boolean exitPending;
    /**
     * Set when the next round's wind packet arrives before the current report has ended. The round
     * then starts from state 10, or from the field view opened after it.
     */
    private boolean nextRoundPending;
    /**
     * Every unit of the three squads, sorted by ascending posY so that lower units are painted
     * later and overlap higher ones. Each unit's slot is mirrored in BattleUnit.drawIndex.
     * buildDrawOrder builds it, moveInDrawOrder keeps it sorted as units move, removeUnit shortens
     * it and endBattle drops it.
     */
    private SceneActor[] drawOrder;
    /**
     * Five wear thresholds from the setup packet. Index 0 is for the last weapon and indexes 1 to
     * 4 are for equipment slots 1, 0, 2 and 3, in that order. A roll at or above a threshold costs
     * one durability.
     */
    private static short[] wearChances = new short[5];
    /**
     * Change applied to shotSize each frame while aiming: 0 before a charge starts, 3 while rising
     * and -3 while falling.
     */
    private byte powerStep;
    /**
     * True once the current cut-in animation has played to its end.
     */
    private boolean cutinDone;
    /**
     * Set by the first fire press while aiming, after which the power bar runs. The second press
     * sends the turn. While it is set, the menu and back soft keys are replaced by sending.
     */
    private boolean commitPending;
    /**
     * Set when the action panel's widget 1 is confirmed or the player escaped. writeRequest(514)
     * turns it into action byte 2 and clears it. If processEscapes sets it again, resolveRound
     * sends 517 instead of resolving.
     */
    private boolean needsSync;
    /**
     * True after the walk or the action has been sent this turn. It shows the floating label over
     * the player. processEscapes and entering state 8 clear it.
     */
    private boolean shotCommitted;
    /**
     * Set by the result packet 33285 and cleared by the setup packet. With it, the battle exits as
     * soon as the report ends or the waiting view is open.
     */
    private boolean serverReady;
    /**
     * Set when the report replay has consumed all recorded bytes, and cleared when a round starts.
     */
    private boolean roundEnded;
    /**
     * Makes drawBattle skip its key handling for one pass after another handler has already acted
     * on a press.
     */
    private boolean inputLocked;
    /**
     * True once openActionPanel has run. Clearing it makes the panel be drawn again and stops
     * drawBattle from painting widgets and reading their keys.
     */
    private boolean panelReady;
    // the battle menu's "Skip turn" chosen in the walk: the action that follows is none
    private boolean turnSkipped;
    /**
     * First shell of the current unit that the settle camera locked onto, so that later shells do
     * not pull the camera away.
     */
    private Shell focusTarget;
    /**
     * State before the last setState. Several callers overwrite it afterwards: -1 for the waiting
     * view after something was sent, 0 after the war cut-in, 10 after the report.
     */
    public byte previousState;
    /**
     * Height in pixels of the HP column as last drawn. It drains one pixel per frame down to the
     * real height.
     */
    private int shownHpHeight;
    /**
     * Player hp at battle start in battle mode 2, restored by endBattle.
     */
    private int savedHp;
    /**
     * Turn length in milliseconds, set to 30000 by startRound and by the war cut-in.
     */
    private long turnTimeLimit;
    /**
     * Frames counted at the start of the report before the passage view is drawn.
     */
    private byte reportFrames;
    /**
     * Index into introOrder during the opening camera pan.
     */
    private byte sequenceIndex;
    /**
     * Milliseconds left this turn, recomputed each frame. It goes negative once time has run out.
     */
    private long turnTimeLeft;
    /**
     * Frames of shell flight in which every unit was idle and inactive. A count over 12 ends the
     * flight.
     */
    private byte stallCounter;
    /**
     * Eight rectangles (x, y, width, height) read from frame 0 of the war panel sprite, one per
     * HUD part. Only x and y are used.
     */
    private int[][] panelLayout;
    /**
     * Effect started by an item use from the panel. The panel waits until this effect reports
     * finished.
     */
    private EffectSprite actionResult;
    /**
     * Result of the last useItem from the panel. When it is false, drawContent moves on to aiming
     * through resetAfterItem.
     */
    private boolean turnReady;
    /**
     * Next map id, taken from the end packets. endBattle passes it on.
     */
    private int pendingMapId;
    /**
     * Spawn point in pixels from the end packets. endBattle places the followers there.
     */
    private int spawnX;
    private int spawnY;
    /**
     * Its first three values are passed to showSummary as x, y and width of the item summary
     * banner.
     */
    private int[] bannerRect;
    /**
     * Result code from 33285, passed to PlayerState.recordOutcome.
     */
    private byte outcome;
    /**
     * Set when the settle camera has arrived back on the player. It is required before the round
     * can leave settling.
     */
    private boolean canAdvance;
    /**
     * Frames spent in the escape-effects state. resolveRound runs when this reaches 24.
     */
    private int endFrames;
    /**
     * Grid entry chosen in the action panel, or picked at random by submitTurn. The confirm menu,
     * the revive list and readRoundActions use it.
     */
    private InventoryItem selectedEntry;
    /**
     * War panel sprite, loaded lazily and kept afterwards. Its frame 0 holds the HUD layout read
     * into panelLayout.
     */
    public Sprite warPanel;
    /**
     * Time the current turn clock started, from System.currentTimeMillis.
     */
    private long startTime;
    /**
     * Battle state (see the class comment). It hides GameState's own field of the same name, which
     * onLoad sets through super.
     */
    public byte state;
    /**
     * Sub-phase. Only phase 0 runs the battle in drawContent.
     */
    private byte phase;
    /**
     * Frames the intro camera has rested on the current actor.
     */
    private byte dwellCounter;
    /**
     * Opening pan order: units sorted by x, with the player moved to the front and also placed in
     * an extra last slot.
     */
    private SceneActor[] introOrder;
    /**
     * Ids of dead allies offered in the revive target list, in the same order as the names shown.
     */
    private int[] reviveTargetIds;
    /**
     * Scroll x that the aim camera eases toward, or -1 when there is none.
     */
    private int cameraTargetX;
    /**
     * Position of the panel's countdown number, taken from a layout frame rectangle plus a fixed
     * offset.
     */
    private int[][] labelPositions;
    /**
     * Battle kind. 1 costs energy at the end and bases the disaster level on squad C. 2 keeps the
     * player's hp and excludes extra items. Other values do neither.
     */
    public byte battleMode = 0;

    /**
     * Most of these values are set again by update(0), the setup packet or startRound before they
     * matter. panelLayout and labelPositions are filled from sprite frame rectangles before they
     * are read.
     */
    public BattleScene(GameCanvas canvas) {
        super(canvas);
        this.warPanel = null;
        this.panelReady = false;
        this.savedHp = 0;
        this.state = 0;
        this.previousState = 0;
        this.aimHoldFrames = 0;
        this.aimStep = 0;
        this.powerStep = 0;
        this.commitPending = false;
        this.shotCommitted = false;
        this.turnTimeLimit = 0L;
        this.turnTimeLeft = 0L;
        this.startTime = 0L;
        // -1 means the aim camera has no target to ease toward.
        this.cameraTargetX = -1;
        this.cutinDone = false;
        // Both counters start at 6 here, but startRound sets them to 0 before the first round
        // runs.
        this.stallCounter = 6;
        this.reportFrames = 6;
        this.sequenceIndex = -1;
        this.introOrder = null;
        this.dwellCounter = 0;
        this.endFrames = 0;
        this.settleCounter = 16;
        this.focusTarget = null;
        this.canAdvance = false;
        this.needsSync = false;
        // Eight rows, one per HUD part, filled from war_panel.spk frame 0.
        this.panelLayout = new int[8][4];
        this.inputLocked = false;
        this.roundEnded = false;
        this.nextRoundPending = false;
        this.actionResult = null;
        this.turnReady = true;
        this.selectedEntry = null;
        this.reviveTargetIds = null;
        this.labelPositions = new int[1][4];
        this.bannerRect = new int[]{32, 242, 176, 20};
        this.serverReady = false;
        this.exitPending = false;
    }

    /**
     * Leaves aiming for the action panel, unless a charge has already started (commitPending), in
     * which case nothing changes. The chosen weapon slot is dropped. A chosen item is kept when
     * its type is -1 or one of 15 to 18 and 20 to 22; those types also make the item grid
     * non-interactive. Any other item type is dropped too. inputLocked makes drawBattle skip its
     * next key pass, so the press that led here is not read again by the panel.
     */
    public final void returnToActionMenu() {
        if (!this.commitPending) {
            this.setState((byte) 0);
            this.inputLocked = true;
            GameUtil.selectedWeaponSlot = -1;
            if (GameUtil.selectedItemSlot != -1) {
                switch (((ItemStack) Inventory.getInstance().getItem(0, GameUtil.selectedItemSlot)).type) {
                    case -1: {
                        return;
                    }
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                    case 21:
                    case 22: {
                        GameUtil.selectedWeaponSlot = -1;
                        Inventory.getInstance().itemGrid.isInteractive = false;
                        return;
                    }
                    default: {
                        GameUtil.selectedItemSlot = -1;
                        GameUtil.selectedWeaponSlot = -1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts the power charge from outside drawContent, doing the same as the first fire press in
     * state 1. shotSize then rises by 3 per frame at the end of drawContent's phase-0 step and
     * bounces at 0 and barMax. The player is flagged as shooting for the 514 request.
     */
    public final void beginCharge() {
        this.powerStep = 3;
        this.commitPending = true;
        GameUtil.player.shooting = true;
    }

    // 按Y坐标调整绘制顺序
    private void moveInDrawOrder(int index, byte direction) {
        // drawOrder is kept in ascending posY over its first squadTotal slots, so a unit that
        // moved needs only one shift, not a full sort. Direction 1 means the unit moved down and
        // the scan runs forward; direction 0 means it moved up and the scan runs back. Example
        // with posY [10, 20, 30, 40] and the first unit now at 35: the scan passes 20 and 30 and
        // stops at 40, so target is 2. Entries 1 and 2 slide left, giving [20, 30, 35, 40], and
        // each moved entry gets its new drawIndex.
        SceneActor moving = this.drawOrder[index];
        int last = GameUtil.squadTotal - 1;
        if (direction == 1) {
            int i = index + 1;
            while (i < GameUtil.squadTotal) {
                // The forward scan stops at the first entry lower on screen than the mover, or at
                // the last slot. If the last slot is not lower, the mover goes to the very end.
                if (moving.posY >= this.drawOrder[i].posY && i != last) {
                    i++;
                    continue;
                }
                int target;
                if (moving.posY < this.drawOrder[i].posY) {
                    target = i - 1;
                } else {
                    target = last;
                }
                for (int j = index; j < target; j++) {
                    this.drawOrder[j] = this.drawOrder[j + 1];
                    ((BattleUnit) this.drawOrder[j]).drawIndex = (byte) j;
                }
                this.drawOrder[target] = moving;
                ((BattleUnit) moving).drawIndex = (byte) target;
                break;
            }
        } else if (direction == 0) {
            int i = index - 1;
            while (i >= 0) {
                // Mirror of the forward scan: it stops at the first entry higher than the mover,
                // or at slot 0.
                if (moving.posY <= this.drawOrder[i].posY && i != 0) {
                    i--;
                    continue;
                }
                int target;
                if (moving.posY > this.drawOrder[i].posY) {
                    target = i + 1;
                } else {
                    target = 0;
                }
                for (int j = index; j > target; j--) {
                    this.drawOrder[j] = this.drawOrder[j - 1];
                    ((BattleUnit) this.drawOrder[j]).drawIndex = (byte) j;
                }
                this.drawOrder[target] = moving;
                ((BattleUnit) moving).drawIndex = (byte) target;
                break;
            }
        }
        // Afterwards the player is moved past any following entries with exactly the same posY.
        // Among units level with the player, the player is then painted last and stays on top.
        // Each swap updates both drawIndex values, and the loop continues from the player's new
        // slot.
        for (int i = GameUtil.player.drawIndex + 1; i < GameUtil.squadTotal && GameUtil.player.posY == this.drawOrder[i].posY; i++) {
            SceneActor other = this.drawOrder[i];
            this.drawOrder[GameUtil.player.drawIndex] = other;
            ((BattleUnit) other).drawIndex = GameUtil.player.drawIndex;
            this.drawOrder[i] = GameUtil.player;
            GameUtil.player.drawIndex = (byte) i;
        }
    }

    /**
     * Begins a round when packet 33284 arrives: at once for the first round, after the report for
     * later ones. On the first round, each unit's per-battle shot, item and buff fields are
     * cleared and the player's aim is set level in its facing direction. Each call then advances
     * battleTurn, restarts the 30-second turn clock, applies the start-of-round buff types in the
     * fixed order 6, 4, 2, 3, 7, 1, 5, refills the player's energy and re-keys each unit's hp with
     * the current seed.
     */
    private void startRound() {
        new StringBuffer().append("种子:").append(GameUtil.getSeed()).toString();
        // 33284 keeps the previous wind in displayedWind. The HUD switches to the new wind only
        // here, when the round actually starts.
        GameUtil.displayedWind = GameUtil.windPower;
        GameUtil.displayedWindDirection = GameUtil.windAngle;
        GameUtil.barMax = 176;
        this.roundEnded = false;
        this.settleCounter = 0;
        this.endFrames = 0;
        GameUtil.currentUnit = null;
        this.focusTarget = null;
        this.needsSync = false;
        if (GameUtil.battleTurn == 0) {
            int count = 0;
            SceneActor[] units = null;
            // Only the first round builds the inventory panels here, before the unit reset.
            Inventory.getInstance().buildPanels();
            for (int group = 0; group < 3; group++) {
                switch (group) {
                    case 0: {
                        count = GameUtil.squadACount;
                        units = GameUtil.squadA;
                        break;
                    }
                    case 1: {
                        count = GameUtil.squadBCount;
                        units = GameUtil.squadB;
                        break;
                    }
                    case 2: {
                        count = GameUtil.squadCCount;
                        units = GameUtil.squadC;
                        break;
                    }
                    default:
                        break;
                }
                for (int i = 0; i < count; i++) {
                    BattleUnit unit = (BattleUnit) units[i];
                    unit.setState((byte) 3);
                    unit.weapon = null;
                    unit.hold = false;
                    unit.stepCount = 0;
                    unit.maxSteps = 0;
                    unit.canMove = true;
                    unit.canAct = true;
                    unit.canSee = true;
                    unit.canAttack = true;
                    unit.canTurn = true;
                    unit.targetIndex = -1;
                    unit.equipped = null;
                    unit.attacked = false;
                    unit.angle = 0;
                    unit.shotSize = 0;
                    unit.shots = null;
                    unit.shotCount = 0;
                    unit.burstCount = 0;
                    unit.splitCount = 0;
                    unit.shellKind = 1;
                    unit.shotTotal = 0;
                    unit.mode = 1;
                    unit.shieldDamage = 6;
                    unit.usedItems = null;
                    unit.usedItemCount = 0;
                    unit.shooting = false;
                    unit.itemTargetId = 0;
                    unit.homing = false;
                    unit.trackRange = 0;
                    unit.bulletGroup = 0;
                    unit.trailIdA = -1;
                    unit.stunned = 0;
                    unit.subBulletGroup = 0;
                    unit.scatter = 30;
                    unit.subExplosion = 0;
                    unit.deathFrames = 0;
                    unit.trailIdB = -1;
                    unit.trailLengthB = 0;
                    unit.visible = false;
                    unit.explosion = 0;
                    unit.slotCount = 0;
                    unit.shotTypes = null;
                    unit.shotSizes = null;
                    unit.angles = null;
                    unit.skillSlots = null;
                    // Each unit gets a fresh 10-by-4 buff table. In this class, column 0 holds the
                    // buff type, column 2 the value written in writeRoundResult, and column 3 the
                    // rounds left, counted down in state 11.
                    unit.buffs = new int[10][4];
                    unit.buffCount = 0;
                }
            }
            // Direction 0 faces left (the walk moves it to negative x), so the level aim is 180
            // degrees; facing right it is 0. lastAngle drives the white reference needle on the
            // HUD dial.
            if (GameUtil.player.getDirection() == 0) {
                GameUtil.lastAngle = 180;
                GameUtil.player.angle = 180;
            } else {
                GameUtil.lastAngle = 0;
                GameUtil.player.angle = 0;
            }
        }
        GameUtil.battleTurn++;
        GameUtil.player.shooting = false;
        GameUtil.selectedItemSlot = -1;
        GameUtil.selectedWeaponSlot = -1;
        // startTime and the 30000 ms limit feed turnTimeLeft, which drawContent recomputes each
        // frame. When it runs out, drawContent sends the turn or ends the walk, depending on the
        // state.
        this.startTime = System.currentTimeMillis();
        this.turnTimeLeft = 30000L;
        this.turnTimeLimit = this.turnTimeLeft;
        this.turnTimeLimit = this.turnTimeLeft;
        this.powerStep = 0;
        this.commitPending = false;
        this.reportFrames = 0;
        this.stallCounter = 0;
        // Each buff type is applied across all three squads before the next type starts, so the
        // order of these calls is the order of effects.
        applyBuffToAll((byte) 6);
        applyBuffToAll((byte) 4);
        applyBuffToAll((byte) 2);
        applyBuffToAll((byte) 3);
        applyBuffToAll((byte) 7);
        applyBuffToAll((byte) 1);
        applyBuffToAll((byte) 5);
        // Only later rounds jump straight to the walk cut-in (state 7). On the first round the
        // intro pan of state 9 enters state 7 itself after its last actor.
        if (GameUtil.battleTurn > 1) {
            this.setState((byte) 7);
        }
        GameUtil.player.apValue = GameUtil.player.maxAp;
        // With buff 20 the energy cap is one and a half times maxAp: maxAp 100 gives 100 + (100 >>
        // 1) = 150. apValue is first set to maxAp and then overwritten with the cap.
        if (GameUtil.player.hasBuff((byte) 20)) {
            GameUtil.energyMax = GameUtil.player.maxAp + (GameUtil.player.maxAp >> 1);
        } else {
            GameUtil.energyMax = GameUtil.player.maxAp;
        }
        GameUtil.player.apValue = (short) GameUtil.energyMax;
        GameUtil.player.firstShotPending = true;
        GameUtil.player.updateApRatio();
        GameUtil.player.usedEquipment = false;
        // Re-stores each unit's hp under the current seed and makes that seed the shared xor key.
        applySeed(GameUtil.getSeed());
    }

    /**
     * Runs one buff type's effect handler on each unit of squads A, B and C, in that order. The
     * switch rebinds count and units for each group.
     */
    private static void applyBuffToAll(byte buffType) {
        int count = 0;
        SceneActor[] units = null;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.squadACount;
                    units = GameUtil.squadA;
                    break;
                }
                case 1: {
                    count = GameUtil.squadBCount;
                    units = GameUtil.squadB;
                    break;
                }
                case 2: {
                    count = GameUtil.squadCCount;
                    units = GameUtil.squadC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                ((BattleUnit) units[i]).applyBuffEffects(buffType);
            }
        }
    }

    /**
     * Paints one frame of the battle. It also dispatches the panel's keys into onTransition, so
     * menu input happens during painting. Nothing is drawn while exitPending is set; by then
     * endBattle has dropped drawOrder.
     */
    private void drawBattle(Graphics g) {
        if (!this.exitPending) {
            int count = 0;
            SceneActor[] units = null;
            GameUtil.gameMap.drawLayers(g, GameUtil.scrollX, GameUtil.scrollY, GameUtil.gameMap.viewportWidth, GameUtil.gameMap.viewportHeight);
            // Units are painted in drawOrder, lowest posY first. When the player cannot see
            // (canSee false), only the player is drawn; hidden units are skipped.
            for (int i = 0; i < GameUtil.squadTotal; i++) {
                BattleUnit unit = (BattleUnit) this.drawOrder[i];
                if ((GameUtil.player.canSee || unit == GameUtil.player) && !unit.hidden) {
                    unit.drawInView(g, GameUtil.getScrollX(), GameUtil.getScrollY());
                    if (unit.state != 8) {
                        boolean rising = false;
                        // The shown percentage moves one step per frame toward the real one. With
                        // hpPercent 20 and shownHpPercent 29, white covers from 20 to the bar's
                        // end and red then covers 20 to 29; the next frame red covers 20 to 28.
                        // When healing, white starts at the shown value, so the bar fills one step
                        // per frame.
                        if (unit.shownHpPercent != unit.hpPercent) {
                            if (unit.shownHpPercent > unit.hpPercent) {
                                unit.shownHpPercent--;
                                rising = false;
                            } else {
                                unit.shownHpPercent++;
                                rising = true;
                            }
                        }
                        unit.updateOnScreen();
                        int barX = unit.screenX - (GameUtil.barWidth >> 1);
                        int barY = unit.screenY + 5;
                        if (unit.showBar) {
                            GameUtil.iconSprite.drawImage(g, barX - 1, barY - 1, 16, 20);
                            g.setColor(16777215);
                            if (rising) {
                                g.fillRect(barX + unit.shownHpPercent, barY, GameUtil.barWidth - unit.shownHpPercent, 3);
                            } else {
                                g.fillRect(barX + unit.hpPercent, barY, GameUtil.barWidth - unit.hpPercent, 3);
                            }
                            g.setColor(8917008);
                            g.fillRect(barX + unit.hpPercent, barY, unit.shownHpPercent - unit.hpPercent, 3);
                        }
                    }
                    // During the walk the player also gets an energy bar 3 pixels lower. White
                    // covers from apPercent up to energyBarWidth.
                    if (unit.showBar && this.state == 5 && unit == GameUtil.player) {
                        int barX = unit.screenX - (GameUtil.barWidth >> 1);
                        int barY = unit.screenY + 8;
                        GameUtil.iconSprite.drawImage(g, barX - 1, barY - 1, 28, 20);
                        g.setColor(16777215);
                        g.fillRect(barX + unit.apPercent, barY, GameUtil.energyBarWidth - unit.apPercent, 3);
                    }
                }
            }
            // While aiming, the crosshair sits 60 pixels from the unit's offset point along
            // player.angle. GameUtil.cos and sin results are shifted down by 14 bits here and in
            // the dial below, so they work as fixed-point values with 14 fraction bits; at angle 0
            // the mark is 60 pixels right of that point.
            if (this.state == 1) {
                GameUtil.player.getOffsets(0, 1, GameUtil.tmpRect);
                int aimX = GameUtil.tmpRect[0] + GameUtil.player.screenX + (GameUtil.cos(GameUtil.player.angle) * 60 >> 14);
                int aimY = GameUtil.tmpRect[1] + GameUtil.player.screenY + (GameUtil.sin(GameUtil.player.angle) * 60 >> 14);
                GameUtil.aimSprite.drawSequence(g, aimX, aimY, 1, 0);
            }
            EffectPool.draw(g);
            for (int i = 0; i < GameUtil.projectileCount; i++) {
                GameUtil.projectiles[i].drawInView(g, GameUtil.getScrollX(), GameUtil.getScrollY());
            }
            for (int group = 0; group < 3; group++) {
                switch (group) {
                    case 0: {
                        count = GameUtil.squadACount;
                        units = GameUtil.squadA;
                        break;
                    }
                    case 1: {
                        count = GameUtil.squadBCount;
                        units = GameUtil.squadB;
                        break;
                    }
                    case 2: {
                        count = GameUtil.squadCCount;
                        units = GameUtil.squadC;
                        break;
                    }
                    default:
                        break;
                }
                for (int i = 0; i < count; i++) {
                    if (units[i] != null) {
                        ((BattleUnit) units[i]).drawShots(g, GameUtil.getScrollX(), GameUtil.getScrollY());
                    }
                }
            }
            // currentUnit's shells are painted once more after the squads, so they end up above
            // the other shells.
            if (GameUtil.currentUnit != null) {
                GameUtil.currentUnit.drawShots(g, GameUtil.getScrollX(), GameUtil.getScrollY());
            }
            switch (this.state) {
                case 7: {
                    GameUtil.turnWalkAnim.drawAt(g, GameUtil.gameMap.viewportWidth >> 1, GameUtil.gameMap.viewportHeight >> 1);
                    break;
                }
                case 8: {
                    GameUtil.turnWarAnim.drawAt(g, GameUtil.gameMap.viewportWidth >> 1, GameUtil.gameMap.viewportHeight >> 1);
                    break;
                }
                default:
                    break;
            }
            GameUtil.gameMap.drawSprites(g);
            // After the walk or action is sent, a label (string 228) floats above the player when
            // settings choice 2 is 1 and the player is alive. toScreenRange yields fixed-point
            // values, hence the >> 7 to pixels before the scroll is subtracted.
            if (this.shotCommitted && GameUtil.settingChoices[2] == 1 && GameUtil.player.state != 8) {
                GameUtil.player.toScreenRange(GameUtil.tmpRect);
                int headX = GameUtil.tmpRect[0] >> 7;
                int headY = GameUtil.tmpRect[1] >> 7;
                GameUtil.drawOutlinedString(g, GameUtil.getStringById(228), headX - GameUtil.scrollX, headY - GameUtil.scrollY, 17, 16777215, 0);
            }
            this.warPanel.drawFrame(g, 0, 0, 0);
            // The HP column is 36 pixels tall: 36 * hp / maxHp, so 50 of 200 hp gives 9. When hp
            // falls, image 4 is drawn clipped to the older, taller height and shownHpHeight
            // shrinks by one pixel per frame, leaving a draining strip above the current level
            // drawn with image 3. Both clips grow upward from the column's bottom edge.
            int hpHeight = 36 * GameUtil.player.getHp() / GameUtil.player.maxHp;
            if (this.shownHpHeight > hpHeight) {
                g.setClip(this.panelLayout[0][0], this.panelLayout[0][1] + (36 - this.shownHpHeight), 36, this.shownHpHeight);
                this.warPanel.drawImage(g, this.panelLayout[0][0], this.panelLayout[0][1], 4, 20);
                // The clip returns to the full 240 by 320 screen.
                g.setClip(0, 0, 240, 320);
                this.shownHpHeight--;
            } else {
                this.shownHpHeight = hpHeight;
            }
            g.setClip(this.panelLayout[0][0], this.panelLayout[0][1] + (36 - hpHeight), 36, hpHeight);
            this.warPanel.drawImage(g, this.panelLayout[0][0], this.panelLayout[0][1], 3, 20);
            g.setClip(0, 0, 240, 320);
            GameUtil.drawNumberGroup(g, (byte) 0, this.panelLayout[4][0], this.panelLayout[4][1], 17, GameCanvas.numberSprites,
                    new int[]{GameUtil.player.getHp(), GameUtil.player.maxHp}, new int[]{65280});
            // The power bar is clipped to shotSize pixels, between 0 and barMax. energyOffset, the
            // power of the last sent shot, places a marker frame along the same bar.
            int power = GameUtil.player.shotSize;
            g.setClip(this.panelLayout[1][0], this.panelLayout[1][1], power, 9);
            this.warPanel.drawImage(g, this.panelLayout[1][0], this.panelLayout[1][1], 1, 20);
            g.setClip(0, 0, 240, 320);
            int lastPower = GameUtil.energyOffset;
            this.warPanel.drawFrame(g, this.panelLayout[1][0] + lastPower, this.panelLayout[1][1], 1);
            g.setColor(16777215);
            // The dial draws two 16-pixel needles from panelLayout[3]: white for lastAngle (the
            // last sent aim) and colored for the current angle. The center is lifted to 14-bit
            // fixed point, cos or sin times 16 is added, and the sum is shifted back to pixels.
            int lastEndX = (GameUtil.cos(GameUtil.lastAngle) << 4) + (this.panelLayout[3][0] << 14) >> 14;
            int lastEndY = (GameUtil.sin(GameUtil.lastAngle) << 4) + (this.panelLayout[3][1] << 14) >> 14;
            g.drawLine(this.panelLayout[3][0], this.panelLayout[3][1], lastEndX, lastEndY);
            g.setColor(9918487);
            int endX = (GameUtil.cos(GameUtil.player.angle) << 4) + (this.panelLayout[3][0] << 14) >> 14;
            int endY = (GameUtil.sin(GameUtil.player.angle) << 4) + (this.panelLayout[3][1] << 14) >> 14;
            g.drawLine(this.panelLayout[3][0], this.panelLayout[3][1], endX, endY);
            // 换算成相对水平面的角度
            int angle;
            int shownAngle;
            // Screen y grows downward, so angles 0 to 180 point below the horizon and read as
            // negative, while 180 to 360 point above and read as positive. For example, 30 shows
            // -30, 120 shows -60, 200 shows 20 and 300 shows 60.
            if ((angle = GameUtil.player.angle % 360) < 180) {
                if (angle < 90) {
                    shownAngle = -angle;
                } else {
                    shownAngle = angle - 180;
                }
            } else if (angle < 270) {
                shownAngle = angle - 180;
            } else {
                shownAngle = 360 - angle;
            }
            this.warPanel.drawImage(g, this.panelLayout[2][0], this.panelLayout[2][1], 2, 20);
            GameUtil.drawNumber(g, GameCanvas.numberSprites, shownAngle, this.panelLayout[5][0], this.panelLayout[5][1], 16343636, 17);
            GameUtil.gameMap.drawOverview(g);
            // Everything below waits until openActionPanel has drawn the panel into the buffer
            // (panelReady).
            if (this.panelReady) {
                GameState.game.getBufferGraphics(15458003);
                GridMenu moveMenu;
                // A non-interactive grid of type 61 is greyed by filling each of its cells.
                // returnToActionMenu and item use switch its isInteractive off.
                if ((moveMenu = (GridMenu) GameState.game.widgets.findByType((byte) 61)) != null && !moveMenu.isInteractive) {
                    int cells = moveMenu.cols * moveMenu.gridRows;
                    int[] rect = new int[4];
                    g.setColor(5592405);
                    for (int i = 0; i < cells; i++) {
                        moveMenu.getCellBounds(i, rect);
                        g.fillRect(rect[0], rect[1], moveMenu.cellW, moveMenu.cellH);
                    }
                }
                if (GameScreen.getInstance().tooltipItem != null) {
                    InventoryItem.paintInfo(g);
                }
                int seconds;
                // The long is cast to int before dividing. The panel countdown never shows
                // negative seconds: -1500 ms gives -1, which is shown as 0.
                int shownSeconds = (seconds = (int) this.turnTimeLeft / 1000) >= 0 ? seconds : 0;
                GameUtil.drawNumber(g, GameCanvas.numberSprites, shownSeconds, this.labelPositions[0][0], this.labelPositions[0][1], 16776960, 17);
                ScrollList targetList;
                if ((targetList = (ScrollList) GameState.game.widgets.findByType((byte) 91)) != null) {
                    targetList.paintDropdown(g, GameUtil.getStringById(229), new int[]{8013066});
                }
                MenuList confirmMenu;
                if ((confirmMenu = (MenuList) GameState.game.widgets.findByType((byte) 8)) != null) {
                    confirmMenu.paint(g);
                }
                GameState.game.widgets.paint(g);
                // Keys reach the panel only when inputLocked is clear; a locked pass just clears
                // the flag. Up, down, left and right first move the widget focus and then report
                // keys 1 to 4. Fire and soft key 131072 both report 5, soft key 262144 reports 7,
                // and 65536 and 32768 report 8 and 9.
                if (!this.inputLocked) {
                    if (GameState.isKeyPressed(GameCanvas.keyMaskUp)) {
                        GameState.game.widgets.handleKey((byte) 1);
                        this.onTransition(GameState.game.widgets.getSelectedType(), (byte) 1);
                    } else if (GameState.isKeyPressed(GameCanvas.keyMaskDown)) {
                        GameState.game.widgets.handleKey((byte) 2);
                        this.onTransition(GameState.game.widgets.getSelectedType(), (byte) 2);
                    } else if (GameState.isKeyPressed(GameCanvas.keyMaskLeft)) {
                        GameState.game.widgets.handleKey((byte) 3);
                        this.onTransition(GameState.game.widgets.getSelectedType(), (byte) 3);
                    } else if (GameState.isKeyPressed(GameCanvas.keyMaskRight)) {
                        GameState.game.widgets.handleKey((byte) 4);
                        this.onTransition(GameState.game.widgets.getSelectedType(), (byte) 4);
                    } else if (GameState.isKeyPressed(GameCanvas.keyMaskFire)) {
                        this.onTransition(GameState.game.widgets.getSelectedType(), (byte) 5);
                    } else if (GameState.isKeyPressed(131072)) {
                        this.onTransition(GameState.game.widgets.getSelectedType(), (byte) 5);
                    } else if (GameState.isKeyPressed(262144)) {
                        this.onTransition(GameState.game.widgets.getSelectedType(), (byte) 7);
                    } else if (GameState.isKeyPressed(65536)) {
                        this.onTransition(GameState.game.widgets.getSelectedType(), (byte) 8);
                    } else if (GameState.isKeyPressed(32768)) {
                        this.onTransition(GameState.game.widgets.getSelectedType(), (byte) 9);
                    }
                } else {
                    this.inputLocked = false;
                }
            }
            // updateEntries is skipped while a popup is open.
            if (!GameScreen.popupOpen) {
                GameState.game.updateEntries();
            }
            // A dead player gets fixed soft-key labels, except during the cut-ins and the report.
            // Otherwise the labels follow the state, and an open confirm menu (type 8) replaces
            // them with its own pair.
            if (GameUtil.player.state == 8 && this.state != 7 && this.state != 8 && this.state != 10) {
                GameScreen.drawSoftKeys(g, GameUtil.getStringById(234), GameUtil.getStringById(235));
            } else {
                switch (this.state) {
                    case 0: {
                        if (GameState.game.widgets.findByType((byte) 8) != null) {
                            GameScreen.drawSoftKeys(g, GameUtil.getStringById(240), GameUtil.getStringById(241));
                            break;
                        }
                        GameScreen.drawSoftKeys(g, GameUtil.getStringById(236), GameUtil.getStringById(237));
                        break;
                    }
                    case 1: {
                        if (this.commitPending) {
                            GameScreen.drawSoftKeys(g, GameUtil.getStringById(238), null);
                            break;
                        }
                        if (GameState.game.widgets.findByType((byte) 8) != null) {
                            GameScreen.drawSoftKeys(g, GameUtil.getStringById(240), GameUtil.getStringById(241));
                            break;
                        }
                        GameScreen.drawSoftKeys(g, GameUtil.getStringById(239), GameUtil.getStringById(237));
                        break;
                    }
                    case 2: {
                        switch (this.previousState) {
                            case -1: {
                                GameScreen.drawSoftKeys(g, GameUtil.getStringById(234), null);
                                break;
                            }
                            case 0: {
                                if (GameState.game.widgets.findByType((byte) 8) != null) {
                                    GameScreen.drawSoftKeys(g, GameUtil.getStringById(240), GameUtil.getStringById(241));
                                    break;
                                }
                                GameScreen.drawSoftKeys(g, GameUtil.getStringById(239), GameUtil.getStringById(243));
                                break;
                            }
                            case 1: {
                                if (GameState.game.widgets.findByType((byte) 8) != null) {
                                    GameScreen.drawSoftKeys(g, GameUtil.getStringById(240), GameUtil.getStringById(241));
                                    break;
                                }
                                GameScreen.drawSoftKeys(g, GameUtil.getStringById(239), GameUtil.getStringById(244));
                                break;
                            }
                            case 4: {
                                GameScreen.drawSoftKeys(g, GameUtil.getStringById(234), GameUtil.getStringById(241));
                                break;
                            }
                            case 5: {
                                if (GameState.game.widgets.findByType((byte) 8) != null) {
                                    GameScreen.drawSoftKeys(g, GameUtil.getStringById(240), GameUtil.getStringById(241));
                                    break;
                                }
                                GameScreen.drawSoftKeys(g, GameUtil.getStringById(239), GameUtil.getStringById(242));
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 4:
                    case 11:
                    case 12: {
                        GameScreen.drawSoftKeys(g, GameUtil.getStringById(234), null);
                        break;
                    }
                    case 5: {
                        if (GameState.game.widgets.findByType((byte) 8) != null) {
                            GameScreen.drawSoftKeys(g, GameUtil.getStringById(240), GameUtil.getStringById(241));
                            break;
                        }
                        GameScreen.drawSoftKeys(g, GameUtil.getStringById(239), GameUtil.getStringById(237));
                        break;
                    }
                    default:
                        break;
                }
            }
            // The banner at top center depends on the state. States 0, 1, 2 and 5 fill the word
            // frame's rectangle in hintColor under frames 2, 3, 1 and 0.
            int hintColor = 65535;
            switch (this.state) {
                case 0: {
                    GameUtil.showWordSprite.getFrameRect(2, 0, GameUtil.tmpRect);
                    g.setColor(hintColor);
                    g.fillRect(GameUtil.tmpRect[0] + (GameUtil.gameMap.viewportWidth >> 1), GameUtil.tmpRect[1], GameUtil.tmpRect[2], GameUtil.tmpRect[3]);
                    GameUtil.showWordSprite.drawFrame(g, GameUtil.gameMap.viewportWidth >> 1, 0, 2);
                    return;
                }
                case 1: {
                    GameUtil.showWordSprite.getFrameRect(3, 0, GameUtil.tmpRect);
                    g.setColor(hintColor);
                    g.fillRect(GameUtil.tmpRect[0] + (GameUtil.gameMap.viewportWidth >> 1), GameUtil.tmpRect[1], GameUtil.tmpRect[2], GameUtil.tmpRect[3]);
                    GameUtil.showWordSprite.drawFrame(g, GameUtil.gameMap.viewportWidth >> 1, 0, 3);
                    return;
                }
                case 2: {
                    // In the field view, arrows mark the edges the view can still scroll toward.
                    // The map is mapWidth by mapRows tiles of 16 pixels each (<< 4).
                    if (GameUtil.scrollX > 0) {
                        GameUtil.iconSprite.drawSequence(g, 10, GameUtil.gameMap.viewportHeight >> 1, 11, -1);
                    }
                    if (GameUtil.scrollX < (GameUtil.gameMap.mapWidth << 4) - GameUtil.gameMap.viewportWidth - 1) {
                        GameUtil.iconSprite.drawSequence(g, GameUtil.gameMap.viewportWidth - 10, GameUtil.gameMap.viewportHeight >> 1, 7, -1);
                    }
                    if (GameUtil.scrollY > 0) {
                        GameUtil.iconSprite.drawSequence(g, GameUtil.gameMap.viewportWidth >> 1, 10, 9, -1);
                    }
                    if (GameUtil.scrollY < (GameUtil.gameMap.mapRows << 4) - GameUtil.gameMap.viewportHeight - 1) {
                        GameUtil.iconSprite.drawSequence(g, GameUtil.gameMap.viewportWidth >> 1, GameUtil.gameMap.viewportHeight - 10, 13, -1);
                    }
                    GameUtil.showWordSprite.getFrameRect(1, 0, GameUtil.tmpRect);
                    g.setColor(hintColor);
                    g.fillRect(GameUtil.tmpRect[0] + (GameUtil.gameMap.viewportWidth >> 1), GameUtil.tmpRect[1], GameUtil.tmpRect[2], GameUtil.tmpRect[3]);
                    GameUtil.showWordSprite.drawFrame(g, GameUtil.gameMap.viewportWidth >> 1, 0, 1);
                    return;
                }
                case 4:
                    return;
                case 5: {
                    GameUtil.showWordSprite.getFrameRect(0, 0, GameUtil.tmpRect);
                    g.setColor(hintColor);
                    g.fillRect(GameUtil.tmpRect[0] + (GameUtil.gameMap.viewportWidth >> 1), GameUtil.tmpRect[1], GameUtil.tmpRect[2], GameUtil.tmpRect[3]);
                    GameUtil.showWordSprite.drawFrame(g, GameUtil.gameMap.viewportWidth >> 1, 0, 0);
                    return;
                }
                case 9:
                    if (GameUtil.showBonus) {
                        GameUtil.arenaSprite.drawSequence(g, 120, 60, 0, 0);
                    }
                    return;
                // In the report state nothing extra is drawn for 25 frames (reportFrames counts up
                // from the 0 set by startRound). After that the passage view is drawn until the
                // round has ended.
                case 10:
                    if (this.reportFrames > 24) {
                        if (!this.roundEnded) {
                            GameUtil.gameMap.drawPassageView(g);
                        }
                        return;
                    }
                    this.reportFrames++;
                    return;
                default:
                    return;
            }
        }
    }

    // 绘制物品冷却遮罩
    private static void drawCooldowns(Graphics g, GridMenu menu) {
        // Draws cooldown and lock overlays over the first page of a grid into the given graphics,
        // which openActionPanel passes as the off-screen buffer. Entries of category 2 or 4 get
        // their icon drawn. Disabled entries of an interactive grid get a black marker when
        // equipment fails requirement 3 or an item is excluded by the inventory; otherwise they
        // get a dark pie over the remaining cooldown.
        if (menu.isEnabled) {
            menu.setPage(0);
            int[] rect = new int[4];
            if (menu.count <= 0) {
                return;
            }
            int visibleSlots = menu.pageCount;
            for (int i = 0; i < visibleSlots; i++) {
                menu.getCellBounds(i, rect);
                InventoryItem entry;
                if ((entry = menu.items[i]) != null) {
                    g.setColor(0);
                    switch (entry.getCategory()) {
                        case 2:
                            entry.draw(g, rect[0], rect[1]);
                            break;
                        case 4:
                            entry.draw(g, rect[0], rect[1]);
                            break;
                        default:
                            break;
                    }
                    if (menu.isInteractive && !entry.enabled) {
                        if (entry.isEquipment()) {
                            EquipmentItem equipment = (EquipmentItem) entry;
                            if (!equipment.meetsRequirements(3)) {
                                GameUtil.blackMarker.draw(g, rect[0], rect[1], 20);
                            } else if (equipment.cooldown > 0) {
                                // The pie's sweep is proportional to the remaining cooldown: 1 of
                                // 3 rounds left gives 360 * 1 / 3 = 120 degrees, starting at 90
                                // (straight up) and turning counterclockwise. The 20-pixel arc at
                                // -3 overfills the 14-pixel mask so the pie reaches its corners.
                                // The mask's fill color is made transparent and the rest is drawn
                                // at alpha 136.
                                int sweep = 360 * entry.cooldown / entry.cooldownMax;
                                PixelImage mask;
                                Graphics maskGraphics;
                                (maskGraphics = (mask = new PixelImage(14, 14, 16711935)).getGraphics()).setColor(0);
                                maskGraphics.fillArc(-3, -3, 20, 20, 90, sweep);
                                mask.makeTransparent(PixelImage.colorToRgb(16711935));
                                mask.setAlpha(136);
                                mask.draw(g, rect[0], rect[1], 20);
                            }
                        } else if (Inventory.getInstance().isExcluded((ItemStack) entry)) {
                            GameUtil.blackMarker.draw(g, rect[0], rect[1], 20);
                        } else if (entry.cooldown > 0) {
                            int sweep = 360 * entry.cooldown / entry.cooldownMax;
                            PixelImage mask;
                            Graphics maskGraphics;
                            (maskGraphics = (mask = new PixelImage(14, 14, 16711935)).getGraphics()).setColor(0);
                            maskGraphics.fillArc(-3, -3, 20, 20, 90, sweep);
                            mask.makeTransparent(PixelImage.colorToRgb(16711935));
                            mask.setAlpha(136);
                            mask.draw(g, rect[0], rect[1], 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Used when an item action left turnReady false (see drawContent state 0). It re-arms
     * turnReady, marks the panel for redrawing, focuses the first widget, zeroes the power and
     * moves to aiming (state 1).
     */
    private void resetAfterItem() {
        this.turnReady = true;
        this.panelReady = false;
        GameState.game.widgets.selectFirst();
        GameUtil.player.shotSize = 0;
        this.setState((byte) 1);
    }

    /**
     * The single scene instance lives on the shared GameState.game rather than in a static field
     * here.
     */
    public static BattleScene getInstance() {
        return GameState.game.battleScene;
    }

    /**
     * Returns the labels of dead (state 8) units in the player's own squad, in squad order. This
     * matches the id order built into reviveTargetIds in onTransition, so one list index picks the
     * same unit in both. A team other than 0 or 1 has no allies and yields an empty array.
     */
    private static String[] getDeadAllyNames() {
        SceneActor[] allies = null;
        int allyCount = 0;
        int deadCount = 0;
        switch (GameUtil.player.team) {
            case 0: {
                allyCount = GameUtil.squadACount;
                allies = GameUtil.squadA;
                break;
            }
            case 1: {
                allyCount = GameUtil.squadBCount;
                allies = GameUtil.squadB;
                break;
            }
            default:
                break;
        }
        for (int i = 0; i < allyCount; i++) {
            if (allies[i].state == 8) {
                deadCount++;
            }
        }
        String[] names = new String[deadCount];
        int index = 0;
        for (int i = 0; i < allyCount; i++) {
            if (allies[i].state == 8) {
                names[index] = ((Actor) allies[i]).label;
                index++;
            }
        }
        return names;
    }

    // 按Y坐标排序绘制顺序
    private void buildDrawOrder() {
        // Collects squads A, B and C into a new array and sorts it by ascending posY with a swap
        // sort. After pass i, slot i holds the smallest remaining posY, and its drawIndex is
        // written then. Units with equal posY keep no guaranteed order.
        int total = GameUtil.squadACount + GameUtil.squadBCount + GameUtil.squadCCount;
        int index = 0;
        int count = 0;
        SceneActor[] units = null;
        this.drawOrder = new SceneActor[total];
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.squadACount;
                    units = GameUtil.squadA;
                    break;
                }
                case 1: {
                    count = GameUtil.squadBCount;
                    units = GameUtil.squadB;
                    break;
                }
                case 2: {
                    count = GameUtil.squadCCount;
                    units = GameUtil.squadC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                this.drawOrder[index] = units[i];
                index++;
            }
        }
        for (int i = 0; i < total; i++) {
            for (int j = i + 1; j < total; j++) {
                if (this.drawOrder[j].posY < this.drawOrder[i].posY) {
                    SceneActor swap = this.drawOrder[j];
                    this.drawOrder[j] = this.drawOrder[i];
                    this.drawOrder[i] = swap;
                }
            }
            ((BattleUnit) this.drawOrder[i]).drawIndex = (byte) i;
        }
    }

    /**
     * Input for the free map view: state 2, and state 4 when the player is dead. Held directions
     * scroll 24 pixels per frame, one axis at a time, through the clamp helpers. Soft key 131072
     * opens the battle menu. Soft key 262144 goes back unless the view was entered from -1, 10 or
     * 7. Fire returns to the action panel only when the view came from state 0.
     */
    private void handleMapScrollInput() {
        if (GameScreen.popupOpen) {
            return;
        }
        if (GameState.isKeyPressed(131072)) {
            handleSoftKey((byte) -1, (byte) 6);
            this.inputLocked = true;
        }
        if (GameState.isKeyHeld(GameCanvas.keyMaskUp)) {
            GameUtil.clampScrollY(GameUtil.getScrollY() - 24);
        } else if (GameState.isKeyHeld(GameCanvas.keyMaskDown)) {
            GameUtil.clampScrollY(GameUtil.getScrollY() + 24);
        } else if (GameState.isKeyHeld(GameCanvas.keyMaskLeft)) {
            GameUtil.clampScrollX(GameUtil.getScrollX() - 24);
        } else if (GameState.isKeyHeld(GameCanvas.keyMaskRight)) {
            GameUtil.clampScrollX(GameUtil.getScrollX() + 24);
        } else if (this.previousState != 10 && GameState.isKeyPressed(262144)) {
            if (this.previousState != -1 && this.previousState != 7 && this.previousState != 7) {
                handleSoftKey((byte) -1, (byte) 7);
                this.inputLocked = true;
            }
        } else if (this.previousState == 0 && GameState.isKeyPressed(GameCanvas.keyMaskFire)) {
            setState(this.previousState);
            this.inputLocked = true;
        }
        // A dead player's soft key 262144 goes to handleSoftKey, which shows the dead-player
        // dialog instead of switching state.
        if (GameUtil.player.state == 8 && GameState.isKeyPressed(262144)) {
            handleSoftKey((byte) -1, (byte) 7);
            this.inputLocked = true;
        }
    }

    /**
     * Removes the unit with the given id after it escaped or on packet 33286. It is cut out of
     * drawOrder by shifting later entries down, then released, and squadTotal drops by one. Its
     * squad array is then compacted and that squad's count decremented. The group switch binds
     * squads A and B. The first match ends the method, so only one unit is removed per call.
     */
    private void removeUnit(int unitId) {
        int count = 0;
        SceneActor[] units = null;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.squadACount;
                    units = GameUtil.squadA;
                    break;
                }
                case 1: {
                    count = GameUtil.squadBCount;
                    units = GameUtil.squadB;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                if (units[i].id == unitId) {
                    for (int j = 0; j < GameUtil.squadTotal; j++) {
                        if (this.drawOrder[j].id == unitId) {
                            for (int k = j + 1; k < GameUtil.squadTotal; k++) {
                                this.drawOrder[k - 1] = this.drawOrder[k];
                                ((BattleUnit) this.drawOrder[k - 1]).drawIndex = (byte) (k - 1);
                            }
                        }
                    }
                    GameUtil.releaseUnit((BattleUnit) units[i]);
                    GameUtil.squadTotal--;
                    for (int j = i; j < count - 1; j++) {
                        units[j] = units[j + 1];
                    }
                    // The vacated tail slot of the squad array is cleared.
                    units[count - 1] = null;
                    switch (group) {
                        case 0: {
                            GameUtil.squadACount--;
                            return;
                        }
                        case 1: {
                            GameUtil.squadBCount--;
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Step 0 is the screen's entry step. It resets the HUD values and lazily loads the war_panel
     * sprite, copying frame 0's eight part rectangles into panelLayout. Other steps do nothing.
     */
    public final void update(byte step) {
        switch (step) {
            case 0: {
                GameUtil.battleLoaded = true;
                GameCanvas.getInstance().gameScreen.resetScreen();
                GameUtil.skipSave = false;
                GameUtil.player.clearBuffs();
                EffectPool.clear();
                GameUtil.viewMode = 1;
                this.shotCommitted = false;
                GameUtil.player.shownHpPercent = 0;
                GameUtil.player.shotSize = 0;
                GameUtil.energyOffset = 0;
                GameUtil.barMax = 176;
                if (this.warPanel == null) {
                    this.warPanel = new Sprite("war_panel.spk");
                    // panelLayout rows as used in this class: 0 HP column, 1 power bar, 2 dial
                    // image, 3 dial center, 4 HP numbers, 5 angle number, 6 turn clock, 7 wind
                    // readout.
                    for (int i = 0; i < this.panelLayout.length; i++) {
                        this.warPanel.getFrameRect(0, i, this.panelLayout[i]);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes the body of each outgoing battle message id. The field order here is the wire format
     * the server reads.
     */
    public final void writeRequest(int messageId, DataOutputStream out) throws IOException {
        switch (messageId) {
            // 512, sent by endBattle when leaving, has no body.
            case 512:
                return;
            // 513 ends the walk. It carries the round number, the point count, the x of each
            // recorded path point (pathPoints column 0), then the player's final fixed-point
            // position.
            case 513: {
                GameUtil.writeShortValue(out, GameUtil.battleTurn);
                out.writeByte(GameUtil.pathCount);
                for (int i = 0; i < GameUtil.pathCount; i++) {
                    GameUtil.writeIntValue(out, GameUtil.pathPoints[i][0]);
                }
                GameUtil.writeIntValue(out, GameUtil.player.posX);
                GameUtil.writeIntValue(out, GameUtil.player.posY);
                return;
            }
            case 514: {
                GameUtil.writeShortValue(out, GameUtil.battleTurn);
                // The action byte is 2 when needsSync is set (cleared here, so it is sent once);
                // otherwise 0 if the player is shooting and 1 if not. The per-unit byte read back
                // in readRoundActions uses 2 and 3 for escape results.
                if (this.needsSync) {
                    GameUtil.writeByteValue(out, 2);
                    this.needsSync = false;
                } else if (GameUtil.player.shooting) {
                    new StringBuffer().append(GameUtil.player.label).append("告诉服务器有攻击").toString();
                    GameUtil.writeByteValue(out, 0);
                } else {
                    new StringBuffer().append(GameUtil.player.label).append("告诉服务器无攻击").toString();
                    GameUtil.writeByteValue(out, 1);
                }
                if (GameUtil.selectedItemSlot >= 0) {
                    new StringBuffer().append(GameUtil.player.label).append("告诉服务器第").append(GameUtil.battleTurn)
                            .append("回合使用:").append(((ItemStack) Inventory.getInstance().getItem(0, GameUtil.selectedItemSlot)).template.name)
                            .append("  #####################################################").toString();
                } else {
                    new StringBuffer().append(GameUtil.player.label).append("告诉服务器第").append(GameUtil.battleTurn)
                            .append("回合使用:-1")
                            .append("  ##################################################").toString();
                }
                // Then the item slot, the target unit id and the weapon slot (the slots are -1
                // when nothing is chosen), followed by the power (shotSize) and the aim angle.
                GameUtil.writeByteValue(out, GameUtil.selectedItemSlot);
                GameUtil.writeIntValue(out, GameUtil.selectedTarget);
                GameUtil.writeByteValue(out, GameUtil.selectedWeaponSlot);
                if (GameUtil.selectedItemSlot == -1 && GameUtil.selectedWeaponSlot == -1 && GameUtil.player.shooting) {
                    new StringBuffer().append(GameUtil.player.label).append("发送的攻击信息有误").toString();
                }
                GameUtil.writeShortValue(out, GameUtil.player.shotSize);
                GameUtil.writeShortValue(out, GameUtil.player.angle);
                return;
            }
            case 516:
                // 516 is the end-of-round report built by writeRoundResult.
                writeRoundResult(out);
                break;
            default:
                break;
        }
    }

    /**
     * Handles incoming battle packets; ids it does not know go to the world screen. Fields are
     * read with the counted read helpers in the order the server wrote them.
     */
    public final void handlePacket(int messageId, DataInputStream in) throws IOException {
        switch (messageId) {
            case 33280:
                return;
            // 33281 sets up a battle. Read order: map id, battle seed, five wear chances, the rule
            // table, the arena flag and (only when set) a bonus value, the random seed, then
            // squads A, B and C, each as a count followed by its units. The scene then switches
            // here, loads the map and panel, builds the draw and intro orders and enters the intro
            // pan (state 9).
            case 33281: {
                GameUtil.battleCount++;
                Inventory.getInstance().resetFlags();
                short mapId = GameUtil.readShortCounted(in);
                GameUtil.battleSeed = GameUtil.readIntCounted(in);
                for (int i = 0; i < wearChances.length; i++) {
                    wearChances[i] = (short) GameUtil.readByteCounted(in);
                }
                for (int i = 0; i < GameUtil.ruleTable.length; i++) {
                    GameUtil.ruleTable[i] = GameUtil.readShortCounted(in);
                }
                // 是否为竞技场
                GameUtil.isJJC = GameUtil.readByteCounted(in) == 1;
                new StringBuffer().append("s.isJJCBattle ").append(GameUtil.isJJC).toString();
                if (GameUtil.isJJC) {
                    GameUtil.showBonus = (GameUtil.bonusValue = GameUtil.readShortCounted(in)) != 0;
                } else {
                    GameUtil.showBonus = false;
                }
                int seed = GameUtil.readIntCounted(in);
                boolean bossBattle = false;
                GameUtil.setSeed(seed);
                GameUtil.pathCount = 0;
                PlayerState.getInstance().previousEnergy = PlayerState.getInstance().energy;
                this.serverReady = false;
                this.exitPending = false;
                GameUtil.viewMode = 1;
                SpawnPoints.getInstance().reset();
                SquadManager.reset();
                GameUtil.battleLoaded = true;
                GameUtil.loadWarSprites();
                if (GameState.game.currentScreen != GameState.game.battleScene) {
                    GameState.game.switchScreen(GameState.game.battleScene, (byte) 0, (byte) -1);
                }
                // Difficulty 3 or lower uses DisasterManager.initialCounts as the weight table;
                // higher difficulties use defaultWeights.
                if (GameUtil.difficulty <= 3) {
                    DisasterManager.getInstance();
                    DisasterManager.weightTable = DisasterManager.initialCounts;
                } else {
                    DisasterManager.getInstance();
                    DisasterManager.weightTable = DisasterManager.defaultWeights;
                }
                GameState.startLoading(null, new int[]{33281});
                GameUtil.battleTurn = 0;
                GameUtil.gameMap.loadMap(mapId, (byte) 1);
                if (this.warPanel == null) {
                    this.warPanel = new Sprite("war_panel.spk");
                    for (int i = 0; i < this.panelLayout.length; i++) {
                        this.warPanel.getFrameRect(0, i, this.panelLayout[i]);
                    }
                }
                GameUtil.gameMap.buildMaps(this.warPanel);
                GameUtil.squadTotal = 0;
                // state and previousState are set to -1 directly, bypassing setState, so no widget
                // clearing or entry action runs. setState(9) below then records -1 as the previous
                // state.
                this.state = -1;
                this.previousState = -1;
                if (GameUtil.chatPanel.isEnabled) {
                    GameUtil.chatPanel.isEnabled = false;
                }
                if (GameUtil.noticePanel.isEnabled) {
                    GameUtil.noticePanel.isEnabled = false;
                }
                if (GameUtil.menuPanel.isEnabled) {
                    GameUtil.menuPanel.isEnabled = false;
                }
                if (GameUtil.tipPanel.isEnabled) {
                    GameUtil.tipPanel.isEnabled = false;
                }
                if (GameUtil.hintPanel.isEnabled) {
                    GameUtil.hintPanel.isEnabled = false;
                }
                // In battle mode 2 the pre-battle hp is saved here, and endBattle restores it, so
                // hp lost in such a battle does not carry over.
                if (this.battleMode == 2) {
                    this.savedHp = PlayerState.getInstance().hp;
                }
                // Squad A. A unit whose id equals the local player's is swapped for the existing
                // GameUtil.player object, so the position and stats that follow in the stream are
                // read into the player, and its path is reset. team is then forced to 0 for squad
                // A, 1 for B and 2 for C, whatever the stream said.
                GameUtil.squadA = new BattleUnit[GameUtil.squadACount = GameUtil.readByteCounted(in)];
                GameUtil.squadTotal += GameUtil.squadACount;
                for (int i = 0; i < GameUtil.squadACount; i++) {
                    BattleUnit unit;
                    if ((unit = new BattleUnit(in)).id == GameUtil.player.id) {
                        GameUtil.player.team = unit.team;
                        GameUtil.player.pathLength = 0;
                        GameUtil.player.pathIndex = 0;
                        unit = GameUtil.player;
                    }
                    // Positions arrive in whole pixels and are stored with 7 fraction bits (<< 7,
                    // times 128).
                    unit.posX = GameUtil.readShortCounted(in) << 7;
                    unit.posY = GameUtil.readShortCounted(in) << 7;
                    unit.readBattleStats(in);
                    unit.updateHpRatio();
                    unit.team = 0;
                    GameUtil.squadA[i] = unit;
                    // Units in the left half of the map face right (direction 1) and the others
                    // face left. A tile is 16 pixels and 128 fixed-point units per pixel, so << 10
                    // is half the map width: a 40-tile map splits at 40960, which is pixel 320.
                    if (unit.posX < GameUtil.gameMap.mapWidth << 10) {
                        unit.setDirection((byte) 1);
                    } else {
                        unit.setDirection((byte) 0);
                    }
                }
                GameUtil.squadB = new BattleUnit[GameUtil.squadBCount = GameUtil.readByteCounted(in)];
                GameUtil.squadTotal += GameUtil.squadBCount;
                for (int i = 0; i < GameUtil.squadBCount; i++) {
                    BattleUnit unit;
                    if ((unit = new BattleUnit(in)).id == GameUtil.player.id) {
                        GameUtil.player.team = unit.team;
                        GameUtil.player.pathLength = 0;
                        GameUtil.player.pathIndex = 0;
                        unit = GameUtil.player;
                    }
                    unit.posX = GameUtil.readShortCounted(in) << 7;
                    unit.posY = GameUtil.readShortCounted(in) << 7;
                    unit.readBattleStats(in);
                    unit.updateHpRatio();
                    unit.team = 1;
                    GameUtil.squadB[i] = unit;
                    if (unit.posX < GameUtil.gameMap.mapWidth << 10) {
                        unit.setDirection((byte) 1);
                    } else {
                        unit.setDirection((byte) 0);
                    }
                }
                // Squad C is built from enemy templates. Sprites are cached by spriteId in a
                // 50-slot array, so repeated enemies share one sprite. A template with a part
                // sprite loads a .spr and copies data from the part's .spk. Template kind 0
                // becomes unit kind 0, 1 becomes 3 (and marks a boss battle), and 2 becomes 4.
                GameUtil.squadCCount = GameUtil.readByteCounted(in);
                GameUtil.squadTotal += GameUtil.squadCCount;
                GameUtil.squadC = new BattleUnit[GameUtil.squadCCount];
                Sprite[] enemySprites = new Sprite[50];
                PartyManager party;
                (party = PartyManager.getInstance()).ids = new int[GameUtil.squadCCount];
                for (int i = 0; i < GameUtil.squadCCount; i++) {
                    int enemyId = GameUtil.readIntCounted(in);
                    party.ids[i] = enemyId;
                    EnemyTemplate data;
                    short spriteId = (data = (EnemyTemplate) SlotStore.getInstance().getEntry((byte) 1, enemyId, true)).spriteId;
                    short partSpriteId = data.partSpriteId;
                    if (enemySprites[spriteId] == null) {
                        if (partSpriteId == 0) {
                            enemySprites[spriteId] = new Sprite(new StringBuffer().append("enemy").append(spriteId).append(".spk").toString());
                        } else {
                            enemySprites[spriteId] = new Sprite(new StringBuffer().append("enemy").append(spriteId).append(".spr").toString());
                            enemySprites[partSpriteId] = new Sprite(new StringBuffer().append("enemy").append(partSpriteId).append(".spk").toString());
                            enemySprites[spriteId].copyFrom(enemySprites[partSpriteId]);
                        }
                    }
                    int kind = 0;
                    switch (data.kind) {
                        case 0:
                            kind = 0;
                            break;
                        case 1:
                            bossBattle = true;
                            kind = 3;
                            break;
                        case 2:
                            kind = 4;
                            break;
                        default:
                            break;
                    }
                    BattleUnit unit;
                    (unit = new BattleUnit(enemySprites[spriteId], (byte) kind)).placeUnits(data.fillStyle, GameUtil.weaponSprite, data.alignment, data.shadowMode);
                    unit.placeUnits(data.outlineMode, GameUtil.weaponSprite, data.blendMode, data.visibility);
                    unit.posX = GameUtil.readShortCounted(in) << 7;
                    unit.posY = GameUtil.readShortCounted(in) << 7;
                    // initFromTemplate takes one more short from the stream after the position.
                    // The template entry is released once the unit is built.
                    unit.initFromTemplate(data, GameUtil.readShortCounted(in));
                    unit.updateHpRatio();
                    unit.team = 2;
                    data.release(true);
                    GameUtil.squadC[i] = unit;
                    if (unit.posX < GameUtil.gameMap.mapWidth << 10) {
                        unit.setDirection((byte) 1);
                    } else {
                        unit.setDirection((byte) 0);
                    }
                    // unitType 3 faces left regardless of its side of the map.
                    if (unit.unitType == 3) {
                        unit.setDirection((byte) 0);
                    }
                }
                // exclusiveIds sets which item ids the inventory excludes in this battle;
                // drawCooldowns and the cooldown pass in state 11 mark them. Boss battles use one
                // list, battle mode 2 another (longer in the arena), and otherwise nothing is
                // excluded.
                if (bossBattle) {
                    int[] ids = {13};
                    Inventory.getInstance().exclusiveIds = ids;
                } else if (this.battleMode == 2) {
                    int[] ids;
                    if (GameUtil.isJJC) {
                        ids = new int[]{26, 102, 103, 19, 12, 108, 109};
                    } else {
                        ids = new int[]{26, 102, 103, 19};
                    }
                    Inventory.getInstance().exclusiveIds = ids;
                } else {
                    Inventory.getInstance().exclusiveIds = null;
                }
                // The initial aim is level in the facing direction: 180 when facing left, 0 when
                // facing right.
                if (GameUtil.player.getDirection() == 0) {
                    GameUtil.player.angle = 180;
                } else {
                    GameUtil.player.angle = 0;
                }
                this.buildDrawOrder();
                // The walk's energy bar starts full.
                GameUtil.player.apPercent = (short) GameUtil.energyBarWidth;
                this.setState((byte) 9);
                // The disaster level is the integer mean level: of squad C in battle mode 1, of
                // squads A and B otherwise. Levels 10, 11 and 13 give 34 / 3 = 11.
                int levelSum = 0;
                if (this.battleMode == 1) {
                    for (int i = 0; i < GameUtil.squadCCount; i++) {
                        levelSum += ((BattleUnit) GameUtil.squadC[i]).level;
                    }
                    DisasterManager.getInstance().level = (short) (levelSum / GameUtil.squadCCount);
                } else {
                    for (int i = 0; i < GameUtil.squadACount; i++) {
                        levelSum += ((BattleUnit) GameUtil.squadA[i]).level;
                    }
                    for (int i = 0; i < GameUtil.squadBCount; i++) {
                        levelSum += ((BattleUnit) GameUtil.squadB[i]).level;
                    }
                    DisasterManager.getInstance().level = (short) (levelSum / (GameUtil.squadACount + GameUtil.squadBCount));
                }
                GameUtil.waitingServer = false;
                return;
            }
            case 33282:
                readMovePaths(in);
                return;
            case 33283:
                readRoundActions(in);
                return;
            case 33284: {
                // 33284 starts a round. The first short is read and dropped, then the new wind
                // power follows. Positive wind sets direction 0 and negative sets 2; zero keeps
                // the old direction. The HUD keeps the previous wind until startRound copies the
                // new one.
                GameUtil.readShortCounted(in);
                GameUtil.displayedWind = GameUtil.windPower;
                GameUtil.displayedWindDirection = GameUtil.windAngle;
                if ((GameUtil.windPower = GameUtil.readShortCounted(in)) > 0) {
                    GameUtil.windAngle = 0;
                } else if (GameUtil.windPower < 0) {
                    GameUtil.windAngle = 2;
                }
                // The first round starts at once. Later rounds set nextRoundPending and start when
                // the report ends (state 10, or the field view entered from it).
                if (GameUtil.battleTurn == 0) {
                    this.startRound();
                    break;
                }
                this.nextRoundPending = true;
                return;
            }
            // 33285 carries the battle result: outcome, next map, a new battle seed and a spawn
            // point. serverReady lets drawContent set exitPending once the report has ended, or in
            // a field view entered from -1 or 10.
            case 33285: {
                this.serverReady = true;
                this.outcome = GameUtil.readByteCounted(in);
                this.pendingMapId = GameUtil.readIntCounted(in);
                GameUtil.battleSeed = GameUtil.readIntCounted(in);
                this.spawnX = GameUtil.readShortCounted(in);
                this.spawnY = GameUtil.readShortCounted(in);
                PlayerState.getInstance().recordOutcome(this.outcome);
                return;
            }
            case 33286:
                removeUnit(GameUtil.readIntCounted(in));
                return;
            // 33287 ends the battle at once: it tears down and leaves right away, recording
            // outcome 2.
            case 33287: {
                this.pendingMapId = GameUtil.readIntCounted(in);
                GameUtil.battleSeed = GameUtil.readIntCounted(in);
                this.spawnX = GameUtil.readShortCounted(in);
                this.spawnY = GameUtil.readShortCounted(in);
                this.endBattle(true);
                PlayerState.getInstance().recordOutcome((byte) 2);
                break;
            }
            default:
                GameState.game.worldScreen.handlePacket(messageId, in);
                break;
        }
    }

    /**
     * Finishes the walking phase. It is ignored unless the walk (state 5) or the field view opened
     * from it is current. It stops the player, sends the walk path (513) and opens the field view
     * with previousState -1, the waiting mode in which no key leads back to an active state.
     */
    public final void endWalk() {
        if (this.state != 5 && this.previousState != 5) {
            return;
        }
        // shotCommitted is set here too, so the floating label also appears once the walk is sent.
        this.shotCommitted = true;
        GameUtil.player.velX = 0;
        Network.send(513);
        GameUtil.pathCount = 0;
        this.setState((byte) 2);
        this.previousState = -1;
    }

    public final void onEvent(byte menuId, byte key, int value) {
    }

    /**
     * Draws the action panel into the off-screen buffer when no grid of type 40 exists yet, the
     * player is alive and no popup is open. The panel gets two labels, the countdown anchor and
     * cooldown overlays for both grids. panelReady is set even when nothing is drawn, so
     * drawBattle starts painting widgets and reading keys. In state 0 the tooltip then follows the
     * focused grid cell.
     */
    private void openActionPanel() {
        if (GameState.game.widgets.findByType((byte) 40) == null && GameUtil.player.state != 8 && !GameScreen.popupOpen) {
            Inventory.getInstance().buildPanels();
            Graphics g = GameState.game.getBufferGraphics();
            GameState.game.getBufferGraphics(15458003);
            Sprite panel;
            (panel = GameScreen.getInstance().uiLayout).drawFrame(g, 0, 0, 12);
            int[] rect = new int[4];
            panel.getFrameRect(12, 0, rect);
            GameUtil.drawVectorText(g, GameUtil.getStringById(230), rect[0], rect[1], 0, 1, 17);
            panel.getFrameRect(12, 1, rect);
            GameUtil.drawVectorText(g, GameUtil.getStringById(231), rect[0], rect[1], 0, 1, 17);
            panel.getFrameRect(12, 2, this.labelPositions[0]);
            // 倒计时位置
            this.labelPositions[0][0] = this.labelPositions[0][0] + 32;
            this.labelPositions[0][1] = this.labelPositions[0][1] + 58;
            drawCooldowns(g, (GridMenu) GameState.game.widgets.findByType((byte) 40));
            drawCooldowns(g, (GridMenu) GameState.game.widgets.findByType((byte) 61));
        }
        this.panelReady = true;
        if (this.state == 0) {
            switch (GameState.game.widgets.getSelected().type) {
                case 40:
                case 61: {
                    GridMenu menu;
                    InventoryItem entry;
                    if ((entry = (menu = (GridMenu) GameState.game.widgets.getSelected()).getCurrentItem()) != null) {
                        entry.showSummary(this.bannerRect[0], this.bannerRect[1], this.bannerRect[2]);
                        GameState.game.gameScreen.setTooltipItem(entry);
                        return;
                    }
                    GameState.game.gameScreen.setTooltipItem((InventoryItem) null);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Builds the 516 end-of-round report. When the player used equipment this round, each worn
     * piece rolls for wear: the last weapon and equipment slots 1, 0, 2 and 3 use wearChances 0 to
     * 4. A roll from randomBetween(0, 100), cast to byte, at or above the chance costs one
     * durability if any is left. With chance 70, a roll of 85 wears the piece and a roll of 40
     * does not. The five results become bits 0 to 4 of wornFlags.
     */
    private static void writeRoundResult(DataOutputStream out) throws IOException {
        byte wornFlags = 0;
        int count = 0;
        SceneActor[] units = null;
        if (GameUtil.player.usedEquipment) {
            EquipmentItem slot1Item = (EquipmentItem) Inventory.getInstance().getItem(2, 1);
            EquipmentItem slot0Item = (EquipmentItem) Inventory.getInstance().getItem(2, 0);
            EquipmentItem slot2Item = (EquipmentItem) Inventory.getInstance().getItem(2, 2);
            EquipmentItem slot3Item = (EquipmentItem) Inventory.getInstance().getItem(2, 3);
            int weaponWorn = 0;
            int slot1Worn = 0;
            int slot0Worn = 0;
            int slot2Worn = 0;
            int slot3Worn = 0;
            // 按概率消耗耐久
            if (GameUtil.lastWeapon != null) {
                if ((byte) GameUtil.randomBetween(0, 100) >= wearChances[0] && GameUtil.lastWeapon.durability > 0) {
                    GameUtil.lastWeapon.durability--;
                    weaponWorn = 1;
                } else {
                    weaponWorn = 0;
                }
            }
            if (slot1Item != null) {
                if ((byte) GameUtil.randomBetween(0, 100) >= wearChances[1] && slot1Item.durability > 0) {
                    slot1Item.durability--;
                    slot1Worn = 1;
                } else {
                    slot1Worn = 0;
                }
            }
            if (slot0Item != null) {
                if ((byte) GameUtil.randomBetween(0, 100) >= wearChances[2] && slot0Item.durability > 0) {
                    slot0Item.durability--;
                    slot0Worn = 1;
                } else {
                    slot0Worn = 0;
                }
            }
            if (slot2Item != null) {
                if ((byte) GameUtil.randomBetween(0, 100) >= wearChances[3] && slot2Item.durability > 0) {
                    slot2Item.durability--;
                    slot2Worn = 1;
                } else {
                    slot2Worn = 0;
                }
            }
            if (slot3Item != null) {
                if ((byte) GameUtil.randomBetween(0, 100) >= wearChances[4] && slot3Item.durability > 0) {
                    slot3Item.durability--;
                    slot3Worn = 1;
                } else {
                    slot3Worn = 0;
                }
            }
            // Example: weapon and slot 2 worn gives 1 | 1 << 3 = 9.
            wornFlags = (byte) (weaponWorn | slot1Worn << 1 | slot0Worn << 2 | slot2Worn << 3 | slot3Worn << 4);
        }
        // Then come the round number, the flags and the unit count. For each unit of squads A, B
        // and C, in order, it writes the fixed-point position, hp and buffs as (type, value)
        // pairs.
        GameUtil.writeShortValue(out, GameUtil.battleTurn);
        GameUtil.writeByteValue(out, wornFlags);
        GameUtil.writeByteValue(out, GameUtil.squadTotal);
        int hpSum = 0;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.squadACount;
                    units = GameUtil.squadA;
                    break;
                }
                case 1: {
                    count = GameUtil.squadBCount;
                    units = GameUtil.squadB;
                    break;
                }
                case 2: {
                    count = GameUtil.squadCCount;
                    units = GameUtil.squadC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                BattleUnit unit = (BattleUnit) units[i];
                hpSum += unit.getHp();
                GameUtil.writeIntValue(out, unit.posX);
                GameUtil.writeIntValue(out, unit.posY);
                GameUtil.writeIntValue(out, unit.getHp());
                new StringBuffer().append(unit.label).append("生命:").append(unit.getHp()).append(" 位置:")
                        .append(unit.posX).append(",").append(unit.posY).toString();
                GameUtil.writeByteValue(out, unit.buffCount);
                for (int j = 0; j < unit.buffCount; j++) {
                    GameUtil.writeByteValue(out, unit.buffs[j][0]);
                    GameUtil.writeShortValue(out, unit.buffs[j][2]);
                }
            }
        }
        // The checksum puts the sum of all map tile values in the high half and the total hp in
        // the low half: tiles summing to 3 with hp 500 give (3 << 16) + 500 = 197108.
        int tileSum = 0;
        for (int row = 0; row < GameUtil.gameMap.mapRows; row++) {
            for (int column = 0; column < GameUtil.gameMap.mapWidth; column++) {
                tileSum += GameUtil.gameMap.mapGrid[row][column];
            }
        }
        // 校验码
        int checksum = (tileSum << 16) + hpSum;
        new StringBuffer().append("校验码:").append(checksum).toString();
        GameUtil.writeIntValue(out, checksum);
    }

    /**
     * Reads 33283, each unit's chosen action for this round, in squad A, B, C order. The layout
     * per unit depends on whether it is the local player, a squad C enemy or another player, and
     * the stream has to be consumed in exactly that order. Weapons are equipped and items queued
     * through useItem. The template records gathered are released at the end, and then
     * processEscapes takes over.
     */
    private void readRoundActions(DataInputStream in) throws IOException {
        int count = 0;
        SceneActor[] units = null;
        // A leading byte is read and ignored.
        GameUtil.readByteCounted(in);
        Vector records = new Vector();
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.squadACount;
                    units = GameUtil.squadA;
                    break;
                }
                case 1: {
                    count = GameUtil.squadBCount;
                    units = GameUtil.squadB;
                    break;
                }
                case 2: {
                    count = GameUtil.squadCCount;
                    units = GameUtil.squadC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                EquipmentItem weapon = null;
                ItemStack item = null;
                BattleUnit unit;
                // unitType 5 units get a single shot slot up front. Its size and angle are read
                // after the item section.
                if ((unit = (BattleUnit) units[i]).unitType == 5) {
                    unit.slotCount = 1;
                    unit.shotTypes = new byte[unit.slotCount];
                    unit.shotSizes = new short[unit.slotCount];
                    unit.angles = new short[unit.slotCount];
                    unit.skillSlots = new EquipmentItem[unit.slotCount];
                }
                new StringBuffer().append("开始接受").append(unit.label).append("攻击信息:").toString();
                new StringBuffer().append(unit.label).append("状态:").append(unit.state).toString();
                new StringBuffer().append(unit.label).append("当前BUFF状态:").toString();
                for (int j = 0; j < unit.buffCount; j++) {
                    new StringBuffer().append(unit.buffs[j][0]).append(",").toString();
                }
                byte action;
                // Actions 2 and 3 fold into 1 (no attack) and set escapeState 1 or 5.
                // processEscapes removes units with escapeState 1 and plays an effect for 5.
                if ((action = GameUtil.readByteCounted(in)) == 2) {
                    action = 1;
                    new StringBuffer().append(unit.label).append("逃跑成功").toString();
                    unit.escapeState = 1;
                } else if (action == 3) {
                    action = 1;
                    new StringBuffer().append(unit.label).append("逃跑失败").toString();
                    unit.escapeState = 5;
                } else {
                    unit.escapeState = 0;
                }
                if (action == 0) {
                    unit.shooting = true;
                    new StringBuffer().append(unit.label).append("有攻击").toString();
                } else {
                    // A player who is not attacking is put back to state 3, unless dead (8) or
                    // already in that state.
                    if (unit == GameUtil.player && unit.state != 8 && unit.state != 3) {
                        unit.setState((byte) 3);
                    }
                    unit.shooting = false;
                    new StringBuffer().append(unit.label).append("无攻击").toString();
                }
                if (unit.state == 8) {
                    unit.shooting = false;
                }
                int itemId = GameUtil.readIntCounted(in);
                new StringBuffer().append(unit.label).append("使用的物品ID:").append(itemId).toString();
                unit.itemTargetId = GameUtil.readIntCounted(in);
                // The local player (outside squad C) reads only a weapon kind. If a weapon slot
                // was chosen, a weapon sent by the server (kind other than -2) is read to keep the
                // stream in step and released at once, and the locally chosen selectedEntry is
                // used instead. The chosen item loses one charge; at zero its slot and grid cell
                // are cleared.
                if (GameUtil.player.id == unit.id && group != 2) {
                    byte weaponKind = GameUtil.readByteCounted(in);
                    if (GameUtil.selectedWeaponSlot != -1) {
                        if (weaponKind != -2) {
                            EquipmentItem received;
                            (received = new EquipmentItem(in, weaponKind)).release();
                            new StringBuffer().append("接收本地玩家装备(1):")
                                    .append(received.staticEntry.nameText).append(" 攻击力:").append(received.getPower()).toString();
                        }
                        weapon = (EquipmentItem) this.selectedEntry;
                        new StringBuffer().append("替换本地玩家接受装备(1):")
                                .append(weapon.staticEntry.nameText).append(" 攻击力:").append(weapon.getPower()).toString();
                    }
                    if (GameUtil.selectedItemSlot != -1) {
                        (item = (ItemStack) Inventory.getInstance().getItem(0, GameUtil.selectedItemSlot)).consume(1);
                        if (item.getCharge() == 0) {
                            Inventory.getInstance().clearSlot(0, GameUtil.selectedItemSlot);
                            GridMenu itemMenu;
                            if ((itemMenu = Inventory.getInstance().itemGrid) != null) {
                                for (int j = 0; j < itemMenu.count; j++) {
                                    if (itemMenu.getItem(j) == item) {
                                        itemMenu.items[j] = null;
                                    }
                                }
                            }
                        }
                    }
                } else if (group == 2) {
                    unit.slotCount = GameUtil.readByteCounted(in);
                    if (unit.slotCount > 0) {
                        unit.shotTypes = new byte[unit.slotCount];
                        unit.shotSizes = new short[unit.slotCount];
                        unit.angles = new short[unit.slotCount];
                        unit.skillSlots = new EquipmentItem[unit.slotCount];
                    }
                    for (int j = 0; j < unit.slotCount; j++) {
                        unit.shotTypes[j] = GameUtil.readByteCounted(in);
                        GameUtil.readByteCounted(in);
                        byte shotWeaponKind = GameUtil.readByteCounted(in);
                        unit.skillSlots[j] = unit.selectEquip(shotWeaponKind);
                        unit.shotSizes[j] = GameUtil.readShortCounted(in);
                        unit.angles[j] = GameUtil.readShortCounted(in);
                    }
                } else {
                    byte weaponKind;
                    if ((weaponKind = GameUtil.readByteCounted(in)) == -2) {
                        Inventory.getInstance();
                        weapon = Inventory.createSimpleItem(1);
                    } else if (weaponKind != -1) {
                        weapon = new EquipmentItem(in, weaponKind);
                    }
                    if (weapon != null) {
                        new StringBuffer().append("接收其他玩家装备(2):")
                                .append(weapon.staticEntry.nameText).append(" 攻击力:").append(weapon.getPower()).toString();
                    } else {
                        new StringBuffer().append(unit.label).append("未选择武器").toString();
                    }
                    if (itemId != -1) {
                        Inventory.getInstance();
                        item = Inventory.createStack(itemId, 10);
                    }
                }
                if (item != null) {
                    new StringBuffer().append("收到玩家物品(2):").append(unit.label).append(" ")
                            .append(item.template.name).toString();
                } else {
                    new StringBuffer().append(unit.label).append("未选择物品").toString();
                }
                // For unitType 5 the single slot gets shot type 0 plus the size and angle that
                // follow in the stream. A weapon, if there is one, is equipped and its record
                // queued for release.
                if (unit.unitType == 5) {
                    unit.shotTypes[0] = 0;
                    unit.shotSizes[0] = GameUtil.readShortCounted(in);
                    unit.angles[0] = GameUtil.readShortCounted(in);
                    if (weapon != null) {
                        unit.skillSlots[0] = weapon;
                        unit.equip(weapon, true);
                        records.addElement(weapon.getTable());
                    } else {
                        unit.skillSlots = null;
                    }
                }
                // A unit with slots takes its facing angle from the first slot.
                if (unit.angles != null) {
                    unit.angle = unit.angles[0];
                }
                if (item != null) {
                    unit.useItem(item, true);
                    records.addElement(item.template);
                }
            }
        }
        // The records are released only after every unit has been read and equipped.
        int size = records.size();
        for (int i = 0; i < size; i++) {
            ((TableRecord) records.elementAt(i)).release(false);
        }
        processEscapes();
    }

    /**
     * Reads 33282, each unit's walk path for this round. A leading byte is skipped; then, per unit
     * in squad A, B, C order, comes a point count and that many target x positions. The local
     * player's points are read but not stored, because its own walk already ran locally. Stored
     * points are capped at the path array's length. Replay then starts (state 3), where
     * drawContent walks each unit toward its points.
     */
    private void readMovePaths(DataInputStream in) throws IOException {
        in.readByte();
        int count = 0;
        SceneActor[] units = null;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.squadACount;
                    units = GameUtil.squadA;
                    break;
                }
                case 1: {
                    count = GameUtil.squadBCount;
                    units = GameUtil.squadB;
                    break;
                }
                case 2: {
                    count = GameUtil.squadCCount;
                    units = GameUtil.squadC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                BattleUnit unit = (BattleUnit) units[i];
                byte pointCount = in.readByte();
                for (int j = 0; j < pointCount; j++) {
                    int target = GameUtil.readIntCounted(in);
                    if (GameUtil.player.id != unit.id && unit.pathLength >= 0 && unit.pathLength < unit.path.length) {
                        unit.path[unit.pathLength] = target;
                        unit.pathLength++;
                    }
                }
            }
        }
        this.setState((byte) 3);
    }

    /**
     * Tears the battle down; with leave it also sends 512 and exits to the map scene. Battle mode
     * 1 costs one energy and warns when 1 to 3 remain. Widgets, inventory grids, sprites,
     * projectiles and buffs are released, and followers are placed at the server's spawn point.
     * The player's hp is saved (at least 1) unless skipSave is set, in which case the flag is only
     * cleared. Per-unit shot slots are released and buff timers tick down once.
     */
    public final void endBattle(boolean leave) {
        if (this.battleMode == 1) {
            PlayerState playerState;
            (playerState = PlayerState.getInstance()).adjustEnergy(false, 1);
            if (playerState.energy <= 3 && playerState.energy > 0) {
                GameUtil.showCaption(new StringBuffer().append(GameUtil.getStringById(232)).append(playerState.energy).append(GameUtil.getStringById(233)).toString());
            }
        }
        // The off-screen panel buffer is replaced by a new 176 by 210 image, dropping the drawn
        // panel.
        GameState.game.bufferImage = new PixelImage(176, 210, 16777215);
        this.drawOrder = null;
        this.panelReady = false;
        this.turnSkipped = false;
        GameState.game.widgets.clear();
        GameState.game.gameScreen.resetScreen();
        GameState.game.gameScreen.setTooltipItem((InventoryItem) null);
        Inventory inventory;
        if ((inventory = Inventory.getInstance()).weaponGrid != null) {
            inventory.weaponGrid.getItem(0).release();
        }
        inventory.weaponGrid = null;
        inventory.itemGrid = null;
        inventory.panelB = null;
        inventory.panelA = null;
        if (GameUtil.currentUnit != null && GameUtil.currentUnit.equipped != null) {
            GameUtil.currentUnit.equipped.release();
        }
        GameUtil.currentUnit = null;
        GameUtil.pendingMapId = this.pendingMapId;
        for (int i = 0; i < GameUtil.followerChain.followerCount; i++) {
            Actor actor;
            (actor = GameUtil.followerChain.followers[i]).posX = this.spawnX << 7;
            actor.posY = this.spawnY << 7;
            actor.setState((byte) 0);
            actor.setAction(0);
        }
        GameUtil.followerChain.recordState();
        GameUtil.clearProjectiles();
        GameUtil.player.clearBuffs();
        GameUtil.unloadSprites();
        Inventory.getInstance().refreshAll();
        if (!GameUtil.skipSave) {
            // An hp of 0 or less is saved as 1.
            if (GameUtil.player.getHp() > 0) {
                PlayerState.getInstance().hp = GameUtil.player.getHp();
            } else {
                PlayerState.getInstance().hp = 1;
            }
        } else {
            GameUtil.skipSave = false;
        }
        int count = 0;
        SceneActor[] units = null;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.squadACount;
                    units = GameUtil.squadA;
                    break;
                }
                case 1: {
                    count = GameUtil.squadBCount;
                    units = GameUtil.squadB;
                    break;
                }
                case 2: {
                    count = GameUtil.squadCCount;
                    units = GameUtil.squadC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                BattleUnit unit;
                (unit = (BattleUnit) units[i]).shooting = false;
                unit.escapeState = 0;
                switch (unit.unitType) {
                    case 0:
                    case 3:
                    case 7:
                        for (int j = 0; j < unit.slotCount; j++) {
                            unit.skillSlots[j].release();
                        }
                        unit.slotCount = 0;
                        unit.shotTypes = null;
                        unit.shotSizes = null;
                        unit.angles = null;
                        unit.skillSlots = null;
                        break;
                    case 5:
                    case 6:
                        if (unit != GameUtil.player && unit.equipped != null) {
                            unit.equipped.release();
                            unit.equipped = null;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // GameUtil.buffTimers tick down once here per battle. Mode 1 ticks all six, mode 2 all but
        // timers 4 and 5, and other modes none.
        if (this.battleMode == 1) {
            for (int i = 0; i < 6; i++) {
                if (GameUtil.buffTimers[i] > 0) {
                    GameUtil.buffTimers[i]--;
                }
            }
        } else if (this.battleMode == 2) {
            for (int i = 0; i < 6; i++) {
                if (GameUtil.buffTimers[i] > 0 && i != 5 && i != 4) {
                    GameUtil.buffTimers[i]--;
                }
            }
        }
        // Mode 2 restores the hp saved at setup, overwriting the value stored just above.
        if (this.battleMode == 2) {
            GameUtil.player.setHp(this.savedHp);
            PlayerState.getInstance().hp = GameUtil.player.getHp();
        }
        PlayerState.getInstance().recalculateStats(1);
        GameCanvas.getInstance().mapThumb = null;
        GameCanvas.getInstance().entries.removeAllElements();
        this.introOrder = null;
        if (leave) {
            Network.send(512);
            GameUtil.exitToScene();
        }
    }

    /**
     * Re-stores each unit's current hp through setHpXor with the new seed, then makes the seed the
     * shared xor key. The key changes only after the loop has passed every unit.
     */
    private static void applySeed(int seed) {
        int count = 0;
        SceneActor[] units = null;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.squadACount;
                    units = GameUtil.squadA;
                    break;
                }
                case 1: {
                    count = GameUtil.squadBCount;
                    units = GameUtil.squadB;
                    break;
                }
                case 2: {
                    count = GameUtil.squadCCount;
                    units = GameUtil.squadC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                BattleUnit unit;
                (unit = (BattleUnit) units[i]).setHpXor(unit.getHp(), seed);
            }
        }
        GameUtil.xorKey = seed;
    }

    public final void onExit(byte key) {
    }

    public final void onEnter(byte key) {
    }

    // 加载完成: 离开加载状态(-2), 开始逐帧绘制战斗
    public final void onLoad(byte step) {
        // super.state is GameState's field, hidden by this class's own state field of the same
        // name, so the battle state machine is not touched here.
        super.state = step;
    }

    /**
     * Handles the two soft keys, 6 and 7, for source -1. Key 6 opens the battle menu (widget type
     * 30) with entry ids that depend on the state: 92, 3, 19 in the panel; 92, 93, 3, 19 while
     * aiming; 89, 90, 3, 19 while walking; and matching back entries in the views opened from
     * these. While a charge is pending, key 6 sends the turn instead. Key 7 switches between the
     * field view and the state it came from.
     */
    private void handleSoftKey(byte source, byte key) {
        if (source == -1) {
            if (key == 6) {
                if (GameUtil.player.state != 8) {
                    switch (this.state) {
                        case 0: {
                            GameState.game.gameScreen.restartScene((byte) 7);
                            // onBattleMenu handles ids 89 to 94; ids 3 and 19 are not among its
                            // cases.
                            GameState.game.widgets.add(new MenuList((byte) 30, new int[]{92, 3, 19}, 0));
                            GameState.game.widgets.markLast();
                            return;
                        }
                        case 1: {
                            if (this.commitPending) {
                                this.submitTurn();
                                return;
                            }
                            GameState.game.gameScreen.restartScene((byte) 7);
                            GameState.game.widgets.add(new MenuList((byte) 30, new int[]{92, 93, 3, 19}, 0));
                            GameState.game.widgets.markLast();
                            return;
                        }
                        case 2:
                            switch (this.previousState) {
                                case -1:
                                    GameState.game.gameScreen.restartScene((byte) 4);
                                    return;
                                case 0: {
                                    GameState.game.gameScreen.restartScene((byte) 7);
                                    GameState.game.widgets.add(new MenuList((byte) 30, new int[]{92, 3, 19}, 0));
                                    GameState.game.widgets.markLast();
                                    return;
                                }
                                case 1: {
                                    GameState.game.gameScreen.restartScene((byte) 7);
                                    GameState.game.widgets.add(new MenuList((byte) 30, new int[]{94, 3, 19}, 0));
                                    GameState.game.widgets.markLast();
                                    return;
                                }
                                case 4:
                                    GameState.game.gameScreen.restartScene((byte) 4);
                                    return;
                                case 5: {
                                    GameState.game.gameScreen.restartScene((byte) 7);
                                    GameState.game.widgets.add(new MenuList((byte) 30, new int[]{91, 90, 3, 19}, 0));
                                    GameState.game.widgets.markLast();
                                    return;
                                }
                                default:
                                    return;
                            }
                        case 4:
                        case 11:
                        case 12:
                            GameState.game.gameScreen.restartScene((byte) 4);
                            return;
                        case 5: {
                            GameState.game.gameScreen.restartScene((byte) 7);
                            GameState.game.widgets.add(new MenuList((byte) 30, new int[]{89, 90, 3, 19}, 0));
                            GameState.game.widgets.markLast();
                            return;
                        }
                        default:
                            break;
                    }
                    return;
                }
                // A dead player's key 6 calls restartScene(4), except during the cut-ins and the
                // report.
                if (this.state != 7 && this.state != 8 && this.state != 10) {
                    GameState.game.gameScreen.restartScene((byte) 4);
                }
            } else if (key == 7) {
                // A dead player's key 7 opens a dialog (string 245) instead of changing state,
                // again not during the cut-ins or the report.
                if (GameUtil.player.state == 8) {
                    if (this.state != 7 && this.state != 8 && this.state != 10) {
                        GameState.game.gameScreen.restartScene((byte) -1);
                        GameState.game.gameScreen.show(GameUtil.getStringById(245), (byte) -1, (byte) -1, (byte) 1, (byte) 29);
                    }
                    return;
                }
                switch (this.state) {
                    case 0:
                        this.setState((byte) 2);
                        return;
                    case 1:
                        if (!this.commitPending) {
                            this.setState((byte) 2);
                            return;
                        }
                        break;
                    case 2:
                        switch (this.previousState) {
                            case 0:
                                this.setState(this.previousState);
                                return;
                            case 1:
                                this.setState(this.previousState);
                                return;
                            // From the view opened during shell flight, key 7 goes back to state
                            // 4. States 4, 11 and 12 themselves ignore key 7.
                            case 4:
                                this.setState(this.previousState);
                                break;
                            case 5:
                                this.setState(this.previousState);
                                return;
                            default:
                                break;
                        }
                        break;
                    case 4:
                    case 11:
                    case 12:
                        return;
                    case 5:
                        this.setState((byte) 2);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    // a choice of the battle menu (type 30, handleSoftKey), once GameScreen has closed it: its entry's id; endWalk()
    // and handleSoftKey do nothing once the walk or the field view is over
    public final void onBattleMenu(int id) {
        switch (id) {
            case 89:
                // stop moving: the walk ends where the player stands
                this.endWalk();
                return;
            case 90:
                // skip the turn from the walk: the walk ends, and no shot follows; once the walk is over, as the aim's
                if (this.state != 5 && this.previousState != 5) {
                    this.onBattleMenu(92);
                    return;
                }
                this.turnSkipped = true;
                this.endWalk();
                return;
            case 91:
            case 94:
                // back to me: from the field view to the walk or the aim
                this.handleSoftKey((byte) -1, (byte) 7);
                return;
            case 92:
                // skip the turn: no shot (unless the turn's time ran out while the menu was open)
                if (this.state == 0 || this.state == 1 || this.state == 2 && this.previousState == 0) {
                    this.submitTurn();
                }
                return;
            case 93:
                // change weapon: back to the action panel
                if (this.state == 1) {
                    this.setState((byte) 0);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Called when focus moves to a widget of menuId; an open popup is told first. In the action
     * panel (state 0), a grid of type 40 or 61 shows its current cell's summary in bannerRect and
     * as the tooltip. The confirm menu (8) leaves the tooltip as it is, and other widgets clear
     * it.
     */
    public final void notifyType(byte menuId) {
        if (GameScreen.popupOpen) {
            GameState.game.gameScreen.notifyType(menuId);
        }
        if (this.state == 0) {
            switch (menuId) {
                case 8:
                    return;
                case 40:
                case 61: {
                    GridMenu menu;
                    InventoryItem entry;
                    if ((entry = (menu = (GridMenu) GameState.game.widgets.getSelected()).getCurrentItem()) != null) {
                        entry.showSummary(this.bannerRect[0], this.bannerRect[1], this.bannerRect[2]);
                        GameState.game.gameScreen.setTooltipItem(entry);
                        return;
                    }
                    GameState.game.gameScreen.setTooltipItem((InventoryItem) null);
                    return;
                }
                default:
                    GameState.game.gameScreen.setTooltipItem((InventoryItem) null);
                    break;
            }
        }
    }

    /**
     * Routes one key for the focused widget. An open popup takes every key, and menuId -1 means a
     * soft key. Otherwise only the action panel (state 0) reacts, with drawBattle's key codes: 1
     * to 4 for directions, 5 for fire, 7 for back. Confirm keys 0, 5 and 6 are handled alike.
     */
    public final void onTransition(byte menuId, byte key) {
        if (GameScreen.popupOpen) {
            GameState.game.gameScreen.onTransition(menuId, key);
            return;
        }
        if (menuId == -1) {
            handleSoftKey(menuId, key);
            return;
        }
        if (this.state == 0) {
            // break dispatch leaves the whole switch. A plain break leaves only the inner key
            // switch and reaches the return that follows it.
            dispatch: switch (menuId) {
                // Widget 0 sends the turn as it stands. Widget 1 also sets needsSync, so the 514
                // request carries action byte 2. Key 7 opens the field view.
                case 0:
                    switch (key) {
                        case 0:
                        case 5:
                        case 6:
                            this.submitTurn();
                            break dispatch;
                        case 7:
                            this.setState((byte) 2);
                            break;
                        default:
                            break;
                    }
                    return;
                case 1:
                    switch (key) {
                        case 0:
                        case 5:
                        case 6:
                            this.needsSync = true;
                            this.submitTurn();
                            break dispatch;
                        case 7:
                            this.setState((byte) 2);
                            break;
                        default:
                            break;
                    }
                    return;
                // The confirm menu (type 8) for a chosen grid entry. When confirmed, page -1
                // closes it and page 0 applies selectedEntry. A category 2 item is used at once
                // through useItem, whose result becomes turnReady, and effect 12 plays; with
                // turnReady true, focus goes to cell 0 of grid 40 and grid 61 becomes
                // non-interactive. Category 4 equipment is equipped, and aiming begins through
                // resetAfterItem.
                case 8:
                    switch (key) {
                        case 0:
                        case 5:
                        case 6: {
                            GameState.game.widgets.getSelected().onEvent(key);
                            MenuList confirm;
                            if ((confirm = (MenuList) GameState.game.widgets.findByType((byte) 8)).confirmed) {
                                switch (confirm.getPageIndex()) {
                                    case -1:
                                        GameState.game.widgets.removeSelected();
                                        break;
                                    case 0:
                                        switch (this.selectedEntry.getCategory()) {
                                            case 2: {
                                                this.turnReady = GameUtil.player.useItem((ItemStack) this.selectedEntry, false);
                                                this.actionResult = EffectPool.create((byte) 12, GameUtil.player, (byte) 0, 0, 0, null, 0, 1, (byte) 0);
                                                GameState.game.widgets.removeSelected();
                                                if (this.turnReady) {
                                                    GameState.game.widgets.selectIndex(GameState.game.widgets.indexOfType((byte) 40));
                                                    ((GridMenu) GameState.game.widgets.findByType((byte) 40)).setIndex(0);
                                                    ((GridMenu) GameState.game.widgets.findByType((byte) 61)).isInteractive = false;
                                                }
                                                // With panelReady cleared, drawContent's state-0
                                                // step waits for the effect to finish. It then
                                                // redraws the panel, or calls resetAfterItem when
                                                // turnReady came back false.
                                                this.panelReady = false;
                                                return;
                                            }
                                            case 4:
                                                GameUtil.player.equip((EquipmentItem) this.selectedEntry, false);
                                                GameState.game.widgets.removeSelected();
                                                this.resetAfterItem();
                                                break;
                                            default:
                                                break;
                                        }
                                        break dispatch;
                                    default:
                                        break dispatch;
                                }
                            }
                            break;
                        }
                        case 7:
                            GameState.game.widgets.removeSelected();
                            break;
                        default:
                            break;
                    }
                    return;
                // Grids of type 40 and 61: a confirmed, enabled, non-empty cell becomes
                // selectedEntry and opens either the revive target list or the confirm menu. A
                // disabled cell opens nothing. An unconfirmed confirm key and the arrows just
                // refresh the tooltip.
                case 40:
                case 61:
                    switch (key) {
                        case 0:
                        case 5:
                        case 6: {
                            GameState.game.widgets.getSelected().onEvent(key);
                            GridMenu menu;
                            if ((menu = (GridMenu) GameState.game.widgets.getSelected()).confirmed) {
                                switch (menu.pageIndex) {
                                    case -1: {
                                        this.panelReady = false;
                                        return;
                                    }
                                    default: {
                                        if (menu.items[menu.pageIndex] != null) {
                                            this.selectedEntry = menu.getCurrentItem();
                                            if (this.selectedEntry.enabled) {
                                                // 复活道具需要选择阵亡队友
                                                if (this.selectedEntry.kind == 5 && ((ItemStack) this.selectedEntry).type == 19) {
                                                    SceneActor[] allies = null;
                                                    int allyCount = 0;
                                                    int deadCount = 0;
                                                    switch (GameUtil.player.team) {
                                                        case 0:
                                                            allyCount = GameUtil.squadACount;
                                                            allies = GameUtil.squadA;
                                                            break;
                                                        case 1:
                                                            allyCount = GameUtil.squadBCount;
                                                            allies = GameUtil.squadB;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    for (int i = 0; i < allyCount; i++) {
                                                        if (allies[i].state == 8) {
                                                            deadCount++;
                                                        }
                                                    }
                                                    int[] ids = new int[deadCount];
                                                    int index = 0;
                                                    for (int i = 0; i < allyCount; i++) {
                                                        if (allies[i].state == 8) {
                                                            ids[index] = allies[i].id;
                                                            index++;
                                                        }
                                                    }
                                                    this.reviveTargetIds = ids;
                                                    ScrollList targetList = new ScrollList(getDeadAllyNames(), (byte) 91, 120, 204, 88, 102, 3,
                                                            new short[]{0, 0, 0, 0, 0}, 25, 1, 5, 5, GameCanvas.largeFont.getHeight(), 1);
                                                    GameState.game.widgets.add(targetList);
                                                } else {
                                                    GameState.game.widgets.add(new MenuList((byte) 8, (byte) 14));
                                                }
                                                GameState.game.widgets.markLast();
                                            }
                                        }
                                        break dispatch;
                                    }
                                }
                            }
                            InventoryItem entry;
                            if ((entry = menu.getCurrentItem()) != null) {
                                entry.showSummary(this.bannerRect[0], this.bannerRect[1], this.bannerRect[2]);
                                GameState.game.gameScreen.setTooltipItem(entry);
                                break;
                            }
                            GameState.game.gameScreen.setTooltipItem((InventoryItem) null);
                            break dispatch;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4: {
                            GridMenu menu;
                            InventoryItem entry;
                            if ((entry = (menu = (GridMenu) GameState.game.widgets.getSelected()).getCurrentItem()) != null) {
                                entry.showSummary(this.bannerRect[0], this.bannerRect[1], this.bannerRect[2]);
                                GameState.game.gameScreen.setTooltipItem(entry);
                                break dispatch;
                            }
                            GameState.game.gameScreen.setTooltipItem((InventoryItem) null);
                            break dispatch;
                        }
                        case 7:
                            this.setState((byte) 2);
                            break;
                        default:
                            break;
                    }
                    return;
                // The revive target list. On trigger the item is used, the effect plays, and the
                // chosen ally's id becomes selectedTarget, which writeRequest sends with the
                // action.
                case 91:
                    switch (key) {
                        case 0:
                        case 5:
                        case 6: {
                            GameState.game.widgets.getSelected().onEvent(key);
                            ScrollList targetList = (ScrollList) GameState.game.widgets.findByType((byte) 91);
                            if (targetList.triggered) {
                                this.turnReady = GameUtil.player.useItem((ItemStack) this.selectedEntry, false);
                                this.actionResult = EffectPool.create((byte) 12, GameUtil.player, (byte) 0, 0, 0, null, 0, 1, (byte) 0);
                                GameState.game.widgets.removeSelected();
                                this.panelReady = false;
                                if (this.turnReady) {
                                    GameState.game.widgets.selectIndex(GameState.game.widgets.indexOfType((byte) 40));
                                    ((GridMenu) GameState.game.widgets.findByType((byte) 40)).setIndex(0);
                                    ((GridMenu) GameState.game.widgets.findByType((byte) 61)).isInteractive = false;
                                }
                                GameUtil.selectedTarget = this.reviveTargetIds[targetList.pageIndex];
                                return;
                            }
                            break;
                        }
                        case 7:
                            GameState.game.widgets.removeSelected();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the round's actions locally once the server's actions are read. With needsSync set
     * it only sends 517 and leaves the state as it is. Otherwise it enters state 4 and, per unit,
     * sets the firing mode and how many shells to fire: unit types 0, 3 and 7 fire one per slot,
     * types 5 and 6 fire one. Queued items then turn into shell changes, buffs, heals or revives.
     */
    private void resolveRound() {
        if (this.needsSync) {
            Network.send(517);
            return;
        }
        this.setState((byte) 4);
        int count = 0;
        SceneActor[] units = null;
        GameUtil.idleCount = 0;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.squadACount;
                    units = GameUtil.squadA;
                    break;
                }
                case 1: {
                    count = GameUtil.squadBCount;
                    units = GameUtil.squadB;
                    break;
                }
                case 2: {
                    count = GameUtil.squadCCount;
                    units = GameUtil.squadC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                SceneActor entity;
                if ((entity = units[i]) != null) {
                    BattleUnit unit = (BattleUnit) entity;
                    byte style = 0;
                    if (unit.shooting) {
                        style = unit.mode;
                        switch (unit.unitType) {
                            case 0:
                            case 3:
                            case 7:
                                unit.shotCount = unit.slotCount;
                                break;
                            case 5:
                            case 6:
                                unit.shotCount = 1;
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (unit.unitType == 3 || unit.unitType == 0) {
                            style = unit.mode;
                        }
                        unit.shotCount = 0;
                    }
                    // Items leave the queue as they apply, and j steps back so that slot j is
                    // checked again. Buff items 15, 16, 23 and 24 apply only to a shooting unit
                    // and otherwise stay queued; 17, 18, 20 and 21 apply either way.
                    for (int j = 0; j < unit.usedItemCount; j++) {
                        ItemStack item = unit.usedItems[j];
                        new StringBuffer().append(unit.label).append("生效道具:").append(item.template.name).toString();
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
                            case 14:
                            case 25:
                                // Shell items replace the unit's weapon with mode 2 and shell kind
                                // 5; item 13 gives mode 9 and shell kind 6. The last such item in
                                // the queue decides the mode.
                                unit.weapon = unit.usedItems[j];
                                style = 2;
                                unit.shellKind = 5;
                                unit.removeUsedItem(j);
                                j--;
                                break;
                            case 13:
                                unit.weapon = unit.usedItems[j];
                                style = 9;
                                unit.shellKind = 6;
                                unit.removeUsedItem(j);
                                j--;
                                break;
                            case 15:
                                if (unit.shooting) {
                                    unit.addBuff((byte) 15, item.buffKind, item.effectValue, item.duration);
                                    unit.removeUsedItem(j);
                                    j--;
                                }
                                break;
                            case 16:
                                if (unit.shooting) {
                                    unit.addBuff((byte) 16, item.buffKind, item.effectValue, item.duration);
                                    unit.removeUsedItem(j);
                                    j--;
                                }
                                break;
                            case 17:
                                unit.addBuff((byte) 17, item.buffKind, item.effectValue, item.duration);
                                unit.removeUsedItem(j);
                                j--;
                                break;
                            case 18:
                                unit.addBuff((byte) 18, item.buffKind, item.effectValue, item.duration);
                                unit.removeUsedItem(j);
                                j--;
                                break;
                            case 19: {
                                // 复活目标队友
                                int allyCount = 0;
                                SceneActor[] allies = null;
                                // Revive: the user returns to state 3. The ally with the item's
                                // target id gets hp equal to the item's value capped at its maxHp
                                // (value 300 with maxHp 250 gives 250), a revive effect and state
                                // 3. An ally whose posY is at or below the map's bottom edge
                                // (mapRows tiles of 16 pixels, << 11 in fixed point) is moved to
                                // the reviver's position.
                                GameUtil.reviveItem = unit.usedItems[j];
                                unit.removeUsedItem(j);
                                j--;
                                unit.setState((byte) 3);
                                switch (unit.team) {
                                    case 0:
                                        allyCount = GameUtil.squadACount;
                                        allies = GameUtil.squadA;
                                        break;
                                    case 1:
                                        allyCount = GameUtil.squadBCount;
                                        allies = GameUtil.squadB;
                                        break;
                                    default:
                                        break;
                                }
                                for (int k = 0; k < allyCount; k++) {
                                    BattleUnit ally;
                                    if ((ally = (BattleUnit) allies[k]).id == unit.itemTargetId) {
                                        ally.restoreHp(ally.maxHp > GameUtil.reviveItem.effectValue ? GameUtil.reviveItem.effectValue : ally.maxHp);
                                        EffectPool.create((byte) 11, ally, (byte) 0, 0, 0, null, 0, 1, (byte) 0);
                                        ally.setState((byte) 3);
                                        ally.setAction(3);
                                        if (ally.posY >= GameUtil.gameMap.mapRows << 11) {
                                            ally.moveTo(unit.posX, unit.posY, true);
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 20:
                                unit.addBuff((byte) 20, item.buffKind, item.effectValue, item.duration);
                                unit.removeUsedItem(j);
                                j--;
                                break;
                            case 21:
                                unit.addBuff((byte) 21, item.buffKind, item.effectValue, item.duration);
                                unit.removeUsedItem(j);
                                j--;
                                break;
                            case 22: {
                                unit.restoreHp(item.effectValue);
                                EffectPool.create((byte) 23, unit, (byte) 0, 0, 0,
                                        new StringBuffer().append("+").append(item.effectValue).toString(), item.effectValue, 1, (byte) 1);
                                EffectPool.create((byte) 8, unit, (byte) 0, 0, 0, null, 0, 1, (byte) 0);
                                unit.removeUsedItem(j);
                                j--;
                                break;
                            }
                            case 23:
                                if (unit.shooting) {
                                    // Item 23 grants buff 22 when a seededRandom roll is below
                                    // stat 28 plus 50; stat 20 gives a chance of 70 in 100. The
                                    // item is used up whether or not the roll succeeds.
                                    int chance = unit.stats[28] + 50;
                                    if (GameUtil.seededRandom(0, 100) < chance) {
                                        unit.addBuff((byte) 22, item.buffKind, item.effectValue, item.duration);
                                    }
                                    unit.removeUsedItem(j);
                                    j--;
                                }
                                break;
                            case 24:
                                if (unit.shooting) {
                                    unit.addBuff((byte) 23, item.buffKind, item.effectValue, item.duration);
                                    new StringBuffer().append("添加击退BUFF,效果值:").append(item.effectValue).toString();
                                    unit.removeUsedItem(j);
                                    j--;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Buff type 21 effects run after the items, so buffs added above take part.
                    // The computed mode is stored only now.
                    unit.applyBuffEffects((byte) 21);
                    unit.mode = style;
                    // Shooting units of types 0, 3 and 7 turn to their first slot's angle, and
                    // shooting units of types 0, 3, 5 and 7 refresh their animation.
                    if (unit.shooting) {
                        switch (unit.unitType) {
                            case 0:
                            case 3:
                            case 7:
                                unit.angle = unit.angles[0];
                                GameUtil.updateUnitAnim(unit, false);
                                break;
                            case 5:
                                GameUtil.updateUnitAnim(unit, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        GameUtil.gameMap.resetPassable();
    }

    /**
     * Applies the escape results read by readRoundActions and clears shotCommitted. Each squad is
     * walked from its end to its start, so removeUnit's compaction shifts only units already
     * visited. escapeState 1 removes the unit and plays effect 9 at its spot; 5 plays effect 13.
     * If any unit has an escape state, state 12 shows the effects for 24 frames before
     * resolveRound; otherwise the round resolves now. A player with escapeState 1 to 4 sets
     * needsSync, so resolveRound then sends 517.
     */
    private void processEscapes() {
        SceneActor[] units = null;
        int count = 0;
        boolean anyEscape = false;
        this.shotCommitted = false;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.squadACount;
                    units = GameUtil.squadA;
                    break;
                }
                case 1: {
                    count = GameUtil.squadBCount;
                    units = GameUtil.squadB;
                    break;
                }
                case 2: {
                    count = GameUtil.squadCCount;
                    units = GameUtil.squadC;
                    break;
                }
                default:
                    break;
            }
            for (int i = count - 1; i >= 0; i--) {
                BattleUnit unit;
                if ((unit = (BattleUnit) units[i]).escapeState != 0) {
                    anyEscape = true;
                    if (unit.escapeState >= 1 && unit.escapeState <= 4 && unit == GameUtil.player) {
                        this.needsSync = true;
                    }
                }
                switch (unit.escapeState) {
                    case 1: {
                        removeUnit(unit.id);
                        EffectPool.create((byte) 9, null, (byte) 2, unit.posX, unit.posY, null, 0, 1, (byte) 1);
                        break;
                    }
                    case 5: {
                        EffectPool.create((byte) 13, null, (byte) 2, unit.posX, unit.posY, null, 0, 1, (byte) 1);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        if (anyEscape) {
            this.setState((byte) 12);
            return;
        }
        this.resolveRound();
    }

    /**
     * Sets the phase that drawContent reads (only phase 0 runs the battle) and asks for a repaint.
     */
    public final void setSubState(byte value) {
        this.phase = value;
        GameState.game.repaint();
    }

    /**
     * Switches the battle state. Asking for the current state does nothing, so previousState is
     * not overwritten. The old state becomes previousState, widgets are cleared unless a popup is
     * open, and the new state's entry actions run. Callers that need another previousState assign
     * it right after the call.
     */
    public final void setState(byte newState) {
        if (this.state == newState) {
            return;
        }
        this.previousState = this.state;
        this.state = newState;
        if (!GameScreen.popupOpen) {
            GameState.game.widgets.clear();
        }
        switch (newState) {
            case 0: {
                // Entering the action panel: unless the player is dead without buff 2 or 3, the
                // player is set to state 3. Each equipment entry in the 32 slots of page 0 is
                // enabled only when it meets requirement 3 and has no cooldown. Then the panel is
                // drawn.
                GameUtil.weaponSprite.releaseIds((short[]) null);
                GameUtil.glassSprite.releaseIds((short[]) null);
                if (GameUtil.player.state == 8 && !GameUtil.player.hasBuff((byte) 2) && !GameUtil.player.hasBuff((byte) 3)) {
                    break;
                }
                GameUtil.player.setState((byte) 3);
                Inventory.getInstance();
                InventoryItem[] entries = Inventory.getInstance().getSlots(0);
                for (int i = 0; i < 32; i++) {
                    InventoryItem entry;
                    if ((entry = entries[i]) != null && entry.isEquipment()) {
                        if (((EquipmentItem) entry).meetsRequirements(3)) {
                            if (entry.cooldown == 0) {
                                entry.enabled = true;
                            } else {
                                entry.enabled = false;
                            }
                        } else {
                            entry.enabled = false;
                        }
                    }
                }
                this.openActionPanel();
                return;
            }
            case 1:
                // Entering aim with a revive item (type 19) already chosen sends the turn at once,
                // because its target was picked in the list. Other choices refresh the aim pose.
                if (GameUtil.selectedItemSlot != -1) {
                    switch (((ItemStack) Inventory.getInstance().getItem(0, GameUtil.selectedItemSlot)).type) {
                        case 19:
                            GameUtil.player.setState((byte) 3);
                            this.submitTurn();
                            break;
                        default:
                            GameUtil.updateUnitAnim(GameUtil.player, true);
                            break;
                    }
                } else {
                    GameUtil.updateUnitAnim(GameUtil.player, true);
                }
                // The camera target puts the player 80 pixels from the view edge behind it: facing
                // left, 80 from the right edge; facing right, 80 from the left edge. With a
                // 240-pixel view and the player at x 500, that gives 340 facing left and 420
                // facing right. The result is clamped to 0 and to one less than the map width
                // minus the view width, and drawContent eases the scroll toward it.
                if (GameUtil.player.getDirection() == 0) {
                    this.cameraTargetX = (GameUtil.player.posX >> 7) - (GameUtil.gameMap.viewportWidth - 80);
                    if (this.cameraTargetX < 0) {
                        this.cameraTargetX = 0;
                        break;
                    }
                    if (this.cameraTargetX >= (GameUtil.gameMap.mapWidth << 4) - GameUtil.gameMap.viewportWidth) {
                        this.cameraTargetX = (GameUtil.gameMap.mapWidth << 4) - GameUtil.gameMap.viewportWidth - 1;
                    }
                    return;
                }
                this.cameraTargetX = (GameUtil.player.posX >> 7) - 80;
                if (this.cameraTargetX < 0) {
                    this.cameraTargetX = 0;
                    break;
                }
                if (this.cameraTargetX >= (GameUtil.gameMap.mapWidth << 4) - GameUtil.gameMap.viewportWidth) {
                    this.cameraTargetX = (GameUtil.gameMap.mapWidth << 4) - GameUtil.gameMap.viewportWidth - 1;
                }
                return;
            case 2: {
                this.panelReady = false;
                return;
            }
            case 4:
                return;
            case 5:
                return;
            case 7:
                // Cut-ins restart their animation and clear cutinDone, which drawContent sets when
                // advanceFrame reports the end.
                GameUtil.turnWalkAnim.setAction(0);
                this.cutinDone = false;
                return;
            case 8:
                this.shotCommitted = false;
                GameUtil.turnWarAnim.setAction(0);
                this.cutinDone = false;
                return;
            case 9: {
                // 按X坐标排序开场镜头顺序，玩家最先和最后
                int total = GameUtil.squadACount + GameUtil.squadBCount + GameUtil.squadCCount;
                int index = 0;
                int count = 0;
                SceneActor[] units = null;
                // The order has one more slot than there are units. After the x sort, the player
                // is moved to the front by shifting earlier entries right, and is also put in the
                // last slot, so the pan starts and ends on the player.
                this.introOrder = new SceneActor[total + 1];
                for (int group = 0; group < 3; group++) {
                    switch (group) {
                        case 0:
                            count = GameUtil.squadACount;
                            units = GameUtil.squadA;
                            break;
                        case 1:
                            count = GameUtil.squadBCount;
                            units = GameUtil.squadB;
                            break;
                        case 2:
                            count = GameUtil.squadCCount;
                            units = GameUtil.squadC;
                            break;
                        default:
                            break;
                    }
                    for (int i = 0; i < count; i++) {
                        this.introOrder[index] = units[i];
                        index++;
                    }
                }
                for (int i = 0; i < total; i++) {
                    for (int j = i + 1; j < total; j++) {
                        if (this.introOrder[j].posX < this.introOrder[i].posX) {
                            SceneActor swap = this.introOrder[j];
                            this.introOrder[j] = this.introOrder[i];
                            this.introOrder[i] = swap;
                        }
                    }
                }
                for (int i = 0; i < total; i++) {
                    if (this.introOrder[i] == GameUtil.player) {
                        for (int j = i; j > 0; j--) {
                            this.introOrder[j] = this.introOrder[j - 1];
                        }
                        this.introOrder[0] = GameUtil.player;
                        break;
                    }
                }
                this.introOrder[total] = GameUtil.player;
                this.sequenceIndex = 0;
                return;
            }
            // Entering the report resets the data index, finishes recording and builds the map
            // thumbnail. It then falls into case 12, which sets previousState to -1 for both
            // states.
            case 10:
                GameUtil.dataIndex = 0;
                GameUtil.gameMap.finishRecording();
                GameMap.buildMapThumb();
            case 12:
                this.previousState = -1;
                break;
            // Entering settle sets the camera margins to 15360 each (120 pixels with 7 fraction
            // bits) and rolls this round's disaster.
            case 11:
                this.previousState = -1;
                GameUtil.marginLeft = 15360;
                GameUtil.marginRight = 15360;
                GameUtil.marginTop = 15360;
                GameUtil.marginBottom = 15360;
                DisasterManager.getInstance().rollDisaster();
                return;
            default:
                break;
        }
    }

    /**
     * Counts units that are missing (null slot) or in state 3 or 8 across the three squads.
     * drawContent compares the count with squadTotal to tell that no unit is still acting.
     */
    private static int countInactiveUnits() {
        int inactive = 0;
        if (GameUtil.squadA != null) {
            for (int i = 0; i < GameUtil.squadACount; i++) {
                if (GameUtil.squadA[i] != null) {
                    switch (GameUtil.squadA[i].state) {
                        case 3:
                        case 8:
                            inactive++;
                            break;
                        default:
                            break;
                    }
                } else {
                    inactive++;
                }
            }
        }
        if (GameUtil.squadB != null) {
            for (int i = 0; i < GameUtil.squadBCount; i++) {
                if (GameUtil.squadB[i] != null) {
                    switch (GameUtil.squadB[i].state) {
                        case 3:
                        case 8:
                            inactive++;
                            break;
                        default:
                            break;
                    }
                } else {
                    inactive++;
                }
            }
        }
        if (GameUtil.squadC != null) {
            for (int i = 0; i < GameUtil.squadCCount; i++) {
                if (GameUtil.squadC[i] != null) {
                    switch (GameUtil.squadC[i].state) {
                        case 3:
                        case 8:
                            inactive++;
                            break;
                        default:
                            break;
                    }
                } else {
                    inactive++;
                }
            }
            return inactive;
        }
        return inactive;
    }

    /**
     * Per-frame entry point. In phase 0 it reads input and advances the state machine, moves units
     * along their paths, steers the camera, ticks projectiles and effects, checks the turn clock
     * and the end of shell flight, then paints through drawBattle. Chat, the message bar, the turn
     * countdown and the wind readout are painted in every phase, and an open popup is painted
     * last.
     */
    public final void drawContent(Graphics graphics) {
        switch (this.phase) {
            case 0: {
                GameUtil.idleCount = 0;
                // Key 1 calls restartScene(4) in any battle state while no popup is open.
                if (!GameScreen.popupOpen && GameState.isKeyPressed(1)) {
                    GameState.game.gameScreen.restartScene((byte) 4);
                }
                switch (this.state) {
                    case 0: {
                        // The panel waits for the item-use effect (actionResult) to finish. It
                        // then goes on to aiming (turnReady false) or redraws the panel if that
                        // was marked for redrawing.
                        if (this.actionResult == null || this.actionResult.finished) {
                            if (!this.turnReady) {
                                this.resetAfterItem();
                            } else if (!this.panelReady) {
                                this.openActionPanel();
                            }
                        }
                        // Soft key 262144 opens the field view only when no widget is open.
                        if (GameState.isKeyPressed(262144) && GameState.game.widgets.size() == 0) {
                            this.setState((byte) 2);
                            this.inputLocked = true;
                        }
                        if (!this.panelReady && GameState.isKeyPressed(131072)) {
                            this.openActionPanel();
                        }
                        // A dead player's turn is sent at once, with no action.
                        if (GameUtil.player.state == 8) {
                            this.submitTurn();
                        }
                        break;
                    }
                    case 1: {
                        // 瞄准与蓄力
                        if (!GameScreen.popupOpen) {
                            if (GameState.isKeyPressed(131072)) {
                                this.handleSoftKey((byte) -1, (byte) 6);
                                this.inputLocked = true;
                            }
                            if (GameState.isKeyHeld(GameCanvas.keyMaskUp)) {
                                // The aim step grows with hold time: frames 0 and 1 move 1 degree,
                                // frames 2 and 3 move 2, and from frame 12 on the step stays at 7.
                                this.aimStep = (this.aimHoldFrames >> 1) + 1;
                                if (this.aimStep > 7) {
                                    this.aimStep = 7;
                                }
                                // Facing left, up raises the angle toward 270 (straight up) and
                                // down lowers it toward 90 (straight down). Facing right, the
                                // range is 270 to 360 plus 0 to 90: up lowers the angle and wraps
                                // to 360 near 0, while down raises it and wraps past 360. A value
                                // landing between 90 and 270 is pinned to 270 going up and to 90
                                // going down.
                                if (GameUtil.player.getDirection() == 0) {
                                    GameUtil.player.angle = GameUtil.player.angle + this.aimStep < 270 ? GameUtil.player.angle + this.aimStep : 270;
                                } else {
                                    GameUtil.player.angle = GameUtil.player.angle - this.aimStep > 0 ? GameUtil.player.angle - this.aimStep : 360;
                                    if (GameUtil.player.angle > 90 && GameUtil.player.angle < 270) {
                                        GameUtil.player.angle = 270;
                                    }
                                }
                                GameUtil.updateUnitAnim(GameUtil.player, true);
                                this.aimHoldFrames++;
                            } else if (GameState.isKeyHeld(GameCanvas.keyMaskDown)) {
                                this.aimStep = (this.aimHoldFrames >> 1) + 1;
                                if (this.aimStep > 7) {
                                    this.aimStep = 7;
                                }
                                if (GameUtil.player.getDirection() == 0) {
                                    GameUtil.player.angle = GameUtil.player.angle - this.aimStep > 90 ? GameUtil.player.angle - this.aimStep : 90;
                                } else {
                                    GameUtil.player.angle = GameUtil.player.angle + this.aimStep;
                                    if (GameUtil.player.angle >= 360) {
                                        GameUtil.player.angle -= 360;
                                    }
                                    if (GameUtil.player.angle > 90 && GameUtil.player.angle < 270) {
                                        GameUtil.player.angle = 90;
                                    }
                                }
                                GameUtil.updateUnitAnim(GameUtil.player, true);
                                this.aimHoldFrames++;
                            } else if (GameState.isKeyPressed(GameCanvas.keyMaskLeft)) {
                                // Turning around mirrors the aim across the vertical. Going from
                                // right to left, 30 becomes 150 and 300 becomes 240; going from
                                // left to right, 150 becomes 30 and 240 becomes 300. The camera
                                // target is recomputed for the new facing.
                                if (GameUtil.player.getDirection() == 1) {
                                    GameUtil.player.setDirection((byte) 0);
                                    if (GameUtil.player.angle <= 90) {
                                        GameUtil.player.angle = 90 + (90 - GameUtil.player.angle);
                                        GameUtil.updateUnitAnim(GameUtil.player, true);
                                    } else if (GameUtil.player.angle >= 270) {
                                        GameUtil.player.angle = 360 - GameUtil.player.angle + 180;
                                        GameUtil.updateUnitAnim(GameUtil.player, true);
                                    }
                                    this.cameraTargetX = (GameUtil.player.posX >> 7) - (GameUtil.gameMap.viewportWidth - 80);
                                    if (this.cameraTargetX < 0) {
                                        this.cameraTargetX = 0;
                                    } else if (this.cameraTargetX >= (GameUtil.gameMap.mapWidth << 4) - GameUtil.gameMap.viewportWidth) {
                                        this.cameraTargetX = (GameUtil.gameMap.mapWidth << 4) - GameUtil.gameMap.viewportWidth - 1;
                                    }
                                }
                            } else if (GameState.isKeyPressed(GameCanvas.keyMaskRight)) {
                                if (GameUtil.player.getDirection() == 0) {
                                    GameUtil.player.setDirection((byte) 1);
                                    if (GameUtil.player.angle <= 180) {
                                        GameUtil.player.angle = 90 - (GameUtil.player.angle - 90);
                                        GameUtil.updateUnitAnim(GameUtil.player, true);
                                    } else {
                                        GameUtil.player.angle = 540 - GameUtil.player.angle;
                                        GameUtil.updateUnitAnim(GameUtil.player, true);
                                    }
                                    this.cameraTargetX = (GameUtil.player.posX >> 7) - 80;
                                    if (this.cameraTargetX < 0) {
                                        this.cameraTargetX = 0;
                                    } else if (this.cameraTargetX >= (GameUtil.gameMap.mapWidth << 4) - GameUtil.gameMap.viewportWidth) {
                                        this.cameraTargetX = (GameUtil.gameMap.mapWidth << 4) - GameUtil.gameMap.viewportWidth - 1;
                                    }
                                }
                            } else if (GameState.wasKeyReleased(GameCanvas.keyMaskUp)) {
                                this.aimHoldFrames = 0;
                            } else if (GameState.wasKeyReleased(GameCanvas.keyMaskDown)) {
                                this.aimHoldFrames = 0;
                            } else if (!GameState.isKeyPressed(32768)) {
                                if (GameState.isKeyPressed(262144)) {
                                    if (!this.commitPending) {
                                        this.handleSoftKey((byte) -1, (byte) 7);
                                    }
                                } else if (GameState.isKeyPressed(GameCanvas.keyMaskFire)) {
                                    if (!this.commitPending) {
                                        this.powerStep = 3;
                                        this.commitPending = true;
                                        GameUtil.player.shooting = true;
                                    } else {
                                        this.submitTurn();
                                    }
                                }
                            }
                        }
                        // A player who dies while aiming sends the turn.
                        if (GameUtil.player.state == 8) {
                            this.submitTurn();
                        }
                        // 镜头缓慢移向目标位置
                        if (this.cameraTargetX != -1) {
                            // The scroll moves at most 5 pixels per frame. Reaching the target
                            // exactly resets it to -1.
                            if (this.cameraTargetX > GameUtil.scrollX) {
                                int delta = this.cameraTargetX - GameUtil.scrollX > 5 ? 5 : this.cameraTargetX - GameUtil.scrollX;
                                GameUtil.clampScrollX(GameUtil.scrollX + delta);
                                GameUtil.clampScrollX(GameUtil.scrollX);
                            } else if (this.cameraTargetX < GameUtil.scrollX) {
                                int delta = GameUtil.scrollX - this.cameraTargetX > 5 ? 5 : GameUtil.scrollX - this.cameraTargetX;
                                GameUtil.clampScrollX(GameUtil.scrollX - delta);
                            } else {
                                this.cameraTargetX = -1;
                            }
                        }
                        // Power bounces between 0 and barMax: at or above barMax while rising, the
                        // step flips to -3; at 0 or below while falling, it flips back to 3. The
                        // shotSize change itself happens after the state switch. Without canTurn,
                        // power is pinned at barMax.
                        if (GameUtil.player.canTurn) {
                            if (GameUtil.player.shotSize >= GameUtil.barMax && this.powerStep == 3) {
                                this.powerStep = -3;
                                break;
                            }
                            if (GameUtil.player.shotSize <= 0 && this.powerStep == -3) {
                                this.powerStep = 3;
                            }
                            break;
                        }
                        GameUtil.player.shotSize = GameUtil.barMax;
                        break;
                    }
                    case 2:
                        // A field view opened from shell flight keeps recording sprite events. A
                        // view opened at the end of the report starts the next round here if one
                        // is pending. The battle exits once a result has arrived and the view is a
                        // waiting one (previous state -1 or 10).
                        if (this.previousState == 4) {
                            GameUtil.gameMap.recordSpriteEvents();
                        }
                        this.handleMapScrollInput();
                        if (this.previousState == 10 && this.roundEnded && this.nextRoundPending) {
                            this.nextRoundPending = false;
                            this.roundEnded = false;
                            this.startRound();
                        }
                        if (this.previousState != -1 && this.previousState != 10 || !this.serverReady) {
                            break;
                        }
                        this.exitPending = true;
                        break;
                    case 3: {
                        if (!GameScreen.popupOpen) {
                            if (GameState.isKeyHeld(GameCanvas.keyMaskUp)) {
                                GameUtil.clampScrollY(GameUtil.getScrollY() - 24);
                            } else if (GameState.isKeyHeld(GameCanvas.keyMaskDown)) {
                                GameUtil.clampScrollY(GameUtil.getScrollY() + 24);
                            } else if (GameState.isKeyHeld(GameCanvas.keyMaskLeft)) {
                                GameUtil.clampScrollX(GameUtil.getScrollX() - 24);
                            } else if (GameState.isKeyHeld(GameCanvas.keyMaskRight)) {
                                GameUtil.clampScrollX(GameUtil.getScrollX() + 24);
                            }
                        }
                        // settledCount is counted later in this same method, so this compares the
                        // previous frame's count. When every unit has stopped at the end of its
                        // path, the war cut-in begins.
                        if (GameUtil.settledCount == GameUtil.squadTotal) {
                            this.setState((byte) 8);
                        }
                        break;
                    }
                    case 4:
                        // During shell flight, the arrow keys switch a living player to the field
                        // view. A dead player gets the field view's own scrolling here.
                        GameUtil.gameMap.recordSpriteEvents();
                        if (GameUtil.player.state != 8) {
                            if (!GameScreen.popupOpen) {
                                if (!GameState.isKeyPressed(GameCanvas.keyMaskDown) && !GameState.isKeyPressed(GameCanvas.keyMaskUp)
                                        && !GameState.isKeyPressed(GameCanvas.keyMaskLeft) && !GameState.isKeyPressed(GameCanvas.keyMaskRight)) {
                                    if (GameState.isKeyPressed(131072)) {
                                        this.handleSoftKey((byte) -1, (byte) 6);
                                        this.inputLocked = true;
                                    }
                                    break;
                                }
                                this.setState((byte) 2);
                                this.inputLocked = true;
                            }
                            break;
                        }
                        this.handleMapScrollInput();
                        break;
                    case 5:
                        // 移动阶段
                        if (GameUtil.player.state != 8) {
                            if (!GameScreen.popupOpen) {
                                if (GameState.isKeyPressed(131072)) {
                                    this.handleSoftKey((byte) -1, (byte) 6);
                                    this.inputLocked = true;
                                }
                                // Direction keys move the player only while its hit box, converted
                                // from fixed point to pixels, lies fully inside the viewport.
                                GameUtil.player.getHitBox(GameUtil.tmpRect);
                                boolean onScreen = GameUtil.rectInsideRect(GameUtil.scrollX, GameUtil.scrollY, GameUtil.gameMap.viewportWidth, GameUtil.gameMap.viewportHeight,
                                        GameUtil.tmpRect[0] >> 7, GameUtil.tmpRect[1] >> 7, GameUtil.tmpRect[2] >> 7, GameUtil.tmpRect[3] >> 7);
                                if (GameState.isKeyHeld(GameCanvas.keyMaskLeft) && onScreen) {
                                    // Holding toward the facing side walks at walkSpeed while
                                    // energy (apValue) remains; with no energy the key only sets
                                    // the facing. Holding the other way stops the player and turns
                                    // it, so a further hold walks. In unit state 2 the horizontal
                                    // speed is zeroed only when hold is not set.
                                    if (GameUtil.player.getDirection() == 0 && GameUtil.player.state != 2) {
                                        if (GameUtil.player.apValue > 0) {
                                            GameUtil.player.velX = -GameUtil.walkSpeed;
                                            if (GameUtil.player.state != 4) {
                                                GameUtil.player.setState((byte) 4);
                                            }
                                        } else {
                                            GameUtil.player.setDirection((byte) 0);
                                        }
                                    } else if (GameUtil.player.state != 2) {
                                        GameUtil.player.velX = 0;
                                        GameUtil.player.setDirection((byte) 0);
                                    } else if (!GameUtil.player.hold) {
                                        GameUtil.player.velX = 0;
                                    }
                                } else if (GameState.isKeyHeld(GameCanvas.keyMaskRight) && onScreen) {
                                    if (GameUtil.player.getDirection() == 1 && GameUtil.player.state != 2) {
                                        if (GameUtil.player.apValue > 0) {
                                            GameUtil.player.velX = GameUtil.walkSpeed;
                                            if (GameUtil.player.state != 4) {
                                                GameUtil.player.setState((byte) 4);
                                            }
                                        } else {
                                            GameUtil.player.setDirection((byte) 1);
                                        }
                                    } else if (GameUtil.player.state != 2) {
                                        GameUtil.player.velX = 0;
                                        GameUtil.player.setDirection((byte) 1);
                                    } else if (!GameUtil.player.hold) {
                                        GameUtil.player.velX = 0;
                                    }
                                } else if (GameState.wasKeyReleased(GameCanvas.keyMaskLeft)) {
                                    if (GameUtil.player.state == 4) {
                                        GameUtil.player.velX = 0;
                                        GameUtil.player.setState((byte) 3);
                                    }
                                } else if (GameState.wasKeyReleased(GameCanvas.keyMaskRight)) {
                                    if (GameUtil.player.state == 4) {
                                        GameUtil.player.velX = 0;
                                        GameUtil.player.setState((byte) 3);
                                    }
                                } else if (GameState.isKeyPressed(GameCanvas.keyMaskFire)) {
                                    if (GameUtil.player.velY == 0) {
                                        this.endWalk();
                                    }
                                } else if (GameState.isKeyPressed(262144)) {
                                    this.handleSoftKey((byte) -1, (byte) 7);
                                    this.inputLocked = true;
                                }
                            }
                        } else {
                            this.endWalk();
                        }
                        // Running out of energy ends the walk automatically, unless the player is
                        // in unit state 2.
                        if (GameUtil.player.apValue <= 0 && this.state == 5 && GameUtil.player.state != 2) {
                            this.endWalk();
                        }
                        break;
                    case 7: {
                        // Plays the walk cut-in to its end, then restarts the 30-second clock and
                        // starts walking. A dead or immobilized player (canMove false) goes
                        // straight to the end of the walk.
                        if (!this.cutinDone) {
                            this.cutinDone = GameUtil.turnWalkAnim.advanceFrame();
                            break;
                        }
                        this.startTime = System.currentTimeMillis();
                        this.turnTimeLeft = 30000L;
                        this.setState((byte) 5);
                        if (GameUtil.player.state != 8 && GameUtil.player.canMove) {
                            break;
                        }
                        this.endWalk();
                        break;
                    }
                    case 8: {
                        if (!this.cutinDone) {
                            this.cutinDone = GameUtil.turnWarAnim.advanceFrame();
                            break;
                        }
                        // After the war cut-in, the camera margins are set: 10240 top, 20480
                        // bottom and 15360 at the sides, which is 80, 160 and 120 pixels with 7
                        // fraction bits. The clock restarts. setState(0) runs the panel's entry
                        // actions (equipment flags, panel draw) before setState(2) switches to the
                        // field view, and previousState is forced to 0 so the view leads back to
                        // the panel.
                        GameUtil.marginLeft = 15360;
                        GameUtil.marginRight = 15360;
                        GameUtil.marginTop = 10240;
                        GameUtil.marginBottom = 20480;
                        this.startTime = System.currentTimeMillis();
                        this.turnTimeLeft = 30000L;
                        this.turnTimeLimit = this.turnTimeLeft;
                        this.setState((byte) 0);
                        this.setState((byte) 2);
                        this.previousState = 0;
                        // The turn is sent at once when the player is dead or cannot act or
                        // attack. It is also sent when a skip was chosen during the walk
                        // (turnSkipped), and that flag is then cleared. submitTurn sets
                        // previousState to -1, so the second check cannot send a second time.
                        if (GameUtil.player.state == 8 || !GameUtil.player.canAct || !GameUtil.player.canAttack) {
                            this.submitTurn();
                        }
                        if (this.turnSkipped && this.previousState == 0) {
                            this.submitTurn();
                        }
                        this.turnSkipped = false;
                        this.cameraTargetX = -1;
                        break;
                    }
                    case 10: {
                        // 回合结算
                        if (!GameScreen.popupOpen && GameState.isKeyPressed(131072)) {
                            this.handleSoftKey((byte) -1, (byte) 6);
                            this.inputLocked = true;
                        }
                        // The report has ended when the replay index has passed the recorded
                        // bytes. Then the battle exits if a result is in, the next round starts if
                        // its packet already came, and otherwise the field view opens in waiting
                        // mode (previousState 10).
                        if (GameUtil.dataIndex >= GameUtil.gameMap.savedBytes.length) {
                            GameCanvas.getInstance().mapThumb = null;
                            this.roundEnded = true;
                        }
                        if (this.roundEnded && this.serverReady) {
                            this.exitPending = true;
                        }
                        if (this.roundEnded && this.nextRoundPending) {
                            this.nextRoundPending = false;
                            this.roundEnded = false;
                            this.startRound();
                            break;
                        }
                        if (this.roundEnded) {
                            this.setState((byte) 2);
                            this.previousState = 10;
                        }
                        break;
                    }
                    case 11: {
                        if (!GameScreen.popupOpen && GameState.isKeyPressed(131072)) {
                            this.handleSoftKey((byte) -1, (byte) 6);
                            this.inputLocked = true;
                        }
                        GameUtil.gameMap.recordSpriteEvents();
                        if (GameUtil.currentUnit != null) {
                            GameUtil.currentUnit.cleanShots();
                        }
                        // Settling waits until the current unit's shells are gone and all units
                        // are inactive. While a disaster is active it then waits up to 13 more
                        // frames (settleCounter 0 to 12), and in any case until the camera is back
                        // on the player (canAdvance).
                        if (GameUtil.currentUnit != null && (GameUtil.currentUnit.shots != null || countInactiveUnits() != GameUtil.squadTotal)) {
                            break;
                        }
                        DisasterManager disasters = DisasterManager.getInstance();
                        if (this.settleCounter <= 12 && disasters.kind != 0 || !this.canAdvance) {
                            this.settleCounter++;
                            break;
                        }
                        this.setState((byte) 10);
                        // lastWeapon is captured before the 516 report below rolls its wear, and
                        // cleared after the send.
                        GameUtil.lastWeapon = GameUtil.player.equipped;
                        int count = 0;
                        SceneActor[] units = null;
                        if (GameUtil.currentUnit != null && GameUtil.currentUnit.equipped != null) {
                            GameUtil.currentUnit.equipped.release();
                        }
                        for (int group = 0; group < 3; group++) {
                            switch (group) {
                                case 0:
                                    count = GameUtil.squadACount;
                                    units = GameUtil.squadA;
                                    break;
                                case 1:
                                    count = GameUtil.squadBCount;
                                    units = GameUtil.squadB;
                                    break;
                                case 2:
                                    count = GameUtil.squadCCount;
                                    units = GameUtil.squadC;
                                    break;
                                default:
                                    break;
                            }
                            // Round cleanup per unit: flags are reset, unit types 0, 3 and 7
                            // release their shot slots, and types 5 and 6 release their equipped
                            // weapon (except the player's) and unselect it.
                            for (int i = 0; i < count; i++) {
                                BattleUnit unit;
                                (unit = (BattleUnit) units[i]).shooting = false;
                                unit.escapeState = 0;
                                unit.stepCount = 0;
                                switch (unit.unitType) {
                                    case 0:
                                    case 3:
                                    case 7:
                                        for (int j = 0; j < unit.slotCount; j++) {
                                            unit.skillSlots[j].release();
                                        }
                                        unit.slotCount = 0;
                                        unit.shotTypes = null;
                                        unit.shotSizes = null;
                                        unit.angles = null;
                                        unit.skillSlots = null;
                                        unit.equipped = null;
                                        break;
                                    case 5:
                                    case 6:
                                        if (unit != GameUtil.player && unit.equipped != null) {
                                            unit.equipped.release();
                                        }
                                        if (unit.equipped != null) {
                                            unit.equipped.isSelected = false;
                                        }
                                        unit.equipped = null;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // The item grid becomes interactive again, the settled count is reset and
                        // buff type 0 effects run.
                        Inventory.getInstance().itemGrid.makeInteractive(true);
                        GameUtil.settledCount = 0;
                        applyBuffToAll((byte) 0);
                        int buffCount = 0;
                        SceneActor[] buffUnits = null;
                        for (int group = 0; group < 3; group++) {
                            switch (group) {
                                case 0:
                                    buffCount = GameUtil.squadACount;
                                    buffUnits = GameUtil.squadA;
                                    break;
                                case 1:
                                    buffCount = GameUtil.squadBCount;
                                    buffUnits = GameUtil.squadB;
                                    break;
                                case 2:
                                    buffCount = GameUtil.squadCCount;
                                    buffUnits = GameUtil.squadC;
                                    break;
                                default:
                                    break;
                            }
                            // Buff durations (column 3) drop by one. At 0 or below, the buff's
                            // effect and its entry are removed, and j steps back so that slot j is
                            // checked again.
                            for (int i = 0; i < buffCount; i++) {
                                BattleUnit unit = (BattleUnit) buffUnits[i];
                                for (int j = 0; j < unit.buffCount; j++) {
                                    unit.buffs[j][3]--;
                                    if (unit.buffs[j][3] <= 0) {
                                        EffectPool.removeKind(unit, (byte) unit.buffs[j][0]);
                                        unit.removeBuff(j);
                                        j--;
                                    }
                                }
                            }
                        }
                        GameUtil.updateProjectiles();
                        // Cooldowns of category 2 and 4 entries in the 32 slots of page 0 drop by
                        // one. At 0, an entry is enabled again when it is equipment meeting
                        // requirement 3 (its cooldownMax is reset to its level) or an item that is
                        // not excluded. Entries still cooling down stay disabled.
                        InventoryItem[] entries = Inventory.getInstance().getSlots(0);
                        for (int i = 0; i < 32; i++) {
                            InventoryItem entry;
                            byte category;
                            if ((entry = entries[i]) != null && ((category = entry.getCategory()) == 2 || category == 4)) {
                                if (entry.cooldown > 0) {
                                    entry.cooldown--;
                                }
                                if (entry.cooldown == 0) {
                                    if (entry.isEquipment()) {
                                        if (((EquipmentItem) entry).meetsRequirements(3)) {
                                            entry.enabled = true;
                                            entry.cooldownMax = entry.level;
                                        }
                                    } else if (!Inventory.getInstance().isExcluded((ItemStack) entry)) {
                                        entry.enabled = true;
                                    }
                                } else {
                                    entry.enabled = false;
                                }
                            }
                        }
                        Network.send(516);
                        GameUtil.lastWeapon = null;
                        this.settleCounter = 0;
                        break;
                    }
                    case 12:
                        // The escape effects get 24 frames. resolveRound runs when the counter is
                        // exactly 24, so only once.
                        if (this.endFrames == 24) {
                            this.resolveRound();
                        }
                        this.endFrames++;
                        break;
                    default:
                        break;
                }
                // Power changes here every frame while aiming or in the view opened from aiming,
                // so a charge keeps moving while the player looks around.
                if (this.state == 1 || this.previousState == 1) {
                    GameUtil.player.shotSize += this.powerStep;
                }
                if (this.state == 5 && GameUtil.player.apValue == 0 && GameUtil.player.state != 2) {
                    GameUtil.player.velX = 0;
                }
                // Energy drains while the player walks (unit state 4), or in unit state 2 with
                // hold set and turnCounter at 0.
                if (GameUtil.player.state == 4) {
                    GameUtil.player.decayAp();
                } else if (GameUtil.player.state == 2 && GameUtil.player.hold && GameUtil.player.turnCounter == 0) {
                    GameUtil.player.decayAp();
                }
                int count = 0;
                SceneActor[] units = null;
                // Shells are cleaned for all units first; a second pass then moves the units.
                GameUtil.settledCount = 0;
                for (int group = 0; group < 3; group++) {
                    switch (group) {
                        case 0:
                            count = GameUtil.squadACount;
                            units = GameUtil.squadA;
                            break;
                        case 1:
                            count = GameUtil.squadBCount;
                            units = GameUtil.squadB;
                            break;
                        case 2:
                            count = GameUtil.squadCCount;
                            units = GameUtil.squadC;
                            break;
                        default:
                            break;
                    }
                    for (int i = 0; i < count; i++) {
                        ((BattleUnit) units[i]).cleanShots();
                    }
                }
                // 沿服务器下发的路径移动各单位
                for (int group = 0; group < 3; group++) {
                    switch (group) {
                        case 0:
                            count = GameUtil.squadACount;
                            units = GameUtil.squadA;
                            break;
                        case 1:
                            count = GameUtil.squadBCount;
                            units = GameUtil.squadB;
                            break;
                        case 2:
                            count = GameUtil.squadCCount;
                            units = GameUtil.squadC;
                            break;
                        default:
                            break;
                    }
                    for (int i = 0; i < count; i++) {
                        BattleUnit unit = (BattleUnit) units[i];
                        // Each unit heads for the x of its current path point. Exactly on it, the
                        // unit stops and moves to the next point; closer than one frame's speed,
                        // the remaining distance becomes its velocity; otherwise it walks like the
                        // player does, turning first if facing away. In unit state 2 it stops on
                        // the point only when not holding. A finished path is reset to empty.
                        if (unit.pathIndex != unit.pathLength) {
                            new StringBuffer().append(unit.label).append("当前位置")
                                    .append(unit.posX >> 7).append(",").append(unit.posY >> 7).toString();
                            new StringBuffer().append("前往").append(unit.path[unit.pathIndex] >> 7).toString();
                            if (unit.state != 2) {
                                if (unit.path[unit.pathIndex] == unit.posX) {
                                    unit.velX = 0;
                                    unit.pathIndex++;
                                } else if (GameUtil.abs(unit.path[unit.pathIndex] - unit.posX) < GameUtil.abs(unit.velX)) {
                                    unit.velX = unit.path[unit.pathIndex] - unit.posX;
                                } else if (unit.path[unit.pathIndex] - unit.posX > 0) {
                                    if (unit.getDirection() == 1 && unit.state != 2) {
                                        unit.velX = GameUtil.walkSpeed;
                                        if (unit.state != 4) {
                                            unit.setState((byte) 4);
                                        }
                                    } else if (unit.state != 2) {
                                        unit.velX = 0;
                                        unit.setDirection((byte) 1);
                                    } else if (!unit.hold) {
                                        unit.velX = 0;
                                    }
                                } else if (unit.getDirection() == 0 && unit.state != 2) {
                                    unit.velX = -GameUtil.walkSpeed;
                                    if (unit.state != 4) {
                                        unit.setState((byte) 4);
                                    }
                                } else if (unit.state != 2) {
                                    unit.velX = 0;
                                    unit.setDirection((byte) 0);
                                } else if (!unit.hold) {
                                    unit.velX = 0;
                                }
                            } else if (unit.path[unit.pathIndex] == unit.posX && !unit.hold) {
                                unit.velX = 0;
                            }
                        } else {
                            unit.pathIndex = 0;
                            unit.pathLength = 0;
                        }
                        // In the replay state, a unit counts as settled when it has stopped, is
                        // not in unit state 2 and is at the end of its path. State 3 checks the
                        // total on the next frame.
                        if (this.state == 3 && unit.velX == 0 && unit.state != 2 && unit.pathIndex == unit.pathLength) {
                            GameUtil.settledCount++;
                        }
                        // tick updates the unit, then moveBody applies its step against the map.
                        // During the walk, the player's new position is added to the path that 513
                        // sends.
                        unit.tick();
                        GameUtil.gameMap.moveBody(units[i], units[i].stepX, units[i].stepY);
                        if (unit == GameUtil.player && this.state == 5) {
                            GameUtil.addPathPoint(unit.posX, unit.posY);
                        }
                        // Keeps drawOrder sorted. A downward step with velY 0, or an upward step
                        // with velY at least 0, re-sorts the unit at once. With no step and velY
                        // 0, posY compared with prevY decides. Other frames leave the order as it
                        // is.
                        if (unit.stepY > 0 && unit.velY == 0) {
                            this.moveInDrawOrder(unit.drawIndex, (byte) 1);
                        } else if (unit.stepY < 0 && unit.velY >= 0) {
                            this.moveInDrawOrder(unit.drawIndex, (byte) 0);
                        } else if (unit.stepY == 0 && unit.velY == 0) {
                            if (unit.posY > unit.prevY) {
                                this.moveInDrawOrder(unit.drawIndex, (byte) 1);
                            } else if (unit.posY < unit.prevY) {
                                this.moveInDrawOrder(unit.drawIndex, (byte) 0);
                            }
                        }
                        // Units with no shells in flight and no pending shot count as idle for the
                        // end-of-flight check.
                        if (unit.shots == null && !unit.shooting) {
                            GameUtil.idleCount++;
                        }
                    }
                }
                if (this.state == 5) {
                    GameUtil.centerCameraOn(GameUtil.player.posX, GameUtil.player.posY);
                }
                // Camera: during the walk it centers on the player; in shell flight it follows the
                // player's first shell. During the intro it pans through introOrder, resting 11
                // frames once adjustCamera returns true, and enters the walk cut-in after the last
                // entry. While settling it locks onto the current unit's lead shell, then returns
                // to the player and sets canAdvance on arrival. The field view and the replay
                // leave the camera to the keys.
                if (this.state == 4) {
                    if (GameUtil.player.shots != null && GameUtil.player.shots[0] != null) {
                        GameUtil.gameMap.adjustCamera(GameUtil.player.shots[0], (byte) 1);
                    }
                } else if (this.state == 9) {
                    if (GameUtil.gameMap.adjustCamera(this.introOrder[this.sequenceIndex], (byte) 0)) {
                        this.dwellCounter++;
                        if (this.dwellCounter > 10) {
                            this.sequenceIndex++;
                            this.dwellCounter = 0;
                        }
                    }
                    if (this.sequenceIndex >= this.introOrder.length) {
                        this.setState((byte) 7);
                    }
                } else if (this.state == 11) {
                    if (GameUtil.currentUnit != null && GameUtil.currentUnit.shots != null) {
                        Shell lead = GameUtil.currentUnit.shots[0];
                        if ((this.focusTarget == null || this.focusTarget == lead) && lead != null) {
                            GameUtil.gameMap.adjustCamera(lead, (byte) 1);
                            this.focusTarget = lead;
                        }
                    } else {
                        this.canAdvance = GameUtil.gameMap.adjustCamera(GameUtil.player, (byte) 0);
                    }
                } else if (this.state != 2 && this.state != 3) {
                    GameUtil.gameMap.adjustCamera(GameUtil.player, (byte) 0);
                }
                for (int i = 0; i < GameUtil.projectileCount; i++) {
                    GameUtil.projectiles[i].tick();
                }
                // Time left is the limit minus the time since startTime, so it can go negative. On
                // timeout, the panel and aim send the turn; the walk, or the view opened from it,
                // ends while the player has no vertical speed; a view opened from the panel or aim
                // sends the turn.
                this.turnTimeLeft = this.turnTimeLimit - (System.currentTimeMillis() - this.startTime);
                // 超时自动行动
                if (this.turnTimeLeft <= 0L) {
                    switch (this.state) {
                        case 0:
                        case 1:
                            this.submitTurn();
                            break;
                        case 2:
                            if (this.previousState == 5) {
                                if (GameUtil.player.velY == 0) {
                                    this.endWalk();
                                }
                                break;
                            }
                            if (this.previousState != 1 && this.previousState != 0) {
                                break;
                            }
                            this.submitTurn();
                            break;
                        case 5:
                            if (GameUtil.player.velY == 0) {
                                this.endWalk();
                            }
                            break;
                        default:
                            break;
                    }
                }
                EffectPool.updateAll();
                EffectPool.removeDead();
                GameUtil.gameMap.renderOverview();
                // Shell flight ends after the thirteenth frame in which every unit is idle and
                // inactive. stallCounter is not reset when the condition fails, so those frames
                // need not be consecutive. Settling then begins with this round's damage, hit and
                // kill counters at zero.
                if ((this.state == 4 || this.previousState == 4) && GameUtil.idleCount == GameUtil.squadTotal && countInactiveUnits() == GameUtil.squadTotal) {
                    this.stallCounter++;
                    if (this.stallCounter > 12) {
                        this.stallCounter = 0;
                        this.setState((byte) 11);
                        GameUtil.roundDamage = 0;
                        GameUtil.roundHits = 0;
                        GameUtil.roundKills = 0;
                    }
                }
                // End markers are written during shell flight, in the view opened from it, and
                // while settling.
                if (this.state == 4 || this.previousState == 4 || this.state == 11) {
                    GameUtil.gameMap.writeEndMarkers();
                }
                // endBattle runs before drawBattle, which draws nothing while exitPending is set,
                // because endBattle has dropped drawOrder.
                if (this.exitPending) {
                    this.endBattle(true);
                }
                this.drawBattle(graphics);
                break;
            }
            default:
                break;
        }
        GameUtil.chatScreen.drawMessages(graphics, GameUtil.getLayoutEdge((byte) 1, false));
        GameUtil.chatScreen.drawToasts(graphics, GameUtil.getLayoutEdge((byte) 2, false));
        GameUtil.drawMessageBar(graphics, GameUtil.getLayoutEdge((byte) 4, false));
        // 倒计时
        int seconds;
        // The clock shows whole seconds above 0 in the panel, aim and walk states, and in views
        // opened from them, but not in the waiting or flight views. It alternates two colors every
        // 2 frames, following bit 1 of frameCounter.
        if ((this.state == 1 || this.state == 0 || this.state == 5 || this.previousState == 0 || this.previousState == 5 || this.previousState == 1
                || this.state == 2 && this.previousState != -1 && this.previousState != 4)
                && (seconds = (int) this.turnTimeLeft / 1000) > 0) {
            int clockX = this.panelLayout[6][0];
            int clockY = this.panelLayout[6][1];
            GameUtil.iconSprite.drawFrame(graphics, clockX, clockY, 35);
            GameUtil.iconSprite.getFrameRect(35, 0, GameUtil.tmpRect);
            GameUtil.drawNumber(graphics, GameCanvas.numberSprites, seconds, GameUtil.tmpRect[0] + clockX, GameUtil.tmpRect[1] + clockY,
                    (GameUtil.frameCounter & 2) == 0 ? 16711680 : 16776960, 17);
        }
        // 风力
        int windLevel;
        // The wind level is half the shown wind (arithmetic shift), clamped to -9..9: 25 gives 12
        // and then 9, and -7 gives -4. Only its size is printed; displayedWindDirection picks the
        // arrow frame.
        if ((windLevel = GameUtil.displayedWind >> 1) > 9) {
            windLevel = 9;
        } else if (windLevel < -9) {
            windLevel = -9;
        }
        if (GameUtil.windSprite != null) {
            int windX = this.panelLayout[7][0];
            int windY = this.panelLayout[7][1];
            GameUtil.windSprite.drawImage(graphics, windX, windY, 0, 20);
            GameUtil.windSprite.drawSequence(graphics, windX + 30, windY, 1, GameUtil.displayedWindDirection);
            GameUtil.drawNumber(graphics, GameCanvas.numberSprites, GameUtil.abs(windLevel), windX + 38, windY + 4, 65280, 17);
        }
        if (GameScreen.popupOpen) {
            GameState.game.gameScreen.paint(graphics);
        }
    }

    // 提交本回合操作，无法操控时随机选择武器自动射击
    private void submitTurn() {
        // Sends the turn's action (514) and resets the camera margins to 120 pixels each. A player
        // that can act but not attack fires at random: power in 0..barMax, angle in 0..360, and
        // one enabled weapon picked evenly. The HUD's power marker and reference needle are
        // updated, and the field view opens in waiting mode.
        GameUtil.marginLeft = 15360;
        GameUtil.marginRight = 15360;
        GameUtil.marginTop = 15360;
        GameUtil.marginBottom = 15360;
        if (!GameUtil.player.canAttack && GameUtil.player.canAct) {
            GameUtil.player.shooting = true;
            GameUtil.player.shotSize = GameUtil.randomBetween(0, GameUtil.barMax);
            GameUtil.player.angle = GameUtil.randomBetween(0, 360);
            Inventory inventory = Inventory.getInstance();
            int enabledCount = 0;
            int seen = 0;
            GridMenu weapons = inventory.weaponGrid;
            for (int i = 0; i < weapons.count; i++) {
                if (weapons.getItem(i).enabled) {
                    enabledCount++;
                }
            }
            // The pick widens the range by 8 and shifts it back: with 3 enabled weapons,
            // randomBetween(0, 23) shifted right by 3 lands in 0 to 2. The loop then takes the
            // pick-th enabled weapon. With none found, the player does not shoot.
            int pick = GameUtil.randomBetween(0, (enabledCount << 3) - 1) >> 3;
            int index = 0;
            EquipmentItem chosen;
            while (true) {
                if (index >= weapons.count) {
                    chosen = null;
                    break;
                }
                EquipmentItem candidate;
                if ((candidate = (EquipmentItem) weapons.getItem(index)).enabled) {
                    if (seen == pick) {
                        chosen = candidate;
                        break;
                    }
                    seen++;
                }
                index++;
            }
            this.selectedEntry = chosen;
            if (chosen != null) {
                GameUtil.selectedWeaponSlot = chosen.slotIndex;
                GameUtil.player.equip(chosen, true);
            } else {
                GameUtil.player.shooting = false;
            }
        }
        this.shotCommitted = true;
        Network.send(514);
        // energyOffset and lastAngle keep the sent power and angle for the HUD's power marker and
        // white dial needle.
        GameUtil.energyOffset = GameUtil.player.shotSize;
        GameUtil.lastAngle = GameUtil.player.angle;
        this.setState((byte) 2);
        this.previousState = -1;
        this.panelReady = false;
    }
}
