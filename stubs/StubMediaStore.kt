// Stand-in for the host's MediaStore provider (authority "media"), which Robolectric does not have.
// A small in-memory SQLite table per collection (audio, video) with the columns the scanner reads,
// filled from the .wav and .mp4 files under the emulated external storage: tags from a WAV file's
// LIST/INFO chunk, duration from its fmt and data chunks; files under Ringtones/ are not music.
// Updating RELATIVE_PATH or DISPLAY_NAME moves the file on disk, delete removes row and file, and
// openFile opens the file itself.
package pl.obrerix.musicapp.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class StubMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val root: File get() = Environment.getExternalStorageDirectory()

    /** Rows whose file was opened for writing; their file is read again before the next query. */
    private val written = mutableSetOf<Pair<String, String>>()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        for (table in listOf("audio", "video")) {
            db.execSQL(
                "CREATE TABLE $table (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, " +
                    "album_id INTEGER, duration INTEGER, track INTEGER, _data TEXT, _display_name TEXT, " +
                    "mime_type TEXT, date_modified INTEGER, is_music INTEGER, relative_path TEXT)"
            )
        }
        // Rows are made once, here, so files added later never show up, whereas the real
        // MediaStore scans new media.
        root.walkTopDown().filter { it.isFile && it.extension in setOf("wav", "mp4") }.sorted().forEach { file ->
            val video = file.extension == "mp4"
            val relativePath = file.parentFile!!.relativeTo(root).path + "/"
            val values = ContentValues().apply {
                put("_data", file.path)
                put("_display_name", file.name)
                put("relative_path", relativePath)
                put("mime_type", if (video) "video/mp4" else "audio/x-wav")
                // Only Ringtones/ clears is_music; the real MediaStore also excludes other
                // standard folders such as Alarms and Notifications.
                put("is_music", if (relativePath.startsWith("Ringtones/")) 0 else 1)
                // Every row gets album_id 0, while the real MediaStore gives each album its own
                // id.
                put("album_id", 0)
            }
            db.insert(if (video) "video" else "audio", null, values.apply { putAll(readFile(file)) })
        }
        return true
    }

    private fun readFile(file: File): ContentValues {
        val values = ContentValues()
        values.put("title", file.nameWithoutExtension)
        values.put("date_modified", file.lastModified() / 1000)
        val bytes = file.readBytes()
        if (bytes.size < 12 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF") return values
        val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var byteRate = 0
        var offset = 12
        while (offset + 8 <= bytes.size) {
            val id = String(bytes, offset, 4, Charsets.US_ASCII)
            val size = wav.getInt(offset + 4)
            val body = offset + 8
            when {
                id == "fmt " -> byteRate = wav.getInt(body + 8)
                id == "data" && byteRate > 0 -> values.put("duration", minOf(size, bytes.size - body) * 1000L / byteRate)
                id == "LIST" && String(bytes, body, 4, Charsets.US_ASCII) == "INFO" -> {
                    var tag = body + 4
                    while (tag + 8 <= body + size) {
                        val tagSize = wav.getInt(tag + 4)
                        val text = String(bytes, tag + 8, tagSize, Charsets.UTF_8).trimEnd('\u0000')
                        INFO_COLUMNS[String(bytes, tag, 4, Charsets.US_ASCII)]?.let { values.put(it, text) }
                        tag += 8 + tagSize + (tagSize and 1)
                    }
                }
            }
            offset = body + size + (size and 1)
        }
        return values
    }

    /** content://media/external/audio/media[/id] gives ("audio", id). */
    private fun target(uri: Uri): Pair<String, String?> = uri.pathSegments[1] to uri.pathSegments.getOrNull(3)

    private fun rowFile(table: String, id: String): File? =
        db.rawQuery("SELECT _data FROM $table WHERE _id = ?", arrayOf(id)).use { if (it.moveToFirst()) File(it.getString(0)) else null }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        written.toList().forEach { (table, id) ->
            val fresh = rowFile(table, id)?.let(::readFile) ?: return@forEach
            fresh.keySet().retainAll(setOf("duration", "date_modified"))
            db.update(table, fresh, "_id = ?", arrayOf(id))
        }
        written.clear()
        val (table, id) = target(uri)
        val where = listOfNotNull(selection?.let { "($it)" }, id?.let { "_id = ?" }).joinToString(" AND ").ifEmpty { null }
        val whereArgs = (args.orEmpty().toList() + listOfNotNull(id)).toTypedArray()
        return db.query(table, projection, where, whereArgs, null, null, sortOrder)
    }

    /**
     * Selection and its arguments are ignored here and in delete, unlike the real MediaStore,
     * which applies them.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val (table, id) = target(uri)
        val file = rowFile(table, id ?: return 0) ?: return 0
        val changes = ContentValues(values)
        if (changes.containsKey("relative_path") || changes.containsKey("_display_name")) {
            val relativePath = changes.getAsString("relative_path") ?: (file.parentFile!!.relativeTo(root).path + "/")
            val moved = File(File(root, relativePath), changes.getAsString("_display_name") ?: file.name)
            if (moved != file) {
                moved.parentFile!!.mkdirs()
                check(!moved.exists() && file.renameTo(moved)) { "Nie można przenieść pliku do $moved" }
            }
            changes.put("_data", moved.path)
            changes.put("relative_path", relativePath)
        }
        return db.update(table, changes, "_id = ?", arrayOf(id))
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val (table, id) = target(uri)
        rowFile(table, id ?: return 0)?.delete()
        return db.delete(table, "_id = ?", arrayOf(id))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val (table, id) = target(uri)
        val file = id?.let { rowFile(table, it) } ?: throw java.io.FileNotFoundException(uri.toString())
        if ('w' in mode) written += table to id
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Always null, while the real MediaStore returns a MIME type for its URIs.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * Adds nothing and returns null, unlike the real MediaStore, which creates a row and returns
     * its URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    private companion object {
        val INFO_COLUMNS = mapOf("INAM" to "title", "IART" to "artist", "IPRD" to "album", "ITRK" to "track")
    }
}
