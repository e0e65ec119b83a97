/*
 * Adapter standing in for com.drewChanged, a renamed old copy of metadata-extractor: the members
 * that exif/GetThumbnail and exif/GetPhotoExifInfo call, handed on to
 * com.drewnoakes:metadata-extractor 2.19.0.
 */
package com.drewChanged.metadata;

public class Tag extends com.drew.metadata.Tag {

	public Tag(int tagType, com.drew.metadata.Directory directory) {
		super(tagType, directory);
	}
}
