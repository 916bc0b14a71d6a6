import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CharacterRecord extends TableRecord {
   public short kind;
   public short rank;
   public String name;
   private String tag;
   private String description;
   private int experience;
   private int coins;
   private int turns;
   private int duration;
   private int limit;
   private short speed;
   private short mode;

   public CharacterRecord(DataInputStream stream) {
      super(stream);
   }

   public final void load(DataInputStream in) throws IOException {
      this.name = GameUtil.readString(in);
      this.kind = GameUtil.readShort(in);
      this.rank = GameUtil.readShort(in);
      this.tag = GameUtil.readString(in);
      this.experience = GameUtil.readInt(in);
      this.limit = GameUtil.readInt(in);
      this.speed = GameUtil.readShort(in);
      this.duration = GameUtil.readInt(in);
      this.mode = GameUtil.readShort(in);
      this.coins = GameUtil.readInt(in);
      this.turns = GameUtil.readInt(in);
      this.description = GameUtil.readString(in);
   }

   public final void save(DataOutputStream out) throws IOException {
      GameUtil.writeString(out, this.name);
      GameUtil.writeShort(out, this.kind);
      GameUtil.writeShort(out, this.rank);
      GameUtil.writeString(out, this.tag);
      GameUtil.writeInt(out, this.experience);
      GameUtil.writeInt(out, this.limit);
      GameUtil.writeShort(out, this.speed);
      GameUtil.writeInt(out, this.duration);
      GameUtil.writeShort(out, this.mode);
      GameUtil.writeInt(out, this.coins);
      GameUtil.writeInt(out, this.turns);
      GameUtil.writeString(out, this.description);
   }
}
