/*
 * Checks that WriteExifMetadata.changeExifMetadata adds a GPS position to an existing camera JPEG
 * and leaves the rest intact. writeCameraJpeg builds a 160x120 JPEG whose EXIF holds only an
 * orientation tag. The position is then written, passing a temp file. The result is read back
 * three ways: GetPhotoExifInfo for the position, Sanselan for the orientation tag and
 * BitmapFactory for the pixel size.
 */
package com.ixneren.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.ixneren.AppTestBase;
import com.ixneren.exif.GetPhotoExifInfo;
import com.ixneren.init.Init;

/** The GPS position SavePhotoTask puts into a photo taken with a fix. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WriteExifMetadataTest extends AppTestBase {

    @Test
    public void positionWrittenIntoAPhotoIsReadBackAndItsOtherTagsAreKept() throws Exception {
        File photo = new File(Init.sdcardDir, "12-05-01 10;00;00.jpg");
        File temp = new File(Init.sdcardDir, "temp.jpg");
        writeCameraJpeg(photo, 6);

        // Coordinates go in as millionths of a degree: 31230416 reads back as 31.230416 and
        // 121473701 as 121.473701, within 1e-6.
        new WriteExifMetadata().changeExifMetadata(photo, temp, 31230416, 121473701);

        GetPhotoExifInfo exif = new GetPhotoExifInfo(List.of(photo));
        assertEquals(31.230416, exif.GetPhotoLatitude(), 1e-6);
        assertEquals(121.473701, exif.GetPhotoLongitude(), 1e-6);
        JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(photo);
        assertEquals(6, metadata.findEXIFValue(TiffConstants.TIFF_TAG_ORIENTATION).getIntValue());
        Bitmap image = BitmapFactory.decodeFile(photo.getPath());
        assertEquals("160x120", image.getWidth() + "x" + image.getHeight());
        // The temp file passed to the rewrite must not be left on the card afterwards.
        assertFalse(temp.exists());
    }

    /** A JPEG as a camera writes it: EXIF with its orientation, no position. */
    private static void writeCameraJpeg(File file, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        TiffOutputSet exif = new TiffOutputSet();
        // The orientation goes into the root directory and is inserted losslessly, so these pixels
        // and this tag are what the later rewrite must keep.
        exif.getOrCreateRootDirectory().add(TiffOutputField.create(TiffConstants.TIFF_TAG_ORIENTATION, exif.byteOrder, orientation));
        try (OutputStream out = new FileOutputStream(file)) {
            new ExifRewriter().updateExifMetadataLossless(jpeg.toByteArray(), out, exif);
        }
    }
}
