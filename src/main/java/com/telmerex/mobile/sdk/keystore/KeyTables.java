package com.telmerex.mobile.sdk.keystore;

/**
 * Eighteen shared 32-byte tables. final fixes only the array references. Any class in this package
 * can still write the bytes, and every user of the static arrays sees the change.
 */
abstract class KeyTables {
    /**
     * The Key table a.
     */
    static final byte[] keyTableA = new byte[32];

    /**
     * The Key table b.
     */
    static final byte[] keyTableB = new byte[32];

    /**
     * The Key table c.
     */
    static final byte[] keyTableC = new byte[32];

    /**
     * The Key table d.
     */
    static final byte[] keyTableD = new byte[32];

    /**
     * The Key table e.
     */
    static final byte[] keyTableE = new byte[32];

    /**
     * The Key table f.
     */
    static final byte[] keyTableF = new byte[32];

    /**
     * The Key table g.
     */
    static final byte[] keyTableG = new byte[32];

    /**
     * The Key table h.
     */
    static final byte[] keyTableH = new byte[32];

    /**
     * The Key table i.
     */
    static final byte[] keyTableI = new byte[32];

    /**
     * The Key table j.
     */
    static final byte[] keyTableJ = new byte[32];

    /**
     * The Key table k.
     */
    static final byte[] keyTableK = new byte[32];

    /**
     * The Key table l.
     */
    static final byte[] keyTableL = new byte[32];

    /**
     * The Key table m.
     */
    static final byte[] keyTableM = new byte[32];

    /**
     * The Key table n.
     */
    static final byte[] keyTableN = new byte[32];

    /**
     * The Key table o.
     */
    static final byte[] keyTableO = new byte[32];

    /**
     * The Key table p.
     */
    static final byte[] keyTableP = new byte[32];

    /**
     * The Key table q.
     */
    static final byte[] keyTableQ = new byte[32];

    /**
     * The Key table r.
     */
    static final byte[] keyTableR = new byte[32];

}
