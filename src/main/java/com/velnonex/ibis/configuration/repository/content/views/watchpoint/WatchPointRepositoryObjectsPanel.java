/*
 * Lists watch point repository files in an overview table and builds new ones. The tree filter
 * admits only paths with the ".wpf" extension. Each inserted object becomes a
 * WatchPointOverviewTableRow appended to the table model. New files are created as zip content
 * that is not anonymously readable.
 */
package com.velnonex.ibis.configuration.repository.content.views.watchpoint;

import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;

public class WatchPointRepositoryObjectsPanel extends AbstractRepositoryFilterPanel {

	public static final String FILE_EXTENSION_WATCHPOINT = ".wpf";

	/**
	 * Built once per panel from FILE_EXTENSION_WATCHPOINT and returned unchanged by getTreeFilter.
	 */
	private final RepositoryFilter fFilter = RepositoryFilter.createFileExtensionFilter(FILE_EXTENSION_WATCHPOINT);

	public WatchPointRepositoryObjectsPanel() {
		super();
	}

	public WatchPointRepositoryObjectsPanel(boolean detailPanelVisible) {
		super(detailPanelVisible);
	}

	@Override
	protected AbstractRepositoryFilterTable createOverviewTable() {
		return new WatchPointOverviewTable(new WatchPointOverviewTableModel());
	}

	@Override
	public RepositoryFile createNewRepositoryObject(String fileName) {
		// The requested name is passed through getCorrectFileName with the watch point extension
		// before the file is built. The content type is zip because watch point files are archives
		// of the data and variables streams.
		String name = FileUtil.getCorrectFileName(fileName, FILE_EXTENSION_WATCHPOINT);
		RepositoryFile file = new RepositoryFile(name);
		file.setContentType("application/zip");
		file.setContentEncoding("UTF-8");
		file.setDescription(BasePanel.getLangString("Repository.View.WatchPoint.NewRepositoryFileDescription"));
		file.setAnonymousReadable(false);
		return file;
	}

	@Override
	public String getTitle() {
		return BasePanel.getLangString("Repository.View.WatchPoint");
	}

	@Override
	public RepositoryFilter getTreeFilter() {
		return fFilter;
	}

	@Override
	public void insertRepositoryObject(RepositoryObject repositoryObject) {
		// A null object is ignored, so no empty row is appended.
		if (repositoryObject == null) {
			return;
		}
		WatchPointOverviewTableRow newRow = new WatchPointOverviewTableRow(repositoryObject);
		getOverviewTable().getTM().appendRow(newRow);
	}

}
