/*
 * Contract for turning the data, input and variables files of one queued process back into a
 * ProcessingData.
 */
package com.velnonex.ibis.server.backup.process.queued;

import com.velnonex.ibis.server.data.ProcessingData;

import java.io.File;
import java.io.IOException;

public interface QueuedReader {
  ProcessingData read( File queuedDataFile, File queuedInputFile, File queuedVarsFile ) throws IOException;
}
