/*
 * Holds the settings that every concrete BPMN activity shares: start and completion quantities,
 * the loop type and its loop characteristics, and Petri-net simulation settings (lane cost,
 * employee count, force-finish, and the needed and produced resource tables).
 * setValuesFromMapProperty loads these from a MapProperty after the superclass has read its own
 * keys. setValuesToMapProperty writes them back under the same keys, so any key renamed in one
 * method must also be renamed in the other. Both typed loop getters use the single
 * loopCharacteristics field and swap it out when it holds the other kind.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.activities;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNFlowNode;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.SimulationResource;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.SimulationResourceImpl;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;

/**
 * Abstract implementation of a BPMNActivity
 */
public abstract class BPMNActivity extends BPMNFlowNode implements I_BPMNLoopCharacteristics {

	/**
	 * Both quantities default to 1, which is also the fallback used when a key is absent on read.
	 */
	private int startQuantity = 1;
	private int completionQuantity = 1;
	private BPMNLoopType loopType = BPMNLoopType.None;
	/**
	 * Stays null until a typed loop getter or the setter fills it.
	 */
	private BPMNLoopCharacteristics loopCharacteristics = null;
	private boolean useLaneCost = false;
	/**
	 * The getters return these list objects themselves, so callers add to them in place, and the
	 * setters install the caller's list as-is.
	 */
	private ArrayList<SimulationResource> neededSimulationResourceList = new ArrayList<>();
	private ArrayList<SimulationResource> producedSimulationResourceList = new ArrayList<>();
	/**
	 * The value 1 is both the default and the value that setValuesToMapProperty leaves out of the
	 * map.
	 */
	private int numberOfEmployees = 1;
	private boolean forceFinish = false;

	/**
	 * Missing keys fall back to defaults. Resource rows are appended to the current lists, which
	 * are not cleared first, so loading twice into one object adds each row twice.
	 */
	@Override
	public void setValuesFromMapProperty(MapProperty properties) {
		super.setValuesFromMapProperty(properties);
		setStartQuantity(getIntegerPropertyValue("StartQuantity", properties, 1));
		setCompletionQuantity(getIntegerPropertyValue("CompletionQuantity", properties, 1));

		// valueOf matches the stored name exactly and returns null for any other string. In that
		// case the loop type falls back to None and neither loop branch below runs.
		BPMNLoopType storedLoopType = BPMNLoopType.valueOf(getStringPropertyValue("LoopType", properties, BPMNLoopType.None.toString()));
		setLoopType(storedLoopType != null ? storedLoopType : BPMNLoopType.None);
		// Only Standard and MultiInstance read a nested LoopCharacteristics entry, and the getter
		// called here discards any characteristics object of the other kind.
		if (getLoopType() == BPMNLoopType.Standard) {
			BPMNStandardLoopCharacteristics standardLoopCharacteristics = getStandardLoopCharacteristics();
			standardLoopCharacteristics.setValuesFromMapProperty(properties);
		} else if (getLoopType() == BPMNLoopType.MultiInstance) {
			BPMNMultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = getMultiInstanceLoopCharacteristics();
			multiInstanceLoopCharacteristics.setValuesFromMapProperty(properties);
		}
		// Missing simulation keys default to false, 1 and false, matching the values that the
		// write side omits.
		setUseLaneCost(getBooleanPropertyValue("PNSimulation.useLaneCost", properties, false));
		setNumberOfEmployees(getIntegerPropertyValue("PNSimulation.numberOfEmployees", properties, 1));

		setForceFinish(getBooleanPropertyValue("PNSimulation.ForceFinish", properties, false));

		// When present, the table must be a ListProperty whose rows are MapProperty values; any
		// other type raises ClassCastException. Each row becomes one resource named after the row
		// map, with a number defaulting to 0 and a tool flag defaulting to false.
		ListProperty neeededResource = (ListProperty) properties.get("PNSimulation.NeededResourcesTable");
		if (neeededResource != null) {
			for (IBISProperty rawProperty : neeededResource.getListValue()) {
				MapProperty mapProperty = (MapProperty) rawProperty;
				// Null rows are skipped rather than added.
				if (mapProperty != null) {
					getNeededSimulationResourceList().add(new SimulationResourceImpl(mapProperty.getName(),
							mapProperty.getIntegerPropertyValue("PNSimulation.ResourceNumber", 0),
							mapProperty.getBooleanPropertyValue("PNSimulation.ResourceIsTool", false)));
				}
			}
		}

		// Produced resources are read exactly like needed ones, but into the produced list.
		ListProperty producedResources = (ListProperty) properties.get("PNSimulation.ProducedResourcesTable");
		if (producedResources != null) {
			for (IBISProperty rawProperty : producedResources.getListValue()) {
				MapProperty mapProperty = (MapProperty) rawProperty;
				if (mapProperty != null) {
					getProducedSimulationResourceList().add(new SimulationResourceImpl(mapProperty.getName(),
							mapProperty.getIntegerPropertyValue("PNSimulation.ResourceNumber", 0),
							mapProperty.getBooleanPropertyValue("PNSimulation.ResourceIsTool", false)));
				}
			}
		}
	}

