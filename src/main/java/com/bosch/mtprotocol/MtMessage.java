package com.bosch.mtprotocol;

/**
 * A message of the protocol: a request sent to a device, or a response or report read from it.
 * Frame factories turn messages into frames and message factories turn frames into messages.
 */
public interface MtMessage {
}
