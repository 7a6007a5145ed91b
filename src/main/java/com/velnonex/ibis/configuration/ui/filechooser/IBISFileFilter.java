package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter to display/select only files of defined extensions.
 *
 */
public class IBISFileFilter extends FileFilter {

    private final List<String> extensions;
    private String description = "";

    /**
     * Creates a file filter which can filter type(s).
     *
     * @param extension The file extension the filter shall filter
     * @param description The description of the file/file type for the UI
     */
    public IBISFileFilter(String extension, String description) {
        this(new String[] {extension}, description);
    }

    /**
     * Creates a file filter which can filter multiple types.
     *
     * @param extensions The array of file extensions the filter shall filter
     * @param description The description of the file/file type for the UI
     */
    public IBISFileFilter(String[] extensions, String description) {
        // Extensions are expected to include the leading dot, e.g. ".xsd", because the description
        // only prefixes "*". The list keeps the caller's order.
        this.extensions = Arrays.asList(extensions);
        // Replaces the empty default. Example: "Schema files" becomes "Schema files (*.xsd,
        // *.xs)".
        this.description = description + getExtensionsDecorated();
    }

    /**
     * Returns the file filter's extensions as decorated string.
     *
     * @return A string decorating the extensions of the filter, e.g. "(*.xsd, *.xs)"
     */
    private String getExtensionsDecorated() {
        // Example: [".jpg", ".jpeg"] gives " (*.jpg, *.jpeg)". An empty list still gives " ()".
        return extensions.stream().map(extension -> "*" + extension).collect(Collectors.joining(", ", " (", ")"));
    }

    @Override
    public boolean accept(File file) {
        // Directories always pass so the chooser can still navigate into them.
        if (file.isDirectory()) {
            return true;
        }

        return FileUtil.hasFileExtension(file, this.getExtensions());
    }

    @Override
    public String getDescription() {
        if (StringUtil.isSet(description)) {
            return description;
        } else if (hasExtensions()) {
            // If no description is set returns the first extension:
            return extensions.get(0);
        } else {
            return "";
        }
    }

    public boolean hasExtensions() {
        return this.getExtensions() != null && this.getExtensions().length > 0;
    }

    public String[] getExtensions() {
        // Returns a new array on each call, so callers cannot change the filter through it.
        return this.extensions.toArray(new String[0]);
    }

}
