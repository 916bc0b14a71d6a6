import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Inventory
{

	// Construction / singleton
	private static Inventory instance;

	public static Inventory getInstance()
	{
		if (instance == null)
			instance = new Inventory();
		return instance;
	}

	// Core inventory data
	private Item[][] slots;
	private byte[][] counts;

	// Pending items
	public Vector pendingItems;
	public Vector pendingFlags;

	// Sorting / categories
	private GroupEntry[][] entryTable;
	public GroupEntry[] currentEntries;
	public String currentName;
	public String[] entryNames;
	public int selectedIndex;

	// Grids and panels
	public ItemGrid firstGrid;
	public ItemGrid secondGrid;
	public InfoPanel panelA;
	public InfoPanel panelB;

	// Exclusions list
	public int[] exclusiveIds;

	public int pendingCount;

	// ======================================================================
	// Constructor / initialization
	// ======================================================================

	public Inventory()
	{
		exclusiveIds = null;
		pendingCount = 0;
		selectedIndex = 0;
		pendingFlags = new Vector();
		pendingItems = new Vector();
		currentName = null;
		firstGrid = null;
		secondGrid = null;
		panelA = null;
		panelB = null;

		this.slots = new Item[4][];
		this.counts = new byte[4][];

		// Container capacities: 32, 40, 4 and 1 slots
		this.slots[0] = new Item[32];
		this.counts[0] = new byte[32];

		this.slots[1] = new Item[40];
		this.counts[1] = new byte[40];

		this.slots[2] = new Item[4];
		this.counts[2] = new byte[4];

		this.slots[3] = new Item[1];
		this.counts[3] = new byte[1];
	}

	// ======================================================================
	// Utility helpers
	// ======================================================================

	public static int capacityOf(int container)
	{
		switch (container)
		{
		case 0:
			return 32;
		case 1:
			return 40;
		case 2:
			return 4;
		default:
			return -1;
		}
	}

	public final Item[] getSlots(int container)
	{
		return slots[container];
	}

	public final void setCount(int container, int index, byte count)
	{
		counts[container][index] = count;
	}

	public final byte getCount(int container, int index)
	{
		return counts[container][index];
	}

	public final byte[] getCounts(int container)
	{
		return counts[container];
	}

	public final int getItemCount(int container, int index)
	{
		Item v = getItem(container, index);
		return v.getQuantity();
	}

	public final int getItemId(int container, int index)
	{
		if (getCount(container, index) == 2)
		{
			StackItem a = (StackItem) getItem(container, index);
			return a.getId();
		}
		EquipItem v = (EquipItem) getItem(container, index);
		return v.getId();
	}

	/** Returns the first stack slot with this id that still has room, else -1. */
	public final int findSlotWith(int container, int count, int id)
	{
		int capacity = capacityOf(0);

		if (0 < capacityOf(0))
		{
			for (int i = 0; i < capacity; i++)
				if (counts[0][i] == 2 && slots[0][i].getId() == id && slots[0][i].getQuantity() < slots[0][i].getMaxStack())
					return i;

			return -1;
		}
		return -1;
	}

	public final int getCharge(int container, int index)
	{
		Item v = getItem(container, index);

		if (v != null && v.isEquip())
		{
			EquipItem v1 = (EquipItem) v;
			return v1.getRepairCost();
		}
		return 0;
	}

	public final byte countEmpty(int container)
	{
		int capacity = capacityOf(0);

		byte count = 0;

		for (int i = 0; i < capacity; i++)
			if (counts[0][i] == 0)
				count++;

		return count;
	}

	// ======================================================================
	// Slot state helpers
	// ======================================================================

	public final boolean isLocked(int container, int index)
	{
		if (getCount(0, index) == 2)
			return true;
		else
			return false;
	}

	public final boolean isPartial(int container, int index)
	{
		if (getCount(container, index) == 1)
			return true;
		else
			return false;
	}

	public final boolean isEmpty(int container, int index)
	{
		if (getCount(container, index) == 0)
			return true;
		else
			return false;
	}

	/** False when a stack would be dropped onto a full stack of the same id. */
	public static boolean canCombine(Item item, Item target)
	{
		if (item != null && target != null && item.type == 5 && target.type == 5 && item.getId() == target.getId()
				&& target.getQuantity() == target.getMaxStack())
			return false;
		return true;
	}

	public final Item getItem(int container, int index)
	{
		if (index < slots[container].length)
			return slots[container][index];
		else
			return null;
	}

	// Searching / matching
	public final byte findEmptySlot(int container)
	{
		int capacity = capacityOf(container);

		for (byte j = 0; j < capacity; j++)
			if (isEmpty(container, j))
				return j;

		return -1;
	}

	// Item creation helpers
	public static EquipItem createItem(int itemId, int[] overrides)
	{
		EquipItem item = new EquipItem(itemId, overrides);
		return item;
	}

	public static EquipItem createSimpleItem(int itemId)
	{
		EquipItem equip = new EquipItem(itemId, null);
		return equip;
	}

	public static StackItem createStack(int itemId, int amount)
	{
		StackItem stackItem = new StackItem(itemId, amount);
		return stackItem;
	}

	// Item manipulation
	public final void clearSlot(int container, int index)
	{
		if (slots[container][index] != null)
		{
			slots[container][index].release();
			slots[container][index] = null;
		}
		counts[container][index] = 0;
	}

	public final void swapSlots(int container, int srcIndex, int destContainer, int destIndex)
	{
		byte temp = counts[container][srcIndex];
		counts[container][srcIndex] = counts[destContainer][destIndex];
		counts[destContainer][destIndex] = temp;

		Item item = slots[container][srcIndex];
		slots[container][srcIndex] = slots[destContainer][destIndex];
		slots[destContainer][destIndex] = item;

		if (slots[container][srcIndex] != null && slots[destContainer][destIndex] != null)
		{
			byte slotId = slots[container][srcIndex].slot;
			slots[container][srcIndex].slot = slots[destContainer][destIndex].slot;
			slots[destContainer][destIndex].slot = slotId;

			slots[container][srcIndex].container = (byte) container;
			slots[destContainer][destIndex].container = (byte) destContainer;
		}
		else if (slots[container][srcIndex] != null && slots[destContainer][destIndex] == null)
		{
			slots[container][srcIndex].slot = (byte) srcIndex;
			slots[container][srcIndex].container = (byte) container;
		}
		else if (slots[container][srcIndex] == null && slots[destContainer][destIndex] != null)
		{
			slots[destContainer][destIndex].slot = (byte) destIndex;
			slots[destContainer][destIndex].container = (byte) destContainer;
		}
	}

	public final void moveItem(int container, int srcIndex, int destContainer, int destIndex)
	{
		int srcCount = getItemCount(container, srcIndex);
		int destCount = getItemCount(destContainer, destIndex);
		int max = getItem(destContainer, destIndex).getMaxStack();

		if (srcCount + destCount > max)
		{
			reduceSlot(destContainer, destIndex, max);
			reduceSlot(container, srcIndex, srcCount + destCount - max);
		}
		else
		{
			reduceSlot(destContainer, destIndex, srcCount + destCount);
			clearSlot(container, srcIndex);
		}
	}

	private void reduceSlot(int container, int index, int amount)
	{
		Item v = getItem(container, index);
		v.setQuantity(amount);
	}

	public final boolean addItem(Item item)
	{
		int count = item.getQuantity();
		int itemId = item.getId();
		byte[] updated = new byte[32];
		int count0 = 0;

		byte newSlot = this.findEmptySlot(0);

		if (item.type == 5)
		{
			int maxStack = item.getMaxStack();
			if (maxStack == 0)
				maxStack = (int) Player.getInstance().maxStack;

			Item[] slots = this.slots[0];

			for (byte j = 0; j < 32 && count != 0; j++)
			{
				Item curr = getItem(0, j);
				if (curr != null && curr.type == 5 && curr.getId() == itemId)
				{
					if (count + slots[j].getQuantity() <= maxStack)
					{
						slots[j].addQuantity(count);
						updated[count0] = j;
						count0++;
						count = 0;
						break;
					}

					count = count + slots[j].getQuantity() - maxStack;
					slots[j].setQuantity(maxStack);
					updated[count0] = j;
					count0++;
				}
			}

			if (newSlot >= 0 && count > 0)
			{ // Empty slot available and some items left
				Item equip = createStack(itemId, count);
				equip.container = 0;
				equip.slot = newSlot;

				putItem(equip);
			}
		}
		else if (newSlot != -1)
		{
			item.container = 0;
			item.slot = newSlot;

			putItem(item);
			updated[0] = newSlot;
			count0++;
		}

		Item[] updatedSlots = new Item[count0];
		for (int j = 0; j < count0; j++)
			updatedSlots[j] = getItem(0, updated[j]);

		Party.getInstance().updateMembers(updatedSlots, null);
		return true;
	}

	/** Places the item into the slot named by its container and slot index. */
	public final void putItem(Item item)
	{
		byte containerIndex = item.container;
		slots[containerIndex][item.slot] = item;

		counts[containerIndex][item.slot] = item.getSlotState();

		if (item.cooldown != null && !item.cooldown.running)
			item.cooldown.running = true;
	}

	public final void activateSlot(int containerIndex)
	{
		EquipItem equip = (EquipItem) slots[2][containerIndex];

		switch (equip.type)
		{
		case 0:
			if (!isSpecialActive())
				Game.screen.setStatus(1);
			break;

		case 1:
			if (!isSpecialActive())
				Game.screen.setStatus(2);
			break;

		case 3:
			if (equip.isActive())
			{
				Game.screen.setStatus(2);
				Game.screen.setStatus(3);
				Game.screen.setStatus(0);
			}
			break;

		default:
			break;
		}

		getInstance().clearSlot(2, containerIndex);
	}

	private boolean isSpecialActive()
	{
		EquipItem equip = (EquipItem) slots[2][3];
		if (equip != null)
			return equip.isActive();
		else
			return false;
	}

	public final boolean isExcluded(StackItem item)
	{
		if (exclusiveIds != null)
		{
			for (int i = 0; i < exclusiveIds.length; i++)
				if (item.template.code == exclusiveIds[i])
					return true;
			return false;
		}
		return false;
	}

	// Item effects
	public final void applyEffect(Item lood, DataInputStream in) throws IOException
	{
		Player player = Player.getInstance();
		if (lood.type == 5)
		{
			StackItem equip = (StackItem) lood;
			switch (equip.effect)
			{
			case 22:
				player.mood += equip.value;
				short max = player.getComputedStat(11);
				if (player.mood > max)
					player.mood = max;

				UiManager.getInstance().statusPanel.repaint();
				break;

			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
				byte statTarget = 0;
				switch (equip.effect)
				{
				case 41:
					statTarget = 0;
					break;
				case 42:
					statTarget = 1;
					break;
				case 43:
					statTarget = 2;
					break;
				case 44:
					statTarget = 3;
					break;
				case 45:
					statTarget = 4;
					break;
				case 46:
					statTarget = 5;
					break;
				}

				Game.dataBytes[statTarget] += (byte) equip.bonus;
				Game.dataValues[statTarget] = (byte) equip.value;
				if (Game.dataBytes[statTarget] > 99)
					Game.dataBytes[statTarget] = 99;
				break;

			case 49:
				player.addGold(equip.value);
				break;

			case 50:
				player.addSupplies(equip.value);
				break;

			case 52:
				player.addMood(true, equip.value);
				break;

			case 58:
				Game.lockedFlag = false;
				Game.lockedAmount = 0;
				Game.lockedLimit = equip.value;
				break;

			case 60:
				player.spendAttributePoints(0, equip.value);
				break;

			case 61:
				player.spendAttributePoints(1, equip.value);
				break;

			case 59:
				player.spendAttributePoints(2, equip.value);
				break;

			case 55:
				int num = equip.value;
				int j = 0;

				int container = 40;

				for (int index = 0; index < container && j < num; index++)
					if (counts[1][index] == 1)
					{
						counts[1][index] = 0;
						j++;
					}
				break;

			case 54:
				num = equip.value;
				j = 0;

				container = 32;

				for (int index = 0; index < container && j < num; index++)
					if (counts[0][index] == 1)
					{
						counts[0][index] = 0;
						j++;
					}
				break;

			case 63:
				player.startExtraTimer(equip.value);

			case 53:
			case 64:
				logActions(lood, in);
				break;

			case 62:
				if (consumeAmount(equip.template.amount, equip.template.itemId))
				{
					logActions(lood, in);
				}
				else
					Game.showError(((TextResource) ResourceManager.getInstance().get((byte) 15, 42, true)).text);
				break;

			default:
				break;
			}

			if (equip.effect != 53 && equip.effect != 62 && equip.effect != 64 && equip.effect != 63)
			{
				byte index = equip.slot;
				if (equip.getQuantity() > 1)
					equip.setQuantity(equip.getQuantity() - 1);
				else
					clearSlot(lood.container, lood.slot);

				Item[] l = new Item[1];
				for (int o = 0; o < l.length; o++)
					l[o] = getItem(0, index);

				Party.getInstance().updateMembers(l, null);
			}
			Party.getInstance().updateMembers(new Item[]
							{ lood }, null);
		}
	}

	/** Sends the confirmation for the first pending item once it is flagged. */
	public final void processPending()
	{
		if (pendingItems.size() > 0)
		{
			Item item0 = (Item) pendingItems.elementAt(0);
			boolean replace = ((Boolean) pendingFlags.elementAt(0)).booleanValue();

			if (replace)
			{
				java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				try
				{
					Game.writeByte(dos, item0.container);
					Game.writeByte(dos, item0.slot);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				Connection.sendPacket(1567, bos.toByteArray());

				if (item0.container == 2)
				{
					activateSlot(item0.slot);
					Player.getInstance().recalculateStats(1);
				}
				else
					clearSlot(item0.container, item0.slot);

				pendingItems.removeElementAt(0);
				pendingFlags.removeElementAt(0);
			}
		}
	}

	private void logActions(Item use, DataInputStream in) throws IOException
	{
		Item lood;

		if (use.getQuantity() > 1)
			use.setQuantity(use.getQuantity() - 1);
		else
			clearSlot(use.container, use.slot);

		byte items = Game.readByte(in);
		ResourceManager.getInstance().get((byte) 15, 40, true);
		String message = new StringBuffer().append(Game.screen.cursorRow).append(((TextResource) ResourceManager.getInstance().get((byte) 15, 41, true)).text).append(":").toString();

		for (int j = 0; j < items; j++)
		{
			byte step = Game.readByte(in);
			int itemId = Game.readInt(in);
			String name;

			int seq;
			switch (step)
			{
			case 5:
				StackItem so = createStack(itemId, Game.readValue(in));
				name = so.template.name;
				lood = so;
				break;

			default:
				seq = Game.readInt(in);
				byte lv = Game.readByte(in);
				byte luk = Game.readByte(in);

				int maxDur;
				if ((maxDur = Game.readInt(in)) == 0)
					lood = createItem(itemId, new int[]
									  { lv, luk });
				else
					lood = createItem(itemId, new int[]
										{ lv, luk, maxDur });
				((EquipItem) lood).serial = seq;
				name = ((EquipItem) lood).template.displayName;
				break;
			}

			if (j == (items - 1))
				message = new StringBuffer().append(message).append(lood.getQuantity()).append("").append(name).append(" .").toString();
			else
				message = new StringBuffer().append(message).append(lood.getQuantity()).append("").append(name).append(" , ").toString();

			addItem(lood);
		}

		Game.showMessage(message);
	}

	public final boolean useItem(int containerIndex, int itemAmount)
	{
		Item item = getItem(containerIndex, itemAmount);
		if (item == null || item.cooldown == null)
			return false;
		Item equip = item;
		equip.cooldown.update();

		if (equip.cooldown.remaining == 0L)
		{ // If the equip cooldown time is 0, then
			Item lood = equip;
			Inventory inventory = this;
			int l = inventory.pendingItems.size();
			boolean ok = true;
			for (int i = 0; i < l; i++)
				if (lood == (Item) inventory.pendingItems.elementAt(i))
				{
					ok = false;
					break;
				}
			if (!ok)
				return false;

			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try
			{
				Game.writeByte(dos, equip.container);
				Game.writeByte(dos, equip.slot);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			Connection.sendPacket(1557, bos.toByteArray()); // Try to use this item

			pendingItems.addElement(equip);
			pendingFlags.addElement(new Boolean(false));

			return true;
		}
		return false;
	}

	public final boolean hasAnyOfCategory(int categoryIndex)
	{
		boolean has = false;
		int length = 0;
		switch (categoryIndex)
		{
		case 0:
			length = 32;
			break;
		case 1:
			length = 40;
			break;
		case 2:
			length = 4;
			break;
		default:
			break;
		}
		for (int j = 0; j < length; j++)
			if (useItem(categoryIndex, j))
				has = true;

		return has;
	}

	/** Moves the equipment in the given bag slot into the equip slot for its type. */
	public final void useSlot(int keyIndex, int channel)
	{
		int index = channel;

		EquipItem equip = (EquipItem) slots[0][index];
		if (equip.type > 3)
			return;
		if (equip.needsReset())
			equip.setState((byte) 2);

		swapSlots(0, channel, 2, equip.type);

		switch (equip.type)
		{
		case 0:
			if (!isSpecialActive())
			{
				Game.statusValues[0] = equip.template.spriteId;
				Game.statusValues[1] = equip.template.spriteIndex;
				Game.screen.setStatusWith(3, Game.statusValues);
			}
			break;

		case 1:
			if (!isSpecialActive())
			{
				Game.statusValues[0] = equip.template.spriteId;
				Game.statusValues[1] = equip.template.spriteIndex;
				Game.screen.setStatusWith(2, Game.statusValues);
			}
			break;

		case 3:
			if (equip.isActive())
				Game.screen.showItemDetail(equip); // Show item details
			break;

		default:
			break;
		}
	}

	/** Returns 1 if the stacks with this id lack room for the amount, else 0. */
	public final int measureShortfall(int i, int id)
	{
		int b = 0;
		int j = 0;

		Item[] items;
		int length;

		int i1 = i;

		items = slots[0];
		length = items.length;

		for (j = 0; j < length; j++)
		{
			Item equip = items[j];
			if (equip == null)
				continue;
			if (!(equip).isEquip() && equip.getId() == id)
			{
				i1 -= equip.getMaxStack() - equip.getQuantity();
				if (i1 <= 0)
					break;
			}
		}
		if (i1 > 0)
		{
			b = 1;
		}
		return b;
	}

	public final int sumById(int id)
	{
		int total = 0;
		for (int j = 0; j < 32; j++)
		{
			Item item = getItem(0, j);
			if (item != null && item.type == 5)
			{
				StackItem equip = (StackItem) item;
				if (equip.getId() == id)
					total += equip.getQuantity();
			}
		}
		return total;
	}

	public final boolean consumeOneOfType(int code)
	{
		boolean result = false;
		for (int slot = 0; slot < 32; slot++)
		{
			Item item = getItem(0, slot);
			if (item == null || item.type != 5)
				continue;
			StackItem equip = (StackItem) item;
			if (equip.effect != code)
				continue;
			if (equip.getQuantity() > 1)
			{
				equip.removeQuantity(1);
			}
			else
			{
				clearSlot(0, slot);
			}
			result = true;
			break;
		}
		return result;
	}

	/** Total quantity of stacks with this effect code. */
	public final int sumByCategory(int id)
	{
		int j = 0;

		Item lood;

		for (int i = 0; i < 32; i++)
		{
			lood = getItem(0, i);

			if (lood != null)
			{
				if (lood.type == 5)
				{
					if (((StackItem) lood).effect == id)
					{
						j += ((StackItem) lood).getQuantity();
					}
				}
			}
		}

		return j;
	}

	/** Total quantity of items with this id and kind. */
	public final int countMatching(boolean isEquip, int i1)
	{
		Item[] items = slots[0];
		int total = 0;

		for (int j = 0; j < items.length; j++)
		{
			Item equip = items[j];
			if (equip != null && equip.isEquip() == isEquip && equip.getId() == i1)
				total += equip.getQuantity();
		}

		return total;
	}

	public final boolean consumeAmount(int toDebit, int itemId)
	{
		boolean success = false;
		if (sumById(itemId) >= toDebit)
		{
			int remaining = toDebit;
			while (remaining > 0)
			{

				Item current = null;
				for (int k = 0; k < 32; k++)
				{
					Item item = getItem(0, k);
					if (item == null || item.type != 5)
						continue;
					StackItem stack = (StackItem) item;
					if (stack.getId() == itemId)
					{
						current = stack;
						break;
					}
				}
				int stackCount = current.getQuantity();
				if (stackCount > remaining)
				{
					current.setQuantity(stackCount - remaining);
					remaining = 0;
					continue;
				}
				clearSlot(0, current.slot);
				remaining -= stackCount;
			}
			success = true;
		}

		return success;
	}

	// Card / equip specific
	public final void refreshSlot(int container, int index)
	{
		Item equip = getItem(container, index);
		if (equip != null && equip.isEquip())
		{

			((EquipItem) equip).restore();

			Player.getInstance().recalculateStats(1);
		}
	}

	// Group / category selection
	public final void selectGroup(int groupIndex)
	{
		currentEntries = entryTable[groupIndex];
		currentName = entryNames[groupIndex];
	}

	public final void loadNames(DataInputStream in)
	{
		try
		{
			byte groupCount = Game.readByte(in);
			entryTable = new GroupEntry[groupCount][];
			entryNames = new String[groupCount];

			for (int i = 0; i < groupCount; i++)
			{
				entryNames[i] = Game.readString(in);

				byte itemCount = Game.readByte(in);
				entryTable[i] = new GroupEntry[itemCount];

				for (int j = 0; j < itemCount; j++)
					entryTable[i][j] = new GroupEntry(in);
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final void loadSlots(DataInputStream in)
	{
		try
		{
			int i = Game.readByte(in);
			int count = Game.readByte(in);

			byte[] c = new byte[counts[i].length];
			Item[] t = new Item[slots[i].length];

			int j = 0;

			for (; j < count; j++)
			{
				int index = 0;

				switch ((index = Game.readByte(in)))
				{
				case 5:
					t[j] = createStack(Game.readInt(in), Game.readValue(in));
					t[j].container = (byte) i;
					t[j].slot = (byte) j;
					c[j] = t[j].getSlotState();
					break;
				default:
					int fromIndex = Game.readByte(in);

					t[j] = slots[i][fromIndex];
					t[j].slot = (byte) j;

					c[j] = t[j].getSlotState();

					break;
				}
			}

			for (; j < c.length; j++)
			{
				int index = counts[i][j];

				if (index == 1)
					c[j] = (byte) 1;
				else
					c[j] = 0;
			}

			for (int z = 0; z < counts[i].length; z++)
				if (counts[i][z] == 5)
					slots[i][z].release();

			slots[i] = t;
			counts[i] = c;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	public final void clearAll()
	{

		this.slots = new Item[4][];
		this.counts = new byte[4][];

		this.slots[0] = new Item[32];
		this.counts[0] = new byte[32];

		this.slots[1] = new Item[40];
		this.counts[1] = new byte[40];

		this.slots[2] = new Item[4];
		this.counts[2] = new byte[4];

		this.slots[3] = new Item[1];
		this.counts[3] = new byte[1];

	}

	public final void refreshAll()
	{

		for (int i = 0; i < 32; i++)
			refreshSlot(0, i);

		for (int i = 0; i < 4; i++)
			refreshSlot(2, i);
	}

	public final void resetFlags()
	{
		int container = 0;

		Item[] items = slots[container];
		for (int j = 0; j < 32; j++)
		{
			Item a = items[j];
			if (a != null)
			{
				a.priority = 0;
				a.enabled = true;
			}
		}

	}

	public final void releaseCache(boolean keep)
	{
		if (!keep)
		{
			if (currentEntries != null)
			{
				for (int i = 0; i < currentEntries.length; i++)
					if (currentEntries[i] != null)
						currentEntries[i].dispose();
			}
			currentName = null;
		}
		currentEntries = null;
	}

	/** Builds the equipment and stack grids and the two panels, or re-adds them if built. */
	public final void buildPanels()
	{
		UiManager ui = UiManager.getInstance();
		if (firstGrid != null)
		{
			ui.desktop.add(firstGrid);
			ui.desktop.add(secondGrid);
			ui.desktop.add(this.panelA);
			ui.desktop.add(panelB);
			return;
		}

		Layout layout = LayoutStore.getInstance().layout;
		int[] rect = new int[4];

		layout.getRect(12, 0, rect);
		firstGrid = new ItemGrid((byte) 40, rect[2], rect[3], rect[0], rect[1], 20, 5, 8, 0, 0, 15, 15, 2, new short[]
						{ 2, 2, 1, 1, 0 }, true, true);

		layout.getRect(12, 1, rect);
		secondGrid = new ItemGrid((byte) 61, rect[2], rect[3], rect[0], rect[1], 20, 5, 8, 0, 0, 15, 15, 2, new short[]
						{ 3, 3, 0, 0, 1 }, true, true);

		layout.getRect(12, 2, rect);
		this.panelA = new InfoPanel((byte) 0, rect[2], rect[3], rect[0], rect[1], 20, new short[]
						{ 0, 0, 3, 3, 2 }, "", true, true);

		firstGrid.cells = new Item[firstGrid.rows * firstGrid.columns];
		secondGrid.cells = new Item[secondGrid.rows * secondGrid.columns];

		// Placeholder cell at the start of the equipment grid
		EquipItem placeholder = new EquipItem(1, null);
		placeholder.slot = -2;
		firstGrid.setCell(firstGrid.count, placeholder);
		firstGrid.count++;

		Item[] items = slots[0];
		byte mode = UiManager.getInstance().settings.mode;
		for (int j = 0; j < 32; j++)
		{
			Item item = items[j];
			if (item == null)
				continue;

			switch (item.getSlotState())
			{
			case 2:
			{
				StackItem stack = (StackItem) item;
				if (stack.usage != 1 && stack.usage != 3)
					break;
				secondGrid.setCell(secondGrid.count, item);
				item.basePriority = item.level;
				byte priority = stack.template.priority;
				if (mode == 2 && priority > 0)
				{
					item.basePriority = stack.template.priority;
					applyPriority(item);
				}
				if (isExcluded(stack))
					item.enabled = false;
				secondGrid.count++;
				break;
			}
			case 4:
			{
				EquipItem equip = (EquipItem) item;
				equip.selected = false;
				firstGrid.setCell(firstGrid.count, item);
				item.enabled = equip.canUse(3);
				item.basePriority = item.level;
				byte priority = equip.template.priority;
				if (mode == 2 && priority > 0)
				{
					item.basePriority = priority;
					applyPriority(item);
				}
				firstGrid.count++;
				break;
			}
			default:
				break;
			}
		}

		ui.desktop.add(firstGrid);
		ui.desktop.add(secondGrid);
		ui.desktop.add(this.panelA);

		layout.getRect(12, 3, rect);
		panelB = new InfoPanel((byte) 1, rect[2], rect[3], rect[0], rect[1], 20, new short[]
						{ 1, 1, 2, 2, 3 }, "", true, true);
		ui.desktop.add(panelB);
	}

	// ======================================================================
	// Item Usage / Gameplay Logic
	// ======================================================================

	private static void applyPriority(Item a)
	{
		if (!Game.combineEnabled)
			return;
		a.priority = a.basePriority;
		if (a.priority > 0)
			a.enabled = false;
	}

	public final void updatePriority(Item a)
	{
		int container = 0;
		Item[] items = slots[container];

		if (!Game.combineEnabled)
			return;

		int type = 0, tab = 0;
		byte techLevel = 0;
		int j = 0;
		if ((type = a.getSlotState()) == 4)
		{
			if (a.slot == -2)
			{
				a.priority = 0;

			}
			else
			{
				tab = ((EquipItem) a).template.groupId;
				if (tab == 0)
				{
					a.priority = (byte) (a.level + 1);
				}
				else
				{
					for (; j < 32; j++)
					{
						Item b = items[j];
						if (b == null || b.getSlotState() != 4 || ((EquipItem) b).template.groupId != tab)
							continue;
						techLevel = b.level > a.level ? (byte) (a.level + 1) : (byte) (b.level + 1);

						if (techLevel > b.basePriority + 1)
						{
							b.basePriority = b.level;
						}
						if (techLevel > b.priority)
						{
							b.priority = techLevel;
							if (a.priority > 0)
								a.enabled = false;
						}

					}
				}
			}
		}
		else
		{
			type = (short) ((StackItem) a).template.typeId;
			for (; j < 32; j++)
			{
				Item b = items[j];
				if (b == null || b.getSlotState() != 2 || ((StackItem) b).template.typeId != type)
					continue;
				techLevel = b.level > a.level ? (byte) (a.level + 1) : (byte) (b.level + 1);

				if (techLevel > b.basePriority + 1)
				{
					b.basePriority = b.level;
				}
				if (techLevel > b.priority)
				{
					b.priority = techLevel;
					if (a.priority > 0)
						a.enabled = false;
				}
			}
		}
	}

	public final void loadInventory(DataInputStream inventorydata) throws IOException
	{
		for (int j = 0; j < 4; j++)
		{
			byte flags = Game.readByte(inventorydata);

			for (int i = 0; i < 8; i++)
				setCount(0, (j << 3) + i, (byte) (flags >>> 7 - i & 0x1));
		}

		// ==== Items ====

		byte items = Game.readByte(inventorydata);
		for (int l = 0; l < items; l++)
		{
			Item a = readItem(inventorydata);
			a.container = 0;
			putItem(a);
		}

		PartyMember[] cards = Party.getInstance().getMembers();
		if (cards == null)
			return;

		for (int i1 = 0; i1 < cards.length; i1++)
		{
			PartyMember ag = cards[i1];
			ag.resetStats();
			ag.applyState((byte) 2);
			ag.updateStats();
		}
	}

	public final void loadOtherInventory(DataInputStream items) throws IOException
	{
		for (int j = 0; j < 5; j++)
		{
			byte flags = Game.readByte(items);

			for (int i = 0; i < 8; i++)
				setCount(1, (j << 3) + i, (byte) (flags >>> 7 - i & 0x1));
		}

		{
			byte items0 = Game.readByte(items);
			for (int l = 0; l < items0; l++)
			{
				Item a = readItem(items);
				a.container = 1;
				putItem(a);
			}
		}
	}

	public static Item readItem(DataInputStream in) throws IOException
	{
		byte tab = Game.readByte(in);
		byte slot = Game.readByte(in);
		byte flag = Game.readByte(in);

		Item item = null;

		int cooldown = Game.readInt(in);
		switch (tab)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 6:
		case 7:
		case 8:
			item = new EquipItem(in, tab);
			break;

		case 5:
			item = new StackItem(in, tab);
			break;

		default:
			break;
		}
		if (item != null)
		{
			item.slot = slot;
			item.flags = flag;

			if (cooldown != -1)
				item.cooldown = new Cooldown(cooldown, false, true);
		}

		return item;
	}

	/** Moves the equipped item back into the first free bag slot. */
	public final void unequip(int index)
	{
		byte freeSlot = getInstance().findEmptySlot(0);
		EquipItem equip = (EquipItem) slots[2][index];
		getInstance().swapSlots(2, index, 0, freeSlot);

		switch (equip.type)
		{
		case 0:
			if (!isSpecialActive())
				Game.screen.setStatus(1);
			break;

		case 1:
			if (!isSpecialActive())
				Game.screen.setStatus(2);
			break;

		case 3:
			if (equip.isActive())
			{
				Game.screen.setStatus(2);
				Game.screen.setStatus(3);
				Game.screen.setStatus(0);
			}
			break;

		default:
			break;
		}

		Party.getInstance().updateMembers(new Item[]
						{ getInstance().getItem(0, freeSlot) }, null);
	}

}
