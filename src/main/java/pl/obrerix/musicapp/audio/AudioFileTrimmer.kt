package pl.obrerix.musicapp.audio

import android.content.Context
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder
import pl.obrerix.musicapp.library.AudioTrack

/**
 * Cuts a 16-bit PCM WAV track to [startMs, endMs) in whole frames and writes it back in place.
 */
class AudioFileTrimmer(private val context: Context) {
    fun trim(track: AudioTrack, startMs: Long, endMs: Long) {
        val uri = Uri.parse(track.uri)
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Nie można odczytać pliku utworu.")
        val trimmed = trimWav(bytes, startMs, endMs)
        context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(trimmed) }
            ?: error("Nie można zapisać pliku utworu.")
    }

    private fun trimWav(bytes: ByteArray, startMs: Long, endMs: Long): ByteArray {
        val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.size < 12 || bytes.chunkId(0) != "RIFF" || bytes.chunkId(8) != "WAVE") error(UNSUPPORTED)
        var offset = 12
        var format = -1
        var dataStart = -1
        var dataSize = 0
        while (offset + 8 <= bytes.size) {
            val size = wav.getInt(offset + 4)
            when (bytes.chunkId(offset)) {
                "fmt " -> format = offset + 8
                "data" -> {
                    dataStart = offset + 8
                    dataSize = minOf(size, bytes.size - dataStart)
                }
            }
            offset += 8 + size + (size and 1)
        }
        if (format < 0 || dataStart < 0 || wav.getShort(format).toInt() != 1 || wav.getShort(format + 14).toInt() != 16) {
            error(UNSUPPORTED)
        }
        val sampleRate = wav.getInt(format + 4)
        val frameBytes = wav.getShort(format + 12).toInt()
        val frames = dataSize / frameBytes
        val firstFrame = startMs * sampleRate / 1000
        val endFrame = minOf(endMs * sampleRate / 1000, frames.toLong())
        require(startMs >= 0 && firstFrame < endFrame) { "Nieprawidłowy zakres przycinania." }

        val from = dataStart + (firstFrame * frameBytes).toInt()
        val to = dataStart + (endFrame * frameBytes).toInt()
        val result = bytes.copyOf(dataStart) + bytes.copyOfRange(from, to)
        ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(4, result.size - 8)
            .putInt(dataStart - 4, to - from)
        return result
    }

    private fun ByteArray.chunkId(offset: Int) = String(this, offset, 4, Charsets.US_ASCII)

    private companion object {
        const val UNSUPPORTED = "Przycinać można tylko pliki WAV z dźwiękiem PCM 16-bit."
    }
}
