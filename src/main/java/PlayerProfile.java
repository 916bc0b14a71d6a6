/*
 * Holds one player's profile, built by load from a single stream: an Actor header, text images for
 * the name, rank and stage, scores and counts, up to four equipped items and match results. load
 * must run before getRank or release, since both dereference fields that load fills. release frees
 * the equipment items and drops the images.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class PlayerProfile {
    short spawnX;
    short spawnY;
    short width;
    short height;
    int timeLimit;
    EquipmentItem[] equipment;
    int bonus;
    int parScore;
    int rowCount;
    PixelImage stageImage;
    PixelImage rankImage;
    PixelImage nameImage;
    int equipmentCount;
    int lossCount;
    int drawCount;
    int winCount;
    int squadSize;
    short startFlag;
    short music;
    short theme;
    int winRate;

    Actor header;

    public final int getRank() {
        // pkLevel is also the index into GameUtil.rankNames that load uses for rankImage.
        return this.header.pkLevel;

    }

    public final void load(DataInputStream dis) throws IOException {
        this.header = new Actor(dis);
        // nameImage stays null when the header has no label.
        if (this.header.label != null) {
            this.nameImage = GameUtil.renderText(this.header.label, 10,
                    new int[1]);
        }
        this.rankImage = GameUtil.renderText(
                GameUtil.rankNames[this.header.pkLevel], 10, new int[1]);
        String cn = this.header.title;

        this.stageImage = GameUtil.renderText(
                GameUtil.getStringById(105), 10, new int[1]);

        this.parScore = GameUtil.readIntCounted(dis);
        this.rowCount = GameUtil.readIntCounted(dis);
        // These two ints, like the short read into dir, are not kept but must be read so the
        // stream stays aligned with the fields that follow.
        int csrW = GameUtil.readIntCounted(dis);
        int csrH = GameUtil.readIntCounted(dis);
        this.equipmentCount = GameUtil.readByteCounted(dis);
        this.equipment = new EquipmentItem[4];

        // Each item lands in the slot it reports, so a second item for the same slot replaces the
        // first and unfilled slots stay null.
        for (int i = 0; i < this.equipmentCount; i++) {
            EquipmentItem it = (EquipmentItem) Inventory.getInstance()
                    .readItem(dis);
            this.equipment[it.slot] = it;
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
        this.winCount = GameUtil.readIntCounted(dis);
        this.lossCount = GameUtil.readIntCounted(dis);
        this.drawCount = GameUtil.readIntCounted(dis);

        // The win rate comes from the three counts just read, before bonus is read.
        this.winRate = PlayerState.getInstance().computeWinRate(this.winCount,
                this.lossCount, this.drawCount);
        this.bonus = GameUtil.readShortCounted(dis);

        FollowerChain sq;
        // Squad size falls back to 1 when the header's id is in no squad.
        if ((sq = SquadManager.findSquadContaining(this.header.id)) != null) {
            this.squadSize = sq.followerCount;
        } else {
            this.squadSize = 1;
        }
    }

    public final void release() {
        // Items are released before the array is dropped.
        for (int i = 0; i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                this.equipment[i].release();
            }
        }
        this.equipment = null;
        this.rankImage = null;
        this.stageImage = null;
        this.nameImage = null;
    }

}
