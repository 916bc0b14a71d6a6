/*
 * Keeps up to 30 widgets in insertion order with one selected entry and moves the focus between
 * them. Each entry carries a stamp: markLast opens a new layer on the last widget, handleKey
 * passes keys to the selected widget and, when it returns -1, follows link attributes 0 to 3 to a
 * widget of the current layer whose attribute 4 matches, and removeSelected closes the layer and
 * restores the selection saved for the layer below. selectIndex swaps isActive flags, saves the
 * previous selection and notifies the current screen.
 */
import javax.microedition.lcdui.Graphics;

public final class ObjectList 
{
	public Widget[] items;
	/**
	 * stamps[i] is the layer counter when item i was added or marked; only items whose stamp
	 * equals the current stamp take keys or serve as link targets.
	 */
	public short[] stamps;
	private int selected;
	private static int capacity = 30;
	private int count;
	private short stamp=0;
	private static int historySize=capacity;
	/**
	 * history[s] holds the index that was selected when the selection last moved away on layer s.
	 */
	private int[] history;
	private int searchDepth=0;

	public ObjectList()
	{
		this.items = new Widget[capacity];
		this.stamps = new short[capacity];
		this.selected = 0;
		history=new int[ObjectList.historySize];
	}

	/**
	 * Returns false once 30 items are held; the first item added is selected, and every item joins
	 * the current layer.
	 */
	public final boolean add(final Widget widget)
	{
		if (this.count >= capacity)
		{
			return false;
		}
		if (this.items[this.count] == null)
		{
			this.items[this.count] = new Widget();
		}
		this.items[this.count] = widget;
		this.stamps[this.count] = this.stamp;
		++this.count;
		if (this.count == 1)
		{
			selectIndex(0);
		}
		return true;
	}

	public final void resetOthers() 
	{
		for (int i = 0; i < this.count; ++i) 
		{
			if (i != this.selected) 
			{
				this.items[i].isInteractive = false;
			}
		}
	}

	public final void clear() 
	{
		for (int i = 0; i < this.count; ++i) 
		{
			this.items[i] = null;
		}
		this.count = 0;
		this.selected = 0;
		stamp=0;
		history=new int[ObjectList.historySize];
	}

	public final void deactivateOthersByType(final int type) 
	{
		for (int i = 0; i < this.count; ++i) 
		{
			if (this.items[i].type != type) 
			{
				this.items[i].isInteractive = false;
			}
		}
	}

	public final void paint(final Graphics g) 
	{
		if (this.count > 0) 
		{
			final Widget i = this.items[this.selected];
			if (i.type == 15 || i.type == 33 || i.type == 35) 
			{
				return;
			}
			final int[] row = i.getSelectedRow();
			if (row != null) 
			{
				GameCanvas.drawCenter(g, row);
			}
		}
	}

	public final short getStamp() 
	{
		return this.stamp;
	}

	/**
	 * Returns null on an empty list, which getSelectedType turns into -1.
	 */
	public final Widget getSelected() 
	{
		return this.items[this.selected];
	}

