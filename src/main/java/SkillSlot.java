import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SkillSlot
{
  private int index;
  private int baseValue;
  private int secondaryValue;
  private int primaryValue;
  private Effect effect;
  public SkillSlot(SkillRecord fx)
  {
	  index = fx.index;
	  baseValue = fx.baseValue;
	  secondaryValue = fx.secondaryValue;
	  primaryValue = fx.primaryValue;
	  //按类型创建效果
	  switch (fx.effectType)
	  {
	  case 0:
		  EffectFactory.reset();
		  this.effect = EffectFactory.create(fx.effectId, new int[] { fx.effectParam });
		  break;
	  case 1:
		  EffectFactory.reset();
		  this.effect = EffectFactory.createById(fx.effectId, -1);
		  break;
	  }
  }

  //从数据流读取
  public SkillSlot(DataInputStream in)
  {
	    try
	    {
	      index = Game.readInt(in);

	      Game.readString(in);

	      baseValue = Game.readInt(in);

	      secondaryValue = Game.readInt(in);

	      primaryValue = Game.readInt(in);

	      Game.readInt(in);

	      byte effectType = in.readByte();
	      int effectId = Game.readInt(in);
	      switch (effectType) {
	      case 0:
	        byte effectParam = Game.readByte(in);

	        Game.readInt(in);

	        Game.readInt(in);

	        EffectFactory.reset();

	        effect = EffectFactory.create(effectId, new int[] { effectParam });
	        break;
	      case 1:
	        EffectFactory.reset();

	        effect = EffectFactory.createById(effectId, -1);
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
	    Game.drawBox(g, Game.getImage(255), tx, ty, 13676944, false);

	    tx += 12;

	    tx += 35;

	    if (primaryValue > 0)
	    {
	    	Game.uiSprite.drawModule(g, tx, ty + 2, 19, 20);

	    	tx += 12;

	    	Game.drawNumber(g, UiManager.getInstance().numberFont, primaryValue, tx, ty + 3, 65280, 20);

	    	//是多少位数
	    	byte b = Game.digitCount(primaryValue);

	    	if (secondaryValue > 0)
	    	{
	    		  //两个数值之间的分隔线
	    		  g.setColor(0);
	    		  //位数不同线的位置就不同
	    		  g.drawLine(tx + (b * 5), ty, tx + (5 * b), ty + 11);
	    	}

	    	tx += b * 5 + 3;
	    }

	    if (this.secondaryValue > 0)
	    {
	      Game.uiSprite.drawModule(g, tx, ty + 2, 18, 20);

	      tx += 13;

	      Game.drawNumber(g, UiManager.getInstance().numberFont, this.secondaryValue, tx, ty + 3, 65280, 20);
	    }
	}

	public final int getBaseValue()
	{
		return this.baseValue;
	}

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
	  byte type = (byte) (this.secondaryValue > 0 ? 1 : this.baseValue > 0 ? 2 : 0);
	  return type;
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

	public final Effect getEffect() {
		return this.effect;
	}

	public final void activate() {
		this.effect.start();
	}
}
