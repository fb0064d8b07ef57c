package net.fenvedex.eform.fillform.camera;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the orientation a JPEG's EXIF data (APP1 segment) asks for.
 */
public class Exif {
	private static final int SOI = 0xFFD8;
	private static final int SOS = 0xFFDA;
	private static final int APP1 = 0xFFE1;
	/** "Exif" followed by two zero bytes opens the APP1 data. */
	private static final int EXIF_HEADER = 0x45786966;
	private static final int TAG_ORIENTATION = 0x0112;

	/**
	 * Clockwise degrees to turn the image upright: 0, 90, 180 or 270. 0 when the data is not a JPEG
	 * or has no orientation tag.
	 */
	public static int getOrientation(byte[] jpeg) {
		if (jpeg == null) return 0;
		ByteBuffer buffer = ByteBuffer.wrap(jpeg);
		try {
			// Masked to unsigned, because getShort is signed and 0xFFD8 would read as a negative
			// number.
			if ((buffer.getShort() & 0xFFFF) != SOI) return 0;
			// Segments up to the image data: marker, then a length that counts itself.
			while (buffer.remaining() >= 4) {
				int marker = buffer.getShort() & 0xFFFF;
				int length = buffer.getShort() & 0xFFFF;
				// Stops with 0 when this is not a marker, when image data starts, or when the
				// length is too small to count itself.
				if ((marker & 0xFF00) != 0xFF00 || marker == SOS || length < 2) return 0;
				// Example: length 18 read at position 6 gives next 22, just past the 16 data
				// bytes.
				int next = buffer.position() + length - 2;
				// Reading the header moves the position by 6 bytes; next still points past the
				// whole segment.
				if (marker == APP1 && length >= 16 && buffer.getInt() == EXIF_HEADER && buffer.getShort() == 0) {
					// The TIFF data follows the 2 length bytes and 6 header bytes, leaving length
					// - 8 bytes. slice makes offsets relative to the TIFF start.
					ByteBuffer tiff = ByteBuffer.wrap(jpeg, buffer.position(), length - 8).slice();
					return orientationOf(tiff);
				}
				buffer.position(next);
			}
		} catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
			// truncated data
		}
		return 0;
	}

	/**
	 * Looks for the orientation tag among the entries of the first IFD of the TIFF data.
	 */
	private static int orientationOf(ByteBuffer tiff) {
		// "II" marks little-endian; anything else is read as big-endian.
		tiff.order(tiff.getShort(0) == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		// Offset of the first IFD, counted from the TIFF start.
		int ifd = tiff.getInt(4);
		int count = tiff.getShort(ifd) & 0xFFFF;
		for (int i = 0; i < count; i++) {
			// Each entry is 12 bytes: tag, type, count, then the value (a short for orientation).
			int entry = ifd + 2 + i * 12;
			if ((tiff.getShort(entry) & 0xFFFF) == TAG_ORIENTATION) {
				// Only 3, 6 and 8 turn the image; mirrored and unknown values give 0.
				switch (tiff.getShort(entry + 8)) {
				case 3:
					return 180;
				case 6:
					return 90;
				case 8:
					return 270;
				default:
					return 0;
				}
			}
		}
		return 0;
	}
}
