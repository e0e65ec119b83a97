/*
 * Adapter standing in for com.drewChanged, a renamed old copy of metadata-extractor: the members
 * that exif/GetThumbnail and exif/GetPhotoExifInfo call, handed on to
 * com.drewnoakes:metadata-extractor 2.19.0.
 */
package com.drewChanged.lang;

public class Rational extends com.drew.lang.Rational {

	public Rational(long numerator, long denominator) {
		super(numerator, denominator);
	}
}
