/*
 * Holds process-wide state shared by the download workers and the Flutter side: a single
 * DownloadHandler for worker messages, the storage directory, the method channel, the user and the
 * waitForLogin flag that DownloadService polls. Credentials are rebuilt from user on each read.
 */
package pl.alretix.videopoint

import android.content.Context

import io.flutter.plugin.common.MethodChannel

import java.io.File

import pl.alretix.videopoint.db.entities.User

class Singleton {
    val downloadHandler = DownloadHandler()
    private var _vdpDir: File? = null
    val vdpDir: File?
        get() = _vdpDir
    var methodChannel: MethodChannel? = null
    var user: User? = null
    var waitForLogin = false
    var pendingAttempts = 0
        private set

    fun setPendingAttemps(pendingAttempts: Int) {
        this.pendingAttempts = pendingAttempts
    }

    fun setDownloadHandlerContext(context: Context?) {
        downloadHandler.setContext(context)
    }

    fun setVdpDir(vdpDir: File) {
        _vdpDir = vdpDir
    }

    /**
     * Escapes '+' as %2B so it is not read as a space; for example, control a+b becomes a%2Bb.
     */
    val credentials: String get() {
        (("login=" + user?.login + "&control=" + user?.control).replace(Regex("\\+"), "%2B"))
            .let { return it }
    }

    val credentialsArgs: HashMap<String, String> get() {
        val data = hashMapOf<String, String>()
        data["login"] = this.user?.login ?: ""
        data["hash"] = this.user?.hash ?: ""
        return data
    }

    companion object {
        @Volatile
        private var INSTANCE: Singleton? = null
        /**
         * The volatile read skips locking once the instance is set, and the second check stops two
         * threads from each creating one.
         */
        fun getInstance() =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Singleton().also { INSTANCE = it }
            }
    }
}
