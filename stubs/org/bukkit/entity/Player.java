// Stand-in of Bukkit's Player: a named player with an inventory, whose messages are printed.
package org.bukkit.entity;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {
	private final String name;
	private final PlayerInventory inventory = new PlayerInventory();

	public Player(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		for (String line : message.split("\n")) System.out.println("[" + name + "] " + ChatColor.stripColor(line));
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	/**
	 * Always slot 0, unlike Bukkit, which uses the player's selected hotbar slot.
	 */
	public ItemStack getItemInHand() {
		ItemStack held = inventory.getItem(0);
		return held == null ? new ItemStack(0, 0, (short) 0) : held;
	}

	public void setItemInHand(ItemStack item) {
		inventory.setItem(0, item);
	}
}
