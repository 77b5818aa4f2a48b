package com.mirabex.tunekast3.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

/**
 * Starts the launcher as the app does, with station settings whose URLs point at a local server:
 * the stream and episodes are media the host's player knows, the logo and weather answer are
 * served.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase
{
    protected HttpServer server;
    protected String base;
    /** Bodies served by path; other paths answer 404. */
    protected final Map<String, byte[]> served = new HashMap<String, byte[]>();
    protected MainActivity activity;
    protected AudioUiController audioUiController;
    protected AudioServiceController controller;

    @Before
    public void startLauncher() throws Exception
    {
        // Frames run as the clock moves, so running animations do not move the clock themselves.
        ShadowChoreographer.setPaused(true);
        served.put("/logo.png", Files.readAllBytes(Paths.get("src/main/res/drawable/speaker.png")));
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
            {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        for (String name : new String[] { "/stream", "/episode1", "/episode2", "/weather1" })
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + name), new ShadowMediaPlayer.MediaInfo(600000, 500));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/preroll"), new ShadowMediaPlayer.MediaInfo(5000, 100));
        RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(StorageDAO.class)
                .backupData(StationProfile.class, new Gson().fromJson("{streamUrl:'" + base + "/stream',logoUrl:'" + base
                        + "/logo.png',webSiteUrl:'" + base + "/site',weatherUrl:'" + base + "/weather'}", StationProfile.class));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        audioUiController = RoboGuice.getInjector(activity).getInstance(AudioUiController.class);
        controller = audioUiController.getController();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /**
     * Runs the main looper frame by frame, and some frames more: a view change holds later messages
     * until the next frame has drawn it.
     */
    protected void run(long ms)
    {
        for (long time = 0; time < ms + 100; time += 16)
        {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
        }
    }

    /** Lets real timer threads tick, then runs what they posted. */
    protected void waitReal(long ms) throws InterruptedException
    {
        Thread.sleep(ms);
        run(0);
    }
}
