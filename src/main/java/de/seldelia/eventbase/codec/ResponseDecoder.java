/*
 * Exposes the decode side of ResponseCodec as a public API without adding logic. A caller passes
 * the received bytes to decode and then reads the flags and payloads from the same instance; each
 * call to decode replaces the earlier results.
 */
package de.seldelia.eventbase.codec;

import java.util.Collection;

public class ResponseDecoder extends ResponseCodec {

    /**
     * An empty array throws ArrayIndexOutOfBoundsException, because the flag byte is read first.
     */
    public void decode(byte[] response) {
        super.decode(response);
    }
    
    /**
     * Returns null when no payload of that name was decoded.
     */
    public EventPayload getPayload(String name) {
        return super.getPayload(name);
    }
    
    public Collection getPayloads() {
        return super.getPayloads();
    }
    
    public boolean isConfigurationUpdateAvailable() {
        return super.isConfigurationUpdateAvailable();
    }

    public boolean isEventResponse() {
        return super.isEventResponse();
    }

    public boolean isGeoAreasChanged() {
        return super.isGeoAreasChanged();
    }

    public boolean isPayloadEmpty() {
        return super.isPayloadEmpty();
    }
    
    public boolean isReset() {
        return super.isReset();
    }
    
    /**
     * Inherits the parent's result, which is true for every input.
     */
    public boolean isResponseValid(byte[] response) {
        return super.isResponseValid(response);
    }
    
    public boolean isSoftwareUpdateAvailable() {
        return super.isSoftwareUpdateAvailable();
    }
    
    public boolean isUserACLChanged() {
        return super.isUserACLChanged();
    }
    
    public boolean isVPN() {
        return super.isVPN();
    }

}
