/*
 * Holds one named byte payload; the setters store the given references as they are, without
 * copying the array.
 */
package de.seldelia.eventbase.codec;

public class EventPayload {

    private String name;
    private byte[] payload;

    public String getName() {
        return name;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

}
