/*
 * Holds one table record that is read from a binary stream and written back field by field. load
 * reads a title, the item-id text, two shorts, a tag, a short, an int and a description, and it
 * parses the text into itemIds as soon as the text is read. save writes the same fields in the
 * same order, and it writes the text rather than the parsed array.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 配置条目类
 */
public final class ConfigEntry extends TableRecord {

    //| 配置名称
    public String title;

    //| 数组原文，解析为 itemIds
    private String itemIdText;

    //| 图片X坐标
    public short backImage;

    //| 图片Y坐标
    public short frontImage;

    //| 目标值
    public short level;

    //| 配置数组
    public int[] itemIds;

    //| 配置数量
    public int variant;

    //| 标签
    private String tag;

    //| 描述文本
    public String description;

    public ConfigEntry(DataInputStream stream) {
        super(stream);
    }

    /**
     * 从输入流加载配置数据
     */
    public final void load(DataInputStream stream) throws IOException {
        this.title = GameUtil.readStringCounted(stream);
        this.itemIdText = GameUtil.readStringCounted(stream);
        // itemIds is derived from the raw text right after that text is read, so the two always
        // match after load; a later change to itemIds alone is not written by save.
        this.itemIds = GameUtil.parseIntArray(this.itemIdText);
        // frontImage is read before backImage, and save keeps that order. Swapping the order on
        // only one side would misalign every field that follows in the stream.
        this.frontImage = GameUtil.readShortCounted(stream);
        this.backImage = GameUtil.readShortCounted(stream);
        this.tag = GameUtil.readStringCounted(stream);
        this.level = GameUtil.readShortCounted(stream);
        this.variant = GameUtil.readIntCounted(stream);
        this.description = GameUtil.readStringCounted(stream);
    }

    /**
     * 保存配置数据到输出流
     */
    public final void save(DataOutputStream stream) throws IOException {
        GameUtil.writeString(stream, this.title);
        GameUtil.writeString(stream, this.itemIdText);
        GameUtil.writeShortValue(stream, this.frontImage);
        GameUtil.writeShortValue(stream, this.backImage);
        GameUtil.writeString(stream, this.tag);
        GameUtil.writeShortValue(stream, this.level);
        GameUtil.writeIntValue(stream, this.variant);
        GameUtil.writeString(stream, this.description);
    }

}
