package com.pelrerex.pro;

/** Starts the stand-ins (stubs/) once per JVM, for the start and the tests; runs the start's extra script steps. */
public final class Stubs {
	private static boolean started;

	private Stubs() {
	}

	public static synchronized void start() throws java.io.IOException {
		if (started) {
			return;
		}
		started = true;
		stub.WebStub.start(80);
	}

	static void step(Start start, String[] p) throws Exception {
		System.out.println("  unknown step: " + String.join(" ", p));
	}
}
