/*
 * Holds the state of one incoming file between its begin and end messages. The constructor opens
 * the stream, creating or truncating the file, and throws FileNotFoundException if it cannot.
 */
package R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * An incoming file transfer: the file in the cache folder, its "begin" header and the bytes
 * written so far.
 */
public final class ChunkWriter {
    public final File file;
    public final JSONObject begin;
    public final OutputStream out;
    /**
     * Compared with the begin header's "size" when the end message arrives.
     */
    public long bytesWritten;

    public ChunkWriter(File file, JSONObject begin) throws FileNotFoundException {
        this.file = file;
        this.begin = begin;
        this.out = new FileOutputStream(file);
    }
}
