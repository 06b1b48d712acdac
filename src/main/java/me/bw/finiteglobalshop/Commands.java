/*
 * Handles the shop's player commands: onCommandAlt routes /shop subcommands and the standalone
 * /buy and /sell commands to handlers. Those handlers read and update the shop configuration,
 * economy and permission objects inherited from FiniteGlobalShop. The buy, sell and info handlers
 * each reload the shop configuration first, check the sender, permissions and arguments, and price
 * items through Methods.getItemPrice. A successful buy or sell then moves items in the player's
 * inventory, adjusts stock, bank and balance, notifies permitted players, logs the transaction and
 * saves the configuration. Info shows a negative stock or bank as infinite, and buy and sell never
 * cap against or change a negative value.
 */
package me.bw.finiteglobalshop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Commands extends FiniteGlobalShop {
	/**
	 * Grants every permission when the player's name matches the console sender's name; otherwise
	 * it asks the inherited permission handler.
	 */
	public static boolean hasPerm(Player p,String perm) {
		if(p.getName().equals(Bukkit.getConsoleSender().getName()) || permission.playerHas(p,perm)) return true;
		return false;
	}
	
	/**
	 * Sends msg to each online player holding perm, skipping the player whose name matches the
	 * caller so they don't get a second copy of their own message.
	 */
	public static void broadcastPerm(String msg,String perm,Player caller) {
		for(Player p : Bukkit.getOnlinePlayers()) {
			if(p.getName().equals(caller.getName())) continue;
			if(hasPerm(p,perm)) p.sendMessage(msg);
		}
	}
	
	/**
	 * Returns false only for an unknown /shop subcommand or an unrecognized command name, and true
	 * otherwise, even when a handler printed an error. For /shop buy and /shop sell the subcommand
	 * word is dropped and passed as the label, so handlers see the same layout as /buy and /sell:
	 * /shop buy stone 5 becomes args {stone, 5}. /shop info keeps the full array.
	 */
	public static boolean onCommandAlt(CommandSender sender,Command cmd,String label,String[] args) {
		String c = cmd.getName();
		if(c.equalsIgnoreCase("shop")) {
			if(args.length == 0) {
				showHelp(sender,1);
			} else {
				String param = args[0];
				if(param.equalsIgnoreCase("help")) {
					int page = 1;
					// A missing or non-numeric page argument falls back to page 1.
					if(args.length > 1 && Methods.isInt(args[1])) page = Integer.parseInt(args[1]);
					showHelp(sender,page);
				} else if(param.equalsIgnoreCase("info")) {
					infoCommand(sender,label,args);
				} else if(param.equalsIgnoreCase("buy")) {
					ArrayList<String> newList = new ArrayList<String>(Arrays.asList(args));
					newList.remove(0);
					buyCommand(sender,param,newList.toArray(new String[newList.size()]));
				} else if(param.equalsIgnoreCase("sell")) {
					ArrayList<String> newList = new ArrayList<String>(Arrays.asList(args));
					newList.remove(0);
					sellCommand(sender,param,newList.toArray(new String[newList.size()]));
				} else {
					return false;
				}
			}
		} else {
			if(c.equalsIgnoreCase("buy")) {
				buyCommand(sender,label,args);
			} else if(c.equalsIgnoreCase("sell")) {
				sellCommand(sender,label,args);
			} else {
				return false;
			}
		}
		return true;
	}
	
	public static void helpCommand(CommandSender sender,Command cmd,String label,String[] args) {
		// Console senders are refused before the cast to Player, and a page is shown only when
		// exactly two arguments are given.
		if(sender.getName().equals(Bukkit.getConsoleSender().getName()) || !hasPerm((Player)sender,"fgs.shop")) {
			sender.sendMessage(Methods.getLang("errNoPerm"));
		} else if(args.length == 2) {
			if(Methods.isInt(args[1])) {
				showHelp(sender,Integer.parseInt(args[1]));
			} else {
				sender.sendMessage(Methods.getLang("errIncParam"));
			}
		}
	}
	
	public static void showHelp(CommandSender sender,int page) {
		// The help text is built as one string with § colour codes and split on newlines, so each
		// line is sent as its own chat message.
		String msg = "";
		msg += "§3================= §bShop Help: Page 1/1§3 =================\n§b§9<...>§b = required, §9{...}§b means optional, §6this§b = item in your hand.\n";
		msg += Methods.getLang("infoHelpCommand")+"\n";
		msg += "§2Sell an item to the global shop:\n";
		msg += Methods.getLang("infoSellCommand")+"\n";
		msg += "§2Buy an item from the global shop:\n";
		msg += Methods.getLang("infoBuyCommand")+"\n";
		msg += "§2Get information on an item (price, stock, etc.):\n";
		msg += Methods.getLang("infoInfoCommand")+"\n";
		msg += "§3====================================================";
		for(String line : msg.split("\n")) sender.sendMessage(line);
	}
	
	public static void buyCommand(CommandSender _sender,String label,String[] args) {
		// Reloads the configuration so the checks below see the stored stock and bank. It is saved
		// only after a completed purchase, so every early return leaves the file and balances
		// untouched.
		loadShopConfig();
		if(!(_sender instanceof Player)) {
			_sender.sendMessage("§cYou must be a player to buy and sell in the shop!");
		} else {
			Player p = (Player)_sender;
			if(!hasPerm(p,"fgs.shop.buy") || !hasPerm(p,"fgs.shop")) {
				p.sendMessage(Methods.getLang("errNoPerm"));
			} else if(args.length < 1 || args.length > 2) {
				p.sendMessage("§cIncorrect parameters!");
				p.sendMessage(Methods.getLang("infoBuyCommand"));
				return;
			} else {
				// Items are keyed in the configuration as "id-data", so the parser's colon
				// separator is swapped for a dash; an empty result means the item was not
				// recognized.
				String parsedItem = Parser.parseItem(p,args[0]).replace(':','-');
				int amount = 1;
				if(parsedItem.equals("")) {
					p.sendMessage(Methods.getLang("errInvalidItem"));
					p.sendMessage(Methods.getLang("infoBuyCommand"));
					return;
				} else if(args.length == 2 && !Methods.isInt(args[1])) {
					p.sendMessage(Methods.getLang("errPosInt"));
					p.sendMessage(Methods.getLang("infoBuyCommand"));
					return;
				} else if(!shopConfig.contains("items."+parsedItem)) {
					p.sendMessage(Methods.getLang("errNotInShop"));
					return;
				} else if(args.length == 2) {
					amount = Integer.parseInt(args[1]);
					if(amount <= 0) {
						p.sendMessage(Methods.getLang("errPosInt"));
						p.sendMessage(Methods.getLang("infoBuyCommand"));
						return;
					}
				}
				// shop config defined and checks passed
				int stock = shopConfig.getInt("items."+parsedItem+".stock");
				double playerBalance = economy.getBalance(p.getName());
				// A stock of 0 means sold out, while a negative stock is unlimited and never
				// blocks or caps the purchase.
				if(stock == 0) {
					p.sendMessage("§cThis item is sold out!");
					return;
				}
				// Example: with stock 5 and a request for 8 the amount is cut to 5; with stock -1
				// the request stays 8.
				if(amount > stock && stock >= 0) amount = stock;
				double price = Methods.getItemPrice(parsedItem,amount,true);
				// A negative price from getItemPrice marks the item as not buyable.
				if(price < 0) {
					p.sendMessage(Methods.getLang("errCantBuy"));
					return;
				}
				if(price > playerBalance) {
					p.sendMessage("§cYou do not have enough money!");
					return;
				}
				String[] split = parsedItem.split("-");
				int id = Integer.parseInt(split[0]);
				byte data = (byte)Integer.parseInt(split[1]);
				int itemsRejected = 0;
				// addItem returns the leftovers that didn't fit, keyed by the index of the passed
				// stack, so key 0 holds the rejected part of the single stack. Example: buying 5
				// with room for 3 leaves 2 rejected and 3 accepted, and the price is recomputed
				// for 3 so the player pays only for what they received.
				HashMap<Integer,ItemStack> map = p.getInventory().addItem(new ItemStack(id,amount,data));
				if(map.size() > 0) itemsRejected = map.get(0).getAmount();
				int itemsAccepted = amount - itemsRejected;
				if(itemsAccepted != amount) price = Methods.getItemPrice(parsedItem,itemsAccepted,true);
				// update stuff
				if(stock >= 0) shopConfig.set("items."+parsedItem+".stock",stock - itemsAccepted);
				double bank = shopConfig.getDouble("bank");
				if(bank >= 0) shopConfig.set("bank",Methods.roundUp(bank + price,2));
				economy.withdrawPlayer(p.getName(),price);
				boolean single = itemsAccepted == 1;
				// The display name comes from the "name" key for exactly one item and from
				// "name-plural" for any other count, including zero.
				String itemName = shopConfig.getString("items."+parsedItem+".name" + (single ? "" : "-plural"));
				// The [n] placeholder becomes "You" for the buyer and the player's name for the
				// broadcast, while the log receives the template with the placeholder still in it.
				String message = "§3[n] bought §2"+itemsAccepted+" "+itemName+"§3 from the shop for §2$"+Methods.toCurrencyFormat(price);
				p.sendMessage(message.replace("[n]","You"));
				broadcastPerm("§3[SHOP] "+message.replace("[n]",p.getName()),"fgs.notify.buy",p);
				Methods.logTransaction(p,label,args,message,price,itemsAccepted);
				saveShopConfig();
			}
		}
		
	}
	
	public static void sellCommand(CommandSender _sender,String label,String[] args) {
		loadShopConfig();
		if(!(_sender instanceof Player)) {
			_sender.sendMessage("§cYou must be a player to buy and sell in the shop!");
		} else {
			Player p = (Player)_sender;
			if(!hasPerm(p,"fgs.shop.sell") || !hasPerm(p,"fgs.shop")) {
				p.sendMessage(Methods.getLang("errNoPerm"));
			} else if(args.length < 1 || args.length > 2) {
				p.sendMessage("§cIncorrect parameters!");
				p.sendMessage(Methods.getLang("infoSellCommand"));
				return;
			} else {
				String parsedItem = Parser.parseItem(p,args[0]).replace(':','-');
				int amount = 1;
				if(parsedItem.equals("")) {
					p.sendMessage(Methods.getLang("errInvalidItem"));
					p.sendMessage(Methods.getLang("infoSellCommand"));
					return;
				} else if(args.length == 2 && !Methods.isInt(args[1])) {
					p.sendMessage(Methods.getLang("errPosInt"));
					p.sendMessage(Methods.getLang("infoSellCommand"));
					return;
				} else if(!shopConfig.contains("items."+parsedItem)) {
					p.sendMessage(Methods.getLang("errNotInShop"));
					return;
				} else if(args.length == 2) {
					amount = Integer.parseInt(args[1]);
					if(amount <= 0) {
						p.sendMessage(Methods.getLang("errPosInt"));
						p.sendMessage(Methods.getLang("infoSellCommand"));
						return;
					}
				}
				// shop config defined and checks passed
				int stock = shopConfig.getInt("items."+parsedItem+".stock");
				double bank = shopConfig.getDouble("bank");
				// The payout for the full requested amount is checked against the bank before any
				// items are removed; a negative bank means the shop can always pay.
				double payout = Methods.getItemPrice(parsedItem,amount,false);
				if(payout < 0) {
					p.sendMessage(Methods.getLang("errCantSell"));
					return;
				}
				if(payout > bank && bank >= 0) {
					p.sendMessage(Methods.getLang("errBankMoney"));
					return;
				}
				String[] split = parsedItem.split("-");
				int id = Integer.parseInt(split[0]);
				byte data = (byte)Integer.parseInt(split[1]);
				int itemsAccepted = 0;
				// Matching items in the hand are taken first, comparing durability with the data
				// value from the key. Example: selling 10 while holding 4 matching items empties
				// the hand, counts 4 accepted and leaves 6 to remove from the rest of the
				// inventory.
				if(p.getItemInHand().getTypeId() == id && p.getItemInHand().getDurability() == data) {
					int supply = p.getItemInHand().getAmount();
					if(supply >= amount) {
						itemsAccepted += amount;
						supply -= amount;
						amount = 0;
					} else {
						itemsAccepted += supply;
						amount -= supply;
						supply = 0;
					}
					if(supply == 0) {
						// Setting the hand to null clears the slot once the held stack is used up;
						// otherwise the held stack's count is lowered in place.
						p.setItemInHand(null);
					} else {
						p.getItemInHand().setAmount(supply);
					}
				}
				// removeItem returns what it could not find, keyed by stack index, so the code
				// first assumes the whole remainder was removed and then subtracts the leftover.
				// Continuing the example, if only 4 of the 6 are found, 2 come back and 4 + 6 - 2
				// = 8 items are accepted.
				HashMap<Integer,ItemStack> map = p.getInventory().removeItem(new ItemStack(id,amount,data));
				itemsAccepted += amount;
				if(map.size() > 0) itemsAccepted -= map.get(0).getAmount();
				// The payout is recomputed for the items actually taken, so a partial sale pays
				// getItemPrice for that smaller count.
				payout = Methods.getItemPrice(parsedItem,itemsAccepted,false);
				// update stuff
				if(stock >= 0) shopConfig.set("items."+parsedItem+".stock",stock + itemsAccepted);
				economy.depositPlayer(p.getName(),payout);
				if(bank >= 0) shopConfig.set("bank",Methods.roundUp(bank - payout,2));
				boolean single = itemsAccepted == 1;
				String itemName = shopConfig.getString("items."+parsedItem+".name" + (single ? "" : "-plural"));
				String message = "§3[n] sold §2"+itemsAccepted+" "+itemName+"§3 to the shop for §2$"+Methods.toCurrencyFormat(payout);
				p.sendMessage(message.replace("[n]","You"));
				broadcastPerm("§3[SHOP] "+message.replace("[n]",p.getName()),"fgs.notify.sell",p);
				Methods.logTransaction(p,label,args,message,payout,itemsAccepted);
				saveShopConfig();
			}
		}
	}
	
	public static void infoCommand(CommandSender _sender,String label,String[] args) {
		loadShopConfig();
		// Console senders are refused before the casts to Player; a player needs either fgs.shop
		// or fgs.shop.info.
		if(_sender.getName().equals(Bukkit.getConsoleSender().getName()) || (!hasPerm((Player)_sender,"fgs.shop") && !hasPerm((Player)_sender,"fgs.shop.info"))) {
			_sender.sendMessage(Methods.getLang("errNoPerm"));
		} else {
			if(args.length > 3) {
				_sender.sendMessage(Methods.getLang("errIncParam"));
				_sender.sendMessage(Methods.getLang("infoInfoCommand"));
				return;
			} else {
				double bank = shopConfig.getDouble("bank");
				// args still holds "info" at index 0, so a lone "info" reports the bank, the item
				// sits at index 1 and an optional amount at index 2.
				if(args.length == 1) {
					_sender.sendMessage("§3The shop has §2"+(bank < 0 ? "infinite money" : "$"+Methods.toCurrencyFormat(bank))+"§3 in its bank");
				} else {
					String parsedItem = "";
					if(_sender instanceof Player) parsedItem = Parser.parseItem((Player)_sender,args[1]).replace(':','-');
					else parsedItem = Parser.parseItem(args[1]).replace(':','-');
					int amount = 1;
					if(parsedItem.equals("")) {
						_sender.sendMessage(Methods.getLang("errInvalidItem"));
						_sender.sendMessage(Methods.getLang("infoInfoCommand"));
						return;
					} else if(args.length == 3 && !Methods.isInt(args[2])) {
						_sender.sendMessage(Methods.getLang("errPosInt"));
						_sender.sendMessage(Methods.getLang("infoInfoCommand"));
						return;
					} else if(!shopConfig.contains("items."+parsedItem)) {
						_sender.sendMessage(Methods.getLang("errNotInShop"));
						return;
					} else if(args.length == 3) {
						amount = Integer.parseInt(args[2]);
						// Unlike buy and sell, an amount of 0 passes this check.
						if(amount < 0) {
							_sender.sendMessage(Methods.getLang("errPosInt"));
							_sender.sendMessage(Methods.getLang("infoInfoCommand"));
							return;
						}
					}
					// shop config defined and checks passed
					int stock = shopConfig.getInt("items."+parsedItem+".stock");
					boolean singleStock = stock == 1;
					boolean singleAmount = amount == 1;
					// Stock and amount pick their singular or plural names separately, so "There
					// is 1" and "buy 5" each read correctly.
					String stockName = shopConfig.getString("items."+parsedItem+".name" + (singleStock ? "" : "-plural"));
					String amountName = shopConfig.getString("items."+parsedItem+".name" + (singleAmount ? "" : "-plural"));
					_sender.sendMessage("§3There "+(singleStock?"is":"are")+" §2"+(stock < 0?"infinity":stock)+" "+stockName+"§3 remaining in the shop");
					double buy = Methods.getItemPrice(parsedItem,amount,true);
					double sell = Methods.getItemPrice(parsedItem,amount,false);
					// Each price line is shown only when getItemPrice returns a non-negative
					// value, so an item that cannot be bought or sold just omits that line.
					if(buy >= 0) _sender.sendMessage("§3You can buy §2"+amount+" "+amountName+"§3 for §2$"+Methods.toCurrencyFormat(buy));
					if(sell >= 0) _sender.sendMessage("§3You can sell §2"+amount+" "+amountName+"§3 for §2$"+Methods.toCurrencyFormat(sell));
				}
			}
		}
	}
}
