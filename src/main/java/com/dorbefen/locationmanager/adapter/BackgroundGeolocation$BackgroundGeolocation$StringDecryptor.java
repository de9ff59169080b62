/*
 * Decodes strings by XORing each character with a keystream from an AES-128 block cipher whose
 * tables are built once, on first use. The input block comes from the hash of the class and method
 * name in one stack frame, mixed with seed words, so the output depends on which code calls
 * decrypt. initTables builds the S-box, four round tables and the key schedule, stores them in
 * tables, then calls getEnabled to choose the stack depth. decrypt reads every table through
 * tables and runs the cipher again every eight characters.
 */
package com.dorbefen.locationmanager.adapter;

public class BackgroundGeolocation$BackgroundGeolocation$StringDecryptor {

    // [0] S-box, [1..4] round tables, [5] expanded key, [6] seed words, [7] caller stack depth
    private static Object[] tables;

    // Rotates value right by distance bits
    private static final int sync(int value, int distance) {
        int spare = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int state = 3;
            // Unsigned right shift combined with a left shift by the negated distance, which Java
            // masks to 32 minus distance. For distance 8, 0x11223344 becomes 0x44112233, the word
            // rotation the key expansion needs.
            result = value >>> distance | value << -distance;
        } else {
            Object marker = null;
            int state = 0;
            if (state == 0) {
                state++;
                result = original + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    // Substitutes each byte of the word through the S-box
    private static final int subWord(byte[] sbox, int word) {
        int spare = 0;
        int result = sbox[14] << 16;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception lastFailure = failure;
                int retryState = 0;
                Exception retryFailure = null;
                while (retryState == 0) {
                    try {
                        retryState = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception e) {
                        retryFailure = e;
                    }
                }
                Exception lastRetryFailure = retryFailure;
                return result;
            }
            try {
                state = 3;
                // Each of the four bytes is replaced through the S-box and put back in its own
                // position. The low three are masked with 0xff to stop sign extension; the top
                // byte needs no mask because shifting by 24 pushes the extended bits out.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
                failure = e;
            }
        }
    }

