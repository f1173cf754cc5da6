/*
 * Runs file downloads as WorkManager jobs. enqueueWork packs each request into input Data and
 * queues it in a unique chain keyed by troya. doWork promotes the worker to the foreground,
 * prepareDownload builds the URL and waits for a re-login when needed, and downloadFile streams
 * the response into an encrypted file. Progress and relogin requests go as Messages to the shared
 * Singleton's downloadHandler, and the same values drive the notification. Cancellation works
 * through two static volatile flags that the read loop checks between chunks.
 */
package pl.alretix.videopoint

import android.content.Context
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import android.os.Build
import android.os.Message
import android.os.Messenger

import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadService(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {
    private val singleton = Singleton.getInstance()
    companion object {
        // Stops only the running download; downloadFile clears it once it has acted on it.
        @Volatile
        private var cancelTask = false
        // Stops the running download and makes doWork skip queued jobs; only enqueueWork clears
        // it.
        @Volatile
        private var cancelAll = false
        // Message.what codes; sendMessage puts the index in arg1, the percent in arg2 and troya in
        // obj.
        const val MSG_ERROR = 1
        const val MSG_GENERATE = 2
        const val MSG_PROGRESS = 3
        const val MSG_RELOGIN = 4
        fun enqueueWork(
            context: Context,
            troya: String,
            index: Int,
            filePath: String,
            hash: String,
            serverFileName: String
        ) {
            // Clears an earlier cancelAllTasks, so this job and any others still queued will run
            // again.
            cancelAll = false
            val workManager = WorkManager.getInstance(context)

            val inputData = Data.Builder()
            inputData.putString("troya", troya)
            inputData.putInt("index", index)
            inputData.putString("hash", hash)
            inputData.putString("filePath", filePath)
            inputData.putString("serverFileName", serverFileName)

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresStorageNotLow(true)
                .build()

            val request = OneTimeWorkRequest.Builder(DownloadService::class.java)
                .setConstraints(constraints)
                .setInputData(inputData.build())
                .build()

            // Jobs with the same troya run one after another; APPEND_OR_REPLACE starts a new chain
            // if the existing one failed or was cancelled.
            workManager.enqueueUniqueWork(
                troya,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
            )
        }

        fun cancelCurrentTask() {
            cancelTask = true
        }

        fun cancelAllTasks() {
            cancelAll = true
        }
    }

    private val messenger = Messenger(singleton.downloadHandler)
    private val downloadNotification = DownloadNotification(appContext)

    override suspend fun doWork(): Result {
        return try {
            // While cancelAll is set, each queued job ends as success without downloading, so the
            // chain drains quickly.
            if (!cancelAll) {
                // Missing inputs fall back to empty strings and -1; an index of -1 makes
                // prepareDownload do nothing.
                val troya = inputData.getString("troya") ?: ""
                val index = inputData.getInt("index", -1)
                val hash = inputData.getString("hash") ?: ""
                val filePath = inputData.getString("filePath") ?: ""
                val serverFileName = inputData.getString("serverFileName") ?: ""

                // Android Q and later take a foreground service type, so data sync is declared
                // there; older versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setForeground(
                        ForegroundInfo(
                            downloadNotification.id,
                            downloadNotification.build(),
                            FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        )
                    )
                } else {
                    setForeground(
                        ForegroundInfo(
                            downloadNotification.id,
                            downloadNotification.build()
                        )
                    )
                }

                prepareDownload(troya, index, hash, filePath, serverFileName)
            }
            // Transfer errors are caught inside downloadFile and never reach this point, so those
            // runs still end as success.
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        } finally {
            // Removes the progress notification whatever the outcome.
            downloadNotification.cancel()
        }
    }

    private fun prepareDownload(
        troya: String,
        index: Int,
        hash: String,
        filePath: String,
        serverFileName: String
    ) {
        // EncryptedFile refuses to open an existing file for output, and an existing file counts
        // as already downloaded.
        if (index > -1 && !File(filePath).exists()) {
            val credentials = singleton.credentials

            val url = Functions.prepareUrl(
                credentials,
                troya,
                index,
                hash,
                if(serverFileName.isEmpty()) filePath else serverFileName
            )

            // prepareUrl returns this marker string instead of a URL when the session has expired.
            if(url == "err_unlogged") {
                // Set before the message is sent, so the wait below cannot start before
                // DownloadHandler has taken the message on the main thread.
                singleton.waitForLogin = true
                sendMessage(MSG_RELOGIN, troya, index, 0)

                // Block until the user has logged in again, then retry
                while(singleton.waitForLogin) {
                    try {
                        // Polls once per Consts.DELAY_ONE_SEC; nothing in this class sets
                        // waitForLogin back to false.
                        Thread.sleep(Consts.DELAY_ONE_SEC)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Rebuilds the URL from the refreshed credentials; another unlogged result waits
                // and recurses again.
                prepareDownload(troya, index, hash, filePath, serverFileName)
            } else {
                downloadFile(troya, index, url, filePath)
            }
        }
    }

    private fun downloadFile(troya: String, index: Int, url: String, filePath: String) {
        // A cancel left from earlier is consumed here and reported as 0 percent, and the transfer
        // still starts.
        if (cancelTask || cancelAll) {
            cancelTask = false
            sendMessage(MSG_PROGRESS, troya, index, 0)
        }

        var urlConnection: HttpURLConnection? = null

        try {
            urlConnection = URL(url).openConnection() as HttpURLConnection
            urlConnection.connect()
            // Serves as the 100 percent reference for the progress values.
            val lengthOfFile = urlConnection.contentLength
            val inputStream = urlConnection.inputStream

            // Builds the app's default Keystore-backed master key; the same key is needed to read
            // the file back.
            val masterKey = MasterKey.Builder(applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            // Content is written with AES-256-GCM in 4 KB segments, so it can only be read back
            // through EncryptedFile.
            val encFile = EncryptedFile.Builder(
                applicationContext,
                File(filePath),
                masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()

            val outputStream = encFile.openFileOutput()

            val data = ByteArray(4096)
            var total: Long = 0
            var complete = false

            val input: InputStream = BufferedInputStream(inputStream, 4096)
            val output: OutputStream = BufferedOutputStream(outputStream, 4096)

            try {
                while (true) {
                    val count = input.read(data, 0, data.size)
                    // complete is true only when the stream reached its end, not when a cancel
                    // flag broke the loop.
                    complete = count == -1
                    if (count == -1 || cancelTask || cancelAll) {
                        break
                    }
                    total += count.toLong()
                    output.write(data, 0, count)

                    // Reports percent per chunk; for example, 409600 of 1638400 bytes gives 25.
                    sendMessage(
                        MSG_PROGRESS,
                        troya,
                        index,
                        ((total * 100) / lengthOfFile).toInt()
                    )
                }
            } finally {
                // Closing finalises the encrypted stream before the file is either kept or
                // deleted.
                output.flush()
                output.close()
                input.close()

                // A cancelled or failed download leaves no partial file behind
                if (cancelTask || cancelAll || !complete) {
                    // Consumes the single-task cancel so the next queued job is not stopped.
                    cancelTask = false
                    File(filePath).delete()
                    sendMessage(MSG_PROGRESS, troya, index, 0)
                } else {
                    sendMessage(MSG_PROGRESS, troya, index, 100)
                }
            }
        } catch (e: Exception) {
            // Errors here are only logged, so doWork still reports success.
            e.printStackTrace()
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect()
            }
        }
    }

    /**
     * Keeps the notification and the handler in step: 1 to 99 updates the bar, while 0 and 100
     * remove the notification.
     */
    private fun sendMessage(what: Int, troya: String, index: Int, percent: Int) {
        try {
            if(percent in 1..99) {
                downloadNotification.updateProgress(percent, 100)
            }else {
                downloadNotification.cancel()
            }
            messenger.send(Message.obtain(null, what, index, percent, troya))
        } catch (e: Throwable) {
            e.printStackTrace()
            // A failed send also clears the notification.
            downloadNotification.cancel()
        }
    }
}
