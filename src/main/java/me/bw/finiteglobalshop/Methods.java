/*
 * Static helpers used across the plugin, centred on pricing. getItemPrice resolves an item through
 * Parser and turns its configured price expression into a base price. If the item has a half-life,
 * it decays that price with stock, then rounds the total up to cents. toCurrencyFormat renders
 * such amounts with at least two decimals.
 */
package me.bw.finiteglobalshop;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class Methods {

	/**
	 * Walks every nested key of the default and copies it into the target only when the target
	 * lacks it, so user values win; the target is changed in place and returned.
	 */
	public static YamlConfiguration copyNewConfigKeys(YamlConfiguration from, YamlConfiguration to){
		for (String key : from.getKeys(true)){
			if(!to.contains(key) || to.get(key).equals(null)){
				to.set(key, from.get(key));
				System.out.println("Added key: "+key);
			}
		}
		return to;
	}

	public static boolean isInt(String s){
		try{
			Integer.parseInt(s);
			return true;
		}catch (NumberFormatException e){
			return false;
		}
	}
	public static boolean isDouble(String s){
		try{
			Double.parseDouble(s);
			return true;
		}catch (NumberFormatException e){
			return false;
		}
	}
	/**
	 * A missing entry returns a visible placeholder instead of null, and '&' becomes '§' so
	 * language entries can use colour codes.
	 */
	public static String getLang(String entry){
		String val = FiniteGlobalShop.langConfig.getString(entry);
		if (val == null) return "[errLangKeyMissing]";
		else return val.replace('&', '§');
	}

	/**
	 * Appends one entry with the player, the command as typed, the colour-stripped message and
	 * both amounts, followed by a blank line; nothing is written while logging is off.
	 */
	public static void logTransaction(Player player, String commandLabel, String[] args, String message, double moneyExchanged, int itemsExchanged){ 
		if (!FiniteGlobalShop.logTransactions) return;
		File log = FiniteGlobalShop.transactionsFile;
		String command = commandLabel+" "+StringUtils.join(args, " ");
		try{
			BufferedWriter writer = new BufferedWriter(new FileWriter(log, true));
			writer.write("["+player.getName()+"] "+"/"+command+"\n"+ChatColor.stripColor(message)+
					"\nMoney exchanged: "+moneyExchanged+"\nItems exchanged: "+itemsExchanged+"\n\n");
			writer.close();
		}catch (IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the price of amount units at buy (true) or sell (false) prices, with -1 meaning
	 * unavailable. Each unit costs base / 2^(exponent/half-life); buying counts the exponent down
	 * from stock-1, and selling from stock+amount to stock+1. Example: base 10, half-life 10,
	 * stock 11, buy 1 gives stock 10 and 10/2^1 = 5.00. With no positive half-life, or when buying
	 * from empty stock, the price is amount times base.
	 */
	public static double getItemPrice(String item, int amount, boolean buyOrSell){
		if (amount <= 0)
			return 0;
		YamlConfiguration shop = FiniteGlobalShop.shopConfig;
		String buySell = buyOrSell?"buy":"sell";
		item = Parser.parseItem(item).replace(":","-");
		if (item.equals(""))
			return -1;
		double result = 0;
		double startPrice = Parser.parsePrice(shop.getString("items."+item+"."+buySell), item);
		double halfLife = shop.getDouble("items."+item+".half-life");
		if (startPrice < 0) return -1;
		int stock = shop.getInt("items."+item+".stock");
		if (buyOrSell)
			stock--;
		if (halfLife > 0 && stock >= 0){ //if there is no half life the price should not change
			int sell = buyOrSell?0:amount;
			if (amount > 0){
				for (int i = 0; i < amount; i++){
					result += startPrice/Math.pow(2, (stock-i+sell)/halfLife);
				}
			}else{
				result = 0;
			}
		}else{
			result = amount*startPrice;
		}
		result = Methods.roundUp(result,2);
		if (result < 0) return -1;
		return result;
	}

	/**
	 * Rounds up to the given decimals unless the scaled value is already whole within a relative
	 * 1e-12. So 1.234 becomes 1.24, while 1.1, which scales to 110.00000000000001, stays 1.10
	 * rather than 1.11.
	 */
	public static double roundUp(double toRound, int decimalsToKeep){
		double tenToPower = Math.pow(10, decimalsToKeep);
		double timesTenToPower = toRound*tenToPower;
		if (Math.abs(timesTenToPower-Math.rint(timesTenToPower)) <= Math.abs(timesTenToPower)*1e-12){ //an exact value, up to floating error
			return Math.rint(timesTenToPower)/tenToPower;
		}else{
			return Math.ceil(timesTenToPower)/tenToPower;
		}
	}

	/**
	 * BigDecimal.valueOf with toPlainString avoids exponent notation, then zeros pad to two
	 * decimals: 5.5 gives "5.50" and 1e10 gives "10000000000.00". Longer fractions are left as
	 * they are.
	 */
	public static String toCurrencyFormat(double toConvert){
		String result = BigDecimal.valueOf(toConvert).toPlainString();
		if (!result.contains("."))
			result += ".00";
		else{
			int zerosToAdd = 2 - result.split("\\.")[1].length();
			if (zerosToAdd > 0){
				for (int i = 0; i < zerosToAdd; i++) result = result + "0";
				return result;
			}
			return result;
		}
		return result;
	}
}
