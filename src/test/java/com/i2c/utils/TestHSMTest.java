/*
 * This test runs TestHSM as a separate JVM against HsmStandIn and checks its printed results.
 */
package com.i2c.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import hsm.HsmStandIn;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** TestHSM run as its own process against the HSM stand-in on 127.0.0.1. */
class TestHSMTest {

	@Test
	void printsEveryResult() throws Exception {
		try (ServerSocket standIn = HsmStandIn.start()) {
			// The test reuses this JVM's java binary and class path. Merging stderr into the
			// output captures everything printed, and readAllBytes returns only once the process
			// closes its output.
			Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), TestHSM.class.getName(), "127.0.0.1",
					String.valueOf(standIn.getLocalPort()), "44", "44", "1234", "4123456789012345", "2812", "187", "101")
					.redirectErrorStream(true).start();
			String out = new String(run.getInputStream().readAllBytes());
			assertTrue(out.contains("Decrypted data is: Alex Morgan is good."), out);
			assertTrue(out.contains("PIN Offset verification response code is: 00"), out);
			assertTrue(out.contains("CVC verification response code is: 00"), out);
		}
	}
}
