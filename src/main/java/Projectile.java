import javax.microedition.lcdui.Graphics;

public final class Projectile extends SceneActor {
    public byte kind3 = 0;

    public SceneActor owner = null;

    public short size = 47;

    public int damage = 0;

    public int lifetime;

    public Projectile(Sprite sprite, byte kind, byte style, SceneActor owner, int x, int y, int damage) {
        super(sprite, 0, true);
        this.kind3 = kind;
        this.owner = owner;
        this.posX = x;
        this.posY = y;
        this.damage = damage;
        if (kind == 0) {
            this.lifetime = 25 + ((BattleUnit)owner).stats[15];
        } else {
            this.lifetime = 12 + ((BattleUnit)owner).stats[16];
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
