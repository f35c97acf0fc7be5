package app.decode;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

/**
 * Decodes bits from source in alphanumeric, mixed or numeric mode, switching mode on latch
 * patterns. The cursor and result buffer are reused by every call, so one instance must not decode
 * on two threads at once.
 */
final class BitStreamDecoder {

  private final BitArray source;
  private final BitCursor cursor = new BitCursor();
  private final StringBuilder result = new StringBuilder();

  BitStreamDecoder(BitArray bits) {
    source = bits;
  }

  /**
   * Tries 5 bits first and reads 6 bits only when the 5-bit value is outside 5..15. Example: 5-bit
   * 5 gives '0' (5+43=48) and 14 gives '9'; 6-bit 32 gives 'A' (32+33=65) and 57 gives 'Z'.
   */
  private DecodedChar decodeShortChar(int pos) {
    int value = readBitsAt(pos, 5);
    if (value == 15)
      return new DecodedChar(pos + 5, '$');
    if (value >= 5 && value < 15)
      return new DecodedChar(pos + 5, (char) (value + 43));

    value = readBitsAt(pos, 6);
    if (value >= 32 && value < 58)
      return new DecodedChar(pos + 6, (char) (value + 33));

    char ch;
    // Only 6-bit values 58..62 map here. Any other value throws IllegalStateException, not FormatException.
    switch (value) {
      case 58: ch = '*'; break;
      case 59: ch = ','; break;
      case 60: ch = '-'; break;
      case 61: ch = '.'; break;
      case 62: ch = '/'; break;
      default:
        throw new IllegalStateException("Decoding invalid alphanumeric value: " + value);
    }
    return new DecodedChar(pos + 6, ch);
  }

  /**
   * Uses the same 5-bit codes as the short form, then tries 7 bits, then 8. Example: 7-bit 64
   * gives 'A' (64+1=65) and 90 gives 'a' (90+7=97). Only 8-bit 232..252 map; any other value
   * throws FormatException.
   */
  private DecodedChar decodeMixedChar(int pos) throws FormatException {
    int value = readBitsAt(pos, 5);
    if (value == 15)
      return new DecodedChar(pos + 5, '$');
    if (value >= 5 && value < 15)
      return new DecodedChar(pos + 5, (char) (value + 43));

    value = readBitsAt(pos, 7);
    if (value >= 64 && value < 90)
      return new DecodedChar(pos + 7, (char) (value + 64 - 63));
    if (value >= 90 && value < 116)
      return new DecodedChar(pos + 7, (char) (value + 90 - 83));

    value = readBitsAt(pos, 8);
    char ch;
    switch (value) {
      case 232: ch = '!'; break;
      case 233: ch = '"'; break;
      case 234: ch = '%'; break;
      case 235: ch = '&'; break;
      case 236: ch = '\''; break;
      case 237: ch = '('; break;
      case 238: ch = ')'; break;
      case 239: ch = '*'; break;
      case 240: ch = '+'; break;
      case 241: ch = ','; break;
      case 242: ch = '-'; break;
      case 243: ch = '.'; break;
      case 244: ch = '/'; break;
      case 245: ch = ':'; break;
      case 246: ch = ';'; break;
      case 247: ch = '<'; break;
      case 248: ch = '='; break;
      case 249: ch = '>'; break;
      case 250: ch = '?'; break;
      case 251: ch = '_'; break;
      case 252: ch = ' '; break;
      default:
        throw FormatException.getFormatInstance();
    }
    return new DecodedChar(pos + 8, ch);
  }

  /**
   * With fewer than 7 bits left, only 4 bits are read and the position jumps to source.getSize(). A
   * value of 0 yields parts 10 and 10; otherwise the parts are the value minus 1 and 10.
   */
  private DecodedSegment decodeNumeric(int pos) throws FormatException {
    int tri;

    int next = pos + 7;
    if (next > source.getSize()) {
      tri = readBitsAt(pos, 4);
      return tri == 0
          ? new DecodedSegment(source.getSize(), 10, 10)
          : new DecodedSegment(source.getSize(), tri - 1, 10);
    }

    // The 7 bits minus 8 hold part1*11+part2. Example: 100 gives 92, so the parts are 8 and 4; the
    // largest, 127, gives 10 and 9.
    tri = readBitsAt(pos, 7) - 8;
    int end1 = tri / 11;
    int end2 = tri % 11;
    return new DecodedSegment(next, end1, end2);
  }

