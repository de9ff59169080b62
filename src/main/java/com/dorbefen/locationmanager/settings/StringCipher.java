/*
 * Turns an encoded string back into text, or text into an encoded string, by XORing each char with
 * a keystream from a table-driven AES-style cipher. All cipher material lives in the static
 * cipherState array. initTables fills that array lazily on the first decrypt and then has
 * locateCallerIndex add a stack-frame index. decrypt hashes the class and method name at that
 * index, combines the hash with the nonce into a starting block, and encrypts that block
 * repeatedly to get eight chars of keystream per block. The same input therefore gives different
 * output depending on which frame sits at the recorded depth.
 */
package com.dorbefen.locationmanager.settings;

public class StringCipher
{
  /**
   * The slots are: S-box at 0, the four round tables at 1 to 4, the 44 round-key words at 5, the
   * nonce at 6, and at 7 an Integer frame index set by locateCallerIndex. A null value means setup
   * has not run yet.
   */
  private static Object[] cipherState;

  private static final int rotateRight(int value, int distance)
  {
    int marker = 0;
    int original = value;
    int result = distance;
    int mixed = result + original >> 24;
    if (0 == 0)
    {
      int branch = 3;
      // Shift distances are taken mod 32, so value << -distance equals value << (32 - distance).
      // With distance 8, bits 0..7 end up in bits 24..31: a byte rotation to the right.
      result = value >>> distance | value << -distance;
    }
    else
    {
      Object ignored = null;
      int branch = 0;
      if (branch == 0)
      {
        branch++;
        result = original + mixed;
      }
      else
      {
        Object other = null;
      }
    }
    return result;
  }

  // Substitutes each byte of the word through the S-box.
  private static final int subWord(byte[] sbox, int word)
  {
    int marker = 0;
    int result = sbox[14] << 16;
    int attempt = 0;
    Exception failure = null;
    while (true)
    {
      if (attempt != 0)
      {
        Exception lastError = failure;
        int fallbackAttempt = 0;
        Exception fallbackError = null;
        while (fallbackAttempt == 0)
        {
          try
          {
            fallbackAttempt = 2;
            return sbox[word & 0x7f] >> 8;
          }
          catch (Exception error)
          {
            fallbackError = error;
          }
        }
        Exception reported = fallbackError;
        return result;
      }
      try
      {
        attempt = 3;
        // The four bytes are substituted independently and stay in their positions. The lower
        // three are masked so a negative table byte cannot smear ones into higher bytes, while <<
        // 24 on the top byte discards the extension bits anyway.
        result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
            | sbox[word >> 24 & 0xff] << 24;
        return result;
      }
      catch (Exception error)
      {
        failure = error;
      }
    }
  }

