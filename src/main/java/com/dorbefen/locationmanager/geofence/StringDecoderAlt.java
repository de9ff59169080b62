/*
 * Maps an encoded string to text by XOR-ing its chars with 16-bit pieces of a keystream produced
 * by an AES-128 block function built on lookup tables. GeofenceManager runs each literal through
 * this class first and passes the result to StringDecoder.decode. On first use, initTables creates
 * the S-box, four round tables, round constants and an expanded key of 44 words, then records the
 * stack depth to read. Each decode hashes the class and method name found at that depth into its
 * first input block. It re-encrypts the block every eight chars, feeding the output back in, and
 * uses each 32-bit word for two chars.
 */
package com.dorbefen.locationmanager.geofence;

/**
 * Decodes strings by XOR with an AES-based keystream seeded from the calling class and method name.
 */
public class StringDecoderAlt {

    // AES tables, expanded key, seed and caller frame index, built on first use.
    private static Object[] state;

    /**
     * Right rotation by y bits; a shift by -y is a shift by 32 - y, since Java keeps only five
     * bits of the count. Example: rotr(0xAABBCCDD, 8) is 0xDDAABBCC.
     */
    private static final int rotr(int x, int y)
    {
        return (x >>> y) | ((x) << (-(y)));
    }

    /**
     * Substitutes every byte of a word through the S-box in place; if a lookup throws, the catch
     * branches return a value taken from the table.
     */
    private static final int subWord(byte[] sbox, int i)
    {
        int fallback = sbox[14] << 16;
        try {
            // The highest byte is left unmasked because shifting it by 24 discards its sign bits.
            return (sbox[i & 0xff] & 0xff) | ((sbox[(i >> 8) & 0xff] & 0xff) << 8)
                    | ((sbox[(i >> 16) & 0xff] & 0xff) << 16)
                    | (sbox[(i >> 24) & 0xff] << 24);
        } catch (Exception e) {
            try { return sbox[i & 0x7f] >> 8; } catch (Exception ex) { }
            return fallback;
        }
    }

