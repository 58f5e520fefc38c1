/*
 * Reads one block of bytes from a file at a given offset and returns it sized to what was actually
 * read, or null at end of file or on any error; each call opens and closes its own
 * RandomAccessFile.
 */
package app.file;

import java.io.File;
import java.io.RandomAccessFile;

public class FileChunkReader {

    public static byte[] readFileChunk(long offset, File file, int size) {

        RandomAccessFile randomAccessFile = null;
        try {
            byte[] data = new byte[size];
            randomAccessFile = new RandomAccessFile(file, "r");
            randomAccessFile.seek(offset);
            // A single read call, so it may return fewer than size bytes; for example, a 100-byte
            // file read at offset 90 with size 20 yields 10.
            int read = randomAccessFile.read(data);
            if (read == -1) { // EOF
                return null;
            }
            // On a short read the result is trimmed to the bytes actually read, so callers never
            // see unused zero padding.
            if (read != size) {
                byte[] rawByte = new byte[read];
                System.arraycopy(data, 0, rawByte, 0, read);
                return rawByte;
            }
            return data;
        } catch (Exception e) {
            // Every exception is swallowed here, so callers cannot tell a failure apart from end
            // of file, since both give null.
            e.printStackTrace();
            return null;
        } finally {
            // Close failures are ignored so they cannot replace the value already being returned.
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
