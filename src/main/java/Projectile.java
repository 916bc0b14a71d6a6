/*
 * A scene actor fired by a battle unit: it keeps its kind, owner and rounds, takes its strength
 * from the owner's stats, and each tick only advances its animation.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile extends SceneActor {
    public byte type = 0;

    public SceneActor owner = null;

    public short radius = 47;

    public int rounds = 0;

    public int strength;

    public Projectile(Sprite sprite, byte kind, byte style, SceneActor owner, int x, int y, int rounds) {
        super(sprite, 0, true);
        this.type = kind;
        this.owner = owner;
        this.posX = x;
        this.posY = y;
        this.rounds = rounds;
        // owner must be a BattleUnit or the cast throws; kind 0 gives 25 plus stats[15], and any
        // other kind gives 12 plus stats[16].
        if (kind == 0) {
            this.strength = 25 + ((BattleUnit)owner).stats[15];
        } else {
            this.strength = 12 + ((BattleUnit)owner).stats[16];
        }
        setAction(kind);
    }

    public final void draw(Graphics g) {}

    public final void drawInView(Graphics g, int x, int y) {
        if (!updateOnScreen())
            return;
        drawAt(g, this.screenX, this.screenY);
    }

    public final void setDirection(byte messageType) {}

    public final void setState(byte signal) {}

    public final void tick() {
        nextFrame();
    }
}
