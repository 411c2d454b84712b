// Part of the stand-in for dcm4che2 (stubs/dcm4che2): transfer capability of a query SOP class with the 3 bytes of
// C-FIND extended negotiation (PS3.4 C.5.1: relational queries, date-time matching, fuzzy semantic matching).
package org.dcm4che2.net;

/**
 * Query transfer capability with extended negotiation (byte 0 = relational queries).
 */
public class ExtQueryTransferCapability extends TransferCapability {

    /** Index of the relational-queries byte in the extended negotiation info. */
    public static final int RELATIONAL_QUERIES = 0;

    /**
     * @param sopClass       query SOP class UID
     * @param transferSyntax transfer syntax UIDs
     * @param role           SCU or SCP
     */
    public ExtQueryTransferCapability(String sopClass, String[] transferSyntax, String role) {
        super(sopClass, transferSyntax, role);
        setExtInfo(new byte[3]);
    }
}
