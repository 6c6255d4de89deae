package com.draviren.djkumatiemak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import station.StationServer;

/**
 * Does the phone's part for the app under Robolectric: creates the real services, hands their
 * binders to bindService, delivers every startService intent (and PendingIntent) to the running
 * service, lets IntentService work finish and runs the main looper. It also registers the shipped
 * tracks and the station's files with Robolectric's MediaPlayer and MediaMetadataRetriever.
 */
public final class Host {
  public static final String STATION = "http://localhost:8000";
  private static final int KEY_BYTES = 4096;

  public final Application app = RuntimeEnvironment.getApplication();
  private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
  private final Map<ComponentName, Integer> lastStartId = new HashMap<>();
  private int startId;
  private StationServer station;

  /** AsyncTask work runs on threads of its own; idle() waits for it. */
  private static final ExecutorService TASKS = Executors.newCachedThreadPool();
  private static final AtomicInteger pendingTasks = new AtomicInteger();
  private List<Runnable> heldTasks;

  public Host() {
    registerMedia();
    ShadowPausedAsyncTask.overrideExecutor(this::execute);
    for (Class<? extends Service> bound : List.of(AudioService.class)) {
      Service service = service(bound);
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, bound), service.onBind(new Intent()));
    }
  }

  private void execute(Runnable task) {
    if (heldTasks != null) {
      heldTasks.add(task);
      return;
    }
    pendingTasks.incrementAndGet();
    TASKS.execute(() -> {
      try {
        task.run();
      } finally {
        pendingTasks.decrementAndGet();
      }
    });
  }

  /** AsyncTask work waits until releaseTasks, as on a slow phone. */
  public void holdTasks() {
    heldTasks = new ArrayList<>();
  }

  public void releaseTasks() {
    List<Runnable> held = heldTasks;
    heldTasks = null;
    held.forEach(this::execute);
  }

  /** The running instance of a service, created the first time it is needed. */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> type) {
    ComponentName name = new ComponentName(app, type);
    ServiceController<? extends Service> controller = running.get(name);
    if (controller == null) {
      controller = Robolectric.buildService(type).create();
      running.put(name, controller);
    }
    return (T) controller.get();
  }

  public boolean isRunning(Class<? extends Service> type) {
    return running.containsKey(new ComponentName(app, type));
  }

  public StationServer startStation() throws IOException {
    if (station == null) station = StationServer.start(8000);
    return station;
  }

  public void stopStation() {
    if (station != null) station.stop();
    station = null;
  }

  public <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
    idle();
    return controller;
  }

  /** Hands an intent to its service as the phone would, without waiting for its work. */
  public void startService(Intent intent) {
    app.startService(intent);
    deliverStarted();
  }

  /** Runs until no service has an intent to take, no IntentService has work left and the main looper is idle. */
  public void idle() {
    for (int round = 0; round < 50; round++) {
      boolean busy = deliverStarted();
      for (long end = System.currentTimeMillis() + 20000; pendingTasks.get() > 0 && System.currentTimeMillis() < end; ) {
        busy = true;
        Thread.yield();
      }
      for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
        busy |= finishWork(controller);
      }
      shadowOf(Looper.getMainLooper()).idle();
      if (!busy && shadowOf(app).peekNextStartedService() == null) return;
    }
  }

  /** Lets the app's clock run, as while a track plays. */
  public void idleFor(Duration time) {
    shadowOf(Looper.getMainLooper()).idleFor(time);
    idle();
  }

  /** Hands each intent started since to its service, without waiting for its work. */
  public boolean deliverStarted() {
    boolean delivered = false;
    for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
      ComponentName name = intent.getComponent();
      ServiceController<? extends Service> controller = running.get(name);
      if (controller == null) {
        try {
          controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
        running.put(name, controller);
      }
      lastStartId.put(name, ++startId);
      controller.withIntent(intent).startCommand(0, startId);
      delivered = true;
    }
    return delivered;
  }

  /** Waits for an IntentService's queue, and ends a service that stopped itself. */
  private boolean finishWork(ServiceController<? extends Service> controller) {
    Service service = controller.get();
    if (service instanceof IntentService) {
      try {
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper looper = (Looper) field.get(service);
        if (looper != null && looper.getThread().isAlive()) shadowOf(looper).idle();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    ComponentName name = new ComponentName(app, service.getClass());
    Integer last = lastStartId.get(name);
    if (shadowOf(service).isStoppedBySelf() || (last != null && shadowOf(service).getStopSelfId() == last)) {
      running.remove(name);
      controller.destroy();
      return true;
    }
    return false;
  }

  /** Collects the local broadcasts with the given actions. */
  public List<Intent> listen(String... actions) {
    final List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) filter.addAction(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  /**
   * The shipped tracks play and give their tags (read from their Vorbis comments); the station's
   * stream and files play. Any other source fails as an unknown one would.
   */
  private static void registerMedia() {
    DataSource.setFileDescriptorTransform(Host::contentKey);
    try (Stream<Path> files = Files.walk(Paths.get("src/main/assets"))) {
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        byte[] data = Files.readAllBytes(file);
        DataSource source = DataSource.toDataSource("asset:" + sha1(Arrays.copyOf(data, Math.min(KEY_BYTES, data.length))));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(oggDurationMillis(data), 0));
        Map<String, String> tags = vorbisComments(data);
        addTag(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.get("ARTIST"));
        addTag(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.get("ALBUM"));
        addTag(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tags.get("DATE"));
        addTag(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.get("TITLE"));
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    // The live stream goes on for a day.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION + "/stream"), new ShadowMediaPlayer.MediaInfo(86400000, 0));
    for (String[] episode : StationServer.EPISODES) {
      DataSource source = DataSource.toDataSource(STATION + "/files/" + episode[2]);
      ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));
      addTag(source, MediaMetadataRetriever.METADATA_KEY_TITLE, episode[0]);
      addTag(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station");
    }
  }

  private static void addTag(DataSource source, int key, String value) {
    if (value != null) ShadowMediaMetadataRetriever.addMetadata(source, key, value);
  }

  /**
   * A file descriptor is known by the first bytes it reads from its offset on: an asset may lie
   * inside the resource package, so its end is not known here.
   */
  private static String contentKey(java.io.FileDescriptor fd, long offset) {
    try {
      FileChannel channel = new FileInputStream(fd).getChannel();
      ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(KEY_BYTES, channel.size() - offset));
      while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) > 0) {
        // read on
      }
      return "asset:" + sha1(buffer.array());
    } catch (IOException e) {
      return fd + "" + offset;
    }
  }

  private static String sha1(byte[] data) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The last Ogg page's granule position over the Vorbis sample rate. */
  private static int oggDurationMillis(byte[] ogg) {
    String text = new String(ogg, StandardCharsets.ISO_8859_1);
    int last = text.lastIndexOf("OggS");
    int vorbis = text.indexOf("\u0001vorbis");
    if (last < 0 || vorbis < 0) return 3000;
    ByteBuffer le = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
    long granule = le.getLong(last + 6);
    int rate = le.getInt(vorbis + 12);
    return (int) (granule * 1000 / rate);
  }

  /** The KEY=value comments of a Vorbis comment header. */
  private static Map<String, String> vorbisComments(byte[] ogg) {
    Map<String, String> tags = new HashMap<>();
    int at = new String(ogg, StandardCharsets.ISO_8859_1).indexOf("\u0003vorbis");
    if (at < 0) return tags;
    ByteBuffer le = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
    int pos = at + 7;
    pos += 4 + le.getInt(pos);
    int count = le.getInt(pos);
    pos += 4;
    for (int i = 0; i < count; i++) {
      int length = le.getInt(pos);
      String comment = new String(ogg, pos + 4, length, StandardCharsets.UTF_8);
      pos += 4 + length;
      int eq = comment.indexOf('=');
      if (eq > 0) tags.put(comment.substring(0, eq).toUpperCase(), comment.substring(eq + 1));
    }
    return tags;
  }
}
