package lorbevo;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names ending in ".p12" in any case, such as "Key.P12". Names shorter than 4 characters
 * are rejected.
 */
final class PkcsFileFilter implements FilenameFilter {
	@Override
	public final boolean accept(File file, String filename) {
		int len = filename.length();
		if (len < 4) {
			return false;
		}
		String suffix = filename.substring(len-4);
		return suffix.equalsIgnoreCase(".p12");
	}
}
