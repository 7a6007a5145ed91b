/*
 * Maps a compare area name from a request to a new object of the matching AbstractCompareInfo
 * subclass through a chain of exact string checks. Eleven names are recognized, from license to
 * systemconnectioninfo, and adding an area means adding a branch to this chain.
 */
package com.velnonex.ibis.server.compare;

import com.velnonex.ibis.utils.VelnonexException;

public class CompareInfoFactory {

	/**
	 * Names must match exactly, with case counting. Each call returns a new instance. A null or
	 * unknown area reaches the else branch and throws VelnonexException.
	 */
	public static AbstractCompareInfo getCompareInfoInstance(String compareArea) throws VelnonexException {
		if ("license".equals(compareArea)) {
			return new LicenseCompareInfo();
		} else if ("libraries".equals(compareArea)) {
			return new LibraryCompareInfo();
		} else if ("configurations".equals(compareArea)) {
			return new ServerConfigCompareInfo();
		} else if ("keys".equals(compareArea)) {
			return new KeyManagerCompareInfo();
		} else if ("edirules".equals(compareArea)) {
			return new EDICompareInfo();
		} else if ("report".equals(compareArea)) {
			return new ReportConfigCompareInfo();
		} else if ("schedulers".equals(compareArea)) {
			return new SchedulerManagerCompareInfo();
        } else if ("diagramsinfo".equals(compareArea)) {
            return new DiagramCompareInfo();
        } else if ("repositoryinfo".equals(compareArea)) {
            return new RepositoryCompareInfo();
        } else if ("modulesinfo".equals(compareArea)) {
            return new ModuleCompareInfo();
		} else if ("systemconnectioninfo".equals(compareArea)) {
			return new SystemConnectionsCompareInfo();
        } else {
            // The area is appended directly after the text with no separator, so keyz gives the
            // message " Invalid compare areakeyz" and null gives " Invalid compare areanull".
            throw new VelnonexException(" Invalid compare area" + compareArea);
        }
	}
}
