/*
 * Keeps the player's item containers as two index-aligned arrays, one of item references and one
 * of per-slot state bytes, and applies server streams and local actions to them. The loaders fill
 * containers from bit-flag bytes followed by item records parsed by readItem. addItem, moveItem,
 * swapSlots and consumeAmount change slots locally, and several of them report the touched items
 * to PartyManager. Using an item is a queued exchange: useItem sends a request and appends the
 * item with a false flag, confirmPending flags matching entries when the server answers, and
 * processPending then finishes only the head of the queue. buildPanels copies bag contents into
 * two grid widgets, and updatePriority spreads cooldowns across related bag items.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Inventory
{

	// Construction / singleton
	private static Inventory instance;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards;
	 * activateSlot and unequip go through it rather than through this.
	 */
	public static Inventory getInstance()
	{
		if (instance == null)
			instance = new Inventory();
		return instance;
	}

	// Core inventory data
	private InventoryItem[][] slots;
	/**
	 * State byte per slot, aligned with slots. 0 means empty, and 1 comes from the loaders' bit
	 * flags. putItem and loadSlots store the item's category here, so values such as 2, 4 and 5
	 * also occur.
	 */
	private byte[][] counts;

	// Pending items
	public Vector pendingItems;
	/**
	 * Element i is a Boolean that becomes true when the server confirms pendingItems element i.
	 * Both vectors are appended and removed together so their indexes stay aligned.
	 */
	public Vector pendingFlags;

	// Sorting / categories
	private SkillSlot[][] entryTable;
	/**
	 * Entries of the group picked by selectGroup; releaseCache can dispose them.
	 */
	public SkillSlot[] currentEntries;
	public String currentName;
	/**
	 * Group names read by loadNames, indexed the same way as entryTable.
	 */
	public String[] entryNames;
	public int selectedIndex;

	// Grids and panels
	public GridMenu weaponGrid;
	/**
	 * buildPanels fills itemGrid with bag stacks and weaponGrid with bag equipment plus a leading
	 * placeholder.
	 */
	public GridMenu itemGrid;
	public ScrollingText panelA;
	public ScrollingText panelB;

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
		weaponGrid = null;
		itemGrid = null;
		panelA = null;
		panelB = null;

		// The row index is the container number. Loops elsewhere hard-code 32, 40 and 4, so these
		// sizes must stay in step with them and with capacityOf.
		this.slots = new InventoryItem[4][];
		this.counts = new byte[4][];

		// Container capacities: 32, 40, 4 and 1 slots
		this.slots[0] = new InventoryItem[32];
		this.counts[0] = new byte[32];

		this.slots[1] = new InventoryItem[40];
		this.counts[1] = new byte[40];

		this.slots[2] = new InventoryItem[4];
		this.counts[2] = new byte[4];

		this.slots[3] = new InventoryItem[1];
		this.counts[3] = new byte[1];
	}

	// ======================================================================
	// Utility helpers
	// ======================================================================

	public static int capacityOf(int container)
	{
		// Container 3 and any unknown number fall to -1, which makes loops bounded by this value
		// run zero times.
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

	public final InventoryItem[] getSlots(int container)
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
		// Returns the item's charge, which is the quantity for stacks. An empty cell gives null
		// from getItem, so callers such as moveItem must pass occupied slots only.
		return getItem(container, index).getCharge();
	}

	public final int getItemId(int container, int index)
	{
		// State 2 marks a stack, so the item is cast to ItemStack. Any other state is cast to
		// EquipmentItem.
		if (getCount(container, index) == 2)
		{
			ItemStack a = (ItemStack) getItem(container, index);
			return a.getTemplateId();
		}
		EquipmentItem v = (EquipmentItem) getItem(container, index);
		return v.getTemplateId();
	}

	/** Returns the first stack slot with this id that still has room, else -1. */
	public final int findSlotWith(int container, int count, int id)
	{
		// Reads the 32 bag slots in order and returns the first index whose state is 2, whose
		// template id matches and whose charge is below its max. With id 7 stacks at slot 3
		// (20/20) and slot 9 (5/20), the result is 9.
		int capacity = capacityOf(0);

		if (0 < capacityOf(0))
		{
			for (int i = 0; i < capacity; i++)
				if (counts[0][i] == 2 && slots[0][i].getTemplateId() == id && slots[0][i].getCharge() < slots[0][i].getMaxCharge())
					return i;

			return -1;
		}
		return -1;
	}

	public final int getRepairCost(int container, int index)
	{
		InventoryItem v = getItem(container, index);

		// Empty slots and non-equipment items cost 0.
		if (v != null && v.isEquipment())
		{
			return ((EquipmentItem) v).getRepairCost();
		}
		return 0;
	}

	public final byte countEmpty(int container)
	{
		int capacity = capacityOf(0);

		byte count = 0;

		// Counts the bag cells in state 0. A cell in state 1 is not counted even when it holds no
		// item.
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
		if (getCount(container, index) == 2)
			return true;
		else
			return false;
	}

	public final boolean isPartial(int container, int index)
	{
		// State 1 is set by the bit flags in loadInventory and loadOtherInventory. applyEffect
		// codes 54 and 55 reset it to 0.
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
	public static boolean canCombine(InventoryItem item, InventoryItem target)
	{
		// Kind 5 is the stack kind. Only a same-id stack dropped onto a full target is refused;
		// null on either side is allowed. For example, id 7 onto 20/20 of id 7 gives false, while
		// onto 19/20 it gives true.
		if (item != null && target != null && item.kind == 5 && target.kind == 5 && item.getTemplateId() == target.getTemplateId()
				&& target.getCharge() == target.getMaxCharge())
			return false;
		return true;
	}

	public final InventoryItem getItem(int container, int index)
	{
		// An index at or past the container length returns null instead of throwing; a negative
		// index still throws.
		if (index < slots[container].length)
			return slots[container][index];
		else
			return null;
	}

	// Searching / matching
	public final byte findEmptySlot(int container)
	{
		int capacity = capacityOf(container);

		// Returns the first index whose state byte is 0, or -1 when none is found or the container
		// has no capacity.
		for (byte j = 0; j < capacity; j++)
			if (isEmpty(container, j))
				return j;

		return -1;
	}

	// Item creation helpers
	public static EquipmentItem createItem(int itemId, int[] overrides)
	{
		return new EquipmentItem(itemId, overrides);
	}

	public static EquipmentItem createSimpleItem(int itemId)
	{
		return new EquipmentItem(itemId, null);
	}

	public static ItemStack createStack(int itemId, int amount)
	{
		return new ItemStack(itemId, amount);
	}

	// Item manipulation
	public final void clearSlot(int container, int index)
	{
		// The item is released before its reference is dropped. The state is zeroed in every case,
		// so findEmptySlot sees the cell as free afterwards.
		if (slots[container][index] != null)
		{
			slots[container][index].release();
			slots[container][index] = null;
		}
		counts[container][index] = 0;
	}

	public final void swapSlots(int container, int srcIndex, int destContainer, int destIndex)
	{
		// The state bytes swap first, then the references. Each moved item's own slot and
		// container fields are then fixed, because putItem, processPending and consumeAmount
		// address cells through those fields.
		byte temp = counts[container][srcIndex];
		counts[container][srcIndex] = counts[destContainer][destIndex];
		counts[destContainer][destIndex] = temp;

		InventoryItem item = slots[container][srcIndex];
		slots[container][srcIndex] = slots[destContainer][destIndex];
		slots[destContainer][destIndex] = item;

		if (slots[container][srcIndex] != null && slots[destContainer][destIndex] != null)
		{
			// When both cells are occupied, the two items exchange their stored slot numbers, and
			// each container field is set from the cell it now sits in.
			byte slotId = slots[container][srcIndex].slot;
			slots[container][srcIndex].slot = slots[destContainer][destIndex].slot;
			slots[destContainer][destIndex].slot = slotId;

			slots[container][srcIndex].container = (byte) container;
			slots[destContainer][destIndex].container = (byte) destContainer;
		}
		else if (slots[container][srcIndex] != null && slots[destContainer][destIndex] == null)
		{
			// When only one side is occupied, that item's slot number is written from the index it
			// now occupies.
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
		// Both cells must hold items, and the destination's max charge is the cap. With max 20, a
		// source of 15 and a destination of 10, the total 25 exceeds the cap: the destination
		// becomes 20 and the source keeps 5. With a source of 6, the destination becomes 16 and
		// the source is cleared.
		int srcCount = getItemCount(container, srcIndex);
		int destCount = getItemCount(destContainer, destIndex);
		int max = getItem(destContainer, destIndex).getMaxCharge();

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
		// Sets the charge to the given amount. moveItem uses this both to fill the destination and
		// to leave the remainder in the source.
		getItem(container, index).setCharge(amount);
	}

	public final boolean addItem(InventoryItem item)
	{
		// Stacks (kind 5) first top up same-id stacks in bag order, and any leftover starts a new
		// stack in the first empty slot. Other items go straight into the first empty slot.
		// Indexes of changed cells are collected and their items passed to
		// PartyManager.updateMembers.
		int count = item.getCharge();
		int itemId = item.getTemplateId();
		byte[] updated = new byte[32];
		int count0 = 0;

		// The empty slot is found before any topping up, and only a new item placed in it uses it.
		byte newSlot = this.findEmptySlot(0);

		if (item.kind == 5)
		{
			int maxStack = item.getMaxCharge();
			// A max charge of 0 falls back to the player's stack limit.
			if (maxStack == 0)
				maxStack = PlayerState.getInstance().stackLimit;

			InventoryItem[] slots = this.slots[0];

			for (byte j = 0; j < 32 && count != 0; j++)
			{
				InventoryItem curr = getItem(0, j);
				if (curr != null && curr.kind == 5 && curr.getTemplateId() == itemId)
				{
					// The whole amount fits, so it is added and the loop ends. With max 20, an
					// existing 15 and an incoming 4, the stack becomes 19.
					if (count + slots[j].getCharge() <= maxStack)
					{
						slots[j].addCharge(count);
						updated[count0] = j;
						count0++;
						count = 0;
						break;
					}

					// The amount does not fit, so the stack is filled to max and the excess
					// carries on. Adding 8 to an existing 15 sets the stack to 20 and carries 3 to
					// the next match or a new stack.
					count = count + slots[j].getCharge() - maxStack;
					slots[j].setCharge(maxStack);
					updated[count0] = j;
					count0++;
				}
			}

			// A new stack is created only when an empty slot exists and some quantity remains
			// after topping up.
			if (newSlot >= 0 && count > 0)
			{ // Empty slot available and some items left
				InventoryItem equip = createStack(itemId, count);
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

		InventoryItem[] updatedSlots = new InventoryItem[count0];
		for (int j = 0; j < count0; j++)
			updatedSlots[j] = getItem(0, updated[j]);

		PartyManager.getInstance().updateMembers(updatedSlots, null);
		// Every path through this method returns true.
		return true;
	}

	/** Places the item into the slot named by its container and slot index. */
	public final void putItem(InventoryItem item)
	{
		// The item's own container and slot fields choose the cell, so callers set them before
		// calling. The state byte becomes the item's category.
		byte containerIndex = item.container;
		slots[containerIndex][item.slot] = item;

		counts[containerIndex][item.slot] = item.getCategory();

		// A stopped cooldown timer is started when the item is placed.
		if (item.timer != null && !item.timer.running)
			item.timer.running = true;
	}

	public final void activateSlot(int containerIndex)
	{
		// Runs when the server confirms use of an equipped item. It refreshes the player part tied
		// to the item's kind: kinds 0 and 1 only while the item in equip slot 3 is inactive, and
		// kind 3 only while it is itself active. The equip slot is then cleared.
		EquipmentItem equip = (EquipmentItem) slots[2][containerIndex];

		switch (equip.kind)
		{
		case 0:
			if (!isSpecialActive())
				GameUtil.player.refreshPart(1);
			break;

		case 1:
			if (!isSpecialActive())
				GameUtil.player.refreshPart(2);
			break;

		case 3:
			if (equip.isActive())
			{
				GameUtil.player.refreshPart(2);
				GameUtil.player.refreshPart(3);
				GameUtil.player.refreshPart(0);
			}
			break;

		default:
			break;
		}

		getInstance().clearSlot(2, containerIndex);
	}

	private boolean isSpecialActive()
	{
		// Checks the item in equip slot 3; an empty slot counts as inactive.
		EquipmentItem equip = (EquipmentItem) slots[2][3];
		if (equip != null)
			return equip.isActive();
		else
			return false;
	}

	public final boolean isExcluded(ItemStack item)
	{
		// Linear search for the stack template's record id. A null list excludes nothing.
		if (exclusiveIds != null)
		{
			for (int i = 0; i < exclusiveIds.length; i++)
				if (item.template.getRecordId() == exclusiveIds[i])
					return true;
			return false;
		}
		return false;
	}

	// Item effects
	public final void applyEffect(InventoryItem item, DataInputStream in) throws IOException
	{
		PlayerState player = PlayerState.getInstance();
		// Only stacks (kind 5) have effects. The stack's type code picks the effect and
		// effectValue sets its size.
		if (item.kind == 5)
		{
			ItemStack equip = (ItemStack) item;
			switch (equip.type)
			{
			case 22:
				// Heals and caps at computed stat 11. With hp 90, an effect of 30 and a cap of
				// 100, hp ends at 100.
				player.hp += equip.effectValue;
				short max = player.getComputedStat(11);
				if (player.hp > max)
					player.hp = max;

				GameCanvas.getInstance().gameScreen.refresh();
				break;

			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
				// Codes 41 to 46 map to indexes 0 to 5 of the GameUtil data arrays. The count is
				// added and capped at 99, and the value is replaced.
				byte statTarget = 0;
				switch (equip.type)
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

				GameUtil.dataBytes[statTarget] += (byte) equip.effectCount;
				GameUtil.dataValues[statTarget] = (byte) equip.effectValue;
				if (GameUtil.dataBytes[statTarget] > 99)
					GameUtil.dataBytes[statTarget] = 99;
				break;

			case 49:
				player.addGold(equip.effectValue);
				break;

			case 50:
				player.addSupplies(equip.effectValue);
				break;

			case 52:
				player.addHp(true, equip.effectValue);
				break;

			case 58:
				GameUtil.lockedFlag = false;
				GameUtil.lockedAmount = 0;
				GameUtil.lockedLimit = equip.effectValue;
				break;

			case 60:
				player.refundAttributePoints(0, equip.effectValue);
				break;

			case 61:
				player.refundAttributePoints(1, equip.effectValue);
				break;

			case 59:
				player.refundAttributePoints(2, equip.effectValue);
				break;

			case 55:
				int num = equip.effectValue;
				int j = 0;

				// Code 55 clears up to effectValue state-1 marks in container 1, lowest index
				// first; code 54 does the same for the bag. With effectValue 2 and marks at 3, 7
				// and 9, slots 3 and 7 are cleared.
				int container = 40;

				for (int index = 0; index < container && j < num; index++)
					if (counts[1][index] == 1)
					{
						counts[1][index] = 0;
						j++;
					}
				break;

			case 54:
				num = equip.effectValue;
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
				// There is no break here, so code 63 starts the timer and then also receives items
				// like codes 53 and 64.
				player.startExtraTimer(equip.effectValue);

			case 53:
			case 64:
				receiveItems(item, in);
				break;

			case 62:
				// Items are received only if consumeAmount can take atkBonus units of the stack
				// whose id is hpBonus. Otherwise a text record is shown as a caption.
				if (consumeAmount(equip.template.atkBonus, equip.template.hpBonus))
				{
					receiveItems(item, in);
				}
				else
					GameUtil.showCaption(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 42, true)).value);
				break;

			default:
				break;
			}

			// Codes routed through receiveItems already spent one charge there, so only the other
			// codes are decremented here.
			if (equip.type != 53 && equip.type != 62 && equip.type != 64 && equip.type != 63)
			{
				byte index = equip.slot;
				// One charge is spent, or the slot is cleared at the last charge. The bag cell at
				// the item's old slot index is then reported.
				if (equip.getCharge() > 1)
					equip.setCharge(equip.getCharge() - 1);
				else
					clearSlot(item.container, item.slot);

				InventoryItem[] l = new InventoryItem[1];
				for (int o = 0; o < l.length; o++)
					l[o] = getItem(0, index);

				PartyManager.getInstance().updateMembers(l, null);
			}
			// The item itself is reported as well, even when it has just been cleared from its
			// slot.
			PartyManager.getInstance().updateMembers(new InventoryItem[]
							{ item }, null);
		}
	}

	/** Sends the confirmation for the first pending item once it is flagged. */
	public final void processPending()
	{
		// Only the head of the queue is handled. If the head is not yet flagged, nothing happens
		// even when later entries are flagged, so completions follow request order. One entry is
		// finished per call.
		if (pendingItems.size() > 0)
		{
			InventoryItem item0 = (InventoryItem) pendingItems.elementAt(0);
			boolean replace = ((Boolean) pendingFlags.elementAt(0)).booleanValue();

			if (replace)
			{
				java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				try
				{
					// The payload is the container byte then the slot byte, sent as message 1567,
					// the same shape as the useItem request.
					GameUtil.writeByteValue(dos, item0.container);
					GameUtil.writeByteValue(dos, item0.slot);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				Network.send(1567, bos.toByteArray());

				// Equipped items go through activateSlot and a stats recalculation; items in other
				// containers are simply cleared.
				if (item0.container == 2)
				{
					activateSlot(item0.slot);
					PlayerState.getInstance().recalculateStats(1);
				}
				else
					clearSlot(item0.container, item0.slot);

				pendingItems.removeElementAt(0);
				pendingFlags.removeElementAt(0);
			}
		}
	}

	/** 0x8615 {u8 container, u8 slot}: the server agrees the pending item has run out; it is confirmed and dropped. */
	public final void confirmPending(DataInputStream in) throws IOException
	{
		// Every queued item matching the container and slot is flagged, not just the first, before
		// processPending tries the head.
		byte container = GameUtil.readByteCounted(in);
		byte slot = GameUtil.readByteCounted(in);
		for (int i = 0; i < pendingItems.size(); i++)
		{
			InventoryItem item = (InventoryItem) pendingItems.elementAt(i);
			if (item.container == container && item.slot == slot)
				pendingFlags.setElementAt(new Boolean(true), i);
		}
		processPending();
	}

	private void receiveItems(InventoryItem source, DataInputStream in) throws IOException
	{
		InventoryItem received;

		// One charge of the source is spent first. Then a count byte and that many item records
		// are read, each added with addItem and appended to a single message.
		if (source.getCharge() > 1)
			source.setCharge(source.getCharge() - 1);
		else
			clearSlot(source.container, source.slot);

		byte count = GameUtil.readByteCounted(in);
		SlotStore.getInstance().getEntry((byte) 15, 40, true);
		String message = new StringBuffer().append(GameUtil.player.label).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 41, true)).value).append(":").toString();

		for (int j = 0; j < count; j++)
		{
			byte kind = GameUtil.readByteCounted(in);
			int itemId = GameUtil.readIntCounted(in);
			String name;

			int instanceId;
			switch (kind)
			{
			// A kind 5 record is an id then a quantity. Other kinds read an id, instance id, grade
			// byte, layout byte and a seed int; a seed of 0 gives a two-value override array, and
			// any other seed gives three values.
			case 5:
				ItemStack stack = createStack(itemId, GameUtil.readIntCounted(in));
				name = stack.template.name;
				received = stack;
				break;

			default:
				instanceId = GameUtil.readIntCounted(in);
				byte grade = GameUtil.readByteCounted(in);
				byte layout = GameUtil.readByteCounted(in);

				int seed;
				if ((seed = GameUtil.readIntCounted(in)) == 0)
					received = createItem(itemId, new int[]
									  { grade, layout });
				else
					received = createItem(itemId, new int[]
										{ grade, layout, seed });
				((EquipmentItem) received).instanceId = instanceId;
				name = ((EquipmentItem) received).staticEntry.nameText;
				break;
			}

			// The last item ends the message with " ." and earlier ones end with " , ". Each piece
			// is the quantity followed by the name.
			if (j == (count - 1))
				message = new StringBuffer().append(message).append(received.getCharge()).append("").append(name).append(" .").toString();
			else
				message = new StringBuffer().append(message).append(received.getCharge()).append("").append(name).append(" , ").toString();

			addItem(received);
		}

		GameUtil.addYellowMessage(message);
	}

	public final boolean useItem(int containerIndex, int index)
	{
		InventoryItem item = getItem(containerIndex, index);
		// Only items with a cooldown timer can be used. The timer is ticked and a request is sent
		// only once it reaches zero.
		if (item == null || item.timer == null)
			return false;
		InventoryItem equip = item;
		equip.timer.tick();

		if (equip.timer.remainingMillis == 0L)
		{ // If the equip cooldown time is 0, then
			InventoryItem used = equip;
			Inventory inventory = this;
			int l = inventory.pendingItems.size();
			boolean ok = true;
			// Identity comparison keeps an item that is already queued from being requested twice.
			for (int i = 0; i < l; i++)
				if (used == (InventoryItem) inventory.pendingItems.elementAt(i))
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
				GameUtil.writeByteValue(dos, equip.container);
				GameUtil.writeByteValue(dos, equip.slot);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			Network.send(1557, bos.toByteArray()); // Try to use this item

			// The queue entry and its false flag are appended together so the indexes stay aligned
			// for confirmPending.
			pendingItems.addElement(equip);
			pendingFlags.addElement(new Boolean(false));

			return true;
		}
		return false;
	}

	public final boolean useAllIn(int container)
	{
		boolean has = false;
		int length = 0;
		// Lengths match capacityOf. Container 3 or an unknown number gives length 0 and returns
		// false. The result is true if any slot sent a request.
		switch (container)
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
			if (useItem(container, j))
				has = true;

		return has;
	}

	/** Moves the equipment in the given bag slot into the equip slot for its type. */
	public final void useSlot(int keyIndex, int bagIndex)
	{
		int index = bagIndex;

		// The bag cell must hold equipment, since it is cast to EquipmentItem. Kinds 0 to 3 name
		// the equip slot, so swapSlots puts the item at container 2 index kind and moves the
		// former occupant into the bag cell. Kinds above 3 return untouched.
		EquipmentItem equip = (EquipmentItem) slots[0][index];
		if (equip.kind > 3)
			return;
		if (equip.bindsOnEquip())
			equip.bind((byte) 2);

		swapSlots(0, bagIndex, 2, equip.kind);

		// equip still references the moved item. Kinds 0 and 1 push two static-entry values to the
		// player only while the item in slot 3 is inactive.
		switch (equip.kind)
		{
		case 0:
			if (!isSpecialActive())
			{
				GameUtil.statusValues[0] = equip.staticEntry.boundsA;
				GameUtil.statusValues[1] = equip.staticEntry.bgIndex;
				GameUtil.player.applyValues(3, GameUtil.statusValues);
			}
			break;

		case 1:
			if (!isSpecialActive())
			{
				GameUtil.statusValues[0] = equip.staticEntry.boundsA;
				GameUtil.statusValues[1] = equip.staticEntry.bgIndex;
				GameUtil.player.applyValues(2, GameUtil.statusValues);
			}
			break;

		case 3:
			if (equip.isActive())
				GameUtil.player.applyTemplate(equip); // Show item details
			break;

		default:
			break;
		}
	}

	/** Returns 1 if the stacks with this id lack room for the amount, else 0. */
	public final int measureShortfall(int amount, int id)
	{
		int shortfall = 0;
		int j = 0;

		InventoryItem[] items;
		int length;

		int remaining = amount;

		items = slots[0];
		length = items.length;

		// Subtracts the free room of each same-id non-equipment item and skips null cells. For an
		// amount of 10 with room 4 and 5, remaining ends at 1, giving 1. With room 6 and 5 the
		// loop stops at -1, giving 0.
		for (j = 0; j < length; j++)
		{
			InventoryItem equip = items[j];
			if (equip == null)
				continue;
			if (!(equip).isEquipment() && equip.getTemplateId() == id)
			{
				remaining -= equip.getMaxCharge() - equip.getCharge();
				if (remaining <= 0)
					break;
			}
		}
		if (remaining > 0)
		{
			shortfall = 1;
		}
		return shortfall;
	}

	public final int sumById(int id)
	{
		int total = 0;
		// Total quantity across bag stacks with this template id.
		for (int j = 0; j < 32; j++)
		{
			InventoryItem item = getItem(0, j);
			if (item != null && item.kind == 5)
			{
				ItemStack equip = (ItemStack) item;
				if (equip.getTemplateId() == id)
					total += equip.getCharge();
			}
		}
		return total;
	}

	public final boolean consumeOneOfType(int code)
	{
		boolean result = false;
		// Takes one unit from the first bag stack with a matching type code and clears the slot at
		// its last unit. Returns false when no stack matches.
		for (int slot = 0; slot < 32; slot++)
		{
			InventoryItem item = getItem(0, slot);
			if (item == null || item.kind != 5)
				continue;
			ItemStack equip = (ItemStack) item;
			if (equip.type != code)
				continue;
			if (equip.getCharge() > 1)
			{
				equip.consume(1);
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

		InventoryItem item;

		// Same scan as sumById, but it matches the stack's type code instead of its template id.
		for (int i = 0; i < 32; i++)
		{
			item = getItem(0, i);

			if (item != null)
			{
				if (item.kind == 5)
				{
					if (((ItemStack) item).type == id)
					{
						j += ((ItemStack) item).getCharge();
					}
				}
			}
		}

		return j;
	}

	/** Total quantity of items with this id and kind. */
	public final int countMatching(boolean isEquip, int id)
	{
		InventoryItem[] items = slots[0];
		int total = 0;

		for (int j = 0; j < items.length; j++)
		{
			InventoryItem equip = items[j];
			// isEquip selects equipment or non-equipment, and both have their charge added.
			if (equip != null && equip.isEquipment() == isEquip && equip.getTemplateId() == id)
				total += equip.getCharge();
		}

		return total;
	}

	public final boolean consumeAmount(int toDebit, int itemId)
	{
		boolean success = false;
		// The total is checked first, so each pass finds a stack. Each pass takes from the first
		// matching stack in bag order. Needing 25 with stacks of 10 at slot 2 and 30 at slot 5,
		// slot 2 is cleared, 15 remain, and slot 5 is set to 15.
		if (sumById(itemId) >= toDebit)
		{
			int remaining = toDebit;
			while (remaining > 0)
			{

				InventoryItem current = null;
				for (int k = 0; k < 32; k++)
				{
					InventoryItem item = getItem(0, k);
					if (item == null || item.kind != 5)
						continue;
					ItemStack stack = (ItemStack) item;
					if (stack.getTemplateId() == itemId)
					{
						current = stack;
						break;
					}
				}
				int stackCount = current.getCharge();
				if (stackCount > remaining)
				{
					current.setCharge(stackCount - remaining);
					remaining = 0;
					continue;
				}
				// The used-up stack is cleared through its own slot field, so the next pass finds
				// the following stack.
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
		InventoryItem equip = getItem(container, index);
		// Only equipment is restored, followed by one stats recalculation per item; empty and
		// stack cells are ignored.
		if (equip != null && equip.isEquipment())
		{

			((EquipmentItem) equip).restore();

			PlayerState.getInstance().recalculateStats(1);
		}
	}

	// Group / category selection
	public final void selectGroup(int groupIndex)
	{
		// groupIndex must be below the group count read by loadNames.
		currentEntries = entryTable[groupIndex];
		currentName = entryNames[groupIndex];
	}

	public final void loadNames(DataInputStream in)
	{
		try
		{
			// Layout: a group count byte, then for each group a name string, an item count byte
			// and that many SkillSlot records. Any exception is swallowed, which can leave the
			// tables partly filled.
			byte groupCount = GameUtil.readByteCounted(in);
			entryTable = new SkillSlot[groupCount][];
			entryNames = new String[groupCount];

			for (int i = 0; i < groupCount; i++)
			{
				entryNames[i] = GameUtil.readStringCounted(in);

				byte itemCount = GameUtil.readByteCounted(in);
				entryTable[i] = new SkillSlot[itemCount];

				for (int j = 0; j < itemCount; j++)
					entryTable[i][j] = new SkillSlot(in);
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
			// Rebuilds container i from the stream. The first count cells are filled in order:
			// kind 5 creates a new stack, and other kinds reuse the current item from the given
			// old index. Later cells keep only state-1 marks.
			int i = GameUtil.readByteCounted(in);
			int count = GameUtil.readByteCounted(in);

			byte[] c = new byte[counts[i].length];
			InventoryItem[] t = new InventoryItem[slots[i].length];

			int j = 0;

			for (; j < count; j++)
			{
				int index = 0;

				switch ((index = GameUtil.readByteCounted(in)))
				{
				case 5:
					t[j] = createStack(GameUtil.readIntCounted(in), GameUtil.readIntCounted(in));
					t[j].container = (byte) i;
					t[j].slot = (byte) j;
					c[j] = t[j].getCategory();
					break;
				default:
					int fromIndex = GameUtil.readByteCounted(in);

					// A reused item keeps its object and container field; only its slot number
					// changes.
					t[j] = slots[i][fromIndex];
					t[j].slot = (byte) j;

					c[j] = t[j].getCategory();

					break;
				}
			}

			for (; j < c.length; j++)
			{
				int index = counts[i][j];

				if (index == 1)
					c[j] = 1;
				else
					c[j] = 0;
			}

			// Before the arrays are replaced, items whose old state byte is 5 have release called.
			for (int z = 0; z < counts[i].length; z++)
				if (counts[i][z] == 5)
					slots[i][z].release();

			// The arrays are replaced only after the whole read succeeds, so an IOException leaves
			// the container as it was.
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

		// Allocates fresh arrays with the constructor sizes. The pending queue, grids and group
		// tables are left as they are.
		this.slots = new InventoryItem[4][];
		this.counts = new byte[4][];

		this.slots[0] = new InventoryItem[32];
		this.counts[0] = new byte[32];

		this.slots[1] = new InventoryItem[40];
		this.counts[1] = new byte[40];

		this.slots[2] = new InventoryItem[4];
		this.counts[2] = new byte[4];

		this.slots[3] = new InventoryItem[1];
		this.counts[3] = new byte[1];

	}

	public final void refreshAll()
	{

		// Restores every bag item and all four equip slots through refreshSlot.
		for (int i = 0; i < 32; i++)
			refreshSlot(0, i);

		for (int i = 0; i < 4; i++)
			refreshSlot(2, i);
	}

	public final void resetFlags()
	{
		int container = 0;

		InventoryItem[] items = slots[container];
		// Clears the cooldown and re-enables every bag item; other containers are untouched.
		for (int j = 0; j < 32; j++)
		{
			InventoryItem a = items[j];
			if (a != null)
			{
				a.cooldown = 0;
				a.enabled = true;
			}
		}

	}

	public final void releaseCache(boolean keep)
	{
		// With keep false, the current group's entries are disposed and its name forgotten. In
		// both cases currentEntries is dropped, while entryTable keeps its arrays for selectGroup.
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
		GameCanvas ui = GameCanvas.getInstance();
		// Once built, later calls re-add the same four widgets in the same order and build
		// nothing.
		if (weaponGrid != null)
		{
			ui.widgets.add(weaponGrid);
			ui.widgets.add(itemGrid);
			ui.widgets.add(this.panelA);
			ui.widgets.add(panelB);
			return;
		}

		Sprite layout = GameScreen.getInstance().uiLayout;
		int[] rect = new int[4];

		layout.getFrameRect(12, 0, rect);
		weaponGrid = new GridMenu((byte) 40, rect[2], rect[3], rect[0], rect[1], 20, 5, 8, 0, 0, 15, 15, 2, new short[]
						{ 2, 2, 1, 1, 0 }, true, true);

		layout.getFrameRect(12, 1, rect);
		itemGrid = new GridMenu((byte) 61, rect[2], rect[3], rect[0], rect[1], 20, 5, 8, 0, 0, 15, 15, 2, new short[]
						{ 3, 3, 0, 0, 1 }, true, true);

		layout.getFrameRect(12, 2, rect);
		this.panelA = new ScrollingText((byte) 0, rect[2], rect[3], rect[0], rect[1], 20, new short[]
						{ 0, 0, 3, 3, 2 }, "", true, true);

		// Each grid's item array is sized to rows times columns.
		weaponGrid.items = new InventoryItem[weaponGrid.gridRows * weaponGrid.cols];
		itemGrid.items = new InventoryItem[itemGrid.gridRows * itemGrid.cols];

		// Placeholder cell at the start of the equipment grid
		EquipmentItem placeholder = new EquipmentItem(1, null);
		// Slot -2 marks the placeholder, and updatePriority gives it a zero cooldown.
		placeholder.slot = -2;
		weaponGrid.setItem(weaponGrid.count, placeholder);
		weaponGrid.count++;

		InventoryItem[] items = slots[0];
		byte mode = GameCanvas.getInstance().battleScene.battleMode;
		for (int j = 0; j < 32; j++)
		{
			InventoryItem item = items[j];
			if (item == null)
				continue;

			// Category 2 stacks enter itemGrid only with size 1 or 3, and category 4 goes to
			// weaponGrid. cooldownMax starts at the item's level; in battle mode 2 a positive
			// template value replaces it and applyPriority may disable the item.
			switch (item.getCategory())
			{
			case 2:
			{
				ItemStack stack = (ItemStack) item;
				if (stack.size != 1 && stack.size != 3)
					break;
				itemGrid.setItem(itemGrid.count, item);
				item.cooldownMax = item.level;
				byte priority = stack.template.level;
				if (mode == 2 && priority > 0)
				{
					item.cooldownMax = stack.template.level;
					applyPriority(item);
				}
				// Excluded stacks stay in the grid but are disabled.
				if (isExcluded(stack))
					item.enabled = false;
				itemGrid.count++;
				break;
			}
			case 4:
			{
				EquipmentItem equip = (EquipmentItem) item;
				equip.isSelected = false;
				weaponGrid.setItem(weaponGrid.count, item);
				// Equipment is enabled only when meetsRequirements(3) holds.
				item.enabled = equip.meetsRequirements(3);
				item.cooldownMax = item.level;
				byte priority = equip.staticEntry.flagC;
				if (mode == 2 && priority > 0)
				{
					item.cooldownMax = priority;
					applyPriority(item);
				}
				weaponGrid.count++;
				break;
			}
			default:
				break;
			}
		}

		ui.widgets.add(weaponGrid);
		ui.widgets.add(itemGrid);
		ui.widgets.add(this.panelA);

		// panelB is built and added last, so the widget order matches the re-add branch.
		layout.getFrameRect(12, 3, rect);
		panelB = new ScrollingText((byte) 1, rect[2], rect[3], rect[0], rect[1], 20, new short[]
						{ 1, 1, 2, 2, 3 }, "", true, true);
		ui.widgets.add(panelB);
	}

	// ======================================================================
	// Item Usage / Gameplay Logic
	// ======================================================================

	private static void applyPriority(InventoryItem a)
	{
		// Does nothing unless combineEnabled is set. It copies cooldownMax into cooldown and
		// disables the item while that value is positive.
		if (!GameUtil.combineEnabled)
			return;
		a.cooldown = a.cooldownMax;
		if (a.cooldown > 0)
			a.enabled = false;
	}

	public final void updatePriority(InventoryItem a)
	{
		// After item a is used, spreads a cooldown across bag items. Equipment with cooldownGroup
		// 0 gets level+1 on itself only. Otherwise each bag item sharing the cooldownGroup
		// (equipment) or the template effectType (stacks) gets min(a.level, b.level)+1 when that
		// is larger than its current cooldown.
		int container = 0;
		InventoryItem[] items = slots[container];

		if (!GameUtil.combineEnabled)
			return;

		int type = 0, tab = 0;
		byte techLevel = 0;
		int j = 0;
		if ((type = a.getCategory()) == 4)
		{
			if (a.slot == -2)
			{
				a.cooldown = 0;

			}
			else
			{
				tab = ((EquipmentItem) a).staticEntry.cooldownGroup;
				if (tab == 0)
				{
					a.cooldown = (byte) (a.level + 1);
				}
				else
				{
					for (; j < 32; j++)
					{
						InventoryItem b = items[j];
						if (b == null || b.getCategory() != 4 || ((EquipmentItem) b).staticEntry.cooldownGroup != tab)
							continue;
						// Takes the smaller level plus one. With a.level 2 and b.level 5 this is
						// 3; with b.level 1 it is 2.
						techLevel = b.level > a.level ? (byte) (a.level + 1) : (byte) (b.level + 1);

						// When the new value is more than one above cooldownMax, cooldownMax is
						// reset to b's level.
						if (techLevel > b.cooldownMax + 1)
						{
							b.cooldownMax = b.level;
						}
						if (techLevel > b.cooldown)
						{
							b.cooldown = techLevel;
							// a is disabled only when its own cooldown is positive.
							if (a.cooldown > 0)
								a.enabled = false;
						}

					}
				}
			}
		}
		else
		{
			type = (short) ((ItemStack) a).template.effectType;
			for (; j < 32; j++)
			{
				InventoryItem b = items[j];
				if (b == null || b.getCategory() != 2 || ((ItemStack) b).template.effectType != type)
					continue;
				techLevel = b.level > a.level ? (byte) (a.level + 1) : (byte) (b.level + 1);

				if (techLevel > b.cooldownMax + 1)
				{
					b.cooldownMax = b.level;
				}
				if (techLevel > b.cooldown)
				{
					b.cooldown = techLevel;
					if (a.cooldown > 0)
						a.enabled = false;
				}
			}
		}
	}

	public final void loadInventory(DataInputStream inventorydata) throws IOException
	{
		for (int j = 0; j < 4; j++)
		{
			// Four flag bytes give 32 states, high bit first: bit 7-i of byte j sets slot j*8+i to
			// 0 or 1. A first byte of 0xA0 marks slots 0 and 2 with state 1.
			byte flags = GameUtil.readByteCounted(inventorydata);

			for (int i = 0; i < 8; i++)
				setCount(0, (j << 3) + i, (byte) (flags >>> 7 - i & 0x1));
		}

		// ==== Items ====

		byte items = GameUtil.readByteCounted(inventorydata);
		// A count byte of item records follows, and each record is placed at the slot it names,
		// overwriting that flag with its category.
		for (int l = 0; l < items; l++)
		{
			InventoryItem a = readItem(inventorydata);
			a.container = 0;
			putItem(a);
		}

		// Every party card is then cleared, set to state 2 and refreshed. A null card array ends
		// the load early.
		Card[] cards = PartyManager.getInstance().toArray();
		if (cards == null)
			return;

		for (int i1 = 0; i1 < cards.length; i1++)
		{
			Card ag = cards[i1];
			ag.clearValues();
			ag.setState((byte) 2);
			ag.refresh();
		}
	}

	public final void loadOtherInventory(DataInputStream items) throws IOException
	{
		// Same layout for container 1, with five flag bytes covering 40 slots.
		for (int j = 0; j < 5; j++)
		{
			byte flags = GameUtil.readByteCounted(items);

			for (int i = 0; i < 8; i++)
				setCount(1, (j << 3) + i, (byte) (flags >>> 7 - i & 0x1));
		}

		{
			byte items0 = GameUtil.readByteCounted(items);
			for (int l = 0; l < items0; l++)
			{
				InventoryItem a = readItem(items);
				a.container = 1;
				putItem(a);
			}
		}
	}

	public static InventoryItem readItem(DataInputStream in) throws IOException
	{
		// Header: tab byte, slot byte, level byte and cooldown int, then a body read by the item
		// constructor. Tabs 0 to 3 and 6 to 8 build equipment, tab 5 builds a stack, and other
		// tabs return null.
		byte tab = GameUtil.readByteCounted(in);
		byte slot = GameUtil.readByteCounted(in);
		byte flag = GameUtil.readByteCounted(in);

		InventoryItem item = null;

		int cooldown = GameUtil.readIntCounted(in);
		switch (tab)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 6:
		case 7:
		case 8:
			item = new EquipmentItem(in, tab);
			break;

		case 5:
			item = new ItemStack(in, tab);
			break;

		default:
			break;
		}
		if (item != null)
		{
			item.slot = slot;
			item.level = flag;

			// A cooldown of -1 means no timer; any other value creates one.
			if (cooldown != -1)
				item.timer = new CountdownTimer(cooldown, false, true);
		}

		return item;
	}

	/** Moves the equipped item back into the first free bag slot. */
	public final void unequip(int index)
	{
		// Needs a free bag slot. The equip slot is swapped with the first empty bag cell, the same
		// part refresh as activateSlot follows, and the bag cell is reported.
		byte freeSlot = getInstance().findEmptySlot(0);
		EquipmentItem equip = (EquipmentItem) slots[2][index];
		getInstance().swapSlots(2, index, 0, freeSlot);

		switch (equip.kind)
		{
		case 0:
			if (!isSpecialActive())
				GameUtil.player.refreshPart(1);
			break;

		case 1:
			if (!isSpecialActive())
				GameUtil.player.refreshPart(2);
			break;

		case 3:
			if (equip.isActive())
			{
				GameUtil.player.refreshPart(2);
				GameUtil.player.refreshPart(3);
				GameUtil.player.refreshPart(0);
			}
			break;

		default:
			break;
		}

		PartyManager.getInstance().updateMembers(new InventoryItem[]
						{ getInstance().getItem(0, freeSlot) }, null);
	}

}
