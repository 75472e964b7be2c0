package monitor.misc;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Implementation of {@link FileFilter} that
 * filters files by file extension.
 */
public class FileExtensionFilter extends FileFilter{

	/** The file extensions the filter will compare to. */
	private final String[] fileExts;
	
	/** A brief description of the file type(s) that will be accepted. */
	private final String desc;
	
	/**
	 * Creates a {@link FileExtensionFilter} from the specified file
	 * extensions.
	 * @param desc	A brief description of the file type(s) that will 
	 * 				be accepted.
	 * @param fileExts		The file extension types that will be accepted.
	 */
	public FileExtensionFilter(String desc, String... fileExts) {
		// The caller's array is kept and lowercased in place, so the varargs array passed in is
		// changed too.
		this.fileExts = fileExts;
		this.desc = desc;
		for(int i = 0; i < fileExts.length; i++)
			fileExts[i] = fileExts[i].toLowerCase();
	}
	
	/** Returns a brief description of file extensions. */
	@Override
	public String getDescription() {
		return desc;
	}
	
	/** Returns the file extensions that are accepted by this filter. */
	public String[] getFileExtensions() {
		// This is the stored array itself, so changes by the caller alter what the filter accepts.
		return fileExts;
	}

	/** Determines if a file should be shown by the current filter. */
	@Override
	public boolean accept(File pathName) {
		// Always show directories.
		if (pathName.isDirectory())
			return true;
		
		String fileName = pathName.getName();
		// With no dot, index is -1 and substring(0) yields the whole name, so the index check
		// below is what rejects extensionless files.
		int index = fileName.lastIndexOf('.');
		// For "a.TXT" index is 1 and this yields "txt"; a trailing dot yields an empty extension.
		String extToTest = fileName.substring(index + 1).toLowerCase();
		return index != -1 && testExtension(extToTest);
	}

	/** Tests if an extension mathes anything in the extension list. */
	private boolean testExtension(String ext) {
		for(int i = 0; i < fileExts.length; i++)
			if (ext.equalsIgnoreCase(fileExts[i]))
				return true;
		return false;
	}

}
