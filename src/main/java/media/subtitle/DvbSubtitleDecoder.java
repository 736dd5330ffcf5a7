/*
 * Turns a buffer of length-prefixed segments, optionally zlib-compressed, into bitmap cues. parse
 * walks the segments in order. Color-table, object-data and display segments fill the shared
 * DvbPage, and a 0x80 segment turns the gathered state into a cue and clears the page. The page is
 * also cleared at the start of every parse call, so everything a cue needs must arrive before its
 * 0x80 segment within one buffer.
 */
package media.subtitle;

import parser.CueParser;
import parser.CueParserDefaults;
import parser.ParsedSubtitle;
import parser.TimedCues;

import util.ByteReader;
import util.DataUtil;
import util.Sink;

import text.SubtitleCue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

/** Decodes bitmap subtitle segments into list-based subtitle cues. */
public final class DvbSubtitleDecoder implements CueParser {

  private final DvbPage pageState;
  private final ByteReader inputBuffer;
  private final ByteReader outputBuffer;

  private Inflater inflater;

  /** Creates a subtitle decoder. */
  public DvbSubtitleDecoder() {
    inputBuffer = new ByteReader();
    outputBuffer = new ByteReader();
    pageState = new DvbPage();
  }

  @Override
  public ParsedSubtitle parseToSubtitle(byte[] data, int offset, int length) {
    return CueParserDefaults.parseToSubtitle(this, data, offset, length);
  }

  @Override
  public void parse(
          byte[] data, int offset, int length, CueParser.Options flushOptions, Sink output) {
    // The limit is offset + length, so segments are read only inside the given slice.
    inputBuffer.wrap(data, length + offset);
    inputBuffer.setPosition(offset);
    inflateIfNeeded(inputBuffer);

    pageState.reset();

    ArrayList<SubtitleCue> cues = new ArrayList<>();
    // Three bytes is one segment header, an id byte plus a two-byte length; fewer remaining bytes
    // are ignored.
    while (inputBuffer.bytesLeft() >= 3) {
      SubtitleCue cue = parseDvbSubtitleSegment(inputBuffer, pageState);
      if (cue != null) {
        cues.add(cue);
      }
    }

    // both times are left unset
    output.accept(
        new TimedCues(
            cues,
            -9223372036854775807L,
            -9223372036854775807L));
  }

  @Override
  public void reset() {
    CueParserDefaults.reset(this);
  }

  private void inflateIfNeeded(ByteReader buffer) {
    if (buffer.bytesLeft() > 0 && buffer.peekUnsignedByte() == 0x78
    // Check for zlib header: 0x78
    ) {
      if (inflater == null) {
        inflater = new Inflater();
      }
      // If inflation fails, the buffer is left as it was and its bytes are parsed uncompressed.
      if (DataUtil.inflate(buffer, outputBuffer, inflater)) {
        buffer.wrap(outputBuffer.getData(), outputBuffer.limit());
      }
    }
  }

  /**
   * Holds what one page's segments deliver (color table, object pixels, display size, bitmap
   * offset) until buildBitmap consumes it.
   */
  private static final class DvbPage {

    private final ByteReader objectBuffer;
    private final int[] colorLookup;

    private boolean clutReady;
    private int displayWidth;
    private int displayHeight;
    private int bitmapX;
    private int bitmapY;
    private int objectWidth;
    private int objectHeight;

    public DvbPage() {
      objectBuffer = new ByteReader();
      colorLookup = new int[256];
    }

