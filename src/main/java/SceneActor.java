/*
 * Abstract base for animated world actors, adding position, velocity and effect fields to
 * AnimationPlayer. World coordinates use units of 1/128 pixel: positions are shifted right by 7 to
 * get pixels, and sprite bounds are shifted left by 7 to get world units. Subclasses supply
 * drawing in view, direction, state and tick.
 */
import javax.microedition.lcdui.Graphics;

public abstract class SceneActor extends AnimationPlayer {

    public EffectSprite[] effects;
    public String label;
    public int posX;
    public int posY;
    public int velX;
    public boolean falling;
    public int effectCount;
    public int id;
    public int velY;
    boolean onScreen;
    int screenX;
    int screenY;
    public int stepX;
    public int stepY;
    public int prevX;
    public int prevY;
    public int maxEffects;
    public boolean visible;
    public byte typeCode = 0;
    protected byte direction = 0;
    byte state;

    public SceneActor(Sprite sprite, int index) {
        super(sprite, 0);
        falling = false;
        visible = false;
        maxEffects = 20;
        effectCount = 0;
        effects = null;
    }

    public SceneActor(Sprite sprite, int speed, boolean flag) {
        super(sprite, 0, true);
        falling = false;
        visible = false;
        maxEffects = 20;
        effectCount = 0;
        effects = null;
    }

    public SceneActor() {
        falling = false;
        visible = false;
        maxEffects = 20;
        effectCount = 0;
        effects = null;
    }

    public void draw(Graphics g) {}

    public abstract void drawInView(Graphics g, int x, int y);

    public final byte getDirection() { return direction; }

    // This fills box with bounds set 0 converted to world units (position plus offsets shifted by 7).
    public final void getHitBox(int[] box) {
        // Example: posX 1280 with a bounds x of -4 gives box[0] = 1280 - 512 = 768; width and
        // height are scaled but not offset.
        getBoundsRect(0, 0, box);
        box[0] = posX + (box[0] << 7);
        box[1] = posY + (box[1] << 7);
        box[2] = box[2] << 7;
        box[3] = box[3] << 7;
    }

    // This fills box with bounds set 1 converted to world units.
    public final void getCollisionBox(int[] box) {
        getBoundsRect(0, 1, box);
        box[0] = posX + (box[0] << 7);
        box[1] = posY + (box[1] << 7);
        box[2] = box[2] << 7;
        box[3] = box[3] << 7;
    }

    // This updates the screen position and whether the actor lies within 30 pixels of the view.
    public boolean updateOnScreen() {
        // Example: posX 6400 is pixel 50, so with scrollX 20 the actor sits at screen x 30.
        screenX = (posX >> 7) - GameUtil.scrollX;
        screenY = (posY >> 7) - GameUtil.scrollY;
        // The 30-pixel margin on each side means actors just outside the view still count as on
        // screen.
        onScreen = screenX > -30 && screenX < GameUtil.gameMap.viewportWidth + 30 &&
                   screenY > -30 && screenY < GameUtil.gameMap.viewportHeight + 30;
        return onScreen;
    }

    public abstract void setDirection(byte cmd);

    public abstract void setState(byte signal);

    public abstract void tick();
}
