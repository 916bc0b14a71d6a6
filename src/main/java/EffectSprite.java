/*
 * Short-lived visual effect in the scene: either an animation that can follow a target actor or a
 * floating text that flies off a battle unit. Positions and velocities are fixed point with 7
 * fractional bits, so posX >> 7 gives the pixel (1280 gives 10). The constructor chooses the
 * behaviour from type; tick then moves the text or follows the target and advances frames, and
 * drawInView culls against the view before drawing. GameUtil.tmpPos serves as shared scratch space
 * for target positions.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectSprite extends SceneActor {
    private int gravity;
    public byte age;
    private byte lifeTime;
    public boolean finished;
    /**
     * Counts how often the text types have been drawn.
     */
    private int frameCounter;
    public byte type;
    public SceneActor target;
    public int loops;
    private byte targetMode;
    private String text;

    public EffectSprite(Sprite sprite, byte type, SceneActor target, byte targetMode, int posX, int posY, String text,
            int value, int loops) {
        super(sprite, 0, true);

        this.text = null;
        this.loops = 0;
        this.target = null;

        this.finished = false;
        this.targetMode = 0;
        this.lifeTime = 12;
        this.age = 0;
        this.gravity = 2;
        this.frameCounter = 0;
        this.target = target;
        this.targetMode = targetMode;
        this.posX = posX;
        this.posY = posY;
        this.text = text;
        this.loops = loops;
        this.type = type;

        // Types 30, 31 and 32 map to fixed actions and types 21 to 23 are texts; any other type is
        // used directly as the action index, so it must be a valid sequence of the sprite.
        switch (type) {
            case 30:
                setAction(18);
                break;
            case 31:
                setAction(19);
                break;
            case 32:
                setAction(0);
                break;

            case 21:

            case 22:

            case 23:
                // Floating text: start at the target and fly off with a random sideways drift
                ((BattleUnit) target).toScreenRange(GameUtil.tmpPos);
                // For text types, target must be a BattleUnit, because its toScreenRange result
                // gives the start point.
                this.posX = GameUtil.tmpPos[0];
                this.posY = GameUtil.tmpPos[1];
                // Sideways speed of 2 to 4 pixels per tick in fixed point; the sign is flipped
                // when a roll between 0 and 100 falls under 50.
                this.velX = GameUtil.randomBetween(2, 4) << 7;
                if (GameUtil.randomBetween(0, 100) < 50) {
                    this.velX = -this.velX;
                }

                // Upward start of 8 to 13 pixels per tick. Gravity 256 adds 2 pixels per tick
                // downward, so a start of -10 (fixed -1280) reaches zero after 5 ticks.
                this.velY = -(GameUtil.randomBetween(8, 13) << 7);

                this.gravity = 256;
                break;

            default:
                setAction(type);
        }
    }

    public final void drawInView(Graphics g, int tx, int ty) {
        // Also refreshes screenX and screenY, which the text cases draw from.
        if (!updateOnScreen()) {
            return;
        }
        switch (this.type) {
            // Type 13 draws its animation plus a text taken from SlotStore (category 15, entry 9)
            // at the same point.
            case 13:
                drawAt(g, (this.posX >> 7) - tx, (this.posY >> 7) - ty);
                GameUtil.drawOutlinedString(g,
                        ((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 9, true)).value,
                        (this.posX >> 7) - tx, (this.posY >> 7) - ty, 17, 16711680,
                        16777215);
                return;
            case 21:
                // Each text is drawn twice: first in black one pixel down and right as a shadow,
                // then in its colour.
                g.setColor(0);
                g.drawString(this.text, this.screenX + 1, this.screenY + 1, Graphics.HCENTER | Graphics.BOTTOM);
                g.setColor(16711680);
                g.drawString(this.text, this.screenX, this.screenY, Graphics.HCENTER | Graphics.BOTTOM);
                this.frameCounter++;
                return;
            case 22:
                g.setFont(GameCanvas.largeFont);
                g.setColor(0);
                g.drawString(this.text, this.screenX + 1, this.screenY + 1, Graphics.HCENTER | Graphics.BOTTOM);
                // The colour switches with GameUtil.tickCounters[2], and the default font is set
                // again afterwards so later text is not drawn in the large font.
                g.setColor(GameUtil.tickCounters[2] == 0 ? 16711680 : 16776960);
                g.drawString(this.text, this.screenX, this.screenY, Graphics.HCENTER | Graphics.BOTTOM);
                g.setFont(GameCanvas.defaultFont);
                this.frameCounter++;
                return;
            case 23:
                g.setColor(0);
                g.drawString(this.text, this.screenX + 1, this.screenY + 1, Graphics.HCENTER | Graphics.BOTTOM);
                g.setColor(65280);
                g.drawString(this.text, this.screenX, this.screenY, Graphics.HCENTER | Graphics.BOTTOM);
                this.frameCounter++;
                return;
            case 32:
                // Type 32 is drawn 15 pixels left of and 20 pixels above its position.
                drawAt(g, (this.posX >> 7) - tx - 15,
                        (this.posY >> 7) - ty - 20);
                return;
            default:
                drawAt(g, (this.posX >> 7) - tx,
                        (this.posY >> 7) - ty);
        }
    }

    public final int getActionLength() {
        // Text types report lifeTime (12) as their action length instead of a sprite sequence
        // length.
        if ((this.type == 21) || (this.type == 22) || (this.type == 23)) {
            return this.lifeTime;
        }
        return super.getActionLength();
    }

    public final boolean updateOnScreen() {
        this.screenX = (this.posX >> 7) - GameUtil.scrollX;
        this.screenY = (this.posY >> 7) - GameUtil.scrollY;

        // On screen allows a 30-pixel margin: with viewportWidth 240, a screenX of 265 counts and
        // 270 does not.
        this.onScreen = ((this.screenX > -30) && (this.screenX < GameUtil.gameMap.viewportWidth + 30)
                && (this.screenY > -30)
                && (this.screenY < GameUtil.gameMap.viewportHeight + 30));

        return this.onScreen;
    }

    public final void setDirection(byte msg) {
    }

    public final void setState(byte signal) {
    }

    public final void tick() {
        this.age = (byte) (this.age + 1);
        switch (this.type) {
            case 21:

            case 22:

            case 23:
                // Position moves by velocity, then gravity is added to velY, giving an arc.
                this.posX += this.velX;
                this.posY += this.velY;
                this.velY += this.gravity;
                break;
            default:
                // Other types stick to their target each tick when one is set.
                if (this.target != null) {
                    switch (this.targetMode) {
                        // Mode 0 adds the target's getOffsets(0, 0) point, scaled to fixed point,
                        // to its position; -1 uses its position as is; 1 and 2 use the target's
                        // toScreen and toScreenRange results.
                        case 0:
                            ((Actor) this.target).getOffsets(0, 0,
                                    GameUtil.tmpPos);
                            GameUtil.tmpPos[0] =
                                    (GameUtil.tmpPos[0] << 7)
                                            + this.target.posX;
                            GameUtil.tmpPos[1] =
                                    (GameUtil.tmpPos[1] << 7)
                                            + this.target.posY;
                            break;
                        case -1:
                            GameUtil.tmpPos[0] = this.target.posX;
                            GameUtil.tmpPos[1] = this.target.posY;
                            break;
                        case 1:
                            ((Actor) this.target).toScreen(GameUtil.tmpPos);
                            break;
                        case 2:
                            ((Actor) this.target).toScreenRange(GameUtil.tmpPos);

                            break;
                    }

                    this.posX = GameUtil.tmpPos[0];
                    this.posY = GameUtil.tmpPos[1];
                }
                // Non-text types loop their animation through nextFrame.
                nextFrame();
        }

    }
}
