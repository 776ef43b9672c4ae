package com.sap.relayserver;

/** An error of the Relay Server side or of the rs_admin channel to it */
public class RSException extends Exception {
    public enum RSE {
        BAD_URL, BAD_AUTH, BAD_HTTP_RESPONSE, OUT_OF_SHM, BAD_CONFIG, ARCHIVE_LOG_FAILED,
        UNKNOWN_ERROR_ID, BAD_PROTOCOL, UNEXPECTED_RESPONSE_PACKET, RS_NOT_SUPPORT_OPERATION
    }

    /**
     * With no args, a {0} in the message text is left as written.
     */
    public RSException(RSE rse) { this(rse, new String[0]); }
    // The message names the RSE, then its text from Resource with args in its {0}, {1}...
    public RSException(RSE rse, String... args) { super(rse + ": " + Resource.getMessage(rse.name(), (Object[])args)); }
}
