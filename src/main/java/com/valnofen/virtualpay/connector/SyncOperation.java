/*
 * Describes one request handed to Connector: an optional label, flags asking to erase the card's
 * script or log, and a script of request, response and status-word entries. Entries are checked as
 * hex when they are written. buildScriptBuffer encodes them as TLV records with the same tag ids
 * that MainController decodes from the card log: 16 for a record, 19 for a request, 21 for a
 * response and 31 for a status word.
 */
package com.valnofen.virtualpay.connector;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SyncOperation {
    private String label;

    public static class ScriptEntry {
        private final String request;
        private final String response;
        private final String sw;

        public ScriptEntry(String request, String response, String sw) {
            this.request = request;
            this.response = response;
            this.sw = sw;
        }
    }
    private final List<ScriptEntry> script = new ArrayList<>();
    private boolean eraseScript;
    private boolean eraseLog;

    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public List<ScriptEntry> getScript() {
        return script;
    }
    public boolean isScriptEmpty() {
        return script.isEmpty();
    }
    /**
     * Request and sw are required, and response may be null but not empty. sw must be exactly two
     * bytes: "9000" passes, while "900" and "90" fail. An invalid value throws and leaves the
     * script unchanged.
     */
    public void writeToScript(String request, String response, String sw) {
        if (!Util.isValidHexString(request)) {
            throw new RuntimeException("Invalid request value.");
        }
        if (response != null && !Util.isValidHexString(response)) {
            throw new RuntimeException("Invalid response value.");
        }
        if (!Util.isValidHexString(sw) || sw.length() != 4) {
            throw new RuntimeException("Invalid sw value.");
        }
        script.add(new ScriptEntry(request, response, sw));
    }
    /**
     * The output is limited by the fixed 8192-byte buffer, and each record by its own 1024-byte
     * buffer. Only the bytes actually written are returned.
     */
    public byte[] buildScriptBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        for (ScriptEntry entry: script) {
            // Each entry becomes an APDU record holding request, optional response and status word tags
            ByteBuffer record = ByteBuffer.allocate(1024);
            CardTlv.appendTagBinary(record, CardApi.TAG_REQUEST, Util.hexStringToByteArray(entry.request));
            if (entry.response != null) {
                CardTlv.appendTagBinary(record, CardApi.TAG_RESPONSE, Util.hexStringToByteArray(entry.response));
            }
            CardTlv.appendTagBinary(record, CardApi.TAG_SW_CODE, Util.hexStringToByteArray(entry.sw));
            // Only the written part of the record is nested, not the whole 1024-byte backing
            // array.
            CardTlv.appendRecord(buffer, CardApi.TAG_RECORD_APDU, Arrays.copyOf(record.array(), record.position()));
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
    public boolean eraseScript() {
        return eraseScript;
    }
    public void setEraseScript(boolean eraseScript) {
        this.eraseScript = eraseScript;
    }
    public boolean eraseLog() {
        return eraseLog;
    }
    public void setEraseLog(boolean eraseLog) {
        this.eraseLog = eraseLog;
    }
}
