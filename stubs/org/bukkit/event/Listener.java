// Stand-in of Bukkit's Listener: a class with EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
