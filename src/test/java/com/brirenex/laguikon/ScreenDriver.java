/*
 * Runs app screens in Robolectric end to end. The constructor fakes media (every source lasts 60
 * s, and asset descriptors are named by their offset) and runs AsyncTasks inline. It also creates
 * AudioCacheService and AudioService, registers their binders for the intents that screens bind
 * with, starts a web server serving `pages`, and records matching local broadcasts. open() taps a
 * launcher row and builds the activity it starts. settle() then loops, handing queued start
 * intents to services and draining every looper until nothing is left. stop() undoes the screen,
 * receiver, server and tmpdir change.
 */
package com.brirenex.laguikon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives an audio screen on the host as a user does: opens it from the launcher, runs the real services it starts
 * and binds as the system would, clicks its views and menus. A web server on 127.0.0.1:47321 serves {@link #pages};
 * every track plays 60 s; asset tracks are known to the decoder by their offset; java.io.tmpdir is the cache dir.
 */
class ScreenDriver {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * The greedy ".*\\." strips everything up to the last dot, so an action ending in
   * ".SetRingtoneService.RINGTONE_SET" is recorded as "RINGTONE_SET".
   */
  final List<String> broadcasts = new ArrayList<String>();
  /**
   * Keyed by request path such as "/podcast.xml". The handler reads it on every request, so a test
   * may change an entry at any time.
   */
  final Map<String, byte[]> pages = new HashMap<String, byte[]>();
  /**
   * Service instances by class name: the two bound services plus any that are started later.
   * start() creates each one only once and then reuses it.
   */
  private final Map<String, Service> running = new HashMap<String, Service>();
  /**
   * Binding intents in registration order. start() relies on the first two being the ones the
   * constructor registers.
   */
  private final List<Intent> bindings = new ArrayList<Intent>();
  private final HttpServer web;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
    }
  };
  private ActivityController<? extends Activity> opened;
  /**
   * setProperty returns the previous value, so the cache dir becomes java.io.tmpdir while the old
   * value is kept for stop() to restore. Field initializers run before the constructor body.
   */
  private final String tmpDir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
  /**
   * Incremented before each onStartCommand, so start ids run 1, 2, 3 and so on.
   */
  private int startId;

  ScreenDriver(String... actions) throws IOException {
    // Each asset descriptor is named "asset@" plus its start offset, so assets that share one
    // packed file still get distinct data sources.
    DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
      @Override
      public String toString(FileDescriptor fd, long offset) {
        return "asset@" + offset;
      }
    });
    // Every source reports a duration of 60000 ms and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(60000, 0);
      }
    });
    // AsyncTasks run on the thread that executes them, so their results are already queued when
    // settle() drains the main looper.
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(Runnable task) {
        task.run();
      }
    });
    // The cast selects the varargs form with one null action, so the cache service is registered
    // for an intent that carries only its component.
    bind(AudioCacheService.class, (String) null);
    bind(AudioService.class, "com.brirenex.laguikon.audio.action.START");
    web = HttpServer.create(new InetSocketAddress("127.0.0.1", 47321), 0);
    web.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        byte[] body = pages.get(exchange.getRequestURI().getPath());
        // A length of -1 tells HttpExchange there is no body, so an unknown path gets a bare 404.
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
      }
    });
    web.start();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) filter.addAction(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  /** Closes the screen (its receivers live in the process-wide broadcast manager) and the web server. */
  void stop() {
    // Pause, stop and destroy, as leaving the screen would.
    if (opened != null) opened.pause().stop().destroy();
    // The broadcast manager outlives the driver, so the receiver must be removed, or later tests
    // would keep appending to this list.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    web.stop(0);
    System.setProperty("java.io.tmpdir", tmpDir);
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type) {
    // Returns null for a service that was never created.
    return (T) running.get(type.getName());
  }

  /** Creates the real service and hands its binder to the screens that bind it with one of these actions. */
  private void bind(Class<? extends Service> type, String... actions) {
    // One instance per type. Its binder for each action intent is handed to Robolectric, so a
    // bindService call with an equal intent connects to this service.
    Service service = Robolectric.buildService(type).create().get();
    running.put(type.getName(), service);
    ComponentName name = new ComponentName(app, type);
    for (String action : actions) {
      Intent intent = new Intent(action).setComponent(name);
      bindings.add(intent);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    }
  }

  /** Closes the screen open before, taps the launcher's row with this title and returns the screen it opens, settled. */
  <T extends Activity> T open(Class<T> type, String title) throws Exception {
    if (opened != null) opened.pause().stop().destroy();
    // setupActivity runs create, start and resume so the list shows its rows. Every row whose text
    // equals the title is clicked, and only the next started activity is taken.
    HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
    ListView list = (ListView) home.findViewById(android.R.id.list);
    for (int i = 0; i < list.getChildCount(); i++) {
      if (title.equals(((TextView) list.getChildAt(i)).getText().toString())) list.performItemClick(list.getChildAt(i), i, i);
    }
    // The screen is built from the launcher's own intent, so whatever the launcher put in it
    // reaches the screen.
    ActivityController<T> controller = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
    opened = controller;
    settle();
    return controller.get();
  }

  /** Turns the device: the open screen is recreated from its saved state (nothing it starts has run yet). */
  Activity turn() {
    // Goes through save, destroy and create on the same controller, which is why stop() and open()
    // still reach the new screen.
    opened.recreate();
    return opened.get();
  }

  /**
   * Runs what was set going until nothing is left: services started (bindings are no starts) get the intent as from
   * the system, their worker threads (held paused) then run, and the main thread's messages.
   */
  void settle() throws Exception {
    // Each round idles the main looper, delivers every queued start, and idles every looper that
    // has work. It returns at the first round with nothing to do, or after 100 rounds at most.
    for (int round = 0; round < 100; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean busy = false;
      // The update clause runs only after a body, so busy becomes true only if at least one intent
      // was started.
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) start(intent);
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (!shadowOf(looper).isIdle()) {
          shadowOf(looper).idle();
          busy = true;
        }
      }
      if (!busy) return;
    }
  }

  private void start(Intent intent) throws Exception {
    // filterEquals compares action, data, type, component and categories but not extras. An intent
    // matching either constructor binding is treated as a binding and is never delivered as a
    // start.
    if (intent.filterEquals(bindings.get(0)) || intent.filterEquals(bindings.get(1))) return;
    String type = intent.getComponent().getClassName();
    if (!running.containsKey(type)) {
      // The first start creates the service with this intent. Then every looper except the main
      // one is paused, so worker threads run only when settle() idles them.
      running.put(type, Robolectric.buildService(Class.forName(type).asSubclass(Service.class), intent).create().get());
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper != Looper.getMainLooper()) shadowOf(looper).pause();
      }
    }
    // Flags 0 and a fresh start id, as a system delivery would give.
    running.get(type).onStartCommand(intent, 0, ++startId);
  }

  /** The titles of the rows the screen's list shows. */
  static List<String> rows(Activity screen) {
    RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
    // Lays the list out 480 px wide and 4000 px tall, so each row gets a child view before the
    // titles are read.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 4000);
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < recycler.getChildCount(); i++) titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    return titles;
  }

  /** Long-presses the row and picks its context-menu items of these groups (an item the menu lacks is added for it). */
  void contextItems(Activity screen, int row, int... groups) throws Exception {
    // Laying out first makes sure the long-pressed row has a child view.
    rows(screen);
    ContextMenu menu = new ContextMenuBuilder(screen);
    ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
    for (int group : groups) {
      MenuItem picked = null;
      // Takes the last item whose group id matches.
      for (int i = 0; i < menu.size(); i++) {
        if (menu.getItem(i).getGroupId() == group) picked = menu.getItem(i);
      }
      screen.onContextItemSelected(picked);
    }
    // Lets the services, threads and messages started by the picks run before the caller checks
    // the screen.
    settle();
  }

  /** Picks an item of the options menu in the screen's toolbar. */
  void menuItem(Activity screen, int id) throws Exception {
    ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    // Lets the services, threads and messages started by the menu action run before the caller
    // checks the screen.
    settle();
  }

  void click(Activity screen, int id) throws Exception {
    screen.findViewById(id).performClick();
    // Lets the services, threads and messages started by the click run before the caller checks
    // the screen.
    settle();
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }
}
