/*
 * Drives one download through the loader: it fails while no server listens, succeeds once
 * CatalogueServer is up, restarts from byte 0, and is then removed with its file by both
 * delete-all calls. Each step waits until the listener records the expected state callback.
 */
package cn.com.fentara.tvmagazine.common.MultiDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.CatalogueServer;

/**
 * The library's own calls: a failed task is retried, a finished one restarted from byte 0, and the
 * delete-all calls drop the tasks with their files.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiDownLoaderTest {

	private static final String URL = "http://reader.tvmag.example/mag/zip/mag201402.zip";

	/**
	 * Last state reported by the listener; await resets it and then polls it.
	 */
	private int last;

	/**
	 * Only the state callbacks set last; the progress callbacks are ignored.
	 */
	private final MultiDownLoaderListener listener = new MultiDownLoaderListener() {
		public void onWait() { last = DownloadTask.TASK_WAIT; }
		public void onBegin(long totalBytes, long downloadByteNum) { }
		public void onTotalBytes(int totalBytes) { }
		public void onRunning(long downloadByteNum, int speed) { }
		public void onRunningPercent(int finishPercent, int speed) { }
		public void onPause() { last = DownloadTask.TASK_PAUSE; }
		public void onSuccessed() { last = DownloadTask.TASK_SUCCESS; }
		public void onFail() { last = DownloadTask.TASK_FAIL; }
	};

	@Test
	public void failedTaskIsRetriedAndFinishedTaskRestarts() throws Exception {
		MultiDownLoader loader = MultiDownLoader.getInstance(RuntimeEnvironment.getApplication(), "test", 1);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mag201402.zip");
		DownloadTask task = loader.obtainDownloadTask(URL, file, listener);
		assertTrue(loader.isExist(task));

		// The server is not started yet, so this download has to end in TASK_FAIL.
		loader.doTask(task);
		await(DownloadTask.TASK_FAIL);
		assertEquals(DownloadTask.TASK_FAIL, loader.getTaskState(URL));

		CatalogueServer server = CatalogueServer.start();
		try {
			loader.doTask(loader.obtainDownloadTask(URL, file, listener));
			await(DownloadTask.TASK_SUCCESS);
			long size = file.length();
			assertEquals(100, loader.getTaskPercent(URL));

			// Restarts the first task object. The last recorded Range of bytes=0- shows it
			// downloaded from the start instead of resuming, and the equal file length shows the
			// same zip came back.
			loader.restartTask(task);
			await(DownloadTask.TASK_SUCCESS);
			assertEquals("bytes=0-", server.ranges().get(server.ranges().size() - 1));
			assertEquals(size, file.length());

			loader.deleteAllOverTask(true);
			awaitDeleted(file);
			assertEquals(0, loader.getAllOverTask().size());

			loader.doTask(loader.obtainDownloadTask(URL, file, listener));
			await(DownloadTask.TASK_SUCCESS);
			loader.deleteAllTask(true);
			awaitDeleted(file);
			assertEquals(null, loader.getDownloadTask(URL));
			assertEquals(0, loader.getAllTask().size());
		} finally {
			server.stop();
		}
	}

	/**
	 * Polls up to 400 times at 25 ms, about 10 s, idling the main looper so that work posted there
	 * can delete the file.
	 */
	private static void awaitDeleted(File file) throws InterruptedException {
		for (int i = 0; i < 400 && file.exists(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertFalse(file.exists());
	}

	private void await(int state) throws InterruptedException {
		// Reset first so that a state left over from an earlier step cannot end the wait at once.
		last = -1;
		for (int i = 0; i < 400 && last != state; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(state, last);
	}
}