    /**
     * Builds every table decrypt uses, in this order: field powers, S-box, round tables, round
     * constants, key bytes, key schedule and seed words. It then stores them and resolves the
     * stack depth, and must finish before anything reads tables.
     */
    private static final void initTables() {
        int spareCounter = 0;
        int spareOffset = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long limit = Long.MAX_VALUE;
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // powers[i] holds 3 to the power i in GF(2^8). XORing power with power times 2,
            // reduced by 283 (0x11B), multiplies by 3, so the sequence runs 1, 3, 5, 15, 17 and so
            // on.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its S-box entry is set directly and the loop
        // fills the other 255 entries.
        sbox[0] = 99;
        int tableState = 0;
        Exception tableFailure = null;
        while (true) {
            if (tableState != 0) {
                Exception lastFailure = tableFailure;
                break;
            }
            try {
                tableState = 2;
                for (int index = 0; index < 255; index++) {
                    int value = powers[255 - index];
                    int doubled = value | value << 8;
                    // powers[255 - index] is the inverse of powers[index] because 3^255 equals 1.
                    // The value is copied into both bytes of a 16-bit word so that right shifts of
                    // 4 to 7 act as 8-bit rotations. The affine step XORs the value with those
                    // four rotations and 0x63, and the byte cast keeps the low 8 bits.
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int value = sbox[index] & 0xff;
                    int product = value << 1 ^ (value >>> 7) * 283;
                    // Packs, from low byte to high, 2·s, s, s and 3·s, which is one column of the
                    // mix step applied to S-box output s; product is s doubled and reduced by 283.
                    int column = ((value ^ product) << 24 ^ value << 16 ^ value << 8 ^ product) & ~0;
                    table0[index] = column;
                    // table1 to table3 hold the same word rotated left by 8, 16 and 24 bits,
                    // because >>> -8 is >>> 24. That gives one table per input byte position in
                    // the round.
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                int roundConstant = 1;
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = roundConstant;
                    // Round constants start at 1 and double in GF(2^8): 1, 2, 4 up to 0x80, then
                    // 0x1B and 0x36. Only the first ten are read with a 16-byte key.
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                tableFailure = e;
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyFailure = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception previousFailure = keyFailure;
                    Exception lastFailure = previousFailure;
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
                    keyFailure = e;
                }
            }
        } finally {
            // The finally block fills the second half of the key even if the try around the first
            // half fails, so all 16 bytes are always written.
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        int keyWords = 4;
        // Four 32-bit key words give ten rounds, and roundKeys holds (10 + 1) × 4 = 44 words.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int scheduleState = 0;
        Exception scheduleFailure = null;
        schedule: while (true) {
            if (scheduleState != 0) {
                Exception lastFailure = scheduleFailure;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                scheduleState += 3;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception e) {
                scheduleFailure = e;
                continue;
            }
            load: while (true) {
                int loadState = 0;
                Exception loadFailure = null;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState += 3;
                                // The key is read four bytes at a time as little-endian words.
                                // Each pass of the load loop stores one word and re-enters. Once
                                // byteIndex reaches 16, control falls through to the expansion
                                // below, which then leaves the load loop.
                                if (byteIndex < 16) {
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception e) {
                                loadFailure = e;
                                continue;
                            }
                        } else {
                            Exception lastLoadFailure = loadFailure;
                        }
                        // + binds tighter than <<, so total is (10 + 1) << 2 = 44 words.
                        int total = rounds + 1 << 2;
                        for (int index = keyWords; index < total; index++) {
                            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                // Every fourth word is rotated by 8, passed through the S-box and
                                // XORed with the next round constant. For index 4 that is
                                // roundConstants[0].
                                temp = subWord(sbox, sync(temp, 8)) ^ roundConstants[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            // Each new word is the word keyWords positions back XORed with temp.
                            // The (i >> 2) * 4 + (i & 3) form is the same as index i.
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception e) {
                    scheduleFailure = e;
                    continue schedule;
                }
            }
            break;
        }
        // These four words are XORed with the caller hash to form the first cipher input block.
        int[] seed = new int[4];
        seed[0] = 0;
        seed[1] = 0;
        seed[2] = 0;
        seed[3] = 0;
        // Eight slots match the layout in the comment on tables. Slot 7 stays empty here until
        // getEnabled fills it just below.
        Object[] built = new Object[8];
        built[0] = sbox;
        built[1] = table0;
        built[2] = table1;
        built[3] = table2;
        built[4] = table3;
        built[5] = roundKeys;
        built[6] = seed;
        tables = built;
        getEnabled();
    }

    // Locates the stack frame whose class and method names match the expected hash
    private static final void getEnabled() {
        int spareCounter = 0;
        int spareOffset = 0;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception lastFailure = failure;
                // If the stack walk throws, depth 3 is stored instead.
                tables[7] = 3;
                return;
            }
            try {
                state = 2;
                // Walks the stack from depth 1 and stores, in tables[7], the first depth whose
                // class name followed by method name has hashCode equal to expectedHash. decrypt
                // later reads the frame at that same depth from its own stack.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int expectedHash = 499529003;
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    Exception appendFailure = null;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                Exception previousFailure = appendFailure;
                                Exception lastAppendFailure = previousFailure;
                                // If building a frame's name fails, depth 4 is stored, but the
                                // hash check in finally still runs afterwards and can overwrite
                                // it.
                                tables[7] = 4;
                                break;
                            }
                            try {
                                appendState = 2;
                                builder = builder.append(stackTrace[depth].getClassName())
                                        .append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendFailure = e;
                            }
                        }
                    } finally {
                        // The check sits in finally, so it runs for every frame whether or not
                        // appending succeeded, and a match ends the search at once.
                        if (builder.toString().hashCode() == expectedHash) {
                            tables[7] = depth;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return;
        }
    }

    // Decodes the string with a keystream seeded from the calling class and method names
    static final String decrypt(String encoded) {
        int spareCounter = 0;
        int spareOffset = 0;
        // Tables are built only on the first call; later calls go straight to the stack lookup.
        if (tables == null) {
            initTables();
        }
        // The frame is taken from decrypt's own stack at the stored depth. The key block therefore
        // depends on that frame's class and method names, and the same encoded text decodes
        // differently when that frame is different.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        // All four block words start from the same hash, each XORed with its own seed word.
        int block0 = hashCode ^ seed[0];
        int block1 = hashCode ^ seed[1];
        int block2 = hashCode ^ seed[2];
        int block3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // The characters are decoded in place in this copy, which becomes the returned string.
        char[] chars = encoded.toCharArray();
        int outerState = 0;
        Exception outerFailure = null;
        while (true) {
            if (outerState == 0) {
                try {
                    outerState = 1;
                    int length = chars.length;
                    int position = 0;
                    while (position < length) {
                        // Every eight characters the keystream block is advanced
                        if (position % 8 == 0) {
                            int spare0 = 0;
                            int spare1 = 0;
                            int spare2 = 0;
                            int spare3 = 0;
                            // Initial whitening with round-key words 0 to 3 before the table
                            // rounds.
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int next;
                            // Each pass does two full rounds and round grows by 8: passes at 4,
                            // 12, 20 and 28 cover eight rounds with key words 4 to 35. The loop
                            // exits with round equal to 36 for the ninth round below.
                            for (round = 4; round < 36; round = next + 4) {
                                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                        ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                        ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                        ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                        ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                        ^ roundKeys[next];
                                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                        ^ roundKeys[next + 1];
                                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                        ^ roundKeys[next + 2];
                                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int last = round + 4;
                            // The tenth round uses the plain S-box with no column mixing and key
                            // words 40 to 43. The result replaces the block, so each block of
                            // keystream is the encryption of the one before, chained every eight
                            // characters.
                            block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
                            block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                            block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                            block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int charState = 0;
                        Exception charFailure = null;
                        while (true) {
                            if (charState == 0) {
                                try {
                                    charState = 3;
                                    // Each 32-bit block word gives two 16-bit masks, high half
                                    // first. With block0 = 0x12345678, character 0 is XORed with
                                    // 0x1234 and character 1 with 0x5678, and so on through block3
                                    // at position 7. The char cast keeps only the low 16 bits.
                                    switch (position % 8) {
                                        case 0:
                                            chars[position] = (char) (block0 >> 16 ^ chars[position]);
                                            break;
                                        case 1:
                                            chars[position] = (char) (block0 ^ chars[position]);
                                            break;
                                        case 2:
                                            chars[position] = (char) (block1 >> 16 ^ chars[position]);
                                            break;
                                        case 3:
                                            chars[position] = (char) (block1 ^ chars[position]);
                                            break;
                                        case 4:
                                            chars[position] = (char) (block2 >> 16 ^ chars[position]);
                                            break;
                                        case 5:
                                            chars[position] = (char) (block2 ^ chars[position]);
                                            break;
                                        case 6:
                                            chars[position] = (char) (block3 >> 16 ^ chars[position]);
                                            break;
                                        case 7:
                                            chars[position] = (char) (block3 ^ chars[position]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    charFailure = e;
                                    continue;
                                }
                            } else {
                                Exception lastCharFailure = charFailure;
                            }
                            // position advances only after its character has been XORed, so the
                            // next multiple of eight triggers a fresh block.
                            position++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    outerFailure = e;
                    continue;
                }
            } else {
                Exception lastFailure = outerFailure;
            }
            // Because decoding is a plain XOR, running decrypt again on the output with the same
            // caller frame and tables would give back the input.
            return new String(chars);
        }
    }
}
