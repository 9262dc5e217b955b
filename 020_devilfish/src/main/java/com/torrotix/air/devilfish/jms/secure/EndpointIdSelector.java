package com.torrotix.air.devilfish.jms.secure;

/**
 * Picks, of a message's source and destination, the endpoint whose secret key applies.
 */
public interface EndpointIdSelector {

    String getEndpointIdForDecode(String sourceEndpointId, String destinationEndpointId);

    String getEndpointIdForEncode(String sourceEndpointId, String destinationEndpointId);
}
