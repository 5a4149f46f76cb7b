/*
 * Holds one image reference for each of five named thumbnail sizes.
 */
package com.solrotix.audio.json;

public class JSThumbnails {
	public JSImage xldesktop;
	public JSImage xlarge;
	public JSImage large;
	public JSImage desktop;
	public JSImage tablet;
}
