// Stand-in for the game's download server, which can't be had here: serves the files of one folder on
// 127.0.0.1 with Content-Length, and answers "Range: bytes=N-" with 206 and the rest of the file.
// Start: java stubs/fileserver/FileServer.java PORT FOLDER
package fileserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FileServer {
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			int start = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
			if (start >= data.length && start > 0) {
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			if (range != null) {
				exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, data.length == start ? -1 : data.length - start);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(data, start, data.length - start);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
