/** Stand-in for the native WebRTC library: media constraints (ignored). */
package org.webrtc;

/**
 * Holds no mandatory or optional constraint lists, unlike the library class.
 */
public class MediaConstraints {}
