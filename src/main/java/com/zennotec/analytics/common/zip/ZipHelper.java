/*
 * Turns a string into GZIP-compressed UTF-8 bytes and returns them as Base64 text, or null when an
 * IOException occurs.
 */
package com.zennotec.analytics.common.zip;

import com.zennotec.analytics.common.utils.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class ZipHelper {

    public String gzipData(String value) {
        ByteArrayOutputStream gZipByteArrayOutputStream = null;
        GZIPOutputStream gos = null;
        try {
            // A null value throws NullPointerException, which the IOException handler does not
            // catch.
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            gZipByteArrayOutputStream = new ByteArrayOutputStream(data.length);
            gos = new GZIPOutputStream(gZipByteArrayOutputStream);
            gos.write(data);
            // Closing here writes the GZIP trailer, so toByteArray below sees a complete stream;
            // the second close in finally covers the path where an exception skipped this one.
            gos.close();
            byte[] gzip = gZipByteArrayOutputStream.toByteArray();
            gZipByteArrayOutputStream.close();
            return new String(Base64Utils.encode(gzip));
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (gos != null) {
                    gos.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
