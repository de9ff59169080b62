/*
 * Maps a string to one of the same length by XORing each char with a keystream, so a second pass
 * with the same seed restores the input. On the first decrypt call, initTables fills the shared
 * decodeTables array with AES lookup tables, a 44-word key schedule and a stack index found by
 * findCallerIndex, and every later call reuses that array. The keystream comes from encrypting a
 * 128-bit block over and over, starting from the hash of the class and method name at the stored
 * stack depth, so the result depends on the calling context. It matches StringDecoder except for
 * the hash that findCallerIndex looks for.
 */
package com.dorbefen.locationmanager.util;

public class StringDecoderFallback {
    /**
     * Rotates the 32 bits of x right by n; Java reduces a negative shift count mod 32, so x << -n
     * is x << (32 - n).
     */
    private static final int rotateRight(int x, final int n) {
        return x >>> n | x << -n;
    }

    /**
     * Maps each byte of w through box and keeps it in the same position; the unmasked top byte
     * loses its sign bits when shifted by 24.
     */
    private static final int subWord(byte[] box, int w) {
        int fallback = box[14] << 16;
        try {
            return (box[w & 0xFF] & 0xFF) | ((box[w >> 8 & 0xFF] & 0xFF) << 8) | ((box[w >> 16 & 0xFF] & 0xFF) << 16) |
                    (box[w >> 24 & 0xFF] << 24);
        } catch (Exception ex) {
            try {
                return box[w & 0x7F] >> 8;
            } catch (Exception ex2) {
                return fallback;
            }
        }
    }

    /**
     * Computes all decrypt tables and publishes them at once through decodeTables, then calls
     * findCallerIndex, which needs decodeTables in place because it writes slot 7.
     */
    private static final void initTables() {
        final int[] powTable = new int[256];
        final byte[] sBox = new byte[256];
        final int[] sBoxMix0 = new int[256];
        final int[] sBoxMix1 = new int[256];
        final int[] sBoxMix2 = new int[256];
        final int[] sBoxMix3 = new int[256];
        final int[] rCon = new int[30];

        // powTable[i] is 3 to the power i in GF(2^8): x ^= 2x multiplies by 3, and XOR with 283
        // (0x11B) reduces overflow past bit 7, so the first values are 1, 3, 5, 15 and 17.
        for (int i = 0, x = 1; i < 256; ++i, x ^= (x << 1) ^ ((x >>> 7) * 283)) {
            powTable[i] = x;
        }

        // Zero has no inverse, so its entry is the affine constant alone.
        sBox[0] = 0x63;

        try {
            for (int i = 0; i < 255; ++i) {
                // Since the powers cycle every 255, powTable[255 - i] is the inverse of
                // powTable[i]; y holds the byte twice so the right shifts behave as rotations.
                final int x = powTable[255 - i];
                final int y = x | (x << 8);
                sBox[powTable[i]] = (byte) (y ^ ((y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7)) ^ 0x63);
            }

            // The base word holds 2, 1, 1 and 3 times the S-box output from the low byte up, and
            // the other three tables rotate it left by 8, 16 and 24 bits, so a column costs four
            // lookups.
            for (int i = 0; i < 256; ++i) {
                int x = sBox[i] & 0xFF;
                int x2 = (x << 1) ^ ((x >>> 7) * 283);
                int s = ((x ^ x2) << 24) ^ (x << 16) ^ (x << 8) ^ x2;

                sBoxMix0[i] = s;
                sBoxMix1[i] = (s << 8) | (s >>> -8);
                sBoxMix2[i] = (s << 16) | (s >>> -16);
                sBoxMix3[i] = (s << 24) | (s >>> -24);
            }

            // Doubling from 1 in GF(2^8) gives the round constants; only entries 0 to 9 are read
            // during key expansion.
            int r = 1;
            for (int i = 0; i < 30; ++i, r = (r << 1) ^ ((r >>> 7) * 283)) {
                rCon[i] = r;
            }
        } catch (Exception ex) {
            // noop
        }

        // The try and finally between them set all sixteen key bytes.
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

        // AES-128 key expansion
        int nk = 4;
        // Eleven round keys of four words each give the 44 entries of hwr for ten rounds.
        int nr = nk + 6;
        int[] hwr = new int[(nr + 1) * 4];
        try {
            int t = 0;
            // Packs the key into four little-endian words; for t from 0 to 3 the index expression
            // equals t.
            for (int i = 0; i < 16; i += 4) {
                hwr[(t >> 2) * 4 + t & 3] = (key[i] & 0xFF) | ((key[i + 1] & 0xFF) << 8) | ((key[i + 2] & 0xFF) << 16) | (key[i + 3] << 24);
                ++t;
            }
            // Word t is word t - 4 XORed with word t - 1; when t is a multiple of 4 the previous
            // word is first rotated, substituted and XORed with rCon[t / 4 - 1], and the nk > 6
            // branch is never taken since nk is 4.
            for (t = nk; t < ((nr + 1) << 2); ++t) {
                int temp = hwr[((t - 1) >> 2) * 4 + ((t - 1) & 3)];
                if (t % nk == 0) {
                    temp = (subWord(sBox, rotateRight(temp, 8)) ^ (rCon[(t / nk) - 1]));
                } else if (nk > 6 && t % nk == 4) {
                    temp = subWord(sBox, temp);
                }
                hwr[((t >> 2) * 4) + (t & 3)] = hwr[((t - nk) >> 2) * 4 + ((t - nk) & 3)] ^ temp;
            }
        } catch (Exception ex) {
            // noop
        }

        // decrypt XORs these into the seed before the first block.
        int[] keyWords = new int[4];
        keyWords[0] = 0;
        keyWords[1] = 0;
        keyWords[2] = 0;
        keyWords[3] = 0;

        // decrypt reads the slots by position: 0 is the S-box, 1 to 4 the mix tables, 5 the key
        // schedule, 6 the seed mask and 7 the stack index.
        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = sBoxMix0;
        tables[2] = sBoxMix1;
        tables[3] = sBoxMix2;
        tables[4] = sBoxMix3;
        tables[5] = hwr;
        tables[6] = keyWords;
        decodeTables = tables;

        findCallerIndex();
    }

