/*
 * Stand-in for the app's update server, which can't be had. UpData asks port 8088 for the newest
 * version as one line "VERSIONCODE-VERSIONNAME" and downloads the APK from port 80. stubs/hosts
 * points the server's name at this machine.
 *
 *   java stubs/UpdateServer.java VERSION_LINE APK_FILE
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateServer {

	static final String APK_PATH = "/download/dorrivel_Android.apk";

	public volatile String versionLine;
	public final AtomicInteger versionRequests = new AtomicInteger();
	public final AtomicInteger downloads = new AtomicInteger();
	private final HttpServer versions;
	private final HttpServer files;

	public UpdateServer(String versionLine, Path apk) throws IOException {
		this.versionLine = versionLine;
		versions = HttpServer.create(new InetSocketAddress(8088), 0);
		versions.createContext("/", exchange -> {
			System.out.println("version asked: " + exchange.getRequestURI());
			versionRequests.incrementAndGet();
			reply(exchange, 200, (this.versionLine + "\n").getBytes(StandardCharsets.UTF_8));
		});
		files = HttpServer.create(new InetSocketAddress(80), 0);
		files.createContext("/", exchange -> {
			System.out.println("download asked: " + exchange.getRequestURI());
			if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals(APK_PATH)) {
				downloads.incrementAndGet();
				reply(exchange, 200, Files.readAllBytes(apk));
			} else {
				reply(exchange, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
			}
		});
		versions.start();
		files.start();
	}

	public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public void stop() {
		versions.stop(0);
		files.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new UpdateServer(args[0], Path.of(args[1]));
		System.out.println("update server: version " + args[0] + " on port 8088, " + args[1] + " at port 80" + APK_PATH);
	}
}
