/*
 * Media3 data source that reads an EncryptedFile. open gets a fresh decrypting input stream and
 * moves it to the requested position, read passes bytes through from it, and close releases it.
 * open must run before read, and uri and the stream are kept per instance.
 */
package pl.alretix.videopoint.utils

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.security.crypto.EncryptedFile
import com.google.common.io.ByteStreams
import java.io.FileInputStream
import java.io.IOException
import java.security.GeneralSecurityException

class EncryptedFileDataSource(private val encryptedFile: EncryptedFile) : DataSource {

	private var uri: Uri? = null
	private var inputStream: FileInputStream? = null

	override fun addTransferListener(transferListener: TransferListener) {}

	@Throws(IOException::class)
	override fun open(dataSpec: DataSpec): Long {
		uri = dataSpec.uri
		@Suppress("BlockingMethodInNonBlockingContext")
		try {
			inputStream = encryptedFile.openFileInput()
			// Guava's skipFully throws EOFException when the stream ends before dataSpec.position
			// is reached.
			ByteStreams.skipFully(inputStream!!, dataSpec.position)
		} catch (e: GeneralSecurityException) {
			e.printStackTrace()
		}
		// The requested length is returned unchanged, so an unset length stays C.LENGTH_UNSET.
		return dataSpec.length
	}

	override fun getUri(): Uri? = uri

	@Throws(IOException::class)
	override fun close() {
		inputStream?.close()
		inputStream = null
	}

	@Throws(IOException::class)
	override fun read(buffer: ByteArray, offset: Int, length: Int) = when (length) {
		// A zero-length request returns 0 without touching the stream; at end of stream
		// FileInputStream returns -1, the same value as C.RESULT_END_OF_INPUT.
		0 -> 0
		else -> inputStream!!.read(buffer, offset, length)
	}
}
