/*
 * read() wraps the stream, parses the logical screen header and then loops over the blocks. A
 * graphic control extension sets disposal, transparency and delay for the next image, and other
 * extensions are skipped. Each image descriptor is LZW-decoded, painted onto the shared canvas and
 * copied into a Bitmap frame. Because canvas carries over between images, the disposal step after
 * each copy decides what the next frame draws over. read() clears frames on entry, and getFrames()
 * returns them as a new array.
 */
package com.zennelio.miya.gif;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a GIF (87a/89a) into full-size frames: LZW image data, global and local colour
 * tables, interlacing, transparency, frame delays and the disposal methods.
 */
public class GifDecoder {

	/**
	 * Returned by read(): OPEN_ERROR only for a null stream, FORMAT_ERROR for a bad signature,
	 * size, table or block, or for no frame at all.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	/**
	 * GIF codes are at most 12 bits wide, so the LZW dictionary never needs more than 4096
	 * entries.
	 */
	private static final int MAX_STACK_SIZE = 4096;
	/** used when a frame gives no delay, in milliseconds */
	private static final int DEFAULT_DELAY = 100;

	/** one decoded frame and how long it stays on screen (milliseconds) */
	public static class GifFrame {
		public final Bitmap image;
		public final int delay;

		public GifFrame(Bitmap image, int delay) {
			this.image = image;
			this.delay = delay;
		}
	}

	private InputStream in;
	private int status;
	private int width;
	private int height;
	private int[] globalColorTable;
	private int backgroundIndex;
	private int[] canvas;
	private final List<GifFrame> frames = new ArrayList<GifFrame>();

	// graphic control extension of the next image
	private int disposal;
	private boolean transparency;
	private int transparentIndex;
	private int delay;

	/**
	 * A sub-block's size byte is at most 255, so 256 bytes always hold one block.
	 */
	private final byte[] block = new byte[256];

	/**
	 * Reads the whole stream and closes it. Returns STATUS_OK, or an error status.
	 */
	public int read(InputStream is) {
		// Without this clear, a second read() would append to the frames of the previous stream.
		frames.clear();
		status = STATUS_OK;
		if (is == null) {
			return status = STATUS_OPEN_ERROR;
		}
		in = is instanceof BufferedInputStream ? is : new BufferedInputStream(is);
		try {
			readHeader();
			if (status == STATUS_OK) {
				readContents();
			}
			// A stream that parses but holds no image, such as a header followed by the trailer,
			// is still a format error.
			if (frames.isEmpty()) {
				status = STATUS_FORMAT_ERROR;
			}
		} catch (IOException e) {
			// A truncated stream keeps the frames decoded so far; with at least one frame the
			// result is STATUS_OK.
			status = frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
		} finally {
			try {
				// The caller's stream is closed in every outcome.
				is.close();
			} catch (IOException e) {
			}
		}
		return status;
	}

	public GifFrame[] getFrames() {
		return frames.toArray(new GifFrame[frames.size()]);
	}

