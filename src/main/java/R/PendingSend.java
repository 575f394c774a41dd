/*
 * Holds one queued outgoing file: its metadata, local path and completion callback. Equality and
 * hashing cover all eight fields in the style of a Kotlin data class. SessionAction kind 0 drains
 * these from CallSession.pendingSends and starts one thread per item.
 */
package R;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PendingSend {
    public final String id;
    public final String kind;
    public final String name;
    public final String mimeType;
    public final long size;
    public final long duration;
    public final String localPath;
    public final Function1 onDone;

    public PendingSend(String id, String kind, String name, String mimeType, long size, long duration,
                       String localPath, Function1 onDone) {
        // Only name is null-checked at construction; the other references are stored as given.
        Intrinsics.checkNotNullParameter(name, "name");
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
        this.duration = duration;
        this.localPath = localPath;
        this.onDone = onDone;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingSend)) {
            return false;
        }
        PendingSend that = (PendingSend) obj;
        if (!Intrinsics.areEqual(this.id, that.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.kind, that.kind)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, that.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.mimeType, that.mimeType)) {
            return false;
        }
        if (this.size != that.size) {
            return false;
        }
        if (this.duration != that.duration) {
            return false;
        }
        if (!Intrinsics.areEqual(this.localPath, that.localPath)) {
            return false;
        }
        // onDone is compared with areEqual, so two entries with different callback objects are
        // unequal unless the callback defines its own equality.
        if (!Intrinsics.areEqual(this.onDone, that.onDone)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier hash: each field's hash is added, then the running total is multiplied
        // by 31, and int overflow simply wraps. onDone adds 0 when it is null.
        int result = this.id.hashCode() * 31;
        int result2 = (result + this.kind.hashCode()) * 31;
        int result3 = (result2 + this.name.hashCode()) * 31;
        int result4 = (result3 + this.mimeType.hashCode()) * 31;
        int result5 = (result4 + Long.hashCode(this.size)) * 31;
        int result6 = (result5 + Long.hashCode(this.duration)) * 31;
        int result7 = (result6 + this.localPath.hashCode()) * 31;
        return result7 + (this.onDone == null ? 0 : this.onDone.hashCode());
    }

    @Override
    public final String toString() {
        // Every field appears in the output, the callback included, with mime and dur as the
        // labels for mimeType and duration.
        return "PendingSend(id=" + this.id + ", kind=" + this.kind + ", name=" + this.name + ", mime="
                + this.mimeType + ", size=" + this.size + ", dur=" + this.duration + ", localPath="
                + this.localPath + ", onDone=" + this.onDone + ")";
    }
}
