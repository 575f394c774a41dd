/*
 * Builds the begin-phase xfer message for one outgoing file and sends it through the session's
 * MediaEngine. The result of sendJson is returned boxed as a Boolean. The four string fields are
 * null-checked first, so a null one throws before any message is built.
 */
package R;

import org.json.JSONObject;

import S.MediaEngine;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TransferBeginRequest implements Function0 {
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
    public final Object invoke() {
        try {
            MediaEngine media = this.session.media;
            // A null id, kind, name or mime fails here, before the JSONObject is created.
            Intrinsics.checkNotNullParameter(this.fileId, "id");
            Intrinsics.checkNotNullParameter(this.kind, "kind");
            Intrinsics.checkNotNullParameter(this.fileName, "name");
            Intrinsics.checkNotNullParameter(this.mimeType, "mime");
            // The name goes through StringsKt.take with 180 before sending; the other fields are sent
            // as given, with size and dur as longs. A JSONException leaves through rethrow.
            String msg = new JSONObject().put("t", "xfer").put("phase", "begin").put("id", this.fileId)
                    .put("kind", this.kind).put("name", StringsKt.take(this.fileName, 180))
                    .put("mime", this.mimeType).put("size", this.size).put("dur", this.duration).toString();
            Intrinsics.checkNotNullExpressionValue(msg, "toString(...)");
            // Boolean.valueOf boxes the result because Function0 returns Object; a false from
            // sendJson is passed through unchanged.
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
