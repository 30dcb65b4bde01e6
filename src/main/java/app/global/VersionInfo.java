/*
 * Holds a version as a name and a numeric code and compares versions by both values.
 */
package app.global;

import kotlin.jvm.internal.Intrinsics;

public final class VersionInfo {
    public final int code;
    public final String name;

    public VersionInfo(String name, int code) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.code = code;
    }

    @Override
    public boolean equals(Object other) {
        // Two versions are equal when the name and the code both match, or when they are the same
        // object.
        if (this != other) {
            if (other instanceof VersionInfo) {
                VersionInfo that = (VersionInfo) other;
                if (Intrinsics.areEqual(this.name, that.name) && this.code == that.code) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the name's hash with the code, so "a" with code 2 gives 97 * 31 + 2 = 3009.
        return ((this.name != null ? this.name.hashCode() : 0) * 31) + this.code;
    }

    @Override
    public String toString() {
        return "VersionInfo(name=" + this.name + ", code=" + this.code + ")";
    }
}
