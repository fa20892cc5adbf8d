package com.me.hutattedonmyarm.Trader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Drives Trader through plugin.yml and the stand-in server, as a player's typed lines do. */
class TraderTest {
	static final String ALICE_AND_BOB = "join Alice\njoin Bob\ngive Alice DIAMOND 5\ngive Bob GOLD_INGOT 4\n";

	@BeforeEach
	void dropRequests() {
		for (File request : new File(".").listFiles((dir, name) -> name.endsWith(".txt"))) {
			request.delete();
		}
	}

	/** Starts the stand-in server as a user does, types the lines, and gives back what it printed. */
	static String run(String options, String lines) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(lines.getBytes()));
		System.setOut(new PrintStream(printed, true));
		try {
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
		assertTrue(out.contains("Alice: 2 STONE, 4 DIAMOND, 1 GOLD_INGOT\nBob: 4 STONE, 1 DIAMOND, 3 GOLD_INGOT\n"), out);
		assertFalse(new File("Bob.txt").exists());
	}
}
