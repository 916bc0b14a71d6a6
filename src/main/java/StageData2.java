import java.io.DataInputStream;
import java.io.IOException;

public final class StageData2 {
    short spawnX;
    short spawnY;
    short width;
    short height;
    int timeLimit;
    EquipmentItem[] tiles;
    int bonus;
    int parScore;
    int rowCount;
    PixelImage layerA;
    PixelImage layerB;
    PixelImage layerC;
    int tileCount;
    int scrollX;
    int scrollY;
    int mapWidth;
    int mapHeight;
    short startFlag;
    short music;
    short theme;
    int gravityScale;

    Actor header;

    public final int getStageId() {
        return this.header.pkLevel;

    }

    public final void load(DataInputStream dis) throws IOException {
        this.header = new Actor(dis);
        if (this.header.label != null) {
            this.layerC = GameUtil.renderText(this.header.label, 10,
                    new int[1]);
        }
        this.layerB = GameUtil.renderText(
                GameUtil.rankNames[this.header.pkLevel], 10, new int[1]);
        String cn = this.header.title;

        this.layerA = GameUtil.renderText(
                GameUtil.getStringById(105), 10, new int[1]);

        this.parScore = GameUtil.readIntCounted(dis);
        this.rowCount = GameUtil.readIntCounted(dis);
        int csrW = GameUtil.readIntCounted(dis);
        int csrH = GameUtil.readIntCounted(dis);
        this.tileCount = GameUtil.readByteCounted(dis);
        this.tiles = new EquipmentItem[4];

        for (int i = 0; i < this.tileCount; i++) {
            EquipmentItem it = (EquipmentItem) Inventory.getInstance()
                    .readItem(dis);
            this.tiles[it.slot] = it;
        }

        this.music = GameUtil.readShortCounted(dis);
        this.theme = GameUtil.readShortCounted(dis);
        this.startFlag = GameUtil.readShortCounted(dis);

        this.spawnX = GameUtil.readShortCounted(dis);
        this.width = GameUtil.readShortCounted(dis);

        short dir = GameUtil.readShortCounted(dis);
        this.spawnY = GameUtil.readShortCounted(dis);
        this.height = GameUtil.readShortCounted(dis);
        this.timeLimit = GameUtil.readIntCounted(dis);
        this.mapWidth = GameUtil.readIntCounted(dis);
        this.scrollX = GameUtil.readIntCounted(dis);
        this.scrollY = GameUtil.readIntCounted(dis);

        this.gravityScale = PlayerState.getInstance().computeWinRate(this.mapWidth,
                this.scrollX, this.scrollY);
        this.bonus = GameUtil.readShortCounted(dis);

        FollowerChain sq;
        if ((sq = SquadManager.findSquadContaining(this.header.id)) != null) {
            this.mapHeight = sq.followerCount;
        } else {
            this.mapHeight = 1;
        }
    }

    public final void release() {
        for (int i = 0; i < this.tiles.length; i++) {
            if (this.tiles[i] != null) {
                this.tiles[i].release();
            }
        }
        this.tiles = null;
        this.layerB = null;
        this.layerA = null;
        this.layerC = null;
    }

}
