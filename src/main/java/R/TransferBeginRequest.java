package R;

import org.json.JSONObject;

import S.MediaEngine;

/**
 * Sends the "begin" header of a file transfer as JSON through media and returns whether sendJson
 * accepted it.
 */
public final class TransferBeginRequest implements e0.a_2 {
    public final CallSession session;
    public final String fileId;
    public final String kind;
    public final String fileName;
    public final String mimeType;
    public final long size;
    public final long duration;

    public TransferBeginRequest(CallSession session, String fileId, String kind, String fileName,
                                String mimeType, long size, long duration) {
        this.session = session;
        this.fileId = fileId;
        this.kind = kind;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.size = size;
        this.duration = duration;
    }

    @Override
    public final Object a() {
        try {
            MediaEngine media = this.session.media;
            f0.d_2.e(this.fileId, "id");
            f0.d_2.e(this.kind, "kind");
            f0.d_2.e(this.fileName, "name");
            f0.d_2.e(this.mimeType, "mime");
            // The name goes through l0.d_2.s0 with 180 before sending; the other fields are sent
            // as given, with size and dur as longs. A JSONException leaves through rethrow.
            String msg = new JSONObject().put("t", "xfer").put("phase", "begin").put("id", this.fileId)
                    .put("kind", this.kind).put("name", l0.d_2.s0(180, this.fileName))
                    .put("mime", this.mimeType).put("size", this.size).put("dur", this.duration).toString();
            f0.d_2.d(msg, "toString(...)");
            return Boolean.valueOf(media.sendJson(msg));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
