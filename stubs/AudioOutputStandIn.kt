// A stand-in for the device's audio output, which Robolectric lacks: its AudioTrack takes any
// amount of audio at once and counts all of it as played, so ExoPlayer runs through a whole stream
// within a few milliseconds of clock time. This one plays in step with the clock: it accepts no more
// than its buffer holds, and its playback head moves at the track's sample rate while it plays.
// A test takes it with @Config(shadows = [AudioOutputStandIn::class]).
package stubs

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class AudioOutputStandIn : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var writtenFrames = 0L
    private var playedFrames = 0L
    private var playingSinceMs = -1L

    private fun played(): Long {
        val running = if (playingSinceMs < 0) 0L else (SystemClock.uptimeMillis() - playingSinceMs) * track.sampleRate / 1000
        return minOf(writtenFrames, playedFrames + running)
    }

    /** Books what has played so far; a buffer that ran dry waits for new data from now on. */
    private fun settle() {
        playedFrames = played()
        if (playingSinceMs >= 0) playingSinceMs = SystemClock.uptimeMillis()
    }

    private fun accept(sizeInBytes: Int): Int {
        settle()
        val frameBytes = track.channelCount * when (track.audioFormat) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
            AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_32BIT -> 4
            else -> 2
        }
        val free = (track.bufferSizeInFrames - (writtenFrames - playedFrames)).coerceAtLeast(0)
        val frames = minOf(sizeInBytes / frameBytes.toLong(), free)
        writtenFrames += frames
        return (frames * frameBytes).toInt()
    }

    /**
     * isBlocking is ignored. A real AudioTrack's blocking write waits until all the data is taken,
     * but this one returns at once with only what fits in the buffer.
     */
    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean) =
        accept(sizeInBytes)

    @Implementation
    override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean) =
        accept(sizeInBytes)

    @Implementation
    override fun getPlaybackHeadPosition(): Int = played().toInt()

    @Implementation
    protected fun native_start() {
        settle()
        playingSinceMs = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        settle()
        playingSinceMs = -1L
    }

    /**
     * The counters reset in any play state, while a real AudioTrack ignores flush unless it is
     * stopped or paused.
     */
    @Implementation
    override fun flush() {
        super.flush()
        settle()
        writtenFrames = 0L
        playedFrames = 0L
    }
}
