/*
 * Encodes and decodes a binary response that has one leading flag byte followed by zero or more
 * named payload sections. Each section is a text header (the "\nHEADER\n" prefix, then
 * space-separated key=value pairs ending in '\n') followed by exactly length body bytes. On the
 * encode side, encode packs the seven-element flag array into a bit mask and writes each payload
 * through encodePayload, which gzips a body only when that makes it smaller. On the decode side,
 * decode unpacks the bits and clears the shared payload map, then parsePayloads finds each header
 * and parsePayload stores its body in the map, keyed by name. The class is abstract and
 * package-private; its subclasses expose either the decode side or the encode side.
 */
package de.seldelia.eventbase.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class ResponseCodec {
    
    private static final Log log = LogFactory.getLog(ResponseCodec.class);
    /**
     * Bit positions in the flag byte: index i stands for bit value 1 << i, so VPN is 0x02 and
     * RESET is 0x40.
     */
    private static final int EVENT_RESPONSE_INDEX = 0;
    private static final int VPN_INDEX = 1;
    private static final int USER_ACL_CHANGED_INDEX = 2;
    private static final int GEO_AREAS_CHANGED_INDEX = 3;
    private static final int SOFTWARE_UPDATE_AVAILABLE_INDEX = 4;
    private static final int CONFIGURATION_UPDATE_AVAILABLE_INDEX = 5;
    private static final int RESET_INDEX = 6;
    protected static final String PAYLOAD_HEADER_NAME = "name";
    protected static final String PAYLOAD_HEADER_LENGTH = "length";
    protected static final String PAYLOAD_HEADER_COMPRESSION = "compress";
    protected static final String PAYLOAD_HEADER_COMPRESSION_TYPE = "gzip";    
    /**
     * The prefix begins with a newline, so a section is found by searching for '\n' and then
     * matching the whole prefix at that position.
     */
    protected static final String HEADER_PREFIX = "\nHEADER\n";
    /**
     * Maps payload name to EventPayload; the HashMap makes the order of sections in encode follow
     * map iteration, not insertion.
     */
    private final Map payloads = new HashMap();
    /**
     * One entry per bit 0 to 6; bit 7 of the byte is never set by encode and is ignored by decode.
     */
    private boolean[] flags = new boolean[7];
    
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("eventResponse", isEventResponse());
        toStringBuilder.append("vpn", isVPN());
        toStringBuilder.append("userACLchanged", isUserACLChanged());
        toStringBuilder.append("geoAreasChanged", isGeoAreasChanged());
        toStringBuilder.append("softwareUpdateAvailable", isSoftwareUpdateAvailable());
        toStringBuilder.append("configurationUpdateAvailable", isConfigurationUpdateAvailable());
        toStringBuilder.append("reset", isReset());
        return toStringBuilder.toString();
    }

    /**
     * A payload with a name already present replaces the earlier one.
     */
    protected void addPayload(EventPayload payload) {
        payloads.put(payload.getName(), payload);
    }

    /**
     * The response must hold at least one byte, since response[0] is read unconditionally. For
     * example, a first byte of 0x05 sets only eventResponse (bit 0) and userACLChanged (bit 2).
     */
    protected void decode(byte[] response) {
        // the first byte carries the flags as a bit mask
        for (int i = 0; i < flags.length; i++ ) {
            boolean value = (response[0] & (1 << i)) == (1 << i);
            switch (i) {
                case EVENT_RESPONSE_INDEX:
                    setEventResponse(value);
                    break;
                case VPN_INDEX:
                    setVPN(value);
                    break;
                case USER_ACL_CHANGED_INDEX:
                    setUserACLChanged(value);
                    break;
                case GEO_AREAS_CHANGED_INDEX:
                    setGeoAreasChanged(value);
                    break;
                case SOFTWARE_UPDATE_AVAILABLE_INDEX:
                    setSoftwareUpdateAvailable(value);
                    break;
                case CONFIGURATION_UPDATE_AVAILABLE_INDEX:
                    setConfigurationUpdateAvailable(value);
                    break;
                case RESET_INDEX:
                    setReset(value);
                    break;
            }        
        }
        // Clearing here keeps payloads from an earlier decode from surviving; a flags-only
        // response leaves the map empty.
        payloads.clear();
        if (response.length > 1) {
            parsePayloads(response);
        }
    }
    
    protected byte[] encode() {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte flags = 0x00;
        for (int i = 0; i < this.flags.length; i++) {
            if (this.flags[i]) {
                flags |= (byte)(1 << i);    
            } else {
                // ORing a zero has no effect; false flags keep their bit at zero because the mask
                // starts at 0x00.
                flags |= (byte)(0 << i);
            }
        }
        // write(int) keeps only the low eight bits, which hold the whole mask.
        response.write(flags);
        if (!isPayloadEmpty()) {
            Iterator it = payloads.values().iterator();
            while (it.hasNext()) {
                EventPayload payload= (EventPayload) it.next();
                try {
                    // An IOException is logged and the loop goes on, so the remaining payloads are
                    // still written.
                    encodePayload(response, payload);
                } catch (IOException ex) {
                    log.error("runs during encode payload into",ex);
                }            
            }
        }
        return response.toByteArray();
    }

    /**
     * The length entry is set after compression, so it counts the bytes actually written. The
     * compress entry, if any, is added by transparentPayloadCompression before the header text is
     * built.
     */
    protected void encodePayload(ByteArrayOutputStream response, EventPayload payload) throws IOException {
        Properties payloadHeader = new Properties();
        payloadHeader.setProperty(PAYLOAD_HEADER_NAME, payload.getName());
        byte[] transmissionPayload = transparentPayloadCompression(payloadHeader, payload.getPayload());
        payloadHeader.setProperty(PAYLOAD_HEADER_LENGTH, Integer.toString(transmissionPayload.length));

        // getBytes uses the platform default charset, the same one parsePayload uses to read the
        // header back.
        response.write(getHeaderString(payloadHeader).getBytes());
        response.write(transmissionPayload);
    }

    /**
     * Name comes first, then every other entry in Properties iteration order, each followed by a
     * space. For example: "\nHEADER\nname=gps length=12 \n", with "compress=gzip " added when
     * compressed.
     */
    protected String getHeaderString(Properties payloadHeader) {
        StringBuffer header = new StringBuffer(HEADER_PREFIX);
        header.append(PAYLOAD_HEADER_NAME);
        header.append("=");
        header.append(payloadHeader.getProperty(PAYLOAD_HEADER_NAME));
        header.append(" ");
        Iterator it = payloadHeader.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (!entry.getKey().equals(PAYLOAD_HEADER_NAME)) {
                header.append(entry.getKey()); 
                header.append("=");
                header.append(entry.getValue());
                header.append(" ");
            }     
        }
        header.append("\n");
        return header.toString();
    }
    
    protected EventPayload getPayload(String name) {
        return (EventPayload)payloads.get(name);
    }
    
    protected Collection getPayloads() {
        return payloads.values();
    }

    /**
     * Linear scan from index; returns -1 when b is absent or index is at or beyond the end.
     */
    protected int indexOf(byte[] response, int index, byte b) {
        for (int i = index; i < response.length; i++) {
            if (response[i] == b) {
                return i;    
            }
           
        }
        return -1;
    }
     
    protected boolean isConfigurationUpdateAvailable() {
        return flags[CONFIGURATION_UPDATE_AVAILABLE_INDEX];
    }
    
    protected boolean isEventResponse() {
        return flags[EVENT_RESPONSE_INDEX];
    }

    protected boolean isGeoAreasChanged() {
        return flags[GEO_AREAS_CHANGED_INDEX];
    }

    /**
     * Compares the prefix bytes starting at index. If the array ends before the prefix does, the
     * out-of-range read is caught and the method returns false, so a truncated prefix is not a
     * header.
     */
    protected boolean isHeaderStart(byte[] response, int index) {
        byte[] pattern = HEADER_PREFIX.getBytes();
        try {
            for (int i = 0; i < pattern.length; i++){
                if (pattern[i] != response[index + i]) {
                    return false;
                }
            }
        } catch(Throwable t) {
            return false;    
        }
        return true;
    }
    
    protected boolean isPayloadEmpty() {
        return payloads.isEmpty();
    }
    
    protected boolean isReset() {
        return flags[RESET_INDEX];
    }
    
    /**
     * Returns true for any input, including null or empty arrays.
     */
    protected boolean isResponseValid(byte[] response) {
        return true;
    }
    
    protected boolean isSoftwareUpdateAvailable() {
        return flags[SOFTWARE_UPDATE_AVAILABLE_INDEX];
    }
    
    protected boolean isUserACLChanged() {
        return flags[USER_ACL_CHANGED_INDEX];
    }
    
    protected boolean isVPN() {
        return flags[VPN_INDEX];
    }

    /**
     * index points at the '\n' that starts the prefix. The return value is the position of the
     * last body byte (headerEnd + size), so the caller's i++ resumes just after the body. For
     * example, if the header ends at 30 with size 12, the method returns 42, the body is bytes 31
     * to 42, and scanning goes on at 43.
     */
    protected int parsePayload(byte[] response, int index) {
        index += HEADER_PREFIX.getBytes().length;
        int headerEnd = indexOf(response, index, (byte)'\n');
        if (headerEnd < 0) {
            log.error("payload header is not terminated");
            return response.length;
        }
        String headerString = new String(response, index, headerEnd - index );
        StringTokenizer tokenizer = new StringTokenizer(headerString);
        String keyValue;
        // key starts as the name key, so leading tokens without '=' are gathered into the name.
        String key = PAYLOAD_HEADER_NAME;
        String value = "";
        Properties header = new Properties();
        while (tokenizer.hasMoreTokens()) {
            keyValue = tokenizer.nextToken();
            int delim = keyValue.indexOf('=');
            // A token without '=' is appended, with a space, to the last value and re-stored under
            // the current key, so the tokens "name=my" and "unit" give "my unit".
            if (delim < 0) {
                // a name holding spaces goes on in the next tokens
                value = value + " " + keyValue;
            } else {
                key = keyValue.substring(0,delim);
                value = keyValue.substring(delim + 1);
            }
            header.setProperty(key, value);
        }
        EventPayload eventPayload = new EventPayload();
        eventPayload.setName(header.getProperty(PAYLOAD_HEADER_NAME));
        // Integer.parseInt throws NumberFormatException if the length entry is missing or not
        // numeric; it is not caught here.
        int size = Integer.parseInt(header.getProperty(PAYLOAD_HEADER_LENGTH));
        // This bound keeps arraycopy inside the array; on a mismatch, returning response.length
        // ends the scan in parsePayloads.
        if (size < 0 || size > response.length - (headerEnd + 1)) {
            log.error("payload length " + size + " does not match the response length");
            return response.length;
        }
        byte[] payload = new byte[size];
        System.arraycopy(response, headerEnd + 1, payload, 0, size);
        // Only the exact value "gzip" triggers decompression; the body is inflated in 1024-byte
        // chunks.
        if (header.containsKey(PAYLOAD_HEADER_COMPRESSION) && header.getProperty(PAYLOAD_HEADER_COMPRESSION).equals(PAYLOAD_HEADER_COMPRESSION_TYPE)) {
            try {  
                ByteArrayOutputStream uncompressedPayload = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                GZIPInputStream compressedPayload = new GZIPInputStream(new ByteArrayInputStream(payload));
                try {
                    int readed = 0;
                    while (readed > -1) {
                        readed = compressedPayload.read(buffer);
                        if (readed > 0) {
                            uncompressedPayload.write(buffer, 0, readed);
                        }
                    }
                } finally {
                    compressedPayload.close();
                }
                payload = uncompressedPayload.toByteArray();
            } catch (IOException ex) {
                log.error("runs during decompress payload into",ex);
                // A body that fails to decompress is dropped, but scanning still resumes after its
                // bytes.
                payload = null;
            }
        }
        if (payload != null) {
            eventPayload.setPayload(payload);
            payloads.put(eventPayload.getName(),eventPayload);
        }
        return headerEnd + size;
    }
    
    /**
     * Because parsePayload jumps past each body, body bytes are never searched for a prefix; any
     * other newline not followed by the full prefix, including the flag byte when it equals '\n',
     * is just skipped.
     */
    protected void parsePayloads(byte[] response) {
        for (int i = 0; i < response.length; i++){
            i = indexOf(response, i, (byte)'\n');
            if (i > -1) {
                if(isHeaderStart(response, i) ) {
                    i = parsePayload(response, i);    
                }
            } else {
                break;
            }
        }
    }

    protected byte[] payloadCompression(byte[] payload) throws IOException {
        ByteArrayOutputStream compressedPayload = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(compressedPayload);
        gzip.write(payload);
        // finish writes the gzip trailer without closing the underlying stream, so the returned
        // array is a complete gzip stream.
        gzip.finish();
        return compressedPayload.toByteArray();
    }

    protected void removePayload(String name) {
        payloads.remove(name);
    }
    
    protected void setConfigurationUpdateAvailable(boolean configurationUpdateAvailable) {
        flags[CONFIGURATION_UPDATE_AVAILABLE_INDEX] = configurationUpdateAvailable;
    }
    
    protected void setEventResponse(boolean eventResponseValue) {
        this.flags[EVENT_RESPONSE_INDEX] = eventResponseValue;
    }
    
    protected void setGeoAreasChanged(boolean geoAreasChanged) {
        flags[GEO_AREAS_CHANGED_INDEX] = geoAreasChanged;
    }
    
    protected void setReset(boolean reset) { 
        flags[RESET_INDEX] = reset;
    }
    
    protected void setSoftwareUpdateAvailable(boolean softwareUpdateAvailable) {
        flags[SOFTWARE_UPDATE_AVAILABLE_INDEX] = softwareUpdateAvailable;
    }
    
    protected void setUserACLChanged(boolean userACLChanged) {
        flags[USER_ACL_CHANGED_INDEX] = userACLChanged;
    }
    
    protected void setVPN(boolean eventVPNValue) {
        this.flags[VPN_INDEX] = eventVPNValue;
    }

    /**
     * The compressed form is used only when it is strictly shorter. A 10-byte body is usually sent
     * raw, since gzip's header and trailer alone take 18 bytes.
     */
    protected byte[] transparentPayloadCompression(Properties payloadHeader, byte[] payload) {
        try {
            byte compressedPayload[] = payloadCompression(payload);
            if (compressedPayload.length < payload.length) {
                payloadHeader.setProperty(PAYLOAD_HEADER_COMPRESSION, PAYLOAD_HEADER_COMPRESSION_TYPE);
                return compressedPayload;
            } else {
                return payload;
            }
        } catch (IOException ex) {
            // On failure the raw bytes go out without a compress entry, so the receiver reads them
            // as they are.
            log.error("runs during payload compression into",ex);
            return payload;
        }
    }
    
}
