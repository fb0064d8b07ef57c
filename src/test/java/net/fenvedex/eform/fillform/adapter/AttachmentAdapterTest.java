/*
 * Builds five tiny JPEGs and checks the rotation each adapter row view gets. Four carry a
 * hand-made EXIF segment with orientation 6, 8, 3 or 1, in either byte order, and one has no EXIF.
 * They go into the application's attachment bean in that order. photo() writes each image with
 * ImageIO and splices the EXIF segment in right after the first segment. The rows are expected at
 * 90, 270, 180, 0 and 0 degrees.
 */
package net.fenvedex.eform.fillform.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import net.fenvedex.eform.databeans.AttachmentDataBean;
import net.fenvedex.eform.databeans.EFormApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Attached photos are turned upright by the orientation their JPEG EXIF data asks for. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentAdapterTest {

    @Test
    public void photosAreTurnedByTheirExifOrientation() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttachmentDataBean attachments = new AttachmentDataBean();
        attachments.attachmentList = new ArrayList<byte[]>();
        attachments.attachmentList.add(photo(ByteOrder.BIG_ENDIAN, 6));
        attachments.attachmentList.add(photo(ByteOrder.LITTLE_ENDIAN, 8));
        attachments.attachmentList.add(photo(ByteOrder.BIG_ENDIAN, 3));
        attachments.attachmentList.add(photo(ByteOrder.LITTLE_ENDIAN, 1));
        // With a null order photo() returns the ImageIO output unchanged, so this row has no EXIF
        // at all and must stay at 0.
        attachments.attachmentList.add(photo(null, 0));
        ((EFormApplication) activity.getApplication()).attachmentData = attachments;

        AttachmentAdapter adapter = new AttachmentAdapter(activity, null);
        float[] expected = {90, 270, 180, 0, 0};
        for (int i = 0; i < expected.length; i++) {
            // Each row is built fresh with a null convertView and a null parent, and its rotation
            // must match exactly, with a delta of 0.
            assertEquals("photo " + i, expected[i], adapter.getView(i, null, null).getRotation(), 0f);
        }
    }

    /** A small JPEG with, unless order is null, an EXIF segment after its JFIF one holding the orientation tag. */
    private static byte[] photo(ByteOrder order, int orientation) throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        byte[] jpeg = plain.toByteArray();
        if (order == null) return jpeg;
        // The 36 bytes are: marker 2, length 2, "Exif\0\0" 6, byte-order mark 2, the value 42 and
        // the IFD offset 2+4, an entry count of 2, one 12-byte entry and a 4-byte next-IFD offset.
        ByteBuffer exif = ByteBuffer.allocate(36);
        // The length 34 counts its own two bytes but not the two marker bytes (36 − 2). The marker
        // and the length are written big-endian because the buffer only switches order on the next
        // line.
        exif.putShort((short) 0xFFE1).putShort((short) 34).put("Exif\0\0".getBytes());
        exif.put((order == ByteOrder.LITTLE_ENDIAN ? "II" : "MM").getBytes()).order(order);
        exif.putShort((short) 42).putInt(8).putShort((short) 1);
        // Type 3 is a 16-bit value and the count of 1 keeps it inside the entry. The zero short
        // pads it to four bytes, and the final zero int ends the IFD chain.
        exif.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0).putInt(0);
        // SOI takes two bytes and the first segment's marker two more, so that segment's
        // big-endian length at bytes 4–5, which counts itself, is added to 4. A JFIF length of 16
        // gives 20.
        int afterJfif = 4 + ((jpeg[4] & 0xFF) << 8 | (jpeg[5] & 0xFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, afterJfif);
        out.write(exif.array());
        out.write(jpeg, afterJfif, jpeg.length - afterJfif);
        return out.toByteArray();
    }
}
