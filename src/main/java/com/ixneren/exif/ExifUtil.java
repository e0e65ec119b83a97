/*
 * ExifUtil is an empty class with no fields or methods.
 */
package com.ixneren.exif;

public class ExifUtil {
}
