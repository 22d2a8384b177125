/*
 * Runs AudioCacheService end to end under Robolectric against a local HttpServer. Each test starts
 * the service with action intents and runs the helper services it asks for. It then checks the
 * broadcasts collected by receiver, the service's map and the files on disk. Local broadcasts
 * reach receiver only when the main looper is idled, which start, await and runStarted do.
 * FileDownloader answers from its own thread, so its results are awaited by polling.
 */
package com.ZalteVia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part: the service is started with its intents, and each helper service that it
 * records as started is built and run, while the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name the tests build.
     */
    private static final String P = "com.ZalteVia.";
    private static final byte[] SONG_A = "ID3 first song".getBytes();
    /**
     * 20000 bytes is more than FileDownloader's 8192-byte buffer, so this song takes several
     * reads; SONG_A fits in one.
     */
    private static final byte[] SONG_B = new byte[20000];

    /**
     * Filled on the main thread by receiver, in arrival order; got filters it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counts requests to the paths set up by serve, so a test can tell whether a download reached
     * the network; /cut.mp3 is not counted.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // The map registry is static and lives for the whole process. Registering null under every
        // name the tests use keeps an earlier test's maps from being found.
        for (String name : new String[] {"a", "b", "f", "other", "missing", "broken"}) AudioCacheService.registerCache(name, null);
        IntentFilter filter = new IntentFilter();
        // Only these actions reach receiver, so got never returns any other, such as CANCELLED.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
        {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        for (String name : new String[] {"PROGRESS", "DOWNLOADED", "ERROR"}) filter.addAction(P + "FileDownloader.broadcast." + name);
        // answer adds CATEGORY_DEFAULT, and a filter matches an intent only if it lists every
        // category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create runs only onCreate; each test then sends its own starts through start.
        controller = Robolectric.buildService(AudioCacheService.class, action("START")).create();
        service = controller.get();
        // Port 0 lets the system choose a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg", SONG_A);
        serve("/b.mp3", "audio/mpeg", SONG_B);
        serve("/page", "text/html", "<html></html>".getBytes());
        // Announces 100000 bytes but sends only SONG_A and closes, so the download comes up short
        // and ends in ERROR.
        server.createContext("/cut.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 100000);
            exchange.getResponseBody().write(SONG_A);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        // LocalBroadcastManager is one for the whole process, so this test's receivers go
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Runs the service's onDestroy before the next test.
        controller.destroy();
        server.stop(0);
        // createFileName depends only on the URL, so EMPTY yields the same path as any other map
        // for each URL served here. Removing those files keeps a cached download from carrying
        // into the next test.
        for (String url : new String[] {base + "/a.mp3", base + "/b.mp3", base + "/page", base + "/cut.mp3"}) new File(AudioCacheMap.EMPTY.createFileName(url)).delete();
    }

    private void serve(String path, String type, byte[] body)
    {
        server.createContext(path, exchange -> {
            // Counted before the response is sent, so a request counts even if sending fails.
            fetches.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", type);
            // A declared length lets FileDownloader compare the bytes it read with TOTAL_BYTES.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
    }

    private Intent action(String name)
    {
        return new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + name);
    }

    private void start(Intent intent)
    {
        // Delivers the intent to the same service instance, so its state carries from one start to
        // the next.
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the work the start posted to the main looper, local broadcasts included, so they
        // are in broadcasts when start returns.
        shadowOf(getMainLooper()).idle();
    }

    private List<Intent> got(String action)
    {
        List<Intent> found = new ArrayList<>();
        // Compares the full action, so "AudioCache.broadcast.ERROR" and
        // "FileDownloader.broadcast.ERROR" stay apart.
        for (Intent intent : broadcasts) if (intent.getAction().equals(P + action)) found.add(intent);
        return found;
    }

    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Polls every 10 ms for up to 10 seconds (10_000_000_000 ns).
        for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(10))
        {
            assertTrue("timed out", System.nanoTime() < end);
            // Each round of idling lets broadcasts and AsyncTask results posted from other threads
            // arrive.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Builds and runs every service recorded as started, in order, until none is left. */
    private void runStarted() throws Exception
    {
        // getNextStartedService removes the intent it returns, so each recorded start runs once.
        // Services started while one runs are picked up in later rounds.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Counting results before the start lets the wait below tell this download's answer
            // from earlier ones.
            int results = got("FileDownloader.broadcast.DOWNLOADED").size() + got("FileDownloader.broadcast.ERROR").size();
            // Built fresh each time, so a helper keeps no state between requests.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            if (type == FileDownloader.class)
            {
                // A FileDownloader answers from its worker thread, so this waits until one more
                // DOWNLOADED or ERROR has arrived, since either one ends a fetch.
                await(() -> got("FileDownloader.broadcast.DOWNLOADED").size() + got("FileDownloader.broadcast.ERROR").size() > results);
            }
            // Lets the service react to the helper's answer, which may record more started
            // services for the next round.
            shadowOf(getMainLooper()).idle();
        }
    }

    private void download(String url) throws Exception
    {
        // Starts the download and runs every helper it triggers to the end.
        start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
        runStarted();
    }

    @Test
    public void startMakesChannelAndBindingGivesOperationsWhoseChangesAreBroadcast()
    {
        assertEquals(2, service.onStartCommand(action("START"), 0, 1));
        // The id matches the channel AudioCacheSaver.startForeground builds its notification with.
        assertNotNull(((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache"));
        // The binder's service is the AudioCacheService itself, used here through
        // AudioCacheOperations.
        ServiceBinder<?> binder = (ServiceBinder<?>)service.onBind(action("START"));
        AudioCacheOperations operations = (AudioCacheOperations)binder.getService();
        List<String> heard = new ArrayList<>();
        // Records each listener call as a "url STATUS" string.
        operations.setStatusListener((url, status) -> heard.add(url + " " + status));
        operations.setStatus("u1", CacheItem.Status.QUEUED);
        // setPinned changes no status, so it adds neither a broadcast nor a listener call.
        operations.setPinned("u1", true);
        // Counts as one change: setProgress notifies nobody, setStatus does.
        operations.setProgressAndStatus("u2", 40, CacheItem.Status.DOWNLOADING);
        shadowOf(getMainLooper()).idle();

        assertEquals(CacheItem.Status.QUEUED, operations.getCacheItem("u1").status);
        assertTrue(operations.getCacheItem("u1").pinned);
        assertTrue(operations.isInCache("u1"));
        assertEquals(40, operations.getCacheItem("u2").progress);
        assertTrue(operations.hasItem("u2"));
        // u2 is stored but not pinned, so hasItem is true while isInCache is false.
        assertFalse(operations.isInCache("u2"));
        assertFalse(operations.hasItem("u3"));
        // One STATUS_CHANGE each for u1 QUEUED and u2 DOWNLOADING, with STATUS and FILE extras.
        assertEquals(2, got("AudioCache.broadcast.STATUS_CHANGE").size());
        assertEquals("DOWNLOADING", got("AudioCache.broadcast.STATUS_CHANGE").get(1).getStringExtra(P + "extra.STATUS"));
        assertEquals("u2", got("AudioCache.broadcast.STATUS_CHANGE").get(1).getStringExtra(P + "extra.FILE"));
        assertEquals(Arrays.asList("u1 QUEUED", "u2 DOWNLOADING"), heard);
    }

    @Test
    public void downloadFetchesIntoCacheAndLeavesForegroundAfterLast() throws Exception
    {
        // An empty URL starts no download.
        assertFalse(service.download(""));
        // Only a's request carries AUTOPLAY; the checks below find this PendingIntent's broadcast
        // as the only global broadcast sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", a).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // b is started before any helper runs, so it waits behind a.
        start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", b));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(b).status);
        // The helpers run in the order they were started, so the first DOWNLOADING and DOWNLOADED
        // broadcasts belong to a.
        runStarted();

        assertArrayEquals(SONG_A, Files.readAllBytes(new File(service.getCachePath(a)).toPath()));
        assertArrayEquals(SONG_B, Files.readAllBytes(new File(service.getCachePath(b)).toPath()));
        assertTrue(service.getCachePath(a).startsWith(service.getCacheDirectory()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(b).status);
        assertTrue(service.getCacheItem(b).pinned);
        // For each of the two broadcasts, checks that it came once per URL and that a's copy
        // carries FROM_URI and TO_PATH.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED"})
        {
            Intent first = got("AudioCache.broadcast." + name).get(0);
            assertEquals(a, first.getStringExtra(P + "extra.FROM_URI"));
            assertEquals(service.getCachePath(a), first.getStringExtra(P + "extra.TO_PATH"));
            assertEquals(2, got("AudioCache.broadcast." + name).size());
        }
        // a's body is read within 500 ms, so index 0 is its only (closing) report. Index 1 is b's
        // closing report, where done equals total.
        Intent progress = got("FileDownloader.broadcast.PROGRESS").get(1);
        assertEquals(SONG_B.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(SONG_B.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        // Foreground ends once the last download is done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // a second DOWNLOAD of a cached URL fetches nothing
        start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", a));
        // A cached URL gets ALREADY_IN_CACHE and the status READY. No helper service starts, and
        // fetches stays at 2.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(a).status);
        assertEquals(a, got("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, fetches.get());
        assertTrue(service.isInCache(a));

        // a cached URL whose file is gone is fetched again
        new File(service.getCachePath(a)).delete();
        // The pinned item remains but its file is gone, so the service fetches again and fetches
        // reaches 3.
        download(a);
        assertEquals(3, fetches.get());
        assertTrue(new File(service.getCachePath(a)).exists());

        // OVERWRITE fetches a cached URL again though its file is there
        start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", a).putExtra(P + "extra.OVERWRITE", true));
        runStarted();
        assertEquals(4, fetches.get());
        assertArrayEquals(SONG_A, Files.readAllBytes(new File(service.getCachePath(a)).toPath()));
    }

    @Test
    public void refusedTypeOrBrokenFetchEndsInErrorWithMessageAndNoFile() throws Exception
    {
        String page = base + "/page";
        String cut = base + "/cut.mp3";
        // The page arrives as text/html and ends in ERROR, with a message naming that type.
        download(page);
        // The cut body ends short of its announced length; FileDownloader's catch removes its
        // .part file.
        download(cut);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(cut).status);
        assertFalse(new File(service.getCachePath(cut) + ".part").exists());

        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        // The first AudioCache ERROR belongs to the page, which was downloaded first.
        Intent error = got("AudioCache.broadcast.ERROR").get(0);
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // Neither a final file nor a .part file remains for the page.
        assertFalse(new File(service.getCachePath(page)).exists());
        assertFalse(new File(service.getCachePath(page) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndUncaches() throws Exception
    {
        String a = base + "/a.mp3";
        download(a);
        String path = service.getCachePath(a);
        // b was never fetched, so there is nothing to delete and the call answers false.
        assertFalse(service.deleteFile(base + "/b.mp3"));
        start(action("DELETE").putExtra(P + "extra.FROM_URI", a));
        // The file is deleted on an AsyncTask, so DELETED arrives later and is awaited.
        await(() -> !got("AudioCache.broadcast.DELETED").isEmpty());

        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(a));
        // After deletion a reads as unpinned with status READY.
        assertFalse(service.getCacheItem(a).pinned);
        assertEquals(CacheItem.Status.READY, service.getCacheItem(a).status);
        assertEquals(a, got("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, got("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
        // A second delete finds nothing cached and answers false.
        assertFalse(service.deleteFile(a));
    }

    @Test
    public void deleteThatFailsBroadcastsError() throws Exception
    {
        // File.delete cannot remove a folder that holds a file, so this deletion is bound to fail.
        File folder = Files.createTempDirectory("full").toFile();
        new File(folder, "inside").createNewFile();
        service.setPinned("u", true);
        // service.cache is the service's live map; this points u's path at the folder.
        service.cache.setPath("u", folder.getPath());
        // true only says the deletion started; its failure arrives later as ERROR.
        assertTrue(service.deleteFile("u"));
        await(() -> !got("AudioCache.broadcast.ERROR").isEmpty());

        // The message is the unable_to_delete_file string formatted with the folder's path.
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), got("AudioCache.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The failed delete leaves u pinned, so u stays cached.
        assertTrue(service.isInCache("u"));
    }

    @Test
    public void saveThenLoadBringsItemsBackAndMerges() throws Exception
    {
        service.setStatus("u1", CacheItem.Status.DOWNLOADED);
        service.setPinned("u1", true);
        service.cache.setPath("u1", "/music/u1");
        service.setStatus("u2", CacheItem.Status.ERROR);
        // SAVE_CACHE starts an AudioCacheSaver, which runStarted runs to write the map to file f.
        start(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "f"));
        runStarted();
        // SAVED carries FILENAME because answer copies the request's extras.
        assertEquals("f", got("AudioCache.broadcast.SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("f").exists());
        // Kept to show later that loading never rewrote f.
        long written = app.getFileStreamPath("f").lastModified();
        // With ONLY_IF_CHANGED and nothing changed since the save, no saver is started.
        start(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "f").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());

        // Without this, the map already registered under f would be found instead of the file
        // being read.
        AudioCacheService.registerCache("f", null);
        start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "f"));
        // Added while the load is pending. After loading u3 is still there, so the loaded items
        // join the open map instead of replacing it.
        service.setStatus("u3", CacheItem.Status.QUEUED);
        runStarted();

        assertEquals("f", got("AudioCache.broadcast.LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("u1").status);
        assertTrue(service.getCacheItem("u1").pinned);
        assertEquals("/music/u1", service.getCachePath("u1"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem("u2").status);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("u3").status);
        // After loading, the service's own map is the one registered under f.
        assertSame(service.cache, AudioCacheService.getCache("f"));
        // An unchanged modification time shows that loading wrote nothing.
        assertEquals(written, app.getFileStreamPath("f").lastModified());

        // A missing file gives the loader's FILE_NOT_FOUND, which the service reports as one
        // AudioCache ERROR.
        start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "missing"));
        runStarted();
        assertEquals(1, got("AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void loadOfUnreadableFileBroadcastsError() throws Exception
    {
        try (FileOutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE))
        {
            // The first four bytes read as an item count of one. The single byte left cannot hold
            // the two-byte length readUTF needs, so read gets an EOFException and returns null.
            out.write(new byte[] {0, 0, 0, 1, 0});
        }
        start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "broken"));
        runStarted();
        // Exactly one ERROR, and no LOADED.
        assertEquals(1, got("AudioCache.broadcast.ERROR").size());
        assertTrue(got("AudioCache.broadcast.LOADED").isEmpty());
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFileIntoOpenCache() throws Exception
    {
        // Written straight to the file "other" with AudioCacheSaver.write, without the service.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setStatus("x", CacheItem.Status.DOWNLOADED);
        assertTrue(AudioCacheSaver.write(app, "other", other));
        service.setStatus("u", CacheItem.Status.READY);
        // wasNotFound is false while the file exists.
        assertFalse(AudioCacheService.wasNotFound(app, "other"));

        // The loader is started directly, not through the service's LOAD_CACHE.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other").putExtra(P + "extra.MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);
        // The file disappearing marks the end: after a LOADED with MERGE_AND_DELETE, the service
        // merges the map and deletes the file.
        await(() -> !app.getFileStreamPath("other").exists());

        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("x").status);
        // u survives, since merged items only add to or replace those of the same URL.
        assertTrue(service.hasItem("u"));
        assertTrue(AudioCacheService.wasNotFound(app, "other"));
        // After the merge, no map is registered under the merged file's name.
        assertNull(AudioCacheService.getCache("other"));
        assertEquals("other", got("AudioCache.broadcast.LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
    {
        // Opens cache file a, for which no file exists yet.
        start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "a"));
        runStarted();
        String url = base + "/a.mp3";
        start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
        // b is loaded before the download runs, so the download finishes while b is open.
        start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "b"));
        runStarted();

        assertEquals(url, got("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The finished download does not appear in b's map.
        assertFalse(service.hasItem(url));

        // Makes the next load of a read its file.
        AudioCacheService.registerCache("a", null);
        // Changed while the save of b is pending.
        service.setStatus("while saving", CacheItem.Status.QUEUED);
        // SAVE_CACHE without FILENAME saves the open cache, here b.
        start(action("SAVE_CACHE"));
        start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "a"));
        // the load waits for the save of "b" that runs
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Only the saver is queued; the loader has not been started yet.
        assertNull(shadowOf(app).peekNextStartedService());
        // Runs the saver for b by hand, using an intent built here in place of the recorded one
        // taken above.
        Robolectric.buildService(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "b")).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // Now the recorded load of a runs.
        runStarted();

        // The download made while b was open was recorded in a's file, so it reads as downloaded
        // and pinned, and its file is present.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertTrue(service.isInCache(url));
        assertTrue(new File(service.getCachePath(url)).exists());
    }

    @Test
    public void mapPastItsSizeDropsLeastRecentlyUsedUnpinnedItemAndItsFile() throws Exception
    {
        // A real file, so its deletion can be observed.
        File file = File.createTempFile("evicted", ".mp3");
        service.setPinned("kept", true);
        // Setting a path creates old, unpinned, right after kept in use order.
        service.cache.setPath("old", file.getPath());
        // kept, old and size − 2 more items fill the map exactly: with a size of 10, eight u items
        // make ten.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 2; i++) service.setStatus("u" + i, CacheItem.Status.READY);
        assertTrue(service.hasItem("old"));
        // One past size: trim skips the pinned kept and drops old, the least recently used
        // unpinned item, and starts deleting its file.
        service.setStatus("new", CacheItem.Status.READY);
        // DELETED comes only after the AsyncTask deleting the file has ended.
        await(() -> !got("AudioCache.broadcast.DELETED").isEmpty());

        assertFalse(service.hasItem("old"));
        assertTrue(service.hasItem("kept"));
        assertFalse(file.exists());
        assertEquals("old", got("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
    }
}
