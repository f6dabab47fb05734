/*
 * Robolectric tests of MainActivity that register shadow sensors, launch the app through its
 * launcher intent, feed readings and then check the progress bar, the voltage text and the
 * charging notification. Sensors are added before launch, and the first test shows that the
 * activity's setup logs each sensor it cannot find. The helper send delivers one reading to the
 * listeners registered for that sensor. The helper tick lets the proximity timer fire and then
 * drains the main looper.
 */
package de.mivivik.solarcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	Context context = RuntimeEnvironment.getApplication();
	SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Registers a shadow sensor of the given type with the shadow SensorManager, so the activity
	 * can find it when it is set up afterwards.
	 */
	Sensor add(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensor).setMaximumRange(5); // a proximity sensor reads its maximum range when far
		shadowOf(sensors).addSensor(sensor);
		return sensor;
	}

	/**
	 * Resolves the package's launcher intent and checks that it names MainActivity, so each test
	 * starts the app the way the launcher icon would; setup() runs create, start and resume.
	 */
	ActivityController<MainActivity> launch() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	/**
	 * Sends a one-value SensorEvent only to listeners registered for this sensor.
	 */
	void send(Sensor sensor, float value) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { value }).build(), sensor);
	}

	/**
	 * The bar runs 0..54, one step per tenth of a volt, so 2.7V is progress 27; the text must
	 * match the whole regex.
	 */
	void assertScreen(MainActivity app, String text, int low, int high) {
		ProgressBar bar = app.findViewById(R.id.progressBar1);
		int progress = bar.getProgress();
		// A fixed maximum of 54 makes 5.4V the top of the scale.
		assertEquals(54, bar.getMax());
		assertTrue(progress + " not in " + low + ".." + high, low <= progress && progress <= high);
		assertTrue(((TextView) app.findViewById(R.id.textView1)).getText().toString().matches(text));
	}

	/**
	 * Reads the notification posted with id 0; null means none is showing.
	 */
	Notification charging() {
		return shadowOf(notifications).getNotification(0);
	}

	void tick() throws InterruptedException {
		Thread.sleep(1100); // the proximity fallback's timer ticks once a second
		// Runs the tasks the timer posted to the main thread during the sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensAtZeroAndWithNoSensorLogsNeither() {
		MainActivity app = launch().get();
		assertScreen(app, "0\\.0V", 0, 0);
		assertEquals("not availible", ShadowLog.getLogsForTag("light sensor").get(0).msg);
		assertEquals("not availible", ShadowLog.getLogsForTag("proximity sensor").get(0).msg);
		assertNull(charging());
	}

	@Test
	public void lightSetsVoltageCappedAt10000LuxAndChargesFrom1000Lux() {
		Sensor light = add(Sensor.TYPE_LIGHT);
		MainActivity app = launch().get();
		// 5000 lux is half of the 10000 lux cap, so half of 5.4V gives 2.7V and progress 27.
		send(light, 5000);
		assertScreen(app, "2\\.7V", 27, 27);
		Notification n = charging();
		assertEquals("Solar Charger", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Now charging.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Now charging with Solar Charger", n.tickerText.toString());
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// 20000 lux is above the cap and reads as 10000 lux, giving the full 5.4V.
		send(light, 20000);
		assertScreen(app, "5\\.4V", 54, 54);
		send(light, 999);
		assertNull(charging());
		// Crossing back to 1000 lux must post a notification equal to the first one.
		send(light, 1000);
		assertEquals(n, charging());
	}

	@Test
	public void proximityFallbackChargesWhenUncoveredAndShowsNoiseUntilDestroyed() throws Exception {
		Sensor proximity = add(Sensor.TYPE_PROXIMITY);
		ActivityController<MainActivity> app = launch();
		// A reading of 5, the sensor's maximum range, means nothing is close; the screen then
		// shows a value near the top, within a noisy 5.2..5.4V.
		send(proximity, 5);
		tick();
		assertScreen(app.get(), "5\\.[234]V", 52, 54);
		assertNotNull(charging());
		// A reading of 0 means the sensor is covered, so the voltage drops near zero and the
		// notification is removed.
		send(proximity, 0);
		tick();
		assertScreen(app.get(), "0\\.[012]V", 0, 2);
		assertNull(charging());
		app.pause().stop().destroy();
		tick();
		// A second full period with no idle: if the timer were still running after destroy, a task
		// would be queued and isIdle would fail.
		Thread.sleep(1100);
		assertTrue("the timer still posts", shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void pauseStopsListeningAndRemovesNotificationUntilResume() {
		Sensor light = add(Sensor.TYPE_LIGHT);
		Sensor proximity = add(Sensor.TYPE_PROXIMITY);
		ActivityController<MainActivity> app = launch();
		send(light, 5000);
		app.pause();
		assertNull(charging());
		// While paused, the reading is ignored and the screen keeps the earlier 2.7V.
		send(light, 20000);
		assertScreen(app.get(), "2\\.7V", 27, 27);
		app.resume();
		send(light, 20000);
		send(proximity, 0); // with a light sensor, proximity is not listened to
		assertScreen(app.get(), "5\\.4V", 54, 54);
		assertNotNull(charging());
		app.pause().stop().destroy();
		assertNull(charging());
		// The listener field is read directly to confirm that it was unregistered on pause.
		assertFalse(shadowOf(sensors).hasListener(app.get().lightSensorEventListener));
	}
}
