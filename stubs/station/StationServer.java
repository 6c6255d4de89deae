// Stand-in for the radio station the shipped playlists name (http://localhost:8000 by default):
// a live stream with its Shoutcast-style status page /7.html, audio files and an RSS podcast feed.
// Run it with: java -cp target/classes station.StationServer [port]
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StationServer {
  /** The stream: 8 kHz, 8-bit mono PCM. */
  public static final int SAMPLE_RATE = 8000;
  public static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
  public static final int MAX_LISTENERS = 100;
  /** The shows of the stream, each on air for SHOW_SECONDS in turn. */
  public static final String[] SHOWS = {"Morning Mix", "Drive Time", "Night Beats"};
  public static final int SHOW_SECONDS = 60;
  /** The podcast's episodes: title, description, file. */
  public static final String[][] EPISODES = {
    {"Episode 1: Warm Up", "The first show of the season.", "episode-1.wav"},
    {"Episode 2: Peak Time", "The second show of the season.", "episode-2.wav"},
  };

  private final HttpServer server;
  private final long started = System.currentTimeMillis();
  private final Set<String> uniqueListeners = new HashSet<>();
  private int listeners;
  private int peakListeners;

  private StationServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "station");
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/7.html", this::status);
    server.createContext("/stream", this::stream);
    server.createContext("/files/", this::file);
    server.createContext("/podcast.xml", this::feed);
    server.start();
  }

  public static StationServer start(int port) throws IOException {
    return new StationServer(port);
  }

  public void stop() {
    server.stop(0);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public static void main(String[] args) throws IOException {
    StationServer station = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
    System.out.println("Station on http://localhost:" + station.port() + "/ (stream, 7.html, podcast.xml, files/)");
  }

  /** The show on air now. */
  public String nowPlaying() {
    long seconds = (System.currentTimeMillis() - started) / 1000;
    return SHOWS[(int) (seconds / SHOW_SECONDS % SHOWS.length)];
  }

  public synchronized int listeners() {
    return listeners;
  }

  private void status(HttpExchange exchange) throws IOException {
    String figures;
    synchronized (this) {
      // The second field, stream status, is fixed at 1 here, whereas a Shoutcast server reports 0
      // while no source is connected.
      figures = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
          + BITRATE_KBPS + "," + nowPlaying();
    }
    send(exchange, 200, "text/html", ("<html><body>" + figures + "</body></html>").getBytes(StandardCharsets.UTF_8));
  }

  private void stream(HttpExchange exchange) throws IOException {
    synchronized (this) {
      // Listeners are never turned away at MAX_LISTENERS here, unlike a Shoutcast server once it
      // is full; the limit is only reported.
      listeners++;
      peakListeners = Math.max(peakListeners, listeners);
      uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
    }
    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
    exchange.getResponseHeaders().set("icy-name", "Station");
    exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
    exchange.sendResponseHeaders(200, 0);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(wavHeader(0xFFFFFFF0));
      byte[] second = tone(440, SAMPLE_RATE);
      while (true) {
        out.write(second);
        out.flush();
        Thread.sleep(1000);
      }
    } catch (IOException | InterruptedException e) {
      // the listener went away
    } finally {
      synchronized (this) {
        listeners--;
      }
      exchange.close();
    }
  }

  private void file(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring("/files/".length());
    if (!name.matches("[A-Za-z0-9_-]+\\.wav")) {
      send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    // Each name gets its own pitch: three seconds of it.
    byte[] samples = tone(220 + Math.floorMod(name.hashCode(), 440), 3 * SAMPLE_RATE);
    ByteArrayOutputStream wav = new ByteArrayOutputStream();
    wav.write(wavHeader(samples.length));
    wav.write(samples);
    send(exchange, 200, "audio/wav", wav.toByteArray());
  }

  private void feed(HttpExchange exchange) throws IOException {
    String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
    StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
        + "<title>Station Podcast</title><link>" + base + "/</link><description>Shows from the station.</description>");
    for (String[] episode : EPISODES) {
      rss.append("<item><title>").append(episode[0]).append("</title><description>").append(episode[1])
          .append("</description><enclosure url=\"").append(base).append("/files/").append(episode[2])
          .append("\" type=\"audio/wav\"/></item>");
    }
    rss.append("</channel></rss>\n");
    send(exchange, 200, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static byte[] tone(int hertz, int samples) {
    byte[] data = new byte[samples];
    for (int i = 0; i < samples; i++) {
      data[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE));
    }
    return data;
  }

  private static byte[] wavHeader(int dataLength) {
    java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
    return header.array();
  }
}
