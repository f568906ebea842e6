/*
 * Robolectric tests, in native graphics mode, of BitmapUtils.decodeFile and decodeStream turning a
 * JPEG upright by its EXIF orientation. jpeg writes a 40x20 image whose left half is red and tags
 * it with an orientation. Each case checks both decoders for the expected size and for a point
 * that should land in the red half, plus a missing file and a sampled decode.
 */
package io.dcloud.ads;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    /** A 40x20 JPEG, left half red, with this EXIF orientation. */
    private File jpeg(int orientation) throws Exception {
        int[] px = new int[800];
        // Pixel i lies in column i % 40, so columns 0 to 19 are red and 20 to 39 blue.
        for (int i = 0; i < 800; i++) px[i] = i % 40 < 20 ? Color.RED : Color.BLUE;
        Bitmap b = Bitmap.createBitmap(px, 40, 20, Bitmap.Config.ARGB_8888);
        File f = File.createTempFile("img", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Quality 100 keeps the colours close to pure, and the checks below still allow for
            // JPEG drift with > 200 and < 60.
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // Writes the orientation tag into the file in place.
        exif.saveAttributes();
        return f;
    }

    @Test
    public void decodeTurnsImagesUpright() throws Exception {
        // orientation, width, height, a point in the red half
        for (int[] k : new int[][]{{1, 40, 20, 5, 10}, {6, 20, 40, 10, 5}, {3, 40, 20, 35, 10}, {8, 20, 40, 10, 35}}) {
            // Orientation 6 turns 40x20 into 20x40 and moves the red half to the top, so (10,5) is
            // red; 3 turns it half round, putting red on the right at (35,10); 8 puts red at the
            // bottom, (10,35).
            File f = jpeg(k[0]);
            for (Bitmap b : new Bitmap[]{BitmapUtils.decodeFile(f, null), BitmapUtils.decodeStream(new FileInputStream(f), null)}) {
                assertEquals("orientation " + k[0], k[1], b.getWidth());
                assertEquals(k[2], b.getHeight());
                int p = b.getPixel(k[3], k[4]);
                assertTrue("red at orientation " + k[0], Color.red(p) > 200 && Color.blue(p) < 60);
            }
        }
        // A missing file gives null rather than an exception.
        assertNull(BitmapUtils.decodeFile(new File("/no/such.jpg"), null));
        BitmapFactory.Options half = new BitmapFactory.Options();
        half.inSampleSize = 2;
        // Sample size 2 halves 40x20 to 20x10, and orientation 6 then turns it to 10x20.
        Bitmap b = BitmapUtils.decodeStream(new FileInputStream(jpeg(6)), half);
        assertEquals("10x20", b.getWidth() + "x" + b.getHeight());
    }
}
