// Stand-in for the host's part (Android under Robolectric): copies stubs/music into the emulated
// external storage, registers the MediaStore stand-in, grants the read-media permissions, binds
// PlaybackService as the system would, and serves the panel stand-in's files (stubs/panel) on
// 127.0.0.1 with the "adres_panelu" setting pointed at them.
package pl.obrerix.musicapp.stubs

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pl.obrerix.musicapp.playback.PlaybackService
import pl.obrerix.musicapp.updates.UpdateManager
import java.time.Duration

object StubHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    private var service: ServiceController<PlaybackService>? = null

    fun install() {
        File("stubs/music").copyRecursively(File(Environment.getExternalStorageDirectory(), "Music"), overwrite = true)
        Robolectric.setupContentProvider(StubMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = service!!.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }

    /** The service's own player, as the system's media controls see it. */
    val player: Player get() = service!!.get().sessions.first().player

    /** Stops the service, so that the next run in this JVM can open its session again. */
    fun release() {
        service?.destroy()
        service = null
    }

    /** Serves the files of [dir] on 127.0.0.1 and points the app's panel address at them. */
    fun servePanel(dir: File = File("stubs/panel")): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val file = File(dir, exchange.requestURI.path.removePrefix("/"))
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        app.getSharedPreferences(UpdateManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(UpdateManager.KEY_PANEL_ADDRESS, "http://127.0.0.1:${server.address.port}")
            .commit()
        return server
    }

    /** Lets background work and the main looper run for about [ms] milliseconds. */
    fun idle(ms: Long = 300) {
        repeat((ms / 50).toInt().coerceAtLeast(1)) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }
}
