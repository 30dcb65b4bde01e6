/*
 * Copies the first file entry of a zip stream into a target file and reports whether one was
 * found. The output file is opened before the archive is read, so it is created or emptied even
 * when the result is false. Nested try blocks close the zip, buffered and file streams in reverse
 * order. Each stream is closed through closeFinally, which attaches a close failure as suppressed
 * to any error already thrown.
 */
package app.progress;

import android.os.Build;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipExtractor {

    public static final boolean extractFirstFile(InputStream inputStream, File sectionFile) throws IOException {
        FileOutputStream fileStream = new FileOutputStream(sectionFile);
        Throwable fileError = null;

        try {
            BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
            Throwable bufferedError = null;

            try {
                ZipInputStream zipInputStream;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The charset for entry names can be passed only from API level 24; older
                    // devices keep the default UTF-8 decoding.
                    zipInputStream = new ZipInputStream(inputStream, Charset.forName("MS932"));
                } else {
                    zipInputStream = new ZipInputStream(inputStream);
                }

                Throwable zipError = null;

                try {
                    // skip directories, copy only the first file entry
                    ZipEntry entry;
                    do {
                        entry = zipInputStream.getNextEntry();
                        if (entry == null) {
                            // An archive with no entries, or only directories, ends here with
                            // false and leaves the target file empty.
                            return false;
                        }
                    } while (entry.isDirectory());

                    // copyTo reads until the current entry ends, so only this entry's bytes are
                    // written and later entries are never read.
                    ByteStreamsKt.copyTo(zipInputStream, bufferedStream, 8192);
                    return true;
                } catch (Throwable e) {
                    zipError = e;
                    throw e;
                } finally {
                    // Closing the zip stream also closes the caller's input stream.
                    CloseableKt.closeFinally(zipInputStream, zipError);
                }
            } catch (Throwable e) {
                bufferedError = e;
                throw e;
            } finally {
                // Closing the buffered stream flushes the copied bytes to the file before the file
                // stream is closed.
                CloseableKt.closeFinally(bufferedStream, bufferedError);
            }
        } catch (Throwable e) {
            fileError = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(fileStream, fileError);
        }
    }
}
