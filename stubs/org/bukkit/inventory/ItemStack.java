// Stand-in of Bukkit's ItemStack: an amount of one item id and damage value.
package org.bukkit.inventory;

public class ItemStack {
	private final int id;
	private final short damage;
	private int amount;

	public ItemStack(int id, int amount, short damage) {
		this.id = id;
		this.amount = amount;
		this.damage = damage;
	}

	public int getTypeId() {
		return id;
	}

	public short getDurability() {
		return damage;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	/**
	 * Compares id and damage only; Bukkit's also compares item meta.
	 */
	public boolean isSimilar(ItemStack other) {
		return other != null && other.id == id && other.damage == damage;
	}

	public String toString() {
		return id + ":" + damage + " x" + amount;
	}
}
