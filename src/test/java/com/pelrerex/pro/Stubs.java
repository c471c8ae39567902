package com.pelrerex.pro;

import java.net.BindException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the stand-ins (stubs/) once per JVM, for the start and the tests; runs the start's extra script steps;
 * lets background threads and the main looper run.
 */
public final class Stubs {
	private static boolean started;
	/** The running stand-ins (null in a second Robolectric sandbox of the same JVM, where the ports are taken). */
	public static stub.WebStub web;
	public static stub.SocketStub socket;
	public static stub.NoxLanStub lan;

	private Stubs() {
	}

	public static synchronized void start() throws java.io.IOException {
		if (started) {
			return;
		}
		started = true;
		try {
			web = stub.WebStub.start(80);
			socket = stub.SocketStub.start(9010, 8071, web);
			lan = stub.NoxLanStub.start(socket, 65530, 65534, 65533);
		} catch (BindException e) {
			// already serving in this JVM (another Robolectric sandbox started it)
		}
	}

	/** Lets background threads and the main looper run for up to ms, until done says true. */
	public static boolean idle(long ms, BooleanSupplier done) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			if (done != null && done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		return done != null && done.getAsBoolean();
	}

	static void step(Start start, String[] p) throws Exception {
		switch (p[0]) {
		case "nights":
		case "nap":
			Nights.step(start, p);
			return;
		case "wifi":
		case "ap":
		case "nox":
			NoxSteps.step(start, p);
			return;
		}
		System.out.println("  unknown step: " + String.join(" ", p));
	}
}
