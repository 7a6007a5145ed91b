/*
 * Converts a map of owner to status type to count into MapOwnerDataList for JAXB, and back. It
 * uses the same logic as the group adapter. Entry order follows the map's iteration order.
 */
package com.velnonex.ibis.server.rest.metrics;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

class MapUserAdapter extends XmlAdapter<MapOwnerDataList, Map<String, Map<String, Integer>>> {

	@Override
	public Map<String, Map<String, Integer>> unmarshal(MapOwnerDataList mapOwnerDataList) throws Exception {
		Map<String, Map<String, Integer>> map = new HashMap<String, Map<String, Integer>>();

		for (MapOwnerProcessData mapOwnerProcessData : mapOwnerDataList.getProcessData()) {
			String user = mapOwnerProcessData.getOwner();
			for (MapProcessStatus entry : mapOwnerProcessData.getStatus()) {
				// Reuses the owner's stored map if there is one. Otherwise putIfAbsent stores the
				// fresh map. An owner with no status items gets no key; for example, owner "a"
				// with [X=1] and then again with [X=2] gives {a={X=2}}.
				Map<String, Integer> valueMap = map.getOrDefault(user, new HashMap<String, Integer>());
				valueMap.put(entry.getType(), entry.getValue());
				map.putIfAbsent(user, valueMap);
			}
		}

		return map;
	}

	@Override
	public MapOwnerDataList marshal(Map<String, Map<String, Integer>> map) throws Exception {

		MapOwnerDataList mapOwnerDataList = new MapOwnerDataList();

		// Builds one owner entry per outer key and copies each type/count pair into a status item.
		for (Map.Entry<String, Map<String, Integer>> entry : map.entrySet()) {
			String userName = entry.getKey();
			MapOwnerProcessData mapOwnerProcessData = new MapOwnerProcessData();
			mapOwnerProcessData.setOwner(userName);
			Map<String, Integer> valueMap = entry.getValue();
			for (Map.Entry<String, Integer> valueEntries : valueMap.entrySet()) {
				MapProcessStatus entryData = new MapProcessStatus();
				entryData.setType(valueEntries.getKey());
				entryData.setValue(valueEntries.getValue());
				mapOwnerProcessData.getStatus().add(entryData);
			}
			mapOwnerDataList.getProcessData().add(mapOwnerProcessData);
		}

		return mapOwnerDataList;
	}

}
