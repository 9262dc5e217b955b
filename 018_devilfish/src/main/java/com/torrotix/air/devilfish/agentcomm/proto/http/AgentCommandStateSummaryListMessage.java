package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.ArrayList;

/**
 * The body of the command list of an agent: a JSON array of command state summaries.
 */
public class AgentCommandStateSummaryListMessage extends ArrayList<AgentCommandStateSummary> {
    private static final long serialVersionUID = 1L;
}
