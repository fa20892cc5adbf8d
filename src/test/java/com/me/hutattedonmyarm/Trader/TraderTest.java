/*
 * Runs the Trader plug-in end to end by feeding console lines to StandInServer.main through a
 * replaced System.in and capturing everything printed. Lines a player types start with their name
 * and a slash command, while join, quit, give, money, perm and inv lines set up or show state.
 * Tests check the messages one sender got, the inv lines, and the request files written as
 * <receiver>.txt in the working directory, which is why each test first deletes the .txt files
 * there.
 */
package com.me.hutattedonmyarm.Trader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Drives Trader through plugin.yml and the stand-in server, as a player's typed lines do. */
class TraderTest {
	/**
	 * Shared setup: Alice holds 5 DIAMOND and Bob 4 GOLD_INGOT, and each test appends its own
	 * lines and counts from these amounts.
	 */
	static final String ALICE_AND_BOB = "join Alice\njoin Bob\ngive Alice DIAMOND 5\ngive Bob GOLD_INGOT 4\n";

	@BeforeEach
	void dropRequests() {
		// Removes every .txt file in the working directory, not only request files, so a Bob.txt
		// left by an earlier test cannot make a new request look pending.
		for (String request : requests()) {
			new File(request).delete();
		}
	}

	/** The request files in the working directory. */
	static String[] requests() {
		return new File(".").list((dir, name) -> name.endsWith(".txt"));
	}

	/** The lines printed to one sender, such as "Alice" or "console". */
	static String said(String out, String sender) {
		// Keeps lines in printed order and restores each newline; the space after the bracket lets
		// "Bob" match "[Bob] hi" but not "[Bobby] hi".
		return out.lines().filter(line -> line.startsWith("[" + sender + "] ")).map(line -> line + "\n").collect(Collectors.joining());
	}

