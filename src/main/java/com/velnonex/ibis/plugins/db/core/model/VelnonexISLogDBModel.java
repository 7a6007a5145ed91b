package com.velnonex.ibis.plugins.db.core.model;

import com.velnonex.ibis.utils.IBISPropertyHandler;

/**
 * Base model that keeps all its values in one IBISPropertyHandler, which subclasses read and write
 * through getPropertyHandler.
 */
public class VelnonexISLogDBModel
{

   private static final String PROPERTY_KEY_USEISLOGDB = "useISLogDB";

   private IBISPropertyHandler fPropertyHandler;

   public VelnonexISLogDBModel()
   {
      this.setPropertyHandler(new IBISPropertyHandler());
      // This differs from the getter's fallback of false, which applies to any model built on a
      // handler that lacks the key.
      this.setUseVelnonexISLogDB(true); // per default, use it
   }

   public VelnonexISLogDBModel(IBISPropertyHandler pPropHandler)
   {
      this.setPropertyHandler(pPropHandler);
   }

   /**
    * Sets all properties from another VelnonexISLogDBModel
    * @param pModel
    */
   public void setVelnonexISLogDBModel(VelnonexISLogDBModel pModel)
   {
      this.setUseVelnonexISLogDB(pModel.getUseVelnonexISLogDB());
   }

   /**
    * Sets a flag for storing process data in the Velnonex/IS Log DB  
    * @param pUse
    */
   public void setUseVelnonexISLogDB(boolean pUse)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_USEISLOGDB, pUse);
   }

   /**
    * @return true, if process data in the Velnonex/IS Log DB is enabled
    */
   public boolean getUseVelnonexISLogDB()
   {
      return getPropertyHandler().getBoolProperty(PROPERTY_KEY_USEISLOGDB, false);
   }

   /**
    * @param pHandler the fPropertyHandler to set
    */
   public void setPropertyHandler(IBISPropertyHandler pHandler)
   {
      // Only the reference is kept. With a null handler every property method throws
      // NullPointerException; only toString checks for null.
      this.fPropertyHandler = pHandler;
   }

   /**
    * @return the fPropertyHandler
    */
   public IBISPropertyHandler getPropertyHandler()
   {
      return fPropertyHandler;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      if (getPropertyHandler() != null)
      {
         return getPropertyHandler().toString();
      }
      else
      {
         return super.toString();
      }
   }
}
