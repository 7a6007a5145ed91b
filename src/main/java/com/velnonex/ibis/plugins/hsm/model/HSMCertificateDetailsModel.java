/*
 * Plain mutable holder for one certificate's alias, ou, signature flag, validity date, certificate
 * and ski, with value equality over all six fields.
 */
package com.velnonex.ibis.plugins.hsm.model;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Objects;

/**
 * Entity class for certificate details
 */
public class HSMCertificateDetailsModel {

    private String alias;
    private String ou;
    private boolean isSignatureCertificate;
    /**
     * The setter and getter hand over the same Date object, so changing that Date outside also
     * changes this model.
     */
    private Date validity;
    private X509Certificate certificate;
    private String ski;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getOu() {
        return this.ou;
    }

    public void setOu(String ou) {
        this.ou = ou;
    }

    public boolean isSignatureCertificate() {
        return isSignatureCertificate;
    }

    public void setSignatureCertificate(boolean signatureCertificate) {
        isSignatureCertificate = signatureCertificate;
    }

    public Date getValidity() {
        return validity;
    }

    public void setValidity(Date validity) {
        this.validity = validity;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public String getSki() {
        return ski;
    }

    public void setSki(String ski) {
        this.ski = ski;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the exact-class check, a subclass instance never equals an instance of this
        // class, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        HSMCertificateDetailsModel that = (HSMCertificateDetailsModel) o;
        return isSignatureCertificate == that.isSignatureCertificate && Objects.equals(alias, that.alias) && Objects.equals(ou, that.ou) && Objects.equals(validity, that.validity) && Objects.equals(certificate, that.certificate) && Objects.equals(ski, that.ski);
    }

    @Override
    public int hashCode() {
        // The hash covers the same six fields as equals. Since all of them are settable, changing
        // one after the object is put in a HashSet, or used as a HashMap key, makes it unfindable
        // there.
        return Objects.hash(isSignatureCertificate, alias, ou, validity, certificate, ski);
    }
}
