/*
 * Stand-in for the push server that commands the phones, which can't be had. NotificationService
 * connects to it (res/raw/androidpn names the host and port) and reads one JSON object a line:
 * {"id":"…","title":"…","message":"…","uri":"…"}. Each line typed on standard input goes to every
 * connected phone.
 *
 *   java stubs/PushServer.java PORT
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {

	private final ServerSocket server;
	private final List<Socket> phones = new CopyOnWriteArrayList<>();

	public PushServer(int port) throws IOException {
		server = new ServerSocket(port);
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket phone = server.accept();
					phones.add(phone);
					System.out.println("phone connected: " + phone.getRemoteSocketAddress());
				} catch (IOException e) {
					return;
				}
			}
		}, "PushServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Sends the line to every connected phone; returns how many got it. */
	public int send(String line) {
		int sent = 0;
		for (Socket phone : phones) {
			try {
				OutputStream out = phone.getOutputStream();
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				sent++;
			} catch (IOException e) {
				phones.remove(phone);
			}
		}
		return sent;
	}

	public void stop() throws IOException {
		server.close();
		for (Socket phone : phones) {
			phone.close();
		}
	}

	public static void main(String[] args) throws IOException {
		PushServer server = new PushServer(Integer.parseInt(args[0]));
		System.out.println("push server on port " + args[0] + ": type one JSON line a notification");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (!line.isBlank()) {
				System.out.println("sent to " + server.send(line) + " phone(s)");
			}
		}
		server.stop();
	}
}