	/** Starts the stand-in server as a user does, types the lines, and gives back what it printed. */
	static String run(String options, String lines) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(lines.getBytes()));
		System.setOut(new PrintStream(printed, true));
		try {
			// An empty string split on a space gives one empty argument, so the empty case passes
			// an empty array instead; end of input counts as stop, so main returns after disabling
			// the plug-ins.
			StandInServer.main(options.isEmpty() ? new String[0] : options.split(" "));
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void startsWithAndWithoutBOSEconomy() throws Exception {
		assertTrue(run("", "").contains("[Trader] BOSEconomy was not found, disabling economy features\n"));
		assertTrue(run("--economy Dollar Dollars", "").contains("[Trader] BOSEconomy found, using BOSEconomy\n"));
	}

	@Test
	void acceptMovesItemsBothWaysAndDropsTheRequest() throws Exception {
		String out = run("", ALICE_AND_BOB + """
				give Bob STONE 6
				Alice /trade 1 DIAMOND versus 1 GOLD_INGOT 2 STONE with Bob
				Bob /tradeaccept
				inv Alice
				inv Bob
				""");
		// Alice gives 1 of her 5 DIAMOND and gets 1 GOLD_INGOT and 2 STONE, while Bob keeps 3
		// GOLD_INGOT and 4 of 6 STONE; counts print in Material declaration order, so STONE comes
		// first.
		assertTrue(out.contains("Alice: 2 STONE, 4 DIAMOND, 1 GOLD_INGOT\nBob: 4 STONE, 1 DIAMOND, 3 GOLD_INGOT\n"), out);
		assertFalse(new File("Bob.txt").exists());
	}

	@Test
	void offersItemsForItemsAndStoresIdsAsNames() throws Exception {
		String out = run("", ALICE_AND_BOB + "Alice /trade 2 264 versus 3 266 with Bob\n");
		// Ids 264 and 266 are shown and stored as DIAMOND and GOLD_INGOT with decimal amounts; \s
		// keeps the trailing space, and said puts Bob's lines before Alice's whatever order they
		// were printed in.
		assertEquals("""
				[Bob] Alice wants to trade with you.
				[Bob] They want to trade 2.0 DIAMOND versus 3.0 GOLD_INGOT\s
				[Bob] To accept the trade type /tradeaccept otherwise type /tradedeny
				[Alice] Your traderequest has been sent to Bob
				""", said(out, "Bob") + said(out, "Alice"));
		assertEquals("Alice 2.0 DIAMOND versus 3.0 GOLD_INGOT", Files.readString(Path.of("Bob.txt")).strip());
	}

	@Test
	void tradesMoneyByEitherNameWithBOSEconomy() throws Exception {
		String out = run("--economy Dollar Dollars", ALICE_AND_BOB + """
				money Alice 10
				money Bob 2
				Alice /trade 4 dollars 1 DIAMOND versus 1 Dollar 1 GOLD_INGOT with Bob
				Bob /tradeaccept
				inv Alice
				inv Bob
				""");
		// Both the lower-case plural and the singular count as money: Alice ends with 10 - 4 + 1 =
		// 7 and Bob with 2 + 4 - 1 = 5.
		assertTrue(out.contains("Alice: 4 DIAMOND, 1 GOLD_INGOT; balance 7.0\nBob: 1 DIAMOND, 3 GOLD_INGOT; balance 5.0\n"), out);
	}

	@Test
	void denyTellsTheProposerAndDropsTheRequestEvenWhileTheyAreOffline() throws Exception {
		String out = run("", ALICE_AND_BOB + """
				Alice /trade 2 DIAMOND versus 3 GOLD_INGOT with Bob
				Bob /tradedeny
				Alice /trade 2 DIAMOND versus 3 GOLD_INGOT with Bob
				quit Alice
				Bob /tradedeny
				""");
		// Only the first deny reaches Alice; the second, sent after she quits, still drops the
		// request, as the empty list below shows.
		assertTrue(out.contains("[Alice] Bob denied your request\n[Bob] You denied to trade with Alice\n"), out);
		assertArrayEquals(new String[0], requests());
	}

	@Test
	void tradeRefusesABadCommandAndStoresNothing() throws Exception {
		String out = run("", ALICE_AND_BOB + """
				perm Bob Trader.trade false
				Bob /trade 1 GOLD_INGOT versus 1 DIAMOND with Alice
				/trade 1 DIAMOND versus 1 GOLD_INGOT with Bob
				Alice /trade 2 DIAMOND with Bob
				Alice /trade 2 DIAMOND for 3 GOLD_INGOT with Bob
				Alice /trade 2 DIAMOND versus 3 GOLD_INGOT with Carol
				Alice /trade 0 DIAMOND versus 3 GOLD_INGOT with Bob
				Alice /trade 2 DIAMOND versus -3 GOLD_INGOT with Bob
				Alice /trade 2 Dollars versus 3 GOLD_INGOT with Bob
				Alice /trade 2 DIAMOND versus 3 Gold with Bob
				Alice /trade 2 DIAMOND versus 3 35:14 with Bob
				""");
		// One reply per bad line in order: no permission, a console sender, a missing versus, for
		// instead of versus, an absent player, two non-positive amounts, money without the
		// economy, and two unknown items.
		assertEquals("""
				[Bob] No permission
				[console] This command can only be run by a player
				[Alice] /trade <amount> <item> [<amount> <item> ...] versus <amount> <item> [...] with <player>
				[Alice] /trade <amount> <item> [<amount> <item> ...] versus <amount> <item> [...] with <player>
				[Alice] Player Carol could not be found.
				[Alice] Amount 0 must be positive
				[Alice] Amount -3 must be positive
				[Alice] Item Dollars not found
				[Alice] Item Gold not found
				[Alice] Item 35:14 not found
				""", said(out, "Bob") + said(out, "console") + said(out, "Alice"));
		assertArrayEquals(new String[0], requests());
	}

	@Test
	void tradeChecksWhatBothSidesHoldAndOneRequestAtATime() throws Exception {
		String out = run("--economy Dollar Dollars", ALICE_AND_BOB + """
				money Alice 3
				money Bob 3
				Alice /trade 6 DIAMOND versus 1 GOLD_INGOT with Bob
				Alice /trade 1 DIAMOND versus 5 GOLD_INGOT with Bob
				Alice /trade 4 Dollars versus 1 GOLD_INGOT with Bob
				Alice /trade 1 DIAMOND versus 4 Dollars with Bob
				Alice /trade 1 DIAMOND versus 1 GOLD_INGOT with Bob
				Alice /trade 2 DIAMOND versus 1 GOLD_INGOT with Bob
				""");
		// Alice's own shortfalls (6 of 5 DIAMOND, 4 of 3 Dollars) are named, while Bob lacking 5
		// GOLD_INGOT or 4 Dollars reaches her as a denial; the last trade fails because Bob.txt
		// holds the fifth.
		assertEquals("""
				[Alice] You don't have enough DIAMOND
				[Alice] Bob denied your request
				[Alice] You don't have enough money
				[Alice] Bob denied your request
				[Alice] Your traderequest has been sent to Bob
				[Alice] Bob already has a pending request
				""", said(out, "Alice"));
		assertEquals("Alice 1.0 DIAMOND versus 1.0 GOLD_INGOT", Files.readString(Path.of("Bob.txt")).strip());
	}

	@Test
	void acceptChecksBothSidesAgainAndMovesNothingOnFailure() throws Exception {
		String out = run("--economy Dollar Dollars", ALICE_AND_BOB + """
				money Alice 5
				money Bob 5
				/tradeaccept
				/tradedeny
				Bob /tradeaccept
				Bob /tradedeny
				Alice /trade 2 DIAMOND 3 Dollars versus 3 GOLD_INGOT 4 Dollars with Bob
				quit Alice
				Bob /tradeaccept
				join Alice
				Bob /tradeaccept
				give Alice DIAMOND 5
				money Alice -3
				Bob /tradeaccept
				money Alice 3
				quit Bob
				join Bob
				Bob /tradeaccept
				give Bob GOLD_INGOT 4
				money Bob -2
				Bob /tradeaccept
				inv Alice
				inv Bob
				""");
		// A rejoin gives an empty inventory while balances stay by name, so Alice's offer fails
		// until she again holds 2 DIAMOND and 3 Dollars (5 - 3 = 2 falls short first), then Bob
		// fails on GOLD_INGOT and on 5 - 2 = 3 Dollars against 4.
		assertEquals("""
				[console] This command can only be run by a player
				[console] This command can only be run by a player
				[Bob] No pending requests
				[Bob] No pending requests
				[Bob] Alice wants to trade with you.
				[Bob] They want to trade 2.0 DIAMOND 3.0 Dollars versus 3.0 GOLD_INGOT 4.0 Dollars\s
				[Bob] To accept the trade type /tradeaccept otherwise type /tradedeny
				[Bob] Alice must be online!
				[Bob] You accepted to trade with Alice
				[Bob] Your partner took back their offer
				[Bob] You accepted to trade with Alice
				[Bob] Your partner took back their offer
				[Bob] You accepted to trade with Alice
				[Bob] You don't have enough GOLD_INGOT
				[Bob] You accepted to trade with Alice
				[Bob] You don't have enough money
				""", said(out, "console") + said(out, "Bob"));
		assertTrue(out.contains("Alice: 5 DIAMOND; balance 5.0\nBob: 4 GOLD_INGOT; balance 3.0\n"), out);
		// No failed accept moved anything or removed the request.
		assertTrue(new File("Bob.txt").exists());
	}
}
