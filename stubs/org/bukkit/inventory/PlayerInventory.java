// Stand-in of Bukkit's PlayerInventory: 36 slots of up to 64, the hand being the first.
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory {
	private final ItemStack[] slots = new ItemStack[36];

	public ItemStack getItem(int slot) {
		return slots[slot];
	}

	public void setItem(int slot, ItemStack item) {
		slots[slot] = item;
	}

	/** Fills stacks of the same item first, then empty slots; returns what did not fit, by argument index. */
	public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
		HashMap<Integer, ItemStack> left = new HashMap<Integer, ItemStack>();
		for (int i = 0; i < items.length; i++) {
			int amount = items[i].getAmount();
			for (int pass = 0; pass < 2; pass++) {
				for (int s = 0; s < slots.length && amount > 0; s++) {
					if (pass == 1 && slots[s] == null) slots[s] = new ItemStack(items[i].getTypeId(), 0, items[i].getDurability());
					if (!items[i].isSimilar(slots[s])) continue;
					int moved = Math.min(amount, 64 - slots[s].getAmount());
					slots[s].setAmount(slots[s].getAmount() + moved);
					amount -= moved;
				}
			}
			if (amount > 0) left.put(i, new ItemStack(items[i].getTypeId(), amount, items[i].getDurability()));
		}
		return left;
	}

	/** Takes from the first slots holding the item; returns what was not found, by argument index. */
	public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
		HashMap<Integer, ItemStack> left = new HashMap<Integer, ItemStack>();
		for (int i = 0; i < items.length; i++) {
			int amount = items[i].getAmount();
			for (int s = 0; s < slots.length && amount > 0; s++) {
				if (!items[i].isSimilar(slots[s])) continue;
				int taken = Math.min(amount, slots[s].getAmount());
				slots[s].setAmount(slots[s].getAmount() - taken);
				if (slots[s].getAmount() == 0) slots[s] = null;
				amount -= taken;
			}
			if (amount > 0) left.put(i, new ItemStack(items[i].getTypeId(), amount, items[i].getDurability()));
		}
		return left;
	}

	/** The hand first, then the other slots that hold something. */
	public String toString() {
		StringBuilder text = new StringBuilder("hand " + (slots[0] == null ? "empty" : slots[0]));
		for (int s = 1; s < slots.length; s++) if (slots[s] != null) text.append(", ").append(slots[s]);
		return text.toString();
	}
}
