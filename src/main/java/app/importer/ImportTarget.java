/*
 * Pairs a local file with a Uri as a value whose equality, hash and text form cover both fields,
 * either of which may be null.
 */
package app.importer;

import android.net.Uri;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class ImportTarget {

    public final File file;

    public final Uri uri;

    public ImportTarget(File file, Uri uri) {
        this.file = file;
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ImportTarget) {
                ImportTarget that = (ImportTarget) o;
                // Intrinsics.areEqual is null-safe, so two targets with null in the same field
                // still compare equal.
                if(Intrinsics.areEqual(this.file, that.file) && Intrinsics.areEqual(this.uri, that.uri)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Null fields count as 0; for example, a file hash h with a null uri gives h * 31.
        int result = this.file != null ? this.file.hashCode() : 0;
        result = result * 31 + (this.uri != null ? this.uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ImportTarget(file=" + this.file + ", uri=" + this.uri + ")";
    }
}