  // Builds the S-box, round tables and key schedule, then stores them in cipherState.
  private static final void initTables()
  {
    int marker = 0;
    int markerFlag = 0;
    int[] powers = new int[256];
    byte[] sbox = new byte[256];
    int[] table0 = new int[256];
    int[] table1 = new int[256];
    int[] table2 = new int[256];
    int[] table3 = new int[256];
    int[] roundConstants = new int[30];
    long maxValue = Long.MAX_VALUE;
    // XORing power with its doubled value multiplies by 3 in GF(2^8). (power >>> 7) * 283 is
    // nonzero only when bit 7 was set and then cancels bit 8, so every entry stays below 256. The
    // sequence starts 1, 3, 5, 15.
    int power = 1;
    for (int index = 0; index < 256; index++)
    {
      powers[index] = power;
      power ^= power << 1 ^ (power >>> 7) * 283;
    }
    // Zero is never a power and has no inverse, so its S-box entry cannot come from the loop that
    // follows and is assigned here.
    sbox[0] = 99;
    int tablesAttempt = 0;
    Exception tablesError = null;
    while (true)
    {
      if (tablesAttempt != 0)
      {
        Exception lastError = tablesError;
        break;
      }
      try
      {
        tablesAttempt = 2;
        for (int index = 0; index < 255; index++)
        {
          // Since the powers repeat every 255 steps, index and 255 - index give inverse elements.
          // Duplicating the byte into the next eight bits turns the right shifts by 4..7 into
          // rotations by 4..1, and the cast to byte drops everything above bit 7.
          int value = powers[255 - index];
          int repeated = value | value << 8;
          sbox[powers[index]] = (byte) (repeated ^ (repeated >> 4 ^ repeated >> 5 ^ repeated >> 6 ^ repeated >> 7) ^ 0x63);
        }
        for (int index = 0; index < 256; index++)
        {
          // value is S[index], doubled is 2·S and value ^ doubled is 3·S in GF(2^8). The column
          // holds 2S, S, S, 3S from byte 0 to byte 3. Tables 1 to 3 are that word rotated left by
          // one, two and three bytes.
          int value = sbox[index] & 0xff;
          int doubled = value << 1 ^ (value >>> 7) * 283;
          int column = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
          table0[index] = column;
          table1[index] = column << 8 | column >>> -8;
          table2[index] = column << 16 | column >>> -16;
          table3[index] = column << 24 | column >>> -24;
        }
        // This produces 1, 2, 4, ..., 0x80, 0x1B, 0x36 by repeated doubling. Only the first ten
        // are read, as word / 4 - 1 for words 4 to 43.
        int constant = 1;
        for (int index = 0; index < 30; index++)
        {
          roundConstants[index] = constant;
          constant = constant << 1 ^ (constant >>> 7) * 283;
        }
      }
      catch (Exception error)
      {
        tablesError = error;
        continue;
      }
      break;
    }
    byte[] key = new byte[16];
    int keyAttempt = 0;
    Exception keyError = null;
    try
    {
      while (true)
      {
        if (keyAttempt != 0)
        {
          Exception lastError = keyError;
          Exception reported = lastError;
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
        catch (Exception error)
        {
          keyError = error;
        }
      }
    }
    finally
    {
      // The finally block guarantees that bytes 8 to 15 are written even if filling the first half
      // exits through an exception.
      key[8] = 0;
      key[9] = 0;
      key[10] = 0;
      key[11] = 0;
      key[12] = 0;
      key[13] = 0;
      key[14] = 0;
      key[15] = 0;
    }
    // rounds = keyWords + 6 gives 10 for a four-word key. roundKeys then needs 4 * (10 + 1) = 44
    // words.
    int keyWords = 4;
    int rounds = keyWords + 6;
    int[] roundKeys = new int[(rounds + 1) * 4];
    int scheduleAttempt = 0;
    Exception scheduleError = null;
    schedule: while (true)
    {
      if (scheduleAttempt != 0)
      {
        Exception lastError = scheduleError;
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
      catch (Exception error)
      {
        scheduleError = error;
        continue;
      }
      load: while (true)
      {
        int loadAttempt = 0;
        Exception loadError = null;
        try
        {
          while (true)
          {
            if (loadAttempt == 0)
            {
              try
              {
                loadAttempt += 3;
                // Each time round the load loop, this stores one little-endian key word and breaks
                // back to load. After four words byteIndex is 16, the condition fails and
                // execution reaches the expansion loop, which ends with break load.
                if (byteIndex < 16)
                {
                  roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                      | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                  byteIndex += 4;
                  wordIndex++;
                  break;
                }
              }
              catch (Exception error)
              {
                loadError = error;
                continue;
              }
            }
            else
            {
              Exception lastError = loadError;
            }
            int totalWords = rounds + 1 << 2;
            // The loop fills words 4 through 43, that is (10 + 1) << 2 words in all, each from
            // words already computed.
            for (int word = keyWords; word < totalWords; word++)
            {
              // Words at multiples of four use the previous word rotated one byte, passed through
              // the S-box and XORed with a round constant. Word 8, for example, uses
              // roundConstants[1]. Every word is then XORed with the word four places back. The
              // keyWords > 6 case never fires here.
              int temp = roundKeys[(word - 1 >> 2) * 4 + (word - 1 & 3)];
              if (word % keyWords == 0)
              {
                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[word / keyWords - 1];
              }
              else if (keyWords > 6 && word % keyWords == 4)
              {
                temp = subWord(sbox, temp);
              }
              roundKeys[(word >> 2) * 4 + (word & 3)] = roundKeys[(word - keyWords >> 2) * 4 + (word - keyWords & 3)] ^ temp;
            }
            break load;
          }
        }
        catch (Exception error)
        {
          scheduleError = error;
          continue schedule;
        }
      }
      break;
    }
    int[] nonce = new int[4];
    nonce[0] = 0;
    nonce[1] = 0;
    nonce[2] = 0;
    nonce[3] = 0;
    Object[] state = new Object[8];
    state[0] = sbox;
    state[1] = table0;
    state[2] = table1;
    state[3] = table2;
    state[4] = table3;
    state[5] = roundKeys;
    state[6] = nonce;
    // The state is stored first because locateCallerIndex writes its result into slot 7 of this
    // same array.
    StringCipher.cipherState = state;
    locateCallerIndex();
  }

  // Stores in cipherState[7] the stack depth of the frame whose class and method name match the expected hash.
  private static final void locateCallerIndex()
  {
    int marker = 0;
    int markerFlag = 0;
    int attempt = 0;
    Exception failure = null;
    while (true)
    {
      if (attempt != 0)
      {
        Exception lastError = failure;
        // This fallback runs only when the stack scan raised an exception; it fixes the index at
        // 3.
        StringCipher.cipherState[7] = 3;
        return;
      }
      try
      {
        attempt = 2;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int length = stackTrace.length;
        int targetHash = 552140842;
        // Scanning starts at frame 1. The first frame whose class name plus method name hashes to
        // targetHash has its boxed index stored in slot 7. If none matches, slot 7 keeps its
        // previous value.
        for (int frame = 1; frame < length; frame++)
        {
          StringBuilder builder = new StringBuilder();
          int appendAttempt = 0;
          Exception appendError = null;
          try
          {
            while (true)
            {
              if (appendAttempt != 0)
              {
                Exception lastError = appendError;
                Exception reported = lastError;
                // This runs only when appending the names threw. Even then, the finally block
                // below checks the builder's contents.
                StringCipher.cipherState[7] = 4;
                break;
              }
              try
              {
                appendAttempt = 2;
                builder = builder.append(stackTrace[frame].getClassName())
                    .append(stackTrace[frame].getMethodName());
                break;
              }
              catch (Exception error)
              {
                appendError = error;
              }
            }
          }
          finally
          {
            // Being in finally, this comparison happens for every frame reached, including one
            // whose append failed.
            if (builder.toString().hashCode() == targetHash)
            {
              StringCipher.cipherState[7] = frame;
              return;
            }
          }
        }
      }
      catch (Exception error)
      {
        failure = error;
        continue;
      }
      return;
    }
  }

  // XORs the characters with a keystream derived from the calling frame's class and method name.
  static final String decrypt(String s)
  {
    int marker = 0;
    int markerFlag = 0;
    if (StringCipher.cipherState == null)
    {
      initTables();
    }
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    // The stored depth is applied directly to this method's own stack trace. The resulting hash is
    // XORed with each nonce word to seed the four block words. A null s fails at toCharArray.
    int callerHash = (stackTrace[((Integer) StringCipher.cipherState[7]).intValue()].getClassName()
        + stackTrace[((Integer) StringCipher.cipherState[7]).intValue()].getMethodName()).hashCode();
    int[] nonce = (int[]) StringCipher.cipherState[6];
    int block0 = callerHash ^ nonce[0];
    int block1 = callerHash ^ nonce[1];
    int block2 = callerHash ^ nonce[2];
    int block3 = callerHash ^ nonce[3];
    int[] roundKeys = (int[]) StringCipher.cipherState[5];
    int[] table0 = (int[]) StringCipher.cipherState[1];
    int[] table1 = (int[]) StringCipher.cipherState[2];
    int[] table2 = (int[]) StringCipher.cipherState[3];
    int[] table3 = (int[]) StringCipher.cipherState[4];
    byte[] sbox = (byte[]) StringCipher.cipherState[0];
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
          int position = 0;
          // With an empty string the loop never runs and the result is a new empty string.
          while (position < length)
          {
            // Each block supplies eight chars of keystream, so it is refreshed at positions 0, 8,
            // 16 and so on. Each new block is the encryption of the previous one, not of a
            // counter.
            if (position % 8 == 0)
            {
              int padding0 = 0;
              int padding1 = 0;
              int padding2 = 0;
              int padding3 = 0;
              int state0 = block0 ^ roundKeys[0];
              int state1 = block1 ^ roundKeys[1];
              int state2 = block2 ^ roundKeys[2];
              int state3 = block3 ^ roundKeys[3];
              int round;
              int nextRound;
              // Each iteration performs two table rounds, using key words round..round+3 and then
              // round+4..round+7. round steps 4, 12, 20, 28 and leaves at 36, after eight rounds.
              for (round = 4; round < 36; round = nextRound + 4)
              {
                int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                    ^ table3[state3 >>> 24] ^ roundKeys[round];
                int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                    ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                    ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                    ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                nextRound = round + 4;
                state0 = table0[mixed0 & 0xff] ^ table1[mixed1 >> 8 & 0xff] ^ table2[mixed2 >> 16 & 0xff] ^ table3[mixed3 >>> 24]
                    ^ roundKeys[nextRound];
                state1 = table0[mixed1 & 0xff] ^ table1[mixed2 >> 8 & 0xff] ^ table2[mixed3 >> 16 & 0xff] ^ table3[mixed0 >>> 24]
                    ^ roundKeys[nextRound + 1];
                state2 = table0[mixed2 & 0xff] ^ table1[mixed3 >> 8 & 0xff] ^ table2[mixed0 >> 16 & 0xff] ^ table3[mixed1 >>> 24]
                    ^ roundKeys[nextRound + 2];
                state3 = table0[mixed3 & 0xff] ^ table1[mixed0 >> 8 & 0xff] ^ table2[mixed1 >> 16 & 0xff] ^ table3[mixed2 >>> 24]
                    ^ roundKeys[nextRound + 3];
              }
              // One more table round uses keys 36 to 39. The last round uses only S-box lookups
              // plus keys 40 to 43 and writes the output block.
              int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff] ^ table3[state3 >>> 24]
                  ^ roundKeys[round];
              int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff] ^ table3[state0 >>> 24]
                  ^ roundKeys[round + 1];
              int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff] ^ table3[state1 >>> 24]
                  ^ roundKeys[round + 2];
              int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff] ^ table3[state2 >>> 24]
                  ^ roundKeys[round + 3];
              int lastRound = round + 4;
              block0 = sbox[mixed0 & 0xff] & 0xff ^ (sbox[mixed1 >> 8 & 0xff] & 0xff) << 8
                  ^ (sbox[mixed2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
              block1 = sbox[mixed1 & 0xff] & 0xff ^ (sbox[mixed2 >> 8 & 0xff] & 0xff) << 8
                  ^ (sbox[mixed3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
              block2 = sbox[mixed2 & 0xff] & 0xff ^ (sbox[mixed3 >> 8 & 0xff] & 0xff) << 8
                  ^ (sbox[mixed0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
              block3 = sbox[mixed3 & 0xff] & 0xff ^ (sbox[mixed0 >> 8 & 0xff] & 0xff) << 8
                  ^ (sbox[mixed1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
            }
            int xorAttempt = 0;
            Exception xorError = null;
            while (true)
            {
              if (xorAttempt == 0)
              {
                try
                {
                  xorAttempt = 3;
                  // Position p uses word p % 8 / 2 of the block: the high half when p is even and
                  // the low half when p is odd. For example, position 6 XORs with block3 >> 16.
                  // The char cast keeps 16 bits, and repeating the XOR restores the original char.
                  switch (position % 8)
                  {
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
                }
                catch (Exception error)
                {
                  xorError = error;
                  continue;
                }
              }
              else
              {
                Exception lastError = xorError;
              }
              position++;
              break;
            }
          }
        }
        catch (Exception error)
        {
          failure = error;
          continue;
        }
      }
      else
      {
        Exception lastError = failure;
      }
      // The argument is left as it was, since only its char copy was changed before building the
      // returned string.
      return new String(chars);
    }
  }
}
