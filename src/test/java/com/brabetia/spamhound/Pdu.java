package com.brabetia.spamhound;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/** Builds the 3GPP SMS-DELIVER PDU that the radio hands to Android, so an SMS reaches the app as on a phone. */
public final class Pdu {

    private Pdu() {
    }

    /** A UCS-2 SMS-DELIVER from {@code from} (digits, optional leading '+', may be empty) with {@code body}. */
    public static byte[] deliver(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no service centre address
        out.write(0x04); // SMS-DELIVER, no more messages
        String digits = from.startsWith("+") ? from.substring(1) : from;
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        semiOctets(out, digits);
        out.write(0x00); // protocol identifier
        out.write(0x08); // UCS-2
        Calendar now = Calendar.getInstance();
        semiOctets(out, String.format("%02d%02d%02d%02d%02d%02d00", now.get(Calendar.YEAR) % 100,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    private static void semiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write((high << 4) | low);
        }
    }
}
