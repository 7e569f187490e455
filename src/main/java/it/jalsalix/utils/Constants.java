package it.jalsalix.utils;

import java.io.File;

public class Constants {

	/**
	 * Working folder for the downloaded documents, one sub-folder per request code. It ends with a
	 * separator, so a code can be appended directly.
	 */
	public static final String tmpDir = new File(System.getProperty("java.io.tmpdir"), "jalsalix").getPath() + File.separator;

}
