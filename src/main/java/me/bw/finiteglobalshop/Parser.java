/*
 * Turns what players type into item keys, and price expressions into numbers. parseItem resolves
 * aliases from items.yml and raw id:damage forms to "id:damage", or "" when nothing matches.
 * parsePrice evaluates a shop price string for an item and follows references to other items' buy
 * and sell prices through both methods. It returns -1 for any invalid part.
 */
package me.bw.finiteglobalshop;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Parser {

	/**
	 * "this" means the item in the player's hand, given as id:durability without any alias lookup.
	 */
	public static String parseItem(Player p, String toParse){
		if (toParse.equalsIgnoreCase("this")){
			ItemStack held = p.getItemInHand();
			return held.getTypeId()+":"+held.getDurability();
		}else{
			return parseItem(toParse);
		}
	}

	public static String parseItem(String toParse){
		int id, dmg;
		// '-' is accepted as the separator because shop.yml item keys use the id-damage form.
		toParse = toParse.replace("-", ":");
		// A whole-string alias is resolved recursively, so an alias may point to another alias or
		// to id:damage.
		if (FiniteGlobalShop.itemsConfig.contains(toParse.toLowerCase())){
			return parseItem(FiniteGlobalShop.itemsConfig.getString(toParse.toLowerCase()));
		}else if(toParse.contains(":")){
			// With exactly one colon and a numeric damage, an alias prefix keeps the alias's id
			// with the typed damage: an alias mapped to 35:0 written with :14 gives 35:14. A
			// numeric prefix is used as is.
			if (toParse.length()-toParse.replace(":","").length() == 1){
				String[] split = toParse.split(":");
				if (Methods.isInt(split[1])){
					if (FiniteGlobalShop.itemsConfig.contains(split[0].toLowerCase())){
						return FiniteGlobalShop.itemsConfig.getString(split[0].toLowerCase()).split(":")[0]+":"+Integer.parseInt(split[1]);
					}else if(Methods.isInt(split[0])){
						id = Integer.parseInt(split[0]);
						dmg = Integer.parseInt(split[1]);
						return id+":"+dmg;
					}
				}
			}
		}else if (Methods.isInt(toParse)){
			id = Integer.parseInt(toParse);
			dmg = 0;
			return id+":"+dmg;
		}
		return "";
	}

	/**
	 * The item must have an entry under items in shop.yml. Spaces are dropped, and the terms
	 * between '+' signs are summed; each term may start with "N%" to scale it. A term is a
	 * non-negative number, a vars path read from shop.yml, buy or sell of this item,
	 * item.buy/sell, or items.item.buy/sell. Referenced prices are parsed recursively. Example:
	 * "50%1.buy+2" with items.1-0.buy = 4 gives 0.5*4+2 = 4.
	 */
	public static double parsePrice(String toParse, String item){
		item = parseItem(item).replace(":","-");
		if (item.equals(""))
			return -1;
		YamlConfiguration shop = FiniteGlobalShop.shopConfig;
		if (!(shop.contains("items."+item)))
			return -1;

		double price = 0;
		toParse = toParse.replace(" ","");
		String[] toAdd = toParse.split("\\+");
		for (String s : toAdd){
			double percent = 1;
			if (s.contains("%")){
				percent = Double.parseDouble(s.split("%")[0])/100;
				s = s.split("%")[1];
			}
			if (!Methods.isDouble(s)){
				String[] splitByPeriod = s.split("\\.");
				int periodCount = splitByPeriod.length-1;
				if (splitByPeriod[0].equals("vars")){
					// A vars path is read as a number from shop.yml, and a missing one reads as 0.
					price += percent*FiniteGlobalShop.shopConfig.getDouble(s);
				}else{
					// A single word other than buy or sell adds nothing.
					if (periodCount == 0){
						if (s.equalsIgnoreCase("buy") || s.equalsIgnoreCase("sell")){ //s is our own buy/sell
							double add = percent*parsePrice(shop.getString("items."+item+"."+s.toLowerCase()), item); //recursive method to get value of buy or sell
							if (add < 0) return -1; //this price is invalid
							price += add;
						}
					}else if(periodCount == 1){
						String parsedItem = parseItem(splitByPeriod[0]).replace(":","-");
						if (!parsedItem.equals("")){ //the prefix item is valid
							if (splitByPeriod[1].equalsIgnoreCase("buy") ||
									splitByPeriod[1].equalsIgnoreCase("sell")){ //correct buy or sell
								double add = percent*parsePrice(shop.getString("items."+parsedItem+"."+splitByPeriod[1].toLowerCase()), splitByPeriod[0]);
								if (add < 0) return -1; //this price is invalid
								price += add;
							}
						}
					}else if(periodCount == 2){
						// In items.X.buy the middle part names the item; a first part other than
						// items makes the term add nothing.
						String parsedItem = parseItem(splitByPeriod[1]).replace(":","-");
						if (splitByPeriod[0].equalsIgnoreCase("items") &&
								!parsedItem.equals("")){ //the referenced item is valid
							if (splitByPeriod[2].equalsIgnoreCase("buy") ||
									splitByPeriod[2].equalsIgnoreCase("sell")){ //correct buy or sell
								double add = percent*parsePrice(shop.getString("items."+parsedItem+"."+splitByPeriod[2].toLowerCase()), splitByPeriod[1].toLowerCase());
								if (add < 0) return -1; //this price is invalid
								price += add;
							} //else we do nothing
						}
					}else return -1;//invalid price
				}
			}else{
				if (Methods.isDouble(s)){
					double parsed = Double.parseDouble(s);
					if (parsed < 0) return -1; //this price is invalid
					price += parsed*percent;
				}else return -1; //invalid price
			}
		}
		if (price < 0) return -1; //also check if the final number is valid
		return price;
	}
}
