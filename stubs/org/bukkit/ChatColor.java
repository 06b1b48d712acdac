// Stand-in of Bukkit's ChatColor: only stripColor.
package org.bukkit;

public class ChatColor {
	public static String stripColor(String s) {
		return s.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
	}
}