    private void readObjectData(ByteReader data, int sectionLength) {
      if (sectionLength < 4) {
        return;
      }
      data.skipBytes(3);
      // The top bit marks the first chunk of an object, which carries a header; chunks without it
      // only append to the buffer already sized.
      boolean codingMethod8Bit = (data.readUnsignedByte() & 0x80) != 0;
      int remainingSectionLength = sectionLength - 4;

      if (codingMethod8Bit) {
        if (remainingSectionLength < 7) {
          return;
        }
        int objectDataLength = data.readUnsignedInt24();
        if (objectDataLength < 4) {
          return;
        }
        objectWidth = data.readUnsignedShort();
        objectHeight = data.readUnsignedShort();
        // The length counts the 4 bytes of width and height, hence minus 4: a length of 104 in a
        // 60-byte section sizes the buffer for 100 bytes and copies 60 - 4 - 7 = 49, leaving 51
        // for later chunks.
        objectBuffer.reset(objectDataLength - 4);
        remainingSectionLength -= 7;
      }

      // append as much object data as still fits into the buffer
      int bufferPosition = objectBuffer.getPosition();
      int limit = objectBuffer.limit();
      if (bufferPosition < limit && remainingSectionLength > 0) {
        // Bytes beyond the buffer's room are not copied; buildBitmap proceeds only when the
        // position equals the limit, meaning every expected byte arrived.
        int bytesToRead = Math.min(remainingSectionLength, limit - bufferPosition);
        data.readBytes(objectBuffer.getData(), bufferPosition, bytesToRead);
        objectBuffer.setPosition(bufferPosition + bytesToRead);
      }
    }

    private void readDisplayDefinition(ByteReader data, int sectionLength) {
      // 19 is exactly what gets read: 2 + 2 + 11 skipped + 2 + 2; any longer tail is skipped by
      // the caller.
      if (sectionLength < 19) {
        return;
      }
      displayWidth = data.readUnsignedShort();
      displayHeight = data.readUnsignedShort();
      data.skipBytes(11);
      bitmapX = data.readUnsignedShort();
      bitmapY = data.readUnsignedShort();

    }

    private void readColorLookupTable(ByteReader data, int sectionLength) {
      // A valid table is 2 header bytes plus 5-byte entries, so length 17 passes and gives 17 / 5
      // = 3 entries.
      if (sectionLength % 5 != 2) {
        return;
      }
      data.skipBytes(2);

      // Cleared first so indices the table does not list stay 0, transparent black.
      Arrays.fill(colorLookup, /* val= */ 0);
      int entryCount = sectionLength / 5;
      for (int i = 0; i < entryCount; i++) {
        int index = data.readUnsignedByte();
        int y = data.readUnsignedByte();
        int cr = data.readUnsignedByte();
        int cb = data.readUnsignedByte();
        int alpha = data.readUnsignedByte();
        // YCrCb to RGB
        double r = y + 1.4020 * (cr - 128);
        double g = y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128);
        double b = y + 1.7720 * (cb - 128);
        // Each channel is clamped after truncation, so y 255 with cr 255 gives r ≈ 433, stored as
        // 255; alpha goes into the top byte, giving an ARGB int.
        colorLookup[index] =
                (alpha << 24)
                        | (DataUtil.clamp((int) r, 0, 255) << 16)
                        | (DataUtil.clamp((int) g, 0, 255) << 8)
                        | DataUtil.clamp((int) b, 0, 255);
      }
      clutReady = true;
    }

