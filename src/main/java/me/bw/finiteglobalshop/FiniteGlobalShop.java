/*
 * Bukkit plugin entry point that keeps the shop, settings, item-alias and language YAML data in
 * static fields that the other classes read. Enabling registers the event listener and runs
 * reload, which creates missing files from bundled defaults and merges new default keys into the
 * user's copies. It then hooks the Vault permission and economy services. Reload also runs an
 * optional update check against a web page. The /shop reload command is handled here, every other
 * command goes to Commands, and the shop data is written back on disable.
 */
package me.bw.finiteglobalshop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class FiniteGlobalShop extends JavaPlugin {
	
	/**
	 * The path is relative, so it resolves against the server's working directory; every file
	 * below sits inside it.
	 */
	public static String pluginDir = "plugins"+File.separator+"FiniteGlobalShop"+File.separator;
	public static File transactionsFile = new File(pluginDir+"transactions.log");
	public static File shopConfigFile = new File(pluginDir+"shop.yml");
	public static File configFile = new File(pluginDir+"config.yml");
	public static File itemsConfigFile = new File(pluginDir+"items.yml");
	public static File langConfigFile = new File(pluginDir+"language.yml");
	/**
	 * These are loaded once when the class initializes and are replaced by reload, so callers
	 * should read the static fields each time instead of keeping their own reference.
	 */
	public static YamlConfiguration shopConfig = YamlConfiguration.loadConfiguration(shopConfigFile);
	public static YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
	public static YamlConfiguration itemsConfig = YamlConfiguration.loadConfiguration(itemsConfigFile);
	public static YamlConfiguration langConfig;
	/**
	 * Copied from config only in onEnable, so /shop reload does not change whether transactions
	 * are logged.
	 */
	public static boolean logTransactions = false;

	/**
	 * Each stays null when Vault has no provider registered for it.
	 */
	public static Permission permission = null;
	public static Economy economy = null;
	
	public void onEnable() {
		PluginManager manager = getServer().getPluginManager();
		manager.registerEvents(new EventListener(), this);
		// Reload runs before the Vault hooks and before log-transactions is read, so config
		// already holds the merged values at that point.
		reload();
		setupPermissions();
		setupEconomy();
		logTransactions = config.getBoolean("log-transactions");
	}
	
	public void onDisable() {
		// Writes whatever the in-memory shop holds; a failed write is only printed.
		try{
			shopConfig.save(shopConfigFile);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	public void reload(){
		// The update check reads config as it stood before this reload, so a changed update-url
		// takes effect on the next reload.
		checkNewVersion();
		if (hasNewVersion) System.out.println("§c[FiniteGlobalShop] An update is available!");
		
		File pluginDirFile = new File(pluginDir);
		// Defaults are copied only when a file is absent, so existing user files are not replaced
		// here; transactions.log is created only when logging is on.
		if (!pluginDirFile.exists()) pluginDirFile.mkdir();
		if (!(configFile.exists())) this.saveDefaultConfig();
		if (!(shopConfigFile.exists())) this.saveResource("shop.yml", false);
		if (!(langConfigFile.exists())) this.saveResource("language.yml", false);
		if (!(itemsConfigFile.exists())) this.saveResource("items.yml", false);
		if (config.getBoolean("log-transactions") && !(transactionsFile.exists())) this.saveResource("transactions.log", false);
		
		// Fills in missing per-item fields, and stops the reload on unreadable YAML before any
		// file below is saved.
		loadShopConfig();
		
		// Each file is read again, and keys present in the bundled default but absent from the
		// user's copy are added while user values are kept. Config and language are then saved, so
		// the new keys appear on disk.
		config = Methods.copyNewConfigKeys(YamlConfiguration.loadConfiguration(getResource("config.yml")),
				YamlConfiguration.loadConfiguration(configFile));
		shopConfig = Methods.copyNewConfigKeys(YamlConfiguration.loadConfiguration(getResource("shop.yml")),
				YamlConfiguration.loadConfiguration(shopConfigFile));
		langConfig = Methods.copyNewConfigKeys(YamlConfiguration.loadConfiguration(getResource("language.yml")),
				YamlConfiguration.loadConfiguration(langConfigFile));
		YamlConfiguration rawItemsConfig = YamlConfiguration.loadConfiguration(itemsConfigFile);
		itemsConfig = new YamlConfiguration();
		
		// item aliases are stored with lower-case keys so lookups are case insensitive
		for (String s : rawItemsConfig.getKeys(false)){
			itemsConfig.set(s.toLowerCase(), rawItemsConfig.get(s));
		}
		
		try{
			config.save(configFile);
		}catch(IOException e){
			e.printStackTrace();
		}
		try{
			langConfig.save(langConfigFile);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	public boolean onCommand(CommandSender sender, Command c, String inCommand, String[] args){
		if ((c.getLabel().equalsIgnoreCase("shop")) && (args.length == 1) && (args[0].equalsIgnoreCase("reload"))){
			// The console may always reload; other senders need fgs.reload.
			if (sender.getName().equals(Bukkit.getConsoleSender().getName()) || Commands.hasPerm((Player) sender, "fgs.reload")){
				this.reload();
				sender.sendMessage(Methods.getLang("msgReloadComplete"));
				return true;
			}else{
				sender.sendMessage(Methods.getLang("errNoPerm"));
				return true;
			}
		}
		// Everything except /shop reload is delegated.
		return Commands.onCommandAlt(sender, c, inCommand, args);
	}
	
	/**
	 * Fills permission from the registered Vault provider and reports whether one was found.
	 */
	private boolean setupPermissions(){
		RegisteredServiceProvider<Permission> permissionProvider =
				getServer().getServicesManager().getRegistration(net.milkbowl.vault.permission.Permission.class);
		if (permissionProvider != null) {
			permission = permissionProvider.getProvider();
		}
		return (permission != null);
	}
	
	/**
	 * Fills economy from the registered Vault provider and reports whether one was found.
	 */
	private boolean setupEconomy(){
		RegisteredServiceProvider<Economy> economyProvider =
				getServer().getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class);
		if (economyProvider != null) {
			economy = economyProvider.getProvider();
		}
		return (economy != null);
	}
	
	/**
	 * Reloads shop.yml into the existing shopConfig object, then gives each item under items any
	 * field it lacks. Half-life -1 means no decay in getItemPrice, buy or sell -1 means no price
	 * in parsePrice, names default to empty and stock to zero. An items section must exist.
	 */
	public static void loadShopConfig(){
		try{
			shopConfig.load(shopConfigFile);
		}catch (FileNotFoundException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}catch (InvalidConfigurationException e){
			throw new IllegalStateException("shop.yml could not be read", e); //never go on with, and save over, the old shop
		}
		
		Set<String> keys = shopConfig.getConfigurationSection("items").getKeys(false); //check that everything is there
		for (String s : keys){
			if (!(shopConfig.contains("items."+s+".half-life"))) shopConfig.set("items."+s+".half-life", -1);
			if (!(shopConfig.contains("items."+s+".name"))) shopConfig.set("items."+s+".name", "");
			if (!(shopConfig.contains("items."+s+".name-plural"))) shopConfig.set("items."+s+".name-plural", "");
			if (!(shopConfig.contains("items."+s+".buy"))) shopConfig.set("items."+s+".buy", -1);
			if (!(shopConfig.contains("items."+s+".sell"))) shopConfig.set("items."+s+".sell", -1);
			if (!(shopConfig.contains("items."+s+".stock"))) shopConfig.set("items."+s+".stock", 0);
		}
	}
	/**
	 * Writes the in-memory shop to shop.yml; a failed write is only printed.
	 */
	public static void saveShopConfig(){
		try{
			shopConfig.save(shopConfigFile);
		}catch (IOException e){
			e.printStackTrace();
		}
	}
	
	/*
	 * Update checking
	 */
	public static boolean hasNewVersion = false;
	public static String newVersionURL = "";
	public static String newVersionBukkit = "";
	/**
	 * Runs only when update-checks is on. It downloads the page at update-url, keeps the text
	 * inside the BuildInfo tags and compares its Version tag with this plugin's version. When the
	 * page version is higher, the Download and Bukkit tags are stored. A failed download prints an
	 * error and leaves hasNewVersion as it was.
	 */
	public void checkNewVersion(){
		if (!config.getBoolean("update-checks")) return;
		
		String err = "[FiniteGlobalShop] Error fetching update information!";
		URL url;
		String file = "";
		try{
			url = new URL(config.getString("update-url"));
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null){
				// Newlines are kept here, but getFromWebpage strips them, so a tag and its value
				// may span lines.
				file += inputLine + '\n';
			}
			in.close();
		}catch(MalformedURLException e){
			System.out.println(err);
			return;
		}catch(IOException e){
			System.out.println(err);
			return;
		}
		
		// Later lookups search only inside the BuildInfo block; if it is missing, they find
		// nothing and the version branch below prints the error.
		file = getFromWebpage(file, "BuildInfo");
		if (file.equals(""))
			System.out.println(err);
		
		double curVersion = Integer.parseInt(this.getDescription().getVersion());
		double newVersion = 0;
		
		String check = getFromWebpage(file, "Version");
		
		if (!(check.equals("")) && Methods.isDouble(check)){
			newVersion = Double.parseDouble(check);
			// For example, a page version of 13 against plugin version 12 sets the flag, while an
			// equal or lower version clears it.
			hasNewVersion = newVersion > curVersion;
			if (hasNewVersion){
				newVersionURL = getFromWebpage(file, "Download");
				newVersionBukkit = getFromWebpage(file, "Bukkit");
			}
		}else{
			System.out.println(err);
		}
	}
	/**
	 * Grabs information (case and whitespace insensitive) within [tag] [/tag]
	 */
	public String getFromWebpage(String webpage, String tag){
		// The whole page is lowercased and stripped of spaces and newlines, so the returned text
		// is too: "[Version] 1 3 [/Version]" yields "13". Only the first opening and first closing
		// tag count, and tag.length()+2 skips the two brackets of the opening tag.
		webpage = webpage.toLowerCase().replace(" ", "").replace("\n", "");
		tag = tag.toLowerCase();
		int indexA = webpage.indexOf("["+tag+"]");
		int indexB = webpage.indexOf("[/"+tag+"]");
		
		if (indexA >= 0 && indexB >= 0)
			return webpage.substring(indexA+tag.length()+2,indexB);
		else
			return "";
	}
}
