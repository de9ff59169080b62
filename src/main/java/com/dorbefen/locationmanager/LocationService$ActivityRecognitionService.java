/*
 * Produces strings by XORing each char with a keystream from an AES-128-style block cipher run in
 * output-feedback fashion. The first call to l builds the s-box, four round lookup tables, the 44
 * expanded round-key words and a seed into the static tables array, then has onDestroy record a
 * stack depth found by hashing frame names; later calls reuse that array. Each call to l hashes
 * the class and method name of the frame at the recorded depth, mixes that hash into the seed to
 * form a 128-bit state, and encrypts the state once per eight chars. Because XOR is its own
 * inverse, running l twice with the same frame hash restores the input.
 */
package com.dorbefen.locationmanager;

/**
 * Holds only static members; tables is assigned only in s20335, and l calls s20335 only while
 * tables is null.
 */
public class LocationService$ActivityRecognitionService
{
    // [0] s-box, [1..4] round tables, [5] round keys, [6] seed, [7] stack depth of the caller frame
    private static Object[] tables;

    private static final int rotateRight(int value, int distance)
    {
        int unused = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0)
        {
            int step = 3;
            // Java uses only the low five bits of a shift count, so << -distance acts as << (32 -
            // distance); for distance 8, 0x11223344 becomes 0x44112233. In the little-endian words
            // built by the key schedule this moves the lowest byte to the top, which is the byte
            // rotation of the AES key schedule.
            result = value >>> distance | value << -distance;
        }
        else
        {
            Object marker = null;
            int step = 0;
            if (step == 0)
            {
                step++;
                result = original + mixed;
            }
            else
            {
                Object other = null;
            }
        }
        return result;
    }

    // Runs each byte of the word through the s-box.
    private static final int substituteWord(byte[] sbox, int word)
    {
        int unused = 0;
        int result = sbox[14] << 16;
        int attempt = 0;
        Exception failure = null;
        while (true)
        {
            if (attempt != 0)
            {
                Exception previous = failure;
                int retry = 0;
                Exception retryFailure = null;
                while (retry == 0)
                {
                    try
                    {
                        retry = 2;
                        return sbox[word & 0x7f] >> 8;
                    }
                    catch (Exception e)
                    {
                        retryFailure = e;
                    }
                }
                Exception last = retryFailure;
                return result;
            }
            try
            {
                attempt = 3;
                // Looks up each of the four bytes, lowest first, and puts the result back at the
                // same byte position. The lower three lookups are masked with 0xff so a negative
                // byte does not sign-extend into higher bits; the top one needs no mask because <<
                // 24 discards those bits. For example, word 0x00000001 gives sbox[1] in the low
                // byte and sbox[0] in the other three.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            }
            catch (Exception e)
            {
                failure = e;
            }
        }
    }

    // Builds the s-box, round tables and round keys.
    private static final void s20335()
    {
        int first = 0;
        int second = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] encTable0 = new int[256];
        int[] encTable1 = new int[256];
        int[] encTable2 = new int[256];
        int[] encTable3 = new int[256];
        int[] roundConstants = new int[30];
        long limit = Long.MAX_VALUE;
        int power = 1;
        // Fills powers so that powers[i] is 3 raised to i in the AES byte field: each step XORs
        // the value with its doubling, and a carry out of bit 7 is folded back by XOR with 283,
        // keeping the value within 8 bits. The sequence starts 1, 3, 5, 15 and repeats after 255
        // steps.
        for (int index = 0; index < 256; index++)
        {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its s-box entry is set directly; the loop below
        // fills the other 255 entries.
        sbox[0] = 99;
        int attempt = 0;
        Exception failure = null;
        while (true)
        {
            if (attempt != 0)
            {
                Exception previous = failure;
                break;
            }
            try
            {
                attempt = 2;
                for (int index = 0; index < 255; index++)
                {
                    // Since powers[index] is 3 to the index, powers[255 - index] is its inverse;
                    // for index 1 the value 3 is paired with powers[254].
                    int inverse = powers[255 - index];
                    int doubled = inverse | inverse << 8;
                    // Holding the inverse twice in 16 bits makes right shifts by 4, 5, 6 and 7 act
                    // as 8-bit left rotations by 4, 3, 2 and 1; XORing those with the byte and
                    // 0x63 is the AES affine step, and the cast keeps the low 8 bits.
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++)
                {
                    int value = sbox[index] & 0xff;
                    // times2 is the s-box output doubled in the field, reduced the same way as in
                    // the powers loop.
                    int times2 = value << 1 ^ (value >>> 7) * 283;
                    // Packs the mixed column for this s-box output with bytes, lowest first, 2s,
                    // s, s and 3s. encTable1..3 hold the same column rotated left by 8, 16 and 24
                    // (>>> -8 acts as >>> 24), so a round can look up each state byte in the table
                    // for its byte position.
                    int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
                    encTable0[index] = column;
                    encTable1[index] = column << 8 | column >>> -8;
                    encTable2[index] = column << 16 | column >>> -16;
                    encTable3[index] = column << 24 | column >>> -24;
                }
                // Round constants start at 1 and double in the field: 1, 2, 4 up to 128, then 27
                // once the carry is folded in. The key schedule reads only the first ten, one for
                // each of indexes 4, 8 up to 40.
                int constant = 1;
                for (int index = 0; index < 30; index++)
                {
                    roundConstants[index] = constant;
                    constant = constant << 1 ^ (constant >>> 7) * 283;
                }
            }
            catch (Exception e)
            {
                failure = e;
                continue;
            }
            break;
        }

        // cipher key
        byte[] key = new byte[16];
        int keyAttempt = 0;
        Exception keyFailure = null;
        try
        {
            while (true)
            {
                if (keyAttempt != 0)
                {
                    Exception previous = keyFailure;
                    Exception last = previous;
                    break;
                }
                try
                {
                    keyAttempt++;
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                }
                catch (Exception e)
                {
                    keyFailure = e;
                }
            }
        }
        finally
        {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }

        // Sixteen key bytes give four key words and ten rounds, so roundKeys holds (10 + 1) * 4 =
        // 44 words: four for the initial XOR and four per round.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int scheduleAttempt = 0;
        Exception scheduleFailure = null;
        schedule: while (true)
        {
            if (scheduleAttempt != 0)
            {
                Exception previous = scheduleFailure;
                break;
            }
            int wordIndex;
            int byteIndex;
            try
            {
                scheduleAttempt += 3;
                wordIndex = 0;
                byteIndex = 0;
            }
            catch (Exception e)
            {
                scheduleFailure = e;
                continue;
            }
            expand: while (true)
            {
                int loadAttempt = 0;
                Exception loadFailure = null;
                try
                {
                    while (true)
                    {
                        if (loadAttempt == 0)
                        {
                            try
                            {
                                loadAttempt += 3;
                                // Load the key one little-endian word at a time.
                                if (byteIndex < 16)
                                {
                                    // Each pass through the expand loop stores one word into
                                    // roundKeys[0..3], with byte byteIndex lowest, then breaks the
                                    // inner loop so expand starts a new pass. Once byteIndex
                                    // reaches 16 the test fails, and control falls through to the
                                    // expansion below.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            }
                            catch (Exception e)
                            {
                                loadFailure = e;
                                continue;
                            }
                        }
                        else
                        {
                            Exception previous = loadFailure;
                        }
                        int total = rounds + 1 << 2;
                        // Expands words 4 to 43: each word is the word four places back XORed with
                        // temp, which starts as the previous word. At every fourth index temp is
                        // first rotated, run through the s-box and XORed with a round constant;
                        // index 4 uses rotateRight(word 3, 8) and roundConstants[0]. The form (i
                        // >> 2) * 4 + (i & 3) equals i, so the words sit in order.
                        for (int index = keyWords; index < total; index++)
                        {
                            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0)
                            {
                                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[index / keyWords - 1];
                            }
                            else if (keyWords > 6 && index % keyWords == 4)
                            {
                                temp = substituteWord(sbox, temp);
                            }
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break expand;
                    }
                }
                catch (Exception e)
                {
                    scheduleFailure = e;
                    continue schedule;
                }
            }
            break;
        }

        int[] seed = new int[4];
        seed[0] = 0;
        seed[1] = 0;
        seed[2] = 0;
        seed[3] = 0;

        // Slot 7 stays empty here; onDestroy writes the depth into it.
        Object[] built = new Object[8];
        built[0] = sbox;
        built[1] = encTable0;
        built[2] = encTable1;
        built[3] = encTable2;
        built[4] = encTable3;
        built[5] = roundKeys;
        built[6] = seed;
        // tables must be published before onDestroy runs, because onDestroy writes slot 7 through
        // this static field.
        tables = built;
        onDestroy();
    }

    // Finds the stack depth of the frame whose class and method name match the expected hash.
    private static final void onDestroy()
    {
        int first = 0;
        int second = 0;
        int attempt = 0;
        Exception failure = null;
        while (true)
        {
            if (attempt != 0)
            {
                Exception previous = failure;
                // Reached only after the outer try caught an exception, and stores 3 as the depth.
                tables[7] = 3;
                return;
            }
            try
            {
                attempt = 2;
                // The search starts at depth 1 and stops at the first frame whose class name
                // followed by its method name hashes to expectedHash. The trace taken here
                // includes onDestroy, s20335 and l, and these frames count toward the depth.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int expectedHash = 29036039;
                for (int depth = 1; depth < length; depth++)
                {
                    StringBuilder builder = new StringBuilder();
                    int appendAttempt = 0;
                    Exception appendFailure = null;
                    try
                    {
                        while (true)
                        {
                            if (appendAttempt != 0)
                            {
                                Exception previous = appendFailure;
                                Exception last = previous;
                                tables[7] = 4;
                                break;
                            }
                            try
                            {
                                appendAttempt = 2;
                                builder = builder.append(stackTrace[depth].getClassName())
                                        .append(stackTrace[depth].getMethodName());
                                break;
                            }
                            catch (Exception e)
                            {
                                appendFailure = e;
                            }
                        }
                    }
                    finally
                    {
                        // The check sits in finally so it runs after each append attempt, even one
                        // that failed and stored 4; a match overwrites tables[7] with that depth
                        // and returns at once.
                        if (builder.toString().hashCode() == expectedHash)
                        {
                            tables[7] = depth;
                            return;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                failure = e;
                continue;
            }
            // When no frame matches, the method returns without writing tables[7].
            return;
        }
    }

    // XORs the string with a keystream seeded by the calling frame's class and method name.
    static final String l(String s)
    {
        int first = 0;
        int second = 0;
        // Only the first call builds the tables; later calls reuse them.
        if (tables == null)
        {
            s20335();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The keystream depends on this hash: the class name and method name of the frame found at
        // index tables[7] in this trace, joined with no separator. Any other class or method name
        // at that index gives a different keystream.
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        // Each state word is the same hash XORed with one seed word, giving the 128-bit block that
        // is encrypted first.
        int state0 = hashCode ^ seed[0];
        int state1 = hashCode ^ seed[1];
        int state2 = hashCode ^ seed[2];
        int state3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] encTable0 = (int[]) tables[1];
        int[] encTable1 = (int[]) tables[2];
        int[] encTable2 = (int[]) tables[3];
        int[] encTable3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // toCharArray returns a new array, so s is not changed; a null s throws
        // NullPointerException here.
        char[] chars = s.toCharArray();
        int attempt = 0;
        Exception failure = null;
        while (true)
        {
            if (attempt == 0)
            {
                try
                {
                    attempt = 1;
                    int length = chars.length;
                    int index = 0;
                    while (index < length)
                    {
                        // Encrypt the state to get the next 8 characters of keystream.
                        if (index % 8 == 0)
                        {
                            int out0 = 0;
                            int out1 = 0;
                            int out2 = 0;
                            int out3 = 0;
                            // Initial XOR with round-key words 0 to 3.
                            int b0 = state0 ^ roundKeys[0];
                            int b1 = state1 ^ roundKeys[1];
                            int b2 = state2 ^ roundKeys[2];
                            int b3 = state3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each pass does two full rounds, with round keys at round and round +
                            // 4. Passes at 4, 12, 20 and 28 cover rounds 1 to 8 and leave round at
                            // 36 when the loop ends.
                            for (round = 4; round < 36; round = nextRound + 4)
                            {
                                // Each output word takes byte 0 of one input word, byte 1 of the
                                // next and so on, wrapping around, which selects the row-shift
                                // positions. Each table lookup supplies substitution and column
                                // mixing in one step, and the unsigned >>> 24 needs no mask.
                                int t0 = encTable0[b0 & 0xff] ^ encTable1[b1 >> 8 & 0xff] ^ encTable2[b2 >> 16 & 0xff]
                                        ^ encTable3[b3 >>> 24] ^ roundKeys[round];
                                int t1 = encTable0[b1 & 0xff] ^ encTable1[b2 >> 8 & 0xff] ^ encTable2[b3 >> 16 & 0xff]
                                        ^ encTable3[b0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = encTable0[b2 & 0xff] ^ encTable1[b3 >> 8 & 0xff] ^ encTable2[b0 >> 16 & 0xff]
                                        ^ encTable3[b1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = encTable0[b3 & 0xff] ^ encTable1[b0 >> 8 & 0xff] ^ encTable2[b1 >> 16 & 0xff]
                                        ^ encTable3[b2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                b0 = encTable0[t0 & 0xff] ^ encTable1[t1 >> 8 & 0xff] ^ encTable2[t2 >> 16 & 0xff] ^ encTable3[t3 >>> 24]
                                        ^ roundKeys[nextRound];
                                b1 = encTable0[t1 & 0xff] ^ encTable1[t2 >> 8 & 0xff] ^ encTable2[t3 >> 16 & 0xff] ^ encTable3[t0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                b2 = encTable0[t2 & 0xff] ^ encTable1[t3 >> 8 & 0xff] ^ encTable2[t0 >> 16 & 0xff] ^ encTable3[t1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                b3 = encTable0[t3 & 0xff] ^ encTable1[t0 >> 8 & 0xff] ^ encTable2[t1 >> 16 & 0xff] ^ encTable3[t2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            // Round 9, with round-key words 36 to 39.
                            int t0 = encTable0[b0 & 0xff] ^ encTable1[b1 >> 8 & 0xff] ^ encTable2[b2 >> 16 & 0xff] ^ encTable3[b3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = encTable0[b1 & 0xff] ^ encTable1[b2 >> 8 & 0xff] ^ encTable2[b3 >> 16 & 0xff] ^ encTable3[b0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = encTable0[b2 & 0xff] ^ encTable1[b3 >> 8 & 0xff] ^ encTable2[b0 >> 16 & 0xff] ^ encTable3[b1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = encTable0[b3 & 0xff] ^ encTable1[b0 >> 8 & 0xff] ^ encTable2[b1 >> 16 & 0xff] ^ encTable3[b2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int lastRound = round + 4;
                            // The last round uses the bare s-box because it has no column mixing,
                            // then XORs words 40 to 43. The output replaces the state and is
                            // encrypted again for the next eight chars, so blocks chain with no
                            // counter.
                            state0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            state1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            state2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            state3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int xorAttempt = 0;
                        Exception xorFailure = null;
                        while (true)
                        {
                            if (xorAttempt == 0)
                            {
                                try
                                {
                                    xorAttempt = 3;
                                    // Each block's four words supply 16 bits per char: the high
                                    // half and then the low half of state0, state1, state2 and
                                    // state3. Index 9 gives 9 % 8 = 1, so it uses the low 16 bits
                                    // of state0 from the block made when index reached 8.
                                    switch (index % 8)
                                    {
                                        case 0:
                                            // The arithmetic shift may fill the top with sign
                                            // bits, but the cast to char keeps only the low 16
                                            // bits.
                                            chars[index] = (char) (state0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (state0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (state1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (state1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (state2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (state2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (state3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (state3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                catch (Exception e)
                                {
                                    xorFailure = e;
                                    continue;
                                }
                            }
                            else
                            {
                                Exception previous = xorFailure;
                            }
                            index++;
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    failure = e;
                    continue;
                }
            }
            else
            {
                Exception previous = failure;
            }
            // Builds a new String from the XORed array; XORing again with the same keystream
            // restores the input.
            return new String(chars);
        }
    }
}
