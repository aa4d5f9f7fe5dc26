/*
 * Defines the string states that media playback and recording report; STATUS_INITIALIZING holds
 * "preparing", so compare against the constants, not their names.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.media.entities;

public interface Status {

    String STATUS_PLAYING = "playing";
    String STATUS_INITIALIZING = "preparing";
    String STATUS_READY = "ready";
    String STATUS_PAUSED = "paused";
    String STATUS_STOPPED = "stopped";
    String STATUS_UNKNOWN = "unknown";
    String STATUS_RECORDING = "recording";
    String STATUS_NOT_RUNNING = "not_running";
    String STATUS_SEEKING = "seeking";

}
