/*
 * Starts the class named by the first argument in a class loader built from the .jar and .zip
 * files of a lib directory and its ext and system subdirectories, passing it the remaining
 * arguments. Any failure, including a missing first argument, is only printed as a stack trace.
 */
package com.velnonex.ibis.configuration;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Builds a class loader from the libraries in the lib directory and starts the main class
 * given as first argument with the remaining arguments.
 */
public class Bootstrap {
	
	public static void main(String[] args) {
		try {
			// The lib directory is a sibling of the working directory: a working directory of
			// /opt/app/bin gives /opt/app/lib.
			File libDir = new File(new File(System.getProperty("user.dir")).getParentFile(), "lib");
			URL[] libUrls = new URL[0];
			if (libDir.exists()) {
				File[] libs = libDir.listFiles(new LibraryFileFilter());
				if (libs != null) {
					// The URLs are searched in list order after the system class loader, so the
					// sort decides which archive wins when two hold the same class.
					Arrays.sort(libs, new LibraryOrder());
					List<URL> urls = new ArrayList<URL>(libs.length);
					for (File file : libs) {
						urls.add(file.toURI().toURL());
					}
					// Subdirectory archives follow the sorted ones, stay unsorted, and are added
					// only if the top-level listing succeeded.
					addSubDirectory(urls, new File(libDir, "ext"));
					addSubDirectory(urls, new File(libDir, "system"));
					libUrls = urls.toArray(new URL[urls.size()]);
				}
			}
			ClassLoader loader = URLClassLoader.newInstance(libUrls, ClassLoader.getSystemClassLoader());
			Class<?> mainClass = Class.forName(args[0], true, loader);
			// String[].class finds main(String[]); wrapping the array in Object[] at invoke passes
			// it as one argument instead of spreading it as varargs.
			Method main = mainClass.getMethod("main", args.getClass());
			String[] nextArgs = new String[args.length - 1];
			System.arraycopy(args, 1, nextArgs, 0, nextArgs.length);
			main.invoke(null, new Object[] {
				nextArgs
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private static void addSubDirectory(List<URL> urls, File libDir) {
		if (!libDir.exists() || !libDir.isDirectory() || !libDir.canRead()) {
			return;
		}
		File[] libs = libDir.listFiles(new LibraryFileFilter());
		if (libs != null) {
			for (File file : libs) {
				try {
					urls.add(file.toURI().toURL());
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	private static class MyURLClassloader extends URLClassLoader {
		
		public MyURLClassloader(URL[] urls) {
			super(urls);
		}
		
		
	}
	
	private static class LibraryFileFilter implements FileFilter {
		
		@Override
		public boolean accept(File file) {
			if (!file.isFile()) {
				return false;
			}
			String fileName = file.getName().toLowerCase();
			if (fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
				return true;
			}
			return false;
		}
		
	}
	
	/**
	 * Puts ibis.jar first and ibis_tools.jar last, and orders the rest by name ignoring case;
	 * b.jar, ibis_tools.jar, A.zip, ibis.jar sorts to ibis.jar, A.zip, b.jar, ibis_tools.jar.
	 */
	private static class LibraryOrder implements Comparator<File> {

		@Override
		public int compare(File file, File file1) {
			String fileName = file.getName().toLowerCase();
			String fileName1 = file1.getName().toLowerCase();
			if ("ibis.jar".equals(fileName)) {
				return -1;
			}
			if ("ibis.jar".equals(fileName1)) {
				return 1;
			}
			if ("ibis_tools.jar".equals(fileName)) {
				return 1;
			}
			if ("ibis_tools.jar".equals(fileName1)) {
				return -1;
			}
			return String.CASE_INSENSITIVE_ORDER.compare(fileName, fileName1);
		}
		
	}
}
