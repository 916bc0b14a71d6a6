/*
 * Creates, advances, draws and removes effect sprites. Each effect lives either in a fixed
 * 100-slot global array or in its owner's own effects array. create and spawn pick the sprite
 * sheet and the list. updateAll counts down loops and sets finished. removeDead then removes
 * finished entries by moving the last entry into the gap, so list order is not kept. The per-owner
 * passes walk the three GameUtil squads and cast each member to Actor.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPool {
    /**
     * Number of used slots at the start of the global array. Entries at index count and above are
     * not read.
     */
    private static int count = 0;
    private static EffectSprite[] effects = new EffectSprite[100];

    // poolMode 0 attaches the effect to its owner, any other value puts it into the global pool
    public static EffectSprite create(byte type, SceneActor owner, byte targetMode, int x, int y, String text, int value, int loops, byte poolMode) {
        Object effect = null;
        switch (type) {
            case 30:
            case 31:
                effect = new EffectSprite(GameUtil.warEffectSprite, type, owner, targetMode, x, y, text, value, loops);
                break;
            case 32:
                effect = new EffectSprite(GameUtil.effectSpriteB, type, owner, targetMode, x, y, text, value, loops);
                break;
            default:
                effect = new EffectSprite(GameUtil.effectSprite, type, owner, targetMode, x, y, text, value, loops);
                break;
        }
        if (poolMode == 0) {
            if (owner.effectCount < owner.maxEffects) {
                owner.effects[owner.effectCount] = ((EffectSprite) (effect));
                owner.effectCount++;
            }
        } else if (count < 100) {
            effects[count] = ((EffectSprite) (effect));
            count++;
        }
        return ((EffectSprite) (effect));
    }

    /**
     * Shortcut for kinds 0 to 7, each attached to its owner at (0, 0) with loops 0, so
     * updateEffect never ends it. Kind 1 uses target mode 1 and kind 3 uses target mode 2. Any
     * other type returns null.
     */
    public static EffectSprite spawn(byte type, SceneActor owner, int x, int y, String text, int value) {
        Object effect = null;
        switch (type) {
            case 0:
                effect = create((byte) 0, owner, (byte) 0, 0, 0, null, 0, 0, (byte) 0);
                break;

            case 1:
                effect = create((byte) 1, owner, (byte) 1, 0, 0, null, 0, 0, (byte) 0);
                break;

            case 2:
                effect = create((byte) 2, owner, (byte) 0, 0, 0, null, 0, 0, (byte) 0);
                break;

            case 3:
                effect = create((byte) 3, owner, (byte) 2, 0, 0, null, 0, 0, (byte) 0);
                break;

            case 4:
                effect = create((byte) 4, owner, (byte) 0, 0, 0, null, 0, 0, (byte) 0);
                break;

            case 5:
                effect = create((byte) 5, owner, (byte) 0, 0, 0, null, 0, 0, (byte) 0);
                break;

            case 6:
                effect = create((byte) 6, owner, (byte) 0, 0, 0, null, 0, 0, (byte) 0);
                break;

            case 7:
                effect = create((byte) 7, owner, (byte) 0, 0, 0, null, 0, 0, (byte) 0);
                break;
        }
        return ((EffectSprite) (effect));
    }

    /**
     * Removes entry index only if it is finished, moving the last entry into its place. A null
     * owner means the global pool. A true result tells the caller to check the same index again.
     */
    private static boolean removeAt(int index, Actor owner) {
        if (owner == null) {
            if (effects[index].finished) {
                effects[index] = effects[count - 1];
                effects[count - 1] = null;
                count--;
                return true;
            }
        } else if (owner.effects[index].finished) {
            owner.effects[index] = owner.effects[owner.effectCount - 1];
            owner.effects[owner.effectCount - 1] = null;
            owner.effectCount--;
            return true;
        }
        return false;
    }

    public static void removeDead() {
        int groupCount = 0;
        SceneActor[] groups = null;

        for (int index = 0; index < count; index++) {
            if (removeAt(index, null)) {
                // The moved-in entry now sits at index and would be skipped without this step
                // back.
                index--;
            }
        }

        // Squad members are cast to Actor, so every member of squads A, B and C must be an Actor.
        for (int group = 0; group < 3; group++) {
            switch (group) {
                case 0:
                    groupCount = GameUtil.squadACount;
                    groups = GameUtil.squadA;
                    break;
                case 1:
                    groupCount = GameUtil.squadBCount;
                    groups = GameUtil.squadB;
                    break;
                case 2:
                    groupCount = GameUtil.squadCCount;
                    groups = GameUtil.squadC;
                    break;
            }

            for (int unit = 0; unit < groupCount; unit++) {
                Actor actor = (Actor) groups[unit];

                for (int slot = 0; slot < actor.effectCount; slot++) {
                    if (removeAt(slot, actor)) {
                        slot--;
                    }
                }
            }
        }
    }

    /**
     * Draws from the newest entry down to the oldest.
     */
    public static void draw(Graphics graphics) {
        int index = count - 1;

        while (index >= 0) {
            effects[index].drawInView(graphics, GameUtil.getScrollX(), GameUtil.getScrollY());
            index--;
        }
    }

    /**
     * Only resets the count. Old references stay in the array until they are overwritten.
     */
    public static void clear() {
        count = 0;
    }

    /**
     * Only kinds 0 to 7 are handled. Other kinds remove nothing.
     */
    public static void removeKind(Actor owner, byte kind) {
        switch (kind) {
            case 0:
                removeKindFrom(owner, (byte) 0);
                break;
            case 1:
                removeKindFrom(owner, (byte) 1);
                break;
            case 2:
                removeKindFrom(owner, (byte) 2);
                break;
            case 3:
                removeKindFrom(owner, (byte) 3);
                break;
            case 4:
                removeKindFrom(owner, (byte) 4);
                break;
            case 5:
                removeKindFrom(owner, (byte) 5);
                break;
            case 6:
                removeKindFrom(owner, (byte) 6);
                break;
            case 7:
                removeKindFrom(owner, (byte) 7);
                break;
        }
    }

    /**
     * Looks in the owner's own list first. The first effect of this kind found there is removed
     * and the method returns, leaving the global pool as it is. If none is found, every global
     * effect targeting this owner with this kind is removed.
     */
    private static void removeKindFrom(Actor owner, byte kind) {
        for (int index = 0; index < owner.effectCount; index++) {
            if (owner.effects[index].type == kind) {
                owner.effectCount--;
                owner.effects[index] = owner.effects[owner.effectCount];
                owner.effects[owner.effectCount] = null;
                return;
            }
        }

        for (int index = 0; index < count; index++) {
            if (effects[index].target == owner && effects[index].type == kind) {
                count--;
                effects[index] = effects[count];
                effects[count] = null;
                index--;
            }
        }
    }

    /**
     * loops 0 means endless. Otherwise loops drops by one each tick that the tracked frame is the
     * last one, and at zero the effect is marked finished and not ticked again. Types 21 to 23
     * track age in place of frameIndex. With 6 frames and loops 2, the first visit to frame 5
     * leaves loops at 1, and the next visit finishes the effect.
     */
    private static void updateEffect(EffectSprite effect) {
        short frameIdx;

        if (effect.loops != 0) {
            if (effect.type == 21 || effect.type == 22 || effect.type == 23) {
                frameIdx = effect.age;
            } else {
                frameIdx = effect.frameIndex;
            }

            if (effect.getActionLength() - 1 == frameIdx) {
                effect.loops--;
            }

            if (effect.loops == 0) {
                effect.finished = true;
                return;
            }
        }
        effect.tick();
    }

    /**
     * Same walk as removeDead: global pool first, then each squad member's attached effects.
     * Finished effects stay in their lists until removeDead runs.
     */
    public static void updateAll() {
        int groupCount = 0;
        SceneActor[] groups = null;

        for (int index = 0; index < count; index++) {
            updateEffect(effects[index]);
        }

        for (int group = 0; group < 3; group++) {
            SceneActor actor;
            switch (group) {
                case 0:
                    groupCount = GameUtil.squadACount;
                    groups = GameUtil.squadA;
                    break;
                case 1:
                    groupCount = GameUtil.squadBCount;
                    groups = GameUtil.squadB;
                    break;
                case 2:
                    groupCount = GameUtil.squadCCount;
                    groups = GameUtil.squadC;
                    break;
            }

            for (int unit = 0; unit < groupCount; unit++) {
                actor = (Actor) groups[unit];

                for (int slot = 0; slot < actor.effectCount; slot++) {
                    updateEffect(actor.effects[slot]);
                }
            }
        }
    }
}
