/*
 * Holds one slot's index, three integer values and an inventory item, built either from a
 * StatRecord or read from a data stream. draw shows the primary and secondary values with icons
 * after a fixed label. activate hands the item to the Inventory singleton, and dispose releases
 * it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SkillSlot
{
  private int index;
  private int baseValue;
  private int secondaryValue;
  private int primaryValue;
  private InventoryItem item;
  public SkillSlot(StatRecord record)
  {
	  index = record.getRecordId();
	  baseValue = record.baseValue;
	  secondaryValue = record.secondaryValue;
	  primaryValue = record.primaryValue;
	  //按类型创建效果
	  switch (record.itemKind)
	  {
	  // Kind 0 builds an item with the record's grade, kind 1 a stack; any other kind leaves item
	  // null.
	  case 0:
		  Inventory.getInstance();
		  this.item = Inventory.createItem(record.itemId, new int[] { record.itemGrade });
		  break;
	  case 1:
		  Inventory.getInstance();
		  this.item = Inventory.createStack(record.itemId, -1);
		  break;
	  }
  }

  //从数据流读取
  public SkillSlot(DataInputStream in)
  {
	    try
	    {
	      // Fields are read in a fixed order, with a string and some counted values read only to
	      // skip them; an exception is swallowed, leaving later fields at their defaults.
	      index = GameUtil.readIntCounted(in);

	      GameUtil.readStringCounted(in);

	      baseValue = GameUtil.readIntCounted(in);

	      secondaryValue = GameUtil.readIntCounted(in);

	      primaryValue = GameUtil.readIntCounted(in);

	      GameUtil.readIntCounted(in);

	      byte itemKind = in.readByte();
	      int itemId = GameUtil.readIntCounted(in);
	      switch (itemKind) {
	      case 0:
	        byte itemGrade = GameUtil.readByteCounted(in);

	        GameUtil.readIntCounted(in);

	        GameUtil.readIntCounted(in);

	        Inventory.getInstance();

	        item = Inventory.createItem(itemId, new int[] { itemGrade });
	        break;
	      case 1:
	        Inventory.getInstance();

	        item = Inventory.createStack(itemId, -1);
	      }
	    }
	    catch (Exception e)
	    {
	    }
  }

	/**************************************************************************
	*  绘制
	**************************************************************************/
	public final void draw(Graphics g, int tx, int ty)
	{
	    GameUtil.drawGlyphText(g, GameUtil.getStringById(255), tx, ty, 13676944, false);

	    // The cursor moves 47 past the label before the first icon.
	    tx += 12;

	    tx += 35;

	    if (primaryValue > 0)
	    {
	    	GameUtil.uiSprite.drawImage(g, tx, ty + 2, 19, 20);

	    	tx += 12;

	    	GameUtil.drawNumber(g, GameCanvas.numberSprites, primaryValue, tx, ty + 3, 65280, 20);

	    	//是多少位数
	    	byte digits = GameUtil.digitCount(primaryValue);

	    	if (secondaryValue > 0)
	    	{
	    		  //两个数值之间的分隔线
	    		  g.setColor(0);
	    		  //位数不同线的位置就不同
	    		  g.drawLine(tx + (digits * 5), ty, tx + (5 * digits), ty + 11);
	    	}

	    	// Moves past the digits plus 3 before the secondary value.
	    	tx += digits * 5 + 3;
	    }

	    if (this.secondaryValue > 0)
	    {
	      GameUtil.uiSprite.drawImage(g, tx, ty + 2, 18, 20);

	      tx += 13;

	      GameUtil.drawNumber(g, GameCanvas.numberSprites, this.secondaryValue, tx, ty + 3, 65280, 20);
	    }
	}

	public final int getBaseValue()
	{
		return this.baseValue;
	}

	/**
	 * 0 gives the primary value, 1 the secondary, any other index the base value.
	 */
	public final int getValue(int index) {
		int j = 0;
		switch (index) {
		case 0:
			j = this.primaryValue; break;
		case 1:
			j = this.secondaryValue; break;
		default:
			j = this.baseValue;
		}
		return j;
	}

  /**
   * 类型：次值大于0为1，否则基础值大于0为2，否则为0
   */
  public final byte getType() {
	  return (byte) (this.secondaryValue > 0 ? 1 : this.baseValue > 0 ? 2 : 0);
  }

	public final int getPrimaryValue()
	{
		return this.primaryValue;
	}

	public final int getSecondaryValue() {
		return this.secondaryValue;
	}

	public final int getIndex() {
		return this.index;
	}

	public final InventoryItem getItem() {
		return this.item;
	}

	public final void activate() {
		// Passes the item built in the constructor, null if its kind was neither 0 nor 1.
		Inventory.getInstance().addItem(this.item);
	}

	// releases the record of the item this entry offers
	public final void dispose() {
		if (this.item != null)
			this.item.release();
	}
}
