package com.velnonex.ibis.utils.sbom;

/**
 * Application data
 */
public class SBOMMetadataApplicationData {

}