    public SubtitleCue buildBitmap() {
      if (displayWidth == 0
              || displayHeight == 0
              || objectWidth == 0
              || objectHeight == 0
              || objectBuffer.limit() == 0
              || objectBuffer.getPosition() != objectBuffer.limit()
              || !clutReady) {
        return null;
      }
      // Checked in long arithmetic so an oversized object is rejected before the int
      // multiplication below could overflow.
      if ((long) objectWidth * objectHeight > Integer.MAX_VALUE) {
        return null;
      }
      objectBuffer.setPosition(0);
      int pixelCount = objectWidth * objectHeight;
      // Pixels the data never reaches stay 0, fully transparent.
      int[] argbPixels = new int[pixelCount];
      int windowPixelIndex = 0;
      // run-length coded: a non-zero byte is one pixel, a zero byte starts a run
      while (windowPixelIndex < pixelCount && objectBuffer.bytesLeft() > 0) {
        int colorIndex = objectBuffer.readUnsignedByte();
        int nextPixelIndex;
        if (colorIndex != 0) {
          nextPixelIndex = windowPixelIndex + 1;
          argbPixels[windowPixelIndex] = colorLookup[colorIndex];
        } else {
          if (objectBuffer.bytesLeft() < 1) {
            break;
          }
          int switchBits = objectBuffer.readUnsignedByte();
          if (switchBits == 0) {
            // a zero code carries no pixels
            continue;
          }
          // Bit 0x40 adds a second length byte and bit 0x80 an explicit color byte, with length
          // read before color: 0x00 0xC1 0x2C 0x07 gives (1 << 8) | 0x2C = 300 pixels of
          // colorLookup[7].
          int extraBytes =
                  ((switchBits & 0x40) == 0 ? 0 : 1) + ((switchBits & 0x80) == 0 ? 0 : 1);
          if (objectBuffer.bytesLeft() < extraBytes) {
            break;
          }
          int runLength =
                  (switchBits & 0x40) == 0
                          ? switchBits & 0x3f
                          : (switchBits & 0x3f) << 8 | objectBuffer.readUnsignedByte();
          int color =
                  (switchBits & 0x80) == 0
                          ? colorLookup[0]
                          : colorLookup[objectBuffer.readUnsignedByte()];
          // Runs are clipped at pixelCount so an overlong run cannot write past the array.
          nextPixelIndex = Math.min(runLength + windowPixelIndex, pixelCount);
          Arrays.fill(argbPixels, windowPixelIndex, nextPixelIndex, color);
        }
        windowPixelIndex = nextPixelIndex;
      }
      // Position, line, size and height are fractions of the display, e.g. bitmapX 60 on a
      // 720-wide display gives about 0.083.
      return new SubtitleCue.Builder()
              .setBitmap(Bitmap.createBitmap(
                      argbPixels, objectWidth, objectHeight, Bitmap.Config.ARGB_8888))
              .setPosition((float) bitmapX / displayWidth)
              .setPositionAnchor(0)
              .setLine((float) bitmapY / displayHeight, 0)
              .setLineAnchor(0)
              .setSize((float) objectWidth / displayWidth)
              .setBitmapHeight((float) objectHeight / displayHeight)
              .build();
    }

    public void reset() {
      displayWidth = 0;
      displayHeight = 0;
      bitmapX = 0;
      bitmapY = 0;
      objectWidth = 0;
      objectHeight = 0;
      objectBuffer.reset(0);
      // colorLookup is not cleared, but clutReady going false means the next cue still needs a
      // fresh table.
      clutReady = false;
    }
  }

  private static SubtitleCue parseDvbSubtitleSegment(
          ByteReader data, DvbPage p) {
    int packetLimit = data.limit();
    int dataIdentifier = data.readUnsignedByte();
    int sectionLength = data.readUnsignedShort();
    // A header starting at position 10 with length 7 leaves the position at 13 and gives
    // sectionLimit 20.
    int sectionLimit = data.getPosition() + sectionLength;

    if (sectionLimit > packetLimit) {
      // A section running past the packet moves to the end, which ends the parse loop.
      data.setPosition(packetLimit);
      return null;
    }

    SubtitleCue bitmap =
            switch (dataIdentifier) {
              case 0x80 -> {
                SubtitleCue bitmapcue = p.buildBitmap();
                p.reset();
                yield bitmapcue;
              }
              case 0x14 -> {
                p.readColorLookupTable(data, sectionLength);
                yield null;
              }
              case 0x15 -> {
                p.readObjectData(data, sectionLength);
                yield null;
              }
              case 0x16 -> {
                p.readDisplayDefinition(data, sectionLength);
                yield null;
              }
              default -> null;
            };

    // Seeks to the section end whatever the handler read, so early returns or unread trailing
    // bytes never misalign the next header.
    data.setPosition(sectionLimit);
    return bitmap;
  }
}
