package com.torrotix.air.devilfish.jms.secure;

/**
 * Selects the endpoint id when the implementation is used on
 * the agent side of the connection.
 */
public class EndpointIdSelectorAgent implements EndpointIdSelector {

    /**
     * Decoding on the agent uses the destination id. The server selector uses the source id
     * instead.
     */
    @Override
    public String getEndpointIdForDecode(String sourceEndpointId, String destinationEndpointId) {
        return destinationEndpointId;
    }

    /**
     * Encoding on the agent uses the source id, the mirror of the server's choice of the
     * destination id.
     */
    @Override
    public String getEndpointIdForEncode(String sourceEndpointId, String destinationEndpointId) {
        return sourceEndpointId;
    }
}
