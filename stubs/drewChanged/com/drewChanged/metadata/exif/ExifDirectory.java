/*
 * Adapter standing in for com.drewChanged, a renamed old copy of metadata-extractor: the members
 * that exif/GetThumbnail and exif/GetPhotoExifInfo call, handed on to
 * com.drewnoakes:metadata-extractor 2.19.0.
 */
package com.drewChanged.metadata.exif;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.drew.imaging.jpeg.JpegSegmentReader;
import com.drew.imaging.jpeg.JpegSegmentType;
import com.drew.lang.SequentialByteArrayReader;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drewChanged.metadata.Directory;
import com.drewChanged.metadata.MetadataException;

/**
 * Finds the thumbnail through the first metadata-extractor thumbnail directory holding both offset
 * and length tags, then copies those bytes from the first APP1 segment with an Exif preamble in
 * the kept JPEG.
 */
public class ExifDirectory extends Directory {

	private final byte[] jpeg;

	public ExifDirectory(List<com.drew.metadata.Directory> parts, byte[] jpeg) {
		super(parts);
		this.jpeg = jpeg;
	}

	private ExifThumbnailDirectory thumbnailDirectory() {
		for (com.drew.metadata.Directory part : parts) {
			if (part instanceof ExifThumbnailDirectory
					&& part.containsTag(ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET)
					&& part.containsTag(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH)) {
				return (ExifThumbnailDirectory) part;
			}
		}
		return null;
	}

	public boolean containsThumbnail() {
		return thumbnailDirectory() != null;
	}

	/** The thumbnail's offset counts from the start of the APP1 segment's "Exif" preamble. */
	public byte[] getThumbnailData() throws MetadataException {
		ExifThumbnailDirectory directory = thumbnailDirectory();
		if (directory == null) {
			throw new MetadataException("No thumbnail data exists");
		}
		try {
			int offset = directory.getAdjustedThumbnailOffset();
			int length = directory.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH);
			for (byte[] segment : JpegSegmentReader.readSegments(new SequentialByteArrayReader(jpeg),
					Collections.singleton(JpegSegmentType.APP1)).getSegments(JpegSegmentType.APP1)) {
				if (ExifReader.startsWithJpegExifPreamble(segment)) {
					return Arrays.copyOfRange(segment, offset, offset + length);
				}
			}
		} catch (Exception e) {
			throw new MetadataException(e.toString());
		}
		throw new MetadataException("No Exif segment");
	}
}
