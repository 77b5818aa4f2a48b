/*
 * Tests the car mode screen that the launcher hosts. Every test starts with the radio playing and
 * car mode opened from the options menu. The tests check the status label against the engine
 * state, tap and drag gestures on the background, weather playback on a double tap and the dialogs
 * shown when it cannot run, closing by the exit button or the back key, and the GPS dialogs.
 * Helpers build touch events at a chosen x, read the newest alert dialog's message and set the
 * location state before a double tap. Each action is followed by run or waitReal so that posted
 * messages, animations and real timer threads act before the assertions.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CarActivityTest extends LauncherTestBase
{
    /**
     * The car mode activity, taken as the current child of the launcher's local activity manager.
     * It is set in openCarMode.
     */
    private CarActivity car;

    /**
     * The radio is started and given 600 ms, longer than the 500 ms preparation the base registers
     * for the stream, so car mode opens on a playing engine. run(0) drains only a few frames, so
     * the opening animation is still attached when it is asserted. The final run(600) lets it
     * finish before each test.
     */
    @Before
    public void openCarMode()
    {
        controller.playRadio();
        run(600);
        shadowOf(activity).clickMenuItem(R.id.menu_car_mode);
        car = (CarActivity) activity.getLocalActivityManager().getCurrentActivity();
        run(0);
        assertNotNull(car.findViewById(R.id.car_mode_root).getAnimation());
        run(600);
    }

    private String status()
    {
        return ((TextView) car.findViewById(R.id.car_mode_status_label)).getText().toString();
    }

    /**
     * Sends one single-pointer event at (x, 100), with down time and event time both equal to now.
     * The tests vary only x: 0 starts a drag at the left edge and 100 is used for taps.
     */
    private void touch(int action, float x)
    {
        long now = SystemClock.uptimeMillis();
        car.findViewById(R.id.car_mode_background).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    /**
     * Down and up land at the same x, so there is no horizontal travel between them.
     */
    private void tap()
    {
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
    }

    /**
     * Returns null when no alert dialog has been shown, otherwise the message of the most recent
     * one. That can be a dialog left over from an earlier step.
     */
    private String latestMessage()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void carModeOpensWithTheEngineStateAndFollowsIt()
    {
        assertEquals(View.VISIBLE, car.findViewById(R.id.car_mode_root).getVisibility());
        assertEquals(car.getString(R.string.car_mode_status_playing), status());
        // Pausing shows "stopped". Playing again shows "connecting", because run(0) covers about
        // 100 ms, less than the stream's 500 ms preparation.
        controller.pauseRadio();
        run(0);
        assertEquals(car.getString(R.string.car_mode_status_stopped), status());
        controller.playRadio();
        run(0);
        assertEquals(car.getString(R.string.car_mode_status_connecting), status());
        // The broadcast is limited to this package by setPackage. Car mode answers a reconnect
        // with a toast, not with the dialog the launcher shows.
        car.sendBroadcast(new Intent("com.mirabex.KCBQAMAudioUiController.ReconnectedStream").setPackage(car.getPackageName()));
        run(0);
        assertEquals(car.getString(R.string.stream_reconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapTogglesRadioAndDragChangesVolume()
    {
        // The first tap stops the playing radio and the second starts it again. Each tap gets 400
        // ms to be handled.
        tap();
        run(400);
        assertTrue(controller.isRadioStopped());
        tap();
        run(400);
        assertFalse(controller.isRadioStopped());
        // The volume is reset to 5 so that the drag deltas have a known base.
        controller.setVolume(5);
        int width = car.getResources().getDisplayMetrics().widthPixels;
        touch(MotionEvent.ACTION_DOWN, 0);
        // Dragging a fifth of the screen width from x = 0 adds getMaxVolume() / 5. For example, a
        // maximum of 15 gives 5 + 3 = 8.
        touch(MotionEvent.ACTION_MOVE, width / 5f);
        run(0);
        assertEquals(5 + controller.getMaxVolume() / 5, controller.getVolume());
        controller.setVolume(5);
        touch(MotionEvent.ACTION_DOWN, 0);
        // Nine moves of width / 40 end at 9/40 of the width. The expected value comes from that
        // total in one integer division, so the volume must follow the whole distance rather than
        // rounding each move. For example, with a maximum of 15: 135 / 40 = 3 gives 8, whereas
        // adding 15 / 40 = 0 per move would leave 5.
        for (int step = 1; step <= 9; step++)
        {
            touch(MotionEvent.ACTION_MOVE, step * width / 40f);
        }
        run(0);
        assertEquals(5 + controller.getMaxVolume() * 9 / 40, controller.getVolume());
    }

    /**
     * The second tap follows after a single drained frame, so the pair reaches the background as a
     * double tap. The final run(400) matches the settling time given to single taps.
     */
    private void doubleTap()
    {
        tap();
        run(0);
        tap();
        run(400);
    }

    /**
     * Stores gps_enabled as true on every call. enabled switches only the GPS provider, and the
     * network provider is always off. known decides whether a last GPS fix (time 1000) exists.
     */
    private void givenLocation(boolean enabled, boolean known)
    {
        PreferenceManager.getDefaultSharedPreferences(car).edit().putBoolean("gps_enabled", true).commit();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(1000);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, known ? location : null);
    }

    @Test
    public void doubleTapPlaysWeatherThenResumesOrSaysWhyNot() throws Exception
    {
        // gps_enabled has not been stored yet at this point, which gives the "disallowed" message.
        doubleTap();
        assertEquals(car.getString(R.string.gps_disallowed), latestMessage());
        // Both providers are off, which gives the "all providers disabled" message.
        givenLocation(false, true);
        doubleTap();
        assertEquals(car.getString(R.string.gps_disabled_all_providers), latestMessage());
        // The provider is on but there is no last known fix.
        givenLocation(true, false);
        doubleTap();
        assertEquals(car.getString(R.string.gps_get_location_problems), latestMessage());

        givenLocation(true, true);
        // Answers and expected messages are paired by index. An answer carrying errorMessageId
        // means an incorrect location. null removes /weather, so the server answers 404, which
        // means the service is unavailable.
        String[] answers = { "{errorMessageId:'1'}", null };
        int[] messages = { R.string.weather_incorrect_location, R.string.weather_service_unavalable };
        for (int i = 0; i < answers.length; i++)
        {
            if (answers[i] != null)
            {
                served.put("/weather", answers[i].getBytes("UTF-8"));
            }
            else
            {
                served.remove("/weather");
            }
            doubleTap();
            // The weather request runs on a real thread, so real time has to pass before its
            // result is posted to the looper.
            waitReal(500);
            assertEquals(car.getString(messages[i]), latestMessage());
        }

        // leadAudioUrl points at /weather1, which the base registers as 600000 ms of media with
        // 500 ms of preparation.
        served.put("/weather", ("{leadAudioUrl:'" + base + "/weather1'}").getBytes("UTF-8"));
        doubleTap();
        waitReal(500);
        // run(600) covers the 500 ms preparation, so weather audio is playing. run(600000) plays
        // its whole length, after which the engine context is back to 0 and the radio runs again.
        run(600);
        assertTrue(controller.isWeatherAudioPlay());
        run(600000);
        assertFalse(controller.isWeatherAudioPlay());
        assertEquals(0, controller.getRawAudioServiceContext());
        assertFalse(controller.isRadioStopped());
    }

    @Test
    public void exitOnceOrBackKeyClosesCarModeWithItsAnimation()
    {
        // Exit is clicked twice in a row. Car mode must still close with a single closing
        // animation.
        car.findViewById(R.id.car_mode_exit).performClick();
        car.findViewById(R.id.car_mode_exit).performClick();
        assertNotNull(car.findViewById(R.id.car_mode_root).getAnimation());
        run(600);
        assertNull(activity.getLocalActivityManager().getCurrentActivity());
        assertTrue(car.isFinishing());
        // Closing removes car mode from the activity manager, finishes it and empties
        // main_content.
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.main_content)).getChildCount());
        boolean closed = false;
        // Scans every broadcast sent so far for the car-mode-closed action.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            closed |= "com.mirabex.KCBQAM.actionCarModeClosed".equals(intent.getAction());
        }
        assertTrue(closed);

        // Car mode is reopened, and this time the back key closes it without finishing the
        // launcher itself.
        shadowOf(activity).clickMenuItem(R.id.menu_car_mode);
        run(600);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run(600);
        assertNull(activity.getLocalActivityManager().getCurrentActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gpsDialogsStoreTheAnswerAndRunWhatTheCodeSays()
    {
        // Counts of the yes and no callbacks, kept in an array so the lambdas can change them.
        final int[] runs = { 0, 0 };
        Runnable yes = () -> runs[0]++;
        Runnable no = () -> runs[1]++;
        // The negative button is pressed first, then the positive one. The stored gps_enabled is
        // true after the negative answer and false after the positive one, as the assertion below
        // expects.
        int[] buttons = { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE };
        for (int button : buttons)
        {
            car.showEnableGPSDialog(yes, no);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            run(0);
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE,
                    PreferenceManager.getDefaultSharedPreferences(car).getBoolean("gps_enabled", false));
        }
        car.showEnableGPSDialog(yes, no);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        run(0);
        // Over the negative click, the positive click and the cancel, yes ran once and no ran
        // twice.
        assertEquals(1, runs[0]);
        assertEquals(2, runs[1]);

        // The positive button of the settings dialog starts the LOCATION_SOURCE_SETTINGS action.
        car.showGPSSettingsDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(0);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents
        // that no registered activity resolves. The dialog then has to show its failure message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        car.showGPSSettingsDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(0);
        assertEquals(car.getString(R.string.gps_fail_to_open_settings), latestMessage());
    }
}
