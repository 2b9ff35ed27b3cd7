/*
 * Shows the music library, plays it through a media session and edits profiles and tracks, all
 * from one screen whose list is rebuilt in code on every change. The audio scan runs on
 * Dispatchers.IO, and its folders are grouped into catalogs by their parent path. showLibrary then
 * lists either the catalogs or the open folder's tracks. Playback goes through a MediaController
 * that connects asynchronously to PlaybackService; queues follow the open folder's shown order
 * under the active profile's settings. Restoring a profile's last position needs the controller,
 * the scan and the profile all present, so both the controller callback and loadLibrary attempt
 * it. Track and folder tools first make sure the files may be written, then run off the main
 * thread and rescan on success.
 */
package pl.obrerix.musicapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.emoji2.text.EmojiCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.obrerix.musicapp.library.AudioTrack
import pl.obrerix.musicapp.library.MediaStoreAudioScanner
import pl.obrerix.musicapp.library.MusicFolder
import pl.obrerix.musicapp.playback.PlaybackService
import pl.obrerix.musicapp.playback.toMediaItem
import pl.obrerix.musicapp.profiles.DataStoreProfileRepository
import pl.obrerix.musicapp.profiles.PlaybackFlow
import pl.obrerix.musicapp.profiles.PlaybackSettings
import pl.obrerix.musicapp.profiles.QueueOrder
import pl.obrerix.musicapp.profiles.RepeatMode
import pl.obrerix.musicapp.profiles.TrackEndAction
import pl.obrerix.musicapp.profiles.UserProfile
import pl.obrerix.musicapp.queue.PlaybackQueue
import pl.obrerix.musicapp.queue.QueueSourceType
import pl.obrerix.musicapp.theme.PanelTheme
import pl.obrerix.musicapp.theme.PanelThemeManager
import pl.obrerix.musicapp.updates.UpdateManager
import pl.obrerix.musicapp.updates.UpdateManifest

/**
 * All state lives in fields touched on the main thread. Coroutines run in scope on the main
 * dispatcher and switch to Dispatchers.IO only for the scan, file tools, the theme fetch and the
 * update download.
 */
class MainActivity : Activity() {
    /** Folders that share a parent folder; the parent's name is the catalog's name. */
    class MusicCatalog(val name: String, val path: String, val folders: List<MusicFolder>)

    /**
     * A choice in the move dialog: label is what the user sees, and the moved folder is recreated
     * inside directory under its own name.
     */
    class FolderMoveTarget(val label: String, val directory: File)

    /**
     * One tab of the icon picker: name labels the category button and emojis fill the grid under
     * it.
     */
    class TrackEmojiCategory(val name: String, val emojis: List<String>)

    internal lateinit var scanner: MediaStoreAudioScanner
    internal lateinit var profileRepository: DataStoreProfileRepository
    internal lateinit var panelThemeManager: PanelThemeManager
    internal lateinit var updateManager: UpdateManager
    internal lateinit var versionView: TextView
    internal lateinit var profileView: TextView
    /**
     * Maps a track URI to the file path of a user-chosen cover. It is loaded from coverPrefs in
     * onCreate, written back whole by saveCustomCoverPaths, and fetchAlbumArtBitmap checks it
     * before the system thumbnail.
     */
    internal val customCoverPaths = mutableMapOf<String, String>()
    /**
     * Decoded art keyed by track URI; with the default entry sizing it keeps at most 64 bitmaps
     * and evicts the least recently used.
     */
    internal val albumArtCache = LruCache<String, Bitmap>(64)
    /**
     * When set, versionLabel appends its version name to the installed version.
     */
    internal var pendingUpdate: UpdateManifest? = null
    internal var activeProfile: UserProfile? = null
    internal var profiles: List<UserProfile> = emptyList()
    internal var hasObservedProfileColor = false
    /**
     * Passed to applyTheme again whenever the panel theme changes. A null value means the panel
     * accent is used.
     */
    internal var observedProfileColor: String? = null
    /**
     * Non-null means the form is creating a new profile with these settings;
     * updateProfileActionButton and saveProfileForm both branch on it.
     */
    internal var newProfileDraftSettings: PlaybackSettings? = null
    /**
     * Receives the generated id of a profile being created, before the save is issued.
     */
    internal var pendingNewProfileId: String? = null
    /**
     * The profile the form edits; saveProfileForm falls back to activeProfile when it is null and
     * clears it after saving.
     */
    internal var editedProfile: UserProfile? = null
    /**
     * Id of the profile whose playback was last restored, or null before any restore; callers
     * compare it with activeProfile's id to decide whether a restore is due.
     */
    internal var restoredProfileId: String? = null

