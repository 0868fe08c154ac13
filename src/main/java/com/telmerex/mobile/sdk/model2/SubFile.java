/*
 * Wraps a single FileName, which may be null, and builds toString, equality and hashing on top of
 * it.
 */
package com.telmerex.mobile.sdk.model2;

/**
 * Used to transfer sub file information.
 *
 */
public final class SubFile {
    private FileName fileName;

    public SubFile(FileName fileName) {
        super();
        this.fileName = fileName;
    }

    public FileName getFileName() {
        return this.fileName;
    }

    public String toString() {
        String description;
        if(this.fileName != null) {
            description = this.fileName.toString();
        }
        else {
            description = "Unknown";
        }

        return "SDK Sub File with id  " + description;
    }

    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(other != null) {
            if(SubFile.class != other.getClass()) {
            }
            else if(this.fileName != null ? !this.fileName.equals(((SubFile)other).fileName) : ((SubFile)other).fileName != null) {
                return false;
            }
            else {
                return true;
            }
        }

        return false;
    }

    public int hashCode() {
        int seed = 12989;
        // Adds the FileName hash to 12989, so a sub file with no name hashes to 12989 and equal
        // sub files hash alike.
        return seed + ((this.fileName == null ? 0 : this.fileName.hashCode()));
    }
}
