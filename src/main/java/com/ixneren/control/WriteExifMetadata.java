/*
 * Reads the photo's EXIF as a writable set, or starts an empty set when the photo has none, and
 * writes the position into its GPS tags. It then rewrites the photo losslessly into the temp file
 * and copies that file back over the photo. The temp file must differ from the photo, because the
 * rewrite reads one while writing the other.
 */
package com.ixneren.control;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Writes a position into a photo's EXIF GPS tags, keeping its other tags. The rewritten photo is
 * written to the temp file first and then copied over the photo, so the photo file itself ends
 * up holding the position; the temp file is removed.
 */
public class WriteExifMetadata {

	public void changeExifMetadata(File photoFile, File tempFile, int latitudeE6, int longitudeE6)
			throws Exception {
		TiffOutputSet outputSet = null;
		JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(photoFile);
		if (jpegMetadata != null) {
			TiffImageMetadata exif = jpegMetadata.getExif();
			if (exif != null) {
				outputSet = exif.getOutputSet();
			}
		}
		if (outputSet == null) {
			outputSet = new TiffOutputSet();
		}
		// Positions come in millionths of a degree, so 31230416 becomes 31.230416; Sanselan takes
		// the longitude first.
		outputSet.setGPSInDegrees(longitudeE6 / 1000000.0, latitudeE6 / 1000000.0);

		OutputStream os = new BufferedOutputStream(new FileOutputStream(tempFile));
		try {
			// The rewrite copies the image data unchanged and only replaces the EXIF segment.
			new ExifRewriter().updateExifMetadataLossless(photoFile, os, outputSet);
		} finally {
			os.close();
		}
		InputStream in = new FileInputStream(tempFile);
		OutputStream out = new FileOutputStream(photoFile);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		tempFile.delete();
	}
}
