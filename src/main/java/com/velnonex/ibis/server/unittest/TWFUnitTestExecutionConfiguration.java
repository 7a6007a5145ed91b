package com.velnonex.ibis.server.unittest;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.AbstractUnitTest;
import com.velnonex.ibis.server.unittest.model.UnittestTestCaseFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class contains all the configuration-data which is
 * needed for executing a WF or FC unit-test.
 * 
 *
 */
public class TWFUnitTestExecutionConfiguration {
  
  
  private static final IBISTracer Tracer = IBISTracer
      .getTracer(TWFUnitTestExecutionConfiguration.class);
  
  /**
   * Everything except user starts as null; user starts as an empty string.
   */
  private IBISController controller = null;
  private String user = "";
  private File unitTestDir = null;
  private AbstractUnitTest testCase = null;
  private String tagName = null;
  
  /**
   * 
   * @return velnonex IBIS controller
   */
  public IBISController getController() {
    return controller;
  }
  /**
   * 
   * @param controller velnonex IBIS controller
   */
  public void setController(IBISController controller) {
    this.controller = controller;
  }

  
 /**
  * 
  * @return user the WF or FC unit-test will be processed
  */
  public String getUser() {
    return user;
  }
  
  /**
   * 
   * @param user user the WF or FC unit-test will be processed
   */
  public void setUser(String user) {
    this.user = user;
  }
  
  
  /**
   * 
   * @param unitTestDir directory including the WF or FC unit-test
   */
  public void setUnitTestDirectory(File unitTestDir) {
    this.unitTestDir = unitTestDir;
  }

  /**
   * 
   * @return directory including the WF unit-test 
   */
  public File getUnitTestDir() {
    return unitTestDir;
  }
  
  /**
   * 
   * @return unit test case (files and configuration)
   */
  public AbstractUnitTest getTestCase() {
    return testCase;
  }
  
  /**
   * 
   * @param testCase unit test case (files and configuration)
   */
  public void setTestCase(AbstractUnitTest testCase) {
    this.testCase = testCase;
  }
    
  
  /**
   * Sets unitTest from byte array
   * 
   * @param testCase byte array containing a unittest
   * @throws VelnonexException 
   */
  public void setTestCase(byte[] testCase) throws VelnonexException {
    // Parsing is left to the factory; its VelnonexException propagates unchanged.
    setTestCase(UnittestTestCaseFactory.getInstance(testCase));
  }
  
  /**
   * Sets unitTest from repository
   * 
   * @param repositoryRef repository reference (uid or path)
   * @throws VelnonexException
   */
  public void setTestCase(String repositoryRef) throws VelnonexException {
    // If the reference resolves to nothing, the current test case stays unchanged and no exception
    // is thrown.
    InputStream is = getRepositoryContent(repositoryRef);
    if (is != null) {
      setTestCase(UnittestTestCaseFactory.getInstance(is));
    }
  }
  
  /**
   * Accepts "uid:<id>" or "path:<path>", and the prefixes are case-sensitive. Any other form
   * leaves the path empty and returns null. Null also means the object was not found. IOException
   * and VelnonexException are rethrown as VelnonexException with an empty message. The returned stream
   * is not closed here.
   */
  private InputStream getRepositoryContent(String repositoryRef) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getRepositoryContent(): load repository reference: " + 
        repositoryRef);
    }
    try {
      String repositoryPath = "";
      if (repositoryRef.startsWith("uid:")) {
        String repositoryUUID = repositoryRef.substring("uid:".length());
        // The tag name must be set beforehand; it is passed as is, including null.
        RepositoryObject repObj = GenericRepositoryAccess.getInstance().getRepositoryObject(repositoryUUID, getTagName(), true);
        if (repObj == null) {
          Tracer.warn("getUnitTest(): unit test not found [" + repositoryUUID + "]!");
          return null;
        }
        repositoryPath = repObj.getPath();
      } else if (repositoryRef.startsWith("path:")) {
        repositoryPath = repositoryRef.substring("path:".length());
      }
      if (StringUtil.isNotSet(repositoryPath)) {
        Tracer.warn("getUnitTest(): unit test repository path not set!");
        return null;
      }
      return GenericRepositoryAccess.getInstance().getInputStream(repositoryPath, getTagName());
    } catch (IOException | VelnonexException e) {
      Tracer.error("getUnitTest()", e);
      throw new VelnonexException("", e);
    }
  }
  
  /**
   * 
   * @return repository tag name
   */
  public String getTagName() {
    return tagName;
  }
  
  /**
   * 
   * @param tagName repository tag name
   */
  public void setTagName(String tagName) {
    this.tagName = tagName;
  }
  
  /**
   * 
   * @return <code>true</code>, if controller was not set
   */
  public boolean isControllerNotSet() {
    // Only the controller is checked; user, directory and test case may still be unset.
    return getController() == null;
  }
}
