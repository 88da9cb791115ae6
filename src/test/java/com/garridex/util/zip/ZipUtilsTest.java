/*
 * Checks zip extraction in two ways: directly through ZipUtils.extract, and through
 * OTAUpdateUtil.unzipDownload on an archive fetched with StubDownloadManager from the Host server.
 * An entry that would land outside the target folder stops or rolls back the work. Folders the
 * archive doesn't list are created, and repeated unzips don't pile up open files.
 */
package com.garridex.util.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.garridex.otaupdater.util.OTAUpdateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.Host;
import stubs.StubDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubDownloadManager.class)
public class ZipUtilsTest {

	/**
	 * The archive always has the same name, so a second call with the same folder overwrites the
	 * first. Each entry's content is its own name in UTF-8.
	 */
	private static File zip(File dir, String... entries) throws IOException {
		File file = new File(dir, "package.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes("UTF-8"));
			}
		}
		return file;
	}

	@Test
	public void extractStopsAtAnEntryOutsideTheFolder() throws Exception {
		File dir = Files.createTempDirectory("zip").toFile();
		File dest = new File(dir, "out");
		dest.mkdirs();
		// Extraction stops at "../outside.txt" without throwing: the entry before it is written,
		// that entry is not, and "after.txt" is never reached.
		ZipUtils.extract(zip(dir, "inside.txt", "../outside.txt", "after.txt"), dest);
		assertTrue(new File(dest, "inside.txt").isFile());
		assertFalse(new File(dir, "outside.txt").exists());
		assertFalse(new File(dest, "after.txt").exists());

		// files in folders that the archive does not list
		ZipUtils.extract(zip(dir, "d/e/f.txt", "g.txt"), dest);
		assertTrue(new File(dest, "d/e/f.txt").isFile());
		assertTrue(new File(dest, "g.txt").isFile());
	}

	/**
	 * Publishes the archive on the Host server under its folder's name and downloads it as
	 * downloaded.zip beside the archive. It waits until the download and its broadcast are done,
	 * then returns the download ID.
	 */
	private static long download(File zip) throws Exception {
		Host.server().addFile(zip.getParentFile().getName() + ".zip", zip);
		DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(Host.server().getAddress() + "/files/" + zip.getParentFile().getName() + ".zip"));
		request.setDestinationUri(Uri.fromFile(new File(zip.getParentFile(), "downloaded.zip")));
		long id = dm.enqueue(request);
		assertTrue(Host.idleUntil(() -> !StubDownloadManager.isBusy(), 10000));
		return id;
	}

	@Test
	public void unzipDownloadClosesTheDownloadedFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = Files.createTempDirectory("zip").toFile();
		long id = download(zip(dir, "a.txt"));
		// On Linux, /proc/self/fd lists this process's open descriptors. Fifty unzips that each
		// leaked one would add about 50, so growth under 25 leaves room only for unrelated noise.
		File descriptors = new File("/proc/self/fd");
		int open = descriptors.list().length;
		for (int i = 0; i < 50; i++) {
			OTAUpdateUtil.unzipDownload(context, id, new File(dir, "out").getAbsolutePath() + "/");
		}
		assertTrue(descriptors.list().length - open < 25);
	}

	@Test
	public void unzipDownloadRefusesAnEntryOutsideTheFolderAndRollsBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = Files.createTempDirectory("zip").toFile();
		String base = new File(dir, "out").getAbsolutePath() + "/";
		// The count covers files only, so "a.txt", "b/" and "b/c.txt" give 2. The second archive
		// unzips into the same folder and counts only its own entry.
		assertEquals(2, OTAUpdateUtil.unzipDownload(context, download(zip(dir, "a.txt", "b/", "b/c.txt")), base).size());
		assertTrue(new File(base, "b/c.txt").isFile());
		assertEquals(1, OTAUpdateUtil.unzipDownload(context, download(zip(dir, "d/e.txt")), base).size());
		assertTrue(new File(base, "d/e.txt").isFile());

		File unsafe = Files.createTempDirectory("zip").toFile();
		String unsafeBase = new File(unsafe, "out").getAbsolutePath() + "/";
		try {
			// The bad entry makes unzipDownload throw IOException. Afterwards no base folder is
			// left, so nothing from the archive remains.
			OTAUpdateUtil.unzipDownload(context, download(zip(unsafe, "inside.txt", "../outside.txt")), unsafeBase);
			fail("an entry outside the folder was accepted");
		} catch (IOException expected) {
		}
		assertFalse(new File(unsafe, "outside.txt").exists());
		assertFalse(new File(unsafeBase).exists());
	}
}
