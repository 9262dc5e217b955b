package com.torrotix.air.devilfish.jms.secure;

/**
 * Selects the endpoint id when the implementation is used on
 * the server side of the connection.
 */
public class EndpointIdSelectorServer implements EndpointIdSelector {

    /**
     * Decoding on the server uses the source id, the opposite of the agent selector. This way
     * encoding on one side and decoding on the other pick the same id.
     */
    @Override
    public String getEndpointIdForDecode(String sourceEndpointId, String destinationEndpointId) {
        return sourceEndpointId;
    }

    /**
     * Encoding on the server uses the destination id, which mirrors the agent's use of the source
     * id.
     */
    @Override
    public String getEndpointIdForEncode(String sourceEndpointId, String destinationEndpointId) {
        return destinationEndpointId;
    }
}
