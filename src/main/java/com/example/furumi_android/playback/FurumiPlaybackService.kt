/*
 * Runs the media session service that exposes PlaybackController's shared ExoPlayer to media
 * controllers and the system notification. onCreate builds the notification channel, an artwork
 * loader backed by a single-thread executor and the injected OkHttp client, the session and a
 * notification provider, in that order. Each start request then moves the service to the
 * foreground with a notification built from the player's current metadata. onDestroy releases the
 * session and shuts the executor down, after which onGetSession returns null.
 */
package com.example.furumi_android.playback

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.session.CacheBitmapLoader
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.MediaStyleNotificationHelper
import com.example.furumi_android.FurumiApplication
import com.example.furumi_android.MainActivity
import com.google.common.util.concurrent.MoreExecutors
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.inject.Inject
import okhttp3.OkHttpClient

@AndroidEntryPoint
class FurumiPlaybackService : MediaSessionService() {
    @Inject
    lateinit var playbackController: PlaybackController
    @Inject
    lateinit var okHttpClient: OkHttpClient

    /**
     * Null before onCreate and after onDestroy; onStartCommand skips the foreground step while it
     * is null.
     */
    private var mediaSession: MediaSession? = null
    /**
     * Kept so onDestroy can shut down the artwork thread created in onCreate.
     */
    private var bitmapExecutor: ExecutorService? = null

    override fun onCreate() {
        // Stands where Hilt's generated base class injects the fields.
        (application as FurumiApplication).component.injectFurumiPlaybackService(this)
        // Injection runs before super.onCreate and before anything below reads playbackController
        // or okHttpClient.
        super.onCreate()
        Log.d("FurumiPlaybackService", "onCreate")
        // On API 26 and up the channel must exist before any notification is posted on CHANNEL_ID.
        createNotificationChannel()
        
        // Tapping the notification or session UI opens MainActivity; FLAG_IMMUTABLE is required
        // for PendingIntents on API 31 and up.
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // One worker thread decodes artwork; it is wrapped as a listening executor because
        // DataSourceBitmapLoader takes a ListeningExecutorService.
        bitmapExecutor = Executors.newSingleThreadExecutor()
        val listeningExecutorService = MoreExecutors.listeningDecorator(bitmapExecutor!!)

        // Artwork is loaded through the injected OkHttp client
        val bitmapLoader = CacheBitmapLoader(
            DataSourceBitmapLoader(
                listeningExecutorService,
                OkHttpDataSource.Factory(okHttpClient)
            )
        )

        // The session wraps the controller's player rather than its own, so UI calls on
        // PlaybackController and remote controller commands drive the same ExoPlayer.
        mediaSession = MediaSession.Builder(this, playbackController.player)
            .setId("FurumiPlaybackSession")
            .setSessionActivity(sessionActivity)
            .setBitmapLoader(bitmapLoader)
            .build()

        // The provider is given the same channel and notification id as the notification posted in
        // onStartCommand.
        @Suppress("DEPRECATION")
        val provider = DefaultMediaNotificationProvider.Builder(this)
            .setChannelId(CHANNEL_ID)
            .setNotificationId(NOTIFICATION_ID)
            .build()
        provider.setSmallIcon(android.R.drawable.ic_media_play)
        setMediaNotificationProvider(provider)
    }

    /**
     * Runs on every startForegroundService call from PlaybackController. A service started that
     * way must call startForeground soon after, so a notification is built here from the current
     * metadata before the base class is called.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mediaSession?.let { session ->
            val player = session.player
            val metadata = player.mediaMetadata
            // Falls back from title to displayTitle to a fixed label; toMediaMetadata sets both to
            // the track title, so the label shows only for items lacking that metadata.
            val title = metadata.title ?: metadata.displayTitle ?: "Furumi"
            val artist = metadata.artist ?: metadata.subtitle ?: "Playing..."

            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(artist)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setStyle(MediaStyleNotificationHelper.MediaStyle(session))
                .build()

            try {
                // The overload taking a foreground service type exists from API 29; older versions
                // use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    )
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                }
            } catch (error: RuntimeException) {
                // The exception is matched by class name rather than caught by type, since that
                // class exists only from API 31. When the system refuses the foreground start, the
                // service stops and asks not to be restarted; any other RuntimeException is
                // rethrown.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    error::class.java.name == "android.app.ForegroundServiceStartNotAllowedException"
                ) {
                    Log.w("FurumiPlaybackService", "Foreground start was not allowed", error)
                    stopSelf()
                    return Service.START_NOT_STICKY
                }
                throw error
            }
        }
        @Suppress("DEPRECATION")
        super.onStartCommand(intent, flags, startId)
        // The base class result is discarded; START_STICKY asks the system to recreate the service
        // if it is killed.
        return Service.START_STICKY
    }

    /**
     * Every controller gets the same session, or null once onDestroy has run.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Furumi Playback"
            // Low importance posts without sound; vibration, lights and sound are also switched
            // off on the channel.
            val importance = NotificationManager.IMPORTANCE_LOW 
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                setShowBadge(true)
                enableVibration(false)
                enableLights(false)
                setSound(null, null)
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = playbackController.player
        // When the task is swiped away the service stays only while playback is requested and the
        // queue has items; a paused or empty player lets it stop.
        if (!player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // The session is released and cleared, then the artwork thread is shut down; the player
        // belongs to PlaybackController and is not released here.
        mediaSession?.run {
            release()
            mediaSession = null
        }
        bitmapExecutor?.shutdown()
        bitmapExecutor = null
        super.onDestroy()
    }

    companion object {
        /**
         * One channel and one notification id are shared by the foreground notification and the
         * media notification provider, so both use the same slot.
         */
        const val CHANNEL_ID = "furumi_playback_channel"
        const val NOTIFICATION_ID = 1001
    }
}
