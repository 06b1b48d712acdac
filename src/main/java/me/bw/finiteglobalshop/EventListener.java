/*
 * On each player join, tells the player an update is available, with its download link, when
 * FiniteGlobalShop has flagged a new version and the player holds fgs.notify.update.
 */
package me.bw.finiteglobalshop;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class EventListener implements Listener {
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPlayerJoin(PlayerJoinEvent e) {
		if(FiniteGlobalShop.hasNewVersion && FiniteGlobalShop.permission.playerHas(e.getPlayer(),"fgs.notify.update")) {
			e.getPlayer().sendMessage(Methods.getLang("msgUpdateAvailable")+"\n§dDownload: "+FiniteGlobalShop.newVersionURL);
		}
	}
}
