// Stand-in for the support library's LocalBroadcastManager (not served by any registry reachable
// here): in-process broadcasts, matched by IntentFilter and delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
  private static LocalBroadcastManager instance;

  private final Context appContext;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<Registration> registrations = new ArrayList<>();

  private static final class Registration {
    final BroadcastReceiver receiver;
    final IntentFilter filter;

    Registration(BroadcastReceiver receiver, IntentFilter filter) {
      this.receiver = receiver;
      this.filter = filter;
    }
  }

  private LocalBroadcastManager(Context context) {
    appContext = context;
  }

  /** One manager for the application: a new application (a new process) gets a new one. */
  public static synchronized LocalBroadcastManager getInstance(Context context) {
    Context application = context.getApplicationContext();
    // The library keeps its first instance for good, whereas this one is replaced whenever the
    // application context differs.
    if (instance == null || instance.appContext != application) instance = new LocalBroadcastManager(application);
    return instance;
  }

  public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    synchronized (registrations) {
      registrations.add(new Registration(receiver, filter));
    }
  }

  public void unregisterReceiver(BroadcastReceiver receiver) {
    synchronized (registrations) {
      registrations.removeIf(r -> r.receiver == receiver);
    }
  }

  /** Queues the intent for every receiver whose filter matches it; false when none does. */
  public boolean sendBroadcast(final Intent intent) {
    final List<BroadcastReceiver> targets = new ArrayList<>();
    synchronized (registrations) {
      for (Registration r : registrations) {
        if (r.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
            intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
          targets.add(r.receiver);
        }
      }
    }
    for (final BroadcastReceiver receiver : targets) {
      mainHandler.post(() -> {
        boolean registered;
        synchronized (registrations) {
          registered = registrations.stream().anyMatch(r -> r.receiver == receiver);
        }
        if (registered) receiver.onReceive(appContext, intent);
      });
    }
    return !targets.isEmpty();
  }
}
