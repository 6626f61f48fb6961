/*
 * Declares an empty public class with no fields or methods.
 */
package com.ibm.collaboration.realtime.chatwindow;

public class ImChatWindowPlugIn {
}
