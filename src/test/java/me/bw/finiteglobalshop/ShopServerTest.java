/*
 * Drives the plug-in end to end through StandInServer console lines and checks both the printed
 * text and the YAML left on disk. @Before empties plugins/FiniteGlobalShop and points System.out
 * at a buffer. run returns and clears what was printed since its last call, and @After restores
 * the real stream. start builds a new server, which loads and enables the plug-in, so files
 * written before it form the starting state. startTrader adds alice with the shop, buy and sell
 * nodes.
 */
package me.bw.finiteglobalshop;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/** The plug-in's jobs as the stand-in server's console drives them, each in a fresh data folder. */
public class ShopServerTest {
	/**
	 * Relative to the working directory, as is the plugins folder that StandInServer gives the
	 * plug-in.
	 */
	private static final File DIR = new File("plugins/FiniteGlobalShop");
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StandInServer server;

	@Before
	public void freshFolder() {
		delete(DIR);
		DIR.mkdirs();
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	/**
	 * Depth-first, because File.delete removes only empty directories. A missing folder gives
	 * listFiles null and is skipped, and failed deletes are ignored.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) for (File f : files) delete(f);
		file.delete();
	}

	private static void write(String name, String text) throws Exception {
		Files.write(new File(DIR, name).toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Reads shop.yml from disk on each call, so assertions see what the plug-in has saved.
	 */
	private static YamlConfiguration shop() {
		return YamlConfiguration.loadConfiguration(new File(DIR, "shop.yml"));
	}

	/**
	 * Each call creates a new server that loads and enables the plug-in again.
	 */
	private String start(String... lines) throws Exception {
		server = new StandInServer();
		return run(lines);
	}

	/** Runs the lines at the console; returns all printed since the last call. */
	private String run(String... lines) throws Exception {
		for (String line : lines) server.run(line);
		String said = out.toString();
		out.reset();
		return said;
	}

	private String startTrader(String... lines) throws Exception {
		// A trader lacks the info and notify nodes; tests that need those grant them themselves.
		start("join alice", "perm alice fgs.shop", "perm alice fgs.shop.buy", "perm alice fgs.shop.sell");
		return run(lines);
	}

	@Test
	public void enableWritesDefaultFilesAndReloadNeedsPermission() throws Exception {
		// This runs after @Before has recreated the folder, so enable starts with no folder at
		// all. The loop then expects the four default files to exist after stop.
		delete(DIR);
		start("stop");
		for (String name : new String[] { "config.yml", "shop.yml", "language.yml", "items.yml" }) assertTrue(name, new File(DIR, name).exists());
		write("config.yml", "update-checks: false\n");
		// A line without a name comes from the console. bob never joined and has no node, so only
		// the console's reload may succeed.
		String said = start("/shop reload", "bob /shop reload");
		assertThat(said, containsString("[CONSOLE] FiniteGlobalShop reloaded!"));
		assertThat(said, containsString("[bob] You do not have permission to do that!"));
		assertThat(said, not(containsString("[bob] FiniteGlobalShop reloaded!")));
	}

	@Test
	public void shopAndShopHelpShowTheHelp() throws Exception {
		String help = start("/shop");
		assertThat(help, containsString("[CONSOLE] /buy <item> {amount} or /shop buy <item> {amount}"));
		assertThat(help, containsString("[CONSOLE] /shop info {item} {amount}"));
		// The same help is expected for /shop help, with or without an extra argument.
		assertEquals(help, run("/shop help"));
		assertEquals(help, run("/shop help x"));
	}

	@Test
	public void infoShowsBankStockAndPrices() throws Exception {
		// With no item, info is expected to show only the bank, which starts at 1000 in a fresh
		// default shop.
		assertEquals("[alice] The shop has $1000.00 in its bank\n", start("perm alice fgs.shop.info", "alice /shop info"));
		assertEquals("[alice] There are 100 stone remaining in the shop\n[alice] You can buy 10 stone for $20.00\n"
				+ "[alice] You can sell 10 stone for $10.00\n", run("alice /shop info stone 10"));
	}

	@Test
	public void buyMovesItemsMoneyAndStockAndTellsOthers() throws Exception {
		// alice buys 5 stone twice, once with each command form. At 2 × $10 that leaves her 100 −
		// 20 = 80, puts 10 stone in hand, and moves stock to 100 − 10 = 90 and the bank to 1000 +
		// 20 = 1020. bob is online with fgs.notify.buy, so he gets the broadcast.
		String said = startTrader("join bob", "perm bob fgs.notify.buy", "money alice 100", "alice /buy stone 5", "alice /shop buy Stone 5", "inv alice");
		assertThat(said, containsString("[alice] You bought 5 stone from the shop for $10.00"));
		assertThat(said, containsString("[bob] [SHOP] alice bought 5 stone from the shop for $10.00"));
		assertThat(said, containsString("alice: hand 1:0 x10; balance 80.0"));
		assertEquals(90, shop().getInt("items.1-0.stock"));
		assertEquals(1020, shop().getDouble("bank"), 0);
	}

	@Test
	public void buyRefusals() throws Exception {
		// carol has no nodes. With only $1, alice is refused for money on stone, for stock on
		// dirt, for the name nosuch and for the amount x, so neither her balance nor the stone
		// stock may change.
		String said = startTrader("carol /buy stone", "money alice 1", "alice /buy stone 5", "alice /buy dirt", "alice /buy nosuch", "alice /buy stone x");
		assertThat(said, containsString("[carol] You do not have permission to do that!"));
		assertThat(said, containsString("[alice] You do not have enough money!"));
		assertThat(said, containsString("[alice] This item is sold out!"));
		assertThat(said, containsString("[alice] That is not a valid item!"));
		assertThat(said, containsString("[alice] The amount must be a positive whole number!"));
		assertThat(run("inv alice"), containsString("hand empty; balance 1.0"));
		assertEquals(100, shop().getInt("items.1-0.stock"));
		// A YAML syntax error in shop.yml. The generic reply is the one StandInServer.command
		// sends when onCommand throws a RuntimeException. No money may be taken (1 + 10 = 11), and
		// the broken file must stay byte for byte as written.
		write("shop.yml", "bank: [5\n");
		said = run("money alice 10", "alice /buy stone 1", "inv alice");
		assertThat(said, containsString("shop.yml could not be read"));
		assertThat(said, containsString("[alice] An internal error occurred while running /buy"));
		assertThat(said, containsString("hand empty; balance 11.0"));
		assertEquals("bank: [5\n", new String(Files.readAllBytes(new File(DIR, "shop.yml").toPath()), "UTF-8"));
	}

	@Test
	public void sellTakesTheHandFirstThenTheInventory() throws Exception {
		// give puts 64 stone in the hand slot and 6 in the next. Selling 66 takes all 64 from the
		// hand, then 2 of the 6, leaving 4. At $1 each this gives $66, stock 100 + 66 = 166 and
		// bank 1000 − 66 = 934.
		String said = startTrader("give alice 1 70", "alice /sell stone 66", "inv alice");
		assertThat(said, containsString("[alice] You sold 66 stone to the shop for $66.00"));
		assertThat(said, containsString("alice: hand empty, 1:0 x4; balance 66.0"));
		assertEquals(166, shop().getInt("items.1-0.stock"));
		assertEquals(934, shop().getDouble("bank"), 0);
		// With the hand slot now empty, the 10 cobblestone land there, so this names them. At 0.5
		// each they bring $5 (66 + 5 = 71), and the stock is expected to stay -1.
		said = run("give alice 4 10", "alice /sell this 10", "inv alice");
		assertThat(said, containsString("[alice] You sold 10 cobblestone to the shop for $5.00"));
		assertThat(said, containsString("alice: hand empty, 1:0 x4; balance 71.0"));
		assertEquals(-1, shop().getInt("items.4-0.stock"));
	}

	@Test
	public void sellRefusals() throws Exception {
		// Selling 2000 stone at $1 would need $2000, more than the $1000 bank, so the 64 stone
		// must stay in hand.
		String said = startTrader("give alice 1 64", "alice /sell stone 2000", "alice /sell redwool");
		assertThat(said, containsString("[alice] The shop does not have enough money to buy that!"));
		assertThat(said, containsString("[alice] The shop does not buy that item!"));
		assertThat(run("inv alice"), containsString("hand 1:0 x64; balance 0.0"));
	}

	@Test
	public void logTransactionsWritesPurchases() throws Exception {
		write("config.yml", "log-transactions: true\n");
		startTrader("money alice 10", "alice /buy stone 5");
		String log = new String(Files.readAllBytes(new File(DIR, "transactions.log").toPath()), "UTF-8");
		// Each entry holds the command as typed, the message, the money and item counts, and then
		// a blank line.
		assertEquals("[alice] /buy stone 5\n[n] bought 5 stone from the shop for $10.00\nMoney exchanged: 10.0\nItems exchanged: 5\n\n", log);
	}

	@Test
	public void stopSavesTheShop() throws Exception {
		// A shop.yml with a bank and a buy but no stock. The test expects the stock to be absent
		// while running and filled in as 100 only when stop saves, with the given buy and bank
		// kept.
		write("shop.yml", "bank: 5\nitems:\n  1-0:\n    buy: 3\n");
		start();
		assertTrue(!shop().contains("items.1-0.stock"));
		run("stop");
		assertEquals(100, shop().getInt("items.1-0.stock"));
		assertEquals("3", shop().getString("items.1-0.buy"));
		assertEquals(5, shop().getDouble("bank"), 0);
	}

	@Test
	public void updateCheckTellsOfANewerVersionOnly() throws Exception {
		// A one-element array lets the handler lambda read a value the test changes later.
		final String[] version = { "2" };
		// Port 0 picks a free port, which is read back to build the update URL.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			// Version 2 is expected to count as newer than the plug-in's version, and version 1
			// below as not newer.
			byte[] page = ("[BuildInfo][Version]" + version[0] + "[/Version][Download]http://example.org/dl[/Download][/BuildInfo]").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		web.start();
		try {
			String config = "update-checks: true\nupdate-url: http://127.0.0.1:" + web.getAddress().getPort() + "/\n";
			write("config.yml", config);
			assertThat(start(), containsString("An update is available!"));
			// Only bob has the notify node, so carol's join must print nothing.
			String said = run("perm bob fgs.notify.update", "join bob", "join carol");
			assertEquals("[bob] An update of FiniteGlobalShop is available!\n[bob] Download: http://example.org/dl\n", said);

			version[0] = "1";
			// freshFolder wipes the folder and points System.out at the buffer again; stdout still
			// holds the original stream for @After.
			freshFolder();
			write("config.yml", config);
			said = start("perm bob fgs.notify.update", "join bob");
			assertThat(said, not(containsString("update")));
		} finally {
			// Runs even when an assertion fails, so the port is freed.
			web.stop(0);
		}
	}
}
