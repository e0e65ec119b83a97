/*
 * Adapter standing in for com.drewChanged, a renamed old copy of metadata-extractor: the members
 * that exif/GetThumbnail and exif/GetPhotoExifInfo call, handed on to
 * com.drewnoakes:metadata-extractor 2.19.0.
 */
package com.drewChanged.metadata;

import java.util.ArrayList;
import java.util.List;

import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drewChanged.metadata.exif.ExifDirectory;
import com.drewChanged.metadata.exif.GpsDirectory;

public class Metadata {

	private final com.drew.metadata.Metadata metadata;
	private final byte[] jpeg;

	public Metadata(com.drew.metadata.Metadata metadata, byte[] jpeg) {
		this.metadata = metadata;
		this.jpeg = jpeg;
	}

	/**
	 * In this stub any class but GpsDirectory gives one ExifDirectory over the IFD0, SubIFD and
	 * thumbnail directories, unlike the library's getDirectory, which returns a directory of the
	 * requested type.
	 */
	public Directory getDirectory(Class type) {
		List<com.drew.metadata.Directory> parts = new ArrayList<com.drew.metadata.Directory>();
		if (type == GpsDirectory.class) {
			parts.addAll(metadata.getDirectoriesOfType(com.drew.metadata.exif.GpsDirectory.class));
			return new GpsDirectory(parts);
		}
		parts.addAll(metadata.getDirectoriesOfType(ExifIFD0Directory.class));
		parts.addAll(metadata.getDirectoriesOfType(ExifSubIFDDirectory.class));
		parts.addAll(metadata.getDirectoriesOfType(ExifThumbnailDirectory.class));
		return new ExifDirectory(parts, jpeg);
	}
}
