/*
 * Runs a partner-management change for one communication cloud of a system diagram as a
 * cluster-locked task. The constructor stores the arguments, and call() forwards all of them
 * unchanged to the workflow engine's links helper. It returns nothing and adds no checks of its
 * own. Any failure from the helper propagates to whoever runs the task.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;

public class UpdatePartnerManagementForCommunicationCloudCallable extends
      AbstractClusterLockCallable<Void>
{
   private static final IBISTracer Tracer = IBISTracer
         .getTracer(UpdatePartnerManagementForCommunicationCloudCallable.class);

   private final String loginUserName;
   private final String systemDiagramName;
   private final String sdCommunicationCloudId;
   private final String newPartnerAndSettingsListData;
   /**
    * The four flags are stored and passed on as given; this class does not check how many of them
    * are set, so the helper decides how a combination is handled.
    */
   private final boolean deleteAllPartners;
   private final boolean createOnePartner;
   private final boolean deleteOnePartner;
   private final boolean updateOnePartner;
   private final String partnerData;
   private final String versionCheckInComment;

   public UpdatePartnerManagementForCommunicationCloudCallable(
         String loginUserName, String systemDiagramName,
         String sdCommunicationCloudId, String newPartnerAndSettingsListData,
         boolean deleteAllPartners, boolean createOnePartner,
         boolean deleteOnePartner, boolean updateOnePartner, String partnerData,
         String versionCheckInComment)
   {
      this.loginUserName = loginUserName;
      this.systemDiagramName = systemDiagramName;
      this.sdCommunicationCloudId = sdCommunicationCloudId;
      this.newPartnerAndSettingsListData = newPartnerAndSettingsListData;
      this.deleteAllPartners = deleteAllPartners;
      this.createOnePartner = createOnePartner;
      this.deleteOnePartner = deleteOnePartner;
      this.updateOnePartner = updateOnePartner;
      this.partnerData = partnerData;
      this.versionCheckInComment = versionCheckInComment;
   }

   @Override
   public Void call() throws Exception
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug(String
               .format(
                     "UpdatePartnerManagementForCommunicationCloudCallable.call: systemDiagramName = %s, sdCommunicationCloudId = %s",
                     systemDiagramName, sdCommunicationCloudId));
      }
      // The engine is reached through IBISController here, not through ServerComponentRegistry as
      // in the other callables of this package.
      IBISController
            .getInstance()
            .getWorkflowEngine()
            .getLinksHelper()
            .updatePartnerManagementForOneCommunicationCloud(loginUserName,
                  systemDiagramName, sdCommunicationCloudId,
                  newPartnerAndSettingsListData, deleteAllPartners,
                  createOnePartner, deleteOnePartner, updateOnePartner,
                  partnerData, versionCheckInComment);

      // Always null; the work is the helper's side effect.
      return null;
   }
}
