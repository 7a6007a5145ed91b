package com.velnonex.ibis.utils;

/**
 *
 * @deprecated use {@link com.velnonex.ibis.client.I_ThinClient} instead
 *
 */
@Deprecated
public interface I_ThinClient
extends com.velnonex.ibis.client.I_ThinClient
{

}
