// Stand-in for Restlet's WADL extension (org.restlet.ext.wadl), which no package registry serves for Restlet 2.5:
// a <representation> of a request or response, named by its media type.
package org.restlet.ext.wadl;

import org.restlet.data.MediaType;

public class RepresentationInfo extends DocumentedInfo {
    private MediaType mediaType;

    public MediaType getMediaType() { return mediaType; }
    public void setMediaType(MediaType mediaType) { this.mediaType = mediaType; }
}