	public final byte getSelectedType() 
	{
		if (getSelected() != null) 
		{
			return getSelected().type;
		}
		return -1;
	}
	// Finds the item of the current stamp whose tag matches, following disabled items along the direction
	private int findLinked(int tag,int dir,int currentItemIndex)
	{
		// searchDepth counts nested calls and ends the chain after count minus 1 levels by
		// returning the current index; handleKey resets it after each move.
		searchDepth++;
		if(searchDepth>count-1)
		{
			return currentItemIndex;
		}
		int newItemIndex=-1;
		int backupItemIndex=-1;
		for (int i = 0; i < this.count; ++i) 
		{
			if(this.stamps[i] == this.stamp)
			{
				if(tag == items[i].attributes[4])
				{
					if( this.items[i].isInteractive)
					{
						newItemIndex=i;
						return newItemIndex;
					}
					else
					{
						backupItemIndex=i;
					}
				}
			}
		}
		// If every match is disabled, the last one found is followed through its own link in the
		// same direction: if A links to tag 7 and the disabled B with tag 7 links to tag 9 on an
		// enabled C, focus skips B and lands on C. -1 means no item of this layer carries the tag.
		if(backupItemIndex>=0)
		{
			if(currentItemIndex!=backupItemIndex)
			{
				newItemIndex=this.findLinked(this.items[backupItemIndex].attributes[dir],dir,backupItemIndex);
				if(newItemIndex==backupItemIndex)
				{
					newItemIndex=currentItemIndex;
				}
			}
			else
			{
				newItemIndex=currentItemIndex;
			}
		}
		return newItemIndex;
	}
	public final int indexOfType(final byte type) 
	{
		for (int i = 0; i < this.count; ++i) 
		{
			if (this.items[i].type == type) 
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Items after the selected one shift down, stamp drops by one, and selected is set straight
	 * from history without selectIndex, so isActive flags are not swapped and the screen is not
	 * notified.
	 */
	public final void removeSelected() 
	{
		if (this.count > 0 && this.items[this.selected] != null) 
		{
			this.items[this.selected] = null;
			final int pos = this.selected;
			final int size = this.count - 1;
			for (int i = pos; i < size; ++i) 
			{
				this.items[i] = this.items[i + 1];
				this.stamps[i] = this.stamps[i + 1];
			}
			--this.count;
		}
		if(stamp>0)
		{
			--this.stamp;
		}
		this.selected=this.history[this.stamp];
	}
	/**
	 * selectIndex runs before the stamp rises so the previous selection is saved under the old
	 * layer: with index 2 selected on layer 0, marking item 5 stores 2 in history[0], and removing
	 * item 5 later selects 2 again. history is written only when the selection actually changes.
	 */
	public final void markLast() 
	{
		selectIndex(count-1);
		++this.stamp;
		this.stamps[this.count-1] = this.stamp;
	}

	public final Widget getItem(final int index) 
	{
		return this.items[index];
	}

	public final Widget findByTag(final int tag) 
	{
		for (int i = 0; i < this.count; ++i) 
		{
			if (this.items[i].attributes[4] == tag) 
			{
				return this.items[i];
			}
		}
		return null;
	}

	public final Widget findByType(final byte type) 
	{
		for (int i = 0; i < this.count; ++i) 
		{
			if (this.items[i].type == type) 
			{
				return this.items[i];
			}
		}
		return null;
	}

	public final int size() 
	{
		return this.count;
	}

	public final int getSelectedIndex() 
	{
		return this.selected;
	}

	public final void selectFirst() 
	{
		selectIndex(0);
		if (this.count > 0)
		{
			this.getSelected().setPage(0);
		}
	}

	public final void activateOthers() 
	{
		for (int i = 0; i < this.count; ++i) 
		{
			if (i != this.selected) 
			{
				this.items[i].isInteractive = true;
			}
		}
	}

	public final void handleKey(byte dir)
	{
		if(this.items[this.selected]==null)
		{
			return;
		}
		// Keys reach an item only if it is interactive and belongs to the current layer.
		if(this.items[this.selected].isInteractive==true)
		{
			if(this.stamps[this.selected] == this.stamp)
			{
				this.items[this.selected].onEvent(dir);
				// move the focus to the item linked in the pressed direction
				if (this.items[this.selected].getKeyResult() == -1)
				{
					int linkedIndex;
					switch (dir)
					{
						case 1:
							linkedIndex=findLinked(this.items[this.selected].attributes[0],0,selected);
							if(linkedIndex>=0)
							{
								// The target gets the current item's first row through
								// getRowBounds, with the direction minus one, before it takes the
								// focus.
								this.items[linkedIndex].getRowBounds(0,this.items[this.selected].getRow(0));
								this.selectIndex(linkedIndex);
							}
							break;
						case 2:
							linkedIndex=findLinked(this.items[this.selected].attributes[1],1,selected);
							if(linkedIndex>=0)
							{
								this.items[linkedIndex].getRowBounds(1,this.items[this.selected].getRow(0));
								this.selectIndex(linkedIndex);
							}
							break;
						case 3:
							linkedIndex=findLinked(this.items[this.selected].attributes[2],2,selected);
							if(linkedIndex>=0)
							{
								this.items[linkedIndex].getRowBounds(2,this.items[this.selected].getRow(0));
								this.selectIndex(linkedIndex);
							}
							break;
						case 4:
							linkedIndex=findLinked(this.items[this.selected].attributes[3],3,selected);
							if(linkedIndex>=0)
							{
								this.items[linkedIndex].getRowBounds(3,this.items[this.selected].getRow(0));
								this.selectIndex(linkedIndex);
							}
							break;
					}
					this.searchDepth=0;
				}
			}
		}
	}

	public final void setActiveByType(final byte type, final boolean active) 
	{
		final Widget w = this.findByType(type);
		if (w != null) 
		{
			w.isInteractive = active;
		}
	}

	public final void selectByType(final byte type) 
	{
		selectIndex(this.indexOfType(type));
	}

	/**
	 * Out-of-range indexes are ignored; the screen is notified of the selected type even when the
	 * selection does not change.
	 */
	public final void selectIndex(int selectedIndex) 
	{
		if (selectedIndex < 0 || selectedIndex >= this.count)
		{
			return;
		}
		if (this.selected != selectedIndex) 
		{
			this.history[this.stamp]=this.selected;
			if(this.items[this.selected]!=null)
			{
				this.items[this.selected].isActive=false;
			}
			this.selected = selectedIndex;
			this.items[selectedIndex].isActive=true;
		}
		GameCanvas.getInstance().currentScreen.notifyType(items[selected].type);
	}
	public final void clearSelectionFlags() 
	{
		for (int i = 0; i < this.count; ++i) 
		{
			if (this.selected != i) 
			{
				this.items[i].isActive = false;
			}
		}
	}
}
