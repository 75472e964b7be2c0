package monitor;

import java.io.File;
import java.io.FilenameFilter;

//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////

// This class is a FilenameFilter that filters files by any of the specified extensions.
public class FileExtFilter implements FilenameFilter
{
    // Creates a file extension filter with the specified extensions.
    public FileExtFilter(String... fileExts)
    {
        // The caller's array is kept, not copied, so the lowercasing below also changes an array
        // passed in explicitly.
        this.fileExts = fileExts;

        for (int i = 0; i < fileExts.length; i++)
        {
            fileExts[i] = fileExts[i].toLowerCase();
        }
    }

    // Returns true if the specified file is not a directory and is of any of the valid extensions.
    @Override
    public boolean accept(File dir, String name)
    {
        if (new File(dir, name).isDirectory())
        {
            return false;
        }

        // Both sides are lowercased, so "A.TXT" matches the extension "txt".
        name = name.toLowerCase();

        boolean accepted = false;

        for (int i = 0; i < fileExts.length; i++)
        {
            // Extensions are given without the dot. The added dot keeps "txt" from matching
            // "atxt", while "a.txt" matches.
            String postfix = "." + fileExts[i];

            if (name.endsWith(postfix))
            {
                accepted = true;
                break;
            }
        }

        return accepted;
    }

    private final String[] fileExts;
}

//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////