	private void readHeader() throws IOException {
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			id.append((char) readByte());
		}
		// Only the "GIF" signature is checked; the version in the last three characters is not.
		if (!id.toString().startsWith("GIF")) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		width = readShort();
		height = readShort();
		int packed = readByte();
		boolean globalTable = (packed & 0x80) != 0;
		// The size is 2^(n+1): low bits 7 give 2 << 7 = 256 entries, and 0 gives 2.
		int tableSize = 2 << (packed & 7);
		backgroundIndex = readByte();
		readByte(); // pixel aspect ratio
		if (globalTable) {
			// The global table follows these header bytes directly, so it is read before any size
			// check returns.
			globalColorTable = readColorTable(tableSize);
		}
		if (width <= 0 || height <= 0) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		// One ARGB int per screen pixel, starting as 0 (fully transparent); each image paints over
		// it.
		canvas = new int[width * height];
	}

	private void readContents() throws IOException {
		while (status == STATUS_OK) {
			int code = readByte();
			switch (code) {
			case 0x2C: // image descriptor
				readImage();
				break;
			case 0x21: // extension
				// Only label 0xF9 is parsed; every other extension is skipped sub-block by
				// sub-block.
				if (readByte() == 0xF9) {
					readGraphicControl();
				} else {
					skipBlocks();
				}
				break;
			case 0x3B: // trailer
				return;
			default:
				status = STATUS_FORMAT_ERROR;
				return;
			}
		}
	}

	private void readGraphicControl() throws IOException {
		readByte(); // block size
		int packed = readByte();
		// Bits 2 to 4 of the packed byte: packed 0x09 gives (0x09 & 0x1C) >> 2 = 2, with bit 0 set
		// for transparency.
		disposal = (packed & 0x1C) >> 2;
		transparency = (packed & 1) != 0;
		// The stream gives the delay in hundredths of a second, so 5 becomes 50 ms.
		delay = readShort() * 10;
		transparentIndex = readByte();
		readByte(); // block terminator
	}

	private void readImage() throws IOException {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = readByte();
		boolean localTable = (packed & 0x80) != 0;
		boolean interlace = (packed & 0x40) != 0;
		// A local table applies to this image only; the global one stays for later images.
		int[] table = localTable ? readColorTable(2 << (packed & 7))
				: globalColorTable;
		if (table == null) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		byte[] pixels = decodeImageData(iw * ih);

		// Disposal 3 returns the canvas to its state before this image, so a copy is taken before
		// painting.
		int[] previous = disposal == 3 ? canvas.clone() : null;
		int saved = -1;
		// The transparent entry is set to 0 for this image so that its pixels are skipped below.
		// Real colours always carry alpha 0xFF, so 0 can only mean transparent.
		if (transparency && transparentIndex < table.length) {
			saved = table[transparentIndex];
			table[transparentIndex] = 0;
		}
		// Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every 4th
		// from 2 and every 2nd from 1. For ih = 10, decoded rows map to 0, 8, 4, 2, 6, 1, 3, 5, 7,
		// 9.
		int pass = 1;
		int inc = 8;
		int line = 0;
		for (int i = 0; i < ih; i++) {
			int row = i;
			if (interlace) {
				if (line >= ih) {
					pass++;
					switch (pass) {
					case 2:
						line = 4;
						break;
					case 3:
						line = 2;
						inc = 4;
						break;
					case 4:
						line = 1;
						inc = 2;
						break;
					default:
						break;
					}
				}
				row = line;
				line += inc;
			}
			int y = iy + row;
			// Rows below the canvas are dropped.
			if (y >= height) {
				continue;
			}
			int start = y * width + ix;
			// Clips at the right edge: with width 100, ix 90 and iw 20, only 10 pixels are drawn,
			// and nothing wraps onto the next row.
			int end = Math.min(start + iw, (y + 1) * width);
			// The source index follows decode order (i), because interlaced data is stored in
			// arrival order, not by row.
			int src = i * iw;
			for (int dx = start; dx < end; dx++, src++) {
				int color = table[pixels[src] & 0xFF];
				// Skipped pixels leave the earlier canvas showing through.
				if (color != 0) {
					canvas[dx] = color;
				}
			}
		}
		if (transparency && transparentIndex < table.length) {
			// The table may be the global one used by later images, so the patched entry is put
			// back.
			table[transparentIndex] = saved;
		}
		// The Bitmap copies canvas, so later painting does not alter this frame; a zero delay
		// becomes DEFAULT_DELAY.
		frames.add(new GifFrame(Bitmap.createBitmap(canvas, width, height,
				Bitmap.Config.ARGB_8888), delay > 0 ? delay : DEFAULT_DELAY));

		// Runs after the snapshot, so the cleared area affects only what the next image draws
		// over.
		if (disposal == 2) {
			// restore the image's area to the background (transparent)
			for (int y = iy; y < Math.min(iy + ih, height); y++) {
				int start = y * width + ix;
				Arrays.fill(canvas, start, Math.min(start + iw, (y + 1) * width), 0);
			}
		} else if (disposal == 3 && previous != null) {
			canvas = previous;
		}
		// The control values belong to one image; resetting them stops them from applying to a
		// following image that has no control extension.
		disposal = 0;
		transparency = false;
		delay = 0;
	}

	/**
	 * LZW decompression of one image's data sub-blocks into colour indexes.
	 */
	private byte[] decodeImageData(int pixelCount) throws IOException {
		byte[] pixels = new byte[pixelCount];
		short[] prefix = new short[MAX_STACK_SIZE];
		byte[] suffix = new byte[MAX_STACK_SIZE];
		// One extra slot beyond the dictionary size, since a string can push one more byte in the
		// KwKwK case.
		byte[] stack = new byte[MAX_STACK_SIZE + 1];

		// With dataSize 8, clear is 256, end of information is 257, the first free code is 258,
		// and codes start 9 bits wide.
		int dataSize = readByte();
		int clear = 1 << dataSize;
		int endOfInformation = clear + 1;
		int available = clear + 2;
		int oldCode = -1;
		int codeSize = dataSize + 1;
		int codeMask = (1 << codeSize) - 1;
		// Root codes 0 to clear-1 stand for their own index.
		for (int code = 0; code < clear; code++) {
			prefix[code] = 0;
			suffix[code] = (byte) code;
		}

		int datum = 0;
		int bits = 0;
		int count = 0;
		int bi = 0;
		int first = 0;
		int top = 0;
		int pi = 0;
		boolean terminated = false;
		while (pi < pixelCount) {
			// Pixels are popped from stack, and a new code is decoded only when the stack is
			// empty.
			if (top == 0) {
				if (bits < codeSize) {
					if (count == 0) {
						// A zero-size block or a negative size ends the data early; pixels not
						// reached stay 0.
						count = readBlock();
						if (count <= 0) {
							terminated = true;
							break;
						}
						bi = 0;
					}
					// Codes are packed least significant bit first, so each new byte goes above
					// the bits already held.
					datum += (block[bi] & 0xFF) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				// A code beyond the next free entry, or end of information, stops decoding; the
				// remaining pixels stay index 0.
				if (code > available || code == endOfInformation) {
					break;
				}
				// Clear resets the code width and the dictionary to the roots.
				if (code == clear) {
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				// The first code after a clear is always a root and is output as it is.
				if (oldCode == -1) {
					stack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				int inCode = code;
				// KwKwK case: the code names the entry being made now, which is the previous
				// string plus its own first byte.
				if (code == available) {
					stack[top++] = (byte) first;
					code = oldCode;
				}
				// Walks the prefix chain and pushes suffixes in reverse, so popping yields them in
				// order.
				while (code > clear) {
					stack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xFF;
				// When the dictionary is full, decoding stops instead of writing past the arrays.
				if (available >= MAX_STACK_SIZE) {
					break;
				}
				stack[top++] = (byte) first;
				prefix[available] = (short) oldCode;
				suffix[available] = (byte) first;
				available++;
				// Widens codes when available reaches the next power of two: at 512 the mask 511
				// becomes 1023 (10 bits), and the width stops at 12 bits.
				if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
					codeSize++;
					codeMask += available;
				}
				oldCode = inCode;
			}
			top--;
			pixels[pi++] = stack[top];
		}
		// skip what is left of the image data, up to its terminator
		if (!terminated) {
			// The rest of the image data must be consumed so the next block byte is read at the
			// right place.
			skipBlocks();
		}
		return pixels;
	}

	private int[] readColorTable(int entries) throws IOException {
		int[] table = new int[entries];
		for (int i = 0; i < entries; i++) {
			int r = readByte();
			int g = readByte();
			int b = readByte();
			// Always opaque, which is why 0 can serve as the transparent marker.
			table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
		}
		return table;
	}

	/** reads one data sub-block into block; returns its size (0 ends a sequence) */
	private int readBlock() throws IOException {
		int size = readByte();
		int n = 0;
		while (n < size) {
			// read may return fewer bytes than asked, so the loop continues until the block is
			// full.
			int r = in.read(block, n, size - n);
			if (r == -1) {
				throw new IOException("unexpected end of GIF");
			}
			n += r;
		}
		return size;
	}

	private void skipBlocks() throws IOException {
		while (readBlock() > 0) {
		}
	}

	private int readByte() throws IOException {
		int b = in.read();
		// End of stream becomes an IOException, which read() turns into a status.
		if (b == -1) {
			throw new IOException("unexpected end of GIF");
		}
		return b;
	}

	private int readShort() throws IOException {
		// Little-endian: bytes 0x40 and 0x01 give 320.
		return readByte() | (readByte() << 8);
	}
}
