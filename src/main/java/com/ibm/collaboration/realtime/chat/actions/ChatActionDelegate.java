/*
 * Declares a public interface with no members, so implementing it adds no methods.
 */
package com.ibm.collaboration.realtime.chat.actions;

public interface ChatActionDelegate {
}