    internal var controller: MediaController? = null
    /**
     * Null until the first scan finishes, which showLibrary uses to tell "still loading" from
     * "scan found nothing" (an empty list).
     */
    internal var tracks: List<AudioTrack>? = null
    internal var catalogs: List<MusicCatalog> = emptyList()
    /**
     * Null shows the catalog list; otherwise that folder's tracks are shown.
     */
    internal var openFolder: MusicFolder? = null
    /**
     * Index into both SORT_NAMES and TRACK_SORTS, so those two must keep the same length and
     * order.
     */
    private var trackSort = 0
    private var panelTheme: PanelTheme? = null
    private var accentColor: Int? = null
    /**
     * Working HSV colour shared by the sliders, the preview and the form: hue in degrees 0..360,
     * saturation and value 0..1.
     */
    private val hsv = FloatArray(3)
    /**
     * True only after the user moves a colour slider; while false, saving a profile stores no
     * colour.
     */
    private var profileColorPicked = false
    /**
     * Tool work held while the system write-access prompt is open; a newer request replaces it,
     * and onActivityResult runs it only on RESULT_OK.
     */
    private var pendingWriteWork: (() -> Result<*>)? = null
    /**
     * The track the image picker was opened for, read when the picked image comes back.
     */
    private var pendingCoverTrack: AudioTrack? = null
    /**
     * Cancelled in onDestroy, which also stops the repository flow collectors started in onCreate.
     */
    private val scope = MainScope()
    private val coverPrefs by lazy { getSharedPreferences("okladki_utworow", MODE_PRIVATE) }
    private val iconPrefs by lazy { getSharedPreferences("ikony_utworow", MODE_PRIVATE) }
    private lateinit var listView: LinearLayout
    private lateinit var nowPlayingView: TextView
    private lateinit var profileNameView: EditText
    private lateinit var profilePreview: TextView

