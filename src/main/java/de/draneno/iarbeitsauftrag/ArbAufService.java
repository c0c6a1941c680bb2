/*
 * A foreground service that periodically asks the app's MainActivity to check the order list. Each
 * start command takes the MainActivity from the application object, shows the foreground
 * notification and restarts a Timer. The Timer's period is the configured "StatusTimerMinuten"
 * value in minutes. On each tick it posts to a Handler, which starts an AsyncTask; that task calls
 * checkAuftragsListe when no web service update is running and the network is online.
 * updateNotification replaces the notification text, and binding clients get the service through
 * LocalBinder.
 */
package de.draneno.iarbeitsauftrag;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ArbAufService extends Service {

    private static String SYKA_SERVICE_LABEL = "SykaService";
    /**
     * Besides being the default text, this value decides in genNotification whether the
     * notification is silent.
     */
    private static String SYKA_SERVICE_TEXT  = "Service aktiv";
    /**
     * Static so the timer's AsyncTask can reach it; it is re-read from the application object on
     * every start command.
     */
    private static MainActivity myProgrammBasis;

	private NotificationManager mNM;
	private Timer timer;

	/**
	 * Cleared whenever a client gets the service through LocalBinder, and changed by setSound.
	 */
	boolean sound;

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

    @Override
	public void onCreate() {
		// Used by updateNotification; it must be set before that method runs.
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Cached in a static field for the timer task. Without a MainActivity (the system restarts
        // the service after the process was killed) the service stops; MainActivity starts it again.
        myProgrammBasis = ((AppWithGlobalData) this.getApplicationContext()).getMyProgrammBasis();
        if (myProgrammBasis == null) {
            stopSelf();
            return START_NOT_STICKY;
        }


		Log.d("ArbAufService", "Service started ArbAufService");
		myProgrammBasis.MyLog("mylog.dat", "ArbAufService onStartCommand");

		// updateNotification notifies with the same id, so a status update replaces this
		// foreground notification instead of adding a second one.
		startForeground(R.string.ArbAuf_service_foreground, genNotification(SYKA_SERVICE_TEXT));
		// start timer
		aktiviereHintergrundDienste();

		// If we get killed, after returning from here, restart
		return START_STICKY;
	}

    @SuppressLint("NewApi")
    private Notification genNotification(String text) {

        Notification notification;
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front rather than
        // stacking a new one on top of it.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

        // Notification.Builder.build() only exists from API 16, so older devices use
        // getNotification(); there the notification has no content intent and no sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = new Notification.Builder(this)
                    .setContentTitle(SYKA_SERVICE_LABEL)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.icon72).getNotification();
        } else {
            // The default "Service aktiv" text gives a silent notification, and any other status
            // text plays the default notification sound.
            if (text.equals(SYKA_SERVICE_TEXT)) {
                notification = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.icon72)
                        .setTicker(text)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(SYKA_SERVICE_LABEL)
                        .setContentText(text)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build();
            } else {
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notification = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.icon72)
                        .setTicker(text)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(SYKA_SERVICE_LABEL)
                        .setContentText(text)
                        .setContentIntent(contentIntent)
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true)
                        .build();
            }
        }
        return notification;
    }


	public class LocalBinder extends Binder {
		ArbAufService getService() {
			// Any client that binds turns sound off before it receives the service.
			setSound("off");
			return ArbAufService.this;
		}
	}

	@Override
	public void onDestroy() {
		// The timer is null when onStartCommand stopped early for lack of a MainActivity.
		if (timer != null) timer.cancel();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setSound(String id) {
		Log.d("setSound", id);
		// Only the exact string "off" clears the flag; any other id, such as "on" or "", sets it.
		if (id.equals("off")) {
			sound = false;
		} else {
			sound = true;
		}
	}

	// Timer, interval in minutes from the configuration
	public void aktiviereHintergrundDienste() {
		// The Handler is bound to the thread that calls this method, the main thread when called
		// from onStartCommand, so each AsyncTask is started from that thread.
		final Handler handler = new Handler();
		// A new start command replaces the running timer.
		if (timer != null) timer.cancel();
		timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {
							new AuftragsListeCheckTask().execute();
						} catch (Exception e) {
						}
					}
				});
			}
		};
		// The first run starts at once, and the period is minutes times 60000 ms; for example "5"
		// gives 300000 ms. A value that is not a whole number throws NumberFormatException here.
		timer.schedule(doAsynchronousTask, 0, 60000 * Long.parseLong(myProgrammBasis.Konfiguration.get("StatusTimerMinuten")));
	}

	// check the order list unless a web service update is running
	private class AuftragsListeCheckTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {}

		@Override
		protected Void doInBackground(Void... arg0) {
			// While an update is running, this tick does nothing and the next tick checks again.
			if (myProgrammBasis.GetWebServiceUpdate) {
				Log.d("AuftragsListeCheckTask", "wait untill getWebserviceOnlineUmstellung has finished...");
			} else {
				Log.d("AuftragsListeCheckTask", "it's time");
				// Auftragsliste ist aktualisierbar
				Boolean internetOk = myProgrammBasis.isNetworkOnline(false);
				if (internetOk) {
					myProgrammBasis.checkAuftragsListe();
				}
			}
			return null; // if return type is Void instead void, a null value is mandatory
		}

		@Override
		protected void onPostExecute(Void unused) {}
	}

	public void updateNotification(String statusMsg) {
		// The text goes through the same branch in genNotification, so any text other than the
		// default plays a sound on API 16 and later.
		Notification notification = genNotification(statusMsg);
		mNM.notify(R.string.ArbAuf_service_foreground, notification);
	}

}
