/*
 * Models a drawable game character, either the local player or another player or NPC, loaded from
 * a network stream or built from defaults. The constructors fill a shared set of default field
 * values and then optionally call readNames, readState and readFrom, which decode the stream in a
 * fixed order. readFrom, refreshPart, applyValues and applyTemplate turn the look fields
 * (unitType, hairStyle, faceStyle, rank, slot) into sprite frames on numbered body parts. tick
 * advances position and the movement state that setState and setDirection keep in step with the
 * animation. draw and drawInView render the body, a name label and the actor's attached effects.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Actor extends SceneActor {

    /**
     * Cap look index; drawn as part 31 with GameUtil.capSprite.
     */
    public short unitType;
    public short level;
    public byte side;
    public short slot;
    public int moveSpeed;
    /**
     * Base hair frame; the frame actually shown on part 30 is hairStyle + hairOffset.
     */
    public short hairStyle;
    /**
     * Added to hairStyle for part 30. A negative value hides the hair, for example when a cap
     * covers it; applyTemplate sets -1 and refreshPart sets 0 when no cap is worn.
     */
    private short hairOffset;
    /**
     * Body frame on part 0 (armor sprite). slot is the first of the three frames on parts 2 to 4.
     */
    public short rank;
    public short faceStyle;
    public int score;
    /**
     * When above zero, draw adds a pk badge frame of this number under the name in view mode 0.
     */
    public short pkLevel;
    public byte queryTicks;
    public boolean loaded;
    /**
     * Set for typeCode 4 actors. In non-zero view modes it drops the name prefix and colours the
     * label red.
     */
    boolean hidden;
    public byte flags;
    protected boolean selected;
    public int[] stats;
    public String title;
    public byte grade;
    /**
     * Starts at -1 and is overwritten by readFrom only when a stream is given.
     */
    public byte lookVersion;
    /**
     * Ten rows of four ints, allocated by every constructor.
     */
    public int[][] skillTable;
    public int exp;
    public byte roamMode;
    /**
     * Any value above zero draws the name label in pink (0xff54da) in place of white.
     */
    public byte stunned;

    /**
     * Builds an actor from a sprite. typeCode 4 is stored as 0 and marks the actor hidden.
     * typeCode 5 takes side from the sprite: the boy sprite gives 0 and any other sprite gives 1.
     * It then calls readFrom(null) to apply that side's default look.
     */
    public Actor(Sprite sprite, byte typeCode) {
        super(sprite, (short) 0, true);
        roamMode = 1;
        level = 0;
        loaded = false;
        hairStyle = 0;
        hairOffset = 0;
        faceStyle = 0;
        unitType = 0;
        rank = 0;
        slot = 0;
        pkLevel = 0;
        stunned = 0;
        moveSpeed = 128;
        lookVersion = -1;
        hidden = false;
        skillTable = new int[10][4];
        flags = 0;
        selected = false;
        queryTicks = 0;
        score = 0;
        exp = 0;
        stats = new int[20];
        this.typeCode = typeCode;
        label = "";
        effects = new EffectSprite[maxEffects];
        id = 0;
        switch (typeCode) {
            case 4:
                this.typeCode = 0;
                hidden = true;
                break;
            case 5:
                if (sprite == GameUtil.playerBoySprite) {
                    side = 0;
                } else {
                    side = 1;
                }
                // The null stream makes readFrom use the built-in defaults for this side and
                // attach every part sprite.
                readFrom((DataInputStream) null);
                break;
        }
    }

    /**
     * Decodes a full actor record: counted int id, then readNames, then readState. readState calls
     * readFrom, which reads level again, so the level from readFrom replaces the one from
     * readNames. An IOException is printed and not rethrown, which leaves the actor partly filled.
     */
    public Actor(DataInputStream inputStream) {
        roamMode = 1;
        level = 0;
        loaded = false;
        hairStyle = 0;
        hairOffset = 0;
        faceStyle = 0;
        unitType = 0;
        rank = 0;
        slot = 0;
        pkLevel = 0;
        stunned = 0;
        moveSpeed = 128;
        lookVersion = -1;
        hidden = false;
        skillTable = new int[10][4];
        flags = 0;
        selected = false;
        queryTicks = 0;
        score = 0;
        exp = 0;
        stats = new int[20];
        try {
            id = GameUtil.readIntCounted(inputStream);
            readNames(inputStream);
            readState(inputStream);
            // Set after the reads, so a record read through this constructor is always treated as
            // typeCode 5 by draw.
            typeCode = 5;
            effects = new EffectSprite[maxEffects];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets only the defaults, typeCode, an empty label and the effect array. Nothing is read and
     * no part sprites are attached.
     */
    public Actor(byte typeCode) {
        roamMode = 1;
        level = 0;
        loaded = false;
        hairStyle = 0;
        hairOffset = 0;
        faceStyle = 0;
        unitType = 0;
        rank = 0;
        slot = 0;
        pkLevel = 0;
        stunned = 0;
        moveSpeed = 128;
        lookVersion = -1;
        hidden = false;
        skillTable = new int[10][4];
        flags = 0;
        selected = false;
        queryTicks = 0;
        score = 0;
        exp = 0;
        stats = new int[20];
        this.typeCode = typeCode;
        label = "";
        id = 0;
        effects = new EffectSprite[maxEffects];
    }

    /**
     * Sets only the field defaults. typeCode, label and effects keep whatever the superclass gives
     * them.
     */
    public Actor() {
        roamMode = 1;
        level = 0;
        loaded = false;
        hairStyle = 0;
        hairOffset = 0;
        faceStyle = 0;
        unitType = 0;
        rank = 0;
        slot = 0;
        pkLevel = 0;
        stunned = 0;
        moveSpeed = 128;
        lookVersion = -1;
        hidden = false;
        skillTable = new int[10][4];
        flags = 0;
        selected = false;
        queryTicks = 0;
        score = 0;
        exp = 0;
        stats = new int[20];
    }

    /**
     * Copies a look from an item's static entry. bgIndex becomes the cap, musicId the body (part
     * 0) and ambientId the first of parts 2 to 4. Hair is hidden through hairOffset -1. The face
     * comes from fgIndex, or from the player's agility when fgIndex is -1.
     */
    public final void applyTemplate(EquipmentItem equipitem) {
        StageData stageData = equipitem.staticEntry;
        unitType = stageData.bgIndex;
        setPartSequence(31, unitType);
        // A negative offset means a later applyValues(1) also keeps the hair hidden until part 3
        // resets the offset.
        hairOffset = -1;
        hairStyle = PlayerState.getInstance().strength;
        setPartSequence(30, -1);
        if (stageData.fgIndex != -1) {
            faceStyle = stageData.fgIndex;
        } else {
            faceStyle = PlayerState.getInstance().agility;
        }
        setPartSequence(29, faceStyle);
        rank = stageData.musicId;
        setPartSequence(0, rank);
        slot = stageData.ambientId;
        setSlots(2, slot, 3);
    }

    /**
     * When doEffect is set, effect type 9 goes to the global pool (poolMode 1, so a null owner is
     * allowed) at both the old and the new position. posX and posY are assigned in between.
     */
    public final void moveTo(int newX, int newY, boolean doEffect) {
        if (doEffect) {
            EffectPool.create((byte) 9, null, (byte) 0, posX, posY, null, 0, 1, (byte) 1);
        }
        posX = newX;
        posY = newY;
        if (doEffect) {
            EffectPool.create((byte) 9, null, (byte) 0, newX, newY, null, 0, 1, (byte) 1);
        }
    }

    /**
     * Draws the overhead label. The focused actor gets only the red marker, 50 pixels above. Every
     * text is drawn twice, black at +1,+1 as a shadow and then in colour. Anchor 17 is
     * Graphics.HCENTER | Graphics.TOP.
     */
    public final void draw(Graphics graphics) {
        String nameText;
        if (this == GameUtil.focusedActor) {
            GameUtil.redMarker.drawTranslucent(graphics, screenX, screenY - 50, 15, 0);
        } else if (GameUtil.viewMode == 0) {
            // With the others-levels-only setting, typeCode 5 actors show just " Lv" and the
            // level, with no name.
            if (GameUtil.settingChoices[GameUtil.othersSetting] == GameUtil.othersLevelsOnly && typeCode == 5) {
                nameText = new StringBuffer().append(" Lv").append(level).toString();
                graphics.setColor(0x000000);
                graphics.drawString(nameText, screenX + 1, screenY + 1, 17);
                if (stunned > 0) {
                    graphics.setColor(0xff54da);
                } else {
                    graphics.setColor(0xffffff);
                }
                graphics.drawString(nameText, screenX, screenY, 17);
                if (pkLevel > 0) {
                    // The badge's x is the label's left edge. For a label 40 pixels wide at
                    // screenX 100 it is 100 - 20 = 80.
                    GameUtil.pkLvSprite.drawFrameRects(graphics, screenX - (GameCanvas.defaultFont.stringWidth(nameText) >> 1), screenY + 4, pkLevel, 0);
                }
            } else {
                // typeCode 0 gets the selected prefix name, typeCode 5 gets the name plus level,
                // and any other type gets the bare label.
                switch (typeCode) {
                    case 0:
                        nameText = new StringBuffer().append(GameUtil.prefixNames[GameUtil.prefixIndex]).append(label).toString();
                        break;
                    case 5:
                        nameText = new StringBuffer().append(label).append(" Lv").append(level).toString();
                        break;
                    default:
                        nameText = label;
                        break;
                }
                graphics.setColor(0x000000);
                graphics.drawString(nameText, screenX + 1, screenY + 1, 17);
                if (stunned > 0) {
                    graphics.setColor(0xff54da);
                } else {
                    graphics.setColor(0xffffff);
                }
                graphics.drawString(nameText, screenX, screenY, 17);
                if (pkLevel > 0) {
                    GameUtil.pkLvSprite.drawFrameRects(graphics, screenX - (GameCanvas.defaultFont.stringWidth(nameText) >> 1), screenY + 4, pkLevel, 0);
                }
            }
        } else {
            // Non-zero view modes always add the level except for typeCode 5 with showNamesOnly.
            // The label sits 12 pixels lower and no pk badge is drawn.
            switch (typeCode) {
                case 0:
                    if (hidden) {
                        nameText = new StringBuffer().append(label).append(" Lv").append(level).toString();
                    } else {
                        nameText = new StringBuffer().append(GameUtil.prefixNames[GameUtil.prefixIndex]).append(label).append(" Lv").append(level).toString();
                    }
                    break;
                case 5:
                    if (GameUtil.showNamesOnly) {
                        nameText = label;
                    } else {
                        nameText = new StringBuffer().append(label).append(" Lv").append(level).toString();
                    }
                    break;
                default:
                    nameText = new StringBuffer().append(label).append(" Lv").append(level).toString();
                    break;
            }
            graphics.setColor(0x000000);
            graphics.drawString(nameText, screenX + 1, screenY + 13, 17);
            if (stunned > 0) {
                graphics.setColor(0xff54da);
            } else if (hidden) {
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(0xffffff);
            }
            graphics.drawString(nameText, screenX, screenY + 12, 17);
        }
    }

    public final void drawInView(Graphics graphics, int offsetX, int offsetY) {
        // typeCode 3 actors are drawn even when updateOnScreen reports them off screen.
        if (updateOnScreen() || typeCode == 3) {
            drawAt(graphics, screenX, screenY);
            // draw is called only for a non-null label. Effects are drawn afterwards, from the
            // last slot to the first.
            if (label != null) {
                draw(graphics);
            }
            for (int index = effectCount - 1; index >= 0; index--) {
                effects[index].drawInView(graphics, GameUtil.getScrollX(), GameUtil.getScrollY());
            }
        }
    }

    /**
     * Reads the type-1 offset pair from getOffsets and converts it to the position's units. Each
     * offset is shifted left by 7, that is times 128, before posX or posY is added. An offset of
     * (3, -2) at position (1000, 500) gives (1384, 244).
     */
    public final void toScreen(int[] point) {
        getOffsets(0, 1, point);
        point[0] = (point[0] << 7) + posX;
        point[1] = (point[1] << 7) + posY;
    }

    /**
     * Same conversion as toScreen but with offset type 2.
     */
    public final void toScreenRange(int[] point) {
        getOffsets(0, 2, point);
        point[0] = (point[0] << 7) + posX;
        point[1] = (point[1] << 7) + posY;
    }

    /**
     * Renders part 2 at the origin of a new 18 by 18 image, for use as a small portrait.
     */
    public final PixelImage createIcon() {
        PixelImage image = new PixelImage(18, 18, 0);
        drawPart(image.getGraphics(), 0, 0, 2, 0);
        return image;
    }

    /**
     * With a stream, reads seven counted shorts and then two counted bytes, in this exact order,
     * and marks the actor loaded. A read error is printed and the fields read so far are kept.
     * With null, a side-based default look is used, and hair and face are set to -1. In both cases
     * every part sprite is attached again afterwards.
     */
    public final void readFrom(DataInputStream stream) {
        if (stream != null) {
            loaded = true;
            try {
                unitType = GameUtil.readShortCounted(stream);
                hairStyle = GameUtil.readShortCounted(stream);
                faceStyle = GameUtil.readShortCounted(stream);
                rank = GameUtil.readShortCounted(stream);
                slot = GameUtil.readShortCounted(stream);
                level = GameUtil.readShortCounted(stream);
                pkLevel = GameUtil.readShortCounted(stream);
                stunned = GameUtil.readByteCounted(stream);
                lookVersion = GameUtil.readByteCounted(stream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Defaults: side 0 gets body 55 with slots 6 to 8, and any other side gets body 56
            // with slots 30 to 32.
            unitType = 47;
            if (side == 0) {
                rank = 55;
                slot = 6;
            } else {
                rank = 56;
                slot = 30;
            }
            hairStyle = -1;
            faceStyle = -1;
        }
        // Part map: 0 body, 2 to 4 armor slots, 29 face, 30 hair, 31 cap, 9 to 12 and 13 to 15
        // weapon (cleared here), 32 to 36 arm frames 0 to 4, 38 to 41 arm frames 5 to 8.
        setPartSprite(0, GameUtil.armorSprite, rank);
        placeUnits(2, GameUtil.armorSprite, slot, 3);
        setPartSprite(29, GameUtil.faceSprite, faceStyle);
        setPartSprite(30, GameUtil.hairSprite, hairStyle);
        setPartSprite(31, GameUtil.capSprite, unitType);
        placeUnits(9, GameUtil.weaponSprite, -1, 4);
        placeUnits(13, GameUtil.weaponSprite, -1, 3);
        placeUnits(32, GameUtil.armSprite, 0, 5);
        placeUnits(38, GameUtil.armSprite, 5, 4);
    }

    /**
     * The side byte must come first because it picks the boy or girl sprite that init loads before
     * the look is read. The action index is saved before init and restored afterwards, so a
     * running animation survives the reload.
     */
    public final void readState(DataInputStream inputStream) throws IOException {
        side = inputStream.readByte();
        int savedAction = getActionIndex();
        if (side == 0) {
            init(GameUtil.playerBoySprite, (short) 0, true);
        } else {
            init(GameUtil.playerGirlSprite, (short) 0, true);
        }
        readFrom(inputStream);
        // Restores the facing that init reset. Direction 1 uses transform 2, matching
        // setDirection.
        if (direction == 1) {
            setTransform((byte) 2);
        }
        setAction(savedAction);
    }

    /**
     * Reads, in this order: label, one skipped string, title, a counted grade byte and a counted
     * level short. The stream format depends on this order.
     */
    public final void readNames(DataInputStream inputStream) throws IOException {
        label = GameUtil.readStringCounted(inputStream);
        // this string is read but not kept
        GameUtil.readStringCounted(inputStream);
        title = GameUtil.readStringCounted(inputStream);
        grade = GameUtil.readByteCounted(inputStream);
        level = GameUtil.readShortCounted(inputStream);
    }

    // The status part of an actor record (0x8127 tail): the same fields readNames reads
    public final void readStatus(DataInputStream inputStream) throws IOException {
        readNames(inputStream);
    }

    /**
     * The int is narrowed to a byte, so 300 becomes 44.
     */
    public final void setRoamMode(int value) {
        roamMode = (byte) value;
    }

    /**
     * Re-reads one look part from the shared PlayerState and Inventory singletons: 0 face, 1 hair,
     * 2 body, 3 cap. Other values do nothing.
     */
    public final void refreshPart(int part) {
        PlayerState playerState = PlayerState.getInstance();
        switch (part) {
            case 0:
                faceStyle = playerState.agility;
                setPartSequence(29, faceStyle);
                return;

            // Showing the player's own hair also clears the cap part and resets the offset.
            case 1:
                hairStyle = playerState.strength;
                hairOffset = 0;
                setPartSequence(30, hairStyle);
                setPartSequence(31, -1);
                return;

            // The item in inventory slot (2, 1) gives the body: boundsA is used as the body frame
            // and bgIndex as the first armor slot. Without an item, the player's defense and
            // dexterity values are used.
            case 2:
                Inventory inventory = Inventory.getInstance();
                EquipmentItem item = (EquipmentItem) inventory.getItem(2, 1);
                if (item != null) {
                    rank = item.staticEntry.boundsA;
                    slot = item.staticEntry.bgIndex;
                } else {
                    rank = playerState.defense;
                    slot = playerState.dexterity;
                }
                setPartSequence(0, rank);
                setSlots(2, slot, 3);
                return;

            // The item in inventory slot (2, 0) gives the cap from boundsA and the hair offset
            // from bgIndex. A negative offset hides the hair.
            case 3:
                inventory = Inventory.getInstance();
                item = (EquipmentItem) inventory.getItem(2, 0);
                if (item != null) {
                    unitType = item.staticEntry.boundsA;
                    setPartSequence(31, unitType);
                    hairOffset = item.staticEntry.bgIndex;
                    hairStyle = playerState.strength;
                    if (hairOffset >= 0) {
                        setPartSequence(30, hairStyle + hairOffset);
                    } else {
                        setPartSequence(30, -1);
                    }
                    return;
                }
                // No cap item is equipped, so the hair is restored and the cap part is cleared,
                // the same as case 1.
                hairStyle = playerState.strength;
                hairOffset = 0;
                setPartSequence(30, hairStyle);
                setPartSequence(31, -1);
                return;

            default:
                return;
        }
    }

    /**
     * Value 0 uses transform 0 and value 1 uses transform 2. When the transform already matches,
     * the method returns early and direction is left unchanged. Other values are ignored.
     */
    public final void setDirection(byte msgType) {
        if (msgType == 0 && getTransform() == 0) {
            return;
        }
        if (msgType == 1 && getTransform() == 2) {
            return;
        }
        switch (msgType) {
            case 0:
                setTransform((byte) 0);
                direction = msgType;
                break;
            case 1:
                setTransform((byte) 2);
                direction = msgType;
                break;
        }

    }

    /**
     * First syncs the animation, then the movement state. Actions 5, 8 and 6 are never interrupted
     * here. The state changes only when it differs, and each change clears falling.
     */
    public void setState(byte flagBits) {
        int action;
        action = getActionIndex();
        if (action != 5 && action != 8 && action != 6) {
            // State 8 has no action of its own and plays action 6.
            if (flagBits == 8) {
                setAction(6);
            } else if (getActionIndex() != flagBits) {
                setAction(flagBits);
            }
        }
        if (this.state != flagBits) {
            this.state = flagBits;
            falling = false;
            switch (this.state) {
                case 0:
                    velX = 0;
                    velY = 0;
                    return;
                case 1:
                    velY = 0;
                    return;
                case 2:
                    falling = true;
                    // A jump by the focused actor while it is the active battle target asks for a
                    // rescan.
                    if (GameUtil.activeBattle != null && GameUtil.activeBattle.target == GameUtil.focusedActor && this == GameUtil.focusedActor) {
                        GameUtil.rescanRequested = true;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Sets one look part from values. Every entry is narrowed to a byte first, so 200 becomes -56.
     * Part 2 needs values[0] and values[1]. Parts 3 and 4 also read values[1]. Parts 1 and 3 share
     * hairOffset, so the hair frame follows the last cap offset.
     */
    public final void applyValues(int part, int[] values) {
        switch (part) {
            case 0:
                faceStyle = (byte) values[0];
                setPartSequence(29, faceStyle);
                break;
            case 1:
                hairStyle = (byte) values[0];
                if (hairOffset >= 0) {
                    setPartSequence(30, hairStyle + hairOffset);
                } else {
                    setPartSequence(30, -1);
                }
                break;
            case 2:
                rank = (byte) values[0];
                slot = (byte) values[1];
                setPartSequence(0, rank);
                setSlots(2, slot, 3);
                break;
            case 3:
                unitType = (byte) values[0];
                setPartSequence(31, unitType);
                hairOffset = (byte) values[1];
                if (hairOffset >= 0) {
                    setPartSequence(30, hairStyle + hairOffset);
                } else {
                    setPartSequence(30, -1);
                }
                break;
            // Weapon values fill parts 9 to 12 and 13 to 15, with -1 clearing them.
            case 4:
                placeUnits(9, GameUtil.weaponSprite, values[0], 4);
                placeUnits(13, GameUtil.weaponSprite, values[1], 3);
                break;
        }
    }

    /**
     * Swaps the sprite to the boy (0) or girl (any other value) sheet. It then applies that side's
     * first face, hair and body values through the shared GameUtil.valueBuffer, which is
     * overwritten on each call. i is used directly as a table index, so it must fit the side
     * tables.
     */
    public final void setSide(int i) {
        side = (byte) i;
        if (i == 0) {
            spriteData = GameUtil.playerBoySprite;
        } else {
            spriteData = GameUtil.playerGirlSprite;
        }
        GameUtil.valueBuffer[0] = GameUtil.sideSlots[i][0];
        applyValues(0, GameUtil.valueBuffer);
        GameUtil.valueBuffer[0] = GameUtil.sideModes[i][0];
        applyValues(1, GameUtil.valueBuffer);
        GameUtil.valueBuffer[0] = GameUtil.sideRanks[i][0];
        GameUtil.valueBuffer[1] = GameUtil.sideTypes[i][0];
        applyValues(2, GameUtil.valueBuffer);
    }

    /**
     * Sets parts 2, 3 and 4 to value, value + 1 and value + 2, or all three to -1. For a value of
     * 30 the frames are 30, 31 and 32.
     */
    private void setSlots(int startIndex, int value, int count) {
        if (value == -1) {
            for (int i = 0; i < 3; i++) {
                setPartSequence(2 + i, -1);
            }
            return;
        }
        for (int i = 0; i < 3; i++) {
            setPartSequence(2 + i, value + i);
        }
    }

    /**
     * Attaches sprite frames value, value + 1, and so on to count parts starting at startIndex, or
     * clears them all with -1. A startIndex of -1 skips the call.
     */
    public final void placeUnits(int startIndex, Sprite sprite, int value, int count) {
        if (startIndex == -1) {
            return;
        }
        if (value == -1) {
            for (int i = 0; i < count; i++) {
                setPartSprite(startIndex + i, sprite, -1);
            }
            return;
        }
        for (int j = 0; j < count; j++) {
            setPartSprite(startIndex + j, sprite, value + j);
        }
    }

    /**
     * Saves the previous position, faces along the horizontal velocity, and moves only in view
     * mode 0. In other modes the position and state are left alone.
     */
    public void tick() {
        prevX = posX;
        prevY = posY;
        if (velX > 0) {
            setDirection((byte) 1);
        } else if (velX < 0) {
            setDirection((byte) 0);
        }
        switch (GameUtil.viewMode) {
            case 0:
                posX += velX;
                posY += velY;
                stepX = velX;
                stepY = velY;
                // Horizontal motion turns idle (0) into walking (1). Stopping while walking
                // returns to idle. Any vertical speed forces state 2, which also sets falling.
                if (velX != 0) {
                    if (state == 0) {
                        setState((byte) 1);
                    }
                    if (velX > 0) {
                        setDirection((byte) 1);
                    } else if (velX < 0) {
                        setDirection((byte) 0);
                    }
                } else if (state == 1) {
                    setState((byte) 0);
                }
                if (velY != 0 && state != 2) {
                    setState((byte) 2);
                }
                // Gravity is added every tick while falling. The speed is capped at 2048, so 2000
                // plus a gravity of 100 gives 2048.
                if (falling) {
                    velY += GameUtil.gravity;
                    if (velY > 2048) {
                        velY = 2048;
                    }
                }
                nextFrame();
                break;
            default:
                break;
        }
    }
}
