package com.velnonex.ibis.benchmark.report.model;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.velnonex.ibis.benchmark.report.model package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.velnonex.ibis.benchmark.report.model
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link BenchmarkReport}
     * 
     */
    public BenchmarkReport createBenchmarkReport() {
        // A new report starts with a null list; getServerTest creates it on first access.
        return new BenchmarkReport();
    }

    /**
     * Create an instance of {@link ServerTestType }
     * 
     */
    public ServerTestType createServerTestType() {
        // Returns an empty instance: serverInfo, testTimeStamp, host and port stay null until they
        // are assigned.
        return new ServerTestType();
    }

    /**
     * Create an instance of {@link ServerInfoType }
     * 
     */
    public ServerInfoType createServerInfoType() {
        return new ServerInfoType();
    }

    /**
     * Create an instance of {@link ISVersionType }
     * 
     */
    public ISVersionType createISVersionType() {
        return new ISVersionType();
    }

    /**
     * Create an instance of {@link ServerConfigInfoType }
     * 
     */
    public ServerConfigInfoType createServerConfigInfoType() {
        return new ServerConfigInfoType();
    }

    /**
     * Create an instance of {@link TestCaseType }
     * 
     */
    public TestCaseType createTestCaseType() {
        return new TestCaseType();
    }

    /**
     * Create an instance of {@link ClientInfoType }
     * 
     */
    public ClientInfoType createClientInfoType() {
        // All attributes start null and are left out of marshalled output until set.
        return new ClientInfoType();
    }

}
