// Stand-in for the signage server, which can't be had here: it speaks the app's sync protocol and
// computes every answer from the device's request and a content folder, read again on each request.
// Start: see the README (its org.json comes from the Android classes on the test class path).
package signage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SignageServer {
  private final File content;
  private final Set<String> handedOut = ConcurrentHashMap.newKeySet();

  private SignageServer(File content) {
    this.content = content;
  }

  public static HttpServer start(File content, int port) throws IOException {
    SignageServer signage = new SignageServer(content);
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/v1/devices/", signage::sync);
    server.createContext("/v1/media/", signage::media);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(new File(args[0]), Integer.parseInt(args[1]));
    System.out.println("Signage server stand-in on port " + args[1] + ", content " + args[0]);
  }

  /** POST /v1/devices/{id}/sync */
  private void sync(HttpExchange exchange) throws IOException {
    try {
      String[] path = exchange.getRequestURI().getPath().split("/");
      String code = sha256(path[3].getBytes(StandardCharsets.UTF_8)).substring(0, 6).toUpperCase();
      JSONObject manifest = manifest();
      JSONArray claimedCodes = manifest.optJSONArray("claimed");
      boolean claimed = false;
      for (int i = 0; claimedCodes != null && i < claimedCodes.length(); i++) {
        claimed |= code.equals(claimedCodes.getString(i));
      }
      JSONObject answer = new JSONObject().put("device_code", code).put("registered", claimed);
      if (claimed) {
        answer.putOpt("schedule", manifest.optJSONObject("schedule"));
        JSONObject playlist = manifest.optJSONObject("playlist");
        if (playlist != null) {
          JSONArray items = playlist.getJSONArray("items");
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String sha = sha256(Files.readAllBytes(new File(content, item.getString("file_name")).toPath()));
            item.put("sha256", sha).put("url", "/v1/media/" + sha);
          }
          answer.put("playlist", playlist);
        }
        JSONArray commands = new JSONArray();
        JSONObject all = manifest.optJSONObject("commands");
        JSONArray mine = all == null ? null : all.optJSONArray(code);
        for (int i = 0; mine != null && i < mine.length(); i++) {
          if (handedOut.add(code + "/" + i + "/" + mine.getString(i))) commands.put(mine.getString(i));
        }
        answer.put("commands", commands);
      }
      send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  /** GET /v1/media/{sha256} */
  private void media(HttpExchange exchange) throws IOException {
    String sha = exchange.getRequestURI().getPath().substring("/v1/media/".length());
    try {
      JSONArray items = manifest().getJSONObject("playlist").getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        byte[] bytes = Files.readAllBytes(new File(content, item.getString("file_name")).toPath());
        if (sha256(bytes).equals(sha)) {
          send(exchange, 200, item.optString("mime_type", "application/octet-stream"), bytes);
          return;
        }
      }
    } catch (Exception e) {
      // An unreadable content folder serves nothing.
    }
    send(exchange, 404, "text/plain", "unknown media".getBytes(StandardCharsets.UTF_8));
  }

  private JSONObject manifest() throws Exception {
    return new JSONObject(new String(Files.readAllBytes(new File(content, "manifest.json").toPath()),
        StandardCharsets.UTF_8));
  }

  private static String sha256(byte[] bytes) throws NoSuchAlgorithmException {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
