/*
 * Lets a part copy itself into an x400api MSMessage, signalling failure with X400SEException.
 */
package com.velnonex.ibis.plugins.x400se;

import com.isode.x400api.MSMessage;

interface X400SEMSMessageSerializer {

  void writeTo(MSMessage msg) throws X400SEException;

}
