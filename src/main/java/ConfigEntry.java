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
    private String path;

    //| 图片X坐标
    public short posX;

    //| 图片Y坐标
    public short posY;

    //| 目标值
    public short level;

    //| 配置数组
    public int[] itemIds;

    //| 配置数量
    public int count;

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
        this.path = GameUtil.readStringCounted(stream);
        this.itemIds = GameUtil.parseIntArray(this.path);
        this.posY = GameUtil.readShortCounted(stream);
        this.posX = GameUtil.readShortCounted(stream);
        this.tag = GameUtil.readStringCounted(stream);
        this.level = GameUtil.readShortCounted(stream);
        this.count = GameUtil.readIntCounted(stream);
        this.description = GameUtil.readStringCounted(stream);
    }

    /**
     * 保存配置数据到输出流
     */
    public final void save(DataOutputStream stream) throws IOException {
        GameUtil.writeString(stream, this.title);
        GameUtil.writeString(stream, this.path);
        GameUtil.writeShortValue(stream, this.posY);
        GameUtil.writeShortValue(stream, this.posX);
        GameUtil.writeString(stream, this.tag);
        GameUtil.writeShortValue(stream, this.level);
        GameUtil.writeIntValue(stream, this.count);
        GameUtil.writeString(stream, this.description);
    }

}
