/*
 * Checks price formulas, half-life pricing, rounding, currency text and item-name lookup against
 * configs built in memory. Setup assigns a name map and a shop to FiniteGlobalShop's static
 * fields, which Parser and Methods read with no server running. Because those fields are shared,
 * each test that edits the shop relies on the @Before rebuilding both before the next test.
 */
package me.bw.finiteglobalshop;

import static org.junit.Assert.assertEquals;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.Before;
import org.junit.Test;

/** The pricing and item rules that buy, sell and info rest on, over a shop of the test's own. */
public class PricingTest {
	@Before
	public void shop() {
		// Names map to an id or an id:data string. Keys are lowercase, so the STONE and Wool
		// lookups below expect case not to matter.
		YamlConfiguration items = new YamlConfiguration();
		items.set("stone", 1);
		items.set("wool", 35);
		items.set("redwool", "35:14");
		FiniteGlobalShop.itemsConfig = items;
		YamlConfiguration shop = new YamlConfiguration();
		shop.set("vars.base", 4);
		// Shop entries are keyed id-data, and buy and sell are formula strings. The tests below
		// expect a flat price when either stock or half-life is -1.
		item(shop, "1-0", "2", "50%buy", 100, -1);
		item(shop, "264-0", "100", "80", 10, 10);
		item(shop, "4-0", "1", "0.5", -1, 10);
		// A buy that points at a missing item and a negative sell, so both redwool prices are
		// expected to be -1.
		item(shop, "35-14", "items.3.buy", "-2", 5, -1);
		FiniteGlobalShop.shopConfig = shop;
	}

	private static void item(YamlConfiguration shop, String id, String buy, String sell, int stock, int halfLife) {
		shop.set("items." + id + ".buy", buy);
		shop.set("items." + id + ".sell", sell);
		shop.set("items." + id + ".stock", stock);
		shop.set("items." + id + ".half-life", halfLife);
	}

	@Test
	public void priceFormulas() {
		String[] prices = { "3", "1 + 2.5", "50%buy", "50%sell", "vars.base", "50%vars.base", "stone.buy", "264-0.sell",
				"items.stone.sell", "25%items.264-0.buy + 1" };
		double[] expected = { 3, 3.5, 1, 0.5, 4, 2, 2, 80, 1, 26 };
		// Formulas are evaluated for item 1-0, so a bare buy or sell refers to its own prices:
		// 50%sell is half of 50%buy, which is half of 2, giving 0.5.
		for (int i = 0; i < prices.length; i++) assertEquals(prices[i], expected[i], Parser.parsePrice(prices[i], "1-0"), 1e-9);
		// -1 is the expected result for a negative price, an unknown item, a reference that names
		// nothing, and a sum with a negative term.
		for (String invalid : new String[] { "-2", "items.3.buy", "a.b.c.d", "5 + stone.buy + -1" }) {
			assertEquals(invalid, -1, Parser.parsePrice(invalid, "1-0"), 0);
		}
		assertEquals(-1, Methods.getItemPrice("redwool", 1, true), 0);
		assertEquals(-1, Methods.getItemPrice("redwool", 1, false), 0);
	}

	@Test
	public void halfLifePricesFallAsStockGrows() {
		// The expected values fit 100 × 0.5^(stock after the trade / half-life), rounded up to
		// cents. Buying one from stock 10 gives 100 × 0.5^0.9 = 53.5887 → 53.59, and the second
		// gives 100 × 0.5^0.8 → 57.44. Selling one makes stock 11, so 80 × 0.5^1.1 = 37.3213 →
		// 37.33.
		assertEquals(53.59, Methods.getItemPrice("264-0", 1, true), 1e-9);
		assertEquals(53.59 + 57.44, Methods.getItemPrice("264-0", 2, true), 0.011);
		assertEquals(37.33, Methods.getItemPrice("264-0", 1, false), 1e-9);
		// At stock 20 the buy is 100 × 0.5^1.9 = 26.794 → 26.80.
		FiniteGlobalShop.shopConfig.set("items.264-0.stock", 20);
		assertEquals(26.8, Methods.getItemPrice("264-0", 1, true), 1e-9);
		// Stone has half-life -1 and 4-0 has stock -1, and both are expected to price flat: 5 × 2
		// and 5 × 0.5.
		assertEquals(10, Methods.getItemPrice("stone", 5, true), 0);
		assertEquals(2.5, Methods.getItemPrice("4-0", 5, false), 0);
		assertEquals(0, Methods.getItemPrice("stone", 0, true), 0);
	}

	@Test
	public void roundingAndCurrency() {
		assertEquals(1.24, Methods.roundUp(1.231, 2), 1e-9);
		assertEquals(1.23, Methods.roundUp(1.23, 2), 1e-9);
		// Three sells at 0.1 summed in doubles give 0.30000000000000004. The exact 0.3 expected
		// checks that rounding up does not turn that error into 0.31.
		FiniteGlobalShop.shopConfig.set("items.4-0.sell", "0.1");
		assertEquals(0.3, Methods.getItemPrice("4-0", 3, false), 0);
		assertEquals(30000000.01, Methods.roundUp(30000000.001, 2), 0);
		assertEquals("5.00", Methods.toCurrencyFormat(5));
		assertEquals("2.50", Methods.toCurrencyFormat(2.5));
		assertEquals("1.25", Methods.toCurrencyFormat(1.25));
		// No grouping separators or exponent are expected, even at large amounts.
		assertEquals("30000000.01", Methods.toCurrencyFormat(30000000.01));
	}

	@Test
	public void itemNames() {
		assertEquals("1:0", Parser.parseItem("STONE"));
		assertEquals("1:0", Parser.parseItem("1"));
		assertEquals("35:14", Parser.parseItem("35:14"));
		assertEquals("35:14", Parser.parseItem("35-14"));
		assertEquals("35:14", Parser.parseItem("Wool:14"));
		assertEquals("35:14", Parser.parseItem("redwool"));
		assertEquals("", Parser.parseItem("nosuch"));
		Player player = new Player("alice");
		player.setItemInHand(new ItemStack(264, 3, (short) 0));
		assertEquals("264:0", Parser.parseItem(player, "this"));
		assertEquals("1:0", Parser.parseItem(player, "stone"));
	}
}
