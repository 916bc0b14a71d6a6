/*
 * A text widget in two forms: a plain label, or a label split into fixed-width lines with a
 * starting scroll offset that onEvent codes 1 and 2 move in 8-pixel steps inside the first row's
 * box. The paint methods draw the label centred near the top of the first row or of bounds, three
 * of them over a frame from the shared sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingText extends Widget
{
	String[] lines=null;
	int textX;
	int scrollY;
	int maxWidth;

	public ScrollingText(final byte type,final int x,final int y,final int w,final int h,final int anchor,final short[] attributes,final String text,final boolean highlight,final boolean active)
	{
		super(type,(short)x,(short)y,(short)w,(short)h,(short)anchor,attributes);
		this.isInteractive=active;
		this.label=text;
		isEnabled = true;
		this.setKeyResult((byte)(-1));
	}

	public ScrollingText(final byte type,final int x,final int y,final int w,final int h,final int anchor,final short[] attributes,final String text,final int textWidth,final boolean highlight)
	{
		// This form fixes the size at 88 by 102 with anchor 3, whatever w, h and anchor say.
		super(type,(short)x,(short)y,(short)88,(short)102,(short)3,attributes);
		this.isInteractive=true;
		this.label=text;
		isEnabled = true;
		this.setKeyResult((byte)(-1));
		{
			// split the label into lines of textWidth/6 characters
			int width=textWidth;
			String tab=this.label;
			int maxCharNum=width/6;
			int length;
			// Line count rounds up: a 50-character label with textWidth 120 gives 20 characters
			// per line and lines of 20, 20 and 10; textWidth must be at least 6 or the division by
			// maxCharNum fails.
			String[] line=new String[(length=tab.length())%maxCharNum==0?(length/maxCharNum):(length/maxCharNum+1)];
			int startpos=0;
			for(int n=0;n<line.length;n++)
			{
				if(n==line.length-1)
				{
					line[n]=tab.substring(startpos);
				}
				else
				{
					line[n]=tab.substring(startpos,startpos+maxCharNum);
				}
				startpos+=maxCharNum;
			}
			this.lines=line;
		}
		textX=((x-textWidth)>>1)+this.rows[0][0];
		int lineHeight=highlight?14:GameCanvas.fontHeight+2;
		// Centres the block on y 160: three lines with lineHeight 14 start at 160 - 14 - 6 = 140;
		// a start above the box top plus 2 is pushed down to it.
		scrollY=160-(lines.length/2)*lineHeight-(lines.length%2)*((lineHeight-2)>>1);
		if(scrollY<this.rows[0][1]+2)
		{
			scrollY=this.rows[0][1]+2;
		}
		maxWidth=textWidth;
	}
	public final void paint(Graphics g)
	{
		GameUtil.drawVectorText(g,this.label,this.rows[0][0]+(this.rows[0][2]>>1),this.rows[0][1]+3,0x7A450A,1,17);
	}
	public final void paintFocused(final Graphics g)
	{
		Widget.manager.frameSprite.drawImage(g,this.bounds[0],this.bounds[1],7,20);
		GameUtil.drawVectorText(g,this.label,this.bounds[0]+(this.bounds[2]>>1),this.bounds[1]+3,0x7A450A,1,17);
	}

	public final void paintTailed(final Graphics g)
	{
		// The frame is shifted left by 85 minus the width, e.g. 25 pixels for a width of 60.
		Widget.manager.frameSprite.drawImage(g,this.bounds[0]-(85-this.bounds[2]),this.bounds[1],6,20);
		GameUtil.drawVectorText(g,this.label,this.bounds[0]+(this.bounds[2]>>1),this.bounds[1]+3,0x7A450A,1,17);
	}

	public final void paintStandard(final Graphics g)
	{
		Widget.manager.frameSprite.drawImage(g,this.bounds[0],this.bounds[1],6,20);
		GameUtil.drawVectorText(g,this.label,this.bounds[0]+(this.bounds[2]>>1),this.bounds[1]+3,0x7A450A,1,17);
	}

	public final void onEvent(final byte dir)
	{
		switch(dir)
		{
			case 1:
				scroll(false);
				break;
			case 2:
				scroll(true);
				break;
			case 3:
				break;
			case 4:
				break;
		}
	}
	private void scroll(boolean down)
	{
		if(this.lines!=null)
		{
			int linesSize=lines.length;
			// Uses fontHeight plus 2 per line gap even when the constructor used 14: with
			// fontHeight 12, five lines take 14 times 4 plus 12 = 68.
			int totalLineHeight=(GameCanvas.fontHeight+2)*(linesSize-1)+GameCanvas.fontHeight;
			if(down)
			{
				if(scrollY+totalLineHeight>this.rows[0][1]+this.rows[0][3]-2)
				{
					scrollY-=8;
					if(scrollY+totalLineHeight<this.rows[0][1]+this.rows[0][3]-2)
					{
						scrollY=this.rows[0][1]+this.rows[0][3]-2-totalLineHeight;
					}
				}
			}
			else
			{
				if(scrollY<this.rows[0][1]+2)
				{
					scrollY+=8;
					if(scrollY>this.rows[0][1]+2)
					{
						scrollY=this.rows[0][1]+2;
					}
				}
			}
		}
	}
}
