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

    /**
     * Equal when both name and code match. hashCode uses the same fields, name hash × 31 + code,
     * so equal objects hash alike.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof VersionInfo) {
                VersionInfo other2 = (VersionInfo) other;
                if (Intrinsics.areEqual(this.name, other2.name) && this.code == other2.code) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.name;
        return ((str != null ? str.hashCode() : 0) * 31) + this.code;
    }

    @Override
    public String toString() {
        return "VersionInfo(name=" + this.name + ", code=" + this.code + ")";
    }
}
