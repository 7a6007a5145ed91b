/*
 * Builds the fixed, ordered list of diagram importers that BonapartImporter runs: business process
 * diagrams first, then organigrams, then system diagrams, all sharing the same model and report.
 */
package com.velnonex.ibis.server.utils.bonapart;

import com.velnonex.ibis.server.utils.bonapart.model.BonapartModel;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.util.List;
import java.util.Vector;

class BonapartDiagramImporterFactory {

	public static List<BaseBonapartDiagramImporter> getImporterList(BonapartModel model, WizardProtocol report) {
		List<BaseBonapartDiagramImporter> importerList = new Vector<BaseBonapartDiagramImporter>(3);
		importerList.add(new BonapartBusinessProcessDiagramImporter(model, report));
		importerList.add(new BonapartOrganigramImporter(model, report));
		importerList.add(new BonapartSystemDiagramImporter(model, report));
		return importerList;
	}
}
