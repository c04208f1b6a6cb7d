/*
 * Builds a response with three flags and two named payloads, encodes it, decodes the bytes again,
 * and prints each decoded payload's size and whether it matches the bytes the encoder was given,
 * followed by the total response size.
 */
import java.util.Arrays;
import java.util.Iterator;

import de.seldelia.eventbase.codec.EventPayload;
import de.seldelia.eventbase.codec.ResponseDecoder;
import de.seldelia.eventbase.codec.ResponseEncoder;

public class ResponseExample {

    public static void main(String[] args) {
        StringBuffer acl = new StringBuffer();
        // 200 entries of 17 characters each ("user", one digit, "=read,write;") give a 3,400-byte
        // body that repeats every ten entries, much like the large repetitive body the tests see
        // compressed.
        for (int i = 0; i < 200; i++) {
            acl.append("user").append(i % 10).append("=read,write;");
        }
        ResponseEncoder encoder = new ResponseEncoder();
        encoder.setEventResponse(true);
        encoder.setUserACLChanged(true);
        encoder.setReset(true);
        encoder.addPayload(payload("acl", acl.toString().getBytes()));
        encoder.addPayload(payload("note", "ok".getBytes()));
        byte[] response = encoder.encode();

        ResponseDecoder decoder = new ResponseDecoder();
        decoder.decode(response);
        System.out.println(decoder);
        Iterator it = decoder.getPayloads().iterator();
        while (it.hasNext()) {
            EventPayload decoded = (EventPayload) it.next();
            // Pairs each decoded payload with the encoder's payload of the same name, so the
            // byte-by-byte comparison checks the round trip.
            byte[] original = encoder.getPayload(decoded.getName()).getPayload();
            System.out.println(decoded.getName() + ": " + decoded.getPayload().length + " bytes, equal: "
                    + Arrays.equals(original, decoded.getPayload()));
        }
        System.out.println("response: " + response.length + " bytes");
    }

    private static EventPayload payload(String name, byte[] bytes) {
        EventPayload payload = new EventPayload();
        payload.setName(name);
        payload.setPayload(bytes);
        return payload;
    }
}
