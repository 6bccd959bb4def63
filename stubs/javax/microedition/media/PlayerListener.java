/*
 * Compile-time stand-in, not part of the game: MicroEmulator's MIDP 2.0 media subset lacks the
 * JSR-135 constant STOPPED_AT_TIME that SoundManager reads. javac takes this interface from the
 * source path in place of the emulator's (its constants are inlined) and writes no class for it,
 * so the game runs against the emulator's own PlayerListener.
 */
package javax.microedition.media;

/**
 * Declares fewer event constants than JSR-135.
 */
public interface PlayerListener {

    String STOPPED = "stopped";

    String STOPPED_AT_TIME = "stoppedAtTime";

    String END_OF_MEDIA = "endOfMedia";

    String ERROR = "error";

    void playerUpdate(Player player, String event, Object eventData);
}
