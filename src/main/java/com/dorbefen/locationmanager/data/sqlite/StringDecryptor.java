/*
 * Recovers each string argument by XORing its characters with a key stream from an AES-style block
 * cipher. The cipher is keyed once from fixed key bytes and seeded on every call from the hash of
 * one stack frame's class and method name. The first decrypt() call runs initTables(), which
 * builds the S-box, four round lookup tables, round constants and expanded round keys and stores
 * them in cipherTables; findCallerIndex() then records which stack-frame index to hash. Because
 * the stream depends only on that frame, running decrypt() twice from the same method returns the
 * original text.
 */
package com.dorbefen.locationmanager.data.sqlite;

public class StringDecryptor {
    /**
     * Holds, by index: 0 the S-box, 1 to 4 the four round lookup tables, 5 the expanded round
     * keys, 6 the four mask words XORed into the caller hash, and 7 the boxed stack-frame index
     * read by decrypt(). It is null until initTables() runs.
     */
    private static Object[] cipherTables;

    /**
     * Rotates the 32-bit value right. Java uses only the low five bits of a shift distance, so
     * value << -8 equals value << 24, and 0x11223344 rotated by 8 gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int original = value;
        int result = distance;
        int high = result + original >> 24;
        if (0 == 0) {
            result = value >>> distance | value << -distance;
        } else {
            int step = 0;
            if (step == 0) {
                step++;
                result = original + high;
            }
        }
        return result;
    }

    /**
     * Replaces each of the four bytes of word with its S-box entry and reassembles them in the
     * same byte positions. The top byte is shifted in signed, which makes no difference because
     * the shift by 24 drops the extended bits.
     */
    private static final int substituteWord(byte[] sBox, int word) {
        int result = sBox[14] << 16;
        int state = 0;
        Exception caught = null;
        while (true) {
            if (state != 0) {
                int retryState = 0;
                Exception retryCaught = null;
                while (retryState == 0) {
                    try {
                        retryState = 2;
                        return sBox[word & 0x7f] >> 8;
                    } catch (Exception e) {
                        retryCaught = e;
                    }
                }
                return result;
            }
            try {
                state = 3;
                result = sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8
                        | (sBox[word >> 16 & 0xff] & 0xff) << 16 | sBox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
                caught = e;
            }
        }
    }

