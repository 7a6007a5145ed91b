package com.velnonex.ibis.configuration.utils.certificate;

/**
 * Stores the certificate data to be shown in the select certificate dialog
 */
public record CertificateEntry(String alias, String subject, String signatureAlgorithm, String validUntil) {}
