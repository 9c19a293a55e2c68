/*
 * Tests ReplaceableForwardingPlayer wrapped around a real ExoPlayer playing silent WAV files from
 * the cache directory. The wrapper keeps a playlist of its own beside the wrapped player's, and
 * the tests check that the two stay in step through moves, removals, replacements and a swap to
 * another player. Further tests check that an ad item (vast_1 here) blocks pausing and seeking,
 * that play() calls the reload callback while ads are asked for, and that the display updaters
 * hear playing, paused, buffering and stopped in order.
 */
package com.example.android.uamp.media

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.android.uamp.media.library.DisplayMetadataUpdater
import com.example.android.uamp.media.state.PlayerPlayState
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReplaceableForwardingPlayerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val exoPlayer = ExoPlayer.Builder(context).build()
    private var reloads = 0
    private var askForAds = false
    /**
     * The trailing lambdas are two no-ops, the ads flag read at call time, and a counter of reload
     * requests.
     */
    private val player = ReplaceableForwardingPlayer(context, exoPlayer, listOf(object : DisplayMetadataUpdater {
        override fun onPlaybackStarted(context: Context, mediaItem: MediaItem, playerPlayState: PlayerPlayState) = hear("playing")
        override fun onPlaybackPause(context: Context, mediaItem: MediaItem) = hear("paused")
        override fun onPlaybackBuffering(context: Context, mediaItem: MediaItem) = hear("buffering")
        override fun onPlaybackStopped(context: Context, mediaItem: MediaItem) = hear("stopped")
    }), {}, {}, { askForAds }, { reloads++ })
    /**
     * Declared after player, but only filled by callbacks that fire once a test drives the player.
     */
    private val heard = mutableListOf<String>()

    /**
     * Drops repeats, so each state change is recorded once however often an updater fires it.
     */
    private fun hear(state: String) {
        if (heard.lastOrNull() != state) heard += state
    }

    private fun item(id: String, title: String? = null): MediaItem {
        // Each item is backed by a real silent WAV file, so ExoPlayer can load and play it.
        val file = File(context.cacheDir, "$id.wav").apply { writeBytes(wav()) }
        return MediaItem.Builder().setMediaId(id).setUri(Uri.fromFile(file))
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build()).build()
    }

    private fun ids(player: Player) = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }

    @After
    fun release() {
        player.release()
        exoPlayer.release()
    }

    @Test
    fun playlistStaysInStepWithThePlayer() {
        player.setMediaItems(mutableListOf(item("a"), item("b"), item("c")))
        // Traced: a b c, moving 0 to 2 gives b c a, removing 0 gives c a, adding d gives c a d,
        // and moving the range [0, 1) to 2 gives a d c.
        player.moveMediaItem(0, 2)
        player.removeMediaItem(0)
        player.addMediaItem(item("d"))
        player.moveMediaItems(0, 1, 2)
        assertEquals(listOf("a", "d", "c"), ids(exoPlayer))
        // a replacement only lands where the kept playlist holds an item of that id
        val renamed = item("d", "new title")
        // Slot 1 holds d, so the renamed d lands there; slot 2 holds c, so the item x is ignored.
        player.replaceMediaItem(1, renamed)
        player.replaceMediaItem(2, item("x"))
        assertEquals(renamed, exoPlayer.getMediaItemAt(1))
        assertEquals(listOf("a", "d", "c"), ids(exoPlayer))
        // a range is replaced in the player and in the kept playlist
        player.replaceMediaItems(1, 2, mutableListOf(item("y")))
        val renamedY = item("y", "new title")
        player.replaceMediaItem(1, renamedY)
        assertEquals(listOf("a", "y", "c"), ids(exoPlayer))
        assertEquals(renamedY, exoPlayer.getMediaItemAt(1))
    }

    @Test
    fun anAdBlocksPauseAndSeeksAndCannotBeGoneBackTo() {
        player.setMediaItems(mutableListOf(item("vast_1"), item("s1"), item("s2")))
        // With the ad current, pause and both forward seeks are ignored: playWhenReady stays true,
        // the index stays 0 and seeking to next is not offered.
        player.playWhenReady = true
        player.pause()
        player.seekToNextMediaItem()
        player.seekToNext()
        assertTrue(exoPlayer.playWhenReady)
        assertEquals(0, exoPlayer.currentMediaItemIndex)
        assertFalse(player.availableCommands.contains(Player.COMMAND_SEEK_TO_NEXT))

        // Moved past the ad on the ExoPlayer directly; going back to it is refused and no previous
        // item is reported.
        exoPlayer.seekTo(1, 0)
        player.seekToPreviousMediaItem()
        assertEquals(1, exoPlayer.currentMediaItemIndex)
        assertFalse(player.hasPreviousMediaItem())
        assertFalse(player.availableCommands.contains(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM))

        // From s2, seeking back stops at s1 instead of reaching the ad, and once off the ad, pause
        // works again.
        player.seekToNextMediaItem()
        player.seekToPreviousMediaItem()
        assertEquals(1, exoPlayer.currentMediaItemIndex)
        player.pause()
        assertFalse(exoPlayer.playWhenReady)
    }

    @Test
    fun playReloadsWithAdsOnlyWhenAsked() {
        player.setMediaItem(item("s1"))
        // While ads are asked for, play() and setting playWhenReady each call the reload callback
        // instead of starting, so reloads reaches 2 and the ExoPlayer stays paused; without ads
        // play() starts and no reload is added.
        askForAds = true
        player.play()
        player.playWhenReady = true
        assertEquals(2, reloads)
        assertFalse(exoPlayer.playWhenReady)
        askForAds = false
        player.play()
        assertTrue(exoPlayer.playWhenReady)
        assertEquals(2, reloads)
    }

    @Test
    fun anotherPlayerTakesOverPlaylistIndexAndPosition() {
        // Starts at index 1, 1500 ms into b, with repeat mode ALL, so all three carry over can be
        // checked on the other player.
        player.setMediaItems(mutableListOf(item("a"), item("b"), item("c")), 1, 1500)
        player.repeatMode = Player.REPEAT_MODE_ALL
        val other = ExoPlayer.Builder(context).build()
        // The old ExoPlayer is left empty, and the wrapper still reports the same playlist
        // afterwards.
        player.setPlayer(other)
        assertEquals(0, exoPlayer.mediaItemCount)
        assertEquals(listOf("a", "b", "c"), ids(other))
        assertEquals(1, other.currentMediaItemIndex)
        assertEquals(1500, other.currentPosition)
        assertEquals(Player.REPEAT_MODE_ALL, other.repeatMode)
        assertEquals(listOf("a", "b", "c"), ids(player))
    }

    @Test
    fun displayUpdatersHearPlayingPausedBufferingAndStopped() {
        player.setMediaItem(item("s1"))
        player.prepare()
        player.play()
        waitUntil { heard.lastOrNull() == "playing" }
        player.pause()
        waitUntil { heard.lastOrNull() == "paused" }
        player.stop()
        waitUntil { heard.lastOrNull() == "stopped" }
        // dropWhile skips whatever was heard before the first buffering, so only the order from
        // there on is checked.
        assertEquals(listOf("buffering", "playing", "paused", "stopped"), heard.dropWhile { it != "buffering" })
    }
}
