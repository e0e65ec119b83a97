/*
 * Adapter standing in for com.drewChanged, a renamed old copy of metadata-extractor: the members
 * that exif/GetThumbnail and exif/GetPhotoExifInfo call, handed on to
 * com.drewnoakes:metadata-extractor 2.19.0.
 */
package com.drewChanged.imaging.jpeg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.drewChanged.metadata.Metadata;

public class JpegMetadataReader {

	public static Metadata readMetadata(InputStream in) throws JpegProcessingException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			byte[] jpeg = out.toByteArray();
			return new Metadata(com.drew.imaging.jpeg.JpegMetadataReader.readMetadata(
					new ByteArrayInputStream(jpeg)), jpeg);
		} catch (Exception e) {
			throw new JpegProcessingException(e);
		}
	}
}
