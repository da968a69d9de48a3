/*
 * Capture lifecycle states; the camera callbacks here act only in STARTING or ACTIVE.
 */
package sentinel;

public enum CaptureState {
    IDLE,
    STARTING,
    ACTIVE,
    STOPPING,
    FAILED,
    FAILED_CLEANUP
}
