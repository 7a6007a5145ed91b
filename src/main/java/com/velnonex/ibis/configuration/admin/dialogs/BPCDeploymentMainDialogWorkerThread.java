/*
 * Worker thread that, when run, calls deployBPCModule on the PortletDeploymentDialog given to its
 * package-private constructor.
 */
package com.velnonex.ibis.configuration.admin.dialogs;

import com.velnonex.ibis.configuration.utils.IBISWorkerThread;

public class BPCDeploymentMainDialogWorkerThread extends IBISWorkerThread
{
	private PortletDeploymentDialog dialog;

	BPCDeploymentMainDialogWorkerThread(PortletDeploymentDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		dialog.deployBPCModule();
	}

}
