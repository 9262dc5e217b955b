package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;

import java.util.UUID;

/**
 * Sends an exec_step again until it is acknowledged, and times the step out after that.
 */
public interface ExecReqResender {

    void scheduleExecReqResendAndTimeout(SaOutgoingMsg execReqMessage);

    void cancelExecReqResends(UUID dialogueId);

    void setMessageSender(SaMessageSender sender);

    void setDialogueStore(SaDialogueStore store);
}
