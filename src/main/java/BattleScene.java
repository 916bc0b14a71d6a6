import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends GameState {
    private int aimHoldFrames;
    private int aimStep;
    private int settleCounter;
    private boolean exitPending;
    private boolean nextRoundPending;
    private Entity[] drawOrder;
    private static short[] hitChances = new short[5];
    private byte powerStep;
    private boolean cutinDone;
    private boolean commitPending;
    private boolean needsSync;
    private boolean shotCommitted;
    private boolean serverReady;
    private boolean roundEnded;
    private boolean inputLocked;
    private boolean panelReady;
    private Shell focusTarget;
    public byte previousState;
    private int healAnimation;
    private int savedHp;
    private long turnTimeLimit;
    private byte reportFrames;
    private byte sequenceIndex;
    private long turnTimeLeft;
    private byte stallCounter;
    private int[][] panelLayout;
    private EffectSprite actionResult;
    private boolean turnReady;
    private int pendingMapId;
    private int spawnX;
    private int spawnY;
    private int[] bannerRect;
    private byte remoteMode;
    private boolean canAdvance;
    private int endFrames;
    private Sprite2 selectedEntry;
    public Sprite warPanel;
    private long startTime;
    public byte state;
    private byte dwellCounter;
    private Entity[] introOrder;
    private int[] reviveTargetIds;
    private int cameraTargetX;
    private int[][] labelPositions;
    public byte battleMode = 0;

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
        this.cameraTargetX = -1;
        this.cutinDone = false;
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
        this.panelLayout = new int[8][2];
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

    public final void returnToActionMenu() {
        if (!this.commitPending) {
            this.setState((byte) 0);
            this.inputLocked = true;
            GameUtil.selectedWeaponSlot = -1;
            if (GameUtil.selectedItemSlot != -1) {
                switch (((ItemStack) Inventory.getInstance().getEntry(0, GameUtil.selectedItemSlot)).type) {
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
                        Inventory.getInstance().itemMenu.locked = false;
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

    public final void beginCharge() {
        this.powerStep = 3;
        this.commitPending = true;
        GameUtil.player.attacking = true;
    }

    // 按Y坐标调整绘制顺序
    private void moveInDrawOrder(int index, byte direction) {
        Entity moving = this.drawOrder[index];
        int last = GameUtil.totalUnits - 1;
        if (direction == 1) {
            int i = index + 1;
            while (i < GameUtil.totalUnits) {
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
        for (int i = GameUtil.player.drawIndex + 1; i < GameUtil.totalUnits && GameUtil.player.posY == this.drawOrder[i].posY; i++) {
            Entity other = this.drawOrder[i];
            this.drawOrder[GameUtil.player.drawIndex] = other;
            ((BattleUnit) other).drawIndex = GameUtil.player.drawIndex;
            this.drawOrder[i] = GameUtil.player;
            GameUtil.player.drawIndex = (byte) i;
        }
    }

    private void startRound() {
        new StringBuffer().append("种子:").append(GameUtil.getSeed()).toString();
        GameUtil.displayedWind = GameUtil.wind;
        GameUtil.displayedWindDirection = GameUtil.windDirection;
        GameUtil.barMax = 176;
        this.roundEnded = false;
        this.settleCounter = 0;
        this.endFrames = 0;
        GameUtil.activeBoss = null;
        this.focusTarget = null;
        this.needsSync = false;
        if (GameUtil.battleTurn == 0) {
            int count = 0;
            Entity[] units = null;
            Inventory.getInstance().prepareSlots();
            for (int group = 0; group < 3; group++) {
                switch (group) {
                    case 0: {
                        count = GameUtil.rosterCountA;
                        units = GameUtil.rosterA;
                        break;
                    }
                    case 1: {
                        count = GameUtil.rosterCountB;
                        units = GameUtil.rosterB;
                        break;
                    }
                    case 2: {
                        count = GameUtil.rosterCountC;
                        units = GameUtil.rosterC;
                        break;
                    }
                    default:
                        break;
                }
                for (int i = 0; i < count; i++) {
                    BattleUnit unit = (BattleUnit) units[i];
                    unit.setState((byte) 3);
                    unit.usedItem = null;
                    unit.jumping = false;
                    unit.shotPhase = 0;
                    unit.shotFrame = 0;
                    unit.canMove = true;
                    unit.canAct = true;
                    unit.seesOthers = true;
                    unit.controllable = true;
                    unit.powerOscillates = true;
                    unit.lastAttackerId = -1;
                    unit.weapon = null;
                    unit.hitCount = 0;
                    unit.angle = 0;
                    unit.power = 0;
                    unit.shells = null;
                    unit.shotsToFire = 0;
                    unit.pushX = 0;
                    unit.pushY = 0;
                    unit.actionType = 1;
                    unit.damageTaken = 0;
                    unit.attackStyle = 1;
                    unit.idleStyle = 6;
                    unit.queuedItems = null;
                    unit.queuedItemCount = 0;
                    unit.attacking = false;
                    unit.targetId = 0;
                    unit.shielded = false;
                    unit.frozenTurns = 0;
                    unit.silencedTurns = 0;
                    unit.lastSkillId = -1;
                    unit.stunned = false;
                    unit.extraDamage = 0;
                    unit.bubbleTimer = 30;
                    unit.hurtFrames = 0;
                    unit.deathFrames = 0;
                    unit.lastEffectId = -1;
                    unit.effectFrame = 0;
                    unit.invisible = false;
                    unit.comboCount = 0;
                    unit.shotCount = 0;
                    unit.shotKinds = null;
                    unit.shotPowers = null;
                    unit.shotAngles = null;
                    unit.shotWeapons = null;
                    unit.buffs = new int[10][4];
                    unit.buffCount = 0;
                }
            }
            if (GameUtil.player.side == 0) {
                GameUtil.lastAngle = 180;
                GameUtil.player.angle = 180;
            } else {
                GameUtil.lastAngle = 0;
                GameUtil.player.angle = 0;
            }
        }
        GameUtil.battleTurn++;
        GameUtil.player.attacking = false;
        GameUtil.selectedItemSlot = -1;
        GameUtil.selectedWeaponSlot = -1;
        this.startTime = System.currentTimeMillis();
        this.turnTimeLeft = 30000L;
        this.turnTimeLimit = this.turnTimeLeft;
        this.turnTimeLimit = this.turnTimeLeft;
        this.powerStep = 0;
        this.commitPending = false;
        this.reportFrames = 0;
        this.stallCounter = 0;
        notifyAllUnits((byte) 6);
        notifyAllUnits((byte) 4);
        notifyAllUnits((byte) 2);
        notifyAllUnits((byte) 3);
        notifyAllUnits((byte) 7);
        notifyAllUnits((byte) 1);
        notifyAllUnits((byte) 5);
        if (GameUtil.battleTurn > 1) {
            this.setState((byte) 7);
        }
        GameUtil.player.energy = GameUtil.player.maxEnergy;
        if (GameUtil.player.hasBuff((byte) 20)) {
            GameUtil.energyMax = GameUtil.player.maxEnergy + (GameUtil.player.maxEnergy >> 1);
        } else {
            GameUtil.energyMax = GameUtil.player.maxEnergy;
        }
        GameUtil.player.energy = (short) GameUtil.energyMax;
        GameUtil.player.turnStarted = true;
        GameUtil.player.resetEnergy();
        GameUtil.player.usedEquipment = false;
        applySeed(GameUtil.getSeed());
    }

    private static void notifyAllUnits(byte event) {
        int count = 0;
        Entity[] units = null;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.rosterCountA;
                    units = GameUtil.rosterA;
                    break;
                }
                case 1: {
                    count = GameUtil.rosterCountB;
                    units = GameUtil.rosterB;
                    break;
                }
                case 2: {
                    count = GameUtil.rosterCountC;
                    units = GameUtil.rosterC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                ((BattleUnit) units[i]).notifyEvent(event);
            }
        }
    }

    private void drawBattle(Graphics g) {
        if (!this.exitPending) {
            int count = 0;
            Entity[] units = null;
            GameUtil.map.drawTerrain(g, GameUtil.camX, GameUtil.camY, GameUtil.map.viewWidth, GameUtil.map.viewHeight);
            for (int i = 0; i < GameUtil.totalUnits; i++) {
                BattleUnit unit = (BattleUnit) this.drawOrder[i];
                if ((GameUtil.player.seesOthers || unit == GameUtil.player) && unit.active && !unit.hidden) {
                    unit.draw(g, GameUtil.getCameraX(), GameUtil.getCameraY());
                    if (unit.state != 8) {
                        boolean rising = false;
                        if (unit.hpBarValue != unit.hpBarTarget) {
                            if (unit.hpBarValue > unit.hpBarTarget) {
                                unit.hpBarValue--;
                                rising = false;
                            } else {
                                unit.hpBarValue++;
                                rising = true;
                            }
                        }
                        unit.updateBarPosition(GameUtil.tmpRect);
                        int barX = unit.screenX - (GameUtil.barWidth >> 1);
                        int barY = unit.screenY + 5;
                        if (unit.showBar) {
                            GameUtil.iconSprite.drawModule(g, barX - 1, barY - 1, 16, 20);
                            g.setColor(16777215);
                            if (rising) {
                                g.fillRect(barX + unit.hpBarValue, barY, GameUtil.barWidth - unit.hpBarValue, 3);
                            } else {
                                g.fillRect(barX + unit.hpBarTarget, barY, GameUtil.barWidth - unit.hpBarTarget, 3);
                            }
                            g.setColor(8917008);
                            g.fillRect(barX + unit.hpBarTarget, barY, unit.hpBarValue - unit.hpBarTarget, 3);
                        }
                    }
                    if (unit.showBar && this.state == 5 && unit == GameUtil.player) {
                        int barX = unit.screenX - (GameUtil.barWidth >> 1);
                        int barY = unit.screenY + 8;
                        GameUtil.iconSprite.drawModule(g, barX - 1, barY - 1, 28, 20);
                        g.setColor(16777215);
                        g.fillRect(barX + unit.energyBarFill, barY, GameUtil.energyBarWidth - unit.energyBarFill, 3);
                    }
                }
            }
            if (this.state == 1) {
                GameUtil.player.getMuzzleOffset(0, 1, GameUtil.tmpRect);
                int aimX = GameUtil.tmpRect[0] + GameUtil.player.screenX + (GameUtil.cos(GameUtil.player.angle) * 60 >> 14);
                int aimY = GameUtil.tmpRect[1] + GameUtil.player.screenY + (GameUtil.sin(GameUtil.player.angle) * 60 >> 14);
                GameUtil.pointerSprite.drawFrameTransformed(g, aimX, aimY, 1, 0);
            }
            EffectPool.drawAll(g);
            for (int i = 0; i < GameUtil.floatingCount; i++) {
                GameUtil.floatingTexts[i].draw(g, GameUtil.getCameraX(), GameUtil.getCameraY());
            }
            for (int group = 0; group < 3; group++) {
                switch (group) {
                    case 0: {
                        count = GameUtil.rosterCountA;
                        units = GameUtil.rosterA;
                        break;
                    }
                    case 1: {
                        count = GameUtil.rosterCountB;
                        units = GameUtil.rosterB;
                        break;
                    }
                    case 2: {
                        count = GameUtil.rosterCountC;
                        units = GameUtil.rosterC;
                        break;
                    }
                    default:
                        break;
                }
                for (int i = 0; i < count; i++) {
                    if (units[i] != null) {
                        ((BattleUnit) units[i]).drawEffects(g, GameUtil.getCameraX(), GameUtil.getCameraY());
                    }
                }
            }
            if (GameUtil.activeBoss != null) {
                GameUtil.activeBoss.draw(g, GameUtil.getCameraX(), GameUtil.getCameraY());
            }
            switch (this.state) {
                case 7: {
                    GameUtil.cutinA.drawAnimation(g, GameUtil.map.viewWidth >> 1, GameUtil.map.viewHeight >> 1);
                    break;
                }
                case 8: {
                    GameUtil.cutinB.drawAnimation(g, GameUtil.map.viewWidth >> 1, GameUtil.map.viewHeight >> 1);
                    break;
                }
                default:
                    break;
            }
            GameUtil.map.drawObjects(g);
            if (this.shotCommitted && GameUtil.options[2] == 1 && GameUtil.player.state != 8) {
                GameUtil.player.getHeadPosition(GameUtil.tmpRect);
                int headX = GameUtil.tmpRect[0] >> 7;
                int headY = GameUtil.tmpRect[1] >> 7;
                GameUtil.drawOutlinedText(g, GameUtil.getText(228), headX - GameUtil.camX, headY - GameUtil.camY, 17, 16777215, 0);
            }
            this.warPanel.drawFrame(g, 0, 0, 0, 0);
            int hpHeight = 36 * GameUtil.player.getHp() / GameUtil.player.maxHp;
            if (this.healAnimation > hpHeight) {
                g.setClip(this.panelLayout[0][0], this.panelLayout[0][1] + (36 - this.healAnimation), 36, this.healAnimation);
                this.warPanel.drawModule(g, this.panelLayout[0][0], this.panelLayout[0][1], 4, 20);
                g.setClip(0, 0, 240, 320);
                this.healAnimation--;
            } else {
                this.healAnimation = hpHeight;
            }
            g.setClip(this.panelLayout[0][0], this.panelLayout[0][1] + (36 - hpHeight), 36, hpHeight);
            this.warPanel.drawModule(g, this.panelLayout[0][0], this.panelLayout[0][1], 3, 20);
            g.setClip(0, 0, 240, 320);
            GameUtil.drawGauge(g, (byte) 0, this.panelLayout[4][0], this.panelLayout[4][1], 17, GameState.game.numberFont,
                    new int[]{GameUtil.player.getHp(), GameUtil.player.maxHp}, new int[]{65280});
            int power = GameUtil.player.power;
            g.setClip(this.panelLayout[1][0], this.panelLayout[1][1], power, 9);
            this.warPanel.drawModule(g, this.panelLayout[1][0], this.panelLayout[1][1], 1, 20);
            g.setClip(0, 0, 240, 320);
            int lastPower = GameUtil.energyOffset;
            this.warPanel.drawFrame(g, this.panelLayout[1][0] + lastPower, this.panelLayout[1][1], 1, 0);
            g.setColor(16777215);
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
            this.warPanel.drawModule(g, this.panelLayout[2][0], this.panelLayout[2][1], 2, 20);
            GameUtil.drawNumber(g, GameState.game.numberFont, shownAngle, this.panelLayout[5][0], this.panelLayout[5][1], 16343636, 17);
            GameUtil.map.drawTop(g);
            if (this.panelReady) {
                GameState.game.fillScreen(15458003);
                GridMenu moveMenu;
                if ((moveMenu = (GridMenu) GameState.game.menus.find((byte) 61)) != null && !moveMenu.locked) {
                    int cells = moveMenu.columns * moveMenu.rows;
                    int[] rect = new int[4];
                    g.setColor(5592405);
                    for (int i = 0; i < cells; i++) {
                        moveMenu.getSlotRect(i, rect);
                        g.fillRect(rect[0], rect[1], moveMenu.cellWidth, moveMenu.cellHeight);
                    }
                }
                if (GameScreen.getInstance().tooltipItem != null) {
                    Sprite2.drawTooltip(g);
                }
                int seconds;
                int shownSeconds = (seconds = (int) this.turnTimeLeft / 1000) >= 0 ? seconds : 0;
                GameUtil.drawNumber(g, GameState.game.numberFont, shownSeconds, this.labelPositions[0][0], this.labelPositions[0][1], 16776960, 17);
                ScrollList targetList;
                if ((targetList = (ScrollList) GameState.game.menus.find((byte) 91)) != null) {
                    targetList.drawWithTitle(g, GameUtil.getText(229), new int[]{8013066});
                }
                MenuList confirmMenu;
                if ((confirmMenu = (MenuList) GameState.game.menus.find((byte) 8)) != null) {
                    confirmMenu.draw(g);
                }
                GameState.game.menus.draw(g);
                if (!this.inputLocked) {
                    if (GameState.keyPressed(GameCanvas.KEY_UP)) {
                        GameState.game.menus.moveCursor((byte) 1);
                        this.onMenuAction(GameState.game.menus.getFocusedId(), (byte) 1);
                    } else if (GameState.keyPressed(GameCanvas.KEY_DOWN)) {
                        GameState.game.menus.moveCursor((byte) 2);
                        this.onMenuAction(GameState.game.menus.getFocusedId(), (byte) 2);
                    } else if (GameState.keyPressed(GameCanvas.KEY_LEFT)) {
                        GameState.game.menus.moveCursor((byte) 3);
                        this.onMenuAction(GameState.game.menus.getFocusedId(), (byte) 3);
                    } else if (GameState.keyPressed(GameCanvas.KEY_RIGHT)) {
                        GameState.game.menus.moveCursor((byte) 4);
                        this.onMenuAction(GameState.game.menus.getFocusedId(), (byte) 4);
                    } else if (GameState.keyPressed(GameCanvas.KEY_FIRE)) {
                        this.onMenuAction(GameState.game.menus.getFocusedId(), (byte) 5);
                    } else if (GameState.keyPressed(131072)) {
                        this.onMenuAction(GameState.game.menus.getFocusedId(), (byte) 5);
                    } else if (GameState.keyPressed(262144)) {
                        this.onMenuAction(GameState.game.menus.getFocusedId(), (byte) 7);
                    } else if (GameState.keyPressed(65536)) {
                        this.onMenuAction(GameState.game.menus.getFocusedId(), (byte) 8);
                    } else if (GameState.keyPressed(32768)) {
                        this.onMenuAction(GameState.game.menus.getFocusedId(), (byte) 9);
                    }
                } else {
                    this.inputLocked = false;
                }
            }
            if (!GameScreen.popupOpen) {
                GameState.game.updateOverlay();
            }
            if (GameUtil.player.state == 8 && this.state != 7 && this.state != 8 && this.state != 10) {
                GameScreen.drawSoftKeys(g, GameUtil.getText(234), GameUtil.getText(235));
            } else {
                switch (this.state) {
                    case 0: {
                        if (GameState.game.menus.find((byte) 8) != null) {
                            GameScreen.drawSoftKeys(g, GameUtil.getText(240), GameUtil.getText(241));
                            break;
                        }
                        GameScreen.drawSoftKeys(g, GameUtil.getText(236), GameUtil.getText(237));
                        break;
                    }
                    case 1: {
                        if (this.commitPending) {
                            GameScreen.drawSoftKeys(g, GameUtil.getText(238), null);
                            break;
                        }
                        if (GameState.game.menus.find((byte) 8) != null) {
                            GameScreen.drawSoftKeys(g, GameUtil.getText(240), GameUtil.getText(241));
                            break;
                        }
                        GameScreen.drawSoftKeys(g, GameUtil.getText(239), GameUtil.getText(237));
                        break;
                    }
                    case 2: {
                        switch (this.previousState) {
                            case -1: {
                                GameScreen.drawSoftKeys(g, GameUtil.getText(234), null);
                                break;
                            }
                            case 0: {
                                if (GameState.game.menus.find((byte) 8) != null) {
                                    GameScreen.drawSoftKeys(g, GameUtil.getText(240), GameUtil.getText(241));
                                    break;
                                }
                                GameScreen.drawSoftKeys(g, GameUtil.getText(239), GameUtil.getText(243));
                                break;
                            }
                            case 1: {
                                if (GameState.game.menus.find((byte) 8) != null) {
                                    GameScreen.drawSoftKeys(g, GameUtil.getText(240), GameUtil.getText(241));
                                    break;
                                }
                                GameScreen.drawSoftKeys(g, GameUtil.getText(239), GameUtil.getText(244));
                                break;
                            }
                            case 4: {
                                GameScreen.drawSoftKeys(g, GameUtil.getText(234), GameUtil.getText(241));
                                break;
                            }
                            case 5: {
                                if (GameState.game.menus.find((byte) 8) != null) {
                                    GameScreen.drawSoftKeys(g, GameUtil.getText(240), GameUtil.getText(241));
                                    break;
                                }
                                GameScreen.drawSoftKeys(g, GameUtil.getText(239), GameUtil.getText(242));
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
                        GameScreen.drawSoftKeys(g, GameUtil.getText(234), null);
                        break;
                    }
                    case 5: {
                        if (GameState.game.menus.find((byte) 8) != null) {
                            GameScreen.drawSoftKeys(g, GameUtil.getText(240), GameUtil.getText(241));
                            break;
                        }
                        GameScreen.drawSoftKeys(g, GameUtil.getText(239), GameUtil.getText(237));
                        break;
                    }
                    default:
                        break;
                }
            }
            int hintColor = 65535;
            switch (this.state) {
                case 0: {
                    GameUtil.hintSprite.getFrameRect(2, 0, GameUtil.tmpRect);
                    g.setColor(hintColor);
                    g.fillRect(GameUtil.tmpRect[0] + (GameUtil.map.viewWidth >> 1), GameUtil.tmpRect[1], GameUtil.tmpRect[2], GameUtil.tmpRect[3]);
                    GameUtil.hintSprite.drawFrame(g, GameUtil.map.viewWidth >> 1, 0, 2, 0);
                    return;
                }
                case 1: {
                    GameUtil.hintSprite.getFrameRect(3, 0, GameUtil.tmpRect);
                    g.setColor(hintColor);
                    g.fillRect(GameUtil.tmpRect[0] + (GameUtil.map.viewWidth >> 1), GameUtil.tmpRect[1], GameUtil.tmpRect[2], GameUtil.tmpRect[3]);
                    GameUtil.hintSprite.drawFrame(g, GameUtil.map.viewWidth >> 1, 0, 3, 0);
                    return;
                }
                case 2: {
                    if (GameUtil.camX > 0) {
                        GameUtil.iconSprite.drawFrameTransformed(g, 10, GameUtil.map.viewHeight >> 1, 11, -1);
                    }
                    if (GameUtil.camX < (GameUtil.map.widthTiles << 4) - GameUtil.map.viewWidth - 1) {
                        GameUtil.iconSprite.drawFrameTransformed(g, GameUtil.map.viewWidth - 10, GameUtil.map.viewHeight >> 1, 7, -1);
                    }
                    if (GameUtil.camY > 0) {
                        GameUtil.iconSprite.drawFrameTransformed(g, GameUtil.map.viewWidth >> 1, 10, 9, -1);
                    }
                    if (GameUtil.camY < (GameUtil.map.heightTiles << 4) - GameUtil.map.viewHeight - 1) {
                        GameUtil.iconSprite.drawFrameTransformed(g, GameUtil.map.viewWidth >> 1, GameUtil.map.viewHeight - 10, 13, -1);
                    }
                    GameUtil.hintSprite.getFrameRect(1, 0, GameUtil.tmpRect);
                    g.setColor(hintColor);
                    g.fillRect(GameUtil.tmpRect[0] + (GameUtil.map.viewWidth >> 1), GameUtil.tmpRect[1], GameUtil.tmpRect[2], GameUtil.tmpRect[3]);
                    GameUtil.hintSprite.drawFrame(g, GameUtil.map.viewWidth >> 1, 0, 1, 0);
                    return;
                }
                case 4:
                    return;
                case 5: {
                    GameUtil.hintSprite.getFrameRect(0, 0, GameUtil.tmpRect);
                    g.setColor(hintColor);
                    g.fillRect(GameUtil.tmpRect[0] + (GameUtil.map.viewWidth >> 1), GameUtil.tmpRect[1], GameUtil.tmpRect[2], GameUtil.tmpRect[3]);
                    GameUtil.hintSprite.drawFrame(g, GameUtil.map.viewWidth >> 1, 0, 0, 0);
                    return;
                }
                case 9:
                    if (GameUtil.showBonus) {
                        GameUtil.bonusSprite.drawFrameTransformed(g, 120, 60, 0, 0);
                    }
                    return;
                case 10:
                    if (this.reportFrames > 24) {
                        if (!this.roundEnded) {
                            GameUtil.map.drawReport(g);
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
        if (menu.visible) {
            menu.scrollTo(0);
            int[] rect = new int[4];
            if (menu.count <= 0) {
                return;
            }
            int visibleSlots = menu.visibleSlots;
            for (int i = 0; i < visibleSlots; i++) {
                menu.getCellRect(i, rect);
                Sprite2 entry;
                if ((entry = menu.items[i]) != null) {
                    g.setColor(0);
                    switch (entry.getCategory()) {
                        case 2:
                            entry.drawIcon(g, rect[0], rect[1]);
                            break;
                        case 4:
                            entry.drawIcon(g, rect[0], rect[1]);
                            break;
                        default:
                            break;
                    }
                    if (menu.locked && !entry.enabled) {
                        if (entry.isEquipment()) {
                            EquipmentItem equipment = (EquipmentItem) entry;
                            if (!equipment.hasFlag(3)) {
                                GameUtil.lockIcon.draw(g, rect[0], rect[1], 20);
                            } else if (equipment.cooldown > 0) {
                                int sweep = 360 * entry.cooldown / entry.cooldownMax;
                                PixelImage mask;
                                Graphics maskGraphics;
                                (maskGraphics = (mask = new PixelImage(14, 14, 16711935)).getGraphics()).setColor(0);
                                maskGraphics.fillArc(-3, -3, 20, 20, 90, sweep);
                                mask.setMask(PixelImage.keyColor(16711935));
                                mask.setAlpha(136);
                                mask.draw(g, rect[0], rect[1], 20);
                            }
                        } else if (Inventory.getInstance().isUnavailable((ItemStack) entry)) {
                            GameUtil.lockIcon.draw(g, rect[0], rect[1], 20);
                        } else if (entry.cooldown > 0) {
                            int sweep = 360 * entry.cooldown / entry.cooldownMax;
                            PixelImage mask;
                            Graphics maskGraphics;
                            (maskGraphics = (mask = new PixelImage(14, 14, 16711935)).getGraphics()).setColor(0);
                            maskGraphics.fillArc(-3, -3, 20, 20, 90, sweep);
                            mask.setMask(PixelImage.keyColor(16711935));
                            mask.setAlpha(136);
                            mask.draw(g, rect[0], rect[1], 20);
                        }
                    }
                }
            }
        }
    }

    private void resetAfterItem() {
        this.turnReady = true;
        this.panelReady = false;
        GameState.game.menus.restoreFocus();
        GameUtil.player.power = 0;
        this.setState((byte) 1);
    }

    public static BattleScene getInstance() {
        return GameState.game.battleScene;
    }

    private static String[] getDeadAllyNames() {
        Entity[] allies = null;
        int allyCount = 0;
        int deadCount = 0;
        switch (GameUtil.player.team) {
            case 0: {
                allyCount = GameUtil.rosterCountA;
                allies = GameUtil.rosterA;
                break;
            }
            case 1: {
                allyCount = GameUtil.rosterCountB;
                allies = GameUtil.rosterB;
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
                names[index] = ((Actor) allies[i]).name;
                index++;
            }
        }
        return names;
    }

    // 按Y坐标排序绘制顺序
    private void buildDrawOrder() {
        int total = GameUtil.rosterCountA + GameUtil.rosterCountB + GameUtil.rosterCountC;
        int index = 0;
        int count = 0;
        Entity[] units = null;
        this.drawOrder = new Entity[total];
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.rosterCountA;
                    units = GameUtil.rosterA;
                    break;
                }
                case 1: {
                    count = GameUtil.rosterCountB;
                    units = GameUtil.rosterB;
                    break;
                }
                case 2: {
                    count = GameUtil.rosterCountC;
                    units = GameUtil.rosterC;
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
                    Entity swap = this.drawOrder[j];
                    this.drawOrder[j] = this.drawOrder[i];
                    this.drawOrder[i] = swap;
                }
            }
            ((BattleUnit) this.drawOrder[i]).drawIndex = (byte) i;
        }
    }

    private void handleMapScrollInput() {
        if (GameScreen.popupOpen) {
            return;
        }
        if (GameState.keyPressed(131072)) {
            handleSoftKey((byte) -1, (byte) 6);
            this.inputLocked = true;
        }
        if (GameState.keyHeld(GameCanvas.KEY_UP)) {
            GameUtil.scrollCameraY(GameUtil.getCameraY() - 24);
        } else if (GameState.keyHeld(GameCanvas.KEY_DOWN)) {
            GameUtil.scrollCameraY(GameUtil.getCameraY() + 24);
        } else if (GameState.keyHeld(GameCanvas.KEY_LEFT)) {
            GameUtil.scrollCameraX(GameUtil.getCameraX() - 24);
        } else if (GameState.keyHeld(GameCanvas.KEY_RIGHT)) {
            GameUtil.scrollCameraX(GameUtil.getCameraX() + 24);
        } else if (this.previousState != 10 && GameState.keyPressed(262144)) {
            if (this.previousState != -1 && this.previousState != 7 && this.previousState != 7) {
                handleSoftKey((byte) -1, (byte) 7);
                this.inputLocked = true;
            }
        } else if (this.previousState == 0 && GameState.keyPressed(GameCanvas.KEY_FIRE)) {
            setState(this.previousState);
            this.inputLocked = true;
        }
        if (GameUtil.player.state == 8 && GameState.keyPressed(262144)) {
            handleSoftKey((byte) -1, (byte) 7);
            this.inputLocked = true;
        }
    }

    private void removeUnit(int unitId) {
        int count = 0;
        Entity[] units = null;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.rosterCountA;
                    units = GameUtil.rosterA;
                    break;
                }
                case 1: {
                    count = GameUtil.rosterCountB;
                    units = GameUtil.rosterB;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                if (units[i].id == unitId) {
                    for (int j = 0; j < GameUtil.totalUnits; j++) {
                        if (this.drawOrder[j].id == unitId) {
                            for (int k = j + 1; k < GameUtil.totalUnits; k++) {
                                this.drawOrder[k - 1] = this.drawOrder[k];
                                ((BattleUnit) this.drawOrder[k - 1]).drawIndex = (byte) (k - 1);
                            }
                        }
                    }
                    GameUtil.removeBattleUnit((BattleUnit) units[i]);
                    GameUtil.totalUnits--;
                    for (int j = i; j < count - 1; j++) {
                        units[j] = units[j + 1];
                    }
                    units[count - 1] = null;
                    switch (group) {
                        case 0: {
                            GameUtil.rosterCountA--;
                            return;
                        }
                        case 1: {
                            GameUtil.rosterCountB--;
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

    public final void init(byte step) {
        switch (step) {
            case 0: {
                GameUtil.battleLoaded = true;
                GameCanvas.getInstance().dialog.clear();
                GameUtil.skipSave = false;
                GameUtil.player.resetTurn();
                EffectPool.clear();
                GameUtil.nextState = 1;
                this.shotCommitted = false;
                GameUtil.player.hpBarValue = 0;
                GameUtil.player.power = 0;
                GameUtil.energyOffset = 0;
                GameUtil.barMax = 176;
                if (this.warPanel == null) {
                    this.warPanel = new Sprite("war_panel.spk");
                    for (int i = 0; i < this.panelLayout.length; i++) {
                        this.warPanel.getModuleRect(0, i, this.panelLayout[i]);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public final void writeMessage(int messageId, DataOutputStream out) throws IOException {
        switch (messageId) {
            case 512:
                return;
            case 513: {
                GameUtil.writeShort(out, GameUtil.battleTurn);
                out.writeByte(GameUtil.pathCount);
                for (int i = 0; i < GameUtil.pathCount; i++) {
                    GameUtil.writeInt(out, GameUtil.pathPoints[i][0]);
                }
                GameUtil.writeInt(out, GameUtil.player.posX);
                GameUtil.writeInt(out, GameUtil.player.posY);
                return;
            }
            case 514: {
                GameUtil.writeShort(out, GameUtil.battleTurn);
                if (this.needsSync) {
                    GameUtil.writeByte(out, 2);
                    this.needsSync = false;
                } else if (GameUtil.player.attacking) {
                    new StringBuffer().append(GameUtil.player.name).append("告诉服务器有攻击").toString();
                    GameUtil.writeByte(out, 0);
                } else {
                    new StringBuffer().append(GameUtil.player.name).append("告诉服务器无攻击").toString();
                    GameUtil.writeByte(out, 1);
                }
                if (GameUtil.selectedItemSlot >= 0) {
                    new StringBuffer().append(GameUtil.player.name).append("告诉服务器第").append(GameUtil.battleTurn)
                            .append("回合使用:").append(((ItemStack) Inventory.getInstance().getEntry(0, GameUtil.selectedItemSlot)).record.name)
                            .append("  #####################################################").toString();
                } else {
                    new StringBuffer().append(GameUtil.player.name).append("告诉服务器第").append(GameUtil.battleTurn)
                            .append("回合使用:-1")
                            .append("  ##################################################").toString();
                }
                GameUtil.writeByte(out, GameUtil.selectedItemSlot);
                GameUtil.writeInt(out, GameUtil.selectedTarget);
                GameUtil.writeByte(out, GameUtil.selectedWeaponSlot);
                if (GameUtil.selectedItemSlot == -1 && GameUtil.selectedWeaponSlot == -1 && GameUtil.player.attacking) {
                    new StringBuffer().append(GameUtil.player.name).append("发送的攻击信息有误").toString();
                }
                GameUtil.writeShort(out, GameUtil.player.power);
                GameUtil.writeShort(out, GameUtil.player.angle);
                return;
            }
            case 516:
                writeRoundResult(out);
                break;
            default:
                break;
        }
    }

    public final void readMessage(int messageId, DataInputStream in) throws IOException {
        switch (messageId) {
            case 33280:
                return;
            case 33281: {
                GameUtil.battleCount++;
                Inventory.getInstance().resetCategory(0);
                short mapId = GameUtil.readShort(in);
                GameUtil.battleSeed = GameUtil.readInt(in);
                for (int i = 0; i < hitChances.length; i++) {
                    hitChances[i] = (short) GameUtil.readByte(in);
                }
                for (int i = 0; i < GameUtil.ruleTable.length; i++) {
                    GameUtil.ruleTable[i] = GameUtil.readShort(in);
                }
                // 是否为竞技场
                byte arenaFlag;
                GameUtil.isJJC = (arenaFlag = GameUtil.readByte(in)) == 1;
                new StringBuffer().append("s.isJJCBattle ").append(GameUtil.isJJC).toString();
                if (GameUtil.isJJC) {
                    GameUtil.showBonus = (GameUtil.bonusValue = GameUtil.readShort(in)) != 0;
                } else {
                    GameUtil.showBonus = false;
                }
                int seed = GameUtil.readInt(in);
                boolean bossBattle = false;
                GameUtil.setSeed(seed);
                GameUtil.pathCount = 0;
                PlayerState.getInstance().remainingBefore = PlayerState.getInstance().remaining;
                this.serverReady = false;
                this.exitPending = false;
                GameUtil.nextState = 1;
                EntityManager2.getInstance().clear();
                SquadManager.reset();
                GameUtil.battleLoaded = true;
                GameUtil.prepareBattle();
                if (GameState.game.current != GameState.game.battleScene) {
                    GameState.game.switchState(GameState.game.battleScene, (byte) 0, (byte) -1);
                }
                if (GameUtil.difficulty <= 3) {
                    DisasterManager.getInstance();
                    DisasterManager.weightTable = DisasterManager.lowWeights;
                } else {
                    DisasterManager.getInstance();
                    DisasterManager.weightTable = DisasterManager.highWeights;
                }
                GameState.startLoading(null, new int[]{33281});
                GameUtil.battleTurn = 0;
                GameUtil.map.load(mapId, (byte) 1);
                if (this.warPanel == null) {
                    this.warPanel = new Sprite("war_panel.spk");
                    for (int i = 0; i < this.panelLayout.length; i++) {
                        this.warPanel.getModuleRect(0, i, this.panelLayout[i]);
                    }
                }
                GameUtil.map.setPanel(this.warPanel);
                GameUtil.totalUnits = 0;
                this.state = -1;
                this.previousState = -1;
                if (GameUtil.chatPanel.isShown()) {
                    GameUtil.chatPanel.setShown(false);
                }
                if (GameUtil.noticePanel.isShown()) {
                    GameUtil.noticePanel.setShown(false);
                }
                if (GameUtil.menuPanel.isShown()) {
                    GameUtil.menuPanel.setShown(false);
                }
                if (GameUtil.tipPanel.isShown()) {
                    GameUtil.tipPanel.setShown(false);
                }
                if (GameUtil.hintPanel.isShown()) {
                    GameUtil.hintPanel.setShown(false);
                }
                if (this.battleMode == 2) {
                    this.savedHp = PlayerState.getInstance().hp;
                }
                GameUtil.rosterA = new BattleUnit[GameUtil.rosterCountA = GameUtil.readByte(in)];
                GameUtil.totalUnits += GameUtil.rosterCountA;
                for (int i = 0; i < GameUtil.rosterCountA; i++) {
                    BattleUnit unit;
                    if ((unit = new BattleUnit(in)).id == GameUtil.player.id) {
                        GameUtil.player.team = unit.team;
                        GameUtil.player.pathLength = 0;
                        GameUtil.player.pathIndex = 0;
                        unit = GameUtil.player;
                    }
                    unit.posX = GameUtil.readShort(in) << 7;
                    unit.posY = GameUtil.readShort(in) << 7;
                    unit.readStats(in);
                    unit.resetSprite();
                    unit.team = 0;
                    GameUtil.rosterA[i] = unit;
                    if (unit.posX < GameUtil.map.widthTiles << 10) {
                        unit.setFacing((byte) 1);
                    } else {
                        unit.setFacing((byte) 0);
                    }
                }
                GameUtil.rosterB = new BattleUnit[GameUtil.rosterCountB = GameUtil.readByte(in)];
                GameUtil.totalUnits += GameUtil.rosterCountB;
                for (int i = 0; i < GameUtil.rosterCountB; i++) {
                    BattleUnit unit;
                    if ((unit = new BattleUnit(in)).id == GameUtil.player.id) {
                        GameUtil.player.team = unit.team;
                        GameUtil.player.pathLength = 0;
                        GameUtil.player.pathIndex = 0;
                        unit = GameUtil.player;
                    }
                    unit.posX = GameUtil.readShort(in) << 7;
                    unit.posY = GameUtil.readShort(in) << 7;
                    unit.readStats(in);
                    unit.resetSprite();
                    unit.team = 1;
                    GameUtil.rosterB[i] = unit;
                    if (unit.posX < GameUtil.map.widthTiles << 10) {
                        unit.setFacing((byte) 1);
                    } else {
                        unit.setFacing((byte) 0);
                    }
                }
                GameUtil.rosterCountC = GameUtil.readByte(in);
                GameUtil.totalUnits += GameUtil.rosterCountC;
                GameUtil.rosterC = new BattleUnit[GameUtil.rosterCountC];
                Sprite[] enemySprites = new Sprite[50];
                PartyManager party;
                (party = PartyManager.getInstance()).enemyIds = new int[GameUtil.rosterCountC];
                for (int i = 0; i < GameUtil.rosterCountC; i++) {
                    int enemyId = GameUtil.readInt(in);
                    party.enemyIds[i] = enemyId;
                    SettingsRecord2 data;
                    short spriteId = (data = (SettingsRecord2) SlotStore.getInstance().getRecord((byte) 1, enemyId, true)).spriteId;
                    short partSpriteId = data.partSpriteId;
                    if (enemySprites[spriteId] == null) {
                        if (partSpriteId == 0) {
                            enemySprites[spriteId] = new Sprite(new StringBuffer().append("enemy").append(spriteId).append(".spk").toString());
                        } else {
                            enemySprites[spriteId] = new Sprite(new StringBuffer().append("enemy").append(spriteId).append(".spr").toString());
                            enemySprites[partSpriteId] = new Sprite(new StringBuffer().append("enemy").append(partSpriteId).append(".spk").toString());
                            enemySprites[spriteId].setParent(enemySprites[partSpriteId]);
                        }
                    }
                    int kind = 0;
                    switch (data.type) {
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
                    (unit = new BattleUnit(enemySprites[spriteId], (byte) kind)).addAnimation(data.firstActionId, GameUtil.animationSheet, data.firstActionFrom, data.firstActionTo);
                    unit.addAnimation(data.secondActionId, GameUtil.animationSheet, data.secondActionFrom, data.secondActionTo);
                    unit.posX = GameUtil.readShort(in) << 7;
                    unit.posY = GameUtil.readShort(in) << 7;
                    unit.applyEnemyData(data, GameUtil.readShort(in));
                    unit.resetSprite();
                    unit.team = 2;
                    data.setInUse(true);
                    GameUtil.rosterC[i] = unit;
                    if (unit.posX < GameUtil.map.widthTiles << 10) {
                        unit.setFacing((byte) 1);
                    } else {
                        unit.setFacing((byte) 0);
                    }
                    if (unit.unitType == 3) {
                        unit.setFacing((byte) 0);
                    }
                }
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
                if (GameUtil.player.side == 0) {
                    GameUtil.player.angle = 180;
                } else {
                    GameUtil.player.angle = 0;
                }
                this.buildDrawOrder();
                GameUtil.player.energyBarFill = (short) GameUtil.energyBarWidth;
                this.setState((byte) 9);
                int levelSum = 0;
                if (this.battleMode == 1) {
                    for (int i = 0; i < GameUtil.rosterCountC; i++) {
                        levelSum += ((BattleUnit) GameUtil.rosterC[i]).level;
                    }
                    DisasterManager.getInstance().averageLevel = (short) (levelSum / GameUtil.rosterCountC);
                } else {
                    for (int i = 0; i < GameUtil.rosterCountA; i++) {
                        levelSum += ((BattleUnit) GameUtil.rosterA[i]).level;
                    }
                    for (int i = 0; i < GameUtil.rosterCountB; i++) {
                        levelSum += ((BattleUnit) GameUtil.rosterB[i]).level;
                    }
                    DisasterManager.getInstance().averageLevel = (short) (levelSum / (GameUtil.rosterCountA + GameUtil.rosterCountB));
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
                GameUtil.readShort(in);
                GameUtil.displayedWind = GameUtil.wind;
                GameUtil.displayedWindDirection = GameUtil.windDirection;
                if ((GameUtil.wind = GameUtil.readShort(in)) > 0) {
                    GameUtil.windDirection = 0;
                } else if (GameUtil.wind < 0) {
                    GameUtil.windDirection = 2;
                }
                if (GameUtil.battleTurn == 0) {
                    this.startRound();
                    break;
                }
                this.nextRoundPending = true;
                return;
            }
            case 33285: {
                this.serverReady = true;
                this.remoteMode = GameUtil.readByte(in);
                this.pendingMapId = GameUtil.readInt(in);
                GameUtil.battleSeed = GameUtil.readInt(in);
                this.spawnX = GameUtil.readShort(in);
                this.spawnY = GameUtil.readShort(in);
                PlayerState.getInstance().setMode(this.remoteMode);
                return;
            }
            case 33286:
                removeUnit(GameUtil.readInt(in));
                return;
            case 33287: {
                this.pendingMapId = GameUtil.readInt(in);
                GameUtil.battleSeed = GameUtil.readInt(in);
                this.spawnX = GameUtil.readShort(in);
                this.spawnY = GameUtil.readShort(in);
                this.endBattle(true);
                PlayerState.getInstance().setMode((byte) 2);
                break;
            }
            default:
                break;
        }
    }

    public final void fire() {
        if (this.state != 5 && this.previousState != 5) {
            return;
        }
        this.shotCommitted = true;
        GameUtil.player.velocityX = 0;
        MessageSender.send(513);
        GameUtil.pathCount = 0;
        this.setState((byte) 2);
        this.previousState = -1;
    }

    public final void onMenuValue(byte menuId, byte key, int value) {
    }

    private void openActionPanel() {
        if (GameState.game.menus.find((byte) 40) == null && GameUtil.player.state != 8 && !GameScreen.popupOpen) {
            Inventory.getInstance().prepareSlots();
            Graphics g = GameState.game.getGraphics();
            GameState.game.fillScreen(15458003);
            Sprite panel;
            (panel = GameScreen.getInstance().panelSprite).drawSheet(g, 0, 0, 12);
            int[] rect = new int[4];
            panel.getModuleRect(12, 0, rect);
            GameUtil.drawStyledText(g, GameUtil.getText(230), rect[0], rect[1], 0, 1, 17);
            panel.getModuleRect(12, 1, rect);
            GameUtil.drawStyledText(g, GameUtil.getText(231), rect[0], rect[1], 0, 1, 17);
            panel.getModuleRect(12, 2, this.labelPositions[0]);
            // 倒计时位置
            this.labelPositions[0][0] = this.labelPositions[0][0] + 32;
            this.labelPositions[0][1] = this.labelPositions[0][1] + 58;
            drawCooldowns(g, (GridMenu) GameState.game.menus.find((byte) 40));
            drawCooldowns(g, (GridMenu) GameState.game.menus.find((byte) 61));
        }
        this.panelReady = true;
        if (this.state == 0) {
            switch (GameState.game.menus.getFocused().id) {
                case 40:
                case 61: {
                    GridMenu menu;
                    Sprite2 entry;
                    if ((entry = (menu = (GridMenu) GameState.game.menus.getFocused()).getSelected()) != null) {
                        entry.showInfo(this.bannerRect[0], this.bannerRect[1], this.bannerRect[2]);
                        GameState.game.dialog.show(entry);
                        return;
                    }
                    GameState.game.dialog.show((Sprite2) null);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static void writeRoundResult(DataOutputStream out) throws IOException {
        byte wornFlags = 0;
        int count = 0;
        Entity[] units = null;
        if (GameUtil.player.usedEquipment) {
            EquipmentItem slot1Item = (EquipmentItem) Inventory.getInstance().getEntry(2, 1);
            EquipmentItem slot0Item = (EquipmentItem) Inventory.getInstance().getEntry(2, 0);
            EquipmentItem slot2Item = (EquipmentItem) Inventory.getInstance().getEntry(2, 2);
            EquipmentItem slot3Item = (EquipmentItem) Inventory.getInstance().getEntry(2, 3);
            int weaponWorn = 0;
            int slot1Worn = 0;
            int slot0Worn = 0;
            int slot2Worn = 0;
            int slot3Worn = 0;
            // 按概率消耗耐久
            if (GameUtil.lastWeapon != null) {
                byte roll;
                if ((roll = (byte) GameUtil.randomInt(0, 100)) >= hitChances[0] && GameUtil.lastWeapon.durability > 0) {
                    GameUtil.lastWeapon.durability--;
                    weaponWorn = 1;
                } else {
                    weaponWorn = 0;
                }
            }
            if (slot1Item != null) {
                byte roll;
                if ((roll = (byte) GameUtil.randomInt(0, 100)) >= hitChances[1] && slot1Item.durability > 0) {
                    slot1Item.durability--;
                    slot1Worn = 1;
                } else {
                    slot1Worn = 0;
                }
            }
            if (slot0Item != null) {
                byte roll;
                if ((roll = (byte) GameUtil.randomInt(0, 100)) >= hitChances[2] && slot0Item.durability > 0) {
                    slot0Item.durability--;
                    slot0Worn = 1;
                } else {
                    slot0Worn = 0;
                }
            }
            if (slot2Item != null) {
                byte roll;
                if ((roll = (byte) GameUtil.randomInt(0, 100)) >= hitChances[3] && slot2Item.durability > 0) {
                    slot2Item.durability--;
                    slot2Worn = 1;
                } else {
                    slot2Worn = 0;
                }
            }
            if (slot3Item != null) {
                byte roll;
                if ((roll = (byte) GameUtil.randomInt(0, 100)) >= hitChances[4] && slot3Item.durability > 0) {
                    slot3Item.durability--;
                    slot3Worn = 1;
                } else {
                    slot3Worn = 0;
                }
            }
            wornFlags = (byte) (weaponWorn | slot1Worn << 1 | slot0Worn << 2 | slot2Worn << 3 | slot3Worn << 4);
        }
        GameUtil.writeShort(out, GameUtil.battleTurn);
        GameUtil.writeByte(out, wornFlags);
        GameUtil.writeByte(out, GameUtil.totalUnits);
        int hpSum = 0;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.rosterCountA;
                    units = GameUtil.rosterA;
                    break;
                }
                case 1: {
                    count = GameUtil.rosterCountB;
                    units = GameUtil.rosterB;
                    break;
                }
                case 2: {
                    count = GameUtil.rosterCountC;
                    units = GameUtil.rosterC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                BattleUnit unit = (BattleUnit) units[i];
                hpSum += unit.getHp();
                GameUtil.writeInt(out, unit.posX);
                GameUtil.writeInt(out, unit.posY);
                GameUtil.writeInt(out, unit.getHp());
                new StringBuffer().append(unit.name).append("生命:").append(unit.getHp()).append(" 位置:")
                        .append(unit.posX).append(",").append(unit.posY).toString();
                GameUtil.writeByte(out, unit.buffCount);
                for (int j = 0; j < unit.buffCount; j++) {
                    GameUtil.writeByte(out, unit.buffs[j][0]);
                    GameUtil.writeShort(out, unit.buffs[j][2]);
                }
            }
        }
        int tileSum = 0;
        for (int row = 0; row < GameUtil.map.heightTiles; row++) {
            for (int column = 0; column < GameUtil.map.widthTiles; column++) {
                tileSum += GameUtil.map.tiles[row][column];
            }
        }
        // 校验码
        int checksum = (tileSum << 16) + hpSum;
        new StringBuffer().append("校验码:").append(checksum).toString();
        GameUtil.writeInt(out, checksum);
    }

    private void readRoundActions(DataInputStream in) throws IOException {
        int count = 0;
        Entity[] units = null;
        GameUtil.readByte(in);
        Vector records = new Vector();
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.rosterCountA;
                    units = GameUtil.rosterA;
                    break;
                }
                case 1: {
                    count = GameUtil.rosterCountB;
                    units = GameUtil.rosterB;
                    break;
                }
                case 2: {
                    count = GameUtil.rosterCountC;
                    units = GameUtil.rosterC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                EquipmentItem weapon = null;
                ItemStack item = null;
                BattleUnit unit;
                if ((unit = (BattleUnit) units[i]).unitType == 5) {
                    unit.shotCount = 1;
                    unit.shotKinds = new byte[unit.shotCount];
                    unit.shotPowers = new short[unit.shotCount];
                    unit.shotAngles = new short[unit.shotCount];
                    unit.shotWeapons = new EquipmentItem[unit.shotCount];
                }
                new StringBuffer().append("开始接受").append(unit.name).append("攻击信息:").toString();
                new StringBuffer().append(unit.name).append("状态:").append(unit.state).toString();
                new StringBuffer().append(unit.name).append("当前BUFF状态:").toString();
                for (int j = 0; j < unit.buffCount; j++) {
                    new StringBuffer().append(unit.buffs[j][0]).append(",").toString();
                }
                byte action;
                if ((action = GameUtil.readByte(in)) == 2) {
                    action = 1;
                    new StringBuffer().append(unit.name).append("逃跑成功").toString();
                    unit.escapeResult = 1;
                } else if (action == 3) {
                    action = 1;
                    new StringBuffer().append(unit.name).append("逃跑失败").toString();
                    unit.escapeResult = 5;
                } else {
                    unit.escapeResult = 0;
                }
                if (action == 0) {
                    unit.attacking = true;
                    new StringBuffer().append(unit.name).append("有攻击").toString();
                } else {
                    if (unit == GameUtil.player && unit.state != 8 && unit.state != 3) {
                        unit.setState((byte) 3);
                    }
                    unit.attacking = false;
                    new StringBuffer().append(unit.name).append("无攻击").toString();
                }
                if (unit.state == 8) {
                    unit.attacking = false;
                }
                int itemId = GameUtil.readInt(in);
                new StringBuffer().append(unit.name).append("使用的物品ID:").append(itemId).toString();
                unit.targetId = GameUtil.readInt(in);
                if (GameUtil.player.id == unit.id && group != 2) {
                    byte weaponKind = GameUtil.readByte(in);
                    if (GameUtil.selectedWeaponSlot != -1) {
                        if (weaponKind != -2) {
                            EquipmentItem received;
                            (received = new EquipmentItem(in, weaponKind)).release();
                            new StringBuffer().append("接收本地玩家装备(1):")
                                    .append(received.template.name).append(" 攻击力:").append(received.getAttack()).toString();
                        }
                        weapon = (EquipmentItem) this.selectedEntry;
                        new StringBuffer().append("替换本地玩家接受装备(1):")
                                .append(weapon.template.name).append(" 攻击力:").append(weapon.getAttack()).toString();
                    }
                    if (GameUtil.selectedItemSlot != -1) {
                        (item = (ItemStack) Inventory.getInstance().getEntry(0, GameUtil.selectedItemSlot)).consume(1);
                        if (item.getCount() == 0) {
                            Inventory.getInstance().removeEntry(0, GameUtil.selectedItemSlot);
                            GridMenu itemMenu;
                            if ((itemMenu = Inventory.getInstance().itemMenu) != null) {
                                for (int j = 0; j < itemMenu.count; j++) {
                                    if (itemMenu.getItem(j) == item) {
                                        itemMenu.items[j] = null;
                                    }
                                }
                            }
                        }
                    }
                } else if (group == 2) {
                    unit.shotCount = GameUtil.readByte(in);
                    if (unit.shotCount > 0) {
                        unit.shotKinds = new byte[unit.shotCount];
                        unit.shotPowers = new short[unit.shotCount];
                        unit.shotAngles = new short[unit.shotCount];
                        unit.shotWeapons = new EquipmentItem[unit.shotCount];
                    }
                    for (int j = 0; j < unit.shotCount; j++) {
                        unit.shotKinds[j] = GameUtil.readByte(in);
                        GameUtil.readByte(in);
                        byte shotWeaponKind = GameUtil.readByte(in);
                        unit.shotWeapons[j] = unit.getWeaponByKind((int) shotWeaponKind);
                        unit.shotPowers[j] = GameUtil.readShort(in);
                        unit.shotAngles[j] = GameUtil.readShort(in);
                    }
                } else {
                    byte weaponKind;
                    if ((weaponKind = GameUtil.readByte(in)) == -2) {
                        Inventory.getInstance();
                        weapon = Inventory.createDefaultWeapon(1);
                    } else if (weaponKind != -1) {
                        weapon = new EquipmentItem(in, weaponKind);
                    }
                    if (weapon != null) {
                        new StringBuffer().append("接收其他玩家装备(2):")
                                .append(weapon.template.name).append(" 攻击力:").append(weapon.getAttack()).toString();
                    } else {
                        new StringBuffer().append(unit.name).append("未选择武器").toString();
                    }
                    if (itemId != -1) {
                        Inventory.getInstance();
                        item = Inventory.createItem(itemId, 10);
                    }
                }
                if (item != null) {
                    new StringBuffer().append("收到玩家物品(2):").append(unit.name).append(" ")
                            .append(item.record.name).toString();
                } else {
                    new StringBuffer().append(unit.name).append("未选择物品").toString();
                }
                if (unit.unitType == 5) {
                    unit.shotKinds[0] = 0;
                    unit.shotPowers[0] = GameUtil.readShort(in);
                    unit.shotAngles[0] = GameUtil.readShort(in);
                    if (weapon != null) {
                        unit.shotWeapons[0] = weapon;
                        unit.equipWeapon(weapon, true);
                        records.addElement(weapon.getRecord());
                    } else {
                        unit.shotWeapons = null;
                    }
                }
                if (unit.shotAngles != null) {
                    unit.angle = unit.shotAngles[0];
                }
                if (item != null) {
                    unit.useItem(item, true);
                    records.addElement(item.record);
                }
            }
        }
        int size = records.size();
        for (int i = 0; i < size; i++) {
            ((TableRecord) records.elementAt(i)).setLoaded(false);
        }
        processEscapes();
    }

    private void readMovePaths(DataInputStream in) throws IOException {
        in.readByte();
        int count = 0;
        Entity[] units = null;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.rosterCountA;
                    units = GameUtil.rosterA;
                    break;
                }
                case 1: {
                    count = GameUtil.rosterCountB;
                    units = GameUtil.rosterB;
                    break;
                }
                case 2: {
                    count = GameUtil.rosterCountC;
                    units = GameUtil.rosterC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                BattleUnit unit = (BattleUnit) units[i];
                byte pointCount = in.readByte();
                for (int j = 0; j < pointCount; j++) {
                    int target = GameUtil.readInt(in);
                    if (GameUtil.player.id != unit.id && unit.pathLength >= 0 && unit.pathLength < unit.path.length) {
                        unit.path[unit.pathLength] = target;
                        unit.pathLength++;
                    }
                }
            }
        }
        this.setState((byte) 3);
    }

    public final void endBattle(boolean leave) {
        if (this.battleMode == 1) {
            PlayerState playerState;
            (playerState = PlayerState.getInstance()).consumeAttempt(false, 1);
            if (playerState.remaining <= 3 && playerState.remaining > 0) {
                GameUtil.showToast(new StringBuffer().append(GameUtil.getText(232)).append(playerState.remaining).append(GameUtil.getText(233)).toString());
            }
        }
        GameState.game.backBuffer = new PixelImage(176, 210, 16777215);
        this.drawOrder = null;
        this.panelReady = false;
        GameState.game.menus.clear();
        GameState.game.dialog.clear();
        GameState.game.dialog.show((Sprite2) null);
        Inventory inventory;
        if ((inventory = Inventory.getInstance()).weaponMenu != null) {
            inventory.weaponMenu.getItem(0).release();
        }
        inventory.weaponMenu = null;
        inventory.itemMenu = null;
        inventory.itemCache = null;
        inventory.weaponCache = null;
        if (GameUtil.activeBoss != null && GameUtil.activeBoss.weapon != null) {
            GameUtil.activeBoss.weapon.release();
        }
        GameUtil.activeBoss = null;
        GameUtil.lastMapId = this.pendingMapId;
        for (int i = 0; i < GameUtil.sceneActors.count; i++) {
            Actor actor;
            (actor = (Actor) GameUtil.sceneActors.items[i]).posX = this.spawnX << 7;
            actor.posY = this.spawnY << 7;
            actor.setState((byte) 0);
            actor.setAnimation(0);
        }
        GameUtil.sceneActors.clear();
        GameUtil.clearBattle();
        GameUtil.player.resetTurn();
        GameUtil.restoreScene();
        Inventory.getInstance().restore();
        if (!GameUtil.skipSave) {
            if (GameUtil.player.getHp() > 0) {
                PlayerState.getInstance().hp = GameUtil.player.getHp();
            } else {
                PlayerState.getInstance().hp = 1;
            }
        } else {
            GameUtil.skipSave = false;
        }
        int count = 0;
        Entity[] units = null;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.rosterCountA;
                    units = GameUtil.rosterA;
                    break;
                }
                case 1: {
                    count = GameUtil.rosterCountB;
                    units = GameUtil.rosterB;
                    break;
                }
                case 2: {
                    count = GameUtil.rosterCountC;
                    units = GameUtil.rosterC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                BattleUnit unit;
                (unit = (BattleUnit) units[i]).attacking = false;
                unit.escapeResult = 0;
                switch (unit.unitType) {
                    case 0:
                    case 3:
                    case 7:
                        for (int j = 0; j < unit.shotCount; j++) {
                            unit.shotWeapons[j].release();
                        }
                        unit.shotCount = 0;
                        unit.shotKinds = null;
                        unit.shotPowers = null;
                        unit.shotAngles = null;
                        unit.shotWeapons = null;
                        break;
                    case 5:
                    case 6:
                        if (unit != GameUtil.player && unit.weapon != null) {
                            unit.weapon.release();
                            unit.weapon = null;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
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
        if (this.battleMode == 2) {
            GameUtil.player.setHp(this.savedHp);
            PlayerState.getInstance().hp = GameUtil.player.getHp();
        }
        PlayerState.getInstance().sync(1);
        GameCanvas.getInstance().reportPopup = null;
        GameCanvas.getInstance().messageLog.clear();
        this.introOrder = null;
        if (leave) {
            GameUtil.leaveBattle();
        }
    }

    private static void applySeed(int seed) {
        int count = 0;
        Entity[] units = null;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.rosterCountA;
                    units = GameUtil.rosterA;
                    break;
                }
                case 1: {
                    count = GameUtil.rosterCountB;
                    units = GameUtil.rosterB;
                    break;
                }
                case 2: {
                    count = GameUtil.rosterCountC;
                    units = GameUtil.rosterC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                BattleUnit unit;
                (unit = (BattleUnit) units[i]).applyRoundSeed(unit.getHp(), seed);
            }
        }
        GameUtil.appliedSeed = seed;
    }

    public final void onKeyReleased(byte key) {
    }

    private void handleSoftKey(byte source, byte key) {
        if (source == -1) {
            if (key == 6) {
                if (GameUtil.player.state != 8) {
                    switch (this.state) {
                        case 0: {
                            GameState.game.dialog.setMode((byte) 7);
                            GameState.game.menus.push(new MenuList((byte) 30, new int[]{92, 3, 19}, 0));
                            GameState.game.menus.layout();
                            return;
                        }
                        case 1: {
                            if (this.commitPending) {
                                this.submitTurn();
                                return;
                            }
                            GameState.game.dialog.setMode((byte) 7);
                            GameState.game.menus.push(new MenuList((byte) 30, new int[]{92, 93, 3, 19}, 0));
                            GameState.game.menus.layout();
                            return;
                        }
                        case 2:
                            switch (this.previousState) {
                                case -1:
                                    GameState.game.dialog.setMode((byte) 4);
                                    return;
                                case 0: {
                                    GameState.game.dialog.setMode((byte) 7);
                                    GameState.game.menus.push(new MenuList((byte) 30, new int[]{92, 3, 19}, 0));
                                    GameState.game.menus.layout();
                                    return;
                                }
                                case 1: {
                                    GameState.game.dialog.setMode((byte) 7);
                                    GameState.game.menus.push(new MenuList((byte) 30, new int[]{94, 3, 19}, 0));
                                    GameState.game.menus.layout();
                                    return;
                                }
                                case 4:
                                    GameState.game.dialog.setMode((byte) 4);
                                    return;
                                case 5: {
                                    GameState.game.dialog.setMode((byte) 7);
                                    GameState.game.menus.push(new MenuList((byte) 30, new int[]{91, 90, 3, 19}, 0));
                                    GameState.game.menus.layout();
                                    return;
                                }
                                default:
                                    return;
                            }
                        case 4:
                        case 11:
                        case 12:
                            GameState.game.dialog.setMode((byte) 4);
                            return;
                        case 5: {
                            GameState.game.dialog.setMode((byte) 7);
                            GameState.game.menus.push(new MenuList((byte) 30, new int[]{89, 90, 3, 19}, 0));
                            GameState.game.menus.layout();
                            return;
                        }
                        default:
                            break;
                    }
                    return;
                }
                if (this.state != 7 && this.state != 8 && this.state != 10) {
                    GameState.game.dialog.setMode((byte) 4);
                }
            } else if (key == 7) {
                if (GameUtil.player.state == 8) {
                    if (this.state != 7 && this.state != 8 && this.state != 10) {
                        GameState.game.dialog.setMode((byte) -1);
                        GameState.game.dialog.showMessage(GameUtil.getText(245), (byte) -1, (byte) -1, (byte) 1, (byte) 29);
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

    public final void onSelectionChanged(byte menuId) {
        if (GameScreen.popupOpen) {
            GameState.game.dialog.onSelect(menuId);
        }
        if (this.state == 0) {
            switch (menuId) {
                case 8:
                    return;
                case 40:
                case 61: {
                    GridMenu menu;
                    Sprite2 entry;
                    if ((entry = (menu = (GridMenu) GameState.game.menus.getFocused()).getSelected()) != null) {
                        entry.showInfo(this.bannerRect[0], this.bannerRect[1], this.bannerRect[2]);
                        GameState.game.dialog.show(entry);
                        return;
                    }
                    GameState.game.dialog.show((Sprite2) null);
                    return;
                }
                default:
                    GameState.game.dialog.show((Sprite2) null);
                    break;
            }
        }
    }

    public final void onMenuAction(byte menuId, byte key) {
        if (GameScreen.popupOpen) {
            GameState.game.dialog.onAction(menuId, key);
            return;
        }
        if (menuId == -1) {
            handleSoftKey(menuId, key);
            return;
        }
        if (this.state == 0) {
            dispatch: switch (menuId) {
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
                case 8:
                    switch (key) {
                        case 0:
                        case 5:
                        case 6: {
                            GameState.game.menus.getFocused().handleKey(key);
                            MenuList confirm;
                            if ((confirm = (MenuList) GameState.game.menus.find((byte) 8)).confirmed) {
                                switch (confirm.getChoice()) {
                                    case -1:
                                        GameState.game.menus.pop();
                                        break;
                                    case 0:
                                        switch (this.selectedEntry.getCategory()) {
                                            case 2: {
                                                this.turnReady = GameUtil.player.useItem((ItemStack) this.selectedEntry, false);
                                                this.actionResult = EffectPool.spawn((byte) 12, GameUtil.player, (byte) 0, 0, 0, null, 0, 1, (byte) 0);
                                                GameState.game.menus.pop();
                                                if (this.turnReady) {
                                                    GameState.game.menus.focus(GameState.game.menus.indexOf((byte) 40));
                                                    ((GridMenu) GameState.game.menus.find((byte) 40)).select(0);
                                                    ((GridMenu) GameState.game.menus.find((byte) 61)).locked = false;
                                                }
                                                this.panelReady = false;
                                                return;
                                            }
                                            case 4:
                                                GameUtil.player.equipWeapon((EquipmentItem) this.selectedEntry, false);
                                                GameState.game.menus.pop();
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
                            GameState.game.menus.pop();
                            break;
                        default:
                            break;
                    }
                    return;
                case 40:
                case 61:
                    switch (key) {
                        case 0:
                        case 5:
                        case 6: {
                            GameState.game.menus.getFocused().handleKey(key);
                            GridMenu menu;
                            if ((menu = (GridMenu) GameState.game.menus.getFocused()).confirmed) {
                                switch (menu.selectedIndex) {
                                    case -1: {
                                        this.panelReady = false;
                                        return;
                                    }
                                    default: {
                                        if (menu.items[menu.selectedIndex] != null) {
                                            this.selectedEntry = menu.getSelected();
                                            if (this.selectedEntry.enabled) {
                                                // 复活道具需要选择阵亡队友
                                                if (this.selectedEntry.kind == 5 && ((ItemStack) this.selectedEntry).type == 19) {
                                                    Entity[] allies = null;
                                                    int allyCount = 0;
                                                    int deadCount = 0;
                                                    switch (GameUtil.player.team) {
                                                        case 0:
                                                            allyCount = GameUtil.rosterCountA;
                                                            allies = GameUtil.rosterA;
                                                            break;
                                                        case 1:
                                                            allyCount = GameUtil.rosterCountB;
                                                            allies = GameUtil.rosterB;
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
                                                            new short[]{0, 0, 0, 0, 0}, 25, 1, 5, 5, GameCanvas.smallFont, 1);
                                                    GameState.game.menus.push(targetList);
                                                } else {
                                                    GameState.game.menus.push(new MenuList((byte) 8, (byte) 14));
                                                }
                                                GameState.game.menus.layout();
                                            }
                                        }
                                        break dispatch;
                                    }
                                }
                            }
                            Sprite2 entry;
                            if ((entry = menu.getSelected()) != null) {
                                entry.showInfo(this.bannerRect[0], this.bannerRect[1], this.bannerRect[2]);
                                GameState.game.dialog.show(entry);
                                break;
                            }
                            GameState.game.dialog.show((Sprite2) null);
                            break dispatch;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4: {
                            GridMenu menu;
                            Sprite2 entry;
                            if ((entry = (menu = (GridMenu) GameState.game.menus.getFocused()).getSelected()) != null) {
                                entry.showInfo(this.bannerRect[0], this.bannerRect[1], this.bannerRect[2]);
                                GameState.game.dialog.show(entry);
                                break dispatch;
                            }
                            GameState.game.dialog.show((Sprite2) null);
                            break dispatch;
                        }
                        case 7:
                            this.setState((byte) 2);
                            break;
                        default:
                            break;
                    }
                    return;
                case 91:
                    switch (key) {
                        case 0:
                        case 5:
                        case 6: {
                            GameState.game.menus.getFocused().handleKey(key);
                            ScrollList targetList = (ScrollList) GameState.game.menus.find((byte) 91);
                            if (targetList.confirmed) {
                                this.turnReady = GameUtil.player.useItem((ItemStack) this.selectedEntry, false);
                                this.actionResult = EffectPool.spawn((byte) 12, GameUtil.player, (byte) 0, 0, 0, null, 0, 1, (byte) 0);
                                GameState.game.menus.pop();
                                this.panelReady = false;
                                if (this.turnReady) {
                                    GameState.game.menus.focus(GameState.game.menus.indexOf((byte) 40));
                                    ((GridMenu) GameState.game.menus.find((byte) 40)).select(0);
                                    ((GridMenu) GameState.game.menus.find((byte) 61)).locked = false;
                                }
                                GameUtil.selectedTarget = this.reviveTargetIds[targetList.selectedIndex];
                                return;
                            }
                            break;
                        }
                        case 7:
                            GameState.game.menus.pop();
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

    private void resolveRound() {
        if (this.needsSync) {
            MessageSender.send(517);
            return;
        }
        this.setState((byte) 4);
        int count = 0;
        Entity[] units = null;
        GameUtil.idleCount = 0;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.rosterCountA;
                    units = GameUtil.rosterA;
                    break;
                }
                case 1: {
                    count = GameUtil.rosterCountB;
                    units = GameUtil.rosterB;
                    break;
                }
                case 2: {
                    count = GameUtil.rosterCountC;
                    units = GameUtil.rosterC;
                    break;
                }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                Entity entity;
                if ((entity = units[i]) != null) {
                    BattleUnit unit = (BattleUnit) entity;
                    byte style = 0;
                    if (unit.attacking) {
                        style = unit.attackStyle;
                        switch (unit.unitType) {
                            case 0:
                            case 3:
                            case 7:
                                unit.shotsToFire = unit.shotCount;
                                break;
                            case 5:
                            case 6:
                                unit.shotsToFire = 1;
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (unit.unitType == 3 || unit.unitType == 0) {
                            style = unit.attackStyle;
                        }
                        unit.shotsToFire = 0;
                    }
                    for (int j = 0; j < unit.queuedItemCount; j++) {
                        ItemStack item = unit.queuedItems[j];
                        new StringBuffer().append(unit.name).append("生效道具:").append(item.record.name).toString();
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
                                unit.usedItem = unit.queuedItems[j];
                                style = 2;
                                unit.actionType = 5;
                                unit.removeQueuedItem(j);
                                j--;
                                break;
                            case 13:
                                unit.usedItem = unit.queuedItems[j];
                                style = 9;
                                unit.actionType = 6;
                                unit.removeQueuedItem(j);
                                j--;
                                break;
                            case 15:
                                if (unit.attacking) {
                                    unit.addBuff((byte) 15, item.buffKind, item.value, item.duration);
                                    unit.removeQueuedItem(j);
                                    j--;
                                }
                                break;
                            case 16:
                                if (unit.attacking) {
                                    unit.addBuff((byte) 16, item.buffKind, item.value, item.duration);
                                    unit.removeQueuedItem(j);
                                    j--;
                                }
                                break;
                            case 17:
                                unit.addBuff((byte) 17, item.buffKind, item.value, item.duration);
                                unit.removeQueuedItem(j);
                                j--;
                                break;
                            case 18:
                                unit.addBuff((byte) 18, item.buffKind, item.value, item.duration);
                                unit.removeQueuedItem(j);
                                j--;
                                break;
                            case 19: {
                                // 复活目标队友
                                int allyCount = 0;
                                Entity[] allies = null;
                                GameUtil.reviveItem = unit.queuedItems[j];
                                unit.removeQueuedItem(j);
                                j--;
                                unit.setState((byte) 3);
                                switch (unit.team) {
                                    case 0:
                                        allyCount = GameUtil.rosterCountA;
                                        allies = GameUtil.rosterA;
                                        break;
                                    case 1:
                                        allyCount = GameUtil.rosterCountB;
                                        allies = GameUtil.rosterB;
                                        break;
                                    default:
                                        break;
                                }
                                for (int k = 0; k < allyCount; k++) {
                                    BattleUnit ally;
                                    if ((ally = (BattleUnit) allies[k]).id == unit.targetId) {
                                        ally.heal(ally.maxHp > GameUtil.reviveItem.value ? GameUtil.reviveItem.value : ally.maxHp);
                                        EffectPool.spawn((byte) 11, ally, (byte) 0, 0, 0, null, 0, 1, (byte) 0);
                                        ally.setState((byte) 3);
                                        ally.setAnimation(3);
                                        if (ally.posY >= GameUtil.map.heightTiles << 11) {
                                            ally.moveTo(unit.posX, unit.posY, true);
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 20:
                                unit.addBuff((byte) 20, item.buffKind, item.value, item.duration);
                                unit.removeQueuedItem(j);
                                j--;
                                break;
                            case 21:
                                unit.addBuff((byte) 21, item.buffKind, item.value, item.duration);
                                unit.removeQueuedItem(j);
                                j--;
                                break;
                            case 22: {
                                unit.heal(item.value);
                                EffectPool.spawn((byte) 23, unit, (byte) 0, 0, 0,
                                        new StringBuffer().append("+").append(item.value).toString(), item.value, 1, (byte) 1);
                                EffectPool.spawn((byte) 8, unit, (byte) 0, 0, 0, null, 0, 1, (byte) 0);
                                unit.removeQueuedItem(j);
                                break;
                            }
                            case 23:
                                if (unit.attacking) {
                                    int chance = unit.stats[28] + 50;
                                    if (GameUtil.randomValue(0, 100) < chance) {
                                        unit.addBuff((byte) 22, item.buffKind, item.value, item.duration);
                                    }
                                    unit.removeQueuedItem(j);
                                    j--;
                                }
                                break;
                            case 24:
                                if (unit.attacking) {
                                    unit.addBuff((byte) 23, item.buffKind, item.value, item.duration);
                                    new StringBuffer().append("添加击退BUFF,效果值:").append(item.value).toString();
                                    unit.removeQueuedItem(j);
                                    j--;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    unit.notifyEvent((byte) 21);
                    unit.attackStyle = style;
                    if (unit.attacking) {
                        switch (unit.unitType) {
                            case 0:
                            case 3:
                            case 7:
                                unit.angle = unit.shotAngles[0];
                                GameUtil.refreshUnit(unit, false);
                                break;
                            case 5:
                                GameUtil.refreshUnit(unit, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        GameUtil.map.commitDestruction();
    }

    private void processEscapes() {
        Entity[] units = null;
        int count = 0;
        boolean anyEscape = false;
        this.shotCommitted = false;
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0: {
                    count = GameUtil.rosterCountA;
                    units = GameUtil.rosterA;
                    break;
                }
                case 1: {
                    count = GameUtil.rosterCountB;
                    units = GameUtil.rosterB;
                    break;
                }
                case 2: {
                    count = GameUtil.rosterCountC;
                    units = GameUtil.rosterC;
                    break;
                }
                default:
                    break;
            }
            for (int i = count - 1; i >= 0; i--) {
                BattleUnit unit;
                if ((unit = (BattleUnit) units[i]).escapeResult != 0) {
                    anyEscape = true;
                    if (unit.escapeResult >= 1 && unit.escapeResult <= 4 && unit == GameUtil.player) {
                        this.needsSync = true;
                    }
                }
                switch (unit.escapeResult) {
                    case 1: {
                        removeUnit(unit.id);
                        EffectPool.spawn((byte) 9, null, (byte) 2, unit.posX, unit.posY, null, 0, 1, (byte) 1);
                        break;
                    }
                    case 5: {
                        EffectPool.spawn((byte) 13, null, (byte) 2, unit.posX, unit.posY, null, 0, 1, (byte) 1);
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

    public final void setSubState(byte value) {
        this.phase = value;
        GameState.requestRedraw();
    }

    public final void setState(byte newState) {
        if (this.state == newState) {
            return;
        }
        this.previousState = this.state;
        this.state = newState;
        if (!GameScreen.popupOpen) {
            GameState.game.menus.clear();
        }
        switch (newState) {
            case 0: {
                GameUtil.skillBar.setHighlight((short[]) null);
                GameUtil.itemBar.setHighlight((short[]) null);
                if (GameUtil.player.state == 8 && !GameUtil.player.hasBuff((byte) 2) && !GameUtil.player.hasBuff((byte) 3)) {
                    break;
                }
                GameUtil.player.setState((byte) 3);
                Inventory.getInstance();
                Sprite2[] entries = Inventory.getInstance().getEntries(0);
                for (int i = 0; i < 32; i++) {
                    Sprite2 entry;
                    if ((entry = entries[i]) != null && entry.isEquipment()) {
                        if (((EquipmentItem) entry).hasFlag(3)) {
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
                if (GameUtil.selectedItemSlot != -1) {
                    switch (((ItemStack) Inventory.getInstance().getEntry(0, GameUtil.selectedItemSlot)).type) {
                        case 19:
                            GameUtil.player.setState((byte) 3);
                            this.submitTurn();
                            break;
                        default:
                            GameUtil.refreshUnit(GameUtil.player, true);
                            break;
                    }
                } else {
                    GameUtil.refreshUnit(GameUtil.player, true);
                }
                if (GameUtil.player.side == 0) {
                    this.cameraTargetX = (GameUtil.player.posX >> 7) - (GameUtil.map.viewWidth - 80);
                    if (this.cameraTargetX < 0) {
                        this.cameraTargetX = 0;
                        break;
                    }
                    if (this.cameraTargetX >= (GameUtil.map.widthTiles << 4) - GameUtil.map.viewWidth) {
                        this.cameraTargetX = (GameUtil.map.widthTiles << 4) - GameUtil.map.viewWidth - 1;
                    }
                    return;
                }
                this.cameraTargetX = (GameUtil.player.posX >> 7) - 80;
                if (this.cameraTargetX < 0) {
                    this.cameraTargetX = 0;
                    break;
                }
                if (this.cameraTargetX >= (GameUtil.map.widthTiles << 4) - GameUtil.map.viewWidth) {
                    this.cameraTargetX = (GameUtil.map.widthTiles << 4) - GameUtil.map.viewWidth - 1;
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
                GameUtil.cutinA.restart(0);
                this.cutinDone = false;
                return;
            case 8:
                this.shotCommitted = false;
                GameUtil.cutinB.restart(0);
                this.cutinDone = false;
                return;
            case 9: {
                // 按X坐标排序开场镜头顺序，玩家最先和最后
                int total = GameUtil.rosterCountA + GameUtil.rosterCountB + GameUtil.rosterCountC;
                int index = 0;
                int count = 0;
                Entity[] units = null;
                this.introOrder = new Entity[total + 1];
                for (int group = 0; group < 3; group++) {
                    switch (group) {
                        case 0:
                            count = GameUtil.rosterCountA;
                            units = GameUtil.rosterA;
                            break;
                        case 1:
                            count = GameUtil.rosterCountB;
                            units = GameUtil.rosterB;
                            break;
                        case 2:
                            count = GameUtil.rosterCountC;
                            units = GameUtil.rosterC;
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
                            Entity swap = this.introOrder[j];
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
            case 10:
                GameUtil.reportIndex = 0;
                GameUtil.map.reset();
                GameMap.resetReports();
            case 12:
                this.previousState = -1;
                break;
            case 11:
                this.previousState = -1;
                GameUtil.cameraLeft = 15360;
                GameUtil.cameraRight = 15360;
                GameUtil.cameraTop = 15360;
                GameUtil.cameraBottom = 15360;
                DisasterManager.getInstance().beginRound();
                return;
            default:
                break;
        }
    }

    private static int countInactiveUnits() {
        int inactive = 0;
        if (GameUtil.rosterA != null) {
            for (int i = 0; i < GameUtil.rosterCountA; i++) {
                if (GameUtil.rosterA[i] != null) {
                    switch (GameUtil.rosterA[i].state) {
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
        if (GameUtil.rosterB != null) {
            for (int i = 0; i < GameUtil.rosterCountB; i++) {
                if (GameUtil.rosterB[i] != null) {
                    switch (GameUtil.rosterB[i].state) {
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
        if (GameUtil.rosterC != null) {
            for (int i = 0; i < GameUtil.rosterCountC; i++) {
                if (GameUtil.rosterC[i] != null) {
                    switch (GameUtil.rosterC[i].state) {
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

    public final void update(Graphics graphics) {
        switch (this.phase) {
            case 0: {
                GameUtil.idleCount = 0;
                if (!GameScreen.popupOpen && GameState.keyPressed(1)) {
                    GameState.game.dialog.setMode((byte) 4);
                }
                switch (this.state) {
                    case 0: {
                        if (this.actionResult == null || this.actionResult.finished) {
                            if (!this.turnReady) {
                                this.resetAfterItem();
                            } else if (!this.panelReady) {
                                this.openActionPanel();
                            }
                        }
                        if (GameState.keyPressed(262144) && GameState.game.menus.size() == 0) {
                            this.setState((byte) 2);
                            this.inputLocked = true;
                        }
                        if (!this.panelReady && GameState.keyPressed(131072)) {
                            this.openActionPanel();
                        }
                        if (GameUtil.player.state == 8) {
                            this.submitTurn();
                        }
                        break;
                    }
                    case 1: {
                        // 瞄准与蓄力
                        if (!GameScreen.popupOpen) {
                            if (GameState.keyPressed(131072)) {
                                this.handleSoftKey((byte) -1, (byte) 6);
                                this.inputLocked = true;
                            }
                            if (GameState.keyHeld(GameCanvas.KEY_UP)) {
                                this.aimStep = (this.aimHoldFrames >> 1) + 1;
                                if (this.aimStep > 7) {
                                    this.aimStep = 7;
                                }
                                if (GameUtil.player.side == 0) {
                                    GameUtil.player.angle = GameUtil.player.angle + this.aimStep < 270 ? GameUtil.player.angle + this.aimStep : 270;
                                } else {
                                    GameUtil.player.angle = GameUtil.player.angle - this.aimStep > 0 ? GameUtil.player.angle - this.aimStep : 360;
                                    if (GameUtil.player.angle > 90 && GameUtil.player.angle < 270) {
                                        GameUtil.player.angle = 270;
                                    }
                                }
                                GameUtil.refreshUnit(GameUtil.player, true);
                                this.aimHoldFrames++;
                            } else if (GameState.keyHeld(GameCanvas.KEY_DOWN)) {
                                this.aimStep = (this.aimHoldFrames >> 1) + 1;
                                if (this.aimStep > 7) {
                                    this.aimStep = 7;
                                }
                                if (GameUtil.player.side == 0) {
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
                                GameUtil.refreshUnit(GameUtil.player, true);
                                this.aimHoldFrames++;
                            } else if (GameState.keyPressed(GameCanvas.KEY_LEFT)) {
                                if (GameUtil.player.side == 1) {
                                    GameUtil.player.setFacing((byte) 0);
                                    if (GameUtil.player.angle <= 90) {
                                        GameUtil.player.angle = 90 + (90 - GameUtil.player.angle);
                                        GameUtil.refreshUnit(GameUtil.player, true);
                                    } else if (GameUtil.player.angle >= 270) {
                                        GameUtil.player.angle = 360 - GameUtil.player.angle + 180;
                                        GameUtil.refreshUnit(GameUtil.player, true);
                                    }
                                    this.cameraTargetX = (GameUtil.player.posX >> 7) - (GameUtil.map.viewWidth - 80);
                                    if (this.cameraTargetX < 0) {
                                        this.cameraTargetX = 0;
                                    } else if (this.cameraTargetX >= (GameUtil.map.widthTiles << 4) - GameUtil.map.viewWidth) {
                                        this.cameraTargetX = (GameUtil.map.widthTiles << 4) - GameUtil.map.viewWidth - 1;
                                    }
                                }
                            } else if (GameState.keyPressed(GameCanvas.KEY_RIGHT)) {
                                if (GameUtil.player.side == 0) {
                                    GameUtil.player.setFacing((byte) 1);
                                    if (GameUtil.player.angle <= 180) {
                                        GameUtil.player.angle = 90 - (GameUtil.player.angle - 90);
                                        GameUtil.refreshUnit(GameUtil.player, true);
                                    } else {
                                        GameUtil.player.angle = 540 - GameUtil.player.angle;
                                        GameUtil.refreshUnit(GameUtil.player, true);
                                    }
                                    this.cameraTargetX = (GameUtil.player.posX >> 7) - 80;
                                    if (this.cameraTargetX < 0) {
                                        this.cameraTargetX = 0;
                                    } else if (this.cameraTargetX >= (GameUtil.map.widthTiles << 4) - GameUtil.map.viewWidth) {
                                        this.cameraTargetX = (GameUtil.map.widthTiles << 4) - GameUtil.map.viewWidth - 1;
                                    }
                                }
                            } else if (GameState.keyReleased(GameCanvas.KEY_UP)) {
                                this.aimHoldFrames = 0;
                            } else if (GameState.keyReleased(GameCanvas.KEY_DOWN)) {
                                this.aimHoldFrames = 0;
                            } else if (!GameState.keyPressed(32768)) {
                                if (GameState.keyPressed(262144)) {
                                    if (!this.commitPending) {
                                        this.handleSoftKey((byte) -1, (byte) 7);
                                    }
                                } else if (GameState.keyPressed(GameCanvas.KEY_FIRE)) {
                                    if (!this.commitPending) {
                                        this.powerStep = 3;
                                        this.commitPending = true;
                                        GameUtil.player.attacking = true;
                                    } else {
                                        this.submitTurn();
                                    }
                                }
                            }
                        }
                        if (GameUtil.player.state == 8) {
                            this.submitTurn();
                        }
                        // 镜头缓慢移向目标位置
                        if (this.cameraTargetX != -1) {
                            if (this.cameraTargetX > GameUtil.camX) {
                                int delta = this.cameraTargetX - GameUtil.camX > 5 ? 5 : this.cameraTargetX - GameUtil.camX;
                                GameUtil.scrollCameraX(GameUtil.camX + delta);
                                GameUtil.scrollCameraX(GameUtil.camX);
                            } else if (this.cameraTargetX < GameUtil.camX) {
                                int delta = GameUtil.camX - this.cameraTargetX > 5 ? 5 : GameUtil.camX - this.cameraTargetX;
                                GameUtil.scrollCameraX(GameUtil.camX - delta);
                            } else {
                                this.cameraTargetX = -1;
                            }
                        }
                        if (GameUtil.player.powerOscillates) {
                            if (GameUtil.player.power >= GameUtil.barMax && this.powerStep == 3) {
                                this.powerStep = -3;
                                break;
                            }
                            if (GameUtil.player.power <= 0 && this.powerStep == -3) {
                                this.powerStep = 3;
                            }
                            break;
                        }
                        GameUtil.player.power = GameUtil.barMax;
                        break;
                    }
                    case 2:
                        if (this.previousState == 4) {
                            GameUtil.map.update();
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
                            if (GameState.keyHeld(GameCanvas.KEY_UP)) {
                                GameUtil.scrollCameraY(GameUtil.getCameraY() - 24);
                            } else if (GameState.keyHeld(GameCanvas.KEY_DOWN)) {
                                GameUtil.scrollCameraY(GameUtil.getCameraY() + 24);
                            } else if (GameState.keyHeld(GameCanvas.KEY_LEFT)) {
                                GameUtil.scrollCameraX(GameUtil.getCameraX() - 24);
                            } else if (GameState.keyHeld(GameCanvas.KEY_RIGHT)) {
                                GameUtil.scrollCameraX(GameUtil.getCameraX() + 24);
                            }
                        }
                        if (GameUtil.settledCount == GameUtil.totalUnits) {
                            this.setState((byte) 8);
                        }
                        break;
                    }
                    case 4:
                        GameUtil.map.update();
                        if (GameUtil.player.state != 8) {
                            if (!GameScreen.popupOpen) {
                                if (!GameState.keyPressed(GameCanvas.KEY_DOWN) && !GameState.keyPressed(GameCanvas.KEY_UP)
                                        && !GameState.keyPressed(GameCanvas.KEY_LEFT) && !GameState.keyPressed(GameCanvas.KEY_RIGHT)) {
                                    if (GameState.keyPressed(131072)) {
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
                                if (GameState.keyPressed(131072)) {
                                    this.handleSoftKey((byte) -1, (byte) 6);
                                    this.inputLocked = true;
                                }
                                GameUtil.player.getBounds(GameUtil.tmpRect);
                                boolean onScreen = GameUtil.rectsOverlap(GameUtil.camX, GameUtil.camY, GameUtil.map.viewWidth, GameUtil.map.viewHeight,
                                        GameUtil.tmpRect[0] >> 7, GameUtil.tmpRect[1] >> 7, GameUtil.tmpRect[2] >> 7, GameUtil.tmpRect[3] >> 7);
                                if (GameState.keyHeld(GameCanvas.KEY_LEFT) && onScreen) {
                                    if (GameUtil.player.getFacing() == 0 && GameUtil.player.state != 2) {
                                        if (GameUtil.player.energy > 0) {
                                            GameUtil.player.velocityX = -GameUtil.walkSpeed;
                                            if (GameUtil.player.state != 4) {
                                                GameUtil.player.setState((byte) 4);
                                            }
                                        } else {
                                            GameUtil.player.setFacing((byte) 0);
                                        }
                                    } else if (GameUtil.player.state != 2) {
                                        GameUtil.player.velocityX = 0;
                                        GameUtil.player.setFacing((byte) 0);
                                    } else if (!GameUtil.player.jumping) {
                                        GameUtil.player.velocityX = 0;
                                    }
                                } else if (GameState.keyHeld(GameCanvas.KEY_RIGHT) && onScreen) {
                                    if (GameUtil.player.getFacing() == 1 && GameUtil.player.state != 2) {
                                        if (GameUtil.player.energy > 0) {
                                            GameUtil.player.velocityX = GameUtil.walkSpeed;
                                            if (GameUtil.player.state != 4) {
                                                GameUtil.player.setState((byte) 4);
                                            }
                                        } else {
                                            GameUtil.player.setFacing((byte) 1);
                                        }
                                    } else if (GameUtil.player.state != 2) {
                                        GameUtil.player.velocityX = 0;
                                        GameUtil.player.setFacing((byte) 1);
                                    } else if (!GameUtil.player.jumping) {
                                        GameUtil.player.velocityX = 0;
                                    }
                                } else if (GameState.keyReleased(GameCanvas.KEY_LEFT)) {
                                    if (GameUtil.player.state == 4) {
                                        GameUtil.player.velocityX = 0;
                                        GameUtil.player.setState((byte) 3);
                                    }
                                } else if (GameState.keyReleased(GameCanvas.KEY_RIGHT)) {
                                    if (GameUtil.player.state == 4) {
                                        GameUtil.player.velocityX = 0;
                                        GameUtil.player.setState((byte) 3);
                                    }
                                } else if (GameState.keyPressed(GameCanvas.KEY_FIRE)) {
                                    if (GameUtil.player.velocityY == 0) {
                                        this.fire();
                                    }
                                } else if (GameState.keyPressed(262144)) {
                                    this.handleSoftKey((byte) -1, (byte) 7);
                                    this.inputLocked = true;
                                }
                            }
                        } else {
                            this.fire();
                        }
                        if (GameUtil.player.energy <= 0 && this.state == 5 && GameUtil.player.state != 2) {
                            this.fire();
                        }
                        break;
                    case 7: {
                        if (!this.cutinDone) {
                            this.cutinDone = GameUtil.cutinA.isFinished();
                            break;
                        }
                        this.startTime = System.currentTimeMillis();
                        this.turnTimeLeft = 30000L;
                        this.setState((byte) 5);
                        if (GameUtil.player.state != 8 && GameUtil.player.canMove) {
                            break;
                        }
                        this.fire();
                        break;
                    }
                    case 8: {
                        if (!this.cutinDone) {
                            this.cutinDone = GameUtil.cutinB.isFinished();
                            break;
                        }
                        GameUtil.cameraLeft = 15360;
                        GameUtil.cameraRight = 15360;
                        GameUtil.cameraTop = 10240;
                        GameUtil.cameraBottom = 20480;
                        this.startTime = System.currentTimeMillis();
                        this.turnTimeLeft = 30000L;
                        this.turnTimeLimit = this.turnTimeLeft;
                        this.setState((byte) 0);
                        this.setState((byte) 2);
                        this.previousState = 0;
                        if (GameUtil.player.state == 8 || !GameUtil.player.canAct || !GameUtil.player.controllable) {
                            this.submitTurn();
                        }
                        this.cameraTargetX = -1;
                        break;
                    }
                    case 10: {
                        // 回合结算
                        if (!GameScreen.popupOpen && GameState.keyPressed(131072)) {
                            this.handleSoftKey((byte) -1, (byte) 6);
                            this.inputLocked = true;
                        }
                        if (GameUtil.reportIndex >= GameUtil.map.reports.length) {
                            GameCanvas.getInstance().reportPopup = null;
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
                        if (!GameScreen.popupOpen && GameState.keyPressed(131072)) {
                            this.handleSoftKey((byte) -1, (byte) 6);
                            this.inputLocked = true;
                        }
                        GameUtil.map.update();
                        if (GameUtil.activeBoss != null) {
                            GameUtil.activeBoss.update();
                        }
                        if (GameUtil.activeBoss != null && (GameUtil.activeBoss.shells != null || countInactiveUnits() != GameUtil.totalUnits)) {
                            break;
                        }
                        DisasterManager disasters = DisasterManager.getInstance();
                        if (this.settleCounter <= 12 && disasters.pendingEvents != 0 || !this.canAdvance) {
                            this.settleCounter++;
                            break;
                        }
                        this.setState((byte) 10);
                        GameUtil.lastWeapon = GameUtil.player.weapon;
                        int count = 0;
                        Entity[] units = null;
                        if (GameUtil.activeBoss != null && GameUtil.activeBoss.weapon != null) {
                            GameUtil.activeBoss.weapon.release();
                        }
                        for (int group = 0; group < 3; group++) {
                            switch (group) {
                                case 0:
                                    count = GameUtil.rosterCountA;
                                    units = GameUtil.rosterA;
                                    break;
                                case 1:
                                    count = GameUtil.rosterCountB;
                                    units = GameUtil.rosterB;
                                    break;
                                case 2:
                                    count = GameUtil.rosterCountC;
                                    units = GameUtil.rosterC;
                                    break;
                                default:
                                    break;
                            }
                            for (int i = 0; i < count; i++) {
                                BattleUnit unit;
                                (unit = (BattleUnit) units[i]).attacking = false;
                                unit.escapeResult = 0;
                                unit.shotPhase = 0;
                                switch (unit.unitType) {
                                    case 0:
                                    case 3:
                                    case 7:
                                        for (int j = 0; j < unit.shotCount; j++) {
                                            unit.shotWeapons[j].release();
                                        }
                                        unit.shotCount = 0;
                                        unit.shotKinds = null;
                                        unit.shotPowers = null;
                                        unit.shotAngles = null;
                                        unit.shotWeapons = null;
                                        unit.weapon = null;
                                        break;
                                    case 5:
                                    case 6:
                                        if (unit != GameUtil.player && unit.weapon != null) {
                                            unit.weapon.release();
                                        }
                                        if (unit.weapon != null) {
                                            unit.weapon.equipped = false;
                                        }
                                        unit.weapon = null;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        Inventory.getInstance().itemMenu.refresh(true);
                        GameUtil.settledCount = 0;
                        notifyAllUnits((byte) 0);
                        int buffCount = 0;
                        Entity[] buffUnits = null;
                        for (int group = 0; group < 3; group++) {
                            switch (group) {
                                case 0:
                                    buffCount = GameUtil.rosterCountA;
                                    buffUnits = GameUtil.rosterA;
                                    break;
                                case 1:
                                    buffCount = GameUtil.rosterCountB;
                                    buffUnits = GameUtil.rosterB;
                                    break;
                                case 2:
                                    buffCount = GameUtil.rosterCountC;
                                    buffUnits = GameUtil.rosterC;
                                    break;
                                default:
                                    break;
                            }
                            for (int i = 0; i < buffCount; i++) {
                                BattleUnit unit = (BattleUnit) buffUnits[i];
                                for (int j = 0; j < unit.buffCount; j++) {
                                    unit.buffs[j][3]--;
                                    if (unit.buffs[j][3] <= 0) {
                                        EffectPool.removeBuffEffect(unit, (byte) unit.buffs[j][0]);
                                        unit.removeBuff(j);
                                        j--;
                                    }
                                }
                            }
                        }
                        GameUtil.updateStatusEffects();
                        Sprite2[] entries = Inventory.getInstance().getEntries(0);
                        for (int i = 0; i < 32; i++) {
                            Sprite2 entry;
                            byte category;
                            if ((entry = entries[i]) != null && ((category = entry.getCategory()) == 2 || category == 4)) {
                                if (entry.cooldown > 0) {
                                    entry.cooldown--;
                                }
                                if (entry.cooldown == 0) {
                                    if (entry.isEquipment()) {
                                        if (((EquipmentItem) entry).hasFlag(3)) {
                                            entry.enabled = true;
                                            entry.cooldownMax = entry.cooldownReset;
                                        }
                                    } else if (!Inventory.getInstance().isUnavailable((ItemStack) entry)) {
                                        entry.enabled = true;
                                    }
                                } else {
                                    entry.enabled = false;
                                }
                            }
                        }
                        MessageSender.send(516);
                        GameUtil.lastWeapon = null;
                        this.settleCounter = 0;
                        break;
                    }
                    case 12:
                        if (this.endFrames == 24) {
                            this.resolveRound();
                        }
                        this.endFrames++;
                        break;
                    default:
                        break;
                }
                if (this.state == 1 || this.previousState == 1) {
                    GameUtil.player.power += this.powerStep;
                }
                if (this.state == 5 && GameUtil.player.energy == 0 && GameUtil.player.state != 2) {
                    GameUtil.player.velocityX = 0;
                }
                if (GameUtil.player.state == 4) {
                    GameUtil.player.step();
                } else if (GameUtil.player.state == 2 && GameUtil.player.jumping && GameUtil.player.jumpFrames == 0) {
                    GameUtil.player.step();
                }
                int count = 0;
                Entity[] units = null;
                GameUtil.settledCount = 0;
                for (int group = 0; group < 3; group++) {
                    switch (group) {
                        case 0:
                            count = GameUtil.rosterCountA;
                            units = GameUtil.rosterA;
                            break;
                        case 1:
                            count = GameUtil.rosterCountB;
                            units = GameUtil.rosterB;
                            break;
                        case 2:
                            count = GameUtil.rosterCountC;
                            units = GameUtil.rosterC;
                            break;
                        default:
                            break;
                    }
                    for (int i = 0; i < count; i++) {
                        ((BattleUnit) units[i]).updateBubble();
                    }
                }
                // 沿服务器下发的路径移动各单位
                for (int group = 0; group < 3; group++) {
                    switch (group) {
                        case 0:
                            count = GameUtil.rosterCountA;
                            units = GameUtil.rosterA;
                            break;
                        case 1:
                            count = GameUtil.rosterCountB;
                            units = GameUtil.rosterB;
                            break;
                        case 2:
                            count = GameUtil.rosterCountC;
                            units = GameUtil.rosterC;
                            break;
                        default:
                            break;
                    }
                    for (int i = 0; i < count; i++) {
                        BattleUnit unit = (BattleUnit) units[i];
                        if (unit.pathIndex != unit.pathLength) {
                            new StringBuffer().append(unit.name).append("当前位置")
                                    .append(unit.posX >> 7).append(",").append(unit.posY >> 7).toString();
                            new StringBuffer().append("前往").append(unit.path[unit.pathIndex] >> 7).toString();
                            if (unit.state != 2) {
                                if (unit.path[unit.pathIndex] == unit.posX) {
                                    unit.velocityX = 0;
                                    unit.pathIndex++;
                                } else if (GameUtil.abs(unit.path[unit.pathIndex] - unit.posX) < GameUtil.abs(unit.velocityX)) {
                                    unit.velocityX = unit.path[unit.pathIndex] - unit.posX;
                                } else if (unit.path[unit.pathIndex] - unit.posX > 0) {
                                    if (unit.getFacing() == 1 && unit.state != 2) {
                                        unit.velocityX = GameUtil.walkSpeed;
                                        if (unit.state != 4) {
                                            unit.setState((byte) 4);
                                        }
                                    } else if (unit.state != 2) {
                                        unit.velocityX = 0;
                                        unit.setFacing((byte) 1);
                                    } else if (!unit.jumping) {
                                        unit.velocityX = 0;
                                    }
                                } else if (unit.getFacing() == 0 && unit.state != 2) {
                                    unit.velocityX = -GameUtil.walkSpeed;
                                    if (unit.state != 4) {
                                        unit.setState((byte) 4);
                                    }
                                } else if (unit.state != 2) {
                                    unit.velocityX = 0;
                                    unit.setFacing((byte) 0);
                                } else if (!unit.jumping) {
                                    unit.velocityX = 0;
                                }
                            } else if (unit.path[unit.pathIndex] == unit.posX && !unit.jumping) {
                                unit.velocityX = 0;
                            }
                        } else {
                            unit.pathIndex = 0;
                            unit.pathLength = 0;
                        }
                        if (this.state == 3 && unit.velocityX == 0 && unit.state != 2 && unit.pathIndex == unit.pathLength) {
                            GameUtil.settledCount++;
                        }
                        unit.updatePhysics();
                        GameUtil.map.moveEntity(units[i], units[i].moveX, units[i].moveY);
                        if (unit.moveY > 0 && unit.velocityY == 0) {
                            this.moveInDrawOrder(unit.drawIndex, (byte) 1);
                        } else if (unit.moveY < 0 && unit.velocityY >= 0) {
                            this.moveInDrawOrder(unit.drawIndex, (byte) 0);
                        } else if (unit.moveY == 0 && unit.velocityY == 0) {
                            if (unit.posY > unit.prevY) {
                                this.moveInDrawOrder(unit.drawIndex, (byte) 1);
                            } else if (unit.posY < unit.prevY) {
                                this.moveInDrawOrder(unit.drawIndex, (byte) 0);
                            }
                        }
                        if (unit.shells == null && !unit.attacking) {
                            GameUtil.idleCount++;
                        }
                    }
                }
                if (this.state == 5) {
                    GameUtil.centerCamera(GameUtil.player.posX, GameUtil.player.posY);
                }
                if (this.state == 4) {
                    if (GameUtil.player.shells != null && GameUtil.player.shells[0] != null) {
                        GameUtil.map.focusOnShell(GameUtil.player.shells[0], (byte) 1);
                    }
                } else if (this.state == 9) {
                    if (GameUtil.map.focusOn(this.introOrder[this.sequenceIndex], (byte) 0)) {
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
                    if (GameUtil.activeBoss != null && GameUtil.activeBoss.shells != null) {
                        Shell lead = GameUtil.activeBoss.shells[0];
                        if ((this.focusTarget == null || this.focusTarget == lead) && lead != null) {
                            GameUtil.map.focusOnShell(lead, (byte) 1);
                            this.focusTarget = lead;
                        }
                    } else {
                        this.canAdvance = GameUtil.map.focusOn(GameUtil.player, (byte) 0);
                    }
                } else if (this.state != 2 && this.state != 3) {
                    GameUtil.map.focusOn(GameUtil.player, (byte) 0);
                }
                for (int i = 0; i < GameUtil.floatingCount; i++) {
                    GameUtil.floatingTexts[i].update();
                }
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
                                if (GameUtil.player.velocityY == 0) {
                                    this.fire();
                                }
                                break;
                            }
                            if (this.previousState != 1 && this.previousState != 0) {
                                break;
                            }
                            this.submitTurn();
                            break;
                        case 5:
                            if (GameUtil.player.velocityY == 0) {
                                this.fire();
                            }
                            break;
                        default:
                            break;
                    }
                }
                EffectPool.update();
                EffectPool.removeFinished();
                GameUtil.map.tick();
                if ((this.state == 4 || this.previousState == 4) && GameUtil.idleCount == GameUtil.totalUnits && countInactiveUnits() == GameUtil.totalUnits) {
                    this.stallCounter++;
                    if (this.stallCounter > 12) {
                        this.stallCounter = 0;
                        this.setState((byte) 11);
                        GameUtil.roundDamage = 0;
                        GameUtil.roundHits = 0;
                        GameUtil.roundKills = 0;
                    }
                }
                if (this.state == 4 || this.previousState == 4 || this.state == 11) {
                    GameUtil.map.updateDebris();
                }
                if (this.exitPending) {
                    this.endBattle(true);
                }
                this.drawBattle(graphics);
                break;
            }
            default:
                break;
        }
        GameUtil.hudSprite.drawLeft(graphics, GameUtil.getHudLayer((byte) 1, false));
        GameUtil.hudSprite.drawRight(graphics, GameUtil.getHudLayer((byte) 2, false));
        GameUtil.drawHudLayer(graphics, GameUtil.getHudLayer((byte) 4, false));
        // 倒计时
        int seconds;
        if ((this.state == 1 || this.state == 0 || this.state == 5 || this.previousState == 0 || this.previousState == 5 || this.previousState == 1
                || this.state == 2 && this.previousState != -1 && this.previousState != 4)
                && (seconds = (int) this.turnTimeLeft / 1000) > 0) {
            int clockX = this.panelLayout[6][0];
            int clockY = this.panelLayout[6][1];
            GameUtil.iconSprite.drawFrame(graphics, clockX, clockY, 35, 0);
            GameUtil.iconSprite.getModuleRect(35, 0, GameUtil.tmpRect);
            GameUtil.drawNumber(graphics, GameState.game.numberFont, seconds, GameUtil.tmpRect[0] + clockX, GameUtil.tmpRect[1] + clockY,
                    (GameUtil.frameCounter & 2) == 0 ? 16711680 : 16776960, 17);
        }
        // 风力
        int windLevel;
        if ((windLevel = GameUtil.displayedWind >> 1) > 9) {
            windLevel = 9;
        } else if (windLevel < -9) {
            windLevel = -9;
        }
        if (GameUtil.windSprite != null) {
            int windX = this.panelLayout[7][0];
            int windY = this.panelLayout[7][1];
            GameUtil.windSprite.drawModule(graphics, windX, windY, 0, 20);
            GameUtil.windSprite.drawDirectional(graphics, windX + 30, windY, 1, GameUtil.displayedWindDirection);
            GameUtil.drawNumber(graphics, GameState.game.numberFont, GameUtil.abs(windLevel), windX + 38, windY + 4, 65280, 17);
        }
        if (GameScreen.popupOpen) {
            GameState.game.dialog.draw(graphics);
        }
    }

    // 提交本回合操作，无法操控时随机选择武器自动射击
    private void submitTurn() {
        GameUtil.cameraLeft = 15360;
        GameUtil.cameraRight = 15360;
        GameUtil.cameraTop = 15360;
        GameUtil.cameraBottom = 15360;
        if (!GameUtil.player.controllable && GameUtil.player.canAct) {
            GameUtil.player.attacking = true;
            GameUtil.player.power = GameUtil.randomInt(0, GameUtil.barMax);
            GameUtil.player.angle = GameUtil.randomInt(0, 360);
            Inventory inventory = Inventory.getInstance();
            int enabledCount = 0;
            int seen = 0;
            GridMenu weapons = inventory.weaponMenu;
            for (int i = 0; i < weapons.count; i++) {
                Sprite2 entry;
                if ((entry = weapons.getItem(i)).enabled) {
                    enabledCount++;
                }
            }
            int pick = GameUtil.randomInt(0, (enabledCount << 3) - 1) >> 3;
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
                GameUtil.selectedWeaponSlot = chosen.slot;
                GameUtil.player.equipWeapon(chosen, true);
            } else {
                GameUtil.player.attacking = false;
            }
        }
        this.shotCommitted = true;
        MessageSender.send(514);
        GameUtil.energyOffset = GameUtil.player.power;
        GameUtil.lastAngle = GameUtil.player.angle;
        this.setState((byte) 2);
        this.previousState = -1;
        this.panelReady = false;
    }
}
