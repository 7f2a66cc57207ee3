package com.valleno.jobsearch.util;

import java.io.IOException;

/**
 * Base64 encoding with the standard alphabet, padded and without line breaks.
 */
public class Base64 {

	/**
	 * @param options 0, the only option the callers use
	 * @throws IOException declared for callers that handle encoding failures
	 */
	public static String encodeBytes(byte[] source, int options) throws IOException {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
