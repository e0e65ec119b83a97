/*
 * Exercises GetThumbnail two ways. The first test builds a 640x480 blue JPEG whose EXIF second
 * directory embeds an 80x60 red JPEG, and expects that embedded image from
 * getPhotoThumbnail(path). A JPEG with no EXIF must give null. The second test feeds a 120x160
 * portrait JPEG to getPhotoThumbnail(file, kind) and expects a fixed output size for each kind.
 * jpeg makes the solid-colour images both tests use.
 */
package com.ixneren.exif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.JpegImageData;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.ixneren.AppTestBase;
import com.ixneren.init.Init;

/** Thumbnails of a photo: the one in its EXIF, and the fixed sizes made for a taken photo. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GetThumbnailTest extends AppTestBase {

    @Test
    public void exifThumbnailIsReturnedAndAPhotoWithoutOneGivesNone() throws Exception {
        byte[] thumbnail = jpeg(80, 60, Color.RED);
        File photo = new File(Init.sdcardDir, "with-thumbnail.jpg");
        TiffOutputSet exif = new TiffOutputSet();
        // Creates the root directory so the set has one ahead of the IFD1 directory that carries
        // the thumbnail bytes.
        exif.getOrCreateRootDirectory();
        TiffOutputDirectory ifd1 = new TiffOutputDirectory(TiffConstants.DIRECTORY_TYPE_DIR_1);
        ifd1.setJpegImageData(new JpegImageData(0, thumbnail.length, thumbnail));
        exif.addDirectory(ifd1);
        try (OutputStream out = new FileOutputStream(photo)) {
            new ExifRewriter().updateExifMetadataLossless(jpeg(640, 480, Color.BLUE), out, exif);
        }

        Bitmap found = new GetThumbnail().getPhotoThumbnail(photo.getPath());
        assertEquals("80x60", found.getWidth() + "x" + found.getHeight());
        // Red near 255 and blue near 0 show that the embedded thumbnail came back rather than a
        // scaled main image, which is blue; the tolerance of 8 allows for JPEG loss.
        assertEquals(255, Color.red(found.getPixel(40, 30)), 8);
        assertEquals(0, Color.blue(found.getPixel(40, 30)), 8);

        File plain = new File(Init.sdcardDir, "plain.jpg");
        try (OutputStream out = new FileOutputStream(plain)) {
            out.write(jpeg(640, 480, Color.BLUE));
        }
        // A bare JPEG has no EXIF thumbnail, and the method gives null instead of scaling the main
        // image.
        assertNull(new GetThumbnail().getPhotoThumbnail(plain.getPath()));
    }

    @Test
    public void thumbnailsOfATakenPhotoHaveFixedSizesWhateverItsShape() throws Exception {
        File portrait = new File(Init.sdcardDir, "portrait.jpg");
        try (OutputStream out = new FileOutputStream(portrait)) {
            out.write(jpeg(120, 160, Color.GREEN));
        }
        GetThumbnail thumbnails = new GetThumbnail();
        // From a 120x160 source both small kinds come out 80x60 and preThumb 320x240. The output
        // is landscape though the source is portrait, and preThumb is larger than the source.
        assertSize("80x60", thumbnails.getPhotoThumbnail(portrait, "galleryThumb"));
        assertSize("80x60", thumbnails.getPhotoThumbnail(portrait, "miniThumb"));
        assertSize("320x240", thumbnails.getPhotoThumbnail(portrait, "preThumb"));
    }

    private static void assertSize(String size, Bitmap bitmap) {
        assertEquals(size, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
