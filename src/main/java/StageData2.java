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
        return this.header.hpBar;

    }

    public final void load(DataInputStream dis) throws IOException {
        this.header = new Actor(dis);
        if (this.header.name != null) {
            this.layerC = GameUtil.loadPixelImage(this.header.name, 10,
                    new int[1]);
        }
        this.layerB = GameUtil.loadPixelImage(
                GameUtil.stageImageNames[this.header.hpBar], 10, new int[1]);
        String cn = this.header.title;

        this.layerA = GameUtil.loadPixelImage(
                GameUtil.getStringById(105), 10, new int[1]);

        this.parScore = GameUtil.readInt(dis);
        this.rowCount = GameUtil.readInt(dis);
        int csrW = GameUtil.readInt(dis);
        int csrH = GameUtil.readInt(dis);
        this.tileCount = GameUtil.readByte(dis);
        this.tiles = new EquipmentItem[4];

        for (int i = 0; i < this.tileCount; i++) {
            EquipmentItem it = (EquipmentItem) Inventory.getInstance()
                    .readItem(dis);
            this.tiles[it.tileIndex] = it;
        }

        this.music = GameUtil.readShort(dis);
        this.theme = GameUtil.readShort(dis);
        this.startFlag = GameUtil.readShort(dis);

        this.spawnX = GameUtil.readShort(dis);
        this.width = GameUtil.readShort(dis);

        short dir = GameUtil.readShort(dis);
        this.spawnY = GameUtil.readShort(dis);
        this.height = GameUtil.readShort(dis);
        this.timeLimit = GameUtil.readInt(dis);
        this.mapWidth = GameUtil.readInt(dis);
        this.scrollX = GameUtil.readInt(dis);
        this.scrollY = GameUtil.readInt(dis);

        this.gravityScale = PlayerState.getInstance().computeWinRate(this.mapWidth,
                this.scrollX, this.scrollY);
        this.bonus = GameUtil.readShort(dis);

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
                this.tiles[i].update();
            }
        }
        this.tiles = null;
        this.layerB = null;
        this.layerA = null;
        this.layerC = null;
    }

}