    /**
     * Keeps the now-playing line current and saves the position every time playback stops or
     * pauses, not only when the screen goes away.
     */
    private val playerListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = showNowPlaying()

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            showNowPlaying()
            if (!isPlaying) {
                scope.launch { saveCurrentPlaybackStateNow() }
            }
        }
    }

    /**
     * Views are bound before the first applyTheme and before any listener can fire. Stored cover
     * paths are copied in before the library is first drawn, so art lookups already see them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        scanner = MediaStoreAudioScanner(this)
        profileRepository = DataStoreProfileRepository(this)
        // With a stored panel address, the theme manager is built with a URL made from that
        // address plus a fixed path suffix; otherwise its default constructor is used.
        panelThemeManager = UpdateManager.storedPanelAddress(this)
            ?.let { PanelThemeManager(this, "$it/kolory/muzyka.json") }
            ?: PanelThemeManager(this)
        updateManager = UpdateManager(this)
        versionView = requireViewById(R.id.version)
        profileView = requireViewById(R.id.profile)
        listView = requireViewById(R.id.list)
        nowPlayingView = requireViewById(R.id.now_playing)
        profileNameView = requireViewById(R.id.profile_name)
        profilePreview = requireViewById(R.id.profile_preview)
        // Preference values come back typed as Any?, hence toString.
        coverPrefs.all.forEach { (uri, path) -> customCoverPaths[uri] = path.toString() }
        versionView.text = versionLabel()
        // The cached theme is painted at once, so the screen is coloured before the network fetch
        // below can finish.
        panelTheme = panelThemeManager.loadCached()
        applyTheme(observedProfileColor)

        // The picker lists the profiles known when it opens, and the tapped index is looked up in
        // the current profiles list.
        profileView.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Wybierz profil")
                .setItems(profiles.map(::profileHeaderLabel).toTypedArray()) { _, which ->
                    scope.launch { switchToProfile(this@MainActivity, profiles[which]) }
                }
                .show()
        }
        requireViewById<Button>(R.id.check_updates).setOnClickListener { scope.launch { checkUpdatesBody(false) } }
        requireViewById<Button>(R.id.play_pause).setOnClickListener {
            controller?.run { if (isPlaying) pause() else play() }
        }
        requireViewById<Button>(R.id.previous).setOnClickListener { controller?.seekToPrevious() }
        requireViewById<Button>(R.id.next).setOnClickListener { controller?.seekToNext() }
        // Only the list is re-sorted; a queue that is already playing keeps its order until the
        // next queue is built.
        requireViewById<Button>(R.id.sort).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Sortuj utwory")
                .setItems(SORT_NAMES) { _, which ->
                    trackSort = which
                    showLibrary()
                }
                .show()
        }
        // Slider 0 is hue and is stored as is; the other two are percentages stored as fractions,
        // so a saturation slider at 75 gives 0.75.
        listOf(R.id.hue, R.id.saturation, R.id.value).forEachIndexed { index, id ->
            val onChange = { value: Int ->
                hsv[index] = if (index == 0) value.toFloat() else value / 100f
                profileColorPicked = true
            }
            requireViewById<SeekBar>(id).setOnSeekBarChangeListener(
                ProfileColorSliderListener(onChange, this, profilePreview, hsv)
            )
        }
        // Enters create mode with default settings and an empty name. The colour sliders keep
        // whatever colour was last shown.
        requireViewById<Button>(R.id.profile_new).setOnClickListener {
            newProfileDraftSettings = PlaybackSettings()
            editedProfile = null
            profileNameView.setText("")
            updateProfileActionButton()
        }
        // Leaves create mode and loads the active profile into the form for editing.
        requireViewById<Button>(R.id.profile_edit).setOnClickListener {
            newProfileDraftSettings = null
            activeProfile?.let { fillProfileForm(it, true) }
        }
        requireViewById<Button>(R.id.profile_action).setOnClickListener { scope.launch { saveProfileForm() } }
        updateProfileActionButton()

        // Both collectors run for as long as scope lives and drive the profile list and the active
        // profile.
        scope.launch { profileRepository.profiles.collect { observeProfiles(it) } }
        scope.launch { profileRepository.activeProfile.collect { observeProfile(it) } }
        // A null result from the IO fetch leaves the cached theme in place.
        scope.launch {
            withContext(Dispatchers.IO) { fetchPanelThemeIfChanged(this@MainActivity) }?.let {
                panelTheme = it
                applyTheme(observedProfileColor)
            }
        }
        // The launch-time check passes true and the button passes false.
        scope.launch { checkUpdatesBody(true) }
        connectController()
        // Without the read permission, the list is drawn in its loading state and the scan waits
        // for the permission result.
        if (checkSelfPermission(READ_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            loadLibrary()
        } else {
            showLibrary()
            requestPermissions(arrayOf(READ_PERMISSION), REQUEST_READ)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled request can return an empty grantResults; firstOrNull then gives null and no
        // scan starts.
        if (requestCode == REQUEST_READ && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            loadLibrary()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_WRITE) {
            // The stored work runs only if access was granted, and it is dropped in both cases so
            // it cannot run later by accident.
            pendingWriteWork?.takeIf { resultCode == RESULT_OK }?.let(::runTool)
            pendingWriteWork = null
        }
        val coverTrack = pendingCoverTrack
        val image = data?.data
        // The cover is applied only when the picker returned OK with an image and a track was
        // waiting for it.
        if (requestCode == REQUEST_COVER && resultCode == RESULT_OK && coverTrack != null && image != null) {
            assignCustomCoverResult(coverTrack, image)
                .onSuccess { showLibrary() }
                .onFailure { toast(it.message ?: "Nie udało się ustawić okładki.") }
        }
    }

    override fun onStop() {
        // The save is launched, not awaited, so it finishes after onStop returns; scope stays
        // alive until onDestroy.
        scope.launch { saveCurrentPlaybackStateNow() }
        super.onStop()
    }

    override fun onDestroy() {
        // Cancelling first stops coroutines that could still use the controller before it is
        // released.
        scope.cancel()
        controller?.release()
        super.onDestroy()
    }

    /**
     * The controller arrives on the main executor. If building it fails, the listener returns
     * quietly and controller stays null, so every player call that uses ?. does nothing.
     */
    private fun connectController() {
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        future.addListener({
            val connected = runCatching { future.get() }.getOrNull() ?: return@addListener
            controller = connected
            connected.addListener(playerListener)
            // Settings are rendered again here because the repeat mode and the pause-at-end
            // command need a connected controller.
            renderProfileSettings()
            showNowPlaying()
            // On the first connection restoredProfileId is null, so the argument is true as soon
            // as a profile is active.
            restoreActiveProfilePlaybackIfReady(restoredProfileId != activeProfile?.id)
        }, mainExecutor)
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    // Library (catalogs, folders, tracks)

    private fun loadLibrary() {
        scope.launch {
            val scanned = withContext(Dispatchers.IO) { scannedTracks() }
            tracks = scanned
            // A folder's catalog is its parent path. For example "/storage/emulated/0/Music/Rock"
            // goes under catalog path "/storage/emulated/0/Music", named "Music". A path with no
            // slash gets an empty catalog path and name.
            catalogs = scanner.foldersOf(scanned)
                .groupBy { it.path.substringBeforeLast('/', "") }
                .map { (path, folders) ->
                    MusicCatalog(path.substringAfterLast('/'), path, folders.sortedWith(CatalogFolderNameComparator()))
                }
                .sortedWith(MusicCatalogNameComparator())
            // The open folder is looked up again by path so it points at the fresh object with new
            // counts. If the folder is gone, this becomes null and the catalog list shows.
            openFolder = catalogs.flatMap { it.folders }.firstOrNull { it.path == openFolder?.path }
            showLibrary()
            // This is the second place a restore can start, for when the controller connected
            // before the scan finished.
            restoreActiveProfilePlaybackIfReady(restoredProfileId != activeProfile?.id)
        }
    }

    /**
     * Exact path match, so tracks in subfolders are not included. The same order is used for
     * building queues, so playback follows what the list shows.
     */
    internal fun folderTracks(folder: MusicFolder): List<AudioTrack> =
        tracks.orEmpty().filter { it.folderPath == folder.path }.sortedWith(ThenByTitleComparator(TRACK_SORTS[trackSort]))

    private fun showLibrary() {
        // The list is rebuilt from scratch every time and repainted at the end, because new rows
        // carry no theme colours.
        listView.removeAllViews()
        requireViewById<Button>(R.id.sort).text = "Sortuj: ${SORT_NAMES[trackSort]}"
        val folder = openFolder
        if (folder == null) {
            if (catalogs.isEmpty()) addRow(if (tracks == null) "Wczytywanie biblioteki..." else "Brak utworów")
            catalogs.forEach { catalog ->
                addRow("Katalog: ${catalog.name}")
                catalog.folders.forEach { musicFolder ->
                    addRow("    ${musicFolder.name} (${musicFolder.trackCount})").apply {
                        setOnClickListener {
                            openFolder = musicFolder
                            showLibrary()
                        }
                        // Long-press offers to move the whole folder; returning true consumes the
                        // event so no click follows.
                        setOnLongClickListener {
                            showMoveDialog(catalog, musicFolder)
                            true
                        }
                    }
                }
            }
        } else {
            showFolder(folder)
        }
        paintViews(listView)
    }

    private fun showFolder(folder: MusicFolder) {
        addRow("‹ Katalogi").setOnClickListener {
            openFolder = null
            showLibrary()
        }
        addRow("Folder: ${folder.name}")
        folderTracks(folder).forEach { track ->
            val art = ImageView(this).apply { tag = track.uri }
            val row = LinearLayout(this).apply {
                addView(art, LinearLayout.LayoutParams(ART_SIZE, ART_SIZE))
                addView(TextView(this@MainActivity).apply {
                    text = "${track.title}\n${track.artist ?: "nieznany wykonawca"} · ${formatTime(track.durationMs)}"
                    setPadding(16, 4, 4, 4)
                })
                setOnClickListener { playFolder(folder, track) }
                setOnLongClickListener {
                    showTrackActions(track)
                    true
                }
            }
            listView.addView(row)
            // A cached bitmap is set at once; on a miss each row starts its own load coroutine.
            val cached = albumArtCache.get(track.uri)
            if (cached != null) art.setImageBitmap(cached) else scope.launch { loadAlbumArtInto(art, track.uri, track) }
        }
    }

    private fun addRow(text: String) = TextView(this).apply {
        this.text = text
        setPadding(8, 12, 8, 12)
        listView.addView(this)
    }

    /**
     * For example 185000 ms gives "3:05"; minutes are not wrapped into hours, so 3725000 ms gives
     * "62:05".
     */
    private fun formatTime(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

    // Playback

    internal fun buildQueue(profile: UserProfile, folder: MusicFolder, trackUri: String?, positionMs: Long): PlaybackQueue {
        val settings = profile.playbackSettings
        val shuffle = settings.queueOrder == QueueOrder.Shuffle
        val shown = folderTracks(folder).map { it.uri }
        // Seeding with the profile's shuffle seed gives the same shuffled order each time the same
        // folder is queued under that seed.
        val uris = if (shuffle) shown.shuffled(Random(settings.shuffleSeed)) else shown
        // A track URI that is missing or null gives -1. The queue then starts at index 0 with
        // position 0 rather than at a saved position that belongs to another track.
        val index = uris.indexOf(trackUri)
        // The id pairs profile and folder, so each profile has at most one queue per folder; the
        // seed is stored only for shuffled queues.
        return PlaybackQueue(
            id = "${profile.id}:${folder.path}",
            profileId = profile.id,
            sourceType = QueueSourceType.Folder,
            sourceId = folder.path,
            name = folder.name,
            trackUris = uris,
            currentIndex = index.coerceAtLeast(0),
            currentPositionMs = if (index >= 0) positionMs else 0L,
            shuffleSeed = settings.shuffleSeed.takeIf { shuffle },
        )
    }

    private fun startQueue(queue: PlaybackQueue, play: Boolean) {
        val player = controller ?: return
        val byUri = tracks.orEmpty().associateBy { it.uri }
        // Media items are built only from tracks in the current scan, and any URI the scan no
        // longer knows is skipped.
        player.setMediaItems(queue.trackUris.mapNotNull { byUri[it]?.toMediaItem() }, queue.currentIndex, queue.currentPositionMs)
        player.prepare()
        if (play) player.play()
        showNowPlaying()
    }

    private fun playFolder(folder: MusicFolder, track: AudioTrack) {
        // Tapping a track does nothing until a profile is active.
        val profile = activeProfile ?: return
        startQueue(buildQueue(profile, folder, track.uri, 0L), play = true)
    }

    private fun showNowPlaying() {
        val player = controller
        val item = player?.currentMediaItem
        nowPlayingView.text = if (item == null) {
            "Nic nie gra"
        } else {
            // player is non-null in this branch because item came from it.
            val state = if (player.isPlaying) "Gra" else "Pauza"
            "$state: ${item.mediaMetadata.title} – ${item.mediaMetadata.artist ?: "nieznany wykonawca"}"
        }
        requireViewById<Button>(R.id.play_pause).text = if (player?.isPlaying == true) "Pauza" else "Graj"
    }

    /**
     * Saves nothing unless there are a profile, a controller and a current item. The folder is
     * found by matching the item's mediaId to a track URI, and it is null when the scan no longer
     * has that track.
     */
    internal suspend fun saveCurrentPlaybackStateNow() {
        val profile = activeProfile ?: return
        val player = controller ?: return
        val item = player.currentMediaItem ?: return
        val folderPath = tracks?.firstOrNull { it.uri == item.mediaId }?.folderPath
        profileRepository.updatePlaybackPosition(profile.id, item.mediaId, player.currentPosition, folderPath)
    }

    /**
     * Puts back the active profile's last folder, track and position, paused, once the controller,
     * the scan and the profile are all there. Playback that is already going on is left alone.
     */
    internal fun restoreActiveProfilePlaybackIfReady(changed: Boolean) {
        val profile = activeProfile ?: return
        val player = controller ?: return
        // A missing scan returns before restoredProfileId is set, so the later call from
        // loadLibrary can still restore.
        if (!changed || tracks == null) return
        val firstRestore = restoredProfileId == null
        // Marked as restored before the folder lookup, so a profile whose last folder has vanished
        // is not retried.
        restoredProfileId = profile.id
        // Only on the first restore does playback that is already going on win; after a profile
        // switch the new profile's queue replaces it, paused.
        if (firstRestore && player.isPlaying) return
        val folder = catalogs.flatMap { it.folders }.firstOrNull { it.path == profile.lastFolderUri } ?: return
        openFolder = folder
        showLibrary()
        startQueue(buildQueue(profile, folder, profile.lastTrackUri, profile.lastTrackPositionMs), play = false)
    }

    // Profiles and colours

    internal fun profileHeaderLabel(profile: UserProfile) = "${profile.initial} · ${profile.name}"

    internal fun updateProfileActionButton() {
        requireViewById<Button>(R.id.profile_action).text =
            if (newProfileDraftSettings != null) "Utwórz profil" else "Zapisz profil"
    }

    /** Colours the screen with the panel theme and the profile colour (the panel accent when null). */
    internal fun applyTheme(color: String?) {
        // The profile colour string wins; otherwise the panel accent is used, and with neither,
        // buttons keep their own colours.
        accentColor = color?.let(Color::parseColor) ?: panelTheme?.accent
        paintViews(requireViewById(R.id.root))
    }

    /**
     * Walks the view tree. Buttons and the profile header get the accent with contrasting text,
     * other TextViews (EditTexts included) get the primary text colour, and groups recurse. Button
     * is tested first because it is also a TextView.
     */
    private fun paintViews(view: View) {
        val theme = panelTheme
        val accent = accentColor
        if (view.id == R.id.root && theme != null) view.setBackgroundColor(theme.background)
        when {
            view is Button || view.id == R.id.profile -> if (accent != null) {
                (view as TextView).setTextColor(panelThemeManager.contrastingText(accent))
                view.backgroundTintList = ColorStateList.valueOf(accent)
                // Only the non-button header gets a solid background as well as the tint.
                if (view !is Button) view.setBackgroundColor(accent)
            }
            view is TextView -> if (theme != null) view.setTextColor(theme.textPrimary)
            view is ViewGroup -> for (i in 0 until view.childCount) paintViews(view.getChildAt(i))
        }
    }

    internal fun fillProfileForm(profile: UserProfile, editing: Boolean) {
        editedProfile = if (editing) profile else null
        profileNameView.setText(profile.name)
        // Colour priority: the profile's own, then the current accent, then DEFAULT_COLOR.
        val color = profile.playbackSettings.profileColor?.let(Color::parseColor) ?: accentColor ?: DEFAULT_COLOR
        Color.colorToHSV(color, hsv)
        // Slider scale: hsv (210, 0.85, 0.9) becomes progress 210, 85 and 90.
        val progress = listOf(hsv[0].roundToInt(), (hsv[1] * 100).roundToInt(), (hsv[2] * 100).roundToInt())
        listOf(R.id.hue, R.id.saturation, R.id.value).forEachIndexed { index, id ->
            requireViewById<SeekBar>(id).progress = progress[index]
        }
        refreshPreview(profilePreview, hsv)
        // Reset after the sliders are moved in code, so only later moves by the user count as a
        // colour pick.
        profileColorPicked = false
        updateProfileActionButton()
    }

    internal fun refreshPreview(preview: TextView, hsv: FloatArray) {
        val color = Color.HSVToColor(hsv)
        preview.setBackgroundColor(color)
        preview.setTextColor(panelThemeManager.contrastingText(color))
        preview.text = colorHex(color)
    }

    /**
     * Drops the alpha byte: 0xFF1E88E5 becomes "#1E88E5".
     */
    private fun colorHex(color: Int) = "#%06X".format(color and 0xFFFFFF)

    private suspend fun saveProfileForm() {
        val name = profileNameView.text.toString()
        // Without a slider move no colour is sent: a new profile gets null, and an edit keeps its
        // stored colour.
        val color = if (profileColorPicked) colorHex(Color.HSVToColor(hsv)) else null
        val draft = newProfileDraftSettings
        if (draft != null) {
            val id = UUID.randomUUID().toString()
            // Create mode is left before the save, so a second tap on the button goes down the
            // edit path instead of creating another profile.
            pendingNewProfileId = id
            newProfileDraftSettings = null
            updateProfileActionButton()
            saveProfileFromForm(this, null, UserProfile(id = id, name = name, playbackSettings = draft.copy(profileColor = color)))
            return
        }
        val base = editedProfile ?: activeProfile ?: return
        editedProfile = null
        saveProfileFromForm(this, base, base.copy(name = name))
        // The colour is written separately through the settings update, starting from base's
        // settings as they were when the form was saved.
        if (color != null) {
            profileRepository.updatePlaybackSettings(base.id, base.playbackSettings.copy(profileColor = color))
        }
    }

    internal fun renderProfileSettings() {
        // With no active profile nothing is rebuilt and the controller is not touched.
        val settings = activeProfile?.playbackSettings ?: return
        val container = requireViewById<LinearLayout>(R.id.profile_settings)
        container.removeAllViews()
        // Enum ordinals index the name arrays, so each array must follow its enum's order and
        // size.
        settingButton(container, "Kolejność", QUEUE_ORDER_NAMES, settings.queueOrder.ordinal) {
            settings.copy(queueOrder = QueueOrder.values()[it])
        }
        settingButton(container, "Odtwarzanie", PLAYBACK_FLOW_NAMES, settings.playbackFlow.ordinal) {
            settings.copy(playbackFlow = PlaybackFlow.values()[it])
        }
        settingButton(container, "Koniec utworu", TRACK_END_NAMES, settings.trackEndAction.ordinal) {
            settings.copy(trackEndAction = TrackEndAction.values()[it])
        }
        settingButton(container, "Powtarzanie", REPEAT_NAMES, settings.repeatMode.ordinal) {
            settings.copy(repeatMode = RepeatMode.values()[it])
        }
        controller?.repeatMode = when (settings.repeatMode) {
            RepeatMode.Off -> Player.REPEAT_MODE_OFF
            RepeatMode.One -> Player.REPEAT_MODE_ONE
            RepeatMode.All -> Player.REPEAT_MODE_ALL
        }
        // The service is told to pause at the end of the track when either the flow or the end
        // action says stop.
        val stopAfterTrack = settings.playbackFlow == PlaybackFlow.StopAfterCurrentTrack || settings.trackEndAction == TrackEndAction.Stop
        controller?.sendCustomCommand(PlaybackService.PAUSE_AT_END, Bundle().apply { putBoolean(PlaybackService.KEY_PAUSE_AT_END, stopAfterTrack) })
        paintViews(container)
    }

    /** A button that shows one setting and moves it to the next choice when tapped. */
    private fun settingButton(container: LinearLayout, label: String, names: Array<String>, current: Int, change: (Int) -> PlaybackSettings) {
        container.addView(Button(this).apply {
            text = "$label: ${names[current]}"
            setOnClickListener {
                val profileId = activeProfile?.id ?: return@setOnClickListener
                scope.launch { profileRepository.updatePlaybackSettings(profileId, change((current + 1) % names.size)) }
            }
        })
    }

    // Panel updates

    internal fun versionLabel(): String {
        // The label shows the installed version name, plus the pending update's version name when
        // one is known.
        val installed = packageManager.getPackageInfo(packageName, 0).versionName
        return "Wersja $installed" + (pendingUpdate?.let { " (dostępna ${it.versionName})" } ?: "")
    }

    internal fun showUpdateDialog(manifest: UpdateManifest) {
        AlertDialog.Builder(this)
            .setTitle("Dostępna aktualizacja")
            .setMessage("Nowa wersja ${manifest.versionName} jest gotowa do pobrania.")
            .setPositiveButton("Zainstaluj") { _, _ ->
                scope.launch {
                    // The download runs on IO, and only a failure is reported back.
                    withContext(Dispatchers.IO) { installUpdateResult(manifest) }
                        .onFailure { toast("Nie udało się pobrać aktualizacji: ${it.message ?: "błąd"}") }
                }
            }
            .setNegativeButton("Później", null)
            .show()
    }

    // Track tools

    private fun showTrackActions(track: AudioTrack) {
        AlertDialog.Builder(this)
            .setTitle(track.title)
            .setItems(arrayOf("Edytuj tagi", "Okładka", "Ikona", "Przytnij", "Usuń plik")) { _, which ->
                when (which) {
                    0 -> showEditDialog(track)
                    1 -> {
                        // The track is remembered because the image picker's result arrives later
                        // in onActivityResult.
                        pendingCoverTrack = track
                        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                        startActivityForResult(pick, REQUEST_COVER)
                    }
                    2 -> showIconPicker(track)
                    3 -> showTrimDialog(track)
                    else -> AlertDialog.Builder(this)
                        .setMessage("Usunąć plik ${track.fileName}?")
                        .setPositiveButton("Usuń") { _, _ -> withWriteAccess(listOf(track)) { deleteTrackFileResult(track) } }
                        .setNegativeButton("Anuluj", null)
                        .show()
                }
            }
            .show()
    }

    /**
     * onSave gets the texts in the same order as fields; a null starting value shows as an empty
     * box.
     */
    private fun formDialog(title: String, fields: List<Pair<String, String?>>, onSave: (List<String>) -> Unit) {
        val inputs = fields.map { (hint, value) ->
            EditText(this).apply {
                this.hint = hint
                setText(value.orEmpty())
            }
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                inputs.forEach(::addView)
            })
            .setPositiveButton("Zapisz") { _, _ -> onSave(inputs.map { it.text.toString() }) }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    private fun showEditDialog(track: AudioTrack) {
        val fields = listOf(
            "Tytuł" to track.title,
            "Nazwa pliku" to track.fileName,
            "Wykonawca" to track.artist,
            "Album" to track.album,
            "Numer utworu" to track.trackNumber?.toString(),
        )
        formDialog("Edytuj utwór", fields) { values ->
            withWriteAccess(listOf(track)) {
                // A blank or non-numeric track number is passed as null.
                saveTrackMetadataResult(track, values[0], values[1], values[2], values[3], values[4].trim().toIntOrNull())
            }
        }
    }

    private fun showTrimDialog(track: AudioTrack) {
        // Locale.ROOT keeps a dot in the default end time, for example 215400 ms shows as "215.4".
        val fields = listOf("Początek (s)" to "0", "Koniec (s)" to "%.1f".format(Locale.ROOT, track.durationMs / 1000.0))
        formDialog("Przytnij utwór", fields) { values ->
            val (startMs, endMs) = values.map { ((it.replace(',', '.').trim().toDoubleOrNull() ?: -1.0) * 1000).toLong() }
            withWriteAccess(listOf(track)) { trimTrackResult(this, track, startMs, endMs) }
        }
    }

    /** Runs the work once every track's file may be written, asking the user for access first where needed. */
    private fun withWriteAccess(tracks: List<AudioTrack>, work: () -> Result<*>) {
        // Each file is probed, and only the ones that fail are collected for the system request.
        val denied = tracks.map { Uri.parse(it.uri) }.filter { probeWritePermission(this, it).isFailure }
        // Before Android 11 there is no write request to show, so the work runs straight away.
        if (denied.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            runTool(work)
            return
        }
        pendingWriteWork = work
        // Only the denied files are listed in the prompt. The work resumes in onActivityResult
        // under REQUEST_WRITE.
        startIntentSenderForResult(MediaStore.createWriteRequest(contentResolver, denied).intentSender, REQUEST_WRITE, null, 0, 0, 0)
    }

    private fun runTool(work: () -> Result<*>) {
        scope.launch {
            // On success the library is rescanned so the list shows the change; on failure the
            // error message, or a default text, is shown.
            withContext(Dispatchers.IO) { work() }
                .onSuccess { loadLibrary() }
                .onFailure { toast(it.message ?: "Operacja się nie powiodła.") }
        }
    }

    internal fun fetchAlbumArtBitmap(track: AudioTrack): Bitmap? =
        customCoverPaths[track.uri]?.let { BitmapFactory.decodeFile(it) }
            ?: runCatching { contentResolver.loadThumbnail(Uri.parse(track.uri), Size(ART_SIZE, ART_SIZE), null) }.getOrNull()

    internal fun saveCustomCoverPaths() {
        // The whole preference file is cleared and rewritten, so removed entries disappear too.
        val editor = coverPrefs.edit().clear()
        customCoverPaths.forEach { (uri, path) -> editor.putString(uri, path) }
        editor.apply()
    }

    /** Shows the track's chosen icon, else the app icon as a placeholder. */
    internal fun setTrackArtworkFallback(track: AudioTrack, imageView: ImageView) {
        val icon = iconPrefs.getString(track.uri, null)
        if (icon == null) {
            imageView.setImageResource(R.drawable.ic_launcher_am)
            return
        }
        // The emoji is drawn as text on a 96-pixel square: size 67.2 px, centred at x 48 with the
        // baseline at y 72.
        val bitmap = Bitmap.createBitmap(ART_SIZE, ART_SIZE, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply {
            textSize = ART_SIZE * 0.7f
            textAlign = Paint.Align.CENTER
        }
        Canvas(bitmap).drawText(icon, ART_SIZE / 2f, ART_SIZE * 0.75f, paint)
        imageView.setImageBitmap(bitmap)
    }

    internal fun refreshSelectedIconPreview(track: AudioTrack, preview: ImageView) =
        setTrackArtworkFallback(track, preview)

    private fun showIconPicker(track: AudioTrack) {
        val preview = ImageView(this)
        val categoryGrid = GridLayout(this).apply { columnCount = 4 }
        val emojiGrid = GridLayout(this).apply { columnCount = 6 }
        val emojiScroll = ScrollView(this).apply { addView(emojiGrid) }
        // Ref holders let the callbacks share the selected category and the dialog, which only
        // exists after show() returns.
        val selectedCategory = Ref.IntRef()
        val dialog = Ref.ObjectRef<AlertDialog?>()
        val onIconChanged = refreshSelectedIconPreviewAction(this, track, preview)
        dialog.element = AlertDialog.Builder(this)
            .setTitle("Ikona utworu")
            .setView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(preview, LinearLayout.LayoutParams(ART_SIZE, ART_SIZE))
                addView(categoryGrid)
                addView(emojiScroll)
            })
            .setPositiveButton("Gotowe", null)
            .show()
        refreshSelectedIconPreview(track, preview)
        // When EmojiCompat is configured, the grids are filled from its init callback; otherwise
        // category 0 is rendered straight away.
        if (EmojiCompat.isConfigured()) {
            EmojiCompat.get().registerInitCallback(
                TrackIconInitCallback(emojiGrid, selectedCategory, EMOJI_CATEGORIES, categoryGrid, emojiScroll, this, track, onIconChanged, dialog)
            )
        } else {
            renderCategory(selectedCategory, emojiGrid, EMOJI_CATEGORIES, categoryGrid, emojiScroll, track, onIconChanged, dialog, 0)
        }
    }

    /**
     * Rebuilds both grids for the category at index, and category buttons call it again with their
     * own position. The chosen category is full opacity and the others are half.
     */
    internal fun renderCategory(
        selectedCategory: Ref.IntRef,
        emojiGrid: GridLayout,
        categories: List<TrackEmojiCategory>,
        categoryGrid: GridLayout,
        emojiScroll: ScrollView,
        track: AudioTrack,
        onIconChanged: () -> Unit,
        dialog: Ref.ObjectRef<AlertDialog?>,
        index: Int,
    ) {
        selectedCategory.element = index
        categoryGrid.removeAllViews()
        categories.forEachIndexed { position, category ->
            categoryGrid.addView(Button(this).apply {
                text = category.name
                alpha = if (position == index) 1f else 0.5f
                setOnClickListener {
                    renderCategory(selectedCategory, emojiGrid, categories, categoryGrid, emojiScroll, track, onIconChanged, dialog, position)
                }
            })
        }
        emojiGrid.removeAllViews()
        categories[index].emojis.forEach { emoji ->
            emojiGrid.addView(Button(this).apply {
                text = emoji
                setOnClickListener {
                    // The choice is stored under the track URI and takes effect at once: the
                    // preview is refreshed and the library redrawn while the dialog stays open.
                    iconPrefs.edit().putString(track.uri, emoji).apply()
                    onIconChanged()
                    showLibrary()
                }
            })
        }
        // A new category always starts scrolled to the top.
        emojiScroll.scrollTo(0, 0)
    }

    // Folder move

    private fun showMoveDialog(catalog: MusicCatalog, folder: MusicFolder) {
        val music = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC)
        // Targets are every catalog plus the shared Music directory, minus the folder's own
        // catalog, with duplicates by path removed and sorted by label.
        val targets = (catalogs.map { FolderMoveTarget(it.name, File(it.path)) } + FolderMoveTarget(music.name, music))
            .filter { it.directory.path != catalog.path }
            .distinctBy { it.directory.path }
            .sortedWith(FolderMoveLabelComparator())
        AlertDialog.Builder(this)
            .setTitle("Przenieś folder ${folder.name} do")
            .setItems(targets.map { it.label }.toTypedArray()) { _, which ->
                val source = File(folder.path)
                val folderTracks = folderTracks(folder)
                // The folder keeps its name inside the target: moving ".../Music/Rock/Live" to
                // ".../Podcasts" gives ".../Podcasts/Live". Write access is checked for every
                // track in it first.
                withWriteAccess(folderTracks) { moveFolderResult(File(targets[which].directory, source.name), folderTracks, source) }
            }
            .show()
    }

    /** The MediaStore RELATIVE_PATH of a folder ("Music/Rock/"), or null outside the external storage. */
    internal fun mediaStoreRelativePathFor(target: File): String? {
        // The root always ends in one slash, so the prefix test cannot match a sibling directory
        // whose name merely starts the same way.
        val root = Environment.getExternalStorageDirectory().absolutePath.trimEnd('/') + "/"
        val path = target.absolutePath
        // The storage root itself fails this test and also gives null.
        if (!path.startsWith(root)) return null
        // With root "/storage/emulated/0/", target "/storage/emulated/0/Music/Rock" gives
        // "Music/Rock/".
        return path.removePrefix(root).trimEnd('/') + "/"
    }

    companion object {
        /**
         * Request codes must stay distinct because onActivityResult and onRequestPermissionsResult
         * branch on them.
         */
        private const val REQUEST_READ = 1
        private const val REQUEST_WRITE = 2
        private const val REQUEST_COVER = 3
        private const val ART_SIZE = 96
        private const val DEFAULT_COLOR = 0xFF1E88E5.toInt()
        /**
         * From API 33 on, audio access needs the media-specific permission; older versions use the
         * general storage read permission.
         */
        private val READ_PERMISSION = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        /**
         * Labels in the same order as TRACK_SORTS, and trackSort indexes both.
         */
        private val SORT_NAMES = arrayOf("tytuł", "wykonawca", "czas", "numer utworu", "nazwa pliku")
        private val TRACK_SORTS: List<Comparator<AudioTrack>> = listOf(
            TrackTitleComparator(),
            TrackArtistComparator(),
            TrackDurationComparator(),
            TrackNumberComparator(),
            FileNameComparator(),
        )
        /**
         * These four arrays follow the ordinal order of QueueOrder, PlaybackFlow, TrackEndAction
         * and RepeatMode.
         */
        private val QUEUE_ORDER_NAMES = arrayOf("po kolei", "losowo")
        private val PLAYBACK_FLOW_NAMES = arrayOf("cała kolejka", "stop po utworze")
        private val TRACK_END_NAMES = arrayOf("następny", "stop")
        private val REPEAT_NAMES = arrayOf("wyłączone", "jeden utwór", "wszystkie")
        private val EMOJI_CATEGORIES = listOf(
            TrackEmojiCategory("Muzyka", listOf("🎵", "🎶", "🎸", "🎹", "🥁", "🎺", "🎻", "🎤", "🎧")),
            TrackEmojiCategory("Nastrój", listOf("😀", "😎", "😢", "😴", "🥳", "😍")),
            TrackEmojiCategory("Natura", listOf("🌞", "🌙", "⭐", "🔥", "🌊", "🌲")),
            TrackEmojiCategory("Symbole", listOf("❤", "💙", "💚", "⚡", "✨", "🎉")),
        )
    }
}
