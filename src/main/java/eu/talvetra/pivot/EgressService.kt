/*
 * Runs one Socks5Server inside a foreground service and reports whether it is listening through a
 * flow shared by the whole process, which the screen collects. onStartCommand reads the saved
 * settings, posts the notification, turns the chosen interface into an address and starts the
 * server; onDestroy stops the server and clears the flag. Settings are read only when no server
 * exists, so edits made while it runs apply after a stop and a new start.
 */
package eu.talvetra.pivot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.util.Log
import eu.talvetra.pivot.settings.SettingsRepository
import eu.talvetra.pivot.socks.AuthConfig
import eu.talvetra.pivot.socks.Socks5Server
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Runs the egress SOCKS5 proxy with the saved settings, as a foreground service. */
class EgressService : Service() {
    private var server: Socks5Server? = null

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        val s = SettingsRepository(this).load()
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("egress", "Egress proxy", NotificationManager.IMPORTANCE_LOW))
        // This is posted before binding, so a service started with startForegroundService reaches
        // the foreground even when the bind then fails.
        startForeground(
            1,
            Notification.Builder(this, "egress").setSmallIcon(R.drawable.ic_stat_socks)
                .setContentText("SOCKS5 proxy on port ${s.egressPort}").build(),
        )
        if (server == null) {
            try {
                val bind =
                    s.egressBind.ifEmpty { null }?.let {
                        // An interface that is gone or has no address throws a SocketException.
                        // That is an IOException, so it lands in the catch below just like a busy
                        // port.
                        NetworkInterface.getByName(it)?.let(::interfaceAddress) ?: throw SocketException("$it has no address")
                    }
                server = Socks5Server(s.egressPort, bind, AuthConfig(s.egressAuth, s.egressUser, s.egressPass)).also { it.start() }
                running.value = true
            } catch (e: IOException) {
                // A port that can't be bound stops the service instead of the app.
                Log.w("EgressService", "Can't listen on port ${s.egressPort}", e)
                stopSelf()
            }
        }
        // The system does not recreate this service after killing it; the user has to start it
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        server?.stop()
        server = null
        running.value = false
        super.onDestroy()
    }

    companion object {
        /**
         * Only onStartCommand sets this true, and only onDestroy sets it false.
         */
        private val running = MutableStateFlow(false)

        val isRunning = running.asStateFlow()

        /** The address to listen on for [networkInterface]: its first IPv4 address, else its first. */
        fun interfaceAddress(networkInterface: NetworkInterface) =
            networkInterface.inetAddresses.toList().minByOrNull { if (it is Inet4Address) 0 else 1 }
    }
}
