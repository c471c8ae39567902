package com.pelrerex.pro.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.TraceLog;

/** Crash, trace and local logs written on the phone and uploaded to the stub's log host. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Before
	public void setUp() throws Exception {
		Stubs.start();
	}

	private static File[] logs(String dir, final String prefix) {
		File[] f = new File(dir).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File d, String name) {
				return name.startsWith(prefix);
			}
		});
		return f == null ? new File[0] : f;
	}

	@Test
	public void aCrashIsSavedAndSentAtTheNextStart() throws Exception {
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom " + Thread.currentThread().getName());
		}, "crashing-" + System.nanoTime());
		t.start();
		t.join();
		File[] saved = logs(CrashHandler.LOG_DIR, "crash_");
		assertTrue(new String(Files.readAllBytes(saved[saved.length - 1].toPath()), "UTF-8").contains("boom " + t.getName()));
		CrashHandler.checkAndSendErrLog(RuntimeEnvironment.getApplication());
		assertTrue(Stubs.idle(5000, () -> logs(CrashHandler.LOG_DIR, "crash_").length == 0));
		assertTrue(Stubs.web.errorLogs.stream().anyMatch(l -> l.contains("IllegalStateException: boom " + t.getName())));
	}

	@Test
	public void userActionsAreTracedAndUploadedAndLocalLogsKept() throws Exception {
		new TraceLog().UpTranceLog();
		assertTrue(Stubs.idle(5000, () -> logs(TraceLog.LOG_DIR, "").length == 0));
		TraceLog.LogAction(TraceLog.OpenApp, 1);
		assertEquals(1, logs(TraceLog.LOG_DIR, "").length);
		int sent = Stubs.web.traceLogs.size();
		new TraceLog().UpTranceLog();
		assertTrue(Stubs.idle(5000, () -> logs(TraceLog.LOG_DIR, "").length == 0));
		assertTrue(Stubs.web.traceLogs.get(sent).contains("," + TraceLog.OpenApp + ",1,"));

		assertTrue(LogUtil.logTemp("temp line"));
		assertFalse(logs(CrashHandler.LOG_DIR, "Temp_").length == 0);
	}
}
