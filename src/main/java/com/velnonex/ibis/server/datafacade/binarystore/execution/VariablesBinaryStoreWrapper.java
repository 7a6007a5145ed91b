package com.velnonex.ibis.server.datafacade.binarystore.execution;

import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;

/**
 * Stores property handlers as XML in a single BinaryStore, addressing each entry by its key
 * converted to a BinaryPath without the IBIS root.
 */
public class VariablesBinaryStoreWrapper {
    
    protected static final IBISTracer Tracer = IBISTracer.getTracer(VariablesBinaryStoreWrapper.class);
    
    private final BinaryStore binaryStore;
    
    public VariablesBinaryStoreWrapper(BinaryStore binaryStore) {
        this.binaryStore = binaryStore;
    }
    
    /**
     * @param key not null
     * @return always not null
     * @throws IOException in case of problems during retrieving or serialization of value
     */
    public IBISPropertyHandler getNotNull(String key) throws IOException {
        BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key);
        return ExecutionDataBinaryStoreUtil.getNonNullPropertyHandlerFromByteArrayValue(binaryPath, binaryStore);
    }
    
    /**
     * @param key not null
     * @param propertyHandler not null
     * @throws IOException in case of problems during retrieving or serialization of value
     */
    public void put(String key, IBISPropertyHandler propertyHandler) throws IOException {
        propertyHandler.writeAsXml(binaryStore.getOutputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key)));
    }
    
    /**
     * @param key not null
     * @return may return null if the stored binaryStore value is null
     * @throws IOException in case of problems during retrieving or serialization of value
     */
    public IBISPropertyHandler get(String key) throws IOException {
        return ExecutionDataBinaryStoreUtil.getPropertyHandlerOrNullFromByteArrayValue(
                ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key), binaryStore);
    }
    
    /**
     * @param key not null
     * @return may return null if the stored binaryStore value is null
     * @throws IOException in case of problems during retrieving or serialization of value
     */
    public IBISPropertyHandler remove(String key) throws IOException {
        // The value is read before the entry is deleted so it can be returned. If reading throws
        // IOException, the entry stays in the store.
        BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key);
        IBISPropertyHandler propertyHandler = ExecutionDataBinaryStoreUtil.getPropertyHandlerOrNullFromByteArrayValue(binaryPath, binaryStore);
        binaryStore.remove(binaryPath);
        return propertyHandler;
    }
    
    /**
     * Deletes without reading or parsing the stored value, so a corrupt entry can still be removed
     * and no IOException is declared.
     */
    public void removeNoReturnValue(String key) {
        binaryStore.remove(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
    }
    
    public BinaryStore getBinaryStore() {
        return this.binaryStore;
    }
    
}
