/*
 * Decodes standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding) into bytes, and returns
 * null for any malformed input. A static initializer fills a 128-entry reverse lookup table once.
 * decode copies the string's chars, removes spaces, tabs, CR and LF in place, checks that the
 * remaining length is a multiple of four, and then turns every group of four symbols into three
 * bytes. All groups but the last are decoded in a loop. The last is handled separately so that one
 * or two trailing pad characters shrink its output to 2 or 1 bytes.
 */
package com.zenvoza.utils;

public final class Base642 {
    private static final char padChar = '=';
    /**
     * Indexed by ASCII code, it holds each symbol's 6-bit value, or -1 for any char outside the
     * alphabet, the pad char included.
     */
    private static final byte[] decodeTable = new byte[128];
    private static final char[] encodeTable = new char[64];

    private static boolean isPad(char pad) {
        return pad == padChar;
    }

    private static boolean isBase64Char(char c) {
        // The c < 128 test keeps non-ASCII chars from indexing past the end of the table.
        return c < 128 && decodeTable[c] != -1;
    }

    static {
        for (int i = 0; i < 128; i++) {
            decodeTable[i] = -1;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            decodeTable[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            decodeTable[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            decodeTable[i] = (byte) (i - '0' + 52);
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;


        /*
         * Populate encoding Table
         */
        for (int i = 0; i <= 'Z' - 'A'; i++)
            encodeTable[i] = (char) ('A' + i);

        for (int i = 0; i <= 'z' - 'a'; i++) {
            encodeTable[26 + i] = (char) ('a' + i);
        }
        for (int i = 0; i <= '9' - '0'; i++) {
            encodeTable[52 + i] = (char) ('0' + i);
        }
        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    public static byte[] decode(String s) {
        if (s == null) {
            return null;
        }
        char[] cArray = s.toCharArray();
        int len = stripWhitespace(cArray);
        // The length is counted after whitespace removal, so "TW E=" passes, but unpadded text
        // such as "TWE" returns null.
        if (len % 4 != 0) {
            return null;
        }
        int numberQuadruple = len / 4;
        // Empty or whitespace-only input decodes to an empty array rather than null.
        if (numberQuadruple == 0) {
            return new byte[0];
        }
        // The array is sized for three bytes per group; when the last group is padded, the decoded
        // prefix is copied into a shorter array instead.
        byte decodedData[] = new byte[numberQuadruple * 3];
        char d1, d2, d3, d4;
        int i = 0;
        int encodedIndex = 0;
        int dataIndex = 0;
        for (i = 0; i < numberQuadruple - 1; i++) {

            if (!isBase64Char(d1 = cArray[dataIndex++])
                    || !isBase64Char(d2 = cArray[dataIndex++]) || !isBase64Char(d3 = cArray[dataIndex++])
                    || !isBase64Char(d4 = cArray[dataIndex++])) {
                return null;
            }
            byte b1, b2, b3, b4;
            b1 = decodeTable[d1];
            b2 = decodeTable[d2];
            b3 = decodeTable[d3];
            b4 = decodeTable[d4];
            // Each symbol carries 6 bits, so this byte is all 6 bits of the first symbol plus the
            // top 2 of the second; since values are 0..63, b2 >> 4 is 0..3.
            decodedData[encodedIndex++] = (byte) (b1 << 2 | (byte) (b2 >> 4));

            decodedData[encodedIndex++] = (byte) ((byte) (b2 & 0xf) << 4
                    | (byte) ((b3 >> 2) & 0xf));
            decodedData[encodedIndex++] = (byte) (b3 << 6 | b4);
        }
        // After the loop, i equals numberQuadruple - 1 and encodedIndex equals i * 3, which the
        // padded branches rely on.
        if (!isBase64Char(d1 = cArray[dataIndex++])
                || !isBase64Char(d2 = cArray[dataIndex++])) {
            return null;//if found "no data" just return null
        }

        byte b1, b2, b3, b4;
        d3 = cArray[dataIndex++];
        d4 = cArray[dataIndex++];
        b1 = decodeTable[d1];
        b2 = decodeTable[d2];
        if (!isBase64Char(d3)
                || !isBase64Char(d4)) {//Check if they are PAD characters
            if (isPad(d3) && isPad(d4)) {               //Two PAD e.g. 3c[Pad][Pad]
                // With two pads only 8 of the 12 bits are used, so any nonzero leftover bits in
                // the second symbol reject the input.
                if ((byte) (b2 & 0xf) != 0)//last 4 bits should be zero
                {
                    return null;
                }
                byte[] tmp = new byte[i * 3 + 1];
                System.arraycopy(decodedData, 0, tmp, 0, i * 3);
                tmp[encodedIndex] = (byte) (b1 << 2 | b2 >> 4);
                return tmp;
            } else if (isBase64Char(d3) && isPad(d4)) {               //One PAD e.g. 3cQ[Pad]
                b3 = decodeTable[d3];
                if ((byte) (b3 & 0x3) != 0)//last 2 bits should be zero
                {
                    return null;
                }
                byte[] tmp = new byte[i * 3 + 2];
                System.arraycopy(decodedData, 0, tmp, 0, i * 3);
                tmp[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
                tmp[encodedIndex] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
                return tmp;
            } else {
                return null;
            }
        } else { //No PAD e.g 3cQl
            b3 = decodeTable[d3];
            b4 = decodeTable[d4];
            decodedData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);

            decodedData[encodedIndex++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));

            decodedData[encodedIndex++] = (byte) (b3 << 6 | b4);

        }
        return decodedData;
    }

    /**
     * Shifts the non-whitespace chars to the front of the array in place and returns how many were
     * kept; entries past that count are stale and decode ignores them.
     */
    private static int stripWhitespace(char data[]) {
        if (data == null)
            return 0;

        int size = data.length;
        int pos = 0;

        for (int i = 0; i < size; i++) {
            if (!isWhitespace(data[i])) {
                data[pos++] = data[i];
            }
        }
        return pos;
    }

    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }


}
