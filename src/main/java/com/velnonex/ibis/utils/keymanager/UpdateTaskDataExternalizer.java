/*
 * Lets the cache layer store UpdateTaskData values by delegating to their XML form. writeObject
 * calls writeTo and readObject calls read, so both directions share one format.
 */
package com.velnonex.ibis.utils.keymanager;

import com.velnonex.ibis.server.cache.ispn.externalizer.ValueExternalizer;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * @see UpdateTaskData
 */
public class UpdateTaskDataExternalizer implements ValueExternalizer<UpdateTaskData>{
    /** The logging tracer. */
    private final static IBISTracer Tracer = IBISTracer.getTracer(UpdateTaskDataExternalizer.class);

    @Override
    public Integer getId() {
        return 374;
    }

    @Override
    public Set<Class<?>> getTypeClasses() {
        // This externalizer is registered for UpdateTaskData alone.
        return Collections.singleton(UpdateTaskData.class);
    }

    @Override
    public void writeObject(DataOutputStream output, UpdateTaskData object) throws IOException {
        object.writeTo(output);
    }

    @Override
    public UpdateTaskData readObject(DataInputStream input) throws IOException {
        return UpdateTaskData.read(input);
    }
}
