/*
 * Lists the call audio routes. MainActivity labels them by ordinal, so their order matters.
 */
package app.rtc;

/**
 * Where call audio goes; MUTE turns the microphone off.
 */
public enum AudioRoute {
    EARPIECE, SPEAKER, MUTE
}
