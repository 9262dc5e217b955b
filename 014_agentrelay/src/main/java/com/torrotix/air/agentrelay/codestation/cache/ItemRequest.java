package com.torrotix.air.agentrelay.codestation.cache;

import com.torrotix.codestation2.common.aggregate.AggregateItem;

/**
 * Pairs an aggregate item with the pin request used to read its data.
 */
class ItemRequest {
    /**
     * CodestationInputStreamFactory.create requires both fields to be non-null.
     */
    AggregateItem item;
    PinRequest pinRequest;
}