    // Stores the index of the stack frame whose class and method name hash to a fixed value.
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] t = Thread.currentThread().getStackTrace();
            int length = t.length;
            // The first match from index 1 outward is kept. That index is counted with initTables
            // and findCallerIndex on the stack, so when decrypt uses it, it points two frames
            // further out than the matching frame.
            for (int i = 1; i < length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(t[i].getClassName()).append(t[i].getMethodName());
                } catch (Exception ex) {
                    // A frame whose names cannot be read stores 4, but the scan continues and a
                    // later match replaces it.
                    decodeTables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == -584391888) {
                        decodeTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            // 3 is stored when the stack trace cannot be obtained at all.
            decodeTables[7] = 3;
        }
    }

    // XORs each char with a keystream made by AES-encrypting a state seeded from the calling frame's name.
    static final String decrypt(String s) {
        // Setup happens once; afterwards decodeTables is reused.
        if (decodeTables == null) {
            initTables();
        }

        // The stack is read again on every call, so the seed follows the current frame at the
        // stored depth.
        StackTraceElement[] t = Thread.currentThread().getStackTrace();
        int callerIndex = (Integer) decodeTables[7];
        // The same 32-bit hash of class name plus method name seeds all four state words.
        int seed = (t[callerIndex].getClassName() + t[callerIndex].getMethodName()).hashCode();

        int[] keyWords = (int[]) decodeTables[6];
        int k0 = seed ^ keyWords[0];
        int k1 = seed ^ keyWords[1];
        int k2 = seed ^ keyWords[2];
        int k3 = seed ^ keyWords[3];

        int[] hwr = (int[]) decodeTables[5];

        int[] sboxMix0 = ((int[]) decodeTables[1]);
        int[] sboxMix1 = ((int[]) decodeTables[2]);
        int[] sboxMix2 = ((int[]) decodeTables[3]);
        int[] sboxMix3 = ((int[]) decodeTables[4]);
        byte[] sBox = ((byte[]) decodeTables[0]);

        // The char array is a copy, so s is left as it was; an empty s returns empty, and a null s
        // throws here because this line is outside the try.
        char[] chars = s.toCharArray();
        try {
            int len = chars.length;
            for (int i = 0; i < len; i++) {
                // One block per eight chars, since four words of two chars each fill eight slots;
                // each new block encrypts the previous block's output, so the keystream for chars
                // 8 to 15 follows from the one for chars 0 to 7.
                if (i % 8 == 0) {
                    // First round-key XOR, with hwr[0] to hwr[3].
                    int s0 = k0 ^ hwr[0];
                    int s1 = k1 ^ hwr[1];
                    int s2 = k2 ^ hwr[2];
                    int s3 = k3 ^ hwr[3];
                    int r;
                    // Two rounds per pass, keyed at r and r + 4; with r = 4, 12, 20, 28 that is
                    // eight rounds, ending with r = 36.
                    for (r = 4; r < 36; r += 8) {
                        int u0 = sboxMix0[s0 & 0xFF] ^ sboxMix1[(s1 >> 8) & 0xFF] ^ sboxMix2[(s2 >> 16) & 0xFF] ^ sboxMix3[s3 >>> 24] ^ hwr[r];
                        int u1 = sboxMix0[s1 & 0xFF] ^ sboxMix1[(s2 >> 8) & 0xFF] ^ sboxMix2[(s3 >> 16) & 0xFF] ^ sboxMix3[s0 >>> 24] ^ hwr[r + 1];
                        int u2 = sboxMix0[s2 & 0xFF] ^ sboxMix1[(s3 >> 8) & 0xFF] ^ sboxMix2[(s0 >> 16) & 0xFF] ^ sboxMix3[s1 >>> 24] ^ hwr[r + 2];
                        int u3 = sboxMix0[s3 & 0xFF] ^ sboxMix1[(s0 >> 8) & 0xFF] ^ sboxMix2[(s1 >> 16) & 0xFF] ^ sboxMix3[s2 >>> 24] ^ hwr[r + 3];
                        s0 = sboxMix0[u0 & 0xFF] ^ sboxMix1[(u1 >> 8) & 0xFF] ^ sboxMix2[(u2 >> 16) & 0xFF] ^ sboxMix3[u3 >>> 24] ^ hwr[r + 4];
                        s1 = sboxMix0[u1 & 0xFF] ^ sboxMix1[(u2 >> 8) & 0xFF] ^ sboxMix2[(u3 >> 16) & 0xFF] ^ sboxMix3[u0 >>> 24] ^ hwr[r + 5];
                        s2 = sboxMix0[u2 & 0xFF] ^ sboxMix1[(u3 >> 8) & 0xFF] ^ sboxMix2[(u0 >> 16) & 0xFF] ^ sboxMix3[u1 >>> 24] ^ hwr[r + 6];
                        s3 = sboxMix0[u3 & 0xFF] ^ sboxMix1[(u0 >> 8) & 0xFF] ^ sboxMix2[(u1 >> 16) & 0xFF] ^ sboxMix3[u2 >>> 24] ^ hwr[r + 7];
                    }
                    // Round nine, keyed with hwr[36] to hwr[39].
                    int u0 = sboxMix0[s0 & 0xFF] ^ sboxMix1[(s1 >> 8) & 0xFF] ^ sboxMix2[(s2 >> 16) & 0xFF] ^ sboxMix3[s3 >>> 24] ^ hwr[r];
                    int u1 = sboxMix0[s1 & 0xFF] ^ sboxMix1[(s2 >> 8) & 0xFF] ^ sboxMix2[(s3 >> 16) & 0xFF] ^ sboxMix3[s0 >>> 24] ^ hwr[r + 1];
                    int u2 = sboxMix0[s2 & 0xFF] ^ sboxMix1[(s3 >> 8) & 0xFF] ^ sboxMix2[(s0 >> 16) & 0xFF] ^ sboxMix3[s1 >>> 24] ^ hwr[r + 2];
                    int u3 = sboxMix0[s3 & 0xFF] ^ sboxMix1[(s0 >> 8) & 0xFF] ^ sboxMix2[(s1 >> 16) & 0xFF] ^ sboxMix3[s2 >>> 24] ^ hwr[r + 3];
                    // Round ten has no column mix, only S-box lookups and hwr[40] to hwr[43].
                    int last = r + 4;
                    k0 = ((sBox[u0 & 0xFF] & 0xFF)) ^ ((sBox[(u1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(u2 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[u3 >>> 24] << 24) ^ hwr[last + 0];
                    k1 = ((sBox[u1 & 0xFF] & 0xFF)) ^ ((sBox[(u2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(u3 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[u0 >>> 24] << 24) ^ hwr[last + 1];
                    k2 = ((sBox[u2 & 0xFF] & 0xFF)) ^ ((sBox[(u3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(u0 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[u1 >>> 24] << 24) ^ hwr[last + 2];
                    k3 = ((sBox[u3 & 0xFF] & 0xFF)) ^ ((sBox[(u0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(u1 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[u2 >>> 24] << 24) ^ hwr[last + 3];
                }
                try {
                    // Even positions take the high 16 bits of a word and odd positions the low 16;
                    // for example, i = 12 gives i % 8 = 4, which takes the high half of k2.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) ((char) (k0 >> 16) ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) ((char) k0 ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) ((char) (k1 >> 16) ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) ((char) k1 ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) ((char) (k2 >> 16) ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) ((char) k2 ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) ((char) (k3 >> 16) ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) ((char) k3 ^ chars[i]);
                            break;
                    }
                } catch (Exception ex) {
                    // noop
                }
            }
        } catch (Exception ex) {
            // noop
        }

        // Because XOR is its own inverse, passing the result through decrypt again from the same
        // frame recovers the input.
        return new String(chars);
    }

    /**
     * Single untyped holder for all shared tables, null until decrypt first runs.
     */
    private static Object[] decodeTables;
}
