/*
 * Adapter standing in for com.drewChanged, a renamed old copy of metadata-extractor: the members
 * that exif/GetThumbnail and exif/GetPhotoExifInfo call, handed on to
 * com.drewnoakes:metadata-extractor 2.19.0.
 */
package com.drewChanged.metadata.exif;

import java.util.List;

import com.drewChanged.metadata.Directory;

public class GpsDirectory extends Directory {

	public GpsDirectory(List<com.drew.metadata.Directory> parts) {
		super(parts);
	}
}
