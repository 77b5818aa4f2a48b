/*
 * Tests the controller's weather audio under Robolectric against a JDK HttpServer on a free local
 * port, whose /weather context replies with whatever JSON the test last put in answer. setUp
 * registers /stream, /lead, /forecast and /preroll with ShadowMediaPlayer at 5000 ms each. It also
 * configures a profile with the stream and weather URLs, initializes the controller and sets a
 * last known GPS location. startWeather sets the answer and starts the weather audio, then waits
 * in real time, running the main looper, until the listener records an event. The listener logs
 * each callback into events and, when the audio stops, passes the last stored state back to
 * restoreCurrent.
 */
package com.mirabex.tunekast3.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class WeatherAudioTest
{
    static final String HOST = "http://localhost:";
    /**
     * Bound to port 0 in setUp, so the system picks the port and base() reads it back.
     */
    private HttpServer server;
    /**
     * Read on each request, so it must be set before the weather audio starts.
     */
    private String answer;
    private Application app;
    private AudioServiceController controller;
    /**
     * Listener callbacks in the order they came; tests compare the whole list or clear it between
     * phases.
     */
    private final List<String> events = new ArrayList<String>();

    private final WeatherAudioListener listener = new WeatherAudioListener()
    {
        // Last state handed to setStoredAudioServiceState, null included; onAudioStopped gives it
        // back to the controller.
        private Object stored;

        public void setStoredAudioServiceState(Object state)
        {
            stored = state;
            events.add("stored " + state);
        }

        public void onFailReceiveWeather()
        {
            events.add("failWeather");
        }

        public void onFailReceiveLocation()
        {
            events.add("failLocation");
        }

        public void onAudioStopped()
        {
            events.add("stopped");
            // The first test expects the radio to be playing again after this restore.
            controller.restoreCurrent(stored);
        }

        public void onErrorFromService(String id)
        {
            events.add("error " + id);
        }
    };

    @Before
    public void setUp() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/weather", exchange -> {
            // For an empty answer the length is 0, which HttpServer takes as chunked encoding;
            // closing the exchange still ends the body with no bytes.
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // No executor is set, so requests are handled on a thread the server creates, apart from
        // the test thread.
        server.start();
        String base = HOST + server.getAddress().getPort();
        for (String name : new String[] { "/stream", "/lead", "/forecast", "/preroll" })
        {
            // 5000 ms long with 100 ms preparation, so a wait of 5200 ms spans one item's play
            // plus the next item's preparation.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + name), new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        app = RuntimeEnvironment.getApplication();
        controller = RoboGuice.getBaseApplicationInjector(app).getInstance(AudioServiceController.class);
        controller.configure(app, new Gson().fromJson("{streamUrl:'" + base + "/stream',weatherUrl:'" + base + "/weather'}",
                StationProfile.class));
        controller.initialize(app, 0);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.1);
        location.setTime(1000);
        // The failure test later replaces this location with null to reach onFailReceiveLocation.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @After
    public void tearDown()
    {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private void run(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Starts the weather audio and waits for the fetch to be answered. */
    private void startWeather(String json) throws InterruptedException
    {
        answer = json;
        int before = events.size();
        controller.startWeatherAudio(listener);
        // Up to 100 polls of 50 ms, about five seconds, each running due main-looper tasks; it
        // returns once one more event is recorded, or silently after the last poll.
        for (int i = 0; i < 100 && events.size() == before; i++)
        {
            Thread.sleep(50);
            run(0);
        }
        // 200 ms lets the first item get past its 100 ms preparation.
        run(200);
    }

    private String base()
    {
        return HOST + server.getAddress().getPort();
    }

    @Test
    public void weatherPlaysLeadForecastPreRollThenRestoresTheRadio() throws Exception
    {
        // The radio plays before the weather starts, so the listener is expected to be told to
        // store context 0 and the UI to show the radio paused.
        controller.playRadio();
        run(200);
        startWeather("{leadAudioUrl:'" + base() + "/lead',forecastAudioUrl:'" + base() + "/forecast',preRollAudioUrl:'"
                + base() + "/preroll'}");
        assertEquals(List.of("stored 0"), events);
        assertTrue(controller.isWeatherAudioPlay());
        assertEquals("com.mirabex.KCBQAMAudioUiController.PauseRadio", controller.getCurrentUiState());
        // Lead prepares at 100 ms and ends at 5100, and forecast is prepared by 5200, so at 5400
        // the forecast has started but the pre-roll has not; the next 5200 reaches the pre-roll in
        // the same way.
        run(5200);
        assertTrue(controller.getWeatherAudio().isForecastAudioStarted());
        assertFalse(controller.getWeatherAudio().isPreRollAudioStarted());
        run(5200);
        assertTrue(controller.isWeatherAudioPlay());
        assertTrue(controller.getWeatherAudio().isPreRollAudioStarted());
        // After the pre-roll ends, onAudioStopped restores the stored state, the stored state is
        // then set to null, and the radio plays in context 0 again.
        run(5200);
        assertEquals(List.of("stored 0", "stopped", "stored null"), events);
        assertFalse(controller.isWeatherAudioPlay());
        assertEquals(0, controller.getRawAudioServiceContext());
        assertTrue(controller.isRadioPlaying());

        events.clear();
        startWeather("{leadAudioUrl:'" + base() + "/lead',forecastAudioUrl:'" + base() + "/forecast'}");
        // Without a pre-roll, two items take 10400 ms, and the expected events end at stopped with
        // no stored null.
        run(10400);
        assertEquals(List.of("stored 0", "stopped"), events);
    }

    @Test
    public void eachFailureReachesItsCallbackAndPlaysNothing() throws Exception
    {
        // Each startWeather waits for one callback, and each of the four cases gives a different
        // one.
        startWeather("{errorMessageId:'incorrect_location'}");
        startWeather("not json");
        // The server has no context for /missing and answers it with 404, which is expected to
        // count as a failed weather fetch.
        controller.configure(app, new Gson().fromJson("{weatherUrl:'" + base() + "/missing'}", StationProfile.class));
        startWeather("");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        startWeather("");
        assertEquals(List.of("error incorrect_location", "failWeather", "failWeather", "failLocation"), events);
        // Nothing played in any case, so the context is expected to stay -1.
        assertEquals(-1, controller.getRawAudioServiceContext());
    }

    @Test
    public void playErrorsAreMarkedAndUserStopEndsTheSequence() throws Exception
    {
        // A lead whose data source throws is expected to be marked as a lead play error while the
        // weather audio goes on.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base() + "/lead"), new IOException("broken"));
        startWeather("{leadAudioUrl:'" + base() + "/lead',forecastAudioUrl:'" + base() + "/forecast'}");
        assertTrue(controller.getWeatherAudio().isLeadAudioPlayError());
        assertTrue(controller.isWeatherAudioPlay());
        // With the forecast failing after a playable lead, the whole sequence is expected to end:
        // the weather audio is gone and onAudioStopped was called.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base() + "/forecast"), new IOException("broken"));
        startWeather("{leadAudioUrl:'" + base() + "/preroll',forecastAudioUrl:'" + base() + "/forecast'}");
        run(5200);
        assertTrue(controller.getWeatherAudio() == null);
        assertTrue(events.contains("stopped"));
        events.clear();
        startWeather("{leadAudioUrl:'" + base() + "/preroll',forecastAudioUrl:'" + base() + "/stream'}");
        // A user stop, stop(0), during the lead is expected to clear the stored state only; with
        // no stopped callback the listener never calls restoreCurrent.
        controller.getMediaServiceFacade().stop(0);
        run(5200);
        assertEquals(List.of("stored null"), events);
        assertFalse(controller.isWeatherAudioPlay());
    }
}
