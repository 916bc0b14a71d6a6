/*
 * Vertical list widget of up to 50 strings with a selected index (pageIndex), a first visible row
 * (topIndex) and a side ScrollBar kept in step. The constructor shrinks the list area rows[0] by
 * the paddings, works out how many rows fit, and fills items through insertItem. Pointer and key
 * events from onEvent and onTick change the selection through selectRow, which calls
 * keepSelectionVisible to scroll the window. Each add, remove or count change resets the
 * scrollbar's range. paint, paintLabels and paintDropdown draw the visible window in different
 * styles.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollList extends Widget
{
  /**
   * Fixed capacity 50; pageCount says how many leading entries are in use.
   */
  public String[] items;
  ScrollBar scrollBar;
  public short offsetX;
  public short offsetY;
  public int rowGap = 1;
  public int rowHeight = 18;
  public int topIndex = 0;
  /**
   * Set when an event opened the selection or cleared it (event 7); cleared at the start of every
   * onEvent.
   */
  public boolean triggered;
  public int visibleRows = 8;

	/*-----------------------------------------------------------------------
			初始化列表
	-----------------------------------------------------------------------*/
  	public ScrollList(String[] items, byte type, int id,
  					  int startX, int startY, int width, int height,
                      short[] attributeArray, int padTop, int padBottom,
                      int padLeft, int padRight, int rowHeight, int rowGap)
  	{
  		super(type, (short)id, (short)startX, (short)startY, (short)width, (short)height, attributeArray);

  		short[] upArea = {0, 300, 50, 20};
  		short[] downArea = {190, 300, 50, 20};

  		this.visibleRows = 8;

  		this.isInteractive = true;

  		this.isEnabled = true;
  	    setKeyResult((byte)1);

  	    this.offsetY = (short)padTop;

  	    this.offsetX = (short)padLeft;

	    this.rowHeight = rowHeight;
  	    this.rowGap = rowGap;

  	    setRowCount(2);

  	    //列表区域扣除边距
  	    this.rows[0][0] += padLeft;
  	    this.rows[0][1] += padTop;

  	    this.rows[0][2] -= padLeft + padRight;
  	    this.rows[0][3] -= padTop + padBottom;

  	    // E.g. a list area 160 high with rowHeight 18 and rowGap 2 fits 160 / 20 = 8 rows; a
  	    // partial row is dropped.
  	    this.visibleRows = (short)(this.rows[0][3] / (rowHeight + rowGap));


  	    // The bar sits just right of the widget, as tall as all visible rows, and its area becomes
  	    // rows[1], so getRow(1) reports it.
  	    this.scrollBar = new ScrollBar((byte)17, this.bounds[0] + this.width, this.bounds[1] + padTop, 8, this.visibleRows * (rowGap + rowHeight), 24);

  	    this.rows[1] = this.scrollBar.rows[0];

  	    this.pageCount = 0;
  	    this.items = new String[50];

  	    // Input entries are appended in order and nulls skipped, so items stay packed at the
  	    // front.
  	    if (items != null)
  	    {
  	      for (int i = 0; i < items.length; i++)
        {
          if (items[i] != null)
          {
            insertItem(items[i], this.pageCount);
          }
        }
  	    	return;
  	    }
  }

  	/*-----------------------------------------------------------------------
				滚动一行
	-----------------------------------------------------------------------*/
  	private void scroll(boolean up)
  	{
  		// Moves the window one row without passing either end, sets the bar to topIndex times
  		// rowHeight, then pulls the selection inside the window with clampTop.
  		if (up)
  		{
  		      if (topIndex > 0)
  		      {
  			      topIndex -= 1;
  			      scrollBar.setPosition((short)(topIndex * rowHeight));
  			      clampTop();
  	  	      }
  		      return;
  	    }

  		 if (topIndex + visibleRows < pageCount)
         {
  			 topIndex += 1;
  			 scrollBar.setPosition((short)(topIndex * rowHeight));
  			 clampTop();
         }
   }

	/*-----------------------------------------------------------------------
				在指定位置插入一项
	-----------------------------------------------------------------------*/
	  public final void insertItem(String item, int position)
	    {
	      // Rejects a full list or a position outside 0..pageCount; pageCount itself appends.
	      if ((pageCount >= 50) || (position < 0) || (position > pageCount))
	      {
	        return;
	      }

	      if (pageCount > 0)
	      {
	        // Copies from the end down to position so no entry is overwritten before it moves.
	        for (int i = pageCount - 1; i >= position; i--)
	        {
	          //从选定处开始，下面的数据统统向下移动
	          items[(i + 1)] = items[i];
	        }
	      }

	      items[position] = item;
	      pageCount += 1;
	      // Total height against visible height, both counted in rowHeight without the gap.
	      scrollBar.setRange((short)(pageCount * rowHeight), (short)(visibleRows * rowHeight));
	    }


	/*-----------------------------------------------------------------------
				点中某行时选中它
	-----------------------------------------------------------------------*/
  	public final void onTick(int tickCount)
  	{
  		// Only on tick 0 and inside the list area; the row is the pointer's offset over the row
  		// pitch, e.g. 45 / (18 + 2) = 2, so topIndex + 2 is selected if it exists.
  		if((tickCount == 0) && GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, this.rows[0]))
	    {
			int i = (GameCanvas.pointerY - this.rows[0][1]) / (this.rowHeight + this.rowGap);

			if(topIndex + i < pageCount)
			{
				if (i < visibleRows)
				{
					selectRow(topIndex + i);
				}
			}
	    }
   }

	/*-----------------------------------------------------------------------
				选中项限制在可见范围内
	-----------------------------------------------------------------------*/
	private void clampTop()
	{
		// The window stays where it is and the selection is pulled to its first or last visible
		// row.
		if (pageIndex < topIndex)
		{
			pageIndex = topIndex;
		}

		int i = topIndex + (visibleRows - 1);

		if (pageIndex > i)
		{
			pageIndex = i;
		}
    }

	/*-----------------------------------------------------------------------
				选中项不可见时滚动列表
	-----------------------------------------------------------------------*/
	private void keepSelectionVisible()
	{
		// Scrolls just enough to show pageIndex, then pulls back a window that runs past the end;
		// e.g. pageCount 10, visibleRows 8 and topIndex 5 give topIndex 2. Each change updates the
		// bar.
		if (pageIndex >= topIndex + visibleRows)
		{
			topIndex = (pageIndex - visibleRows + 1);
			scrollBar.setPosition((short)(topIndex * rowHeight));
		}

		if (pageIndex < topIndex)
		{
			topIndex = pageIndex;
			scrollBar.setPosition((short)(topIndex * rowHeight));
		}

		if (topIndex > 0)
	    {
	    	//滚动位置超过界限
	    	if ((topIndex + visibleRows) > pageCount)
	    	{
	    		int i = pageCount - visibleRows;
	    		topIndex = (i > 0) ? i : 0;
	    		scrollBar.setPosition((short)(topIndex * rowHeight));
	    	}
	    }
   }

    /*-----------------------------------------------------------------------
				删除一项
	-----------------------------------------------------------------------*/
	public final void removeItem(int index)
	{
		// Ignores an empty list or a bad index; later items shift up and the freed slot is nulled.
		if ((pageCount <= 0) || (index < 0) || (index >= pageCount))
		{
			return;
		}

		for (int i = index; i < pageCount - 1; i++)
		{
			items[i] = items[(i + 1)];
		}

		items[(pageCount - 1)] = null;
		pageCount -= 1;

	    // The selection is clamped to the new last item, or to 0 when the list is now empty.
	    if (pageIndex >= pageCount)
	    {
         pageIndex = (pageCount - 1);
	    }

	    if (pageIndex < 0)
	    {
	      pageIndex = 0;
	    }

	    scrollBar.setRange((short)(pageCount * rowHeight), (short)(visibleRows * rowHeight));
	    keepSelectionVisible();
	}

	/*-----------------------------------------------------------------------
						画列表
	-----------------------------------------------------------------------*/
 	public final void paint(Graphics g)
	{
 		int j = 0;

		short i = this.rows[0][0];
		short h = this.rows[0][1];
		short w = this.rows[0][2];

	    // Draws at most visibleRows items from topIndex, each lower by rowHeight plus rowGap; the
	    // selected row gets scrolling text and an outline, the others plain segmented text.
	    for (int k = this.topIndex,i1 = this.topIndex + (this.visibleRows); (k < i1) && (k < this.pageCount); k++)
	    {
	    	g.setColor(11180373);

	        g.fillRect(i, h + j, w,  this.rowHeight);

	        if(this.pageIndex == k)
	        {
	          GameUtil.drawMarqueeColored(g, this.items[k], new int[] { 8013066 }, new int[] { 0 }, i, h + j, w);

	          g.setColor(16776960);

	          g.drawRect(i, h + j, w, this.rowHeight);
	        }
	        else
	        {
	          GameUtil.drawColoredSegments(g, this.items[k], new int[] { 16777215, 0 }, new int[] { 0, 2 }, i, h + j, w);
	        }

	      //下一行
	      j += (this.rowHeight + this.rowGap);
	    }

	    this.scrollBar.draw(g, 11553323, 16777215);
  }

	/*-----------------------------------------------------------------------
						只画居中的文字
	-----------------------------------------------------------------------*/
	public final void paintLabels(Graphics g)
	{
		// x is the area's horizontal center; anchor 17 is Graphics.HCENTER | Graphics.TOP, so each
		// string is centered on it.
		int i = this.rows[0][0] + (this.rows[0][2] >> 1);

		int j = this.rows[0][1];

		for (int k = this.topIndex,n = this.topIndex + this.visibleRows; (k < n) && (k < this.pageCount); k++)
		{
			g.setColor(122, 69, 10);

		    g.drawString(this.items[k], i, j, 17);

		    j += (this.rowHeight + this.rowGap);
		}

		this.scrollBar.draw(g, 11553323, 16777215);
	}

	/*-----------------------------------------------------------------------
				带标题框画列表
	-----------------------------------------------------------------------*/
	public final void paintDropdown(Graphics g, String title, int[] colors)
	{
	    if (!this.isEnabled)
	    {
	    	return;
	    }

	  	int[] j = copyRow(0);

	  	g.setColor(94, 11, 11);

	  	// The frame reaches back from the list area by offsetX and offsetY to the widget's corner,
	  	// with a 2-pixel border and a title band offsetY tall across the top.
	  	g.fillRect(j[0] - this.offsetX - 2, j[1] - this.offsetY - 2, this.bounds[2] + 4, this.bounds[3] + 4);

	  	g.setColor(235, 222, 211);

	  	g.fillRect(j[0] - this.offsetX, j[1] - this.offsetY, this.bounds[2], this.bounds[3]);

	  	g.setColor(208, 177, 144);

	    g.fillRect(j[0] - this.offsetX, j[1] - this.offsetY, this.bounds[2], this.offsetY);

	  	g.setColor(177, 104, 26);

	  	g.drawRect(j[0] - this.offsetX + 1, j[1] - this.offsetY + 1, this.bounds[2] - 3, this.offsetY - 2);

	  	GameUtil.drawVectorTextOutlined(g, title, j[0] + (j[2] >> 1), j[1] - this.offsetY + 6, 16777215, 1, 17);

	  	short i = this.rows[0][0];

		int k = this.rows[0][1];

	  	int m = j[2];

		int n = this.rowHeight;

		for (int i1 = this.topIndex,i2 = this.topIndex + this.visibleRows; (i1 < i2) && (i1 < this.pageCount); i1++)
		{
			g.setColor(16777215);

			g.fillRect(i, k, m, n);

			g.setColor(189, 188, 189);

			g.drawRect(i, k, m, n - 1);

			//颜色不够时用最后一个
			int i3 = i1 < colors.length ? i1 : colors.length - 1;

			if(this.pageIndex == i1)
		  	{
		  		GameUtil.drawMarqueeColored(g, this.items[i1], new int[] { colors[i3] }, new int[] { 0 }, i + 2, k + 1, m - 4);
		  	}
			else
		  	{
			    GameUtil.drawColoredSegments(g, this.items[i1], new int[] { colors[i3] }, new int[] { 0 }, i + 2, k + 1, m - 4);
		  	}

		    k += n + this.rowGap;
	  	}

	  	this.scrollBar.draw(g, 11553323, 16777215);
  	}

  	//取区域；0为选中行的区域
	public final int[] getRow(int index)
	{
	    int[] i = null;

		if (this.pageCount > 0)
	    {
	    	i = new int[4];

	    	// Index 0 gives the on-screen box of the selected row; other indexes copy that stored
	    	// area. Null when the list is empty.
	    	if(index == 0)
	    	{
	    		i[0] = this.rows[0][0];
	    		i[1] = (this.pageIndex - this.topIndex) * (this.rowHeight + this.rowGap) + this.rows[0][1];
	    		i[2] = this.rows[0][2];
	    		i[3] = this.rowHeight;
	    	}
	    	else
	    	{
	    		i[0] = this.rows[index][0];
	    		i[1] = this.rows[index][1];
	    		i[2] = this.rows[index][2];
	    		i[3] = this.rows[index][3];
	    	}
	    }

		return i;
	}

  	/*-----------------------------------------------------------------------
				滚动位置
	-----------------------------------------------------------------------*/
	public final short getScrollOffset()
	{
		return this.scrollBar.getValue();
	}

	public final int getPageIndex()
	{
		return this.pageIndex;
	}

	public final int getCount()
	{
		return this.topIndex;
	}

	public final int getScrollIndex()
	{
		return this.topIndex;
	}

	/*-----------------------------------------------------------------------
			处理输入事件
	-----------------------------------------------------------------------*/
	public final void onEvent(byte type)
	{
	    this.triggered = false;

	    // Number of rows shown, used to size the tap area.
	    int i = this.pageCount > this.visibleRows ? this.visibleRows : this.pageCount;

	    // Result 1 is the default; -1 is set when the event can't move the selection further, e.g.
	    // moving up from the first item.
	    setKeyResult((byte)1);

	    switch (type)
	    {
	    case 0:
	      if (GameUtil.inRect(GameCanvas.pointerX, GameCanvas.pointerY, this.rows[0][0], this.rows[0][1], this.rows[0][2], (this.rowHeight + this.rowGap) * i))
	      {
	        //点中的行
	        int j = (GameCanvas.pointerY - this.rows[0][1]) / (this.rowHeight + this.rowGap) + this.topIndex;

	        if (j < this.pageCount)
	        {
	          if (j - this.topIndex < this.visibleRows)
	          {
	            // Tapping the row already selected opens it; tapping another row only selects it.
	            if ((this.pageCount > 0) && (this.pageIndex == j))
	            {
	              openSelected();
	              this.triggered = true;
	            }
	            else
	            {
	              selectRow(j);
	            }
	          }
	        }

	      }

	      // Arrow taps count only when the bar can scroll; at the first or last item they report
	      // -1 instead.
	      if ((this.scrollBar.isScrollable()) &&
	        (GameUtil.inRectInt(GameCanvas.pointerX, GameCanvas.pointerY, this.scrollBar.getUpArrowRect())))
	      {
	        if (this.pageIndex != 0)
	        {
	          scroll(true);
	        }
	        else
	        {
	          setKeyResult((byte)-1);
	        }
	      }
	      else if ((this.scrollBar.isScrollable()) &&
	        (GameUtil.inRectInt(GameCanvas.pointerX, GameCanvas.pointerY, this.scrollBar.getDownArrowRect())))
	      {
	        if (this.pageIndex < this.pageCount - 1)
	        {
	          scroll(false);
	        }
	        else
	        {
	          setKeyResult((byte)-1);
	        }
	      }
	      break;
	    case 1:
	      if (this.pageCount > 0)
	      {
	        if (this.pageIndex == 0)
	        {
	          setKeyResult((byte)-1);
	        }
	        else
	        {
	          selectRow(this.pageIndex - 1);
	        }
	        keepSelectionVisible();
	      }
	      else
	      {
	        setKeyResult((byte)-1);
	      }
	      break;
	    case 2:
	      if (this.pageCount > 0)
	      {
	        if (this.pageIndex < this.pageCount - 1)
	        {
	          selectRow((this.pageIndex + 1) % this.pageCount);
	          keepSelectionVisible();
	        }
	        else
	        {
	          setKeyResult((byte)-1);
	        }
	      }
	      else
	      {
	        setKeyResult((byte)-1);
	      }
	      break;
	    case 5:
	    case 6:
	      if (this.pageCount > 0)
	      {
	       openSelected();

	        this.triggered = true;
	      }
      break;
    case 7:
      // Event 7 clears the selection to -1 and reports triggered.
      this.pageIndex = -1;

      this.triggered = true;
      break;
    case 4:
    case 3:
    }
  }

	  private void openSelected()
	  {
	    if (this.pageCount > 0)
	    {
	      // Only types 18 and 81 react, each pushing a MenuList onto the widget manager and
	      // marking it as the last one added.
	      switch (this.type)
	      {
	      case 18:
	        Widget.manager.widgets.add(new MenuList((byte)8, (byte)3));

	        Widget.manager.widgets.markLast();

	        break;
	      case 81:
	        Widget.manager.widgets.add(new MenuList((byte)8, (byte)18));

	        Widget.manager.widgets.markLast();
	      }
	    }
	  }

	  public final void setItemCount(int count)
	  {
	    // Changes the count without touching items, then clamps the selection and rescales the
	    // bar.
	    this.pageCount = count;

	    if ((this.pageIndex >= count) && (count > 0)) {
	      this.pageIndex = (count - 1);
	    }
	    this.scrollBar.setRange((short)(count * this.rowHeight), (short)(this.visibleRows * this.rowHeight));

	    keepSelectionVisible();
	  }

	  public final void setSelectedText(String text)
	  {
	    // Needs a valid selection; after event 7 pageIndex is -1.
	    this.items[this.pageIndex] = text;
	  }

	  private void selectRow(int row)
	  {
	    // The marquee offset restarts only when the selection changes, so re-selecting the same
	    // row keeps its text scrolling.
	    if (row != this.pageIndex) {
	      GameUtil.marqueeOffset = 0;
	    }
	    this.pageIndex = row;

	    keepSelectionVisible();
	  }

	  public final void restoreScroll(int top, int selected, short offset)
	  {
	    // Restores a saved window, selection and bar offset, then clamps them against the current
	    // count.
	    this.topIndex = top;
	    this.pageIndex = selected;
	    this.scrollBar.setOffset(offset);

	    if ((this.pageIndex >= this.pageCount) && (this.pageCount > 0)) {
	      this.pageIndex = (this.pageCount - 1);
	    }
	    keepSelectionVisible();
	  }

	  public final void onSelect(int top)
	  {
	    // A first row past the end falls back to 0; the selection is left as it is.
	    if (top >= this.pageCount) {
	      top = 0;
	    }

	    this.topIndex = top;
	    this.scrollBar.setPosition((short)(this.topIndex * this.rowHeight));
	  }
  }
