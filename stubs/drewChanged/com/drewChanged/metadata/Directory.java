/*
 * Adapter standing in for com.drewChanged, a renamed old copy of metadata-extractor: the members
 * that exif/GetThumbnail and exif/GetPhotoExifInfo call, handed on to
 * com.drewnoakes:metadata-extractor 2.19.0.
 */
package com.drewChanged.metadata;

import java.util.List;
import java.util.Vector;

import com.drewChanged.lang.Rational;

/**
 * Views several metadata-extractor directories as one: the first part with the tag gives
 * rationals; all parts' tags are listed.
 */
public class Directory {

	protected final List<com.drew.metadata.Directory> parts;

	protected Directory(List<com.drew.metadata.Directory> parts) {
		this.parts = parts;
	}

	public Rational[] getRationalArray(int tagType) throws MetadataException {
		for (com.drew.metadata.Directory part : parts) {
			com.drew.lang.Rational[] values = part.getRationalArray(tagType);
			if (values != null) {
				Rational[] result = new Rational[values.length];
				for (int i = 0; i < values.length; i++) {
					result[i] = new Rational(values[i].getNumerator(), values[i].getDenominator());
				}
				return result;
			}
		}
		throw new MetadataException("Tag " + tagType + " has not been set");
	}

	public Vector getTagIterator() {
		Vector<Tag> tags = new Vector<Tag>();
		for (com.drew.metadata.Directory part : parts) {
			for (com.drew.metadata.Tag tag : part.getTags()) {
				tags.add(new Tag(tag.getTagType(), part));
			}
		}
		return tags;
	}
}
