/*
 * Round-trip tests for the response codec: bytes come from ResponseEncoder or are spliced by hand,
 * then go through a fresh ResponseDecoder. The hand-built cases show the layout the decoder reads:
 * one flag byte, then for each payload a line "\nHEADER\nname=<name> length=<n> [compress=gzip] "
 * that ends in a newline and is followed by the body.
 */
package de.seldelia.eventbase.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ResponseCodecTest {

    /**
     * 2,000 repeated 'x' bytes are large and repetitive enough for the encoder to gzip them, which
     * leaves the whole response shorter than this body alone.
     */
    private static final byte[] BIG = new String(new char[2000]).replace('\0', 'x').getBytes();
    /**
     * Puts the header marker inside a body, so a clean round trip shows that bodies are read by
     * their length and not split on the marker.
     */
    private static final byte[] SMALL = "a\nHEADER\nb".getBytes();

    private static EventPayload payload(String name, byte[] bytes) {
        EventPayload payload = new EventPayload();
        payload.setName(name);
        payload.setPayload(bytes);
        return payload;
    }

    private static ResponseDecoder decode(byte[] response) {
        ResponseDecoder decoder = new ResponseDecoder();
        decoder.decode(response);
        return decoder;
    }

    /**
     * ISO-8859-1 maps each of the 256 byte values to one char and back, so responses survive being
     * turned into a String, spliced and turned back.
     */
    private static byte[] latin1(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] encodeOne(String name, byte[] bytes) {
        ResponseEncoder encoder = new ResponseEncoder();
        encoder.addPayload(payload(name, bytes));
        return encoder.encode();
    }

    private static String headerLine(byte[] response, String name) {
        String text = new String(response, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\nHEADER\nname=" + name + " ");
        // Searching from start + 8 skips the 8 characters of "\nHEADER\n", so the newline found is
        // the one that ends the name line, not the one that opens it.
        return text.substring(start, text.indexOf('\n', start + 8));
    }

    @Test
    public void encodedResponseDecodesToSameFlagsAndPayloads() {
        ResponseEncoder encoder = new ResponseEncoder();
        encoder.setEventResponse(true);
        encoder.setVPN(true);
        encoder.setGeoAreasChanged(true);
        encoder.setConfigurationUpdateAvailable(true);
        encoder.addPayload(payload("big", BIG));
        encoder.addPayload(payload("small", SMALL));
        byte[] response = encoder.encode();

        // 0x2B is 1 + 2 + 8 + 32, one bit for each of the four flags set above; the toString test
        // decodes this same byte back to these four flags.
        assertEquals(0x2B, response[0]);
        assertTrue(headerLine(response, "big").contains("compress=gzip"));
        assertFalse(headerLine(response, "small").contains("compress"));
        assertTrue(response.length < BIG.length);

        ResponseDecoder decoder = decode(response);
        assertTrue(decoder.isEventResponse());
        assertTrue(decoder.isVPN());
        assertFalse(decoder.isUserACLChanged());
        assertTrue(decoder.isGeoAreasChanged());
        assertFalse(decoder.isSoftwareUpdateAvailable());
        assertTrue(decoder.isConfigurationUpdateAvailable());
        assertFalse(decoder.isReset());
        assertArrayEquals(BIG, decoder.getPayload("big").getPayload());
        assertArrayEquals(SMALL, decoder.getPayload("small").getPayload());
        assertEquals(2, decoder.getPayloads().size());
        // EventPayload does not override equals, so this checks that the collection holds the very
        // object that getPayload returns.
        assertTrue(decoder.getPayloads().contains(decoder.getPayload("small")));
    }

    @Test
    public void removedPayloadIsNotEncoded() {
        ResponseEncoder encoder = new ResponseEncoder();
        encoder.addPayload(payload("keep", SMALL));
        encoder.addPayload(payload("drop", SMALL));
        encoder.removePayload("drop");
        ResponseDecoder decoder = decode(encoder.encode());
        assertNull(decoder.getPayload("drop"));
        assertArrayEquals(SMALL, decoder.getPayload("keep").getPayload());

        encoder.removePayload("keep");
        assertTrue(decode(encoder.encode()).isPayloadEmpty());
    }

    @Test
    public void toStringNamesEachFlagWithItsValue() {
        String text = decode(new byte[] {0x2B}).toString();
        String[] flags = {"eventResponse=true", "vpn=true", "userACLchanged=false", "geoAreasChanged=true",
                "softwareUpdateAvailable=false", "configurationUpdateAvailable=true", "reset=false"};
        for (int i = 0; i < flags.length; i++) {
            assertTrue(text, text.contains(flags[i]));
        }
    }

    @Test
    public void brokenPayloadsAreDroppedAndTheRestKept() {
        String good = new String(encodeOne("good", SMALL), StandardCharsets.ISO_8859_1);

        // The second header claims 50 bytes but only 5 follow, so that payload is dropped while
        // the complete one before it is kept.
        ResponseDecoder decoder = decode(latin1(good + "\nHEADER\nname=long length=50 \nshort"));
        assertArrayEquals(SMALL, decoder.getPayload("good").getPayload());
        assertEquals(1, decoder.getPayloads().size());

        // A zero byte fills the flag position, and "abc" is not gzip data, so "zip" is dropped;
        // substring(1) removes the good response's own flag byte so that its header follows
        // directly.
        decoder = decode(latin1("\0\nHEADER\nname=zip length=3 compress=gzip \nabc" + good.substring(1)));
        assertNull(decoder.getPayload("zip"));
        assertArrayEquals(SMALL, decoder.getPayload("good").getPayload());

        // A header line with no closing newline yields no payload at all.
        assertTrue(decode(latin1("\0\nHEADER\nname=open length=1")).isPayloadEmpty());
    }

    @Test
    public void secondDecodeDropsPayloadsOfTheFirst() {
        ResponseDecoder decoder = decode(encodeOne("first", SMALL));
        // Decoding again replaces the earlier payloads rather than adding to them.
        decoder.decode(encodeOne("second", SMALL));
        assertNull(decoder.getPayload("first"));
        assertArrayEquals(SMALL, decoder.getPayload("second").getPayload());
    }
}
