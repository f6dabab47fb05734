/*
 * Simulates a solar charger display. Light readings are scaled to tenths of a volt and shown on a
 * progress bar and a text view, and a charging notification is posted while the sensor is
 * uncovered and cancelled while it is covered. onCreate uses the light sensor when there is one,
 * otherwise the proximity sensor plus a one-second timer. The timer task posts noiseRunnable to a
 * Handler created in onCreate, so the runnable touches the views on that thread; it reads the
 * conceald flag that the sensor listener sets. The lifecycle methods unregister, re-register and
 * clean up the listener and the notification.
 */
package de.mivivik.solarcharger;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	ProgressBar lightProgressBar;
	TextView voltageTextView;
	NotificationManager nm;
	SensorManager sensorManager;
	Sensor lightSensor;
	Sensor proximitySensor;
	Notification charge;
	Random rand;
	Handler noiseHandler;
	Timer noiseTimer;

	/**
	 * Only noiseRunnable and the initial display use this field; the light branch computes its own
	 * local value instead.
	 */
	float currentVolatage = 0; // in 0.1V
	// max value = 5.4V == "54"
	final int max_value = 54;
	/**
	 * Static, so one flag is shared by every instance of this activity.
	 */
	static boolean conceald = false; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		rand = new Random();

		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		charge = new Notification(android.R.drawable.ic_lock_idle_charging,
				"Now charging with Solar Charger",
				System.currentTimeMillis());

		// This always starts the main Activity
		Context context = getApplicationContext();
		CharSequence contentTitle = "Solar Charger";
		CharSequence contentText = "Now charging.";
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		charge.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		lightProgressBar = (ProgressBar) this.findViewById(R.id.progressBar1);
		voltageTextView = (TextView) this.findViewById(R.id.textView1);
		
		lightProgressBar.setMax(max_value);
		lightProgressBar.setProgress((int) currentVolatage);
		voltageTextView.setText(currentVolatage+"V");
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		if(lightSensor != null){
			sensorManager.registerListener(lightSensorEventListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			Log.i("light sensor", "not availible");
			if(proximitySensor != null){
				sensorManager.registerListener(lightSensorEventListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL); 
				
				// the handler must exist before the timer fires for the first time
				noiseHandler = new Handler();
				noiseTimer = new Timer(false);
				// Starts at once and repeats every 1000 ms until onDestroy cancels the timer.
				noiseTimer.schedule(noiseUpdate, 0, 1000);
			} else {
				Log.i("proximity sensor", "not availible");
			}
		}
	}
	
	/**
	 * Worked example: when uncovered the base is 52, and adding r gives 52 to 54, so the display
	 * shows 5.2V to 5.4V. When covered the base is 0, so it shows 0.0V to 0.2V.
	 */
	Runnable noiseRunnable = new Runnable() {
		public void run() {
			if(conceald)
				currentVolatage = 0;
			else
				currentVolatage = max_value - 2;
			
			// nextInt(3) returns 0, 1 or 2. This adds the visible jitter to a reading that would
			// otherwise be constant.
			int r = rand.nextInt(3);
			float showVoltage = currentVolatage + r;
			if (showVoltage > max_value)
				showVoltage = max_value;

			lightProgressBar.setProgress((int)showVoltage);
			voltageTextView.setText(String.format("%.01f", showVoltage * 0.1f)+"V");
		}
	};
	
	TimerTask noiseUpdate = new TimerTask() {

		@Override
		public void run() {
			// TimerTask runs on the timer's background thread, and posting moves the view updates
			// onto the handler's thread.
			noiseHandler.post(noiseRunnable);
		}
	};
	
	SensorEventListener lightSensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// check if light sensor
			if(event.sensor.getType() == Sensor.TYPE_LIGHT) {
				// calculate voltage from lux value: v = lx * max_value / 10000
				float lux = event.values[0];
				// Readings below 1000 lux count as covered. Notification id 0 is the one id used
				// for every notify and cancel call in this class.
				if (lux < 1000) { // is covered?
					conceald = true;
					nm.cancel(0);
				} else {
					conceald = false;
					nm.notify(0, charge);
				}
				if (lux > 10000)
					lux = 10000;
				// For example, 5000 lux gives 5000 * 54 / 10000 = 27, which shows as bar 27 and
				// "2.7V". The cap above limits the result to 54, or 5.4V.
				float volatage = lux * max_value / (float) 10000.0;
				
				lightProgressBar.setProgress((int) volatage);
				voltageTextView.setText(String.format("%.01f", volatage * 0.1f)+"V");
			}
			// check if proximity sensor 
			if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
				// get the state (covered or not)
				float characteristicValue;
				// The proximity branch only sets the flag and the notification; noiseRunnable does
				// the display for this sensor.
				characteristicValue = event.values[0];
				/*
				 * characteristicValue = maximum range => Is not covered
				 * any smaller value => Is covered
				 */
				// check the covering
				if(characteristicValue >= event.sensor.getMaximumRange()){
					conceald = false;
					nm.notify(0, charge);
				} else {
					conceald = true;
					// cancel the charging
					nm.cancel(0);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onPause() {
		// Unregistering without naming a sensor removes the listener from every sensor it is
		// registered on.
		sensorManager.unregisterListener(lightSensorEventListener);
		nm.cancel(0);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Registers the sensor that onCreate chose: proximity only when there is no light sensor.
		sensorManager.registerListener(lightSensorEventListener, lightSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		if(lightSensor == null)
			sensorManager.registerListener(lightSensorEventListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The timer exists only on the proximity fallback path, hence the null check; cancel stops
		// any further runs.
		if(noiseTimer != null)
			noiseTimer.cancel();
		sensorManager.unregisterListener(lightSensorEventListener);
		nm.cancel(0);
		super.onDestroy();
	}

}
