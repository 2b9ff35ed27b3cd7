/*
 * Reads the device's shared media index and turns each audio row flagged as music, plus each video
 * row, into an AudioTrack, then groups tracks into per-folder summaries. scanTracks queries audio
 * first and video second and joins the results, so all audio entries come before all video
 * entries, and each part is sorted by display name ignoring case. Video ids are raised by a fixed
 * offset, while their uri keeps the raw row id. No state is kept between calls apart from the
 * context.
 */
package pl.obrerix.musicapp.library

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

class MediaStoreAudioScanner(private val context: Context) {
    fun scanTracks(): List<AudioTrack> = scanAudioTracks() + scanVideoTracks()

    /**
     * A null cursor gives an empty list, but this scan does not catch SecurityException, so one
     * thrown by the query leaves scanTracks without a result.
     */
    private fun scanAudioTracks(): List<AudioTrack> {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATE_MODIFIED,
        )
        // Rows whose music flag is zero are left out of the audio scan.
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
        val sortOrder = "${MediaStore.Audio.Media.DISPLAY_NAME} COLLATE NOCASE ASC"

        val tracks = mutableListOf<AudioTrack>()
        val cursor = context.contentResolver.query(collection, projection, selection, null, sortOrder)
            ?: return emptyList()

        cursor.use { c ->
            val idColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val albumIdColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val durationColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val trackColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)
            val dataColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            val displayColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
            val mimeColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
            val dateColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)

            while (c.moveToNext()) {
                val id = c.getLong(idColumn)
                // A null DATA becomes "", so the substring fallbacks below give an empty file name
                // and an empty folder rather than failing.
                val path = c.getString(dataColumn).orEmpty()
                // Fallback example: with no display name and path "/sdcard/Music/a.mp3", the file
                // name becomes "a.mp3", and the title below falls back to it as well.
                val fileName = c.getString(displayColumn) ?: path.substringAfterLast('/')
                tracks += AudioTrack(
                    id = id,
                    uri = ContentUris.withAppendedId(collection, id).toString(),
                    title = c.getString(titleColumn) ?: fileName,
                    artist = c.getString(artistColumn),
                    album = c.getString(albumColumn),
                    albumId = if (c.isNull(albumIdColumn)) 0L else c.getLong(albumIdColumn),
                    durationMs = if (c.isNull(durationColumn)) 0L else c.getLong(durationColumn),
                    trackNumber = if (c.isNull(trackColumn)) null else c.getLong(trackColumn).toInt(),
                    folderPath = path.substringBeforeLast('/', ""),
                    fileName = fileName,
                    mimeType = c.getString(mimeColumn),
                    dateModifiedSeconds = if (c.isNull(dateColumn)) 0L else c.getLong(dateColumn),
                )
            }
        }

        return tracks
    }

    private fun scanVideoTracks(): List<AudioTrack> {
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.ARTIST,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DATE_MODIFIED,
        )
        val sortOrder = "${MediaStore.Video.Media.DISPLAY_NAME} COLLATE NOCASE ASC"

        val tracks = mutableListOf<AudioTrack>()
        // If a SecurityException is thrown by the query or while reading, every video row is
        // dropped, even rows already collected, and only the audio scan contributes.
        try {
            val cursor = context.contentResolver.query(collection, projection, null, null, sortOrder)
                ?: return emptyList()

            cursor.use { c ->
                val idColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val titleColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)
                val artistColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST)
                val albumColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM)
                val durationColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                val dataColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                val displayColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val mimeColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
                val dateColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)

                while (c.moveToNext()) {
                    val id = c.getLong(idColumn)
                    val path = c.getString(dataColumn).orEmpty()
                    val fileName = c.getString(displayColumn) ?: path.substringAfterLast('/')
                    val title = c.getString(titleColumn) ?: fileName
                    tracks += AudioTrack(
                        id = VIDEO_ID_OFFSET + id,
                        uri = ContentUris.withAppendedId(collection, id).toString(),
                        title = title,
                        artist = c.getString(artistColumn),
                        album = c.getString(albumColumn),
                        albumId = 0L,
                        durationMs = if (c.isNull(durationColumn)) 0L else c.getLong(durationColumn),
                        trackNumber = null,
                        folderPath = path.substringBeforeLast('/', ""),
                        fileName = fileName,
                        mimeType = c.getString(mimeColumn),
                        dateModifiedSeconds = if (c.isNull(dateColumn)) 0L else c.getLong(dateColumn),
                        isVideo = true,
                    )
                }
            }
        } catch (e: SecurityException) {
            return emptyList()
        }

        return tracks
    }

    /**
     * Runs a full query of both collections on every call; foldersOf avoids this when tracks are
     * already in hand.
     */
    fun scanFolders(): List<MusicFolder> = foldersOf(scanTracks())

    /** Groups already scanned tracks into folders as scanFolders does. */
    fun foldersOf(tracks: List<AudioTrack>): List<MusicFolder> {
        // Each group is non-empty, so maxOfOrNull never falls back. The name is the last path
        // segment; "/sdcard/Music" gives "Music", and a path with no slash (such as "") gives
        // "Music" while its id and path stay as they are. Sorting is by lowercased name, so
        // same-named folders from different parents keep their grouping order.
        return tracks
            .groupBy { it.folderPath }
            .map { (path, tracks) ->
                MusicFolder(
                    id = path,
                    name = path.substringAfterLast('/', "Music"),
                    path = path,
                    trackCount = tracks.size,
                    lastModifiedSeconds = tracks.maxOfOrNull { it.dateModifiedSeconds } ?: 0L,
                )
            }
            .sortedBy { it.name.lowercase() }
    }

    private companion object {
        // Added to video ids so they never collide with audio ids
        const val VIDEO_ID_OFFSET = 1_099_511_627_776L
    }
}
