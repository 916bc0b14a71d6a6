/*
 * Holds one character row of a data table and moves it between binary streams: load reads twelve
 * fields through the counted GameUtil readers and save writes the same fields with the matching
 * writers. Both methods walk the fields in one fixed order, so the two lists must change together
 * or every later field is read into the wrong place.
 */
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

   /**
    * Field order is name, kind, rank, tag, experience, limit, speed, duration, mode, coins, turns,
    * description; each field must use the reader whose width matches the writer save uses for it.
    */
   public final void load(DataInputStream in) throws IOException {
      this.name = GameUtil.readStringCounted(in);
      this.kind = GameUtil.readShortCounted(in);
      this.rank = GameUtil.readShortCounted(in);
      this.tag = GameUtil.readStringCounted(in);
      this.experience = GameUtil.readIntCounted(in);
      this.limit = GameUtil.readIntCounted(in);
      this.speed = GameUtil.readShortCounted(in);
      this.duration = GameUtil.readIntCounted(in);
      this.mode = GameUtil.readShortCounted(in);
      this.coins = GameUtil.readIntCounted(in);
      this.turns = GameUtil.readIntCounted(in);
      this.description = GameUtil.readStringCounted(in);
   }

   /**
    * Mirrors load exactly, so a stream written here reads back into the same fields.
    */
   public final void save(DataOutputStream out) throws IOException {
      GameUtil.writeString(out, this.name);
      GameUtil.writeShortValue(out, this.kind);
      GameUtil.writeShortValue(out, this.rank);
      GameUtil.writeString(out, this.tag);
      GameUtil.writeIntValue(out, this.experience);
      GameUtil.writeIntValue(out, this.limit);
      GameUtil.writeShortValue(out, this.speed);
      GameUtil.writeIntValue(out, this.duration);
      GameUtil.writeShortValue(out, this.mode);
      GameUtil.writeIntValue(out, this.coins);
      GameUtil.writeIntValue(out, this.turns);
      GameUtil.writeString(out, this.description);
   }
}
