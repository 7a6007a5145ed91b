/*
 * Splits a raw Authorization header at its first space into a scheme name and a credential string,
 * and turns them into a Restlet ChallengeResponse. Parsing happens once, in the constructor.
 * toChallengeResponse can be called any number of times, and each call builds a new response from
 * the stored scheme and value.
 */
package com.velnonex.ibis.plugins.rest.caller;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;

/**
 * Encapsulates an HTTP Authorization header.
 *
 */
public class AuthorizationHeaderValue
{
  private final ChallengeScheme scheme;
  private final String value;
  
  public AuthorizationHeaderValue(String fullHeaderValue)
  {
    SchemeAndValue schemeAndValue = parseFullHeaderValue(fullHeaderValue);
    // The parsed scheme name is used for both the name and the technical name of the
    // ChallengeScheme.
    this.scheme = new ChallengeScheme(schemeAndValue.getSchemeName(),
                                      schemeAndValue.getSchemeName());
    this.value = schemeAndValue.getHeaderValue();
  }

  private SchemeAndValue parseFullHeaderValue(String fullHeaderValue)
  {
    final String separator = " ";
    // Only the first space splits the header, so later spaces stay in the value: "Bearer a b"
    // gives scheme "Bearer" and value "a b". A null header throws NullPointerException here.
    int idx = fullHeaderValue.indexOf(separator);
    if (idx == -1)
    {
      // Header already contains no scheme, so we just take the
      // entire content as the value:
      return new SchemeAndValue("", fullHeaderValue);
    }
    
    String schemeName = fullHeaderValue.substring(0, idx);
    // A leading space gives an empty scheme: " abc" splits at index 0 into "" and "abc".
    String headerValue = fullHeaderValue.substring(idx + separator.length());
    
    return new SchemeAndValue(schemeName, headerValue);
  }
  
  public ChallengeResponse toChallengeResponse()
  {
    ChallengeResponse challenge = new ChallengeResponse(scheme);
    // The stored text becomes the raw value and is passed on unchanged.
    challenge.setRawValue(value);
    return challenge;
  }
  
  private static class SchemeAndValue
  {
    private final String schemeName;
    private final String headerValue;

    public SchemeAndValue(String schemeName, String headerValue)
    {
      this.schemeName = schemeName;
      this.headerValue = headerValue;
    }

    public String getSchemeName()
    {
      return schemeName;
    }

    public String getHeaderValue()
    {
      return headerValue;
    }
  }
}
