/*
 * Callback that receives two values of one type and one value of a second type at once.
 */
package com.ibm.collaboration.realtime.chatwindow.chathistory;

@FunctionalInterface
public interface IChatHistoryConsumer<T1, T2>{
    public void accept(T1 text, T1 textAnnotated, T2 transcriptMessage);
}
