// Stand-in of Vault's Permission: answers from the nodes granted to each player.
package net.milkbowl.vault.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;

public class Permission {
	private final Map<String, Set<String>> grants = new HashMap<String, Set<String>>();

	/**
	 * Not in Vault, whose playerAdd grants a node instead.
	 */
	public void grant(String player, String node) {
		if (!grants.containsKey(player)) grants.put(player, new HashSet<String>());
		grants.get(player).add(node);
	}

	public boolean playerHas(Player player, String node) {
		Set<String> nodes = grants.get(player.getName());
		return nodes != null && nodes.contains(node);
	}
}
