/*
 * Checks the whole crash-trace round trip under Robolectric. A first StartupActivity start
 * installs the handler, a thread's uncaught exception must leave exactly one .stacktrace file
 * holding a unique marker, and a second start must post that file and delete it.
 */
package com.fenrenia.trace;

import static com.fentalio.TestApp.kept;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fentalio.activity.StartupActivity;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {
	@Test
	public void anUncaughtExceptionIsKeptAndPostedAtTheNextStart() throws Exception {
		// The default handler is shared by the whole JVM, so the finally block restores the
		// earlier one for later tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			Robolectric.buildActivity(StartupActivity.class).setup();
			final String marker = "crash-" + System.nanoTime();
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException(marker);
			});
			crashing.start();
			// The uncaught handler runs on the dying thread before it ends, so the file exists
			// once join returns.
			crashing.join();

			File files = RuntimeEnvironment.getApplication().getFilesDir();
			File[] kept = files.listFiles((dir, name) -> name.endsWith(".stacktrace"));
			assertEquals(1, kept.length);
			assertTrue(new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8).contains(marker));

			Robolectric.buildActivity(StartupActivity.class).setup();
			long end = System.currentTimeMillis() + 10000;
			// The file is deleted only after an HTTP 200, and the collector must also show the
			// marker. The loop fails after 10 seconds.
			while (kept[0].exists() || !collected(marker)) {
				assertTrue("the trace did not reach the collector", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/** Whether the collector named in StartupActivity keeps a trace with the marker, with the app's fields. */
	private static boolean collected(String marker) throws Exception {
		JSONArray traces = kept("http://api.example/android-bugtrace/");
		for (int i = 0; i < traces.length(); i++) {
			org.json.JSONObject fields = traces.getJSONObject(i).optJSONObject("fields");
			// Only the first entry holding the marker decides the result.
			if (fields != null && fields.optString("stacktrace").contains(marker))
				return "com.valsaro.moreforme".equals(fields.optString("package_name"));
		}
		return false;
	}
}
