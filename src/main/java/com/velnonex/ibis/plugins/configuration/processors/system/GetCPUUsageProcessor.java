/*
 * Builds the getCPUUsage response. doProcess first checks canLoginWithIBISClient, then reads
 * per-core usage values from the SystemInformation instance that SystemInformationFactory
 * supplies, and turns them into a CPUUsage element with one core child per value.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.management.SystemInformation;
import com.velnonex.ibis.server.management.SystemInformationFactory;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Supports get cpu usage
 *
 * <RequestOperationID=""
 * RequestOperationName="getCPUUsage">
 * <RequestOperationContent/>
 * </RequestOperation>
 *
 * <ResponseOperationID="getCPUUsage"
 * ResponseOperationName="getCPUUsage">
 * <ResponseOperationContent>
 *   <CPUUsage>
 *     <core id="0" usage="30" />
 *     <core id="1" usage="20" />
 *    </CPUUsage>
 * </ResponseOperationContent>
 * </ResponseOperation>
 *
 */
public class GetCPUUsageProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_GET_CPU_USAGE = "getCPUUsage";

  @Override
  protected void doProcess() throws Exception {

    if (canLoginWithIBISClient()) {
      throwRemoteFunctionNotSupported();
    }

    // The list order decides the core ids, because getCPUUsageElement numbers the cores by their
    // position in the list.
    List<Integer> cpuUsage = getCPUUsage();
    Element usage = getCPUUsageElement(cpuUsage);
    getResponse().addResponseContent(usage);

  }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_CPU_USAGE;
  }

  private List<Integer> getCPUUsage() {
    SystemInformation systemInformation = SystemInformationFactory.getSystemInformation();
    return systemInformation.getCPUUsage();
  }

  private Element getCPUUsageElement(List<Integer> cpuUsage) {

    Element usage = DocumentHelper.createElement("CPUUsage");
    // Ids are list indexes, so a list of 30 and 20 gives core id 0 usage 30 and core id 1 usage
    // 20, and an empty list gives an empty CPUUsage element.
    for(int i = 0; i < cpuUsage.size(); i++ ){
      Element core = usage.addElement("core");
      core.addAttribute("id", String.valueOf(i));
      core.addAttribute("usage", String.valueOf(cpuUsage.get(i)));
    }
    return usage;
  }

}