    /**
     * Builds every table the cipher needs and publishes them through cipherTables. It runs on the
     * first decrypt() call and must end by setting slot 7, because decrypt() unboxes
     * cipherTables[7] right after.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // Each step multiplies by 3 in GF(2^8): power << 1 doubles, the 283 term reduces when
            // the top bit overflows, and XORing in the old value adds one more copy, so powers[i]
            // is 3 to the i.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its S-box entry is set directly rather than in
        // the loop below.
        sBox[0] = 99;
        int tableState = 0;
        Exception tableCaught = null;
        while (true) {
            if (tableState != 0) {
                break;
            }
            try {
                tableState = 2;
                for (int index = 0; index < 255; index++) {
                    // powers[255 - index] is the inverse of powers[index], since their exponents
                    // add up to 255. The shifts of the doubled value then perform the rotating XOR
                    // of the affine step before the constant is XORed in.
                    int inverse = powers[255 - index];
                    int doubled = inverse | inverse << 8;
                    sBox[powers[index]] = (byte) (doubled
                            ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int value = sBox[index] & 0xff;
                    // Doubles the value in GF(2^8), using the same reduction as the powers table.
                    int times2 = value << 1 ^ (value >>> 7) * 283;
                    // Packs one mixing column for this S-box output, with bytes 2s, s, s and 3s
                    // from low to high; for s = 1 the entry is 0x03010102.
                    int entry = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
                    table0[index] = entry;
                    // The other three tables hold the same entry rotated left by 8, 16 and 24
                    // bits. The unsigned shift distance is taken modulo 32, so entry >>> -8 is
                    // entry >>> 24.
                    table1[index] = entry << 8 | entry >>> -8;
                    table2[index] = entry << 16 | entry >>> -16;
                    table3[index] = entry << 24 | entry >>> -24;
                }
                int constant = 1;
                // Thirty constants are made by repeated doubling, but key expansion with four key
                // words reads only the first ten.
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = constant;
                    constant = constant << 1 ^ (constant >>> 7) * 283;
                }
            } catch (Exception e) {
                tableCaught = e;
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyCaught = null;
        try {
            while (true) {
                if (keyState != 0) {
                    break;
                }
                try {
                    keyState++;
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                } catch (Exception e) {
                    keyCaught = e;
                }
            }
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
        // Four key words select 10 rounds, so roundKeys holds (10 + 1) * 4 = 44 words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expansionState = 0;
        Exception expansionCaught = null;
        expansion:
        while (true) {
            if (expansionState != 0) {
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expansionState += 3;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception e) {
                expansionCaught = e;
                continue;
            }
            words:
            while (true) {
                int wordState = 0;
                Exception wordCaught = null;
                try {
                    while (true) {
                        if (wordState == 0) {
                            try {
                                wordState += 3;
                                if (byteIndex < 16) {
                                    // Loads the key bytes four at a time as little-endian words.
                                    // Because + binds before &, the index is ((wordIndex >> 2) * 4
                                    // + wordIndex) & 3, which equals wordIndex for 0 to 3. After
                                    // each word, the inner break returns to the words loop, which
                                    // resets wordState; four passes fill words 0 to 3 before
                                    // byteIndex reaches 16 and the expansion below runs.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff
                                            | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception e) {
                                wordCaught = e;
                                continue;
                            }
                        }
                        // Shift binds after addition, so total is (10 + 1) << 2 = 44.
                        int total = rounds + 1 << 2;
                        for (int position = keyWords; position < total; position++) {
                            int temp = roundKeys[(position - 1 >> 2) * 4 + (position - 1 & 3)];
                            // Every fourth word is rotated, passed through the S-box and XORed
                            // with a round constant; for example, position 8 uses
                            // roundConstants[1]. The keyWords > 6 branch is never taken, because
                            // keyWords is fixed at 4.
                            if (position % keyWords == 0) {
                                temp = substituteWord(sBox, rotateRight(temp, 8))
                                        ^ roundConstants[position / keyWords - 1];
                            } else if (keyWords > 6 && position % keyWords == 4) {
                                temp = substituteWord(sBox, temp);
                            }
                            // Each new word is the word keyWords positions back XORed with temp.
                            roundKeys[(position >> 2) * 4 + (position & 3)] =
                                    roundKeys[(position - keyWords >> 2) * 4 + (position - keyWords & 3)] ^ temp;
                        }
                        break words;
                    }
                } catch (Exception e) {
                    expansionCaught = e;
                    continue expansion;
                }
            }
            break;
        }
        // Mask words that decrypt() XORs into the caller hash to form the four starting block
        // words.
        int[] keyMask = new int[4];
        keyMask[0] = 0;
        keyMask[1] = 0;
        keyMask[2] = 0;
        keyMask[3] = 0;
        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = keyMask;
        cipherTables = tables;
        // Must run after cipherTables is assigned, because it writes slot 7 of that array.
        findCallerIndex();
    }

    // Stores the index of the stack frame that identifies the caller of decrypt.
    private static final void findCallerIndex() {
        int state = 0;
        Exception caught = null;
        while (true) {
            if (state != 0) {
                // Reached only after an exception during the search, and falls back to frame index
                // 3.
                cipherTables[7] = 3;
                return;
            }
            try {
                state = 2;
                // Walks the frames of the stack captured while initTables() runs inside the first
                // decrypt() call. It stops at the first index whose class name plus method name
                // hashes to expectedHash, and decrypt() later reads the frame at that same index
                // from its own stack.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int expectedHash = 2027438980;
                for (int frameIndex = 1; frameIndex < length; frameIndex++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    Exception appendCaught = null;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                // Reached when appending the frame names has already failed once;
                                // the finally check below still runs on whatever the builder
                                // holds.
                                cipherTables[7] = 4;
                                break;
                            }
                            try {
                                appendState = 2;
                                builder = builder.append(stackTrace[frameIndex].getClassName())
                                        .append(stackTrace[frameIndex].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendCaught = e;
                            }
                        }
                    } finally {
                        // Checked in finally, so the hash test runs even after an exception while
                        // appending.
                        if (builder.toString().hashCode() == expectedHash) {
                            cipherTables[7] = frameIndex;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                caught = e;
                continue;
            }
            return;
        }
    }

    // The key stream is seeded with the hash of the calling class and method name.
    static final String decrypt(String s) {
        // Builds the tables on the first call only; every later call reuses them.
        if (cipherTables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Hashes the frame at the stored index of this call's stack. Decrypting from a different
        // class or method therefore gives a different result, and the result depends on that frame
        // sitting at the same depth it had at initialization.
        int hashCode = (stackTrace[((Integer) cipherTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] keyMask = (int[]) cipherTables[6];
        // All four block words start from the same hash, each XORed with its own mask word.
        int block0 = hashCode ^ keyMask[0];
        int block1 = hashCode ^ keyMask[1];
        int block2 = hashCode ^ keyMask[2];
        int block3 = hashCode ^ keyMask[3];
        int[] roundKeys = (int[]) cipherTables[5];
        int[] table0 = (int[]) cipherTables[1];
        int[] table1 = (int[]) cipherTables[2];
        int[] table2 = (int[]) cipherTables[3];
        int[] table3 = (int[]) cipherTables[4];
        byte[] sBox = (byte[]) cipherTables[0];
        char[] chars = s.toCharArray();
        int state = 0;
        Exception caught = null;
        while (true) {
            if (state == 0) {
                try {
                    state = 1;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // At every eighth character, the 128-bit block is encrypted again and the
                        // ciphertext replaces it, forming an output-feedback chain. Eight 16-bit
                        // characters use up one block.
                        if (index % 8 == 0) {
                            int x0 = block0 ^ roundKeys[0];
                            int x1 = block1 ^ roundKeys[1];
                            int x2 = block2 ^ roundKeys[2];
                            int x3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each pass applies two table rounds, y from x and then x from y.
                            // Passes at rounds 4, 12, 20 and 28 cover keys 4 to 35, giving eight
                            // rounds after the initial key XOR.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int y0 = table0[x0 & 0xff] ^ table1[x1 >> 8 & 0xff] ^ table2[x2 >> 16 & 0xff]
                                        ^ table3[x3 >>> 24] ^ roundKeys[round];
                                int y1 = table0[x1 & 0xff] ^ table1[x2 >> 8 & 0xff] ^ table2[x3 >> 16 & 0xff]
                                        ^ table3[x0 >>> 24] ^ roundKeys[round + 1];
                                int y2 = table0[x2 & 0xff] ^ table1[x3 >> 8 & 0xff] ^ table2[x0 >> 16 & 0xff]
                                        ^ table3[x1 >>> 24] ^ roundKeys[round + 2];
                                int y3 = table0[x3 & 0xff] ^ table1[x0 >> 8 & 0xff] ^ table2[x1 >> 16 & 0xff]
                                        ^ table3[x2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                x0 = table0[y0 & 0xff] ^ table1[y1 >> 8 & 0xff] ^ table2[y2 >> 16 & 0xff]
                                        ^ table3[y3 >>> 24] ^ roundKeys[nextRound];
                                x1 = table0[y1 & 0xff] ^ table1[y2 >> 8 & 0xff] ^ table2[y3 >> 16 & 0xff]
                                        ^ table3[y0 >>> 24] ^ roundKeys[nextRound + 1];
                                x2 = table0[y2 & 0xff] ^ table1[y3 >> 8 & 0xff] ^ table2[y0 >> 16 & 0xff]
                                        ^ table3[y1 >>> 24] ^ roundKeys[nextRound + 2];
                                x3 = table0[y3 & 0xff] ^ table1[y0 >> 8 & 0xff] ^ table2[y1 >> 16 & 0xff]
                                        ^ table3[y2 >>> 24] ^ roundKeys[nextRound + 3];
                            }
                            // After the loop, round is 36, so this ninth round uses keys 36 to 39.
                            int y0 = table0[x0 & 0xff] ^ table1[x1 >> 8 & 0xff] ^ table2[x2 >> 16 & 0xff]
                                    ^ table3[x3 >>> 24] ^ roundKeys[round];
                            int y1 = table0[x1 & 0xff] ^ table1[x2 >> 8 & 0xff] ^ table2[x3 >> 16 & 0xff]
                                    ^ table3[x0 >>> 24] ^ roundKeys[round + 1];
                            int y2 = table0[x2 & 0xff] ^ table1[x3 >> 8 & 0xff] ^ table2[x0 >> 16 & 0xff]
                                    ^ table3[x1 >>> 24] ^ roundKeys[round + 2];
                            int y3 = table0[x3 & 0xff] ^ table1[x0 >> 8 & 0xff] ^ table2[x1 >> 16 & 0xff]
                                    ^ table3[x2 >>> 24] ^ roundKeys[round + 3];
                            int lastRound = round + 4;
                            // The last round uses the S-box alone, with no mixing tables, and keys
                            // 40 to 43, which end the 44-word schedule.
                            block0 = sBox[y0 & 0xff] & 0xff ^ (sBox[y1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y3 >>> 24] << 24
                                    ^ roundKeys[lastRound + 0];
                            block1 = sBox[y1 & 0xff] & 0xff ^ (sBox[y2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y0 >>> 24] << 24
                                    ^ roundKeys[lastRound + 1];
                            block2 = sBox[y2 & 0xff] & 0xff ^ (sBox[y3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y1 >>> 24] << 24
                                    ^ roundKeys[lastRound + 2];
                            block3 = sBox[y3 & 0xff] & 0xff ^ (sBox[y0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y2 >>> 24] << 24
                                    ^ roundKeys[lastRound + 3];
                        }
                        int charState = 0;
                        Exception charCaught = null;
                        while (true) {
                            if (charState == 0) {
                                try {
                                    charState = 3;
                                    // Each block word supplies two characters: its high 16 bits
                                    // for the even slot and its low 16 bits for the odd one. For
                                    // example, index 9 is slot 1 of the second block and uses the
                                    // low half of block0 as re-encrypted at index 8.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (block0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (block0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (block1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (block1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (block2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (block2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (block3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (block3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    charCaught = e;
                                    continue;
                                }
                            }
                            // Moves to the next character. An empty input never enters the loop
                            // and is returned as an empty string.
                            index++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    caught = e;
                    continue;
                }
            }
            return new String(chars);
        }
    }
}
