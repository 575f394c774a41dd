/*
 * Static helpers that build every protocol message as one flat JSON object, with a "t" field that
 * names its type. Signaling messages also carry the room, and directed ones carry the recipient id
 * in "to". All of them go through json(), which reads its arguments as alternating keys and
 * values.
 */
package Q;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON messages sent to the signaling server and over the data channel.
 */
public final class Messages {
    // Key-value pairs to a JSON string.
    public static String json(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            // Reads the pairs two at a time, key then value. With an odd count the last pairs[i +
            // 1] throws ArrayIndexOutOfBoundsException, and a non-String key fails the cast.
            // Example: json("t", "join", "room", "a") yields an object with t=join and room=a.
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
            return o.toString();
        } catch (JSONException e) {
            // A JSONException, such as one from a non-finite double, is rethrown unchecked so
            // callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    public static String join(String room) {
        return json("t", "join", "room", room);
    }

    public static String offer(String room, String to, String sdp) {
        return json("t", "offer", "room", room, "to", to, "sdp", sdp);
    }

    public static String answer(String room, String to, String sdp) {
        return json("t", "answer", "room", room, "to", to, "sdp", sdp);
    }

    public static String candidate(String room, String to, JSONObject payload) {
        // Only the payload's inner "candidate" value is forwarded. opt returns null when that key
        // is missing, and putting a null value leaves the key out of the message.
        return json("t", "candidate", "room", room, "to", to, "candidate", payload.opt("candidate"));
    }

    public static String voiceNote(String room, String data, long duration) {
        // CallSession's "voice" case Base64-decodes data and reads the length back from "dur".
        return json("t", "voice", "room", room, "data", data, "dur", duration);
    }

    public static String reply(String room, String to, String text) {
        return json("t", "reply", "room", room, "to", to, "text", text);
    }
}
