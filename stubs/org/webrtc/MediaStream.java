/** Stand-in for the native WebRTC library: a media stream (unused). */
package org.webrtc;

/**
 * Has no id or audio and video track lists, unlike the library class.
 */
public class MediaStream {}
