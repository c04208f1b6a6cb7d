/*
 * Exposes the build side of ResponseCodec as a public API. A caller sets flags and adds payloads,
 * then calls encode to get the flag byte followed by the payload sections. Of the getters, only
 * isEventResponse and isVPN are made public here; the other flags can be set but not read back
 * through this class.
 */
package de.seldelia.eventbase.codec;

import java.util.Collection;

public class ResponseEncoder extends ResponseCodec {

    /**
     * Payloads are keyed by name, so adding a second payload with the same name replaces the
     * first.
     */
    public void addPayload(EventPayload payload) {
        super.addPayload(payload);
    }
    
    /**
     * Encoding does not clear the flags or payloads, so repeated calls give output from the same
     * state; the section order follows HashMap iteration.
     */
    public byte[] encode() {
        return super.encode();
    }
    
    public EventPayload getPayload(String name) {
        return super.getPayload(name);
    }
    
    public Collection getPayloads() {
        return super.getPayloads();
    }
    
    public boolean isEventResponse() {
        return super.isEventResponse();    
    }
    
    public boolean isPayloadEmpty() {
        return super.isPayloadEmpty();
    }
    
    public boolean isVPN() {
        return super.isVPN();    
    }

    /**
     * Removing a name that is not present leaves the map unchanged.
     */
    public void removePayload(String name) {
        super.removePayload(name);
    }
    
    /**
     * Every flag starts as false, so only the flags that should be set in the byte need a setter
     * call.
     */
    public void setConfigurationUpdateAvailable(boolean configurationUpdateAvailable) {
        super.setConfigurationUpdateAvailable(configurationUpdateAvailable);
    }
    
    public void setEventResponse(boolean eventResponse) {
        super.setEventResponse(eventResponse);    
    }
    
    public void setGeoAreasChanged(boolean geoAreasChanged) {
        super.setGeoAreasChanged(geoAreasChanged);
    }
    
    public void setReset(boolean reset) {
        super.setReset(reset);
    }
    
    public void setSoftwareUpdateAvailable(boolean softwareUpdateAvailable) {
        super.setSoftwareUpdateAvailable(softwareUpdateAvailable);
    }
    
    public void setUserACLChanged(boolean userACLChanged) {
        super.setUserACLChanged(userACLChanged);
    }
    
    public void setVPN(boolean eventVPN) {
        super.setVPN(eventVPN);        
    }
    
}
