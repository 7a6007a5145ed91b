/*
 * Offline command that walks a directory tree and prints each entry of each .jar file whose entry
 * name contains a given text, along with the jar path and entry size. The searchClass option takes
 * two values, a path and the search text. The instance method checks them and prints where the
 * search starts, then the static overload recurses through subdirectories. Output goes to standard
 * output and execute returns null.
 */
package com.velnonex.ibis.cli.cmds.offline;

import com.velnonex.ibis.cli.CommandResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This class allows enumerating all jar entries whose names contain some text.
 * 
 */
public class SearchClassCommand implements OfflineCommand {

    public static final String OPT_SEARCH_CLASS = "searchClass";

    @Override
    public CommandResult execute(CommandLine line) throws Exception {
        searchClass(line);
        return null;
    }

    @Override
    public Options getOptions() {
        Options options = new Options();
        Option option = new Option(null, OPT_SEARCH_CLASS, true, "Search for file names inside Jars in the given directory");
        option.setArgs(2);
        // The inner "> <" makes help show the two values as <path> <name>.
        option.setArgName("path> <name");
        options.addOption(option);
        return options;
    }

    private void searchClass(CommandLine line) throws ParseException {
        String[] optionValues = line.getOptionValues(OPT_SEARCH_CLASS);
        
        // Any count other than two stops the command with a ParseException before any search
        // output.
        if(optionValues.length != 2)
            throw new ParseException("Missing path or class name.");
        
        File dir = new File(optionValues[0]);
        if(!dir.isDirectory())
            throw new ParseException("Path does not represents a directory.");
        
        System.out.println("Search started at " + dir.getAbsolutePath());
        searchClass(dir, optionValues[1]);
    }
    
    private static void searchClass(File dir, String name){
        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be listed, and that subtree is then
        // skipped without a message.
        if(files == null){
            return;
        }
        
        for(File file : files){
            // The suffix check is case-sensitive, so "LIB.JAR" is not opened.
            if(file.isFile() && file.getName().endsWith(".jar")){
                ZipEntry entry;
                try(InputStream is = new FileInputStream(file); ZipInputStream in = new ZipInputStream(is)) {
                    while((entry = in.getNextEntry()) != null){
                        // A plain substring test on the full entry path. For example, "Foo"
                        // matches both com/x/Foo.class and com/x/FooBar.class.
                        if(entry.getName().contains(name)){
                            // getSize is -1 when the zip stream does not know the entry's size.
                            System.out.println(file.getAbsolutePath() + " - " + entry.getName() + " (" + entry.getSize() + ")");
                        }
                        in.closeEntry();
                    }
                }
                catch (Throwable t) {
                    // Because Throwable is caught per jar, an unreadable or corrupt archive prints
                    // one "Fail at" line and the scan moves on to the next file.
                    System.out.println("Fail at: "+ file.getAbsolutePath() + " - " + t.getMessage());
                }
            } else if(file.isDirectory()){                
                searchClass(file, name);
            }
        }
    }
}