    private static final void initTables()
    {
        int i = 0;
        int temp = 0;
        int[] pow = new int[256];
        int x = 1;
        long m = Long.MAX_VALUE;
        // pow[i] holds 3^i in GF(2^8) with reduction by 283 (0x11B), giving 1, 3, 5, 15, 17 and so
        // on, with period 255.
        for (i = 0; i < 256; i++) {
            pow[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        byte[] sbox = new byte[256];
        sbox[0] = 0x63;
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] T4 = new int[256];
        int[] rcon = new int[30];
        try {
            // Maps pow[i] to the AES affine transform of its inverse pow[255 - i]; byte 0 has no
            // inverse and keeps the value set before the loop.
            for (i = 0; i < 255; i++) {
                temp = pow[255 - i];
                temp |= temp << 8;
                temp ^= (temp >> 4) ^ (temp >> 5) ^ (temp >> 6) ^ (temp >> 7);
                sbox[pow[i]] = (byte) (temp ^ 0x63);
            }
            // Builds T1 as the MixColumns column 2s, s, s, 3s for sbox[i], low byte first; T2, T3
            // and T4 rotate it by 8, 16 and 24 bits.
            for (i = 0; i < 256; i++) {
                int s = sbox[i] & 0xff;
                int s2 = s << 1 ^ (s >>> 7) * 283;
                int t = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
                T1[i] = t;
                T2[i] = t << 8 | t >>> -8;
                T3[i] = t << 16 | t >>> -16;
                T4[i] = t << 24 | t >>> -24;
            }
            // Round constants are successive doublings in GF(2^8); ten are read for this key size.
            temp = 1;
            for (i = 0; i < 30; i++) {
                rcon[i] = temp;
                temp = temp << 1 ^ (temp >>> 7) * 283;
            }
        } catch (Exception e) { }
        byte[] key = new byte[16];
        try {
            key[0] = 0;
            key[1] = 0;
            key[2] = 0;
            key[3] = 0;
            key[4] = 0;
            key[5] = 0;
            key[6] = 0;
            key[7] = 0;
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // nk = 4 gives nr = 10 rounds and an expanded key of 44 words.
        int nk = 4;
        int nr = nk + 6;
        int[] ekey = new int[4 * (nr + 1)];
        try {
            // The index parses as ((i >> 2) * 4 + i) & 3, which is just i for i from 0 to 3; each
            // word packs four key bytes little-endian.
            for (i = 0, temp = 0; temp < 16; i++, temp += 4) {
                ekey[(i >> 2) * 4 + i & 3] = key[temp] & 0xff | ((key[temp + 1] & 0xff) << 8) | ((key[temp + 2] & 0xff) << 16) | (key[temp + 3] << 24);
            }
            // Key expansion
            int total = nr + 1 << 2;
            // Word i is word i - nk XOR a function of word i - 1; on multiples of nk that function
            // is rotate, substitute and add rcon. Example: ekey[8] = ekey[4] ^
            // (subWord(rotr(ekey[7], 8)) ^ rcon[1]).
            for (i = nk; i < total; i++) {
                int tmp = ekey[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                if (i % nk == 0) {
                    tmp = subWord(sbox, rotr(tmp, 8)) ^ rcon[i / nk - 1];
                } else if (nk > 6 && i % nk == 4) {
                    tmp = subWord(sbox, tmp);
                }
                ekey[(i >> 2) * 4 + (i & 3)] = ekey[(i - nk >> 2) * 4 + (i - nk & 3)] ^ tmp;
            }
        } catch (Exception e) { }
        // Combined by XOR with the caller hash to give decode's first block.
        int[] seed = new int[4];
        seed[0] = 0;
        seed[1] = 0;
        seed[2] = 0;
        seed[3] = 0;
        // Index 0 S-box, 1 to 4 round tables, 5 expanded key, 6 seed, 7 frame index.
        Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = T1;
        tables[2] = T2;
        tables[3] = T3;
        tables[4] = T4;
        tables[5] = ekey;
        tables[6] = seed;
        // Stored before findCallerIndex runs, since that method fills state[7].
        state = tables;
        findCallerIndex();
    }

    // Stores the index of the stack frame whose class and method name match the expected hash.
    private static final void findCallerIndex()
    {
        // Later decode calls read this index as a fixed depth, so their output depends on being
        // called at a matching stack depth.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int len = stackTrace.length;
            // Compared with String.hashCode of each frame's class name joined to its method name.
            int hashCode = 767836647;
            for (int e = 1; e < len; e++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[e].getClassName()).append(stackTrace[e].getMethodName());
                } catch (Exception ex) {
                    state[7] = 4;
                } finally {
                    // Tested in finally, so a frame whose name read failed is still checked using
                    // the partial builder.
                    if (builder.toString().hashCode() == hashCode) {
                        state[7] = e;
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            // Fallback index if the whole stack walk throws.
            state[7] = 3;
        }
    }

    /**
     * Encoding and decoding are the same operation, since XOR with an identical keystream cancels
     * out, provided the caller frame hashes the same.
     */
    static final String decode(String input) {
        if (state == null) {
            initTables();
        }
        // Fresh stack trace per call; the stored index selects the frame that is hashed.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int s = (stackTrace[((Integer) state[7]).intValue()].getClassName()
                + stackTrace[((Integer) state[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) state[6];
        // Each of the four block words starts as the hash XOR one seed word.
        int key0 = s ^ seed[0];
        int key1 = s ^ seed[1];
        int key2 = s ^ seed[2];
        int key3 = s ^ seed[3];
        int[] ekey = (int[]) state[5];
        int[] T1 = (int[]) state[1];
        int[] T2 = (int[]) state[2];
        int[] T3 = (int[]) state[3];
        int[] T4 = (int[]) state[4];
        byte[] sbox = (byte[]) state[0];
        // toCharArray copies, so input stays unchanged.
        char[] chars = input.toCharArray();
        try {
            int t0, t1, t2, t3;
            int rounds;
            int d0, d1, d2, d3;
            for (int i = 0; i < chars.length; i++) {
                // Every 8 chars the keystream block is encrypted again
                if (i % 8 == 0) {
                    // Adds round-key words 0 to 3 before the first round.
                    t0 = key0 ^ ekey[0];
                    t1 = key1 ^ ekey[1];
                    t2 = key2 ^ ekey[2];
                    t3 = key3 ^ ekey[3];
                    // Four passes of two rounds each with rounds at 4, 12, 20 and 28, reading
                    // ekey[4..35]; rounds ends at 36.
                    for (rounds = 4; rounds < 36; rounds += 8) {
                        d0 = T1[t0 & 0xFF] ^ T2[(t1 >> 8) & 0xFF] ^ T3[(t2 >> 16) & 0xFF] ^ T4[t3 >>> 24] ^ ekey[rounds];
                        d1 = T1[t1 & 0xFF] ^ T2[(t2 >> 8) & 0xFF] ^ T3[(t3 >> 16) & 0xFF] ^ T4[t0 >>> 24] ^ ekey[rounds + 1];
                        d2 = T1[t2 & 0xFF] ^ T2[(t3 >> 8) & 0xFF] ^ T3[(t0 >> 16) & 0xFF] ^ T4[t1 >>> 24] ^ ekey[rounds + 2];
                        d3 = T1[t3 & 0xFF] ^ T2[(t0 >> 8) & 0xFF] ^ T3[(t1 >> 16) & 0xFF] ^ T4[t2 >>> 24] ^ ekey[rounds + 3];
                        t0 = T1[d0 & 0xFF] ^ T2[(d1 >> 8) & 0xFF] ^ T3[(d2 >> 16) & 0xFF] ^ T4[d3 >>> 24] ^ ekey[rounds + 4];
                        t1 = T1[d1 & 0xFF] ^ T2[(d2 >> 8) & 0xFF] ^ T3[(d3 >> 16) & 0xFF] ^ T4[d0 >>> 24] ^ ekey[rounds + 5];
                        t2 = T1[d2 & 0xFF] ^ T2[(d3 >> 8) & 0xFF] ^ T3[(d0 >> 16) & 0xFF] ^ T4[d1 >>> 24] ^ ekey[rounds + 6];
                        t3 = T1[d3 & 0xFF] ^ T2[(d0 >> 8) & 0xFF] ^ T3[(d1 >> 16) & 0xFF] ^ T4[d2 >>> 24] ^ ekey[rounds + 7];
                    }
                    // Ninth round with ekey[36..39]; after rounds becomes 40, the final round uses
                    // only the S-box and ekey[40..43].
                    d0 = T1[t0 & 0xFF] ^ T2[(t1 >> 8) & 0xFF] ^ T3[(t2 >> 16) & 0xFF] ^ T4[t3 >>> 24] ^ ekey[rounds];
                    d1 = T1[t1 & 0xFF] ^ T2[(t2 >> 8) & 0xFF] ^ T3[(t3 >> 16) & 0xFF] ^ T4[t0 >>> 24] ^ ekey[rounds + 1];
                    d2 = T1[t2 & 0xFF] ^ T2[(t3 >> 8) & 0xFF] ^ T3[(t0 >> 16) & 0xFF] ^ T4[t1 >>> 24] ^ ekey[rounds + 2];
                    d3 = T1[t3 & 0xFF] ^ T2[(t0 >> 8) & 0xFF] ^ T3[(t1 >> 16) & 0xFF] ^ T4[t2 >>> 24] ^ ekey[rounds + 3];
                    rounds += 4;
                    // The output block becomes the next input, so each group of eight chars is
                    // masked by a new encryption of the previous one.
                    key0 = (sbox[d0 & 0xFF] & 0xFF) ^ ((sbox[(d1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(d2 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[d3 >>> 24] << 24) ^ ekey[rounds];
                    key1 = (sbox[d1 & 0xFF] & 0xFF) ^ ((sbox[(d2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(d3 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[d0 >>> 24] << 24) ^ ekey[rounds + 1];
                    key2 = (sbox[d2 & 0xFF] & 0xFF) ^ ((sbox[(d3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(d0 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[d1 >>> 24] << 24) ^ ekey[rounds + 2];
                    key3 = (sbox[d3 & 0xFF] & 0xFF) ^ ((sbox[(d0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(d1 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[d2 >>> 24] << 24) ^ ekey[rounds + 3];
                }
                try {
                    // Even indexes use the top 16 bits of a word and odd indexes the bottom 16,
                    // which the char cast keeps. Example: i = 14 gives i % 8 = 6, the top half of
                    // key3 from the second block.
                    switch (i % 8) {
                        case 0 : chars[i] = (char)((key0 >> 16) ^ chars[i]);
                                 break;
                        case 1 : chars[i] = (char)(key0 ^ chars[i]);
                                 break;
                        case 2 : chars[i] = (char)((key1 >> 16) ^ chars[i]);
                                 break;
                        case 3 : chars[i] = (char)(key1 ^ chars[i]);
                                 break;
                        case 4 : chars[i] = (char)((key2 >> 16) ^ chars[i]);
                                 break;
                        case 5 : chars[i] = (char)(key2 ^ chars[i]);
                                 break;
                        case 6 : chars[i] = (char)((key3 >> 16) ^ chars[i]);
                                 break;
                        case 7 : chars[i] = (char)(key3 ^ chars[i]);
                                 break;
                        default:
                                 break;
                    }
                } catch (Exception e) { }
            }
        } catch (Exception e) { }
        // Builds the result from the transformed copy.
        return new String(chars);
    }
}
