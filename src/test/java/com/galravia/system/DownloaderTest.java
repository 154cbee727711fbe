package com.galravia.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import fileserver.FileServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aPartOnDiskIsCompletedWithARangeRequest() throws Exception {
		// Three MiB plus 17 bytes, so the length is no multiple of 1024 and the transfer ends on a
		// partial block.
		byte[] data = new byte[3 * 1024 * 1024 + 17];
		// A position-dependent pattern, so a byte written at the wrong offset makes the final
		// comparison fail.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + i / 7);
		Files.write(folder.newFolder("server").toPath().resolve("game.bin"), data);
		File local = new File(folder.getRoot(), "game.bin");
		// The local file holds only the first 1000 bytes, as a download cut short would leave it.
		Files.write(local.toPath(), Arrays.copyOf(data, 1000));
		HttpServer server = FileServer.start(0, new File(folder.getRoot(), "server"));
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.bin";
		try {
			assertEquals(data.length, Downloader.GetURLFileSize(url));
			Downloader.Download(game, url, local.getPath(), "Updater", "OnDownload");
			// Both numbers must be the full length, here complete:3145745+3145745.
			assertEquals("Updater.OnDownload(complete:" + data.length + "+" + data.length + ")", UnityMessages.await("complete:|failed:"));
		} finally {
			server.stop(0);
		}
		// The first progress report is at 1000, so the transfer went on from the bytes already on
		// disk rather than from zero.
		assertEquals("Updater.OnDownload(progress:1000+" + data.length + ")", UnityMessages.all().get(0));
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void aServerThatIgnoresTheRangeSendsTheWholeFileAgain() throws Exception {
		byte[] data = "the whole file".getBytes();
		File local = new File(folder.getRoot(), "game.bin");
		// Four bytes are already on disk, yet the server below answers every request with 200 and
		// the whole body.
		Files.write(local.toPath(), Arrays.copyOf(data, 4));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		try {
			Downloader.Download(game, "http://127.0.0.1:" + server.getAddress().getPort() + "/game.bin", local.getPath(), "Updater", "OnDownload");
			assertEquals("Updater.OnDownload(complete:" + data.length + "+" + data.length + ")", UnityMessages.await("complete:|failed:"));
		} finally {
			server.stop(0);
		}
		// The file must equal the body exactly, so the four local bytes were not left in front of
		// it.
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void nothingListeningFails() throws Exception {
		int port;
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/game.bin";
		// An unreachable server reads as size -1.
		assertEquals(-1, Downloader.GetURLFileSize(url));
		Downloader.Download(game, url, new File(folder.getRoot(), "game.bin").getPath(), "Updater", "OnDownload");
		assertTrue(UnityMessages.await("complete:|failed:").startsWith("Updater.OnDownload(failed:"));
	}
}
