package com.telmerex.mobile.sdk.bleplugin;

/**
 * One row of the alias table: a file name with the wallet card application id and qualifier
 * stored for it.
 */
public class AliasRecord {
    private String filename;
    private String wcaid;
    private int qualifier;

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setWcaid(String wcaid) {
        this.wcaid = wcaid;
    }

    public void setQualifier(int qualifier) {
        this.qualifier = qualifier;
    }
}
