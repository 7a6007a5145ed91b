package com.velnonex.ibis.server.libraries;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.util.Set;

/**
 * Lists, uploads, deletes and checks library jars, each call scoped to one LibraryType; failures
 * surface as VelnonexException.
 */
public interface Libraries
{
    public Set<String> getLibraries(LibraryType libraryType) throws VelnonexException;

    public void uploadLibrary(String fileName, LibraryType libraryType, InputStream fileData) throws VelnonexException;

    public void deleteLibraries(Set<String> libraryNames, LibraryType libraryType) throws VelnonexException;

    public boolean libraryExists(String libraryName, LibraryType libraryType) throws VelnonexException;

    /**
     * Takes no library type, unlike the other methods.
     */
    public Set<String> getLibraryDetails() throws VelnonexException;
}