	/**
	 * Writes every value back under the keys read above. Quantities and the loop type are always
	 * written. The simulation settings are written only when they differ from their defaults. The
	 * method adds or replaces entries and removes none, so a key already present in result stays
	 * when its value returns to the default.
	 */
	@Override
	public void setValuesToMapProperty(MapProperty result) {
		super.setValuesToMapProperty(result);
		result.setProperty(new IntegerProperty("StartQuantity", getStartQuantity()));
		result.setProperty(new IntegerProperty("CompletionQuantity", getCompletionQuantity()));

		// Writes the loop type's name, which BPMNLoopType.valueOf matches exactly when the value
		// is read back.
		result.setProperty(new StringProperty("LoopType", getLoopType().toString()));
		if (getLoopType() == BPMNLoopType.Standard) {
			BPMNStandardLoopCharacteristics standardLoopCharacteristics = getStandardLoopCharacteristics();
			standardLoopCharacteristics.setValuesToMapProperty(result);
		} else if (getLoopType() == BPMNLoopType.MultiInstance) {
			BPMNMultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = getMultiInstanceLoopCharacteristics();
			multiInstanceLoopCharacteristics.setValuesToMapProperty(result);
		}
		if (isUseLaneCost()) {
			result.setProperty(new BooleanProperty("PNSimulation.useLaneCost", isUseLaneCost()));
		}
		if (isForceFinish()) {
			result.setProperty(new BooleanProperty("PNSimulation.ForceFinish", isForceFinish()));
		}
		if (getNumberOfEmployees() != 1) {
			result.setProperty(new IntegerProperty("PNSimulation.numberOfEmployees", getNumberOfEmployees()));
		}
		// Each resource becomes a MapProperty named after it, holding its number and tool flag. An
		// empty list writes no table, and a missing table reads back as an empty list.
		if (getNeededSimulationResourceList().size() > 0) {
			ListProperty neededSimulationResourceTable = new ListProperty("PNSimulation.NeededResourcesTable");
			for (SimulationResource simulationResource : getNeededSimulationResourceList()) {
				MapProperty resourceProperty = new MapProperty(simulationResource.getName());
				resourceProperty.setProperty(
						new IntegerProperty("PNSimulation.ResourceNumber", simulationResource.getNumber()));
				resourceProperty
						.setProperty(new BooleanProperty("PNSimulation.ResourceIsTool", simulationResource.isTool()));
				neededSimulationResourceTable.addProperty(resourceProperty);
			}
			result.setProperty(neededSimulationResourceTable);
		}
		if (getProducedSimulationResourceList().size() > 0) {
			ListProperty producedSimulationResourceTable = new ListProperty("PNSimulation.ProducedResourcesTable");
			for (SimulationResource simulationResource : getProducedSimulationResourceList()) {
				MapProperty resourceProperty = new MapProperty(simulationResource.getName());
				resourceProperty.setProperty(
						new IntegerProperty("PNSimulation.ResourceNumber", simulationResource.getNumber()));
				resourceProperty
						.setProperty(new BooleanProperty("PNSimulation.ResourceIsTool", simulationResource.isTool()));
				producedSimulationResourceTable.addProperty(resourceProperty);
			}
			result.setProperty(producedSimulationResourceTable);
		}

	}

