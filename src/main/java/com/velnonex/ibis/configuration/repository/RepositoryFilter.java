/*
 * Holds the criteria for a repository search: a content type, a type, a list of file extensions
 * and an optional file under a repository path. A filter is built either by the static factories
 * or by the setters. asListProperty then turns each criterion that is set into a string property
 * of one "filter" ListProperty. toString renders the same criteria for reading but leaves out the
 * file-under-path part.
 */
package com.velnonex.ibis.configuration.repository;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RepositoryFilter {

	private String contentType;

	private String type;

	/**
	 * Final and owned by the filter; getFileExtensions hands out this live list, so a caller's
	 * changes alter the filter.
	 */
	private final List<String> fileExtensionList = new ArrayList<String>();

	private RepositoryFileUnderPath fileUnderPath;

	public static RepositoryFilter createContentTypeFilter(final String contentType)
	{
		final RepositoryFilter filter = new RepositoryFilter();
		filter.setContentType(contentType);

		return filter;
	}

	public static RepositoryFilter createTypeFilter(final String type)
	{
		final RepositoryFilter filter = new RepositoryFilter();
		filter.setType(type);

		return filter;
	}

	public static RepositoryFilter createFileExtensionFilter(final String fileExtension)
	{
		return createFileExtensionFilters(new String[] {fileExtension});
	}

	public static RepositoryFilter createFileExtensionFilters(final String[] fileExtensions)
	{
		// setFileExtensions copies each element into the filter's own list, so the array is not
		// kept.
		return createFileExtensionFilters(Arrays.asList(fileExtensions));
	}

	public static RepositoryFilter createFileExtensionFilters(final List<String> fileExtensions)
	{
		final RepositoryFilter filter = new RepositoryFilter();
		filter.setFileExtensions(fileExtensions);

		return filter;
	}

	/**
	 * Adds the value as given, with no dot stripping and no duplicate check, unlike
	 * setFileExtensions.
	 */
	public void addFileExtension(final String fileExtension)
	{
		fileExtensionList.add(fileExtension);
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(final String contentType)
	{
		this.contentType = contentType;
	}

	public String getType()
	{
		return type;
	}

	public void setType(final String type)
	{
		this.type = type;
	}

	public List<String> getFileExtensions()
	{
		return fileExtensionList;
	}

	public void setFileExtension(final String fileExtension)
	{
		// List.of rejects null, so a null extension throws NullPointerException here.
		setFileExtensions(List.of(fileExtension));
	}

	public void setFileExtensions(final List<String> fileExtensions)
	{
		// Cleared first, so this replaces the extensions instead of appending; a null element
		// fails at startsWith.
		fileExtensionList.clear();

		for (final String fileExtension : fileExtensions)
		{
			// Only one leading dot is removed: ".xml" becomes "xml", while "..xml" becomes ".xml".
			if (fileExtension.startsWith("."))
			{
				addFileExtension(fileExtension.substring(1));
			}
			else
			{
				addFileExtension(fileExtension);
			}
		}
	}

	/**
	 * Sets the file name {@code fileName}, the {@code repositoryPath} and the
	 * recursive option {@code recursive} for searching the
	 * repository for the file.
	 *
	 * @param fileName
	 * @param repositoryPath
	 * @param recursive
	 */
	public void setFileNameUnderPath(final String fileName, final String repositoryPath, final boolean recursive)
	{
		// Replaces any earlier file-under-path criterion.
		fileUnderPath = new RepositoryFileUnderPath(fileName, repositoryPath);
		fileUnderPath.setRecursive(recursive);
	}

	public ListProperty asListProperty()
	{
		final ListProperty filterProperty = new ListProperty("filter");

		if (StringUtil.isSet(contentType))
		{
			filterProperty.addProperty(new StringProperty("contentType", contentType));
		}

		if (StringUtil.isSet(type))
		{
			filterProperty.addProperty(new StringProperty("type", type));
		}

		// Empty content type, type or extension list add no property at all, so an empty filter
		// yields an empty "filter" list.
		if (!getFileExtensions().isEmpty())
		{
			final List<String> exts = getFileExtensions();
			filterProperty.addProperty(new StringProperty("fileExtension",
					StringUtil.implode(",", exts)));
		}

		if (fileUnderPath != null)
		{
			// Values are ordered path, file name, recursive flag, which differs from the argument
			// order of setFileNameUnderPath.
			final String[] valueList = new String[3];
			valueList[0] = fileUnderPath.getRepositoryPath();
			valueList[1] = fileUnderPath.getFileName();
			valueList[2] = String.valueOf(fileUnderPath.isRecursive());

			final String value = StringUtil.implode(",", valueList);

			filterProperty.addProperty(new StringProperty("fileUnderPath", value));
		}

		return filterProperty;
	}

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder("[RepositoryFilter ");

		if (StringUtil.isSet(contentType))
		{
			builder.append("contentType='").append(contentType).append("' ");
		}

		if (StringUtil.isSet(type))
		{
			builder.append("type='").append(type).append("' ");
		}

		if (!getFileExtensions().isEmpty())
		{
			// Uses the List's own toString, so ["xml","xsd"] prints as [xml, xsd].
			builder.append("fileExtension='").append(getFileExtensions()).append("' ");
		}

		return builder.append("]").toString();
	}

}