  /**
   * Most significant bit first: the bit at pos lands in the highest place. Example:
   * true,false,true over len 3 gives 5.
   */
  static int readBits(BitArray bits, int pos, int len) {
    int value = 0;
    for (int i = 0; i < len; i++) {
      if (bits.get(pos + i)) value |= 1 << (len - i - 1);
    }
    return value;
  }

  /**
   * All three positions must lie inside source.getSize() and report false.
   */
  private boolean isTerminator(int pos) {
    int next = pos + 3;
    if (next > source.getSize()) return false;
    while (pos < next) {
      if (source.get(pos)) return false;
      pos++;
    }
    return true;
  }

  /**
   * Matches false,false,true,false,false. Positions at or past source.getSize() are not checked, so a
   * pattern cut off at the end still matches while pos is inside.
   */
  private boolean isLatchPattern(int pos) {
    if ((pos + 1) > source.getSize())
      return false;
    for (int i = 0; i < 5; i++) {
      if (i + pos >= source.getSize()) {
        break;
      }
      if (i == 2) {
        if (!source.get(pos + 2)) {
          return false;
        }
      } else if (source.get(i + pos)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Four false positions, with the same tolerance for a pattern cut off at the end.
   */
  private boolean isBinaryLatch(int pos) {
    if ((pos + 1) > source.getSize())
      return false;
    for (int i = 0; i < 4; i++) {
      if (i + pos >= source.getSize()) {
        break;
      }
      if (source.get(i + pos)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Each bounds check comes before its read, so no read runs past source.getSize().
   */
  private boolean hasCharAt5or6(int pos) {
    if ((pos + 5) > source.getSize())
      return false;
    int five = readBitsAt(pos, 5);
    if ((five >= 5) && (five < 16)) {
      return true;
    }

    if ((pos + 6) > source.getSize())
      return false;
    int six = readBitsAt(pos, 6);
    return (six >= 16) && (six < 63);
  }

  private boolean hasChar5to8(int pos) {
    if ((pos + 5) > source.getSize())
      return false;
    int five = readBitsAt(pos, 5);
    if ((five >= 5) && (five < 16)) {
      return true;
    }
    if ((pos + 7) > source.getSize())
      return false;

    int seven = readBitsAt(pos, 7);
    if ((seven >= 64) && (seven < 116)) {
      return true;
    }
    if ((pos + 8) > source.getSize())
      return false;

    int eight = readBitsAt(pos, 8);
    return (eight >= 232) && (eight < 253);
  }

  /**
   * With 7 or more bits left, a set bit among the first four makes the 7-bit value at least 8.
   * That keeps the subtraction in decodeNumeric non-negative. With fewer bits left, 4 bits are
   * enough for the short tail form.
   */
  private boolean canDecodeNumeric(int pos) {
    if ((pos + 7) > source.getSize()) {
      return pos + 4 <= source.getSize();
    }
    for (int i = pos; i < pos + 3; ++i) {
      if (source.get(i)) {
        return true;
      }
    }
    return source.get(pos + 3);
  }

  private ParseState decodeAlphanumeric() {
    while (hasCharAt5or6(cursor.getPosition())) {
      DecodedChar res = decodeShortChar(cursor.getPosition());
      cursor.setPosition(res.getNextPosition());
      if (res.isEnd()) {
        DecodeResult decodeResult = new DecodeResult(cursor.getPosition(), result.toString());
        return new ParseState(decodeResult, true);
      }
      result.append(res.getValue());
    }
    if (isTerminator(cursor.getPosition())) {
      cursor.skipBits(3);
      cursor.markEnd();
    } else if (isLatchPattern(cursor.getPosition())) {
      // A latch cut off at the end moves the cursor to source.getSize(), not past it.
      if (cursor.getPosition() + 5 < source.getSize()) {
        cursor.skipBits(5);
      } else {
        cursor.setPosition(source.getSize());
      }
      cursor.switchToMixedMode();
    }
    return new ParseState(false);
  }

  private ParseState decodeMixedSegment() throws FormatException {
    while (hasChar5to8(cursor.getPosition())) {
      DecodedChar res = decodeMixedChar(cursor.getPosition());
      cursor.setPosition(res.getNextPosition());
      if (res.isEnd()) {
        DecodeResult decodeResult = new DecodeResult(cursor.getPosition(), result.toString());
        return new ParseState(decodeResult, true);
      }
      result.append(res.getValue());
    }
    if (isTerminator(cursor.getPosition())) {
      cursor.skipBits(3);
      cursor.markEnd();
    } else if (isLatchPattern(cursor.getPosition())) {
      if (cursor.getPosition() + 5 < source.getSize()) {
        cursor.skipBits(5);
      } else { // Go to the end
        cursor.setPosition(source.getSize());
      }
      cursor.switchToNumericMode();
    }
    return new ParseState(false);
  }

  private ParseState decodeNumericSegment() throws FormatException {
    while (canDecodeNumeric(cursor.getPosition())) {
      DecodedSegment res = decodeNumeric(cursor.getPosition());
      cursor.setPosition(res.getNextPosition());
      // A terminated segment ends the step; its second part, if any, is carried as the pending
      // character.
      if (res.isTerminated()) {
        DecodeResult decodeResult = res.isSingleValue() ? new DecodeResult(cursor.getPosition(), result.toString()) :
            new DecodeResult(cursor.getPosition(), result.toString(), res.getSecondPart());
        return new ParseState(decodeResult, true);
      }
      result.append(res.getFirstPart());
      if (res.isSingleValue()) {
        DecodeResult decodeResult = new DecodeResult(cursor.getPosition(), result.toString());
        return new ParseState(decodeResult, true);
      }
      result.append(res.getSecondPart());
    }
    if (isBinaryLatch(cursor.getPosition())) {
      cursor.switchToAlphanumericMode();
      cursor.skipBits(4);
    }
    return new ParseState(false);
  }

  /**
   * Decodes segments in the current mode until one is finished or no bits
   * were consumed.
   * @return the result of the last parse state, may be null
   */
  private DecodeResult decodeSegments() throws FormatException {
    while (true) {
      int initialPos = cursor.getPosition();
      ParseState state;
      if (cursor.isAlphanumericMode()) {
        state = decodeAlphanumeric();
      } else if (cursor.isMixedMode()) {
        state = decodeMixedSegment();
      } else {
        state = decodeNumericSegment();
      }
      if (state.isDone()) {
        return state.getResult();
      }
      // Stops when a pass consumed no bits; otherwise an unmatched pattern would loop forever.
      if (initialPos == cursor.getPosition()) {
        return state.getResult();
      }
    }
  }

  /**
   * Decodes from the given bit position until no further bits are consumed.
   * @param builder the builder to output translated text
   * @param initialPos the start position (bit index)
   * @return the content of the builder
   */
  String decode(StringBuilder builder, int initialPos) throws FormatException, NotFoundException {
    String lastDecoded = null;
    while (true) {
      DecodeResult decodeResult = decodeStep(initialPos, lastDecoded);
      String decodedString = CharacterMap.translate(decodeResult.getText());
      if (decodedString != null) {
        builder.append(decodedString);
      }
      // The pending character starts the result of the next decodeStep.
      lastDecoded = decodeResult.hasPendingChar() ? String.valueOf(decodeResult.getPendingChar()) : null;
      // Stops once a step leaves the position unchanged. The returned string also includes any
      // text the builder already held.
      if (initialPos == decodeResult.getPosition()) {
        break;
      }
      initialPos = decodeResult.getPosition();
    }
    return builder.toString();
  }

  /**
   * Clears the shared buffer, so earlier text is lost unless passed back as lastDecoded.
   */
  DecodeResult decodeStep(int position, String lastDecoded) throws FormatException {
    result.setLength(0);
    if (lastDecoded != null) {
      result.append(lastDecoded);
    }

    cursor.setPosition(position);
    DecodeResult decodeResult = decodeSegments();
    DecodeResult finalDecodeResult = (decodeResult != null && decodeResult.hasPendingChar()) ?
        new DecodeResult(cursor.getPosition(), result.toString(), decodeResult.getPendingChar()) :
        new DecodeResult(cursor.getPosition(), result.toString());
    return finalDecodeResult;
  }

  /**
   * Reads a code of given length and at given index in an array of bits
   */
  int readBitsAt(int pos, int len) {
    return readBits(source, pos, len);
  }

}