	public int getStartQuantity() {
		return startQuantity;
	}

	public void setStartQuantity(int startQuantity) {
		this.startQuantity = startQuantity;
	}

	public int getCompletionQuantity() {
		return completionQuantity;
	}

	public void setCompletionQuantity(int completionQuantity) {
		this.completionQuantity = completionQuantity;
	}

	@Override
	public BPMNLoopType getLoopType() {
		return loopType;
	}

	@Override
	public void setLoopType(BPMNLoopType loopType) {
		this.loopType = loopType;
	}

	/**
	 * Can return null, unlike the two typed getters below, which create an instance on demand.
	 */
	@Override
	public BPMNLoopCharacteristics getLoopCharacteristics() {
		return loopCharacteristics;
	}

	/**
	 * If the field is null or holds multi-instance characteristics, it is replaced with a new
	 * standard object carrying default values, so switching loop type discards the earlier
	 * settings.
	 */
	@Override
	public BPMNStandardLoopCharacteristics getStandardLoopCharacteristics() {
		if (!(loopCharacteristics instanceof BPMNStandardLoopCharacteristics)) {
			loopCharacteristics = new BPMNStandardLoopCharacteristics();
		}
		return (BPMNStandardLoopCharacteristics) loopCharacteristics;
	}

	/**
	 * Mirrors the standard getter: a null or standard object is replaced by a fresh multi-instance
	 * object.
	 */
	@Override
	public BPMNMultiInstanceLoopCharacteristics getMultiInstanceLoopCharacteristics() {
		if (!(loopCharacteristics instanceof BPMNMultiInstanceLoopCharacteristics)) {
			loopCharacteristics = new BPMNMultiInstanceLoopCharacteristics();
		}
		return (BPMNMultiInstanceLoopCharacteristics) loopCharacteristics;
	}

	@Override
	public void setLoopCharacteristics(BPMNLoopCharacteristics loopCharacteristics) {
		this.loopCharacteristics = loopCharacteristics;
	}

	public boolean isUseLaneCost() {
		return useLaneCost;
	}

	public void setUseLaneCost(boolean useLaneCost) {
		this.useLaneCost = useLaneCost;
	}

	public ArrayList<SimulationResource> getNeededSimulationResourceList() {
		return neededSimulationResourceList;
	}

	public ArrayList<SimulationResource> getProducedSimulationResourceList() {
		return producedSimulationResourceList;
	}

	/**
	 * Adds to the needed list only; produced resources are added through
	 * getProducedSimulationResourceList.
	 */
	public void addSimulationResource(SimulationResource simulationResource) {
		neededSimulationResourceList.add(simulationResource);
	}

	public int getNumberOfEmployees() {
		return numberOfEmployees;
	}

	public void setNumberOfEmployees(int numberOfEmployees) {
		this.numberOfEmployees = numberOfEmployees;
	}

	/**
	 * Stores the given list itself, so later changes made by either holder are seen by both.
	 */
	public void setNeededSimulationResourceList(ArrayList<SimulationResource> simulationResourceList) {
		this.neededSimulationResourceList = simulationResourceList;
	}

	public void setProducedSimulationResourceList(ArrayList<SimulationResource> simulationResourceList) {
		this.producedSimulationResourceList = simulationResourceList;
	}

	public final boolean isForceFinish() {
		return forceFinish;
	}

	public final void setForceFinish(boolean forceFinish) {
		this.forceFinish = forceFinish;
	}

}
