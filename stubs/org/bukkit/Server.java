// Stand-in of Bukkit's Server: what a plug-in asks of the server that runs it.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public interface Server {
	PluginManager getPluginManager();

	ServicesManager getServicesManager();

	CommandSender getConsoleSender();

	Collection<Player> getOnlinePlayers();
}
