/* The client stand-in's link to the chat server replacement: one JSON object a line; what arrives is handed on from
 * a reader thread. */
package chatclient.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ServerConnection {

	private final Socket socket;

	private final PrintWriter out;

	public ServerConnection(String host, int port, Consumer<JsonObject> receiver) throws IOException {
		socket = new Socket(host, port);
		out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try (in) {
				for (String line; (line = in.readLine()) != null;)
					receiver.accept(JsonParser.parseString(line).getAsJsonObject());
			} catch (IOException e) {
				// closed
			}
			JsonObject closed = new JsonObject();
			closed.addProperty("op", "closed");
			receiver.accept(closed);
		}, "chat-server-connection");
		reader.setDaemon(true);
		reader.start();
	}

	public synchronized void send(JsonObject message) {
		out.println(message.toString());
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
