/*
 * Static helpers for random IDs and ASCII checks. a only delegates to a_2.a(). b draws a random
 * positive int. d turns a string into a byte array, one byte per character, after checking each
 * character with c, and hands the array to z8.a_2.a.
 */
package s8;

import java.security.SecureRandom;

public abstract class q_2 {
    public static Integer a() {
        return a_2.a();
    }

    // Random non-zero, non-negative int
    public static int b() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] idBytes = new byte[4];
        int id = 0;

        while (id == 0) {
            secureRandom.nextBytes(idBytes);
            // Masking the first byte with 0x7F clears the sign bit, so id is between 0 and 2^31-1.
            // For example, bytes 0x80,0x00,0x00,0x01 give 1. The loop draws again whenever the
            // result is 0.
            id = (idBytes[0] & 0x7F) << 24
                | (idBytes[1] & 0xFF) << 16
                | (idBytes[2] & 0xFF) << 8
                | (idBytes[3] & 0xFF);
        }

        return id;
    }

    private static final byte c(char c) {
        // The range 33..126 lets letters, digits and punctuation through but rejects space (32),
        // DEL (127) and all non-ASCII characters. For example, 'A' (65) passes and ' ' throws p_2.
        if (c < 33 || c > 126) {
            throw new p_2("Not a printable ASCII character: " + c);
        } else {
            return (byte)c;
        }
    }

    public static final z8.a_2 d(String str) {
        byte[] arr = new byte[str.length()];

        for(int i = 0; i < str.length(); ++i) {
            arr[i] = c(str.charAt(i));
        }

        return z8.a_2.a(arr);
    }
}
