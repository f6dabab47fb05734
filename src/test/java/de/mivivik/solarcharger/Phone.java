/*
 * Runs the launcher activity under Robolectric and prints what the user would see after each step
 * of a script given in system properties. The property sensor picks which shadow sensor to
 * register. The property readings is a comma list of numbers sent as sensor values, along with
 * pause and resume lifecycle calls. After launch and after every step, show prints the voltage
 * text, the bar's progress and maximum, and the id-0 notification's title, text and target
 * activity.
 */
package de.mivivik.solarcharger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: stands in for the phone that hosts the app. Robolectric plays Android, its sensor
 * service the phone's sensors and its notification service the status bar.
 * mvn -q test -Dtest=Phone -Dsensor=light|proximity|none -Dreadings=5000,20000,300,pause,resume
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	Context context = RuntimeEnvironment.getApplication();
	SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Defaults to light; any value other than proximity or none also registers a light sensor.
	 */
	String kind = System.getProperty("sensor", "light");
	boolean proximity = kind.equals("proximity");

	@Test
	public void run() throws Exception {
		Sensor sensor = null;
		if (!kind.equals("none")) {
			sensor = ShadowSensor.newInstance(proximity ? Sensor.TYPE_PROXIMITY : Sensor.TYPE_LIGHT);
			shadowOf(sensor).setMaximumRange(5); // an ordinary proximity sensor reads 5 cm when far
			shadowOf(sensors).addSensor(sensor);
		}
		// the launcher icon: the manifest's MAIN/LAUNCHER activity of this package
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class is loaded by the name the launch intent carries, so the run follows
		// whatever the manifest marks as launcher.
		ActivityController<? extends Activity> app = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		show("start", app.get());
		for (String step : System.getProperty("readings", "").split(",")) {
			// An unset or empty readings property splits into a single empty string, which is
			// skipped here.
			if (step.isEmpty())
				continue;
			if (step.equals("pause"))
				app.pause();
			else if (step.equals("resume"))
				app.resume();
			else
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(sensor).setValues(new float[] { Float.parseFloat(step) }).build(), sensor);
			show(step, app.get());
		}
	}

	void show(String step, Activity activity) throws InterruptedException {
		// Only the proximity mode has a timer-driven display, so only then does it wait a tick and
		// drain the looper before reading the screen.
		if (proximity) {
			Thread.sleep(1100); // the app's timer ticks once a second
			shadowOf(Looper.getMainLooper()).idle();
		}
		ProgressBar bar = activity.findViewById(R.id.progressBar1);
		TextView text = activity.findViewById(R.id.textView1);
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		System.out.println(step + ": " + text.getText() + " " + bar.getProgress() + "/" + bar.getMax() + " "
				+ (n == null ? "none" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | opens "
						+ shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName()));
	}
}
